// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.potion;

public final class PotionEffectType {
    /**
     * Only these ten types exist here; Bukkit defines many more.
     */
    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS"), GLOWING = new PotionEffectType("GLOWING"),
        INVISIBILITY = new PotionEffectType("INVISIBILITY"), LEVITATION = new PotionEffectType("LEVITATION"), POISON = new PotionEffectType("POISON"),
        REGENERATION = new PotionEffectType("REGENERATION"), RESISTANCE = new PotionEffectType("RESISTANCE"), SLOWNESS = new PotionEffectType("SLOWNESS"),
        SPEED = new PotionEffectType("SPEED"), STRENGTH = new PotionEffectType("STRENGTH");

    private final String name;

    private PotionEffectType(String name) { this.name = name; }

    public String getName() { return name; }

    @Override public String toString() { return name; }
}
