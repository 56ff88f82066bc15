package com.zentalia.callback;

/**
 * Receives the text a host screen returns, such as an access token or a picked code.
 */
public interface TitledFragmentRequest {
    void onResult(String result);
}
