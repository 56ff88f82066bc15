/*
 * Discovers devices on the local network over DNS-SD and reports them to a DeviceListener. Each
 * found service goes from browse to resolve (host, port, TXT uuid, security, bootid) to an address
 * query, and the result is stored in ObjectRegistry by uuid and reported as online, ready or
 * update. Browsing runs only while both the lifecycle flag (start/stop) and the network flag
 * (onNetworkConnected/onNetworkDisconnected) are 1. A lost service, and every cached device
 * whenever browsing can begin, gets an offline message delayed 5 seconds on the main thread;
 * resolving the same uuid again within that window cancels it.
 */
package com.zentalia.bonjour.core;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;
import com.zentalia.audioconfig.AudioConfig;
import com.zentalia.bonjour.logging.AppLogger;
import com.zentalia.bonjour.model.ZentaLiaService;
import com.zentalia.registry.ObjectRegistry;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BonjourManager {

    private static final String TAG = "BonjourSDK";

    /**
     * Maps the browse service name to the uuid read from its TXT record; filled on resolve and
     * consumed on serviceLost to find which device to take offline.
     */
    private Map<String, String> uuidByServiceName = new HashMap<>();

    /**
     * Browse type, also used as a substring filter on each reported regType; a value from
     * setServiceType applies to the filter at once and to browsing on the next startBrowse.
     */
    private String serviceType = "_zentalia._tcp";

    private DNSSD dnssd;

    private Application application;
    /**
     * Receives online, ready, update and offline events; every call site skips it when null.
     */
    private DeviceListener listener;

    /**
     * Notified after each answered address query, whichever DeviceListener event fired.
     */
    private DeviceResolvedListener resolvedListener;

    /**
     * Notified after the DeviceListener when a delayed offline message fires.
     */
    private OfflineListener offlineListener;

    public BonjourManager(Context context, DeviceListener listener) {
        if (context == null || !(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be your ApplicationContext");
        }

        this.application = (Application) context;
        this.listener = listener;

        // For this one brand and model the embedded DNS-SD implementation is created; every other
        // device uses the bindable one.
        if (android.os.Build.BRAND.equals("samsung")
                && android.os.Build.MODEL.equals("SM-C7100")) {
            dnssd = new DNSSDEmbedded(context, 0);
        } else {
            dnssd = new DNSSDBindable(context);
        }
    }

    public void setLogCallback(AppLogger.LogCallback callback) {
        AppLogger.setLogCallback(callback);
    }

    public void setDeviceListener(DeviceListener listener) {
        this.listener = listener;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    /**
     * Stops browsing and empties the registry and the name-to-uuid map; the started and network
     * flags keep their values, so start() after release returns early unless stop() ran first.
     */
    public void release() {
        stopBrowse();
        ObjectRegistry.clear();
        uuidByServiceName.clear();
    }

    /**
     * Handle of the running browse; non-null means browsing is active, and the resolve and query
     * stages drop their work once it is null.
     */
    private DNSSDService browseService;

    /**
     * Returns at once when not browsing; otherwise stops the browse and clears the handle so
     * startBrowse can run again.
     */
    synchronized private void stopBrowse() {
        if (browseService == null) {
            return;
        }

        try {
            AppLogger.info(TAG, logPrefix() + "mDNS stop");
            browseService.stop();
            browseService = null;
        } catch (Exception e) {
            e.printStackTrace();
            AppLogger.error(TAG, logPrefix() + "mDNS stop Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Starts browsing only when no browse is active, started is 1 and networkReady is 1; start()
     * and handleNetworkConnected each set one flag and rely on this check for the other.
     */
    synchronized private void startBrowse() {
        // 不能重复调用browse
        if (browseService != null) {
            return;
        }
        // 生命周期
        if (started != 1) {
            return;
        }
        // 网络连接状态
        if (networkReady != 1) {
            return;
        }

        try {
            AppLogger.info(TAG, logPrefix() + "mDNS start");
            // A DNSSDException leaves the handle null, so a later start or reconnect tries again.
            browseService = dnssd.browse(serviceType, new BrowseListener() {
                @Override
                public void serviceFound(DNSSDService browser, int flags, int ifIndex, final String serviceName, final String regType, final String domain) {
                    // 只处理regType包含serviceType的服务
                    if (regType.contains(serviceType)) {
                        // A browse-only record is built and passed on to resolve; its uuid is not
                        // known yet.
                        ZentaLiaService zentaLiaService = new ZentaLiaService.Builder(flags, ifIndex, serviceName, regType, domain).build();
                        AppLogger.info(TAG, logPrefix() + "deviceName=" + serviceName + zentaLiaService + ":device find");
                        resolveService(zentaLiaService);
                    }
                }

                @Override
                public void serviceLost(DNSSDService browser, int flags, int ifIndex, final String serviceName, final String regType, final String domain) {
                    // 只处理regType包含serviceType的服务
                    if (!regType.contains(serviceType)) return;

                    // Removing the entry means a second loss report for the same name finds
                    // nothing until the service is resolved again.
                    String uuid = uuidByServiceName.remove(serviceName);
                    // Services never resolved, or resolved without a uuid in TXT, get no offline
                    // event.
                    if (TextUtils.isEmpty(uuid)) {
                        return;
                    }
                    AppLogger.info(TAG, logPrefix() + "deviceName=" + serviceName + ":device offline after 5s, mDNS notify");
                    ZentaLiaService device = new ZentaLiaService.Builder(flags, ifIndex, serviceName, regType, domain).setUuid(uuid).build();
                    // The message code is the uuid's hashCode, so a pending offline for the same
                    // device is replaced and its 5-second timer restarts; serviceResolved removes
                    // the same code to cancel it.
                    offlineHandler.removeMessages(uuid.hashCode());
                    Message msg = offlineHandler.obtainMessage(uuid.hashCode());
                    msg.obj = device;
                    offlineHandler.sendMessageDelayed(msg, 5000);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    AppLogger.error(TAG, logPrefix() + "browse operationFailed errorCode:" + errorCode + "  " + service.toString());
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            AppLogger.error(TAG, logPrefix() + "mDNS start DNSSDException: " + e.getLocalizedMessage());
        }
    }

    // mDNS Resolve
    synchronized private void resolveService(final ZentaLiaService device) {
        // Drops the resolve when browsing stopped after the service was found.
        if (browseService == null) return;
        try {
            dnssd.resolve(device.getFlags(), device.getIfIndex(), device.getServiceName(), device.getRegType(), device.getDomain(), new ResolveListener() {
                // Lets only the first callback, success or failure, act; later callbacks return at
                // once.
                private AtomicBoolean resolved = new AtomicBoolean(false);

                @Override
                public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                    if (!resolved.compareAndSet(false, true)) {
                        return;
                    }
                    // Stops the resolve after the first answer so no further results arrive for
                    // it.
                    resolver.stop();
                    // Without a uuid key in TXT the value stays empty; the mapping is still
                    // stored, which makes serviceLost ignore this service later.
                    String uuid = "";
                    if (txtRecord != null && txtRecord.containsKey("uuid")) {
                        uuid = txtRecord.get("uuid");
                    }
                    uuidByServiceName.put(device.getServiceName(), uuid);
                    // Cancels a pending delayed offline for this uuid, so a device that reappears
                    // within 5 seconds is never reported offline.
                    offlineHandler.removeMessages(uuid.hashCode());

                    String security = "";
                    if (txtRecord != null && txtRecord.containsKey("security")) {
                        security = txtRecord.get("security");
                    }

                    String bootid = "";
                    if (txtRecord != null && txtRecord.containsKey("bootid")) {
                        bootid = txtRecord.get("bootid");
                    }

                    // Copies the browse fields from device and adds the resolve results; the TXT
                    // map is kept whole as well as split into uuid, security and bootid.
                    ZentaLiaService resolvedDevice = new ZentaLiaService.Builder(device)
                            .setFullName(fullName).setHostName(hostName).setPort(port).setTxtRecord(txtRecord).setUuid(uuid)
                            .setSecurity(security).setBootid(bootid)
                            .build();
                    queryRecord(resolvedDevice);
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    if (!resolved.compareAndSet(false, true)) {
                        return;
                    }
                    AppLogger.error(TAG, logPrefix() + "resolve operationFailed errorCode:" + errorCode + "  " + service.toString());
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            AppLogger.error(TAG, logPrefix() + "resolve DNSSDException:" + e.getLocalizedMessage());
        }

    }

    // mDNS queryRecord
    synchronized private void queryRecord(final ZentaLiaService device) {
        // Like resolveService, drops the query if browsing has stopped meanwhile.
        if (browseService == null) return;
        try {
            // Asks for rrtype 1 in rrclass 1, the DNS A record in class IN, so the answer's rdata
            // holds an IPv4 address.
            dnssd.queryRecord(0, device.getIfIndex(), device.getHostName(), 1, 1, new QueryListener() {
                private AtomicBoolean resolved = new AtomicBoolean(false);

                @Override
                public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                    if (!resolved.compareAndSet(false, true)) {
                        return;
                    }
                    query.stop();
                    String ip = "";
                    try {
                        // Four bytes of rdata give a dotted IPv4 string; a length InetAddress
                        // rejects throws UnknownHostException and leaves ip empty.
                        ip = InetAddress.getByAddress(rdata).getHostAddress();
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                        AppLogger.error(TAG, logPrefix() + "queryAnswered getByAddress Exception: " + e.getLocalizedMessage());
                    }

                    ZentaLiaService.Builder builder = new ZentaLiaService.Builder(device);
                    builder.setFullName(fullName).setRrtype(rrtype).setRrclass(rrclass).setRdata(rdata).setTtl(ttl)
                            .setIp(ip).setTime(new Date());

                    ZentaLiaService resolvedDevice = builder.build();
                    AppLogger.info(TAG, logPrefix() + "deviceName=" + resolvedDevice.getServiceName() + resolvedDevice + ":device resolved");

                    // A null result is treated as the first sighting of this uuid; otherwise
                    // cached is compared with the new record.
                    final ZentaLiaService cached = ObjectRegistry.register(resolvedDevice.getUuid(), resolvedDevice);

                    if (cached != null) {
                        // ip, security and bootid count as changed only when the cached value was
                        // non-empty and differs; port counts on any difference. Example: cached
                        // port 80, new port 8080 gives update; cached ip empty and new ip set, all
                        // else equal, gives ready.
                        boolean ipChanged = !TextUtils.isEmpty(cached.getIp()) && !cached.getIp().equals(resolvedDevice.getIp());
                        boolean portChanged = cached.getPort() != resolvedDevice.getPort();
                        boolean securityChanged = !TextUtils.isEmpty(cached.getSecurity()) && !cached.getSecurity().equals(resolvedDevice.getSecurity());
                        boolean bootidChanged = !TextUtils.isEmpty(cached.getBootid()) && !cached.getBootid().equals(resolvedDevice.getBootid());

                        // 缓存的ip、security、bootid不为空且与当前不一致, 或port不一致时, 上报device update事件
                        if (ipChanged || portChanged || securityChanged || bootidChanged) {
                            AppLogger.info(TAG, logPrefix() + "deviceName=" + resolvedDevice.getServiceName() + resolvedDevice + ":device update");
                            if (listener != null) {
                                listener.onDeviceUpdate(resolvedDevice);
                            }
                        } else {
                            AppLogger.info(TAG, logPrefix() + "deviceName=" + resolvedDevice.getServiceName() + resolvedDevice + ":device ready");
                            if (listener != null) {
                                listener.onDeviceReady(resolvedDevice);
                            }
                        }
                    } else {
                        // cached == null 表示第一次添加
                        AppLogger.info(TAG, logPrefix() + "deviceName=" + resolvedDevice.getServiceName() + resolvedDevice + ":device online");
                        if (listener != null) {
                            listener.onDeviceOnline(resolvedDevice);
                        }
                    }

                    if (resolvedListener != null) {
                        resolvedListener.onDeviceResolved(resolvedDevice);
                    }

                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    if (!resolved.compareAndSet(false, true)) {
                        return;
                    }

                    AppLogger.info(TAG, logPrefix() + "queryRecord operationFailed errorCode: " + errorCode + "  " + service.toString());
                }
            });
        } catch (DNSSDException e) {
            e.printStackTrace();
            AppLogger.info(TAG, logPrefix() + "queryRecord DNSSDException: " + e.getLocalizedMessage());
        }
    }

    // 发消息给延迟掉线Handler
    private Handler offlineHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread once 5 seconds pass without a cancel; both senders put a
            // ZentaLiaService in msg.obj.
            ZentaLiaService device = (ZentaLiaService) msg.obj;
            String uuid = device.getUuid();
            AppLogger.info(TAG, logPrefix() + "deviceName=" + device.getServiceName() + ":device offline");

            // 更新缓存
            ObjectRegistry.unregister(uuid);
            // 上报
            if (listener != null) {
                // Listeners hear of the offline only after the registry entry for this uuid is
                // removed.
                listener.onDeviceOffline(device);
            }

            if (offlineListener != null) {
                offlineListener.onOffline(device);
            }
        }
    };

    /**
     * Whenever browsing can begin, marks every cached device for offline in 5 seconds; each one
     * found and resolved again in time cancels its own message, so only devices no longer present
     * drop out. It needs the same two flags as startBrowse.
     */
    private void scheduleCachedOffline() {
        // 生命周期暂停了
        if (started != 1) return;
        // 当前网络没有连接
        if (networkReady != 1) return;

        List<ZentaLiaService> list = ObjectRegistry.getAll();
        if (list == null || list.size() <= 0) return;

        for (int i = 0; i < list.size(); i++) {
            ZentaLiaService device = list.get(i);
            // Removing first keeps one pending message per uuid and restarts its timer at 5
            // seconds.
            offlineHandler.removeMessages(device.getUuid().hashCode());
            Message msg = offlineHandler.obtainMessage(device.getUuid().hashCode());
            msg.obj = device;
            offlineHandler.sendMessageDelayed(msg, 5000);
        }
    }

    /**
     * Asks DNS-SD to recheck the address record using the fields saved by queryRecord; returns -1
     * in every case.
     */
    synchronized private int reconfirmRecord(ZentaLiaService device) {
        if (dnssd != null) {
            dnssd.reconfirmRecord(device.getFlags(), device.getIfIndex(), device.getFullName(), device.getRrtype(), device.getRrclass(), device.getRdata());
        }
        return -1;
    }

    /**
     * 从缓存中取出设备, 并重新确认其记录
     *
     * @param uuid 设备uuid
     */
    public void reconfirmDevice(String uuid) {
        // An unknown uuid does nothing.
        ZentaLiaService device = ObjectRegistry.get(uuid);
        if (device != null) {
            reconfirmRecord(device);
        }
    }

    /**
     * Checked against 1 by the browse and scheduling guards, together with networkReady.
     */
    private int started = 0;  // 1: 已start, 0: 已stop
    /**
     * 1 after onNetworkConnected, 0 after onNetworkDisconnected.
     */
    private int networkReady = 0; // 手机有没有连接都WI-FI或者有线

    /**
     * 生命周期
     */
    public void start() {
        // 如果已经是start了
        if (started == 1) return;
        started = 1;

        // Scheduling runs before browsing so cached devices that show up in this browse can cancel
        // their offline timers.
        scheduleCachedOffline();
        startBrowse();
    }

    public void stop() {
        // 如果已经是stop了
        if (started == 0) return;
        started = 0;
        // Only stops browsing; offline messages already queued still fire after their delay.
        stopBrowse();
    }

    /**
     * 手机网络监听
     */
    public void onNetworkConnected(String ssid, String bssid) {
        // The ssid and bssid are not read; a new connection while already marked connected does
        // nothing unless onNetworkDisconnected comes first.
        if (networkReady == 1) return;
        networkReady = 1;

        handleNetworkConnected();
    }

    public void onNetworkDisconnected() {
        if (networkReady == 0) return;
        networkReady = 0;

        handleNetworkLost();
    }

    private void handleNetworkLost() {
        // Cached devices stay in the registry; they are re-checked by the offline timers scheduled
        // on the next connect.
        stopBrowse();
    }

    private void handleNetworkConnected() {
        scheduleCachedOffline();
        startBrowse();
    }

    public void setAudioConfig(AudioConfig audioConfig) {
        // A null config changes nothing; otherwise the cache and debug settings are copied into
        // AudioConfig's static defaults.
        if (audioConfig == null) return;
        AudioConfig.defaultCacheEnabled = audioConfig.getCacheEnabled();
        AudioConfig.defaultDebugMode = audioConfig.getDebugMode();
    }

    /**
     * 从ObjectRegistry缓存取设备, 并回调onDeviceOnline
     */
    public void notifyExistingDevices() {
        // Replays onDeviceOnline for every registry entry without any network work; a null
        // listener makes it a no-op.
        List<ZentaLiaService> list = ObjectRegistry.getAll();
        if (list != null) {
            for (ZentaLiaService device : list) {
                if (listener != null) {
                    listener.onDeviceOnline(device);
                }
            }
        }
    }

    private String logPrefix() {
        return "";
    }

}
