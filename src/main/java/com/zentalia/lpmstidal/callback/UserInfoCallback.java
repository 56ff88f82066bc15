/*
 * Receives user info, an access token, or an error, each through its own method.
 */
package com.zentalia.lpmstidal.callback;

import com.zentalia.lpmstidal.bean.TidalUserInfo;

public interface UserInfoCallback {
    void onUserInfoReceived(TidalUserInfo userInfo);
    void onTokenReceived(String accessToken);
    void onError(Exception e);
}
