/*
 * Scans for Bluetooth LE devices and runs GATT operations on them, with one Connection per device
 * key holding the GATT handle and the pending callbacks of that device. Platform callbacks arrive
 * on Binder threads and are posted to the main-looper handler, so connection state and callbacks
 * are read and changed on the main thread only. A connection counts as connected only once its
 * services are discovered, and read, write, notify and MTU calls fail at once until then.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the FastBle library's BleManager: scans for Bluetooth LE devices and talks to
 * them over GATT through the platform's Bluetooth classes (connect with service discovery,
 * write in packets, read, notify, MTU). All callbacks come on the main thread. Where the phone
 * has no Bluetooth, as here, a scan reports that it could not start and a connection fails.
 */
public class BleManager {

    private static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final int DEFAULT_SPLIT_WRITE_NUM = 20;

    private static final BleManager INSTANCE = new BleManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Connection> connections = new HashMap<String, Connection>();
    private Application context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private int splitWriteNum = DEFAULT_SPLIT_WRITE_NUM;

    private BluetoothLeScanner scanner;
    private ScanCallback platformScanCallback;
    private BleScanCallback scanCallback;
    private final Map<String, BleDevice> scanResults = new LinkedHashMap<String, BleDevice>();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };

    private BleManager() {
    }

    public static BleManager getInstance() {
        return INSTANCE;
    }

    public void init(Application application) {
        context = application;
        BluetoothManager manager = application == null ? null
                : (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    private boolean isBlueEnable() {
        return adapter != null && adapter.isEnabled();
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    /** The largest number of bytes written in one packet; longer data is split. */
    public void setSplitWriteNum(int num) {
        if (num > 0) {
            splitWriteNum = num;
        }
    }

    public BleDevice convertBleDevice(BluetoothDevice device) {
        return device == null ? null : new BleDevice(device);
    }

    // ---- scan ----

    /** Scans for the scan rule's time, reporting each new device the rule accepts. */
    public void scan(final BleScanCallback callback) {
        if (scanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanner = isBlueEnable() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            callback.onScanStarted(false);
            return;
        }
        scanCallback = callback;
        scanResults.clear();
        platformScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFound(result);
                    }
                });
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        cancelScan();
                    }
                });
            }
        };
        scanner.startScan(platformScanCallback);
        callback.onScanStarted(true);
        if (scanRule.getScanTimeOut() > 0) {
            handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
        }
    }

    private void onFound(ScanResult result) {
        BluetoothDevice device = result.getDevice();
        if (scanCallback == null || device == null || scanResults.containsKey(device.getAddress())) {
            return;
        }
        byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        BleDevice bleDevice = new BleDevice(device, result.getRssi(), record);
        if (!scanRule.accepts(bleDevice.getName())) {
            return;
        }
        scanResults.put(device.getAddress(), bleDevice);
        scanCallback.onScanning(bleDevice);
    }

    /** Ends the scan; the callback is given every device found. */
    public void cancelScan() {
        handler.removeCallbacks(scanTimeout);
        BleScanCallback callback = scanCallback;
        scanCallback = null;
        if (scanner != null && platformScanCallback != null) {
            try {
                scanner.stopScan(platformScanCallback);
            } catch (RuntimeException e) {
                // Bluetooth was turned off meanwhile: the scan is over anyway.
            }
        }
        platformScanCallback = null;
        if (callback != null) {
            callback.onScanFinished(new ArrayList<BleDevice>(scanResults.values()));
        }
    }

    // ---- connection ----

    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // Unlike FastBle, which fails a connection with a timeout once its connect-over time
        // passes, this stub sets no connect timeout, so a device that never answers gets no
        // further callback.
        callback.onStartConnect();
        if (context == null || bleDevice == null || bleDevice.getDevice() == null || !isBlueEnable()) {
            callback.onConnectFail(bleDevice, new BleException(BleException.ERROR_CODE_OTHER,
                    "Bluetooth not enable or device null"));
            return null;
        }
        Connection old = connections.remove(bleDevice.getKey());
        if (old != null) {
            old.close();
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getKey(), connection);
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
        return connection.gatt;
    }

    public boolean isConnected(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        return connection != null && connection.connected;
    }

    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        if (connection != null) {
            connection.activeDisconnect = true;
            connection.gatt.disconnect();
        }
    }

    private BluetoothGattCharacteristic characteristic(Connection connection, String serviceUuid, String characteristicUuid) {
        if (connection == null || !connection.connected) {
            return null;
        }
        BluetoothGattService service = connection.gatt.getService(UUID.fromString(serviceUuid));
        return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
    }

    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      BleWriteCallback callback) {
        write(bleDevice, serviceUuid, characteristicUuid, data, true, callback);
    }

    /** Writes the data, in packets of at most the split write number when split is set. */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data,
                      boolean split, BleWriteCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        BluetoothGattCharacteristic chr = characteristic(connection, serviceUuid, characteristicUuid);
        if (chr == null || data == null) {
            callback.onWriteFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support write!"));
            return;
        }
        List<byte[]> packets = new ArrayList<byte[]>();
        int size = split ? splitWriteNum : Math.max(1, data.length);
        for (int i = 0; i < data.length; i += size) {
            packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + size)));
        }
        if (packets.isEmpty()) {
            packets.add(new byte[0]);
        }
        connection.writeQueue = packets;
        connection.writeTotal = packets.size();
        connection.writeCallback = callback;
        connection.writeCharacteristic = chr;
        connection.writeNext();
    }

    /**
     * Unlike FastBle, whose operate timeout reports a timeout failure for a read, write, notify or
     * MTU request the device does not answer, this stub sets no timeout for these, so an
     * unanswered request leaves its callback silent.
     */
    public void read(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleReadCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        BluetoothGattCharacteristic chr = characteristic(connection, serviceUuid, characteristicUuid);
        if (chr == null || !connection.gatt.readCharacteristic(chr)) {
            callback.onReadFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support read!"));
            return;
        }
        connection.readCallback = callback;
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        BluetoothGattCharacteristic chr = characteristic(connection, serviceUuid, characteristicUuid);
        if (chr == null || !connection.gatt.setCharacteristicNotification(chr, true)) {
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_OTHER,
                    "this characteristic not support notify!"));
            return;
        }
        connection.notifyCallbacks.put(chr.getUuid().toString(), callback);
        BluetoothGattDescriptor descriptor = chr.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        // With no client configuration descriptor, this stub reports notify success at once, while
        // FastBle reports a notify failure for the missing descriptor.
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.notifyCallbacks.remove(chr.getUuid().toString());
            callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT,
                    "gatt writeDescriptor fail"));
        }
    }

    public boolean stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        BluetoothGattCharacteristic chr = characteristic(connection, serviceUuid, characteristicUuid);
        if (chr == null) {
            return false;
        }
        connection.notifyCallbacks.remove(chr.getUuid().toString());
        BluetoothGattDescriptor descriptor = chr.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
        return connection.gatt.setCharacteristicNotification(chr, false);
    }

    public void setMtu(BleDevice bleDevice, int mtu, BleMtuChangedCallback callback) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getKey());
        if (connection == null || !connection.connected || !connection.gatt.requestMtu(mtu)) {
            callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt requestMtu fail"));
            return;
        }
        connection.mtuCallback = callback;
    }

    /** One GATT connection and the callbacks of the operations on it. */
    private class Connection extends BluetoothGattCallback {
        final BleDevice device;
        final BleGattCallback gattCallback;
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<String, BleNotifyCallback>();
        BluetoothGatt gatt;
        boolean connected;
        boolean activeDisconnect;
        List<byte[]> writeQueue;
        int writeTotal;
        BleWriteCallback writeCallback;
        BluetoothGattCharacteristic writeCharacteristic;
        BleReadCallback readCallback;
        BleMtuChangedCallback mtuCallback;

        Connection(BleDevice device, BleGattCallback gattCallback) {
            this.device = device;
            this.gattCallback = gattCallback;
        }

        void close() {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
        }

        void writeNext() {
            if (writeQueue == null || writeQueue.isEmpty()) {
                return;
            }
            writeCharacteristic.setValue(writeQueue.get(0));
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                BleWriteCallback callback = writeCallback;
                writeQueue = null;
                callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT, "gatt writeCharacteristic fail"));
            }
        }

        private void post(Runnable r) {
            handler.post(r);
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        connections.remove(device.getKey());
                        g.close();
                        if (connected) {
                            connected = false;
                            gattCallback.onDisConnected(activeDisconnect, device, g, status);
                        } else {
                            gattCallback.onConnectFail(device, new BleException(BleException.ERROR_CODE_GATT,
                                    "Gatt Exception Occurred! status " + status));
                        }
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        connected = true;
                        gattCallback.onConnectSuccess(device, g, status);
                    } else {
                        g.disconnect();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (writeQueue == null || writeQueue.isEmpty()) {
                        return;
                    }
                    byte[] written = writeQueue.remove(0);
                    BleWriteCallback callback = writeCallback;
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        writeQueue = null;
                        callback.onWriteFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "Gatt Exception Occurred! status " + status));
                        return;
                    }
                    callback.onWriteSuccess(writeTotal - writeQueue.size(), writeTotal, written);
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            final byte[] value = c.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    BleReadCallback callback = readCallback;
                    readCallback = null;
                    if (callback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onReadSuccess(value);
                    } else {
                        callback.onReadFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "Gatt Exception Occurred! status " + status));
                    }
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, final BluetoothGattCharacteristic c) {
            final byte[] value = c.getValue();
            post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback callback = notifyCallbacks.get(c.getUuid().toString());
                    if (callback != null) {
                        callback.onCharacteristicChanged(value);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    BleNotifyCallback callback = notifyCallbacks.get(d.getCharacteristic().getUuid().toString());
                    if (callback == null || !Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onNotifySuccess();
                    } else {
                        callback.onNotifyFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "Gatt Exception Occurred! status " + status));
                    }
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, final int mtu, final int status) {
            post(new Runnable() {
                @Override
                public void run() {
                    BleMtuChangedCallback callback = mtuCallback;
                    mtuCallback = null;
                    if (callback == null) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        callback.onMtuChanged(mtu);
                    } else {
                        callback.onSetMTUFailure(new BleException(BleException.ERROR_CODE_GATT,
                                "Gatt Exception Occurred! status " + status));
                    }
                }
            });
        }
    }
}
