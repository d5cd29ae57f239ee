/*
 * Shows a player a read-only 54-slot chest menu with their name, rank, coins, playtime, combat and
 * level stats, plus buttons for other ESN features. The command opens it only for players. The
 * click listener knows the menu by its title and cancels every click in it. It then maps the
 * clicked slot to a command run as that player, or closes the menu for the barrier.
 */
package com.welvono.smp.gameplay;

import com.welvono.smp.data.ESNDataStore;

import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.Statistic;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * The menu is recognised only by title string equality, so any other inventory opened with this
 * exact title would get the same click handling.
 */
public final class ProfileCommand implements CommandExecutor,Listener { private final ESNDataStore data; private static final String TITLE=ChatColor.DARK_AQUA+"ESN Player Profile"; public ProfileCommand(ESNDataStore d){data=d;}
 /**
  * With no lore arguments, the lore is an empty list, as for the Close button.
  */
 private ItemStack it(Material m,String n,String... lore){ItemStack s=new ItemStack(m); ItemMeta im=s.getItemMeta(); im.setDisplayName(n); im.setLore(Arrays.asList(lore)); s.setItemMeta(im); return s;}
 /**
  * Always returns true, so Bukkit never prints usage. A console or other non-player sender gets no
  * reply.
  */
 @Override public boolean onCommand(CommandSender sender, Command c,String l,String[] a){ if(sender instanceof Player p){open(p);} return true;}
 /**
  * PLAY_ONE_MINUTE counts ticks at 20 per second, so 90000 ticks gives 75 minutes, shown as "1h
  * 15m". Operators are always "Owner". Otherwise a balance of 30000 gives "VIP", and 100000 or
  * more gives "MVP". Any exception while building the menu sends an error message instead of
  * opening a partial menu.
  */
 public void open(Player p){ try{ long bal=data.getBalance(p); long ticks=p.getStatistic(Statistic.PLAY_ONE_MINUTE); long mins=ticks/20/60; int pk=p.getStatistic(Statistic.PLAYER_KILLS); int deaths=p.getStatistic(Statistic.DEATHS); int mobs=p.getStatistic(Statistic.MOB_KILLS); String rank=p.isOp()?"Owner":bal>=100000?"MVP":bal>=25000?"VIP":"Member"; Inventory inv=Bukkit.createInventory(null,54,TITLE); ItemStack head=it(Material.PLAYER_HEAD,ChatColor.GOLD+p.getName(),ChatColor.YELLOW+"Rank: "+rank,ChatColor.YELLOW+"ESN Coins: "+String.format("%,d",bal),ChatColor.GRAY+"Playtime: "+(mins/60)+"h "+(mins%60)+"m"); SkullMeta sm=(SkullMeta)head.getItemMeta(); sm.setOwningPlayer(p); head.setItemMeta(sm); inv.setItem(4,head); inv.setItem(19,it(Material.DIAMOND_SWORD,ChatColor.RED+"Combat",ChatColor.GRAY+"Player kills: "+pk,ChatColor.GRAY+"Mob kills: "+mobs,ChatColor.GRAY+"Deaths: "+deaths)); inv.setItem(20,it(Material.EXPERIENCE_BOTTLE,ChatColor.GREEN+"Level & Skills",ChatColor.GRAY+"Minecraft level: "+p.getLevel(),ChatColor.YELLOW+"Click: ESN skills")); inv.setItem(21,it(Material.WRITABLE_BOOK,ChatColor.YELLOW+"Quests",ChatColor.GRAY+"Open quest progress")); inv.setItem(22,it(Material.NETHER_STAR,ChatColor.LIGHT_PURPLE+"Boss & RPG Profile",ChatColor.GRAY+"Boss progression, contracts and gear")); inv.setItem(23,it(Material.GOLD_BLOCK,ChatColor.GOLD+"Season Pass",ChatColor.GRAY+"Open Season Pass progression")); inv.setItem(24,it(Material.TOTEM_OF_UNDYING,ChatColor.AQUA+"Achievements",ChatColor.GRAY+"Open achievements")); inv.setItem(25,it(Material.NAME_TAG,ChatColor.YELLOW+"Titles",ChatColor.GRAY+"View/equip titles")); inv.setItem(29,it(Material.IRON_PICKAXE,ChatColor.GRAY+"Jobs",ChatColor.GRAY+"Open jobs")); inv.setItem(30,it(Material.ENDER_CHEST,ChatColor.DARK_PURPLE+"Adventure",ChatColor.GRAY+"Adventure records and systems")); inv.setItem(31,it(Material.DRAGON_HEAD,ChatColor.RED+"Boss Codex",ChatColor.GRAY+"Persistent boss discoveries")); inv.setItem(32,it(Material.BEACON,ChatColor.AQUA+"Progression",ChatColor.GRAY+"Full ESN progression path")); inv.setItem(33,it(Material.CHEST,ChatColor.GOLD+"Collections",ChatColor.GRAY+"View collections")); inv.setItem(49,it(Material.BARRIER,ChatColor.RED+"Close")); p.openInventory(inv);}catch(Exception e){p.sendMessage(ChatColor.RED+"Profile unavailable.");}}
 /**
  * Cancelling comes first, so items never move, even for non-player clickers. Raw slots count the
  * top inventory first, so clicks in the player's own inventory (54 and up), the head and Combat
  * fall to null and do nothing. The menu closes before the command runs with the player's own
  * permissions.
  */
 @EventHandler public void click(InventoryClickEvent e){if(!e.getView().getTitle().equals(TITLE))return; e.setCancelled(true); if(!(e.getWhoClicked() instanceof Player p))return; String cmd=switch(e.getRawSlot()){case 20->"skills";case 21->"quests";case 22->"rpgprofile";case 23->"seasonpass";case 24->"achievements";case 25->"titles";case 29->"jobs";case 30->"adventure";case 31->"bosscodex";case 32->"progression";case 33->"collections";default->null;}; if(e.getRawSlot()==49){p.closeInventory();return;} if(cmd!=null){p.closeInventory(); p.performCommand(cmd);}}
}
