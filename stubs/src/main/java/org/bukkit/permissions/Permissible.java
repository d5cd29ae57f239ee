// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.permissions;

import org.bukkit.plugin.Plugin;

public interface Permissible {
    boolean isOp();
    void setOp(boolean op);
    boolean hasPermission(String node);
    boolean isPermissionSet(String node);
    PermissionAttachment addAttachment(Plugin plugin);
    void removeAttachment(PermissionAttachment attachment);
}
