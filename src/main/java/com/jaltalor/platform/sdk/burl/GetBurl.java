package com.jaltalor.platform.sdk.burl;

import com.jaltalor.platform.sdk.XmlyAudioUrl;

import java.util.List;

/**
 * Types of the batch play-URL request: the kind of device that will play the URLs, and the
 * callback that receives them.
 */
public class GetBurl {

    public enum PlayDeviceType {
        Android,
        Linux
    }

    /**
     * Called on the main thread.
     */
    public interface BatchAudioUrlCallback {
        void onBatchAudioUrlSuccess(List<XmlyAudioUrl> xmlyAudioUrls);

        void onBatchAudioUrlFailure(Exception e);
    }
}
