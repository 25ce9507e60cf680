// Stand-in for Paper's BukkitRunnable: a task that the server runs on its ticks once scheduled.
// Not Paper's code.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {
    private boolean scheduled;
    private boolean cancelled;
    private long ticksToWait;
    private long period;

    // First run after delay ticks (0: on the next tick), then every period ticks.
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        if (scheduled) throw new IllegalStateException("Already scheduled");
        scheduled = true;
        ticksToWait = delay;
        this.period = period;
        plugin.getServer().schedule(this);
    }

    // Called by the server once a tick; false once the task is cancelled and can be dropped.
    public boolean tick() {
        if (!cancelled && ticksToWait-- <= 0) {
            run();
            ticksToWait = period - 1;
        }
        return !cancelled;
    }

    public void cancel() {
        checkScheduled();
        cancelled = true;
    }

    public boolean isCancelled() {
        checkScheduled();
        return cancelled;
    }

    private void checkScheduled() {
        if (!scheduled) throw new IllegalStateException("Not scheduled yet");
    }
}
