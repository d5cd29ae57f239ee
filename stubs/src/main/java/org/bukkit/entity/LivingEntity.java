// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

import java.util.Collection;
import org.bukkit.attribute.Attributable;
import org.bukkit.block.Block;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Part of Bukkit's LivingEntity only; getEyeLocation and hasLineOfSight are not declared here.
 */
public interface LivingEntity extends Damageable, Attributable, ProjectileSource {
    boolean addPotionEffect(PotionEffect effect);
    void removePotionEffect(PotionEffectType type);
    boolean hasPotionEffect(PotionEffectType type);
    PotionEffect getPotionEffect(PotionEffectType type);
    Collection<PotionEffect> getActivePotionEffects();
    EntityEquipment getEquipment();
    Player getKiller();
    void setRemoveWhenFarAway(boolean remove);
    boolean getRemoveWhenFarAway();
    Block getTargetBlockExact(int maxDistance);
}
