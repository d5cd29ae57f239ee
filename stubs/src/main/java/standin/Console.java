// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** The server console: holds every permission; what it is told prints as [console]. */
final class Console implements ConsoleCommandSender {
    private final StandInServer server;

    Console(StandInServer server) { this.server = server; }

    @Override public void sendMessage(String m) { if (m != null) server.print("[console] " + m); }
    @Override public void sendMessage(String... m) { for (String s : m) sendMessage(s); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { }
    @Override public boolean hasPermission(String node) { return true; }
    @Override public boolean isPermissionSet(String node) { return true; }
    @Override public PermissionAttachment addAttachment(Plugin p) { return new PermissionAttachment(p, this); }
    @Override public void removeAttachment(PermissionAttachment a) { }
}
