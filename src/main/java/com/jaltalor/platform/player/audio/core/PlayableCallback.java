/*
 * Lets a caller receive a loaded Playable, while failures that a subclass does not override are
 * only logged as a warning together with the exception.
 */
package com.jaltalor.platform.player.audio.core;

import androidx.annotation.Keep;

import com.jaltalor.platform.player.audio.helper.Logger2;
import com.jaltalor.platform.player.audio.entity.Playable;

/**
 * 一个抽象类，用于通知实体是否加载成功
 *
 */
@Keep
public abstract class PlayableCallback {
    /**
     * 加载成功
     *
     * @param playable 加载结果
     */
    public abstract void onSuccess(Playable playable);

    /**
     * 加载失败回调<br>
     * PS: 需要特别注意的是回调此方法是在打日志，因此，最好是也能实现回调，以打印详细的失败原因
     *
     * @param e 失败原因
     */
    public void onFailure(Exception e) {
        Logger2.warnWithThrowable("FxPlayerManager", "PlayableCallback onFailure", e);
    }
}
