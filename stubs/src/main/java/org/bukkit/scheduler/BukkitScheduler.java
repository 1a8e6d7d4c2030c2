// Stand-in for the game server's API: sync tasks run on the thread that calls tick(), 20 ticks a
// second on the stand-in server; async tasks run on a pool of their own threads.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final Queue<Future<?>> asyncRunning = new ConcurrentLinkedQueue<>();
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in async task");
        thread.setDaemon(true);
        return thread;
    });
    private long currentTick;

    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(task, 1, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, Math.max(1, delay), Math.max(1, period));
    }

    public void runTaskAsynchronously(Plugin plugin, Runnable task) {
        asyncRunning.add(async.submit(() -> guard(task)));
    }

    private synchronized BukkitTask schedule(Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /**
     * Runs, on the calling thread, every sync task due on the next tick.
     */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (BukkitTask task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (BukkitTask task : due) {
            if (!task.isCancelled()) {
                guard(task.task);
            }
            synchronized (this) {
                if (task.period > 0 && !task.isCancelled()) {
                    task.nextRun += task.period;
                } else {
                    tasks.remove(task);
                }
            }
        }
    }

    /**
     * Waits for every async task started so far, and for those they start.
     */
    public void awaitAsync() throws InterruptedException {
        Future<?> running;
        while ((running = asyncRunning.poll()) != null) {
            try {
                running.get();
            } catch (ExecutionException e) {
                e.getCause().printStackTrace();
            }
        }
    }

    private static void guard(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
