// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Declares part of Bukkit's Entity; others, such as getPassengers and getTicksLived, won't compile
 * against this stub.
 */
public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    UUID getUniqueId();
    int getEntityId();
    EntityType getType();
    Location getLocation();
    World getWorld();
    boolean teleport(Location l);
    boolean teleport(Entity destination);
    String getCustomName();
    void setCustomName(String name);
    boolean isCustomNameVisible();
    void setCustomNameVisible(boolean visible);
    Set<String> getScoreboardTags();
    boolean addScoreboardTag(String tag);
    boolean removeScoreboardTag(String tag);
    boolean isDead();
    boolean isValid();
    void remove();
    boolean isGlowing();
    void setGlowing(boolean glowing);
    boolean isPersistent();
    void setPersistent(boolean persistent);
    Vector getVelocity();
    void setVelocity(Vector v);
    int getFireTicks();
    void setFireTicks(int ticks);
    void setFallDistance(float distance);
    int getFreezeTicks();
    void setFreezeTicks(int ticks);
    int getMaxFreezeTicks();
    List<Entity> getNearbyEntities(double x, double y, double z);
}
