// Stand-in for the Paper server API (not the real server): written from the plug-in's calls.
package org.bukkit.scheduler;

import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;

/** Delays and periods are in ticks; -1 ids mean the task could not be scheduled. */
public interface BukkitScheduler {
    BukkitTask runTask(Plugin plugin, Runnable task);
    void runTask(Plugin plugin, Consumer<? super BukkitTask> task);
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    void runTaskLater(Plugin plugin, Consumer<? super BukkitTask> task, long delay);
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
    void runTaskTimer(Plugin plugin, Consumer<? super BukkitTask> task, long delay, long period);
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
    int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay);
    int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
    boolean isQueued(int taskId);
}
