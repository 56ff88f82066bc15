/*
 * Four outcomes: a body, an error plus status code, an upsell body, or error-report text.
 */
package com.zentalia.amazonmusic_library.common;

public interface SearchCallback {
    void onSuccess(String result);
    void onError(Exception e, int code);
    void onUpsell(String result);
    void onGeneralError(String errorcontent);
}
