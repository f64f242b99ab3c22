/* What a player meets on the stand-in server: one short test each. */
package dev.zenlenix.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts a server in a fresh folder from JUnit, so files written by one test never reach
 * another.
 */
class PlayTest {

    @TempDir Path dir;

    /** Writes a file below plugins/ before the server starts. */
    static void write(Path dir, String name, String text) throws Exception {
        // The name starts with the plug-in's own folder, as in "HyperHud/config.yml".
        Path file = dir.resolve("plugins").resolve(name);
        // Creates any missing folders, so a file under popups or huds can be the first one there.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** A boss-bar popup: an animated picture and the ledger's gold. */
    static void goldPopup(Path dir) throws Exception {
        // The stay of 8 is what lets a queued popup follow after 8 ticks in popupsQueueUp. {text}
        // comes from the script line, and {currency.gold} from the player's balance.
        write(dir, "HyperHud/popups/gold.yml", "anchor: bossbar\nstay: 8\nelements:\n"
                + "  star: {type: image, image: levelup}\n"
                + "  amount: {type: text, text: '{text} {currency.gold}', y: 2}\n");
    }

    @Test
    void declinedPackGivesTheFallbackText() throws Exception {
        write(dir, "HyperHud/config.yml", "without-pack: text\n");
        try (Console c = new Console(dir, "balance Steve money 0", "join Steve")) {
            // Nine ticks after the join the pack has been sent, but while the player's answer is
            // awaited neither bar is drawn.
            String waiting = c.type("tick 9");
            assertTrue(waiting.contains("[Steve] resource pack sent"), waiting);
            assertFalse(waiting.contains("[Steve] boss bar") || waiting.contains("[Steve] action bar"), waiting);
            // With without-pack set to text, a decline gives the coloured action bar line with
            // health, food, and money at 0.00.
            assertEquals("[Steve] action bar: {\"extra\":[{\"color\":\"red\",\"text\":\"Health 20 \"},"
                    + "{\"color\":\"gold\",\"text\":\"Food 20 \"},{\"color\":\"yellow\",\"text\":\"Money 0.00\"}],"
                    + "\"text\":\"\"}\n", c.type("pack Steve declined", "tick 4"));
            // Loading the pack later replaces that line with the boss bar.
            String loaded = c.type("pack Steve accepted", "pack Steve successfully_loaded", "tick 4");
            assertTrue(loaded.startsWith("[Steve] boss bar shown:"), loaded);
        }
    }

    @Test
    void barsChangeWithTheValues() throws Exception {
        try (Console c = new Console(dir, "balance Steve money 0")) {
            String shown = c.type("join Steve", "tick", "pack Steve accepted", "pack Steve successfully_loaded", "tick 4");
            // Marks the start of the one-second window in which the money value is kept.
            long asked = System.nanoTime();
            assertTrue(shown.contains("[Steve] boss bar shown:") && shown.contains("\"text\":\"0.00 \"")
                    && shown.contains("\"text\":\"food 20\""), shown);
            c.type("balance Steve money 12.5");
            // The check that nothing changed runs only while under 0.8 seconds have passed, so a
            // slow machine skips it instead of failing.
            if (System.nanoTime() - asked < 800_000_000) // money is kept for a second
                assertEquals("", c.type("tick 4"));
            // After a second the kept money runs out, and the next draw renames the bar with
            // 12.50.
            Thread.sleep(1000);
            String renamed = c.type("tick 4");
            assertTrue(renamed.startsWith("[Steve] boss bar renamed:") && renamed.contains("\"text\":\"12.50 \""), renamed);
            assertNotEquals(shown.split("\"text\":\"")[1], renamed.split("\"text\":\"")[1]); // the coin shows
            c.type("hyperhud show loading Steve");
            String empty = c.type("tick 4");
            // Setting progress to 50 must change the loading bar drawn just before, when progress
            // had no value.
            String half = c.type("zen Steve set hud value \"progress\" of player to 50", "tick 4");
            assertTrue(empty.startsWith("[Steve] action bar:") && half.startsWith("[Steve] action bar:"), empty + half);
            assertNotEquals(empty, half);
        }
    }

    @Test
    void popupsQueueUp() throws Exception {
        goldPopup(dir);
        try (Console c = new Console(dir).steve()) {
            // Hiding the example HUD keeps its boss bar out of the popups' output.
            c.type("hyperhud hide example Steve", "balance Steve gold 7", "tick 4");
            c.type("zen Steve show popup \"gold\" to player with text \"A\"",
                    "zen Steve show popup \"gold\" to player with text \"B\"",
                    "zen Steve show popup \"levelup\" to player with text \"Up\"");
            String first = c.type("tick 4");
            // The boss-bar popup A and the title popup levelup show together, each on its own
            // anchor.
            assertTrue(first.contains("boss bar shown:") && first.contains("\"text\":\"A 7\""), first);
            assertTrue(first.contains("[Steve] title:") && first.contains("\"color\":\"#FFCC00\"")
                    && first.contains("\"text\":\"Up\"") && first.contains("times: 10/60/10 ticks"), first);
            // B follows A once A's stay of 8 ticks is over, and the bar hides 8 ticks later.
            String second = c.type("tick 8");
            assertTrue(second.contains("\"text\":\"B 7\""), second);
            assertTrue(c.type("tick 8").contains("[Steve] boss bar hidden:"));
        }
    }

    @Test
    void chatLosesThePacksCharacters() throws Exception {
        try (Console c = new Console(dir, "join Steve")) {
            // The pack's character is removed from a player's chat, and both spaces around it are
            // left.
            assertEquals("[Steve] chat: {\"extra\":[\"hi  there\"],\"text\":\"<Steve> \"}\n",
                    c.type("chat Steve hi \\uE400 there"));
            c.type("op Steve");
            // An operator's message keeps the character.
            assertEquals("[Steve] chat: {\"extra\":[\"hi \\uE400 there\"],\"text\":\"<Steve> \"}\n",
                    c.type("chat Steve hi \\uE400 there"));
        }
    }

    @Test
    void actionBarHudGivesWay() throws Exception {
        try (Console c = new Console(dir).steve()) {
            assertTrue(c.type("hyperhud show loading Steve", "tick 4").contains("[Steve] action bar: {"));
            // Another plug-in's action bar, "hello", holds the HUD back: in 48 ticks that line is
            // the only one that goes out.
            assertEquals("[Steve] action bar: \"hello\"\n", c.type("actionbar Steve hello", "tick 48"));
            // Within 8 more ticks the HUD's bar comes back.
            assertTrue(c.type("tick 8").startsWith("[Steve] action bar: {"));
            // a bar shown while Alex still waited for the pack holds nothing back once he has it
            c.type("join Alex", "tick", "hyperhud show loading Alex", "actionbar Alex welcome", "tick 200");
            assertTrue(c.type("pack Alex accepted", "pack Alex successfully_loaded", "tick 4").contains("[Alex] action bar: {"));
        }
    }
}
