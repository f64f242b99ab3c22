/* Stand-in for Bukkit's PlayerCommandPreprocessEvent: a player's command line, "/" included, before it runs. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerCommandPreprocessEvent extends PlayerEvent implements Cancellable {

    private String message;
    private boolean cancelled;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * There is no setCancelled here, unlike Bukkit's event, so this stays false.
     */
    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
