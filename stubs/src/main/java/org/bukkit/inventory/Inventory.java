/* Stand-in for Bukkit's Inventory. */
package org.bukkit.inventory;

import java.util.List;

import org.bukkit.entity.HumanEntity;

public interface Inventory {
    InventoryHolder getHolder();

    /** The players who have it open. */
    List<HumanEntity> getViewers();

    /** Null for an empty slot. */
    ItemStack getItem(int slot);
}
