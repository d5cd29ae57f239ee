// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in server's loader before onLoad, as the host's loader does. */
    public final void initialize(Server server, PluginDescriptionFile description, File dataFolder, Logger logger) {
        this.server = server; this.description = description; this.dataFolder = dataFolder; this.logger = logger;
    }

    /** Called by the stand-in server around onEnable and onDisable. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override public String getName() { return description.getName(); }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return logger; }
    @Override public Server getServer() { return server; }
    @Override public boolean isEnabled() { return enabled; }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public void onLoad() { }
    @Override public void onEnable() { }
    @Override public void onDisable() { }

    public PluginCommand getCommand(String name) { return server.getPluginCommand(name); }

    public InputStream getResource(String name) { return getClass().getClassLoader().getResourceAsStream(name); }

    /** Copies config.yml from the jar into the data folder unless one is there. */
    public void saveDefaultConfig() {
        File f = new File(dataFolder, "config.yml");
        if (f.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // A config.yml missing from the jar returns quietly here; Bukkit's saveResource throws
            // IllegalArgumentException.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, f.toPath());
        } catch (Exception e) { logger.severe("Could not save config.yml: " + e.getMessage()); }
    }

    public FileConfiguration getConfig() { if (config == null) reloadConfig(); return config; }

    /**
     * Loads only the file; Bukkit's reloadConfig also sets the jar's config.yml as defaults, so
     * missing keys here have no fallback.
     */
    public void reloadConfig() { config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml")); }

    public void saveConfig() {
        try { getConfig().save(new File(dataFolder, "config.yml")); } catch (Exception e) { logger.severe("Could not save config.yml: " + e.getMessage()); }
    }
}
