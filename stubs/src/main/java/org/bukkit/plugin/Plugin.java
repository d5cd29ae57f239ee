// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    String getName();
    File getDataFolder();
    Logger getLogger();
    Server getServer();
    boolean isEnabled();
    PluginDescriptionFile getDescription();
    void onLoad();
    void onEnable();
    void onDisable();
}
