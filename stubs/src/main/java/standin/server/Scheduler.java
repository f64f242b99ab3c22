/*
 * Stand-in for Paper's scheduler. Time is a tick count that moves only with the console's tick.
 * A main-thread task is due at a tick (runTask and callSyncMethod: the current one) and runs when
 * the console thread next runs due tasks: on a tick, or when it settles after a console line.
 * Asynchronous tasks each get a thread of their own. Tasks of a disabled plug-in are dropped.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class Scheduler implements BukkitScheduler {

    private final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable work;
        final long period;
        final long order = made.getAndIncrement();
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable work, long due, long period) {
            this.plugin = plugin;
            this.work = work;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (Scheduler.this) {
                tasks.remove(this);
            }
            if (work instanceof Future<?> future) future.cancel(false);
        }
    }

    private final Host host;
    /** Main-thread tasks waiting to be due; guarded by this. */
    private final List<Task> tasks = new ArrayList<>();
    private final Set<Thread> running = ConcurrentHashMap.newKeySet();
    private long now;
    private final AtomicLong made = new AtomicLong();

    Scheduler(Host host) {
        this.host = host;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable work) {
        return add(plugin, work, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable work, long delay) {
        return add(plugin, work, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable work, long delay, long period) {
        return add(plugin, work, delay, Math.max(1, period));
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> work) {
        FutureTask<T> future = new FutureTask<>(work);
        add(plugin, future, 0, 0);
        return future;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable work) {
        enabled(plugin);
        Task task = new Task(plugin, work, 0, 0);
        Thread thread = new Thread(() -> {
            try {
                if (!task.cancelled) work.run();
            } catch (Throwable e) {
                Host.report("An asynchronous task of " + plugin.getName() + " failed", e);
            } finally {
                running.remove(Thread.currentThread());
                synchronized (this) {
                    notifyAll();
                }
            }
        }, "Async task of " + plugin.getName());
        thread.setDaemon(true);
        running.add(thread);
        thread.start();
        return task;
    }

    private static void enabled(Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalStateException(plugin.getName() + " is disabled and can't schedule tasks");
    }

    private synchronized Task add(Plugin plugin, Runnable work, long delay, long period) {
        enabled(plugin);
        Task task = new Task(plugin, work, now + Math.max(0, delay), period);
        tasks.add(task);
        notifyAll(); // the console thread may be waiting for work
        return task;
    }

    /** Runs every task that is due, those it queues included; whether any ran. */
    private boolean runDue() {
        boolean ran = false;
        while (true) {
            Task next;
            synchronized (this) {
                next = tasks.stream().filter(t -> t.due <= now)
                        .min(Comparator.comparingLong((Task t) -> t.due).thenComparingLong(t -> t.order)).orElse(null);
                if (next == null) return ran;
                if (next.period > 0) next.due += next.period;
                else tasks.remove(next);
            }
            ran = true;
            if (next.cancelled || !next.plugin.isEnabled()) continue;
            try {
                next.work.run();
            } catch (Throwable e) {
                Host.report("A task of " + next.plugin.getName() + " failed", e);
            }
        }
    }

    /** One tick: the tasks due then, then what each player's channel has queued, then settle. */
    void tick() {
        synchronized (this) {
            now++;
        }
        runDue();
        host.online.forEach(StandinPlayer::runPendingTasks);
        settle(null);
    }

    /**
     * Runs main-thread tasks until there are none due, no asynchronous task is running and the
     * given thread (if any) has ended.
     */
    void settle(Thread waitingFor) {
        while (true) {
            // Read before running, so that work queued by a thread that then ends is still run.
            boolean busy = waitingFor != null && waitingFor.isAlive() || !running.isEmpty();
            if (runDue()) continue;
            if (!busy) return;
            synchronized (this) {
                try {
                    wait(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** A disabled plug-in's tasks go with it; a waiting callSyncMethod is cancelled. */
    void drop(Plugin plugin) {
        List<Task> gone;
        synchronized (this) {
            gone = tasks.stream().filter(t -> t.plugin == plugin).toList();
        }
        gone.forEach(Task::cancel);
    }

    void clear() {
        List<Task> gone;
        synchronized (this) {
            gone = List.copyOf(tasks);
        }
        gone.forEach(Task::cancel);
    }
}
