// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event;

public interface Listener {
}
