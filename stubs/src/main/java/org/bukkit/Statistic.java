// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit;

public enum Statistic { DEATHS, MOB_KILLS, PLAYER_KILLS, PLAY_ONE_MINUTE }
