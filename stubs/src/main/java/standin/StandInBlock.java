// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** One block position of a world; its type lives in the world. */
final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x, y, z;

    StandInBlock(StandInWorld world, int x, int y, int z) { this.world = world; this.x = x; this.y = y; this.z = z; }

    @Override public Material getType() { return world.type(x, y, z); }
    @Override public void setType(Material m) { world.setType(x, y, z, m); }
    /**
     * The physics flag is ignored here; Paper skips the neighbour updates when it is false.
     */
    @Override public void setType(Material m, boolean physics) { world.setType(x, y, z, m); }
    @Override public int getX() { return x; }
    @Override public int getY() { return y; }
    @Override public int getZ() { return z; }
    @Override public World getWorld() { return world; }
    @Override public Location getLocation() { return new Location(world, x, y, z); }
    @Override public Biome getBiome() { return world.getBiome(x, y, z); }
    @Override public boolean isPassable() { return !getType().isSolid(); }
    @Override public boolean isEmpty() { return getType().isAir(); }
    @Override public Block getRelative(int dx, int dy, int dz) { return world.getBlockAt(x + dx, y + dy, z + dz); }

    @Override public Collection<ItemStack> getDrops(ItemStack tool, Entity breaker) {
        List<ItemStack> out = new ArrayList<>();
        // One block of the block's own type drops whatever the tool in this stub, unlike Paper,
        // which uses loot tables (stone broken by hand drops nothing).
        if (getType().isItem() && !getType().isAir()) out.add(new ItemStack(getType()));
        return out;
    }

    @Override public BlockState getState() { return getType() == Material.BARREL ? new BarrelState() : new State(); }

    class State implements BlockState {
        final Material type = getType();
        @Override public Block getBlock() { return StandInBlock.this; }
        @Override public Material getType() { return type; }
        @Override public Location getLocation() { return StandInBlock.this.getLocation(); }
        /**
         * update() writes nothing back in this stub, unlike Paper, which applies the state to the
         * block.
         */
        @Override public boolean update() { return true; }
        @Override public boolean update(boolean force) { if (force) setType(type); return true; }
    }

    /** The barrel's inventory is the block's own, so changes show at once. */
    final class BarrelState extends State implements Barrel {
        @Override public Inventory getInventory() { return world.barrel(x, y, z, this); }
        @Override public String getCustomName() { return world.barrelName(x, y, z); }
        @Override public void setCustomName(String name) { world.nameBarrel(x, y, z, name); }
    }

    @Override public boolean equals(Object o) { return o instanceof StandInBlock b && b.world == world && b.x == x && b.y == y && b.z == z; }
    @Override public int hashCode() { return Objects.hash(x, y, z); }
    @Override public String toString() { return "Block{" + x + "," + y + "," + z + "=" + getType() + "}"; }
}
