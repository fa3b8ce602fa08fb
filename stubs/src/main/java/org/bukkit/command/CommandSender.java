// Stand-in for the Paper server API; not the real server.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/**
 * sendMessage(Component) comes from Adventure's Audience, as on Paper.
 */
public interface CommandSender extends Audience {
}
