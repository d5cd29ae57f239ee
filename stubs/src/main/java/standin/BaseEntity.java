// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.DataContainer;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

/** What every entity has: id, place, name, tags, metadata and persistent data. */
abstract class BaseEntity {
    final StandInServer server;
    final EntityType type;
    final int id;
    UUID uuid = UUID.randomUUID();
    Location location;
    String customName;
    boolean nameVisible, glowing, persistent = true, dead, removed;
    int fireTicks, freezeTicks;
    Vector velocity = new Vector();
    final Set<String> tags = new LinkedHashSet<>();
    final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    final DataContainer data = new DataContainer();

    BaseEntity(StandInServer server, EntityType type, Location location) { this.server = server; this.type = type; this.location = location.clone(); this.id = server.nextEntityId(); }

    /** The object plug-ins see: this, or the typed view over it. */
    abstract Entity self();

    StandInWorld world() { return (StandInWorld) location.getWorld(); }

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return id; }
    public EntityType getType() { return type; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean teleport(Location l) { location = l.clone(); return true; }
    public boolean teleport(Entity e) { return teleport(e.getLocation()); }
    public String getCustomName() { return customName; }
    public void setCustomName(String n) { customName = n; }
    public boolean isCustomNameVisible() { return nameVisible; }
    public void setCustomNameVisible(boolean v) { nameVisible = v; }
    public Set<String> getScoreboardTags() { return tags; }
    public boolean addScoreboardTag(String t) { return tags.add(t); }
    public boolean removeScoreboardTag(String t) { return tags.remove(t); }
    public boolean isDead() { return dead; }
    public boolean isValid() { return !dead && !removed; }

    public void remove() {
        if (removed) return;
        removed = true;
        world().entities.remove(uuid);
    }

    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean g) { glowing = g; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean p) { persistent = p; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { velocity = v.clone(); }
    public int getFireTicks() { return fireTicks; }
    public void setFireTicks(int t) { fireTicks = t; }
    public void setFallDistance(float d) { }
    public int getFreezeTicks() { return freezeTicks; }
    /**
     * Clamps to 0..140 here; the server rejects negative ticks with IllegalArgumentException and
     * sets no upper limit.
     */
    public void setFreezeTicks(int t) { freezeTicks = Math.max(0, Math.min(t, getMaxFreezeTicks())); }
    public int getMaxFreezeTicks() { return 140; }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(world().getNearbyEntities(location, x, y, z));
        out.remove(self());
        return out;
    }

    public void setMetadata(String key, MetadataValue v) {
        List<MetadataValue> l = metadata.computeIfAbsent(key, k -> new ArrayList<>());
        l.removeIf(x -> x.getOwningPlugin() == v.getOwningPlugin());
        l.add(v);
    }

    public List<MetadataValue> getMetadata(String key) { return new ArrayList<>(metadata.getOrDefault(key, List.of())); }
    public boolean hasMetadata(String key) { return !metadata.getOrDefault(key, List.of()).isEmpty(); }
    public void removeMetadata(String key, Plugin p) { List<MetadataValue> l = metadata.get(key); if (l != null) l.removeIf(x -> x.getOwningPlugin() == p); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }

    public String getName() { return customName != null ? customName : name(type); }

    static String name(EntityType t) {
        StringBuilder b = new StringBuilder();
        for (String w : t.name().toLowerCase().split("_")) b.append(b.length() == 0 ? "" : " ").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return b.toString();
    }

    public void sendMessage(String m) { }
    public void sendMessage(String... m) { for (String s : m) sendMessage(s); }
    public Server getServer() { return server; }
    public boolean isOp() { return false; }
    /**
     * Ignored here; the server throws UnsupportedOperationException when an entity's operator
     * status is changed.
     */
    public void setOp(boolean op) { }
    /**
     * Always false here, even for nodes added through an attachment; the server answers from the
     * entity's attachments and permission defaults.
     */
    public boolean hasPermission(String n) { return false; }
    public boolean isPermissionSet(String n) { return false; }
    public PermissionAttachment addAttachment(Plugin p) { return new PermissionAttachment(p, null); }
    public void removeAttachment(PermissionAttachment a) { }

    @Override public String toString() { return type + "#" + id; }
}
