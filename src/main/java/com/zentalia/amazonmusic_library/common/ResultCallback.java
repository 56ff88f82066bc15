/*
 * Success-or-error callback; refreshToken passes the new AMTokenBean to onSuccess.
 */
package com.zentalia.amazonmusic_library.common;

public interface ResultCallback {
    void onSuccess(Object result);

    void onError(Exception error);
}
