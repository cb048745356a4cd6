package com.elravo.giservices.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the UI thread.
 */
public class GIUIThreadRunnable {
    public GIUIThreadRunnable(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }
}
