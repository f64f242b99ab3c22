/* Stand-in for Paper's AsyncChatEvent: a chat message as a component, usually off the main thread. */
package io.papermc.paper.event.player;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/**
 * No renderer, viewers or original message here, unlike Paper's event, which carries them.
 */
public class AsyncChatEvent extends PlayerEvent implements Cancellable {

    private volatile Component message;
    private volatile boolean cancelled;

    public AsyncChatEvent(boolean async, Player player, Component message) {
        super(player, async);
        this.message = message;
    }

    public Component message() {
        return message;
    }

    public void message(Component message) {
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
