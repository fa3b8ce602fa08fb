package org.main.simpleTrade;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import standin.StandInPlayer;
import standin.StandInSender;
import standin.StandInServer;

/**
 * Loads the plug-in from plugin.yml into a fresh stand-in server with alice and bob online.
 */
abstract class PluginHarness {
    StandInServer server;
    StandInPlayer alice;
    StandInPlayer bob;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer(line -> { });
        server.load(getClass().getClassLoader());
        alice = server.join("alice");
        bob = server.join("bob");
    }

    void run(StandInSender sender, String line) {
        server.dispatch(sender, line);
    }

    static String last(StandInSender sender) {
        List<String> texts = sender.texts();
        return texts.isEmpty() ? null : texts.get(texts.size() - 1);
    }

    void trade() {
        run(alice, "trade bob");
        run(bob, "tradeaccept alice");
    }

    /**
     * Starts a trade in which alice offers 5 diamonds and bob 3 emeralds.
     */
    void tradeWithOffers() {
        trade();
        offer(alice, Material.DIAMOND, 5, 10);
        offer(bob, Material.EMERALD, 3, 10);
    }

    /**
     * Gives the player a stack in inventory slot 0 and places it on the top slot of the open view.
     */
    static void offer(StandInPlayer player, Material type, int amount, int slot) {
        player.getInventory().setItem(0, new ItemStack(type, amount));
        player.click(54);
        player.click(slot);
    }

    static ItemStack top(StandInPlayer player, int slot) {
        return player.getOpenInventory().getTopInventory().getItem(slot);
    }

    static String name(ItemStack item) {
        return StandInSender.plain(item.getItemMeta().displayName());
    }

    static int count(StandInPlayer player, Material type) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            total += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return total;
    }
}
