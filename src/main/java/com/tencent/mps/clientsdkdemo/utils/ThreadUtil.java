package com.tencent.mps.clientsdkdemo.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks on a background worker and delivers their results on the main thread. After
 * release() this instance delivers no more results or posted runnables.
 */
public class ThreadUtil {
    private static final String TAG = "ThreadUtil";

    /**
     * One worker shared by all instances runs the tasks in the order they were given, so results
     * arrive in that order too. It ends when idle.
     */
    private static final ExecutorService sExecutor = new ThreadPoolExecutor(0, 1, 10, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, TAG);
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Work that runs on the worker thread and returns a value.
     */
    public interface Task<T> {
        T execute();
    }

    /**
     * Receives a task's result on the main thread.
     */
    public interface ResultCallback<T> {
        void onResult(T result);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean mReleased = false;

    public <T> void executeAsyncTaskWithResult(Task<T> task, ResultCallback<T> callback) {
        sExecutor.execute(() -> {
            // Tasks still queued when this instance is released are dropped.
            if (!mReleased) {
                T result = task.execute();
                runOnUiThread(() -> callback.onResult(result));
            }
        });
    }

    /**
     * Posts to the main thread (the callers run on worker and GL threads).
     */
    public void runOnUiThread(Runnable runnable) {
        mMainHandler.post(() -> {
            if (!mReleased) {
                runnable.run();
            }
        });
    }

    public void release() {
        mReleased = true;
    }
}
