/*
 * Handles /hyperhud and its tab completion, dispatching on the first argument once the manager is
 * known to exist; without a manager every use only reports why the plugin is off. show and hide
 * take the target player from the third argument or from the sender, and pass lowercased HUD names
 * to the manager. A menu preview opens a chest inventory titled with the menu picture and owned by
 * a Preview holder. The static PREVIEWS list tracks these inventories so that closePreviews can
 * close them, and the click and drag handlers cancel any change made while one is open. An image
 * preview prints up to 16 frames in chat, and a popup preview is handed to the manager.
 */
package dev.zenlenix.hud;

import dev.zenlenix.hud.hud.Content;
import dev.zenlenix.hud.hud.Hud;
import dev.zenlenix.hud.hud.Popup;
import dev.zenlenix.hud.pack.Drawn;
import dev.zenlenix.hud.pack.Image;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The /hyperhud command: reloads the resources, lists the content, shows and hides the HUDs and
 * previews images, menus and popups.
 */
final class HyperHudCommand implements CommandExecutor, TabCompleter, Listener {

    /**
     * The order in which the first argument is suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "list", "show", "hide", "preview");

    /**
     * Static, so it is shared by every instance; it is pruned whenever a new preview opens and
     * emptied by closePreviews.
     */
    private static final List<Preview> PREVIEWS = new ArrayList<>();

    private final HyperHudPlugin plugin;

    HyperHudCommand(HyperHudPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender to, Command command, String label, String[] args) {
        // No arguments give "", which falls through to the usage message.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // The manager is checked before anything else, even the usage text.
        if (plugin.manager() == null) {
            tell(to, plugin.off() + ". HyperHud is off.");
            return true;
        }
        Content c = plugin.manager().content();
        switch (sub) {
            // reload gets a callback that relays each of its messages to the sender.
            case "reload" -> plugin.reload(say -> tell(to, say));
            case "list" -> list(to, c);
            case "show", "hide" -> show(to, c, sub.equals("show"), args);
            case "preview" -> preview(to, c, args);
            default -> tell(to, "Use /hyperhud reload, list, show <hud> [player], hide <hud|all> [player], preview <image|menu|popup> <name> [rows]");
        }
        return true;
    }

    private static void tell(CommandSender to, String text) {
        to.sendMessage(ChatColor.GRAY + "[HyperHud] " + ChatColor.WHITE + text);
    }

    private void list(CommandSender to, Content c) {
        tell(to, HyperHudPlugin.describe(c) + ".");
        StringBuilder pictures = new StringBuilder();
        for (Image image : c.images().values()) {
            // Each entry reads like "logo (32x16, 4 frames, menu)"; the frame count appears only
            // above one frame, and "menu" only for menu pictures.
            pictures.append(pictures.length() == 0 ? "" : ", ").append(image.name())
                    .append(" (").append(image.pixelWidth()).append('x').append(image.pixelHeight())
                    .append(image.frames() > 1 ? ", " + image.frames() + " frames" : "")
                    .append(image.menu() ? ", menu" : "").append(')');
        }
        if (pictures.length() > 0) {
            tell(to, "Pictures: " + pictures);
        }
        if (!c.huds().isEmpty()) {
            List<String> huds = new ArrayList<>();
            for (Hud h : c.huds().values()) {
                // Each entry is the name, the anchor's lowercased enum name and the number of
                // elements.
                huds.add(h.name() + " (" + h.anchor().name().toLowerCase(Locale.ROOT) + ", " + h.elements().size() + " elements)");
            }
            tell(to, "HUDs: " + String.join(", ", huds));
        }
        if (!c.popups().isEmpty()) {
            tell(to, "Popups: " + String.join(", ", c.popups().keySet()));
        }
    }

    private void show(CommandSender to, Content c, boolean show, String[] args) {
        if (args.length < 2 || args.length > 3) {
            tell(to, show ? "Usage: /hyperhud show <hud> [player]" : "Usage: /hyperhud hide <hud|all> [player]");
            return;
        }
        // With three arguments the player must be online under that exact name; otherwise it is
        // the sender, and from the console this gives null.
        Player p = args.length == 3 ? Bukkit.getPlayerExact(args[2]) : to instanceof Player me ? me : null;
        if (p == null) {
            tell(to, args.length == 3 ? "No player named '" + args[2] + "' is online." : "From the console, name the player as well.");
            return;
        }
        // Names are lowercased before lookup, so a HUD whose key in huds() holds capitals can
        // never be matched here.
        String name = args[1].toLowerCase(Locale.ROOT);
        // "all" is special only for hide; show all looks up a HUD named "all".
        if (!show && name.equals("all")) {
            plugin.manager().hideAll(p);
            tell(to, p.getName() + " sees no HUDs now.");
            return;
        }
        if (!c.huds().containsKey(name)) {
            tell(to, "There is no HUD '" + name + "'.");
            return;
        }
        if (show) {
            plugin.manager().show(p, name, 0L);
            // The reply depends on whether the manager still waits for this player's resource
            // pack.
            tell(to, p.getName() + " sees HUD " + name + (plugin.manager().waits(p) ? " as soon as the resource pack is loaded." : " now."));
        } else {
            plugin.manager().hide(p, name);
            tell(to, p.getName() + " does not see HUD " + name + " any more.");
        }
    }

    private void preview(CommandSender to, Content c, String[] args) {
        if (args.length < 3 || args.length > 4) {
            tell(to, "Usage: /hyperhud preview <image|menu|popup> <name> [rows]");
            return;
        }
        if (!(to instanceof Player p)) {
            tell(to, "Only a player can see a preview.");
            return;
        }
        String name = args[2].toLowerCase(Locale.ROOT);
        switch (args[1].toLowerCase(Locale.ROOT)) {
            case "image" -> {
                List<Drawn> frames = c.text(name);
                if (frames == null) {
                    tell(to, "There is no picture '" + name + "'.");
                    return;
                }
                StringBuilder all = new StringBuilder();
                // At most the first 16 frames are drawn, each followed by a space.
                for (Drawn d : frames.subList(0, Math.min(16, frames.size()))) {
                    all.append(d.text(c.spaces(), 0, d.width() + 1)).append(' ');
                }
                tell(to, name + ": " + ChatColor.WHITE + all);
            }
            case "menu" -> {
                String picture = c.menu(name);
                if (picture == null) {
                    tell(to, "There is no menu picture '" + name + "'.");
                    return;
                }
                // The regex admits only a single digit from 1 to 6, so parseInt cannot fail; the
                // inventory then has rows * 9 slots, e.g. 3 rows give 27.
                int rows = 6;
                if (args.length == 4) {
                    if (!args[3].matches("[1-6]")) {
                        tell(to, "A menu has 1 to 6 rows.");
                        return;
                    }
                    rows = Integer.parseInt(args[3]);
                }
                Preview holder = new Preview();
                // The holder must exist before the inventory is created, so its field is set
                // afterwards.
                holder.inventory = Bukkit.createInventory(holder, rows * 9, picture);
                PREVIEWS.removeIf(old -> old.inventory.getViewers().isEmpty()); // only previews still looked at are kept
                PREVIEWS.add(holder);
                p.openInventory(holder.inventory);
            }
            case "popup" -> {
                Popup popup = c.popups().get(name);
                if (popup == null) {
                    tell(to, "There is no popup '" + name + "'.");
                    return;
                }
                plugin.manager().popup(p, popup, "Preview", 0);
            }
            default -> tell(to, "A preview is of an image, a menu or a popup; for a HUD use /hyperhud show.");
        }
    }

    /**
     * The holder of a menu preview, so that its inventory can be told apart and kept from being changed.
     */
    private static final class Preview implements InventoryHolder {
        private Inventory inventory;

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    /**
     * Closes every open preview and forgets them all.
     */
    static void closePreviews() {
        for (Preview p : PREVIEWS) {
            // The viewers are copied first because closing an inventory removes the player from
            // that same list during the loop.
            new ArrayList<>(p.inventory.getViewers()).forEach(HumanEntity::closeInventory);
        }
        PREVIEWS.clear();
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // The holder type marks a preview; getInventory is the top inventory of the view, so
        // clicks in the player's own inventory are cancelled as well while a preview is open.
        if (e.getInventory().getHolder() instanceof Preview) {
            e.setCancelled(true);
        }
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        if (e.getInventory().getHolder() instanceof Preview) {
            e.setCancelled(true);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender to, Command command, String label, String[] args) {
        // Without a manager there is nothing to suggest.
        if (plugin.manager() == null) {
            return List.of();
        }
        Content c = plugin.manager().content();
        List<String> all = new ArrayList<>();
        // Tab completion always receives at least one argument, possibly empty, so args[0] exists.
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            all.addAll(SUBCOMMANDS);
        } else if (args.length == 2 && (sub.equals("show") || sub.equals("hide"))) {
            all.addAll(c.huds().keySet());
            if (sub.equals("hide")) {
                all.add("all");
            }
        } else if (args.length == 3 && (sub.equals("show") || sub.equals("hide"))) {
            Bukkit.getOnlinePlayers().forEach(p -> all.add(p.getName()));
        } else if (args.length == 2 && sub.equals("preview")) {
            all.addAll(List.of("image", "menu", "popup"));
        } else if (args.length == 3 && sub.equals("preview")) {
            switch (args[1].toLowerCase(Locale.ROOT)) {
                case "image" -> all.addAll(c.images().keySet());
                case "menu" -> all.addAll(c.menus());
                case "popup" -> all.addAll(c.popups().keySet());
                default -> {
                }
            }
        } else if (args.length == 4 && sub.equals("preview") && args[1].equalsIgnoreCase("menu")) {
            all.addAll(List.of("1", "2", "3", "4", "5", "6"));
        }
        // Suggestions are kept only when they start with the last argument, ignoring case; "RE"
        // keeps "reload".
        String start = args[args.length - 1].toLowerCase(Locale.ROOT);
        all.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(start));
        return all;
    }
}
