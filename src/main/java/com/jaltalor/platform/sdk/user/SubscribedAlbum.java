package com.jaltalor.platform.sdk.user;

/**
 * Types of the subscription requests of the signed-in user.
 */
public class SubscribedAlbum {

    /**
     * Receives whether the album is (or, after a change, was successfully set) subscribed. Called
     * on the main thread.
     */
    public interface SubscribeCallback {
        void onSuccess(boolean b);

        void onFailure(Exception e);
    }
}
