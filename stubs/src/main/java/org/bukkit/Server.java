// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Declares only part of Bukkit's Server; others, such as getMaxPlayers, getMotd and
 * getWorldContainer, are absent, so calls to them won't compile here.
 */
public interface Server {
    String getName();
    String getVersion();
    Logger getLogger();
    Collection<? extends Player> getOnlinePlayers();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    OfflinePlayer getOfflinePlayer(UUID id);
    List<World> getWorlds();
    World getWorld(String name);
    World getWorld(UUID id);
    Entity getEntity(UUID id);
    int broadcastMessage(String message);
    Inventory createInventory(InventoryHolder owner, int size, String title);
    BossBar createBossBar(String title, BarColor color, BarStyle style);
    boolean dispatchCommand(CommandSender sender, String commandLine);
    PluginCommand getPluginCommand(String name);
    <T extends BanList<?>> T getBanList(BanList.Type type);
    ConsoleCommandSender getConsoleSender();
    BukkitScheduler getScheduler();
    PluginManager getPluginManager();
    ScoreboardManager getScoreboardManager();
}
