/*
 * A lazily created singleton that owns the FastBle client, runs speaker searches and routes setup
 * events. init must run first: until then the client is null, startSearch and stopSearch do
 * nothing and getClient returns null. Each search rebuilds the scan rule from the current
 * ScanConfig, turns every scanned device into a DeviceInfo built from its name, RSSI and the
 * manufacturer field of its scan record, and reports only those that pass isValid. logEvent sends
 * an event to the listener set with setListener, or to BleEventHub when none is set.
 */
package com.lp.ble;

import android.app.Application;

import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.lp.ble.event.BleEventHub;
import com.lp.ble.listener.BleListener;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.scan.ScanConfig;

import java.util.List;

/**
 * Entry point of the speaker BLE library: initialises the BLE client (FastBle), searches for
 * speakers and passes setup events on to the app's listener, or to BleEventHub when none is set.
 */
public class BleManager {

    private static final String TAG = "LPBLEManager";
    /**
     * The scan length in milliseconds: 10 seconds.
     */
    private static final long SCAN_TIMEOUT = 10 * 1000;
    private static BleManager instance;

    private com.clj.fastble.BleManager client;
    private BleListener listener;
    private ScanConfig scanConfig;

    private BleManager() {
    }

    public static BleManager getInstance() {
        if (instance == null) {
            synchronized (BleManager.class) {
                if (instance == null) {
                    instance = new BleManager();
                }
            }
        }
        return instance;
    }

    /**
     * The prefix of every line this library logs.
     */
    public static String logTag() {
        return TAG + ": ";
    }

    public void init(Application application) {
        // A repeated init keeps the first client and does not initialise FastBle again.
        if (client != null) {
            return;
        }
        client = com.clj.fastble.BleManager.getInstance();
        client.init(application);
    }

    /**
     * Null until init has run.
     */
    public com.clj.fastble.BleManager getClient() {
        return client;
    }

    public void setListener(BleListener listener) {
        this.listener = listener;
    }

    public void setScanConfig(ScanConfig config) {
        this.scanConfig = config;
    }

    public void logEvent(String module, String level, String action) {
        // A set listener takes every event, so the hub hears nothing until the listener is cleared
        // with null.
        if (listener != null) {
            listener.logEvent(module, level, action);
        } else {
            BleEventHub.post(module, level, action);
        }
    }

    /**
     * Scans for speakers; each device whose advertisement carries the speaker tag is reported,
     * then onSuccess when the scan ends.
     */
    public void startSearch(final SearchListener searchListener) {
        // Without init, the search listener hears nothing, not even onSuccess.
        if (client == null) {
            return;
        }
        BleScanRuleConfig.Builder rule = new BleScanRuleConfig.Builder().setScanTimeOut(SCAN_TIMEOUT);
        // An empty device name in the config means no name filter, so every device the scan sees
        // is checked.
        if (scanConfig != null && scanConfig.getDeviceName().length() > 0) {
            rule.setDeviceName(true, scanConfig.getDeviceName());
        }
        client.initScanRule(rule.build());
        client.scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                DeviceInfo info = new DeviceInfo.Builder()
                        .setDevice(bleDevice.getDevice())
                        .setIdentification(bleDevice.getName())
                        .setAdvertisement(manufacturerData(bleDevice.getScanRecord()))
                        .setExtraData(bleDevice.getScanRecord())
                        .setRssi(bleDevice.getRssi())
                        .setConnectable(false)
                        .build();
                // Devices that fail isValid are skipped without notice, and onSuccess still comes
                // when the scan ends.
                if (info.isValid() && searchListener != null) {
                    searchListener.onDeviceFound(info);
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                if (searchListener != null) {
                    searchListener.onSuccess();
                }
            }
        });
    }

    public void stopSearch() {
        if (client != null) {
            client.cancelScan();
        }
    }

    /**
     * The manufacturer specific field (type 0xFF) of a scan record, without its type byte.
     */
    private static byte[] manufacturerData(byte[] record) {
        // Each field of a scan record is a length byte, then a type byte, then length-1 data
        // bytes. For {02 01 06 03 FF AA BB} the walk skips the type-01 field, moves to index 3,
        // finds type FF and returns {AA BB}.
        if (record == null) {
            return null;
        }
        int i = 0;
        while (i < record.length) {
            int len = record[i] & 0xff;
            // A zero length marks the padding after the last field, and a field whose last byte
            // (index i+len) lies past the record is cut off, so both end the walk without reading
            // beyond the array.
            if (len == 0 || i + len >= record.length) {
                break;
            }
            if ((record[i + 1] & 0xff) == 0xff) {
                byte[] data = new byte[len - 1];
                System.arraycopy(record, i + 2, data, 0, len - 1);
                return data;
            }
            i += len + 1;
        }
        return null;
    }
}
