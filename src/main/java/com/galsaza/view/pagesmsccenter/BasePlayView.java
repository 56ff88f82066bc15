package com.galsaza.view.pagesmsccenter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import androidx.fragment.app.Fragment;

import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;

/**
 * Base of the now-playing views. It gives them the current speaker and its playback state, and
 * shares the cover they show, and its blurred copy, with the rest of the screen (the mini player
 * and the source pages' backgrounds).
 */
public class BasePlayView extends Fragment {

    /** The cover of the track now playing, as last shown; null when none is. */
    public static Bitmap coverBitmap = null;
    /** The blurred cover used as background, as last shown; null when none is. */
    public static BitmapDrawable blurBackground = null;

    /** Whether the default cover is shown instead of the track's own. */
    protected boolean defaultCoverShown = false;

    /** The name this view puts before its log lines. */
    protected String logTag = getClass().getSimpleName();

    /** The address of the cover now shown; null or another value when none is. */
    protected String coverUrl = null;

    /** The speaker (UUID) whose state this view showed last. */
    private String shownDeviceUuid = null;

    /**
     * The speaker now controlled; null when none is selected.
     */
    protected DeviceItem getDeviceItem() {
        return WAApplication.instance.currentDevice;
    }

    /**
     * The playback state of the speaker now controlled; null when none is selected.
     */
    protected DeviceInfoExt getDeviceInfoExt() {
        DeviceItem device = getDeviceItem();
        return device == null ? null : device.devInfoExt;
    }

    /**
     * Records the cover now shown (null for the default one).
     */
    protected void onCoverBitmapChanged(Bitmap bitmap) {
        coverBitmap = bitmap;
    }

    /**
     * Records the blurred cover now shown (null for none) and tells the screen, which then
     * redraws its backgrounds.
     */
    protected void onBlurBitmapChanged(Bitmap bitmap) {
        blurBackground = bitmap == null ? null : new BitmapDrawable(WAApplication.instance.getResources(), bitmap);
        AlbumInfoManager.getInstance().notifyBlurCover(new Object[]{bitmap});
    }

    /**
     * Records the speaker whose state has just been shown.
     */
    protected void refreshDevice(String uuid) {
        shownDeviceUuid = uuid;
    }

    /**
     * Whether this state comes from the speaker already shown, so that a blank value in it may
     * keep what is on screen.
     */
    protected boolean shouldSkipUpdate(DeviceInfoExt deviceInfoExt) {
        return deviceInfoExt != null && shownDeviceUuid != null
                && shownDeviceUuid.equals(deviceInfoExt.getDeviceUUID());
    }

    /**
     * The global menu (FragGlobalActivity) shows the current speaker's menu, so it is offered only
     * while one is selected.
     */
    protected boolean isGlobalEntryAvailable() {
        return getDeviceItem() != null;
    }

    /**
     * Whether the speaker now plays a podcast (its track source names one).
     */
    protected boolean isPodcast() {
        DeviceInfoExt ext = getDeviceInfoExt();
        return ext != null && ext.getDlnaTrackSource() != null
                && ext.getDlnaTrackSource().toUpperCase().contains("PODCAST");
    }

    /**
     * Whether the speaker now plays a Spotify track (Spotify, not a podcast).
     */
    protected boolean isSpotifyTrack() {
        DeviceInfoExt ext = getDeviceInfoExt();
        return ext != null && ext.isSpotifyPlay() && !isPodcast();
    }
}
