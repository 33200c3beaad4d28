// Stand-in for the game server's API, not the real one: tasks run on the main thread, which calls tick()
// 20 times a second; any thread may add them.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private record Task(long due, Runnable task) {
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /** Runs the task at the next tick. */
    public void runTask(JavaPlugin plugin, Runnable task) {
        runTaskLater(plugin, task, 1);
    }

    public synchronized void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.add(new Task(currentTick + Math.max(1, delay), task));
    }

    /** One tick of the main thread: runs the tasks that are due, in the order they were added. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.due <= currentTick && due.add(t));
        }
        for (Task t : due) {
            try {
                t.task.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
