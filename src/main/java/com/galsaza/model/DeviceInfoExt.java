package com.galsaza.model;

import android.content.Intent;
import android.text.TextUtils;

import com.galsaza.app.WAApplication;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.alexa.AlexaAlbumInfo;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.parser.NumberParser;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.model.rightfrag_obervable.RightFragType;
import com.galsaza.model.spotify.SpotifyAlbumInfo;
import com.galsaza.service.delayvolume.DelayedTimer;

import org.teleal.cling.support.playqueue.callback.util.MetadataBuilder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

/**
 * What a speaker plays, as its AVTransport and RenderingControl answers and events report it:
 * play state, medium, track source, URI and metadata (parsed into albumInfo), progress, volume,
 * mute, channel, loop mode and battery.
 * <p>
 * The setters named ...ByLocal write the app's own change at once. The plain setters take the
 * speaker's report, but for volume, play state, progress and loop mode only after the matching
 * timer says the last local change is old enough, so that a late report does not undo it. A
 * change of the current speaker is posted through AlbumInfoManager; a change of any speaker is
 * posted as a row update through RightFragObservable.
 */
public class DeviceInfoExt implements Serializable {

    public AlbumInfo albumInfo = new AlbumInfo();
    public String playType = "";
    public int upnp_version = 0;

    // The timers hold no state worth keeping; a copy read back from an Intent gets fresh ones.
    public transient DelayedTimer mVolumeDelayedTimer;
    public transient DelayedTimer mPausePlayDelayedTimer;
    public transient DelayedTimer mPreviousDelayedTimer;
    public transient DelayedTimer mProgressDelayedTimer;
    public transient DelayedTimer mProgressAutoDelayedTimer;
    public transient DelayedTimer device_delayedTimer;
    public transient DelayedTimer mLoopModeDelayedTimer;

    private String deviceUUID = "";
    private String dlnaPlayStatus = "STOPPED";
    private String dlnaPlayMedium = "";
    private String dlnaTrackSource = "";
    private String dlnaTrackURI = "";
    private String dlnaTrackMetaData = "";
    private String dlnaSlaveList = "";
    private String dlnaDesireMute = "0";
    private int dlnaCurrentVolume = 0;
    private int dlnaChannel = 0;
    private int dlnaPlayMode = 0;
    private long dlnaTickTime = 0;
    private long dlnaTotalTime = 0;
    private int batteryFlag = 0;
    private int batteryPercent = 0;
    private int batteryMains = 0;
    private int verUpdateFlag = 0;
    /** TimeStamp of the last volume or channel event taken; older events are dropped. */
    private long timeStamp = 0;

    public DeviceInfoExt() {
        createTimers();
    }

    private void createTimers() {
        mVolumeDelayedTimer = new DelayedTimer(3000);
        mPausePlayDelayedTimer = new DelayedTimer(2000);
        mPreviousDelayedTimer = new DelayedTimer(1000);
        mProgressDelayedTimer = new DelayedTimer(2000);
        mProgressAutoDelayedTimer = new DelayedTimer(2000);
        device_delayedTimer = new DelayedTimer(3000);
        mLoopModeDelayedTimer = new DelayedTimer(2000);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        createTimers();
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String uuid) {
        this.deviceUUID = uuid;
    }

    public AlbumInfo getAlbumInfo() {
        return albumInfo;
    }

    private boolean isCurrent() {
        DeviceItem current = WAApplication.instance == null ? null : WAApplication.instance.currentDevice;
        return current != null && current.devInfoExt == this;
    }

    private void postRow(RightFragType type, Object value) {
        RightFragObservable.getInstance().notifyRow(type, deviceUUID, value);
    }

    // ---- play state -------------------------------------------------------------------------

    public String getDlnaPlayStatus() {
        return dlnaPlayStatus;
    }

    /**
     * The speaker's TransportState; a null report is ignored.
     */
    public void setDlnaPlayStatus(String status) {
        if (status == null || !mPausePlayDelayedTimer.isValidate()) {
            return;
        }
        applyPlayStatus(status);
    }

    public void setDlnaPlayStatusByLocal(String status) {
        if (status == null) {
            return;
        }
        applyPlayStatus(status);
    }

    private void applyPlayStatus(String status) {
        if (status.equals(dlnaPlayStatus)) {
            return;
        }
        dlnaPlayStatus = status;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifyPlayStatus();
        }
        postRow(RightFragType.TYPE_DRAGUI_ALBUMINFO, null);
    }

    /**
     * True while the speaker plays or is paused, i.e. something is loaded.
     */
    public boolean isStatusPlayingOrPaused() {
        return "PLAYING".equals(dlnaPlayStatus) || "PAUSED_PLAYBACK".equals(dlnaPlayStatus);
    }

    // ---- medium, source, track ----------------------------------------------------------------

    public String getDlnaPlayMedium() {
        return dlnaPlayMedium;
    }

    public void setDlnaPlayMedium(String playMedium) {
        if (playMedium == null || playMedium.equals(dlnaPlayMedium)) {
            return;
        }
        dlnaPlayMedium = playMedium;
        if (isCurrent()) {
            MenuSlideManager.getInstance().getPlmState().setPlayMode(CapabilityChecker.parsePlayMedium(playMedium));
            MenuSlideManager.getInstance().notifyPlmChanged();
        }
    }

    /**
     * The medium the app just switched to, so the menu marks it before the speaker reports.
     */
    public void setDlnaPlayMediumByLocal(String playMedium) {
        if (playMedium == null) {
            return;
        }
        dlnaPlayMedium = playMedium;
        if (isCurrent()) {
            MenuSlideManager.getInstance().getPlmState().setPlayMode(CapabilityChecker.parsePlayMedium(playMedium));
        }
    }

    public String getDlnaTrackSource() {
        return dlnaTrackSource;
    }

    public void setDlnaTrackSource(String trackSource) {
        if (trackSource == null || trackSource.equals(dlnaTrackSource)) {
            return;
        }
        dlnaTrackSource = trackSource;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifyAlbumChanged();
            WAApplication.instance.sendBroadcast(new Intent("tracksource update "));
        }
    }

    public String getDlnaTrackURI() {
        return dlnaTrackURI;
    }

    public void setDlnaTrackURI(String uri) {
        if (uri == null) {
            return;
        }
        dlnaTrackURI = uri;
        albumInfo.playUri = uri;
    }

    public String getDlnaTrackMetaData() {
        return dlnaTrackMetaData;
    }

    /**
     * Takes the DIDL-Lite metadata of the current track and reads it into a fresh albumInfo
     * (SpotifyAlbumInfo while Spotify plays, IHeartRadioAlbumInfo while iHeartRadio does,
     * AlexaAlbumInfo while Alexa or Pandora does). Metadata equal to the last one changes nothing.
     */
    public void setDlnaTrackMetaData(String metaData) {
        if (metaData == null || metaData.equals(dlnaTrackMetaData)) {
            return;
        }
        dlnaTrackMetaData = metaData;
        if (metaData.trim().length() == 0) {
            return;
        }
        AlbumInfo info = MetadataBuilder.parseMetadata(metaData);
        if (info == null) {
            return;
        }
        if (isSpotifyPlay()) {
            AlbumInfo spotify = new SpotifyAlbumInfo();
            spotify.parse(info);
            info = spotify;
        } else if ("iHeartRadio".equals(dlnaTrackSource)) {
            AlbumInfo iHeartRadio = new IHeartRadioAlbumInfo();
            iHeartRadio.parse(info);
            info = iHeartRadio;
        } else if (isAlexaOrPandora()) {
            AlbumInfo alexa = new AlexaAlbumInfo();
            alexa.parse(info);
            info = alexa;
        }
        info.sourceType = dlnaTrackSource;
        if (TextUtils.isEmpty(info.playUri)) {
            info.playUri = dlnaTrackURI;
        }
        String oldCover = albumInfo.albumArtURI;
        albumInfo = info;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifyAlbumChanged();
            if (!TextUtils.equals(oldCover, info.albumArtURI)) {
                AlbumInfoManager.getInstance().notifyCoverChanged();
            }
        }
        postRow(RightFragType.TYPE_DRAGUI_ALBUMINFO, null);
    }

    // ---- progress ----------------------------------------------------------------------------

    public long getDlnaTickTime() {
        return dlnaTickTime;
    }

    /**
     * The speaker's RelTime, in seconds; dropped while a local seek is recent.
     */
    public void setDlnaTickTime(long tick) {
        if (!mProgressDelayedTimer.isValidate()) {
            return;
        }
        applyTick(tick);
    }

    public void setDlnaTickTimeByLocal(long tick) {
        mProgressDelayedTimer.updateStartTime();
        applyTick(tick);
    }

    /**
     * A tick the app seeks to on a TuneIn stream; the seek handler restarts device_delayedTimer.
     */
    public void setDlnaTickTimeByLocalnew(long tick) {
        applyTick(tick);
    }

    /**
     * The once-a-second step between two reports; dropped while a local seek is recent.
     */
    public void setDlnaTickTimeByAuto(long tick) {
        if (!mProgressAutoDelayedTimer.isValidate()) {
            return;
        }
        applyTick(tick);
    }

    /**
     * The step taken from the current speaker's tick while device_delayedTimer runs.
     */
    public void setDlnaTickTimeByAutoNew(long tick) {
        applyTick(tick);
    }

    private void applyTick(long tick) {
        if (tick == dlnaTickTime) {
            return;
        }
        dlnaTickTime = tick;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifySeekTime();
        }
    }

    public long getDlnaTotalTime() {
        return dlnaTotalTime;
    }

    public void setDlnaTotalTime(long totalTime) {
        if (totalTime == dlnaTotalTime) {
            return;
        }
        dlnaTotalTime = totalTime;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifySeekTime();
        }
    }

    // ---- volume, mute, channel, loop mode -----------------------------------------------------

    public int getDlnaCurrentVolume() {
        return dlnaCurrentVolume;
    }

    /**
     * The speaker's volume; dropped while a local change is recent.
     */
    public void setDlnaCurrentVolume(int volume) {
        if (!mVolumeDelayedTimer.isValidate()) {
            return;
        }
        applyVolume(volume);
    }

    /**
     * The speaker's volume with the event's TimeStamp; an event older than the last one taken is
     * dropped.
     */
    public void setDlnaCurrentVolume(int volume, String stamp) {
        if (!takeStamp(stamp)) {
            return;
        }
        setDlnaCurrentVolume(volume);
    }

    public void setDlnaCurrentVolumeByLocal(int volume) {
        applyVolume(volume);
    }

    private void applyVolume(int volume) {
        if (volume == dlnaCurrentVolume) {
            return;
        }
        dlnaCurrentVolume = volume;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifyVolume();
        }
        postRow(RightFragType.TYPE_DRAGUI_VOLUME, Integer.valueOf(volume));
    }

    /**
     * Resets the event order, e.g. after the speaker's subscriptions were renewed.
     */
    public void setTimeStamp(String stamp) {
        timeStamp = NumberParser.parseLong(stamp);
    }

    private boolean takeStamp(String stamp) {
        long value = NumberParser.parseLong(stamp);
        if (value < timeStamp) {
            return false;
        }
        timeStamp = value;
        return true;
    }

    /**
     * Asks the device list to redraw the group volume of this speaker.
     */
    public void updateDragUI_Group_Volume() {
        postRow(RightFragType.TYPE_DRAGUI_GROUP_VOLUME, Integer.valueOf(dlnaCurrentVolume));
    }

    public String getDlnaDesireMute() {
        return dlnaDesireMute;
    }

    /**
     * "1" muted, "0" not.
     */
    public void setDlnaDesireMute(String mute) {
        if (mute == null || mute.equals(dlnaDesireMute)) {
            return;
        }
        dlnaDesireMute = mute;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifyVolume();
        }
        postRow(RightFragType.TYPE_DRAGUI_VOLUME, Integer.valueOf(dlnaCurrentVolume));
    }

    public int getDlnaChannel() {
        return dlnaChannel;
    }

    public void setDlnaChannel(int channel) {
        if (channel == dlnaChannel) {
            return;
        }
        dlnaChannel = channel;
        postRow(RightFragType.TYPE_DRAGUI_CHANNEL, Integer.valueOf(channel));
    }

    /**
     * The channel with the event's TimeStamp; an event older than the last one taken is dropped.
     */
    public void setDlnaCurrentChannle(int channel, String stamp) {
        if (!takeStamp(stamp)) {
            return;
        }
        setDlnaChannel(channel);
    }

    public int getDlnaPlayMode() {
        return dlnaPlayMode;
    }

    /**
     * The speaker's loop mode; dropped while a local change is recent.
     */
    public void setDlnaPlayMode(int mode) {
        if (!mLoopModeDelayedTimer.isValidate()) {
            return;
        }
        applyPlayMode(mode);
    }

    public void setDlnaPlayModeByLocal(int mode) {
        mLoopModeDelayedTimer.updateStartTime();
        applyPlayMode(mode);
    }

    private void applyPlayMode(int mode) {
        if (mode == dlnaPlayMode) {
            return;
        }
        dlnaPlayMode = mode;
        if (isCurrent()) {
            AlbumInfoManager.getInstance().notifyPlayStatus();
        }
    }

    /**
     * The group members the speaker reports, as it sends them.
     */
    public void setDlnaSlaveList(String slaveList) {
        if (slaveList == null) {
            return;
        }
        dlnaSlaveList = slaveList;
    }

    public String getDlnaSlaveList() {
        return dlnaSlaveList;
    }

    // ---- battery and firmware ------------------------------------------------------------------

    public int getBatteryFlag() {
        return batteryFlag;
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    /**
     * flag 1: the speaker runs on battery; percent its charge.
     */
    public void setBatteryPercent(int flag, int percent) {
        if (flag == batteryFlag && percent == batteryPercent) {
            return;
        }
        batteryFlag = flag;
        batteryPercent = percent;
        postRow(RightFragType.TYPE_DRAGUI_BATTERY, null);
    }

    public void setBatteryPercent(int percent) {
        setBatteryPercent(batteryFlag, percent);
    }

    public int getBatteryMains() {
        return batteryMains;
    }

    public void setBatteryMains(int mains) {
        if (mains == batteryMains) {
            return;
        }
        batteryMains = mains;
        postRow(RightFragType.TYPE_DRAGUI_BATTERY, null);
    }

    public int getVerUpdateFlag() {
        return verUpdateFlag;
    }

    /**
     * 1 when the speaker reports new firmware; a change redraws its badge in the device list.
     */
    public void setVerUpdateFlag(int flag) {
        if (flag == verUpdateFlag) {
            return;
        }
        verUpdateFlag = flag;
        postRow(RightFragType.TYPE_DRAGUI_VERSION, null);
    }

    // ---- what plays --------------------------------------------------------------------------

    public boolean isSpotifyPlay() {
        return "SPOTIFY".equalsIgnoreCase(dlnaPlayMedium) || "SPOTIFY".equalsIgnoreCase(dlnaTrackSource);
    }

    public boolean isTuneInPlay() {
        return dlnaTrackSource != null && dlnaTrackSource.toLowerCase().contains("tunein");
    }

    public boolean isAlexaOrPandora() {
        String medium = dlnaPlayMedium == null ? "" : dlnaPlayMedium.toUpperCase();
        String source = dlnaTrackSource == null ? "" : dlnaTrackSource.toUpperCase();
        return medium.startsWith("ALEXA") || source.contains("PANDORA");
    }

    public boolean isZentaliaRadioPlay() {
        return "Zentalia Radio".equalsIgnoreCase(dlnaTrackSource);
    }

    /**
     * iHeartRadio playing through the new iHeartRadio service, whose tracks carry station data.
     */
    public boolean isNewIHeartRadio() {
        return "iHeartRadio".equals(dlnaTrackSource) && albumInfo instanceof IHeartRadioAlbumInfo;
    }

    public boolean isIHeartRadioLive() {
        return isNewIHeartRadio() && "LIVE".equalsIgnoreCase(((IHeartRadioAlbumInfo) albumInfo).stationType);
    }

    public boolean isIHeartRadioCustom() {
        return isNewIHeartRadio() && "CUSTOM".equalsIgnoreCase(((IHeartRadioAlbumInfo) albumInfo).stationType);
    }

    /**
     * Drops the track data when the speaker goes away.
     */
    public void clear() {
        albumInfo = new AlbumInfo();
        dlnaTrackMetaData = "";
        dlnaTrackURI = "";
        dlnaSlaveList = "";
    }
}
