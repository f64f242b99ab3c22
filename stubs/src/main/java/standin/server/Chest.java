/* Stand-in for a server inventory: slots, a holder, a title and the players who have it open. */
package standin.server;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

final class Chest implements Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final String title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    Chest(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public List<HumanEntity> getViewers() {
        return Collections.unmodifiableList(viewers);
    }

    @Override
    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    /**
     * Package-private here, whereas Bukkit's Inventory lets plug-ins call setItem.
     */
    void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    public int getSize() {
        return slots.length;
    }
}
