/*
 * Connects the HUD manager to HyperBench's pack building. At construction it registers itself for
 * events and gives HyperBench a callback that fills a pack with the current content's files,
 * remembering which content it gave. When HyperBench reports a built pack, the manager gets the
 * pack's hash together with that remembered content. When HyperBench is disabled, the remembered
 * content is dropped and the manager is told. The other methods check availability before calling
 * HyperBench and return false or null when it is absent.
 */
package dev.zenlenix.hud;

import dev.zenlenix.bench.api.HyperBenchApi;
import dev.zenlenix.bench.api.PackBuiltEvent;
import dev.zenlenix.hud.hud.Content;
import dev.zenlenix.hud.hud.HudManager;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.plugin.Plugin;

/**
 * The link to HyperBench: the content's files are offered to it as one of its packs, and the
 * manager is told when a pack is built and when HyperBench goes away.
 */
final class BenchLink implements Listener {

    private final Plugin plugin;
    private final HudManager manager;

    /** The content last handed to HyperBench; none once HyperBench is disabled. */
    private Content given;

    BenchLink(Plugin plugin, HudManager manager) {
        this.plugin = plugin;
        this.manager = manager;
        HyperBenchApi.get();
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        register();
    }

    /**
     * Offers the content's files to HyperBench as one of its packs.
     */
    void register() {
        // The callback runs when HyperBench builds, not now, and sets given at that moment, so
        // onBuilt pairs the hash with the content that was actually packed even if the manager's
        // content changed in between.
        HyperBenchApi.get().registerPack(plugin, files -> {
            given = manager.content();
            files.addAll(given.files());
        });
    }

    boolean available() {
        return HyperBenchApi.isAvailable();
    }

    /**
     * Asks HyperBench for a fresh pack; false when it is not there.
     */
    boolean rebuild() {
        if (!HyperBenchApi.isAvailable()) {
            return false;
        }
        HyperBenchApi.get().requestRebuild();
        return true;
    }

    /**
     * Lets the manager check which players have been sent the pack.
     */
    void poll() {
        if (HyperBenchApi.isAvailable()) {
            manager.poll(HyperBenchApi.get()::isPackSent);
        }
    }

    /** The id of HyperBench's pack, or null when HyperBench is not available. */
    UUID packId() {
        return HyperBenchApi.isAvailable() ? HyperBenchApi.get().packId() : null;
    }

    /**
     * True when HyperBench has a built pack that the player has not been sent yet.
     */
    boolean notSent(Player p) {
        // An empty SHA-1 counts as no built pack yet, so a player is never reported as missing a
        // pack that does not exist.
        return HyperBenchApi.isAvailable() && !HyperBenchApi.get().packSha1().isEmpty()
                && !HyperBenchApi.get().isPackSent(p);
    }

    @EventHandler
    public void onBenchOff(PluginDisableEvent e) {
        // HyperBench is matched by plugin name; disabling any other plugin is ignored.
        if (e.getPlugin().getName().equals("HyperBench")) {
            // The link breaks with HyperBench.
            given = null;
            manager.benchGone();
        }
    }

    @EventHandler
    public void onBuilt(PackBuiltEvent e) {
        // given is null before the first build callback and after HyperBench is disabled;
        // packBuilt is then skipped, but the unchanged check below still runs.
        if (given != null) {
            manager.packBuilt(e.getSha1(), given);
        }
        // For an unchanged pack the manager gets a test that passes only for players who were sent
        // the pack and report having a resource pack.
        if (!e.isChanged()) {
            // The pack is the same as before.
            manager.packUnchanged(p ->
                    HyperBenchApi.get().isPackSent(p) && p.hasResourcePack());
        }
    }
}
