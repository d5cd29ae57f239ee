/*
 * Tracks per-player progression in a SQLite file in the plugin's data folder: an unlocked realm
 * from 1 to 100, a story stage, biome and boss discoveries, one claimed reward per realm, and
 * guild membership with guild XP. onCommand routes each command to the realm, story, discovery,
 * guild or title handler. Advancing a realm checks the V18Core chat level and the discovery count,
 * and every tenth realm first needs an ascension trial. A trial teleports the player into one
 * shared sealed cave near spawn, spawns tagged zombies, and keeps kills, realm and return location
 * in memory until enough kills are saved to realm_trials. close ends all trials and the
 * connection.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.ESNSMPPlugin;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/** Realms 1-100, 100 Realm exclusive items, realm caves, boss journal, NPC quest, guild HQ. */
public final class ESNWorldProgression implements Listener, CommandExecutor, AutoCloseable {
    /**
     * realmMenuClick recognises the reward menu only by this exact title, so any other inventory
     * with the same title is also treated as the menu.
     */
    private static final String REALM_MENU = ChatColor.DARK_PURPLE + "Realm Rewards";
    /**
     * Holds the last page (0 to 5) opened per player; the click handler uses it to map a slot back
     * to a realm number, and claimRealm uses it to reopen the same page.
     */
    private final Map<UUID, Integer> realmPage = new HashMap<>();
    private final JavaPlugin plugin;
    /**
     * May be null; realm then treats every player's level as 1.
     */
    private final V18Core levels;
    private final ESN20Expansion titles;
    /**
     * One SQLite connection is opened in the constructor and shared by every query until close.
     */
    private Connection db;
    // Realm trials have a fixed cave and completion requires every generated zombie.
    private final Map<UUID, Integer> trialKills = new HashMap<>(), trialRealm = new HashMap<>();
    /**
     * Holds where the player stood before being teleported into the cave; it is used when the
     * trial completes or the player quits.
     */
    private final Map<UUID, Location> trialReturn = new HashMap<>();
    /**
     * Holds the ids of trial zombies across all players; a death removes its id, and cleanupTrial
     * prunes ids whose entities are gone.
     */
    private final Set<UUID> trialZombies = new HashSet<>();
    /**
     * Built lazily by trialCenter() and shared by all trials; while it is null, trialSpawn blocks
     * nothing.
     */
    private Location trialCenter;

    /**
     * Creates the five tables if they are absent, so a new player row defaults to realm 1, quest 0
     * and guild ''. About two seconds (40 ticks) later, every tagged trial entity in the loaded
     * worlds is removed and the trial maps are cleared. Any failure to connect or create a table
     * is thrown to the caller.
     */
    public ESNWorldProgression(JavaPlugin plugin,V18Core levels,ESN20Expansion titles) throws Exception { this.plugin=plugin; this.levels=levels; this.titles=titles; db=DriverManager.getConnection("jdbc:sqlite:"+new File(plugin.getDataFolder(),"world-progression.db")); try(Statement s=db.createStatement()){s.execute("CREATE TABLE IF NOT EXISTS player(uuid TEXT PRIMARY KEY,realm INTEGER DEFAULT 1,quest INTEGER DEFAULT 0,guild TEXT DEFAULT '')");s.execute("CREATE TABLE IF NOT EXISTS discoveries(uuid TEXT,k TEXT,PRIMARY KEY(uuid,k))");s.execute("CREATE TABLE IF NOT EXISTS guilds(name TEXT PRIMARY KEY,owner TEXT,xp INTEGER DEFAULT 0,level INTEGER DEFAULT 1,bank INTEGER DEFAULT 0)");s.execute("CREATE TABLE IF NOT EXISTS realm_claims(uuid TEXT,realm INTEGER,PRIMARY KEY(uuid,realm))"); s.execute("CREATE TABLE IF NOT EXISTS realm_trials(uuid TEXT,realm INTEGER,PRIMARY KEY(uuid,realm))");} Bukkit.getScheduler().runTaskLater(plugin,this::cleanupOrphanTrials,40L); }
    /**
     * INSERT OR IGNORE makes this idempotent, so the readers below can always select a row that
     * has the defaults.
     */
    private void ensure(Player p) throws Exception {try(PreparedStatement s=db.prepareStatement("INSERT OR IGNORE INTO player(uuid) VALUES(?)")){s.setString(1,p.getUniqueId().toString());s.executeUpdate();}}
    /**
     * The column name is joined into the SQL text; the shown callers pass only the literals
     * "realm" and "quest".
     */
    private int val(Player p,String col) throws Exception {ensure(p);try(PreparedStatement s=db.prepareStatement("SELECT "+col+" FROM player WHERE uuid=?")){s.setString(1,p.getUniqueId().toString());try(ResultSet r=s.executeQuery()){return r.next()?r.getInt(1):0;}}}
    private String text(Player p,String col) throws Exception {ensure(p);try(PreparedStatement s=db.prepareStatement("SELECT "+col+" FROM player WHERE uuid=?")){s.setString(1,p.getUniqueId().toString());try(ResultSet r=s.executeQuery()){return r.next()?r.getString(1):"";}}}

    /**
     * executeUpdate returns 1 only when this uuid and key pair is new, so the message, the sound
     * and the 5 guild XP happen once per discovery; database errors are swallowed.
     */
    private void discover(Player p,String key,String label){try(PreparedStatement s=db.prepareStatement("INSERT OR IGNORE INTO discoveries(uuid,k) VALUES(?,?)")){s.setString(1,p.getUniqueId().toString());s.setString(2,key);if(s.executeUpdate()>0){p.sendMessage(ChatColor.AQUA+"✦ Journal Discovery: "+ChatColor.WHITE+label);p.playSound(p.getLocation(),Sound.ENTITY_PLAYER_LEVELUP,0.5f,1.5f);guildXp(p,5);} }catch(Exception ignored){}}
    /**
     * Returns early for moves that stay in the same X/Z block column, so looking around, jumping
     * or moving inside a block never hits the database.
     */
    @EventHandler public void move(PlayerMoveEvent e){if(e.getTo()==null||(e.getFrom().getBlockX()==e.getTo().getBlockX()&&e.getFrom().getBlockZ()==e.getTo().getBlockZ()))return;Player p=e.getPlayer();discover(p,"biome:"+p.getLocation().getBlock().getBiome().name(),"Biome — "+p.getLocation().getBlock().getBiome().name().replace('_',' '));}
    /**
     * Any killed entity with the trial tag counts while the killer has an active trial, whichever
     * player owns it. need is 10 + realm/10*5 in integer math: realm 10 needs 15 kills and realm
     * 100 needs 60. If saving fails, the method returns before clearing the maps, so the trial
     * stays active. Tagged kills never reach the boss check, which looks for any tag containing
     * "boss" and keys the discovery by entity type.
     */
    @EventHandler public void death(EntityDeathEvent e){Player p=e.getEntity().getKiller();if(p==null)return;if(e.getEntity().getScoreboardTags().contains("esn_realm_trial")&&trialRealm.containsKey(p.getUniqueId())){trialZombies.remove(e.getEntity().getUniqueId());int k=trialKills.merge(p.getUniqueId(),1,Integer::sum),realm=trialRealm.get(p.getUniqueId()),need=10+realm/10*5;p.sendActionBar(ChatColor.YELLOW+"Realm Trial: "+k+"/"+need+" zombies");if(k>=need){try(PreparedStatement s=db.prepareStatement("INSERT OR IGNORE INTO realm_trials(uuid,realm) VALUES(?,?)")){s.setString(1,p.getUniqueId().toString());s.setInt(2,realm);s.executeUpdate();}catch(SQLException ex){plugin.getLogger().severe("Failed to save Realm trial completion for "+p.getName()+": "+ex.getMessage());p.sendMessage(ChatColor.RED+"Trial completion could not be saved safely. Please contact staff.");return;}trialKills.remove(p.getUniqueId());trialRealm.remove(p.getUniqueId());Location ret=trialReturn.remove(p.getUniqueId());if(ret!=null)p.teleport(ret);p.sendMessage(ChatColor.GREEN+"✦ Realm "+realm+" Ascension Trial complete! Use /realm advance to unlock it.");}return;} if(e.getEntity().getScoreboardTags().stream().anyMatch(t->t.toLowerCase(Locale.ROOT).contains("boss")))discover(p,"boss:"+e.getEntity().getType().name(),"Boss — "+e.getEntity().getType().name().replace('_',' '));}
    /**
     * Returns 0 on any error, which can make the realm and story checks fail.
     */
    private int discoveries(Player p){try(PreparedStatement s=db.prepareStatement("SELECT COUNT(*) FROM discoveries WHERE uuid=?")){s.setString(1,p.getUniqueId().toString());try(ResultSet r=s.executeQuery()){return r.next()?r.getInt(1):0;}}catch(Exception e){return 0;}}

    private boolean realmClaimed(Player p,int realm) throws Exception {try(PreparedStatement s=db.prepareStatement("SELECT 1 FROM realm_claims WHERE uuid=? AND realm=?")){s.setString(1,p.getUniqueId().toString());s.setInt(2,realm);try(ResultSet r=s.executeQuery()){return r.next();}}}
    /**
     * The 20 materials repeat every 20 realms through (realm-1)%20: realm 1 and realm 21 both give
     * a sword, and realm 14 gives elytra. Unbreaking is min(200, 25+realm), so realm 100 gets 125
     * and the cap is never reached for realms 1 to 100. Only items with durability receive it.
     */
    private ItemStack realmExclusive(int realm){Material[] mats={Material.NETHERITE_SWORD,Material.NETHERITE_PICKAXE,Material.NETHERITE_AXE,Material.NETHERITE_SHOVEL,Material.NETHERITE_HELMET,Material.NETHERITE_CHESTPLATE,Material.NETHERITE_LEGGINGS,Material.NETHERITE_BOOTS,Material.BOW,Material.CROSSBOW,Material.TRIDENT,Material.MACE,Material.SHIELD,Material.ELYTRA,Material.TOTEM_OF_UNDYING,Material.RECOVERY_COMPASS,Material.SPYGLASS,Material.HEART_OF_THE_SEA,Material.NETHER_STAR,Material.ECHO_SHARD};String[] names={"Realmblade","Realm Drill","Realm Cleaver","Realm Spade","Realm Crown","Realm Aegis","Realm Legguards","Realm Walkers","Realm Longbow","Realm Repeater","Realm Trident","Realmbreaker","Realmguard","Realm Wings","Realm Idol","Realm Compass","Realm Lens","Realm Heart","Realm Star","Realm Echo"};int i=(realm-1)%mats.length;ItemStack it=new ItemStack(mats[i]);ItemMeta m=it.getItemMeta();m.setDisplayName(ChatColor.GOLD+"✦ Realm "+realm+" "+names[i]+" ✦");m.setLore(List.of(ChatColor.LIGHT_PURPLE+"REALM "+realm+" EXCLUSIVE",ChatColor.GRAY+"Exclusive Realm unlock reward.",ChatColor.DARK_GRAY+"Only awarded for unlocking Realm "+realm+"."));it.setItemMeta(m);if(it.getType().getMaxDurability()>0)it.addUnsafeEnchantment(Enchantment.UNBREAKING,Math.min(200,25+realm));return it;}
    /**
     * The claim row is written before the item is given, and the (uuid,realm) key makes a second
     * insert throw rather than grant twice. Items that do not fit are dropped at the player's
     * feet.
     */
    private void claimRealm(Player p,int realm) throws Exception {int unlocked=val(p,"realm");if(realm>unlocked){p.sendMessage(ChatColor.RED+"Realm "+realm+" is still locked.");return;}if(realmClaimed(p,realm)){p.sendMessage(ChatColor.YELLOW+"Realm "+realm+" exclusive already claimed.");return;}try(PreparedStatement s=db.prepareStatement("INSERT INTO realm_claims(uuid,realm) VALUES(?,?)")){s.setString(1,p.getUniqueId().toString());s.setInt(2,realm);s.executeUpdate();}ItemStack item=realmExclusive(realm);p.getInventory().addItem(item).values().forEach(d->p.getWorld().dropItemNaturally(p.getLocation(),d));p.sendMessage(ChatColor.GOLD+"Claimed Realm "+realm+" exclusive: "+item.getItemMeta().getDisplayName());openRealm(p,realmPage.getOrDefault(p.getUniqueId(),0));}
    /**
     * The page is clamped to 0..5 with 18 realms per page in slots 9 to 26. Page 5 starts at realm
     * 91 and stops after 100, filling only 10 slots. Slot 4 holds the header and slots 45, 49 and
     * 53 hold the controls. Each slot makes its own claim query.
     */
    private void openRealm(Player p,int page) throws Exception {page=Math.max(0,Math.min(5,page));realmPage.put(p.getUniqueId(),page);int unlocked=val(p,"realm");Inventory inv=Bukkit.createInventory(null,54,REALM_MENU);ItemStack head=new ItemStack(Material.NETHER_STAR);ItemMeta hm=head.getItemMeta();hm.setDisplayName(ChatColor.GOLD+"Realm "+unlocked+"/100");hm.setLore(List.of(ChatColor.AQUA+"Every Realm has its own exclusive item.",ChatColor.GRAY+"Click unlocked rewards to claim them."));head.setItemMeta(hm);inv.setItem(4,head);for(int i=0;i<18;i++){int r=page*18+i+1;if(r>100)break;ItemStack it=realmExclusive(r);ItemMeta m=it.getItemMeta();List<String> lore=new ArrayList<>(m.getLore());boolean claimed=realmClaimed(p,r);lore.add(claimed?ChatColor.GREEN+"CLAIMED":r<=unlocked?ChatColor.YELLOW+"CLICK TO CLAIM":ChatColor.RED+"LOCKED");m.setLore(lore);it.setItemMeta(m);inv.setItem(9+i,it);}if(page>0)inv.setItem(45,named(Material.ARROW,ChatColor.YELLOW+"Previous Page"));inv.setItem(49,named(Material.BARRIER,ChatColor.RED+"Close"));if(page<5)inv.setItem(53,named(Material.ARROW,ChatColor.YELLOW+"Next Page"));p.openInventory(inv);}
    private ItemStack named(Material m,String n){ItemStack i=new ItemStack(m);ItemMeta x=i.getItemMeta();x.setDisplayName(n);i.setItemMeta(x);return i;}
    /**
     * Checks for a saved trial completion for this realm; realm advances to a multiple of 10 only
     * after this returns true.
     */
    private boolean trialDone(Player p,int realm) throws Exception {try(PreparedStatement s=db.prepareStatement("SELECT 1 FROM realm_trials WHERE uuid=? AND realm=?")){s.setString(1,p.getUniqueId().toString());s.setInt(2,realm);try(ResultSet r=s.executeQuery()){return r.next();}}}
    /**
     * The cave is cached and rebuilt only if its world is gone. It sits 260 blocks +X and +Z from
     * spawn, or from 0,0 with no spawn. y is min(35, surface-25), but at least minHeight+12: with
     * a surface of 70, min(35,45) gives 35. The box is 19x19x9 with deepslate brick shell and air
     * inside, and a 17x17 stone floor. Physics updates are skipped.
     */
    private Location trialCenter(Player p){if(trialCenter!=null&&trialCenter.getWorld()!=null)return trialCenter;World w=p.getWorld();Location sp=((ESNSMPPlugin)plugin).getSpawnManager().getSpawn();if(sp!=null)w=sp.getWorld();int x=(sp==null?0:sp.getBlockX())+260,z=(sp==null?0:sp.getBlockZ())+260,y=Math.max(w.getMinHeight()+12,Math.min(35,w.getHighestBlockYAt(x,z)-25));trialCenter=new Location(w,x+.5,y+1,z+.5);for(int dx=-9;dx<=9;dx++)for(int dz=-9;dz<=9;dz++)for(int dy=-1;dy<=7;dy++){boolean wall=Math.abs(dx)==9||Math.abs(dz)==9||dy==-1||dy==7;w.getBlockAt(x+dx,y+dy,z+dz).setType(wall?Material.DEEPSLATE_BRICKS:Material.AIR,false);}for(int dx=-8;dx<=8;dx++)for(int dz=-8;dz<=8;dz++)w.getBlockAt(x+dx,y-1,z+dz).setType(Material.STONE,false);return trialCenter;}
    // The trial tag is set before the spawn event fires so trialSpawn lets the zombie through.
    // Rows of five fill z +3..+8 of the cave, then -3..-8, so realm 100's 60 zombies fit inside.
    private void startTrial(Player p,int realm) throws Exception{if(trialRealm.containsKey(p.getUniqueId())){p.sendMessage(ChatColor.YELLOW+"Finish your current Realm trial first.");return;}Location c=trialCenter(p);trialReturn.put(p.getUniqueId(),p.getLocation().clone());trialKills.put(p.getUniqueId(),0);trialRealm.put(p.getUniqueId(),realm);p.teleport(c);int count=10+realm/10*5;for(int i=0;i<count;i++){Zombie z=c.getWorld().spawn(c.clone().add(i%5-2,0,i/5<6?3+i/5:3-i/5),Zombie.class,t->t.addScoreboardTag("esn_realm_trial"));z.addScoreboardTag("esnTrialOwner_"+p.getUniqueId());z.setRemoveWhenFarAway(false);trialZombies.add(z.getUniqueId());}p.sendMessage(ChatColor.DARK_RED+"✦ REALM "+realm+" ASCENSION TRIAL ✦ "+ChatColor.YELLOW+"Defeat "+count+" zombies. Only trial zombies can exist in this sealed cave.");}
    /**
     * Iterates a copy of each world's entity list while removing. The maps are cleared without
     * teleporting anyone back.
     */
    private void cleanupOrphanTrials(){for(World w:Bukkit.getWorlds())for(LivingEntity le:new ArrayList<>(w.getLivingEntities()))if(le.getScoreboardTags().contains("esn_realm_trial"))le.remove();trialZombies.clear();trialKills.clear();trialRealm.clear();trialReturn.clear();}
    /**
     * Ids of entities that are gone are pruned from the set. Zombies owned by this player are
     * removed. The stored return location is discarded here; trialQuit sends the player back to
     * it first. When no trials remain, every tracked zombie is removed.
     */
    private void cleanupTrial(UUID player){String tag="esnTrialOwner_"+player;Iterator<UUID> it=trialZombies.iterator();while(it.hasNext()){UUID id=it.next();Entity e=Bukkit.getEntity(id);if(e==null||!e.isValid()){it.remove();continue;}if(e.getScoreboardTags().contains(tag)){e.remove();it.remove();}}trialKills.remove(player);trialRealm.remove(player);trialReturn.remove(player);if(trialRealm.isEmpty()){for(UUID id:new HashSet<>(trialZombies)){Entity e=Bukkit.getEntity(id);if(e!=null)e.remove();}trialZombies.clear();}}
    /**
     * The player is teleported back before cleanupTrial runs, because cleanupTrial discards the
     * return location. This also runs for players with no trial, where it only prunes dead ids.
     */
    @EventHandler public void trialQuit(PlayerQuitEvent e){Location ret=trialReturn.get(e.getPlayer().getUniqueId());if(ret!=null)e.getPlayer().teleport(ret);cleanupTrial(e.getPlayer().getUniqueId());}
    /**
     * Cancels every creature spawn within 15 blocks (225 squared) of the cave centre unless the
     * entity already carries the trial tag.
     */
    @EventHandler public void trialSpawn(CreatureSpawnEvent e){if(trialCenter==null||e.getLocation().getWorld()!=trialCenter.getWorld())return;if(e.getLocation().distanceSquared(trialCenter)<=225&&!e.getEntity().getScoreboardTags().contains("esn_realm_trial"))e.setCancelled(true);}
    /**
     * Teleports a trial player back to the centre when a move leaves the cave world or goes past
     * 10 blocks (100 squared).
     */
    @EventHandler public void trialMove(PlayerMoveEvent e){Integer t=trialRealm.get(e.getPlayer().getUniqueId());if(t==null||e.getTo()==null)return;Location c=trialCenter(e.getPlayer());if(e.getTo().getWorld()!=c.getWorld()||e.getTo().distanceSquared(c)>100)e.getPlayer().teleport(c);}
    /**
     * To advance, the player needs level at least the next realm and at least max(1, need/2)
     * discoveries. Realm 2 needs level 2 and 1 discovery, and realm 50 needs level 50 and 25. At
     * multiples of 10 the first advance starts the trial, and a later advance unlocks. The menu
     * opens at page (need-1)/18, so realm 37 opens page 2.
     */
    private void realm(Player p,String[] a) throws Exception {int unlocked=val(p,"realm");if(a.length>0&&a[0].equalsIgnoreCase("advance")){if(unlocked>=100){p.sendMessage(ChatColor.GOLD+"You have mastered all 100 Realms.");return;}int level=levels==null?1:levels.chatLevel(p),need=unlocked+1;if(level>=need&&discoveries(p)>=Math.max(1,need/2)){if(need%10==0&&!trialDone(p,need)){startTrial(p,need);return;}try(PreparedStatement s=db.prepareStatement("UPDATE player SET realm=? WHERE uuid=?")){s.setInt(1,need);s.setString(2,p.getUniqueId().toString());s.executeUpdate();}p.sendMessage(ChatColor.GOLD+"✦ REALM "+need+" UNLOCKED ✦ "+ChatColor.YELLOW+"Open /realm to claim its exclusive item.");openRealm(p,(need-1)/18);}else p.sendMessage(ChatColor.RED+"Realm "+need+" requires ESN Level "+need+" and "+Math.max(1,need/2)+" discoveries.");return;}openRealm(p,(Math.max(1,unlocked)-1)/18);}
    /**
     * Every click in this view is cancelled, including clicks in the player's own inventory. realm
     * is page*18 + raw - 8, so slot 9 on page 1 gives realm 19.
     */
    @EventHandler public void realmMenuClick(InventoryClickEvent e){if(!e.getView().getTitle().equals(REALM_MENU))return;e.setCancelled(true);if(!(e.getWhoClicked() instanceof Player p))return;try{int raw=e.getRawSlot(),page=realmPage.getOrDefault(p.getUniqueId(),0);if(raw>=9&&raw<27){int realm=page*18+(raw-9)+1;if(realm<=100)claimRealm(p,realm);}else if(raw==45&&page>0)openRealm(p,page-1);else if(raw==53&&page<5)openRealm(p,page+1);else if(raw==49)p.closeInventory();}catch(Exception x){p.sendMessage(ChatColor.RED+"Realm rewards unavailable.");}}
    /**
     * The stage index caps at 4, whose condition is always false, so the story stops after four
     * rewards. A stage advances only when /story is run and its condition holds. The key argument
     * is min(99, (q+1)*20 - 1), which gives 19 for q=0 and 79 for q=3.
     */
    private void quest(Player p) throws Exception {int q=val(p,"quest");String[] story={"The First Footsteps","Whispers Beyond Spawn","Hunter's Oath","The Broken Seal","Realmwalker"};int s=Math.min(q,story.length-1);p.sendMessage(ChatColor.LIGHT_PURPLE+"NPC STORY: "+story[s]);p.sendMessage(ChatColor.GRAY+(s==0?"Discover 3 biomes.":s==1?"Reach Realm 5.":s==2?"Defeat a boss.":s==3?"Reach 15 discoveries.":"Continue mastering the Realms."));boolean done=s==0?discoveries(p)>=3:s==1?val(p,"realm")>=5:s==2?hasPrefix(p,"boss:"):s==3?discoveries(p)>=15:false;if(done&&q<4){try(PreparedStatement u=db.prepareStatement("UPDATE player SET quest=quest+1 WHERE uuid=?")){u.setString(1,p.getUniqueId().toString());u.executeUpdate();}p.getInventory().addItem(MegaCrates.key(Math.min(99,(q+1)*20-1))).values().forEach(d->p.getWorld().dropItemNaturally(p.getLocation(),d));p.sendMessage(ChatColor.GREEN+"Story stage complete! A Realm crate key was awarded.");}}
    /**
     * The prefix is matched with LIKE plus a trailing %; the one caller passes "boss:", which has
     * no wildcard characters.
     */
    private boolean hasPrefix(Player p,String pre) throws Exception{try(PreparedStatement s=db.prepareStatement("SELECT 1 FROM discoveries WHERE uuid=? AND k LIKE ? LIMIT 1")){s.setString(1,p.getUniqueId().toString());s.setString(2,pre+"%");try(ResultSet r=s.executeQuery()){return r.next();}}}

    /**
     * With no arguments it shows guild stats, and prints nothing if the guild row is missing.
     * create joins the remaining words with spaces. Because name is the primary key, a taken name
     * throws before the player row changes, and onCommand reports the failure. Other subcommands
     * do nothing.
     */
    private void guild(Player p,String[] a) throws Exception {String g=text(p,"guild");if(a.length==0){if(g==null||g.isBlank()){p.sendMessage(ChatColor.GOLD+"/guildhq create <name>");return;}try(PreparedStatement s=db.prepareStatement("SELECT xp,level,bank FROM guilds WHERE name=?")){s.setString(1,g);try(ResultSet r=s.executeQuery()){if(r.next())p.sendMessage(ChatColor.BLUE+"Guild HQ "+g+ChatColor.GRAY+" | Level "+r.getInt("level")+" | XP "+r.getInt("xp")+" | Bank "+r.getInt("bank"));}}return;}if(a[0].equalsIgnoreCase("create")&&a.length>1){if(g!=null&&!g.isBlank()){p.sendMessage(ChatColor.RED+"You already belong to a guild.");return;}String name=String.join(" ",Arrays.copyOfRange(a,1,a.length));try(PreparedStatement s=db.prepareStatement("INSERT INTO guilds(name,owner) VALUES(?,?)")){s.setString(1,name);s.setString(2,p.getUniqueId().toString());s.executeUpdate();}try(PreparedStatement s=db.prepareStatement("UPDATE player SET guild=? WHERE uuid=?")){s.setString(1,name);s.setString(2,p.getUniqueId().toString());s.executeUpdate();}p.sendMessage(ChatColor.GREEN+"Guild HQ founded: "+name);}}
    /**
     * SQLite evaluates the SET expressions with the old row values, so xp+? is the new total.
     * Level is min(25, 1 + total/100): 250 XP gives level 3, and level 25 is reached at 2400 XP.
     * Errors are swallowed.
     */
    private void guildXp(Player p,int n){try{String g=text(p,"guild");if(g==null||g.isBlank())return;try(PreparedStatement s=db.prepareStatement("UPDATE guilds SET xp=xp+?,level=MIN(25,1+(xp+?)/100) WHERE name=?")){s.setInt(1,n);s.setInt(2,n);s.setString(3,g);s.executeUpdate();}}catch(Exception ignored){}}
    /**
     * Non-player senders are ignored. The switch uses the command's registered name, so aliases
     * still route. titlemenu runs "title" as the player. Returning true every time means Bukkit
     * never shows usage text.
     */
    @Override public boolean onCommand(CommandSender s,Command c,String l,String[] a){if(!(s instanceof Player p))return true;try{switch(c.getName()){case "realm"->realm(p,a);case "story"->quest(p);case "discoveries"->p.sendMessage(ChatColor.AQUA+"Journal discoveries: "+discoveries(p));case "guildhq"->guild(p,a);case "titlemenu"->Bukkit.dispatchCommand(p,"title");}}catch(Exception e){p.sendMessage(ChatColor.RED+"Progression system unavailable.");plugin.getLogger().warning("World progression: "+e.getMessage());}return true;}

    /**
     * Ends every trial through cleanupOrphanTrials, so players still in the cave are not sent
     * back, then closes the database.
     */
    @Override public void close() throws Exception {cleanupOrphanTrials();realmPage.clear();if(db!=null)db.close();}
}
