// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();
    Scoreboard getNewScoreboard();
}
