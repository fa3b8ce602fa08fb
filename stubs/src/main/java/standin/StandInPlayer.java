// Stand-in for the Paper server; not the real server.
package standin;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * An online player with a 36-slot inventory, a cursor stack and at most one open view. Clicks and
 * drags fire their events and are carried out only when no handler cancels them.
 */
public final class StandInPlayer extends StandInSender implements Player {
    private static final class Backpack extends StandInInventory implements PlayerInventory {
        Backpack() {
            // Only the 36 storage slots; a player's inventory in Paper also holds the armour and
            // off-hand slots.
            super(36, null);
        }
    }

    private final StandInServer server;
    private final UUID id = UUID.randomUUID();
    private final Location location;
    private final Backpack inventory = new Backpack();
    private ItemStack cursor;
    private InventoryView view;

    StandInPlayer(StandInServer server, String name, Location location, Consumer<String> echo) {
        super(name, echo);
        this.server = server;
        this.location = location;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return true;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public Location getLocation() {
        // Returns the stored Location itself, which never moves; Paper's getLocation returns a new
        // copy on each call.
        return location;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    public InventoryView getOpenInventory() {
        // Null when no window is open, whereas Paper returns the player's own inventory view
        // instead.
        return view;
    }

    public ItemStack getCursor() {
        return cursor;
    }

    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired, so handlers cannot cancel an open, unlike Paper.
        closeInventory();
        view = new StandInView(top, inventory, this);
        return view;
    }

    /**
     * Fires the close event while the view is still open, then puts the cursor stack back.
     */
    @Override
    public void closeInventory() {
        if (view == null) {
            return;
        }
        server.callEvent(new InventoryCloseEvent(view));
        view = null;
        if (cursor != null) {
            inventory.addItem(cursor).values().forEach(rest -> getWorld().dropItemNaturally(location, rest));
            cursor = null;
        }
    }

    public void click(int rawSlot) {
        click(rawSlot, false, false);
    }

    public void shiftClick(int rawSlot) {
        click(rawSlot, true, false);
    }

    public void doubleClick(int rawSlot) {
        click(rawSlot, false, true);
    }

    private void click(int rawSlot, boolean shift, boolean twice) {
        InventoryView open = openView();
        StandInInventory inv = (StandInInventory) open.getInventory(rawSlot);
        int slot = open.convertSlot(rawSlot);
        ItemStack item = inv.getItem(slot);
        InventoryAction action;
        if (shift) {
            action = item == null ? InventoryAction.NOTHING : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        } else if (twice) {
            action = InventoryAction.COLLECT_TO_CURSOR;
        } else if (cursor == null) {
            action = item == null ? InventoryAction.NOTHING : InventoryAction.PICKUP_ALL;
        } else if (item == null || item.getType() == cursor.getType()) {
            action = InventoryAction.PLACE_ALL;
        } else {
            action = InventoryAction.SWAP_WITH_CURSOR;
        }
        InventoryClickEvent event = new InventoryClickEvent(open, rawSlot, shift, action);
        server.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        switch (action) {
            case PICKUP_ALL -> {
                cursor = item;
                inv.setItem(slot, null);
            }
            case PLACE_ALL -> cursor = inv.merge(slot, cursor);
            case SWAP_WITH_CURSOR -> {
                inv.setItem(slot, cursor);
                cursor = item;
            }
            case MOVE_TO_OTHER_INVENTORY -> {
                Inventory other = inv == open.getTopInventory() ? inventory : open.getTopInventory();
                inv.setItem(slot, other.addItem(item).get(0));
            }
            case COLLECT_TO_CURSOR -> collect(open);
            default -> {
            }
        }
    }

    /**
     * Gathers stacks of the cursor's material from the top, then the bottom, up to 64.
     */
    private void collect(InventoryView open) {
        for (Inventory inv : new Inventory[] { open.getTopInventory(), inventory }) {
            for (int slot = 0; slot < inv.getSize() && cursor != null; slot++) {
                ItemStack item = inv.getItem(slot);
                if (item != null && item.getType() == cursor.getType()) {
                    int moved = Math.min(item.getAmount(), StandInInventory.MAX_STACK - cursor.getAmount());
                    cursor.setAmount(cursor.getAmount() + moved);
                    item.setAmount(item.getAmount() - moved);
                    if (item.getAmount() == 0) {
                        inv.setItem(slot, null);
                    }
                }
            }
        }
    }

    /**
     * Spreads the cursor stack evenly over the raw slots; the rest stays on the cursor.
     */
    public void drag(int... rawSlots) {
        InventoryView open = openView();
        Set<Integer> raw = new LinkedHashSet<>();
        for (int slot : rawSlots) {
            raw.add(slot);
        }
        InventoryDragEvent event = new InventoryDragEvent(open, raw);
        server.callEvent(event);
        if (event.isCancelled() || cursor == null || cursor.getAmount() < raw.size()) {
            return;
        }
        int each = cursor.getAmount() / raw.size();
        int left = cursor.getAmount() - each * raw.size();
        for (int slot : raw) {
            ItemStack part = cursor.clone();
            part.setAmount(each);
            ItemStack rest = ((StandInInventory) open.getInventory(slot)).merge(open.convertSlot(slot), part);
            left += rest == null ? 0 : rest.getAmount();
        }
        cursor.setAmount(left);
        if (left == 0) {
            cursor = null;
        }
    }

    private InventoryView openView() {
        if (view == null) {
            throw new IllegalStateException(getName() + " has no open view");
        }
        return view;
    }
}
