/*
 * Keeps per-player progression, teams, bounties, outlaw records and a moderation log in a SQLite
 * file, and keeps combat tags, trade requests, death locations and frozen players in memory.
 * onCommand sends each command name to a helper, while the event listeners feed progression. Block
 * breaks and kills pass through newDay, add and checkQuest, and add recomputes the level whenever
 * xp changes. Player kills also settle outlaw and bounty rows, and joins update the login streak.
 * Every method uses the connection the constructor opens, so the constructor must succeed first,
 * and close releases that connection.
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
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.plugin.java.JavaPlugin;

/** Progression, teams, bounties, staff tools, combat tag, trades. */
public final class V18Core implements CommandExecutor, Listener, AutoCloseable {
    private final JavaPlugin plugin;
    private final ESNDataStore economy;
    /**
     * Opened once in the constructor and shared by every query below; close() is the only place
     * that closes it.
     */
    private Connection db;
    /**
     * Maps a player to the epoch-millisecond moment their combat tag ends; a player is tagged
     * while that moment is still in the future.
     */
    private final Map<UUID, Long> combat = new HashMap<>();
    /**
     * Keyed by the player who received a trade request, holding when that request expires; entries
     * are removed only when a trade completes.
     */
    private final Map<UUID, Long> tradeReq = new HashMap<>();
    /**
     * Keyed like tradeReq: recipient to requester. A second request to the same recipient
     * overwrites the first.
     */
    private final Map<UUID, UUID> tradeFrom = new HashMap<>();
    /**
     * Only the latest death location of each player is kept, in memory, so it is lost when the
     * plugin stops.
     */
    private final Map<UUID, Location> graves = new HashMap<>();
    /**
     * Toggled by /freeze and read by frozenMove; it is not persisted.
     */
    private final Set<UUID> frozen = new HashSet<>();

    /**
     * Throws if the SQLite driver class cannot be loaded or the file cannot be opened. CREATE
     * TABLE IF NOT EXISTS leaves any existing tables and their data untouched.
     */
    public V18Core(JavaPlugin plugin, ESNDataStore economy) throws Exception {
        this.plugin = plugin; this.economy = economy;
        Class.forName("org.sqlite.JDBC");
        db = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "esnsmp-v18.db"));
        try (Statement s = db.createStatement()) {
            s.execute("CREATE TABLE IF NOT EXISTS progression(uuid TEXT PRIMARY KEY,xp INTEGER NOT NULL DEFAULT 0,level INTEGER NOT NULL DEFAULT 1,quest_mined INTEGER NOT NULL DEFAULT 0,quest_kills INTEGER NOT NULL DEFAULT 0,quest_day INTEGER NOT NULL DEFAULT 0,streak INTEGER NOT NULL DEFAULT 0,last_daily INTEGER NOT NULL DEFAULT 0,achievements TEXT NOT NULL DEFAULT '')");
            s.execute("CREATE TABLE IF NOT EXISTS teams(name TEXT PRIMARY KEY,owner TEXT NOT NULL,members TEXT NOT NULL DEFAULT '')");
            s.execute("CREATE TABLE IF NOT EXISTS bounties(target TEXT PRIMARY KEY,amount INTEGER NOT NULL DEFAULT 0)");
            s.execute("CREATE TABLE IF NOT EXISTS moderation(id INTEGER PRIMARY KEY AUTOINCREMENT,staff TEXT,target TEXT,action TEXT,reason TEXT,created INTEGER)");
            s.execute("CREATE TABLE IF NOT EXISTS outlaws(uuid TEXT PRIMARY KEY,kills INTEGER NOT NULL DEFAULT 0,updated INTEGER NOT NULL DEFAULT 0)");
        }
    }

    /**
     * Every other progression read or write calls this first. The insert fills in the column
     * defaults (level 1, zero counters), and a second call for the same UUID does nothing.
     */
    private void ensure(Player p) throws SQLException {
        try (PreparedStatement q = db.prepareStatement("INSERT OR IGNORE INTO progression(uuid) VALUES(?)")) {
            q.setString(1, p.getUniqueId().toString()); q.executeUpdate();
        }
    }

    /**
     * col is pasted into the SQL text, so it must be a progression column name; every caller here
     * passes a literal.
     */
    private int get(Player p, String col) throws SQLException {
        ensure(p);
        try (PreparedStatement q = db.prepareStatement("SELECT " + col + " FROM progression WHERE uuid=?")) {
            q.setString(1, p.getUniqueId().toString());
            try (ResultSet r = q.executeQuery()) { return r.next() ? r.getInt(1) : 0; }
        }
    }

    /**
     * Adds n to the column in one UPDATE, so the new value is computed by the database. Any change
     * to xp also refreshes the stored level.
     */
    private void add(Player p, String col, int n) throws SQLException {
        ensure(p);
        try (PreparedStatement q = db.prepareStatement("UPDATE progression SET " + col + "=" + col + "+? WHERE uuid=?")) {
            q.setInt(1, n); q.setString(2, p.getUniqueId().toString()); q.executeUpdate();
        }
        if (col.equals("xp")) level(p);
    }

    private void level(Player p) throws SQLException {
        // Level is 1 + floor(sqrt(xp/100)): 0 xp gives 1, 100 gives 2, 400 gives 3 and 2500 gives
        // 6. Level 50 needs 240100 xp.
        int xp = get(p, "xp"), lv = Math.max(1, 1 + (int)Math.sqrt(xp / 100.0));
        try (PreparedStatement q = db.prepareStatement("UPDATE progression SET level=? WHERE uuid=?")) {
            q.setInt(1, lv); q.setString(2, p.getUniqueId().toString()); q.executeUpdate();
        }
    }

    private String rank(Player p) throws SQLException {
        int lv = get(p, "level");
        // Operators always show as Owner whatever their level. Everyone else is checked from the
        // highest threshold down: level 50 is Legend, 30 is MVP, 15 is VIP, and anything lower is
        // Member.
        return p.isOp() ? "Owner" : lv >= 50 ? "Legend" : lv >= 30 ? "MVP" : lv >= 15 ? "VIP" : "Member";
    }

    @Override public boolean onCommand(CommandSender s, Command c, String label, String[] a) {
        // Console and other non-player senders are refused before any database work.
        if (!(s instanceof Player p)) { s.sendMessage("Players only."); return true; }
        String n = c.getName().toLowerCase();
        try {
            // Every branch yields true, so Bukkit never prints a command's usage text. Unknown
            // names fall to default.
            return switch (n) {
                case "level" -> { p.sendMessage(ChatColor.GOLD + "ESN Level " + get(p,"level") + ChatColor.GRAY + " | XP: " + get(p,"xp") + ChatColor.GRAY + " | Rank: " + rank(p)); yield true; }
                case "achievements" -> { p.sendMessage(ChatColor.AQUA + "Achievements: First Blood (1 kill), Miner I (100 blocks), Veteran (Lv10), Rich (25k Coins). Progress is tracked automatically."); yield true; }
                case "streak" -> { p.sendMessage(ChatColor.GOLD + "Daily streak: " + get(p,"streak") + " day(s)."); yield true; }
                case "team" -> { team(p,a); yield true; }
                case "bounty" -> { bounty(p,a); yield true; }
                case "outlaws", "bountyboard" -> { outlaws(p); yield true; }
                case "trade" -> { trade(p,a); yield true; }
                // Reads only the in-memory map, so no grave is known for deaths before the last
                // restart.
                case "grave" -> { Location g = graves.get(p.getUniqueId()); if(g==null) p.sendMessage(ChatColor.RED+"No recent grave/death location."); else p.sendMessage(ChatColor.YELLOW+"Last death: "+g.getWorld().getName()+" "+g.getBlockX()+" "+g.getBlockY()+" "+g.getBlockZ()); yield true; }
                case "season" -> { p.sendMessage(ChatColor.GOLD+"ESN Season 1"+ChatColor.GRAY+" | Level "+get(p,"level")+" | XP "+get(p,"xp")+" | Quests and leaderboards count toward seasonal progress."); yield true; }
                // Day and night are judged from the first loaded world, with ticks 0 to 11999 of
                // each 24000-tick cycle counting as day. mine and kill use the same split.
                case "event" -> { p.sendMessage(ChatColor.LIGHT_PURPLE+"Current event: "+(Bukkit.getWorlds().get(0).getFullTime()%24000<12000?"Day Rush — +XP from mining":"Night Hunt — +XP from kills")); yield true; }
                case "staff","invsee","ecsee","freeze","warn","mute","history" -> { staff(p,n,a); yield true; }
                default -> true;
            };
        } catch (Exception ex) { p.sendMessage(ChatColor.RED + "That ESN system is temporarily unavailable."); plugin.getLogger().warning(n + ": " + ex.getMessage()); return true; }
    }

    /**
     * Runs only the subcommand whose arguments are complete. create, join and info need a name, so
     * a bare "/team join" does nothing. join does not check existing membership, so a repeat join
     * appends the UUID again and info counts it twice. leave strips the player from every team
     * row, not just one.
     */
    private void team(Player p,String[] a) throws SQLException {
        if(a.length==0){p.sendMessage(ChatColor.GOLD+"/team <create|join|leave|info>");return;}
        String sub=a[0].toLowerCase();
        // Team names are lowercased, so lookups ignore case. members holds comma-separated UUIDs
        // with the creator first; a team whose last member leaves is removed. Creating a name that
        // already exists violates the primary key and reaches the catch in onCommand.
        if(sub.equals("create")&&a.length>1) try(PreparedStatement q=db.prepareStatement("INSERT INTO teams(name,owner,members) VALUES(?,?,?)")){q.setString(1,a[1].toLowerCase());q.setString(2,p.getUniqueId().toString());q.setString(3,p.getUniqueId().toString());q.executeUpdate();p.sendMessage(ChatColor.GREEN+"Team created.");}
        else if(sub.equals("join")&&a.length>1) try(PreparedStatement q=db.prepareStatement("UPDATE teams SET members=members||','||? WHERE name=?")){q.setString(1,p.getUniqueId().toString());q.setString(2,a[1].toLowerCase());if(q.executeUpdate()==0)p.sendMessage(ChatColor.RED+"Team not found.");else p.sendMessage(ChatColor.GREEN+"Joined team.");}
        else if(sub.equals("leave")) try(PreparedStatement q=db.prepareStatement("UPDATE teams SET members=REPLACE(REPLACE(members,?||',',''),','||?,'')")){q.setString(1,p.getUniqueId().toString());q.setString(2,p.getUniqueId().toString());q.executeUpdate();try(PreparedStatement q2=db.prepareStatement("DELETE FROM teams WHERE members=?")){q2.setString(1,p.getUniqueId().toString());q2.executeUpdate();}p.sendMessage(ChatColor.YELLOW+"Left team memberships.");}
        else if(sub.equals("info")&&a.length>1) try(PreparedStatement q=db.prepareStatement("SELECT owner,members FROM teams WHERE name=?")){q.setString(1,a[1].toLowerCase());try(ResultSet r=q.executeQuery()){p.sendMessage(r.next()?ChatColor.GOLD+"Team "+a[1]+" | Members: "+r.getString(2).split(",").length:ChatColor.RED+"Team not found.");}}
    }

    private void bounty(Player p,String[] a) throws Exception {
        // With no arguments, lists the ten largest bounties. Names come from the offline-player
        // lookup of each stored UUID.
        if(a.length==0){try(Statement s=db.createStatement();ResultSet r=s.executeQuery("SELECT target,amount FROM bounties ORDER BY amount DESC LIMIT 10")){p.sendMessage(ChatColor.RED+"--- Bounties ---");while(r.next())p.sendMessage(Bukkit.getOfflinePlayer(UUID.fromString(r.getString(1))).getName()+": "+r.getLong(2)+" Coins");}return;}
        // A non-numeric amount makes parseLong throw, which onCommand turns into the generic
        // unavailable message.
        if(a.length<2){p.sendMessage(ChatColor.RED+"/bounty <player> <coins>");return;} OfflinePlayer t=PlayerResolver.offline(a[0]); long amt=Long.parseLong(a[1]);
        // The amount check comes first, so withdraw is only called for positive amounts and coins
        // are taken before the bounty row is written.
        if(amt<=0||!economy.withdraw(p,amt)){p.sendMessage(ChatColor.RED+"Invalid amount or insufficient coins.");return;}
        // An existing bounty on the same target is increased rather than replaced: 500 placed and
        // then 300 leaves 800.
        try(PreparedStatement q=db.prepareStatement("INSERT INTO bounties(target,amount) VALUES(?,?) ON CONFLICT(target) DO UPDATE SET amount=amount+excluded.amount")){q.setString(1,t.getUniqueId().toString());q.setLong(2,amt);q.executeUpdate();}p.sendMessage(ChatColor.GREEN+"Bounty placed.");
    }

    private void outlaws(Player p) throws Exception {
        p.sendMessage(ChatColor.DARK_RED + "--- ESN OUTLAWS ---");
        // Ranks by kill count, and breaks ties by the most recent kill.
        try (Statement s=db.createStatement(); ResultSet r=s.executeQuery("SELECT uuid,kills FROM outlaws ORDER BY kills DESC,updated DESC LIMIT 10")) {
            boolean any=false;
            // Falls back to the raw UUID when the server knows no name. The reward text is fixed
            // and matches the deposit made in kill.
            while(r.next()) { any=true; OfflinePlayer op=Bukkit.getOfflinePlayer(UUID.fromString(r.getString(1))); p.sendMessage(ChatColor.RED+(op.getName()==null?r.getString(1):op.getName())+ChatColor.GRAY+" • "+r.getInt(2)+" unlawful player kill(s) • "+ChatColor.GOLD+"300,000 Coin reward"); }
            if(!any) p.sendMessage(ChatColor.GRAY+"No active outlaws.");
        }
    }

    /**
     * True when the UUID has any outlaw row, whatever its kill count.
     */
    private boolean outlaw(UUID id) throws SQLException { try(PreparedStatement q=db.prepareStatement("SELECT 1 FROM outlaws WHERE uuid=?")){q.setString(1,id.toString());try(ResultSet r=q.executeQuery()){return r.next();}} }

    /**
     * Two-step handshake. A's "/trade B" records a request on B for 30 seconds. B's "/trade A"
     * within that time swaps the two main-hand items. Otherwise the call sends a fresh request.
     */
    private void trade(Player p,String[] a){ if(a.length<1){p.sendMessage(ChatColor.RED+"/trade <player>");return;} Player t=PlayerResolver.online(a[0]);
        if(t==null||t==p){p.sendMessage(ChatColor.RED+"Player not found.");return;}
        // Only a request stored under the caller and made by the named player completes a trade. A
        // running "/trade B" again just resends the request.
        if(tradeReq.getOrDefault(p.getUniqueId(),0L)>System.currentTimeMillis()&&t.getUniqueId().equals(tradeFrom.get(p.getUniqueId()))){
            // Both items are cloned before either hand is overwritten, so setting the first hand
            // cannot change the second item.
            ItemStack mine=p.getInventory().getItemInMainHand().clone(), theirs=t.getInventory().getItemInMainHand().clone();
            // When either hand is empty the request stays, so the pair can retry until it expires.
            if(mine.getType().isAir()||theirs.getType().isAir()){p.sendMessage(ChatColor.RED+"Both players must hold the item they want to trade.");return;}
            p.getInventory().setItemInMainHand(theirs); t.getInventory().setItemInMainHand(mine); tradeReq.remove(p.getUniqueId()); tradeFrom.remove(p.getUniqueId()); p.sendMessage(ChatColor.GREEN+"Trade completed."); t.sendMessage(ChatColor.GREEN+"Trade completed.");
        } else { tradeReq.put(t.getUniqueId(),System.currentTimeMillis()+30000); tradeFrom.put(t.getUniqueId(),p.getUniqueId()); t.sendMessage(ChatColor.GOLD+p.getName()+" wants to trade held items. Hold your offer and use /trade "+p.getName()); p.sendMessage(ChatColor.GREEN+"Trade request sent."); }
    }

    /**
     * Every staff command needs the esnsmp.staff permission. All but the /staff listing also need
     * an online target as the first argument.
     */
    private void staff(Player p,String n,String[] a) throws SQLException { if(!p.hasPermission("esnsmp.staff")){p.sendMessage(ChatColor.RED+"No permission.");return;}
        if(n.equals("staff")){p.sendMessage(ChatColor.GOLD+"Staff: /invsee /ecsee /freeze /warn /mute /history");return;} if(a.length<1){p.sendMessage(ChatColor.RED+"/"+n+" <player> [reason]");return;} Player t=PlayerResolver.online(a[0]); if(t==null){p.sendMessage(ChatColor.RED+"Player must be online.");return;}
        // /freeze toggles. remove returning true means the player was frozen, so this call
        // unfreezes them; otherwise they are frozen. The mute is a metadata flag that chat checks
        // and that is not stored. /history returns early, so viewing history is never itself
        // logged.
        if(n.equals("invsee")) p.openInventory(t.getInventory()); else if(n.equals("ecsee")) p.openInventory(t.getEnderChest()); else if(n.equals("freeze")&&frozen.remove(t.getUniqueId())){t.setFreezeTicks(0);t.sendMessage(ChatColor.GREEN+"You were unfrozen by staff.");} else if(n.equals("freeze")){frozen.add(t.getUniqueId());t.setFreezeTicks(t.getMaxFreezeTicks());t.sendMessage(ChatColor.RED+"You were frozen by staff.");} else if(n.equals("warn")) t.sendMessage(ChatColor.RED+"Staff warning: "+String.join(" ",Arrays.copyOfRange(a,1,a.length))); else if(n.equals("mute")){t.setMetadata("esnMuted",new FixedMetadataValue(plugin,true));t.sendMessage(ChatColor.RED+"You were muted until restart.");} else if(n.equals("history")){try(PreparedStatement q=db.prepareStatement("SELECT action,reason FROM moderation WHERE target=? ORDER BY id DESC LIMIT 10")){q.setString(1,t.getUniqueId().toString());try(ResultSet r=q.executeQuery()){while(r.next())p.sendMessage(ChatColor.YELLOW+r.getString(1)+": "+r.getString(2));}}return;}
        // Logs every remaining action, including invsee, ecsee and both directions of freeze,
        // under the command name. The reason is the words after the target, or an empty string.
        try(PreparedStatement q=db.prepareStatement("INSERT INTO moderation(staff,target,action,reason,created) VALUES(?,?,?,?,?)")){q.setString(1,p.getUniqueId().toString());q.setString(2,t.getUniqueId().toString());q.setString(3,n);q.setString(4,a.length>1?String.join(" ",Arrays.copyOfRange(a,1,a.length)):"");q.setLong(5,System.currentTimeMillis());q.executeUpdate();}
    }

    /**
     * A player with no entry counts as untagged, because the default 0 is always in the past.
     */
    public boolean combatTagged(Player p){ return combat.getOrDefault(p.getUniqueId(), 0L)>System.currentTimeMillis(); }
    /**
     * At MONITOR with ignoreCancelled, only hits that still stand after other listeners are
     * counted. A player's own hit or a player-shot projectile against another player tags both
     * sides for 15 seconds from the latest hit.
     */
    @EventHandler(priority=EventPriority.MONITOR, ignoreCancelled=true) public void hit(EntityDamageByEntityEvent e){Player d=e.getDamager() instanceof Player pl?pl:(e.getDamager() instanceof Projectile pr&&pr.getShooter() instanceof Player shooter?shooter:null),v=e.getEntity() instanceof Player victim?victim:null; if(d!=null&&v!=null){long until=System.currentTimeMillis()+15000;combat.put(d.getUniqueId(),until);combat.put(v.getUniqueId(),until);}}
    /**
     * A player who leaves while tagged has their health set to 0 and is announced to the server.
     */
    @EventHandler public void quit(PlayerQuitEvent e){ if(combatTagged(e.getPlayer())){e.getPlayer().setHealth(0);Bukkit.broadcastMessage(ChatColor.RED+e.getPlayer().getName()+" combat logged!");}}
    // A frozen player stays in place until the same /freeze is used again; looking around is allowed.
    @EventHandler public void frozenMove(PlayerMoveEvent e){ if(frozen.contains(e.getPlayer().getUniqueId())&&e.getTo()!=null&&(e.getFrom().getX()!=e.getTo().getX()||e.getFrom().getY()!=e.getTo().getY()||e.getFrom().getZ()!=e.getTo().getZ())) e.setCancelled(true); }
    /**
     * Any esnMuted metadata cancels the message, whatever its value.
     */
    @EventHandler public void chat(AsyncPlayerChatEvent e){ if(e.getPlayer().hasMetadata("esnMuted")) e.setCancelled(true); }
    /**
     * newDay runs before the counter is raised, so the first block of a new day counts as 1.
     * Mining gives 2 xp by day and 1 at night. Without ignoreCancelled this also runs for breaks
     * another listener cancelled, and database errors are ignored so the break still goes ahead.
     */
    @EventHandler public void mine(BlockBreakEvent e){ try { newDay(e.getPlayer()); add(e.getPlayer(),"quest_mined",1); add(e.getPlayer(),"xp",Bukkit.getWorlds().get(0).getFullTime()%24000<12000?2:1); checkQuest(e.getPlayer()); } catch(Exception ignored){} }
    /**
     * Any entity killed by a player counts toward the kill quest. Kills give 10 xp at night and 5
     * by day.
     */
    @EventHandler public void kill(EntityDeathEvent e){ Player k=e.getEntity().getKiller(); if(k==null)return; try{newDay(k);add(k,"quest_kills",1);add(k,"xp",Bukkit.getWorlds().get(0).getFullTime()%24000>=12000?10:5);checkQuest(k);
        if(e.getEntity() instanceof Player victim){
            // Killing an outlaw pays the reward and clears the victim's record, and the killer is
            // not marked. Any other player kill marks the killer instead.
            if(outlaw(victim.getUniqueId())){
                economy.deposit(k,300000); try(PreparedStatement q=db.prepareStatement("DELETE FROM outlaws WHERE uuid=?")){q.setString(1,victim.getUniqueId().toString());q.executeUpdate();}
                Bukkit.broadcastMessage(ChatColor.DARK_RED+k.getName()+" eliminated outlaw "+victim.getName()+ChatColor.GOLD+" and earned 300,000 ESN Coins!");
            } else {
                // Creates the killer's record with 1 kill, or adds one and refreshes updated. Two
                // kills of non-outlaws leave kills at 2.
                try(PreparedStatement q=db.prepareStatement("INSERT INTO outlaws(uuid,kills,updated) VALUES(?,1,?) ON CONFLICT(uuid) DO UPDATE SET kills=kills+1,updated=excluded.updated")){q.setString(1,k.getUniqueId().toString());q.setLong(2,System.currentTimeMillis());q.executeUpdate();}
                k.sendMessage(ChatColor.DARK_RED+"You are now an OUTLAW for killing "+victim.getName()+". Hunters can claim 300,000 ESN Coins for eliminating you.");
            }
            // Any bounty on the victim is paid in full to the killer and deleted, whether or not
            // the victim was an outlaw.
            try(PreparedStatement q=db.prepareStatement("SELECT amount FROM bounties WHERE target=?")){q.setString(1,victim.getUniqueId().toString());try(ResultSet r=q.executeQuery()){if(r.next()){long amt=r.getLong(1);economy.deposit(k,amt);try(PreparedStatement d=db.prepareStatement("DELETE FROM bounties WHERE target=?")){d.setString(1,victim.getUniqueId().toString());d.executeUpdate();}Bukkit.broadcastMessage(ChatColor.GOLD+k.getName()+" claimed a "+amt+" Coin bounty on "+victim.getName()+"!");}}}
        }
    }catch(Exception ignored){} }

    /**
     * The day number is epoch milliseconds divided by 86400000, so quest days roll over at
     * midnight UTC. On a new day the counters are zeroed before the block or kill is counted.
     * Rewards test for exact counts of 64 mined and 10 kills, not for thresholds.
     */
    private void newDay(Player p) throws SQLException { int day=(int)(System.currentTimeMillis()/86400000L); ensure(p); int stored=get(p,"quest_day"); if(stored!=day){try(PreparedStatement q=db.prepareStatement("UPDATE progression SET quest_day=?,quest_mined=0,quest_kills=0 WHERE uuid=?")){q.setInt(1,day);q.setString(2,p.getUniqueId().toString());q.executeUpdate();}} }
    /**
     * Runs after each increment, so each reward fires only on the call that reaches the exact
     * count. Quest xp goes through add, which also refreshes the level.
     */
    private void checkQuest(Player p) throws Exception { int m=get(p,"quest_mined"),k=get(p,"quest_kills"); if(m==64){economy.deposit(p,300);add(p,"xp",100);p.sendMessage(ChatColor.GREEN+"Mining quest complete: +300 Coins +100 XP");} if(k==10){economy.deposit(p,500);add(p,"xp",150);p.getInventory().addItem(LootDrops.key());p.sendMessage(ChatColor.GREEN+"Hunt quest complete: +500 Coins +150 XP + Crate Key");} }
    /**
     * The location is cloned, so the stored grave stays where the player died.
     */
    @EventHandler public void death(PlayerDeathEvent e){ graves.put(e.getEntity().getUniqueId(),e.getEntity().getLocation().clone()); e.getEntity().sendMessage(ChatColor.YELLOW+"Death location saved. Use /grave after respawning."); }
    /**
     * A claim needs 24 hours since the last claim. Within 48 hours the streak grows by one; later
     * it resets to 1. last_daily starts at 0, so a first join gives streak 1. Claimed at t, a join
     * at t+30h extends the streak, while t+10h does nothing and t+50h resets it.
     */
    @EventHandler public void join(PlayerJoinEvent e){ try{ensure(e.getPlayer());long now=System.currentTimeMillis();long last;try(PreparedStatement q=db.prepareStatement("SELECT last_daily FROM progression WHERE uuid=?")){q.setString(1,e.getPlayer().getUniqueId().toString());try(ResultSet r=q.executeQuery()){last=r.next()?r.getLong(1):0;}}if(now-last>=86400000L){int streak=(now-last<=172800000L)?get(e.getPlayer(),"streak")+1:1;try(PreparedStatement q=db.prepareStatement("UPDATE progression SET streak=?,last_daily=? WHERE uuid=?")){q.setInt(1,streak);q.setLong(2,now);q.setString(3,e.getPlayer().getUniqueId().toString());q.executeUpdate();}e.getPlayer().sendMessage(ChatColor.GOLD+"Login streak: "+streak+" day(s)!");} }catch(Exception ignored){} }
    @Override public void close() throws Exception { if(db!=null)db.close(); }
    /**
     * Returns 1 when the database lookup fails, so callers always get a usable level.
     */
    public int chatLevel(Player p){ try { ensure(p); return get(p,"level"); } catch(Exception e){ return 1; } }
}
