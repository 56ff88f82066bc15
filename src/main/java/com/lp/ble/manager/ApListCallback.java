/*
 * Receives getApList's outcome: a parsed list, possibly null, or the failure.
 */
package com.lp.ble.manager;

import java.util.List;

public interface ApListCallback {
    void onSuccess(List<ApItem> apList);
    void onFailure(Exception e);
}
