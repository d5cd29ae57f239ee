// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.entity.AnimalTamer;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

/**
 * Every entity but players. Plug-ins see it through a proxy that implements exactly the
 * interface its EntityType names (and that interface's parents), so instanceof checks answer as
 * on the host.
 */
final class StandInEntity extends Living {
    /**
     * Types not listed get 20 max health in this stub, where Paper uses each type's own base value
     * (a spider has 16).
     */
    private static final Map<EntityType, Double> HEALTH = Map.ofEntries(Map.entry(EntityType.IRON_GOLEM, 100.0), Map.entry(EntityType.RAVAGER, 100.0),
        Map.entry(EntityType.WARDEN, 500.0), Map.entry(EntityType.ELDER_GUARDIAN, 80.0), Map.entry(EntityType.PIGLIN_BRUTE, 50.0), Map.entry(EntityType.ENDERMAN, 40.0),
        Map.entry(EntityType.EVOKER, 24.0), Map.entry(EntityType.VINDICATOR, 24.0), Map.entry(EntityType.GUARDIAN, 30.0), Map.entry(EntityType.COW, 10.0),
        Map.entry(EntityType.PIG, 10.0), Map.entry(EntityType.SHEEP, 8.0), Map.entry(EntityType.CHICKEN, 4.0), Map.entry(EntityType.SQUID, 10.0), Map.entry(EntityType.COD, 3.0),
        Map.entry(EntityType.SALMON, 3.0), Map.entry(EntityType.WOLF, 8.0), Map.entry(EntityType.VILLAGER, 20.0));
    private static final Map<Method, Method> TARGETS = new ConcurrentHashMap<>();

    private final Entity proxy;
    private final Gear gear = new Gear();
    ProjectileSource shooter;
    LivingEntity target;
    AnimalTamer owner;
    boolean aware = true, tamed, immune, incendiary;
    float yield = 1;
    ItemStack stack;

    StandInEntity(StandInServer server, EntityType type, Location l) {
        super(server, type, l, HEALTH.getOrDefault(type, 20.0));
        InvocationHandler h = (p, m, args) -> {
            if (m.getDeclaringClass() == Object.class) return switch (m.getName()) {
                case "equals" -> p == args[0];
                case "hashCode" -> System.identityHashCode(p);
                default -> toString();
            };
            Method t = TARGETS.computeIfAbsent(m, x -> {
                // An interface method with no public method of the same signature here throws
                // UnsupportedOperationException when called, where Paper implements every method
                // of the interface.
                try { return StandInEntity.class.getMethod(x.getName(), x.getParameterTypes()); } catch (NoSuchMethodException e) { throw new UnsupportedOperationException("Stand-in entity lacks " + x); }
            });
            try { return t.invoke(this, args); } catch (InvocationTargetException e) { throw e.getCause(); }
        };
        proxy = (Entity) Proxy.newProxyInstance(Entity.class.getClassLoader(), new Class<?>[] {type.getEntityClass()}, h);
    }

    @Override Entity self() { return proxy; }
    @Override EntityEquipment equipment() { return gear; }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity t) { target = t; }
    public boolean isAware() { return aware; }
    public void setAware(boolean a) { aware = a; }
    public boolean isTamed() { return tamed; }
    public void setTamed(boolean t) { tamed = t; }
    public AnimalTamer getOwner() { return owner; }
    public void setOwner(AnimalTamer o) { owner = o; tamed = o != null; }
    public boolean isImmuneToZombification() { return immune; }
    public void setImmuneToZombification(boolean i) { immune = i; }
    public ProjectileSource getShooter() { return shooter; }
    public void setShooter(ProjectileSource s) { shooter = s; }
    public float getYield() { return yield; }
    public void setYield(float y) { yield = y; }
    public boolean isIncendiary() { return incendiary; }
    public void setIsIncendiary(boolean i) { incendiary = i; }
    public ItemStack getItemStack() { return stack; }
    public void setItemStack(ItemStack s) { stack = s; }
    public boolean isEffect() { return false; }
}
