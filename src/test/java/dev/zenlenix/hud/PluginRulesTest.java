/*
 * Checks the start, the /hyperhud command and reload, each in its own server in a JUnit folder.
 * Settings that can't be used are reported at the start in a set order, and their defaults are
 * then used. The version and HyperBench checks are called as static methods, with no server needed
 * for the version test. The command's answers are compared word for word for the console and for a
 * player. Reload is taken through its outcomes: nothing changed, a new setting, broken YAML, a
 * second reload while one runs, HyperBench off and an ids.yml that can't be read.
 */
package dev.zenlenix.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths the start, the command and reload rest on. */
class PluginRulesTest {

    @TempDir Path dir;

    /**
     * The plug-in's data folder below the test folder; data("") gives the folder itself.
     */
    Path data(String name) {
        return dir.resolve("plugins/HyperHud/" + name);
    }

    /**
     * Gives the running plug-in, so that a test can call reload on it directly.
     */
    static HyperHudPlugin plugin() {
        return (HyperHudPlugin) Bukkit.getPluginManager().getPlugin("HyperHud");
    }

    @Test
    void aSettingThatCantBeUsedIsToldAndGivesItsDefault() throws Exception {
        Files.createDirectories(data(""));
        // Written before the start, so each bad value is met when the plug-in is enabled.
        Files.writeString(data("config.yml"), """
                first-character: D000
                without-pack: maybe
                update-ticks: 4.0
                boss-bar: {colour: ' Teal '}
                action-bar: {resend-ticks: 41, give-way-ticks: -1}
                popups: {most-waiting: '10'}
                """);
        try (Console c = new Console(dir)) {
            // The warnings come in the order the settings are read, not the order in the file.
            // '4.0' is refused although it is a number, because a whole number is needed, and the
            // quoted '10' is refused although the default is also 10. The colour is shown trimmed
            // and lower-cased as 'teal'. The compared text runs from the first HyperHud line to
            // the server's enable line.
            assertEquals("""
                    [HyperHud] config.yml: without-pack must be hide or text, not 'maybe'; hide is used.
                    [HyperHud] config.yml: update-ticks must be a whole number from 1 to 100, not '4.0'; 4 is used.
                    [HyperHud] config.yml: action-bar.resend-ticks must be a whole number from 10 to 40, not '41'; 30 is used.
                    [HyperHud] config.yml: action-bar.give-way-ticks must be a whole number from 0 to 1200, not '-1'; 50 is used.
                    [HyperHud] config.yml: popups.most-waiting must be a whole number from 1 to 1000, not '10'; 10 is used.
                    [HyperHud] config.yml: first-character must be E000 to F000, not 'D000'; E400 is used.
                    [HyperHud] config.yml: boss-bar.colour must be one of pink, blue, red, green, yellow, purple, white, not 'teal'; yellow is used.
                    [HyperHud] HyperHud 1.0.0 enabled: 8 pictures, 2 HUDs, 1 popup.
                    """, c.started.substring(c.started.indexOf("[HyperHud]"), c.started.indexOf("[Server] Enabled HyperHud")));
            // The defaults hold: pictures from E420 on and the boss bar yellow.
            assertTrue(c.type("join Steve", "as Steve hyperhud preview image coin").contains("\\uE420 "));
            c.type("pack Steve accepted", "pack Steve successfully_loaded");
            // The boss bar goes out yellow, the default named in the warning.
            assertTrue(c.type("tick 4").contains(", colour: yellow, "));
        }
    }

    @Test
    void oldServersAreTheOnesBefore1_20_2() {
        // Versions before 1.20.2 count as old. 1.20.10 counts as newer, so the parts are compared
        // as numbers, not as text, and git-Paper-1, which is no version number, does not count as
        // old.
        for (String old : List.of("1.20.1-R0.1-SNAPSHOT", "1.20", "1.19.4", "1.8.8-R0.1")) {
            assertTrue(HyperHudPlugin.old(old), old);
        }
        for (String now : List.of("1.20.2-R0.1-SNAPSHOT", "1.21", "1.20.10", "2.0.0", "git-Paper-1")) {
            assertFalse(HyperHudPlugin.old(now), now);
        }
    }

    @Test
    void hyperBenchMustRunAndHaveItsApi() {
        try (Console c = new Console(dir)) {
            // null means HyperBench runs and has what HyperHud needs.
            assertNull(HyperHudPlugin.bench(Bukkit.getPluginManager().getPlugin("HyperBench")));
            // A loader with no parent can't see the API classes, so the message asks for 1.4.0 and
            // names the version it was given.
            assertNull(HyperHudPlugin.lacking(getClass().getClassLoader(), "1.4.0"));
            assertEquals("HyperHud needs HyperBench 1.4.0 or newer, not 1.3.9",
                    HyperHudPlugin.lacking(new ClassLoader(null) {}, "1.3.9"));
            assertEquals("HyperHud needs HyperBench 1.4.0 or newer, and it is not running", HyperHudPlugin.bench(null));
            c.type("disable HyperBench");
            // A disabled HyperBench gets the same answer as none at all.
            assertEquals(HyperHudPlugin.bench(null), HyperHudPlugin.bench(Bukkit.getPluginManager().getPlugin("HyperBench")));
        }
    }

    @Test
    void theCommandTellsWhatIsWrong() {
        try (Console c = new Console(dir, "join Steve")) {
            String usage = "Use /hyperhud reload, list, show <hud> [player], hide <hud|all> [player], "
                    + "preview <image|menu|popup> <name> [rows]";
            // A line that begins "as Steve" is typed by Steve and answered in his chat, gray
            // prefix and white text. Any other line is answered on the console. Names are
            // lower-cased, so Nope is reported as 'nope'.
            String[][] answers = {
                {"hyperhud", usage}, {"hyperhud what", usage},
                {"hyperhud show", "Usage: /hyperhud show <hud> [player]"},
                {"hyperhud hide a b c", "Usage: /hyperhud hide <hud|all> [player]"},
                {"hyperhud show Nope Steve", "There is no HUD 'nope'."},
                {"hyperhud hide example Alex", "No player named 'Alex' is online."},
                {"hyperhud show example", "From the console, name the player as well."},
                {"hyperhud preview image coin", "Only a player can see a preview."},
                {"hyperhud show loading Steve", "Steve sees HUD loading as soon as the resource pack is loaded."},
                {"as Steve hyperhud preview image", "Usage: /hyperhud preview <image|menu|popup> <name> [rows]"},
                {"as Steve hyperhud preview image nope", "There is no picture 'nope'."},
                {"as Steve hyperhud preview menu coin", "There is no menu picture 'coin'."},
                {"as Steve hyperhud preview menu shop 7", "A menu has 1 to 6 rows."},
                {"as Steve hyperhud preview popup nope", "There is no popup 'nope'."},
                {"as Steve hyperhud preview hud example", "A preview is of an image, a menu or a popup; for a HUD use /hyperhud show."}};
            for (String[] a : answers) {
                String out = c.type(a[0]);
                String said = a[0].startsWith("as ")
                        ? "[Steve] chat: {\"extra\":[{\"color\":\"gray\",\"text\":\"[HyperHud] \"},{\"color\":\"white\",\"text\":\"" + a[1] + "\"}],\"text\":\"\"}\n"
                        : "[Console] [HyperHud] " + a[1] + "\n";
                assertEquals(said, out, a[0]);
            }
        }
    }

    @Test
    void reloadAnswersForEachOutcome() throws Exception {
        try (Console c = new Console(dir, "join Steve")) {
            String coin = "as Steve hyperhud preview image coin";
            // Nothing has changed, so the pack stays as it is.
            assertEquals("[Console] [HyperHud] HyperHud reloaded: 8 pictures, 2 HUDs, 1 popup. The resource pack stays as it is.\n",
                    c.type("hyperhud reload"));
            // A new setting is used; a config.yml that breaks then keeps it.
            Files.writeString(data("config.yml"), "first-character: E800\n");
            // first-character E800 rebuilds the pack. The coin, which was at E420 under E400,
            // moves to E820: the same 0x20 further on.
            assertTrue(c.type("hyperhud reload").endsWith(" The resource pack is built again.\n"));
            assertTrue(c.type(coin).contains("\\uE820 "));
            // Broken YAML counts as one problem, and E800 stays in use.
            Files.writeString(data("config.yml"), "first-character: [\n");
            assertTrue(c.type("hyperhud reload").endsWith(" The resource pack stays as it is. 1 problem, see the console.\n"));
            assertTrue(c.type(coin).contains("\\uE820 "));
            // One reload at a time.
            List<String> told = new ArrayList<>();
            // A second reload asked for before the first one ends is refused. Typing an empty line
            // lets the server run, so the first reload finishes and answers.
            plugin().reload(told::add);
            plugin().reload(told::add);
            c.type("");
            assertEquals("HyperHud is reloading already.", told.get(0));
            assertTrue(told.get(1).startsWith("HyperHud reloaded: "), told.get(1));
            // Without HyperBench a changed pack can't go out.
            Files.copy(data("images/coin.png"), data("images/gem.png"));
            // The copied picture makes nine. With HyperBench off the rebuilt pack can't go out,
            // and this counts as a problem.
            assertTrue(c.type("disable HyperBench", "hyperhud reload").endsWith("[Console] [HyperHud] HyperHud reloaded: 9 pictures, "
                    + "2 HUDs, 1 popup. HyperBench is not running, so players do not get the new resource pack. 1 problem, see the console.\n"));
            // An ids.yml that can't be read stops the reload, and everything stays.
            Files.delete(data("ids.yml"));
            // A folder in place of ids.yml can't be read, so the reload stops, and list still
            // shows nine pictures.
            Files.createDirectory(data("ids.yml"));
            String out = c.type("hyperhud reload", "hyperhud list");
            assertTrue(out.contains("[Console] [HyperHud] HyperHud could not read its files (java.lang.IllegalStateException: "
                    + "ids.yml can't be used); everything stays as it was.\n[Console] [HyperHud] 9 pictures, "), out);
        }
    }
}
