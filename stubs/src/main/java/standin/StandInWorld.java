// Stand-in for the Paper server; not the real server.
package standin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/**
 * The one world; it keeps every dropped stack where it fell.
 */
public final class StandInWorld implements World {
    private record Dropped(Location location, ItemStack getItemStack) implements Item {
    }

    private final List<Dropped> dropped = new ArrayList<>();

    @Override
    public Item dropItemNaturally(Location location, ItemStack item) {
        Dropped drop = new Dropped(location, item.clone());
        dropped.add(drop);
        return drop;
    }

    public List<ItemStack> droppedAt(Location location) {
        return dropped.stream().filter(d -> d.location() == location).map(Dropped::getItemStack).toList();
    }
}
