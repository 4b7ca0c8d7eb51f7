package com.pelverel.mp3suaraayamhutan;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop().
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            if (running) {
                handler.postDelayed(this, PERIOD_MS);
            }
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts ticking; does nothing while already running.
     */
    public void start() {
        if (!this.running) {
            this.running = true;
            this.handler.postDelayed(this.loop, PERIOD_MS);
        }
    }

    /**
     * Stops ticking and drops a pending tick.
     */
    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.loop);
    }
}
