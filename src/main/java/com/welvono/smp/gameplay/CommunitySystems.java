/*
 * Runs rented market stalls, paged per-player backpacks, a black-market shop and an admin bunker
 * generator for Bukkit players. Stall ownership, listings, draft prices, color unlocks, pending
 * seller earnings and the black-market rotation live in one YAML file that is loaded at
 * construction and written by save; each backpack has its own YAML file. Commands and stall block
 * clicks open chest menus. Click, drag and close events then find the matching menu by its view
 * title, so each title must stay distinct. In-memory maps track which backpack and page each
 * player has open, and they are cleared on close or quit.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.ESNSMPPlugin;
import com.welvono.smp.data.ESNDataStore;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * onCommand only acts on the command names stall, backpack, bunker and blackmarket. Every other
 * interaction arrives through the event handlers below.
 */
public final class CommunitySystems implements Listener, CommandExecutor {
    /**
     * db holds the keys stalls.<uuid>, stallSlots.<n>, pendingCoins.<uuid> and blackmarket.*, plus
     * any legacy backpacks.<id> lists. eco is the coin economy, used only through withdraw and
     * deposit.
     */
    private final JavaPlugin plugin; private final ESNDataStore eco; private final File file; private final File backpackDir; private final YamlConfiguration db;
    /**
     * stallOwnerKey tags each marketplace display copy with the seller UUID string. bunkerGuardKey
     * marks each spawned bunker zombie with the byte 1.
     */
    private final NamespacedKey stallOwnerKey; private final NamespacedKey bunkerGuardKey;
    /**
     * openBackpacks (backpack id) and openBackpackPages (zero-based page) exist for a player only
     * while a backpack view is open. draftPrice caches the price chosen in the menus and mirrors
     * stalls.<uuid>.draftPrice. switchingPages marks a page switch in progress.
     */
    private final Map<UUID,String> openBackpacks=new HashMap<>(); private final Map<UUID,Integer> openBackpackPages=new HashMap<>(); private final Map<UUID,Long> draftPrice=new HashMap<>(); private final Set<UUID> switchingPages=new HashSet<>();
    /**
     * With 10 pages of 45 data slots, the last page starts at position 405 and ends at 449. So,
     * with these values, no page reaches past the 450-slot capacity. Stalls are numbered 0 to 15
     * internally and shown to players as 1 to 16.
     */
    private static final int BACKPACK_SLOTS=450; private static final int BACKPACK_PAGE_DATA=45; private static final int BACKPACK_PAGES=10; private static final int STALL_COUNT=16;
    /**
     * Click handling compares view titles against these strings, color codes included. Editing one
     * changes which handler receives that menu's clicks.
     */
    private static final String MANAGER=ChatColor.DARK_GREEN+"ESN Stall Manager"; private static final String COLORS=ChatColor.DARK_GREEN+"Stall Colors"; private static final String MARKET=ChatColor.GOLD+"ESN Marketplace";
    /**
     * Each name must have a matching <NAME>_WOOL material, because the menu and canopy code build
     * the material name from it.
     */
    private static final String[] COLOR_NAMES={"WHITE","RED","BLUE","LIME","YELLOW","ORANGE","PURPLE","CYAN","PINK","BLACK"};
    /**
     * Parallel to COLOR_NAMES by index. WHITE costs 0 and is treated as unlocked when no flag is
     * stored.
     */
    private static final long[] COLOR_PRICES={0,2500,2500,3000,3000,3500,5000,5000,7500,10000};

    public CommunitySystems(JavaPlugin plugin, ESNDataStore eco){
        // The stall database is community-systems.yml in the plugin data folder. Backpacks go in
        // the backpacks subfolder.
        this.plugin=plugin; this.eco=eco; file=new File(plugin.getDataFolder(),"community-systems.yml");
        // A failed mkdirs is only logged. Later backpack writes into the folder then fail and are
        // logged by saveBackpackData.
        backpackDir=new File(plugin.getDataFolder(),"backpacks"); if(!backpackDir.exists() && !backpackDir.mkdirs()) plugin.getLogger().warning("Could not create backpack directory: " + backpackDir);
        // Migration runs last, because it needs both db loaded and backpackDir set.
        db=YamlConfiguration.loadConfiguration(file); stallOwnerKey=new NamespacedKey(plugin,"stall_owner"); bunkerGuardKey=new NamespacedKey(plugin,"bunker_guard"); migrateLegacyBackpacks();
        // The first check runs after 20 ticks, then every 1200 ticks (one minute at 20 ticks per
        // second). Each check writes only once the stored six-hour deadline has passed.
        Bukkit.getScheduler().runTaskTimer(plugin,this::rotateBlackMarket,20L,1200L);
    }
    /**
     * Returns false instead of throwing, so buy can roll back a sale. Most other callers ignore
     * the result.
     */
    private boolean save(){try{db.save(file);return true;}catch(Exception e){plugin.getLogger().severe("Community systems save failed: "+e.getMessage());return false;}}
    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore. A "player-<uuid>" id therefore maps to player-<uuid>.yml unchanged.
     */
    private File backpackFile(String id){String safe=id.replaceAll("[^A-Za-z0-9._-]","_");return new File(backpackDir,safe+".yml");}
    /**
     * Always returns a mutable 450-element list, with null marking empty positions. If the
     * per-player file exists, it alone is used, even when its items list is missing. Otherwise the
     * legacy backpacks.<id> list in db fills the result. Non-ItemStack entries are skipped, and
     * entries past 450 are dropped; a 500-entry list keeps its first 450.
     */
    @SuppressWarnings("unchecked") private java.util.List<ItemStack> loadBackpackData(String id){java.util.List<ItemStack> all=new java.util.ArrayList<>(Collections.nCopies(BACKPACK_SLOTS,null));File bf=backpackFile(id);if(bf.isFile()){YamlConfiguration y=YamlConfiguration.loadConfiguration(bf);java.util.List<?> raw=y.getList("items");if(raw!=null)for(int i=0;i<Math.min(BACKPACK_SLOTS,raw.size());i++)if(raw.get(i) instanceof ItemStack it)all.set(i,it);return all;}java.util.List<?> legacy=db.getList("backpacks."+id);if(legacy!=null)for(int i=0;i<Math.min(BACKPACK_SLOTS,legacy.size());i++)if(legacy.get(i) instanceof ItemStack it)all.set(i,it);return all;}
    /**
     * Writes the whole list under items into a fresh configuration, replacing the file each time.
     * Logs and returns false on failure.
     */
    private boolean saveBackpackData(String id,java.util.List<ItemStack> all){try{YamlConfiguration y=new YamlConfiguration();y.set("items",all);y.save(backpackFile(id));return true;}catch(Exception ex){plugin.getLogger().severe("Backpack save failed for "+id+": "+ex.getMessage());return false;}}
    /**
     * Copies each legacy backpacks.<id> list into its own file and skips ids that already have
     * one. It stops at the first failed write and then leaves the legacy section in db, so the
     * next start retries. The section is removed and db saved only when every write succeeded.
     */
    private void migrateLegacyBackpacks(){ConfigurationSection sec=db.getConfigurationSection("backpacks");if(sec==null)return;boolean ok=true;for(String id:sec.getKeys(false)){File bf=backpackFile(id);if(bf.isFile())continue;java.util.List<ItemStack> all=new java.util.ArrayList<>(Collections.nCopies(BACKPACK_SLOTS,null));java.util.List<?> legacy=db.getList("backpacks."+id);if(legacy!=null)for(int i=0;i<Math.min(BACKPACK_SLOTS,legacy.size());i++)if(legacy.get(i) instanceof ItemStack it)all.set(i,it);if(!saveBackpackData(id,all)){ok=false;break;}}if(ok){db.set("backpacks",null);if(save())plugin.getLogger().info("Migrated legacy backpacks to on-demand per-player storage.");}}

    /**
     * For stall, the label "ah" or a first argument "browse" opens the marketplace, and "setprice
     * <n>" sets the draft price; anything else opens the manager. Arrow-style cases do not fall
     * through. Returning true keeps Bukkit from printing usage text.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args){ if(!(sender instanceof Player p)){sender.sendMessage("Players only.");return true;} switch(command.getName()){case "stall" -> {if(label.equalsIgnoreCase("ah")||args.length>0&&args[0].equalsIgnoreCase("browse"))browse(p); else if(args.length>1&&args[0].equalsIgnoreCase("setprice"))setDraftPrice(p,args[1]); else stallMenu(p);} case "backpack"->backpack(p); case "bunker"->bunker(p); case "blackmarket"->blackMarket(p);} return true; }
    /**
     * stallOf gives the zero-based stall number, or -1 when the player rents none. ownerOf reads
     * the reverse index stallSlots.<n> and returns null when it is empty or unparsable. rent sets
     * both indexes and closeStall clears both, so they must change together.
     */
    private String base(UUID id){return "stalls."+id;} private int stallOf(UUID id){return db.getInt(base(id)+".number",-1);} private UUID ownerOf(int n){String s=db.getString("stallSlots."+n);try{return s==null?null:UUID.fromString(s);}catch(Exception e){return null;}}
    /**
     * Rejects a player who already rents, then takes the lowest free slot; with slots 0 to 2
     * taken, the player gets stall #4. The 500 coins are withdrawn before any state is written, so
     * a refused or failing payment changes nothing. WHITE is recorded as unlocked and painted.
     */
    private void rent(Player p){if(stallOf(p.getUniqueId())>=0){p.sendMessage(ChatColor.YELLOW+"You already rent stall #"+(stallOf(p.getUniqueId())+1)+".");return;} int free=-1;for(int i=0;i<STALL_COUNT;i++)if(ownerOf(i)==null){free=i;break;} if(free<0){p.sendMessage(ChatColor.RED+"All 16 physical stalls are currently rented.");return;} try{if(!eco.withdraw(p,500)){p.sendMessage(ChatColor.RED+"Renting a stall costs 500 ESN Coins.");return;}}catch(Exception e){p.sendMessage(ChatColor.RED+"Economy unavailable.");return;} String b=base(p.getUniqueId()); db.set(b+".active",true);db.set(b+".number",free);db.set(b+".name",p.getName());db.set(b+".color","WHITE");db.set("stallSlots."+free,p.getUniqueId().toString());db.set(b+".colors.WHITE",true);save(); paintStall(free,"WHITE"); p.sendMessage(ChatColor.GREEN+"You rented physical stall #"+(free+1)+"."); stallMenu(p); }
    /**
     * Unsold stock goes back to the inventory, and anything addItem could not fit is dropped at
     * the player's feet. Clearing stalls.<uuid> also discards the color unlocks and stored draft
     * price, and the canopy is repainted white.
     */
    private void closeStall(Player p){String b=base(p.getUniqueId());int n=stallOf(p.getUniqueId());if(n<0){p.sendMessage(ChatColor.RED+"You do not rent a stall.");return;} ItemStack old=db.getItemStack(b+".item"); if(old!=null)p.getInventory().addItem(old).values().forEach(z->p.getWorld().dropItemNaturally(p.getLocation(),z)); db.set("stallSlots."+n,null); db.set(b,null);save(); paintStall(n,"WHITE");p.closeInventory();p.sendMessage(ChatColor.YELLOW+"Stall closed. Unsold stock was returned.");}
    /**
     * Non-renters see only the rent button and the browse book. The shown price is the cached
     * draft, else the stored draftPrice, else the listed price raised to at least 100; with no
     * draft and a 40-coin listing, 100 is shown. listHeld allows one listing per stall and a price
     * from 1 to 1,000,000,000. It stores a clone of the held stack and then empties the main hand.
     */
    private void stallMenu(Player p){Inventory v=Bukkit.createInventory(null,45,MANAGER);int n=stallOf(p.getUniqueId());if(n<0)v.setItem(13,item(Material.EMERALD_BLOCK,ChatColor.GREEN+"Rent a Physical Stall",ChatColor.GRAY+"Cost: 500 ESN Coins",ChatColor.GRAY+"Assigns the next available spawn stall")); else{String b=base(p.getUniqueId());long price=draftPrice.getOrDefault(p.getUniqueId(),Math.max(1L,db.getLong(b+".draftPrice",Math.max(100L,db.getLong(b+".price",100L))))); v.setItem(4,item(Material.OAK_SIGN,ChatColor.GOLD+"Your Stall #"+(n+1),ChatColor.GRAY+"Color: "+db.getString(b+".color","WHITE"))); v.setItem(11,item(Material.CHEST,ChatColor.GREEN+"List Held Stack",ChatColor.GRAY+"Selected price: "+price+" coins",ChatColor.GRAY+"Hold the stack, then click here"));v.setItem(13,item(Material.GOLD_INGOT,ChatColor.YELLOW+"100 Coins"));v.setItem(14,item(Material.GOLD_INGOT,ChatColor.YELLOW+"500 Coins"));v.setItem(15,item(Material.GOLD_INGOT,ChatColor.YELLOW+"1,000 Coins"));v.setItem(16,item(Material.GOLD_INGOT,ChatColor.YELLOW+"5,000 Coins"));v.setItem(17,item(Material.GOLD_BLOCK,ChatColor.YELLOW+"10,000 Coins")); v.setItem(22,item(Material.NAME_TAG,ChatColor.AQUA+"Price Controls",ChatColor.GRAY+"Current: "+price+" coins",ChatColor.GRAY+"Left-click: +100",ChatColor.GRAY+"Right-click: -100",ChatColor.GRAY+"Shift-left: +1,000",ChatColor.GRAY+"Shift-right: -1,000"));v.setItem(20,item(Material.WHITE_WOOL,ChatColor.AQUA+"Stall Colors",ChatColor.GRAY+"Unlock permanent canopy colors"));v.setItem(24,item(Material.BARRIER,ChatColor.RED+"Close Stall",ChatColor.GRAY+"Returns unsold stock"));ItemStack listed=db.getItemStack(b+".item");if(listed!=null){ItemStack show=listed.clone();ItemMeta m=show.getItemMeta();java.util.List<String> lore=m.hasLore()?new java.util.ArrayList<>(m.getLore()):new java.util.ArrayList<>();lore.add(ChatColor.YELLOW+"Currently listed: "+db.getLong(b+".price")+" coins");m.setLore(lore);show.setItemMeta(m);v.setItem(31,show);}} v.setItem(40,item(Material.BOOK,ChatColor.GOLD+"Browse Marketplace")); p.openInventory(v);}    private void listHeld(Player p,long price){String b=base(p.getUniqueId());if(stallOf(p.getUniqueId())<0){p.sendMessage(ChatColor.RED+"Rent a stall first.");return;} if(db.getItemStack(b+".item")!=null){p.sendMessage(ChatColor.RED+"Your stall already has an item listed. Close the stall to return it first.");return;} ItemStack hand=p.getInventory().getItemInMainHand();if(hand.getType().isAir()){p.sendMessage(ChatColor.RED+"Hold the item stack you want to sell.");return;} if(price<1||price>1000000000L){p.sendMessage(ChatColor.RED+"Invalid price.");return;} db.set(b+".item",hand.clone());db.set(b+".price",price);p.getInventory().setItemInMainHand(null);save();p.sendMessage(ChatColor.GREEN+"Listed "+hand.getAmount()+"x "+hand.getType()+" for "+price+" coins.");stallMenu(p);}
    /**
     * Commas are stripped, so "1,000" parses as 1000. Unparsable and out-of-range input both reach
     * the same catch and message. A valid price is cached, persisted and shown by reopening the
     * menu.
     */
    private void setDraftPrice(Player p,String raw){if(stallOf(p.getUniqueId())<0){p.sendMessage(ChatColor.RED+"Rent a stall first.");return;} try{long price=Long.parseLong(raw.replace(",",""));if(price<1||price>1000000000L)throw new NumberFormatException();draftPrice.put(p.getUniqueId(),price);db.set(base(p.getUniqueId())+".draftPrice",price);save();p.sendMessage(ChatColor.GREEN+"Stall price set to "+price+" coins. Hold the item stack and click List Held Stack.");stallMenu(p);}catch(Exception e){p.sendMessage(ChatColor.RED+"Price must be between 1 and 1,000,000,000.");}}
    /**
     * Commas are not stripped here, and any parse failure becomes "Invalid price". listHeld checks
     * the range.
     */
    private void legacyList(Player p,String raw){try{listHeld(p,Long.parseLong(raw));}catch(Exception e){p.sendMessage(ChatColor.RED+"Invalid price.");}}
    /**
     * Colors 0 to 6 sit in slots 10 to 16, and colors 7 to 9 skip two slots to 19 to 21.
     * chooseColor inverts this, so slot 20 gives index 8 (PINK). An unlock charges once and then
     * stays stored. Stalls form a 4×4 grid spaced 32 blocks in x and 20 in z from spawn offset
     * (-178, +82); stall 5 (row 1, col 1) sits at x-146, z+102. The canopy is a 13×11 wool layer 6
     * blocks above the center, placed without physics. physicalStall returns the first stall whose
     * ±6 x, ±5 z, ±7 y box holds the block.
     */
    private void colorMenu(Player p){if(stallOf(p.getUniqueId())<0){p.sendMessage(ChatColor.RED+"Rent a stall before choosing colors.");return;} Inventory v=Bukkit.createInventory(null,27,COLORS);String b=base(p.getUniqueId());for(int i=0;i<COLOR_NAMES.length;i++){String n=COLOR_NAMES[i];boolean unlocked=db.getBoolean(b+".colors."+n,n.equals("WHITE"));Material m=Material.valueOf(n+"_WOOL");v.setItem(10+i+(i>=7?2:0),item(m,(unlocked?ChatColor.GREEN:ChatColor.YELLOW)+n,unlocked?ChatColor.GRAY+"Unlocked - click to use":ChatColor.GRAY+"Unlock: "+COLOR_PRICES[i]+" coins"));} p.openInventory(v);}    private void chooseColor(Player p,int slot){int idx=slot>=10&&slot<=16?slot-10:slot>=19&&slot<=21?slot-12:-1;if(idx<0||idx>=COLOR_NAMES.length)return;String b=base(p.getUniqueId());if(stallOf(p.getUniqueId())<0)return;String n=COLOR_NAMES[idx];boolean unlocked=db.getBoolean(b+".colors."+n,n.equals("WHITE"));if(!unlocked){try{if(!eco.withdraw(p,COLOR_PRICES[idx])){p.sendMessage(ChatColor.RED+"You need "+COLOR_PRICES[idx]+" ESN Coins.");return;}}catch(Exception e){p.sendMessage(ChatColor.RED+"Economy unavailable.");return;}db.set(b+".colors."+n,true);p.sendMessage(ChatColor.GREEN+"Unlocked "+n+" stall color.");}db.set(b+".color",n);save();paintStall(stallOf(p.getUniqueId()),n);colorMenu(p);}    private Location stallCenter(int n){Location s=((ESNSMPPlugin)plugin).getSpawnManager().getSpawn();if(s==null)return null;int row=n/4,col=n%4;return new Location(s.getWorld(),s.getBlockX()-178+col*32,s.getBlockY(),s.getBlockZ()+82+row*20);}    private void paintStall(int n,String color){Location c=stallCenter(n);if(c==null||c.getWorld()==null)return;Material wool;try{wool=Material.valueOf(color+"_WOOL");}catch(Exception e){wool=Material.WHITE_WOOL;}for(int dx=-6;dx<=6;dx++)for(int dz=-5;dz<=5;dz++)c.getWorld().getBlockAt(c.getBlockX()+dx,c.getBlockY()+6,c.getBlockZ()+dz).setType(wool,false);}    private int physicalStall(Block b){for(int i=0;i<STALL_COUNT;i++){Location c=stallCenter(i);if(c!=null&&c.getWorld()==b.getWorld()&&Math.abs(b.getX()-c.getBlockX())<=6&&Math.abs(b.getZ()-c.getBlockZ())<=5&&Math.abs(b.getY()-c.getBlockY())<=7)return i;}return -1;}
    /**
     * browse shows at most 54 listings, and each copy carries the seller UUID under stallOwnerKey.
     * buy reads stock and price again from storage, so a stale menu cannot sell a cleared listing.
     * Coins are withdrawn before the listing is cleared. An online seller is paid once the sale is
     * saved, while an offline seller or a failed deposit adds to pendingCoins.<uuid>. If saving
     * fails, the listing and pending amount are put back, the buyer is refunded and gets no item.
     * settle removes the pending amount only after the deposit succeeds.
     */
    private void browse(Player p){Inventory v=Bukkit.createInventory(null,54,MARKET);int slot=0;ConfigurationSection sec=db.getConfigurationSection("stalls");if(sec!=null)for(String id:sec.getKeys(false)){ItemStack listed=db.getItemStack("stalls."+id+".item");if(listed==null)continue;ItemStack show=listed.clone();ItemMeta sm=show.getItemMeta();java.util.List<String> lore=sm.hasLore()?new java.util.ArrayList<>(sm.getLore()):new java.util.ArrayList<>();lore.add(ChatColor.YELLOW+"Price: "+db.getLong("stalls."+id+".price")+" coins");lore.add(ChatColor.GRAY+"Seller: "+db.getString("stalls."+id+".name","Unknown"));lore.add(ChatColor.GRAY+"Click to buy");sm.setLore(lore);sm.getPersistentDataContainer().set(stallOwnerKey,PersistentDataType.STRING,id);show.setItemMeta(sm);v.setItem(slot++,show);if(slot>=54)break;} p.openInventory(v);}    private void buy(Player buyer,ItemStack clicked){ItemMeta meta=clicked.getItemMeta();String owner=meta==null?null:meta.getPersistentDataContainer().get(stallOwnerKey,PersistentDataType.STRING);if(owner==null)return;String b="stalls."+owner;ItemStack stock=db.getItemStack(b+".item");long price=db.getLong(b+".price");if(stock==null){buyer.sendMessage(ChatColor.RED+"That listing is no longer available.");browse(buyer);return;}if(owner.equals(buyer.getUniqueId().toString())){buyer.sendMessage(ChatColor.RED+"You cannot buy your own listing.");return;}try{if(!eco.withdraw(buyer,price)){buyer.sendMessage(ChatColor.RED+"Not enough coins.");return;}}catch(Exception e){buyer.sendMessage(ChatColor.RED+"Economy unavailable.");return;}Player seller=null;try{seller=Bukkit.getPlayer(UUID.fromString(owner));}catch(Exception ignored){}db.set(b+".item",null);if(seller==null)db.set("pendingCoins."+owner,db.getLong("pendingCoins."+owner)+price);if(!save()){db.set(b+".item",stock);if(seller==null)db.set("pendingCoins."+owner,db.getLong("pendingCoins."+owner)-price);try{eco.deposit(buyer,price);}catch(Exception ignored){}buyer.sendMessage(ChatColor.RED+"Purchase storage failed; your coins were refunded. Staff should check marketplace storage.");return;}if(seller!=null)try{eco.deposit(seller,price);seller.sendMessage(ChatColor.GREEN+"Your stall sold an item for "+price+" ESN Coins.");}catch(Exception ex){db.set("pendingCoins."+owner,db.getLong("pendingCoins."+owner)+price);save();}buyer.getInventory().addItem(stock).values().forEach(z->buyer.getWorld().dropItemNaturally(buyer.getLocation(),z));buyer.sendMessage(ChatColor.GREEN+"Marketplace purchase complete.");browse(buyer);}    private void settle(Player p){String k="pendingCoins."+p.getUniqueId();long amount=db.getLong(k);if(amount<=0)return;try{eco.deposit(p,amount);db.set(k,null);save();p.sendMessage(ChatColor.GREEN+"Your stalls earned "+amount+" ESN Coins while you were away.");}catch(Exception e){plugin.getLogger().warning("Could not settle stall earnings for "+p.getName());}}
    /**
     * The period is six hours in milliseconds. A missing deadline reads as 0, so the first call
     * always rotates and stores a value from 0 to 2.
     */
    private void rotateBlackMarket(){long period=21600000L;if(System.currentTimeMillis()>=db.getLong("blackmarket.nextRotation",0)){db.set("blackmarket.rotation",ThreadLocalRandom.current().nextInt(3));db.set("blackmarket.nextRotation",System.currentTimeMillis()+period);save();}}
    /**
     * Rotates first so the stored rotation is current when the menu opens. The slots and prices
     * shown here must match the price table in the click handler.
     */
    private void blackMarket(Player p){rotateBlackMarket();Inventory v=Bukkit.createInventory(null,27,ChatColor.DARK_PURPLE+"ESN Black Market");v.setItem(11,item(Material.ENDER_PEARL,ChatColor.LIGHT_PURPLE+"Void Bundle",ChatColor.GRAY+"2,500 coins"));v.setItem(13,item(Material.TRIAL_KEY,ChatColor.GOLD+"Contraband Key",ChatColor.GRAY+"7,500 coins"));v.setItem(15,item(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE,ChatColor.RED+"Forbidden Template",ChatColor.GRAY+"25,000 coins"));p.openInventory(v);}
    /**
     * Each player has a single backpack keyed "player-<uuid>", which opens at the first page.
     */
    private void backpack(Player p){openBackpackPage(p,"player-"+p.getUniqueId(),0);}
    /**
     * Slot i of a page holds backpack position page*45+i, so page 3 slot 10 is position 145; the
     * bottom row (slots 45 to 53) holds only controls. The player goes into switchingPages before
     * openInventory because opening a new view fires InventoryCloseEvent for the old one, which
     * would otherwise drop the open-backpack state. The new page is recorded only after that, so
     * the close saves the old view to the old page. The flag is cleared on the next tick.
     */
    private void openBackpackPage(Player p,String id,int page){page=Math.max(0,Math.min(BACKPACK_PAGES-1,page));Inventory v=Bukkit.createInventory(null,54,ChatColor.DARK_AQUA+"ESN Backpack "+(page+1)+"/"+BACKPACK_PAGES);java.util.List<ItemStack> list=loadBackpackData(id);int base=page*BACKPACK_PAGE_DATA;for(int i=0;i<BACKPACK_PAGE_DATA;i++){int pos=base+i;if(pos<BACKPACK_SLOTS){if(list!=null&&pos<list.size()&&list.get(pos)!=null)v.setItem(i,list.get(pos));}else v.setItem(i,item(Material.BLACK_STAINED_GLASS_PANE,ChatColor.DARK_GRAY+"Locked",ChatColor.GRAY+"450-slot capacity"));} for(int i=BACKPACK_PAGE_DATA;i<54;i++)v.setItem(i,item(Material.GRAY_STAINED_GLASS_PANE," ",ChatColor.GRAY+"Backpack controls")); if(page>0)v.setItem(45,item(Material.ARROW,ChatColor.YELLOW+"Previous Page")); if(page<BACKPACK_PAGES-1)v.setItem(53,item(Material.ARROW,ChatColor.YELLOW+"Next Page")); v.setItem(49,item(Material.BUNDLE,ChatColor.GOLD+"Persistent Backpack",ChatColor.GRAY+"450 storage slots",ChatColor.GRAY+"Saved automatically"));switchingPages.add(p.getUniqueId());p.openInventory(v);openBackpacks.put(p.getUniqueId(),id);openBackpackPages.put(p.getUniqueId(),page);Bukkit.getScheduler().runTask(plugin,()->switchingPages.remove(p.getUniqueId()));}
    /**
     * Loads the full list, overwrites only this page's 45 positions from view slots 0 to 44, and
     * writes everything back, so other pages are kept; page 2 writes positions 90 to 134. Does
     * nothing if no backpack is recorded as open.
     */
    private void saveBackpackPage(Player p,Inventory inv){String id=openBackpacks.get(p.getUniqueId());Integer page=openBackpackPages.get(p.getUniqueId());if(id==null||page==null)return;java.util.List<ItemStack> all=loadBackpackData(id);int base=page*BACKPACK_PAGE_DATA;for(int i=0;i<BACKPACK_PAGE_DATA&&base+i<BACKPACK_SLOTS;i++)all.set(base+i,inv.getItem(i));saveBackpackData(id,all);}
    /**
     * Callers pass only raw slots below 54. Slot 45 and above is the control row. A lower slot is
     * invalid only past the 450 capacity. Negative raw slots, such as clicks outside the window,
     * count as valid.
     */
    private boolean invalidBackpackSlot(Player p,int raw){int page=openBackpackPages.getOrDefault(p.getUniqueId(),0);return raw>=BACKPACK_PAGE_DATA||(raw>=0&&page*BACKPACK_PAGE_DATA+raw>=BACKPACK_SLOTS);}
    /**
     * Requires esnsmp.admin. The origin is 8 blocks below the player's block. A 15×7×21 box is
     * built with deepslate brick walls, floor and roof and an air interior, overwriting whatever
     * was there without physics. Five lamps line each side at x ±5, plus an iron door and two
     * barrels. Three zombies get a visible name, the guard tag, an iron helmet and an iron sword.
     */
    private void bunker(Player p){if(!p.hasPermission("esnsmp.admin")){p.sendMessage(ChatColor.RED+"Admin only.");return;}Location c=p.getLocation().getBlock().getLocation().add(0,-8,0);World w=c.getWorld();for(int dx=-7;dx<=7;dx++)for(int dy=0;dy<=6;dy++)for(int dz=-10;dz<=10;dz++){boolean shell=Math.abs(dx)==7||dy==0||dy==6||Math.abs(dz)==10;w.getBlockAt(c.clone().add(dx,dy,dz)).setType(shell?Material.DEEPSLATE_BRICKS:Material.AIR,false);}for(int z=-8;z<=8;z+=4){w.getBlockAt(c.clone().add(-5,1,z)).setType(Material.REDSTONE_LAMP,false);w.getBlockAt(c.clone().add(5,1,z)).setType(Material.REDSTONE_LAMP,false);}w.getBlockAt(c.clone().add(0,1,9)).setType(Material.IRON_DOOR,false);w.getBlockAt(c.clone().add(-4,1,-7)).setType(Material.BARREL,false);w.getBlockAt(c.clone().add(4,1,-7)).setType(Material.BARREL,false);for(int x:new int[]{-4,0,4}){Zombie g=w.spawn(c.clone().add(x,1,-4),Zombie.class);g.setCustomName(ChatColor.DARK_RED+"Bunker Guard");g.setCustomNameVisible(true);g.getPersistentDataContainer().set(bunkerGuardKey,PersistentDataType.BYTE,(byte)1);g.getEquipment().setHelmet(new ItemStack(Material.IRON_HELMET));g.getEquipment().setItemInMainHand(new ItemStack(Material.IRON_SWORD));}p.sendMessage(ChatColor.GREEN+"Secret bunker generated beneath you at Y "+c.getBlockY()+".");}
    /**
     * Builds a named display item. Passing no lore arguments sets an empty lore list.
     */
    private ItemStack item(Material mat,String name,String... lore){ItemStack i=new ItemStack(mat);ItemMeta m=i.getItemMeta();m.setDisplayName(name);m.setLore(List.of(lore));i.setItemMeta(m);return i;}

    /**
     * Only blocks inside a stall box react, and the event is cancelled so the block itself is not
     * used. An unrented stall or the player's own stall opens the manager; another player's stall
     * opens the marketplace.
     */
    @EventHandler(ignoreCancelled=true) public void interact(PlayerInteractEvent e){if(e.getClickedBlock()==null)return;int n=physicalStall(e.getClickedBlock());if(n<0)return;e.setCancelled(true);UUID owner=ownerOf(n);if(owner==null||owner.equals(e.getPlayer().getUniqueId()))stallMenu(e.getPlayer());else browse(e.getPlayer());}
    /**
     * Pays out earnings that built up in pendingCoins while the seller was offline.
     */
    @EventHandler public void join(PlayerJoinEvent e){settle(e.getPlayer());}
    /**
     * In a backpack view, clicks on the control row or locked slots are cancelled. Slot 45 goes
     * back a page and slot 53 goes forward, but only within range. The current page is saved
     * before switching because openBackpackPage reads the data again from disk. Shift-clicks from
     * the player's own inventory (raw 54 and up) are blocked.
     */
    @EventHandler public void click(InventoryClickEvent e){if(!(e.getWhoClicked() instanceof Player p))return;String t=e.getView().getTitle();if(t.startsWith(ChatColor.DARK_AQUA+"ESN Backpack ")){if(e.getRawSlot()<54&&invalidBackpackSlot(p,e.getRawSlot())){e.setCancelled(true);if(e.getRawSlot()==45&&openBackpackPages.getOrDefault(p.getUniqueId(),0)>0){saveBackpackPage(p,e.getInventory());openBackpackPage(p,openBackpacks.get(p.getUniqueId()),openBackpackPages.get(p.getUniqueId())-1);}else if(e.getRawSlot()==53&&openBackpackPages.getOrDefault(p.getUniqueId(),0)<BACKPACK_PAGES-1){saveBackpackPage(p,e.getInventory());openBackpackPage(p,openBackpacks.get(p.getUniqueId()),openBackpackPages.get(p.getUniqueId())+1);}}else if(e.isShiftClick()&&e.getRawSlot()>=54){e.setCancelled(true);p.sendMessage(ChatColor.GRAY+"Place items into backpack slots normally.");}return;}
        // Every manager click is cancelled. Slot 13 is the rent button for non-renters and the
        // 100-coin preset for renters. Presets 13 to 17 map to index s-13, so slot 16 sets 5000.
        // Slot 22 adds 100 on left-click, subtracts on right-click, and uses 1000 with shift,
        // clamped to 1 to 1,000,000,000; at 50, a right-click gives 1. The click sound is higher
        // when the price went up.
        if(t.equals(MANAGER)){e.setCancelled(true);int s=e.getRawSlot();if(s==13&&stallOf(p.getUniqueId())<0)rent(p);else if(s==11&&stallOf(p.getUniqueId())>=0)listHeld(p,draftPrice.getOrDefault(p.getUniqueId(),Math.max(1L,db.getLong(base(p.getUniqueId())+".draftPrice",100L))));else if(s>=13&&s<=17&&stallOf(p.getUniqueId())>=0){long[] ps={100,500,1000,5000,10000};draftPrice.put(p.getUniqueId(),ps[s-13]);db.set(base(p.getUniqueId())+".draftPrice",ps[s-13]);save();stallMenu(p);}else if(s==20)colorMenu(p);else if(s==22&&stallOf(p.getUniqueId())>=0){long cur=draftPrice.getOrDefault(p.getUniqueId(),Math.max(1L,db.getLong(base(p.getUniqueId())+".draftPrice",100L)));long delta=e.isShiftClick()?1000L:100L;if(e.isRightClick())delta=-delta;long next=Math.max(1L,Math.min(1000000000L,cur+delta));draftPrice.put(p.getUniqueId(),next);db.set(base(p.getUniqueId())+".draftPrice",next);save();p.playSound(p.getLocation(),Sound.UI_BUTTON_CLICK,0.6f,next>cur?1.4f:0.8f);stallMenu(p);}else if(s==24)closeStall(p);else if(s==40)browse(p);return;}
        // Cancelling keeps items from being taken out of these menus. Empty marketplace slots are
        // ignored.
        if(t.equals(COLORS)){e.setCancelled(true);chooseColor(p,e.getRawSlot());return;}if(t.equals(MARKET)){e.setCancelled(true);if(e.getCurrentItem()!=null)buy(p,e.getCurrentItem());return;}
        // Slot prices are 2,500 for slot 11, 7,500 for slot 13 and 25,000 for slot 15; any other
        // slot maps to 0 and is ignored. Coins are withdrawn before the reward is made: 8 ender
        // pearls, one trial key or one template. Whatever does not fit is dropped at the player's
        // feet.
        if(t.equals(ChatColor.DARK_PURPLE+"ESN Black Market")){e.setCancelled(true);if(e.getCurrentItem()==null)return;int s=e.getRawSlot();long price=s==11?2500:s==13?7500:s==15?25000:0;if(price==0)return;try{if(!eco.withdraw(p,price)){p.sendMessage(ChatColor.RED+"Not enough coins.");return;}}catch(Exception ex){p.sendMessage(ChatColor.RED+"Economy unavailable.");return;}ItemStack reward=s==11?new ItemStack(Material.ENDER_PEARL,8):s==13?new ItemStack(Material.TRIAL_KEY):new ItemStack(Material.NETHERITE_UPGRADE_SMITHING_TEMPLATE);p.getInventory().addItem(reward).values().forEach(z->p.getWorld().dropItemNaturally(p.getLocation(),z));p.sendMessage(ChatColor.GREEN+"Black Market purchase complete.");}}
    /**
     * The whole drag is cancelled if any slot it touches in the backpack view is a control or
     * locked slot.
     */
    @EventHandler public void drag(InventoryDragEvent e){if(!e.getView().getTitle().startsWith(ChatColor.DARK_AQUA+"ESN Backpack ")|| !(e.getWhoClicked() instanceof Player p))return;for(int raw:e.getRawSlots())if(raw<54&&invalidBackpackSlot(p,raw)){e.setCancelled(true);return;}}
    /**
     * The open page is saved from the top inventory before its state is dropped. Every per-player
     * map is cleared, while the persisted draftPrice stays in db.
     */
    @EventHandler public void quit(PlayerQuitEvent e){Player p=e.getPlayer();if(openBackpacks.containsKey(p.getUniqueId()))saveBackpackPage(p,p.getOpenInventory().getTopInventory());openBackpacks.remove(p.getUniqueId());openBackpackPages.remove(p.getUniqueId());switchingPages.remove(p.getUniqueId());draftPrice.remove(p.getUniqueId());}
    /**
     * Every close saves the page. The open-backpack state is kept only while switchingPages marks
     * a page switch.
     */
    @EventHandler public void close(InventoryCloseEvent e){if(!e.getView().getTitle().startsWith(ChatColor.DARK_AQUA+"ESN Backpack ")) return;Player p=(Player)e.getPlayer();saveBackpackPage(p,e.getInventory());if(!switchingPages.contains(p.getUniqueId())){openBackpacks.remove(p.getUniqueId());openBackpackPages.remove(p.getUniqueId());}}
}
