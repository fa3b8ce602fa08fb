// Stand-in for the Paper server; not the real server.
package standin;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * A row of slots; stacks of one material hold up to 64.
 */
public class StandInInventory implements Inventory {
    static final int MAX_STACK = 64;

    private final ItemStack[] slots;
    private final Component title;

    public StandInInventory(int size, Component title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return slots.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return slots[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack rest = items[i].clone();
            for (int slot = 0; slot < slots.length && rest != null; slot++) {
                if (slots[slot] != null) {
                    rest = merge(slot, rest);
                }
            }
            for (int slot = 0; slot < slots.length && rest != null; slot++) {
                rest = merge(slot, rest);
            }
            if (rest != null) {
                left.put(i, rest);
            }
        }
        return left;
    }

    /**
     * Puts as much of the stack into the slot as fits there and returns the rest, or null when
     * all of it went in. A slot holding another material takes nothing.
     */
    public ItemStack merge(int slot, ItemStack stack) {
        ItemStack there = slots[slot];
        if (there != null && there.getType() != stack.getType()) {
            return stack;
        }
        int moved = Math.min(stack.getAmount(), MAX_STACK - (there == null ? 0 : there.getAmount()));
        if (there == null) {
            there = stack.clone();
            there.setAmount(0);
            slots[slot] = there;
        }
        there.setAmount(there.getAmount() + moved);
        stack.setAmount(stack.getAmount() - moved);
        return stack.getAmount() > 0 ? stack : null;
    }
}
