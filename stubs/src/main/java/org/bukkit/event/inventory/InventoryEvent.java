/* Stand-in for Bukkit's InventoryEvent: an event in an open inventory (the top one of the view). */
package org.bukkit.event.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

public abstract class InventoryEvent extends Event {

    private final Inventory inventory;

    protected InventoryEvent(Inventory inventory) {
        this.inventory = inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public List<HumanEntity> getViewers() {
        return inventory.getViewers();
    }
}
