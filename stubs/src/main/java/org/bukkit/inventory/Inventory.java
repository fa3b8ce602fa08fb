// Stand-in for the Paper server API; not the real server.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
    int getSize();

    ItemStack getItem(int index);

    void setItem(int index, ItemStack item);

    /**
     * Returns the stacks that did not fit, keyed by their argument index.
     */
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
}
