package com.galsaza.action;

/**
 * Queries sent to a speaker known only by its address, such as its debug information.
 */
public class DeviceQueryAction {

    /** The answer to one query: the raw body, or why there is none. */
    public interface QueryCallback {
        void onSuccess(String responseBody);

        void onFailure(Throwable error);
    }
}
