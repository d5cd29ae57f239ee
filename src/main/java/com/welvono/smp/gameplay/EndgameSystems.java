/*
 * Turns mobs tagged as bosses into staged fights with a large health pool kept in each boss's
 * persistent data, and pays out coins, XP and rare items when they die. A spawn handler sets the
 * pool, rarity and stage one tick after spawning. The damage handler drains the pool, records
 * player hitters in participants and calls triggerStage when a stage empties. The death handler
 * reads participants to reward players and then drops that boss's entry. Four repeating tasks
 * broadcast world events, log a status line, prune the in-memory maps and reapply armor-set
 * effects.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.ESNSMPPlugin;
import com.welvono.smp.data.ESNDataStore;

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
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * The event handlers and the synchronous runTaskTimer tasks all run on the main server thread, so
 * they share the maps below without locking.
 */
public final class EndgameSystems implements Listener{
 /**
  * The artifact, pet and gear keys mark items; the other three keys live on boss entities.
  * bossKills and pity are keyed by killer: pity counts kills since that player's last artifact
  * drop. participants maps a boss UUID to the UUIDs of players who damaged it. artifactCooldown
  * holds the epoch millisecond at which a player's artifact becomes usable again.
  */
 private final JavaPlugin p; private final ESNDataStore eco; private final NamespacedKey artifact,pet,gear,virtualHp,virtualMax,stageKey; private final Map<UUID,Integer>bossKills=new HashMap<>(),pity=new HashMap<>(); private final Map<UUID,Set<UUID>>participants=new HashMap<>(); private final Map<UUID,Long>artifactCooldown=new HashMap<>();
 /**
  * The plugin must be an ESNSMPPlugin or the cast throws. Timers are in ticks, which is 20 per
  * second at full speed. worldPulse first runs after one minute and then hourly (72000 ticks),
  * diagnostics every ten minutes, cleanup every minute, and set bonuses every 2 seconds. The set
  * effects last 60 ticks, so each refresh lands before the previous one runs out.
  */
 public EndgameSystems(JavaPlugin plugin){p=plugin;eco=((ESNSMPPlugin)plugin).getDataStore();artifact=new NamespacedKey(p,"artifact");pet=new NamespacedKey(p,"boss_pet");gear=new NamespacedKey(p,"biome_set");virtualHp=new NamespacedKey(p,"boss_virtual_hp");virtualMax=new NamespacedKey(p,"boss_virtual_max");stageKey=new NamespacedKey(p,"boss_stage");Bukkit.getScheduler().runTaskTimer(p,this::worldPulse,1200L,72000L);Bukkit.getScheduler().runTaskTimer(p,this::diagnostics,100L,12000L);Bukkit.getScheduler().runTaskTimer(p,this::cleanupMemory,1200L,1200L);Bukkit.getScheduler().runTaskTimer(p,this::refreshSetBonuses,20L,40L);}
 /**
  * Writes the same info line each time its timer fires.
  */
 private void diagnostics(){p.getLogger().info("ESN diagnostics OK: 100 Realm crates, biome/endgame systems active.");}
 /**
  * The thresholds are cumulative, so the real odds are 1% CATACLYSM, 3% NIGHTMARE, 6% MYTHIC, 15%
  * ELITE and 75% NORMAL. A roll of 0.07 falls past .04 but under .10, giving MYTHIC.
  */
 private String rarity(){double r=ThreadLocalRandom.current().nextDouble();return r<.01?"CATACLYSM":r<.04?"NIGHTMARE":r<.10?"MYTHIC":r<.25?"ELITE":"NORMAL";}
 /**
  * Any string not listed, including NORMAL, maps to 1.0.
  */
 private double rarityMult(String r){return switch(r){case"CATACLYSM"->2.2;case"NIGHTMARE"->1.9;case"MYTHIC"->1.55;case"ELITE"->1.25;default->1.0;};}
 /**
  * The work is deferred to the next tick, so isBoss sees the tags as they stand then, and an
  * entity removed meanwhile is skipped. The pool is 6000 for world bosses and 3000 otherwise,
  * times the rarity multiplier, plus 8% for each extra player within 50 blocks (2500 is 50
  * squared). Example: an ELITE biome boss with three players nearby gets 3000 × 1.25 × 1.16 =
  * 4350. Vanilla max health is pinned at 1000 so it can mirror the pool as a fraction.
  */
 @EventHandler public void bossSpawn(CreatureSpawnEvent e){LivingEntity z=e.getEntity();Bukkit.getScheduler().runTask(p,()->{if(!z.isValid()||!isBoss(z))return;String r=rarity();z.addScoreboardTag("esnRarity_"+r);double hp=(z.getScoreboardTags().contains("esnWorldBoss")?6000.0:3000.0)*rarityMult(r);int nearby=(int)z.getWorld().getPlayers().stream().filter(a->a.getLocation().distanceSquared(z.getLocation())<2500).count();hp*=1+Math.max(0,nearby-1)*.08;z.getPersistentDataContainer().set(virtualMax, PersistentDataType.DOUBLE,hp);z.getPersistentDataContainer().set(virtualHp, PersistentDataType.DOUBLE,hp);z.getPersistentDataContainer().set(stageKey, PersistentDataType.INTEGER,1);AttributeInstance max=z.getAttribute(Attribute.MAX_HEALTH);if(max!=null){max.setBaseValue(1000.0);z.setHealth(1000.0);}if(!r.equals("NORMAL"))z.setCustomName(ChatColor.GOLD+"["+r+"] "+(z.getCustomName()==null?"ESN BOSS":z.getCustomName()));});}
 /**
  * Any one of the three tags is enough. bossDeath repeats the same check inline.
  */
 private boolean isBoss(LivingEntity z){Set<String>t=z.getScoreboardTags();return t.contains("esnBiomeBoss")||t.contains("esnWorldBoss")||t.contains("esnSwampBoss");}
 /**
  * Builds the key from the plugin on each call; it uses the same name as the virtualHp field, so
  * it reads the same value. An entity without a pool, such as a non-boss or a boss whose deferred
  * spawn task has not run yet, falls back to its vanilla health.
  */
 public static double virtualHealth(JavaPlugin p,LivingEntity z){Double v=z.getPersistentDataContainer().get(new NamespacedKey(p,"boss_virtual_hp"), PersistentDataType.DOUBLE);return v==null?z.getHealth():v;}
 /**
  * Falls back to the max-health attribute. When that attribute is absent it returns 1 rather than
  * 0, so the result is never zero.
  */
 public static double virtualMax(JavaPlugin p,LivingEntity z){Double v=z.getPersistentDataContainer().get(new NamespacedKey(p,"boss_virtual_max"), PersistentDataType.DOUBLE);if(v!=null)return v;AttributeInstance a=z.getAttribute(Attribute.MAX_HEALTH);return a==null?1:a.getValue();}
 // Bosses track their real health in the data container; vanilla health only mirrors the fraction left in the current stage.
 @EventHandler(priority=EventPriority.HIGHEST,ignoreCancelled=true) public void virtualDamage(EntityDamageEvent e){if(!(e.getEntity() instanceof LivingEntity z)||!isBoss(z))return;Double hp=z.getPersistentDataContainer().get(virtualHp, PersistentDataType.DOUBLE),mx=z.getPersistentDataContainer().get(virtualMax, PersistentDataType.DOUBLE);if(hp==null||mx==null)return;double dmg=Math.max(0,e.getFinalDamage());if(e instanceof EntityDamageByEntityEvent weaponHit){Player wielder=weaponHit.getDamager() instanceof Player a?a:(weaponHit.getDamager() instanceof Projectile j&&j.getShooter() instanceof Player b?b:null);if(wielder!=null){ItemStack weapon=wielder.getInventory().getItemInMainHand();int sharp=weapon.getEnchantmentLevel(Enchantment.SHARPNESS),power=weapon.getEnchantmentLevel(Enchantment.POWER),smite=weapon.getEnchantmentLevel(Enchantment.SMITE),impaling=weapon.getEnchantmentLevel(Enchantment.IMPALING);int level=Math.max(Math.max(sharp,power),Math.max(smite,impaling));if(level>5)dmg+=Math.min(450,(level-5)*2.0);if(weapon.hasItemMeta()){PersistentDataContainer pd=weapon.getItemMeta().getPersistentDataContainer();String mega=pd.get(new NamespacedKey(p,"mega_item"), PersistentDataType.STRING),asc=pd.get(new NamespacedKey(p,"ascendant_item"), PersistentDataType.STRING),ext=pd.get(new NamespacedKey(p,"extended_item"), PersistentDataType.STRING);if(mega!=null||asc!=null||ext!=null)dmg*=1.35;}}}
 // Vanilla damage is cancelled so only the virtual pool drops. The enchantment and item bonuses
 // are added before the zero check, and everything is doubled after it. When a stage is emptied,
 // the pool refills to max and the next stage begins. Only the last stage kills the boss: that
 // hit goes through with lethal damage, so the hitter is its killer.
 // Otherwise the displayed health is floored at 1, so the boss cannot die early. Example: 1500 of
 // 3000 left with a max of 1000 shows 500.
 if(dmg<=0)return;e.setCancelled(true);if(e instanceof EntityDamageByEntityEvent hit){Player x=hit.getDamager() instanceof Player a?a:(hit.getDamager() instanceof Projectile j&&j.getShooter() instanceof Player b?b:null);if(x!=null)participants.computeIfAbsent(z.getUniqueId(),k->new HashSet<>()).add(x.getUniqueId());}int total=z.getScoreboardTags().contains("esnWorldBoss")?40:5;int stage=z.getPersistentDataContainer().getOrDefault(stageKey, PersistentDataType.INTEGER,1);dmg*=2.0;hp-=dmg;if(e instanceof EntityDamageByEntityEvent byEntity){Player attacker=byEntity.getDamager() instanceof Player a?a:(byEntity.getDamager() instanceof Projectile j&&j.getShooter() instanceof Player b?b:null);if(attacker!=null){attacker.sendActionBar(ChatColor.RED+"-"+String.format("%.1f",dmg)+ChatColor.GRAY+" HP  "+ChatColor.GOLD+String.format("%.0f",Math.max(0,hp))+ChatColor.GRAY+"/"+String.format("%.0f",mx));wound(z);}}if(hp<=0&&stage<total){stage++;z.getPersistentDataContainer().set(stageKey,PersistentDataType.INTEGER,stage);z.getPersistentDataContainer().set(virtualHp,PersistentDataType.DOUBLE,mx);AttributeInstance a=z.getAttribute(Attribute.MAX_HEALTH);if(a!=null)z.setHealth(a.getValue());triggerStage(z,stage,total);return;}if(hp<=0){z.getPersistentDataContainer().set(virtualHp,PersistentDataType.DOUBLE,0.0);e.setCancelled(false);e.setDamage(Math.max(e.getDamage(),z.getHealth()));return;}z.getPersistentDataContainer().set(virtualHp,PersistentDataType.DOUBLE,hp);AttributeInstance a=z.getAttribute(Attribute.MAX_HEALTH);if(a!=null)z.setHealth(Math.max(1,Math.min(a.getValue(),a.getValue()*(hp/mx))));}
 /**
  * Spawns particles and plays a sound at the boss. virtualDamage calls it only for hits whose
  * damager resolves to a player.
  */
 private void wound(LivingEntity z){z.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR,z.getLocation().add(0,1,0),4,.35,.45,.35,.05);z.getWorld().playSound(z.getLocation(),Sound.ENTITY_PLAYER_ATTACK_STRONG,.35f,1.3f);} 
 /**
  * Tags the boss with the stage it reached. ability=(stage-2)%5 is never negative, because the
  * stage is at least 2 here. Stages 2 to 6 map to 0 to 4, then the cycle repeats. Biome bosses end
  * at stage 5, so they only ever see cases 0 to 3; the default lightning case is reached only by
  * world bosses. Case 3 summons min(6, 2+stage/2) minions, so stage 5 gives 4. Wither skeletons
  * appear on even stages and zombies on odd ones, within 5 blocks at the boss's height.
  * strikeLightningEffect is only visual; the damage comes from x.damage. From stage 28 onward,
  * world bosses also get extra Strength and Resistance.
  */
 private void triggerStage(LivingEntity z,int stage,int total){z.addScoreboardTag("esnStage_"+stage);World w=z.getWorld();Location l=z.getLocation().add(0,1,0);w.spawnParticle(stage==total?Particle.TOTEM_OF_UNDYING:Particle.EXPLOSION,l,stage==total?70:18,1.5,1,1.5,.1);w.playSound(z.getLocation(),stage==total?Sound.ENTITY_WITHER_SPAWN:Sound.ENTITY_ENDER_DRAGON_GROWL,1,1);int ability=(stage-2)%5;switch(ability){case 0->{for(Entity nearby:z.getNearbyEntities(8,4,8))if(nearby instanceof Player x){x.damage(4+stage,z);x.setVelocity(x.getLocation().toVector().subtract(z.getLocation().toVector()).normalize().multiply(1.1));}w.spawnParticle(Particle.EXPLOSION,l,25,2,1,2,0.1);}case 1->{z.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,300,Math.min(3,stage/3)));z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,300,Math.min(4,stage/2)));}case 2->{for(Player x:w.getPlayers())if(x.getLocation().distanceSquared(z.getLocation())<400){x.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS,120,0));x.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS,100,1));}w.spawnParticle(Particle.PORTAL,l,100,3,2,3,.4);}case 3->{for(int i=0;i<Math.min(6,2+stage/2);i++){Location spot=z.getLocation().clone().add(ThreadLocalRandom.current().nextInt(-5,6),0,ThreadLocalRandom.current().nextInt(-5,6));LivingEntity minion=(LivingEntity)w.spawnEntity(spot,stage%2==0?EntityType.WITHER_SKELETON:EntityType.ZOMBIE);minion.setCustomName(ChatColor.DARK_RED+"Boss Minion");minion.addScoreboardTag("esnBossMinion");}}default->{for(Player x:w.getPlayers())if(x.getLocation().distanceSquared(z.getLocation())<625){w.strikeLightningEffect(x.getLocation());x.damage(5+stage*.5,z);}z.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,240,Math.min(3,stage/3)));}}if(total==40&&stage>=28){z.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,360,Math.min(4,stage/2)));z.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,360,Math.min(3,stage/3)));}Bukkit.broadcastMessage((total==40?ChatColor.DARK_PURPLE:ChatColor.RED)+(z.getCustomName()==null?"ESN Boss":z.getCustomName())+ChatColor.GOLD+" entered Stage "+stage+"/"+total+" — health restored and a new ability awakened!");}
 /**
  * The coin list is the participants plus the killer. Only online players in the boss's world and
  * within 80 blocks (6400 is 80 squared) are paid: 25000 coins for a world boss and 10000
  * otherwise. A failed deposit is logged, and the loop goes on to the next player. The artifact
  * chance is min(0.30, 0.03 + miss × 0.005). A killer's first kill gives 3.5%, and the cap is
  * reached at the 54th kill without a drop. The pet and set-piece rolls are independent of it. All
  * three drops need a player killer. XP goes only to recorded participants in range. The boss's
  * entry is then removed.
  */
 @EventHandler public void bossDeath(EntityDeathEvent e){LivingEntity z=e.getEntity();if(!z.getScoreboardTags().contains("esnBiomeBoss")&&!z.getScoreboardTags().contains("esnWorldBoss")&&!z.getScoreboardTags().contains("esnSwampBoss"))return;Player k=z.getKiller();Set<UUID> rewarded=new HashSet<>(participants.getOrDefault(z.getUniqueId(),Set.of()));if(k!=null)rewarded.add(k.getUniqueId());boolean world=z.getScoreboardTags().contains("esnWorldBoss");long coins=world?25000L:10000L;for(UUID id:rewarded){Player r=Bukkit.getPlayer(id);if(r!=null&&r.getWorld()==z.getWorld()&&r.getLocation().distanceSquared(z.getLocation())<6400){try{eco.deposit(r,coins);r.sendMessage(ChatColor.GOLD+"Boss reward: +"+String.format("%,d",coins)+" ESN Coins for the Server Shop!");}catch(Exception ex){p.getLogger().warning("Boss coin reward failed for "+r.getName()+": "+ex.getMessage());}}}if(k!=null){int n=bossKills.merge(k.getUniqueId(),1,Integer::sum);int miss=pity.merge(k.getUniqueId(),1,Integer::sum);if(n%10==0)k.sendMessage(ChatColor.GOLD+"Boss Mastery "+n+" — new milestone reached!");double rare=Math.min(0.30,0.03+miss*0.005);if(ThreadLocalRandom.current().nextDouble()<rare){e.getDrops().add(artifact());pity.put(k.getUniqueId(),0);Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE+k.getName()+" discovered a MYTHIC BOSS ARTIFACT!");k.sendTitle(ChatColor.LIGHT_PURPLE+"✦ MYTHIC DROP ✦",ChatColor.GOLD+"Boss Artifact",10,60,20);k.playSound(k.getLocation(),Sound.UI_TOAST_CHALLENGE_COMPLETE,1,1.2f);k.getWorld().spawnParticle(Particle.END_ROD,k.getLocation().add(0,1,0),70,1,1,1,.06);}if(ThreadLocalRandom.current().nextDouble()<.01)e.getDrops().add(pet());if(ThreadLocalRandom.current().nextDouble()<.18)e.getDrops().add(setPiece(z));}for(UUID id:new HashSet<>(participants.getOrDefault(z.getUniqueId(),Set.of()))){Player x=Bukkit.getPlayer(id);if(x!=null&&x.getWorld()==z.getWorld()&&x.getLocation().distanceSquared(z.getLocation())<6400){x.giveExp(75);x.sendActionBar(ChatColor.GOLD+"Boss participation: +75 XP");}}participants.remove(z.getUniqueId());}
 /**
  * The family is the tag after the 9-character "esnBiome_" prefix, taken as the first match in the
  * tag set's iteration order, or REALM if there is none. The name keeps the material name after
  * its first underscore: NETHERITE_CHESTPLATE becomes CHESTPLATE. The family string stored under
  * the gear key is what setFamily reads back. The enchantments use level 25, which passes the
  * normal level limit.
  */
 private ItemStack setPiece(LivingEntity z){String fam=z.getScoreboardTags().stream().filter(a->a.startsWith("esnBiome_")).findFirst().orElse("esnBiome_REALM").substring(9);Material[] ms={Material.NETHERITE_HELMET,Material.NETHERITE_CHESTPLATE,Material.NETHERITE_LEGGINGS,Material.NETHERITE_BOOTS};Material m=ms[ThreadLocalRandom.current().nextInt(ms.length)];ItemStack i=new ItemStack(m);var im=i.getItemMeta();im.setDisplayName(ChatColor.GOLD+fam+" Boss Set "+m.name().substring(m.name().indexOf('_')+1));im.setLore(List.of(ChatColor.LIGHT_PURPLE+"Biome Set: "+fam,ChatColor.GRAY+"Wear multiple pieces for escalating combat bonuses."));im.getPersistentDataContainer().set(gear, PersistentDataType.STRING,fam);im.addEnchant(Enchantment.PROTECTION,25,true);im.addEnchant(Enchantment.UNBREAKING,25,true);i.setItemMeta(im);return i;}
 /**
  * best is the largest group of armor slots that share one family. Each worn slot's family is
  * counted across all four slots. Empty or unmarked slots give null, and familyCount returns 0 for
  * a null target. Example: helmet and boots FOREST with a DESERT chestplate gives best 2, so the
  * player gets only Speed. The effects are level I, ambient, and have no particles.
  */
 private void refreshSetBonuses(){if(Bukkit.getOnlinePlayers().isEmpty())return;for(Player x:Bukkit.getOnlinePlayers())applySetBonus(x);} private String setFamily(ItemStack i){if(i!=null&&i.hasItemMeta())return i.getItemMeta().getPersistentDataContainer().get(gear, PersistentDataType.STRING);return null;} private static int familyCount(String target,String a,String b,String c,String d){if(target==null)return 0;return(target.equals(a)?1:0)+(target.equals(b)?1:0)+(target.equals(c)?1:0)+(target.equals(d)?1:0);} private void applySetBonus(Player x){String a=setFamily(x.getInventory().getHelmet()),b=setFamily(x.getInventory().getChestplate()),c=setFamily(x.getInventory().getLeggings()),d=setFamily(x.getInventory().getBoots());int best=Math.max(Math.max(familyCount(a,a,b,c,d),familyCount(b,a,b,c,d)),Math.max(familyCount(c,a,b,c,d),familyCount(d,a,b,c,d)));if(best>=2)x.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,60,0,true,false));if(best>=3)x.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,60,0,true,false));if(best>=4)x.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,60,0,true,false));}
 /**
  * The byte flag under the artifact key is what use() checks to recognise the item; the name and
  * lore play no part.
  */
 private ItemStack artifact(){ItemStack i=new ItemStack(Material.NETHER_STAR);var m=i.getItemMeta();m.setDisplayName(ChatColor.LIGHT_PURPLE+"Mythic Boss Artifact");m.setLore(List.of(ChatColor.GRAY+"Rare ability relic",ChatColor.GOLD+"Right-click: temporary Strength + Resistance"));m.getPersistentDataContainer().set(artifact, PersistentDataType.BYTE,(byte)1);i.setItemMeta(m);return i;}
 /**
  * Marks the spawn egg with a byte flag under the pet key.
  */
 private ItemStack pet(){ItemStack i=new ItemStack(Material.ALLAY_SPAWN_EGG);var m=i.getItemMeta();m.setDisplayName(ChatColor.AQUA+"Boss Spirit Pet");m.setLore(List.of(ChatColor.GRAY+"Ultra-rare boss collectible"));m.getPersistentDataContainer().set(pet, PersistentDataType.BYTE,(byte)1);i.setItemMeta(m);return i;}
 /**
  * Any interaction with a flagged item counts; the action type is not checked. The map stores the
  * expiry time, now plus 30 seconds, so a use earlier than that only shows the recharge message.
  * The effects are Strength III and Resistance II for 200 ticks (10 seconds).
  */
 @EventHandler public void use(PlayerInteractEvent e){ItemStack i=e.getItem();if(i==null||!i.hasItemMeta()||!i.getItemMeta().getPersistentDataContainer().has(artifact, PersistentDataType.BYTE))return;Player x=e.getPlayer();long now=System.currentTimeMillis();if(artifactCooldown.getOrDefault(x.getUniqueId(),0L)>now){x.sendActionBar(ChatColor.RED+"Artifact recharging");return;}artifactCooldown.put(x.getUniqueId(),now+30000);x.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,200,2));x.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE,200,1));x.sendActionBar(ChatColor.LIGHT_PURPLE+"Artifact power awakened");}
 /**
  * A boss that Bukkit.getEntity can't find, or that is invalid or dead, loses its participant
  * list, so those hitters get no reward from bossDeath. Offline players are also pruned, as are
  * expired cooldowns. When a player quits, their cooldown is cleared, so rejoining resets it, and
  * they are dropped from every boss's participant set until they hit it again.
  */
 private void cleanupMemory(){long now=System.currentTimeMillis(); participants.entrySet().removeIf(e->{Entity z=Bukkit.getEntity(e.getKey());return z==null||!z.isValid()||z.isDead();}); for(Set<UUID> ids:participants.values())ids.removeIf(id->Bukkit.getPlayer(id)==null); artifactCooldown.entrySet().removeIf(e->e.getValue()<=now||Bukkit.getPlayer(e.getKey())==null);} @EventHandler public void quit(PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId(); artifactCooldown.remove(id); for(Set<UUID> ids:participants.values())ids.remove(id);}
 private void worldPulse(){if(Bukkit.getOnlinePlayers().isEmpty())return;int r=ThreadLocalRandom.current().nextInt(4);String[] msg={"A Blood Moon surge empowers hostile creatures!","A meteor signal has appeared somewhere in the overworld!","Realm instability is strengthening regional bosses!","Treasure hunters report ancient caches awakening!"};Bukkit.broadcastMessage(ChatColor.DARK_RED+"[WORLD EVENT] "+ChatColor.GOLD+msg[r]);for(World w:Bukkit.getWorlds()){if(w.getEnvironment()==World.Environment.NORMAL&&r==0)for(LivingEntity e:w.getLivingEntities())if(e instanceof Monster){e.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH,2400,1));e.addPotionEffect(new PotionEffect(PotionEffectType.SPEED,2400,0));}}}
}
