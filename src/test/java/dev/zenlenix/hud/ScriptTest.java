/*
 * Drives the HUD script syntax end to end by typing console lines into a Console opened on a
 * temporary folder, then comparing what it prints. Each test opens its own Console in
 * try-with-resources, so each one starts from a fresh server and from the folder JUnit creates for
 * it. A call to type runs its lines in order and returns what was printed while they ran, so an
 * assertion sees only the output of that one call. Drawn output appears only after a "tick" line,
 * which is why most changes are followed by "tick 4" before their output is checked.
 */
package dev.zenlenix.hud;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Script lines typed as `zen Steve <line>`, through HudSyntax as HyperHud registers it. */
class ScriptTest {

    @TempDir Path dir;

    @Test
    void huds() {
        try (Console c = new Console(dir).steve()) {
            // "all huds" lists both HUDs by name. The two checks answer true: loading exists, and
            // example is shown to the player from the start.
            assertEquals("[ZenleNix] example, loading\n[ZenleNix] true\n[ZenleNix] true\n",
                    c.type("zen Steve all huds", "zen Steve hud loading exists", "zen Steve hud example of player is shown"));
            assertTrue(c.type("zen Steve hide hud example", "tick 4").contains("[Steve] boss bar hidden"));
            // The loading HUD is shown for 10 ticks, and after 4 of them it is drawn on the action
            // bar.
            assertTrue(c.type("zen Steve show hud loading for 10 ticks", "tick 4").contains("[Steve] action bar: {"));
            // After the hide, only loading is listed for the player. Naming the player Steve
            // instead of "player" reads the same state.
            assertEquals("[ZenleNix] loading\n[ZenleNix] true\n",
                    c.type("zen Steve huds of player", "zen Steve hud example of Steve is not shown"));
            // Worked case: 4 ticks earlier plus these 8 make 12, past the 10 asked for, so the
            // action bar is emptied.
            assertTrue(c.type("tick 8").contains("[Steve] action bar: \"\""), "shown for 10 ticks only");
            // "food 20" is the text the money element draws. Its absence shows that a hidden
            // element stays hidden when its HUD is shown again.
            String shown = c.type("zen Steve hide hud element money of hud example", "zen Steve show hud example", "tick 4");
            assertTrue(shown.contains("[Steve] boss bar shown") && !shown.contains("food 20"), shown);
            // Showing the element again to the player brings its text back on the next draw.
            assertTrue(c.type("zen Steve show hud element money of hud example to player", "tick 4").contains("food 20"));
            assertTrue(c.type("zen Steve hide all huds", "tick 4").contains("[Steve] boss bar hidden"));
        }
    }

    @Test
    void values() {
        try (Console c = new Console(dir).steve()) {
            // Worked trace: mana reads 80 at first, is set to 40, plus 5 makes 45, minus 10 makes
            // 35, and the reset brings back 80.
            assertEquals("[ZenleNix] 80\n[ZenleNix] 40\n[ZenleNix] 45\n[ZenleNix] 35\n[ZenleNix] 80\n", c.type(
                    "zen Steve hud value mana of player",
                    "zen Steve set hud value mana of player to 40", "zen Steve hud value mana of player",
                    "zen Steve add 5 to hud value mana of player", "zen Steve hud value mana of player",
                    "zen Steve subtract 10 from hud value mana of player", "zen Steve hud value mana of player",
                    "zen Steve reset hud value mana of player", "zen Steve hud value mana of player"));
            // The set text replaces the element's own text in the drawn JSON after a tick.
            assertTrue(c.type("zen Steve set hud text money of player to \"Rich\"", "tick 4").contains("\"text\":\"Rich\""));
            // After the reset, the text reads as "nothing" because no value of its own is left.
            assertEquals("[ZenleNix] Rich\n[ZenleNix] nothing\n", c.type("zen Steve hud text money of player",
                    "zen Steve reset hud text money of player", "zen Steve hud text money of player"));
            assertTrue(c.type("tick 4").contains("food 20"), "the element's own text is back");
            // The balance line gives Steve 7 gems, and the dotted name currency.gems reads them
            // back.
            c.type("balance Steve gems 7");
            assertEquals("[ZenleNix] 7\n", c.type("zen Steve hud value currency.gems of player"));
        }
    }

    @Test
    void popupsProgressTints() {
        try (Console c = new Console(dir).steve()) {
            String popup = c.type("zen Steve show popup levelup with text \"Level 5!\"", "tick 4");
            assertTrue(popup.contains("[Steve] title:") && popup.contains("\"text\":\"Level 5!\""), popup);
            assertTrue(c.type("zen Steve hide popup levelup").contains("[Steve] title cleared"));
            // The progress runs over 10 ticks and is read back after 4 of them.
            String progress = c.type("zen Steve show progress loading over 10 ticks with text \"Loading...\"", "tick 4",
                    "zen Steve hud progress loading of player");
            // Worked number: 4 of 10 ticks is 40 percent, which is the last line of this output.
            assertTrue(progress.contains("\"text\":\"Loading...\"") && progress.endsWith("[ZenleNix] 40\n"), progress);
            // By 12 ticks the progress has run its 10, so the "progress end" event fires for
            // loading and Steve.
            assertTrue(c.type("tick 8").contains("[ZenleNix] Event 'progress end' fired with loading for Steve"));
            assertEquals("[ZenleNix] nothing\n", c.type("zen Steve hud progress loading of player"));
            // A fixed percentage does not move with ticks, so it still reads 45 after four of
            // them.
            String at = c.type("zen Steve show progress loading at 45%", "tick 4", "zen Steve hud progress loading of player");
            assertTrue(at.contains("[Steve] action bar: {") && at.endsWith("[ZenleNix] 45\n"), at);
            assertTrue(c.type("zen Steve hide progress loading", "tick 4").contains("[Steve] action bar: \"\""));
            // At 20 ticks a second, 2 seconds is the 40 in the middle of the title times.
            String tint = c.type("zen Steve show tint red for 2 seconds with strength 90", "tick 4");
            assertTrue(tint.contains("\"color\":\"red\"") && tint.contains("\\uE108") && tint.contains("times: 5/40/10 ticks"), tint);
        }
    }

    @Test
    void pictures() {
        try (Console c = new Console(dir).steve()) {
            // The escaped characters are the pictures' characters as printed. "shop exists" is
            // false because the picture is named menu/shop, while "menu picture shop" finds it by
            // its short name. The picture list comes back sorted by name.
            assertEquals("""
                    [ZenleNix] \\u00A7f\\uE425
                    [ZenleNix] \\uE427
                    [ZenleNix] true
                    [ZenleNix] false
                    [ZenleNix] \\uE402\\uE400
                    [ZenleNix] 24
                    [ZenleNix] \\u00A7f\\uE413\\uE42B\\uE417\\uE415\\uE413\\uE410\\u00A7r
                    [ZenleNix] coin, heart, heart_empty, heart_half, levelup, mana_back, mana_fill, menu/shop
                    """, c.type("zen Steve hud image levelup frame 2", "zen Steve tinted hud image levelup frame 4",
                    "zen Steve hud image coin exists", "zen Steve hud image shop exists", "zen Steve hud space 5",
                    "zen Steve hud width of \"Hello\"", "zen Steve menu picture shop", "zen Steve all hud images"));
        }
    }
}
