package com.jaltalor.platform.sdk.user;

/**
 * Types of the purchase query of the signed-in user.
 */
public class BoughtAlbum {

    /**
     * Receives whether the user has bought the album. Called on the main thread.
     */
    public interface HasBoughtAlbumCallback {
        void onSuccess(boolean b);

        void onFailure(Exception e);
    }
}
