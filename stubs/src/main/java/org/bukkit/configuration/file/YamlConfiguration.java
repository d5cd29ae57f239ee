// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.MemorySection;
import org.bukkit.inventory.ItemStack;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML files through snakeyaml; ItemStack and Location values are written as maps marked with "==". */
public class YamlConfiguration extends FileConfiguration {
    private static final String TYPE = "==";

    private static Yaml yaml() {
        DumperOptions d = new DumperOptions();
        d.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        d.setIndent(2);
        d.setWidth(4096);
        LoaderOptions l = new LoaderOptions();
        l.setCodePointLimit(64 * 1024 * 1024);
        return new Yaml(new SafeConstructor(l), new Representer(d), d, l);
    }

    @Override public String saveToString() {
        Map<String, Object> out = toPlain(this);
        return out.isEmpty() ? "" : yaml().dump(out);
    }

    private static Map<String, Object> toPlain(MemorySection s) {
        Map<String, Object> out = new LinkedHashMap<>();
        s.getValues(false).forEach((k, v) -> out.put(k, plain(v)));
        return out;
    }

    /**
     * Only ItemStack and Location get the "==" marker here; Bukkit writes every
     * ConfigurationSerializable value this way, so other such values pass through unchanged in
     * this stub.
     */
    private static Object plain(Object v) {
        if (v instanceof MemorySection s) return toPlain(s);
        if (v instanceof ItemStack i) { Map<String, Object> m = new LinkedHashMap<>(); m.put(TYPE, "org.bukkit.inventory.ItemStack"); m.putAll(i.serialize()); return m; }
        if (v instanceof Location l) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(TYPE, "org.bukkit.Location");
            m.put("world", l.getWorld() == null ? null : l.getWorld().getName());
            m.put("x", l.getX()); m.put("y", l.getY()); m.put("z", l.getZ()); m.put("pitch", (double) l.getPitch()); m.put("yaw", (double) l.getYaw());
            return m;
        }
        if (v instanceof List<?> list) { List<Object> out = new ArrayList<>(); for (Object o : list) out.add(plain(o)); return out; }
        if (v instanceof Map<?, ?> map) { Map<String, Object> out = new LinkedHashMap<>(); map.forEach((k, x) -> out.put(String.valueOf(k), plain(x))); return out; }
        if (v instanceof java.util.UUID || v instanceof Enum<?>) return v.toString();
        return v;
    }

    /**
     * Comments and the header in the YAML text are dropped on load and never written back, unlike
     * Bukkit, which keeps them.
     */
    @Override public void loadFromString(String contents) throws InvalidConfigurationException {
        Object root;
        try { root = yaml().load(contents); } catch (RuntimeException e) { throw new InvalidConfigurationException("Invalid YAML: " + e.getMessage(), e); }
        map.clear();
        if (root == null) return;
        if (!(root instanceof Map<?, ?> m)) throw new InvalidConfigurationException("Top level is not a map", null);
        m.forEach((k, v) -> set(String.valueOf(k), revive(v)));
    }

    @SuppressWarnings("unchecked")
    private static Object revive(Object v) {
        if (v instanceof Map<?, ?> m) {
            Object type = m.get(TYPE);
            if ("org.bukkit.inventory.ItemStack".equals(type)) return ItemStack.deserialize((Map<String, Object>) m);
            if ("org.bukkit.Location".equals(type)) {
                // A world name that the server does not know gives a Location with a null world
                // here, where Bukkit's Location.deserialize throws IllegalArgumentException.
                World w = m.get("world") == null ? null : Bukkit.getWorld(String.valueOf(m.get("world")));
                return new Location(w, num(m.get("x")), num(m.get("y")), num(m.get("z")), (float) num(m.get("yaw")), (float) num(m.get("pitch")));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            m.forEach((k, x) -> out.put(String.valueOf(k), revive(x)));
            return out;
        }
        if (v instanceof List<?> l) { List<Object> out = new ArrayList<>(); for (Object o : l) out.add(revive(o)); return out; }
        return v;
    }

    private static double num(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try { if (file.isFile()) c.load(file); } catch (Exception e) { Bukkit.getLogger().severe("Cannot load " + file + ": " + e.getMessage()); }
        return c;
    }
}
