// Plain stand-in for the host app's queue type: runs posted tasks one by one on its own thread.
package org.telegram.messenger;

import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class DispatchQueue {

    private final ScheduledExecutorService executor;

    public DispatchQueue(String name) {
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    public boolean postRunnable(Runnable runnable) {
        return postRunnable(runnable, 0);
    }

    public boolean postRunnable(Runnable runnable, long delayMs) {
        // A failing task is logged and does not stop the queue.
        Runnable task = () -> {
            try {
                runnable.run();
            } catch (Throwable e) {
                FileLog.e(e);
            }
        };
        try {
            if (delayMs <= 0) {
                executor.execute(task);
            } else {
                executor.schedule(task, delayMs, TimeUnit.MILLISECONDS);
            }
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
