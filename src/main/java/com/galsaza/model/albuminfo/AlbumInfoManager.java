package com.galsaza.model.albuminfo;

import java.util.Observable;

/**
 * Singleton Observable for what the play views show of the current speaker: track, cover,
 * progress, play state, volume and name. It also carries changes to the alarm being edited, so
 * that the alarm pages see each other's changes. Each notify posts one AlbumInfoMessage.
 */
public class AlbumInfoManager extends Observable {
    private static final AlbumInfoManager instance = new AlbumInfoManager();

    private AlbumInfoManager() {
    }

    public static AlbumInfoManager getInstance() {
        return instance;
    }

    private synchronized void post(MessageAlbumType type, Object data) {
        setChanged();
        notifyObservers(new AlbumInfoMessage(type, data));
    }

    public void notifyAlbumChanged() {
        post(MessageAlbumType.TYPE_UPDATE_ALBUMINFO, null);
    }

    public void notifyCoverChanged() {
        post(MessageAlbumType.TYPE_UPDATE_COVER, null);
    }

    public void notifySeekTime() {
        post(MessageAlbumType.TYPE_UPDATE_SEEKTIME, null);
    }

    public void notifyPlayStatus() {
        post(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS, null);
    }

    public void notifyVolume() {
        post(MessageAlbumType.TYPE_UPDATE_VOLUME, null);
    }

    /**
     * Sends the blurred cover: data[0] is the Bitmap, or null for the plain background.
     */
    public void notifyBlurCover(Object[] data) {
        post(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG, data);
    }

    /**
     * The speaker or group name changed.
     */
    public void refresh() {
        post(MessageAlbumType.TYPE_UPDATE_ALIAS, null);
    }

    /**
     * Something of the alarm being edited changed (its days or its music).
     */
    public void notifyDataChanged(Object data) {
        post(MessageAlbumType.TYPE_ALARM_CONTEXT_CHANGED, data);
    }

    /**
     * Tells the alarm pages which music was picked for the alarm.
     */
    public void selectAlarmItem(Object item) {
        post(MessageAlbumType.TYPE_ALARM_CONTEXT_CHANGED, item);
    }

    /**
     * Sent once an alarm is saved or a flow ends; the alarm list reloads.
     */
    public void reset() {
        post(MessageAlbumType.TYPE_ALARM_MAIN_CHANGED, null);
    }

    /**
     * Sent when the app lets its speakers go; the lock screen closes.
     */
    public void clear() {
        post(MessageAlbumType.TYPE_CLOSE_LPLOCKACTIVITY, null);
    }
}
