// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.potion;

public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    /**
     * Ambient defaults to true here; Bukkit's three-argument constructor makes it false.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier) { this(type, duration, amplifier, true, true, true); }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) { this(type, duration, amplifier, ambient, true, true); }

    /**
     * Icon defaults to true here; Bukkit's five-argument constructor sets it equal to particles.
     */
    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) { this(type, duration, amplifier, ambient, particles, true); }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        this.type = type; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.particles = particles; this.icon = icon;
    }

    public PotionEffectType getType() { return type; }
    /** Ticks left; -1 lasts for ever. */
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean hasParticles() { return particles; }
    public boolean hasIcon() { return icon; }
    public boolean isInfinite() { return duration == -1; }

    @Override public String toString() { return type + ":" + duration + "t-x" + (amplifier + 1); }
}
