/*
 * Reads a content folder with Content.load under a temporary directory and checks the pictures,
 * HUDs, popups and pack files it builds, along with each warning it reports. The helper load
 * clears the warning list first, so each assertion sees only the warnings of one reading. The
 * helper also passes a previous Content as the last reading to fall back on. Pictures are written
 * as single-coloured PNGs and YAML as plain text, so a test can change the folder between
 * readings. It can then see what stays, what is refused and what keeps its last good copy.
 */
package dev.zenlenix.hud.hud;

import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Png;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Reading a content folder: the examples, ids.yml across starts, refusals and fallbacks. */
class ContentTest {

    /**
     * One Settings value is shared by every reading, so Contents compared across readings differ
     * only in their files.
     */
    static final Content.Settings SETTINGS = new Content.Settings(0xE400, "yellow", true);
    @TempDir Path dir;
    /**
     * Collects each warning text that Content.load hands to its consumer, in order.
     */
    final List<String> warned = new ArrayList<>();

    Content load(Content last) {
        warned.clear();
        // Passing null as last gives a first reading with nothing to fall back on. A Content
        // passed here acts as the previous reading.
        return Content.load(dir, SETTINGS, new Content.Past(last, List.of(), false), warned::add);
    }

    /**
     * Copies the example files into the folder and keeps their paths relative to the examples
     * folder. The walk stream is closed by try-with-resources because it keeps directories open.
     */
    void copyExamples() throws Exception {
        Path from = Path.of("src/main/resources/examples");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : all.filter(Files::isRegularFile).toList()) {
                Path to = dir.resolve(from.relativize(p).toString());
                Files.createDirectories(to.getParent());
                Files.copy(p, to);
            }
        }
    }

    void write(String name, String text) throws Exception {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), text);
    }

    /**
     * Writes a PNG of the given size, with every pixel in one opaque colour, as images/<name>.png.
     */
    void picture(String name, int width, int height) throws Exception {
        Png.Pixels p = new Png.Pixels(width, height);
        java.util.Arrays.fill(p.argb(), 0xFF336699);
        Files.createDirectories(dir.resolve("images"));
        Files.write(dir.resolve("images/" + name + ".png"), Png.write(p));
    }

    @Test
    void examplesLoadWhole() throws Exception {
        copyExamples();
        Content c = load(null);
        assertEquals(List.of(), warned);
        // The examples hold 8 pictures, 2 HUDs and 1 popup, with no warnings.
        assertEquals(List.of(8, 2, 1), List.of(c.images().size(), c.huds().size(), c.popups().size()));
        assertEquals(4, c.images().get("levelup").frames());
        // Each of levelup's four frames gives one entry of text.
        assertEquals(4, c.text("levelup").size());
        assertEquals(List.of("menu/shop"), c.menus());
        // The menu is listed as menu/shop but is also found by its short name.
        assertNotNull(c.menu("shop"));
        Hud example = c.huds().get("example");
        assertTrue(example.showOnJoin());
        assertEquals(Anchor.BOSSBAR, example.anchor());
        assertEquals(4, example.elements().size());
        assertEquals(2, c.huds().get("loading").elements().size());
        Popup up = c.popups().get("levelup");
        assertEquals(Anchor.TITLE, up.anchor());
        assertEquals(0xFFCC00, up.tint());
        assertEquals(2, up.elements().size());
        // files maps pack paths to their bytes. The examples need these fonts, a heart texture,
        // bars.png and the yellow boss bar sprites.
        for (String file : List.of("assets/minecraft/font/default.json", "assets/hyperhud/font/hud.json",
                "assets/hyperhud/textures/font/i/heart.png", "assets/minecraft/textures/gui/bars.png",
                "assets/minecraft/textures/gui/sprites/boss_bar/yellow_background.png",
                "assets/minecraft/textures/gui/sprites/boss_bar/yellow_progress.png")) {
            assertTrue(c.files().containsKey(file), file);
        }
        String font = new String(c.files().get("assets/minecraft/font/default.json"));
        // Every character of the heart picture appears in the default font file.
        for (Drawn.Glyph g : c.text("heart").get(0).glyphs()) {
            assertTrue(font.contains(Character.toString(g.code())));
        }
        Drawn.Glyph coin = c.text("coin").get(0).glyphs().get(0);
        // strip removes picture characters and keeps the letters around them.
        assertEquals("ab", c.strip("a" + Character.toString(coin.code()) + "b"));
        // Worked width: the coin's advance, plus 6 for "a", plus the 5 of the space move.
        assertEquals(coin.advance() + 6 + 5, c.width(Character.toString(coin.code()) + "a" + c.spaces().move(5)));
    }

    @Test
    void picturesKeepTheirCharacters() throws Exception {
        copyExamples();
        Content first = load(null);
        picture("aaa", 4, 4); // sorts before every other picture
        Content second = load(null);
        assertEquals(List.of(), warned);
        // Adding aaa changes neither heart's characters nor the number of any HUD id.
        assertEquals(first.text("heart"), second.text("heart"));
        first.hudIds().forEach((key, n) -> assertEquals(n, second.hudIds().get(key), key));
        // The new picture gets a character that no old picture's first glyph uses.
        int fresh = second.text("aaa").get(0).glyphs().get(0).code();
        for (String name : first.images().keySet()) {
            assertNotEquals(fresh, first.text(name).get(0).glyphs().get(0).code());
        }
        Files.delete(dir.resolve("images/aaa.png"));
        // The pack is as before, and the character of text that may be saved somewhere stays taken.
        assertEquals(first.digest(), load(null).digest());
        assertTrue(Files.readString(dir.resolve("ids.yml")).contains("\ntext aaa: "));
    }

    @Test
    void brokenFilesKeepTheirLastGoodCopy() throws Exception {
        picture("dot", 4, 4);
        write("huds/a.yml", "elements:\n  dot:\n    type: image\n    image: dot\n");
        // The good reading has HUD a with its single element, and it becomes the copy to fall back
        // on.
        Content good = load(null);
        write("huds/a.yml", "elements: [\n");
        // With broken YAML and good as the last reading, HUD a keeps good's one element.
        Content broken = load(good);
        assertTrue(warned.get(0).startsWith("huds/a.yml stays as it was: it is not valid YAML"), warned.get(0));
        assertEquals(1, broken.huds().get("a").elements().size());
        // The copy carries on to the reading after that.
        assertTrue(load(broken).huds().containsKey("a"));
        write("huds/a.yml", "anchor: nowhere\n");
        // YAML that reads but has a wrong anchor is refused the same way, and the HUD still falls
        // back.
        Content refused = load(broken);
        assertEquals(List.of("huds/a.yml stays as it was: anchor is bossbar or actionbar, not 'nowhere'"), warned);
        assertTrue(refused.huds().containsKey("a"));
        // Without a last reading, the file is left out.
        Content without = load(null);
        assertEquals(List.of("huds/a.yml is left out: anchor is bossbar or actionbar, not 'nowhere'"), warned);
        // A refused text is no good copy to fall back on later.
        write("huds/a.yml", "elements: [\n");
        // The reading called without left a.yml out, so there is no copy to keep. Only one warning
        // follows, and it says "left out".
        load(without);
        assertEquals(1, warned.size());
        assertTrue(warned.get(0).startsWith("huds/a.yml is left out: it is not valid YAML"), warned.get(0));
        // On a reload, an ids.yml that can't be read stops the reading.
        Files.delete(dir.resolve("ids.yml"));
        // A directory named ids.yml takes the place of the file, so it can't be read as a file.
        Files.createDirectory(dir.resolve("ids.yml"));
        assertThrows(IllegalStateException.class, () -> load(good));
    }

    @Test
    void wrongOptionsAreRefused() throws Exception {
        picture("dot", 4, 4);
        picture("big", 4, 4);
        // images.yml gives big an unknown option, so big is left out. It also names none, which
        // has no picture file.
        write("images.yml", "big:\n  size: 3\nnone:\n  height: 2\n");
        // top.yml has a key that is not an option, and the popup asks for a tint without anchor:
        // title.
        write("huds/top.yml", "colour: red\n");
        write("popups/tint.yml", "anchor: bossbar\ntint: '#ffffff'\n");
        // Every element except good breaks one rule, so each is left out with its own warning
        // while good stays.
        write("huds/bad.yml", """
                elements:
                  good: {type: image, image: dot}
                  notype: {image: dot}
                  odd: {type: sprite}
                  extra: {type: image, image: dot, steps: 3}
                  missing: {type: image, image: nope}
                  half: {type: image, image: dot, x: 1.5}
                  quoted: {type: image, image: dot, x: '3'}
                  far: {type: image, image: dot, x: 5000}
                  align: {type: image, image: dot, align: middle}
                  colour: {type: image, image: dot, colour: red}
                  novalue: {type: bar, image: dot}
                  upward: {type: icons, full: dot, value: health, direction: up}
                  noranges: {type: icon, value: health}
                  backwards: {type: icon, value: health, ranges: {'20-0': dot}}
                  size: {type: text, size: 6}
                  font: {type: text, font: comic}
                  high: {type: text}
                  scalar: 5
                """);
        Content c = load(null);
        // big is refused, so dot is the only picture left.
        assertEquals(List.of("dot"), List.copyOf(c.images().keySet()));
        String[][] expected = {
            {"notype", "it has no type"}, {"odd", "there is no type 'sprite'"},
            {"extra", "'steps' is not an option of type image"}, {"missing", "there is no picture 'nope'"},
            {"half", "x must be a whole number"}, {"quoted", "x must be a whole number"},
            {"far", "x must be -4000 to 4000"}, {"align", "align is left, center or right"},
            {"colour", "'red' is not a colour"}, {"novalue", "it needs 'value:"},
            {"upward", "a row of icons can go right or left"}, {"noranges", "it needs 'ranges'"},
            {"backwards", "goes backwards"}, {"size", "multiple of 4"},
            {"font", "there is no font 'comic'"}, {"high", "too far up for Minecraft's letters"},
            {"scalar", "it must have its options below it"}};
        for (String[] e : expected) {
            // Each warning names the file and the element before its reason, and the reason is
            // matched as a fragment.
            String start = "huds/bad.yml: element '" + e[0] + "' is left out: ";
            assertTrue(warned.stream().anyMatch(w -> w.startsWith(start) && w.contains(e[1])), e[0] + " in " + warned);
        }
        assertEquals(List.of("good"), c.huds().get("bad").elements().stream().map(e -> e.name).toList());
        assertTrue(warned.contains("images.yml: there is no picture images/none.png"));
        assertTrue(warned.stream().anyMatch(w -> w.startsWith("images/big.png is left out: images.yml: 'size' is not an option")));
        assertTrue(warned.stream().anyMatch(w -> w.startsWith("huds/top.yml is left out: 'colour' is not an option")));
        assertTrue(warned.contains("popups/tint.yml is left out: a tint needs anchor: title"));
        // Worked count: 17 element warnings plus the four about none, big, top and tint make 21.
        assertEquals(expected.length + 4, warned.size());
        assertFalse(c.huds().containsKey("top"));
        // The only popup file is refused, so no popups remain.
        assertTrue(c.popups().isEmpty());
    }
}
