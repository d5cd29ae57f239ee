// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.Arrays;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** 36 storage slots (0-8 the hotbar), 36-39 boots to helmet, 40 the off-hand. */
final class PlayerInv extends StandInInventory implements PlayerInventory {
    private final HumanEntity owner;
    int held;

    PlayerInv(HumanEntity owner) { super(null, 41, "Inventory"); this.owner = owner; }

    @Override protected int storage() { return 36; }
    @Override public HumanEntity getHolder() { return owner; }
    @Override public ItemStack[] getArmorContents() { return Arrays.copyOfRange(getContents(), 36, 40); }
    /**
     * An array longer than four is cut off here, where Bukkit rejects it with
     * IllegalArgumentException; a shorter one clears the remaining armour slots.
     */
    @Override public void setArmorContents(ItemStack[] a) { for (int i = 0; i < 4; i++) setItem(36 + i, i < a.length ? a[i] : null); }
    @Override public ItemStack getBoots() { return getItem(36); }
    @Override public void setBoots(ItemStack i) { setItem(36, i); }
    @Override public ItemStack getLeggings() { return getItem(37); }
    @Override public void setLeggings(ItemStack i) { setItem(37, i); }
    @Override public ItemStack getChestplate() { return getItem(38); }
    @Override public void setChestplate(ItemStack i) { setItem(38, i); }
    @Override public ItemStack getHelmet() { return getItem(39); }
    @Override public void setHelmet(ItemStack i) { setItem(39, i); }
    /** The host hands back an air stack, never null, for an empty hand. */
    @Override public ItemStack getItemInMainHand() { ItemStack i = getItem(held); return i == null ? new ItemStack(org.bukkit.Material.AIR, 0) : i; }
    @Override public void setItemInMainHand(ItemStack i) { setItem(held, i); }
    @Override public ItemStack getItemInOffHand() { ItemStack i = getItem(40); return i == null ? new ItemStack(org.bukkit.Material.AIR, 0) : i; }
    @Override public void setItemInOffHand(ItemStack i) { setItem(40, i); }
    @Override public int getHeldItemSlot() { return held; }
    @Override public void setHeldItemSlot(int slot) { if (slot < 0 || slot > 8) throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive"); held = slot; }
}
