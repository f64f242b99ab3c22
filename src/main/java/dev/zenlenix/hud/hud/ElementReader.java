/*
 * Builds elements from sheet sections. read checks the type and that every key belongs to that
 * type, reads the x, y, hidden and align that all types share, then hands them to the builder for
 * the type. Each builder looks up pictures by name, asks Fonts for Drawn frames sized with units
 * and raised with anchor.ascent, and fixes left edges with Align, so an element keeps only
 * positions and frames. Every mistake in a sheet ends as a Fonts.CannotDraw whose message names
 * the key or value concerned.
 */
package dev.zenlenix.hud.hud;

import dev.zenlenix.hud.layout.Look;
import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Fonts;
import dev.zenlenix.hud.pack.Image;
import dev.zenlenix.hud.pack.Png;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Turns one element's section into an {@link Element}.
 *
 * <p>The type decides which keys are allowed, and any other key is rejected.
 */
final class ElementReader {

    private final Anchor anchor;
    private final Map<String, Png.Pixels> letters;

    private final Map<String, Image> images;
    private final Fonts fonts;

    ElementReader(Fonts fonts, Anchor anchor, Map<String, Image> images, Map<String, Png.Pixels> letters) {
        this.fonts = fonts;
        this.anchor = anchor;
        this.images = images;
        this.letters = letters;
    }

    Element read(String name, ConfigurationSection in) {
        // A missing type reads as "", which has no entry in KEYS and so gets its own message.
        var type = in.getString("type", "").trim().toLowerCase(Locale.ROOT);
        var own = KEYS.get(type);
        if (own == null)
            throw new Fonts.CannotDraw((type.isEmpty() ? "it has no type" : "there is no type '" + type + "'")
                + "; types are image, bar, icons, icon and text");
        // getKeys(false) lists only this section's own keys, so the entries under ranges are not
        // checked here.
        for (var key : in.getKeys(false))
            if (!ALWAYS.contains(key) && !own.contains(key))
                throw new Fonts.CannotDraw("'" + key + "' is not an option of type " + type + "; they are type, x, y, hidden, "
                    + String.join(", ", own.stream().sorted().toList()));

        var x = whole(in, "x", 0, -4000, 4000);
        var y = whole(in, "y", 0, -4000, 4000);
        var hidden = in.getBoolean("hidden", false);
        var align = align(in);

        // default can only be text, because the check against KEYS lets no other type through.
        return switch (type) {
            case "image" -> {
                var image = image(in, "image");
                var frames = frames(image, in, y);
                // An image is aligned by the width of its first frame.
                yield new Element.Picture(name, hidden, image, frames,
                    left(align, x, frames.get(0).width()), look(in));
            }
            case "bar" -> bar(name, in, x, y, hidden, align);
            case "icons" -> icons(name, in, x, y, hidden, align);
            case "icon" -> icon(name, in, x, y, hidden, align);
            default -> text(name, in, x, y, hidden, align);
        };
    }

    /** Where a box of the given width starts, aligned at x. */
    private int left(Element.Align align, int x, int width) {
        // x passes through anchor.units before aligning, to match widths that come from Drawn
        // frames.
        return align.left(anchor.units(x), width);
    }

    private Element bar(String name, ConfigurationSection in, int x, int y, boolean hidden, Element.Align align) {
        var fill = image(in, "image");
        // The background is optional, and without it the filling's own width sets the box.
        var back = in.contains("background") ? image(in, "background") : null;
        // Offset of the filled part from the background's corner.
        var fillX = whole(in, "fill-x", 0, -1000, 1000);
        var fillY = whole(in, "fill-y", 0, -1000, 1000);

        // Uses the height key, or else the fill picture's own height.
        var fillHeight = height(fill, in);
        var direction = direction(in);
        var horizontal = direction == Fonts.Direction.LEFT || direction == Fonts.Direction.RIGHT;
        // Across, the steps are measured against how wide it runs, so that a step is no longer
        // than the picture it is measured in.
        var fillLength = horizontal
            ? Math.round((float) fill.pixelWidth() * fillHeight / fill.pixelHeight()) : fillHeight;
        // Going across, the default is scaled by the picture's shape. A 64 by 8 fill at height 8
        // running right gives 64, while running up or down it stays 8. That default is clamped to
        // 2..200, and a written steps may be 2..1000.
        var steps = whole(in, "steps", Math.max(2, Math.min(200, fillLength)), 2, 1000);
        var value = amount(in, "value", null);
        // value is required, and max defaults to 100.
        var max = amount(in, "max", 100);

        var imageY = fillTop(y, fillY, fillHeight, back);
        // The filling is sized and raised at the y from fillTop, not at y itself.
        var filling = fonts.bar(fill, units(fillHeight), anchor.ascent(imageY, units(fillHeight)), direction, steps);
        Drawn backdrop = null;
        var width = filling.get(0).width();
        if (back != null) {
            var backHeight = units(back.height());
            // The background is sized by its own picture height, not by the height key, and raised
            // from y.
            backdrop = fonts.inHud(back, backHeight, anchor.ascent(y, backHeight)).get(0);
            width = backdrop.width();
        }
        // With a background, its width decides the alignment. The background starts at left and
        // the filling at left plus fill-x in anchor units.
        var left = left(align, x, width);
        // The filling starts at the box's left, shifted by fill-x.
        return new Element.Bar(name, hidden, backdrop, left,
            filling, left + anchor.units(fillX), value, max, look(in));
    }

    /** The y at which the filling is drawn. */
    private int fillTop(int y, int fillY, int fillHeight, Image back) {
        // On other anchors fill-y is a plain downward shift from y.
        if (anchor != Anchor.ACTIONBAR) return y + fillY;
        // On the action bar, fill-y is measured up from the bottom of the background.
        var backHeight = back == null ? fillHeight : back.height();
        // With y 0, a background 12 high, fill-y 2 and a filling 8 high, the filling starts at 2
        // and leaves 2 below it. Without a background, backHeight equals the filling's height, so
        // the result is y - fill-y.
        return y + backHeight - fillY - fillHeight;
    }

    private Element icons(String name, ConfigurationSection in, int x, int y, boolean hidden, Element.Align align) {
        var full = image(in, "full");
        // No half picture makes a row of only full and empty.
        var half = in.contains("half") ? image(in, "half") : null;
        // Without an empty picture, unfilled icons are left out.
        var empty = in.contains("empty") ? image(in, "empty") : null;
        // count is 1..100 and defaults to 10, while spacing is -100..100 and defaults to -1.
        var count = whole(in, "count", 10, 1, 100);
        var gap = whole(in, "spacing", -1, -100, 100);

        var direction = direction(in);
        // A row of icons only runs across.
        if (direction == Fonts.Direction.UP || direction == Fonts.Direction.DOWN)
            throw new Fonts.CannotDraw("a row of icons can go right or left");

        var value = amount(in, "value", null);
        // The default max lets a full value fill every cell: it is the count, or twice the count
        // with half pictures, matching the last step Icons uses.
        var max = amount(in, "max", count * (half == null ? 1 : 2));
        var cellFull = frames(full, in, y).get(0);
        // The full icon's width sets the spacing and the row's width.
        var cellHalf = half == null ? null : frames(half, in, y).get(0);
        var cellEmpty = empty == null ? null : frames(empty, in, y).get(0);
        // step is measured in 1/anchor.unit of a width, so spacing shifts cells more finely than
        // whole widths. With anchor.unit 2, cell width 9 and spacing -1, step is 17 and cells
        // start 0, 8, 17 and 25 from left.
        var step = cellFull.width() * anchor.unit + gap;
        // The row's width is the last cell's offset plus one cell, which is 9 + floorDiv(17 * 9,
        // 2) = 85 for ten cells in that example.
        var width = cellFull.width() + Math.floorDiv(step * (count - 1), anchor.unit);
        var left = left(align, x, width);
        // A row filling leftward fills from its last cell.
        var xs = new int[count];
        // When the row runs left, cell 0, the first to fill, lands at the right end.
        for (var i = 0; i < count; i++)
            xs[i] = left + Math.floorDiv(step * (direction == Fonts.Direction.LEFT ? count - 1 - i : i), anchor.unit);
        return new Element.Icons(name, hidden, count, cellFull, cellHalf, cellEmpty, xs, value, max, look(in));
    }

    private Element icon(String name, ConfigurationSection in, int x, int y, boolean hidden, Element.Align align) {
        // A case maps a range of the value to a picture: {"0-20": skull, ...}. Order is kept, so
        // a sheet with overlapping cases answers in the order it was written.
        var cases = in.getConfigurationSection("ranges");
        // An absent or empty ranges section is refused before any case is read.
        if (cases == null || cases.getKeys(false).isEmpty())
            throw new Fonts.CannotDraw("it needs 'ranges' with a picture for each, such as 0-20: skull");
        var value = amount(in, "value", null);

        var built = new ArrayList<Element.Icon.Case>();
        for (var written : cases.getKeys(false)) {
            var range = new Element.Range(written);
            var picture = String.valueOf(cases.get(written)).trim();
            // none makes a case that matches yet draws nothing, which hides the element across
            // that range.
            if (picture.equalsIgnoreCase("none")) {
                built.add(new Element.Icon.Case(range, null, List.of(), 0));
                continue;
            }
            var image = image(picture);
            var frames = frames(image, in, y);
            // Each case is aligned by its own first frame, so pictures of different widths share
            // the same anchor point.
            built.add(new Element.Icon.Case(range, image, frames,
                left(align, x, frames.get(0).width())));
        }
        return new Element.Icon(name, hidden, List.copyOf(built), value, look(in));
    }

    private Element text(String name, ConfigurationSection in, int x, int y, boolean hidden, Element.Align align) {
        // The size must be a multiple of four of this anchor's units.
        var height = whole(in, "size", 8, 4, 64);
        if (height % (4 * anchor.unit) != 0)
            throw new Fonts.CannotDraw("a text's size must be a multiple of " + (4 * anchor.unit) + " here, not " + height);

        // default needs no letters picture, and any other name must be found in letters under its
        // lowercased form.
        var font = in.getString("font", "default").trim().toLowerCase(Locale.ROOT);
        Png.Pixels pixels = null;
        if (!font.equals("default")) {
            pixels = letters.get(font);
            if (pixels == null)
                throw new Fonts.CannotDraw("there is no font '" + font + "' (plugins/HyperHud/fonts/" + font + ".png)");
        }

        var size = anchor.units(height);
        var made = fonts.text(size, anchor.ascent(y, size), font, pixels);
        // Only x is converted now, because alignment waits until draw, when the text's width is
        // known. shadow defaults to true here, while pictures never get one.
        return new Element.Words(name, hidden, new Template(in.getString("text", "")), made, anchor.units(x), align, in.getBoolean("shadow", true));
    }

    /** A size in this anchor's units, never less than one. */
    private int units(int lines) {
        // A size that anchor.units would bring to 0 is raised to 1.
        return Math.max(1, anchor.units(lines));
    }

    private int height(Image image, ConfigurationSection in) {
        // Uses the height key, 1..1024, or else the picture's own height.
        return whole(in, "height", image.height(), 1, 1024);
    }

    private List<Drawn> frames(Image image, ConfigurationSection in, int y) {
        var size = units(height(image, in));
        try {
            return fonts.inHud(image, size, anchor.ascent(y, size));
        } catch (Fonts.CannotDraw wrong) {
            // The message is prefixed with the picture's name, so the sheet shows which picture
            // could not be drawn.
            throw new Fonts.CannotDraw("picture '" + image.name() + "': " + wrong.getMessage());
        }
    }

    private Image image(ConfigurationSection in, String key) {
        var name = in.getString(key);
        if (name == null || name.isBlank())
            throw new Fonts.CannotDraw("it needs '" + key + ": <a picture's name>'");
        return image(name.trim());
    }

    private Image image(String name) {
        // Names are lowercased before the lookup, so a sheet may write them in any case.
        var image = images.get(name.toLowerCase(Locale.ROOT));
        if (image == null) throw new Fonts.CannotDraw("there is no picture '" + name + "'");
        return image;
    }

    private static Element.Amount amount(ConfigurationSection in, String key, Object otherwise) {
        // The fallback is used when the key is absent. With a null fallback, as for value, the key
        // is required.
        var value = in.get(key, otherwise);
        // Sections and lists cannot name one value, so they are refused, while a number or a word
        // passes to Amount.
        if (value == null || value instanceof ConfigurationSection || value instanceof List<?>)
            throw new Fonts.CannotDraw("it needs '" + key + ": <a value's name>', such as health");
        return new Element.Amount(value);
    }

    private static Element.Align align(ConfigurationSection in) {
        var text = in.getString("align", "left").trim().toLowerCase(Locale.ROOT);
        return switch (text) {
            case "left" -> Element.Align.LEFT;
            // Both spellings are accepted.
            case "center", "centre" -> Element.Align.CENTER;
            case "right" -> Element.Align.RIGHT;
            default -> throw new Fonts.CannotDraw("align is left, center or right, not '" + text + "'");
        };
    }

    private static Fonts.Direction direction(ConfigurationSection in) {
        var text = in.getString("direction", "right").trim();
        try {
            // Any letter case is accepted, and the constant names of Fonts.Direction decide what
            // is valid.
            return Fonts.Direction.valueOf(text.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException notADirection) {
            throw new Fonts.CannotDraw("direction is right, left, up or down, not '" + text + "'");
        }
    }

    /** The look a picture is drawn with: the hud font, in the given colour, without shadow. */
    private static Look look(ConfigurationSection in) {
        // No 'colour' draws in white.
        int colour = in.contains("colour") ? colour(in.getString("colour", "")) : 0xFFFFFF;
        // A picture has no shadow.
        return Look.plain(Fonts.HUD, colour, false);
    }

    static int colour(String written) {
        // The leading '#' is optional.
        var hex = written.trim().startsWith("#") ? written.trim().substring(1) : written.trim();
        // Exactly six hex digits are needed, so there is no alpha; "#ff8800" gives 0xFF8800.
        if (!hex.matches("[0-9a-fA-F]{6}"))
            throw new Fonts.CannotDraw("'" + written + "' is not a colour such as \"#ff8800\"");
        return Integer.parseInt(hex, 16);
    }

    static int whole(ConfigurationSection in, String key, int otherwise, int least, int most) {
        var value = in.get(key);
        if (value == null) return otherwise;
        // Only a Number without a fraction passes, so 8.0 is taken while a quoted "8" or 8.5 is
        // refused.
        if (!(value instanceof Number number) || number.doubleValue() != Math.rint(number.doubleValue()))
            throw new Fonts.CannotDraw(key + " must be a whole number, not '" + value + "'");
        // Both bounds are inclusive.
        if (number.doubleValue() < least || number.doubleValue() > most)
            throw new Fonts.CannotDraw(key + " must be " + least + " to " + most + ", not " + value);
        return number.intValue();
    }

    /** The keys each type allows, besides those in {@link #ALWAYS}. */
    private static final Map<String, Set<String>> KEYS = Map.of(
        "image", Set.of("image", "height", "align", "colour"),
        "bar", Set.of("image", "background", "fill-x", "fill-y", "height", "value", "max", "direction", "steps", "align", "colour"),
        "icons", Set.of("full", "half", "empty", "count", "spacing", "height", "value", "max", "direction", "align", "colour"),
        "icon", Set.of("ranges", "height", "value", "align", "colour"),
        "text", Set.of("text", "size", "font", "align", "shadow"));

    /**
     * These keys are allowed for every type and are read in read before the builder for the type
     * runs.
     */
    private static final Set<String> ALWAYS = Set.of("type", "x", "y", "hidden");
}
