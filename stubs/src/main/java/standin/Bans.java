// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import org.bukkit.BanList;

/** Names banned from joining, with their reason. */
final class Bans implements BanList<Object> {
    final Map<String, String> reasons = new HashMap<>();

    @Override public Object addBan(String target, String reason, Date expires, String source) { reasons.put(target.toLowerCase(), reason == null ? "Banned" : reason); return target; }
    @Override public boolean isBanned(String target) { return reasons.containsKey(target.toLowerCase()); }
    @Override public void pardon(String target) { reasons.remove(target.toLowerCase()); }
}
