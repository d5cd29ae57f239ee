/*
 * Tracks player skills, career stats, reports and staff notes in an SQLite file, and runs
 * dungeons, raids, KOTH, swamp bosses and a timed world boss. Per-session state lives in in-memory
 * maps: join times, AFK flags, cooldowns, parties and the mobs spawned for each encounter. Bukkit
 * events feed the stat counters, and onCommand routes player commands that read those counters or
 * start encounters and bosses. The constructor schedules three tasks: boss recovery after startup,
 * periodic swamp-boss spawning and pruning, and particle drawing for designed bosses. Spawned mobs
 * carry scoreboard tags, so specialDrop, bossHit and recoverBosses can recognise them even when
 * the maps no longer hold them.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.PiglinAbstract;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Skeleton;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Acts as event listener and command executor at once, so every handler and scheduled task below
 * shares the same maps and database connection.
 */
public final class ExpansionCore implements Listener, CommandExecutor, AutoCloseable {
    private final JavaPlugin plugin;
    private final ESNDataStore eco;
    private Connection db;
    /**
     * joined holds each online player's login time in epoch ms, and quit turns it into playtime.
     * lastKill holds the time of the last PvP kill. eventCd holds the epoch-ms time at which a
     * player's dungeon/raid cooldown ends.
     */
    private final Map<UUID, Long> joined = new HashMap<>(), lastKill = new HashMap<>(), eventCd = new HashMap<>();
    /**
     * afk players gain no skill XP. activeEncounters holds the owners of a running dungeon or
     * raid, so a player can run only one at a time.
     */
    private final Set<UUID> afk = new HashSet<>(), activeEncounters = new HashSet<>();
    /**
     * Maps an encounter owner to the UUIDs of every wave zombie and boss spawned for them, so
     * cleanupEncounter can remove exactly those mobs.
     */
    private final Map<UUID, Set<UUID>> encounterEntities = new HashMap<>();
    /**
     * Maps each party member to the party owner. The inviter is also mapped, to itself on a first
     * invite.
     */
    private final Map<UUID, UUID> parties = new HashMap<>();
    /**
     * Keys are swampId plus "#" plus a slot from 0 to 3, and values are the boss entity UUIDs. The
     * map caps how many bosses scanSwamps may spawn.
     */
    private final Map<String, UUID> swampBosses = new HashMap<>();
    /**
     * UUID of the single tracked world boss, or null when none is active. Timers compare against
     * it so stale tasks do nothing.
     */
    private UUID worldBoss;
    private BossBar worldBossBar;
    /**
     * Scheduler task id of the boss-bar updater. -1 means no task is running, and clearWorldBossUI
     * depends on that sentinel.
     */
    private int worldBossBarTask = -1;
    /**
     * Chunk force-loaded under the world boss so it keeps ticking with no players nearby.
     * releaseWorldBossChunk unloads it and sets this back to null.
     */
    private Chunk worldBossForcedChunk;
    /**
     * Entities that get periodic particles, keyed by UUID. tickBossVisuals drops an entry once its
     * entity is gone.
     */
    private final Map<UUID, BossVisual> bossVisuals = new HashMap<>();

    /**
     * Particle type plus a flag that picks the denser particle count used for world bosses.
     */
    private record BossVisual(Particle particle, boolean world) {}

    /**
     * Opens the database file in the plugin data folder and creates the four tables if absent.
     * Connection or SQL errors propagate, so construction fails instead of running without
     * storage. Then it schedules recoverBosses once after 40 ticks, scanSwamps every 600 ticks
     * starting after 200, and tickBossVisuals every 40 ticks.
     */
    public ExpansionCore(JavaPlugin plugin, ESNDataStore eco) throws Exception {
        this.plugin = plugin;
        this.eco = eco;
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "esnsmp-expansion.db"));
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS stats(uuid TEXT PRIMARY KEY,mining INTEGER DEFAULT 0,combat INTEGER DEFAULT 0,farming INTEGER DEFAULT 0,fishing INTEGER DEFAULT 0,wood INTEGER DEFAULT 0,prestige INTEGER DEFAULT 0,playtime INTEGER DEFAULT 0,kills INTEGER DEFAULT 0,deaths INTEGER DEFAULT 0,title TEXT DEFAULT '')");
            s.execute("CREATE TABLE IF NOT EXISTS notes(id INTEGER PRIMARY KEY AUTOINCREMENT,target TEXT,staff TEXT,note TEXT,created INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS reports(id INTEGER PRIMARY KEY AUTOINCREMENT,reporter TEXT,target TEXT,reason TEXT,created INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS unlocks(uuid TEXT,key TEXT,PRIMARY KEY(uuid,key))");
        }
        Bukkit.getScheduler().runTaskLater(plugin, this::recoverBosses, 40L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::scanSwamps, 200L, 600L);
        Bukkit.getScheduler().runTaskTimer(plugin, this::tickBossVisuals, 10L, 40L);
    }

    /**
     * Creates an all-default stats row. INSERT OR IGNORE makes repeated calls no-ops because uuid
     * is the primary key, so get and add can call it every time and their UPDATE or SELECT always
     * finds a row.
     */
    private void ensure(Player p) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement("INSERT OR IGNORE INTO stats(uuid) VALUES(?)")) {
            ps.setString(1, p.getUniqueId().toString()); ps.executeUpdate();
        }
    }

    /**
     * The column name is concatenated into the SQL, so callers pass only the fixed column names
     * used in this class. Returns 0 if no row comes back.
     */
    private int get(Player p, String col) throws SQLException {
        ensure(p);
        try (PreparedStatement ps = db.prepareStatement("SELECT " + col + " FROM stats WHERE uuid=?")) {
            ps.setString(1, p.getUniqueId().toString());
            try (ResultSet r = ps.executeQuery()) { return r.next() ? r.getInt(1) : 0; }
        }
    }

    /**
     * Increments a stat column by n. Any exception is logged and swallowed, so the event handlers
     * that call this never throw.
     */
    private void add(Player p, String col, int n) {
        try { ensure(p); try (PreparedStatement ps = db.prepareStatement("UPDATE stats SET " + col + "=" + col + "+? WHERE uuid=?")) {
            ps.setInt(1, n); ps.setString(2, p.getUniqueId().toString()); ps.executeUpdate();
        }} catch (Exception ex) { plugin.getLogger().warning("Stat " + col + " not saved for " + p.getName() + ": " + ex.getMessage()); }
    }

    /**
     * The "boss world" form is checked before the player-only gate so the console can spawn a
     * world boss. Every other command needs a Player sender. Exceptions inside the switch get a
     * generic reply, and the method always returns true so Bukkit never prints usage text.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String c = command.getName();
        if (c.equals("boss") && args.length > 0 && args[0].equalsIgnoreCase("world")) {
            if (!sender.hasPermission("esnsmp.admin")) {
                sender.sendMessage(ChatColor.RED + "You need esnsmp.admin to spawn a world boss.");
                return true;
            }
            spawnWorldBoss(sender);
            return true;
        }
        if (!(sender instanceof Player p)) { sender.sendMessage("Players only for this command."); return true; }
        try { switch (c) {
            case "jobs" -> p.sendMessage(ChatColor.GOLD + "ESN Jobs " + ChatColor.GRAY + "Miner " + get(p,"mining") + " | Hunter " + get(p,"combat") + " | Farmer " + get(p,"farming") + " | Fisher " + get(p,"fishing") + " | Lumberjack " + get(p,"wood"));
            case "skills" -> p.sendMessage(ChatColor.AQUA + "Skills " + ChatColor.GRAY + "Mining " + get(p,"mining") + " | Combat " + get(p,"combat") + " | Farming " + get(p,"farming") + " | Fishing " + get(p,"fishing") + " | Woodcutting " + get(p,"wood"));
            // Sums the five skill columns. For example 1200+1000+1000+900+900 = 5000 qualifies:
            // the five skills reset to 0 and prestige rises by 1, while kills, deaths, playtime
            // and title stay unchanged.
            case "prestige" -> { int total = get(p,"mining")+get(p,"combat")+get(p,"farming")+get(p,"fishing")+get(p,"wood");
                if (total < 5000) p.sendMessage(ChatColor.RED + "You need 5,000 combined skill XP to prestige.");
                else { try (PreparedStatement ps = db.prepareStatement("UPDATE stats SET mining=0,combat=0,farming=0,fishing=0,wood=0,prestige=prestige+1 WHERE uuid=?")) { ps.setString(1,p.getUniqueId().toString()); ps.executeUpdate(); }
                    p.sendMessage(ChatColor.LIGHT_PURPLE + "Prestige increased! Permanent prestige retained."); }}
            case "titles" -> p.sendMessage(ChatColor.GOLD + "Titles: [OG] [Titan] [Voidwalker] [Bounty Hunter] [Veteran] — earned through ESN progression.");
            case "collections","bestiary" -> p.sendMessage(ChatColor.GREEN + "Collection progress is tracked through mining, farming, fishing and combat skills.");
            case "stats" -> p.sendMessage(ChatColor.GOLD + "Career: " + get(p,"kills") + " kills | " + get(p,"deaths") + " deaths | Prestige " + get(p,"prestige") + " | " + get(p,"playtime") + " minutes");
            // Set.add returns false when the id is already present, so the same command toggles
            // the flag on and off.
            case "afk" -> { if (!afk.add(p.getUniqueId())) afk.remove(p.getUniqueId()); p.sendMessage(ChatColor.YELLOW + "AFK " + (afk.contains(p.getUniqueId()) ? "enabled" : "disabled") + "; progression while AFK is disabled."); }
            case "calendar" -> p.sendMessage(ChatColor.LIGHT_PURPLE + "ESN Calendar: Day=Mining Rush | Night=Hunt Rush | rotating world events can trigger every hour.");
            case "blacksmith" -> p.sendMessage(ChatColor.GOLD + "ESN Blacksmith: /upgrade improves gear, /salvage converts gear to XP, /reforge rerolls a gear enchant.");
            // Salvaging yields stack amount × 5 experience, floored at 1. A 64-item stack gives
            // 320 XP. The whole main-hand stack is removed first.
            case "salvage" -> { ItemStack i=p.getInventory().getItemInMainHand(); if (i.getType().isAir()) p.sendMessage(ChatColor.RED+"Hold an item to salvage."); else { int xp=Math.max(1,i.getAmount()*5); p.getInventory().setItemInMainHand(null); p.giveExp(xp); p.sendMessage(ChatColor.GREEN+"Salvaged for "+xp+" XP."); }}
            // Coins are withdrawn before the enchantment is applied. If addUnsafeEnchantment
            // throws, the 750 coins are deposited back. The enchantment is drawn from three
            // options, at level 1 to 3.
            case "reforge" -> { ItemStack i=p.getInventory().getItemInMainHand(); if (i.getType().isAir()) p.sendMessage(ChatColor.RED+"Hold gear to reforge."); else { long cost=750; if(!eco.withdraw(p,cost)) p.sendMessage(ChatColor.RED+"You need 750 ESN Coins."); else { List<Enchantment> pool=List.of(Enchantment.UNBREAKING,Enchantment.EFFICIENCY,Enchantment.SHARPNESS); Enchantment e=pool.get(ThreadLocalRandom.current().nextInt(pool.size())); try { i.addUnsafeEnchantment(e,1+ThreadLocalRandom.current().nextInt(3)); p.sendMessage(ChatColor.LIGHT_PURPLE+"Reforged with "+e.getKey().getKey()+"."); } catch(Exception ex){ eco.deposit(p,cost); p.sendMessage(ChatColor.RED+"That item cannot be reforged; coins refunded."); }}}}
            // On invite, the target joins the inviter's existing party owner, or the inviter
            // themselves if they have none. For example, A invites B gives A→A and B→A, and B then
            // inviting C gives C→A. Leave removes only the caller's own mapping.
            case "party" -> { if(args.length==0) p.sendMessage(ChatColor.GOLD+"Party: "+(parties.containsKey(p.getUniqueId())?"active":"none")+" | /party invite <player> | /party leave"); else if(args[0].equalsIgnoreCase("invite")&&args.length>1){Player t=PlayerResolver.online(args[1]);if(t==null)p.sendMessage(ChatColor.RED+"Player not found.");else{UUID owner=parties.getOrDefault(p.getUniqueId(),p.getUniqueId());parties.put(p.getUniqueId(),owner);parties.put(t.getUniqueId(),owner);t.sendMessage(ChatColor.GREEN+"Joined "+p.getName()+"'s party.");p.sendMessage(ChatColor.GREEN+"Player added to party.");}} else if(args[0].equalsIgnoreCase("leave")){parties.remove(p.getUniqueId());p.sendMessage(ChatColor.YELLOW+"Left party.");} }
            // Without the "world" argument, /boss spawns swamp bosses at the caller's position,
            // and only in SWAMP or MANGROVE_SWAMP.
            case "boss" -> { Biome b=p.getLocation().getBlock().getBiome(); if(!isSwamp(b)) p.sendMessage(ChatColor.RED+"Regional bosses only exist in swamps."); else spawnSwampBoss(p.getLocation()); }
            // The active-encounter check runs first because eventReady starts the five-minute
            // cooldown as a side effect. Checking it second would burn the cooldown on a refused
            // start.
            case "dungeon" -> { if(activeEncounters.contains(p.getUniqueId())) p.sendMessage(ChatColor.RED+"You already have an encounter running."); else if(eventReady(p)) startEncounter(p,false); }
            case "raid" -> { if(activeEncounters.contains(p.getUniqueId())) p.sendMessage(ChatColor.RED+"You already have an encounter running."); else if(eventReady(p)) startEncounter(p,true); }
            // After 1200 ticks (60 s) the starter wins if still online and within 15 blocks of the
            // start point (225 = 15²). Only the starter is checked, and the win message is sent
            // even if the deposit throws.
            case "koth" -> { final Location center=p.getLocation(); Bukkit.broadcastMessage(ChatColor.GOLD+"KOTH activated near "+p.getName()+" at "+center.getBlockX()+", "+center.getBlockZ()+". Hold the area for 60 seconds!"); Bukkit.getScheduler().runTaskLater(plugin, ()->{ if(p.isOnline()&&p.getLocation().distanceSquared(center)<225){ try{eco.deposit(p,1000);}catch(Exception ignored){} p.sendMessage(ChatColor.GREEN+"KOTH won: +1,000 Coins!"); }}, 1200L); }
            // args[0] names the target and the remaining arguments are joined as the reason. The
            // break inside the arrow block leaves the switch, so nothing is written on a short
            // command.
            case "report" -> { if(args.length<2){p.sendMessage(ChatColor.RED+"/report <player> <reason>");break;} OfflinePlayer t=PlayerResolver.offline(args[0]); try(PreparedStatement ps=db.prepareStatement("INSERT INTO reports(reporter,target,reason,created) VALUES(?,?,?,?)")){ps.setString(1,p.getUniqueId().toString());ps.setString(2,t.getUniqueId().toString());ps.setString(3,String.join(" ",Arrays.copyOfRange(args,1,args.length)));ps.setLong(4,System.currentTimeMillis());ps.executeUpdate();} p.sendMessage(ChatColor.GREEN+"Report submitted to ESN staff."); }
            // Senders without esnsmp.staff get no reply at all.
            case "note" -> { if(!p.hasPermission("esnsmp.staff"))break; if(args.length<2){p.sendMessage(ChatColor.RED+"/note <player> <note>");break;} OfflinePlayer t=PlayerResolver.offline(args[0]); try(PreparedStatement ps=db.prepareStatement("INSERT INTO notes(target,staff,note,created) VALUES(?,?,?,?)")){ps.setString(1,t.getUniqueId().toString());ps.setString(2,p.getUniqueId().toString());ps.setString(3,String.join(" ",Arrays.copyOfRange(args,1,args.length)));ps.setLong(4,System.currentTimeMillis());ps.executeUpdate();} p.sendMessage(ChatColor.GREEN+"Staff note saved."); }
            default -> p.sendMessage(ChatColor.GOLD+"ESN system ready.");
        }} catch(Exception e){ p.sendMessage(ChatColor.RED+"System temporarily unavailable."); plugin.getLogger().warning(c+": "+e.getMessage()); }
        return true;
    }

    /**
     * Records the login time and creates the stats row. First-time players get esnNewProtection
     * metadata that expires 1,800,000 ms (30 minutes) later, and pvp reads it.
     */
    @EventHandler public void join(PlayerJoinEvent e){ joined.put(e.getPlayer().getUniqueId(),System.currentTimeMillis()); try{ensure(e.getPlayer()); if(!e.getPlayer().hasPlayedBefore()){e.getPlayer().sendMessage(ChatColor.GOLD+"Welcome to ESN SMP! Use /tutorial to begin."); e.getPlayer().setMetadata("esnNewProtection",new FixedMetadataValue(plugin,System.currentTimeMillis()+1800_000L));}}catch(Exception ignored){}}
    /**
     * Playtime is added in whole minutes by integer division, so a 119-second session adds 1.
     * removeIf on the values disbands any party this player owned. Ending an active encounter also
     * removes its mobs.
     */
    @EventHandler public void quit(PlayerQuitEvent e){ UUID id=e.getPlayer().getUniqueId(); Long j=joined.remove(id); if(j!=null) add(e.getPlayer(),"playtime",(int)((System.currentTimeMillis()-j)/60000)); lastKill.remove(id); afk.remove(id); eventCd.remove(id); parties.remove(id); parties.values().removeIf(id::equals); if(activeEncounters.remove(id)) cleanupEncounter(id); }
    /**
     * Classification is by material-name substring, checked in order: names containing LOG or WOOD
     * count as woodcutting, then wheat, carrot, potato and beetroot count as farming, and every
     * other broken block counts as mining.
     */
    @EventHandler public void mine(BlockBreakEvent e){ Player p=e.getPlayer(); if(afk.contains(p.getUniqueId()))return; Material m=e.getBlock().getType(); if(m.name().contains("LOG")||m.name().contains("WOOD")) add(p,"wood",1); else if(m.name().contains("WHEAT")||m.name().contains("CARROT")||m.name().contains("POTATO")||m.name().contains("BEETROOT")) add(p,"farming",1); else add(p,"mining",1); }
    /**
     * Each caught fish is worth 5 fishing XP, and nothing is gained while AFK.
     */
    @EventHandler public void fish(PlayerFishEvent e){ if(e.getState()==PlayerFishEvent.State.CAUGHT_FISH && !afk.contains(e.getPlayer().getUniqueId())) add(e.getPlayer(),"fishing",5); }
    /**
     * A killed player gives 20 combat XP and one kill, and any other entity gives 2. A second PvP
     * kill within 15,000 ms of the previous one triggers a warning. Every counted kill has a 0.2%
     * chance of a server-wide broadcast.
     */
    @EventHandler public void kill(EntityDeathEvent e){ Player p=e.getEntity().getKiller(); if(p==null||afk.contains(p.getUniqueId()))return; add(p,"combat", e.getEntity() instanceof Player ? 20 : 2); if(e.getEntity() instanceof Player){add(p,"kills",1); long now=System.currentTimeMillis(); Long last=lastKill.put(p.getUniqueId(),now); if(last!=null&&now-last<15_000) p.sendMessage(ChatColor.RED+"Rapid repeated PvP kills are monitored for farming."); } if(ThreadLocalRandom.current().nextDouble()<0.002) Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+"A rare ESN world-event signal was discovered by "+p.getName()+"!"); }
    /**
     * Counts every player death, whatever the cause and regardless of AFK state.
     */
    @EventHandler public void death(PlayerDeathEvent e){ add(e.getEntity(),"deaths",1); }

    /**
     * The cooldown is shared by dungeons and raids. Passing sets it to now + 300,000 ms (5
     * minutes).
     */
    private boolean eventReady(Player p){ long now=System.currentTimeMillis(); if(eventCd.getOrDefault(p.getUniqueId(),0L)>now){p.sendMessage(ChatColor.RED+"That event is on cooldown.");return false;} eventCd.put(p.getUniqueId(),now+300_000L); return true; }
    /**
     * Waves start every 240 ticks (12 s) from the moment of the call. Mob counts are 8+4w for
     * raids (8, 12, 16, 20, 24) and 5+3w for dungeons (5, 8, 11). The boss follows 80 ticks after
     * the last wave. cooldownEnd holds the value eventReady just stored, and the final timer uses
     * it.
     */
    private void startEncounter(Player p, boolean raid){
        UUID id=p.getUniqueId(); activeEncounters.add(id); long cooldownEnd=eventCd.getOrDefault(id,0L);
        Location base=p.getLocation().clone(); int waves=raid?5:3;
        // EPIC introduction: title + sound + particle storm
        String title=raid?ChatColor.DARK_RED+"⚔ ESN RAID ⚔":ChatColor.GOLD+"✦ ESN DUNGEON ✦";
        p.sendTitle(title, ChatColor.YELLOW+""+waves+" waves incoming", 10, 60, 10);
        p.playSound(p.getLocation(), Sound.ENTITY_WITHER_SPAWN, 1f, raid?0.7f:1.0f);
        base.getWorld().spawnParticle(Particle.PORTAL, base.clone().add(0,1,0), 120, 3,2,3, 0.1);
        Bukkit.broadcastMessage((raid?ChatColor.RED:ChatColor.GOLD)+(raid?"RAID":"DUNGEON")+" started by "+p.getName()+" — "+waves+" waves.");
        for(int w=0;w<waves;w++){ final int wave=w; Bukkit.getScheduler().runTaskLater(plugin,()->{
            // If the owner is offline or dead when a wave fires, the encounter flag is dropped.
            // Later waves still run this same check and stop too.
            if(!p.isOnline() || p.isDead()){ activeEncounters.remove(id); return;}
            int count=raid?8+wave*4:5+wave*3; spawnWave(base,p,count);
            // wave announce + rising pling
            p.sendTitle(ChatColor.YELLOW+"Wave "+(wave+1), ChatColor.GRAY+""+(wave+1)+"/"+waves, 5,30,5);
            p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1f, 1.0f+wave*0.1f);
            // The boss spawns only if the owner is still alive and online 80 ticks after the final
            // wave. Otherwise the encounter simply ends.
            if(wave==waves-1) Bukkit.getScheduler().runTaskLater(plugin,()->{ if(p.isOnline()&&!p.isDead()) spawnEncounterBoss(base,p,raid); else activeEncounters.remove(id); },80L);
        }, w*240L); }
        // A newer encounter has a later cooldown end; its own timer cleans up both.
        Bukkit.getScheduler().runTaskLater(plugin,()->{ if(eventCd.getOrDefault(id,0L)>cooldownEnd) return; activeEncounters.remove(id); cleanupEncounter(id); }, raid?7200L:4800L);
    }
    /**
     * Removes the mobs recorded for this owner by UUID, skipping any that are already invalid.
     * Only when no set is recorded does it fall back to scanning every world for the owner tag.
     * The entity list is copied before the loop because removing entities mutates it.
     */
    private void cleanupEncounter(UUID owner){
        Set<UUID> ids=encounterEntities.remove(owner);
        if(ids!=null){ for(UUID id:ids){ Entity e=Bukkit.getEntity(id); if(e!=null&&e.isValid()) e.remove(); } return; }
        String tag="esnEncounterOwner:"+owner;
        for(World w:Bukkit.getWorlds()) for(Entity e:new ArrayList<>(w.getEntities())) if(e.getScoreboardTags().contains(tag)) e.remove();
    }
    /**
     * Makes up to 20 random tries within ±radius blocks, each one block above the highest block,
     * and accepts the first whose feet and head blocks are passable. If all fail, it falls back to
     * base offset by (2,1,2).
     */
    private Location encounterSpot(Location base,int radius){World w=base.getWorld();for(int i=0;i<20;i++){int x=base.getBlockX()+ThreadLocalRandom.current().nextInt(-radius,radius+1),z=base.getBlockZ()+ThreadLocalRandom.current().nextInt(-radius,radius+1);int y=w.getHighestBlockYAt(x,z)+1;Location l=new Location(w,x+.5,y,z+.5);if(l.getBlock().isPassable()&&l.clone().add(0,1,0).getBlock().isPassable())return l;}return base.clone().add(2,1,2);}
    /**
     * A raid gets a ravager and a dungeon a wither skeleton, each with 1000 max health. The owner
     * tag and the UUID entry let either cleanup path remove it, and the boss tag lets specialDrop
     * pay out.
     */
    private void spawnEncounterBoss(Location base,Player p,boolean raid){
        Location spot=encounterSpot(base,7);
        LivingEntity e=(LivingEntity)base.getWorld().spawnEntity(spot,raid?EntityType.RAVAGER:EntityType.WITHER_SKELETON);
        e.setCustomName((raid?ChatColor.DARK_RED:ChatColor.DARK_PURPLE)+ (raid?"RAID OVERLORD":"DUNGEON WARDEN"));
        e.setCustomNameVisible(true);
        AttributeInstance a=e.getAttribute(Attribute.MAX_HEALTH); if(a!=null){a.setBaseValue(1000.0);e.setHealth(1000.0);}
        e.addScoreboardTag(raid?"esnRaidBoss":"esnDungeonBoss");
        e.addScoreboardTag("esnEncounterOwner:"+p.getUniqueId());
        encounterEntities.computeIfAbsent(p.getUniqueId(), x->new HashSet<>()).add(e.getUniqueId());
        e.setGlowing(true); e.setPersistent(true); if(e instanceof Mob mob) mob.setRemoveWhenFarAway(false);
        base.getWorld().strikeLightningEffect(spot);
        base.getWorld().spawnParticle(Particle.DRAGON_BREATH, spot.clone().add(0,1,0), 100, 2,2,2, 0.05);
        p.sendTitle(ChatColor.DARK_RED+"BOSS WAVE", ChatColor.GOLD+(raid?"Raid Overlord":"Dungeon Warden"), 10,50,10);
    }
        /**
         * Wave mobs are 40-health zombies tagged esnRaid, which is the tag specialDrop uses for
         * its 20% key drop. They are made persistent so they do not despawn mid-encounter.
         */
        private void spawnWave(Location base,Player p,int count){for(int i=0;i<count;i++){Location l=encounterSpot(base,8);Zombie z=(Zombie)base.getWorld().spawnEntity(l,EntityType.ZOMBIE);z.setCustomName(ChatColor.RED+"ESN Raider");z.setCustomNameVisible(true);AttributeInstance a=z.getAttribute(Attribute.MAX_HEALTH);if(a!=null){a.setBaseValue(40);z.setHealth(40);}z.addScoreboardTag("esnRaid");z.addScoreboardTag("esnEncounterOwner:"+p.getUniqueId());encounterEntities.computeIfAbsent(p.getUniqueId(),x->new HashSet<>()).add(z.getUniqueId());z.setPersistent(true);z.setRemoveWhenFarAway(false);}}
    /**
     * Tags are checked in priority order. For a world boss, tracking, the bar and the forced chunk
     * are cleared even when no player landed the kill. Rewards in every branch require a player
     * killer.
     */
    @EventHandler public void specialDrop(EntityDeathEvent e){ Set<String> tags=e.getEntity().getScoreboardTags(); Player k=e.getEntity().getKiller();
        if(tags.contains("esnWorldBoss")){worldBoss=null;clearWorldBossUI();releaseWorldBossChunk();try{e.getEntity().getLocation().getChunk().setForceLoaded(false);}catch(Exception ignored){} if(k!=null){try{eco.deposit(k,25000);}catch(Exception ignored){} e.getDrops().add(CustomItems.cosmicCore()); e.getDrops().add(CustomItems.celestialCrystal()); ItemStack keys=LootDrops.key(); keys.setAmount(20); e.getDrops().add(keys); e.getEntity().getWorld().spawnParticle(Particle.TOTEM_OF_UNDYING, e.getEntity().getLocation().add(0,1,0), 200, 2,2,2, 0.1); for(Player on:Bukkit.getOnlinePlayers()){on.sendTitle(ChatColor.GOLD+"WORLD BOSS DEFEATED", ChatColor.YELLOW+""+k.getName()+" landed the final blow!", 10,80,20); on.playSound(on.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 1f);} Bukkit.broadcastMessage(ChatColor.GOLD+""+k.getName()+" defeated the WORLD BOSS: +25,000 Coins, 20 crate keys and rare materials!"); }
        }
        else if(tags.contains("esnSwampBoss")) { swampBosses.values().remove(e.getEntity().getUniqueId()); if(k!=null){try{eco.deposit(k,10000);}catch(Exception ignored){} e.getDrops().add(LootDrops.abyssKey()); e.getDrops().add(LootDrops.dragonKey()); e.getDrops().add(CustomItems.voidShard()); e.getDrops().add(CustomItems.titanFragment()); k.sendMessage(ChatColor.GOLD+"Swamp boss reward: 10,000 Coins + themed keys + rare materials!"); } }
        else if(tags.contains("esnRaidBoss")||tags.contains("esnDungeonBoss")){ for(String t:tags)if(t.startsWith("esnEncounterOwner:"))try{activeEncounters.remove(UUID.fromString(t.substring(18)));}catch(Exception ignored){} if(k!=null){ try{eco.deposit(k,tags.contains("esnRaidBoss")?15000:7500);}catch(Exception ignored){} for(int i=0;i<(tags.contains("esnRaidBoss")?5:3);i++)e.getDrops().add(LootDrops.key()); Bukkit.broadcastMessage(ChatColor.GOLD+k.getName()+" cleared an ESN "+(tags.contains("esnRaidBoss")?"Raid":"Dungeon")+"!"); } }
        else if(tags.contains("esnRaid") && ThreadLocalRandom.current().nextDouble()<0.20) e.getDrops().add(LootDrops.key());
    }
    /**
     * Only these two biomes count as swamps for both the command and the periodic scan.
     */
    private boolean isSwamp(Biome b){return b==Biome.SWAMP||b==Biome.MANGROVE_SWAMP;}
    /**
     * Groups locations into 256×256 block regions per world. floorDiv keeps negatives consistent:
     * x = -1 maps to -1, x = 255 to 0, and x = 256 to 1.
     */
    private String swampId(Location l){return l.getWorld().getUID()+":"+Math.floorDiv(l.getBlockX(),256)+":"+Math.floorDiv(l.getBlockZ(),256);}
    /**
     * Compares squared distances, so callers pass the range already squared.
     */
    private boolean nearOnlinePlayer(Entity entity,double rangeSq){for(Player p:entity.getWorld().getPlayers())if(p.isOnline()&&p.getLocation().distanceSquared(entity.getLocation())<=rangeSq)return true;return false;}
    /**
     * Drops entries whose entity is missing, invalid or dead. A live boss with no player in its
     * world within 768 blocks is removed from the world as well as from the map.
     */
    private void cleanupSwampBosses(){Iterator<Map.Entry<String,UUID>>it=swampBosses.entrySet().iterator();while(it.hasNext()){Map.Entry<String,UUID>entry=it.next();Entity e=Bukkit.getEntity(entry.getValue());if(e==null||!e.isValid()||e.isDead()){it.remove();continue;}if(!nearOnlinePlayer(e,768*768d)){e.remove();it.remove();}}}
    /**
     * The boss cap is 4 per online player, clamped to 4..16: 0 players gives 4, 3 gives 12, 5 or
     * more gives 16. Each player standing in a swamp can fill that region's slots until the cap is
     * reached.
     */
    private void scanSwamps(){cleanupSwampBosses();int cap=Math.min(16,Math.max(4,Bukkit.getOnlinePlayers().size()*4));if(swampBosses.size()>=cap)return;for(Player p:Bukkit.getOnlinePlayers()){if(swampBosses.size()>=cap)break;if(isSwamp(p.getLocation().getBlock().getBiome()))spawnSwampBoss(p.getLocation());}}
    /**
     * Each region has four slots, and a slot is skipped while its boss entity still exists. The
     * type and name index is floorMod(regionId hash + slot, 8), so a region always spawns the same
     * lineup. Offsets from the location are slot 0 (6,6), slot 1 (14,6), slot 2 (6,14) and slot 3
     * (14,14), placed one block above the highest block. Designs use i%4, so they range from 0 to
     * 3.
     */
    private void spawnSwampBoss(Location l){String id=swampId(l);EntityType[]types={EntityType.WITHER_SKELETON,EntityType.RAVAGER,EntityType.WARDEN,EntityType.ELDER_GUARDIAN,EntityType.HUSK,EntityType.DROWNED,EntityType.PIGLIN_BRUTE,EntityType.VINDICATOR};String[]names={"Bog Reaper","Mire Colossus","Swamp Warden","Drowned Ancient","Rot King","Fen Stalker","Marsh Brute","Mire Executioner"};for(int slot=0;slot<4;slot++){String bossId=id+"#"+slot;UUID old=swampBosses.get(bossId);if(old!=null&&Bukkit.getEntity(old)!=null)continue;int i=Math.floorMod(id.hashCode()+slot,types.length);Location spot=l.clone().add((slot%2==0?6:14),1,(slot/2==0?6:14));int y=l.getWorld().getHighestBlockYAt(spot.getBlockX(),spot.getBlockZ())+1;spot.setY(y);LivingEntity b=(LivingEntity)l.getWorld().spawnEntity(spot,types[i]);b.setCustomName(ChatColor.DARK_GREEN+"ESN "+names[i]);b.setCustomNameVisible(true);AttributeInstance a=b.getAttribute(Attribute.MAX_HEALTH);if(a==null){b.remove();continue;}a.setBaseValue(1_000.0);b.setHealth(1_000.0);b.addScoreboardTag("esnSwampBoss");b.addScoreboardTag("esnSwampSlot"+slot);b.addScoreboardTag("esnDesign"+(i%4));designBoss(b,i%4,false);swampBosses.put(bossId,b.getUniqueId());Bukkit.broadcastMessage(ChatColor.DARK_GREEN+"A "+names[i]+" has claimed part of the swamp! Boss "+(slot+1)+"/4.");}}
    /**
     * Turns off force-loading for the recorded chunk and forgets it. A failure is ignored so
     * callers can always continue.
     */
    private void releaseWorldBossChunk(){if(worldBossForcedChunk!=null){try{worldBossForcedChunk.setForceLoaded(false);}catch(Exception ignored){}worldBossForcedChunk=null;}}
    /**
     * Runs once after startup. Any tagged world boss other than the tracked one is removed, and so
     * is every encounter mob, because their in-memory state was lost. Swamp bosses are
     * re-registered under their region and the slot parsed from the text after the 12-character
     * "esnSwampSlot". A tracked world boss that is still present gets its bar reattached.
     */
    private void recoverBosses(){for(World w:Bukkit.getWorlds())for(LivingEntity e:w.getLivingEntities()){Set<String>tags=e.getScoreboardTags();if(tags.contains("esnWorldBoss")&&!e.getUniqueId().equals(worldBoss)){try{e.getLocation().getChunk().setForceLoaded(false);}catch(Exception ignored){}e.remove();continue;}if(tags.contains("esnRaid")||tags.contains("esnRaidBoss")||tags.contains("esnDungeonBoss")||tags.stream().anyMatch(t->t.startsWith("esnEncounterOwner:"))){e.remove();continue;}if(tags.contains("esnSwampBoss")){int slot=0;for(String t:tags)if(t.startsWith("esnSwampSlot"))try{slot=Integer.parseInt(t.substring(12));}catch(Exception ignored){}swampBosses.put(swampId(e.getLocation())+"#"+slot,e.getUniqueId());}}if(worldBoss!=null&&Bukkit.getEntity(worldBoss)instanceof LivingEntity existing)attachWorldBoss(existing);}
    /**
     * Spawns the world boss with the console as the command sender, so status messages go to the
     * console.
     */
    private void spawnWorldBoss(){spawnWorldBoss(Bukkit.getConsoleSender());}
    /**
     * If a world boss is still alive, the caller is told where it is instead of getting a second
     * one. Otherwise the boss goes into the first NORMAL world, or the first loaded world if none
     * is NORMAL. It is placed at the world spawn, force-loaded, and removed after 12000 ticks (10
     * minutes) unless killed. Any throwable is reported and logged instead of propagating.
     */
    private void spawnWorldBoss(CommandSender sender){
        try{
            if(Bukkit.getWorlds().isEmpty()){sender.sendMessage(ChatColor.RED+"World boss could not spawn: no worlds are loaded.");return;}
            // A stale UUID, meaning the entity is gone, invalid or dead, is cleared so a new boss
            // can spawn.
            if(worldBoss!=null){Entity current=Bukkit.getEntity(worldBoss);if(current!=null&&current.isValid()&&!current.isDead()){sender.sendMessage(ChatColor.YELLOW+"A world boss is already active at "+current.getWorld().getName()+" "+current.getLocation().getBlockX()+", "+current.getLocation().getBlockY()+", "+current.getLocation().getBlockZ()+".");if(sender instanceof Player p)p.setCompassTarget(current.getLocation());return;}worldBoss=null;}
            World world=Bukkit.getWorlds().stream().filter(candidate->candidate.getEnvironment()==World.Environment.NORMAL).findFirst().orElse(Bukkit.getWorlds().get(0));
            // Centres on the spawn block and climbs up to 4 blocks until the feet block is
            // passable. If all stay solid it spawns at the last tried height.
            Location configured=world.getSpawnLocation();Location spawn=new Location(world,configured.getBlockX()+.5,configured.getBlockY(),configured.getBlockZ()+.5,configured.getYaw(),configured.getPitch());for(int up=0;up<4&&!spawn.getBlock().isPassable();up++)spawn.add(0,1,0);
            world.getChunkAt(spawn).load(true);
            plugin.getLogger().info("[ESNSMP] World boss using configured world spawn: "+world.getName()+" "+spawn.getBlockX()+", "+spawn.getBlockY()+", "+spawn.getBlockZ());
            // Design is 4 + index%4, so indices 0 to 4 map to designs 4, 5, 6, 7, 4. World-boss
            // designs never overlap the swamp range 0 to 3. An entity that is not living, or has
            // no health attribute, is removed and the spawn aborts before worldBoss is set.
            EntityType[]types={EntityType.RAVAGER,EntityType.WITHER_SKELETON,EntityType.VINDICATOR,EntityType.EVOKER,EntityType.PIGLIN_BRUTE};String[]names={"Titan Prime","Void Reaper","Eclipse Executioner","Arcane Sovereign","Nether Warlord"};int index=ThreadLocalRandom.current().nextInt(types.length);Entity rawBoss=world.spawnEntity(spawn,types[index]);if(!(rawBoss instanceof LivingEntity boss)){rawBoss.remove();sender.sendMessage(ChatColor.RED+"World boss spawn failed: invalid entity type.");return;}boss.setCustomName(ChatColor.DARK_PURPLE+"WORLD BOSS: "+names[index]);boss.setCustomNameVisible(true);AttributeInstance attr=boss.getAttribute(Attribute.MAX_HEALTH);if(attr==null){boss.remove();sender.sendMessage(ChatColor.RED+"World boss spawn failed: entity has no health attribute.");return;}boss.addScoreboardTag("esnWorldBoss");boss.addScoreboardTag("esnDesign"+(4+index%4));designBoss(boss,4+index%4,true);worldBoss=boss.getUniqueId();
            boss.setPersistent(true);if(boss instanceof Mob mob){mob.setRemoveWhenFarAway(false);mob.setAware(true);} 
            // The timer acts only if this boss is still the tracked one, so it cannot clear a
            // later boss.
            final UUID bossId=boss.getUniqueId();Bukkit.getScheduler().runTaskLater(plugin,()->{if(!bossId.equals(worldBoss))return;Entity e=Bukkit.getEntity(bossId);if(e!=null&&e.isValid()&&!e.isDead()){try{e.getLocation().getChunk().setForceLoaded(false);}catch(Exception ignored){}e.remove();Bukkit.broadcastMessage(ChatColor.DARK_PURPLE+"The World Boss escaped after 10 minutes.");}releaseWorldBossChunk();worldBoss=null;clearWorldBossUI();},12000L);
            if(boss instanceof PiglinAbstract pb) pb.setImmuneToZombification(true);
            worldBossForcedChunk=world.getChunkAt(boss.getLocation());worldBossForcedChunk.setForceLoaded(true);attachWorldBoss(boss);
            // Max health and current health are set to 1000 on the next tick, and failures are
            // only logged.
            Bukkit.getScheduler().runTask(plugin,()->{try{AttributeInstance worldBossMaxHealth=boss.getAttribute(Attribute.MAX_HEALTH);if(worldBossMaxHealth!=null){worldBossMaxHealth.setBaseValue(1000.0);boss.setHealth(1000.0);} }catch(Throwable hpEx){plugin.getLogger().warning("[ESNSMP] Could not initialize world boss HP safely: "+hpEx.getMessage());}});
            for(Player on:Bukkit.getOnlinePlayers()){on.sendTitle(ChatColor.DARK_RED+"⚠ WORLD BOSS AWAKENED ⚠",ChatColor.LIGHT_PURPLE+names[index]+" • 40 STAGES",10,80,20);on.playSound(on.getLocation(),Sound.ENTITY_WITHER_SPAWN,1f,0.6f);}world.strikeLightningEffect(spawn);world.spawnParticle(Particle.DRAGON_BREATH,spawn.clone().add(0,1,0),180,2.5,3,2.5,0.04);Bukkit.broadcastMessage(ChatColor.RED+"WORLD BOSS "+names[index]+" spawned in "+world.getName()+" at "+spawn.getBlockX()+", "+spawn.getBlockY()+", "+spawn.getBlockZ()+"! You have 10 minutes!");sender.sendMessage(ChatColor.GREEN+"World boss spawned successfully: "+names[index]+" at "+spawn.getBlockX()+", "+spawn.getBlockY()+", "+spawn.getBlockZ()+".");if(sender instanceof Player p){p.setCompassTarget(spawn);if(p.getWorld()==world)p.sendMessage(ChatColor.AQUA+"Boss is "+Math.round(p.getLocation().distance(spawn))+" blocks away. Compass target updated.");}
            // The checks at 1, 20 and 100 ticks log the boss state and clear tracking if the
            // entity vanished. Warnings fire at 6000 ticks (5 minutes left) and 10800 ticks (1
            // minute left), using the original spawn point.
            Location announceSpot=spawn.clone();plugin.getLogger().info("[ESNSMP] WORLD BOSS created uuid="+bossId+" type="+boss.getType()+" valid="+boss.isValid()+" dead="+boss.isDead()+" at "+announceSpot);for(long delay:new long[]{1,20,100})Bukkit.getScheduler().runTaskLater(plugin,()->{Entity alive=Bukkit.getEntity(bossId);plugin.getLogger().info("[ESNSMP] WORLD BOSS check +"+delay+"t uuid="+bossId+" exists="+(alive!=null)+" valid="+(alive!=null&&alive.isValid())+" dead="+(alive!=null&&alive.isDead())+(alive==null?"":" at "+alive.getLocation()));if(alive==null&&bossId.equals(worldBoss)){worldBoss=null;clearWorldBossUI();}},delay);Bukkit.getScheduler().runTaskLater(plugin,()->{Entity alive=Bukkit.getEntity(bossId);if(alive!=null&&alive.isValid()&&!alive.isDead())Bukkit.broadcastMessage(ChatColor.GOLD+"WORLD BOSS: 5 minutes remain at "+announceSpot.getBlockX()+", "+announceSpot.getBlockY()+", "+announceSpot.getBlockZ());},6000L);Bukkit.getScheduler().runTaskLater(plugin,()->{Entity alive=Bukkit.getEntity(bossId);if(alive!=null&&alive.isValid()&&!alive.isDead())Bukkit.broadcastMessage(ChatColor.RED+"WORLD BOSS: 1 minute remains at "+announceSpot.getBlockX()+", "+announceSpot.getBlockY()+", "+announceSpot.getBlockZ());},10800L);Bukkit.getScheduler().runTaskLater(plugin,()->{Entity e=Bukkit.getEntity(bossId);if(e!=null&&e.isValid()&&!e.isDead()){e.remove();if(bossId.equals(worldBoss)){worldBoss=null;clearWorldBossUI();}releaseWorldBossChunk();Bukkit.broadcastMessage(ChatColor.RED+"The world boss escaped.");}},12000L);
        }catch(Throwable ex){sender.sendMessage(ChatColor.RED+"World boss spawn failed safely. Check console for [ESNSMP] details.");plugin.getLogger().severe("[ESNSMP] World boss spawn exception: "+ex.getClass().getSimpleName()+": "+ex.getMessage());ex.printStackTrace();}
    }
    /**
     * Fixed block coordinates that bossSpawnIsland searches around and bossGround keeps candidates
     * 150 blocks away from.
     */
    private static final int BOSS_ARENA_X = 1759;
    private static final int BOSS_ARENA_Z = -928;

    /**
     * Searches square rings of radius 0, 4, …, 72 on a 4-block grid, testing only each ring's
     * perimeter, so nearer spots win. A spot needs a top surface between Y 215 and 245, solid
     * non-barrier ground and three passable blocks above. Returns null if none qualifies.
     */
    private Location bossSpawnIsland(World world){
        // Search square rings around the arena for a raised, clear spot
        for(int r=0;r<=72;r+=4)for(int dx=-r;dx<=r;dx+=4)for(int dz=-r;dz<=r;dz+=4){
            if(r>0&&Math.abs(dx)!=r&&Math.abs(dz)!=r)continue;int x=BOSS_ARENA_X+dx,z=BOSS_ARENA_Z+dz,y=world.getHighestBlockYAt(x,z)+1;
            if(y<215||y>245)continue;Location loc=new Location(world,x+.5,y,z+.5);Material ground=loc.clone().add(0,-1,0).getBlock().getType();
            if(!ground.isSolid()||ground==Material.BARRIER||!loc.getBlock().isPassable()||!loc.clone().add(0,1,0).getBlock().isPassable()||!loc.clone().add(0,2,0).getBlock().isPassable())continue;
            return loc;
        }
        return null;
    }

    /**
     * First tries 32 random angles at each radius from 192 to 768 in steps of 32. Then it tries
     * 256 random points in a ±768 square. A candidate must pass both bossGround and isBossArena,
     * and the result is null if nothing does.
     */
    private Location findBossLocation(World world,Location player){int px=player.getBlockX(),pz=player.getBlockZ();for(int radius=192;radius<=768;radius+=32)for(int attempt=0;attempt<32;attempt++){double angle=ThreadLocalRandom.current().nextDouble(Math.PI*2);int x=px+(int)Math.round(Math.cos(angle)*radius),z=pz+(int)Math.round(Math.sin(angle)*radius);Location candidate=bossGround(world,x,z);if(candidate!=null&&isBossArena(candidate))return candidate;}for(int i=0;i<256;i++){int x=px+ThreadLocalRandom.current().nextInt(-768,769),z=pz+ThreadLocalRandom.current().nextInt(-768,769);Location candidate=bossGround(world,x,z);if(candidate!=null&&isBossArena(candidate))return candidate;}return null;}
    /**
     * Rejects columns within 150 blocks of the arena constants, heights near the world limits,
     * air, water, lava or barrier floors, and spots without three blocks of headroom. At least 5
     * of the 8 blocks below the surface must be solid, so thin overhangs fail.
     */
    private Location bossGround(World world,int x,int z){if(Math.abs(x-BOSS_ARENA_X)<150&&Math.abs(z-BOSS_ARENA_Z)<150)return null;int y=world.getHighestBlockYAt(x,z)+1;if(y<=world.getMinHeight()+2||y>=world.getMaxHeight()-4)return null;Location spot=new Location(world,x+.5,y,z+.5);Material floor=spot.clone().add(0,-1,0).getBlock().getType();if(floor.isAir()||floor==Material.WATER||floor==Material.LAVA||floor==Material.BARRIER)return null;if(!spot.getBlock().isPassable()||!spot.clone().add(0,1,0).getBlock().isPassable()||!spot.clone().add(0,2,0).getBlock().isPassable())return null;int solid=0;for(int dy=1;dy<=8;dy++)if(world.getBlockAt(x,y-dy,z).getType().isSolid())solid++;return solid>=5?spot:null;}
    /**
     * Samples a 6×6 grid at offsets -5, -3, -1, 1, 3, 5, which is 36 points. At least ceil(36 ×
     * 0.70) = 26 of them need a solid, non-barrier surface within 3 blocks of the centre's floor.
     */
    private boolean isBossArena(Location center){
        World world=center.getWorld();int base=center.getBlockY()-1;int solid=0,total=0;
        for(int dx=-5;dx<=5;dx+=2)for(int dz=-5;dz<=5;dz+=2){total++;int y=world.getHighestBlockYAt(center.getBlockX()+dx,center.getBlockZ()+dz);if(Math.abs(y-base)<=3){Material surface=world.getBlockAt(center.getBlockX()+dx,y,center.getBlockZ()+dz).getType();if(surface.isSolid()&&surface!=Material.BARRIER)solid++;}}
        return solid>=Math.ceil(total*0.70);
    }
    /**
     * Replaces any previous bar and task. Every 10 ticks it sets progress from health/max, clamped
     * to 0..1. Phase messages fire once each at 75%, 50% and 25%, tracked in a boolean array
     * because the lambda cannot reassign locals. Players who join later are added to the bar. The
     * task ends itself once the boss is invalid or dead.
     */
    private void attachWorldBoss(LivingEntity boss){clearWorldBossUI();boolean[] phased={false,false,false};worldBossBar=Bukkit.createBossBar(boss.getCustomName()==null?"ESN WORLD BOSS":boss.getCustomName(),BarColor.PURPLE,BarStyle.SEGMENTED_10);for(Player p:Bukkit.getOnlinePlayers())worldBossBar.addPlayer(p);worldBossBarTask=Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin,()->{if(!boss.isValid()||boss.isDead()){clearWorldBossUI();return;}if(worldBossBar!=null){worldBossBar.setProgress(Math.max(0,Math.min(1,boss.getHealth()/boss.getAttribute(Attribute.MAX_HEALTH).getValue())));double pct=boss.getHealth()/Math.max(1,boss.getAttribute(Attribute.MAX_HEALTH).getValue());if(!phased[0]&&pct<=.75){phased[0]=true;Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+"WORLD BOSS PHASE II — the boss is enraged!");}if(!phased[1]&&pct<=.50){phased[1]=true;Bukkit.broadcastMessage(ChatColor.RED+"WORLD BOSS PHASE III — half health!");boss.getWorld().strikeLightningEffect(boss.getLocation());}if(!phased[2]&&pct<=.25){phased[2]=true;Bukkit.broadcastMessage(ChatColor.DARK_RED+"WORLD BOSS FINAL PHASE — finish it!");boss.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,1200,1));}for(Player p:Bukkit.getOnlinePlayers())if(!worldBossBar.getPlayers().contains(p))worldBossBar.addPlayer(p);}},1L,10L);}
    /**
     * Hides the bar from all players and cancels the updater. Both are reset so a repeated call
     * does nothing.
     */
    private void clearWorldBossUI(){if(worldBossBar!=null){worldBossBar.removeAll();worldBossBar=null;} if(worldBossBarTask!=-1){Bukkit.getScheduler().cancelTask(worldBossBarTask);worldBossBarTask=-1;}}
    /**
     * floorMod maps any design number into 0 to 7, and negatives wrap too.
     */
    private Particle designParticle(int design){return switch(Math.floorMod(design,8)){case 0->Particle.SPORE_BLOSSOM_AIR;case 1->Particle.COMPOSTER;case 2->Particle.SCULK_SOUL;case 3->Particle.NAUTILUS;case 4->Particle.PORTAL;case 5->Particle.FLAME;case 6->Particle.DRAGON_BREATH;default->Particle.END_ROD;};}
    /**
     * Called every 40 ticks. World bosses get 35 particles and others 18, spawned one block above
     * the entity.
     */
    private void tickBossVisuals(){if(bossVisuals.isEmpty())return;Iterator<Map.Entry<UUID,BossVisual>>it=bossVisuals.entrySet().iterator();while(it.hasNext()){Map.Entry<UUID,BossVisual>entry=it.next();Entity raw=Bukkit.getEntity(entry.getKey());if(!(raw instanceof LivingEntity boss)||!boss.isValid()||boss.isDead()){it.remove();continue;}BossVisual visual=entry.getValue();boss.getWorld().spawnParticle(visual.particle(),boss.getLocation().add(0,1.0,0),visual.world()?35:18,.8,1.0,.8,.02);}}
    /**
     * Sets a themed helmet per design. Only Zombie or Skeleton instances also get a netherite
     * weapon, an axe for even designs and a sword for odd, with Sharpness 45+design. Registering
     * in bossVisuals starts its particle effect.
     */
    private void designBoss(LivingEntity boss,int design,boolean world){boss.setGlowing(true);boss.setPersistent(true);if(boss instanceof Mob mob)mob.setRemoveWhenFarAway(false);if(boss.getEquipment()!=null){ItemStack head=new ItemStack(switch(design){case 0->Material.MOSS_BLOCK;case 1->Material.CARVED_PUMPKIN;case 2->Material.SCULK;case 3->Material.PRISMARINE;case 4->Material.CRYING_OBSIDIAN;case 5->Material.NETHERITE_BLOCK;case 6->Material.DRAGON_HEAD;default->Material.AMETHYST_BLOCK;});boss.getEquipment().setHelmet(head);if(boss instanceof Zombie||boss instanceof Skeleton){ItemStack weapon=new ItemStack(design%2==0?Material.NETHERITE_AXE:Material.NETHERITE_SWORD);ItemMeta wm=weapon.getItemMeta();wm.addEnchant(Enchantment.SHARPNESS,45+design,true);weapon.setItemMeta(wm);boss.getEquipment().setItemInMainHand(weapon);}}bossVisuals.put(boss.getUniqueId(),new BossVisual(designParticle(design),world));}
    /**
     * Triggers when any entity with an esnDesign tag is damaged. It retaliates against the
     * attacker, or the shooter of a projectile, based on the design number. Durations are in
     * ticks, so poison at 80 lasts 4 seconds. Design 4 teleports the attacker to within 4 blocks
     * of the boss.
     */
    @EventHandler public void bossHit(EntityDamageByEntityEvent e){if(!(e.getEntity() instanceof LivingEntity boss))return;int design=-1;for(String tag:boss.getScoreboardTags())if(tag.startsWith("esnDesign"))try{design=Integer.parseInt(tag.substring(9));}catch(Exception ignored){}if(design<0)return;LivingEntity target=e.getDamager() instanceof LivingEntity l?l:null;if(target==null&&e.getDamager() instanceof Projectile p&&p.getShooter() instanceof LivingEntity ls)target=ls;if(target==null)return;switch(design){case 0->target.addPotionEffect(new PotionEffect(PotionEffectType.POISON,80,1));case 1->target.setVelocity(target.getLocation().toVector().subtract(boss.getLocation().toVector()).normalize().multiply(1.4));case 2->target.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,100,0));case 3->target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,80,2));case 4->target.teleport(boss.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-4,5),0,ThreadLocalRandom.current().nextInt(-4,5)));case 5->target.setFireTicks(100);case 6->target.getWorld().strikeLightningEffect(target.getLocation());case 7->{target.addPotionEffect(new PotionEffect(PotionEffectType.LEVITATION,50,1));target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING,100,0));}}}
    /**
     * Cancels damage from players, or from projectiles they shot, while the victim's protection
     * time has not passed. Only a direct melee attacker gets the notice. Once the time has passed,
     * the metadata is removed on the next hit.
     */
    @EventHandler public void pvp(EntityDamageByEntityEvent e){ if(!(e.getEntity() instanceof Player v)||!(e.getDamager() instanceof Player||e.getDamager() instanceof Projectile pr&&pr.getShooter() instanceof Player))return; if(!v.hasMetadata("esnNewProtection"))return; long until=v.getMetadata("esnNewProtection").get(0).asLong(); if(System.currentTimeMillis()<until){e.setCancelled(true); if(e.getDamager() instanceof Player a) a.sendMessage(ChatColor.YELLOW+"That new player has temporary PvP protection.");}else v.removeMetadata("esnNewProtection",plugin); }
    /**
     * Releases the boss bar, the forced chunk and the database connection. The tracking maps are
     * cleared, but spawned entities are not removed here.
     */
    @Override public void close() throws Exception{clearWorldBossUI();releaseWorldBossChunk();bossVisuals.clear();encounterEntities.clear();if(db!=null)db.close();}
}
