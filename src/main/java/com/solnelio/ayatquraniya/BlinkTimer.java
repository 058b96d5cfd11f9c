package com.solnelio.ayatquraniya;

import android.os.Handler;

/**
 * Runs a task every {@link #delayMillis} until its callbacks are removed from {@link #handler}.
 * The owner posts {@link #runnable} and keeps {@link #running} up to date.
 */
final class BlinkTimer {

    final Handler handler = new Handler();
    final long delayMillis = 500L;
    final Runnable runnable;
    boolean running;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {

            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, delayMillis);
            }

        };
    }
}
