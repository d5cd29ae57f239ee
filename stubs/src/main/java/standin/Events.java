// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/** Event dispatch: every @EventHandler whose parameter the event is an instance of, by priority. */
final class Events implements PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info, int order) {}

    private final StandInServer server;
    private final List<Handler> handlers = new ArrayList<>();
    private int order;

    Events(StandInServer server) { this.server = server; }

    @Override public void registerEvents(Listener l, Plugin p) {
        // Only public methods are scanned, so a private or package-private @EventHandler is
        // skipped here, while Bukkit also registers a listener class's declared non-public handler
        // methods.
        for (Method m : l.getClass().getMethods()) {
            EventHandler h = m.getAnnotation(EventHandler.class);
            if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
            m.setAccessible(true);
            handlers.add(new Handler(p, l, m, h, order++));
        }
        handlers.sort(Comparator.comparing((Handler x) -> x.info.priority()).thenComparingInt(x -> x.order));
    }

    @Override public void callEvent(Event e) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method.getParameterTypes()[0].isInstance(e)) continue;
            if (h.info.ignoreCancelled() && e instanceof Cancellable c && c.isCancelled()) continue;
            try { h.method.invoke(h.listener, e); }
            catch (InvocationTargetException ex) { server.log("SEVERE", "Could not pass event " + e.getEventName() + " to " + h.plugin.getName() + ": " + StandInServer.describe(ex.getCause())); }
            catch (IllegalAccessException ex) { server.log("SEVERE", ex.toString()); }
        }
    }

    void unregister(Plugin p) { handlers.removeIf(h -> h.plugin == p); }

    @Override public Plugin getPlugin(String name) { Plugin p = server.plugin(); return p != null && p.getName().equalsIgnoreCase(name) ? p : null; }
    @Override public boolean isPluginEnabled(String name) { Plugin p = getPlugin(name); return p != null && p.isEnabled(); }
    @Override public void disablePlugin(Plugin p) { server.disable(); }
}
