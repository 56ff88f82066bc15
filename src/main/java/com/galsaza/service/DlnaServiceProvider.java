/*
 * Drives one speaker over UPnP and keeps its DeviceItem in step with what the speaker reports.
 * Most actions look the jupnp Device up again by uuid through findDevice and pass it to the
 * AVTransport, RenderingControl, PlayQueue, preset and settings helper classes. startPolling runs
 * two timers: a five-second GetInfoEx heartbeat whose replies are parsed into devInfoExt and
 * devStatus, and a one-second task that advances the shown play position between replies. release
 * stops both timers and marks the provider stopped. subscribeAll opens three GENA subscriptions
 * whose handlers update the same fields and pass changes on to broadcasts, EventBus, RxBus and
 * several message buses. Preset methods chain asynchronously (optional queue delete, queue backup,
 * key-mapping write) and report only the final outcome.
 */
package com.galsaza.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.PrimeMusicNotifier;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.mrm.GroupDeviceHelper;
import com.zentalia.uart.client.PlayerClient;
import com.zentalia.tuneIn.utils.TuneInUpdateCenter;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.tuneIn.TuneInTokenStore;
import com.galsaza.action.tuneIn.bean.DeviceTokenInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.PlayQueueMessage;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageCenter;
import com.galsaza.model.qobuz.observable.QobuzLoginStatus;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.model.tidal.obervable.MessageBus;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.model.tidal.obervable.TidalLoginStatus;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.upnp.avtransport.AVTransportActions;
import com.galsaza.service.upnp.events.EventParser;
import com.galsaza.service.upnp.playqueue.PlayQueueActions;
import com.galsaza.service.upnp.playqueue.PresetActions;
import com.galsaza.service.upnp.renderingcontrol.DeviceSettingActions;
import com.galsaza.service.upnp.renderingcontrol.RenderingControlActions;
import com.galsaza.utils.AlbumSourceCache;
import com.galsaza.utils.IotResponses;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.rxjava.RxBus;
import com.galsaza.utils.rxjava.RxBusEvent;
import com.galsaza.utils.rxjava.RxBusEventType;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesdevconfig.alexa_alarm.model.AlexaAlarmItem;
import com.galsaza.view.pagesdevconfig.bt_transmitter.data.BTEventMessage;
import com.galsaza.view.pagesmsccontent.mymusic.usb.USBDiskContentItem;
import com.galsaza.view.pagesmsccontent.mymusic.usb.USBDiskContentManager;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzMainContent;
import config.AppConfig;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.ServiceId;
import org.jupnp.model.types.UDAServiceId;
import org.teleal.cling.protocol.UdnCache;
import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseCurrentQueue;
import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseDoubanQueue;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

/**
 * Wraps the UPnP service calls and event subscriptions of a single device.
 *
 * Constructed from a DeviceItem. Holds a mediaRender Device reference for
 * looking up UPnP services. A heartbeat TimerTask requests GetInfoEx every
 * 5 seconds to keep the device's state up to date.
 */
public class DlnaServiceProvider {

    /** Represents the UPnP MediaRender device owning this provider's services. */
    Device mediaRender;
    /**
     * Optional client that release cancels. The provider never creates one itself, so it is
     * present only after setCancelHandler.
     */
    private PlayerClient cancelHandler;
    /**
     * Set by release and never cleared. Both timer tasks test it first, so a tick already queued
     * on a timer thread does nothing once the provider is released.
     */
    private boolean stopped;
    /**
     * One-second progress timer, created lazily by startPolling. pauseTickTimer and release cancel
     * it and null the field, so a later startPolling builds a new Timer and a new task.
     */
    public Timer progressTimer;
    public AlbumSourceCache helper;
    /**
     * Five-second heartbeat timer. Unlike the progress timer, it is always given the same
     * heartbeatTask object, and a java.util.Timer accepts a given TimerTask only once.
     */
    public Timer heartbeatTimer;

    private int lastState;
    /**
     * Construction time in milliseconds. refreshPlaybackInfo applies the device's InternetAccess
     * value only after more than 9000 ms have passed since this moment.
     */
    private long createdTime;
    private final long pendingTimeoutMillis;
    /**
     * True until the first GetInfoEx reply is parsed on a device with upnp_version 1000 or higher.
     * Only that reply also applies CurrentChannel; later channel changes come from
     * RenderingControl Channel events.
     */
    private boolean firstEvent;

    /**
     * Heartbeat: polls the device's playback info every 5 seconds while the app is
     * in the foreground and the device is a master, or a masked slave without network.
     */
    TimerTask heartbeatTask = new TimerTask() {
        @Override
        public void run() {
            if (stopped) return;
            if (deviceItem == null) return;

            // A round polls only while WAApplication.pendingCount is 0, 1 or 2. Any other value,
            // such as 3, skips this round and leaves the timer running, so polling picks up again
            // once the count drops back.
            if (WAApplication.pendingCount != 2
                    && WAApplication.pendingCount != 1
                    && WAApplication.pendingCount != 0)
                return;
            // Rounds in the background are skipped rather than stopped. The next five-second tick
            // after the app returns to the foreground polls again without any restart.
            if (!WAApplication.instance.isAppForeground()) return;

            String uuid = deviceItem.uuid;
            // A uuid that UdnCache.contains rejects is not polled, even when the device is registered below.
            if (!UdnCache.getInstance().contains(uuid))
                return;

            // The uuid must still be known to one of the two registries: masters in
            // UpnpDeviceManager or slaves in SlaveDeviceManager. A device dropped from both stops
            // being polled, though its timer keeps firing.
            if (UpnpDeviceManager.getInstance().findDeviceByUuid(uuid) == null
                    && SlaveDeviceManager.getInstance().getDeviceByUuid(uuid) == null)
                return;

            // With groupBySlaveFlag, every registered device is polled regardless of role. This is
            // needed because refreshPlaybackInfo itself moves the device between master and slave
            // according to the SlaveFlag in each reply.
            if (AppConfig.groupBySlaveFlag) {
                refreshPlaybackInfo(null);
            } else {
                // Without that flag, pendSlave decides. Masters always poll. Slaves poll only when
                // the phone has no network and pendMask is "mask". Every other combination skips
                // the round. pendSlave and pendMask must not be null, since equals is called on
                // them.
                if (deviceItem.pendSlave.equals("master")) {
                    refreshPlaybackInfo(null);
                } else if (deviceItem.pendSlave.equals("slave")
                        && !WAApplication.instance.networkAvailable
                        && deviceItem.pendMask.equals("mask")) {
                    refreshPlaybackInfo(null);
                }
            }
        }
    };
    long lastVolumeTime = 0;
    private DeviceItem deviceItem;
    final String playQueueServiceId = "urn:wiimu-com:serviceId:PlayQueue";

    /**
     * Only stores the item and resets state. It starts no timers and no subscriptions, so the
     * owner must call startPolling and subscribeAll. createdTime opens the 9-second window in
     * which InternetAccess replies are ignored.
     */
    public DlnaServiceProvider(DeviceItem deviceItem) {
        this.cancelHandler = null;
        this.stopped = false;
        this.helper = new AlbumSourceCache();
        this.lastState = -1;
        this.createdTime = 0;
        this.pendingTimeoutMillis = 9000;
        this.firstEvent = true;
        this.deviceItem = deviceItem;
        this.createdTime = System.currentTimeMillis();
    }

    /**
     * Replacing an existing handler drops the old reference without cancelling it; only the
     * handler held at release time is cancelled.
     */
    public void setCancelHandler(PlayerClient cancelHandler) {
        this.cancelHandler = cancelHandler;
    }

    public PlayerClient getCancelHandler() {
        return cancelHandler;
    }
    /** Call this when switching to a different device. Cancels heartbeat and progress timers. */
    public void release() {
        // stopped is set before the timers are cancelled. A task that is running on a timer thread
        // at this moment therefore returns at its next check instead of writing device state.
        stopped = true;
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // The handler is cancelled but stays in the field, so getCancelHandler still returns it
        // after release.
        if (cancelHandler != null)
            cancelHandler.cancel();
    }

    /** Stops the one-second progress interpolation. */
    public void pauseTickTimer() {
        // Because the field is nulled, startPolling can create a fresh progress timer later. The
        // tick value already stored in devInfoExt is left as it was.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /** Stops the five-second status heartbeat for good (its task can be scheduled only once). */
    public void pauseStatusTimer() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
    }

    /**
     * Gives the speaker its cloud settings (device id, REST endpoint, certificate, private key and
     * client configuration) as one JSON property set. The client configuration comes escaped for
     * a JSON string already, so it is unescaped before the property set escapes it.
     */
    public void updateSetting(String deviceId, String endpoint, String certificatePem, String privateKey,
                              String clientConfig, ServiceCallback callback) {
        try {
            org.json.JSONObject settings = new org.json.JSONObject();
            settings.put("deviceId", deviceId);
            settings.put("clientRestEndpoint", endpoint);
            settings.put("certificatePem", certificatePem);
            settings.put("privateKey", privateKey);
            // Turns escaped quotes back into plain quotes before JSONObject escapes the value once
            // more. For example, {\"a\":1} is sent as {"a":1} inside the clientConfig string
            // instead of being escaped twice.
            settings.put("clientConfig", clientConfig.replace("\\\"", "\""));
            // The whole object goes as one JSON string through setDeviceProperty, which resolves
            // the device by uuid at the moment of the call.
            setDeviceProperty(settings.toString(), callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /* Starts both the heartbeat timer and the one-second progress interpolation timer. */
    public void startPolling() {
        // startPolling must be called at most once per provider. The heartbeatTask field is the
        // same object every time, and a second scheduleAtFixedRate with it throws
        // IllegalStateException before the progress timer is set up.
        if (heartbeatTimer == null)
            heartbeatTimer = new Timer();
        // The first poll runs at once (delay 0), then every 5000 ms at a fixed rate. Rounds
        // delayed by a busy timer thread are therefore run back to back to catch up.
        heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, 5000);

        if (progressTimer == null)
            progressTimer = new Timer();
        // Unlike the heartbeat, this builds a new anonymous task on each call, so the progress
        // timer can be restarted after pauseTickTimer.
        progressTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean hasPending = false;
                // progressInAllStates lets pendingCount 0, 1 or 2 advance the position. Without
                // it, only a count of exactly 1 does.
                if (AppConfig.progressInAllStates) {
                    if (WAApplication.pendingCount == 2
                            || WAApplication.pendingCount == 1
                            || WAApplication.pendingCount == 0)
                        hasPending = true;
                } else {
                    if (WAApplication.pendingCount == 1)
                        hasPending = true;
                }
                if (stopped || !hasPending)
                    return;
                // Only the provider whose uuid matches lastDeviceUuid advances its position. Other
                // providers keep the tick from their last reply or event.
                if (!deviceItem.uuid.equals(WAApplication.instance.lastDeviceUuid))
                    return;
                if (!WAApplication.instance.isAppForeground())
                    return;

                DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
                DeviceItem currentDevice = WAApplication.instance.currentDevice;
                // currentDevice is the selected device, possibly a different DeviceItem object
                // from this provider's. Its delayed-progress timer gates the step: while it is
                // refreshing, the stored position is left alone and the rest of this tick is
                // skipped.
                if (currentDevice == null || currentDevice.devInfoExt == null || currentDevice.devInfoExt.mProgressDelayedTimer == null)
                    return;
                if (currentDevice.devInfoExt.mProgressDelayedTimer.isRefreshing())
                    return;

                // The position stops at the track end. Tick 179 with total 180 still moves to 180;
                // at 180 it stays. A TuneIn item keeps advancing whatever the total is.
                if (!(devInfoExt.getDlnaTickTime() < devInfoExt.getDlnaTotalTime() || devInfoExt.isTuneInPlay()))
                    return;
                // Only the literal "PLAYING" advances. Other states, such as a paused or stopped
                // transport, freeze the shown position until a reply or event changes it.
                if (!devInfoExt.getDlnaPlayStatus().equals("PLAYING"))
                    return;

                long tickTime = devInfoExt.getDlnaTickTime();
                // For TuneIn, when the current device's device_delayedTimer is not valid, the next
                // value is the current device's tick plus one, set through
                // setDlnaTickTimeByAutoNew. Otherwise this device's own tick is used, so 41
                // becomes 42.
                if (currentDevice != null && devInfoExt.isTuneInPlay()) {
                    if (!currentDevice.devInfoExt.device_delayedTimer.isValidate())
                        devInfoExt.setDlnaTickTimeByAutoNew(currentDevice.devInfoExt.getDlnaTickTime() + 1L);
                    else
                        devInfoExt.setDlnaTickTimeByAuto(tickTime + 1L);
                } else {
                    // The public isRefreshing field is checked once more just before the ordinary
                    // one-second step, which then takes tick 41 to 42.
                    if (currentDevice.devInfoExt.mProgressDelayedTimer.isRefreshing)
                        return;
                    devInfoExt.setDlnaTickTimeByAuto(tickTime + 1L);
                }
            }
        }, 0, 1000);
    }

    /**
     * Runs an action on the control point of the application's UpnpService. When the service is
     * not up yet or the callback is null, nothing is sent and no callback fires, so a listener
     * waiting on such an action gets no answer.
     */
    private void execute(final ActionCallback callback) {
        if (WAApplication.instance.upnpService == null)
            return;
        if (callback == null)
            return;
        WAApplication.instance.upnpService.getControlPoint().execute(callback);
    }

    /**
     * Looks the device up on every call instead of caching it, so actions use whatever Device
     * object DeviceModelStore holds for the uuid right now. The result, possibly null, is also
     * left in mediaRender, which the browse and subscribe methods read right after calling this.
     */
    private Device findDevice() {
        this.mediaRender = DeviceModelStore.getInstance().getDevice(this.deviceItem.uuid);
        return this.mediaRender;
    }

    // ========================================================================
    // AVTransport Actions
    // ========================================================================

    /** UPnP Play action. Asks the device's AVTransport service to start playback. */
    public void play() {
        try {
            // startTime is taken before both log entries, so the end entries report the round-trip
            // time of the Play action in milliseconds.
            final long startTime = System.currentTimeMillis();
            if (AppConfig.dlnaTimingLog) {
                LogHelper.AppLogger.info("MUZO-UI", this.deviceItem.Name + " makeDlnaPlay start ++ " + (System.currentTimeMillis() - startTime));
            }
            // The reply is used only for timing logs. The new transport state reaches devInfoExt
            // later, through the AVTransport subscription or the heartbeat's GetInfoEx.
            AVTransportActions.play(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", DlnaServiceProvider.this.deviceItem.Name + " makeDlnaPlay end success-- " + (System.currentTimeMillis() - startTime));
                    }
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaPlay:onFailure: " + error);
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", DlnaServiceProvider.this.deviceItem.Name + " makeDlnaPlay end failed-- " + (System.currentTimeMillis() - startTime));
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /** UPnP Stop action. */
    public void stop() {
        try {
            if (AppConfig.dlnaTimingLog) {
                LogHelper.AppLogger.info("MUZO-UI", "makeDlnaStop start ++");
            }
            // Like play, any exception thrown while the action is dispatched is ignored by the
            // empty catch, so the caller cannot tell that no request went out.
            AVTransportActions.stop(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", "makeDlnaStop end success--");
                    }
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaStop:onFailure: " + error);
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", "makeDlnaStop end failed--");
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /** UPnP Pause action. */
    public void pause() {
        try {
            final long startTime = System.currentTimeMillis();
            if (AppConfig.dlnaTimingLog) {
                LogHelper.AppLogger.info("MUZO-UI", this.deviceItem.Name + " makeDlnaPause start ++");
            }
            // Pause gives the caller no result. The paused state appears only once an event or
            // GetInfoEx reply sets the play status, which also halts the one-second progress step.
            AVTransportActions.pause(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", DlnaServiceProvider.this.deviceItem.Name + " makeDlnaPause end success-- " + (System.currentTimeMillis() - startTime));
                    }
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaPause:onFailure: " + error);
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", DlnaServiceProvider.this.deviceItem.Name + " makeDlnaPause end fail-- " + (System.currentTimeMillis() - startTime));
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Called by the heartbeat and on AVTransport events.
     * Parses transport state, track URI, metadata, volume, channel, battery, etc.
     */
    public void refreshPlaybackInfo(final ServiceCallback userCallback) {
        try {
            // Every GetInfoEx reply is parsed into this device's state here, whether the call came
            // from the heartbeat, from an AVTransport duration event or from an outside caller.
            // The caller's callback is optional.
            AVTransportActions.getInfoEx(this.findDevice(), new ServiceCallback() {
                @Override
                public void onSuccess(Map map) {
                    // The caller sees the raw map first, before any parsing, so it gets the reply
                    // even if a later parse step throws.
                    if (userCallback != null) {
                        userCallback.onSuccess(map);
                    }
                    // A null item means there is nowhere to store the reply. The caller has
                    // already been served, so parsing simply stops.
                    if (deviceItem == null) return;

                    if (WAApplication.isDebugMode) {
                        WAApplication.sharedStrings.put(deviceItem.uuid, deviceItem.uuid);
                    }

                    try {
                        String transportState;
                        String trackDuration;
                        String trackMetaData;
                        String trackURI;
                        String relTime;
                        String loopMode;
                        String currentVolume;
                        String timeStamp;

                        // Missing keys become empty strings, except TimeStamp, InternetAccess, the
                        // battery fields and VerUpdateFlag, which get numeric defaults. An empty
                        // string later passed to Integer.parseInt throws and ends parsing at the
                        // catch below; fields already written are kept.
                        transportState = map.containsKey("CurrentTransportState")
                                ? map.get("CurrentTransportState").toString() : "";

                        trackDuration = map.containsKey("TrackDuration")
                                ? map.get("TrackDuration").toString() : "";

                        trackMetaData = map.containsKey("TrackMetaData")
                                ? map.get("TrackMetaData").toString() : "";
                        trackURI = map.containsKey("TrackURI")
                                ? map.get("TrackURI").toString() : "";
                        relTime = map.containsKey("RelTime")
                                ? map.get("RelTime").toString() : "";
                        loopMode = map.containsKey("LoopMode")
                                ? map.get("LoopMode").toString() : "";
                        currentVolume = map.containsKey("CurrentVolume")
                                ? map.get("CurrentVolume").toString() : "";
                        timeStamp = map.containsKey("TimeStamp")
                                ? map.get("TimeStamp").toString() : "0";

                        // When UdnCache.getInstance().getLocalAddress(uuid) gives an empty value and the device reports SubNum
                        // below 2, all three subscriptions are started again. They go through the
                        // provider registered in ServiceManager for this uuid, which is created
                        // and registered first if absent, so it may be a different instance from
                        // this one. The stored TimeStamp is then reset to "0". A non-numeric
                        // SubNum throws and skips the rest of the parse.
                        if (
                                TextUtils.isEmpty(UdnCache.getInstance().getLocalAddress(deviceItem.uuid))
                                        && map.containsKey("SubNum")
                                        && Integer.parseInt(map.get("SubNum").toString()) < 2) {

                            DlnaServiceProvider provider = ServiceManager.getInstance().getProvider(deviceItem.uuid);
                            if (provider == null) {
                                provider = new DlnaServiceProvider(deviceItem);
                                ServiceManager.getInstance().addProvider(deviceItem.uuid,
                                        provider);
                            }
                            provider.subscribeAll();
                            deviceItem.devInfoExt.setTimeStamp("0");
                        }

                        String channelS;
                        channelS = map.containsKey("CurrentChannel") ?
                                map.get("CurrentChannel").toString() : "";

                        // SlaveList is kept as the raw string. Whether it is stored depends on the
                        // multiroom checks further down.
                        String slaveListS = map.containsKey("SlaveList")
                                ? map.get("SlaveList").toString() : "";
                        String slaveFlagS = map.containsKey("SlaveFlag")
                                ? map.get("SlaveFlag").toString() : "";
                        String playTypeS = map.containsKey("PlayType")
                                ? map.get("PlayType").toString() : "";

                        // keep the device's group state in line with SlaveFlag
                        if (AppConfig.groupBySlaveFlag) {
                            // SlaveFlag "1" on a device still marked group 0 turns it into a
                            // slave. Its properties are fetched, pendSlave becomes "slave", Router
                            // takes master_uuid and group becomes 1, and the item is moved from
                            // UpnpDeviceManager to SlaveDeviceManager.
                            if (slaveFlagS.equals("1")) {
                                if (deviceItem.devStatus.group == 0) {
                                    // The move happens in the property callback, after this reply
                                    // has been handled. If the request fails, group stays 0 and
                                    // the next reply with SlaveFlag "1" tries again.
                                    DeviceActions.getDeviceProperty(deviceItem, new DeviceActions.PropertyCallback() {
                                        @Override
                                        public void onSuccess(String rawJson, DeviceProperty prop) {
                                            deviceItem.devStatus = prop;
                                            deviceItem.pendSlave = "slave";
                                            deviceItem.Router = prop.master_uuid;
                                            deviceItem.devStatus.group =1;
                                            // The object from cloneVal is registered in
                                            // SlaveDeviceManager while the original is removed
                                            // from UpnpDeviceManager. This provider keeps writing
                                            // to the original item.
                                            DeviceItem variantItem = deviceItem.cloneVal();
                                            SlaveDeviceManager.getInstance().addDevice(
                                                    variantItem.uuid, variantItem);
                                            UpnpDeviceManager.getInstance().removeDevice(deviceItem.uuid);
                                        }

                                        @Override
                                        public void onFailure(Throwable e) {
                                        }
                                    });
                                }
                            } else if (slaveFlagS.equals("0")) {
                                // SlaveFlag "0" on a device marked group 1 turns it back into a
                                // master, synchronously. A cloneVal copy is reset (pendSlave
                                // "master", group 0, empty master_uuid and Router), replaces
                                // deviceItem in this provider and is added to UpnpDeviceManager.
                                // All later parsing and events then write to that registered
                                // object.
                                if (deviceItem.devStatus.group == 1) {
                                    DeviceItem variantItem = deviceItem.cloneVal();
                                    SlaveDeviceManager.getInstance().removeDevice(deviceItem.uuid);
                                    variantItem.pendSlave = "master";
                                    variantItem.devStatus.group = 0;
                                    variantItem.devStatus.master_uuid = "";
                                    variantItem.Router = "";
                                    deviceItem = variantItem;
                                    UpnpDeviceManager.getInstance().addDeviceByUuid(variantItem.uuid, variantItem);
                                }
                            }
                        }

                        String trackSourceS = map.containsKey("TrackSource")
                                ? map.get("TrackSource").toString() : "";
                        String playMediumS = map.containsKey("PlayMedium")
                                ? map.get("PlayMedium").toString() : "";
                        String internetAccessS = map.containsKey("InternetAccess")
                                ? map.get("InternetAccess").toString() : "1";// Default network is connected

                        String batteryFlagS = map.containsKey("BatteryFlag")
                                ? map.get("BatteryFlag").toString() : "0";
                        String batteryMainsS = map.containsKey("BatteryMains")
                                ? map.get("BatteryMains").toString() : "0";
                        String batteryPercentS = map.containsKey("BatteryPercent")
                                ? map.get("BatteryPercent").toString() : "0";

                        String verUpdateFlag = map.containsKey("VerUpdateFlag")
                                ? map.get("VerUpdateFlag").toString() : "0";

                        // Only "1" counts as an update. Any other value, including the default
                        // "0", clears the flag.
                        if (verUpdateFlag.equals("1")) {
                            deviceItem.devInfoExt.setVerUpdateFlag(1);
                        } else {
                            deviceItem.devInfoExt.setVerUpdateFlag(0);
                        }

                        if (deviceItem != null) {

                            deviceItem.devStatus.VersionUpdate = verUpdateFlag;

                            if (verUpdateFlag.equals("1")) {
                                // Properties are fetched again when no usable new version is
                                // known: NewVer is empty, or starts with "0", such as "0.0.0". The
                                // reply replaces devStatus as a whole in its callback.
                                boolean needsProperty = StringUtils.isEmpty(deviceItem.devStatus.NewVer)
                                        || deviceItem.devStatus.NewVer.startsWith("0");
                                if (needsProperty) {
                                    DeviceActions.getDeviceProperty(deviceItem, new DeviceActions.PropertyCallback() {
                                        @Override
                                        public void onSuccess(String rawJson, DeviceProperty prop) {
                                            if (deviceItem != null && deviceItem.devStatus != null) {
                                                deviceItem.devStatus = prop;
                                            }
                                        }

                                        @Override
                                        public void onFailure(Throwable e) {
                                        }
                                    });
                                }
                            }

                            DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
                            // A non-numeric InternetAccess throws here, so none of the playback
                            // fields below are updated from this reply.
                            int internet = Integer.parseInt(internetAccessS);
                            long now = System.currentTimeMillis();
                            // Example: a provider created at time T ignores a reply at T+5000 and
                            // applies one at T+9500. This keeps early replies from overwriting the
                            // internet state during the first seconds.
                            if (now - createdTime > 9000L) {
                                deviceItem.devStatus.setInternet(internet);
                            }

                            // playType is written before the version branch, so it updates even if
                            // a later parse step throws.
                            devInfoExt.playType = playTypeS;

                            // upnp_version must be numeric. Below 1000, volume is applied without
                            // a timestamp and channel on every reply. From 1000 up, volume carries
                            // the reply's TimeStamp and channel is applied only from the first
                            // reply.
                            int upnpVersion = Integer.parseInt(deviceItem.devStatus.upnp_version);
                            if (upnpVersion < 1000) {
                                devInfoExt.setDlnaTrackSource(trackSourceS);
                                devInfoExt.setDlnaPlayMedium(playMediumS);
                                devInfoExt.setDlnaTrackURI(trackURI);
                                devInfoExt.setDlnaPlayStatus(transportState);
                                // On legacy devices a missing CurrentVolume throws here. Source,
                                // medium, URI and play status are already stored, but loop mode,
                                // times and metadata are not.
                                devInfoExt.setDlnaCurrentVolume(Integer.parseInt(currentVolume));
                                LogHelper.AppLogger.info("MUZO-UI","GetInfoEx upnp_version<1000");
                                devInfoExt.setDlnaPlayMode(Integer.parseInt(loopMode));
                                // For any TrackSource containing "Prime", the position is taken
                                // only while PLAYING, so a paused or stopped reply keeps the last
                                // tick. RelTime "00:01:05" becomes 65 seconds through
                                // ModelUtil.fromTimeString.
                                if (trackSourceS.contains("Prime")) {
                                    if (transportState.equals("PLAYING")) {
                                        devInfoExt.setDlnaTickTime(org.jupnp.model.ModelUtil.fromTimeString(relTime));
                                    }
                                } else {
                                    devInfoExt.setDlnaTickTime(org.jupnp.model.ModelUtil.fromTimeString(relTime));
                                }

                                // TrackDuration is parsed the same way: "00:03:20" gives 200.
                                devInfoExt.setDlnaTotalTime(org.jupnp.model.ModelUtil.fromTimeString(trackDuration));
                                boolean isSupport = false;
                                //is multiroom
                                if (AppConfig.multiRoomEnabled) {
                                    isSupport = GroupDeviceHelper.instance.isMultiRoomCapable(deviceItem);
                                } else {
                                    isSupport = AppConfig.groupBySlaveFlag;
                                }
                                // The polled slave list is stored only when grouping is not
                                // handled elsewhere: when the device is not multiroom-capable
                                // under multiRoomEnabled, or when groupBySlaveFlag is off.
                                if (!isSupport) {
                                    devInfoExt.setDlnaSlaveList(slaveListS);
                                }
                                devInfoExt.setDlnaTrackMetaData(trackMetaData);
                                devInfoExt.setDlnaChannel(Integer.parseInt(channelS));
                                // setBatteryPercent receives BatteryFlag together with the
                                // percent. Both fall back to "0" when absent, and so does
                                // BatteryMains below.
                                devInfoExt.setBatteryPercent(Integer.parseInt(batteryFlagS), Integer.parseInt(batteryPercentS));
                                devInfoExt.setBatteryMains(Integer.parseInt(batteryMainsS));
                            } else if (upnpVersion >= 1000) {
                                // Devices with version 1000 or higher store the same kinds of
                                // fields in a different order. Loop mode is parsed second, so a
                                // missing LoopMode stops the parse before source, medium and play
                                // status are stored.
                                devInfoExt.setDlnaTrackURI(trackURI);
                                devInfoExt.setDlnaPlayMode(Integer.parseInt(loopMode));
                                devInfoExt.setDlnaTrackSource(trackSourceS);
                                devInfoExt.setDlnaPlayMedium(playMediumS);
                                devInfoExt.setDlnaTrackURI(trackURI);
                                devInfoExt.setDlnaPlayStatus(transportState);

                                boolean isSupport = false;
                                //is multiroom
                                if (AppConfig.multiRoomEnabled) {
                                    isSupport = GroupDeviceHelper.instance.isMultiRoomCapable(deviceItem);
                                } else {
                                    isSupport = AppConfig.groupBySlaveFlag;
                                }
                                if (!isSupport) {
                                    devInfoExt.setDlnaSlaveList(slaveListS);
                                }
                                devInfoExt.setBatteryPercent(Integer.parseInt(batteryFlagS), Integer.parseInt(batteryPercentS));
                                devInfoExt.setBatteryMains(Integer.parseInt(batteryMainsS));


                                // Same Prime rule as the legacy branch: the tick moves only while
                                // PLAYING.
                                if (trackSourceS.contains("Prime")) {
                                    if (transportState.equals("PLAYING")) {
                                        devInfoExt.setDlnaTickTime(org.jupnp.model.ModelUtil.fromTimeString(relTime));
                                    }
                                } else {
                                    devInfoExt.setDlnaTickTime(org.jupnp.model.ModelUtil.fromTimeString(relTime));
                                }

                                devInfoExt.setDlnaTotalTime(org.jupnp.model.ModelUtil.fromTimeString(trackDuration));
                                devInfoExt.setDlnaTrackMetaData(trackMetaData);
                                // Volume goes through the timestamp overload with the reply's
                                // TimeStamp, or "0" when the key is absent. How that timestamp is
                                // compared with earlier ones is up to DeviceInfoExt.
                                devInfoExt.setDlnaCurrentVolume(Integer.parseInt(currentVolume), timeStamp);
                                // Only the first reply after construction applies CurrentChannel.
                                // Later channel changes arrive through RenderingControl Channel
                                // events.
                                if (firstEvent) {
                                    firstEvent = false;
                                    devInfoExt.setDlnaPlayMode(Integer.parseInt(loopMode));
                                    devInfoExt.setDlnaChannel(Integer.parseInt(channelS));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any parse failure, such as a non-numeric field, is only printed. Fields
                        // written before it stay, and userCallback has already received the map,
                        // so it never hears of the failure.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // Action failures are passed on to the caller; the device state is not
                    // touched.
                    if (userCallback != null) {
                        userCallback.onFailure(error);
                    }
                }
            });
        } catch (Exception e) {
            // A synchronous exception while the request is dispatched also reaches the caller's
            // onFailure.
            if (userCallback != null) {
                userCallback.onFailure(e);
            }
        }

    }

    /** Requests GetInfoEx and parses the track metadata into the device's album info. */
    public void refreshPrimeInfo() {
        // Uses only the track metadata of a GetInfoEx reply. It is parsed into an AlbumInfo,
        // merged into devInfoExt.albumInfo, and the item is added to UpnpDeviceManager again. The
        // PlayQueue subscription calls this when Prime Music reports a logout.
        try {
            AVTransportActions.getInfoEx(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    try {
                        // Missing metadata is parsed as an empty string. Any exception from
                        // MetadataBuilder or the merge is only printed, and the registry is then
                        // left untouched.
                        String metaData = map.containsKey("TrackMetaData") ? map.get("TrackMetaData").toString() : "";
                        AlbumInfo albumInfo = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.parseMetadata(metaData);
                        DeviceItem item = DlnaServiceProvider.this.deviceItem;
                        item.devInfoExt.albumInfo.parse(albumInfo);

                        UpnpDeviceManager.getInstance().addDevice(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:primeGetInfoEx:onFailure: " + error);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Passes the named queue's item info straight to the caller, with no parsing or state change.
     * Dispatch exceptions also go to onFailure.
     */
    public void getQueueItemInfo(String queueName, final ServiceCallback callback) {
        try {
            PlayQueueActions.getQueueItemInfo(this.findDevice(), queueName, new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }
    }

    /** Parses track source, meta data from device. */
    public void refreshTrackInfo() {
        try {
            // GetMediaInfo updates only the keys present in the reply, so a reply without
            // TrackSource keeps the previous source. CurrentURI is stored as the track URI and
            // CurrentURIMetaData as the track metadata. Failures are ignored.
            AVTransportActions.getMediaInfo(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (deviceItem == null) return;
                    DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
                    if (map.containsKey("TrackSource")) {
                        devInfoExt.setDlnaTrackSource(map.get("TrackSource").toString());
                    }

                    String value;
                    if (map.containsKey("CurrentURI")) {
                        String uri = map.get("CurrentURI").toString();
                        devInfoExt.setDlnaTrackURI(uri);
                        value = "CurrentTrackURI:";
                        LogHelper.AppLogger.debug("MUZO-UI", value + uri);
                    }

                    if (map.containsKey("PlayMedium")) {
                        devInfoExt.setDlnaPlayMedium(map.get("PlayMedium").toString());
                    }

                    if (map.containsKey("CurrentURIMetaData")) {
                        value = map.get("CurrentURIMetaData").toString();
                        devInfoExt.setDlnaTrackMetaData(value);
                    }

                }

                public void onFailure(Throwable error) {
                }
            });
        } catch (Exception e) {
        }

    }

    /** UPnP Previous action. */
    public void previous() {
        try {
            if (AppConfig.dlnaTimingLog)
                LogHelper.AppLogger.info("MUZO-UI", "makeDlnaPrevious start++");
            AVTransportActions.previous(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", "makeDlnaPrevious end success--");
                    }

                    // After a successful skip the shown position restarts at 0. The exception is
                    // Alexa or Pandora playback with keepAlexaPandoraTick on, where the tick is
                    // left for the device to report.
                    if (deviceItem != null) {
                        if (!deviceItem.devInfoExt.isAlexaOrPandora() || !AppConfig.keepAlexaPandoraTick) {
                            deviceItem.devInfoExt.setDlnaTickTime(0);
                        }
                    }
                    DlnaServiceProvider.this.clearSubscriptionState();
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaPrevious:onFailure: " + error);
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", "makeDlnaPrevious end fail--");
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /** UPnP Next action. */
    public void next() {
        try {
            if (AppConfig.dlnaTimingLog)
                LogHelper.AppLogger.info("MUZO-UI", "makeDlnaNext start++");
            AVTransportActions.next(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", "makeDlnaNext end success--");
                    }
                    // Same reset as previous: the tick is kept only for an Alexa or Pandora item
                    // while keepAlexaPandoraTick is on, and zeroed in every other case.
                    if (deviceItem != null) {
                        if (!deviceItem.devInfoExt.isAlexaOrPandora() || !AppConfig.keepAlexaPandoraTick) {
                            deviceItem.devInfoExt.setDlnaTickTime(0);
                        }
                    }
                    DlnaServiceProvider.this.clearSubscriptionState();
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaNext:onFailure: " + error);
                    if (AppConfig.dlnaTimingLog) {
                        LogHelper.AppLogger.info("MUZO-UI", "makeDlnaNext end fail--");
                    }

                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Success changes no local state. The new position comes from a later AVTransport event or
     * GetInfoEx reply; failures are only logged.
     */
    public void seekForward() {
        try {
            AVTransportActions.seekForward(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    DeviceItem item = DlnaServiceProvider.this.deviceItem;
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaSeekForward:onFailure: " + error);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Mirror of seekForward: success leaves devInfoExt alone and failures are only logged.
     */
    public void seekBackward() {
        try {
            AVTransportActions.seekBackward(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    DeviceItem item = DlnaServiceProvider.this.deviceItem;
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaSeekBackward:onFailure: " + error);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Reply and failure go to callback. An exception thrown while dispatching is ignored without
     * calling callback, unlike getQueueItemInfo, so callers cannot rely on always getting an
     * answer.
     */
    public void setQueuePolicy(String policy, final ServiceCallback callback) {
        try {
            PlayQueueActions.setQueuePolicy(this.findDevice(), policy, new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaSetQueuePolicy:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
        }

    }

    public void seek(int seconds) {
        try {
            // Splits seconds into hours, minutes and seconds. 3725 gives 1 hour, leaving 125; that
            // gives 2 minutes, leaving 5; the target is "01:02:05".
            int hours = seconds / 3600;
            seconds -= hours * 3600;
            int minutes = seconds / 60;
            seconds -= minutes * 60;
            // Hours are not capped at two digits, so 360000 seconds gives "100:00:00".
            String target = String.format("%02d:%02d:%02d", hours, minutes, seconds);
            AVTransportActions.seek(target, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    LogHelper.AppLogger.log("makeDlnaSeek success");
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("AVTransport", "DlnaServiceProvider:makeDlnaSeek:onFailure: " + error);
                }
            });
        } catch (Exception e) {
        }

    }

    // ========================================================================
    // RenderingControl Actions
    // ========================================================================

    /**
     * UPnP SetVolume. Calls within 150ms of the previous one are ignored.
     */
    public void setVolume(int volume) {
        try {
            if (AppConfig.dlnaTimingLog)
                LogHelper.AppLogger.info("MUZO-UI", this.deviceItem.Name + " makeDlnaSetVolume start ++  volume:" + volume);
            // Throttle: with a request sent at t=1000, calls at t=1100 (100 ms later) are dropped,
            // and one at t=1151 is sent. A dropped value is not queued or sent later.
            if (System.currentTimeMillis() - this.lastVolumeTime <= 150) {
                return;
            } else {
                // lastVolumeTime moves only when a request is actually sent, so the 150 ms window
                // is measured from the last value that went out.
                this.lastVolumeTime = System.currentTimeMillis();
                final long startTime = System.currentTimeMillis();
                final int requestedVolume = volume;
                RenderingControlActions.setVolume((long) volume, this.findDevice(), new ServiceCallback() {
                    public void onSuccess(Map map) {
                        if (AppConfig.dlnaTimingLog) {
                            LogHelper.AppLogger.info("MUZO-UI", deviceItem.Name + " makeDlnaSetVolume end success-- " + (System.currentTimeMillis() - startTime) + "  volume:" + requestedVolume);
                        }
                    }

                    public void onFailure(Throwable error) {
                        LogHelper.AppLogger.info("RenderingControl", "DlnaServiceProvider:makeDlnaSetVolume:onFailure: " + error);
                        if (AppConfig.dlnaTimingLog) {
                            LogHelper.AppLogger.info("MUZO-UI", deviceItem.Name + " makeDlnaSetVolume end fail-- " + (System.currentTimeMillis() - startTime) + "  volume:" + requestedVolume);
                        }
                    }
                });
            }
        } catch (Exception e) {
        }

    }

    public void setMute(boolean mute) {
        try {
            // Mute state is not written to devInfoExt. It comes back through RenderingControl
            // events that carry Mute together with Volume.
            RenderingControlActions.setMute(mute, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    LogHelper.AppLogger.info("RenderingControl", "DlnaServiceProvider:makeDlnaSetMute:onSuccess: Set Mute Success");
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("RenderingControl", "DlnaServiceProvider:makeDlnaSetMute:onFailure: " + error);
                }
            });
        } catch (Exception e) {
        }

    }

    public void playQueueAt(String context, int index) {
        try {
            // context names the queue and index selects the track in it. On success, total and
            // tick are set to 0, so the progress display restarts until a new duration arrives by
            // event or GetInfoEx.
            PlayQueueActions.playQueueWithIndex(context, index,
                    this.findDevice(), new ServiceCallback() {
                        @Override
                        public void onSuccess(Map map) {
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaTotalTime(0L);
                                deviceItem.devInfoExt.setDlnaTickTime(0L);
                            }
                            clearSubscriptionState();

                        }

                        @Override
                        public void onFailure(Throwable error) {
                            LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:PlayQueueWithIndex:onFailure: " + error);
                        }
                    });
        } catch (Exception ignored) {
        }

    }

    public void setLoopMode(int mode) {
        try {
            // The new mode is not written locally. It returns through the PlayQueue LoopMpde event
            // or the LoopMode field of GetInfoEx.
            PlayQueueActions.setLoopMode(mode, this.findDevice(), new ServiceCallback() {
                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:SetQueueLoopMode:onFailure: " + error);
                }

                public void onSuccess(Map map) {
                }
            });
        } catch (Exception unused) {
        }

    }

    public void replaceQueue(String metaDataXml, final ServiceCallback callback) {
        try {
            // Both outcomes and any dispatch exception are passed to the optional callback;
            // nothing local changes.
            PlayQueueActions.replaceQueue(metaDataXml, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaReplaceQueue:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    // ========================================================================
    // Interface callbacks
    // ========================================================================

    public interface ActionListener {
        /**
         * Used by getMediaDiskInfo. onSuccess receives the completed jupnp ActionInvocation rather
         * than a parsed map.
         */
        void onSuccess(ActionInvocation invocation);

        void onFailure(Throwable error);
    }

    public interface SetRecordListener {
        /**
         * Used only by setSongsRecord, which calls onSuccess with the completed AddSongsRecord
         * invocation.
         */
        void onSuccess(ActionInvocation invocation);

        void onFailure(Throwable error);
    }

    // ========================================================================
    // PlayQueue Actions
    // ========================================================================

    public interface CurrentQueueListener {
        /**
         * Used by browseCurrentQueue and browseUsbDiskQueue. Both hand over the CurrentQueueParser
         * result as received.
         */
        void onSuccess(SourceCurrentQueueItem queue);

        void onFailure(Throwable error);
    }

    public interface DoubanQueueListener {
        /**
         * Receives the DoubanQueueParser result from browseDoubanQueue.
         */
        void onSuccess(SourceItemDouban queue);

        void onFailure(Throwable error);
    }

    public interface PandoraQueueListener {
        /**
         * Receives the PandoraQueueParser result from browsePandoraQueue.
         */
        void onSuccess(SourceItemPandora queue);

        void onFailure(Throwable error);
    }

    /**
     * Checks in order that the device is known, that it has the PlayQueue service and that the
     * service offers BrowseQueue. Each missing piece fails the listener synchronously with a
     * message naming the failed step, so the listener must not be null on these paths.
     */
    public void browsePandoraQueue(final PandoraQueueListener listener) {
        // Called for its side effect: it refreshes mediaRender, which the checks below read.
        this.findDevice();
        if (this.mediaRender == null) {
            listener.onFailure(new Exception("BrowseQueue mediaRender Failed."));
        } else {
            Service service = this.mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
            if (service == null) {
                listener.onFailure(new Exception("BrowseQueue findService Failed."));
            } else {
                if (service.getAction("BrowseQueue") == null) {
                    listener.onFailure(new Exception("BrowseQueue getAction Failed."));
                } else {
                    this.execute(new org.teleal.cling.support.playqueue.callback.browsequeue.BrowsePandoraQueue(service) {
                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaBrowsePandoraQueue:onFailure: " + message);
                            if (listener != null) {
                                listener.onFailure(new Exception(message));
                            }

                        }

                        public void received(String queueName, Object result) {
                            // The reply object is parsed through its toString. Exceptions from
                            // PandoraQueueParser are not caught here.
                            SourceItemPandora data = org.teleal.cling.support.playqueue.callback.browsequeue.pandora.PandoraQueueParser.parse(result.toString());
                            if (listener != null) {
                                listener.onSuccess(data);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same three synchronous checks as browsePandoraQueue, with messages starting
     * "BrowseDoubanQueue". The reply goes through DoubanQueueParser.
     */
    public void browseDoubanQueue(final DoubanQueueListener listener) {
        this.findDevice();
        if (this.mediaRender == null) {
            listener.onFailure(new Exception("BrowseDoubanQueue mediaRender Failed."));
        } else {
            Service service = this.mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
            if (service == null) {
                listener.onFailure(new Exception("BrowseDoubanQueue findService Failed."));
            } else {
                if (service.getAction("BrowseQueue") == null) {
                    listener.onFailure(new Exception("BrowseDoubanQueue getAction Failed."));
                } else {
                    // Failures from the device arrive through the three-argument failure(...), and
                    // parsed results arrive through received(queueName, result). Both check the listener
                    // for null, unlike the synchronous paths above.
                    this.execute(new BrowseDoubanQueue(service) {
                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaBrowseDoubanQueue:onFailure: " + message);
                            if (listener != null) {
                                listener.onFailure(new Exception(message));
                            }

                        }

                        public void received(String queueName, Object result) {
                            if (listener != null) {
                                listener.onSuccess(org.teleal.cling.support.playqueue.callback.browsequeue.douban.DoubanQueueParser.parse(result.toString()));
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Requires the SetSongsRecord action on the PlayQueue service. first and second become the two
     * arguments of AddSongsRecord. The success path calls the listener without the null check the
     * failure path has.
     */
    public void setSongsRecord(String first, String second, final SetRecordListener listener) {
        this.findDevice();
        if (this.mediaRender == null) {
            listener.onFailure(new Exception("SetSongsRecord mediaRender Failed."));
        } else {
            Service service = this.mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
            if (service == null) {
                listener.onFailure(new Exception("SetSongsRecord findService Failed."));
            } else {
                if (service.getAction("SetSongsRecord") == null) {
                    listener.onFailure(new Exception("SetSongsRecord getAction Failed."));
                } else {
                    this.execute(new org.teleal.cling.support.playqueue.callback.browsequeue.douban.AddSongsRecord(service, first, second) {
                        public void success(ActionInvocation invocation) {
                            listener.onSuccess(invocation);
                        }

                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            if (listener != null) {
                                listener.onFailure(new Exception(message));
                            }

                        }
                    });
                }
            }
        }
    }

    /** Browses the total queue list via BrowseQueue. */
    public void browseTotalQueue(final TotalQueueListener listener) {
        // Browses the total queue list with BrowseTotalQueue and parses the reply with
        // TotalQueueParser into the TotalQueue given to the listener.
        this.findDevice();
        if (this.mediaRender == null) {
            listener.onFailure(new Exception("BrowseQueue mediaRender Failed."));
        } else {
            Service service = this.mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
            if (service == null) {
                listener.onFailure(new Exception("BrowseQueue findService Failed."));
            } else {
                if (service.getAction("BrowseQueue") == null) {
                    listener.onFailure(new Exception("BrowseQueue getAction Failed."));
                } else {
                    this.execute(new org.teleal.cling.support.playqueue.callback.browsequeue.BrowseTotalQueue(service) {
                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaBrowseTotalQueue:onFailure: " + message);
                            if (listener != null) {
                                listener.onFailure(new Exception(message));
                            }

                        }

                        public void received(String queueName, Object result) {
                            org.teleal.cling.support.playqueue.callback.browsequeue.total.TotalQueue data = org.teleal.cling.support.playqueue.callback.browsequeue.total.TotalQueueParser.parse(result.toString());
                            if (listener != null) {
                                listener.onSuccess(data);
                            }

                        }
                    });
                }
            }
        }
    }

    public interface TotalQueueListener {
        /**
         * Receives the parsed total queue list from browseTotalQueue.
         */
        void onSuccess(org.teleal.cling.support.playqueue.callback.browsequeue.total.TotalQueue queues);

        void onFailure(Throwable error);
    }

    /**
     * Forwards only replies that carry a Result key. A null callback, a null map or a map without
     * Result ends silently, so the caller gets neither onSuccess nor onFailure.
     */
    public void browseSpotifyList(final ServiceCallback callback) {
        try {
            PlayQueueActions.browseSpotifyList(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback == null) {
                        return;
                    } else if (map == null) {
                        return;
                    } else if (!map.containsKey("Result")) {
                        return;
                    } else {
                        callback.onSuccess(map);
                    }
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaBrowseSpotifyList:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Same checks as the other browse methods but with no failure log. The parsed current queue is
     * handed to the listener as is.
     */
    public void browseCurrentQueue(final CurrentQueueListener listener) {
        this.findDevice();
        if (this.mediaRender == null) {
            listener.onFailure(new Exception("BrowseQueue mediaRender Failed."));
        } else {
            Service service = this.mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
            if (service == null) {
                listener.onFailure(new Exception("BrowseQueue findService Failed."));
            } else {
                if (service.getAction("BrowseQueue") == null) {
                    listener.onFailure(new Exception("BrowseQueue getAction Failed."));
                } else {
                    this.execute(new BrowseCurrentQueue(service) {
                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            if (listener != null) {
                                listener.onFailure(new Exception(message));
                            }

                        }

                        public void received(String queueName, Object result) {
                            if (listener != null) {
                                listener.onSuccess(org.teleal.cling.support.playqueue.callback.browsequeue.current.CurrentQueueParser.parse(result.toString()));
                            }

                        }
                    });
                }
            }
        }
    }

    /**
     * Receives USB disk items from the shared USBDiskContentManager cache, for the root or for one
     * folder.
     */
    public interface UsbListListener {
        void onSuccess(List<USBDiskContentItem> items);

        void onFailure(Throwable error);
    }

    public void browseUsbRootQueue(final UsbListListener listener) {
        // When the shared USB cache already holds albums, the root items are returned
        // synchronously and the device is not asked.
        if (!USBDiskContentManager.getInstance().isAlbumListEmpty()) {
            List<USBDiskContentItem> items = USBDiskContentManager.getInstance().getRootItems();
            if (listener != null) {
                listener.onSuccess(items);
            }
        } else {
            // Otherwise the device's USB queue is browsed once. Its QueueContext is parsed,
            // tracksList is stored in USBDiskContentManager, and the root items are built from
            // that cache, so later calls skip the request.
            PlayQueueActions.browseUsbDiskQueue(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    // With a null listener the reply is dropped entirely and the cache stays
                    // empty.
                    if (listener != null) {
                        String queueContext = map.get("QueueContext").toString();
                        SourceCurrentQueueItem data = org.teleal.cling.support.playqueue.callback.browsequeue.current.CurrentQueueParser.parse(queueContext);
                        USBDiskContentManager.getInstance().setAlbumList(data.tracksList);
                        List<USBDiskContentItem> items = USBDiskContentManager.getInstance().getRootItems();
                        if (listener != null) {
                            listener.onSuccess(items);
                        }
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaBrowseUSBDiskRootQueue:onFailure: " + error);
                    if (listener != null) {
                        listener.onFailure(error);
                    }

                }
            });
        }

    }

    /**
     * Answers only from USBDiskContentManager, with no device request. A null or empty child list
     * is reported as a failure; with a null listener nothing is reported.
     */
    public void browseUsbContent(USBDiskContentItem item, final UsbListListener listener) {
        List<USBDiskContentItem> items = USBDiskContentManager.getInstance().getChildItems(item);
        if (listener != null) {
            if (items != null && items.size() > 0) {
                listener.onSuccess(items);
            } else {
                listener.onFailure(new Exception("content items is empty"));
            }
        }

    }

    /**
     * Browses the USB disk queue and passes the parsed QueueContext to the listener.
     */
    public void browseUsbDiskQueue(final CurrentQueueListener listener) {
        // Unlike browseUsbRootQueue, this always asks the device and neither reads nor fills the
        // USB cache.
        try {
            PlayQueueActions.browseUsbDiskQueue(this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (listener != null) {
                        String queueContext = map.get("QueueContext").toString();
                        SourceCurrentQueueItem data = org.teleal.cling.support.playqueue.callback.browsequeue.current.CurrentQueueParser.parse(queueContext);
                        listener.onSuccess(data);
                    }
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaBrowseUSBDiskQueue:onFailure: " + error);
                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            });
        } catch (Exception e) {
            if (listener != null) {
                listener.onFailure(e);
            }

        }
    }

    /**
     * Shared by all appendTracks calls on this provider, including the appends started by
     * createQueue and createQueueWithCallback, so overlapping appends count their failures
     * together.
     */
    private int retryCount;

    /** AppendTracksInQueue. Adds tracks from a metadata XML to the current play queue; retried once on failure. */
    public void appendTracks(String metaDataXml) {
        try {
            // The callback captures metaDataXml, so the retry sends exactly the same XML.
            PlayQueueActions.appendTracks(metaDataXml, this.findDevice(), new ServiceCallback() {
                @Override
                public void onSuccess(Map map) {
                    retryCount = 0;
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaAppendTracksInQueue:onSuccess: ");
                }

                @Override
                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaAppendTracksInQueue:onFailure: " + error);
                    retryCount++;
                    // A failure sends the same XML once more. The counter returns to 0 on success
                    // or once the retry has also failed, so each later append gets its own retry.
                    if (retryCount <= 1) {
                        appendTracks(metaDataXml);
                    } else {
                        retryCount = 0;
                    }
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Always asks about the queue named "CurrentQueue". The index comes back in the raw map for
     * the caller to read.
     */
    public void getQueueIndex(final ServiceCallback callback) {
        try {
            PlayQueueActions.getQueueIndex("CurrentQueue", this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaGetQueueIndex:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Sends a start and a count along with the XML. There is no retry, unlike appendTracks; both
     * outcomes and dispatch exceptions go to callback.
     */
    public void appendTracksEx(String metaDataXml, int start, int count, final ServiceCallback callback) {
        try {
            PlayQueueActions.appendTracksEx(metaDataXml, start, count, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:AppendTracksInQueueEx:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Sends the two strings to AppendTracksInQueue with a context. Replies pass straight through;
     * failures are logged under the AppendTracksInQueueEx name.
     */
    public void appendTracksWithContext(String first, String second, final ServiceCallback callback) {
        try {
            PlayQueueActions.appendTracksWithContext(this.findDevice(), first, second, new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:AppendTracksInQueueEx:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Appends by a single key; replies pass straight through to the optional callback.
     */
    public void appendTracksByKey(String key, final ServiceCallback callback) {
        try {
            PlayQueueActions.appendTracksByKey(this.findDevice(), key, new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:AppendTracksInQueueEx:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Removes tracks from start to end in "CurrentQueue" and passes the reply through unchanged.
     */
    public void removeTracks(int start, int end, final ServiceCallback callback) {
        try {
            PlayQueueActions.removeTracks("CurrentQueue", start, end, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:RemoveTracksInQueue:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Creates the queue, then on success starts playing it at index and appends tracksXml.
     * Failures of the create step are only logged, and the caller gets no result.
     */
    public void createQueue(String queueXml, final String tracksXml, final String queueName, final int index) {
        try {
            PlayQueueActions.createQueue(queueXml, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:CreateQueue:onSuccess: create Queue Success");
                    // playQueueAt and appendTracks are dispatched one after the other without
                    // waiting for each other, so their completion order is not fixed.
                    DlnaServiceProvider.this.playQueueAt(queueName, index);
                    // When tracksXml equals "Tidal 2.0", ignoring case, no append is sent. Any
                    // other value, including an empty string, is appended.
                    if (!"Tidal 2.0".equalsIgnoreCase(tracksXml)) {
                        DlnaServiceProvider.this.appendTracks(tracksXml);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:CreateQueue:onFailure: " + error);
                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Same chain as createQueue, but tracksXml is always appended. callback.onSuccess fires right
     * after both follow-up requests are dispatched, not when they finish. A dispatch exception for
     * CreateQueue itself is ignored without calling callback.
     */
    public void createQueueWithCallback(String queueXml, final String tracksXml, final String queueName, final int index, final ServiceCallback callback) {
        try {
            PlayQueueActions.createQueue(queueXml, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    DlnaServiceProvider.this.playQueueAt(queueName, index);
                    DlnaServiceProvider.this.appendTracks(tracksXml);
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:CreateQueue:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
        }

    }

    /**
     * Sends queueContext to the device as a queue backup, after logging the full context through
     * CipherUtils.logLong. There is no try/catch, so a dispatch exception reaches the caller,
     * including the preset chains that call this from inside callbacks.
     */
    public void backUpQueue(String queueContext, final ServiceCallback callback) {
        CipherUtils.logLong("makeDlnaBackUpQueue", "context = " + queueContext);
        PlayQueueActions.backUpQueue(queueContext, this.findDevice(), new ServiceCallback() {
            public void onSuccess(Map map) {
                if (callback != null) {
                    callback.onSuccess(map);
                }

            }

            public void onFailure(Throwable error) {
                LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:BackUpQueue:onFailure: " + error);
                if (callback != null) {
                    callback.onFailure(error);
                }

            }
        });
    }

    public void deleteQueue(String queueName, final ServiceCallback callback) {
        try {
            PlayQueueActions.deleteQueue(queueName, this.findDevice(), new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:DeleteQueue:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    public void setPresetQueue(final org.teleal.cling.support.playqueue.callback.model.PlayListInfo queue,
            final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> presets, final int index, final ServiceCallback callback) {
        // Only login-based sources get a queue context: iHeartRadio, newTuneIn and Deezer, plus
        // Rhapsody and AldiLife, all built by modelLoginPlaylistXml. Any other source, such as
        // Spotify, backs up an empty string.
        String empty = "";
        String queueContext;
        if (!queue.sourceName.equals("iHeartRadio") && !queue.sourceName.equals("newTuneIn") && !queue.sourceName.equals("Deezer")) {
            queueContext = empty;
            if (queue.sourceName.equals("Rhapsody") || queue.sourceName.equals("AldiLife")) {
                queueContext = PlayListXmlBuilder.modelLoginPlaylistXml(queue, null);
            }
        } else {
            queueContext = PlayListXmlBuilder.modelLoginPlaylistXml(queue, null);
        }

        Log.d("IHEART_NEW", "setBackContext=" + queueContext);
        // The backup must succeed before savePresets writes the key mapping. A failed backup
        // reports the error and leaves the mapping untouched. index is not used on this path.
        this.backUpQueue(queueContext, new ServiceCallback() {
            public void onSuccess(Map map) {
                DlnaServiceProvider.this.savePresets(presets, callback);
            }

            public void onFailure(Throwable error) {
                if (callback != null) {
                    callback.onFailure(error);
                }

            }
        });
    }

    public void presetQueueWithMusics(final org.teleal.cling.support.playqueue.callback.model.PlayListInfo queue, final List<AlbumInfo> albums,
            final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> presets, final int index, final ServiceCallback callback) {
        // A null queue or null replaced name returns without calling callback, so the caller hears
        // nothing.
        if (queue == null) {
            return;
        }

        String queueName = queue.getReplacedName();
        if (queueName == null) {
            return;
        }

        // A name with any non-space character first deletes the device queue of that name, then
        // builds and backs up the context. A blank name such as "  " skips the delete.
        int length = queueName.trim().length();
        final String queueContext;
        if (length > 0) {
            this.deleteQueue(queueName, new ServiceCallback() {
                public void onSuccess(Map map) {
                    // Builder by source on the delete path: Tidal uses the login XML;
                    // MyFavouriteQueue, MY_MUSIC, WiimuCustomList, iHeartRadio and RecentlyQueue
                    // use the custom XML; USBDiskQueue and UPnPServer use the custom detail XML;
                    // Qobuz uses the user XML; Qingtingfm and all others use the plain playlist
                    // XML.
                    String context = queue.sourceName.equals("Tidal") ? PlayListXmlBuilder.modelLoginPlaylistXml(queue, albums)
                            : (!queue.sourceName.equals("MyFavouriteQueue")
                                    && !queue.sourceName.equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.MY_MUSIC)
                                    && !queue.sourceName.equals("WiimuCustomList")
                                    && !queue.sourceName.equals("iHeartRadio")
                                    && !queue.sourceName.equals("RecentlyQueue")
                            ? (queue.sourceName.equals("Qingtingfm") ? PlayListXmlBuilder.modelPlaylistXml(queue, albums) :
                                    (!queue.sourceName.equals("USBDiskQueue") && !queue.sourceName.equals("UPnPServer")
                            ? (queue.sourceName.equals("Qobuz") ? PlayListXmlBuilder.modelUserPlaylistXml(queue, albums) :
                                    (!AppConfig.ximalayaAsQingting || !queue.sourceName.equals("Ximalaya")
                            ? PlayListXmlBuilder.modelPlaylistXml(queue, albums)
                            : PlayListXmlBuilder.modelPlaylistXml(queue, albums)))
                            : PlayListXmlBuilder.modelCustomDetailPlaylistXml(queue, albums)))
                            : PlayListXmlBuilder.modelCustomPlaylistXml(queue, albums));
                    // The chain is delete, then backup, then savePresets. Each step starts only
                    // after the previous one succeeds, and the caller hears only the final result
                    // or the first error.
                    DlnaServiceProvider.this.backUpQueue(context, new ServiceCallback() {
                        public void onSuccess(Map backUpResult) {
                            DlnaServiceProvider.this.savePresets(presets, callback);
                        }

                        public void onFailure(Throwable error) {
                            error.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(error);
                            }

                        }
                    });
                }

                // A failed delete stops the chain: no backup is sent and the presets are not
                // saved.
                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaPresetQueueWithMusics:onFailure: " + error);
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } else {
            // Same mapping as the delete path, except that Deezer also gets the login XML here
            // along with Tidal.
            queueContext = queue.sourceName.equals("Tidal") || queue.sourceName.equals("Deezer") ? PlayListXmlBuilder.modelLoginPlaylistXml(queue, albums) :
                    (!queue.sourceName.equals("MyFavouriteQueue") && !queue.sourceName.equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.MY_MUSIC)
                            && !queue.sourceName.equals("WiimuCustomList") && !queue.sourceName.equals("iHeartRadio")
                            && !queue.sourceName.equals("RecentlyQueue")
                    ? (queue.sourceName.equals("Qingtingfm") ? PlayListXmlBuilder.modelPlaylistXml(queue, albums) :
                            (!queue.sourceName.equals("USBDiskQueue") && !queue.sourceName.equals("UPnPServer")
                    ? (queue.sourceName.equals("Qobuz") ? PlayListXmlBuilder.modelUserPlaylistXml(queue, albums) :
                            (!AppConfig.ximalayaAsQingting || !queue.sourceName.equals("Ximalaya")
                    ? PlayListXmlBuilder.modelPlaylistXml(queue, albums)
                    : PlayListXmlBuilder.modelPlaylistXml(queue, albums)))
                    : PlayListXmlBuilder.modelCustomDetailPlaylistXml(queue, albums)))
                    : PlayListXmlBuilder.modelCustomPlaylistXml(queue, albums));



            this.backUpQueue(queueContext, new ServiceCallback() {
                public void onSuccess(Map map) {
                    DlnaServiceProvider.this.savePresets(presets, callback);
                }

                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(error);
                    }
                }
            });
        }

    }

    public void presetQueueWithContext(final org.teleal.cling.support.playqueue.callback.model.PlayListInfo queue, final String queueContext,
            final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> presets, final int index, final ServiceCallback callback) {
        // The context is logged before the null checks. A null queue or null name returns without
        // calling callback.
        Log.e("PresetMusics", "queueContext = " + queueContext);
        if (queue == null) {
            return;
        }

        String queueName = queue.getReplacedName();
        if (queueName == null) {
            return;
        }

        int length = queueName.trim().length();
        // Same delete-then-backup-then-save chain as presetQueueWithMusics, except that the
        // caller's queueContext is sent unchanged instead of being built from albums.
        if (length > 0) {
            this.deleteQueue(queueName, new ServiceCallback() {
                public void onSuccess(Map map) {
                    DlnaServiceProvider.this.backUpQueue(queueContext, new ServiceCallback() {
                        public void onSuccess(Map backUpResult) {
                            DlnaServiceProvider.this.savePresets(presets, callback);
                        }

                        public void onFailure(Throwable error) {
                            LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaPresetQueueWithMusics:onFailure: " + error);
                            error.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(error);
                            }

                        }
                    });
                }

                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } else {
            this.backUpQueue(queueContext, new ServiceCallback() {
                public void onSuccess(Map map) {
                    DlnaServiceProvider.this.savePresets(presets, callback);
                }

                public void onFailure(Throwable error) {
                    LogHelper.AppLogger.info("PlayQueue", "DlnaServiceProvider:makeDlnaPresetQueueWithMusics:onFailure: " + error);
                    error.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        }

    }

    /**
     * Asks the device to make the playing Spotify content preset number index. On a non-blank
     * Result, the entry is renamed and the whole list is saved. callback is used without a null
     * check on the device reply paths.
     */
    public void setSpotifyPreset(final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> presets, final int index, final ServiceCallback callback) {
        try {
            Device device = this.findDevice();
            PresetActions.setSpotifyPreset(device, index, new ServiceCallback() {
                public void onFailure(Throwable error) {
                    callback.onFailure(error);
                }

                public void onSuccess(Map map) {
                    if (map != null) {
                        if (map.containsKey("Result")) {
                            String result = map.get("Result").toString();
                            if (result != null && result.trim().length() > 0) {
                                // index is 1-based: index 3 renames presets.get(2). The name is
                                // the device's Result followed by
                                // PresetModeItem.getLocalFormatTime, and index 0 would throw.
                                presets.get(index - 1).name = result + PresetModeItem.getLocalFormatTime();
                                DlnaServiceProvider.this.savePresets(presets, callback);
                            } else {
                                // A Result that is empty or blank, a map without Result or a null
                                // map all report the same "Set Spotify Preset Failed." error.
                                callback.onFailure(new Exception("Set Spotify Preset Failed."));
                            }
                            return;
                        }

                        callback.onFailure(new Exception("Set Spotify Preset Failed."));
                    } else {
                        callback.onFailure(new Exception("Set Spotify Preset Failed."));
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Null queue or null name returns silently. A non-blank name deletes that queue first. Login
     * sources (iHeartRadio, newTuneIn, Deezer, Rhapsody, AldiLife) then go through setPresetQueue,
     * which backs up before saving; all other sources only save the presets.
     */
    public void presetQueueByType(final org.teleal.cling.support.playqueue.callback.model.PlayListInfo queue,
            final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> presets, final int index, final ServiceCallback callback) {
        if (queue == null) {
            return;
        }

        String queueName = queue.getReplacedName();
        if (queueName == null) {
            return;
        }

        int length = queueName.trim().length();
        if (length > 0) {
            this.deleteQueue(queueName, new ServiceCallback() {
                public void onSuccess(Map map) {
                    // Routing after a successful delete is the same as in the blank-name branch
                    // below, so both paths reach the same follow-up for the same source.
                    if (!queue.sourceName.equals("iHeartRadio") && !queue.sourceName.equals("newTuneIn") && !queue.sourceName.equals("Deezer")) {
                        if (queue.sourceName.equals("Rhapsody") || queue.sourceName.equals("AldiLife")) {
                            DlnaServiceProvider.this.setPresetQueue(queue, presets, index, callback);
                            return;
                        }
                    } else {
                        DlnaServiceProvider.this.setPresetQueue(queue, presets, index, callback);
                        return;
                    }

                    DlnaServiceProvider.this.savePresets(presets, callback);
                }

                public void onFailure(Throwable error) {
                    error.printStackTrace();
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } else {
            if (queue.sourceName.equals("iHeartRadio") || queue.sourceName.equals("newTuneIn") || queue.sourceName.equals("Deezer")) {
                this.setPresetQueue(queue, presets, index, callback);
                return;
            }

            if (queue.sourceName.equals("Rhapsody") || queue.sourceName.equals("AldiLife")) {
                this.setPresetQueue(queue, presets, index, callback);
                return;
            }

            this.savePresets(presets, callback);
        }

    }

    /**
     * A device that cannot be found fails at once with a clear message instead of dispatching.
     * Otherwise the mapping reply goes straight to callback.
     */
    public void getKeyMapping(final ServiceCallback callback) {
        try {
            Device device = this.findDevice();
            if (device == null) {
                if (callback != null) {
                    callback.onFailure(new Exception("getKeyMapping device is null"));
                }

            } else {
                PresetActions.getKeyMapping(device, new ServiceCallback() {
                    public void onSuccess(Map map) {
                        if (callback != null) {
                            callback.onSuccess(map);
                        }

                    }

                    public void onFailure(Throwable error) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }

                    }
                });
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    public void savePresets(List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> presets, final ServiceCallback callback) {
        try {
            // The whole list is serialised into one XML document, logged, and sent as a single
            // SetKeyMapping. An exception while building it reaches callback.onFailure.
            String presetXml = org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingXmlBuilder.build(presets);
            LogHelper.AppLogger.info("MUZO-UI", "preset.xml: " + presetXml);
            Device device = this.findDevice();
            PresetActions.setKeyMapping(presetXml, device, new ServiceCallback() {
                public void onSuccess(Map map) {
                    if (callback != null) {
                        callback.onSuccess(map);
                    }

                }

                public void onFailure(Throwable error) {
                    if (callback != null) {
                        callback.onFailure(error);
                    }

                }
            });
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * The channel is not written locally; it comes back through a RenderingControl Channel event.
     * Failures are only logged.
     */
    public void setChannel(int channel) {
        try {
            RenderingControlActions.setChannel(channel,
                    this.findDevice(), new ServiceCallback() {
                        public void onSuccess(Map map) {
                        }

                        public void onFailure(Throwable error) {
                            LogHelper.AppLogger.info("RenderingControl", "DlnaServiceProvider:makeDlnaSetChannel:onFailure: " + error);
                        }
                    });
        } catch (Exception unused) {
        }

    }

    /**
     * Static, so it works on any jupnp Device without a provider. The callback receives the reply
     * directly, and a dispatch exception reaches its onFailure.
     */
    public static void queryDevice(Device device, final ServiceCallback callback) {
        try {
            RenderingControlActions.queryDevice(device, callback);
        } catch (Exception e) {
            if (callback != null) {
                callback.onFailure(e);
            }
        }

    }

    /**
     * Always sends group mode 2 for the given device. Dispatch exceptions are not caught here.
     */
    public static void setDeviceGroupMode(Device device, ServiceCallback callback) {
        RenderingControlActions.setDeviceGroupMode(device, 2, callback);
    }

    // ========================================================================
    // UPnP Event Subscriptions
    // ========================================================================

    public void subscribeAll() {
        // The log uses ssidName, not Name, to identify the device.
        if (this.deviceItem != null) {
            LogHelper.AppLogger.info("Subscribe", "DlnaServiceProvider:makeDlnaSubscriptionAll:name=" + this.deviceItem.ssidName + ":subscribe start");
        }
        // The three subscriptions start independently. A missing device or service makes each one
        // log and return on its own, so a device without PlayQueue still gets the other two.
        this.subscribeAVTransport();
        this.subscribeRenderingControl();
        this.subscribePlayQueue();
    }

    /**
     * Consecutive AVTransport subscription failures. Reset to 0 by any received event and when the
     * retry limit is passed.
     */
    private int avSubscribeFailures;
    /**
     * Consecutive RenderingControl subscription failures, with the same reset rules as the
     * AVTransport counter.
     */
    private int renderSubscribeFailures;
    final int maxRetries = 4;

    /** Subscribes to AVTransport UPnP events (transport state, metadata). Retries up to 4 times on failure. */
    public void subscribeAVTransport() {
        // Trace: failures go 1, 2, 3, 4 with a new attempt after each. After the fifth failure the
        // counter reaches 5, is reset to 0 and nothing more is tried, so a later subscribeAll
        // starts a fresh round of attempts.
        if (avSubscribeFailures > maxRetries) {
            avSubscribeFailures = 0;
            return;
        }
        SubscriptionCallback subscription = null;
        // mediaRender is refreshed before every attempt, so a retry picks up a device that has
        // re-registered in DeviceModelStore.
        findDevice();
        if (mediaRender == null) {
            LogHelper.AppLogger.error("AVTransport","DlnaServiceProvider:SubAVTransport: mediaRender == null");
            return;
        }
        Service service = mediaRender.findService(new UDAServiceId("AVTransport"));
        if (service == null) {
            LogHelper.AppLogger.error("AVTransport","DlnaServiceProvider:SubAVTransport: service == null");
            return;
        }
        subscription = new SubscriptionCallback(service) {
            protected void failed(GENASubscription sub, UpnpResponse response, Exception exception, String defaultMsg) {
                LogHelper.AppLogger.error("AVTransport", "DlnaServiceProvider:SubAVTransport: Subscription:failed: " + exception);
                // The retry is immediate and recursive, with no delay between attempts.
                avSubscribeFailures++;
                subscribeAVTransport();
            }

            protected void eventsMissed(GENASubscription sub, int missedEvents) {
                if (sub != null) {
                    LogHelper.AppLogger.error("AVTransport", "DlnaServiceProvider:SubAVTransport: Subscription:missed:" + sub.getSubscriptionId());
                }
            }

            // synchronized on this callback object, so events of this one subscription are handled
            // one at a time. Any event, even one that parses to null, clears the failure counter.
            protected synchronized void eventReceived(GENASubscription sub) {
                avSubscribeFailures = 0;

                try {
                    Map<String, String> map = EventParser.parseAVTransport(sub);
                    if (map == null) {
                        return;
                    }
                    // Events carrying a duration or track metadata update the full set of play
                    // fields. Events with only TransportState fall to the next branch.
                    if (map.containsKey("CurrentTrackDuration") || (map.containsKey("CurrentTrackMetaData"))) {
                        String playMedium = map.get("PlaybackStorageMedium");
                        String transportState = map.get("TransportState");
                        String trackSource = map.get("TrackSource");
                        String metaData = map.get("CurrentTrackMetaData");
                        String duration = map.get("CurrentTrackDuration");
                        try {
                            if (deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaPlayStatus(transportState);

                                if (playMedium != null) {
                                    deviceItem.devInfoExt.setDlnaPlayMedium(playMedium);
                                }

                                if (trackSource != null) {
                                    deviceItem.devInfoExt.setDlnaTrackSource(org.teleal.cling.support.playqueue.callback.util.XmlTextUtils.unescape(trackSource));
                                }

                                if (metaData != null) {
                                    String unescaped = PlayListXmlBuilder.XmlEscaper.unescape(metaData);
                                    deviceItem.devInfoExt.setDlnaTrackMetaData(unescaped);
                                }

                                if (duration != null) {
                                    // "00:04:10" gives 250 seconds. The value is stored right
                                    // away, without waiting for the GetInfoEx started next.
                                    long totalTime = org.jupnp.model.ModelUtil.fromTimeString(duration);
                                    // A new duration also triggers a full GetInfoEx for uuids
                                    // accepted by UdnCache.contains. The event's own total is then stored
                                    // without waiting for that reply.
                                    if (UdnCache.getInstance().contains(deviceItem.uuid)) {
                                        refreshPlaybackInfo(null);
                                    }
                                    deviceItem.devInfoExt.setDlnaTotalTime(totalTime);
                                }

                                if (transportState != null) {
                                    deviceItem.devInfoExt.setDlnaPlayStatus(transportState);
                                }

                                // CurrentTrack is passed to MenuSlideManager as a CurrentIndex
                                // message so the play queue view can mark the playing entry.
                                if (map.containsKey("CurrentTrack")) {
                                    String currentTrack = map.get("CurrentTrack");
                                    PlayQueueMessage message = new PlayQueueMessage(deviceItem.uuid,
                                            PlayQueueMessage.PlayQueueMessageType.CurrentIndex, currentTrack);
                                    MenuSlideManager.getInstance().notifyPlayQueue(message);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (map.containsKey("TransportState")) {
                        // A state-only event with A_ARG_TYPE_SeekTarget is a seek report: its
                        // target becomes the tick. Without it, STOPPED clears the position.
                        if (!map.containsKey("A_ARG_TYPE_SeekTarget")) {
                            if (map.containsKey("CurrentTrackDuration")) {
                                String transportState = map.get("TransportState");
                                String duration = map.get("CurrentTrackDuration");
                                long totalTime = org.jupnp.model.ModelUtil.fromTimeString(duration);
                                if (deviceItem != null) {
                                    deviceItem.devInfoExt.setDlnaPlayStatus(transportState);
                                    deviceItem.devInfoExt.setDlnaTotalTime(totalTime);
                                }
                            } else {
                                String transportState = map.get("TransportState");
                                if (deviceItem != null) {
                                    deviceItem.devInfoExt.setDlnaPlayStatus(transportState);
                                    // STOPPED resets the tick to 0. A source containing "Prime"
                                    // gets total -1, every other source gets total 0, and other
                                    // states only change the play status.
                                    if (transportState.equals("STOPPED") && deviceItem.devInfoExt.getDlnaTrackSource().contains("Prime")) {
                                        deviceItem.devInfoExt.setDlnaTickTime(0L);
                                        deviceItem.devInfoExt.setDlnaTotalTime(-1L);
                                    } else if (transportState.equals("STOPPED")) {
                                        deviceItem.devInfoExt.setDlnaTickTime(0L);
                                        deviceItem.devInfoExt.setDlnaTotalTime(0L);
                                    }
                                }
                            }
                        } else {
                            String transportState = map.get("TransportState");
                            String seekTarget = map.get("A_ARG_TYPE_SeekTarget");
                            long tickTime = org.jupnp.model.ModelUtil.fromTimeString(seekTarget);
                            LogHelper.AppLogger.log("DlnaServiceProvider  vol Seek: " + seekTarget);
                            if (deviceItem != null) {
                                // A seek report arriving while this device's delayed-progress
                                // timer is refreshing is dropped entirely, play status included,
                                // so the position it is setting is not overwritten.
                                if(deviceItem.devInfoExt.mProgressDelayedTimer.isRefreshing())
                                    return;
                                deviceItem.devInfoExt.setDlnaPlayStatus(transportState);
                                deviceItem.devInfoExt.setDlnaTickTime(tickTime);
                            }
                        }
                    } else if (map.containsKey("TransportState")) {
                        map.containsKey("A_ARG_TYPE_SeekTarget");
                    }
                } catch (Exception e) {
                }
            }

            protected void established(GENASubscription sub) {
                LogHelper.AppLogger.notice("AVTransport", "DlnaServiceProvider:SubAVTransport:established: establish:" + sub.getSubscriptionId());
            }

            protected void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                LogHelper.AppLogger.notice("AVTransport", "DlnaServiceProvider:SubAVTransport:ended: end:" + sub.getSubscriptionId());
            }
        };
        // Without a running UpnpService nothing is executed and no retry follows, because failed
        // is never called.
        if (WAApplication.instance.upnpService != null) {
            WAApplication.instance.upnpService.getControlPoint().execute(subscription);
        }
    }

    public void setSubscribeState() {
        refreshState = 2;
    }

    private void clearSubscriptionState() {
    }

    private final int subscribeStep = 2;

    private volatile int playQueueRefreshCount = 0;

    /**
     * Adds 2 only while the count is below 2: 0 becomes 2, 1 becomes 3, and 2 or more stays as it
     * is.
     */
    public void bumpSubscribeCount() {
        if (playQueueRefreshCount < 2)
            playQueueRefreshCount = playQueueRefreshCount + 2;
    }

    private volatile int refreshState = 0;

    /** Subscription to RenderingControl: volume, channel, slave, device name, Bluetooth pairing and login events. */
    private void subscribeRenderingControl() {
        // Same retry limit as the AVTransport subscription: one first attempt plus four retries,
        // then the counter is reset and attempts stop.
        if (renderSubscribeFailures > maxRetries) {
            renderSubscribeFailures = 0;
            return;
        }
        SubscriptionCallback subscription = null;
        findDevice();
        if (mediaRender == null) {
            LogHelper.AppLogger.error("RenderingControl", "DlnaServiceProvider:SubRenderingControl: mediaRender is null");
            return;
        }
        Service service = mediaRender.findService(new UDAServiceId("RenderingControl"));
        if (service == null) {
            LogHelper.AppLogger.error("RenderingControl", "DlnaServiceProvider:SubRenderingControl: service is null");
            return;
        }
        subscription = new SubscriptionCallback(service) {
            protected void failed(GENASubscription sub, UpnpResponse response, Exception exception, String defaultMsg) {
                LogHelper.AppLogger.error("RenderingControl", "DlnaServiceProvider:SubRenderingControl: failed: " + exception);
                renderSubscribeFailures++;
                subscribeRenderingControl();
            }

            protected void eventsMissed(GENASubscription sub, int missedEvents) {
                if (sub != null) {
                    LogHelper.AppLogger.error("RenderingControl", "DlnaServiceProvider:SubRenderingControl:eventsMissed: " + sub.getSubscriptionId());
                }
            }

            // Unlike the AVTransport handler, this one is not synchronized. Known keys are tested
            // in a fixed chain, so each event takes one branch; NextInvalid is handled first and
            // independently.
            protected void eventReceived(GENASubscription sub) {
                renderSubscribeFailures = 0;
                try {
                    Map map = EventParser.parseRenderingControl(sub);
                    if (map == null) {
                        return;
                    }
                    if (map.containsKey("NextInvalid")) {
                        String hint = (String) map.get("NextInvalid");
                        // The skip-limit hint is broadcast app-wide together with the device uuid,
                        // so receivers can tell which speaker hit the limit.
                        Intent intent = new Intent("alexa pandora skip limit");
                        intent.putExtra("skip_limit_hint", hint);
                        intent.putExtra("uuid", deviceItem.uuid);
                        WAApplication.instance.sendBroadcast(intent);
                    }
                    // Volume is applied only when the event carries both Mute and Volume. A
                    // non-numeric Volume throws, and the event is dropped at the catch below.
                    if (map.containsKey("Mute") && map.containsKey("Volume")) {
                        int volume = Integer.parseInt((String) map.get("Volume"));
                        LogHelper.AppLogger.info("MUZO-UI", deviceItem.Name + " eventReceived volume:" + volume);
                        int upnpVersion = Integer.parseInt(deviceItem.devStatus.upnp_version);
                        // Below upnp_version 1000 the volume is stored without a timestamp. From
                        // 1000 up, the event's TimeStamp is passed, defaulting to "0" when absent.
                        if (upnpVersion < 1000) {
                            if (deviceItem != null)
                                deviceItem.devInfoExt.setDlnaCurrentVolume(volume);
                        } else if (upnpVersion >= 1000) {
                            String timeStamp = "0";
                            if (map.containsKey("TimeStamp")) {
                                timeStamp = ((String) map.get("TimeStamp")).toString();
                            }
                            if (deviceItem != null)
                                deviceItem.devInfoExt.setDlnaCurrentVolume(volume, timeStamp);
                        }
                        // The volume broadcast and updateDragUI_Group_Volume run for both version
                        // branches, so group sliders follow any master volume change.
                        WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                        deviceItem.devInfoExt.updateDragUI_Group_Volume();
                    } else if (map.containsKey("slave_rm")) {
                        String removed = (String) map.get("slave_rm");
                        LogHelper.AppLogger.info("MUZO-UI", "slave_rm:" + removed);
                    } else if (map.containsKey("slave_add")) {
                        String added = (String) map.get("slave_add");
                        LogHelper.AppLogger.info("MUZO-UI", "slave_add:" + added);
                    } else if (map.containsKey("SlaveMask")) {
                        // SlaveMask "0" means unmask and any other value means mask. It is written
                        // to both the registry item and this provider's item, but only when the
                        // uuid is found in UpnpDeviceManager; observers are notified either way.
                        String slaveMask = (String) map.get("SlaveMask");
                        DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid);
                        if (item != null) {
                            item.pendMask = slaveMask.equals("0") ? "unmask" : "mask";
                            deviceItem.pendMask = slaveMask.equals("0") ? "unmask" : "mask";
                        }
                        RightFragObservable.getInstance().notifyDeviceChanged();
                    } else if (map.containsKey("Channel")) {
                        // "0" maps to 0 and "1" to 1; any other value, such as "2" or "3", maps to
                        // 2.
                        String channelS = (String) map.get("Channel");
                        if (deviceItem != null) {
                            int channel;
                            if (!channelS.equals("0")) {
                                if (channelS.equals("1")) {
                                    channel = 1;
                                } else {
                                    channel = 2;
                                }
                            } else {
                                channel = 0;
                            }
                            deviceItem.devInfoExt.setDlnaChannel(channel);
                        }
                        WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                    } else if (map.containsKey("Slave")) {
                        // A Slave event is about one slave of this master, looked up in
                        // SlaveDeviceManager by slaveUUID. volumechange takes priority over
                        // channelchange, and an unknown slave is ignored.
                        if (map.containsKey("slaveUUID")) {
                            String slaveUuid = (String) map.get("slaveUUID");
                            if (map.containsKey("volumechange")) {
                                String volumeS = (String) map.get("volumechange");
                                String timeStamp = (String) map.get("volumechangeTimeStamp");
                                if (deviceItem != null) {
                                    DeviceItem item = SlaveDeviceManager.getInstance().getDeviceByUuid(slaveUuid);
                                    if (item != null) {
                                        item.devInfoExt.setDlnaCurrentVolume(Integer.parseInt(volumeS), timeStamp);
                                        WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                                        deviceItem.devInfoExt.updateDragUI_Group_Volume();
                                    }
                                }
                            } else if (map.containsKey("channelchange")) {
                                String channelS = (String) map.get("channelchange");
                                String timeStamp = (String) map.get("channelchangeTimeStamp");
                                if (deviceItem != null) {
                                    DeviceItem item = SlaveDeviceManager.getInstance().getDeviceByUuid(slaveUuid);
                                    if (item != null) {
                                        // The slave's channel is stored with the event's
                                        // channelchangeTimeStamp, which may be null when the event
                                        // lacks it.
                                        item.devInfoExt.setDlnaCurrentChannle(Integer.parseInt(channelS), timeStamp);
                                        WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
                                    }

                                }
                            }
                        }
                    } else if (map.containsKey("DeviceName")) {
                        if (map.containsKey("DeviceName")) {
                            String deviceName = (String) map.get("DeviceName");
                            if (deviceItem != null)
                                deviceItem.Name = deviceName;
                        }

                        // GroupName is read only inside the DeviceName branch, so an event
                        // carrying GroupName alone takes none of these steps.
                        if (map.containsKey("GroupName")) {
                            String groupName = (String) map.get("GroupName");
                            if (deviceItem != null)
                                deviceItem.groupName = groupName;
                        }

                        // After a rename, the device list, album view, a global broadcast and a
                        // local UPDATE_DEVICE_PROPERTIES broadcast are all told, so each screen
                        // showing the name can refresh.
                        RightFragObservable.getInstance().notifyDeviceChanged();
                        AlbumInfoManager.getInstance().notifyAlbumChanged();
                        WAApplication.instance.sendBroadcast(new Intent("album info update "));
                        LocalBroadcastManager.getInstance(WAApplication.instance.getApplicationContext())
                                .sendBroadcast(new Intent("UPDATE_DEVICE_PROPERTIES"));
                    } else if (map.containsKey("BtPairState") || map.containsKey("BtPairDevAddr")) {
                        // BtPairState must be numeric. An event with only BtPairDevAddr, or with a
                        // non-numeric state, posts nothing.
                        String pairStateS = (String) map.get("BtPairState");
                        if (StringUtils.isNumeric(pairStateS)) {
                            int pairState = Integer.parseInt(pairStateS);
                            String address = (String) map.get("BtPairDevAddr");
                            LogHelper.AppLogger.info("BLUETOOTH", "\u84dd\u7259\u914d\u5bf9\u8ba2\u9605\u6d88\u606f\u56de\u8c03:" + pairState + ", ad = " + address);
                            BTEventMessage message = new BTEventMessage(pairState, address);
                            EventBus.getDefault().post(message);
                        }

                    } else if (map.containsKey("PDALoginStatus")) {
                        // Any status containing LOGINSUCCESS counts as logged in; every other
                        // value sends false on RxBus.
                        String loginStatus = (String) map.get("PDALoginStatus");
                        boolean loggedIn = loginStatus.contains("LOGINSUCCESS");

                        RxBus.Companion.getInstance().send(new RxBusEvent(RxBusEventType.EVENT_PDA_LOGIN_STATUS, loggedIn));

                    } else if (map.containsKey("NetWorkEnterPairing")) {
                        String pairing = (String) map.get("NetWorkEnterPairing");
                        // A missing or empty value becomes "" so that toUpperCase cannot fail.
                        // Only "START", in any case, triggers the removal.
                        if(TextUtils.isEmpty(pairing))
                            pairing = "";
                        if(TextUtils.equals("START",pairing.toUpperCase())){
                            LogHelper.AppLogger.info("MUZO-UI", " device enter pairing: " + deviceItem.uuid);
                            // Both removal calls are made and observers are told a device was
                            // removed. This provider itself is not released, so its timers keep
                            // running until the owner releases it.
                            UpnpDeviceManager.getInstance().removeDeviceFully(deviceItem.uuid);
                            UpnpDeviceManager.getInstance().removeDevice(deviceItem.uuid);
                            RightFragObservable.getInstance().notifyDeviceRemoved();
                        }
                    } else {
                        // Any other event lands here and posts an empty AlexaAlarmItem on the
                        // default EventBus, including one that carried only NextInvalid after that
                        // key was broadcast above.
                        EventBus.getDefault().post(new AlexaAlarmItem());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            protected void established(GENASubscription sub) {
                if (sub != null)
                    LogHelper.AppLogger.notice("RenderingControl", "DlnaServiceProvider:SubRenderingControl:established: establish:" + sub.getSubscriptionId());
            }

            protected void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                if (sub != null)
                    LogHelper.AppLogger.notice("RenderingControl", "DlnaServiceProvider:SubRenderingControl:ended: end:" + sub.getSubscriptionId());
            }
        };
        if (WAApplication.instance.upnpService != null) {
            WAApplication.instance.upnpService.getControlPoint().execute(subscription);
        }
    }

    /**
     * Subscription to PlayQueue: current playlist name, loop mode, current index
     * and the login state of the online music services.
     */
    public void subscribePlayQueue() {
        // There is no failure counter for this subscription: a failure is only logged and never
        // retried.
        try {
            SubscriptionCallback subscription = null;
            findDevice();
            if (mediaRender == null) {
                LogHelper.AppLogger.error("PlayQueue", "DlnaServiceProvider:SubPlayQueue: mediaRender is null");
                return;
            }
            Service service = mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));

            if (service == null) {
                LogHelper.AppLogger.error("PlayQueue", "DlnaServiceProvider:SubPlayQueue: service is null");
                return;
            }
            subscription = new SubscriptionCallback(service) {
                protected void failed(GENASubscription sub, UpnpResponse response, Exception exception, String defaultMsg) {
                    LogHelper.AppLogger.error("PlayQueue", "DlnaServiceProvider:SubPlayQueue:failed: " + exception);
                }

                protected void eventsMissed(GENASubscription sub, int missedEvents) {
                    if (sub != null) {
                        LogHelper.AppLogger.error("PlayQueue", "DlnaServiceProvider:SubPlayQueue:eventsMissed: " + sub);
                    }
                }

                protected void eventReceived(GENASubscription sub) {
                    try {
                        Map<String, String> map = EventParser.parsePlayQueue(sub);
                        if (map == null) {
                            return;
                        }

                        // Only one PlayQueueMessage goes out per event. If CurretPlayListName and
                        // CurrentIndex both arrive, the CurrentIndex message replaces the name
                        // message.
                        PlayQueueMessage message = null;
                        if (deviceItem != null) {
                            String uuid = deviceItem.uuid;

                            if (map.containsKey("CurretPlayListName")) {
                                String playListName = map.get("CurretPlayListName");
                                message = new PlayQueueMessage(uuid, PlayQueueMessage.PlayQueueMessageType.CurretPlayListName, playListName);

                                // The name is compared through String.valueOf, so a null name is
                                // compared as the text "null". PrimeMusicNotifier gets an empty
                                // post only when the name actually changes.
                                if (!TextUtils.equals(GlobalCallbacks.currentPlayListName, String.valueOf(playListName))) {
                                    GlobalCallbacks.currentPlayListName = playListName;
                                    PrimeMusicNotifier.getInstance().post("");
                                }
                            }

                            // The key is read as LoopMpde. A non-numeric value throws and ends
                            // handling of this event.
                            if (map.containsKey("LoopMpde") && deviceItem != null) {
                                deviceItem.devInfoExt.setDlnaPlayMode(Integer.parseInt(map.get("LoopMpde")));
                            }

                            if (map.containsKey("CurrentIndex")) {
                                String currentIndex = map.get("CurrentIndex");
                                message = new PlayQueueMessage(uuid, PlayQueueMessage.PlayQueueMessageType.CurrentIndex, currentIndex);
                            }

                            if (message != null) {

                                MenuSlideManager.getInstance().notifyPlayQueue(message);
                            }

                            // The online value is matched by substring in a fixed order (tidal,
                            // iheartradio, rhapsody, aldilife, deezer, qobuz, primemusic, tunein),
                            // and the first match wins. An event without userinfo posts nothing
                            // for that service.
                            if (map.containsKey("online")) {
                                String online = map.get("online");
                                if (online.contains("tidal")) {
                                    if (map.containsKey("userinfo")) {
                                        String userInfo = map.get("userinfo");
                                        // Tidal posts two separate TidalLoginStatus objects, one
                                        // with post and one with postNew, so listeners on either
                                        // bus see the same state. Only "logout" counts as logged
                                        // out.
                                        MessageItem item = new MessageItem(MessageType.Type_Tidal_Login_Status);
                                        TidalLoginStatus status = new TidalLoginStatus();
                                        if (userInfo.equals("logout")) {
                                            status.loggedIn = false;
                                        } else {
                                            status.loggedIn = true;
                                        }

                                        status.userInfo = userInfo;
                                        item.setMessage(status);
                                        MessageBus.getInstance().post(item);
                                        item = new MessageItem(MessageType.Type_New_Tidal_Status);
                                        status = new TidalLoginStatus();
                                        if (userInfo.equals("logout")) {
                                            status.loggedIn = false;
                                        } else {
                                            status.loggedIn = true;
                                        }

                                        status.userInfo = userInfo;
                                        item.setMessage(status);
                                        MessageBus.getInstance().postNew(item);

                                    }
                                } else if (online.contains("iheartradio")) {
                                    if (map.containsKey("userinfo")) {
                                        String userInfo = map.get("userinfo");
                                        // iHeartRadio reuses TidalLoginStatus but carries only the
                                        // logged-in flag, not userInfo.
                                        MessageItem item = new MessageItem(MessageType.Type_iHeartRadio_Login_Status);
                                        TidalLoginStatus status = new TidalLoginStatus();
                                        if (userInfo.equals("logout")) {
                                            status.loggedIn = false;
                                        } else {
                                            status.loggedIn = true;
                                        }

                                        item.setMessage(status);
                                        MessageBus.getInstance().post(item);

                                    }
                                } else if (online.contains("rhapsody")) {
                                    if (map.containsKey("userinfo")) {
                                        String userInfo = map.get("userinfo");
                                        // For Rhapsody only two values matter: "logout" posts a
                                        // logged-out status, and the in-use text posts its own
                                        // message. Any other userinfo is ignored, so a login is
                                        // not announced this way.
                                        if (userInfo.equals("logout")) {
                                            MessageItem item = new MessageItem(MessageType.Type_Napster_Login_Status);
                                            TidalLoginStatus status = new TidalLoginStatus();
                                            status.loggedIn = false;
                                            item.setMessage(status);
                                            MessageBus.getInstance().post(item);
                                        } else if (userInfo.equals("account is in use in another location.")) {
                                            LogHelper.AppLogger.info("MUZO-UI", "Rhapsody account is in use in another location.");
                                            MessageItem item = new MessageItem(MessageType.Type_Napster_Account_Is_In_Use_In_Another_Location);
                                            MessageBus.getInstance().post(item);
                                        }
                                    }
                                } else if (online.contains("aldilife")) {
                                    if (map.containsKey("userinfo")) {
                                        String userInfo = map.get("userinfo");
                                        // AldiLife follows the iHeartRadio pattern: only the
                                        // logged-in flag is posted.
                                        MessageItem item = new MessageItem(MessageType.Type_AldiLife_Login_Status);
                                        TidalLoginStatus status = new TidalLoginStatus();
                                        if (userInfo.equals("logout")) {
                                            status.loggedIn = false;
                                        } else {
                                            status.loggedIn = true;
                                        }

                                        item.setMessage(status);
                                        MessageBus.getInstance().post(item);
                                    }
                                } else {
                                    if (online.contains("deezer")) {
                                        if (map.containsKey("userinfo")) {
                                            String userInfo = map.get("userinfo");
                                            // For Deezer the user info is kept only on login,
                                            // passed through XmlEscaper.unescape. A logout leaves userInfo
                                            // unset.
                                            MessageItem item = new MessageItem(MessageType.Type_Deezer_Login_Status);
                                            TidalLoginStatus status = new TidalLoginStatus();
                                            if (userInfo.equals("logout")) {
                                                status.loggedIn = false;
                                            } else {
                                                status.loggedIn = true;
                                                status.userInfo = PlayListXmlBuilder.XmlEscaper.unescape(userInfo);
                                            }

                                            item.setMessage(status);
                                            MessageBus.getInstance().post(item);
                                        }
                                    } else if (online.contains("qobuz")) {
                                        // skipLoginStatus suppresses exactly one Qobuz login event
                                        // and is cleared in the process. The return also skips
                                        // everything after this point for that event.
                                        if (FragQobuzMainContent.skipLoginStatus) {
                                            FragQobuzMainContent.skipLoginStatus = false;
                                            return;
                                        }

                                        if (map.containsKey("userinfo")) {
                                            String userInfo = map.get("userinfo");
                                            FilterMessage filterMessage = new FilterMessage(com.galsaza.model.qobuz.observable.MessageType.Type_Login_Status);
                                            QobuzLoginStatus status = new QobuzLoginStatus();
                                            if (userInfo.equals("logout")) {
                                                status.loggedIn = false;
                                            } else {
                                                status.loggedIn = true;
                                            }

                                            filterMessage.setStatus(status);
                                            MessageCenter.getInstance().sendMessage(filterMessage);
                                        }
                                    } else if (online.contains("primemusic")) {
                                        if (map.containsKey("userinfo")) {
                                            String userInfo = map.get("userinfo");
                                            // A Prime logout refreshes the album info from
                                            // GetInfoEx. The notifier post needs
                                            // primeMusicEnabled, and a login posts "PRIMEMUSIC"
                                            // followed by the unescaped userinfo.
                                            if (userInfo.equals("logout")) {
                                                refreshPrimeInfo();
                                                if (AppConfig.primeMusicEnabled) {
                                                    PrimeMusicNotifier.getInstance().post("PRIMEMUSIC_LOGOUT");
                                                }
                                            } else {
                                                userInfo = PlayListXmlBuilder.XmlEscaper.unescape(userInfo);
                                                if (AppConfig.primeMusicEnabled) {
                                                    PrimeMusicNotifier.getInstance().post("PRIMEMUSIC" + userInfo);
                                                }
                                            }
                                        }
                                    } else if (online.contains("tunein")) {
                                        if (map.containsKey("userinfo")) {
                                            String userInfo = map.get("userinfo");
                                            if (userInfo == null)
                                                return;
                                            // The value "207" is posted as "newTuneIn207", only
                                            // when this is the currently selected device and
                                            // newTuneInEnabled is set.
                                            if (userInfo.equals("207")) {
                                                if (deviceItem.devStatus.uuid.equals(WAApplication.instance.currentDevice.devStatus.uuid)) {
                                                    if (AppConfig.newTuneInEnabled) {
                                                        TuneInUpdateCenter.getInstance().post("newTuneIn" + userInfo);
                                                    }
                                                }
                                            }
                                            // Values are matched by substring, so one userinfo can
                                            // trigger both the logout post and the token handling
                                            // below.
                                            if (userInfo.contains("logout")) {
                                                TuneInUpdateCenter.getInstance().post("TuneIn_Account_Logout");
                                            }
                                            if (userInfo.contains("refresh_token")) {
                                                if (AppConfig.newTuneInEnabled) {
                                                    String deviceUuid = deviceItem.devStatus.uuid;
                                                    try {
                                                        // The unescaped userinfo is read as JSON into
                                                        // DeviceTokenInfo, and its token, refresh token and
                                                        // expiry are stored per device uuid through
                                                        // TuneInTokenStore.
                                                        DeviceTokenInfo tokenInfo =
                                                                GsonUtil.fromJson(PlayListXmlBuilder.XmlEscaper.unescape(userInfo), DeviceTokenInfo.class);
                                                        if (tokenInfo != null) {
                                                            String refreshToken = tokenInfo.getRefresh_token();
                                                            String token = tokenInfo.getToken();
                                                            int expiresIn    = tokenInfo.getExpires_in();
                                                            TuneInTokenStore.saveToken(WAApplication.instance, deviceUuid, token, refreshToken, expiresIn);
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                    // TuneIn_Account_Changed is posted even when parsing
                                                    // or saving the token failed.
                                                    TuneInUpdateCenter.getInstance().post("TuneIn_Account_Changed");
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    } catch (Exception ex) {
                    }

                }

                protected void established(GENASubscription sub) {
                    if (sub != null) {
                        LogHelper.AppLogger.notice("PlayQueue", "DlnaServiceProvider:SubPlayQueue:established: establish " + sub.getSubscriptionId());
                    }
                }

                protected void ended(GENASubscription sub, CancelReason reason, UpnpResponse response) {
                    if (sub != null) {
                        LogHelper.AppLogger.notice("PlayQueue", "DlnaServiceProvider:SubPlayQueue:ended: end " + sub.getSubscriptionId());
                    }
                }
            };
            if (WAApplication.instance.upnpService != null) {
                WAApplication.instance.upnpService.getControlPoint().execute(subscription);
            }
        } catch (Exception e) {
        }

    }

    // ========================================================================
    // MediaManager Actions
    // ========================================================================

    public void getMediaDiskInfo(final ActionListener listener) {
        // The three checks report failure only when the listener is not null, but the action
        // callbacks below call it without that check.
        this.findDevice();
        if (this.mediaRender == null) {
            if (listener != null) {
                listener.onFailure(new Throwable("get media disk info mediarender is null"));
            }

        } else {
            Service service = this.mediaRender.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:MediaManager"));
            if (service == null) {
                if (listener != null) {
                    listener.onFailure(new Throwable("get media disk info service is null"));
                }

            } else {
                if (service.getAction("GetMediaDiskInfo") == null) {
                    if (listener != null) {
                        listener.onFailure(new Throwable("get media disk info create queue action is null"));
                    }

                } else {
                    this.execute(new org.teleal.cling.support.playqueue.callback.mediamanager.GetMediaDiskInfo(service) {
                        public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
                            // The base failure and success handlers run first, then the listener
                            // is told; a failure carries a fixed message rather than the device's.
                            super.failure(invocation, response, message);
                            LogHelper.AppLogger.info("MUZO-UI", "GetMediaDiskInfo Action Failed");
                            listener.onFailure(new Throwable("GetMediaDiskInfo failed."));
                        }

                        public void success(ActionInvocation invocation) {
                            super.success(invocation);
                            LogHelper.AppLogger.info("MUZO-UI", "GetMediaDiskInfo Action Success");
                            listener.onSuccess(invocation);
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds a queue context from the source item (SPOTIFY or iHeartRadio) and backs it up
     * on the device. For queue "6" the device's preset is then requested on the main thread.
     */
    public static void backupQueueForDevice(final DeviceItem deviceItem, final String queueName, SourceItemBase sourceItem, final IotResponses.ResultCallback callback) {
        // A null item returns without calling callback.
        if (deviceItem == null) {
            return;
        }

        String queueContext = "";


        // The caller's sourceItem is changed in place: the local time is appended to its Name
        // before any XML is built, so calling twice appends twice.
        sourceItem.Name += PresetModeItem.getLocalFormatTime();

        // Only SPOTIFY and iHeartRadio produce a context, both carrying the device's current
        // volume. Any other source backs up an empty string.
        if (sourceItem.Source.equals("SPOTIFY"))
            queueContext = PlayListXmlBuilder.typedPlaylistXml(sourceItem, queueName, deviceItem.devInfoExt.getDlnaCurrentVolume());
        else if (sourceItem.Source.equals("iHeartRadio"))
            queueContext = PlayListXmlBuilder.typedLoginPlaylistXml(sourceItem, queueName, deviceItem.devInfoExt.getDlnaCurrentVolume());

        // Uses the provider registered in ServiceManager for the uuid, not a new one. Without a
        // registered provider it returns silently and callback is never called.
        DlnaServiceProvider provider = ServiceManager.getInstance().getProvider(deviceItem.uuid);
        if (provider == null)
            return;
        provider.backUpQueue(queueContext, new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                LogHelper.AppLogger.info("DEVICE-OPRATION", " make dlna backup queue datamap: " + map);
                // Only queue name "6" continues to postSetup. For any other name the backup
                // succeeds without callback.onSuccess being called.
                if (queueName.equals(String.valueOf(6))) {
                    postSetup(deviceItem, 6, callback);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.AppLogger.info("MUZO-UI", "onFailure: " + error.getMessage());
                if (callback != null) {
                    callback.onFailure(new Exception(error.getMessage()));
                }
            }
        });
    }

    /**
     * Moves the follow-up to the main looper, so DeviceActions.requestByIndex runs on the UI
     * thread whatever thread delivered the backup reply.
     */
    private static void postSetup(final DeviceItem deviceItem, final int index, final IotResponses.ResultCallback callback) {
        if (deviceItem == null)
            return;
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            public void run() {
                DeviceActions.requestByIndex(deviceItem, index, callback);
            }
        });
    }

    /**
     * Despite its name, it requests the device settings through DeviceSettingActions.getSettings
     * and hands the reply to callback; no queue is sent.
     */
    public void backUpQueueRaw(ServiceCallback callback) {
        DeviceSettingActions.getSettings(findDevice(), callback);
    }

    /**
     * Sends a plain key and value together with an encrypted pair. The three-argument overload
     * below passes empty strings for the encrypted pair.
     */
    public void setPlayQueueInfo(String key, String val, String key_encrypt, String val_encrypt, ServiceCallback callback) {
        PlayQueueActions.setPlayQueueInfo(findDevice(), key, val, key_encrypt, val_encrypt, callback);
    }

    /** The key's plain value alone (SetQueueOnlineInfo with no encrypted pair); the speaker answers its Result. */
    public void setPlayQueueInfo(String key, String val, ServiceCallback callback) {
        setPlayQueueInfo(key, val, "", "", callback);
    }

    /**
     * Like the other thin wrappers down to setAlarmSetting, this resolves the device by uuid and
     * delegates directly. Dispatch exceptions are not caught and callback is passed through
     * unchanged.
     */
    public void fetchKeyValue(String key, ServiceCallback callback) {
        PlayQueueActions.fetchKeyValue(findDevice(), key, callback);
    }

    public void getPlayQueueInfo(String key, ServiceCallback callback) {
        PlayQueueActions.getPlayQueueInfo(findDevice(), key, callback);
    }

    public void setKeyValue(String key, String val, ServiceCallback callback) {
        PlayQueueActions.setKeyValue(findDevice(), key, val, callback);
    }

    public void setDeviceProperty(String properties, ServiceCallback callback) {
        DeviceSettingActions.setDeviceProperty(findDevice(), properties, callback);
    }

    public void setAlarm(AlarmInfo alarmInfo, ServiceCallback callback) {
        DeviceSettingActions.setAlarm(findDevice(), alarmInfo, callback);
    }

    public void getAlarms(ServiceCallback callback) {
        AVTransportActions.getAlarms(findDevice(), callback);
    }

    public void requestAlarmList(ServiceCallback callback) {
        AVTransportActions.requestAlarmList(findDevice(), callback);
    }

    public void setAlarmSetting(String id, String day, String repeat, String time, String on, ServiceCallback callback) {
        AVTransportActions.setAlarmSetting(findDevice(), id, day, repeat, time, on, callback);
    }

    /**
     * Static lookups that need no provider state. AVTransport and RenderingControl are found by
     * service type; PlayQueue is found by its service id.
     */
    public static class ServiceLocator {
        public static Service getAVTransportService(Device device) {
            return device.findService(new org.jupnp.model.types.UDAServiceType("AVTransport"));
        }
        public static Service getRenderingControlService(Device device) {
            return device.findService(new org.jupnp.model.types.UDAServiceType("RenderingControl"));
        }
        public static Service getPlayQueueService(Device device) {
            return device.findService(ServiceId.valueOf("urn:wiimu-com:serviceId:PlayQueue"));
        }
    }
}
