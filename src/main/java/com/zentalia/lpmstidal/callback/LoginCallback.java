package com.zentalia.lpmstidal.callback;

/**
 * Told by the login WebView how the sign-in page goes: each finished page, a load error, the
 * authorization code from the redirect, an access denial, or a failure to set up.
 */
public interface LoginCallback {
    void onLoadResourceFinished();

    void onPageFinished(String url);

    void onReceivedError(Exception e);

    /** The authorization code taken from the redirect; the code is also kept by TidalManager. */
    default void onTokenReceived(String code) {
    }

    default void onAccessDenied() {
    }

    default void onError(Exception e) {
        onReceivedError(e);
    }
}
