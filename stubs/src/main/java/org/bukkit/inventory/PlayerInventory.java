// Stand-in for the Paper server API; not the real server.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
}
