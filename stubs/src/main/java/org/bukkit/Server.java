// Stand-in for the Paper server API; not the real server.
package org.bukkit;

import net.kyori.adventure.text.Component;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only five of the many methods on Paper's Server interface.
 */
public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Player getPlayerExact(String name);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PluginCommand getPluginCommand(String name);
}
