/*
 * Stand-in for the Paper server behind Bukkit: the players, the world, the plug-ins, the scheduler
 * and the services, plus how the server prints. Everything prints to System.out with characters
 * outside printable ASCII written as a backslash, u and four hex digits.
 */
package standin.server;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.ServicesManager;

public final class Host implements Server {

    final Path folder;
    final Plugins plugins;
    final Scheduler scheduler = new Scheduler(this);
    final ServicesManager services = new ServicesManager();
    final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    /** Names of the ops, in lower case; kept while they are offline. */
    final Set<String> ops = ConcurrentHashMap.newKeySet();
    final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public long getTime() {
            return 6000;
        }
    };
    /** The thread that runs the console; the only one where isPrimaryThread is true. */
    volatile Thread main = Thread.currentThread();

    /** The console: every permission; what it is told prints without colour codes. */
    final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println("[Console] " + escape(message.replaceAll("(?i)\u00A7[0-9a-fk-orx]", "")));
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    Host(Path folder) {
        this.folder = folder;
        plugins = new Plugins(this);
    }

    @Override
    public Plugins getPluginManager() {
        return plugins;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online);
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    @Override
    public StandinPlayer getPlayerExact(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public int getMaxPlayers() {
        return 20;
    }

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == main;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("A chest has 9 to 54 slots, a multiple of 9, not " + size);
        }
        return new Chest(holder, size, title);
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    /** A line of the server's own. */
    static void say(String text) {
        System.out.println("[Server] " + escape(text));
    }

    /** A failure, with where it came from. */
    static void report(String what, Throwable e) {
        say(what + ": " + e);
        for (StackTraceElement at : e.getStackTrace()) System.out.println("\tat " + at);
        if (e.getCause() != null && e.getCause() != e) report("Caused by", e.getCause());
    }

    static String json(Component component) {
        return component == null ? "null" : escape(GsonComponentSerializer.gson().serialize(component));
    }

    /** Also how ZenleNix prints, so that the console reads alike everywhere. */
    public static String escape(String text) {
        StringBuilder out = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c >= 0x20 && c < 0x7F) out.append(c);
            else out.append(String.format("\\u%04X", (int) c));
        }
        return out.toString();
    }
}
