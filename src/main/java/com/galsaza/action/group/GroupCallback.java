/*
 * Carries the single result of an asynchronous group join or leave operation.
 */
package com.galsaza.action.group;

public interface GroupCallback {

    void onSuccess(String response);

    void onError(Exception e);
}
