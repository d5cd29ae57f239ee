// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** A fixed number of slots; getItem hands out the stored stack itself, as the host's mirrors do. */
class StandInInventory implements Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    StandInInventory(InventoryHolder holder, int size, String title) {
        // A size of 0 gets through here and through createInventory's multiple-of-nine test,
        // unlike Paper, which rejects any custom size under 9.
        if (size < 0 || size > 54) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        this.holder = holder; this.slots = new ItemStack[size]; this.title = title;
    }

    static boolean empty(ItemStack i) { return i == null || i.getType().isAir() || i.getAmount() <= 0; }

    /** Slots addItem may fill, in order. */
    protected int storage() { return slots.length; }

    @Override public int getSize() { return slots.length; }
    @Override public ItemStack getItem(int i) { return empty(slots[i]) ? null : slots[i]; }
    @Override public void setItem(int i, ItemStack item) { slots[i] = empty(item) ? null : item; }
    @Override public ItemStack[] getContents() { ItemStack[] c = new ItemStack[slots.length]; for (int i = 0; i < c.length; i++) c[i] = getItem(i); return c; }
    @Override public void setContents(ItemStack[] items) { for (int i = 0; i < slots.length; i++) setItem(i, i < items.length ? items[i] : null); }
    @Override public ItemStack[] getStorageContents() { return Arrays.copyOf(getContents(), storage()); }

    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack add = items[n];
            if (empty(add)) continue;
            int amount = add.getAmount(), max = add.getMaxStackSize();
            for (int i = 0; i < storage() && amount > 0; i++) {
                ItemStack s = getItem(i);
                if (s != null && s.isSimilar(add) && s.getAmount() < max) { int t = Math.min(amount, max - s.getAmount()); s.setAmount(s.getAmount() + t); amount -= t; }
            }
            for (int i = 0; i < storage() && amount > 0; i++) {
                if (getItem(i) != null) continue;
                ItemStack s = add.clone(); int t = Math.min(amount, max); s.setAmount(t); slots[i] = s; amount -= t;
            }
            if (amount > 0) { ItemStack rest = add.clone(); rest.setAmount(amount); left.put(n, rest); }
        }
        return left;
    }

    @Override public HashMap<Integer, ItemStack> removeItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack rem = items[n];
            int amount = rem.getAmount();
            for (int i = 0; i < slots.length && amount > 0; i++) {
                ItemStack s = getItem(i);
                if (s == null || !s.isSimilar(rem)) continue;
                int t = Math.min(amount, s.getAmount()); s.setAmount(s.getAmount() - t); amount -= t;
                if (s.getAmount() <= 0) slots[i] = null;
            }
            if (amount > 0) { ItemStack rest = rem.clone(); rest.setAmount(amount); left.put(n, rest); }
        }
        return left;
    }

    @Override public boolean contains(Material m) { return first(m) >= 0; }

    @Override public boolean containsAtLeast(ItemStack item, int amount) {
        int n = 0; for (ItemStack s : getContents()) if (s != null && s.isSimilar(item)) n += s.getAmount();
        return n >= amount;
    }

    @Override public int first(Material m) { for (int i = 0; i < slots.length; i++) if (getItem(i) != null && slots[i].getType() == m) return i; return -1; }
    @Override public int firstEmpty() { for (int i = 0; i < storage(); i++) if (getItem(i) == null) return i; return -1; }
    @Override public boolean isEmpty() { for (int i = 0; i < slots.length; i++) if (getItem(i) != null) return false; return true; }
    @Override public void remove(Material m) { for (int i = 0; i < slots.length; i++) if (getItem(i) != null && slots[i].getType() == m) slots[i] = null; }
    @Override public void remove(ItemStack item) { for (int i = 0; i < slots.length; i++) if (item.equals(getItem(i))) slots[i] = null; }
    @Override public void clear(int i) { slots[i] = null; }
    @Override public void clear() { Arrays.fill(slots, null); }
    @Override public List<HumanEntity> getViewers() { return new ArrayList<>(viewers); }
    @Override public InventoryHolder getHolder() { return holder; }
    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
