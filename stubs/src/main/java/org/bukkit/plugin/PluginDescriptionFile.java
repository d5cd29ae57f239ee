// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

/** What plugin.yml says: name, main class, version, commands and permissions. */
public final class PluginDescriptionFile {
    private final Map<String, Object> raw;

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream in) {
        Object o = new Yaml().load(in);
        raw = o instanceof Map<?, ?> m ? (Map<String, Object>) m : new LinkedHashMap<>();
        // Only name and main are checked, with IllegalArgumentException; Bukkit also requires
        // version, checks the name's characters and throws InvalidDescriptionException.
        if (getName() == null || getMain() == null) throw new IllegalArgumentException("plugin.yml needs name and main");
    }

    public String getName() { return (String) raw.get("name"); }
    public String getMain() { return (String) raw.get("main"); }
    public String getVersion() { return String.valueOf(raw.getOrDefault("version", "")); }
    public String getAPIVersion() { return raw.get("api-version") == null ? null : String.valueOf(raw.get("api-version")); }

    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (raw.get("commands") instanceof Map<?, ?> m) m.forEach((k, v) -> out.put(String.valueOf(k), v instanceof Map<?, ?> x ? (Map<String, Object>) x : new LinkedHashMap<>()));
        return out;
    }

    public List<String> getPermissions() {
        List<String> out = new ArrayList<>();
        // Gives node names only; Bukkit's getPermissions gives Permission objects.
        if (raw.get("permissions") instanceof Map<?, ?> m) m.keySet().forEach(k -> out.add(String.valueOf(k)));
        return out;
    }

    /** The child nodes a permission gives with it ("children:" in plugin.yml). */
    public Map<String, Boolean> getChildren(String permission) {
        Map<String, Boolean> out = new LinkedHashMap<>();
        if (raw.get("permissions") instanceof Map<?, ?> m && m.get(permission) instanceof Map<?, ?> p && p.get("children") instanceof Map<?, ?> c)
            c.forEach((k, v) -> out.put(String.valueOf(k).toLowerCase(), Boolean.TRUE.equals(v)));
        return out;
    }
}
