// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.boss;

public enum BarColor { PINK, BLUE, RED, GREEN, YELLOW, PURPLE, WHITE }
