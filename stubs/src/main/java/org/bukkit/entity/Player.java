// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.scoreboard.Scoreboard;

/**
 * Only part of Paper's Player; for example setHealthScale, getAddress and hidePlayer are not
 * declared, so calls to them won't compile.
 */
public interface Player extends HumanEntity, OfflinePlayer {
    String getDisplayName();
    void setDisplayName(String name);
    String getPlayerListName();
    void setPlayerListName(String name);
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);
    void sendActionBar(String message);
    void kickPlayer(String message);
    boolean performCommand(String command);
    void chat(String message);
    void giveExp(int amount);
    int getLevel();
    void setLevel(int level);
    float getExp();
    int getTotalExperience();
    int getFoodLevel();
    void setFoodLevel(int level);
    void setSaturation(float saturation);
    float getWalkSpeed();
    void setWalkSpeed(float speed);
    int getStatistic(Statistic statistic);
    void setStatistic(Statistic statistic, int value);
    void incrementStatistic(Statistic statistic);
    void setCompassTarget(Location l);
    Location getCompassTarget();
    Scoreboard getScoreboard();
    void setScoreboard(Scoreboard board);
    void playSound(Location l, Sound sound, float volume, float pitch);
    void spawnParticle(Particle particle, Location l, int count);
    void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz);
    void spawnParticle(Particle particle, Location l, int count, double dx, double dy, double dz, double extra);
}
