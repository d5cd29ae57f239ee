// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

/** Each type names the interface its entities implement; spawned entities implement it and its parents. */
public enum EntityType {
    PLAYER(Player.class), ITEM(Item.class), ARROW(Arrow.class), FIREBALL(Fireball.class), LIGHTNING_BOLT(LightningStrike.class),
    ZOMBIE(Zombie.class), HUSK(Zombie.class), DROWNED(Zombie.class), SKELETON(Skeleton.class), WITHER_SKELETON(Monster.class),
    CREEPER(Monster.class), SPIDER(Monster.class), ENDERMAN(Monster.class), WITCH(Monster.class), PILLAGER(Monster.class),
    VINDICATOR(Monster.class), EVOKER(Monster.class), RAVAGER(Monster.class), WARDEN(Monster.class), BLAZE(Monster.class),
    GUARDIAN(Monster.class), ELDER_GUARDIAN(Monster.class), PIGLIN_BRUTE(PiglinAbstract.class),
    IRON_GOLEM(Mob.class), VILLAGER(Mob.class), WOLF(Wolf.class), COW(Animals.class), PIG(Animals.class), SHEEP(Animals.class),
    CHICKEN(Animals.class), SQUID(WaterMob.class), COD(WaterMob.class), SALMON(WaterMob.class);

    private final Class<? extends Entity> entityClass;

    EntityType(Class<? extends Entity> entityClass) { this.entityClass = entityClass; }

    public Class<? extends Entity> getEntityClass() { return entityClass; }

    public boolean isAlive() { return LivingEntity.class.isAssignableFrom(entityClass); }
}
