// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

/** A boss bar; it shows nothing on the console. */
final class Bar implements BossBar {
    private String title;
    private double progress = 1;
    private boolean visible = true;
    private final List<Player> players = new ArrayList<>();

    Bar(String title) { this.title = title; }

    @Override public String getTitle() { return title; }
    @Override public void setTitle(String t) { title = t; }
    @Override public double getProgress() { return progress; }

    @Override public void setProgress(double p) {
        if (p < 0 || p > 1) throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + p + ")");
        progress = p;
    }

    /**
     * Duplicates are ignored and the player is only added to the list; Paper also sends the bar to
     * that player's client.
     */
    @Override public void addPlayer(Player p) { if (!players.contains(p)) players.add(p); }
    @Override public void removePlayer(Player p) { players.remove(p); }
    @Override public void removeAll() { players.clear(); }
    @Override public List<Player> getPlayers() { return new ArrayList<>(players); }
    @Override public void setVisible(boolean v) { visible = v; }
    @Override public boolean isVisible() { return visible; }
}
