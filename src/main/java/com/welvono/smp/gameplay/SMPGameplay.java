/*
 * Runs two chest menus that are recognised by title. The shop withdraws the price from
 * ESNDataStore before handing over a newly built item. The crate menu pages through a list built
 * once in the constructor. Each viewer's page lives in a map that openCrates writes and the close
 * handler clears, and click uses it to turn a raw slot into a crate index. Opening a crate removes
 * one matching key and draws uniformly from that crate's pool.
 */
package com.welvono.smp.gameplay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

import com.welvono.smp.data.ESNDataStore;

// The server shop (keys and boss materials for ESN Coins) and the crates menu: one entry per
// crate whose keys the project makes. A crate takes one of its keys and gives one random item of
// its pool.
public final class SMPGameplay implements Listener, CommandExecutor {
    private static final String SHOP = ChatColor.DARK_GREEN + "ESN Server Shop";
    /**
     * Ends in a space because the page counter is appended, as in "ESN Crates 2/3"; the handlers
     * match it with startsWith.
     */
    private static final String CRATES = ChatColor.DARK_PURPLE + "ESN Crates ";
    /**
     * Crates per page fill slots 0–44 of the 54-slot menu, leaving the bottom row for the arrows
     * at 45 and 53.
     */
    private static final int PAGE = 45;
    private record Offer(int slot, Supplier<ItemStack> item, long price) {}
    private record Crate(String name, Supplier<ItemStack> key, Predicate<ItemStack> isKey, Supplier<ItemStack[]> pool) {}
    private static final List<Offer> OFFERS = List.of(new Offer(10, LootDrops::key, 1500), new Offer(11, LootDrops::abyssKey, 5000), new Offer(12, LootDrops::dragonKey, 15000),
        new Offer(13, CustomItems::voidShard, 2500), new Offer(14, CustomItems::titanFragment, 2500), new Offer(15, CustomItems::celestialCrystal, 5000), new Offer(16, CustomItems::cosmicCore, 10000));
    private final JavaPlugin plugin; private final ESNDataStore eco; private final List<Crate> crates = new ArrayList<>(); private final Map<UUID, Integer> page = new HashMap<>();

    public SMPGameplay(JavaPlugin plugin, ESNDataStore eco) {
        this.plugin = plugin; this.eco = eco;
        // List order is menu order: the four fixed crates, then each tier of MythicCrates,
        // ExtendedCrates (low, then high) and MegaCrates.
        crates.add(new Crate("ESN Crate", LootDrops::key, i -> LootDrops.isKey(i, "esn_key"), CustomItems::pool));
        crates.add(new Crate("Abyss Crate", LootDrops::abyssKey, i -> LootDrops.isKey(i, "abyss_key"), CustomItems::pool));
        crates.add(new Crate("Dragon Crate", LootDrops::dragonKey, i -> LootDrops.isKey(i, "dragon_key"), CustomItems::pool));
        crates.add(new Crate("Eternal Crate", EternalGear::key, EternalGear::isKey, EternalGear::pool));
        // x copies the loop counter because the lambdas need an effectively final value.
        for (int t = 0; t < MythicCrates.TIERS.length; t++) { int x = t; crates.add(new Crate(MythicCrates.TIERS[t] + " Crate", () -> MythicCrates.crateKey(x), i -> MythicCrates.isKey(i, x), () -> MythicCrates.pool(x))); }
        for (int t = 0; t < ExtendedCrates.LOW.length; t++) { int x = t; crates.add(new Crate(ExtendedCrates.LOW[t] + " Crate", () -> ExtendedCrates.key(false, x), i -> ExtendedCrates.isKey(i, false, x), () -> ExtendedCrates.pool(false, x))); }
        for (int t = 0; t < ExtendedCrates.HIGH.length; t++) { int x = t; crates.add(new Crate(ExtendedCrates.HIGH[t] + " Crate", () -> ExtendedCrates.key(true, x), i -> ExtendedCrates.isKey(i, true, x), () -> ExtendedCrates.pool(true, x))); }
        for (int t = 0; t < MegaCrates.COUNT; t++) { int x = t; crates.add(new Crate(MegaCrates.name(t) + " Crate", () -> MegaCrates.key(x), i -> MegaCrates.isKey(i, x), () -> MegaCrates.pool(x))); }
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player p)) { sender.sendMessage(ChatColor.RED + "Players only."); return true; }
        // start gives this executor only shop and crates, so any other name here is crates.
        if (command.getName().equalsIgnoreCase("shop")) openShop(p); else openCrates(p);
        return true;
    }

    private static ItemStack icon(ItemStack base, String name, String... lore) { ItemStack i = base.clone(); i.setAmount(1); ItemMeta m = i.getItemMeta(); m.setDisplayName(name); m.setLore(List.of(lore)); i.setItemMeta(m); return i; }

    public void openShop(Player p) {
        Inventory v = Bukkit.createInventory(null, 27, SHOP);
        for (Offer o : OFFERS) { ItemStack i = o.item().get(); v.setItem(o.slot(), icon(i, i.getItemMeta().getDisplayName(), ChatColor.YELLOW + "Price: " + String.format("%,d", o.price()) + " ESN Coins", ChatColor.GRAY + "Click to buy one.")); }
        v.setItem(22, icon(new ItemStack(org.bukkit.Material.GOLD_INGOT), ChatColor.GOLD + "Balance: " + String.format("%,d", eco.getBalance(p)) + " ESN Coins"));
        p.openInventory(v);
    }

    public void openCrates(Player p) { openCrates(p, 0); }

    /**
     * This is ceiling division: 60 crates give (60 + 44) / 45 = 2 pages.
     */
    private int pages() { return (crates.size() + PAGE - 1) / PAGE; }

    private void openCrates(Player p, int n) {
        Inventory v = Bukkit.createInventory(null, 54, CRATES + (n + 1) + "/" + pages());
        // Slot s on page n shows crate n*45+s. The loop stops at the end of the list, so the last
        // page may be partly empty.
        for (int s = 0; s < PAGE && n * PAGE + s < crates.size(); s++) { Crate c = crates.get(n * PAGE + s); v.setItem(s, icon(c.key().get(), ChatColor.LIGHT_PURPLE + c.name(), ChatColor.GRAY + "Click with a " + c.name() + " Key", ChatColor.GRAY + "in your inventory to open it.")); }
        if (n > 0) v.setItem(45, icon(new ItemStack(org.bukkit.Material.ARROW), ChatColor.YELLOW + "Previous Page"));
        if (n + 1 < pages()) v.setItem(53, icon(new ItemStack(org.bukkit.Material.ARROW), ChatColor.YELLOW + "Next Page"));
        p.openInventory(v);
        // Written after openInventory because opening a new menu over an old crate page fires the
        // close event, whose handler removes this entry.
        page.put(p.getUniqueId(), n);
    }

    @EventHandler public void click(InventoryClickEvent e) {
        String t = e.getView().getTitle();
        boolean shop = t.equals(SHOP), crate = t.startsWith(CRATES);
        if (!shop && !crate || !(e.getWhoClicked() instanceof Player p)) return;
        // Cancelled before dispatch, so no icon can be taken from either menu, and clicks in the
        // player's own inventory below are blocked as well.
        e.setCancelled(true);
        // Raw slots number the top menu first, so the player's inventory starts at 27 or 54 and
        // matches no offer or crate.
        int slot = e.getRawSlot();
        if (shop) { for (Offer o : OFFERS) if (o.slot() == slot) buy(p, o); return; }
        int n = page.getOrDefault(p.getUniqueId(), 0);
        // For example, on page 1, raw slot 3 opens crate 1*45+3 = 48 when the list is that long.
        if (slot == 45 && n > 0) openCrates(p, n - 1);
        else if (slot == 53 && n + 1 < pages()) openCrates(p, n + 1);
        else if (slot >= 0 && slot < PAGE && n * PAGE + slot < crates.size()) open(p, crates.get(n * PAGE + slot));
    }

    @EventHandler public void drag(InventoryDragEvent e) { String t = e.getView().getTitle(); if (t.equals(SHOP) || t.startsWith(CRATES)) e.setCancelled(true); }

    @EventHandler public void close(InventoryCloseEvent e) { if (e.getView().getTitle().startsWith(CRATES)) page.remove(e.getPlayer().getUniqueId()); }

    /**
     * Coins are taken before the item is built; a false withdraw or a data store exception stops
     * the sale with nothing given.
     */
    private void buy(Player p, Offer o) {
        try { if (!eco.withdraw(p, o.price())) { p.sendMessage(ChatColor.RED + "You need " + String.format("%,d", o.price()) + " ESN Coins."); return; } }
        catch (Exception ex) { p.sendMessage(ChatColor.RED + "Economy unavailable."); plugin.getLogger().warning("Shop: " + ex.getMessage()); return; }
        ItemStack item = o.item().get();
        // addItem returns what did not fit, which is dropped at the player's feet rather than
        // lost.
        p.getInventory().addItem(item).values().forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i));
        p.sendMessage(ChatColor.GREEN + "Bought " + item.getItemMeta().getDisplayName() + ChatColor.GREEN + " for " + String.format("%,d", o.price()) + " ESN Coins.");
    }

    private void open(Player p, Crate c) {
        // Checks every slot in index order and uses only the first stack that passes isKey.
        for (int s = 0; s < p.getInventory().getSize(); s++) {
            ItemStack k = p.getInventory().getItem(s);
            if (!c.isKey().test(k)) continue;
            // Exactly one key is spent: a stack of 3 becomes 2, and a single key empties the slot.
            if (k.getAmount() > 1) k.setAmount(k.getAmount() - 1); else p.getInventory().setItem(s, null);
            ItemStack[] pool = c.pool().get();
            // This is a uniform draw: with the seven-item CustomItems pool, each entry has a
            // 1-in-7 chance.
            ItemStack won = pool[ThreadLocalRandom.current().nextInt(pool.length)];
            p.getInventory().addItem(won).values().forEach(i -> p.getWorld().dropItemNaturally(p.getLocation(), i));
            p.sendMessage(ChatColor.GREEN + "You opened the " + c.name() + " and won " + (won.getItemMeta().hasDisplayName() ? won.getItemMeta().getDisplayName() : won.getType().name()) + ChatColor.GREEN + "!");
            return;
        }
        // Reached only when no slot held a matching key, so nothing is taken.
        p.sendMessage(ChatColor.RED + "You need a " + c.name() + " Key to open this crate.");
    }
}
