/*
 * Listener with two argument-less hooks, onStart and onFinish.
 */
package com.zentalia.amazonmusic_library.common;

public interface LoadingListener {
    void onStart();

    void onFinish();
}
