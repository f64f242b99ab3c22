/*
 * Stand-in for a Paper server run from its console, for the runnable jar (Main) and for tests in
 * the same JVM. Each console line is a server command run by the console, or one of the lines
 * below that act as a player or as the server; after each line the server waits for asynchronous
 * tasks and runs the main-thread tasks that are due, until there are none. A backslash, u and
 * four hex digits in a line stand for that character.
 *
 *   as <player> <command>            tab <player> <command>         join <name>    quit <name>
 *   op <name>   deop <name>          chat <player> <text>           sign <player> <line>|<line>...
 *   book <player> <title>|<page>...  rename <player> <old>|<new>    click <player>   drag <player>
 *   pack <player> <status>           actionbar <player> <text>      balance <player> <coin> <amount>
 *   zen <player> <script line>       enable <plugin>   disable <plugin>   tick [n]   stop
 */
package standin.server;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.runtime.Script;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.PrepareAnvilEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerEditBookEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * start replaces Bukkit's server with a fresh Host and must come before any command line; stop
 * disables the plug-ins and detaches that Host again. A line typed while no server runs only
 * prints a notice. Player actions build the matching Bukkit or Paper event, fire it through the
 * plug-ins and report the result.
 */
public final class StandinServer {

    private static final Pattern ESCAPE = Pattern.compile("\\\\u([0-9a-fA-F]{4})");

    private final Path folder;
    private volatile Host host;

    /** A server that runs in the folder: plugins/ and the plug-ins' data folders are there. */
    public StandinServer(Path folder) {
        this.folder = folder.toAbsolutePath();
    }

    /** Enables the built-in stand-ins, then the plug-ins found, on the calling thread. */
    public void start() {
        if (host != null) throw new IllegalStateException("The server is running already");
        host = new Host(folder);
        Bukkit.setServer(host);
        HandlerList.unregisterAll(); // whatever an earlier server in this JVM left
        try {
            host.plugins.start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        host.scheduler.settle(null);
        Host.say("Started.");
    }

    boolean isRunning() {
        return host != null;
    }

    /** Disables the plug-ins, last enabled first, and clears what Bukkit holds. */
    public void stop() {
        Host was = host;
        if (was == null) return;
        was.plugins.stop();
        was.scheduler.clear();
        was.online.forEach(StandinPlayer::quit);
        was.online.clear();
        HandlerList.unregisterAll();
        Bukkit.setServer(null);
        host = null;
        Host.say("Stopped.");
    }

    /** One console line as typed; the calling thread is the server's main thread. */
    public void command(String line) {
        Host at = host;
        if (at == null) {
            Host.say("The server is not running.");
            return;
        }
        at.main = Thread.currentThread();
        Matcher escaped = ESCAPE.matcher(line);
        line = escaped.replaceAll(m -> Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        try {
            console(at, line);
        } catch (RuntimeException | LinkageError e) {
            Host.report("The line failed", e);
        }
        if (host != null) at.scheduler.settle(null);
    }

    private void console(Host at, String line) {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        String name = rest.trim();
        switch (parts[0]) {
            case "" -> {
            }
            case "stop" -> stop();
            case "tick" -> {
                int ticks;
                try {
                    ticks = name.isEmpty() ? 1 : Integer.parseInt(name);
                } catch (NumberFormatException e) {
                    ticks = -1;
                }
                if (ticks < 0) Host.say("tick takes a number of ticks, not '" + name + "'.");
                for (int i = 0; i < ticks; i++) at.scheduler.tick();
            }
            case "join" -> {
                if (!name.matches("\\w{1,16}")) Host.say("'" + name + "' is not a player's name.");
                else if (at.getPlayerExact(name) != null) Host.say(name + " is online already.");
                else {
                    StandinPlayer player = new StandinPlayer(at, name);
                    at.online.add(player);
                    Host.say(name + " joined.");
                    at.plugins.callEvent(new PlayerJoinEvent(player));
                }
            }
            case "op", "deop" -> {
                boolean op = parts[0].equals("op");
                if (name.isEmpty()) Host.say("Use: " + parts[0] + " <name>");
                else if (op) at.ops.add(name.toLowerCase(Locale.ROOT));
                else at.ops.remove(name.toLowerCase(Locale.ROOT));
                if (!name.isEmpty()) Host.say(name + (op ? " is an op now." : " is no longer an op."));
            }
            case "enable", "disable" -> {
                JavaPlugin plugin = at.plugins.plugin(name);
                if (plugin == null) Host.say("There is no plug-in named '" + name + "'.");
                else if (plugin.isEnabled() == parts[0].equals("enable")) Host.say(plugin.getName() + " is " + parts[0] + "d already.");
                else if (plugin.isEnabled()) at.plugins.disable(plugin);
                else at.plugins.enable(plugin);
            }
            case "balance" -> {
                String[] words = name.split(" +");
                double amount;
                try {
                    amount = words.length == 3 ? Double.parseDouble(words[2]) : Double.NaN;
                } catch (NumberFormatException e) {
                    amount = Double.NaN;
                }
                if (Double.isNaN(amount)) Host.say("Use: balance <player> <coin> <amount>");
                else {
                    ZenleNixAPI.setBalance(id(at, words[0]), words[1], amount);
                    Host.say(words[0] + " has " + amount + " " + words[1] + ".");
                }
            }
            case "zen" -> {
                String[] words = rest.split(" ", 2);
                UUID id = id(at, words[0]);
                String script = words.length > 1 ? words[1] : "";
                Thread thread = new Thread(() -> {
                    try {
                        Script.run(script, id);
                    } catch (Throwable e) {
                        Host.report("The script line failed", e);
                    }
                }, "Script thread");
                thread.start();
                at.scheduler.settle(thread); // the script may wait for main-thread work
            }
            case "quit", "as", "tab", "chat", "sign", "book", "rename", "click", "drag", "pack", "actionbar" -> {
                String[] words = rest.split(" ", 2);
                StandinPlayer player = at.getPlayerExact(words[0]);
                if (player == null) Host.say("'" + words[0] + "' is not online.");
                else act(at, parts[0], player, words.length > 1 ? words[1] : "");
            }
            default -> at.plugins.run(at.console, line.startsWith("/") ? line.substring(1) : line);
        }
    }

    /** The online player's id, else the id that name would have. */
    private static UUID id(Host at, String name) {
        StandinPlayer player = at.getPlayerExact(name);
        return player != null ? player.getUniqueId() : StandinPlayer.id(name);
    }

    /** A console line that acts as an online player. */
    private void act(Host at, String what, StandinPlayer player, String text) {
        String who = player.getName();
        switch (what) {
            case "quit" -> {
                Host.say(who + " left.");
                at.plugins.callEvent(new PlayerQuitEvent(player));
                at.online.remove(player);
                player.quit();
            }
            case "as" -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, text.startsWith("/") ? text : "/" + text);
                at.plugins.callEvent(event);
                String now = event.getMessage();
                if (event.isCancelled()) Host.say("The command of " + who + " was cancelled.");
                else at.plugins.run(player, now.startsWith("/") ? now.substring(1) : now);
            }
            case "tab" -> Host.say("Suggestions: " + at.plugins.complete(player, text.startsWith("/") ? text.substring(1) : text));
            case "chat" -> {
                Thread thread = new Thread(() -> {
                    try {
                        chat(at, player, text);
                    } catch (RuntimeException | LinkageError e) {
                        Host.report("The chat line failed", e);
                    }
                }, "Chat thread");
                thread.start();
                at.scheduler.settle(thread);
            }
            case "sign" -> {
                // Any number of lines goes in, unlike a Minecraft sign, which always has four.
                SignChangeEvent event = new SignChangeEvent(player, Arrays.stream(text.split("\\|", -1)).map(line -> (Component) Component.text(line)).toList());
                at.plugins.callEvent(event);
                Host.say("Sign of " + who + ": " + json(event.lines()));
            }
            case "book" -> {
                String[] parts = text.split("\\|", -1);
                BookMeta meta = new BookMeta();
                meta.setTitle(parts[0]);
                meta.pages(Arrays.stream(parts).skip(1).map(page -> (Component) Component.text(page)).toList());
                PlayerEditBookEvent event = new PlayerEditBookEvent(player, meta);
                at.plugins.callEvent(event);
                BookMeta after = event.getNewBookMeta();
                Host.say("Book of " + who + ": title " + (after.getTitle() == null ? "none" : "\"" + after.getTitle() + "\"")
                        + ", pages: " + json(after.pages()));
            }
            case "rename" -> {
                String[] names = text.split("\\|", 2);
                if (names.length < 2) {
                    Host.say("Use: rename <player> <old name>|<new name>");
                    return;
                }
                Chest anvil = new Chest(null, 3, "Repair & Name");
                anvil.setItem(0, named(new ItemStack(), names[0]));
                anvil.viewers.add(player);
                PrepareAnvilEvent event = new PrepareAnvilEvent(anvil, named(anvil.getItem(0).clone(), names[1]));
                at.plugins.callEvent(event);
                anvil.viewers.remove(player);
                ItemStack result = event.getResult();
                Host.say("Anvil of " + who + ": " + (result == null ? "no result"
                        : result.hasItemMeta() && result.getItemMeta().hasDisplayName()
                        ? Host.json(result.getItemMeta().displayName()) : "no name"));
            }
            case "click", "drag" -> {
                Chest open = player.openInventory();
                if (open == null) {
                    Host.say(who + " has no inventory open.");
                    return;
                }
                Cancellable event = what.equals("click") ? new InventoryClickEvent(open) : new InventoryDragEvent(open);
                at.plugins.callEvent((Event) event);
                Host.say((what.equals("click") ? "Click" : "Drag") + " of " + who + ": " + (event.isCancelled() ? "cancelled" : "allowed"));
            }
            case "pack" -> {
                PlayerResourcePackStatusEvent.Status status;
                try {
                    status = PlayerResourcePackStatusEvent.Status.valueOf(text.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    Host.say("A pack status is one of " + Arrays.toString(PlayerResourcePackStatusEvent.Status.values()) + ", not '" + text + "'.");
                    return;
                }
                switch (status) {
                    case SUCCESSFULLY_LOADED -> player.setHasResourcePack(true);
                    case ACCEPTED, DOWNLOADED -> {
                    }
                    default -> player.setHasResourcePack(false);
                }
                UUID pack = HyperBenchApi.isAvailable() ? HyperBenchApi.get().packId() : UUID.randomUUID();
                at.plugins.callEvent(new PlayerResourcePackStatusEvent(player, pack, status));
            }
            case "actionbar" -> player.sendActionBar(Component.text(text));
            default -> throw new IllegalArgumentException(what);
        }
    }

    /** Both chat events off the main thread, then the message in everyone's chat. */
    private static void chat(Host at, StandinPlayer player, String text) {
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text);
        at.plugins.callEvent(legacy);
        AsyncChatEvent paper = new AsyncChatEvent(true, player, Component.text(legacy.getMessage()));
        paper.setCancelled(legacy.isCancelled());
        at.plugins.callEvent(paper);
        if (paper.isCancelled()) {
            Host.say("The chat message of " + player.getName() + " was cancelled.");
            return;
        }
        Component shown = Component.text("<" + player.getName() + "> ").append(paper.message());
        at.online.forEach(to -> to.sendMessage(shown));
    }

    /** An item with that display name; none for an empty name. */
    private static ItemStack named(ItemStack item, String name) {
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name.isEmpty() ? null : Component.text(name));
        item.setItemMeta(meta);
        return item;
    }

    private static String json(List<Component> components) {
        return components.stream().map(Host::json).collect(Collectors.joining(" | "));
    }
}
