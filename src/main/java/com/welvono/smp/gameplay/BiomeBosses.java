/*
 * Spawns themed 1000-health bosses near online players, grouped by biome family and 512-block
 * region, and removes them once no player is within 768 blocks. scan() runs every minute: it first
 * calls cleanup(), then walks the online players and calls spawn() until a server-wide cap is
 * reached. The active map from region key to boss UUIDs is shared by scan(), cleanup() and
 * spawn(). death() does not touch that map; the next cleanup() drops the dead UUID. When a boss
 * dies, death() adds a relic tagged with its family and sometimes a crate key.
 */
package com.welvono.smp.gameplay;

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
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class BiomeBosses implements Listener {
    /**
     * Squared so it can be compared against distanceSquared without a square root: 768 × 768 =
     * 589824.
     */
    private static final double KEEP_RADIUS_SQ = 768.0 * 768.0;
    /**
     * Keys are "worldUUID:FAMILY:regionX:regionZ", each holding at most four live boss UUIDs.
     * matKey stores the family name on relic items.
     */
    private final JavaPlugin plugin; private final Map<String,Set<UUID>> active=new HashMap<>(); private final NamespacedKey matKey;
    /**
     * First scan after 300 ticks (about 15 seconds), then every 1200 ticks (about a minute).
     */
    public BiomeBosses(JavaPlugin p){plugin=p; matKey=new NamespacedKey(p,"biome_relic"); Bukkit.getScheduler().runTaskTimer(p,this::scan,300,1200);}
    /**
     * The first match wins, so order matters: SWAMP is tested first (MANGROVE_SWAMP holds GROVE),
     * CHERRY before GROVE (CHERRY_GROVE) and DARK_FOREST before FOREST. Names that match nothing
     * become PLAINS. SWAMP is returned here but skipped by scan().
     */
    private String family(Biome b){ String n=b.name(); if(n.contains("SWAMP")) return "SWAMP"; if(n.contains("DESERT")||n.contains("BADLANDS")) return "DESERT"; if(n.contains("CHERRY")) return "CHERRY"; if(n.contains("SNOW")||n.contains("FROZEN")||n.contains("ICE")||n.contains("GROVE")) return "FROST"; if(n.contains("JUNGLE")||n.contains("BAMBOO")) return "JUNGLE"; if(n.contains("OCEAN")||n.contains("BEACH")||n.contains("RIVER")) return "OCEAN"; if(n.contains("NETHER")||n.contains("CRIMSON")||n.contains("WARPED")||n.contains("SOUL")||n.contains("BASALT")) return "NETHER"; if(n.contains("END")) return "END"; if(n.contains("TAIGA")) return "TAIGA"; if(n.contains("SAVANNA")) return "SAVANNA"; if(n.contains("MUSHROOM")) return "MUSHROOM"; if(n.contains("DARK_FOREST")) return "DARK"; if(n.contains("FOREST")) return "FOREST"; if(n.contains("MOUNTAIN")||n.contains("PEAK")||n.contains("HILLS")||n.contains("SLOPE")) return "MOUNTAIN"; if(n.contains("CAVE")||n.contains("DEEP_DARK")) return "CAVE"; return "PLAINS"; }
    /**
     * Every branch returns four themes, which lets spawn() pick an index modulo the array length.
     * death() uses only index 0's drop, so a desert relic is always sand and an ocean relic is
     * always a prismarine shard, whichever desert or ocean theme was spawned. SWAMP and PLAINS
     * both fall to the default set.
     */
    private Theme[] themes(String f){
        return switch(f){
            case "DESERT" -> new Theme[]{theme("Sand Golem",EntityType.IRON_GOLEM,Material.SAND),theme("Dune King",EntityType.HUSK,Material.SANDSTONE),theme("Scarab Lord",EntityType.RAVAGER,Material.GOLD_INGOT),theme("Sun Warden",EntityType.VINDICATOR,Material.SUNFLOWER)};
            case "FROST" -> themeSet("Frost Titan","Ice Wraith","Blizzard Golem","Frozen King", Material.PACKED_ICE);
            case "JUNGLE" -> themeSet("Vine Colossus","Jungle Stalker","Ancient Guardian","Venom King", Material.VINE);
            case "OCEAN" -> new Theme[]{theme("Abyss Leviathan",EntityType.ELDER_GUARDIAN,Material.PRISMARINE_SHARD),theme("Tide Guardian",EntityType.GUARDIAN,Material.PRISMARINE_CRYSTALS),theme("Drowned Emperor",EntityType.DROWNED,Material.NAUTILUS_SHELL),theme("Reef Colossus",EntityType.IRON_GOLEM,Material.HEART_OF_THE_SEA)};
            case "NETHER" -> themeSet("Infernal Titan","Magma Lord","Soul Reaper","Crimson Warlord", Material.MAGMA_CREAM);
            case "END" -> themeSet("Void Colossus","Ender Sovereign","Rift Warden","Dragon Disciple", Material.ECHO_SHARD);
            case "TAIGA" -> themeSet("Pine Reaper","Winter Ravager","Wolf King","Ancient Trapper", Material.SPRUCE_LOG);
            case "SAVANNA" -> themeSet("Sunfang","Savanna Titan","Acacia Warden","Dust Reaver", Material.ACACIA_LOG);
            case "MUSHROOM" -> themeSet("Mycelium Ancient","Spore Titan","Mushroom King","Fungal Horror", Material.MYCELIUM);
            case "CHERRY" -> themeSet("Petal Warden","Sakura Knight","Bloom Titan","Cherry Sovereign", Material.CHERRY_LOG);
            case "DARK" -> themeSet("Night Stalker","Darkwood Reaper","Shadow Ravager","Forest Hexer", Material.DARK_OAK_LOG);
            case "FOREST" -> themeSet("Grove Guardian","Woodland Titan","Wild Reaper","Ancient Hunter", Material.OAK_LOG);
            case "MOUNTAIN" -> themeSet("Stone Colossus","Peak Warden","Cliff Reaper","Mountain King", Material.STONE);
            case "CAVE" -> themeSet("Deep Horror","Sculk Warden","Cavern Titan","Echo Reaper", Material.SCULK);
            default -> themeSet("Grassland Titan","Plains Warden","Wild King","Storm Reaper", Material.GRASS_BLOCK);
        };
    }
    /**
     * Every theme gets gold as its colour. themeSet fixes the mob order as ravager, wither
     * skeleton, iron golem, vindicator, all sharing one drop material.
     */
    private Theme theme(String n,EntityType ty,Material m){return new Theme(n,ty,m,org.bukkit.ChatColor.GOLD);} private Theme[] themeSet(String a,String b,String c,String d,Material m){return new Theme[]{theme(a,EntityType.RAVAGER,m),theme(b,EntityType.WITHER_SKELETON,m),theme(c,EntityType.IRON_GOLEM,m),theme(d,EntityType.VINDICATOR,m)};}
    /**
     * Only players in the boss's own world are checked, so a boss counts as abandoned as soon as
     * every player in its world is farther than 768 blocks away.
     */
    private boolean nearOnlinePlayer(Entity entity) { for (Player player : entity.getWorld().getPlayers()) if (player.isOnline() && player.getLocation().distanceSquared(entity.getLocation()) <= KEEP_RADIUS_SQ) return true; return false; }
    // Drops dead bosses from tracking and despawns those no player is near.
    private void cleanup() { var iterator = active.entrySet().iterator(); while (iterator.hasNext()) { var entry = iterator.next(); var ids = entry.getValue(); ids.removeIf(id -> { Entity e = Bukkit.getEntity(id); if (e == null || !e.isValid() || e.isDead()) return true; if (!nearOnlinePlayer(e)) { e.remove(); return true; } return false; }); if (ids.isEmpty()) iterator.remove(); } }
    /**
     * Totals all regions. scan() calls it again before each player so that bosses spawned earlier
     * in the same pass count toward the cap.
     */
    private int activeCount() { int total = 0; for (var ids : active.values()) total += ids.size(); return total; }
    /**
     * cap = min(16, max(4, players × 4)): 1 player gives 4, 3 players give 12 and 5 players give
     * 16. Region indexes use floorDiv, so x = -1 is region -1, x = 511 is region 0 and x = 512 is
     * region 1. Players who share a world, family and region share one set, and each player can
     * add at most one boss per scan. The family comes from the biome of the block at the player's
     * feet.
     */
    private void scan(){ cleanup(); int cap = Math.min(16, Math.max(4, Bukkit.getOnlinePlayers().size() * 4)); for(Player p:Bukkit.getOnlinePlayers()){ if (activeCount() >= cap) break; String f=family(p.getLocation().getBlock().getBiome()); if(f.equals("SWAMP")) continue; String key=p.getWorld().getUID()+":"+f+":"+Math.floorDiv(p.getLocation().getBlockX(),512)+":"+Math.floorDiv(p.getLocation().getBlockZ(),512); Set<UUID> ids=active.computeIfAbsent(key,k->new HashSet<>()); if(ids.size()>=4) continue; spawn(p.getLocation(),key,f,ids.size(),ids);} }
    /**
     * floorMod keeps the index non-negative when hashCode is negative. Slots 0..3 map to offsets
     * (12,12), (22,12), (12,22), (22,22). Because slot is the current count, a spawn after a death
     * can reuse a live boss's offset and theme. Max health is raised before setHealth, since
     * health cannot exceed the maximum. setRemoveWhenFarAway(false) leaves despawning to cleanup();
     * a boss is not saved, so the chunk unload or restart that makes cleanup() forget it also
     * removes it. A type that is not a LivingEntity throws at the cast and is skipped.
     */
    private void spawn(Location near,String key,String f,int slot,Set<UUID> ids){ Theme[] ts=themes(f); Theme t=ts[Math.floorMod(key.hashCode()+slot,ts.length)]; Location l=near.clone().add(12+(slot%2)*10,0,12+(slot/2)*10); l.setY(l.getWorld().getHighestBlockYAt(l.getBlockX(),l.getBlockZ())+1); try{ LivingEntity le=(LivingEntity)l.getWorld().spawnEntity(l,t.type()); AttributeInstance max=le.getAttribute(Attribute.MAX_HEALTH); if(max==null){le.remove();return;} max.setBaseValue(1000.0); le.setHealth(1000.0); le.setCustomName(t.color()+"ESN "+t.name()); le.setCustomNameVisible(true); le.setGlowing(true); le.setPersistent(false); if(le instanceof Mob mob)mob.setRemoveWhenFarAway(false); le.addScoreboardTag("esnBiomeBoss"); le.addScoreboardTag("esnBiome_"+f); ids.add(le.getUniqueId()); } catch(Exception exception){ plugin.getLogger().warning("Biome boss spawn skipped safely: " + exception.getMessage()); } }
    /**
     * substring(9) strips the nine-character "esnBiome_" prefix. A boss without a family tag is
     * treated as PLAINS and drops grass blocks. The relic stack holds 1 to 3 items, and on a 25%
     * roll one crate key from a random index between 0 and COUNT − 1 is also dropped.
     */
    @EventHandler public void death(EntityDeathEvent e){ if(!e.getEntity().getScoreboardTags().contains("esnBiomeBoss")) return; String f=e.getEntity().getScoreboardTags().stream().filter(x->x.startsWith("esnBiome_")).findFirst().orElse("esnBiome_PLAINS").substring(9); Theme t=themes(f)[0]; ItemStack mat=new ItemStack(t.drop(),1+ThreadLocalRandom.current().nextInt(3)); ItemMeta meta=mat.getItemMeta(); meta.setDisplayName(ChatColor.GOLD+f+" Boss Relic"); meta.setLore(List.of(ChatColor.GRAY+"Regional boss crafting material",ChatColor.LIGHT_PURPLE+"Use it for ESN progression and collections.")); meta.getPersistentDataContainer().set(matKey,PersistentDataType.STRING,f); mat.setItemMeta(meta); e.getDrops().add(mat); if(ThreadLocalRandom.current().nextDouble()<0.25) e.getDrops().add(MegaCrates.key(ThreadLocalRandom.current().nextInt(MegaCrates.COUNT))); }
    /**
     * Theme pairs a display name and a mob type with the drop material used for relics.
     */
    private record Theme(String name,EntityType type,Material drop,org.bukkit.ChatColor color){}
}
