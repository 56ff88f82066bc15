package com.zentalia.amazonmusic_library.login.token;

import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.bean.AMTokenBean;
import com.zentalia.amazonmusic_library.common.ResultCallback;
import com.zentalia.amazonmusic_library.repository.PrimeMusicRepository;
import com.zentalia.amazonmusic_library.utils.FragmentUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.view.account.AMLogin;
import com.zentalia.amazonmusic_library.view.index.PrimeIndex;

/**
 * Signs in to Amazon Music with tokens kept on the phone: they are stored and renewed, and the
 * Amazon Music home of the speaker opens in the frame; when they cannot be renewed, they are
 * forgotten and the sign-in page opens instead.
 */
public class TokenLoginHelper {

    public void login(final FragmentActivity activity, final int frameId, final String uuid, AMTokenBean token) {
        LogUtils.saveTokenBean(activity, token);
        new PrimeMusicRepository(activity).refreshToken(new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                PrimeIndex index = new PrimeIndex();
                index.setNodeId(uuid);
                index.setTabIndex(frameId);
                FragmentUtils.replace(activity, frameId, index, false);
            }

            @Override
            public void onError(Exception error) {
                LogUtils.clearToken();
                AMLogin login = new AMLogin();
                login.setFrameId(frameId);
                login.setUuid(uuid);
                FragmentUtils.replace(activity, frameId, login, false);
            }
        });
    }
}
