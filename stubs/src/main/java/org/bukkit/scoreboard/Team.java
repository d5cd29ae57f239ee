// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.scoreboard;

import java.util.Set;
import net.kyori.adventure.text.Component;

public interface Team {
    enum Option { NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE }

    enum OptionStatus { ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM }

    String getName();
    Component prefix();
    void prefix(Component prefix);
    String getPrefix();
    void addEntry(String entry);
    boolean removeEntry(String entry);
    boolean hasEntry(String entry);
    Set<String> getEntries();
    void setOption(Option option, OptionStatus status);
    OptionStatus getOption(Option option);
    void unregister();
}
