/*
 * Builds chest-inventory menus for staff: an admin control center and a rank-aware moderation
 * menu, each listing online players as heads that open a per-player action screen. The command
 * handler chooses which root menu opens. One click listener tells the four menus apart by title,
 * cancels the click, checks permissions again and maps raw slot numbers to actions. The player
 * each staff member is working on is kept in the selected map: it is written when a per-player
 * screen opens and read on later clicks, and quit events clear it. Many actions run other commands
 * as the staff member instead of acting directly.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Menu titles built in the open methods are matched again, character for character, in click; a
 * title changed in only one place leaves that menu's clicks unhandled and its items movable.
 */
public final class AdminControlCenter implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    private final SMPGameplay gameplay;
    private final ESNDataStore data;
    // Staff member UUID -> UUID of the player they are currently managing
    private final Map<UUID, UUID> selected = new HashMap<>();

    /**
     * The plugin is used only for its logger, gameplay only to open the shop and crate menus, and
     * data for balance reads, deposits and withdrawals.
     */
    public AdminControlCenter(JavaPlugin plugin, SMPGameplay gameplay, ESNDataStore data) { this.plugin = plugin; this.gameplay = gameplay; this.data = data; }

    /**
     * Non-players are refused. The mod menu opens when the command name is modmenu or the alias
     * typed is mod, gated by isStaff; any other command routed here needs esnsmp.admin and opens
     * the admin center. For example, a holder of esnsmp.staff.moderator without esnsmp.admin gets
     * the mod menu from /mod but No permission from the admin command. True is always returned, so
     * Bukkit never prints a usage message.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) { sender.sendMessage("Players only."); return true; }
        if (command.getName().equalsIgnoreCase("modmenu") || label.equalsIgnoreCase("mod")) { if (!isStaff(player)) { player.sendMessage(ChatColor.RED + "No permission."); return true; } openMod(player); return true; }
        if (!player.hasPermission("esnsmp.admin")) { player.sendMessage(ChatColor.RED + "No permission."); return true; }
        open(player); return true;
    }

    /**
     * Passes if any one of six nodes is held. rank recognises more nodes than this, so a player
     * holding only esnsmp.staff.helper fails here and is kept out of the mod menu and its clicks.
     */
    private boolean isStaff(Player p) { return p.hasPermission("esnsmp.owner") || p.hasPermission("esnsmp.staff.admin") || p.hasPermission("esnsmp.staff.seniormod") || p.hasPermission("esnsmp.staff.moderator") || p.hasPermission("esnsmp.staff.trialmod") || p.hasPermission("esnsmp.staff"); }
    /**
     * Nodes are checked from highest to lowest and the first match wins, so a player with both the
     * owner and admin nodes is OWNER. STAFF is returned when nothing matches, including for
     * players who are not staff at all.
     */
    private String rank(Player p) { if (p.hasPermission("esnsmp.owner")) return "OWNER"; if (p.hasPermission("esnsmp.staff.coowner")) return "CO-OWNER"; if (p.hasPermission("esnsmp.staff.manager")) return "MANAGER"; if (p.hasPermission("esnsmp.staff.headadmin")) return "HEAD ADMIN"; if (p.hasPermission("esnsmp.staff.senioradmin")) return "SENIOR ADMIN"; if (p.hasPermission("esnsmp.staff.admin")) return "ADMIN"; if (p.hasPermission("esnsmp.staff.seniormod")) return "SENIOR MOD"; if (p.hasPermission("esnsmp.staff.moderator")) return "MODERATOR"; if (p.hasPermission("esnsmp.staff.trialmod")) return "TRIAL MOD"; if (p.hasPermission("esnsmp.staff.helper")) return "HELPER"; if (p.hasPermission("esnsmp.staff.trainee")) return "TRAINEE"; return "STAFF"; }
    /**
     * ban, invsee, ecsee and history are refused only to TRIAL MOD, so a HELPER or plain STAFF
     * rank passes them. rank passes only for OWNER, and any other action name falls back to
     * isStaff.
     */
    private boolean can(Player p, String action) { String r = rank(p); return switch (action) { case "ban", "invsee", "ecsee", "history" -> !r.equals("TRIAL MOD"); case "rank" -> r.equals("OWNER"); default -> isStaff(p); }; }
    /**
     * Lore comes straight from the varargs, so a call with no lore gives an empty lore list. The
     * item meta is assumed to be present for the material passed.
     */
    private ItemStack item(Material m, String name, String... lore) { ItemStack i = new ItemStack(m); ItemMeta meta = i.getItemMeta(); meta.setDisplayName(name); meta.setLore(Arrays.asList(lore)); i.setItemMeta(meta); return i; }
    /**
     * The skull's owning player is what the click handlers read back to find the target by UUID.
     * Max health falls back to 20 when the attribute is missing, and both values are rounded: 17.5
     * health of 20 shows as 18/20. The lore always says ONLINE because only online players are
     * passed in.
     */
    private ItemStack head(Player target) { ItemStack i = new ItemStack(Material.PLAYER_HEAD); SkullMeta m = (SkullMeta) i.getItemMeta(); m.setOwningPlayer(target); m.setDisplayName(ChatColor.YELLOW + target.getName()); double max = target.getAttribute(Attribute.MAX_HEALTH) == null ? 20 : target.getAttribute(Attribute.MAX_HEALTH).getValue(); m.setLore(List.of(ChatColor.GREEN+"ONLINE", ChatColor.GRAY+"Health: "+Math.round(target.getHealth())+"/"+Math.round(max), ChatColor.GRAY+"World: "+target.getWorld().getName(), ChatColor.GRAY+"Mode: "+target.getGameMode(), ChatColor.GRAY+"Click to manage player")); i.setItemMeta(m); return i; }

    /**
     * Slot numbers here must match the root switch in click: shortcuts sit in slots 10 to 17 and
     * close in 49.
     */
    private void open(Player p) {
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_RED+"ESN Admin Control Center");
        inv.setItem(10, item(Material.EMERALD, ChatColor.GREEN+"Server Shop", ChatColor.GRAY+"Open /shop."));
        inv.setItem(11, item(Material.ENDER_CHEST, ChatColor.LIGHT_PURPLE+"Loot Crates", ChatColor.GRAY+"Open /crates."));
        inv.setItem(12, item(Material.COMPASS, ChatColor.AQUA+"Diagnostics", ChatColor.GRAY+"Run /diagnostics."));
        inv.setItem(13, item(Material.NETHER_STAR, ChatColor.GOLD+"Spawn World Boss", ChatColor.GRAY+"Run /boss world."));
        inv.setItem(14, item(Material.BEACON, ChatColor.LIGHT_PURPLE+"Events", ChatColor.GRAY+"View the current ESN event."));
        inv.setItem(15, item(Material.CLOCK, ChatColor.YELLOW+"Event Calendar", ChatColor.GRAY+"Open /calendar."));
        inv.setItem(16, item(Material.PAPER, ChatColor.WHITE+"Staff Help", ChatColor.GRAY+"Open /staff."));
        inv.setItem(17, item(Material.NETHER_STAR, ChatColor.GOLD+"Staff & Studio", ChatColor.GRAY+"Open the new ESN Staff & Studio Control Center."));
        int s = 27;
        // Heads fill slots 27 to 44, at most 18 of them. Later players in the online list are not
        // shown, and the stop at 45 keeps them clear of the close button at 49.
        for (Player o : Bukkit.getOnlinePlayers()) { if (s >= 45) break; inv.setItem(s++, head(o)); }
        inv.setItem(49, item(Material.BARRIER, ChatColor.RED+"Close"));
        p.openInventory(inv);
    }

    /**
     * The title ends with the viewer's rank, which is why click matches it by prefix. Heads fill
     * slots 18 to 44, up to 27 players. The owner-only item in slot 8 is informational only, since
     * the mod-root click handler acts only on heads and slot 49.
     */
    private void openMod(Player p) {
        String r = rank(p);
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_RED+"ESN Mod • "+r);
        inv.setItem(4, item(Material.SHIELD, ChatColor.GOLD+"ESN "+r, ChatColor.GRAY+"Rank-aware moderation center.", ChatColor.GRAY+"Select an online player below."));
        if (p.hasPermission("esnsmp.owner")) inv.setItem(8, item(Material.NETHER_STAR, ChatColor.LIGHT_PURPLE+"Staff Ranks", ChatColor.GRAY+"Owner-only: click a player, then assign their rank."));
        int s = 18;
        for (Player o : Bukkit.getOnlinePlayers()) { if (s >= 45) break; inv.setItem(s++, head(o)); }
        inv.setItem(49, item(Material.BARRIER, ChatColor.RED+"Close"));
        p.openInventory(inv);
    }

    /**
     * The selection is stored before the screen opens, so later clicks can resolve the target.
     * Buttons the viewer's rank can't use are left out, and click checks can() again for them.
     * Owners also get rank buttons in slots 24 to 27. Slot 27 shows Remove Staff, or an Owner
     * Protected marker when the target holds the owner node.
     */
    private void modPlayer(Player p, Player t) {
        selected.put(p.getUniqueId(), t.getUniqueId());
        Inventory inv = Bukkit.createInventory(null, 36, ChatColor.DARK_RED+"Moderate • "+t.getName());
        inv.setItem(4, head(t));
        inv.setItem(10, item(Material.ICE, ChatColor.AQUA+"Freeze", ChatColor.GRAY+"Freeze this player."));
        inv.setItem(11, item(Material.BOOK, ChatColor.YELLOW+"Warn", ChatColor.GRAY+"Send a staff warning."));
        inv.setItem(12, item(Material.NAME_TAG, ChatColor.RED+"Mute", ChatColor.GRAY+"Mute until restart."));
        inv.setItem(13, item(Material.IRON_BOOTS, ChatColor.YELLOW+"Kick", ChatColor.GRAY+"Kick from server."));
        if (can(p, "ban")) inv.setItem(14, item(Material.BARRIER, ChatColor.DARK_RED+"Ban", ChatColor.GRAY+"Ban from server."));
        if (can(p, "invsee")) inv.setItem(15, item(Material.CHEST, ChatColor.GOLD+"Inventory", ChatColor.GRAY+"Open /invsee."));
        if (can(p, "ecsee")) inv.setItem(16, item(Material.ENDER_CHEST, ChatColor.DARK_PURPLE+"Ender Chest", ChatColor.GRAY+"Open /ecsee."));
        if (can(p, "history")) inv.setItem(22, item(Material.WRITABLE_BOOK, ChatColor.GOLD+"History", ChatColor.GRAY+"View moderation history."));
        inv.setItem(19, item(Material.IRON_BARS, ChatColor.DARK_RED+"Jail", ChatColor.GRAY+"Open prison cell selector for this player."));
        inv.setItem(20, item(Material.LIME_CONCRETE, ChatColor.GREEN+"Release from Jail", ChatColor.GRAY+"Release this player from prison."));
        inv.setItem(21, item(Material.PLAYER_HEAD, ChatColor.AQUA+"Player Profile", ChatColor.GRAY+"Inspect this player then use profile tools."));
        if (p.hasPermission("esnsmp.owner")) { inv.setItem(24, item(Material.COPPER_INGOT, ChatColor.YELLOW+"Set Helper", ChatColor.GRAY+"Limited moderation access.")); inv.setItem(25, item(Material.IRON_INGOT, ChatColor.AQUA+"Set Moderator", ChatColor.GRAY+"Standard moderation access.")); inv.setItem(26, item(Material.GOLD_INGOT, ChatColor.GOLD+"Set Senior Mod", ChatColor.GRAY+"Expanded moderation access.")); if (!t.hasPermission("esnsmp.owner")) inv.setItem(27, item(Material.BARRIER, ChatColor.RED+"Remove Staff", ChatColor.GRAY+"Remove ESN staff permissions.")); else inv.setItem(27, item(Material.BEDROCK, ChatColor.DARK_RED+"Owner Protected", ChatColor.GRAY+"OWNER staff access cannot be removed.")); }
        inv.setItem(31, item(Material.ARROW, ChatColor.YELLOW+"Back"));
        p.openInventory(inv);
    }

    /**
     * Any exception from the balance lookup is swallowed and 0 is shown, so Balance: 0 in the lore
     * can also mean the read failed. Every button is shown regardless of rank; the only gate on
     * this screen is esnsmp.admin in click. Several actions reopen this screen to refresh the head
     * and balance lore.
     */
    private void playerMenu(Player p, Player t) {
        selected.put(p.getUniqueId(), t.getUniqueId());
        long bal = 0; try { bal = data.getBalance(t); } catch (Exception ignored) {}
        Inventory inv = Bukkit.createInventory(null, 54, ChatColor.DARK_RED+"Manage • "+t.getName());
        inv.setItem(4, head(t));
        inv.setItem(10, item(Material.ICE, ChatColor.AQUA+"Freeze / Unfreeze", ChatColor.GRAY+"Toggle ESN freeze."));
        inv.setItem(11, item(Material.IRON_BOOTS, ChatColor.YELLOW+"Kick", ChatColor.GRAY+"Kick this player."));
        inv.setItem(12, item(Material.BARRIER, ChatColor.DARK_RED+"Ban", ChatColor.GRAY+"Permanently ban this player."));
        inv.setItem(13, item(Material.CHEST, ChatColor.GOLD+"Inventory", ChatColor.GRAY+"Open /invsee."));
        inv.setItem(14, item(Material.ENDER_CHEST, ChatColor.DARK_PURPLE+"Ender Chest", ChatColor.GRAY+"Open /ecsee."));
        inv.setItem(15, item(Material.ENDER_PEARL, ChatColor.AQUA+"Teleport To", ChatColor.GRAY+"Teleport to "+t.getName()+"."));
        inv.setItem(16, item(Material.LEAD, ChatColor.GREEN+"Summon Player", ChatColor.GRAY+"Teleport player to you."));
        inv.setItem(19, item(Material.GOLDEN_APPLE, ChatColor.GREEN+"Heal + Feed", ChatColor.GRAY+"Restore health, food and fire."));
        inv.setItem(20, item(Material.GRASS_BLOCK, ChatColor.GREEN+"Survival", ChatColor.GRAY+"Set Survival mode."));
        inv.setItem(21, item(Material.DIAMOND_BLOCK, ChatColor.AQUA+"Creative", ChatColor.GRAY+"Set Creative mode."));
        inv.setItem(22, item(Material.FEATHER, ChatColor.WHITE+"Spectator", ChatColor.GRAY+"Set Spectator mode."));
        inv.setItem(23, item(Material.BOOK, ChatColor.YELLOW+"Warn", ChatColor.GRAY+"Send an ESN staff warning."));
        inv.setItem(24, item(Material.NAME_TAG, ChatColor.RED+"Mute", ChatColor.GRAY+"Mute until restart."));
        inv.setItem(25, item(Material.WRITABLE_BOOK, ChatColor.GOLD+"History", ChatColor.GRAY+"Open moderation history."));
        inv.setItem(28, item(Material.GOLD_INGOT, ChatColor.GOLD+"+1,000 Coins", ChatColor.GRAY+"Balance: "+bal));
        inv.setItem(29, item(Material.GOLD_BLOCK, ChatColor.GOLD+"+10,000 Coins", ChatColor.GRAY+"Balance: "+bal));
        inv.setItem(30, item(Material.SUNFLOWER, ChatColor.RED+"-1,000 Coins", ChatColor.GRAY+"Balance: "+bal));
        inv.setItem(32, item(Material.TRIPWIRE_HOOK, ChatColor.LIGHT_PURPLE+"Give ESN Crate Key", ChatColor.GRAY+"Give a standard ESN crate key."));
        inv.setItem(33, item(Material.NETHER_STAR, ChatColor.LIGHT_PURPLE+"Give Realm 100 Key", ChatColor.GRAY+"Run /megacratekey 100 for this player."));
        inv.setItem(49, item(Material.ARROW, ChatColor.YELLOW+"Back"));
        p.openInventory(inv);
    }

    /**
     * Returns null both when no selection is stored and when the stored player is no longer
     * online.
     */
    private Player target(Player p) { UUID id = selected.get(p.getUniqueId()); return id == null ? null : Bukkit.getPlayer(id); }
    private void msg(Player p, String s) { p.sendMessage(ChatColor.GOLD+"[Admin] "+ChatColor.WHITE+s); }
    // Commands that already carry arguments run as given; otherwise the target's name is appended
    private void staffCmd(Player p, String cmd, Player target) { p.closeInventory(); if (cmd.contains(" ")) p.performCommand(cmd); else p.performCommand(cmd+" "+target.getName()); }
    /**
     * The owner check is repeated here even though callers check it too. The rank text is passed
     * to the staffrank command, and what that rank means is up to that command.
     */
    private void staffRank(Player owner, Player target, String rank) { if (!owner.hasPermission("esnsmp.owner")) { msg(owner, "Only ESN Owners can change staff ranks."); return; } owner.closeInventory(); owner.performCommand("staffrank set "+target.getName()+" "+rank); }

    /**
     * The admin center is matched by exact title. The other three are matched by prefix because
     * their titles end with a rank or a player name.
     */
    @EventHandler public void click(InventoryClickEvent e) {
        String title = e.getView().getTitle();
        boolean root = title.equals(ChatColor.DARK_RED+"ESN Admin Control Center");
        boolean manage = title.startsWith(ChatColor.DARK_RED+"Manage • ");
        boolean modroot = title.startsWith(ChatColor.DARK_RED+"ESN Mod • ");
        boolean modmanage = title.startsWith(ChatColor.DARK_RED+"Moderate • ");
        // Any other inventory is left entirely alone, and its click is not cancelled.
        if (!root && !manage && !modroot && !modmanage) return;
        // The click is cancelled before any permission or player check, so items can't be taken
        // from these menus even when the rest of the handler returns early.
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // Permissions are checked on every click, not only when a menu is opened. On failure the
        // method returns with the click already cancelled and no message sent.
        if ((root || manage) && !p.hasPermission("esnsmp.admin")) return;
        if ((modroot || modmanage) && !isStaff(p)) return;
        // Raw slots below the menu size are in the menu; higher numbers are the player's own
        // inventory. In the 36-slot Moderate screen, for example, raw slot 40 matches no case and
        // does nothing.
        int slot = e.getRawSlot();
        // Only heads react: the owning player's UUID is looked up again. If that player has left,
        // the menu is rebuilt so the stale head disappears.
        if (modroot) { if (slot == 49) { p.closeInventory(); return; } ItemStack x = e.getCurrentItem(); if (x != null && x.getType() == Material.PLAYER_HEAD && x.getItemMeta() instanceof SkullMeta sm && sm.getOwningPlayer() != null) { Player t = Bukkit.getPlayer(sm.getOwningPlayer().getUniqueId()); if (t == null) { msg(p, "Player went offline."); openMod(p); } else modPlayer(p,t); } return; }
        // Back is handled before the target lookup so it works even when the target has left. Kick
        // and ban return to the mod root because the target is gone afterwards. Slot 20 passes a
        // full command, so staffCmd doesn't append the name again. Rank buttons act only for
        // owners, mirroring what modPlayer shows.
        if (modmanage) { if (slot == 31) { openMod(p); return; } Player t = target(p); if (t == null) { msg(p, "Player is no longer online."); openMod(p); return; } switch(slot) { case 10 -> staffCmd(p, "freeze", t); case 11 -> { t.sendMessage(ChatColor.RED+"Staff warning: Follow ESN SMP rules."); msg(p, "Warned "+t.getName()+"."); } case 12 -> staffCmd(p, "mute", t); case 13 -> { t.kickPlayer("Kicked by ESN staff."); msg(p, "Kicked "+t.getName()+"."); openMod(p); } case 14 -> { if (!can(p,"ban")) { msg(p, "Your staff rank cannot ban players."); return; } Bukkit.getBanList(BanList.Type.NAME).addBan(t.getName(), "Banned by ESN staff.", null, p.getName()); t.kickPlayer("Banned by ESN staff."); msg(p, "Banned "+t.getName()+"."); openMod(p); } case 15 -> { if (can(p,"invsee")) staffCmd(p,"invsee",t); } case 16 -> { if (can(p,"ecsee")) staffCmd(p,"ecsee",t); } case 19 -> staffCmd(p, "jail", t); case 20 -> staffCmd(p, "jail "+t.getName()+" release", t); case 21 -> msg(p, "Profile: "+t.getName()+" | Health "+Math.round(t.getHealth())+" | Level "+t.getLevel()+" | World "+t.getWorld().getName()); case 22 -> { if (can(p,"history")) staffCmd(p,"history",t); } case 24 -> { if (p.hasPermission("esnsmp.owner")) staffRank(p,t,"trialmod"); } case 25 -> { if (p.hasPermission("esnsmp.owner")) staffRank(p,t,"moderator"); } case 26 -> { if (p.hasPermission("esnsmp.owner")) staffRank(p,t,"seniormod"); } case 27 -> { if (p.hasPermission("esnsmp.owner")) staffRank(p,t,"none"); } } return; }
        // Shop and crates hand off to gameplay, and the other shortcuts close the menu and run a
        // command as the clicker. Any other slot holding a head opens that player's manage screen,
        // or rebuilds the root menu if they have left.
        if (root) { switch(slot) { case 10 -> gameplay.openShop(p); case 11 -> gameplay.openCrates(p); case 12 -> { p.closeInventory(); p.performCommand("diagnostics"); } case 13 -> { p.closeInventory(); p.performCommand("boss world"); } case 14 -> { p.closeInventory(); p.performCommand("events2"); } case 15 -> { p.closeInventory(); p.performCommand("calendar"); } case 16 -> { p.closeInventory(); p.performCommand("staff"); } case 17 -> { p.closeInventory(); p.performCommand("staffhub"); } case 49 -> p.closeInventory(); default -> { ItemStack i = e.getCurrentItem(); if (i != null && i.getType()==Material.PLAYER_HEAD && i.getItemMeta() instanceof SkullMeta sm && sm.getOwningPlayer()!=null) { Player t = Bukkit.getPlayer(sm.getOwningPlayer().getUniqueId()); if (t==null) { msg(p,"Player went offline."); open(p); } else playerMenu(p,t); } } } return; }
        // The root, mod-root and moderate branches all return, so only the Manage screen reaches
        // this point. Slot 49 is its Back button.
        if (slot == 49) { open(p); return; }
        Player t = target(p); if (t == null) { msg(p, "Player is no longer online."); open(p); return; }
        // An exception from any action is shown to the staff member and logged. The menu is not
        // reopened in that case.
        try { switch(slot) {
            case 10 -> staffCmd(p, "freeze", t);
            case 11 -> { t.kickPlayer("Kicked by ESN staff."); msg(p, "Kicked "+t.getName()+"."); open(p); }
            // The ban goes on the name ban list with a null expiry, which Bukkit treats as
            // permanent, and the staff member's name as its source. The kick then removes the
            // player, who is now banned.
            case 12 -> { Bukkit.getBanList(BanList.Type.NAME).addBan(t.getName(), "Banned by ESN staff.", null, p.getName()); t.kickPlayer("Banned by ESN staff."); msg(p, "Banned "+t.getName()+"."); open(p); }
            case 13 -> staffCmd(p, "invsee", t);
            case 14 -> staffCmd(p, "ecsee", t);
            // Slot 15 moves the staff member to the target, and slot 16 moves the target to the
            // staff member.
            case 15 -> { p.teleport(t); msg(p, "Teleported to "+t.getName()+"."); }
            case 16 -> { t.teleport(p); msg(p, "Summoned "+t.getName()+"."); }
            // Health is set to the max-health attribute, or to 20 when it is missing. Food and
            // saturation go to 20 and burning stops.
            case 19 -> { double max = t.getAttribute(Attribute.MAX_HEALTH)==null?20:t.getAttribute(Attribute.MAX_HEALTH).getValue(); t.setHealth(max); t.setFoodLevel(20); t.setSaturation(20); t.setFireTicks(0); msg(p,"Healed and fed "+t.getName()+"."); playerMenu(p,t); }
            case 20 -> { t.setGameMode(GameMode.SURVIVAL); msg(p,"Set "+t.getName()+" to Survival."); playerMenu(p,t); }
            case 21 -> { t.setGameMode(GameMode.CREATIVE); msg(p,"Set "+t.getName()+" to Creative."); playerMenu(p,t); }
            case 22 -> { t.setGameMode(GameMode.SPECTATOR); msg(p,"Set "+t.getName()+" to Spectator."); playerMenu(p,t); }
            case 23 -> { t.sendMessage(ChatColor.RED+"Staff warning: Follow ESN SMP rules."); msg(p, "Warned "+t.getName()+"."); }
            case 24 -> staffCmd(p, "mute", t);
            case 25 -> staffCmd(p, "history", t);
            // The screen is reopened after the deposit so the balance lore shows the new amount.
            case 28 -> { data.deposit(t, 1000L); msg(p,"Added 1,000 Coins to "+t.getName()+"."); playerMenu(p,t); }
            case 29 -> { data.deposit(t, 10000L); msg(p,"Added 10,000 Coins to "+t.getName()+"."); playerMenu(p,t); }
            // A false result from withdraw is reported as too little balance. The screen is
            // rebuilt either way.
            case 30 -> { if (data.withdraw(t, 1000L)) msg(p,"Removed 1,000 Coins from "+t.getName()+"."); else msg(p,t.getName()+" has less than 1,000 Coins."); playerMenu(p,t); }
            // addItem returns the stacks that did not fit. They are dropped at the target's feet,
            // so a full inventory doesn't lose the key.
            case 32 -> { Map<Integer, ItemStack> left = t.getInventory().addItem(LootDrops.key()); left.values().forEach(i -> t.getWorld().dropItemNaturally(t.getLocation(), i)); msg(p,"Gave "+t.getName()+" an ESN Crate Key."); }
            // Same overflow handling as the crate key, using the key built by MegaCrates.key(99).
            case 33 -> { Map<Integer, ItemStack> left = t.getInventory().addItem(MegaCrates.key(99)); left.values().forEach(i -> t.getWorld().dropItemNaturally(t.getLocation(), i)); msg(p,"Gave "+t.getName()+" a Realm 100 Crate Key."); }
        } } catch (Exception ex) { msg(p, "Action failed safely: "+ex.getMessage()); plugin.getLogger().warning("[Admin Center] "+ex.getMessage()); }
    }

    /**
     * Removes the leaving player's own selection and every staff selection that points at them. A
     * later click on a screen still open for them then finds no target and sends the staff member
     * back to the root menu.
     */
    @EventHandler public void quit(PlayerQuitEvent e) { UUID id = e.getPlayer().getUniqueId(); selected.remove(id); selected.entrySet().removeIf(x -> x.getValue().equals(id)); }
}
