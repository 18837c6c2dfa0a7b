/*
 * The first run comes one interval after start, and each run then schedules the next, so the task
 * repeats every 500 ms.
 */
package com.AllaVex;

import android.os.Handler;
import android.os.Looper;

/** Runs a task periodically on the main thread (the blinking paused time) until stopped. */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Scheduled after the task, so a task that throws ends the chain.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Clearing any pending tick first keeps a second start from running two chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
