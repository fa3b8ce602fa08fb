// Stand-in for the Paper server; not the real server.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * The server, its plug-in manager and its scheduler: loads one plug-in from its plugin.yml,
 * dispatches command lines, fires events to the registered handlers and runs tasks by tick.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final class Task implements BukkitTask {
        final int id;
        final Runnable body;
        final long period;
        long due;
        boolean cancelled;

        Task(int id, Runnable body, long due, long period) {
            this.id = id;
            this.body = body;
            this.due = due;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }
    }

    private final Consumer<String> echo;
    private final StandInWorld world = new StandInWorld();
    private final StandInSender console;
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Map.Entry<Listener, Method>> handlers = new ArrayList<>();
    private final Map<Integer, Task> tasks = new TreeMap<>();
    private JavaPlugin plugin;
    private long tick;
    private int nextTaskId = 1;

    /**
     * Installs itself as Bukkit's server; every line it has to say goes to echo.
     */
    public StandInServer(Consumer<String> echo) {
        this.echo = echo;
        this.console = new StandInSender("console", echo);
        Bukkit.setServer(this);
    }

    /**
     * Reads plugin.yml from the loader, creates its main class, declares its commands and enables it.
     */
    public JavaPlugin load(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("no plugin.yml");
            }
            description = new Yaml().load(in);
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main"), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, (String) description.get("name"));
        Object declared = description.getOrDefault("commands", Map.of());
        for (Object name : ((Map<?, ?>) declared).keySet()) {
            commands.put(name.toString().toLowerCase(Locale.ROOT), new PluginCommand(name.toString(), plugin));
        }
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        if (plugin != null) {
            // Tasks and event handlers stay registered after this, while Paper cancels and
            // unregisters them when a plug-in is disabled.
            plugin.onDisable();
            plugin = null;
        }
    }

    public StandInPlayer join(String name) {
        StandInPlayer player = new StandInPlayer(this, name, new Location(world, players.size(), 64, 0), echo);
        players.put(name.toLowerCase(Locale.ROOT), player);
        echo.accept(name + " joined");
        return player;
    }

    public StandInSender getConsoleSender() {
        return console;
    }

    /**
     * Runs "label arg arg" as the sender.
     */
    public boolean dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        // Only plugin.yml labels are known here, with no aliases, no plugin:label form and no
        // built-in server commands, unlike Paper.
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command"));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            tick++;
            for (Task task : List.copyOf(tasks.values())) {
                if (task.cancelled || task.due > tick) {
                    continue;
                }
                // A throwing task aborts the whole tick here; Paper logs the exception and goes on
                // with the other tasks.
                task.body.run();
                if (task.period > 0 && !task.cancelled) {
                    task.due += task.period;
                } else {
                    tasks.remove(task.id);
                }
            }
        }
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public StandInPlayer getPlayerExact(String name) {
        return players.get(name.toLowerCase(Locale.ROOT));
    }

    public StandInPlayer player(String name) {
        StandInPlayer player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        return player;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandInInventory(size, title);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        for (Method method : listener.getClass().getMethods()) {
            // Only public methods count, and priority and ignoreCancelled are ignored; Paper also
            // registers private handlers, calls them in priority order and skips cancelled events
            // for ignoreCancelled ones.
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                handlers.add(Map.entry(listener, method));
            }
        }
    }

    /**
     * Calls each handler whose parameter type the event fits.
     */
    @Override
    public void callEvent(Event event) {
        for (Map.Entry<Listener, Method> handler : handlers) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (ReflectiveOperationException e) {
                    // The first failing handler stops the event here; Paper logs the failure and
                    // still calls the remaining handlers.
                    throw new IllegalStateException("handler " + handler.getValue() + " failed", e);
                }
            }
        }
    }

    private Task schedule(Runnable body, long delay, long period) {
        Task task = new Task(nextTaskId++, body, tick + Math.max(1, delay), period);
        tasks.put(task.id, task);
        return task;
    }

    @Override
    public int scheduleSyncDelayedTask(Plugin owner, Runnable body, long delay) {
        return schedule(body, delay, 0).id;
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin owner, Runnable body, long delay, long period) {
        // A period of zero runs once here; Paper treats it as a period of one and repeats every
        // tick.
        return schedule(body, delay, period).id;
    }

    @Override
    public BukkitTask runTask(Plugin owner, Runnable body) {
        return schedule(body, 1, 0);
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.remove(taskId);
        if (task != null) {
            task.cancelled = true;
        }
    }
}
