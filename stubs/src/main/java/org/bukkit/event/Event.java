/* Stand-in for Bukkit's Event: the base of every event; no handler lists needed here. */
package org.bukkit.event;

public abstract class Event {

    private final boolean async;

    protected Event() {
        this(false);
    }

    protected Event(boolean async) {
        this.async = async;
    }

    /** Whether the event is fired off the server's main thread. */
    public final boolean isAsynchronous() {
        return async;
    }
}
