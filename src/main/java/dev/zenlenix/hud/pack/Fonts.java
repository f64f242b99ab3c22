/*
 * Packs pictures, bars, tints and letter sheets into resource-pack fonts and the textures those
 * fonts use. Every public drawing method stores its result in `made` under a key built from its
 * arguments, so asking again returns the same result. On a first request it draws a sheet through
 * `sheet`, which also stores the PNG in `files`, takes a character per non-empty piece from
 * `code`, and adds a bitmap provider through `bitmap`. `files()` turns the providers gathered so
 * far into font JSON, so it belongs after every glyph has been asked for.
 */
package dev.zenlenix.hud.pack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
* Packs the user's pictures, bars, tints and letters into resource pack fonts,
* giving each piece its own character.
* <p>
* A picture larger than 256 pixels is shrunk or cut into equal cells; one that
* can't be packed cleanly throws {@link CannotDraw}.
*/
public final class Fonts {

    /**
    * Regular text.
    */
    public static final String DEFAULT = "minecraft:default";
    /**
    * Bars and compositions.
    */
    public static final String HUD = "hyperhud:hud";
    /**
    * Biggest picture the font takes without cutting into pieces.
    */
    public static final int MAX_CELL = 256;
    /**
     * First HUD glyph code; a HUD glyph whose number from `ids` is n gets `HUD_BASE + n` while
     * that stays at or below `TEXT_LAST`.
     */
    private static final int HUD_BASE = 0xE100;
    /**
    * Where HUD codes continue once the private-use area is used up.
    */
    private static final int HUD_MORE = 0x3400;
    /**
     * Last code a HUD glyph may take once it has moved past the private-use area.
     */
    private static final int HUD_LAST = 0x9FFF;

    /**
     * Last code any text glyph may take, and the end of the first HUD range.
     */
    private static final int TEXT_LAST = 0xF8FF;
    /**
    * The spacers of the HUD font.
    */
    public static final Spaces HUD_SPACES = new Spaces(0xE000);
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Ids ids;
    /**
     * Start of the default font's codes: the spacers are built from it, and text glyphs begin 32
     * above it.
     */
    private final int first;
    private final Spaces spaces;
    /**
    * Font id to its providers, in the order they're tried.
    */
    private final Map<String, List<JsonObject>> providers = new TreeMap<>();
    /**
    * Every file the pack carries besides the font files.
    */
    private final Map<String, byte[]> files = new TreeMap<>();
    /**
    * What's already packed, by what it is and how it's drawn, so the same picture at the same size is the one glyph.
    */
    private final Map<String, Object> made = new HashMap<>();
    /**
    * The number of gradations of a tint.
    */
    public static final int TINTS = 9;
    /**
    * The width each tint glyph covers.
    */
    public static final int TINT_SIZE = 1024;

    /**
     * `ids` hands out glyph numbers and `first` places the text codes; see `code`.
     */
    public Fonts(Ids ids, int first) {
        this.ids = ids;
        this.first = first;
        spaces = new Spaces(first);
        // The spacer providers go in first, so every later bitmap provider comes after them in the
        // font's list.
        providers.computeIfAbsent(DEFAULT, k -> new ArrayList<>()).add(spaces.provider());
        providers.computeIfAbsent(HUD, k -> new ArrayList<>()).add(HUD_SPACES.provider());
    }

    /**
    * Where our characters are in the default font.
    */
    public int[] textRange() {
        // Runs from `first` to `first + Spaces.COUNT` plus `ids.texts()`, and never past one above
        // `TEXT_LAST`; `code` puts the text glyph numbered n at `first + Spaces.COUNT + n`.
        return new int[] {this.first, Math.min(TEXT_LAST + 1, this.first + Spaces.COUNT + this.ids.texts())};
    }

    public Spaces spaces() {
        return this.spaces;
    }

    /**
    * The spacers of the given font.
    */
    public Spaces spacesOf(String font) {
        // Any font other than `DEFAULT` gets the HUD spacers.
        return font.equals(DEFAULT) ? this.spaces : HUD_SPACES;
    }

    /**
    * Thrown when a picture can't be packed into the font.
    */
    public static final class CannotDraw extends RuntimeException {
        public CannotDraw(String message) {
            // The null cause and the two false flags turn off suppression and stack-trace capture,
            // so the exception carries only its message.
            super(message, null, false, false);
        }
    }

    /**
    * The picture as it stands in text.
    */
    public List<Drawn> inText(Image image) {
        // `mayLower` is true here, so a placement too high for a cut picture is lowered instead of
        // throwing.
        return picture(DEFAULT, image.name(), image, image.height(), image.textAscent(), true);
    }

    /**
    * The picture as drawn in the player's menu.
    */
    public List<Drawn> inMenu(Image image) {
        // The "menu|" prefix keeps this entry apart from `inText` for the same image; a menuY of 0
        // gives an ascent of 13 and a menuY of 5 gives 8.
        return picture(DEFAULT, "menu|" + image.name(), image, image.height(), 13 - image.menuY(), false);
    }

    public List<Drawn> inHud(Image image, int height, int ascent) {
        // Height and ascent are part of the key, so every size and position of one image is packed
        // as its own glyphs.
        return picture(HUD, image.name() + "|h" + height + "|a" + ascent, image, height, ascent, false);
    }

    /**
     * `wanted` is the requested ascent; it may be lowered when `mayLower` is true. The compute
     * function touches `sheets`, `files`, `providers` and `ids`, but never `made` itself.
     */
    private List<Drawn> picture(String font, String key, Image image, int height, int wanted, boolean mayLower) {
        return (List<Drawn>) this.made.computeIfAbsent(font + "|" + key, k -> {
            var ascent = wanted;
            // Halve a too large picture while it stays at least twice the drawn height and halves evenly.
            var shrink = 1;

            // Example: a 1024x1024 picture drawn 64 high goes to shrink 2 and then 4, ending at
            // 256x256. Drawn 300 high, it stops at shrink 2 (512 pixels), because 600 is more than
            // 512, and is cut instead.
            while (image.pixelWidth() / shrink > MAX_CELL || image.pixelHeight() / shrink > MAX_CELL) {
                if (height * 2 > image.pixelHeight() / shrink
                        || image.pixelHeight() / shrink % 2 != 0 || image.pixelWidth() / shrink % 2 != 0) {
                    break;
                }
                shrink *= 2;
            }

            var w = image.pixelWidth() / shrink;
            var h = image.pixelHeight() / shrink;
            var cw = w;
            var ch = h;

            // `step` is the smallest cell height that scales to a whole number of points. For h
            // 512 and height 48: gcd 16, step 32, cell 256, two rows, each drawn 24 high. For h
            // 300 and height 7, step is 300, which is too big, so it throws.
            if (w > MAX_CELL || h > MAX_CELL) {
                var step = h / gcd(h, height);

                if (step > MAX_CELL) {
                    throw new CannotDraw("it is larger than " + MAX_CELL
                            + " pixels and can't be cut at height " + height
                            + "; give it a height that divides its " + h + " pixels well, such as " + h
                            + " or " + (h / 2));
                }

                // Cells are a multiple of the step so each piece scales to a whole number of points.
                var cell = MAX_CELL / step * step;

                // Only the oversized side is cut; the other side keeps its full size.
                cw = w > MAX_CELL ? cell : w;
                ch = h > MAX_CELL ? cell : h;
            }

            // Division rounded up, so the last column or row may be partly empty; a w of 600 with
            // cw 252 gives 3 columns.
            var cols = (w + cw - 1) / cw;
            var rows = (h + ch - 1) / ch;
            var scale = (float) height / h;
            // A single row is drawn at exactly the asked height; each cut row is drawn at its cell
            // height times the scale, rounded.
            var drawnCell = rows == 1 ? height : Math.round(ch * scale);
            var paddedCell = ch;

            // The glyph would have to stand higher than its own drawn height.
            if (ascent > drawnCell) {
                if (rows > 1 && mayLower) {
                    ascent = drawnCell;
                } else if (rows > 1) {
                    throw new CannotDraw("it is cut into pieces and stands too far up; move it down by "
                            + (ascent - drawnCell));
                }

                // Example: h 16, height 8, ascent 12. Then step is 2, paddedCell is ceil(12*16/8)
                // = 24, and drawnCell is 12. The picture fills the top 16 rows of a 24-row cell.
                if (rows == 1) {
                    var step = h / gcd(h, height);

                    // Pad the cell with empty rows at its bottom so the glyph may stand as high as asked.
                    paddedCell = (int)(((long) ascent * h + height - 1) / height);
                    paddedCell = (paddedCell + step - 1) / step * step;

                    // With `mayLower`, the padding is capped at the largest multiple of step up to
                    // 256, and the ascent follows. For h 16, height 8 and ascent 200, the cell
                    // becomes 256 and the ascent 128.
                    if (paddedCell > MAX_CELL && mayLower) {
                        paddedCell = MAX_CELL / step * step;
                        ascent = (int)((long) paddedCell * height / h);
                    }

                    if (paddedCell > MAX_CELL) {
                        throw new CannotDraw("it stands too far up for its size; move it down or give it more empty rows at its bottom");
                    }

                    // Exact, because paddedCell is a multiple of step.
                    drawnCell = (int)((long) paddedCell * height / h);
                }
            }

            // paddedCell becomes the cell height `ch` that `glyphs` lays the sheet out with.
            return glyphs(font, key, image, shrink, ascent, scale, cols, rows, cw, paddedCell, drawnCell);
        });
    }

    /**
    * The picture laid out: what it is made of, and the glyph of every frame.
    */
    private List<Drawn> glyphs(String font, String key, Image image, int shrink, int ascent,
            float scale, int cols, int rows, int cw, int ch, int drawnCell) {
        // The image strip stacks its frames from top to bottom, each h pixels tall after
        // shrinking.
        var frames = image.frames();
        var w = image.pixelWidth() / shrink;
        var h = image.pixelHeight() / shrink;

        // Caps the whole sheet's pixel count at 0x1000000 before any memory is allocated for it.
        if ((long) cw * cols * ch * rows * frames > 0x1000000L) {
            throw new CannotDraw("its frames together are too large");
        }

        // The name encodes cutting, padding and shrink, so different layouts of one image get
        // separate sheets; the same layout shares one sheet through `sheets`.
        var texture = (cols * rows > 1 ? "cut" + cw + "x" + ch : ch != h ? "low" + ch : "i")
                + (shrink > 1 ? "_by" + shrink : "") + "/" + image.name();

        var sheet = sheet(texture, () -> {
            // Piece (r, c) of frame f sits at x = c*cw, y = (f*rows + r)*ch. A single-row picture
            // sits at the top of its padded cell.
            var pixels = new Png.Pixels(cols * cw, frames * rows * ch);

            for (var frame = 0; frame < frames; frame++) {
                for (var y = 0; y < h; y++) {
                    for (var x = 0; x < w; x++) {
                        pixels.set(x, (frame * rows + (rows == 1 ? 0 : y / ch)) * ch
                                + (rows == 1 ? y : y % ch), pixel(image, shrink, x, frame * h + y));
                    }
                }
            }

            return pixels;
        });

        var out = new ArrayList<Drawn>();
        // A zero entry marks an empty piece; it still fills that place in the provider's chars
        // rows.
        var codes = new int[frames][rows][cols];

        for (var f = 0; f < frames; f++) {
            var glyphs = new ArrayList<Drawn.Glyph>();

            for (var r = 0; r < rows; r++) {
                for (var c = 0; c < cols; c++) {
                    var used = used(sheet, c * cw, (f * rows + r) * ch, cw, ch);

                    // Empty pieces get no character.
                    if (used != 0) {
                        // The first frame's top-left piece keeps the bare key, and the others add
                        // suffixes; frame 2, column 1, row 0 adds "|f2|c1r0".
                        var code = code(font, key + (f > 0 ? "|f" + f : "") + (c + r > 0 ? "|c" + c + "r" + r : ""));

                        codes[f][r][c] = code;
                        // The x offset is the piece's column position scaled; with cw 252 and
                        // scale 0.09375, column 1 sits round(23.625) = 24 points in.
                        glyphs.add(new Drawn.Glyph(code, Math.round(c * cw * scale), advance(used, scale)));
                    }
                }
            }

            // The frame's width is the whole picture scaled, never less than 1.
            out.add(new Drawn(font, glyphs, Math.max(1, Math.round(w * scale))));
        }

        // One provider per row of pieces, with its own ascent; the other rows stay empty in it.
        for (var r = 0; r < rows; r++) {
            // The chars grid has to match the sheet's layout of frames times rows cells; the
            // provider for row r fills only row r and shifts its ascent down by r drawn cells, so
            // with ascent 24 and drawnCell 24, row 1 gets ascent 0.
            var lines = new ArrayList<int[]>();
            var any = false;

            for (var f = 0; f < frames; f++) {
                for (var each = 0; each < rows; each++) {
                    var line = each == r ? codes[f][r] : new int[cols];

                    lines.add(line);

                    for (var code : line) {
                        any |= code != 0;
                    }
                }
            }

            // A row that is empty in every frame gets no provider.
            if (any) {
                bitmap(font, texture, drawnCell, ascent - r * drawnCell, lines);
            }
        }

        return List.copyOf(out);
    }

    /**
     * `shrink` is the shrink factor; x and y are in shrunk pixels.
     */
    private static int pixel(Image image, int shrink, int x, int y) {
        if (shrink == 1) {
            return image.strip().get(x, y);
        }

        // The average of the shrink-by-shrink square, colours weighted by alpha.
        var a = 0L;
        var r = 0L;
        var g = 0L;
        var b = 0L;

        for (var dy = 0; dy < shrink; dy++) {
            for (var dx = 0; dx < shrink; dx++) {
                var c = image.strip().get(x * shrink + dx, y * shrink + dy);
                var alpha = c >>> 24;

                a += alpha;
                r += (long) (c >> 16 & 0xff) * alpha;
                g += (long) (c >> 8 & 0xff) * alpha;
                b += (long) (c & 0xff) * alpha;
            }
        }

        // A fully transparent square stays fully transparent, and this also keeps the divisions
        // below from dividing by zero.
        if (a == 0) {
            return 0;
        }

        var all = (long) shrink * shrink;

        // Alpha is averaged over all pixels and colour over alpha, both rounded. Example: with shrink
        // 2, one opaque red pixel and three clear ones give alpha (255+2)/4 = 64 and red 255.
        return (int)((a + all / 2) / all << 24
                | ((r + a / 2) / a << 16)
                | ((g + a / 2) / a << 8)
                | ((b + a / 2) / a));
    }

    /**
     * The way a bar fills as its steps rise.
     */
    public enum Direction { RIGHT, LEFT, UP, DOWN }

    /**
    * The picture as a bar: an empty glyph, then one glyph per step. The picture may be 256 by 256 pixels at most.
    */
    public List<Drawn> bar(Image image, int height, int ascent, Direction direction, int steps) {
        // Every argument is in the key, so each combination packs its own sheet and glyphs.
        var key = "bar|" + image.name() + "|h" + height + "|a" + ascent + "|" + direction + "|" + steps;

        return (List<Drawn>) this.made.computeIfAbsent(key, k -> {
            var w = image.pixelWidth();
            var h = image.pixelHeight();

            if (w > MAX_CELL || h > MAX_CELL) {
                throw new CannotDraw("a bar's picture may be " + MAX_CELL + "x" + MAX_CELL + " pixels at most");
            }

            var scale = (float) height / h;
            var cell = h;
            var drawnCell = height;

            // Pads the cell at its bottom the way a single-row picture is padded; with h 10,
            // height 10 and ascent 15, step is 1 and the cell becomes 15 high, drawn 15.
            if (ascent > height) {
                var step = h / gcd(h, height);

                cell = (int)(((long) ascent * h + height - 1) / height);
                cell = (cell + step - 1) / step * step;

                if (cell > MAX_CELL) {
                    throw new CannotDraw("it stands too far up for its size; move it down");
                }

                drawnCell = (int)((long) cell * height / h);
            }

            var ch = cell;

            // Same 0x1000000 pixel cap as for pictures, over all the steps together.
            if ((long) w * ch * steps > 0x1000000L) {
                throw new CannotDraw("it has too many steps for its size");
            }

            var texture = "bar_" + direction.name().toLowerCase(Locale.ROOT) + "_" + steps
                    + (ch != h ? "_low" + ch : "") + "/" + image.name();
            var sheet = sheet(texture, () -> {
                var pixels = new Png.Pixels(w, ch * steps);

                // Each step keeps the part of the picture filled up to it.
                for (var stepNo = 1; stepNo <= steps; stepNo++) {
                    // Example: with w 100 and 3 steps filling sideways, the filled lengths are 33,
                    // 67 and 100. A step never fills less than 1 pixel.
                    var length = direction == Direction.RIGHT || direction == Direction.LEFT ? w : h;
                    var full = Math.max(1, Math.round((float) length * stepNo / steps));

                    for (var y = 0; y < h; y++) {
                        for (var x = 0; x < w; x++) {
                            // RIGHT fills from the left edge, LEFT from the right edge, UP from
                            // the bottom and DOWN from the top.
                            var inside = switch (direction) {
                                case RIGHT -> x < full;
                                case LEFT -> x >= w - full;
                                case UP -> y >= h - full;
                                case DOWN -> y < full;
                            };

                            if (inside) {
                                pixels.set(x, (stepNo - 1) * ch + y, image.strip().get(x, y));
                            }
                        }
                    }
                }

                return pixels;
            });

            var out = new ArrayList<Drawn>();
            var lines = new ArrayList<int[]>();
            var width = Math.max(1, Math.round(w * scale));

            // Index 0 is the empty bar, so index s shows s filled steps and the list holds steps +
            // 1 entries.
            out.add(new Drawn(HUD, List.of(), width));

            for (var s = 1; s <= steps; s++) {
                var used = used(sheet, 0, (s - 1) * ch, w, ch);
                // A step with no visible pixels gets no character and draws nothing.
                var code = used == 0 ? 0 : code(HUD, key + "|" + s);

                lines.add(new int[] {code});
                out.add(new Drawn(HUD, used == 0 ? List.of()
                        : List.of(new Drawn.Glyph(code, 0, advance(used, scale))), width));
            }

            // One provider covers every step: a single column of cells, each w by ch.
            bitmap(HUD, texture, drawnCell, ascent, lines);

            return List.copyOf(out);
        });
    }

    /**
    * The tint glyphs behind the container widgets: plain white at increasing
    * alpha, from most transparent to most opaque.
    */
    public List<Drawn> tints() {
        return (List<Drawn>) this.made.computeIfAbsent("tint", k -> {
            var cell = 4;
            var p = new Png.Pixels(cell, cell * TINTS);
            var lines = new ArrayList<int[]>();
            var out = new ArrayList<Drawn>();

            for (var i = 0; i < TINTS; i++) {
                // Alpha steps in tenths, rounded: i 0 gives 26 and i 8 gives 230, so none is fully
                // opaque.
                var alpha = Math.round(255 * (i + 1) / 10f);

                for (var y = 0; y < cell; y++) {
                    for (var x = 0; x < cell; x++) {
                        p.set(x, i * cell + y, alpha << 24 | 0xFFFFFF);
                    }
                }

                var code = code(HUD, "tint|" + i);

                lines.add(new int[] {code});
                // The glyph advances one point more than the width reported to the layout.
                out.add(new Drawn(HUD, List.of(new Drawn.Glyph(code, 0, TINT_SIZE + 1)), TINT_SIZE));
            }

            sheet("plain/tint", () -> p);
            // A height of 1024 stretches each 4-pixel cell to a 1024-point square, and the ascent
            // of 509 places it relative to the baseline.
            bitmap(HUD, "plain/tint", TINT_SIZE, TINT_SIZE / 2 - 3, lines);

            return List.copyOf(out);
        });
    }

    /**
    * A font for text at the given size and ascent, drawn from the user's own
    * sheet when there is one, or else from Minecraft's sheets.
    */
    public TextFont text(int size, int ascent, String name, Png.Pixels own) {
        // Example: size 9, ascent -2 and an own sheet named x give "hyperhud:t9_m2/x"; without a
        // sheet the id is "hyperhud:t9_m2".
        var id = "hyperhud:t" + size + "_" + (ascent < 0 ? "m" + -ascent : ascent)
                + (own == null ? "" : "/" + name);

        return (TextFont) this.made.computeIfAbsent("font|" + id, k -> {
            // The font gets its own provider list, and the space provider is added to it first.
            var in = providers.computeIfAbsent(id, x -> new ArrayList<>());
            // The space takes the vanilla font's advance at this size.
            var advances = new JsonObject();
            advances.addProperty(" ", VanillaFont.get().advance(32, size));

            var space = new JsonObject();

            space.addProperty("type", "space");
            space.add("advances", advances);
            in.add(space);

            // With an own sheet, padding can cover a high ascent, so there is no check like the
            // one below.
            if (own != null) {
                return ownFont(id, name, own, size, ascent);
            }

            // Minecraft's sheets aren't padded here, so an ascent above the size can't be reached.
            if (ascent > size) {
                throw new CannotDraw("it stands too far up for Minecraft's letters; move it "
                        + (ascent - size) + " down");
            }

            // Minecraft's sheets, scaled from their 8 point size and moved to the ascent.
            for (var s : VanillaFont.get().sheets()) {
                var o = new JsonObject();
                o.addProperty("type", "bitmap");
                o.addProperty("file", s.file());
                // Integer scaling from 8 points: a sheet 8 high at size 9 gives a height of 9.
                var height = s.height() * size / 8;
                o.addProperty("height", height);
                // For a sheet 8 high with ascent 7 at size 16 and ascent 14, the provider gets
                // height 16 and ascent 14; the ascent is never more than the height.
                o.addProperty("ascent", Math.min(height, ascent + Math.round((s.ascent() - 7) * size / 8f)));
                var rows = new JsonArray();
                s.rows().forEach(rows::add);
                o.add("chars", rows);
                in.add(o);
            }

            // Null advances mark Minecraft's letters; see `TextFont`.
            return new TextFont(id, size, null);
        });
    }

    private TextFont ownFont(String id, String name, Png.Pixels own, int size, int ascent) {
        // The sheet is 16 by 16 letters.
        var cw = own.width() / 16;

        // Each letter's cell is h rows tall; padding works as for pictures, using `size` as the
        // drawn height.
        var h = own.height() / 16;
        var step = h / gcd(h, size);
        var ch = h;

        if (ascent > size) {
            ch = (int)(((long) ascent * h + size - 1) / size);
            ch = (ch + step - 1) / step * step;

            if (ch > MAX_CELL) {
                throw new CannotDraw("it stands too far up for its size; move it down");
            }
        }

        var cell = ch;
        var texture = (ch != h ? "letters_low" + ch : "letters") + "/" + name;

        var sheet = sheet(texture, () -> {
            var out = new Png.Pixels(cw * 16, cell * 16);

            for (var y = 0; y < h * 16; y++) {
                for (var x = 0; x < cw * 16; x++) {
                    // Letter row y/h moves to the top of its padded cell, which is `cell` rows
                    // tall.
                    out.set(x, (y / h) * cell + y % h, own.get(x, y));
                }
            }

            return out;
        });

        var advances = new HashMap<Integer, Integer>();

        // Space isn't drawn from the sheet; it keeps the vanilla advance.
        advances.put(32, VanillaFont.get().advance(32, size));

        var lines = new ArrayList<int[]>();

        for (var r = 0; r < 16; r++) {
            var line = new int[16];

            for (var c = 0; c < 16; c++) {
                var code = r * 16 + c;
                // Only codes 33 to 126 and 161 to 255 are measured; control characters, space and
                // 127 to 160 never get a glyph.
                var used = code > 32 && (code < 127 || code >= 161)
                        ? used(sheet, c * cw, r * cell, cw, cell) : 0;

                if (used > 0) {
                    line[c] = code;
                    // The advance uses the letter's visible width, scaled by size over cell
                    // height.
                    advances.put(code, advance(used, (float) size / h));
                }
            }

            lines.add(line);
        }

        // The chars rows hold the codes themselves, so letter r*16+c on the sheet is that
        // character.
        bitmap(id, texture, (int)((long) cell * size / h), ascent, lines);

        return new TextFont(id, size, Map.copyOf(advances));
    }

    /**
    * A text font and its letters' advances; without advances it is Minecraft's letters.
    *
    * @param size The size the font draws them at, in points.
    */
    public record TextFont(String id, int size, Map<Integer, Integer> advances) {

        /**
         * For an own sheet, only the space and the letters that had visible pixels are present.
         */
        public boolean has(int code) {
            return this.advances == null
                    ? VanillaFont.get().has(code)
                    : this.advances.containsKey(code);
        }

        /**
         * A code missing from an own sheet advances 0, or 1 in bold; bold always adds one point.
         */
        public int advance(int code, boolean bold) {
            var plain = advances == null
                    ? VanillaFont.get().advance(code, this.size)
                    : this.advances.getOrDefault(code, 0);

            return bold ? plain + 1 : plain;
        }
    }

    /**
     * Lets `sheet` run the drawing only when the texture hasn't been drawn yet.
     */
    private interface Draw {
        Png.Pixels draw();
    }

    /**
    * A further file for the pack.
    */
    public void file(String path, byte[] content) {
        // Puts the content in `files` under its path, the same map that `sheet` writes textures
        // into, so equal paths replace each other.
        this.files.put(path, content);
    }

    /**
    * Every file the pack carries, the font files among them.
    */
    public Map<String, byte[]> files() {
        // The font JSON is built fresh on every call from the providers at that moment, so
        // providers added later show up in the next call.
        var out = new TreeMap<>(this.files);

        providers.forEach((font, list) -> {
            var all = new JsonArray();
            list.forEach(all::add);

            var json = new JsonObject();

            json.add("providers", all);

            var colon = font.indexOf(':');

            // A font id's namespace and path become its file; "hyperhud:t9_m2/x" is written to
            // assets/hyperhud/font/t9_m2/x.json. Every id built here has a colon.
            out.put("assets/" + font.substring(0, colon)
                    + "/font/" + font.substring(colon + 1) + ".json",
                    GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
        });

        return out;
    }

    // ── the sheets ──────────────────────────────────────────────────────

    private final Map<String, Png.Pixels> sheets = new HashMap<>();

    /**
    * The sheet of the texture, drawn and registered as a file the first time it is asked for.
    */
    private Png.Pixels sheet(String texture, Draw draw) {
        // The first caller's drawing is kept; a later `draw` for the same texture never runs.
        var have = this.sheets.get(texture);

        if (have == null) {
            have = draw.draw();

            this.sheets.put(texture, have);
            this.files.put("assets/hyperhud/textures/font/" + texture + ".png", Png.write(have));
        }

        return have;
    }

    // ── the providers ───────────────────────────────────────────────────

    private void bitmap(String font, String texture, int height, int ascent, List<int[]> lines) {
        var rows = new JsonArray();

        for (var line : lines) {
            // Each int[] becomes one string of code points; zero entries become U+0000 places in
            // the row.
            rows.add(new String(line, 0, line.length));
        }

        var o = new JsonObject();

        o.addProperty("type", "bitmap");
        o.addProperty("file", "hyperhud:font/" + texture + ".png");
        o.addProperty("height", height);
        o.addProperty("ascent", ascent);
        o.add("chars", rows);

        providers.computeIfAbsent(font, k -> new ArrayList<>()).add(o);
    }

    // ── allocation ──────────────────────────────────────────────────────

    private int code(String font, String key) {
        var text = font.equals(DEFAULT);
        // The number comes from `ids` under "text" or "hud", depending on the font.
        var n = this.ids.of(text ? Ids.TEXT : Ids.HUD, key);

        // Each glyph owns a character.
        var code = (text ? this.first + Spaces.COUNT : HUD_BASE) + n;

        // Past the private-use area, HUD codes continue at HUD_MORE.
        if (code > TEXT_LAST && !text) {
            // Example: n 0x1800 gives 0xF900, which moves to 0x3400.
            code = HUD_MORE + code - TEXT_LAST - 1;
        }

        // Text codes fail above `TEXT_LAST`. An unmoved HUD code is at most `TEXT_LAST`, so only
        // moved ones, with n above 0x17FF, are checked against `HUD_LAST`; that lets n go up to
        // 0x83FF.
        if (code > (text ? TEXT_LAST : HUD_LAST) && (text || n > 0x17FF)) {
            throw new CannotDraw("there are no free characters left for it");
        }

        return code;
    }

    // ── measurement ─────────────────────────────────────────────────────

    /**
    * The cell's width without its transparent right side.
    */
    static int used(Png.Pixels p, int x, int y, int w, int h) {
        // Scans columns from the right and returns one more than the index of the first column
        // with any non-zero alpha; a fully clear cell gives 0.
        for (var c = w - 1; c >= 0; c--) {
            for (var r = 0; r < h; r++) {
                if (p.get(x + c, y + r) >>> 24 != 0) {
                    return c + 1;
                }
            }
        }

        return 0;
    }

    /**
    * The cell's advance on the screen: its used width scaled and rounded, plus one.
    */
    static int advance(int used, float scale) {
        // Adding 0.5 before truncating rounds halves up: used 10 at scale 0.5 gives 6, and used 11
        // gives 7.
        return (int)(0.5 + used * scale) + 1;
    }

    private static int gcd(int a, int b) {
        // Euclid's algorithm; a b of 0 returns a.
        return b == 0 ? a : gcd(b, a % b);
    }
}
