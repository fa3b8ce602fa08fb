// Stand-in for the Paper server API; not the real server.
package org.bukkit;

public enum Material {
    AIR,
    DIAMOND,
    EMERALD,
    IRON_INGOT,
    PLAYER_HEAD,
    CYAN_STAINED_GLASS_PANE,
    PURPLE_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE,
    WHITE_STAINED_GLASS_PANE,
    GREEN_STAINED_GLASS_PANE
}
