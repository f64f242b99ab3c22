/*
 * Stand-in for Bukkit's HandlerList: here one list of every registered handler, whatever its
 * event. The stand-in server's plugin manager adds to it and fires events from it.
 */
package org.bukkit.event;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;

public final class HandlerList {

    /** One @EventHandler method of one listener object. */
    public record Handler(Plugin plugin, Listener listener, Method method, EventHandler options) {}

    /** Copy on write, because events are fired from chat and script threads too. */
    private static final List<Handler> HANDLERS = new CopyOnWriteArrayList<>();

    private HandlerList() {}

    public static List<Handler> handlers() {
        return HANDLERS;
    }

    public static void unregisterAll(Plugin plugin) {
        HANDLERS.removeIf(handler -> handler.plugin() == plugin);
    }

    public static void unregisterAll() {
        HANDLERS.clear();
    }
}
