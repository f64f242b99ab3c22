/*
 * Types script lines as a player on the console and checks what they print. These cover unknown
 * names, time units, adding to values, frame and space bounds, audiences, and scripts while
 * HyperBench is off. Most tests start with Steve holding the pack, type zen lines and compare the
 * errors and answers word for word, building each expected error line with error(). Ticks are
 * typed between lines so that draws and timed shows can happen.
 */
package dev.zenlenix.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules and error paths under the script lines: names, times, arithmetic, bounds, audiences. */
class ScriptRulesTest {

    @TempDir Path dir;

    /**
     * Each script error arrives on its own line with this prefix, so an expected output is built
     * by joining calls.
     */
    static String error(String text) {
        return "[ZenleNix] Script error: " + text + "\n";
    }

    @Test
    void unknownNamesListTheKnownOnes() {
        try (Console c = new Console(dir).steve()) {
            // HUD and picture names come in alphabetical order here, while the elements keep their
            // order in the HUD, and the asked name is shown lower-cased. A picture outside
            // images/menu is refused as a menu picture, with a hint on how to make it one.
            assertEquals(error("There is no HUD 'nope'; there are: example, loading")
                    + error("There is no element 'nope' in HUD 'example'; there are: hearts, mana, coin, money")
                    + error("There is no popup 'nope'; there are: levelup")
                    + error("There is no picture 'nope'; there are: coin, heart, heart_empty, heart_half, levelup, mana_back, mana_fill, menu/shop")
                    + error("There is no menu picture 'nope'; there are: menu/shop")
                    + error("Picture 'coin' is not a menu's: put it in images/menu or set 'menu: true' for it in images.yml"),
                    c.type("zen Steve show hud \"Nope\"", "zen Steve hide hud element nope of hud example",
                            "zen Steve show popup nope", "zen Steve hud image nope",
                            "zen Steve menu picture nope", "zen Steve menu picture coin"));
            assertTrue(c.type("zen Steve show tint blurple").contains("Script error: 'blurple' is not a colour; write \"#ff8800\" or one of black,"));
            // Upper-case hex is accepted and comes out as the same colour.
            assertTrue(c.type("zen Steve show tint #00FF00", "tick 4").contains("\"color\":\"#00FF00\""));
        }
    }

    @Test
    void timesAndTheirUnits() {
        try (Console c = new Console(dir).steve()) {
            // Three seconds stay as 60 ticks, between a fade-in and a fade-out of 10 ticks each.
            assertTrue(c.type("zen Steve show popup levelup for 3 seconds", "tick 4").contains("times: 10/60/10 ticks"));
            // A tint replaces the one before, and its title tells how long it stays.
            String[][] stays = {{"", "20"}, {" for 10 ticks", "10"}, {" for 2", "40"}, {" for 2 seconds", "40"},
                    {" for 2s", "40"}, {" for 0.05 minutes", "60"}, {" for 0.001", "1"}};
            // Each tint fades in over 5 ticks and out over 10. With no time it stays 20 ticks. A
            // bare number counts as seconds, so 2 gives 40 ticks, and 0.05 minutes is 3 seconds,
            // or 60 ticks. 0.001 seconds comes out as 1 tick, not 0.
            for (String[] stay : stays)
                assertTrue(c.type("zen Steve show tint red" + stay[0], "tick 4").contains("times: 5/" + stay[1] + "/10 ticks"), stay[0]);
            // Zero, a word and an unknown unit each give their own error; the last one names the
            // word's place in the line.
            assertEquals(error("A time must be more than 0") + error("A time must be a number, not 'x'")
                    + error("The rest of the line is not understood (at word 6, 'hours')"), c.type("zen Steve show hud example for 0", "zen Steve show popup levelup for x", "zen Steve show hud example for 2 hours"));
            // One second is 20 ticks: the HUD is still shown after 16 ticks and gone after 4 more.
            c.type("zen Steve show hud loading for 1 second", "tick 16");
            assertEquals("[ZenleNix] true\n", c.type("zen Steve hud loading of player is shown"));
            assertTrue(c.type("tick 4", "zen Steve hud loading of player is shown").endsWith("[ZenleNix] false\n"));
        }
    }

    @Test
    void addOrSubtractOnlyOnNumbers() {
        try (Console c = new Console(dir).steve()) {
            // A value that holds text can't be added to. A missing value counts as 0, so
            // subtracting 4 from it gives -4.
            assertEquals(error("HUD value 'mana' is the text 'lots', so nothing can be added to it")
                    + error("An amount must be a number, not 'x'") + "[ZenleNix] lots\n[ZenleNix] -4\n",
                    c.type("zen Steve set hud value mana of player to \"lots\"", "zen Steve add 1 to hud value mana of player",
                            "zen Steve add x to hud value health of player", "zen Steve hud value mana of player",
                            "zen Steve subtract 4 from hud value fresh of player", "zen Steve hud value fresh of player"));
        }
    }

    @Test
    void framesAndSpacesInBounds() {
        try (Console c = new Console(dir).steve()) {
            // Frames run from 1 to 4. 2.7 gives the character one after frame 1's, so it is cut
            // down to frame 2. 0, 5 and x are refused.
            assertEquals("[ZenleNix] \\u00A7f\\uE424\n[ZenleNix] \\u00A7f\\uE427\n[ZenleNix] \\u00A7f\\uE425\n"
                    + error("Picture 'levelup' has the frames 1 to 4, not 0") + error("Picture 'levelup' has the frames 1 to 4, not 5")
                    + error("A frame must be a number, not 'x'"),
                    c.type("zen Steve hud image levelup frame 1", "zen Steve hud image levelup frame 4",
                            "zen Steve hud image levelup frame 2.7", "zen Steve hud image levelup frame 0",
                            "zen Steve hud image levelup frame 5", "zen Steve hud image levelup frame x"));
            // 2.5 and -4000 both give characters; 4001 is past the range.
            assertEquals("[ZenleNix] \\uE401\\uE400\n[ZenleNix] \\uE41A\\uE41A\\uE41A\\uE419\\uE418\\uE417\\uE415\n"
                    + error("A space is -4000 to 4000 pixels, not 4001"),
                    c.type("zen Steve hud space 2.5", "zen Steve hud space -4000", "zen Steve hud space 4001"));
        }
    }

    @Test
    void audiences() {
        try (Console c = new Console(dir).steve()) {
            c.type("join Alex", "tick", "pack Alex accepted", "pack Alex successfully_loaded", "tick 4");
            // * reaches every player who is online.
            String all = c.type("zen Steve show tint red to *", "tick 4");
            assertTrue(all.contains("[Steve] title:") && all.contains("[Alex] title:"), all);
            // The empty entry and Bob, who is not online, are skipped, and alex finds Alex
            // whatever the case.
            String listed = c.type("zen Steve show tint red to \"Bob, ,alex\"", "tick 4");
            assertTrue(listed.contains("[Alex] title:") && !listed.contains("[Steve]"), listed);
            // "to player" and no audience at all both mean the script's own player, Alex here.
            String entity = c.type("zen Alex show tint red to player", "tick 4");
            assertTrue(entity.contains("[Alex] title:") && !entity.contains("[Steve]"), entity);
            String none = c.type("zen Alex show tint red", "tick 4");
            assertTrue(none.contains("[Alex] title:") && !none.contains("[Steve]"), none);
            // Bob is not online: hiding with no audience fails, his list of HUDs is nothing, and
            // whether his HUD is shown is false.
            assertEquals(error("For whom? There is no player here; add 'to <player>' ('from <player>' when hiding)")
                    + "[ZenleNix] nothing\n[ZenleNix] false\n",
                    c.type("zen Bob hide hud example", "zen Steve huds of Bob", "zen Bob hud example of player is shown"));
            // With Bob offline and Alex seeing the example HUD, the answer for the list is true.
            assertEquals("[ZenleNix] true\n", c.type("zen Steve hud example of \"Bob,Alex\" is shown"));
            // an audience that is written but not set names nobody, not the script's own player
            assertEquals("[ZenleNix] nothing\n", c.type("zen Alex show tint red to hud text nick of player", "tick 4",
                    "zen Steve huds of hud text nick of player"));
        }
    }

    @Test
    void offWithoutHyperBench() {
        // HyperHud is enabled again while HyperBench is off.
        try (Console c = new Console(dir, "disable HyperHud", "disable HyperBench", "enable HyperHud")) {
            String off = "HyperHud needs HyperBench 1.4.0 or newer, and it is not running, so HUDs and pictures cannot be used now";
            // Both script lines fail with the same error, which names the missing HyperBench.
            assertEquals(error(off) + error(off), c.type("zen Steve all huds", "zen Steve show hud example"));
        }
    }
}
