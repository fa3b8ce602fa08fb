// Stand-in for the Paper server; not the real server.
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Item meta: a display name, and for a head its owner.
 */
public class StandInMeta implements ItemMeta {
    private Component displayName;

    public static ItemMeta of(Material type) {
        // Only PLAYER_HEAD gets SkullMeta here; Paper also gives SkullMeta for the wall head and
        // for the other heads and skulls.
        return type == Material.PLAYER_HEAD ? new Head() : new StandInMeta();
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public StandInMeta clone() {
        try {
            return (StandInMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    static final class Head extends StandInMeta implements SkullMeta {
        private OfflinePlayer owner;

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.owner = owner;
            return true;
        }
    }
}
