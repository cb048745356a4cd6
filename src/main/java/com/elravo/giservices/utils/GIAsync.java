package com.elravo.giservices.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a task off the UI thread.
 */
public class GIAsync {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public GIAsync(Runnable task) {
        executor.execute(task);
    }
}
