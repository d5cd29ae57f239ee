// Stand-in for the Paper server (not the real server): written from the plug-in's calls.
package standin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs tasks on ticks; ticks pass only when the console says "tick". */
final class Scheduler implements BukkitScheduler {
    private final StandInServer server;
    private final List<Task> tasks = new ArrayList<>();
    private int nextId = 1;
    private long now;

    Scheduler(StandInServer server) { this.server = server; }

    final class Task implements BukkitTask {
        final int id = nextId++;
        final Plugin owner;
        final Consumer<BukkitTask> body;
        long due;
        final long period;
        boolean cancelled;

        Task(Plugin owner, Consumer<BukkitTask> body, long delay, long period) { this.owner = owner; this.body = body; this.due = now + Math.max(1, delay); this.period = period; }

        @Override public int getTaskId() { return id; }
        @Override public Plugin getOwner() { return owner; }
        /**
         * This is true even for tasks from runTaskAsynchronously in this stub, unlike Paper, where
         * an asynchronous task reports false.
         */
        @Override public boolean isSync() { return true; }
        @Override public boolean isCancelled() { return cancelled; }
        @Override public void cancel() { cancelled = true; tasks.remove(this); }
    }

    private Task add(Plugin p, Consumer<BukkitTask> body, long delay, long period) {
        // A disabled plug-in gets IllegalStateException in this stub, unlike Paper, which throws
        // IllegalPluginAccessException with this message.
        if (!p.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(p, body, delay, period);
        tasks.add(t);
        return t;
    }

    long currentTick() { return now; }

    /** One tick: every task due now runs once, in the order it was scheduled. */
    void tick() {
        now++;
        List<Task> due = new ArrayList<>();
        for (Task t : tasks) if (t.due <= now) due.add(t);
        for (Task t : due) {
            if (t.cancelled) continue;
            if (t.period > 0) t.due = now + t.period; else tasks.remove(t);
            try { t.body.accept(t); } catch (Throwable e) { server.log("WARNING", "Task #" + t.id + " for " + t.owner.getName() + " generated an exception: " + StandInServer.describe(e)); }
        }
    }

    void cancelAll(Plugin p) { for (Iterator<Task> it = tasks.iterator(); it.hasNext(); ) { Task t = it.next(); if (t.owner == p) { t.cancelled = true; it.remove(); } } }

    @Override public BukkitTask runTask(Plugin p, Runnable r) { return add(p, t -> r.run(), 0, -1); }
    @Override public void runTask(Plugin p, Consumer<? super BukkitTask> c) { add(p, c::accept, 0, -1); }
    @Override public BukkitTask runTaskLater(Plugin p, Runnable r, long delay) { return add(p, t -> r.run(), delay, -1); }
    @Override public void runTaskLater(Plugin p, Consumer<? super BukkitTask> c, long delay) { add(p, c::accept, delay, -1); }
    @Override public BukkitTask runTaskTimer(Plugin p, Runnable r, long delay, long period) { return add(p, t -> r.run(), delay, Math.max(1, period)); }
    @Override public void runTaskTimer(Plugin p, Consumer<? super BukkitTask> c, long delay, long period) { add(p, c::accept, delay, Math.max(1, period)); }
    /** Asynchronous work runs on the next tick here, so results stay in order. */
    @Override public BukkitTask runTaskAsynchronously(Plugin p, Runnable r) { return add(p, t -> r.run(), 0, -1); }
    @Override public int scheduleSyncDelayedTask(Plugin p, Runnable r, long delay) { return add(p, t -> r.run(), delay, -1).id; }
    @Override public int scheduleSyncRepeatingTask(Plugin p, Runnable r, long delay, long period) { return add(p, t -> r.run(), delay, Math.max(1, period)).id; }
    @Override public void cancelTask(int id) { for (Task t : new ArrayList<>(tasks)) if (t.id == id) t.cancel(); }
    @Override public void cancelTasks(Plugin p) { cancelAll(p); }
    @Override public boolean isQueued(int id) { for (Task t : tasks) if (t.id == id) return true; return false; }
}
