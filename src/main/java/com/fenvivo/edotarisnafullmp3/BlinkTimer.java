/*
 * Repeating ticker on the main thread. The wrapped runnable runs the task, then posts itself again
 * after 500 ms only while running is true. Clearing running, even from inside the task, therefore
 * ends the loop after the current tick.
 */
package com.fenvivo.edotarisnafullmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread. The owner starts it by posting runnable and
 * setting running, and stops it by removing runnable and clearing running.
 */
final class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                if (running) {
                    // Reposts the wrapper rather than the task, so removing runnable from the
                    // handler cancels the pending tick.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
