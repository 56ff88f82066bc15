/*
 * Process-wide application object that wires the app's subsystems at startup and exposes shared
 * state and UI helpers to the rest of the app. onCreate runs a fixed sequence: config and theme,
 * fonts, loggers, UPnP binding and receivers, the media server thread, then flag-gated BLE, lock
 * screen, device discovery, statistics and music-service libraries. A process lifecycle observer
 * pairs resumeServices and acquireMulticastLock on foreground with pauseServices and
 * releaseMulticastLock on background, starting and stopping discovery, the periodic UPnP search
 * and per-device UART clients. Static fields such as instance and upnpDeviceManager are set during
 * onCreate and read by the static helpers, so those helpers assume onCreate has run. The toast and
 * loading-dialog helpers share one throttle timestamp and one dialog field across all callers.
 */
package com.galsaza.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.LruCache;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.blankj.utilcode.util.NetworkUtils;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.audioconfig.AudioConfig;
import com.zentalia.bonjour.core.ActivityLifecycleMonitor;
import com.zentalia.bonjour.core.BonjourManager;
import com.zentalia.bonjour.core.DeviceListener;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.linkplayradio.RadioRepository;
import com.zentalia.lpmdpkit.log.LogListener;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.statisticslibrary.StatisticManager;
import com.zentalia.statisticslibrary.model.LPPrintLogListener;
import com.zentalia.tuneIn.utils.TuneInSearchLauncher;
import com.zentalia.uart.client.UartLogListener;
import com.zentalia.uart.client.UartLogger;
import com.lp.ble.BleManager;
import com.lp.ble.manager.BleServiceManager;
import com.lp.ble.scan.ScanConfig;
import com.lp.ble.service.BleProvisionManager;
import com.menucontroller.drawermenu.library.MenuDrawer;
import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.RecentCollectionLoader;
import com.galsaza.action.log.LogCache;
import com.galsaza.action.log.LogInfoItem;
import com.galsaza.action.log.LogReportHelper;
import com.galsaza.action.log.LogUploader;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.tuneIn.TuneInListenerImpl;
import com.galsaza.database.SavedConfigDbHelper;
import com.galsaza.lock.LockService;
import com.galsaza.lock.OverlayManager;
import com.galsaza.xmlyactivation.BaiduFragmentFactory;
import com.galsaza.xmlyactivation.DeviceConfigManager;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.service.AppServiceRegistry;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.service.UpnpRegistryListener;
import com.galsaza.service.UpnpServiceBinder;
import com.galsaza.service.online_service.discovery.OnlineDeviceHandler;
import com.galsaza.service.online_service.local.LocalOnlineBroadcastReceiver;
import com.galsaza.common.passthrough.PassThroughListener;
import com.galsaza.utils.AlarmTimerUtils;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.AppInitUtils;
import com.galsaza.utils.AppStateObserver;
import com.galsaza.utils.AppUtils;
import com.galsaza.utils.DeviceIdUtils;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.view.alarm.helper.AlarmTimeFormatter;
import com.galsaza.view.dlg.CustomToast;
import com.galsaza.view.dlg.LoadingDialog;

import config.AppConfig;
import config.AppConfigurer;
import config.ThemeColors;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.teleal.cling.android.AndroidUpnpService;
import org.lanvalia.mediaserver.MediaServerConfig;

/**
 * Also serves as the DeviceListener and log callback of the discovery manager built in onCreate,
 * so device events arrive through the onDevice* methods near the end of the class.
 */
public class WAApplication extends Application implements DeviceListener, com.zentalia.bonjour.logging.AppLogger.LogCallback {

    // 静态信息
    public static WAApplication instance = null;
    /**
     * Created in initServices and used by disconnectAllDevices and onDeviceReady; null until
     * onCreate has reached initServices.
     */
    public static UpnpRegistryListener upnpDeviceManager = null;

    // 系统运行过程的状态变量，不需要持久化
    public static boolean isForeground = true;
    /**
     * Set true in onAppBackground when more than BACKGROUND_TIMEOUT_MS have passed since the last
     * acquireMulticastLock; no code in this class sets it back to false.
     */
    public static boolean isIdleTooLong = false;
    public static int pendingCount = 0;
    public static boolean isDebugMode = false;
    /**
     * When true, onAppBackground skips both the idle check and the release, and
     * releaseMulticastLock returns without releasing, so the lock stays held through background
     * transitions and exitApp.
     */
    public static boolean keepMulticastLock = false;

    public static ConcurrentHashMap<String, String> sharedStrings = new ConcurrentHashMap<>();
    public static boolean isTestMode = false;
    public static Resources appResources = null;
    public static HashMap<String, String> stringCache = new HashMap<String, String>();
    public static String appLabel;
    /**
     * Cleared by the first checkMarketAvailability call that finds an available network; every
     * later call returns before reaching it.
     */
    private static boolean isFirstMarketCheck = true;
    /**
     * Counts foreground entries that had a network; sendLogsIfNeeded proceeds only once this
     * exceeds foregroundLimit, so with a limit of 2 every third such entry may upload.
     */
    private static int foregroundCount = 0;
    private static int foregroundLimit = 2;

    /**
     * The first two actions are added to connectivityReceiver's intent filter in initServices.
     */
    public static String ACTION_LOAD_AUDIO_IMAGES = "load_audio_images";
    public static String ACTION_RESEARCH_LOAD_AUDIO_IMAGES = "research_load_audio_images";
    public static String ACTION_RESTART_UPNP_SERVICE = "restart_upnpservice";
    /**
     * Cleared by MediaServerRefreshThread on each of its paths; no code in this class sets it to
     * true.
     */
    public static boolean isLogUploading = false;

    /**
     * Binds the UPnP service in initServices and unbinds it in release; the search timer calls its
     * search() while multicast is active.
     */
    public UpnpServiceBinder serviceController;
    public AndroidUpnpService upnpService;
    public DeviceItem selectedDevice;
    /**
     * Read and written only through the synchronized accessor pair, which the alias getters and
     * setDlnaService route through.
     */
    private DlnaServiceProvider currentService = null;

    public String lastDeviceUuid = "";

    public ConnectivityManager connectivityManager;
    /**
     * Opened in initServices through SavedConfigDbHelper and closed in release.
     */
    public SQLiteDatabase database;
    public DeviceItem currentDevice = null;
    public boolean hasNetwork = false;

    public boolean isInitialized = false;

    // to identify if wifi connected
    public boolean wifiConnected = false;

    // to identify if internet is available
    public boolean networkAvailable = false;


    // 状态变量
    public int menuPadding = 0;
    /**
     * Filled in initServices from MenuDrawer.DisplayUtils.getWidth and getHeight.
     */
    public int menuDrawerWidth = 0;
    public int menuDrawerHeight = 0;
    /**
     * Set true near the end of initServices, after the UPnP binding and the connectivity receiver
     * are registered.
     */
    public boolean isAppReady = false;

    private WifiManager wifiManager;
    /**
     * Created on the first acquireMulticastLock and reused for the life of the process.
     */
    private WifiManager.MulticastLock multicastLock;

    /**
     * Serializes acquire and release so isMulticastActive and the lock's held state change
     * together.
     */
    private ReentrantLock multicastLockGuard = new ReentrantLock();
    /**
     * Read by the UPnP search task: searches are skipped while false, that is after a release that
     * keepMulticastLock did not block, until the next acquire.
     */
    private boolean isMulticastActive = true;
    /**
     * Gap since lastForegroundTime after which going to background marks isIdleTooLong.
     */
    private final long BACKGROUND_TIMEOUT_MS = 56000L;
    /**
     * Refreshed by every acquireMulticastLock, which the ON_START handler calls on each foreground
     * entry.
     */
    private long lastForegroundTime = System.currentTimeMillis();

    /**
     * MultiDex.install runs here, before onCreate, so classes in secondary dex files can be loaded
     * by the time onCreate uses them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        androidx.multidex.MultiDex.install(this);
    }

    public com.galsaza.action.skin.SkinManager skinManager = null;
    /**
     * Device id passed to StatisticManager; stays empty unless STATISTICS_LIBRARY is on.
     */
    public String statisticsId = "";

    /**
     * Order matters: instance is set first because initServices reads WAApplication.instance,
     * connectivityManager must exist before registerWifiCallback uses it, initConfig runs before
     * any AppConfig flag is read, and initLoggers calls AppLogger.init before the later steps log
     * through AppLogger.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Start time for the duration logged on the last line of onCreate.
        final long t0 = SystemClock.elapsedRealtime();
        instance = this;

        appResources = getResources();
        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

        // Registered before the subsystems exist; the foreground path null-checks
        // lpDiscoveryManager, and the search task null-checks serviceController.
        registerLifecycleObserver();

        initConfig();

        if (AppConfig.deviceConfigEnabled) {
            DeviceConfigManager.getInstance().init(this);
        }

        initFont();

        initLoggers();

        initServices();
        // Media server init and start run on their own thread, so onCreate continues without
        // waiting for them.
        new MediaServerStartThread(this).start();

        // BLE managers are initialized when any of the three BLE features is enabled; the passive
        // scan config with scan mode 2 applies only when bleScanConfigEnabled is also set.
        if (AppConfig.bleSetupEnabled || AppConfig.blePairEnabled || AppConfig.bleConnectEnabled) {
            BleServiceManager.getInstance().init(this);
            BleProvisionManager.getInstance().init(this);
            if (AppConfig.bleScanConfigEnabled) {
                ScanConfig config = new ScanConfig.Builder().setActiveScan(false).setScanMode(2).build();
                BleManager.getInstance().setScanConfig(config);
            }

        }

        AppServiceRegistry.register(this);

        // release stops the same LockService under the same flag.
        if (AppConfig.LOCK_SCREEN) {
            AppLogger.info("MUZO-UI","start lock screen UI");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!OverlayManager.getInstance().isOverlayShown() && !Settings.canDrawOverlays(getApplicationContext())) {
                    startService(new Intent(this, LockService.class));
                } else {
                    startService(new Intent(this, LockService.class));
                }
            } else {
                startService(new Intent(this, LockService.class));
            }
        }
        // lpDiscoveryManager is created only here, with this object as device listener and log
        // callback, so it stays null when lpDiscovery is off and the discovery helpers further
        // down return early.
        if (AppConfig.lpDiscovery) {
            AudioConfig config = new AudioConfig.Builder().build();
            lpDiscoveryManager = new BonjourManager(this, this);
            lpDiscoveryManager.setAudioConfig(config);
            lpDiscoveryManager.setDeviceListener(this);
            lpDiscoveryManager.setServiceType("_zentalia._tcp");
            lpDiscoveryManager.setLogCallback(this);

            // When the check is enabled and the NetworkUtils2 helpers report not Ethernet, Wi‑Fi
            // and an Ethernet connection, the current SSID is pushed once at startup through
            // updateNetworkState.
            if (AppConfig.networkStateCheckEnabled) {
                if (!com.galsaza.utils.NetworkUtils2.isEthernet() && com.galsaza.utils.NetworkUtils2.isWifi()
                        && com.galsaza.utils.NetworkUtils2.isEthernetConnected()) {
                    updateNetworkState();
                }
            }
        }

        if (AppConfig.STATISTICS_LIBRARY) {
            statisticsId = DeviceIdUtils.getDeviceId(this);
            // The listener routes each statistics log level to the matching AppLogger level.
            StatisticManager.getInstance().init(this, statisticsId, false, new LPPrintLogListener() {
                @Override
                public void i(String tag, String msg) {
                    AppLogger.info(tag, msg);
                }

                @Override
                public void d(String tag, String msg) {
                    AppLogger.debug(tag, msg);
                }

                @Override
                public void e(String tag, String msg) {
                    AppLogger.error(tag, msg);
                }

                @Override
                public void v(String tag, String msg) {
                    AppLogger.verbose(tag, msg);
                }

                @Override
                public void w(String tag, String msg) {
                    AppLogger.warn(tag, msg);
                }

            });


            // Created once and reused; exitApp cancels it.
            if (null == discoveryTimer) {
                discoveryTimer = new Timer();
            }
            // One-shot task 30 s (1000 * 30 ms) after startup: runs the market check, then reports
            // the uuids of discovered devices. Exceptions are caught inside run because an
            // uncaught one would end the Timer's thread.
            discoveryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        checkMarketAvailability();
                        Map<String, Object> data = new HashMap<String, Object>();
                        List<String> deviceList = new ArrayList<String>();
                        List<DeviceItem> deviceItemList = UpnpDeviceManager.getInstance().getDeviceList();
                        for (int i = 0; i < deviceItemList.size(); i++) {
                            DeviceItem device = deviceItemList.get(i);
                            // Devices without devStatus are left out, since the reported uuid is
                            // read from devStatus.
                            if (device.devStatus != null) {
                                deviceList.add(device.devStatus.uuid);
                            }
                        }
                        data.put("deviceList", deviceList);
                        StatisticManager.getInstance().ReportRecord_now("INFO", "discoverDevice", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000 * 30);

        }

        // Receiver for LOCAL_ONLINE_NOTIFY_DEVICE; exitApp unregisters it under the same flag.
        if (AppConfig.localTCPEnabled) {
            localOnlineReceiver = new LocalOnlineBroadcastReceiver();
            registerReceiver(localOnlineReceiver, new IntentFilter("LOCAL_ONLINE_NOTIFY_DEVICE"));
        }

        // initialize bitmap cache for images
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = memClass / 12;
        // sizeOf returns kilobytes, so the limit is a twelfth of the heap. For example, a 256 MB
        // heap gives 262144 / 12 = 21845 KB of bitmaps.
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Sizes are in KB, rounded down but never below 1, so tiny bitmaps still count
                // toward the limit; a 100×100 ARGB_8888 bitmap is 40000 bytes, counted as 39.
                return Math.max(1, value.getByteCount() / 1024);
            }
        };


        if (AppConfig.baiduEnabled) {
            BaiduFragmentFactory.getInstance().init(this);
        }

        if (AppConfig.primeMusicEnabled) {
            GlobalCallbacks.init(this, new com.galsaza.action.prime.PrimeMusicHelper());
        }

        if (AppConfig.tuneInEnabled) {
            TuneInSearchLauncher.init(this, new TuneInListenerImpl());
        }

        // PlaylistContext, TidalManager and RadioRepository are initialized whatever the feature
        // flags say, and isTrialActive is set to true here.
        PlaylistContext.init(this, new com.galsaza.action.newtidal.TidalMusicHelper());
        PlaylistContext.isTrialActive = true;
        TidalManager.getInstance().init(this);
        RadioRepository.getInstance().init(this);
        AppLogger.debug("MUZO-UI", "Application onCreate cost " + (SystemClock.elapsedRealtime() - t0) + " ms");
    }

    /**
     * Called once, from initServices. Each time a Wi‑Fi network becomes available,
     * MediaServerConfig.restart runs 5 s later on RxJava's timer scheduler; the network callback
     * stays registered for the life of the process, and every timer subscription is added to the
     * local CompositeDisposable.
     */
    private void registerWifiCallback() {
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
        final CompositeDisposable disposables = new CompositeDisposable();
        connectivityManager.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                disposables.add(Flowable.timer(5, TimeUnit.SECONDS).subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        MediaServerConfig.restart();
                    }
                }));
            }
        });
    }

    private void registerLifecycleObserver() {
        // The ActivityLifecycleMonitor listener is empty; foreground and background handling
        // happens in the ProcessLifecycleOwner observer below, whose ON_START fires when the first
        // activity starts and ON_STOP after the last one stops.
        ActivityLifecycleMonitor.registerForegroundListener(this, new ActivityLifecycleMonitor.ForegroundListener() {
            @Override
            public void onForeground() {
            }

            @Override
            public void onBackground() {
            }
        });
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            void onAppForeground() {
                AppLogger.info("UI", "LifecycleObserver: enterForeground");
                isForeground = true;
                // On foreground, services resume, failed logs may be resent only when the
                // statistics library is off, and the multicast lock is taken, which also stamps
                // lastForegroundTime.
                resumeServices();
                if (!AppConfig.STATISTICS_LIBRARY) {
                    sendLogsIfNeeded();
                }
                acquireMulticastLock();
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            void onAppBackground() {
                AppLogger.info("UI", "LifecycleObserver: enterBackground");
                isForeground = false;
                pauseServices();
                // Unless the lock is kept, the idle flag depends on time since the last acquire:
                // foreground at t=0 and background at t=60000 ms gives 60000 > 56000, so
                // isIdleTooLong becomes true; at t=50000 it is left unchanged.
                if (!keepMulticastLock) {
                    long current = System.currentTimeMillis();
                    if (current - lastForegroundTime > BACKGROUND_TIMEOUT_MS) {
                        isIdleTooLong = true;
                    }
                    releaseMulticastLock();
                }
            }
        });
    }

    /**
     * Initializes AppLogger first, logs a time base and device info, then points the lpmdpkit and
     * UART library loggers at AppLogger so their output lands in the same log.
     */
    private void initLoggers() {
        AppLogger.init();

        AppLogger.info("Log-Tag", String.format("<<<<<<<TIME_BASE>>>>>>>> SNTP=========== %s ===========", AlarmTimeFormatter.format(new Date())));

        AppUtils.INSTANCE.logDeviceInfo();

        AppFlavorUtils.init();

        LogDelegate.setListener(new LogListener() {
            @Override
            public void info(String tag, String msg) {
                AppLogger.info(tag, msg);
            }

            @Override
            public void error(String tag, String msg) {
                AppLogger.error(tag, msg);
            }

            @Override
            public void debug(String tag, String msg) {
                AppLogger.debug(tag, msg);
            }
        });

        UartLogger.setLogListener(new UartLogListener() {
            @Override
            public void log(String tag, String msg) {
                AppLogger.info(tag, msg);
            }
        });

    }

    private void initFont() {
        if (AppConfig.customFontEnabled) {
            FontConfig.getInstance().checkConfigFlag();
        }
    }

    /**
     * Runs before any AppConfig flag is read in onCreate; theme colors are applied after the
     * defaults.
     */
    private void initConfig() {
        AppConfigurer.applyDefaults();
        ThemeColors.applyTheme();
    }

    /**
     * Order: utility libraries, the play-queue helper, the database, a background load of recent
     * items, the UPnP binding with upnpDeviceManager as registry listener, the connectivity
     * receiver, the repeating alarm, screen sizes and finally the Wi‑Fi callback.
     */
    private void initServices() {
        com.blankj.utilcode.util.Utils.init(this);

        AppInitUtils.init();

        // Installs the app's play-queue helper into the static holder field of the cling playqueue
        // support code.
        org.teleal.cling.support.playqueue.callback.source.PlayQueueHelperHolder.playQueueHelper = com.galsaza.action.playqueue.PlayQueueHelper.create(this);

        database = SavedConfigDbHelper.getDatabase(getApplicationContext());

        // The recent collection loads on its own thread so onCreate does not wait for it.
        new Thread() {
            public void run() {
                RecentCollectionLoader.loadRecentCollection();
            }
        }.start();

        DeviceModelStore.getInstance().init(this);
        serviceController = new UpnpServiceBinder(this);
        upnpDeviceManager = new UpnpRegistryListener(this);
        serviceController.setRegistryListener(upnpDeviceManager);
        serviceController.bindUpnpService();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(ACTION_LOAD_AUDIO_IMAGES);
        filter.addAction(ACTION_RESEARCH_LOAD_AUDIO_IMAGES);
        // connectivityReceiver is a field initializer, so it already exists when this runs;
        // release unregisters it.
        registerReceiver(connectivityReceiver, filter);

        AppStateObserver.getInstance().register(this);

        // Initial connectivity value; connectivityReceiver updates it each time Wi‑Fi reports
        // CONNECTED.
        WAApplication.instance.networkAvailable = !com.galsaza.utils.NetworkUtils2.isOffline();

        isAppReady = true;
        isInitialized = false;

        // Repeating alarm every 10 s (10 * 1000 ms) starting now, keyed by the action string;
        // exitApp cancels it with the same action.
        AlarmTimerUtils.startRepeatingAlarm(this, System.currentTimeMillis(), 10 * 1000L, "com.galsaza.TIMER_ACTION_REPEATING", 0);

        WAApplication.instance.menuDrawerWidth = MenuDrawer.DisplayUtils.getWidth(this);
        WAApplication.instance.menuDrawerHeight = MenuDrawer.DisplayUtils.getHeight(this);

        registerWifiCallback();
    }

    /**
     * Tears down what initServices and the lock-screen setup created: the statistics and
     * saved-config databases, the UPnP binding, connectivityReceiver, LockService and the
     * AppStateObserver registration. The close and unregister steps swallow exceptions so the
     * later teardown still runs.
     */
    public void release() {
        try {
            StatisticManager.getInstance().closeDB();
            database.close();
        } catch (Exception e) {
        }

        serviceController.unbindUpnpService();

        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }

        AppLogger.info("MUZO-UI", "----------end of main----------");

        if (AppConfig.LOCK_SCREEN) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (!OverlayManager.getInstance().isOverlayShown() && !Settings.canDrawOverlays(getApplicationContext())) {
                    stopService(new Intent(this, LockService.class));
                } else {
                    stopService(new Intent(this, LockService.class));
                }
            } else {
                stopService(new Intent(this, LockService.class));
            }
        }

        AppStateObserver.getInstance().unregister(this);

    }

    /**
     * Null unless AppConfig.lpDiscovery is on; exitApp guards it with that flag and every other
     * method outside onCreate checks it for null.
     */
    BonjourManager lpDiscoveryManager;
    LocalOnlineBroadcastReceiver localOnlineReceiver;
    Timer discoveryTimer;

    /**
     * Re-enables isMulticastActive, stamps lastForegroundTime and takes the Wi‑Fi multicast lock;
     * the isHeld check keeps repeated calls from stacking acquisitions, since a MulticastLock is
     * reference-counted by default.
     */
    public void acquireMulticastLock() {
        lastForegroundTime = System.currentTimeMillis();
        multicastLockGuard.lock();
        isMulticastActive = true;
        if (multicastLock == null) {
            wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            multicastLock = wifiManager.createMulticastLock(getClass().getSimpleName());
        }

        if (!multicastLock.isHeld()) {
            multicastLock.acquire();
        }
        multicastLockGuard.unlock();
    }

    /**
     * Does nothing while keepMulticastLock is set, though the finally still unlocks the guard;
     * otherwise clears isMulticastActive, which pauses the UPnP search task, and releases the
     * Wi‑Fi lock if it is held.
     */
    public void releaseMulticastLock() {
        try {
            multicastLockGuard.lock();
            if (keepMulticastLock) {
                return;
            }
            isMulticastActive = false;
            if (multicastLock != null && multicastLock.isHeld()) {
                multicastLock.release();
            }
        } catch (Exception e) {
        } finally {
            multicastLockGuard.unlock();
        }
    }

    /**
     * Queries ActivityManager's running processes and returns true only when the process named
     * after the package has IMPORTANCE_FOREGROUND; a null list or any exception gives false.
     */
    public boolean isAppForeground() {
        try {
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            String pkName = getApplicationContext().getPackageName();

            List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();
            if (procInfos == null) {
                return false;
            }

            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.processName.equals(pkName)) {
                    int importance = procInfo.importance;
                }
            }

            for (ActivityManager.RunningAppProcessInfo procInfo : procInfos) {
                if (procInfo.processName.equals(pkName) &&
                        procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns at once without an available active network; the first call that has one clears
     * isFirstMarketCheck and logs, and later calls return early.
     */
    private void checkMarketAvailability() {
        boolean networkConnected = false;

        if (null != connectivityManager) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                networkConnected = info.isAvailable();
            }
        }

        if (!networkConnected) {
            return;
        }

        if (!isFirstMarketCheck) {
            return;
        }

        isFirstMarketCheck = false;

        AppLogger.debug("MUZO-UI", "non add to app market");

    }

    /**
     * Resends logs that failed earlier. Offline calls return before counting; online ones bump
     * foregroundCount, so counts 1 and 2 return and the third gives 3 > 2, resets to 0 and
     * continues. It then needs LogCache.hasFailedLog, fills the cached item and uploads from
     * LogReportHelper.logDir; the cache is cleared only on success.
     */
    private void sendLogsIfNeeded() {
        boolean networkConnected = false;

        if (null != connectivityManager) {
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null) {
                networkConnected = info.isAvailable();
            }
        }

        if (!networkConnected) {
            return;
        }

        foregroundCount++;
        if (foregroundCount <= foregroundLimit) {
            return;
        }

        foregroundCount = 0;

        LogCache cache = LogCache.getInstance();
        if (!cache.hasFailedLog()) {
            return;
        }

        AppLogger.info("MUZO-UI", "send Log init ready");

        String appName = WAApplication.instance.getAppName();
        // Spaces are removed from the app name, so "my app" becomes "myapp".
        appName = appName.replaceAll(" ", "");

        LogInfoItem oLogInfo = cache.getLogInfoItem();
        oLogInfo.feedback_type = "FeedbackDebug";
        oLogInfo.appName = appName;
        oLogInfo.subject = "History Feedback";
        oLogInfo.email = "";
        oLogInfo.desc = "Last failed to send logs";
        oLogInfo.filePath = LogReportHelper.logDir;

        LogUploader.getInstance().uploadLogs(oLogInfo, new LogUploader.UploadCallback() {
            @Override
            public void onSuccess2(HttpResponse rsp) {
                LogCache.getInstance().clear();
                AppLogger.info("MUZO-UI", "send Log onSuccess");
            }

            @Override
            public void onFailure(Exception e) {
                if (null != e) {
                    AppLogger.info("MUZO-UI", "send Log onFailure: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Releases the flag-gated pieces under the same flags that created them, then the multicast
     * lock, both timers, the device poller and the repeating alarm, and saves a false first-run
     * status before System.exit(0) ends the process, so nothing placed after it runs.
     */
    public void exitApp() {
        if (AppConfig.baiduEnabled) {
            BaiduFragmentFactory.getInstance().release(this);
        }

        if (AppConfig.lpDiscovery) {
            lpDiscoveryManager.release();
        }

        if (AppConfig.localTCPEnabled) {
            unregisterReceiver(localOnlineReceiver);
        }
        AppServiceRegistry.unregister(this);

        AppLogger.close(this);

        if (AppConfig.bleSetupEnabled || AppConfig.blePairEnabled || AppConfig.bleConnectEnabled) {
            if (AppConfig.bleDisconnectOnExit) {
                BleProvisionManager.getInstance().disconnect();
            }
            BleServiceManager.getInstance().disconnect();
        }
        releaseMulticastLock();

        stopUpnpSearchTimer();
        if (null != discoveryTimer) {
            discoveryTimer.cancel();
        }
        UpnpDeviceManager.getInstance().stopPoller();

        AppFirstTimeSessions.saveAppRunFirstStatus(false);
        AlarmTimerUtils.cancelAlarm(this, "com.galsaza.TIMER_ACTION_REPEATING");

        System.exit(0);

    }

    /**
     * Shared throttle for both toast methods: a toast shows only if more than 2000 ms have passed
     * since the last one shown. It starts at construction time, so toasts in the first 2 s after
     * the application object is created are dropped.
     */
    long lastToastTime = System.currentTimeMillis();
    long currentToastTime = 0;

    /**
     * Falls back to the application context when activity is null. Off the main thread, a new
     * thread posts the throttle check and the toast to the main looper, since toasts are shown on
     * the main thread. With the last toast at t=0, a call at t=1500 ms is dropped and one at
     * t=2500 ms is shown and becomes the new reference.
     */
    public void showToast(Activity activity, boolean isShow, final String msg) {
        if (!isShow) {
            return;
        }

        final Context toastContext = activity != null ? activity : WAApplication.instance;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Thread() {
                public void run() {
                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {

                        public void run() {
                            currentToastTime = System.currentTimeMillis();
                            if (currentToastTime - lastToastTime > 2000) {
                                lastToastTime = System.currentTimeMillis();
                                CustomToast.makeText(toastContext, 0, msg).show();
                            }
                        }
                    });
                }
            }.start();

        } else {
            currentToastTime = System.currentTimeMillis();
            if (currentToastTime - lastToastTime > 2000) {
                lastToastTime = System.currentTimeMillis();
                CustomToast.makeText(toastContext, 0, msg).show();
            }
        }
    }

    /**
     * Same throttle and threading as showToast and the same lastToastTime, so a toast from either
     * method suppresses both for 2 s.
     */
    public void showToastWithDuration(Activity activity, boolean isShow, final String msg, final int duration) {
        if (!isShow) {
            return;
        }

        final Context toastContext = activity != null ? activity : WAApplication.instance;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Thread() {
                public void run() {
                    Handler handler = new Handler(getMainLooper());
                    handler.post(new Runnable() {

                        public void run() {
                            currentToastTime = System.currentTimeMillis();
                            if (currentToastTime - lastToastTime > 2000) {
                                lastToastTime = System.currentTimeMillis();
                                CustomToast.makeTextWithDuration(toastContext, 0, msg, duration).show();
                            }
                        }
                    });
                }
            }.start();

        } else {
            currentToastTime = System.currentTimeMillis();
            if (currentToastTime - lastToastTime > 2000) {
                lastToastTime = System.currentTimeMillis();
                CustomToast.makeTextWithDuration(toastContext, 0, msg, duration).show();
            }
        }
    }

    /**
     * Single dialog shared by toggleLoadingDialog, showCountdownDialog and showLoadingDialogTimed;
     * each touches it inside runOnUiThread.
     */
    LoadingDialog loadingDialog = null;

    /**
     * Countdown from the last showCountdownDialog; toggleLoadingDialog with isShow false cancels
     * it so its onFinish cannot dismiss a later dialog.
     */
    private CountDownTimer dialogCountDown;

    /**
     * Show: if a dialog is already showing only its message changes, otherwise a new
     * non-cancelable dialog is built on this activity. Hide: cancels any countdown, dismisses a
     * showing dialog and clears the field. A null activity returns without doing anything.
     */
    public void toggleLoadingDialog(final Activity activity, final boolean isShow, final String msg) {
        if (null == activity) {
            return;
        }
        if (null == WAApplication.instance.getApplicationContext()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (isShow) {
                        if (null != loadingDialog && loadingDialog.isShowing()) {
                            WAApplication.this.loadingDialog.setMessage(msg);
                            return;
                        }

                        WAApplication.this.loadingDialog = new LoadingDialog(activity);
                        WAApplication.this.loadingDialog.setMessage(msg);
                        WAApplication.this.loadingDialog.setCanceledOnTouchOutside(false);
                        WAApplication.this.loadingDialog.setCancelable(false);
                        WAApplication.this.loadingDialog.show();
                    } else {
                        if (null != dialogCountDown) {
                            dialogCountDown.cancel();
                        }
                        if (null != loadingDialog && loadingDialog.isShowing()) {
                            WAApplication.this.loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Shows a non-cancelable dialog that its CountDownTimer dismisses after countDown ms; it ticks
     * every 1000 ms, but only onFinish acts. If a dialog is already showing, the existing
     * countdown restarts from its original length and only the message changes, so the new
     * countDown is unused in that case.
     */
    public void showCountdownDialog(final Activity activity, final long countDown, final String msg) {
        if (null == activity) {
            return;
        }
        if (null == WAApplication.instance.getApplicationContext()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (null != loadingDialog && loadingDialog.isShowing()) {
                        if (null != dialogCountDown) {
                            dialogCountDown.cancel();
                            dialogCountDown.start();
                        }
                        loadingDialog.setMessage(msg);
                        return;
                    }

                    loadingDialog = new LoadingDialog(activity);
                    loadingDialog.setMessage(msg);

                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    dialogCountDown = new CountDownTimer(countDown, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            // onFinish dismisses the dialog but leaves loadingDialog set; the
                            // isShowing checks elsewhere then see a dismissed dialog.
                            if (null != loadingDialog) {
                                WAApplication.this.loadingDialog.dismiss();
                            }
                        }
                    };

                    dialogCountDown.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    Thread sleepThread;

    public void showLoading(Activity activity, boolean isShow, long timeout) {
        showLoadingDialogTimed(activity, isShow, SkinStrings.getString("adddevice_Loading____"), timeout);
    }

    /**
     * Starts a thread that sleeps timeouts ms and then hides the dialog through
     * toggleLoadingDialog, whatever isShow was; an interrupt ends the sleep early and still hides.
     * Showing replaces any visible dialog instead of reusing it, so timeouts 10000 shows now and
     * hides about 10 s later unless another call hid it first.
     */
    public void showLoadingDialogTimed(final Activity activity, final boolean isShow, final String msg, final long timeouts) {

        if (null == activity) {
            return;
        }

        if (null == WAApplication.instance.getApplicationContext()) {
            return;
        }

        sleepThread = null;

        sleepThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeouts);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                toggleLoadingDialog(activity, false, msg);
            }
        });
        sleepThread.start();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isShow) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                        }
                        loadingDialog = new LoadingDialog(activity);
                        loadingDialog.setMessage(msg);
                        loadingDialog.setCanceledOnTouchOutside(false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                    } else {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    // Removes a leading and a trailing double quote, trimming after each removal.
    public static String stripQuotes(String value) {
        // Null gives an empty string. Because the leading removal trims, "\" a \"" becomes "a \""
        // and then "a", and "\"x\" " loses both quotes.
        if (null == value) {
            return "";
        }
        if (value.startsWith("\"")) {
            value = value.substring(1);
            value = value.trim();
        }

        // Tested on the string as it now stands, so a value like "x\" " with no leading quote
        // keeps its trailing quote, since nothing trimmed the space first.
        if (value.endsWith("\"")) {
            value = value.substring(0, value.length() - 1);
            value = value.trim();
        }
        return value;
    }

    Timer upnpSearchTimer = null;

    /**
     * Replaces any running timer so only one search loop exists; the task first runs after 2 s and
     * then 5 s after each previous run, calling serviceController.search() only while
     * isMulticastActive.
     */
    public void startUpnpSearchTimer() {
        AppLogger.debug("UPnP", "WAApplication:startUpnpSearchTimer: " + "startUpnpSearchTimer");
        if (upnpSearchTimer != null) {
            upnpSearchTimer.cancel();
            upnpSearchTimer = null;
        }
        if (upnpSearchTimer == null) {
            upnpSearchTimer = new Timer();
        }
        upnpSearchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (serviceController != null && isMulticastActive) {
                    serviceController.search();
                }
            }
        }, 2000, 5000);
    }

    /**
     * Called from pauseServices and exitApp; safe to repeat, since the null check makes a second
     * call a no-op.
     */
    public void stopUpnpSearchTimer() {
        AppLogger.debug("UPnP", "WAApplication:stopUpnpSearchTimer: " + "stopUpnpSearchTimer");
        if (upnpSearchTimer != null) {
            upnpSearchTimer.cancel();
            upnpSearchTimer = null;
        }
    }

    /**
     * Drops every known device: each uuid listed by UpnpDeviceManager is removed through
     * upnpDeviceManager, then the service map, current model, model cache, the registry's remote
     * devices (only when the UPnP service is bound), both device lists and album info are cleared.
     * Static synchronized, so it shares the class lock with disconnectCurrentDevice.
     */
    public static synchronized void disconnectAllDevices() {
        List<DeviceItem> items = UpnpDeviceManager.getInstance().getDeviceList();
        for (int i = 0; i < items.size(); i++) {
            DeviceItem d = items.get(i);
            upnpDeviceManager.removeOfflineDevice(d.uuid);
        }
        ServiceManager.getInstance().clearServices();
        DeviceModelStore.getInstance().clearCurrent();
        DeviceModelStore.getInstance().clearCache();
        if (WAApplication.instance != null && WAApplication.instance.upnpService != null &&
                WAApplication.instance.upnpService.getRegistry() != null) {
            WAApplication.instance.upnpService.getRegistry().removeAllRemoteDevices();
        }
        UpnpDeviceManager.getInstance().clearDevices();
        SlaveDeviceManager.getInstance().clearDevices();
        AlbumInfoManager.getInstance().clear();
    }

    /**
     * Clears the current model and removes the registry's local devices; unlike
     * disconnectAllDevices it reads instance.upnpService without null checks, so it needs the UPnP
     * service bound.
     */
    public static synchronized void disconnectCurrentDevice() {
        DeviceModelStore.getInstance().clearCurrent();
        WAApplication.instance.upnpService.getRegistry().removeAllLocalDevices();
    }

    public String getAppVersion() {
        return AppUtils.INSTANCE.getPackageId();
    }

    /**
     * Returns the last dot-separated segment of the package name, e.g. "a.b.player" gives
     * "player"; a name without dots is returned whole, and any failure gives a single space.
     */
    public String getAppName() {
        try {
            String appPkgName = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.packageName;
            int index = appPkgName.lastIndexOf(".");
            if (index != -1) {
                appPkgName = appPkgName.substring(index + 1);
            }
            return appPkgName;

        } catch (Exception e) {
            return " ";
        }
    }

    public synchronized DlnaServiceProvider getCurrentService() {
        return currentService;
    }

    public synchronized void setCurrentService(DlnaServiceProvider currentService) {
        this.currentService = currentService;
    }

    /**
     * This getter, getCurrentDlnaService, getPlayController and setDlnaService are aliases for the
     * synchronized getCurrentService and setCurrentService pair.
     */
    public DlnaServiceProvider getDlnaService() {
        return getCurrentService();
    }

    public DlnaServiceProvider getCurrentDlnaService() {
        return getCurrentService();
    }

    public DlnaServiceProvider getPlayController() {
        return getCurrentService();
    }

    public void setDlnaService(DlnaServiceProvider service) {
        setCurrentService(service);
    }

    /** Shows (or hides) the loading dialog with the message over the activity. */
    public void showProgressDialog(Activity activity, boolean isShow, String msg) {
        toggleLoadingDialog(activity, isShow, msg);
    }

    /**
     * Looks up ServiceManager by currentDevice's uuid; null when no device is selected or none is
     * registered for it. Synchronized on this object, the same monitor as the current-service
     * accessors.
     */
    public synchronized DlnaServiceProvider getCurrentDeviceService() {
        DeviceItem curr = instance.currentDevice;
        if (null != curr) {
            return ServiceManager.getInstance().getService(curr.uuid);
        }
        return null;
    }

    /**
     * On CONNECTIVITY_ACTION with Wi‑Fi CONNECTED it refreshes networkAvailable, broadcasts "wifi
     * connected", sets wifiConnected and pushes the SSID to discovery; on DISCONNECTED it
     * broadcasts "wifi disconnected", clears wifiConnected and calls restartLpDiscovery. Other
     * Wi‑Fi states, such as CONNECTING, change nothing. Every action then goes to handleAction.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent arg1) {
            String action = arg1.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

                NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                        .getState();
                if (wifiState == NetworkInfo.State.CONNECTED) {
                    boolean networkOK = !com.galsaza.utils.NetworkUtils2
                            .isOffline();
                    if (networkOK != WAApplication.instance.networkAvailable) {
                        WAApplication.instance.networkAvailable = networkOK;
                    }

                    // The action string holds two spaces between its words; any receiver must
                    // match it exactly.
                    sendBroadcast(new Intent("wifi  connected"));
                    WAApplication.instance.wifiConnected = true;
                    updateNetworkState();
                } else if (wifiState == NetworkInfo.State.DISCONNECTED) {
                    sendBroadcast(new Intent("wifi disconnected"));
                    WAApplication.instance.wifiConnected = false;
                    restartLpDiscovery();
                }
            }

            handleAction(action);
        }

        // Both audio-image actions return here without further work.
        public void handleAction(String action) {
            if (action.equals(ACTION_LOAD_AUDIO_IMAGES)) {
                return;
            }

            if (action.equals(ACTION_RESEARCH_LOAD_AUDIO_IMAGES)) {
                return;
            }

            if (action.equals(ACTION_RESTART_UPNP_SERVICE)) {
            }
        }
    };

    /**
     * Returns 20 when AppConfig.shortPollInterval is set and 60 otherwise.
     */
    public int getPollInterval() {
        int interval = AppConfig.shortPollInterval ? 20 : 60;
        return interval;
    }

    /**
     * Created in onCreate with a limit of one twelfth of the heap in KB; the bitmap helpers below
     * assume onCreate has run.
     */
    private LruCache bitmapCache;

    /**
     * Keeps the first bitmap stored under a key; a later put under the same key is ignored until
     * removeBitmap. The lookup also marks the entry as recently used, as LruCache.get does.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (getBitmap(key) == null) {
            bitmapCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmap(String key) {
        return (Bitmap) bitmapCache.get(key);
    }

    public void removeBitmap(String key) {
        if (getBitmap(key) != null) {
            bitmapCache.remove(key);
        }
    }

    /**
     * Only uuids starting with "uuid:" in any letter case, such as "UUID:abc", are passed on;
     * others are ignored.
     */
    @Override
    public void onDeviceOnline(ZentaLiaService device) {
        if (device.getUuid().toLowerCase().startsWith("uuid:")) {
            OnlineDeviceHandler.handleOnline(device);
        }
    }

    @Override
    public void onDeviceOffline(ZentaLiaService device) {
        // Offline events are forwarded without the "uuid:" prefix filter.
        OnlineDeviceHandler.handleOffline(device);
    }

    @Override
    public void onDeviceUpdate(ZentaLiaService device) {
        if (device.getUuid().toLowerCase().startsWith("uuid:")) {
            OnlineDeviceHandler.handleOnline(device);
        }
    }

    /**
     * A known device with status is subscribed on its service when upnp_version >= 2000 (skipped
     * if no service exists yet) and refreshed through upnpDeviceManager otherwise; e.g. 2000
     * subscribes and 1999 refreshes. Unknown devices, or ones without devStatus, are handled as an
     * update and pass the "uuid:" filter.
     */
    @Override
    public void onDeviceReady(ZentaLiaService device) {
        AppLogger.info("UPnP", "LPServiceReady: device=" + device);
        if (device == null) {
            return;
        }
        String uuid = device.getUuid();
        DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
        if (item != null && item.devStatus != null) {
            if (item.devInfoExt.upnp_version >= 2000) {
                DlnaServiceProvider service = ServiceManager.getInstance().getService(uuid);
                if (service == null) {
                    return;
                }
                service.subscribeAll();
            } else {
                upnpDeviceManager.refreshDevice(uuid);
            }

        } else {
            onDeviceUpdate(device);
        }
    }


    /**
     * resumeServices and pauseServices mirror each other and are called on foreground and
     * background by the lifecycle observer: discovery start and stop, the UPnP search timer, and
     * the per-device UART clients.
     */
    public void resumeServices() {
        if (lpDiscoveryManager != null) {
            lpDiscoveryManager.start();
        }
        startUpnpSearchTimer();
        createUartConnections();
    }

    public void pauseServices() {
        if (lpDiscoveryManager != null) {
            lpDiscoveryManager.stop();
        }
        stopUpnpSearchTimer();
        clearUartConnections();
    }

    /**
     * Closes and detaches each device's UART client; clearing the service's handler slot is what
     * lets createUartConnections open a fresh client on the next resume.
     */
    private void clearUartConnections() {
        List<DeviceItem> itemlist = UpnpDeviceManager.getInstance().getDeviceList();
        if (itemlist != null && itemlist.size() > 0) {
            for (DeviceItem item : itemlist) {
                DlnaServiceProvider service = ServiceManager.getInstance().getService(item.uuid);
                // Read once: a status read on another thread may hand the client on meanwhile.
                com.zentalia.uart.client.PlayerClient client = service == null ? null : service.getCancelHandler();
                if (client != null) {
                    Log.i("UartPresenter", "clear " + item.IP + ":" + item.devStatus.uart_pass_port);
                    client.close();
                    service.setCancelHandler(null);
                }
            }
        }
    }

    /**
     * Opens a client only for a device whose service has none yet and whose devStatus reports
     * uart_pass_port > 0, so a null or 0 port is skipped. The client is started before it is
     * stored on the service, and its PassThroughListener carries the device uuid.
     */
    private void createUartConnections() {
        List<DeviceItem> itemlist = UpnpDeviceManager.getInstance().getDeviceList();
        if (itemlist != null && itemlist.size() > 0) {
            for (DeviceItem item : itemlist) {
                DlnaServiceProvider service = ServiceManager.getInstance().getService(item.uuid);
                if (service != null && service.getCancelHandler() == null) {
                    if (item.devStatus != null && item.devStatus.uart_pass_port != null && item.devStatus.uart_pass_port > 0) {
                        Log.i("UartPresenter", "create " + item.IP + ":" + item.devStatus.uart_pass_port);
                        com.zentalia.uart.client.PlayerClient playerClient = new com.zentalia.uart.client.PlayerClient(item.Name, item.IP, item.devStatus.uart_pass_port, new PassThroughListener(item.uuid));
                        playerClient.start();
                        service.setCancelHandler(playerClient);
                    }
                }
            }
        }
    }

    /**
     * Discovery library log callback, written to AppLogger at info level.
     */
    @Override
    public void onLog(String tag, String content) {
        AppLogger.info(tag, content);
    }

    public void refreshLpDevices() {
        if (lpDiscoveryManager == null) {
            return;
        }
        lpDiscoveryManager.notifyExistingDevices();
    }

    /**
     * Called at startup under the network-state check and on each Wi‑Fi CONNECTED broadcast; a
     * no-op when discovery is off.
     */
    public void updateNetworkState() {
        if (lpDiscoveryManager == null) {
            return;
        }
        // Passes the previous value and the value from NetworkUtils.getSSID(), then stores the new one.
        // On the first call, the previous value is "".
        String networkSSID = NetworkUtils.getSSID();
        lpDiscoveryManager.onNetworkConnected(lastNetworkName, networkSSID);
        lastNetworkName = networkSSID;
    }

    /**
     * Notifies existing devices first and then reports the network as disconnected; called from
     * connectivityReceiver on Wi‑Fi DISCONNECTED.
     */
    public void restartLpDiscovery() {
        if (lpDiscoveryManager == null) {
            return;
        }
        lpDiscoveryManager.notifyExistingDevices();
        lpDiscoveryManager.onNetworkDisconnected();
    }

    /**
     * Passes the name to reconfirmDevice; a no-op when discovery is off.
     */
    public void setLpDeviceName(String name) {
        if (lpDiscoveryManager == null) {
            return;
        }

        lpDiscoveryManager.reconfirmDevice(name);
    }

    /**
     * Written by saveCurrentSsid; kept apart from lastNetworkName, which only updateNetworkState
     * maintains.
     */
    public String currentSsid;

    /** The speaker whose Alexa sign-in the app is going through. */
    public DeviceItem alexaDevice;

    /** The speaker that must be upgraded before it can be used; the upgrade screen reads it. */
    public DeviceItem forceUpgradeDevice;

    /** Set when the user leaves the app from the setup flow, so that its screens close. */
    public boolean isAppExiting = false;

    /** While set, volume changes from the speaker do not move the volume bar. */
    public boolean volumeLocked = false;

    /** Keeps the SSID of the network the phone is on. */
    public static void saveCurrentSsid(String ssid) {
        // Writes through the static instance, so it needs onCreate to have run.
        instance.currentSsid = ssid;
    }
    /**
     * Previous SSID handed to onNetworkConnected; only updateNetworkState changes it.
     */
    String lastNetworkName = "";

}
