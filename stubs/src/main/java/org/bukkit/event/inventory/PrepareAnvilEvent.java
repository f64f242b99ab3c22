/* Stand-in for Bukkit's PrepareAnvilEvent: the item an anvil is about to make. */
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class PrepareAnvilEvent extends InventoryEvent {

    private ItemStack result;

    /** The anvil's inventory holds the item to rename in slot 0. */
    public PrepareAnvilEvent(Inventory anvil, ItemStack result) {
        super(anvil);
        this.result = result;
    }

    public ItemStack getResult() {
        return result;
    }

    public void setResult(ItemStack result) {
        this.result = result;
    }
}
