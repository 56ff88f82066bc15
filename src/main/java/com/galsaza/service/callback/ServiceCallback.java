package com.galsaza.service.callback;

import java.util.Map;

/**
 * Told how a UPnP action on a speaker ended: its output arguments by name, or the error.
 */
public interface ServiceCallback {
    void onSuccess(Map map);

    void onFailure(Throwable error);
}
