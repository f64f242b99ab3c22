/* Stand-in for Bukkit's InventoryClickEvent. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

/**
 * No slot, click type or clicker here, unlike Bukkit's event.
 */
public class InventoryClickEvent extends InventoryEvent implements Cancellable {

    private boolean cancelled;

    public InventoryClickEvent(Inventory inventory) {
        super(inventory);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
