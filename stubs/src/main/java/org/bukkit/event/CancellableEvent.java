// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.event;

/** The stand-in's base for events that can be cancelled. */
public abstract class CancellableEvent extends Event implements Cancellable {
    private boolean cancelled;

    @Override public boolean isCancelled() { return cancelled; }

    @Override public void setCancelled(boolean cancel) { cancelled = cancel; }
}
