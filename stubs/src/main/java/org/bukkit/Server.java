/* Stand-in for Paper's Server: what Bukkit and Plugin.getServer() hand out. */
package org.bukkit;

import java.util.Collection;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    /** The online player of that name, in any letter case. */
    Player getPlayerExact(String name);

    int getMaxPlayers();

    String getBukkitVersion();

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder holder, int size, String title);
}
