/*
 * Runs an action on the main thread every half second until stopped. A single self-posting tick is
 * used, so at most one beat is ever waiting on the handler. start() clears any waiting tick before
 * posting a new one, so calling it again restarts the rhythm rather than adding a second one.
 */
package com.zalrerel.assala;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread on a steady beat until stopped (the paused time blinks with it). */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    /**
     * Bound to the main looper, so the action runs on the main thread whichever thread calls
     * start() or stop().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;

    private final Runnable tick = new Runnable() {

        @Override
        public void run() {
            action.run();
            // The tick posts itself again only after the action returns, so the beats are spaced
            // by the interval plus the time the action takes.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable action) {
        this.action = action;
    }

    /**
     * The first beat comes one interval from now. Starting a running timer starts its beat over.
     */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
