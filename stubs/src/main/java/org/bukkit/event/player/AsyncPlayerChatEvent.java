// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event.player;

import java.util.Set;
import org.bukkit.entity.Player;

public class AsyncPlayerChatEvent extends PlayerEvent {
    private String message;
    private String format = "<%1$s> %2$s";
    private final Set<Player> recipients;

    public AsyncPlayerChatEvent(boolean async, Player player, String message, Set<Player> recipients) { super(player); this.message = message; this.recipients = recipients; }

    public String getMessage() { return message; }
    public void setMessage(String m) { message = m; }
    public String getFormat() { return format; }
    public void setFormat(String f) { format = f; }
    public Set<Player> getRecipients() { return recipients; }
}
