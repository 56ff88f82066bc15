package com.galsaza.newXmly;

/**
 * Keeps the speaker's play status as the Ximalaya pages last saw it, and tells the pages
 * (through {@link PlayStatusObservable}, as "XMLY_" and the status) when it changes.
 */
public class XmlyPlayStateManager {

    private static final XmlyPlayStateManager INSTANCE = new XmlyPlayStateManager();

    private String playStatus = "";

    public static XmlyPlayStateManager getInstance() {
        return INSTANCE;
    }

    public synchronized void updatePlayStatus(String status) {
        if (status == null || status.equals(playStatus)) {
            return;
        }
        playStatus = status;
        PlayStatusObservable.getInstance().notifyChanged("XMLY_" + status);
    }
}
