// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageEvent extends EntityEvent {
    public enum DamageCause { CONTACT, ENTITY_ATTACK, PROJECTILE, FALL, FIRE, LAVA, DROWNING, MAGIC, CUSTOM, KILL, LIGHTNING, ENTITY_EXPLOSION }

    private final DamageCause cause;
    private double damage;

    public EntityDamageEvent(Entity damagee, DamageCause cause, double damage) { super(damagee); this.cause = cause; this.damage = damage; }

    public DamageCause getCause() { return cause; }
    public double getDamage() { return damage; }
    public void setDamage(double damage) { this.damage = damage; }
    /** No armour is modelled, so the final damage is the damage. */
    public double getFinalDamage() { return damage; }
}
