/*
 * Runs player-to-player teleport requests through commands and chest-style menus. A request from
 * send is stored under the target's id until accept or deny removes it. accept picks who moves and
 * starts a 3-second warmup, and a scheduled task then does the teleport and records /back and the
 * cooldown. Movement, damage and quitting cancel a warmup through the event handlers. Only the
 * per-player opt-out flag is written to teleports.yml; requests, cooldowns, /back points and
 * warmups live in memory and are lost on restart.
 */
package com.welvono.smp.gameplay;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class Teleports implements CommandExecutor, Listener {
    private final JavaPlugin plugin;
    /**
     * Keyed by the target's id, so each target holds at most one pending request, and a newer send
     * to the same target replaces the older one.
     */
    private final Map<UUID, Request> requests = new HashMap<>();
    /**
     * Holds an absolute end time in epoch milliseconds rather than a duration; a missing entry
     * counts as 0, meaning no cooldown.
     */
    private final Map<UUID, Long> cooldown = new HashMap<>();
    /**
     * Written just before a warmup teleport and swapped by /back, so running /back twice returns
     * the player to where they started.
     */
    private final Map<UUID, Location> back = new HashMap<>();
    /**
     * Warmup start points that move compares against; an entry exists only while a warmup task is
     * pending.
     */
    private final Map<UUID, Location> warmStart = new HashMap<>();
    private final Map<UUID, BukkitTask> warmTasks = new HashMap<>();
    private final File file; private final YamlConfiguration settings;
    private static final String MENU = ChatColor.DARK_AQUA + "ESN Teleports";
    private static final String PLAYERS = ChatColor.DARK_AQUA + "Choose TPA Player";
    private static final String HERE = ChatColor.DARK_AQUA + "Choose TPAHere Player";
    /**
     * Loads the YAML at construction; if the file does not exist yet, the configuration starts
     * empty, so every player reads as not disabled.
     */
    public Teleports(JavaPlugin plugin){this.plugin=plugin;file=new File(plugin.getDataFolder(),"teleports.yml");settings=YamlConfiguration.loadConfiguration(file);}
    /**
     * Each toggle saves the whole file straight away; a failed save is only logged, so the
     * in-memory flag may then differ from the file until the next successful save.
     */
    private boolean disabled(UUID id){return settings.getBoolean("disabled."+id,false);} private void setDisabled(UUID id,boolean v){settings.set("disabled."+id,v); try{settings.save(file);}catch(Exception e){plugin.getLogger().severe("Could not save teleport settings: "+e.getMessage());}}
    /**
     * Non-players are ignored, and every branch returns true, so the usage message is never shown.
     * Commands are matched by their lowercased registered name, not the alias typed. /tpdeny does
     * not check the expiry, so it also clears a stale request. /back stores the current spot
     * before teleporting, which is what lets repeated use toggle between the two places.
     */
    @Override
    public boolean onCommand(CommandSender s, Command c, String l, String[] a){ if(!(s instanceof Player p))return true; String n=c.getName().toLowerCase(); if(n.equals("tpmenu")){openMenu(p);return true;} if(n.equals("tptoggle")){setDisabled(p.getUniqueId(),!disabled(p.getUniqueId()));p.sendMessage(disabled(p.getUniqueId())?ChatColor.YELLOW+"Teleport requests are now OFF.":ChatColor.GREEN+"Teleport requests are now ON.");return true;} if(n.equals("tpa")||n.equals("tpahere")){if(a.length<1){openPlayers(p,n.equals("tpahere"));return true;} send(p,PlayerResolver.online(a[0]),n.equals("tpahere"));return true;} if(n.equals("tpaccept")){accept(p);return true;} if(n.equals("tpdeny")){var r=requests.remove(p.getUniqueId()); Player sender=r==null?null:Bukkit.getPlayer(r.sender()); p.sendMessage(r==null?ChatColor.RED+"No active request.":ChatColor.YELLOW+"Request denied."); if(sender!=null)sender.sendMessage(ChatColor.RED+p.getName()+" denied your teleport request.");return true;} if(n.equals("back")){var loc=back.get(p.getUniqueId()); if(loc==null) p.sendMessage(ChatColor.RED+"No previous location."); else {var old=p.getLocation().clone(); p.teleport(loc); back.put(p.getUniqueId(),old);} return true;} return true; }
    /**
     * Slot numbers here must match the raw-slot cases in menu. The pending-request icon only
     * checks that an entry exists, so it can show a request that has already expired.
     */
    public void openMenu(Player p){Inventory i=Bukkit.createInventory(null,36,MENU);i.setItem(10,item(Material.ENDER_PEARL,ChatColor.GREEN+"Teleport To Player",ChatColor.GRAY+"Choose an online player to send /tpa"));i.setItem(12,item(Material.ENDER_EYE,ChatColor.AQUA+"Bring Player To You",ChatColor.GRAY+"Choose a player for /tpahere"));var r=requests.get(p.getUniqueId());i.setItem(14,item(r!=null?Material.LIME_DYE:Material.GRAY_DYE,r!=null?ChatColor.GREEN+"Pending Request":ChatColor.GRAY+"No Pending Request",r!=null?ChatColor.YELLOW+"Click to accept":ChatColor.GRAY+"Nobody is requesting a teleport"));i.setItem(16,item(Material.RED_DYE,ChatColor.RED+"Deny Request",ChatColor.GRAY+"Reject your current incoming request"));boolean off=disabled(p.getUniqueId());i.setItem(22,item(off?Material.REDSTONE_BLOCK:Material.EMERALD_BLOCK,(off?ChatColor.RED:ChatColor.GREEN)+"TPA Requests: "+(off?"OFF":"ON"),ChatColor.GRAY+"Click to "+(off?"enable":"disable")+" incoming TPA requests",ChatColor.GRAY+"This setting saves after restart"));i.setItem(31,item(Material.ENDER_CHEST,ChatColor.GOLD+"/back",ChatColor.GRAY+"Return to your previous teleport location"));p.openInventory(i);}
    /**
     * Skips the viewer and stops at 54 heads, the size of the inventory. Players with requests
     * turned off are still listed, shown in red, and send then refuses them.
     */
    private void openPlayers(Player p,boolean here){Inventory i=Bukkit.createInventory(null,54,here?HERE:PLAYERS);int x=0;for(Player o:Bukkit.getOnlinePlayers()){if(o==p)continue;ItemStack it=new ItemStack(Material.PLAYER_HEAD);SkullMeta m=(SkullMeta)it.getItemMeta();m.setOwningPlayer(o);m.setDisplayName((disabled(o.getUniqueId())?ChatColor.RED:ChatColor.GREEN)+o.getName());m.setLore(List.of(disabled(o.getUniqueId())?ChatColor.RED+"TPA disabled":ChatColor.GRAY+"Click to send request"));it.setItemMeta(m);i.setItem(x++,it);if(x>=54)break;}p.openInventory(i);}
    /**
     * For example, if A runs /tpahere B, the request is stored under B with here=true and an
     * expiry 60,000 ms after sending. A null target, from an offline name or a head whose owner
     * has left, gets the same not-found reply as targeting oneself.
     */
    private void send(Player p,Player target,boolean here){if(target==null||target==p){p.sendMessage(ChatColor.RED+"Player not found.");return;}if(disabled(target.getUniqueId())){p.sendMessage(ChatColor.RED+"That player has teleport requests disabled.");return;}requests.put(target.getUniqueId(),new Request(p.getUniqueId(),here,System.currentTimeMillis()+60_000));target.sendMessage(ChatColor.GOLD+p.getName()+(here?" wants you to teleport to them.":" wants to teleport to you.")+ChatColor.GRAY+" Open /tpa to accept or deny.");p.sendMessage(ChatColor.GREEN+"Teleport request sent. Expires in 60 seconds.");}
    /**
     * The request is removed before any check, so it is used up even when it has expired or the
     * mover is on cooldown. With here=true the accepting player moves to the sender; otherwise the
     * sender moves to the accepter.
     */
    private void accept(Player t){var r=requests.remove(t.getUniqueId());Player s=r==null?null:Bukkit.getPlayer(r.sender());if(r==null||s==null||r.expires()<System.currentTimeMillis()){t.sendMessage(ChatColor.RED+"No active request.");return;}Player mover=r.here()?t:s;Player dest=r.here()?s:t;if(cooldown.getOrDefault(mover.getUniqueId(),0L)>System.currentTimeMillis()){mover.sendMessage(ChatColor.RED+"Teleport is on cooldown.");return;}startWarmup(mover,dest);t.sendMessage(ChatColor.GREEN+"Teleport request accepted.");}
    private ItemStack item(Material m,String n,String...lore){ItemStack i=new ItemStack(m);ItemMeta x=i.getItemMeta();x.setDisplayName(n);x.setLore(List.of(lore));i.setItemMeta(x);return i;}
    /**
     * The open view is identified only by its title string, and every click in these views is
     * cancelled so items cannot be taken. Unlike /tpdeny, slot 16 does not message the sender.
     * Slot 31 dispatches the back command as the player so it runs through onCommand. In the
     * player pickers the target comes from the clicked skull's owner, resolved again to an online
     * player.
     */
    @EventHandler public void menu(InventoryClickEvent e){if(!(e.getWhoClicked() instanceof Player p))return;String t=e.getView().getTitle();if(t.equals(MENU)){e.setCancelled(true);switch(e.getRawSlot()){case 10->openPlayers(p,false);case 12->openPlayers(p,true);case 14->accept(p);case 16->{var r=requests.remove(p.getUniqueId());p.sendMessage(r==null?ChatColor.RED+"No active request.":ChatColor.YELLOW+"Request denied.");openMenu(p);}case 22->{setDisabled(p.getUniqueId(),!disabled(p.getUniqueId()));openMenu(p);}case 31->Bukkit.dispatchCommand(p,"back");}return;}if(t.equals(PLAYERS)||t.equals(HERE)){e.setCancelled(true);if(e.getCurrentItem()==null||e.getCurrentItem().getType()!=Material.PLAYER_HEAD)return;SkullMeta m=(SkullMeta)e.getCurrentItem().getItemMeta();OfflinePlayer o=m.getOwningPlayer();if(o==null)return;Player tp=Bukkit.getPlayer(o.getUniqueId());p.closeInventory();send(p,tp,t.equals(HERE));}
    }
    /**
     * 3 × 20 = 60 ticks, which is 3 seconds at 20 ticks per second. The return point and the
     * 15,000 ms cooldown are recorded only when the teleport actually happens. A new warmup cancels
     * the mover's pending one.
     */
    private void startWarmup(Player mover,Player dest){Location start=mover.getLocation().clone();warmStart.put(mover.getUniqueId(),start);mover.sendMessage(ChatColor.YELLOW+"Teleporting in 3 seconds. Moving or taking damage cancels.");BukkitTask task=plugin.getServer().getScheduler().runTaskLater(plugin,()->{warmTasks.remove(mover.getUniqueId());warmStart.remove(mover.getUniqueId());if(!mover.isOnline()||!dest.isOnline())return;back.put(mover.getUniqueId(),mover.getLocation().clone());mover.teleport(dest.getLocation());cooldown.put(mover.getUniqueId(),System.currentTimeMillis()+15_000);mover.sendMessage(ChatColor.GREEN+"Teleported to "+dest.getName()+".");},3L*20L);BukkitTask old=warmTasks.put(mover.getUniqueId(),task);if(old!=null)old.cancel();}
    /**
     * Sends the cancel message only if a warmup was pending, so repeated move or damage events
     * after cancelling stay silent.
     */
    private void cancel(Player p){BukkitTask t=warmTasks.remove(p.getUniqueId());if(t!=null){t.cancel();warmStart.remove(p.getUniqueId());p.sendMessage(ChatColor.RED+"Teleport cancelled.");}}
    // Cancels a warmup when the player changes world or moves more than 0.2 blocks from the start.
    @EventHandler public void move(PlayerMoveEvent e){Location s=warmStart.get(e.getPlayer().getUniqueId());if(s!=null&&e.getTo()!=null&&(s.getWorld()!=e.getTo().getWorld()||s.distanceSquared(e.getTo())>0.04))cancel(e.getPlayer());}
    /**
     * Any damage to a player during a warmup cancels it, whatever the cause or amount.
     */
    @EventHandler public void damage(EntityDamageEvent e){if(e.getEntity() instanceof Player p&&warmTasks.containsKey(p.getUniqueId()))cancel(p);}
    /**
     * Clears every map entry for the leaving player, including requests they sent to others, which
     * are found by scanning for their id as the sender.
     */
    @EventHandler public void quit(PlayerQuitEvent e){UUID id=e.getPlayer().getUniqueId();var t=warmTasks.remove(id);if(t!=null)t.cancel();warmStart.remove(id);cooldown.remove(id);back.remove(id);requests.remove(id);requests.entrySet().removeIf(x->x.getValue().sender().equals(id));}
    /**
     * expires is an absolute epoch-millisecond time; here records whether this was a /tpahere
     * request.
     */
    private record Request(UUID sender,boolean here,long expires){}
}
