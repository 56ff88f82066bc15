/*
 * Receives a premium name and code, a refresh request, or an error.
 */
package com.zentalia.lpmstidal.callback;

public interface PremiumCallback {
    void onPremiumResult(String premiumName,String premiumRc);

    void refreshAndRetry(TokenCallback callback);

    void onError(Exception e);
}
