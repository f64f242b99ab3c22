/*
 * Removes the content's characters from text that players write, at LOWEST priority so that later
 * listeners see the stripped text. Each handler first asks guard for the content, which is null
 * when none is loaded or the player holds the permission, and in that case does nothing. Plain
 * strings go through Content.strip. Components go through strip(Content, Component), which returns
 * the very same instance when nothing changes, so handlers compare by identity to decide whether
 * to write back. Text left blank by stripping cancels chat, becomes "?" as a book title and clears
 * an anvil name.
 */
package dev.zenlenix.hud;

import dev.zenlenix.hud.hud.Content;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextReplacementConfig;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permissible;

/**
 * Strips the content's own characters, those in the private use area, out of what players write:
 * chat, commands, signs, books and anvil names. A player with the permission may write them.
 */
final class CharacterGuard implements Listener {

    static final String PERMISSION = "hyperhud.use-characters";

    /** The content of the loaded resources; none while there are none. */
    private final Supplier<Content> content;

    CharacterGuard(Supplier<Content> content) {
        this.content = content;
    }

    /**
     * The content to guard with, or none when there is nothing to guard or the player may use them.
     */
    private Content guard(Permissible who) {
        Content c = content.get();
        // Both "no content" and "has permission" give null, so every caller needs a single null
        // check to leave the text alone.
        return c != null && !who.hasPermission(PERMISSION) ? c : null;
    }

    /** The text with the content's own characters taken out; the very text when there are none. */
    static Component strip(Content c, Component text) {
        if (text == null) {
            return null;
        }
        // The component is flattened to plain text only to test it; if stripping leaves that text
        // equal, the original instance is returned, which callers rely on for their identity
        // checks.
        String plain = PlainTextComponentSerializer.plainText().serialize(text);
        if (c.strip(plain).equals(plain)) {
            return text;
        }
        // Only runs of characters in U+E000 to U+F8FF are touched, each replaced by what c.strip
        // makes of it, so the styling of the rest of the component is kept.
        return text.replaceText(TextReplacementConfig.builder().match(Pattern.compile("[\\uE000-\\uF8FF]+"))
                .replacement((found, with) -> with.content(c.strip(with.content()))).build());
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onChat(AsyncPlayerChatEvent e) {
        // Only an asynchronous chat event is guarded; a synchronous one passes through unchanged.
        Content c = e.isAsynchronous() ? guard(e.getPlayer()) : null;
        if (c != null) {
            String now = c.strip(e.getMessage());
            if (!now.equals(e.getMessage())) {
                // A message that is blank once stripped is cancelled rather than sent as an empty
                // line.
                if (now.isBlank()) {
                    e.setCancelled(true);
                } else {
                    e.setMessage(now);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onPaperChat(AsyncChatEvent e) {
        Content c = e.isAsynchronous() ? guard(e.getPlayer()) : null;
        if (c != null) {
            Component now = strip(c, e.message());
            // Identity, not equality: strip returns the same object when nothing was removed.
            if (now != e.message()) {
                if (PlainTextComponentSerializer.plainText().serialize(now).isBlank()) {
                    e.setCancelled(true);
                } else {
                    e.message(now);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Content c = guard(e.getPlayer());
        if (c != null) {
            // The command is always written back, even when stripping changed nothing.
            e.setMessage(c.strip(e.getMessage()));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onSign(SignChangeEvent e) {
        Content c = guard(e.getPlayer());
        if (c != null) {
            List<Component> lines = e.lines();
            for (int i = 0; i < lines.size(); i++) {
                Component now = strip(c, lines.get(i));
                // Only changed lines are written back, at the same index they were read from.
                if (now != lines.get(i)) {
                    e.line(i, now);
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBook(PlayerEditBookEvent e) {
        Content c = guard(e.getPlayer());
        if (c == null) {
            return;
        }
        BookMeta meta = e.getNewBookMeta();
        List<Component> pages = new ArrayList<>();
        boolean changed = false;
        for (Component page : meta.pages()) {
            Component now = strip(c, page);
            // changed records whether any page or the title changed; the meta is handed back to the
            // event only then.
            changed |= now != page;
            pages.add(now);
        }
        if (meta.hasTitle() && !c.strip(meta.getTitle()).equals(meta.getTitle())) {
            String title = c.strip(meta.getTitle());
            // A title that is blank once stripped becomes "?".
            meta.setTitle(title.isBlank() ? "?" : title);
            changed = true;
        }
        if (changed) {
            meta = (BookMeta) meta.pages(pages);
            e.setNewBookMeta(meta);
        }
    }

    /**
     * The name a rename ends with: unchanged when the item had it already, else stripped of the
     * content's characters.
     */
    static String renamed(Content c, String had, String name) {
        if (name.equals(had)) {
            return name;
        }
        String now = c.strip(name);
        return now.equals(name) ? name : now.strip();
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onAnvil(PrepareAnvilEvent e) {
        ItemStack made = e.getResult();
        List<HumanEntity> who = e.getViewers();
        // The first viewer's permission decides; with no result or no viewers nothing is done.
        Content c = made != null && !who.isEmpty() ? guard(who.get(0)) : null;
        if (c == null || !made.hasItemMeta()) {
            return;
        }
        ItemMeta meta = made.getItemMeta();
        if (!meta.hasDisplayName()) {
            return;
        }
        String name = PlainTextComponentSerializer.plainText().serialize(meta.displayName());
        ItemStack from = e.getInventory().getItem(0);
        // had is the plain text of the display name of the item in slot 0, or null when it has
        // none, which never equals name.
        String had = from != null && from.hasItemMeta() && from.getItemMeta().hasDisplayName()
                ? PlainTextComponentSerializer.plainText().serialize(from.getItemMeta().displayName()) : null;
        String now = renamed(c, had, name);
        if (!now.equals(name)) {
            // The change is made on a clone that replaces the result; a blank name removes the
            // display name altogether.
            ItemStack out = made.clone();
            meta.displayName(now.isBlank() ? null : Component.text(now));
            out.setItemMeta(meta);
            e.setResult(out);
        }
    }
}
