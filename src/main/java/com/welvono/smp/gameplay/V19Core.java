/*
 * Runs five player commands and the listeners behind them: a display-only season pass menu, paid
 * item upgrades, a two-player shared trade inventory, barrel graves created on death, and a
 * quick-start message. Graves are kept in the graves map and mirrored to graves.yml; the
 * constructor loads them, and a repeating task removes expired ones and drops their contents. A
 * trade starts as a request in tradeReq and then becomes one 27-slot inventory registered under
 * both players in trades. Click, drag and close listeners guard that inventory until completeTrade
 * or returnTrade hands the items out, and menus are recognized only by their exact title strings.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Barrel;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class V19Core implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    private final ESNDataStore economy;
    private final Map<UUID, Grave> graves = new HashMap<>();
    /**
     * Keyed by the player who was asked to trade, with the requester as the value, so a request is
     * accepted when the asked player names the requester.
     */
    private final Map<UUID, UUID> tradeReq = new HashMap<>();
    /**
     * Both participants map to the same Trade object, so a lookup by either player finds the
     * shared inventory and confirmation flags.
     */
    private final Map<UUID, Trade> trades = new HashMap<>();
    private final NamespacedKey itemKey;
    private final File graveFile;
    private final YamlConfiguration graveDb;
    /**
     * May be null; the grave command falls back to it only when this class has no grave for the
     * player.
     */
    private final V18Core deaths;

    /**
     * graveDb must be loaded before loadGraves reads it, and the cleanup task starts after 20
     * ticks and then repeats every 20 ticks, roughly once per second.
     */
    public V19Core(JavaPlugin plugin, ESNDataStore economy, V18Core deaths) {
        this.plugin = plugin; this.economy = economy; this.deaths = deaths; itemKey = new NamespacedKey(plugin, "secure_item");
        graveFile = new File(plugin.getDataFolder(), "graves.yml"); graveDb = YamlConfiguration.loadConfiguration(graveFile);
        loadGraves(); Bukkit.getScheduler().runTaskTimer(plugin, this::cleanupGraves, 20L, 20L);
    }

    /**
     * Non-players are rejected, and every path returns true, including command names that match no
     * case.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player x)) { sender.sendMessage("Players only."); return true; }
        switch (command.getName()) {
            case "pass" -> pass(x);
            case "upgrade" -> upgrade(x);
            case "tradegui" -> trade(x, args);
            // A player with a grave held here sees it directly, as does everyone when deaths is
            // null; otherwise the unchanged command is passed on to deaths.
            case "grave" -> { if (graves.containsKey(x.getUniqueId()) || deaths == null) grave(x); else deaths.onCommand(sender, command, label, args); }
            case "tutorial" -> tutorial(x);
        }
        return true;
    }

    /**
     * Fills the middle row, slots 9 to 17, with nine tiers whose material cycles by n % 3, so tier
     * 4 (n = 3) is a tripwire hook and tier 5 is a diamond; the click listener cancels every click
     * in this view.
     */
    private void pass(Player x) {
        Inventory inv = Bukkit.createInventory(null, 27, "ESN Season Pass");
        for (int n = 0; n < 9; n++) {
            ItemStack it = new ItemStack(n % 3 == 0 ? Material.TRIPWIRE_HOOK : n % 3 == 1 ? Material.DIAMOND : Material.GOLD_INGOT);
            ItemMeta m = it.getItemMeta(); m.setDisplayName(ChatColor.GOLD + "Tier " + (n + 1));
            m.setLore(List.of(ChatColor.GRAY + "Season reward track", ChatColor.YELLOW + "Complete quests to progress")); it.setItemMeta(m); inv.setItem(9 + n, it);
        } x.openInventory(inv);
    }

    /**
     * The level lives in the item's persistent data under "upgrade_level", defaults to 0 and stops
     * at 5; the price is (level + 1) * 1000, so a +2 item costs 3000 coins to reach +3.
     */
    private void upgrade(Player x) {
        ItemStack it = x.getInventory().getItemInMainHand();
        if (it.getType().isAir()) { x.sendMessage(ChatColor.RED + "Hold an ESN item to upgrade."); return; }
        ItemMeta m = it.getItemMeta();
        if (m == null || !m.hasDisplayName()) { x.sendMessage(ChatColor.RED + "That is not an upgradeable ESN item."); return; }
        int lv = m.getPersistentDataContainer().getOrDefault(new NamespacedKey(plugin, "upgrade_level"), PersistentDataType.INTEGER, 0);
        if (lv >= 5) { x.sendMessage(ChatColor.GOLD + "This item is already max level."); return; }
        long cost = (lv + 1) * 1000L;
        // The coins are withdrawn before the item is changed, so a refused or failing withdrawal
        // leaves the item untouched.
        try { if (!economy.withdraw(x, cost)) { x.sendMessage(ChatColor.RED + "You need " + cost + " ESN Coins."); return; } }
        catch (Exception ex) { x.sendMessage(ChatColor.RED + "Economy unavailable."); return; }
        m.getPersistentDataContainer().set(new NamespacedKey(plugin, "upgrade_level"), PersistentDataType.INTEGER, lv + 1);
        // Any earlier "Upgrade:" line is removed after stripping colors, so the lore keeps exactly
        // one upgrade line.
        List<String> lore = m.hasLore() ? new ArrayList<>(m.getLore()) : new ArrayList<>(); lore.removeIf(z -> ChatColor.stripColor(z).startsWith("Upgrade:"));
        lore.add(ChatColor.LIGHT_PURPLE + "Upgrade: +" + (lv + 1)); m.setLore(lore); it.setItemMeta(m); x.sendMessage(ChatColor.GREEN + "Item upgraded to +" + (lv + 1) + "!");
    }

    /**
     * Works as a two-step handshake: if A runs /tradegui B, the request is stored under B, and
     * when B then runs /tradegui A the shared inventory opens for both.
     */
    private void trade(Player x, String[] args) {
        if (args.length < 1) { x.sendMessage(ChatColor.RED + "/tradegui <player>"); return; }
        Player y = PlayerResolver.online(args[0]);
        if (y == null || y == x) { x.sendMessage(ChatColor.RED + "Player not found."); return; }
        // The world check comes first because Bukkit's distanceSquared refuses locations in
        // different worlds; 100 is 10 blocks squared.
        if (x.getWorld() != y.getWorld() || x.getLocation().distanceSquared(y.getLocation()) > 100) { x.sendMessage(ChatColor.RED + "You must be within 10 blocks."); return; }
        if (Objects.equals(tradeReq.get(x.getUniqueId()), y.getUniqueId())) {
            Inventory inv = Bukkit.createInventory(null, 27, "ESN Secure Trade");
            inv.setItem(4, button(Material.RED_CONCRETE, ChatColor.RED + "Both players must confirm"));
            inv.setItem(22, button(Material.RED_CONCRETE, ChatColor.RED + "Click to confirm trade"));
            // The accepting player becomes playerA and owns the left columns, while the original
            // requester becomes playerB; slot 4 shows the status and slot 22 is the confirm
            // button.
            Trade t = new Trade(x.getUniqueId(), y.getUniqueId(), inv); trades.put(x.getUniqueId(), t); trades.put(y.getUniqueId(), t);
            x.openInventory(inv); y.openInventory(inv); tradeReq.remove(x.getUniqueId()); tradeReq.remove(y.getUniqueId());
        } else { tradeReq.put(y.getUniqueId(), x.getUniqueId()); x.sendMessage(ChatColor.GREEN + "Trade request sent."); y.sendMessage(ChatColor.GOLD + x.getName() + " wants to trade. Use /tradegui " + x.getName()); }
    }
    /**
     * Entries whose world is not loaded are skipped and kept in the file, expired entries or
     * entries whose block is no longer a barrel are deleted, and keys that fail to parse are
     * ignored; the save at the end writes out the deletions.
     */
    private void loadGraves() {
        for (String id : graveDb.getKeys(false)) {
            try {
                UUID u = UUID.fromString(id); World w = Bukkit.getWorld(graveDb.getString(id + ".world", "")); if (w == null) continue;
                Location l = new Location(w, graveDb.getInt(id + ".x"), graveDb.getInt(id + ".y"), graveDb.getInt(id + ".z"));
                long exp = graveDb.getLong(id + ".expires"); if (exp > System.currentTimeMillis() && l.getBlock().getType() == Material.BARREL) graves.put(u, new Grave(l, exp));
                else graveDb.set(id, null);
            } catch (Exception ignored) { }
        }
        saveGraves();
    }
    /**
     * Stores block coordinates as integers under the player's UUID and saves the file at once.
     */
    private void persistGrave(UUID u, Grave g) { String b = u.toString(); graveDb.set(b + ".world", g.loc.getWorld().getName()); graveDb.set(b + ".x", g.loc.getBlockX()); graveDb.set(b + ".y", g.loc.getBlockY()); graveDb.set(b + ".z", g.loc.getBlockZ()); graveDb.set(b + ".expires", g.expires); saveGraves(); }
    /**
     * Integer division gives whole seconds left, clamped to 0 when the grave has expired but the
     * cleanup task has not run yet.
     */
    private void grave(Player x) { Grave g = graves.get(x.getUniqueId()); if (g == null) { x.sendMessage(ChatColor.RED + "You have no active grave."); return; } long sec = Math.max(0, (g.expires - System.currentTimeMillis()) / 1000); x.sendMessage(ChatColor.YELLOW + "Grave: " + g.loc.getBlockX() + " " + g.loc.getBlockY() + " " + g.loc.getBlockZ() + ChatColor.GRAY + " | disappears in " + sec + "s"); }
    private void tutorial(Player x) { x.sendMessage(ChatColor.GOLD + "ESN SMP QUICK START"); x.sendMessage(ChatColor.YELLOW + "/menu " + ChatColor.GRAY + "main hub | " + ChatColor.YELLOW + "/quests " + ChatColor.GRAY + "progress | " + ChatColor.YELLOW + "/pass " + ChatColor.GRAY + "season pass"); x.sendMessage(ChatColor.YELLOW + "/claim " + ChatColor.GRAY + "protect land | " + ChatColor.YELLOW + "/team " + ChatColor.GRAY + "teams | " + ChatColor.YELLOW + "/ah " + ChatColor.GRAY + "auction house | " + ChatColor.YELLOW + "/crates " + ChatColor.GRAY + "rewards"); }

    /**
     * Nothing happens when there are no drops, so an existing grave survives an empty death;
     * otherwise the old grave's contents are dropped on the ground first, keeping one grave per
     * player.
     */
    @EventHandler public void death(PlayerDeathEvent e) {
        Player x = e.getEntity(); if (e.getDrops().isEmpty()) return; Grave old = graves.remove(x.getUniqueId());
        if (old != null && old.loc.getBlock().getState() instanceof Barrel ob) { for (ItemStack it : ob.getInventory().getContents()) if (it != null) old.loc.getWorld().dropItemNaturally(old.loc, it); ob.getInventory().clear(); old.loc.getBlock().setType(Material.AIR); }
        Location l = x.getLocation().getBlock().getLocation();
        // Climbs at most six blocks from the death spot until it finds a passable block.
        for (int up = 0; up < 6 && !l.getBlock().isPassable(); up++) l.add(0, 1, 0);
        Block b = l.getBlock(); if (!b.getType().isAir() && !b.isPassable()) { x.sendMessage(ChatColor.RED + "A grave could not be placed safely; your normal death drops were preserved."); return; }
        b.setType(Material.BARREL);
        if (b.getState() instanceof Barrel box) {
            java.util.Map<Integer, ItemStack> overflow = new java.util.HashMap<>();
            // addItem returns the stacks that did not fit; clones are added so the death drops
            // stay intact until the barrel is known to hold everything.
            for (ItemStack it : new ArrayList<>(e.getDrops())) overflow.putAll(box.getInventory().addItem(it.clone()));
            // If anything overflowed, the barrel is emptied and removed and the drops are left for
            // the normal death drop.
            if (!overflow.isEmpty()) { box.getInventory().clear(); b.setType(Material.AIR); x.sendMessage(ChatColor.RED + "Your inventory was too large for a grave; normal death drops were preserved."); return; }
            // Clearing the drops leaves the items only in the barrel; the expiry is now plus 30 *
            // 60 * 1000 = 1,800,000 ms.
            box.update(); e.getDrops().clear(); long exp = System.currentTimeMillis() + 30L * 60L * 1000L; Grave g = new Grave(l.clone(), exp); graves.put(x.getUniqueId(), g); persistGrave(x.getUniqueId(), g);
            x.sendMessage(ChatColor.GOLD + "Your protected grave was created for 30 minutes. Use /grave.");
        } else b.setType(Material.AIR);
    }
    /**
     * Only the first grave at the clicked block is checked; its owner may interact, and anyone
     * else has the event cancelled.
     */
    @EventHandler public void interact(PlayerInteractEvent e) { Block b = e.getClickedBlock(); if (b == null) return; for (var z : graves.entrySet()) if (z.getValue().loc.getBlock().equals(b)) { if (!z.getKey().equals(e.getPlayer().getUniqueId())) { e.setCancelled(true); e.getPlayer().sendMessage(ChatColor.RED + "That grave belongs to another player."); } return; } }
    /**
     * The owner breaking their own barrel removes the grave from memory and from the file, while
     * anyone else's break is cancelled.
     */
    @EventHandler public void breakBlock(BlockBreakEvent e) { for (var z : graves.entrySet()) if (z.getValue().loc.getBlock().equals(e.getBlock())) { if (!z.getKey().equals(e.getPlayer().getUniqueId())) { e.setCancelled(true); return; } graves.remove(z.getKey()); graveDb.set(z.getKey().toString(), null); saveGraves(); return; } }
    private void saveGraves() { try { graveDb.save(graveFile); } catch (Exception ex) { plugin.getLogger().severe("Grave save failed: " + ex.getMessage()); } }
    /**
     * The explicit iterator allows removing expired entries while looping; each expired barrel's
     * contents are dropped at its location, the block becomes air and the file is saved for each
     * removal.
     */
    private void cleanupGraves() { long now = System.currentTimeMillis(); for (var it = graves.entrySet().iterator(); it.hasNext();) { var z = it.next(); if (z.getValue().expires <= now) { Block b = z.getValue().loc.getBlock(); if (b.getState() instanceof Barrel box) { for (ItemStack drop : box.getInventory().getContents()) if (drop != null) b.getWorld().dropItemNaturally(b.getLocation(), drop); box.getInventory().clear(); } b.setType(Material.AIR); graveDb.set(z.getKey().toString(), null); it.remove(); saveGraves(); } } }

    /**
     * Raw slots 0 to 26 are the trade inventory and higher ones are the clicker's own inventory;
     * slot % 9 is the column, so slot 13 is column 4 and is refused to both players, like the
     * buttons.
     */
    @EventHandler public void click(InventoryClickEvent e) {
        if (e.getView().getTitle().equals("ESN Season Pass")) { e.setCancelled(true); return; }
        if (!e.getView().getTitle().equals("ESN Secure Trade")) return; if (!(e.getWhoClicked() instanceof Player x)) return; Trade trade = trades.get(x.getUniqueId()); if (trade == null) { e.setCancelled(true); return; }
        // Slot 22 toggles only the clicker's flag and redraws the status in slot 4, and the trade
        // completes as soon as both flags are set.
        int slot = e.getRawSlot(); if (slot == 22) { e.setCancelled(true); if (trade.playerA.equals(x.getUniqueId())) trade.confirmA = !trade.confirmA; else trade.confirmB = !trade.confirmB; trade.inv.setItem(4, button(trade.confirmA && trade.confirmB ? Material.LIME_CONCRETE : Material.YELLOW_CONCRETE, trade.confirmA && trade.confirmB ? ChatColor.GREEN + "TRADE CONFIRMED" : ChatColor.YELLOW + "Waiting: " + (trade.confirmA ? "A✓ " : "A… ") + (trade.confirmB ? "B✓" : "B…"))); if (trade.confirmA && trade.confirmB) completeTrade(trade); return; }
        // Player A owns the four left columns, player B the four right columns; the middle column holds the buttons.
        if (slot >= 0 && slot < 27) { boolean left = trade.playerA.equals(x.getUniqueId()); boolean allowed = left ? slot % 9 < 4 : slot % 9 > 4; if (!allowed || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) e.setCancelled(true); else resetConfirmations(trade); return; }
        // Shift-clicks and collect-to-cursor from the player's own inventory are cancelled because
        // they could move items into, or pull items out of, slots the player does not own.
        if (e.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY || e.getAction() == InventoryAction.COLLECT_TO_CURSOR) e.setCancelled(true);
    }
    /**
     * One dragged slot outside the player's own columns cancels the whole drag, while slots in the
     * player's own inventory are ignored; a permitted drag clears both confirmations.
     */
    @EventHandler public void drag(InventoryDragEvent e) {
        if (!e.getView().getTitle().equals("ESN Secure Trade")) return; if (!(e.getWhoClicked() instanceof Player x)) return; Trade trade = trades.get(x.getUniqueId()); if (trade == null) { e.setCancelled(true); return; }
        boolean left = trade.playerA.equals(x.getUniqueId()); boolean touches = false;
        for (int slot : e.getRawSlots()) { if (slot < 0 || slot >= 27) continue; if (left ? slot % 9 < 4 : slot % 9 > 4) touches = true; else { e.setCancelled(true); return; } }
        if (touches) resetConfirmations(trade);
    }
    /**
     * Any change to an offer after confirming clears both flags, so the players must confirm
     * again; nothing is redrawn when neither had confirmed.
     */
    private void resetConfirmations(Trade trade) {
        if (!trade.confirmA && !trade.confirmB) return;
        trade.confirmA = false; trade.confirmB = false;
        trade.inv.setItem(4, button(Material.YELLOW_CONCRETE, ChatColor.YELLOW + "Waiting: A… B…"));
    }
    /**
     * Either player closing the view ends the trade for both and returns the items; after
     * completeTrade the map entries are already gone, so this finds no trade and returns nothing.
     */
    @EventHandler public void close(InventoryCloseEvent e) { if (!e.getView().getTitle().equals("ESN Secure Trade")) return; Trade trade = trades.remove(e.getPlayer().getUniqueId()); if (trade != null) { trades.remove(trade.playerA); trades.remove(trade.playerB); returnTrade(trade); } }
    private ItemStack button(Material mat, String name) { ItemStack i = new ItemStack(mat); ItemMeta m = i.getItemMeta(); m.setDisplayName(name); i.setItemMeta(m); return i; }
    /**
     * The finishing flag stops a second run for the same trade, and if either player is offline
     * the items go back to their owners instead.
     */
    private void completeTrade(Trade trade) {
        if (trade.finishing) return;
        trade.finishing = true;
        Player playerA = Bukkit.getPlayer(trade.playerA);
        Player playerB = Bukkit.getPlayer(trade.playerB);
        if (playerA == null || playerB == null) {
            returnTrade(trade);
            return;
        }

        // Columns 0 to 3 are playerA's offer and columns 5 to 8 are playerB's; the slots are
        // cleared before delivery, and anything that does not fit is dropped at the receiver's
        // feet.
        List<ItemStack> ai = new ArrayList<>();
        List<ItemStack> bi = new ArrayList<>();
        for (int s = 0; s < 27; s++) {
            ItemStack it = trade.inv.getItem(s);
            if (it == null || s == 4 || s == 22) continue;
            if (s % 9 < 4) ai.add(it.clone()); else if (s % 9 > 4) bi.add(it.clone());
        }
        for (int s = 0; s < 27; s++) if (s != 4 && s != 22) trade.inv.setItem(s, null);
        for (ItemStack it : ai) playerB.getInventory().addItem(it).values().forEach(z -> playerB.getWorld().dropItemNaturally(playerB.getLocation(), z));
        for (ItemStack it : bi) playerA.getInventory().addItem(it).values().forEach(z -> playerA.getWorld().dropItemNaturally(playerA.getLocation(), z));
        // The trade is removed from the map before the inventories close, so the close listener
        // does not return the items a second time.
        trades.remove(trade.playerA); trades.remove(trade.playerB); playerA.closeInventory(); playerB.closeInventory();
        playerA.sendMessage(ChatColor.GREEN + "Secure trade completed."); playerB.sendMessage(ChatColor.GREEN + "Secure trade completed.");
    }
    /**
     * Gives each item in the left columns to playerA and each item in the right columns to
     * playerB, dropping overflow at their feet; removing the map entries is left to the caller.
     */
    private void returnTrade(Trade trade) {
        Player playerA = Bukkit.getPlayer(trade.playerA);
        Player playerB = Bukkit.getPlayer(trade.playerB);
        for (int s = 0; s < 27; s++) { ItemStack it = trade.inv.getItem(s); if (it == null || s == 4 || s == 22) continue; Player to = s % 9 < 4 ? playerA : playerB; if (to != null) to.getInventory().addItem(it).values().forEach(z -> to.getWorld().dropItemNaturally(to.getLocation(), z)); trade.inv.setItem(s, null); }
    }
    /**
     * Writes the id under the "secure_item" key into the stack's persistent data and returns the
     * same stack.
     */
    public ItemStack secure(ItemStack it, String id) { ItemMeta m = it.getItemMeta(); m.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id); it.setItemMeta(m); return it; }
    record Grave(Location loc, long expires) { }
    /**
     * The confirm flags follow the player sides A and B, and finishing is set once completion
     * starts.
     */
    static final class Trade { final UUID playerA, playerB; final Inventory inv; boolean confirmA, confirmB; boolean finishing; Trade(UUID a, UUID b, Inventory i) { playerA = a; playerB = b; this.inv = i; } }
}
