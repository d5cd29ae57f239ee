/*
 * Runs an adventure layer on a Bukkit server: player classes with a charge-up ultimate, rifts,
 * boss rushes, hunts, bounties, timed world events, mythic item drops and fusion, and a
 * downed-and-revive state. Per-player combat state lives in in-memory maps that are filled by
 * event handlers and cleared on quit, while lasting progress (class, counters, records, guilds,
 * trophies, achievements) goes to a SQLite file. Bosses are marked with scoreboard tags and a
 * spawn time in their data container. The death, cleanup and quit handlers read those tags to
 * track rush progress and remove expired bosses. Commands go through onCommand to private helpers,
 * and three scheduler tasks started in the constructor drive the world events and the cleanup.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Wolf;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/** Classes, ultimates, rifts, boss rushes, events, trophies, guilds, records and social recovery. */
public final class ESNAdventureEngine implements Listener, CommandExecutor, AutoCloseable {
 /**
  * The connection is opened once in the constructor, shared by every query method, and closed in
  * close().
  */
 private final JavaPlugin plugin; private final ESNDataStore eco; private Connection db;
 /**
  * ultimate holds each player's meter from 0 to 100, filled by hit() and emptied by ultimate().
  * streak counts boss kills since the player last died. cd holds the epoch-millisecond time at
  * which the item-ability cooldown ends.
  */
 private final Map<UUID,Integer> ultimate=new HashMap<>(); private final Map<UUID,Integer> streak=new HashMap<>(); private final Map<UUID,Long> cd=new HashMap<>();
 /**
  * rarity and ability tag generated item meta, and spawnedAt stamps bosses with their spawn time
  * in milliseconds. event keeps its last name after eventEnd passes, so handlers check eventEnd
  * before trusting it. downed maps a player to the deadline that the delayed kill task compares
  * against.
  */
 private final NamespacedKey rarity,ability,spawnedAt; private String event="CALM"; private final Map<UUID,Long> downed=new HashMap<>();
 /**
  * Holds the name of the player who last killed each player, set in playerDeath().
  */
 private final Map<UUID,String> nemesis=new HashMap<>();
 /**
  * bounty is the target kill count picked by bountyBoard(). bountyProgress counts hostile kills
  * toward it and is reset to 0 on death, while the target is kept.
  */
 private final Map<UUID,Integer> bounty=new HashMap<>(), bountyProgress=new HashMap<>();
 /**
  * activeRush blocks a second rush per owner. adventureBosses is the set that the periodic cleanup
  * walks. rushBosses maps a rush owner to the boss UUIDs still alive, so quit() can remove them.
  */
 private final Set<UUID> activeRush=new HashSet<>(); private final Set<UUID> adventureBosses=new HashSet<>(); private final Map<UUID,Set<UUID>> rushBosses=new HashMap<>(); private long eventEnd=0;
 /**
  * The /class command accepts only these names after upper-casing, and unknown stored values make
  * ultimate() apply no class effect.
  */
 private static final String[] CLASSES={"BERSERKER","ASSASSIN","PALADIN","MAGE","RANGER","NECROMANCER","TITAN"};
 /**
  * Opens adventure-engine.db in the plugin data folder and creates the six tables if they are
  * missing. It then schedules world-event pulses (first after 2400 ticks, then every 24000), a
  * startup cleanup after 40 ticks, and a periodic cleanup every 1200 ticks.
  */
 public ESNAdventureEngine(JavaPlugin p, ESNDataStore e) throws Exception{plugin=p;eco=e;rarity=new NamespacedKey(p,"adv_rarity");ability=new NamespacedKey(p,"adv_ability");spawnedAt=new NamespacedKey(p,"adv_spawned_at");db=DriverManager.getConnection("jdbc:sqlite:"+new File(p.getDataFolder(),"adventure-engine.db"));try(Statement s=db.createStatement()){s.execute("CREATE TABLE IF NOT EXISTS profile(uuid TEXT PRIMARY KEY,class TEXT DEFAULT 'BERSERKER',bossstreak INTEGER DEFAULT 0,rifts INTEGER DEFAULT 0,rush INTEGER DEFAULT 0,endless INTEGER DEFAULT 0,reputation INTEGER DEFAULT 0,ultimates INTEGER DEFAULT 0)");s.execute("CREATE TABLE IF NOT EXISTS records(k TEXT PRIMARY KEY,v INTEGER DEFAULT 0,holder TEXT DEFAULT '')");s.execute("CREATE TABLE IF NOT EXISTS guilds(uuid TEXT PRIMARY KEY,guild TEXT DEFAULT '',xp INTEGER DEFAULT 0)");s.execute("CREATE TABLE IF NOT EXISTS trophies(uuid TEXT,k TEXT,n INTEGER DEFAULT 0,PRIMARY KEY(uuid,k))");s.execute("CREATE TABLE IF NOT EXISTS collections(uuid TEXT,k TEXT,n INTEGER DEFAULT 0,PRIMARY KEY(uuid,k))");s.execute("CREATE TABLE IF NOT EXISTS achievements(uuid TEXT,k TEXT,PRIMARY KEY(uuid,k))");} Bukkit.getScheduler().runTaskTimer(p,this::pulse,2400,24000); Bukkit.getScheduler().runTaskLater(p,()->cleanupAdventure(true),40);Bukkit.getScheduler().runTaskTimer(p,()->cleanupAdventure(false),1200L,1200L);}

 /**
  * INSERT OR IGNORE leaves an existing row alone, so the column defaults apply only on first use.
  * Every profile read or update calls this first.
  */
 private void ensure(Player p)throws Exception{try(PreparedStatement q=db.prepareStatement("INSERT OR IGNORE INTO profile(uuid) VALUES(?)")){q.setString(1,p.getUniqueId().toString());q.executeUpdate();}}
 /**
  * Falls back to BERSERKER if no row comes back, which also matches the column default.
  */
 private String cls(Player p)throws Exception{ensure(p);try(PreparedStatement q=db.prepareStatement("SELECT class FROM profile WHERE uuid=?")){q.setString(1,p.getUniqueId().toString());try(ResultSet r=q.executeQuery()){return r.next()?r.getString(1):"BERSERKER";}}}
 /**
  * Adds n to the named profile column. Errors are logged rather than thrown because event handlers
  * call this and cannot propagate checked exceptions.
  */
 private void inc(Player p,String col,int n){try{ensure(p);try(PreparedStatement q=db.prepareStatement("UPDATE profile SET "+col+"="+col+"+? WHERE uuid=?")){q.setInt(1,n);q.setString(2,p.getUniqueId().toString());q.executeUpdate();}}catch(Exception e){plugin.getLogger().warning("Adventure progress: "+e.getMessage());}}
 /**
  * Non-players are ignored, and the method always returns true, so Bukkit never prints a usage
  * line. A /class name is upper-cased with Locale.ROOT and must be in CLASSES before it is stored.
  * Any exception from a helper becomes a chat error plus a console warning.
  */
 @Override public boolean onCommand(CommandSender s,Command c,String l,String[]a){if(!(s instanceof Player p))return true;try{switch(c.getName()){case"adventure"->p.sendMessage(ChatColor.LIGHT_PURPLE+"ESN Adventure Engine | Event "+event+" | Class "+cls(p)+" | Ultimate "+ultimate.getOrDefault(p.getUniqueId(),0)+"%");case"class"->{if(a.length==0){p.sendMessage(ChatColor.GOLD+"Classes: "+String.join(", ",CLASSES)+" | /class <name>");break;}String v=a[0].toUpperCase(Locale.ROOT);if(!Arrays.asList(CLASSES).contains(v)){p.sendMessage(ChatColor.RED+"Unknown class.");break;}try(PreparedStatement q=db.prepareStatement("UPDATE profile SET class=? WHERE uuid=?")){ensure(p);q.setString(1,v);q.setString(2,p.getUniqueId().toString());q.executeUpdate();}p.sendMessage(ChatColor.GREEN+"Class equipped: "+v);}case"ultimate"->ultimate(p);case"rift"->startRift(p);case"bossrush"->startRush(p);case"records"->records(p);case"guild"->guild(p,a);case"trophies"->trophies(p);case"bountyboard"->bountyBoard(p);case"hunt"->hunt(p);case"artifactfusion"->fusion(p);case"adventureachievements"->achievements(p);case"revive"->revive(p);}}catch(Exception e){p.sendMessage(ChatColor.RED+"Adventure system unavailable; check console.");plugin.getLogger().warning("Adventure command: "+e.getMessage());}return true;}

 /**
  * Requires a full meter, resets it to 0 and bumps the ultimates counter before applying the class
  * effect. For example, BERSERKER gets Strength V (amplifier 4) for 200 ticks, PALADIN heals 12
  * capped at max health, and NECROMANCER's four non-persistent hounds are removed after 6000
  * ticks. The particles and broadcast run for any class value.
  */
 private void ultimate(Player p)throws Exception{if(ultimate.getOrDefault(p.getUniqueId(),0)<100){p.sendMessage(ChatColor.RED+"Ultimate meter is not full.");return;}ultimate.put(p.getUniqueId(),0);inc(p,"ultimates",1);String c=cls(p);switch(c){case"BERSERKER"->p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,200,4));case"ASSASSIN"->{p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,240,3));p.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY,100,0));}case"PALADIN"->{p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,240,2));p.setHealth(Math.min(p.getAttribute(Attribute.MAX_HEALTH).getValue(),p.getHealth()+12));}case"MAGE"->blast(p,18,12);case"RANGER"->blast(p,14,18);case"NECROMANCER"->{for(int i=0;i<4;i++){Wolf w=(Wolf)p.getWorld().spawnEntity(p.getLocation(),EntityType.WOLF);w.setOwner(p);w.setCustomName(ChatColor.DARK_PURPLE+"Soul Hound");w.addScoreboardTag("esnSoulHound");w.setPersistent(false);w.setRemoveWhenFarAway(true);Bukkit.getScheduler().runTaskLater(plugin,()->{if(w.isValid()&&!w.isDead())w.remove();},6000);}}case"TITAN"->{p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,300,3));p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,300,2));}}p.getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING,p.getLocation().add(0,1,0),100,2,2,2,.2);Bukkit.broadcastMessage(ChatColor.GOLD+p.getName()+" unleashed "+c+" ULTIMATE!");}
 /**
  * getNearbyEntities uses a box of half-size r on each axis, not a sphere. Only Monster instances
  * are hit, with the player credited as the damager.
  */
 private void blast(Player p,double dmg,double r){for(Entity e:p.getNearbyEntities(r,r,r))if(e instanceof Monster m)m.damage(dmg,p);}
 /**
  * The rift centre is offset 8 blocks on X and Z. Waves spawn at ticks 0, 240 and 480 with 5, 8
  * and 11 mobs, and the guardian appears at tick 760, after the last wave. wave is copied into a
  * final local so that the lambda can capture it.
  */
 private void startRift(Player p){Location o=p.getLocation().clone().add(8,0,8);Bukkit.broadcastMessage(ChatColor.DARK_PURPLE+"A RIFT opened near "+p.getName()+"! Survive three waves.");for(int w=0;w<3;w++){int wave=w;Bukkit.getScheduler().runTaskLater(plugin,()->spawnWave(o,5+wave*3,"esnRift"),wave*240L);}Bukkit.getScheduler().runTaskLater(plugin,()->{LivingEntity b=spawnBoss(o,EntityType.ENDERMAN,"RIFT GUARDIAN",8000);b.addScoreboardTag("esnRiftBoss");},760);}
 /**
  * Set.add returns false when the owner is already present, which both blocks a second rush and
  * marks this one as active.
  */
 private void startRush(Player p){if(!activeRush.add(p.getUniqueId())){p.sendMessage(ChatColor.RED+"You already have an active Boss Rush.");return;}Bukkit.broadcastMessage(ChatColor.RED+p.getName()+" started BOSS RUSH: five bosses, one at a time!");spawnRush(p,1);}
 /**
  * Odd stages spawn a ravager and even stages a wither skeleton. The requested HP is
  * 5000+(stage-1)*2500, but spawnBoss caps it at 1000, so stage 1 (5000) and stage 5 (15000) both
  * end at 1000. The owner and stage tags are what death() reads to advance the rush.
  */
 private void spawnRush(Player p,int stage){if(!p.isOnline()){activeRush.remove(p.getUniqueId());return;}LivingEntity b=spawnBoss(p.getLocation().clone().add(7,0,7),stage%2==1?EntityType.RAVAGER:EntityType.WITHER_SKELETON,"RUSH "+stage,5000+(stage-1)*2500);b.addScoreboardTag("esnRushBoss");b.addScoreboardTag("esnRushOwner_"+p.getUniqueId());b.addScoreboardTag("esnRushStage_"+stage);rushBosses.computeIfAbsent(p.getUniqueId(),k->new HashSet<>()).add(b.getUniqueId());}
 /**
  * Each mob lands at a random offset from -7 to 7 on X and Z, one block above o. The tag given
  * (esnRift, esnVoidInvasion) decides whether lethal() treats the area as an instance.
  */
 private void spawnWave(Location o,int n,String tag){for(int i=0;i<n;i++){Location q=o.clone().add(ThreadLocalRandom.current().nextInt(-7,8),1,ThreadLocalRandom.current().nextInt(-7,8));Monster m=(Monster)o.getWorld().spawnEntity(q,ThreadLocalRandom.current().nextBoolean()?EntityType.ZOMBIE:EntityType.SKELETON);m.addScoreboardTag(tag);m.setCustomName(ChatColor.DARK_PURPLE+"Riftborn");}}
 /**
  * This method changes the Y of the Location passed in, moving it to one block above the highest
  * block at that column. Max health is capped at 1000, so a requested 8000 becomes 1000. The boss
  * gets the common boss tag, is added to adventureBosses, and is stamped with spawnedAt for
  * cleanup. It also gets one random modifier tag, which hit() reads.
  */
 private LivingEntity spawnBoss(Location o,EntityType t,String name,double hp){o.setY(o.getWorld().getHighestBlockYAt(o.getBlockX(),o.getBlockZ())+1);LivingEntity b=(LivingEntity)o.getWorld().spawnEntity(o,t);b.setCustomName(ChatColor.RED+name);b.setCustomNameVisible(true);b.setPersistent(true);b.setGlowing(true);AttributeInstance attribute=b.getAttribute(Attribute.MAX_HEALTH);if(attribute!=null){double safeHp=Math.min(1000.0,hp);attribute.setBaseValue(safeHp);b.setHealth(safeHp);}b.addScoreboardTag("esnAdventureBoss");adventureBosses.add(b.getUniqueId());b.getPersistentDataContainer().set(spawnedAt,PersistentDataType.LONG,System.currentTimeMillis());String[]mods={"BERSERK","VAMPIRIC","TELEPORTER","JUGGERNAUT","SUMMONER","VOID"};b.addScoreboardTag("esnMod_"+mods[ThreadLocalRandom.current().nextInt(mods.length)]);return b;}

 /**
  * Only buffs monsters spawned before eventEnd. BLOOD_MOON gives Strength III and Speed II for
  * 1200 ticks. VOID_INVASION gives Resistance II and a 12% chance of the esnElite tag.
  */
 @EventHandler public void eventSpawn(CreatureSpawnEvent e){if(System.currentTimeMillis()>=eventEnd||!(e.getEntity() instanceof Monster m))return;if(event.equals("BLOOD_MOON")){m.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,1200,2));m.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,1200,1));}if(event.equals("VOID_INVASION")){m.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,1200,1));if(ThreadLocalRandom.current().nextDouble()<.12)m.addScoreboardTag("esnElite");}}
 /**
  * Runs only while an event is active and only for kills credited to a player. During
  * DOUBLE_BOSS_REWARDS, a world, biome or swamp boss pays 5000 coins, and the message is sent even
  * if the deposit fails. During TREASURE_RUSH, any monster has a 12% chance to drop a key.
  */
 @EventHandler public void eventRewards(EntityDeathEvent e){if(System.currentTimeMillis()>=eventEnd)return;Player p=e.getEntity().getKiller();if(p==null)return;if(event.equals("DOUBLE_BOSS_REWARDS")&&(e.getEntity().getScoreboardTags().contains("esnWorldBoss")||e.getEntity().getScoreboardTags().contains("esnBiomeBoss")||e.getEntity().getScoreboardTags().contains("esnSwampBoss"))){try{eco.deposit(p,5000);}catch(Exception ignored){}p.sendMessage(ChatColor.GOLD+"Double Boss Rewards event bonus: +5,000 Coins");}if(event.equals("TREASURE_RUSH")&&e.getEntity() instanceof Monster&&ThreadLocalRandom.current().nextDouble()<.12)e.getDrops().add(LootDrops.key());}
 /**
  * The attacker is a player hitting directly or the player who shot the projectile. The meter
  * gains max(1, finalDamage/3) truncated, so 9 damage adds 3 and 2 damage adds 1, capped at 100.
  * This uses the final damage before the class multipliers: BERSERKER ×1.2 below 35% health, and
  * ASSASSIN ×1.75 on an 8% roll. Tagged bosses apply their modifiers too: BERSERK ×1.5 below 35%
  * health, and TELEPORTER a 5% jump next to a player attacker.
  */
 @EventHandler public void hit(EntityDamageByEntityEvent e){Player p=e.getDamager() instanceof Player q?q:e.getDamager() instanceof Projectile pr&&pr.getShooter() instanceof Player q?q:null;if(p!=null){ultimate.put(p.getUniqueId(),Math.min(100,ultimate.getOrDefault(p.getUniqueId(),0)+(int)Math.max(1,e.getFinalDamage()/3)));try{String c=cls(p);if(c.equals("BERSERKER")&&p.getHealth()<p.getAttribute(Attribute.MAX_HEALTH).getValue()*.35)e.setDamage(e.getDamage()*1.2);if(c.equals("ASSASSIN")&&ThreadLocalRandom.current().nextDouble()<.08)e.setDamage(e.getDamage()*1.75);}catch(Exception ignored){}}if(e.getEntity() instanceof LivingEntity b&&b.getScoreboardTags().contains("esnAdventureBoss"))for(String t:b.getScoreboardTags()){if(t.equals("esnMod_BERSERK")&&b.getHealth()<b.getAttribute(Attribute.MAX_HEALTH).getValue()*.35)e.setDamage(e.getDamage()*1.5);if(t.equals("esnMod_TELEPORTER")&&ThreadLocalRandom.current().nextDouble()<.05&&p!=null){b.teleport(p.getLocation().clone().add(2,0,2));}}}
 /**
  * Both "esnRushOwner_" and "esnRushStage_" are 13 characters long, so substring(13) yields the
  * UUID or the stage number. Rush progress follows the owner named in the tag, not the killer,
  * so it goes on when no player killed the boss. A stage below 5 with the owner online spawns
  * the next boss 80 ticks later. Stage 5, or an owner
  * who is offline, ends the rush, and only an online owner is paid.
  */
 @EventHandler public void death(EntityDeathEvent e){LivingEntity b=e.getEntity();if(b.getScoreboardTags().contains("esnAdventureBoss")){adventureBosses.remove(b.getUniqueId());for(String tag:b.getScoreboardTags())if(tag.startsWith("esnRushOwner_"))try{UUID owner=UUID.fromString(tag.substring(13));Set<UUID> ids=rushBosses.get(owner);if(ids!=null){ids.remove(b.getUniqueId());if(ids.isEmpty())rushBosses.remove(owner);}}catch(Exception ignored){}}if(b.getScoreboardTags().contains("esnRushBoss")){int stage=0;UUID owner=null;for(String t:b.getScoreboardTags()){if(t.startsWith("esnRushStage_"))try{stage=Integer.parseInt(t.substring(13));}catch(Exception ignored){}if(t.startsWith("esnRushOwner_"))try{owner=UUID.fromString(t.substring(13));}catch(Exception ignored){}}if(owner!=null){Player o=Bukkit.getPlayer(owner);if(stage<5&&o!=null){int nextStage=stage+1;Bukkit.getScheduler().runTaskLater(plugin,()->spawnRush(o,nextStage),80L);}else{activeRush.remove(owner);if(o!=null){try{eco.deposit(o,10000);}catch(Exception ex){plugin.getLogger().warning("Boss Rush deposit: "+ex.getMessage());}achievement(o,"Boss Rush Champion");o.sendMessage(ChatColor.GOLD+"BOSS RUSH COMPLETE! +10,000 Coins.");}}}}Player p=b.getKiller();if(p==null)return;if(b instanceof Monster&&!b.getScoreboardTags().contains("esnAdventureBoss")){Integer target=bounty.get(p.getUniqueId());if(target!=null){int n=bountyProgress.merge(p.getUniqueId(),1,Integer::sum);if(n>=target){bounty.remove(p.getUniqueId());bountyProgress.remove(p.getUniqueId());try{eco.deposit(p,2500);}catch(Exception ex){plugin.getLogger().warning("Bounty deposit: "+ex.getMessage());}inc(p,"reputation",15);achievement(p,"Bounty Hunter");p.sendMessage(ChatColor.GOLD+"Bounty complete! +2,500 Coins +15 reputation.");}else p.sendActionBar(ChatColor.YELLOW+"Bounty "+n+"/"+target);}}if(b.getScoreboardTags().contains("esnAdventureBoss")||b.getScoreboardTags().contains("esnWorldBoss")||b.getScoreboardTags().contains("esnBiomeBoss")||b.getScoreboardTags().contains("esnSwampBoss")){int st=streak.merge(p.getUniqueId(),1,Integer::sum);inc(p,"reputation",5);trophy(p,"boss");if(b.getScoreboardTags().contains("esnRiftBoss")){inc(p,"rifts",1);trophy(p,"rift");achievement(p,"Riftwalker");}if(b.getScoreboardTags().contains("esnRushBoss"))inc(p,"rush",1);if(st>=10)achievement(p,"Titanbreaker");if(st%5==0)p.sendMessage(ChatColor.GOLD+"Boss streak "+st+"! Bonus reputation earned.");if(ThreadLocalRandom.current().nextDouble()<.12)e.getDrops().add(mythicItem(p));updateRecord("boss_streak",st,p);}}
 /**
  * Leaves the downed state, resets the boss streak and bounty progress while keeping the bounty
  * target, and records the killer's name if another player did it.
  */
 @EventHandler public void playerDeath(PlayerDeathEvent e){Player p=e.getEntity();downed.remove(p.getUniqueId());streak.put(p.getUniqueId(),0);bountyProgress.put(p.getUniqueId(),0);Player k=p.getKiller();if(k!=null)nemesis.put(p.getUniqueId(),k.getName());}
 /**
  * A lethal hit only downs the player while a rift mob, rift boss or rush boss exists in the same
  * world; otherwise it kills as normal. Health is set to 2, or to max health if that is lower, and
  * never below 1. A hit taken while already downed is not cancelled. The 200-tick task (10 seconds)
  * kills a player still downed under its own deadline, so a player not revived by then is killed.
  */
 @EventHandler public void lethal(EntityDamageEvent e){if(!(e.getEntity() instanceof Player p))return;if(!downed.containsKey(p.getUniqueId())&&e.getFinalDamage()>=p.getHealth()){boolean instance=p.getWorld().getLivingEntities().stream().anyMatch(z->z.getScoreboardTags().contains("esnRift")||z.getScoreboardTags().contains("esnRiftBoss")||z.getScoreboardTags().contains("esnRushBoss"));if(!instance)return;e.setCancelled(true);p.setHealth(Math.max(1,Math.min(2,p.getAttribute(Attribute.MAX_HEALTH).getValue())));p.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,200,8));long until=System.currentTimeMillis()+10000;downed.put(p.getUniqueId(),until);p.sendMessage(ChatColor.RED+"DOWNED! A teammate has 10 seconds to use /revive near you.");Bukkit.getScheduler().runTaskLater(plugin,()->{if(Objects.equals(downed.get(p.getUniqueId()),until)){downed.remove(p.getUniqueId());p.setHealth(0);}},200);}}

 /**
  * Picks a random base item, rarity and ability. The rarity and ability are stored in the meta's
  * data container, which use() and fusion() read, and the display name is built from the same
  * values.
  */
 private ItemStack mythicItem(Player p){Material[]ms={Material.NETHERITE_SWORD,Material.NETHERITE_AXE,Material.BOW,Material.NETHERITE_CHESTPLATE};ItemStack i=new ItemStack(ms[ThreadLocalRandom.current().nextInt(ms.length)]);ItemMeta m=i.getItemMeta();String[]rs={"RARE","EPIC","LEGENDARY","MYTHIC","DIVINE","FORBIDDEN"};String[]ab={"METEOR","VOID_DASH","CHAIN_LIGHTNING","GROUND_SLAM","SOUL_STEAL","TITAN_SMASH"};String r=rs[ThreadLocalRandom.current().nextInt(rs.length)];String a=ab[ThreadLocalRandom.current().nextInt(ab.length)];m.setDisplayName(ChatColor.LIGHT_PURPLE+r+" "+a.replace('_',' ')+" "+i.getType().name().replace('_',' '));m.setLore(List.of(ChatColor.GRAY+"Generated for "+p.getName(),ChatColor.GOLD+"Ability: "+a,ChatColor.AQUA+"Randomized ESN mythic drop"));m.getPersistentDataContainer().set(rarity,PersistentDataType.STRING,r);m.getPersistentDataContainer().set(ability,PersistentDataType.STRING,a);i.setItemMeta(m);return i;}
 /**
  * Only right-click actions (names containing RIGHT) on items carrying the ability key count. One
  * 20-second cooldown per player covers all abilities, and it is set before the effect runs.
  * VOID_DASH moves the player 8 blocks along their look direction.
  */
 @EventHandler public void use(PlayerInteractEvent e){if(!e.getAction().name().contains("RIGHT"))return;ItemStack i=e.getItem();if(i==null||!i.hasItemMeta())return;String a=i.getItemMeta().getPersistentDataContainer().get(ability,PersistentDataType.STRING);if(a==null)return;Player p=e.getPlayer();long now=System.currentTimeMillis();if(cd.getOrDefault(p.getUniqueId(),0L)>now){p.sendActionBar(ChatColor.RED+"Ability cooling down");return;}cd.put(p.getUniqueId(),now+20000);switch(a){case"METEOR","GROUND_SLAM","TITAN_SMASH"->blast(p,16,10);case"VOID_DASH"->p.teleport(p.getLocation().add(p.getLocation().getDirection().multiply(8)));case"CHAIN_LIGHTNING"->blast(p,12,14);case"SOUL_STEAL"->{blast(p,10,8);p.setHealth(Math.min(p.getAttribute(Attribute.MAX_HEALTH).getValue(),p.getHealth()+6));}}p.getWorld().spawnParticle(Particle.ENCHANT,p.getLocation(),50,1,1,1,.1);}

 /**
  * computeIfAbsent keeps an existing target, so reopening the board does not reroll it. A new
  * target falls between 3 and 8 kills, since nextInt's upper bound is exclusive.
  */
 private void bountyBoard(Player p){int n=bounty.computeIfAbsent(p.getUniqueId(),k->ThreadLocalRandom.current().nextInt(3,9));int done=bountyProgress.getOrDefault(p.getUniqueId(),0);p.sendMessage(ChatColor.GOLD+"BOUNTY BOARD: hostile mobs "+done+"/"+n+". Reward: 2,500 Coins +15 reputation.");}
 /**
  * The boss spawns 80 to 180 blocks toward positive X and Z. The clue prints the absolute block
  * difference on each axis, so it shows distance but not direction, and the 10000 HP becomes 1000
  * after spawnBoss's cap.
  */
 private void hunt(Player p){Location q=p.getLocation().clone().add(ThreadLocalRandom.current().nextInt(80,181),0,ThreadLocalRandom.current().nextInt(80,181));LivingEntity b=spawnBoss(q,EntityType.RAVAGER,"MYTHIC HUNT: "+new String[]{"Ashfang","Voidclaw","Dreadhorn","Stormmaw"}[ThreadLocalRandom.current().nextInt(4)],10000);b.addScoreboardTag("esnHunt");p.sendMessage(ChatColor.LIGHT_PURPLE+"HUNT CLUE: the target is roughly "+Math.abs(q.getBlockX()-p.getLocation().getBlockX())+" blocks east/west and "+Math.abs(q.getBlockZ()-p.getLocation().getBlockZ())+" north/south.");}
 /**
  * Both hands need the same known rarity, not the last tier. The main-hand item is promoted in
  * place to the next tier, for example EPIC with EPIC becomes LEGENDARY, and one off-hand item is
  * consumed. The ability key on the main-hand item stays as it was.
  */
 private void fusion(Player p){ItemStack a=p.getInventory().getItemInMainHand(),b=p.getInventory().getItemInOffHand();if(a==null||b==null||!a.hasItemMeta()||!b.hasItemMeta()){p.sendMessage(ChatColor.RED+"Hold generated artifacts in both hands.");return;}String ra=a.getItemMeta().getPersistentDataContainer().get(rarity,PersistentDataType.STRING),rb=b.getItemMeta().getPersistentDataContainer().get(rarity,PersistentDataType.STRING);if(ra==null||!Objects.equals(ra,rb)){p.sendMessage(ChatColor.RED+"Both items must have the same ESN rarity.");return;}String[]rs={"RARE","EPIC","LEGENDARY","MYTHIC","DIVINE","FORBIDDEN"};int at=Arrays.asList(rs).indexOf(ra);if(at<0||at==rs.length-1){p.sendMessage(ChatColor.RED+"These cannot be fused further.");return;}ItemMeta m=a.getItemMeta();m.getPersistentDataContainer().set(rarity,PersistentDataType.STRING,rs[at+1]);m.setDisplayName(ChatColor.LIGHT_PURPLE+rs[at+1]+" FUSED "+a.getType().name().replace('_',' '));a.setItemMeta(m);b.setAmount(b.getAmount()-1);p.sendMessage(ChatColor.GREEN+"Fusion succeeded: "+rs[at+1]+".");}
 /**
  * Lists at most 20 stored achievement names, with no ordering specified, or a placeholder line if
  * there are none.
  */
 private void achievements(Player p)throws Exception{try(PreparedStatement q=db.prepareStatement("SELECT k FROM achievements WHERE uuid=? LIMIT 20")){q.setString(1,p.getUniqueId().toString());try(ResultSet r=q.executeQuery()){p.sendMessage(ChatColor.AQUA+"ADVENTURE ACHIEVEMENTS");boolean any=false;while(r.next()){any=true;p.sendMessage(ChatColor.GREEN+"✓ "+r.getString(1));}if(!any)p.sendMessage(ChatColor.GRAY+"No adventure achievements yet.");}}}
 /**
  * The primary key on (uuid,k) with INSERT OR IGNORE makes granting an achievement again a no-op,
  * and errors are dropped silently.
  */
 private void achievement(Player p,String k){try(PreparedStatement q=db.prepareStatement("INSERT OR IGNORE INTO achievements(uuid,k) VALUES(?,?)")){q.setString(1,p.getUniqueId().toString());q.setString(2,k);q.executeUpdate();}catch(Exception ignored){}}
 /**
  * d starts at 64, a squared distance, so only downed players within 8 blocks count, and the
  * closest one wins. Removing the entry from downed makes the pending kill task in lethal() find
  * no matching deadline. The revived player gets health min(max, 10) and Resistance III for 100
  * ticks.
  */
 private void revive(Player p){Player best=null; double d=64; for(Player q:p.getWorld().getPlayers())if(q!=p&&downed.containsKey(q.getUniqueId())){double dist=q.getLocation().distanceSquared(p.getLocation());if(dist<d){d=dist;best=q;}}if(best==null){p.sendMessage(ChatColor.RED+"No downed teammate within 8 blocks.");return;}downed.remove(best.getUniqueId());best.setHealth(Math.min(best.getAttribute(Attribute.MAX_HEALTH).getValue(),10));best.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,100,2));inc(p,"reputation",10);p.sendMessage(ChatColor.GREEN+"Teammate revived! +10 reputation.");best.sendMessage(ChatColor.GREEN+p.getName()+" revived you!");}
 /**
  * A join name is stripped down to letters, digits, underscores and hyphens, and a name left blank
  * does nothing, without a message. The upsert changes only the guild column and keeps existing
  * xp. Any other argument shows the stored guild.
  */
 private void guild(Player p,String[]a)throws Exception{ensure(p);if(a.length>=2&&a[0].equalsIgnoreCase("join")){String g=a[1].replaceAll("[^A-Za-z0-9_-]","");if(g.isBlank())return;try(PreparedStatement q=db.prepareStatement("INSERT INTO guilds(uuid,guild,xp) VALUES(?,?,0) ON CONFLICT(uuid) DO UPDATE SET guild=excluded.guild")){q.setString(1,p.getUniqueId().toString());q.setString(2,g);q.executeUpdate();}p.sendMessage(ChatColor.GREEN+"Guild set to "+g+".");return;}try(PreparedStatement q=db.prepareStatement("SELECT guild,xp FROM guilds WHERE uuid=?")){q.setString(1,p.getUniqueId().toString());try(ResultSet r=q.executeQuery()){p.sendMessage(r.next()?ChatColor.GOLD+"Guild "+r.getString(1)+" | XP "+r.getInt(2):ChatColor.GRAY+"No guild. /guild join <name>");}}}
 /**
  * Upsert that starts a trophy count at 1 and increments it on each later call for the same key.
  */
 private void trophy(Player p,String k){try(PreparedStatement q=db.prepareStatement("INSERT INTO trophies(uuid,k,n) VALUES(?,?,1) ON CONFLICT(uuid,k) DO UPDATE SET n=n+1")){q.setString(1,p.getUniqueId().toString());q.setString(2,k);q.executeUpdate();}catch(Exception ignored){}}
 /**
  * Shows the player's 12 highest trophy counts.
  */
 private void trophies(Player p)throws Exception{try(PreparedStatement q=db.prepareStatement("SELECT k,n FROM trophies WHERE uuid=? ORDER BY n DESC LIMIT 12")){q.setString(1,p.getUniqueId().toString());try(ResultSet r=q.executeQuery()){p.sendMessage(ChatColor.GOLD+"TROPHY ROOM");while(r.next())p.sendMessage(ChatColor.GRAY+r.getString(1)+": "+r.getInt(2));}}}
 /**
  * The conditional DO UPDATE only replaces the row when the new value is strictly higher. A streak
  * of 7 overwrites a stored 6, but a tie keeps the earlier holder.
  */
 private void updateRecord(String k,int v,Player p){try(PreparedStatement q=db.prepareStatement("INSERT INTO records(k,v,holder) VALUES(?,?,?) ON CONFLICT(k) DO UPDATE SET v=excluded.v,holder=excluded.holder WHERE excluded.v>records.v")){q.setString(1,k);q.setInt(2,v);q.setString(3,p.getName());q.executeUpdate();}catch(Exception ignored){}}
 /**
  * Shows the top 15 records by value across all keys, with holder names as they were stored.
  */
 private void records(Player p)throws Exception{try(Statement s=db.createStatement();ResultSet r=s.executeQuery("SELECT k,v,holder FROM records ORDER BY v DESC LIMIT 15")){p.sendMessage(ChatColor.AQUA+"ESN SERVER RECORDS");while(r.next())p.sendMessage(ChatColor.GRAY+r.getString(1)+": "+r.getInt(2)+" — "+r.getString(3));}}
 /**
  * At startup, it rebuilds both tracking sets from live entities and removes every soul hound. A
  * boss is removed if it has no spawn time, is older than 900000 ms (15 min), or is older than
  * 120000 ms with no player within 512 blocks (262144 is 512 squared); survivors are re-registered
  * under their rush owner. Periodic runs only walk adventureBosses, and there a missing spawn time
  * means the boss is kept. Removing a rush boss also clears its owner's activeRush entry.
  */
 private void cleanupAdventure(boolean startup){long now=System.currentTimeMillis();if(startup){adventureBosses.clear();rushBosses.clear();for(World w:Bukkit.getWorlds())for(LivingEntity z:new ArrayList<>(w.getLivingEntities())){if(z.getScoreboardTags().contains("esnSoulHound")){z.remove();continue;}if(!z.getScoreboardTags().contains("esnAdventureBoss"))continue;Long born=z.getPersistentDataContainer().get(spawnedAt,PersistentDataType.LONG);boolean nearby=false;for(Player q:w.getPlayers())if(q.getLocation().distanceSquared(z.getLocation())<=262144){nearby=true;break;}boolean expired=born==null||now-born>900000;boolean abandoned=born==null||now-born>120000&&!nearby;if(expired||abandoned){for(String tag:z.getScoreboardTags())if(tag.startsWith("esnRushOwner_"))try{activeRush.remove(UUID.fromString(tag.substring(13)));}catch(Exception ignored){}z.remove();}else{adventureBosses.add(z.getUniqueId());for(String tag:z.getScoreboardTags())if(tag.startsWith("esnRushOwner_"))try{UUID owner=UUID.fromString(tag.substring(13));rushBosses.computeIfAbsent(owner,k->new HashSet<>()).add(z.getUniqueId());}catch(Exception ignored){}}}return;}Iterator<UUID> it=adventureBosses.iterator();while(it.hasNext()){UUID id=it.next();Entity e=Bukkit.getEntity(id);if(!(e instanceof LivingEntity z)||!z.isValid()||z.isDead()){it.remove();continue;}Long born=z.getPersistentDataContainer().get(spawnedAt,PersistentDataType.LONG);boolean nearby=false;for(Player q:z.getWorld().getPlayers())if(q.getLocation().distanceSquared(z.getLocation())<=262144){nearby=true;break;}boolean expired=born!=null&&now-born>900000,abandoned=born!=null&&now-born>120000&&!nearby;if(!(expired||abandoned))continue;for(String tag:z.getScoreboardTags())if(tag.startsWith("esnRushOwner_"))try{UUID owner=UUID.fromString(tag.substring(13));activeRush.remove(owner);Set<UUID>ids=rushBosses.get(owner);if(ids!=null){ids.remove(id);if(ids.isEmpty())rushBosses.remove(owner);}}catch(Exception ignored){}z.remove();it.remove();}}
 /**
  * Drops all in-memory state for the leaving player and removes their still-loaded rush bosses, so
  * the rush does not carry over to a later session.
  */
 @EventHandler public void quit(PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId();ultimate.remove(id);streak.remove(id);cd.remove(id);downed.remove(id);nemesis.remove(id);bounty.remove(id);bountyProgress.remove(id);activeRush.remove(id);Set<UUID>owned=rushBosses.remove(id);if(owned!=null)for(UUID bossId:owned){Entity boss=Bukkit.getEntity(bossId);if(boss!=null&&boss.isValid())boss.remove();adventureBosses.remove(bossId);}}
 /**
  * Does nothing with no players online. Otherwise it picks one of seven events, opens a 15-minute
  * window, and applies the one-shot effects for that event. BLOOD_MOON sets every world to night
  * and buffs existing monsters for 18000 ticks, while BOSS_UPRISING and RIFT_STORM start a rift
  * for each online player with 50% chance each. TREASURE_RUSH and METEOR_SHOWER drop three items
  * per player within 70 or 80 blocks.
  */
 private void pulse(){if(Bukkit.getOnlinePlayers().isEmpty())return;String[]es={"BLOOD_MOON","VOID_INVASION","METEOR_SHOWER","BOSS_UPRISING","TREASURE_RUSH","DOUBLE_BOSS_REWARDS","RIFT_STORM"};event=es[ThreadLocalRandom.current().nextInt(es.length)];eventEnd=System.currentTimeMillis()+15*60*1000;Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+"ESN WORLD EVENT: "+event.replace('_',' ')+" is active for 15 minutes!");if(event.equals("BLOOD_MOON")){for(World w:Bukkit.getWorlds()){w.setTime(18000);for(LivingEntity z:w.getLivingEntities())if(z instanceof Monster){z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,18000,2));z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,18000,1));}}}if(event.equals("VOID_INVASION"))for(Player p:Bukkit.getOnlinePlayers())spawnWave(p.getLocation(),10,"esnVoidInvasion");if(event.equals("BOSS_UPRISING")||event.equals("RIFT_STORM"))for(Player p:Bukkit.getOnlinePlayers())if(ThreadLocalRandom.current().nextDouble()<.5)startRift(p);if(event.equals("TREASURE_RUSH"))for(Player p:Bukkit.getOnlinePlayers())for(int n=0;n<3;n++){Location q=p.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-70,71),0,ThreadLocalRandom.current().nextInt(-70,71));q.setY(q.getWorld().getHighestBlockYAt(q.getBlockX(),q.getBlockZ())+1);q.getWorld().dropItemNaturally(q,LootDrops.key());}if(event.equals("METEOR_SHOWER"))for(Player p:Bukkit.getOnlinePlayers())for(int n=0;n<3;n++){Location q=p.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-80,81),0,ThreadLocalRandom.current().nextInt(-80,81));q.setY(q.getWorld().getHighestBlockYAt(q.getBlockX(),q.getBlockZ())+1);q.getWorld().strikeLightningEffect(q);q.getWorld().spawnParticle(Particle.EXPLOSION,q,12,3,2,3,.1);q.getWorld().dropItemNaturally(q,new ItemStack(Material.AMETHYST_SHARD,ThreadLocalRandom.current().nextInt(4,13)));}}
 /**
  * Removes every tagged adventure boss in loaded worlds, not only tracked ones, then clears all
  * in-memory state and closes the database.
  */
 @Override public void close()throws Exception{for(World w:Bukkit.getWorlds())for(LivingEntity z:new ArrayList<>(w.getLivingEntities()))if(z.getScoreboardTags().contains("esnAdventureBoss"))z.remove();ultimate.clear();streak.clear();cd.clear();downed.clear();nemesis.clear();bounty.clear();bountyProgress.clear();activeRush.clear();adventureBosses.clear();rushBosses.clear();if(db!=null)db.close();}
}
