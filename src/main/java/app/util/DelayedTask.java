/*
 * Defers a Runnable by a fixed number of milliseconds through an Android Handler built in the
 * constructor, so the constructing thread needs a Looper. A pending flag, cleared when the wrapper
 * runs or by cancel, makes schedule ignore calls while a post is still outstanding, while
 * forceSchedule skips that check and can queue a second run.
 */
package app.util;

import android.os.Handler;

public class DelayedTask {

    private int delayMs;
    private Handler handler;
    private boolean pending;
    private Runnable task;
    private Runnable scheduledTask;

    public DelayedTask(int delayMs, Runnable task) {
        this.delayMs = delayMs;
        setTask(task);
        handler = new Handler();
    }

    // Posts the task even if one is already pending.
    public void forceSchedule() {
        handler.postDelayed(scheduledTask, delayMs);
        pending = true;
    }

    public void setTask(Runnable task) {
        // A null task leaves the previous task and its wrapper in place.
        if (task==null) return;
        this.task = task;
        this.scheduledTask = new Runnable() {
            @Override
            public void run() {
                pending = false;
                if (DelayedTask.this.task==null) {
                    return;
                }
                DelayedTask.this.task.run();
            }
        };
    }

    public void schedule() {
        if (pending) {
            return;
        }
        handler.postDelayed(scheduledTask, delayMs);
        pending = true;
    }

    public void cancel() {
        handler.removeCallbacks(scheduledTask);
        pending = false;
    }

}
