// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.entity;

import org.bukkit.Location;
import org.bukkit.entity.LivingEntity;

public class CreatureSpawnEvent extends EntityEvent {
    public enum SpawnReason { NATURAL, CUSTOM, COMMAND, SPAWNER_EGG, DEFAULT }

    private final SpawnReason reason;

    public CreatureSpawnEvent(LivingEntity entity, SpawnReason reason) { super(entity); this.reason = reason; }

    @Override public LivingEntity getEntity() { return (LivingEntity) entity; }
    public Location getLocation() { return entity.getLocation(); }
    public SpawnReason getSpawnReason() { return reason; }
}
