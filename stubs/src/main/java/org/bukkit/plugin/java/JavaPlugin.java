// Stand-in for the Paper server API; not the real server.
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private String name;
    private Logger logger;

    /**
     * Called by the server that loads the plug-in, before onEnable.
     */
    public final void init(Server server, String name) {
        this.server = server;
        this.name = name;
        this.logger = Logger.getLogger(name);
    }

    public final Server getServer() {
        return server;
    }

    @Override
    public final String getName() {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null for a command that this plug-in's plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        PluginCommand command = server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }
}
