/*
 * Reads one content folder into everything the pack needs: ids.yml, images.yml with the PNGs under
 * images/, font sheets under fonts/, and the YAML files under huds/ and popups/. One Fonts, built
 * from the loaded Ids, is shared by every reader. Pictures are read first, because ElementReader
 * looks them up by name when HUD and popup elements are read. Only after that are the pictures
 * released, ids.yml saved and the pack files and their digest fixed. On a reload, Past gives the
 * last Content, whose good map lets any YAML file that breaks fall back on its last valid text.
 */
package dev.zenlenix.hud.hud;

import dev.zenlenix.hud.layout.Text;
import dev.zenlenix.hud.pack.BossBars;
import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Fonts;
import dev.zenlenix.hud.pack.Ids;
import dev.zenlenix.hud.pack.Image;
import dev.zenlenix.hud.pack.Png;
import dev.zenlenix.hud.pack.Spaces;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Everything read from the content folder: pictures, fonts, HUDs and popups, and the pack files
 *  made from them. */
public final class Content {

    /**
     * The most files list() takes from one folder; past this the rest are skipped with a single
     * warning.
     */
    private static final int MAX_FILES = 4000;

    /**
     * firstCharacter goes to Fonts; barColour and oldBars go to BossBars.add, and barColour is
     * also kept for barColour().
     */
    public record Settings(int firstCharacter, String barColour, boolean oldBars) {}

    /** What was read before, for reading the folder again. */
    public record Past(Content last, Collection<Map<String, Integer>> held, boolean keepAll,
            boolean forGood) {

        /**
         * No last reading, so there is nothing to fall back on, and an unreadable ids.yml does not
         * stop the load.
         */
        public static final Past NONE = new Past(null, List.of(), false, false);

        /**
         * Leaves forGood false; held, keepAll and forGood are only passed on to Ids.load.
         */
        public Past(Content last, Collection<Map<String, Integer>> held, boolean keepAll) {
            this(last, held, keepAll, false);
        }
    }

    // The options each kind of file may have.
    private static final Set<String> IMAGE_KEYS = Set.of(
            "height", "y", "frames", "fps", "menu", "menu-x", "menu-y");
    /**
     * The top-level keys keys() lets through; any other key refuses the whole file, and read()
     * then tries the last good copy.
     */
    private static final Set<String> HUD_KEYS = Set.of(
            "anchor", "priority", "show-on-join", "fallback", "values", "elements");
    private static final Set<String> POPUP_KEYS = Set.of(
            "anchor", "fade-in", "stay", "fade-out", "tint", "tint-strength", "values", "elements");

    /**
     * TreeMap, so images(), huds() and popups() run in name order.
     */
    private final Map<String, Image> images = new TreeMap<>();
    /**
     * Picture name to its plain-text drawing; a picture that fonts.inText refused has no entry
     * here.
     */
    private final Map<String, List<Drawn>> inText = new HashMap<>();
    /**
     * Only pictures whose menu option is true and that Fonts could draw; keys are full names such
     * as "menu/back".
     */
    private final Map<String, List<Drawn>> inMenu = new HashMap<>();
    private final Map<String, Hud> huds = new TreeMap<>();
    private final Map<String, Popup> popups = new TreeMap<>();
    /**
     * Glyph code to its advance, filled from every glyph of every text picture; width() reads it
     * for characters that are not spaces.
     */
    private final Map<Integer, Integer> advances = new HashMap<>();
    private final Map<String, byte[]> files;
    private final List<Drawn> tints;
    private final Spaces spaces;
    private final String digest;
    private final String barColour;
    /**
     * Start and end of this pack's characters as a half-open range: strip() tests c >=
     * textRange[0] and c < textRange[1].
     */
    private final int[] textRange;
    private final Map<String, Integer> hudIds;

    // The text of each YAML file last read as valid, to fall back on when it no longer is.
    private final Map<String, String> good = new HashMap<>();

    private Content(Path content, Settings settings, Past past, Consumer<String> warn) {
        barColour = settings.barColour();

        // Ids comes first: Fonts is built from it, and it is saved only after every reader has
        // run.
        Ids ids = Ids.load(content.resolve("ids.yml"), warn, past.held(), past.keepAll(),
                past.forGood());
        // On a reload, an unreadable ids.yml ends construction with an exception, so no new
        // Content is made; on a first load the reading goes on.
        if (ids.unreadable() && past.last() != null) {
            throw new IllegalStateException("ids.yml can't be used");
        }

        Fonts fonts = new Fonts(ids, settings.firstCharacter());
        spaces = fonts.spaces();
        // Bars are added to the same Fonts before any picture is read.
        BossBars.add(fonts, settings.barColour(), settings.oldBars());
        tints = fonts.tints();

        // Null on a first load; every YAML read takes it to find the last good copy.
        Content last = past.last();

        // Images first: HUD and popup elements use them by name.
        readImages(content, fonts, last, warn);
        // Font sheets are read before HUDs and popups because their element readers are handed
        // these letters.
        Map<String, Png.Pixels> letters = readLetters(content, warn);
        readHuds(content, fonts, letters, last, warn);
        readPopups(content, fonts, letters, last, warn);

        // Released only now, after HUDs and popups, because their ElementReader was given this
        // images map.
        images.values().forEach(Image::release);

        // A failed save only warns; the reading itself still stands.
        try {
            ids.save();
        } catch (IOException e) {
            warn.accept("ids.yml can't be saved (" + e.getMessage()
                    + "); after a restart pictures may have other characters.");
        }

        // These copies are taken last so they hold everything the readers added.
        hudIds = Map.copyOf(ids.hud());
        textRange = fonts.textRange();
        files = Collections.unmodifiableMap(fonts.files());
        digest = digest(files);
    }

    /** Reads the folder. A file that can't be used is told about in warn and left out. */
    public static Content load(Path content, Settings settings, Consumer<String> warn) {
        // Past.NONE: no last reading, nothing to fall back on.
        return new Content(content, settings, Past.NONE, warn);
    }

    /** Reads the folder again, falling back on the last reading's copy of a YAML file that can
     *  no longer be used. */
    public static Content load(Path content, Settings settings, Past past,
            Consumer<String> warn) {
        return new Content(content, settings, past, warn);
    }

    public Map<String, byte[]> files() { return files; }

    public String digest() { return digest; }

    public String barColour() { return barColour; }

    /** The ids handed out to HUDs. */
    public Map<String, Integer> hudIds() { return hudIds; }

    /** The text without this pack's own characters. */
    public String strip(String text) {
        // Null in gives null out.
        if (text == null) {
            return null;
        }
        // out stays null until the first pack character, so text without one comes back unchanged
        // and uncopied. With textRange [100, 200), "ab" + (char) 150 + "c" starts out as "ab" at i
        // = 2 and ends as "abc".
        StringBuilder out = null;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean ours = c >= textRange[0] && c < textRange[1];
            if (ours && out == null) {
                out = new StringBuilder(text.substring(0, i));
            } else if (!ours && out != null) {
                out.append(c);
            }
        }
        return out == null ? text : out.toString();
    }

    public Map<String, Image> images() { return images; }

    public Map<String, Hud> huds() { return huds; }

    public Map<String, Popup> popups() { return popups; }

    public List<Drawn> tints() { return tints; }

    public Spaces spaces() { return spaces; }

    /** The names of the menu pictures, sorted. */
    public List<String> menus() {
        // A sorted copy, because inMenu is a HashMap and has no order.
        List<String> out = new ArrayList<>(inMenu.keySet());
        Collections.sort(out);
        return out;
    }

    /** A picture ready to write in text, or null without such a picture. */
    public List<Drawn> text(String image) {
        // Trimmed and lower-cased to match the lower-case keys from list(); a null name throws
        // NullPointerException.
        return inText.get(image.trim().toLowerCase(Locale.ROOT));
    }

    /** The text that draws a menu picture, or null without such a picture. */
    public String menu(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        // "back" is tried as given, then as "menu/back", so a picture under images/menu/ can be
        // asked for by its short name.
        String key = inMenu.containsKey(n) ? n : "menu/" + n;
        List<Drawn> d = inMenu.get(key);
        if (d == null) {
            return null;
        }
        // images.get(key) is never null here, because a picture enters inMenu only after
        // images.put. With menuX 3, pen is 5.
        int pen = 8 - images.get(key).menuX();
        // Only the first Drawn is used, wrapped in the white (§f) and reset (§r) codes.
        return "§f" + d.get(0).text(spaces, pen, pen) + "§r";
    }

    /** The width of the text in pixels, counting spaces and this pack's pictures; a character
     *  that is neither gives -10000. */
    public int width(String text) {
        // A nonzero space advance wins, then a picture glyph's advance; an unknown character adds
        // -10000, which pulls the total far below zero.
        return Text.plainWidth(text, code -> {
            int space = spaces.advance(code);
            return space != 0 ? space : advances.getOrDefault(code, -10000);
        });
    }

    /** Reads the pictures and their options in images.yml. */
    private void readImages(Path content, Fonts fonts, Content last, Consumer<String> warn) {
        // Keyed in lower case to match the names list() gives the PNG files.
        Map<String, Object> options = new HashMap<>();
        YamlConfiguration written = yaml(content.resolve("images.yml"), "images.yml", last, warn);
        if (written != null) {
            for (String key : written.getKeys(false)) {
                // Capitals do not count, so a name given twice is told about.
                if (options.putIfAbsent(key.toLowerCase(Locale.ROOT), written.get(key)) != null) {
                    warn.accept("images.yml: '" + key
                            + "' is there twice (capitals do not count); the first is used");
                }
            }
        }

        // Names are lower-case paths relative to images/ without ".png": images/menu/Back.png
        // becomes "menu/back".
        Map<String, Path> found = list(content.resolve("images"), ".png", "images", warn);
        for (var e : found.entrySet()) {
            String name = e.getKey();
            try {
                // bytes() refuses files over 4 MB with an IOException, which leaves the picture
                // out.
                Png.Pixels pixels = Png.read(bytes(e.getValue()));
                // A scalar entry such as "icon: 5" gives null here; the picture is still read,
                // with default options.
                ConfigurationSection in = options.get(name) instanceof ConfigurationSection s ? s : null;
                // An entry that is not a section is told about and ignored.
                if (in == null && options.containsKey(name)) {
                    warn.accept("images.yml: '" + name
                            + "' must have its options below it, such as height: 9; left as it is.");
                }
                // image() throws CannotDraw for bad options, and the outer catch then leaves the
                // picture out entirely.
                Image image = image(name, pixels, in);
                images.put(name, image);
                // A picture that can't be drawn as text is still kept in images, and may still
                // become a menu picture.
                try {
                    List<Drawn> text = fonts.inText(image);
                    inText.put(name, text);
                    for (Drawn d : text) {
                        // A later glyph with the same code overwrites the earlier advance.
                        d.glyphs().forEach(g -> advances.put(g.code(), g.advance()));
                    }
                } catch (Fonts.CannotDraw e1) {
                    warn.accept("images/" + name
                            + ".png can't be used in plain text: " + e1.getMessage());
                }
                if (image.menu()) {
                    try {
                        inMenu.put(name, fonts.inMenu(image));
                    } catch (Fonts.CannotDraw e2) {
                        warn.accept("images/" + name + ".png can't be a menu picture: "
                                + e2.getMessage());
                    }
                }
            } catch (IOException | Fonts.CannotDraw x) {
                warn.accept("images/" + name + ".png is left out: " + x.getMessage());
            }
        }

        // Options without a picture are told about.
        for (String key : options.keySet()) {
            if (!found.containsKey(key)) {
                warn.accept("images.yml: there is no picture images/" + key + ".png");
            }
        }
    }

    /**
     * Without options, an empty YamlConfiguration makes every getter below give its default.
     */
    private static Image image(String name, Png.Pixels pixels, ConfigurationSection options) {
        ConfigurationSection in = options == null ? new YamlConfiguration() : options;
        // One unknown key refuses the whole picture, not just that key.
        for (String key : in.getKeys(false)) {
            if (!IMAGE_KEYS.contains(key)) {
                throw new Fonts.CannotDraw("images.yml: '" + key + "' is not an option; they are "
                        + String.join(", ", IMAGE_KEYS.stream().sorted().toList()));
            }
        }
        // Default 1, bounds 1 and 256. Frames are stacked top to bottom.
        int frames = ElementReader.whole(in, "frames", 1, 1, 256);
        // 64 rows with 4 frames gives 16 rows each; 65 rows with 4 frames is refused.
        if (pixels.height() % frames != 0) {
            throw new Fonts.CannotDraw("its " + pixels.height() + " rows can't be shared out to "
                    + frames + " frames");
        }
        int h = pixels.height() / frames;
        // The limit is per frame, so a 4-frame strip may be up to 4096 rows.
        if (h > 1024) {
            throw new Fonts.CannotDraw("it is " + h + " pixels high; at most 1024 are possible"
                    + (frames == 1 ? " (is it a strip of frames? Say so in images.yml)" : ""));
        }
        // Default 5 when animated, 0 otherwise; the negated test also refuses NaN, since every
        // comparison with NaN is false.
        double fps = in.getDouble("fps", frames > 1 ? 5.0 : 0.0);
        if (!(fps >= 0 && fps <= 20)) {
            throw new Fonts.CannotDraw("fps must be 0 to 20");
        }
        // menu defaults to true for names under menu/, so images/menu/x.png is a menu picture
        // unless it says menu: false.
        return new Image(name, pixels, frames, fps,
                ElementReader.whole(in, "height", h, 1, 1024),
                ElementReader.whole(in, "y", 0, -1000, 1000),
                in.getBoolean("menu", name.startsWith("menu/")),
                ElementReader.whole(in, "menu-x", 0, -1000, 1000),
                ElementReader.whole(in, "menu-y", 0, -1000, 1000));
    }

    /**
     * Keyed by lower-case path relative to fonts/, as list() gives it.
     */
    private static Map<String, Png.Pixels> readLetters(Path content, Consumer<String> warn) {
        Map<String, Png.Pixels> out = new HashMap<>();
        for (var e : list(content.resolve("fonts"), ".png", "fonts", warn).entrySet()) {
            try {
                Png.Pixels p = Png.read(bytes(e.getValue()));
                // A font picture is a 16 by 16 grid of letters, at most 1024 pixels a side.
                if (p.width() % 16 != 0 || p.height() % 16 != 0
                        || p.width() > 1024 || p.height() > 1024) {
                    throw new IOException("a font's picture has 16 by 16 letters, so its sides "
                            + "are multiples of 16 (at most 1024), not " + p.width() + "x"
                            + p.height());
                }
                out.put(e.getKey(), p);
            } catch (IOException x) {
                warn.accept("fonts/" + e.getKey() + ".png is left out: " + x.getMessage());
            }
        }
        return out;
    }

    private void readHuds(Path content, Fonts fonts, Map<String, Png.Pixels> letters,
            Content last, Consumer<String> warn) {
        for (var e : list(content.resolve("huds"), ".yml", "huds", warn).entrySet()) {
            String where = "huds/" + e.getKey() + ".yml";
            // read() catches a CannotDraw from this lambda and falls back on the last good text if
            // it differs.
            read(e.getValue(), where, last, warn, in -> {
                keys(in, HUD_KEYS);
                // The boss bar is the default anchor.
                Anchor anchor = switch (in.getString("anchor", "bossbar")
                        .trim().toLowerCase(Locale.ROOT)) {
                    case "bossbar" -> Anchor.BOSSBAR;
                    case "actionbar" -> Anchor.ACTIONBAR;
                    // The message shows the value as written in the file.
                    default -> throw new Fonts.CannotDraw("anchor is bossbar or actionbar, not '"
                            + in.getString("anchor") + "'");
                };
                String fallback = in.getString("fallback");
                // huds.put runs only if every step before it passed; elements() catches errors per
                // element, so one bad element never refuses the HUD.
                huds.put(e.getKey(), new Hud(e.getKey(), anchor,
                        ElementReader.whole(in, "priority", 0, -1000, 1000),
                        in.getBoolean("show-on-join", false),
                        fallback == null ? null : new Template(fallback),
                        defaults(in),
                        elements(in, fonts, anchor, letters, where, warn)));
            });
        }
    }

    private void readPopups(Path content, Fonts fonts, Map<String, Png.Pixels> letters,
            Content last, Consumer<String> warn) {
        for (var e : list(content.resolve("popups"), ".yml", "popups", warn).entrySet()) {
            String where = "popups/" + e.getKey() + ".yml";
            read(e.getValue(), where, last, warn, in -> {
                keys(in, POPUP_KEYS);
                // A popup is shown as a title or on the boss bar; title is the default.
                Anchor anchor = switch (in.getString("anchor", "title")
                        .trim().toLowerCase(Locale.ROOT)) {
                    case "title" -> Anchor.TITLE;
                    case "bossbar" -> Anchor.BOSSBAR;
                    default -> throw new Fonts.CannotDraw(
                            "a popup's anchor is title or bossbar, not '"
                                    + in.getString("anchor") + "'");
                };
                // -1 stands for no tint.
                int tint = -1;
                if (in.contains("tint")) {
                    // A tint is refused for any anchor but title, and that refuses the whole
                    // popup.
                    if (anchor != Anchor.TITLE) {
                        throw new Fonts.CannotDraw("a tint needs anchor: title");
                    }
                    tint = ElementReader.colour(in.getString("tint", ""));
                }
                // Ticks default to 10, 60 and 10; tint-strength defaults to 30, which strength()
                // turns into 2.
                popups.put(e.getKey(), new Popup(e.getKey(), anchor,
                        ElementReader.whole(in, "fade-in", 10, 0, 1200),
                        ElementReader.whole(in, "stay", 60, 1, 72000),
                        ElementReader.whole(in, "fade-out", 10, 0, 1200),
                        tint, strength(
                                ElementReader.whole(in, "tint-strength", 30, 1, 100)),
                        defaults(in), elements(in, fonts, anchor, letters, where, warn)));
            });
        }
    }

    /** The tint level, 0 to 8, a percentage asks for: one step per ten per cent. */
    public static int strength(double percent) {
        // Rounds to tens, then subtracts one, kept within 0 to 8: 30 gives 2, 5 gives round(0.5) -
        // 1 = 0, 84 gives 7, and 94 or 100 give 8.
        return Math.max(0, Math.min(8, (int) Math.round(percent / 10.0) - 1));
    }

    private List<Element> elements(ConfigurationSection in, Fonts fonts, Anchor anchor,
            Map<String, Png.Pixels> letters, String where, Consumer<String> warn) {
        List<Element> out = new ArrayList<>();
        ConfigurationSection all = in.getConfigurationSection("elements");
        // Without an elements section the list is empty, which is allowed; a scalar elements value
        // refuses the file.
        if (all == null) {
            // 'elements' given, but not as a section.
            if (in.contains("elements")) {
                throw new Fonts.CannotDraw(
                        "'elements' must have the elements below it, each with a name");
            }
            return out;
        }
        // One reader for all of this file's elements, given the images read earlier and the font
        // letters.
        ElementReader reader = new ElementReader(fonts, anchor, images, letters);
        for (String key : all.getKeys(false)) {
            // Capitals do not count.
            String name = key.toLowerCase(Locale.ROOT);
            try {
                ConfigurationSection each = all.getConfigurationSection(key);
                if (each == null) {
                    throw new Fonts.CannotDraw(
                            "it must have its options below it, such as type: image");
                }
                // Each element's failure is caught here, so only that element is left out.
                out.add(reader.read(name, each));
            } catch (Fonts.CannotDraw e) {
                warn.accept(where + ": element '" + key + "' is left out: " + e.getMessage());
            }
        }
        return List.copyOf(out);
    }

    /** Refuses options that are not known. */
    private static void keys(ConfigurationSection in, Set<String> known) {
        // getKeys(false) covers only the top level; keys inside values or elements are not checked
        // here.
        for (String key : in.getKeys(false)) {
            if (!known.contains(key)) {
                throw new Fonts.CannotDraw("'" + key + "' is not an option; they are "
                        + String.join(", ", known.stream().sorted().toList()));
            }
        }
    }

    /** The default values of a HUD or a popup, names in lower case; what is not a number is
     *  kept as text. */
    private static Map<String, Object> defaults(ConfigurationSection in) {
        // LinkedHashMap keeps file order. "Hp: 20" and "name: Steve" give hp → 20 and name →
        // "Steve"; a key differing only in case overwrites the earlier one.
        Map<String, Object> out = new LinkedHashMap<>();
        ConfigurationSection values = in.getConfigurationSection("values");
        if (values != null) {
            for (String key : values.getKeys(false)) {
                Object v = values.get(key);
                out.put(key.toLowerCase(Locale.ROOT), v instanceof Number ? v : String.valueOf(v));
            }
        }
        return Collections.unmodifiableMap(out);
    }

    /** The files with the ending in a folder and below, by name in lower case without the
     *  ending. Bad names and names found twice are told about and left out. */
    private static Map<String, Path> list(Path folder, String ending, String what,
            Consumer<String> warn) {
        // A missing folder gives an empty map without a warning.
        Map<String, Path> out = new TreeMap<>();
        if (!Files.isDirectory(folder)) {
            return out;
        }
        Set<String> twice = new HashSet<>();
        // Files more than 8 folders deep are not found.
        try (Stream<Path> all = Files.walk(folder, 8)) {
            // The ending is matched whatever its capitals; NOFOLLOW_LINKS leaves out symbolic
            // links; sorting makes the first of two equal names the same every time.
            List<Path> found = all.filter(p -> p.getFileName().toString()
                    .toLowerCase(Locale.ROOT).endsWith(ending))
                    .filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS))
                    .sorted().toList();
            for (Path file : found) {
                // Backslashes become slashes, so names have the same form on every system.
                String rel = folder.relativize(file).toString().replace('\\', '/');
                String name = rel.substring(0, rel.length() - ending.length())
                        .toLowerCase(Locale.ROOT);
                // Slashes are allowed, so subfolders give names like "menu/back"; a space or dot
                // in a name refuses the file.
                if (!name.matches("[a-z0-9_\\-/]{1,100}")) {
                    warn.accept(what + "/" + rel + " is left out: a name has only letters a-z, "
                            + "digits, _ and -; please rename it");
                    continue;
                }
                // Checked before each put, so at most MAX_FILES names are kept.
                if (out.size() >= MAX_FILES) {
                    warn.accept(what + ": only the first " + MAX_FILES + " files are read");
                    break;
                }
                // "Icon.png" and "icon.png" both become "icon"; the first in sorted order is kept.
                // The twice set warns once per name, and further copies are dropped without a
                // word.
                if (out.putIfAbsent(name, file) != null && twice.add(name)) {
                    warn.accept(what + "/" + rel + " is left out: there is another file of that name");
                }
            }
        } catch (IOException | UncheckedIOException e) {
            warn.accept("The folder " + what + " can't be read (" + e.getMessage() + ")");
        }
        return out;
    }

    private static byte[] bytes(Path file) throws IOException {
        // Checked before anything is read.
        if (Files.size(file) > Png.MAX_BYTES) {
            throw new IOException("it is larger than " + (Png.MAX_BYTES >> 20) + " MB");
        }
        return Files.readAllBytes(file);
    }

    /** Reads a YAML file and hands it to use. If use refuses it, the last good copy of the same
     *  file is used instead, where there is one that differs. */
    private void read(Path file, String what, Content last, Consumer<String> warn, Use use) {
        // yaml() has already fallen back if the text could not be read or parsed; below, the
        // fallback covers a file that parses but is refused.
        YamlConfiguration in = yaml(file, what, last, warn);
        if (in == null) {
            return;
        }
        try {
            use.use(in);
        } catch (Fonts.CannotDraw e) {
            String before = last == null ? null : last.good.get(what);
            // other is true only if the last good text differs from what was just read; the same
            // text would be refused the same way. If yaml() already fell back, both are equal and
            // the file is left out.
            boolean other = before != null && !before.equals(good.get(what));
            warn.accept(what + (other ? " stays as it was: " : " is left out: ")
                    + e.getMessage());
            // The refused text is dropped, so the next reading can't fall back on it; it is put
            // back below only if the old text is accepted.
            good.remove(what);
            if (!other) {
                return;
            }
            try {
                use.use(parse(last.good.get(what)));
                good.put(what, last.good.get(what));
            } catch (Fonts.CannotDraw | InvalidConfigurationException e2) {
                warn.accept(what + " is left out: " + e2.getMessage());
            }
        }
    }

    private interface Use {
        void use(YamlConfiguration in);
    }

    private static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration out = new YamlConfiguration();
        // With path separator (char) 1, keys holding dots, such as "a.b", stay single keys instead
        // of nested paths.
        out.options().pathSeparator((char) 1);
        out.loadFromString(text);
        return out;
    }

    /** A YAML file parsed, or the last good copy of the same file and this told about, or null. */
    private YamlConfiguration yaml(Path file, String what, Content last, Consumer<String> warn) {
        // A missing file is not an error: null, with no warning.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        String why;
        try {
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            // Drop a byte order mark.
            if (text.startsWith("\uFEFF")) {
                text = text.substring(1);
            }
            YamlConfiguration out = parse(text);
            // Recorded as good as soon as it parses; read() removes it again if use refuses it.
            good.put(what, text);
            return out;
        } catch (InvalidConfigurationException e) {
            // The parser's message on one line, cut to 200 characters.
            String said = String.valueOf(e.getMessage()).strip().replaceAll("\\s*\\R\\s*", " ");
            why = "it is not valid YAML (" + (said.length() > 200
                    ? said.substring(0, 200) + "..." : said) + ")";
        } catch (IOException e) {
            why = "it can't be read (" + e.getMessage() + ")";
        }
        String before = last == null ? null : last.good.get(what);
        // The warning says "stays as it was" only when there is a last good copy.
        warn.accept(what + (before == null ? " is left out: " : " stays as it was: ") + why);
        if (before != null) {
            try {
                // If even the old text fails to parse, the file is left out with null.
                YamlConfiguration out = parse(before);
                good.put(what, before);
                return out;
            } catch (InvalidConfigurationException ignored) {
            }
        }
        return null;
    }

    /** The SHA-1 of the file names and contents. */
    private static String digest(Map<String, byte[]> files) {
        try {
            // SHA-1 is a MessageDigest every Java platform must provide, so the catch turns a
            // should-not-happen case into an IllegalStateException.
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            files.forEach((path, content) -> {
                sha.update(path.getBytes(StandardCharsets.UTF_8));
                // A zero byte separates each name from its contents in the hashed stream, in the
                // order the map gives its entries.
                sha.update((byte) 0);
                sha.update(content);
            });
            StringBuilder out = new StringBuilder();
            for (byte b : sha.digest()) {
                // Two lower-case hex digits per byte: the 20-byte SHA-1 gives 40 characters.
                out.append(String.format("%02x", b));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
