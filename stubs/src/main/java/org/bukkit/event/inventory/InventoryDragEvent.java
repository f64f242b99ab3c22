/* Stand-in for Bukkit's InventoryDragEvent. */
package org.bukkit.event.inventory;

import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

/**
 * No dragged slots, new items or cursor here, unlike Bukkit's event.
 */
public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private boolean cancelled;

    public InventoryDragEvent(Inventory inventory) {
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
