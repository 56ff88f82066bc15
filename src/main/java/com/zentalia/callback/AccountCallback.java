package com.zentalia.callback;

/**
 * Result of an account request made through the host: the account data and the key that goes
 * with it on success, or the failure.
 */
public interface AccountCallback {
    void onSuccess(String data, String md5Key);

    void onFailure(Exception e);
}
