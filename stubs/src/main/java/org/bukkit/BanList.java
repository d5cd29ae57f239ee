// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

import java.util.Date;

public interface BanList<T> {
    enum Type { NAME, PROFILE }

    Object addBan(String target, String reason, Date expires, String source);

    boolean isBanned(String target);

    void pardon(String target);
}
