/*
 * Starts the plugin inside a Console on a temporary folder and checks what it writes to its data
 * folder and what it prints on start, stop and reload. The tests also check how the hyperhud
 * command answers and completes. Files on disk are read and changed between commands, so a test
 * can break a HUD file and config.yml and see both the reload report and the earlier content that
 * is kept. The last test closes one Console and opens another on the same folder, to check that
 * characters recorded in ids.yml stay the same across starts.
 */
package dev.zenlenix.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start and stop, the command and the characters kept between starts, each through HyperHudPlugin as the stand-in server enables it. */
class StartTest {

    /**
     * The exact message printed when the plugin starts without its dependency, and again whenever
     * the command is used in that state.
     */
    static final String OFF = "HyperHud needs HyperBench 1.4.0 or newer, and it is not running. HyperHud is off.";
    @TempDir Path dir;

    /**
     * Resolves a path inside the plugin's data folder under the temporary server folder, where the
     * examples, config.yml and ids.yml end up.
     */
    Path data(String name) {
        return dir.resolve("plugins/HyperHud/" + name);
    }

    @Test
    void startsWritesTheExamplesAndStopsClean() throws Exception {
        try (Console c = new Console(dir).steve()) {
            assertTrue(c.started.contains("[HyperHud] HyperHud 1.0.0 enabled: 8 pictures, 2 HUDs, 1 popup.\n"), c.started);
            assertTrue(Files.isRegularFile(data("config.yml")) && Files.isRegularFile(data("images/menu/shop.png")));
            assertTrue(Files.isDirectory(data("fonts")));
            // Previewing a popup and a menu puts a title and an open inventory on Steve's screen
            // beside the boss bar HUD, so disabling must clear all three.
            c.type("as Steve hyperhud preview popup levelup", "as Steve hyperhud preview menu shop", "tick 4");
            String off = c.type("disable HyperHud");
            for (String drawn : new String[] {"[Steve] boss bar hidden", "[Steve] title cleared", "[Steve] inventory closed"}) {
                assertTrue(off.contains(drawn), drawn + " in " + off);
            }
        }
    }

    @Test
    void staysOffWithoutHyperBench() {
        // The extra Console argument is a line run at start, so HyperBench is already off.
        // Disabling and enabling HyperHud makes it start once more without its dependency.
        try (Console c = new Console(dir, "disable HyperBench")) {
            String off = c.type("disable HyperHud", "enable HyperHud");
            assertTrue(off.contains("[HyperHud] " + OFF + "\n"), off);
            // While off, the command replies with the same message instead of doing anything.
            assertEquals("[Console] [HyperHud] " + OFF + "\n", c.type("hyperhud list"));
        }
    }

    @Test
    void lists() {
        try (Console c = new Console(dir)) {
            // Each picture shows its size in pixels, plus a frame count or a menu mark. Each HUD
            // shows its anchor and its number of elements.
            assertEquals("""
                    [Console] [HyperHud] 8 pictures, 2 HUDs, 1 popup.
                    [Console] [HyperHud] Pictures: coin (8x8), heart (9x9), heart_empty (9x9), heart_half (9x9), \
                    levelup (32x16, 4 frames), mana_back (64x8), mana_fill (62x6), menu/shop (176x166, menu)
                    [Console] [HyperHud] HUDs: example (bossbar, 4 elements), loading (actionbar, 2 elements)
                    [Console] [HyperHud] Popups: levelup
                    """, c.type("hyperhud list"));
        }
    }

    @Test
    void reloadsAndKeepsWhatBreaks() throws Exception {
        try (Console c = new Console(dir)) {
            // A copy of coin adds a ninth picture. The broken HUD file and the broken config.yml
            // are the two problems counted in the report.
            Files.copy(data("images/coin.png"), data("images/gem.png"));
            Files.writeString(data("huds/example.yml"), "elements: [\n");
            Files.writeString(data("config.yml"), "update-ticks: [\n");
            String out = c.type("hyperhud reload");
            // The HUD file keeps its last good copy, so the report still counts 2 HUDs.
            assertTrue(out.contains("[HyperHud] huds/example.yml stays as it was: it is not valid YAML"), out);
            assertTrue(out.contains("[HyperHud] config.yml can't be read"), out);
            assertTrue(out.endsWith("[Console] [HyperHud] HyperHud reloaded: 9 pictures, 2 HUDs, 1 popup. "
                    + "The resource pack is built again. 2 problems, see the console.\n"), out);
            // The pack build shows up in the output of the next tick rather than in the output of
            // the reload command.
            assertTrue(c.type("tick").contains("[HyperBench] Built pack.zip with 26 files"));
        }
    }

    @Test
    void showsAndHides() {
        try (Console c = new Console(dir).steve()) {
            // The console gets its answer at once, but the boss bar is taken away only on the next
            // tick.
            assertEquals("[Console] [HyperHud] Steve does not see HUD example any more.\n", c.type("hyperhud hide example Steve"));
            assertTrue(c.type("tick 4").startsWith("[Steve] boss bar hidden: "));
            String shown = c.type("hyperhud show example Steve", "tick 4");
            assertTrue(shown.startsWith("[Console] [HyperHud] Steve sees HUD example now.\n[Steve] boss bar shown: "), shown);
            // "all" hides every HUD from Steve, so the next tick hides the boss bar again.
            assertEquals("[Console] [HyperHud] Steve sees no HUDs now.\n", c.type("hyperhud hide all Steve"));
            assertTrue(c.type("tick 4").startsWith("[Steve] boss bar hidden: "));
        }
    }

    @Test
    void previewsAPicture() {
        try (Console c = new Console(dir).steve()) {
            // The four frames of levelup are previewed in chat as four characters, each followed
            // by a space.
            assertEquals("[Steve] chat: {\"extra\":[{\"color\":\"gray\",\"text\":\"[HyperHud] \"},{\"color\":\"white\",\"text\":\"levelup: \"},"
                    + "{\"color\":\"white\",\"text\":\"\\uE424 \\uE425 \\uE426 \\uE427 \"}],\"text\":\"\"}\n",
                    c.type("as Steve hyperhud preview image levelup"));
        }
    }

    @Test
    void previewsAMenuThatCantBeChanged() {
        try (Console c = new Console(dir).steve()) {
            // "menu/shop 3" opens an inventory of size 27, three rows of nine, titled with the
            // menu's characters.
            assertEquals("[Steve] inventory opened: {\"extra\":[{\"color\":\"white\",\"text\":\"\\uE413\\uE42B\\uE417\\uE415\\uE413\\uE410\"}],"
                    + "\"text\":\"\"}, size: 27\n", c.type("as Steve hyperhud preview menu menu/shop 3"));
            // The preview menu can't be changed, because a click and a drag on it are both
            // cancelled.
            assertEquals("[Server] Click of Steve: cancelled\n[Server] Drag of Steve: cancelled\n", c.type("click Steve", "drag Steve"));
        }
    }

    @Test
    void previewsAPopup() {
        try (Console c = new Console(dir).steve()) {
            c.type("as Steve hyperhud preview popup levelup");
            String title = c.type("tick 4");
            // The popup preview puts "Preview" in its text and uses title times of 10, 60 and 10
            // ticks.
            assertTrue(title.startsWith("[Steve] title: ") && title.contains("\"text\":\"Preview\"")
                    && title.contains(", times: 10/60/10 ticks\n"), title);
        }
    }

    @Test
    void completesTheCommand() {
        try (Console c = new Console(dir, "join Steve")) {
            // Each "tab" line prints what could complete its last word. The 1 to 6 follow a menu
            // name, and "IMAGE He" shows the kind is matched regardless of case, while the start
            // "He" still finds the three heart pictures.
            assertEquals("""
                    [Server] Suggestions: [reload, list, show, hide, preview]
                    [Server] Suggestions: [example, loading, all]
                    [Server] Suggestions: [Steve]
                    [Server] Suggestions: [menu/shop]
                    [Server] Suggestions: [levelup]
                    [Server] Suggestions: [1, 2, 3, 4, 5, 6]
                    [Server] Suggestions: [heart, heart_empty, heart_half]
                    """, c.type("tab Steve hyperhud ", "tab Steve hyperhud hide ", "tab Steve hyperhud show example ",
                    "tab Steve hyperhud preview menu ", "tab Steve hyperhud preview popup ",
                    "tab Steve hyperhud preview menu shop ", "tab Steve hyperhud preview IMAGE He"));
        }
    }

    @Test
    void picturesKeepTheirCharactersFromOneStartToTheNext() throws Exception {
        String coin = "as Steve hyperhud preview image coin";
        String before;
        // The first Console is closed before ids.yml is read, so the file holds what that run
        // left.
        try (Console c = new Console(dir, "join Steve")) {
            before = c.type(coin);
        }
        String ids = Files.readString(data("ids.yml"));
        Files.copy(data("images/coin.png"), data("images/aaa.png")); // sorts before every other picture
        try (Console c = new Console(dir, "join Steve")) {
            // The coin preview prints the same characters as before, even with a new picture that
            // sorts first.
            assertEquals(before, c.type(coin));
            String again = Files.readString(data("ids.yml"));
            // Every earlier line of ids.yml is still present whole, so the second start only added
            // lines to it.
            ids.lines().forEach(line -> assertTrue(again.contains(line + "\n"), line));
        }
    }
}
