/* Stand-in for Bukkit's PlayerEditBookEvent: the book a player has written. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;

public class PlayerEditBookEvent extends PlayerEvent {

    private BookMeta meta;

    public PlayerEditBookEvent(Player player, BookMeta meta) {
        super(player);
        this.meta = meta;
    }

    /** A copy; what counts is what setNewBookMeta hands back. */
    public BookMeta getNewBookMeta() {
        return meta.clone();
    }

    public void setNewBookMeta(BookMeta meta) {
        this.meta = meta.clone();
    }
}
