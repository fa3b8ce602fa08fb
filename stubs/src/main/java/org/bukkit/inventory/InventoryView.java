// Stand-in for the Paper server API; not the real server.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    /**
     * The inventory a raw slot of this view belongs to: the top below its size, else the bottom.
     */
    Inventory getInventory(int rawSlot);

    /**
     * The raw slot as a slot of the inventory it belongs to.
     */
    int convertSlot(int rawSlot);
}
