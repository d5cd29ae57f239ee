package com.welvono.smp.gameplay;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

// Turns a typed player name into a player; names match in any case.
public final class PlayerResolver {
    private PlayerResolver() { }

    public static Player online(String name) { for (Player p : Bukkit.getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p; return null; }

    public static OfflinePlayer offline(String name) { Player p = online(name); return p != null ? p : Bukkit.getOfflinePlayer(name); }
}
