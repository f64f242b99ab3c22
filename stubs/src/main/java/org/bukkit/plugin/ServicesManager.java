/*
 * Stand-in for Bukkit's ServicesManager: providers of a service type registered by plug-ins; load
 * gives the one with the highest priority, the earliest among equals.
 */
package org.bukkit.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServicesManager {

    private record Provider(Class<?> type, Object provider, Plugin plugin, ServicePriority priority) {}

    private final List<Provider> providers = new CopyOnWriteArrayList<>();

    public <T> void register(Class<T> type, T provider, Plugin plugin, ServicePriority priority) {
        providers.add(new Provider(type, provider, plugin, priority));
    }

    public <T> T load(Class<T> type) {
        Provider best = null;
        for (Provider p : providers) {
            if (p.type == type && (best == null || p.priority.compareTo(best.priority) > 0)) best = p;
        }
        return best == null ? null : type.cast(best.provider);
    }

    /** A disabled plug-in's services go with it. */
    public void unregisterAll(Plugin plugin) {
        providers.removeIf(p -> p.plugin == plugin);
    }
}
