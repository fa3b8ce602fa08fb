// Stand-in for the Paper server API; not the real server.
package org.bukkit.event.inventory;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends InventoryInteractEvent {
    private final int rawSlot;
    private final boolean shiftClick;
    private final InventoryAction action;

    public InventoryClickEvent(InventoryView view, int rawSlot, boolean shiftClick, InventoryAction action) {
        super(view);
        this.rawSlot = rawSlot;
        this.shiftClick = shiftClick;
        this.action = action;
    }

    /**
     * Paper gives null for clicks outside the window; this stub skips that check.
     */
    public Inventory getClickedInventory() {
        return transaction.getInventory(rawSlot);
    }

    public int getSlot() {
        return transaction.convertSlot(rawSlot);
    }

    public boolean isShiftClick() {
        return shiftClick;
    }

    public InventoryAction getAction() {
        return action;
    }
}
