/*
 * Runs timed server events, counts fishing catches, gives Blood Moon XP, adds boss treasure loot
 * and boss damage scaling, and answers informational player commands. The constructor sets the
 * first event deadlines and schedules events() about once a minute, plus a single diagnostics()
 * run shortly after start. events() is the only method that moves the deadlines forward, and
 * eventKill reads bloodUntil to decide whether a kill earns the bonus. Per-player counts live in
 * in-memory maps keyed by UUID, so they start empty each time the class is constructed.
 */
package com.welvono.smp.gameplay;

import java.util.HashMap;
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
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class AdventureSystems implements Listener, CommandExecutor {
    private final JavaPlugin plugin;
    /**
     * Player UUID to count; fish() increments its map with merge, and /mastery reads both maps
     * with 0 as the default for unseen players.
     */
    private final Map<UUID,Integer> mastery=new HashMap<>(), fish=new HashMap<>();
    private final NamespacedKey artifact, pet, treasure;
    /**
     * Wall-clock milliseconds from System.currentTimeMillis; each next* field is when its event
     * fires next, and each *Until field is when that event's effect ends.
     */
    private long nextInvasion, nextBlood, nextMeteor, voidUntil, bloodUntil;
    /**
     * The first invasion, blood moon and meteor come 30, 45 and 60 minutes after construction. The
     * timer's first run and its period are both 1200 ticks (about a minute at 20 ticks per
     * second), so an event can start up to a minute after its deadline. Diagnostics runs after 100
     * ticks.
     */
    public AdventureSystems(JavaPlugin p){plugin=p;artifact=new NamespacedKey(p,"adventure_artifact");pet=new NamespacedKey(p,"boss_pet");treasure=new NamespacedKey(p,"treasure_map");long n=System.currentTimeMillis();nextInvasion=n+1_800_000;nextBlood=n+2_700_000;nextMeteor=n+3_600_000;Bukkit.getScheduler().runTaskTimer(p,this::events,20*60,20*60);Bukkit.getScheduler().runTaskLater(p,this::diagnostics,100);}

    /**
     * Every path returns true, so Bukkit never prints the usage text, even for a non-player sender
     * or a player without permission.
     */
    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        if(!(sender instanceof Player p))return true;
        switch(cmd.getName()){
            case "mastery" -> p.sendMessage(ChatColor.LIGHT_PURPLE+"Realm Mastery "+mastery.getOrDefault(p.getUniqueId(),0)+" | Fishing "+fish.getOrDefault(p.getUniqueId(),0));
            case "codex" -> p.sendMessage(ChatColor.GOLD+"ESN Codex: boss records and rewards are tracked by the unified ESN boss progression systems.");
            case "pets" -> p.sendMessage(ChatColor.AQUA+"Boss pets are rare cosmetic trophies. Keep one in your inventory to show the boss you conquered.");
            case "treasure" -> p.sendMessage(ChatColor.YELLOW+"Treasure maps can drop from bosses and point you toward a nearby cache location.");
            case "progression" -> p.sendMessage(ChatColor.GREEN+"Progression: Biome Bosses → Relics → Forge/Gear → Dungeons/Raids → Realm Mastery → Realm 100 Ascension.");
            // Lacking esnsmp.admin ends the command with no message. Entities are counted by
            // scoreboard tag across all worlds, and a mob holding both a boss tag and an encounter
            // tag adds to both totals. The spawn shown is that of the first loaded world.
            case "diagnostics" -> { if(!p.hasPermission("esnsmp.admin"))return true; diagnostics(); int bosses=0, encounter=0; for(World w:Bukkit.getWorlds()){ for(LivingEntity e:w.getLivingEntities()){ Set<String> tags=e.getScoreboardTags(); if(tags.contains("esnWorldBoss")||tags.contains("esnSwampBoss")||tags.contains("esnBiomeBoss"))bosses++; if(tags.contains("esnRaid")||tags.contains("esnRaidBoss")||tags.contains("esnDungeonBoss"))encounter++; } } World main=Bukkit.getWorlds().isEmpty()?null:Bukkit.getWorlds().get(0); p.sendMessage(ChatColor.GREEN+"ESN diagnostics: "+ChatColor.WHITE+"bosses="+bosses+" encounter mobs="+encounter+" realms=100"); if(main!=null){ var s=main.getSpawnLocation(); p.sendMessage(ChatColor.GRAY+"World spawn: "+main.getName()+" "+s.getBlockX()+", "+s.getBlockY()+", "+s.getBlockZ()); } p.sendMessage(ChatColor.GRAY+"Full diagnostics written to console."); }
        }
        return true;
    }
    /**
     * nextInt(-300,301) excludes its upper bound, so each axis is offset by -300 to 300 inclusive;
     * a player at x=100 gets an x between -200 and 400. X and Z are drawn independently, and the
     * persistent byte flag under the treasure key marks the item.
     */
    private ItemStack treasure(Player p){ItemStack m=new ItemStack(Material.FILLED_MAP);ItemMeta meta=m.getItemMeta();meta.setDisplayName(ChatColor.GOLD+"ESN Treasure Map");meta.setLore(List.of(ChatColor.GRAY+"Treasure signal near:",ChatColor.YELLOW+""+(p.getLocation().getBlockX()+ThreadLocalRandom.current().nextInt(-300,301))+", "+(p.getLocation().getBlockZ()+ThreadLocalRandom.current().nextInt(-300,301))));meta.getPersistentDataContainer().set(treasure,PersistentDataType.BYTE,(byte)1);m.setItemMeta(meta);return m;}
    /**
     * Only CAUGHT_FISH counts, so failed casts and reeled-in entities are ignored. On a 3% roll
     * the heart of the sea is dropped at the player's feet instead of going into the inventory.
     */
    @EventHandler public void fish(PlayerFishEvent e){if(e.getState()!=PlayerFishEvent.State.CAUGHT_FISH)return;fish.merge(e.getPlayer().getUniqueId(),1,Integer::sum);if(ThreadLocalRandom.current().nextDouble()<0.03){e.getPlayer().getWorld().dropItemNaturally(e.getPlayer().getLocation(),new ItemStack(Material.HEART_OF_THE_SEA));e.getPlayer().sendMessage(ChatColor.AQUA+"Rare fishing treasure!");}}
    /**
     * bloodUntil starts at 0, so no kill earns the bonus until the first blood moon. Environmental
     * deaths have no killer and non-Monster mobs are skipped.
     */
    @EventHandler public void eventKill(EntityDeathEvent e){Player k=e.getEntity().getKiller();if(k!=null&&e.getEntity() instanceof Monster&&System.currentTimeMillis()<bloodUntil){k.giveExp(12);k.sendActionBar(ChatColor.RED+"Blood Moon: +12 XP");}}
    // A biome, world or swamp boss killed by a player drops a treasure map 3% of the time.
    @EventHandler public void bossTreasure(EntityDeathEvent e){Player k=e.getEntity().getKiller();Set<String> tags=e.getEntity().getScoreboardTags();if(k!=null&&(tags.contains("esnBiomeBoss")||tags.contains("esnWorldBoss")||tags.contains("esnSwampBoss"))&&ThreadLocalRandom.current().nextDouble()<0.03)e.getDrops().add(treasure(k));}
    // Bosses take more damage the more players are within 50 blocks.
    @EventHandler public void scale(EntityDamageByEntityEvent e){if(!(e.getEntity() instanceof LivingEntity le)||!(le.getScoreboardTags().contains("esnBiomeBoss")||le.getScoreboardTags().contains("esnWorldBoss")||le.getScoreboardTags().contains("esnSwampBoss")))return;int nearby=0;for(Player pl:le.getWorld().getPlayers())if(pl.getLocation().distanceSquared(le.getLocation())<2500)nearby++;if(nearby>1)e.setDamage(e.getDamage()*(1.0+Math.min(1.5,(nearby-1)*0.12)));}
    /**
     * Each event is checked on its own, so several can start in one run. The next deadline is set
     * from the current time rather than from the old deadline, so lateness carries forward:
     * invasions repeat every 60 minutes, blood moons every 90 and meteors every 120. The effect
     * length of 18000 ticks is 15 minutes. Amplifier 1 gives Strength II and amplifier 0 gives
     * Resistance I, applied only to biome and swamp bosses. The meteor drops 8 amethyst shards
     * within 150 blocks of the first player in the first overworld-type world that has players. If
     * no such world exists, no meteor drops but the deadline still advances.
     */
    private void events(){long n=System.currentTimeMillis();if(n>=nextInvasion){voidUntil=n+900_000;Bukkit.broadcastMessage(ChatColor.DARK_PURPLE+"VOID INVASION: regional bosses are empowered for 15 minutes!");for(World w:Bukkit.getWorlds())for(LivingEntity le:w.getLivingEntities())if(le.getScoreboardTags().contains("esnBiomeBoss")||le.getScoreboardTags().contains("esnSwampBoss")){le.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,18000,1));le.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,18000,0));}nextInvasion=n+3_600_000;}if(n>=nextBlood){bloodUntil=n+900_000;Bukkit.broadcastMessage(ChatColor.RED+"BLOOD MOON: hostile kills award bonus XP for 15 minutes!");nextBlood=n+5_400_000;}if(n>=nextMeteor){for(World w:Bukkit.getWorlds()){if(w.getEnvironment()==World.Environment.NORMAL&&!w.getPlayers().isEmpty()){Player p=w.getPlayers().get(0);Location l=p.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-150,151),0,ThreadLocalRandom.current().nextInt(-150,151));l.setY(w.getHighestBlockYAt(l.getBlockX(),l.getBlockZ())+1);w.dropItemNaturally(l,new ItemStack(Material.AMETHYST_SHARD,8));Bukkit.broadcastMessage(ChatColor.AQUA+"METEOR EVENT: a crystal meteor landed near "+l.getBlockX()+", "+l.getBlockZ()+"!");break;}}nextMeteor=n+7_200_000;}}

    /**
     * Compares the commands declared in the plugin description with those getCommand can resolve,
     * and logs the result.
     */
    private void diagnostics(){
        int declared=plugin.getDescription().getCommands().size(), actual=0;
        for(String c:plugin.getDescription().getCommands().keySet()) if(plugin.getCommand(c)!=null) actual++;
        plugin.getLogger().info("[ESN Diagnostics] Commands available="+actual+"/"+declared+".");
        plugin.getLogger().info("[ESN Diagnostics] Adventure systems online; Realm crates=100, rewards=1100.");
        // Logs a warning for each crate key whose item stacks below 64, using a 1-based number.
        for(int i=0;i<MegaCrates.COUNT;i++) if(MegaCrates.key(i).getMaxStackSize()<64) plugin.getLogger().warning("[ESN Diagnostics] Realm key "+(i+1)+" is not 64-stackable.");
    }
}
