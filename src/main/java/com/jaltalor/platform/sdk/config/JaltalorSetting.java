package com.jaltalor.platform.sdk.config;

/**
 * Settings of the platform SDK: the address of the service (kept here only, so that a setting can
 * point it elsewhere) and the options of the SDK's own pages.
 */
public class JaltalorSetting {

    private static String baseUrl = "https://api.ximalaya.com";
    private static boolean showViewPushAllButton = true;

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * Whether the SDK's album list offers to push a whole album to the speaker.
     */
    public static void setShowViewPushAllButton(boolean show) {
        showViewPushAllButton = show;
    }

    public static boolean isShowViewPushAllButton() {
        return showViewPushAllButton;
    }
}
