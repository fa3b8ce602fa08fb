// Stand-in for the Paper server API; not the real server.
package org.bukkit.inventory.meta;

import net.kyori.adventure.text.Component;

public interface ItemMeta extends Cloneable {
    void displayName(Component displayName);

    Component displayName();

    ItemMeta clone();
}
