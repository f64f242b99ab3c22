/* The rules beneath play on the stand-in server: pack states, popup queues, timing, values, the guard. */
package dev.zenlenix.hud;

import static dev.zenlenix.hud.PlayTest.goldPopup;
import static dev.zenlenix.hud.PlayTest.write;
import static org.junit.jupiter.api.Assertions.*;

import dev.zenlenix.hud.hud.Content;
import io.papermc.paper.event.player.AsyncChatEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test starts its own server through Console and reads back the exact text that a batch of
 * console lines printed. An empty string therefore proves that nothing at all went out during
 * those ticks.
 */
class PlayRulesTest {

    @TempDir Path dir;

    /**
     * Fails on the first part that is missing. The message is built only on failure and shows the
     * whole printed text, so the place where output went astray can be read.
     */
    static void has(String printed, String... parts) {
        for (String part : parts) assertTrue(printed.contains(part), () -> "no " + part + " in:\n" + printed);
    }

    @Test
    void packStatesAndHyperBenchComingBack() {
        try (Console c = new Console(dir, "join Steve", "tick")) {
            // a pushed pack counts only once accepted
            assertEquals("", c.type("pack Steve successfully_loaded", "tick 8"));
            has(c.type("pack Steve accepted", "pack Steve successfully_loaded", "tick 4"), "[Steve] boss bar shown");
            // A discard hides the bar in the same step, before any tick runs.
            has(c.type("pack Steve discarded"), "[Steve] boss bar hidden");
            assertEquals("", c.type("tick 8"));
            // Here a load alone brings the bar back: the accept given earlier still counts after
            // the discard, unlike the first load above, which had no accept.
            has(c.type("pack Steve successfully_loaded", "tick 4"), "[Steve] boss bar shown");
            // without-pack: hide shows nothing at all
            has(c.type("pack Steve declined"), "[Steve] boss bar hidden");
            // Forty ticks print nothing, because without-pack is left at hide, its default.
            assertEquals("", c.type("tick 40"));
            // HyperBench away: a joining player gets no pack; back again, everyone gets it
            assertEquals("[Server] Disabled HyperBench.\n[Server] Alex joined.\n", c.type("disable HyperBench", "join Alex", "tick 4"));
            // Enabling HyperBench sends the pack to every player who is online, Steve too,
            // although he declined it before.
            has(c.type("enable HyperBench", "tick"), "[Alex] resource pack sent", "[Steve] resource pack sent");
            String back = c.type("pack Alex accepted", "pack Alex successfully_loaded", "pack Steve accepted",
                    "pack Steve successfully_loaded", "tick 4");
            has(back, "[Alex] boss bar shown", "[Steve] boss bar shown");
        }
    }

    @Test
    void packHyperBenchDidNotSend() throws Exception {
        write(dir, "HyperBench/config.yml", "send-pack: false\n");
        try (Console c = new Console(dir, "join Steve")) {
            assertFalse(c.type("tick 399").contains("HyperHud"));
            // The wait is 400 ticks from the join: nothing comes in the first 399, and the warning
            // comes on the next tick, naming the player and the wait-for-pack setting.
            assertEquals("[HyperHud] HyperBench did not send Steve its pack, so HUDs are not shown. If players get the pack"
                    + " in another way, set wait-for-pack to false in config.yml.\n", c.type("tick"));
            // Alex's 401 ticks pass with only his join line, so the warning is given once, not
            // once per player.
            assertEquals("[Server] Alex joined.\n", c.type("join Alex", "tick 401")); // told once
            // Alex never accepted a pack, yet one loaded from elsewhere shows his HUD and is
            // noted.
            String elsewhere = c.type("pack Alex successfully_loaded", "tick 4");
            has(elsewhere, "[HyperHud] Alex loaded a resource pack HyperBench did not send.", "[Alex] boss bar shown");
            // A second such load, Steve's, prints nothing from HyperHud.
            assertFalse(c.type("pack Steve successfully_loaded", "tick 4").contains("HyperHud"));
            // enabled again, HyperHud warns again, so its new manager hears of it too
            has(c.type("disable HyperHud", "enable HyperHud", "join Bob", "tick 400"), "[HyperHud] HyperBench did not send Bob its pack");
        }
    }

    @Test
    void aPackNobodyKnowsKeepsItsOldCharacters() throws Exception {
        // Starting and stopping once writes the default files, so the example HUD can be cut and
        // ids.yml read afterwards.
        new Console(dir).close();
        // ids.yml lies in the plug-in folder, one level above huds.
        Path example = dir.resolve("plugins/HyperHud/huds/example.yml"), ids = example.resolveSibling("../ids.yml");
        String hud = Files.readString(example);
        hud = hud.substring(0, hud.indexOf("  coin:")); // the coin's HUD character becomes old
        Files.writeString(example, hud);
        // With wait-for-pack false the plug-in cannot tell which pack a player holds.
        write(dir, "HyperHud/config.yml", "wait-for-pack: false\n");
        // Steve is online at the start, and with wait-for-pack false which pack he has is unknown.
        try (Console c = new Console(dir, "join Steve", "tick", "disable HyperHud", "enable HyperHud")) {
            // After the restart with the coin gone, ids.yml keeps the coin's character under an
            // "old coin|" entry.
            assertTrue(Files.readString(ids).contains("\nold coin|"));
            // Waiting for the pack from now on tells nothing about the pack he has, so a change
            // after that keeps the old characters too.
            write(dir, "HyperHud/config.yml", "wait-for-pack: true\n");
            c.type("hyperhud reload", "tick");
            // A further change, count 10 to 9, changes the HUD again before the reload; the old
            // entry must survive it.
            Files.writeString(example, hud.replace("    count: 10", "    count: 9"));
            c.type("hyperhud reload", "tick");
            assertTrue(Files.readString(ids).contains("\nold coin|"), Files.readString(ids));
        }
    }

    @Test
    void popupQueues() throws Exception {
        goldPopup(dir);
        // One waiting place per player.
        write(dir, "HyperHud/config.yml", "popups:\n  most-waiting: 1\n");
        // Alex declines before any popup is asked for, so he holds no pack when the popups below
        // are sent.
        try (Console c = new Console(dir, "join Steve", "join Alex", "tick", "pack Alex declined")) {
            // without the pack only the newest waits
            c.type("zen Steve show popup \"gold\" to player with text \"A\"", "zen Steve show popup \"gold\" to player with text \"B\"");
            // Both popups were asked for while Steve had no pack; once he loads it, only B is
            // drawn. Each match ends with a space because the template puts the gold amount after
            // the text.
            String loaded = c.type("pack Steve accepted", "pack Steve successfully_loaded", "tick 4");
            has(loaded, "\"text\":\"B ");
            assertFalse(loaded.contains("\"text\":\"A "));
            // a full queue drops the newcomer
            c.type("tick 12", "zen Steve show popup \"gold\" to player with text \"A\"", "zen Steve show popup \"gold\" to player with text \"B\"");
            // The twelve ticks let the earlier popup's stay of 8 run out. Both popups are then
            // asked for in one step, so A fills the single waiting place and B, finding it full,
            // is dropped: A shows within 4 ticks, and B does not show in the next 12.
            has(c.type("tick 4"), "\"text\":\"A ");
            assertFalse(c.type("tick 12").contains("\"text\":\"B "));
            // a declined player gets none, not even once he has the pack after all
            c.type("zen Alex show popup \"levelup\" to player");
            // Alex accepts and loads the pack after declining it, yet no title reaches him in 16
            // ticks.
            assertFalse(c.type("tick 8", "pack Alex accepted", "pack Alex successfully_loaded", "tick 8").contains("[Alex] title"));
        }
    }

    @Test
    void expiryAndResendTiming() {
        try (Console c = new Console(dir).steve()) {
            String sent = c.type("hyperhud show loading Steve", "tick 3");
            has(sent, "[Steve] action bar: {");
            // Nothing is sent again through the first 31 ticks after the show; the next four ticks
            // bring the same bar, compared from its action bar line on.
            assertEquals("", c.type("tick 28")); // resent after resend-ticks, not stepping aside for its own bars
            assertEquals(sent.substring(sent.indexOf("[Steve] action bar")), c.type("tick 4"));
            // "20t" means 20 ticks.
            c.type("zen Steve show hud \"loading\" to player for 20t");
            assertEquals("", c.type("tick 16"));
            // The bar stays for 16 ticks, and within the next 4 an empty action bar clears it.
            assertEquals("[Steve] action bar: \"\"\n", c.type("tick 4"));
        }
    }

    @Test
    void builtinValues() throws Exception {
        String all = "{mana} {health} {max_health} {health_percent} {absorption} {food} {saturation} {armour} {air} {max_air} "
                + "{air_percent} {level} {xp} {total_xp} {ping} {name} {display_name} {world} {gamemode} {x} {y} {z} "
                + "{online} {max_online} {time} {money:2} {currency.gold} {currency.none} {nothing}";
        // The HUD file gives mana 80 and health 5, and the HUD is shown on join.
        write(dir, "HyperHud/huds/all.yml", "show-on-join: true\nvalues: {mana: 80, health: 5}\nelements:\n  all: {type: text, y: 2, text: '" + all + "'}\n");
        try (Console c = new Console(dir, "balance Steve gold 2.5", "balance Steve money 3")) {
            // health prints 20, not the file's 5, so the player's built-in value wins over the
            // file, while mana, which has no built-in, takes 80. A balance of 3 under {money:2}
            // prints 3.00, and gold prints 2.5 as set. currency.none, with no balance, gives 0,
            // and {nothing} gives empty text, which leaves the final space before the quote.
            has(c.type("join Steve", "tick", "pack Steve accepted", "pack Steve successfully_loaded", "tick 4"),
                    "\"80 20 20 100 0 20 5 0 300 300 100 0 0 0 0 Steve Steve world survival 0 64 0 1 20 12:00 3.00 2.5 0 \"");
        }
    }

    @Test
    void guardStripsWhatPlayersWrite() throws Exception {
        try (Console c = new Console(dir, "join Steve")) {
            // A message holding only the pack's characters and spaces is cancelled, not sent
            // blank.
            assertEquals("[Server] The chat message of Steve was cancelled.\n", c.type("chat Steve \\uE400 \\uE401"));
            // The command's argument loses the character, so the HUD named is example.
            has(c.type("as Steve hyperhud show \\uE400example"), "Steve sees HUD example as soon");
            // Each sign line is stripped on its own: a mixed line keeps its text, split around the
            // gap; a line of one character becomes empty; a plain line stays as it was.
            assertEquals("[Server] Sign of Steve: {\"extra\":[\"b\"],\"text\":\"a\"} | \"\" | \"plain\"\n",
                    c.type("sign Steve a\\uE400b|\\uE400|plain"));
            // A title made of nothing but a pack character becomes "?", and the pages are stripped
            // like sign lines.
            assertEquals("[Server] Book of Steve: title \"?\", pages: {\"extra\":[\"one\"],\"text\":\"page \"} | \"two\"\n",
                    c.type("book Steve \\uE400|page \\uE401one|two"));
            assertEquals("[Server] Book of Steve: title \"Title\", pages: \"x\"\n", c.type("book Steve T\\uE400itle|x"));
            // Both characters are taken out, and the new name reads "new name".
            assertEquals("[Server] Anvil of Steve: \"new name\"\n", c.type("rename Steve old|new\\uE400 name \\uE400"));
            assertEquals("[Server] Anvil of Steve: \"\\uE400\"\n", c.type("rename Steve \\uE400|\\uE400")); // a name it had
            // A new name made only of a pack character leaves the item with no name.
            assertEquals("[Server] Anvil of Steve: no name\n", c.type("rename Steve x|\\uE400"));
            // the text is handed back as it was when nothing is taken out, styled parts keep their style
            Content content = ((HyperHudPlugin) Bukkit.getPluginManager().getPlugin("HyperHud")).manager().content();
            Component plain = Component.text("plain");
            // With nothing to take out, the very same component is returned, not a copy.
            assertSame(plain, CharacterGuard.strip(content, plain));
            // compact joins the pieces left on either side of the removed character, so the result
            // equals one red "ab".
            assertEquals(Component.text("ab", NamedTextColor.RED),
                    CharacterGuard.strip(content, Component.text("a\uE400b", NamedTextColor.RED)).compact());
            // Paper's chat event on its own
            AsyncChatEvent paper = new AsyncChatEvent(true, Bukkit.getPlayerExact("Steve"), Component.text("a\uE400b"));
            AsyncChatEvent blank = new AsyncChatEvent(true, Bukkit.getPlayerExact("Steve"), Component.text("\uE400 "));
            CharacterGuard guard = new CharacterGuard(() -> content);
            guard.onPaperChat(paper);
            guard.onPaperChat(blank);
            assertEquals("ab", PlainTextComponentSerializer.plainText().serialize(paper.message()));
            assertTrue(blank.isCancelled());
            // With strip-characters false and a reload, chat carries the character through.
            write(dir, "HyperHud/config.yml", "strip-characters: false\n");
            c.type("hyperhud reload");
            assertEquals("[Steve] chat: {\"extra\":[\"\\uE400\"],\"text\":\"<Steve> \"}\n", c.type("chat Steve \\uE400"));
        }
    }
}
