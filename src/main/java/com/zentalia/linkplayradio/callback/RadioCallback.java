package com.zentalia.linkplayradio.callback;

import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.List;

/**
 * Told the radio lists, or the failure.
 */
public interface RadioCallback {
    void onSuccess(List<LPPlayMusicList> result);

    void onFailure(Exception e);
}
