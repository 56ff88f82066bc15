/*
 * Lazily creates one cached thread pool on first request and hands that same pool to every later
 * caller.
 */
package com.zentalia.lpmdpkit.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {

    private static ExecutorService executor;

    public static ExecutorService getExecutor() {
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }
}
