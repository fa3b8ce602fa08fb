// Stand-in for the Paper server API; not the real server.
package org.bukkit.event.inventory;

public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR,
    MOVE_TO_OTHER_INVENTORY,
    COLLECT_TO_CURSOR
}
