/* Stand-in for Paper's Bukkit facade: static calls passed on to the running server. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static volatile Server server;

    private Bukkit() {}

    /** The stand-in server sets itself on start and null on stop, so another can start after it. */
    public static void setServer(Server running) {
        // Any server, or null, replaces the last one here, unlike Bukkit, whose setServer throws
        // once a server is already set.
        server = running;
    }

    private static Server running() {
        Server s = server;
        // With no server this throws IllegalStateException, where Bukkit's static calls would fail
        // with a NullPointerException.
        if (s == null) throw new IllegalStateException("No server is running");
        return s;
    }

    public static PluginManager getPluginManager() {
        return running().getPluginManager();
    }

    public static BukkitScheduler getScheduler() {
        return running().getScheduler();
    }

    public static ServicesManager getServicesManager() {
        return running().getServicesManager();
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return running().getOnlinePlayers();
    }

    public static Player getPlayer(UUID id) {
        return running().getPlayer(id);
    }

    public static Player getPlayerExact(String name) {
        return running().getPlayerExact(name);
    }

    public static int getMaxPlayers() {
        return running().getMaxPlayers();
    }

    public static String getBukkitVersion() {
        return running().getBukkitVersion();
    }

    public static boolean isPrimaryThread() {
        return running().isPrimaryThread();
    }

    public static Inventory createInventory(InventoryHolder holder, int size, String title) {
        return running().createInventory(holder, size, title);
    }
}
