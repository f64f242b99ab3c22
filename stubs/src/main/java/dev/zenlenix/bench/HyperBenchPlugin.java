/*
 * Stand-in for the HyperBench plug-in: while enabled it serves HyperBenchApi, sends the pack to
 * joining players and drops the files of plug-ins that are disabled.
 */
package dev.zenlenix.bench;

import dev.zenlenix.bench.api.HyperBenchApi;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class HyperBenchPlugin extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        HyperBenchApi.open(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public void onDisable() {
        HyperBenchApi.open(null);
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        HyperBenchApi.get().send(e.getPlayer());
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        HyperBenchApi.get().forget(e.getPlayer());
    }

    @EventHandler
    public void onDisabled(PluginDisableEvent e) {
        if (HyperBenchApi.isAvailable()) HyperBenchApi.get().drop(e.getPlugin());
    }
}
