// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    boolean isOp();
    Player getPlayer();
}
