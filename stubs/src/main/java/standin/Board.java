// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;
import org.bukkit.scoreboard.Team;

/** Scoreboards with teams; a team's prefix is an adventure Component. */
final class Board implements Scoreboard {
    final Map<String, T> teams = new LinkedHashMap<>();

    static final class Manager implements ScoreboardManager {
        private final Board main = new Board();
        @Override public Scoreboard getMainScoreboard() { return main; }
        @Override public Scoreboard getNewScoreboard() { return new Board(); }
    }

    @Override public Team getTeam(String name) { return teams.get(name); }

    @Override public Team registerNewTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("Team name '" + name + "' is already in use");
        T t = new T(name); teams.put(name, t); return t;
    }

    @Override public Team getEntryTeam(String entry) { for (T t : teams.values()) if (t.entries.contains(entry)) return t; return null; }
    /**
     * Returns a fresh mutable set, where Bukkit returns an immutable one.
     */
    @Override public Set<Team> getTeams() { return new HashSet<>(teams.values()); }

    final class T implements Team {
        private final String name;
        final Set<String> entries = new HashSet<>();
        private final Map<Option, OptionStatus> options = new LinkedHashMap<>();
        private Component prefix = Component.empty();

        T(String name) { this.name = name; }

        @Override public String getName() { return name; }
        @Override public Component prefix() { return prefix; }
        @Override public void prefix(Component p) { prefix = p == null ? Component.empty() : p; }
        @Override public String getPrefix() { return LegacyComponentSerializer.legacySection().serialize(prefix); }

        @Override public void addEntry(String e) { for (T t : teams.values()) t.entries.remove(e); entries.add(e); }
        @Override public boolean removeEntry(String e) { return entries.remove(e); }
        @Override public boolean hasEntry(String e) { return entries.contains(e); }
        @Override public Set<String> getEntries() { return new HashSet<>(entries); }
        @Override public void setOption(Option o, OptionStatus s) { options.put(o, s); }
        @Override public OptionStatus getOption(Option o) { return options.getOrDefault(o, OptionStatus.ALWAYS); }
        /**
         * Only drops the team from its board, so later calls on this team keep working; in Bukkit
         * an unregistered team throws IllegalStateException on further use.
         */
        @Override public void unregister() { teams.remove(name); }
    }
}
