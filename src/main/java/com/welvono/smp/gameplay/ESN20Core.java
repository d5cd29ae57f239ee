/*
 * Tracks damage players deal to bosses and runs a relic forge, keeping per-player kill and craft
 * counters in a SQLite table. Hits on entities tagged esnWorldBoss or esnSwampBoss add up
 * per-player damage in memory. When such a boss dies, that tally is removed and each online player
 * above the threshold gets a kill, coins and a random material. With 300 total damage, the bar is
 * max(10, 15) = 15. Commands show the counters and trade materials for relics tagged in persistent
 * data, which interactions and a repeating task turn into effects.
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class ESN20Core implements Listener, CommandExecutor, AutoCloseable {
    /**
     * The connection is opened in the constructor and released only by close; every query method
     * shares it on the server thread.
     */
    private final JavaPlugin plugin; private final ESNDataStore eco; private final NamespacedKey relic; private Connection db;
    // boss uuid -> (player uuid -> damage dealt to that boss)
    private final Map<UUID,Map<UUID,Double>> damage=new HashMap<>();
    /**
     * A failed connection or table creation throws out of the constructor. The relic pulse then
     * runs every 100 ticks and damage cleanup every 1200 ticks, each after an equal first delay.
     */
    public ESN20Core(JavaPlugin plugin, ESNDataStore eco) throws Exception {
        this.plugin=plugin; this.eco=eco; this.relic=new NamespacedKey(plugin,"boss_relic");
        // The database file lives in the plugin's data folder. This needs a SQLite JDBC driver on
        // the classpath.
        db=DriverManager.getConnection("jdbc:sqlite:"+new File(plugin.getDataFolder(),"esn20.db"));
        try(Statement s=db.createStatement()){s.execute("CREATE TABLE IF NOT EXISTS boss_progress(uuid TEXT PRIMARY KEY,kills INTEGER DEFAULT 0,tokens INTEGER DEFAULT 0,crafts INTEGER DEFAULT 0)");}
        Bukkit.getScheduler().runTaskTimer(plugin,this::pulse,100,100); Bukkit.getScheduler().runTaskTimer(plugin,this::cleanupMemory,1200,1200);
    }
    /**
     * INSERT OR IGNORE makes this safe to repeat: an existing row keeps its counters, and a new
     * row starts at the column defaults of 0.
     */
    private void ensure(Player x) throws Exception{try(PreparedStatement p=db.prepareStatement("INSERT OR IGNORE INTO boss_progress(uuid) VALUES(?)")){p.setString(1,x.getUniqueId().toString());p.executeUpdate();}}
    /**
     * The column name is joined into the SQL text, so callers pass only the literal names kills or
     * crafts. Reading always creates the row first, and a missing row still yields 0.
     */
    private int get(Player x,String col) throws Exception{ensure(x);try(PreparedStatement p=db.prepareStatement("SELECT "+col+" FROM boss_progress WHERE uuid=?")){p.setString(1,x.getUniqueId().toString());try(ResultSet r=p.executeQuery())
    {return r.next()?r.getInt(1):0;}}}
    /**
     * Unlike get, failures here are logged as a warning rather than thrown. A reward or craft
     * therefore goes ahead even if the counter update fails.
     */
    private void add(Player x,String col,int n){try{ensure(x);try(PreparedStatement p=db.prepareStatement("UPDATE boss_progress SET "+col+"="+col+"+? WHERE uuid=?")){p.setInt(1,n);p.setString(2,x.getUniqueId().toString());p.executeUpdate();}}
    catch(Exception e){plugin.getLogger().warning("ESN 2.0 progress: "+e.getMessage());}}
    /**
     * Non-player senders are ignored. Returning true in every case stops Bukkit printing usage
     * text. Any database exception from a subcommand becomes one generic red message, and an
     * unmatched command name does nothing.
     */
    @Override public boolean onCommand(CommandSender sender,Command command,String label,String[] args){if(!(sender instanceof Player x))return true;try{switch(command.getName()){case "forge" -> forge(x,args); case "bossdrops" -> drops(x); case "contracts" -> contracts(x); case "relics" -> relics(x); case "challenges" -> challenges(x); case "rewards" -> rewards(x);} return true;}catch(Exception e){x.sendMessage(ChatColor.RED+"ESN 2.0 system temporarily unavailable.");return true;}}
    private void drops(Player x)throws Exception{x.sendMessage(ChatColor.GOLD+"BOSS DROP USES");x.sendMessage(ChatColor.LIGHT_PURPLE+"Void Shards "+ChatColor.GRAY+"+ "+ChatColor.DARK_RED+"Titan Fragments "+ChatColor.GRAY+"forge boss gear.");x.sendMessage(ChatColor.AQUA+"Celestial Crystals "+ChatColor.GRAY+"and "+ChatColor.LIGHT_PURPLE+"Cosmic Cores "+ChatColor.GRAY+"forge endgame relics.");x.sendMessage(ChatColor.YELLOW+"Use /forge list for recipes. Boss kills: "+get(x,"kills")+" | Crafts: "+get(x,"crafts"));}
    /**
     * No argument or "list" prints the recipes and returns before any recipe lookup.
     */
    private void forge(Player x,String[] args)throws Exception{if(args.length==0 || args[0].equalsIgnoreCase("list")){x.sendMessage(ChatColor.GOLD+"ESN RELIC FORGE");x.sendMessage(ChatColor.GRAY+"/forge voidheart "+ChatColor.WHITE+"4 Void Shards + 2 Titan Fragments");x.sendMessage(ChatColor.GRAY+"/forge celestial "+ChatColor.WHITE+"3 Celestial Crystals + 1 Cosmic Core");x.sendMessage(ChatColor.GRAY+"/forge worldbreaker "+ChatColor.WHITE+"6 Titan Fragments + 2 Cosmic Cores");x.sendMessage(ChatColor.GRAY+"/forge cache "+ChatColor.WHITE+"2 Void Shards + 1 Celestial Crystal");return;}
    // LinkedHashMap keeps ingredients in recipe order, which sets which shortage is reported
    // first. Every case assigns out or returns, so out is definitely set afterwards.
    String id=args[0].toLowerCase();Map<String,Integer> need=new LinkedHashMap<>();ItemStack out;switch(id){case "voidheart" -> {need.put("Void Shard",4);need.put("Titan Fragment",2);out=mark(CustomItems.abyssChest(),"voidheart");}
    case "celestial" -> {need.put("Celestial Crystal",3);need.put("Cosmic Core",1);out=mark(CustomItems.cosmicBlade(),"celestial");}
    case "worldbreaker" -> {need.put("Titan Fragment",6);need.put("Cosmic Core",2);out=mark(CustomItems.dragonBlade(),"worldbreaker");}
    // The cache recipe yields a stack of two tagged keys.
    case "cache" -> {need.put("Void Shard",2);need.put("Celestial Crystal",1);out=mark(LootDrops.abyssKey(),"cache");out.setAmount(2);}
    default -> {x.sendMessage(ChatColor.RED+"Unknown recipe. Use /forge list.");return;}}
    // Every ingredient is checked before any is taken, so a failed recipe consumes nothing. For
    // example, 3 Void Shards for voidheart reports "Missing 4x Void Shard" and leaves the
    // inventory untouched.
    for(Map.Entry<String,Integer> e:need.entrySet())if(count(x,e.getKey())<e.getValue()){x.sendMessage(ChatColor.RED+"Missing "+e.getValue()+"x "+e.getKey()+".");return;}
    // Removal happens only after the full check. The product is given before the craft counter is
    // bumped.
    for(Map.Entry<String,Integer> e:need.entrySet())take(x,e.getKey(),e.getValue());give(x,out);add(x,"crafts",1);x.sendMessage(ChatColor.GREEN+"Forged "+out.getItemMeta().getDisplayName()+ChatColor.GREEN+"!");}
    /**
     * The relic id stored under the boss_relic key is what use and pulse read back. The lore gains
     * one extra line after any existing lore.
     */
    private ItemStack mark(ItemStack i,String id){ItemMeta m=i.getItemMeta();m.getPersistentDataContainer().set(relic,PersistentDataType.STRING,id);List<String> l=m.hasLore()?new ArrayList<>(m.getLore()):new ArrayList<>();l.add(ChatColor.GOLD+"Forged Boss Relic");m.setLore(l);i.setItemMeta(m);return i;}
    private int count(Player x,String n){int c=0;for(ItemStack i:x.getInventory().getContents())if(named(i,n))c+=i.getAmount();return c;}
    /**
     * isSimilar compares everything but amount, so a material stack whose meta differs from the
     * freshly built item is neither counted nor taken.
     */
    private boolean named(ItemStack i,String n){ItemStack t=material(n);return i!=null&&t!=null&&i.isSimilar(t);}
    private ItemStack material(String n){return switch(n){case "Void Shard" -> CustomItems.voidShard(); case "Titan Fragment" -> CustomItems.titanFragment(); case "Celestial Crystal" -> CustomItems.celestialCrystal(); case "Cosmic Core" -> CustomItems.cosmicCore(); default -> null;};}
    /**
     * Slots are drained in index order until the amount is met. For example, needing 4 from stacks
     * of 3 and 5 clears the first slot and leaves 4 in the second.
     */
    private void take(Player x,String n,int amount){for(int s=0;s<x.getInventory().getSize()&&amount>0;s++){ItemStack i=x.getInventory().getItem(s);if(named(i,n)){int t=Math.min(amount,i.getAmount());i.setAmount(i.getAmount()-t);amount-=t;if(i.getAmount()<=0)x.getInventory().setItem(s,null);}}}
    /**
     * addItem returns the stacks that did not fit, and each of these is dropped at the player's
     * location.
     */
    private void give(Player x,ItemStack i){x.getInventory().addItem(i).values().forEach(it->x.getWorld().dropItemNaturally(x.getLocation(),it));}
    private void contracts(Player x)throws Exception{x.sendMessage(ChatColor.GOLD+"WEEKLY BOSS CONTRACTS");x.sendMessage(ChatColor.GRAY+"Boss Hunter: "+get(x,"kills")+"/5 boss kills");x.sendMessage(ChatColor.GRAY+"Relic Smith: "+get(x,"crafts")+"/3 forged relics");x.sendMessage(ChatColor.YELLOW+"Complete activities to build your permanent ESN boss record.");}
    private void relics(Player x){x.sendMessage(ChatColor.LIGHT_PURPLE+"Relics are endgame items forged from boss drops. "+ChatColor.GRAY+"Use /forge list.");}
    private void challenges(Player x)throws Exception{x.sendMessage(ChatColor.AQUA+"ESN Challenges: "+ChatColor.WHITE+"Boss kills "+get(x,"kills")+" | Relics forged "+get(x,"crafts"));x.sendMessage(ChatColor.GRAY+"World bosses also reward all qualifying participants, not only the final hit.");}
    private void rewards(Player x)throws Exception{x.sendMessage(ChatColor.GOLD+"Reward Road: "+ChatColor.WHITE+get(x,"kills")+" boss kills. Milestones: 5 / 15 / 30 / 50.");}
    /**
     * Only direct player hits and projectiles shot by a player are credited. Other damagers are
     * ignored. Final damage, clamped at zero, is summed per player under the boss's UUID. The
     * death handler removes that map at MONITOR priority, so a boss's tally is paid out at most
     * once.
     */
    @EventHandler public void hit(EntityDamageByEntityEvent e){if(!(e.getEntity() instanceof LivingEntity l)||!(l.getScoreboardTags().contains("esnWorldBoss")||l.getScoreboardTags().contains("esnSwampBoss")))return;Player x=null;if(e.getDamager() instanceof Player p)x=p;else if(e.getDamager() instanceof Projectile pr && pr.getShooter() instanceof Player p)x=p;if(x!=null)damage.computeIfAbsent(l.getUniqueId(),k->new HashMap<>()).merge(x.getUniqueId(),Math.max(0,e.getFinalDamage()),Double::sum);}    
    // participants qualify with at least 10 damage and at least 5% of the total damage dealt
    @EventHandler(priority=EventPriority.MONITOR) public void bossDeath(EntityDeathEvent e){if(!e.getEntity().getScoreboardTags().contains("esnWorldBoss")&&!e.getEntity().getScoreboardTags().contains("esnSwampBoss"))return;Map<UUID,Double>d=damage.remove(e.getEntity().getUniqueId());if(d==null||d.isEmpty())return;double tot=d.values().stream().mapToDouble(Double::doubleValue).sum();boolean world=e.getEntity().getScoreboardTags().contains("esnWorldBoss");for(Map.Entry<UUID,Double>en:d.entrySet()){Player x=Bukkit.getPlayer(en.getKey());if(x==null || en.getValue()<Math.max(10,tot*.05))continue;add(x,"kills",1);try{eco.deposit(x,world?5000L:2000L);}catch(Exception ignored){}ItemStack drop=world?(ThreadLocalRandom.current().nextBoolean()?CustomItems.cosmicCore():CustomItems.celestialCrystal()):(ThreadLocalRandom.current().nextBoolean()?CustomItems.voidShard():CustomItems.titanFragment());give(x,drop);x.sendMessage(ChatColor.GOLD+"Participation reward: "+(world?"5,000":"2,000")+" Coins + boss material!");}}
    @EventHandler public void use(PlayerInteractEvent e){ItemStack i=e.getItem();if(i==null||!i.hasItemMeta())return;String id=i.getItemMeta().getPersistentDataContainer().get(relic,PersistentDataType.STRING);if(id==null)return;Player x=e.getPlayer();if(id.equals("voidheart")){x.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,120,1));x.getWorld().spawnParticle(Particle.PORTAL,x.getLocation().add(0,1,0),40,1,1,1,.05);}else if(id.equals("celestial")){x.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,120,2));x.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,80,1));}else if(id.equals("worldbreaker")){for(Entity en:x.getNearbyEntities(5,3,5))if(en instanceof Monster m)m.damage(12,x);x.getWorld().spawnParticle(Particle.EXPLOSION,x.getLocation(),3);}else return;x.sendActionBar(ChatColor.GOLD+"Relic power activated");}    private void pulse(){for(Player x:Bukkit.getOnlinePlayers()){ItemStack i=x.getInventory().getItemInMainHand();if(i==null||!i.hasItemMeta())continue;String id=i.getItemMeta().getPersistentDataContainer().get(relic,PersistentDataType.STRING);if("voidheart".equals(id))x.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,120,0));}} 
    /**
     * Entries for bosses that can no longer be found, are invalid or are dead are dropped first.
     * Offline players are then removed from the remaining tallies, so damage by someone who logs
     * out before the next sweep no longer counts at death. close empties the map and closes the
     * connection if one exists.
     */
    private void cleanupMemory(){damage.entrySet().removeIf(e->{Entity x=Bukkit.getEntity(e.getKey());return x==null||!x.isValid()||x.isDead();});for(Map<UUID,Double> m:damage.values())m.keySet().removeIf(u->Bukkit.getPlayer(u)==null);} @Override public void close() throws Exception{damage.clear();if(db!=null)db.close();}}
