// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);
    void callEvent(Event event);
    Plugin getPlugin(String name);
    boolean isPluginEnabled(String name);
    void disablePlugin(Plugin plugin);
}
