package com.solratra.weichat.util;

import android.os.Handler;
import android.os.Looper;

import com.solratra.weichat.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Work off the main thread, with a way back to it; ref is what the work is for (a screen). */
public class ThreadUtil {
    /**
     * Threads are made as needed and idle ones are reused, so tasks never wait behind one another.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();
    private static final Handler main = new Handler(Looper.getMainLooper());

    public interface Task<T> {
        void run(T ref);
    }

    /** Lets background work hand its result to the main thread. */
    public static class AsyncCtx<T> {
        private final T ref;

        AsyncCtx(T ref) {
            this.ref = ref;
        }

        public void uiThread(Task<T> task) {
            runOnUiThread(ref, task);
        }
    }

    public static <T> void runInBackground(T ref, Task<T> task) {
        // A failure is only logged. The task gets ref itself, not the AsyncCtx.
        doAsync(ref, e -> Logger.error("background work failed", e), ctx -> task.run(ref));
    }

    /** Runs task in the background; onError gets what it throws. */
    public static <T> void doAsync(T ref, Task<Throwable> onError, Task<AsyncCtx<T>> task) {
        background.execute(() -> {
            try {
                task.run(new AsyncCtx<>(ref));
            } catch (RuntimeException e) {
                onError.run(e);
            }
        });
    }

    public static <T> void runOnUiThread(T ref, Task<T> task) {
        // Always posted, so even on the main thread the task runs later. ref stays held until
        // then.
        main.post(() -> task.run(ref));
    }
}
