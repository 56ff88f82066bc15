package com.calvato;

/**
 * Outcome of waiting for a speaker after its soft-AP setup: found (with the search's device), or
 * not found with a reason.
 */
public interface SoftApConnectListener {

    void onSuccess(int code, String device);

    void onFail(String reason);
}
