// Stand-in for the Bukkit API: runs tasks by ticks. Time moves only when the host calls tick(n);
// due tasks run on that caller's thread, the server's main thread.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private static class Task {
		final Runnable task;
		final long period;
		long due;

		Task(Runnable task, long due, long period) {
			this.task = task;
			this.due = due;
			this.period = period;
		}
	}

	private final List<Task> tasks = new ArrayList<Task>();
	private long now;

	public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
		// A delay under 1 never runs here; Bukkit runs it next tick.
		tasks.add(new Task(task, now + delay, 0));
	}

	public void runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
		tasks.add(new Task(task, now + delay, period));
	}

	public void tick(long ticks) {
		for (long end = now + ticks; now < end;) {
			now++;
			for (Task task : new ArrayList<Task>(tasks)) {
				if (task.due == now) {
					if (task.period > 0) {
						task.due += task.period;
					} else {
						tasks.remove(task);
					}
					task.task.run();
				}
			}
		}
	}
}
