/*
 * Runs server-wide events: a timed chaos modifier, meteor and supply drops, elite mob spawns that
 * pay coins and drop runes or artifacts, rune-driven upgrades of "Eternal" gear, a coin-priced
 * merchant menu and a wave trial. The constructor schedules the two repeating tasks, rollChaos and
 * meteor, which set the chaos name and end time that onCommand and fish read later. Elite deaths
 * feed runes into consumeRune, which ascend and socket both spend. One rune key marks rune items
 * with a byte and also stores socket counts on gear as an integer. The kill counter, cooldowns and
 * trial set live only in this object's fields.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.util.ArrayList;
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
import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Zombie;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class Fun20Core implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    private final ESNDataStore economy;
    private final NamespacedKey artifact;
    private final NamespacedKey rune;
    private final NamespacedKey ascension;
    /**
     * Keeps the last rolled name after it expires, so every check that should apply only during an
     * event also calls active().
     */
    private String chaos = "CALM";
    /**
     * Millis at which the current chaos ends; 0 makes active() false until the first roll.
     */
    private long chaosEnd = 0;
    /**
     * Millis per player before which Eternal abilities are refused.
     */
    private final Map<UUID, Long> abilityCd = new HashMap<>();
    /**
     * Monster kills by players; never reset, so the goal fires again at each multiple of 5000.
     */
    private long communityKills = 0;
    /**
     * A failing add here is what blocks a second concurrent trial for the same player.
     */
    private final Set<UUID> trials = new HashSet<>();
    /**
     * Both timers wait one full period before their first run: 24000 ticks is 20 minutes and 72000
     * is one hour at 20 ticks per second.
     */
    public Fun20Core(JavaPlugin plugin, ESNDataStore economy){this.plugin=plugin;this.economy=economy;artifact=new NamespacedKey(plugin,"artifact");rune=new NamespacedKey(plugin,"rune");ascension=new NamespacedKey(plugin,"ascension");Bukkit.getScheduler().runTaskTimer(plugin,this::rollChaos,24000L,24000L);Bukkit.getScheduler().runTaskTimer(plugin,this::meteor,72000L,72000L);}
    /**
     * Non-player senders are ignored. The arrow cases do not fall through, and every path returns
     * true, so an unmatched command name does nothing and shows no usage text.
     */
    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args){ if(!(sender instanceof Player p)) return true; switch(command.getName()){case "chaos"->p.sendMessage(ChatColor.LIGHT_PURPLE+"Chaos: "+chaos+(active()?ChatColor.GRAY+" active":"")); case "artifacts"->p.sendMessage(ChatColor.GOLD+"Artifacts: rare permanent trophies drop from bosses. Hold one for its passive."); case "runes"->p.sendMessage(ChatColor.AQUA+"Runes drop from elites and can be combined with ESN progression rewards."); case "ascend"->ascend(p); case "community"->p.sendMessage(ChatColor.GREEN+"Community Hunt: "+communityKills+"/5000 hostile kills"); case "supplydrop"->supply(p.getLocation()); case "merchant"->merchant(p); case "endless"->endless(p); case "fishingevent"->p.sendMessage(ChatColor.AQUA+"Fishing Frenzy: custom treasure can be caught while the event is active."); case "runeforge"->socket(p); case "setbonus"->setBonus(p);} return true;}
    private boolean active(){return System.currentTimeMillis()<chaosEnd;}
    /**
     * Skips the roll when nobody is online. It picks one of the nine names uniformly and sets a
     * 900000 ms (15 minute) window. Of these names, only TREASURE RUSH acts here, with one supply
     * drop near each online player.
     */
    private void rollChaos(){ if(Bukkit.getOnlinePlayers().isEmpty()) return; String[]n={"LOW GRAVITY","MOB APOCALYPSE","FORTUNE HOUR","BOSS MANIA","KEY FRENZY","THUNDERDOME","TREASURE RUSH","NIGHTMARE","ETERNAL HOUR"}; chaos=n[ThreadLocalRandom.current().nextInt(n.length)]; chaosEnd=System.currentTimeMillis()+900_000L; Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+"ESN CHAOS: "+chaos+ChatColor.GRAY+" — 15 minutes!"); if(chaos.equals("TREASURE RUSH")) for(Player p:Bukkit.getOnlinePlayers()) supply(p.getLocation()); }
    /**
     * Picks a random online player and offsets up to 180 blocks on x and z, because nextInt's
     * upper bound is exclusive. It lands one block above the highest block. The lightning is a
     * visual effect only. The six guardians carry the elite tag, so killing them pays out through
     * death().
     */
    private void meteor(){ if(Bukkit.getOnlinePlayers().isEmpty()) return; Player p=new ArrayList<>(Bukkit.getOnlinePlayers()).get(ThreadLocalRandom.current().nextInt(Bukkit.getOnlinePlayers().size())); Location l=p.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-180,181),0,ThreadLocalRandom.current().nextInt(-180,181)); l.setY(l.getWorld().getHighestBlockYAt(l)+1); l.getWorld().strikeLightningEffect(l); for(int i=0;i<6;i++){Zombie z=l.getWorld().spawn(l,Zombie.class);z.setCustomName(ChatColor.DARK_PURPLE+"Meteor Guardian");z.addScoreboardTag("esnElite");z.getAttribute(Attribute.MAX_HEALTH).setBaseValue(60);z.setHealth(60);} l.getWorld().dropItemNaturally(l,CustomItems.cosmicCore()); Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+"METEOR CRASH near X "+l.getBlockX()+" Z "+l.getBlockZ()+"! Guardians protect a Cosmic Core."); }
    /**
     * Scatters within 80 blocks of the given spot and drops one key plus, on a coin flip, either a
     * void shard or a titan fragment.
     */
    private void supply(Location near){Location l=near.clone().add(ThreadLocalRandom.current().nextInt(-80,81),0,ThreadLocalRandom.current().nextInt(-80,81));l.setY(l.getWorld().getHighestBlockYAt(l)+1);l.getWorld().dropItemNaturally(l,LootDrops.key());l.getWorld().dropItemNaturally(l,ThreadLocalRandom.current().nextBoolean()?CustomItems.voidShard():CustomItems.titanFragment());Bukkit.broadcastMessage(ChatColor.GOLD+"Supply Drop landed near X "+l.getBlockX()+" Z "+l.getBlockZ());}
    /**
     * Promotes a spawning monster with a 3.5% chance, since it returns whenever the roll exceeds
     * .035. Health triples up to 200: a base of 20 becomes 60, and a base of 100 is capped at 200.
     * Amplifier 1 is level II, effectively permanent. Swift gets speed, and each other modifier
     * gets resistance.
     */
    @EventHandler public void spawn(CreatureSpawnEvent e){if(!(e.getEntity() instanceof Monster m)||ThreadLocalRandom.current().nextDouble()>.035)return;m.addScoreboardTag("esnElite");String[]mods={"Vampiric","Swift","Armored","Storm","Toxic","Infernal","Frozen","Void-Touched"};String mod=mods[ThreadLocalRandom.current().nextInt(mods.length)];m.setCustomName(ChatColor.RED+"Elite "+mod+" "+m.getType().name());if(m.getAttribute(Attribute.MAX_HEALTH)!=null){double hp=Math.min(200,m.getAttribute(Attribute.MAX_HEALTH).getBaseValue()*3);m.getAttribute(Attribute.MAX_HEALTH).setBaseValue(hp);m.setHealth(hp);}m.addPotionEffect(new PotionEffect(mod.equals("Swift")?PotionEffectType.SPEED:PotionEffectType.RESISTANCE,Integer.MAX_VALUE,1));}
    /**
     * Counts only kills with a player killer. Elites pay 250 coins, and a failed deposit is
     * silently ignored; they also drop a rune 35% of the time. Boss tags give a 12% artifact
     * chance. The goal check runs after the increment, so the reward goes out on the kill that
     * reaches 5000, 10000 and so on, and keys that don't fit drop at the player's feet.
     */
    @EventHandler public void death(EntityDeathEvent e){Player k=e.getEntity().getKiller();if(k==null)return; if(e.getEntity() instanceof Monster)communityKills++; if(e.getEntity().getScoreboardTags().contains("esnElite")){if(ThreadLocalRandom.current().nextDouble()<.35)e.getDrops().add(rune());try{economy.deposit(k,250);}catch(Exception ignored){}} if((e.getEntity().getScoreboardTags().contains("esnWorldBoss")||e.getEntity().getScoreboardTags().contains("esnSwampBoss"))&&ThreadLocalRandom.current().nextDouble()<.12)e.getDrops().add(artifact()); if(e.getEntity() instanceof Monster&&communityKills>0&&communityKills%5000==0){Bukkit.broadcastMessage(ChatColor.GREEN+"COMMUNITY GOAL COMPLETE! Every online player gets an ESN key.");for(Player p:Bukkit.getOnlinePlayers())p.getInventory().addItem(LootDrops.key()).values().forEach(z->p.getWorld().dropItemNaturally(p.getLocation(),z));}}
    /**
     * hold() tests only whether this key is present as a byte, not its value.
     */
    private ItemStack artifact(){ItemStack s=new ItemStack(Material.NETHER_STAR);ItemMeta m=s.getItemMeta();m.setDisplayName(ChatColor.GOLD+"Mythic Boss Artifact");m.setLore(List.of(ChatColor.LIGHT_PURPLE+"Rare boss trophy",ChatColor.GRAY+"Hold for Strength I"));m.getPersistentDataContainer().set(artifact,PersistentDataType.BYTE,(byte)1);s.setItemMeta(m);return s;}
    /**
     * consumeRune recognises runes by this byte under the rune key, whatever the display name
     * says.
     */
    private ItemStack rune(){ItemStack s=new ItemStack(Material.PRISMARINE_CRYSTALS);ItemMeta m=s.getItemMeta();m.setDisplayName(ChatColor.AQUA+"Elite Rune");m.setLore(List.of(ChatColor.GRAY+"Dropped by Elite mobs",ChatColor.YELLOW+"Used in endgame progression"));m.getPersistentDataContainer().set(rune,PersistentDataType.BYTE,(byte)1);s.setItemMeta(m);return s;}
    @EventHandler public void hold(PlayerItemHeldEvent e){Bukkit.getScheduler().runTaskLater(plugin,()->{ItemStack i=e.getPlayer().getInventory().getItemInMainHand();if(i!=null&&i.hasItemMeta()&&i.getItemMeta().getPersistentDataContainer().has(artifact,PersistentDataType.BYTE))e.getPlayer().addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,240,0));},1L);}
    /**
     * Applies to any interaction with an item whose uncoloured name starts with "Eternal " and is
     * not a key. The 30 s cooldown is stored before the effect runs. Names containing Dominion or
     * Ruin deal 18 damage, credited to the player, to monsters in a 7x4x7 radius. All other names
     * give Speed III and Resistance II for 10 s.
     */
    @EventHandler public void use(PlayerInteractEvent e){Player p=e.getPlayer();ItemStack i=e.getItem();if(i==null||!i.hasItemMeta())return;String n=ChatColor.stripColor(i.getItemMeta().getDisplayName());if(!n.startsWith("Eternal ")||EternalGear.isKey(i))return;if(abilityCd.getOrDefault(p.getUniqueId(),0L)>System.currentTimeMillis())return;abilityCd.put(p.getUniqueId(),System.currentTimeMillis()+30_000L);if(n.contains("Dominion")||n.contains("Ruin")){for(Entity x:p.getNearbyEntities(7,4,7))if(x instanceof Monster m)m.damage(18,p);p.getWorld().spawnParticle(Particle.SONIC_BOOM,p.getLocation().add(0,1,0),3);}else{p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,200,2));p.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,200,1));}p.sendActionBar(ChatColor.DARK_AQUA+"Eternal ability activated — 30s cooldown");}
    /**
     * Ascension runs from 0 to 5 and costs 2 plus the current level in runes: 0→1 costs 2 and 4→5
     * costs 6, for 20 runes in total. Each level appends a new lore line, and earlier lines stay.
     */
    private void ascend(Player p){ItemStack i=p.getInventory().getItemInMainHand();if(i==null||!i.hasItemMeta()||!ChatColor.stripColor(i.getItemMeta().getDisplayName()).startsWith("Eternal ")||EternalGear.isKey(i)){p.sendMessage(ChatColor.RED+"Hold Eternal equipment.");return;}ItemMeta m=i.getItemMeta();int cur=m.getPersistentDataContainer().getOrDefault(ascension,PersistentDataType.INTEGER,0);if(cur>=5){p.sendMessage(ChatColor.GOLD+"This item is Eternal V.");return;}int need=2+cur;if(!consumeRune(p,need)){p.sendMessage(ChatColor.RED+"You need "+need+" Elite Runes.");return;}m.getPersistentDataContainer().set(ascension,PersistentDataType.INTEGER,cur+1);List<String>lore=m.hasLore()?new ArrayList<>(m.getLore()):new ArrayList<>();lore.add(ChatColor.GOLD+"Ascension: Eternal "+roman(cur+1));m.setLore(lore);i.setItemMeta(m);p.sendMessage(ChatColor.GOLD+"Ascended to Eternal "+roman(cur+1)+"!");}
    /**
     * The first pass counts rune stacks so that nothing is removed when the total is short. The
     * second pass takes from slots in order. For example, needing 3 with stacks of 2 then 5
     * empties the first stack and leaves 4 in the second.
     */
    private boolean consumeRune(Player p,int need){int found=0;for(ItemStack i:p.getInventory().getContents())if(i!=null&&i.hasItemMeta()&&i.getItemMeta().getPersistentDataContainer().has(rune,PersistentDataType.BYTE))found+=i.getAmount();if(found<need)return false;for(int s=0;s<p.getInventory().getSize()&&need>0;s++){ItemStack i=p.getInventory().getItem(s);if(i==null||!i.hasItemMeta()||!i.getItemMeta().getPersistentDataContainer().has(rune,PersistentDataType.BYTE))continue;int take=Math.min(need,i.getAmount());i.setAmount(i.getAmount()-take);need-=take;if(i.getAmount()==0)p.getInventory().setItem(s,null);}return true;}
    /**
     * Only indices 0 to 5 are valid; ascend never passes more than 5 because it stops at level 5.
     */
    private String roman(int x){return new String[]{"","I","II","III","IV","V"}[x];}
    /**
     * Slots 2, 4 and 6 must match the prices hardcoded in merchantClick, and the title is how that
     * handler recognises this menu.
     */
    private void merchant(Player p){Inventory g=Bukkit.createInventory(null,9,ChatColor.DARK_PURPLE+"Mystery Merchant");g.setItem(2,priced(LootDrops.key(),1500));g.setItem(4,priced(CustomItems.voidShard(),2500));g.setItem(6,priced(CustomItems.celestialCrystal(),5000));p.openInventory(g);}
    /**
     * merchantClick later removes any lore line whose uncoloured text starts with "Price:" from
     * the copy it hands out.
     */
    private ItemStack priced(ItemStack s,int price){ItemMeta m=s.getItemMeta();List<String>l=m.hasLore()?new ArrayList<>(m.getLore()):new ArrayList<>();l.add(ChatColor.GOLD+"Price: "+price+" Coins");m.setLore(l);s.setItemMeta(m);return s;}
    /**
     * Wave w spawns 4+2w zombies (6 on wave 1, 24 on wave 10, 150 in all), scheduled every 300
     * ticks starting at tick 300. The shared spawned list is checked 300 ticks after wave 10, and
     * success requires every zombie's health to be at or below 0. Each wave stops and clears the
     * trial if the player is offline. Waves 5 and 10 are tagged elite, so their kills also pay.
     */
    private void endless(Player p){if(!trials.add(p.getUniqueId())){p.sendMessage(ChatColor.RED+"You already have a trial running.");return;}p.sendMessage(ChatColor.RED+"ENDLESS TRIAL: 10 escalating waves, bosses on waves 5 and 10.");Location center=p.getLocation().clone();List<Zombie> spawned=new ArrayList<>();for(int wave=1;wave<=10;wave++){final int ww=wave;Bukkit.getScheduler().runTaskLater(plugin,()->{if(!p.isOnline()){trials.remove(p.getUniqueId());return;}int amount=4+ww*2;for(int i=0;i<amount;i++){Zombie z=center.getWorld().spawn(center.clone().add(ThreadLocalRandom.current().nextInt(-8,9),0,ThreadLocalRandom.current().nextInt(-8,9)),Zombie.class);z.setCustomName(ChatColor.RED+"Trial "+ww);z.addScoreboardTag("esnTrial");spawned.add(z);if(ww==5||ww==10)z.addScoreboardTag("esnElite");}p.sendMessage(ChatColor.GOLD+"Trial wave "+ww+"/10");if(ww==10)Bukkit.getScheduler().runTaskLater(plugin,()->{trials.remove(p.getUniqueId());if(p.isOnline()&&spawned.stream().allMatch(t->t.getHealth()<=0)){try{economy.deposit(p,5000);}catch(Exception ignored){}p.getInventory().addItem(LootDrops.key()).values().forEach(k->p.getWorld().dropItemNaturally(p.getLocation(),k));p.sendMessage(ChatColor.GREEN+"Trial completed: 5,000 Coins + key!");}else if(p.isOnline())p.sendMessage(ChatColor.RED+"Trial failed: clear every wave to complete it.");},300L);},wave*300L);}}
    /**
     * A rune is consumed before the socket count is read; at 3 sockets a new rune is given back.
     * The count is stored as an integer under the same rune key that marks rune items.
     */
    private void socket(Player p){ItemStack i=p.getInventory().getItemInMainHand();if(i==null||i.getType().isAir()){p.sendMessage(ChatColor.RED+"Hold gear in your main hand and keep an Elite Rune in your inventory.");return;}if(!consumeRune(p,1)){p.sendMessage(ChatColor.RED+"You need an Elite Rune.");return;}ItemMeta m=i.getItemMeta();int lvl=m.getPersistentDataContainer().getOrDefault(rune,PersistentDataType.INTEGER,0);if(lvl>=3){p.getInventory().addItem(rune());p.sendMessage(ChatColor.RED+"That item already has 3 runes.");return;}m.getPersistentDataContainer().set(rune,PersistentDataType.INTEGER,lvl+1);List<String>lore=m.hasLore()?new ArrayList<>(m.getLore()):new ArrayList<>();lore.add(ChatColor.AQUA+"Rune Socket "+(lvl+1)+": Empowered");m.setLore(lore);i.setItemMeta(m);p.sendMessage(ChatColor.AQUA+"Rune socketed. "+(lvl+1)+"/3");}
    /**
     * Only reports the count of worn pieces; the bonuses themselves are applied in
     * setBonusOnDamage.
     */
    private void setBonus(Player p){int n=0;for(ItemStack x:p.getInventory().getArmorContents())if(x!=null&&x.hasItemMeta()&&ChatColor.stripColor(x.getItemMeta().getDisplayName()).startsWith("Eternal "))n++;p.sendMessage(ChatColor.DARK_AQUA+"Eternal Set: "+n+"/4 | 2pc Speed I | 3pc Strength I | 4pc Resistance I");}
    /**
     * Every click in the menu is cancelled so items can't be taken. Raw slots 2, 4 and 6 lie in
     * the 9-slot top menu, so clicks in the player's own inventory get price 0 and are ignored.
     * Coins are withdrawn first and refunded if any of the item is left over. The buyer gets a
     * clone without the price line.
     */
    @EventHandler public void merchantClick(InventoryClickEvent e){if(!e.getView().getTitle().equals(ChatColor.DARK_PURPLE+"Mystery Merchant"))return;e.setCancelled(true);if(!(e.getWhoClicked() instanceof Player p))return;int slot=e.getRawSlot();int price=slot==2?1500:slot==4?2500:slot==6?5000:0;if(price==0)return;ItemStack clicked=e.getInventory().getItem(slot);if(clicked==null)return;try{if(!economy.withdraw(p,price)){p.sendMessage(ChatColor.RED+"Not enough Coins.");return;}ItemStack out=clicked.clone();ItemMeta m=out.getItemMeta();if(m.hasLore()){List<String>l=new ArrayList<>(m.getLore());l.removeIf(s->ChatColor.stripColor(s).startsWith("Price:"));m.setLore(l);out.setItemMeta(m);}var leftOver=p.getInventory().addItem(out);if(!leftOver.isEmpty()){economy.deposit(p,price);p.sendMessage(ChatColor.RED+"Inventory full; refunded.");}else p.sendMessage(ChatColor.GREEN+"Merchant purchase complete.");}catch(Exception ex){p.sendMessage(ChatColor.RED+"Purchase failed safely.");}}
    /**
     * Only during an active FORTUNE HOUR does a catch have a 25% chance to add a rune or key on a
     * coin flip, with overflow dropped at the player's feet.
     */
    @EventHandler public void fish(PlayerFishEvent e){if(e.getState()!=PlayerFishEvent.State.CAUGHT_FISH)return;if(active()&&chaos.equals("FORTUNE HOUR")&&ThreadLocalRandom.current().nextDouble()<.25)e.getPlayer().getInventory().addItem(ThreadLocalRandom.current().nextBoolean()?rune():LootDrops.key()).values().forEach(k->e.getPlayer().getWorld().dropItemNaturally(e.getPlayer().getLocation(),k));}
    @EventHandler public void setBonusOnDamage(EntityDamageEvent e){if(!(e.getEntity() instanceof Player p))return;int n=0;for(ItemStack x:p.getInventory().getArmorContents())if(x!=null&&x.hasItemMeta()&&ChatColor.stripColor(x.getItemMeta().getDisplayName()).startsWith("Eternal "))n++;if(n>=4)e.setDamage(e.getDamage()*.85);if(n>=2)p.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,100,0));if(n>=3)p.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,100,0));}
}
