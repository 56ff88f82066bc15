/*
 * Receives an access token, a refresh-and-retry request, or an error.
 */
package com.zentalia.lpmstidal.callback;

public interface TokenCallback {
    void onTokenReceived(String accessToken);

    void refreshAndRetry(TokenCallback callback);

    void onError(Exception e);
}
