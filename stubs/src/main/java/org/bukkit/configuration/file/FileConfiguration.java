// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;

/**
 * Bukkit's version extends MemoryConfiguration; this one extends MemorySection, so addDefault and
 * options() don't exist here.
 */
public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration() { super(""); }

    public abstract String saveToString();

    public abstract void loadFromString(String contents) throws InvalidConfigurationException;

    public void save(File file) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public void load(File file) throws IOException, InvalidConfigurationException { loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8)); }
}
