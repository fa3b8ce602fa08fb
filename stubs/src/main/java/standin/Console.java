// Stand-in for the Paper server; not the real server.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Plays the server on a terminal: loads the plug-in jar named on the command line, then reads one
 * line at a time from standard input and runs one tick after each.
 */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: Console PLUGIN.jar");
            System.exit(2);
        }
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                System.out.println("[" + record.getLoggerName() + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        StandInServer server = new StandInServer(System.out::println);
        server.load(new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() }, Console.class.getClassLoader()));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            System.out.println("> " + line.trim());
            try {
                // A Paper server ticks by itself about twenty times a second; here time moves only
                // after each line, by one tick or by the count a tick line gives.
                server.tick(run(server, line.trim().split("\\s+")));
            } catch (RuntimeException e) {
                System.out.println("error: " + e.getMessage());
            }
        }
        server.stop();
    }

    /**
     * Runs one line and returns how many ticks are to follow it.
     */
    private static int run(StandInServer server, String[] words) {
        // Unlike Paper's console, which runs a line with or without a leading slash as a command,
        // only slash lines reach the command map here, sent as the console; other lines are
        // scripted player actions.
        if (words[0].startsWith("/")) {
            server.dispatch(server.getConsoleSender(), String.join(" ", words).substring(1));
            return 1;
        }
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "give" -> server.player(words[1]).getInventory()
                    .addItem(new ItemStack(Material.valueOf(words[2].toUpperCase(Locale.ROOT)), Integer.parseInt(words[3])));
            case "tick" -> {
                return Integer.parseInt(words[1]);
            }
            case "show" -> show(server.player(words[1]));
            default -> act(server, server.player(words[0]), words);
        }
        return 1;
    }

    private static void act(StandInServer server, StandInPlayer player, String[] words) {
        if (words[1].startsWith("/")) {
            server.dispatch(player, String.join(" ", Arrays.copyOfRange(words, 1, words.length)).substring(1));
            return;
        }
        int[] slots = Arrays.stream(words, 2, words.length).mapToInt(Integer::parseInt).toArray();
        switch (words[1]) {
            case "click" -> player.click(slots[0]);
            case "shiftclick" -> player.shiftClick(slots[0]);
            case "doubleclick" -> player.doubleClick(slots[0]);
            case "drag" -> player.drag(slots);
            case "close" -> player.closeInventory();
            default -> throw new IllegalArgumentException("unknown action " + words[1]);
        }
    }

    private static void show(StandInPlayer player) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            System.out.println(player.getName() + " has no open view");
        } else {
            System.out.println(player.getName() + " sees " + StandInSender.plain(((StandInInventory) view.getTopInventory()).title()));
            list("  slot ", view.getTopInventory());
        }
        list("  inventory ", player.getInventory());
        System.out.println("  cursor: " + describe(player.getCursor()));
        ((StandInWorld) player.getWorld()).droppedAt(player.getLocation())
                .forEach(item -> System.out.println("  dropped: " + describe(item)));
    }

    private static void list(String prefix, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                System.out.println(prefix + slot + ": " + describe(inventory.getItem(slot)));
            }
        }
    }

    private static String describe(ItemStack item) {
        if (item == null) {
            return "empty";
        }
        Component displayName = item.getItemMeta().displayName();
        String name = displayName == null ? "" : StandInSender.plain(displayName);
        return item.getType() + " x" + item.getAmount() + (name.isEmpty() ? "" : " \"" + name + "\"");
    }
}
