// Stand-in for the Paper server API; not the real server.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

/**
 * An item lying in the world.
 */
public interface Item {
    ItemStack getItemStack();
}
