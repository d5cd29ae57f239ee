// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    Team getTeam(String name);
    Team registerNewTeam(String name);
    Team getEntryTeam(String entry);
    Set<Team> getTeams();
}
