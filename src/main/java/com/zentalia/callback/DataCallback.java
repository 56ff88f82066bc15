package com.zentalia.callback;

/**
 * Result of a request whose answer is a single number, such as the audio quality.
 */
public interface DataCallback {
    void onResult(int result);

    void onError(Exception e);
}
