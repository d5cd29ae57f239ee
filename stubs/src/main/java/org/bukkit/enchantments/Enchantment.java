// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.enchantments;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import org.bukkit.NamespacedKey;

public final class Enchantment {
    private static final List<Enchantment> ALL = new ArrayList<>();
    public static final Enchantment AQUA_AFFINITY = of("aqua_affinity", 1), BANE_OF_ARTHROPODS = of("bane_of_arthropods", 5),
        BLAST_PROTECTION = of("blast_protection", 4), DEPTH_STRIDER = of("depth_strider", 3), EFFICIENCY = of("efficiency", 5),
        FEATHER_FALLING = of("feather_falling", 4), FIRE_ASPECT = of("fire_aspect", 2), FIRE_PROTECTION = of("fire_protection", 4),
        FLAME = of("flame", 1), FORTUNE = of("fortune", 3), IMPALING = of("impaling", 5), INFINITY = of("infinity", 1),
        KNOCKBACK = of("knockback", 2), LOOTING = of("looting", 3), MENDING = of("mending", 1), MULTISHOT = of("multishot", 1),
        PIERCING = of("piercing", 4), POWER = of("power", 5), PROJECTILE_PROTECTION = of("projectile_protection", 4),
        PROTECTION = of("protection", 4), PUNCH = of("punch", 2), QUICK_CHARGE = of("quick_charge", 3), RESPIRATION = of("respiration", 3),
        SHARPNESS = of("sharpness", 5), SILK_TOUCH = of("silk_touch", 1), SMITE = of("smite", 5), SOUL_SPEED = of("soul_speed", 3),
        THORNS = of("thorns", 3), UNBREAKING = of("unbreaking", 3);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(String key, int maxLevel) { this.key = NamespacedKey.fromString(key); this.maxLevel = maxLevel; }

    private static Enchantment of(String key, int max) { Enchantment e = new Enchantment(key, max); ALL.add(e); return e; }

    public NamespacedKey getKey() { return key; }

    public int getMaxLevel() { return maxLevel; }

    /**
     * values and both lookups see only the enchantments listed above, a subset of those the game
     * has.
     */
    public static Enchantment[] values() { return ALL.toArray(new Enchantment[0]); }

    public static Enchantment getByKey(NamespacedKey key) { for (Enchantment e : ALL) if (e.key.equals(key)) return e; return null; }

    public static Enchantment getByName(String name) { return getByKey(NamespacedKey.fromString(name.toLowerCase(Locale.ROOT))); }

    @Override public String toString() { return key.toString(); }
}
