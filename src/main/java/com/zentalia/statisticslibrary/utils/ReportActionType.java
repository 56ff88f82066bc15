package com.zentalia.statisticslibrary.utils;

/**
 * The action names the library and the app report events under.
 */
public class ReportActionType {
    public static final String OPEN_APP = "OpenApp";
    public static final String FOREGROUND_APP = "ForegroundApp";
    public static final String BACKGROUND_APP = "BackgroundApp";
    public static final String UPLOAD_LOG = "UploadLog";
    public static final String MUSIC_SERVICE = "MusicService";
    public static final String XMLA_ACTIVATED = "XMLYActivated";
}
