// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Declares only part of Bukkit's World; others, such as getEntitiesByClass, getSeed and setStorm,
 * are absent, so calls to them won't compile here.
 */
public interface World {
    enum Environment { NORMAL, NETHER, THE_END }

    String getName();
    UUID getUID();
    Environment getEnvironment();
    Block getBlockAt(int x, int y, int z);
    Block getBlockAt(Location l);
    int getHighestBlockYAt(int x, int z);
    int getHighestBlockYAt(Location l);
    Block getHighestBlockAt(int x, int z);
    Location getSpawnLocation();
    boolean setSpawnLocation(Location l);
    int getMinHeight();
    int getMaxHeight();
    long getTime();
    void setTime(long time);
    long getFullTime();
    Chunk getChunkAt(int x, int z);
    Chunk getChunkAt(Location l);
    Biome getBiome(int x, int y, int z);
    List<Entity> getEntities();
    List<LivingEntity> getLivingEntities();
    List<Player> getPlayers();
    Collection<Entity> getNearbyEntities(Location l, double x, double y, double z);
    <T extends Entity> T spawn(Location l, Class<T> type);
    <T extends Entity> T spawn(Location l, Class<T> type, Consumer<? super T> before);
    Entity spawnEntity(Location l, EntityType type);
    Item dropItem(Location l, ItemStack item);
    Item dropItemNaturally(Location l, ItemStack item);
    LightningStrike strikeLightning(Location l);
    LightningStrike strikeLightningEffect(Location l);
    boolean createExplosion(Location l, float power);
    void playSound(Location l, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location l, int count);
    void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz);
    void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra);
    <T> void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra, T data);
}
