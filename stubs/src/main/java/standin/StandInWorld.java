// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

/** A flat world: stone up to y 63, grass at 64, air above; changed blocks are kept by position. */
final class StandInWorld implements World {
    private final StandInServer server;
    private final String name;
    /**
     * Every world from this stub gets the same UID whatever its name, unlike Paper, where each
     * world has its own.
     */
    private final UUID uid = UUID.nameUUIDFromBytes("world".getBytes());
    private final Map<Long, Material> blocks = new HashMap<>();
    private final Map<Long, StandInInventory> barrels = new HashMap<>();
    private final Map<Long, String> barrelNames = new HashMap<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    final Map<UUID, BaseEntity> entities = new LinkedHashMap<>();
    Biome biome = Biome.PLAINS;
    private Location spawn;
    private long time = 1000;

    StandInWorld(StandInServer server, String name) { this.server = server; this.name = name; spawn = new Location(this, 0.5, 65, 0.5); }

    private static long key(int x, int y, int z) { return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF); }

    Material type(int x, int y, int z) {
        Material m = blocks.get(key(x, y, z));
        if (m != null) return m;
        return y < getMinHeight() || y > 64 ? Material.AIR : y == 64 ? Material.GRASS_BLOCK : Material.STONE;
    }

    void setType(int x, int y, int z, Material m) {
        if (!m.isBlock()) throw new IllegalArgumentException("Cannot get data for not block " + m);
        if (y < getMinHeight() || y >= getMaxHeight()) return;
        long k = key(x, y, z);
        if (m != Material.BARREL) { barrels.remove(k); barrelNames.remove(k); }
        blocks.put(k, m);
    }

    StandInInventory barrel(int x, int y, int z, org.bukkit.block.Barrel holder) { return barrels.computeIfAbsent(key(x, y, z), k -> new StandInInventory(holder, 27, "Barrel")); }
    String barrelName(int x, int y, int z) { return barrelNames.get(key(x, y, z)); }
    void nameBarrel(int x, int y, int z, String n) { barrelNames.put(key(x, y, z), n); }

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    /**
     * This always reports the overworld environment, even for a world that would be a nether or
     * end world in Paper.
     */
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    @Override public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }
    @Override public Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }

    /** Paper's MOTION_BLOCKING height map: solid blocks and fluids count, torches and plants do not. */
    @Override public int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y >= getMinHeight(); y--) if (type(x, y, z).isSolid() || type(x, y, z) == Material.WATER || type(x, y, z) == Material.LAVA) return y;
        return getMinHeight();
    }

    @Override public int getHighestBlockYAt(Location l) { return getHighestBlockYAt(l.getBlockX(), l.getBlockZ()); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    @Override public Location getSpawnLocation() { return spawn.clone(); }
    @Override public boolean setSpawnLocation(Location l) { spawn = l.clone(); return true; }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public long getTime() { return time % 24000; }
    @Override public void setTime(long t) { time = time - time % 24000 + Math.floorMod(t, 24000); }
    @Override public long getFullTime() { return time; }
    void tick() { time++; }

    @Override public Chunk getChunkAt(int x, int z) { return chunks.computeIfAbsent(((long) x << 32) ^ (z & 0xFFFFFFFFL), k -> new StandInChunk(this, x, z)); }
    @Override public Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    /**
     * One biome is returned for the whole world with the coordinates ignored, unlike Paper, where
     * the biome varies by position.
     */
    @Override public Biome getBiome(int x, int y, int z) { return biome; }

    @Override public List<Entity> getEntities() { List<Entity> out = new ArrayList<>(); for (BaseEntity e : new ArrayList<>(entities.values())) out.add(e.self()); return out; }

    @Override public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> out = new ArrayList<>();
        for (BaseEntity e : new ArrayList<>(entities.values())) if (e.self() instanceof LivingEntity l) out.add(l);
        return out;
    }

    @Override public List<Player> getPlayers() { List<Player> out = new ArrayList<>(); for (BaseEntity e : entities.values()) if (e instanceof StandInPlayer p) out.add(p); return out; }

    @Override public Collection<Entity> getNearbyEntities(Location l, double dx, double dy, double dz) {
        List<Entity> out = new ArrayList<>();
        for (BaseEntity e : new ArrayList<>(entities.values())) {
            Location o = e.location;
            if (Math.abs(o.getX() - l.getX()) <= dx && Math.abs(o.getY() - l.getY()) <= dy && Math.abs(o.getZ() - l.getZ()) <= dz) out.add(e.self());
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    @Override public <T extends Entity> T spawn(Location l, Class<T> type, Consumer<? super T> before) {
        EntityType t = null;
        for (EntityType x : EntityType.values()) if (type.isAssignableFrom(x.getEntityClass()) && x != EntityType.PLAYER) { t = x; break; }
        if (t == null) throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
        return (T) server.spawn(this, l, t, e -> { if (before != null) before.accept((T) e); }, CreatureSpawnEvent.SpawnReason.CUSTOM);
    }

    @Override public <T extends Entity> T spawn(Location l, Class<T> type) { return spawn(l, type, null); }
    @Override public Entity spawnEntity(Location l, EntityType type) { return server.spawn(this, l, type, null, CreatureSpawnEvent.SpawnReason.CUSTOM); }
    @Override public Item dropItem(Location l, ItemStack item) { return server.drop(l, item); }
    /**
     * No random offset is applied here, so this behaves exactly like dropItem, unlike Paper's
     * dropItemNaturally.
     */
    @Override public Item dropItemNaturally(Location l, ItemStack item) { return server.drop(l, item); }
    @Override public LightningStrike strikeLightning(Location l) { return (LightningStrike) server.spawn(this, l, EntityType.LIGHTNING_BOLT, null, null); }
    @Override public LightningStrike strikeLightningEffect(Location l) { return (LightningStrike) new StandInEntity(server, EntityType.LIGHTNING_BOLT, l).self(); }
    /**
     * Nothing explodes and true is always returned, unlike Paper, which damages blocks and
     * entities and returns false when the explosion is cancelled.
     */
    @Override public boolean createExplosion(Location l, float power) { return true; }
    /**
     * This does nothing in the stub, whereas Paper plays the sound to nearby players.
     */
    @Override public void playSound(Location l, Sound s, float v, float p) { }
    /**
     * Particles are never sent in this stub, whereas Paper shows them to players in range.
     */
    @Override public void spawnParticle(Particle p, Location l, int c) { }
    @Override public void spawnParticle(Particle p, Location l, int c, double dx, double dy, double dz) { }
    @Override public void spawnParticle(Particle p, Location l, int c, double dx, double dy, double dz, double e) { }
    @Override public <T> void spawnParticle(Particle p, Location l, int c, double dx, double dy, double dz, double e, T data) { }

    static final class StandInChunk implements Chunk {
        private final World world;
        private final int x, z;
        private boolean forced;

        StandInChunk(World world, int x, int z) { this.world = world; this.x = x; this.z = z; }

        @Override public int getX() { return x; }
        @Override public int getZ() { return z; }
        @Override public World getWorld() { return world; }
        /**
         * No chunk generation or loading happens here, and the result is always true.
         */
        @Override public boolean load(boolean generate) { return true; }
        @Override public boolean isForceLoaded() { return forced; }
        @Override public void setForceLoaded(boolean f) { forced = f; }
    }
}
