// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

/** Health, the max-health attribute, potion effects, equipment and death for living entities. */
abstract class Living extends BaseEntity {
    double health;
    Player killer;
    boolean removeWhenFarAway = true;
    final Map<Attribute, Attr> attributes = new EnumMap<>(Attribute.class);
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();

    Living(StandInServer server, EntityType type, Location l, double maxHealth) {
        super(server, type, l);
        attributes.put(Attribute.MAX_HEALTH, new Attr(Attribute.MAX_HEALTH, maxHealth));
        attributes.put(Attribute.MOVEMENT_SPEED, new Attr(Attribute.MOVEMENT_SPEED, 0.1));
        attributes.put(Attribute.ATTACK_DAMAGE, new Attr(Attribute.ATTACK_DAMAGE, 2));
        attributes.put(Attribute.ARMOR, new Attr(Attribute.ARMOR, 0));
        health = maxHealth;
    }

    static final class Attr implements AttributeInstance {
        private final Attribute attribute;
        private final double def;
        private double base;

        Attr(Attribute a, double base) { attribute = a; def = base; this.base = base; }

        @Override public Attribute getAttribute() { return attribute; }
        @Override public double getBaseValue() { return base; }
        @Override public void setBaseValue(double v) { base = v; }
        /**
         * Ignores attribute modifiers and gives the base value, where Bukkit applies modifiers to
         * it.
         */
        @Override public double getValue() { return base; }
        @Override public double getDefaultValue() { return def; }
    }

    double max() { return attributes.get(Attribute.MAX_HEALTH).getValue(); }

    public AttributeInstance getAttribute(Attribute a) { return attributes.get(a); }
    public double getHealth() { return Math.min(health, max()); }

    public void setHealth(double h) {
        if (h < 0 || h > max()) throw new IllegalArgumentException("Health must be between 0 and " + max() + "(" + h + ")");
        health = h;
        if (h <= 0 && !dead) server.die(this);
    }

    @Deprecated public double getMaxHealth() { return max(); }
    public void damage(double amount) { server.damage(this, amount, null, EntityDamageEvent.DamageCause.CUSTOM); }
    public void damage(double amount, Entity source) { server.damage(this, amount, source, source instanceof Projectile ? EntityDamageEvent.DamageCause.PROJECTILE : EntityDamageEvent.DamageCause.ENTITY_ATTACK); }

    public boolean addPotionEffect(PotionEffect e) { effects.put(e.getType(), e); return true; }
    public void removePotionEffect(PotionEffectType t) { effects.remove(t); }
    public boolean hasPotionEffect(PotionEffectType t) { return effects.containsKey(t); }
    public PotionEffect getPotionEffect(PotionEffectType t) { return effects.get(t); }
    public Collection<PotionEffect> getActivePotionEffects() { return new ArrayList<>(effects.values()); }

    /** Effects count down one tick at a time; -1 never runs out. */
    void tickEffects() {
        for (PotionEffect e : new ArrayList<>(effects.values())) {
            if (e.getDuration() < 0) continue;
            if (e.getDuration() <= 1) effects.remove(e.getType());
            else effects.put(e.getType(), new PotionEffect(e.getType(), e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles(), e.hasIcon()));
        }
    }

    public Player getKiller() { return killer; }
    public void setRemoveWhenFarAway(boolean r) { removeWhenFarAway = r; }
    public boolean getRemoveWhenFarAway() { return removeWhenFarAway; }

    Location eye() { return location.clone().add(0, this instanceof StandInPlayer ? 1.62 : 1.0, 0); }

    /**
     * Samples points every tenth of a block along the look direction and returns the first solid,
     * non-passable block one lands in, rather than tracing a ray against block shapes as Bukkit
     * does, so a block grazed between samples can be missed.
     */
    public Block getTargetBlockExact(int max) {
        Location at = eye();
        Vector step = location.getDirection().multiply(0.1);
        for (int i = 0; i <= max * 10; i++) {
            Block b = at.getBlock();
            if (!b.getType().isAir() && !b.isPassable()) return b;
            at.add(step);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Projectile> T launchProjectile(Class<? extends T> kind) {
        EntityType t = EntityType.ARROW;
        for (EntityType x : EntityType.values()) if (kind.isAssignableFrom(x.getEntityClass())) { t = x; break; }
        StandInEntity p = new StandInEntity(server, t, eye());
        p.shooter = (org.bukkit.projectiles.ProjectileSource) self();
        server.add(p);
        return (T) p.self();
    }

    abstract EntityEquipment equipment();
    public EntityEquipment getEquipment() { return equipment(); }

    /** Equipment of a mob: six slots of its own. */
    static final class Gear implements EntityEquipment {
        private final ItemStack[] s = new ItemStack[6];
        @Override public ItemStack getItemInMainHand() { return s[0]; }
        @Override public void setItemInMainHand(ItemStack i) { s[0] = i; }
        @Override public ItemStack getItemInOffHand() { return s[1]; }
        @Override public void setItemInOffHand(ItemStack i) { s[1] = i; }
        @Override public ItemStack getBoots() { return s[2]; }
        @Override public void setBoots(ItemStack i) { s[2] = i; }
        @Override public ItemStack getLeggings() { return s[3]; }
        @Override public void setLeggings(ItemStack i) { s[3] = i; }
        @Override public ItemStack getChestplate() { return s[4]; }
        @Override public void setChestplate(ItemStack i) { s[4] = i; }
        @Override public ItemStack getHelmet() { return s[5]; }
        @Override public void setHelmet(ItemStack i) { s[5] = i; }
        @Override public ItemStack[] getArmorContents() { return new ItemStack[] {s[2], s[3], s[4], s[5]}; }
    }
}
