/* Stand-in for Bukkit's AsyncPlayerChatEvent: a chat message as text, usually off the main thread. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/**
 * No format or recipients here, unlike Bukkit's event.
 */
public class AsyncPlayerChatEvent extends PlayerEvent implements Cancellable {

    private volatile String message;
    private volatile boolean cancelled;

    public AsyncPlayerChatEvent(boolean async, Player player, String message) {
        super(player, async);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
