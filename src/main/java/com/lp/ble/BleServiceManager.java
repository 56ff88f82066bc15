/*
 * Manages one BLE peripheral on top of the fastble library. It connects with up to three automatic
 * retries, finds the command service and characteristic, raises the MTU, enables notifications,
 * and turns framed notification packets into responses for registered listeners. Commands go out
 * through writeCommand, which frames them with CommandPacket, writes them through the GattSession
 * and queues a timeout for their code on the main-looper handler; dispatchResult removes that
 * timeout when a response with the same code arrives. A second main-looper handler runs a Wi-Fi
 * setup sequence on a fixed service, where each message code is one read or write step whose
 * success callback sends the next step, carrying partial data and settings in the message. Writes
 * are refused until discovery has filled both UUIDs, and disconnecting removes every pending
 * message on both handlers.
 */
package com.lp.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleMtuChangedCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.lp.ble.packet.CommandPacket;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.packet.ResponseBuffer;
import com.lp.ble.scan.BleUuids;
import com.lp.ble.time.TimeFormatter;
import com.lp.ble.util.BleLog;
import com.lp.ble.util.ByteUtils;
import com.lp.ble.util.HexUtils;
import com.lp.ble.util.RsaUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves the one DeviceInfo given to its constructor, and connect must come after
 * BleManager has been initialised. Both handlers run on the main looper, so posted connect steps,
 * command timeouts and setup steps are handled one at a time on that thread.
 */
public class BleServiceManager {

    private static final String PREFIX_LOG = "LPBLEServiceManager";

    /**
     * Target device from the constructor; it is never null, because the constructor rejects null
     * and no shown code reassigns it.
     */
    private DeviceInfo device;
    /**
     * fastble handle for the device. connect sets it, disconnect clears it, and the setup handler
     * reads it at the start of each step, so a cleared value stops the setup sequence.
     */
    private BleDevice bleDevice;
    /**
     * This is how long writeCommand waits for a response before listeners get onTimeout with the
     * command code.
     */
    private long timeoutMillis = 15 * 1000;
    /**
     * Service and characteristic found by discoverService. An empty string means discovery has not
     * succeeded, and then enableNotify, disableNotify, writeText and writeCommand return without
     * doing anything.
     */
    private String serviceUuid = "";
    private String characteristicUuid = "";
    /**
     * Follows the connection events seen by the GATT callback; the public isConnected asks fastble
     * instead of reading this flag.
     */
    private boolean connected = false;
    /**
     * The caller's connection listener. It is cleared on disconnect before the library link is
     * dropped, and onDisConnected copies it into a local before clearing it so that event can
     * still be reported.
     */
    private ConnectCallback connectCallback;
    /**
     * Response being reassembled from notifications. A packet with the 19536 header replaces it, a
     * packet without that header is appended to it, and it goes back to null once a complete
     * string has been dispatched.
     */
    private ResponseBuffer bleResponse;
    /**
     * Write channel for the discovered characteristic. It is rebuilt on each successful discovery
     * after the old one is released, and it holds the legacyProtocol flag set from a 4097
     * response.
     */
    private GattSession gattSession;
    /**
     * Payload bytes per write, derived from the negotiated MTU in setMtu; it stays 20 until a
     * negotiation succeeds.
     */
    private int mtuSize = 20;

    public DeviceInfo getDevice() {
        return device;
    }

    /**
     * Rejecting null here lets the logging and notify code dereference device later.
     */
    public BleServiceManager(DeviceInfo device) {
        if (device == null) {
            throw new IllegalArgumentException("device must not be null");
        }
        this.device = device;
    }

    /**
     * Releases the current session if there is one; both the public disconnect and onDisConnected
     * call it.
     */
    private void closeGattSession() {
        if (gattSession != null) {
            gattSession.release();
        }
    }

    private void clearConnectCallback() {
        connectCallback = null;
    }

    /**
     * Tears down in a set order: the session, then all pending messages on both handlers (command
     * timeouts, staged connect steps and any running setup chain), then the callback, and only
     * then notifications and the fastble link. Because the callback is cleared before fastble
     * disconnects, an onDisConnected that follows has no callback to report to unless connect was
     * called again.
     */
    public void disconnect() {
        closeGattSession();
        clearMessages();
        clearConnectCallback();
        if (bleDevice != null) {
            disableNotify(bleDevice);
            BleLog.debug(PREFIX_LOG, BleManager.logTag() + "disConnect");
            com.clj.fastble.BleManager.getInstance().disconnect(bleDevice);
            bleDevice = null;
        }
    }

    /**
     * Asks fastble for the live link state. It is false before connect and after disconnect, when
     * bleDevice is null.
     */
    public boolean isConnected() {
        if (bleDevice == null || device == null) {
            return false;
        }
        return com.clj.fastble.BleManager.getInstance().isConnected(bleDevice);
    }

    /**
     * Builds a "[name] " prefix for log lines from the wrapped Bluetooth device's name.
     */
    private String getLogPrefix() {
        if (device == null) {
            return "";
        }
        return "[" + device.getDevice().getName() + "] ";
    }

    /**
     * Throws a RuntimeException when BleManager has no client. Otherwise it converts the platform
     * device into a fastble BleDevice, stores it with the callback, and posts the real connect to
     * the main looper. A failed conversion is reported through onError with code 4103, and nothing
     * is stored.
     */
    public void connect(final ConnectCallback connectCallback) {
        if (BleManager.getInstance().getClient() == null) {
            throw new RuntimeException("not call LPBLEManager.getInstance().init()");
        }
        if (getDevice() == null) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "mBluetoothDevice null");
            return;
        }
        BleDevice device = com.clj.fastble.BleManager.getInstance().convertBleDevice(getDevice().getDevice());
        if (device == null) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "convertBleDevice is null, return.");
            if (connectCallback != null) {
                connectCallback.onError(4103, "convertBleDevice null, return.");
            }
            return;
        }
        // Stored before the post so that startConnect, which runs later on the main looper, can
        // see it. A disconnect in between removes the posted step and clears the device.
        this.bleDevice = device;
        this.connectCallback = connectCallback;
        post(new Runnable() {
            @Override
            public void run() {
                startConnect();
            }
        });
    }


    /**
     * Starts the fastble connection with a single callback object that handles start, success,
     * failure and disconnect. On retries that object is passed again as its own listener, so its
     * failure count spans every attempt of one connect call.
     */
    private void startConnect() {
        if (bleDevice == null) {
            return;
        }
        // Records a start event, stamped with the formatted current time, through BleManager's
        // event log.
        BleManager.getInstance().logEvent("startConnectBLE", "INFO", TimeFormatter.format(System.currentTimeMillis()));
        com.clj.fastble.BleManager.getInstance().connect(bleDevice, new BleGattCallback() {

            // Counts the failed attempts of this connect call. Failures 1 to 3 each schedule a
            // reconnect after 500 ms. On the fourth failure addAndGet returns 4, which is above 3,
            // so onFailure is reported and no retry follows.
            AtomicInteger failureCount = new AtomicInteger(0);

            @Override
            public void onStartConnect() {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onStartConnect");
                connected = false;
                if (connectCallback != null) {
                    connectCallback.onStart();
                }
            }

            // Returns the callback from inside the retry Runnable, where this would mean the
            // Runnable, so the retry reuses the same failure counter.
            private BleGattCallback asListener() {
                return this;
            }

            // Takes one of two paths. For a device whose isConnectable is true, it sends the
            // country through the setup handler and reports onConnected after 1000 ms, with no
            // service discovery and no session. Otherwise it discovers the command characteristic,
            // replaces the session, and staggers the MTU request at 500 ms, notification setup at
            // 1000 ms and onConnected at 1500 ms. If discovery fails, onError has already been
            // reported and onConnected never fires.
            @Override
            public void onConnectSuccess(BleDevice bluetoothLeDevice, BluetoothGatt gatt, final int status) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onConnectSuccess:" + status);
                connected = true;
                if (device.isConnectable()) {
                    sendCountry();
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (connectCallback != null) {
                                connectCallback.onConnected(gatt, status);
                            }
                        }
                    }, 1000);
                    return;
                }
                if (discoverService(gatt)) {
                    // Releases the session left from an earlier connection before building one
                    // bound to the UUIDs just discovered.
                    if (gattSession != null) {
                        gattSession.release();
                    }
                    gattSession = new GattSession(bluetoothLeDevice, serviceUuid, characteristicUuid);
                    // The delays space the MTU request and the notify setup apart, because the
                    // Android GATT stack runs one such operation at a time. All three steps are
                    // posted to mHandler, so a disconnect before they run removes them.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleLog.debug(PREFIX_LOG, BleManager.logTag() + String.valueOf(connectCallback) + getLogPrefix() + "onConnectSuccess setMtu");
                            setMtu(bluetoothLeDevice);
                        }
                    }, 500);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleLog.debug(PREFIX_LOG, BleManager.logTag() + String.valueOf(connectCallback) + getLogPrefix() + "onConnectSuccess enableNotify");
                            enableNotify(bluetoothLeDevice);
                        }
                    }, 1000);
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleLog.debug(PREFIX_LOG, BleManager.logTag() + String.valueOf(connectCallback) + getLogPrefix() + "onConnectSuccess callback");
                            if (connectCallback != null) {
                                connectCallback.onConnected(gatt, status);
                            }
                        }
                    }, 1500);
                } else {
                    BleLog.debug(PREFIX_LOG, BleManager.logTag() + String.valueOf(connectCallback) + getLogPrefix() + "onConnectSuccess discover service is null");
                }
            }

            @Override
            public void onConnectFail(BleDevice bluetoothLeDevice, BleException exception) {
                BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onConnectFail:" + exception.getDescription());
                connected = false;
                if (failureCount.addAndGet(1) > 3) {
                    BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "BLE connection failed");
                    if (connectCallback != null) {
                        connectCallback.onFailure(new Exception(exception.getDescription()));
                    }
                } else {
                    // The retry calls fastble's connect directly, not startConnect. No new
                    // startConnectBLE event is logged, and the same counter keeps counting.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onConnectFail recononect to remote device");
                            com.clj.fastble.BleManager.getInstance().connect(bluetoothLeDevice, asListener());
                        }
                    }, 500);
                }
            }

            // Removes pending timeouts, staged connect steps and setup messages so that none of
            // them runs against the closed link, then stops notifications and tells the caller.
            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bluetoothLeDevice, BluetoothGatt gatt, int status) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onDisConnected isActiveDisConnected:" + isActiveDisConnected + "  status:" + status);
                connected = false;
                // Copied into a local before clearConnectCallback nulls the field, so the caller
                // still hears about the disconnect.
                ConnectCallback connectCallbackTmp = connectCallback;
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "BLEGattListener 1: " + (connectCallback != null ? connectCallback : ""));
                closeGattSession();
                clearMessages();
                clearConnectCallback();
                disableNotify(bluetoothLeDevice);
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "BLEGattListener 2: " + (connectCallback != null ? connectCallback : ""));
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "BLEGattListener 3: " + (connectCallbackTmp != null ? connectCallbackTmp : ""));
                if (connectCallbackTmp != null) {
                    connectCallbackTmp.onDisconnected(isActiveDisConnected, gatt, status);
                }
            }
        });
    }

    /**
     * Resets both UUIDs, then takes the first service from BleUuids.serviceUuids that the GATT
     * exposes and, inside it, the first characteristic from BleUuids.characteristicUuids. On a
     * miss it logs the UUIDs the device does offer, reports onError 4099 (no service) or 4100 (no
     * characteristic), and returns false. In both failure cases characteristicUuid stays empty, so
     * later writes are refused.
     */
    private boolean discoverService(BluetoothGatt gatt) {
        serviceUuid = "";
        characteristicUuid = "";
        BluetoothGattService service = findService(gatt);
        if (service == null) {
            String servicesStr = describeServices(gatt);
            BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + servicesStr);
            BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "service == null, return;");
            if (connectCallback != null) {
                connectCallback.onError(4099, "service == null");
            }
            BleManager.getInstance().logEvent("noBLEService", "ERROR", TimeFormatter.format(System.currentTimeMillis()));
            return false;
        } else {
            serviceUuid = service.getUuid().toString();
        }
        BluetoothGattCharacteristic characteristic = findCharacteristic(service);
        if (characteristic == null) {
            String charactersStr = describeCharacteristics(service);
            BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + charactersStr);
            BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "characteristic == null, return;");
            if (connectCallback != null) {
                connectCallback.onError(4100, "characteristic == null");
            }
            BleManager.getInstance().logEvent("noBLECharacteristics", "ERROR", TimeFormatter.format(System.currentTimeMillis()));
            return false;
        } else {
            characteristicUuid = characteristic.getUuid().toString();
        }
        return true;
    }

    /**
     * Probes the candidate service UUIDs in list order, so list order decides which service wins
     * when a device exposes more than one. A null gatt or no match gives null.
     */
    private BluetoothGattService findService(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        for (String hexUUID : BleUuids.serviceUuids) {
            UUID uuid = UUID.fromString(hexUUID);
            BluetoothGattService service = gatt.getService(uuid);
            if (service != null) {
                return service;
            }
        }

        return null;
    }

    /**
     * Same probe as findService, over the candidate characteristic UUIDs inside the chosen
     * service.
     */
    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service) {
        if (service == null) {
            return null;
        }
        for (String hexUUID : BleUuids.characteristicUuids) {
            UUID uuid = UUID.fromString(hexUUID);
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Builds a one-line list of the service UUIDs for the failure log, or a "service is empty"
     * note when the GATT reports none.
     */
    private String describeServices(BluetoothGatt gatt) {
        if (gatt == null) {
            return null;
        }
        List<BluetoothGattService> services = gatt.getServices();
        StringBuffer sb = new StringBuffer("[");
        if (services == null || services.size() <= 0) {
            sb.append("service is empty");
        } else {
            for (BluetoothGattService service1 : services) {
                sb.append(service1.getUuid() + "  ");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Builds the same kind of log line for the characteristics of the chosen service.
     */
    private String describeCharacteristics(BluetoothGattService service) {
        if (service == null) {
            return null;
        }
        List<BluetoothGattCharacteristic> chars = service.getCharacteristics();
        StringBuffer csb = new StringBuffer("[");
        if (chars == null || chars.size() <= 0) {
            csb.append("characteristic is empty");
        } else {
            for (BluetoothGattCharacteristic characteristic : chars) {
                csb.append(characteristic.getUuid() + "  ");
            }
            csb.append("]");
        }
        return csb.toString();
    }

    /**
     * Subscribes to notifications on the discovered characteristic and does nothing unless both
     * UUIDs are known. For a device whose isValid is true, each notification goes to
     * parseResponse. Otherwise it is decoded with the platform default charset and dispatched
     * whole under code 0, which skips reassembly.
     */
    private void enableNotify(BleDevice bluetoothLeDevice) {
        if (bluetoothLeDevice == null) {
            return;
        }
        if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) {
            return;
        }
        com.clj.fastble.BleManager.getInstance().notify(bluetoothLeDevice, serviceUuid, characteristicUuid, new BleNotifyCallback() {
            @Override
            public void onNotifySuccess() {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onNotifySuccess");
            }

            @Override
            public void onCharacteristicChanged(byte[] data) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onCharacteristicChanged:" + HexUtils.toHexString(data));
                if (device.isValid()) {
                    parseResponse(data);
                } else {
                    dispatchResult(0, new String(data));
                }
            }

            @Override
            public void onNotifyFailure(BleException exception) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onNotifyFailure:" + exception.getDescription());
            }
        });
    }

    /**
     * Stops notifications on the same characteristic, again only when both UUIDs are known.
     */
    private void disableNotify(BleDevice bluetoothLeDevice) {
        if (bluetoothLeDevice == null) {
            return;
        }
        if (TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) {
            return;
        }
        com.clj.fastble.BleManager.getInstance().stopNotify(bluetoothLeDevice, serviceUuid, characteristicUuid);
    }

    /**
     * Requests a 512-byte MTU. On success the write chunk size is the MTU minus the 3-byte ATT
     * header, with a floor of 20: an MTU of 247 gives 244, and an MTU of 23 gives 20. The size
     * goes into fastble's singleton split setting. On failure the previous size stays.
     */
    private void setMtu(BleDevice bluetoothLeDevice) {
        if (bluetoothLeDevice == null) {
            return;
        }
        com.clj.fastble.BleManager.getInstance().setMtu(bluetoothLeDevice, 512, new BleMtuChangedCallback() {
            @Override
            public void onMtuChanged(int mtu) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onMtuChanged:" + mtu);
                int pkgMTU = mtu - 3;
                mtuSize = pkgMTU > 20 ? pkgMTU : 20;
                com.clj.fastble.BleManager.getInstance().setSplitWriteNum(mtuSize);
            }

            @Override
            public void onSetMTUFailure(BleException exception) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onSetMTUFailure:" + exception.getDescription());
            }
        });
    }

    /**
     * Parses one notification. A packet whose first two bytes read as 19536 starts a new response:
     * it uses the 12-byte header when bytes 2-3 read as 32768, and the 6-byte header otherwise.
     * Any other packet continues the response in bleResponse. After each append the buffer is
     * checked; once getStringIfComplete returns a string, the response is dispatched under
     * getCommand and the buffer is cleared.
     */
    private void parseResponse(byte[] data) {
        byte[] header = ByteUtils.subBytes(data, 0, 2);
        byte[] stateByte = ByteUtils.subBytes(data, 2, 2);
        int state = ByteUtils.toInt(stateByte);
        int headerInt = ByteUtils.toInt(header);
        // 12-byte header: bytes 0-1 marker, 2-3 state, 4-5 skipped, 6-7 function, 8-9 version,
        // 10-11 response code, payload from 12. A 30-byte packet carries an 18-byte payload, bytes
        // 12 to 29. Building a new buffer here discards any unfinished earlier response.
        if (headerInt == 19536 && state == 32768) {
            if (data.length < 12) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "response command format error! return.");
                return;
            }
            // bytes 4-5 are read but not used
            ByteUtils.toInt(ByteUtils.subBytes(data, 2 + 2, 2));
            byte[] functionByte = ByteUtils.subBytes(data, 2 + 2 + 2, 2);
            byte[] version = ByteUtils.subBytes(data, 2 + 2 + 2 + 2, 2);
            byte[] responsedCode = ByteUtils.subBytes(data, 2 + 2 + 2 + 2 + 2, 2);
            byte[] dataByte = ByteUtils.subBytes(data, 12, data.length - 12);
            int versionInt = ByteUtils.toInt(version);
            int functionInt = ByteUtils.toInt(functionByte);
            int responsedCodeInt = ByteUtils.toInt(responsedCode);
            bleResponse = new ResponseBuffer.Builder(versionInt, functionInt, responsedCodeInt).build();
            bleResponse.append(dataByte);
            if (bleResponse != null && bleResponse.getStringIfComplete() != null) {
                dispatchResult(bleResponse.getCommand(), bleResponse.getStringIfComplete());
                bleResponse = null;
            }
            return;
        } else if (headerInt == 19536) {
            if (data.length < 6) {
                BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "response command format error! return.");
                return;
            }
            int functionInt = ByteUtils.toInt(stateByte);
            byte[] responsedCode = ByteUtils.subBytes(data, 2 + 2, 2);
            byte[] dataByte = ByteUtils.subBytes(data, 6, data.length - 6);
            int responsedCodeInt = ByteUtils.toInt(responsedCode);
            bleResponse = new ResponseBuffer.Builder(0, functionInt, responsedCodeInt).build();
            bleResponse.append(dataByte);
            if (bleResponse != null && bleResponse.getStringIfComplete() != null) {
                dispatchResult(bleResponse.getCommand(), bleResponse.getStringIfComplete());
                bleResponse = null;
            }
            return;
        }
        // A continuation packet with no open response is discarded, for example one that follows a
        // start packet rejected as too short.
        if (bleResponse == null) {
            BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "dataReceived mBleResponse is null");
            return;
        }
        bleResponse.append(data);
        if (bleResponse != null && bleResponse.getStringIfComplete() != null) {
            dispatchResult(bleResponse.getCommand(), bleResponse.getStringIfComplete());
            bleResponse = null;
        }
    }

    /**
     * Formats a code as 0x followed by at least four hex digits. %4x pads with spaces, which are
     * then turned into zeros, so 10 becomes 0x000a and 4097 becomes 0x1001.
     */
    private String formatCode(int responsedCode) {
        return String.format("0x%4x", responsedCode).replace(" ", "0");
    }

    private void dispatchResult(final int responsedCode, final String result) {
        // This cancels the timeout that writeCommand queued under the same code, so a timely
        // response reaches listeners as onResponse and not also as onTimeout. Every pending timeout
        // with this code is removed, not just the oldest.
        mHandler.removeMessages(responsedCode, timeoutToken);
        BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "onCharacteristicChanged responsedCode:" + formatCode(responsedCode) + "     result:" + result);
        // For code 4097, commonInfo.protocolVersion is read with its dots removed. "1.0.3" becomes
        // 103, which is below 104, so the session is flagged legacyProtocol; "1.0.4" becomes 104
        // and leaves the flag unchanged. A non-JSON result or a non-numeric version lands in the
        // catch and is only logged, and the response still goes to the listeners.
        if (responsedCode == 4097) {
            try {
                JSONObject resultJson = new JSONObject(result);
                if (resultJson.has("commonInfo") && !resultJson.isNull("commonInfo")) {
                    JSONObject commonInfoJson = resultJson.getJSONObject("commonInfo");
                    if (commonInfoJson.has("protocolVersion") && !commonInfoJson.isNull("protocolVersion")) {
                        String protocolVersion = commonInfoJson.getString("protocolVersion");
                        protocolVersion = protocolVersion.replaceAll("[.]", "");
                        BleLog.error(PREFIX_LOG, "protocolVersion:" + protocolVersion);
                        if (Integer.parseInt(protocolVersion) < 104 && gattSession != null) {
                            gattSession.legacyProtocol = true;
                        }
                    }
                }
            } catch (Exception e) {
                BleLog.error(PREFIX_LOG, "protocolVersion Exception: " + e.getLocalizedMessage() + "    " + result);
            }
        }
        // Listeners are called from a copy taken under the lock, so a listener may add or remove
        // listeners while it is being notified. They run on whichever thread called
        // dispatchResult.
        Object[] listeners = snapshotListeners();
        if (listeners != null) {
            for (int i = 0; i < listeners.length; i++) {
                ((ResponseListener) listeners[i]).onResponse(responsedCode, result);
            }
        }
    }

    /**
     * Registered response listeners; every access locks on the list itself. Duplicates are kept,
     * so a listener added twice is called twice, and each removeListener call drops one entry.
     */
    private ArrayList<ResponseListener> listeners = new ArrayList<>();

    public void addListener(ResponseListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(ResponseListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Returns a copied array, or null when there are no listeners; both callers check for null
     * before looping.
     */
    private Object[] snapshotListeners() {
        synchronized (listeners) {
            return listeners.size() > 0 ? listeners.toArray() : null;
        }
    }

    /**
     * Sends the string's bytes in the platform default charset as they are, with no CommandPacket
     * framing and no timeout. It returns silently unless the device is linked and both UUIDs are
     * known, and it sends nothing when there is no session.
     */
    public void writeText(final String cmd, final BleWriteCallback bleWriteCallback) {
        if (bleDevice == null || !isConnected() || TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "writeCommand return");
            return;
        }
        byte[] data = cmd.getBytes();
        BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "  cmd:" + cmd);
        if (gattSession != null) {
            gattSession.write(data, bleWriteCallback);
        }
    }

    /**
     * Frames command under responsedCode with CommandPacket.build and writes it through the
     * session. The same code becomes the what of the timeout message, and dispatchResult removes
     * messages by the code it receives. Only a response dispatched under that code cancels the
     * timeout; otherwise listeners get onTimeout with the code after timeoutMillis. A null packet
     * from build is logged and nothing is sent.
     */
    public void writeCommand(final int responsedCode, String command, BleWriteCallback bleWriteCallback) {
        if (bleDevice == null || !isConnected() || TextUtils.isEmpty(serviceUuid) || TextUtils.isEmpty(characteristicUuid)) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "writeCommand return");
            return;
        }
        byte[] packetData = CommandPacket.build(responsedCode, command);
        if (packetData == null) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "cmd error: " + responsedCode + "  " + command);
            return;
        }
        BleLog.debug(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "writeCmd code: " + formatCode(responsedCode) + "  command to hex: " + HexUtils.toHexString(packetData));
        if (gattSession != null) {
            // a timeout event is reported to the listeners unless a response arrives first
            mHandler.sendMessageDelayed(mHandler.obtainMessage(responsedCode, timeoutToken), timeoutMillis);
            gattSession.write(packetData, bleWriteCallback);
        }
    }

    /**
     * Empties both handlers: posted runnables, command timeouts and every pending setup step,
     * including a running state poll.
     */
    private void clearMessages() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (commandHandler != null) {
            commandHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Queues a runnable on the main looper; connect uses it so that startConnect runs on the main
     * thread.
     */
    private void post(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (mHandler == null) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "mainHandler is null, return.");
            return;
        }
        mHandler.post(runnable);
    }

    /**
     * Delayed form of post; onConnectSuccess and the reconnect use it to stage their steps.
     */
    private void postDelayed(Runnable runnable, long delay) {
        if (runnable == null) {
            return;
        }
        if (mHandler == null) {
            BleLog.error(PREFIX_LOG, BleManager.logTag() + getLogPrefix() + "handler is null, return.");
            return;
        }
        mHandler.postDelayed(runnable, delay);
    }

    ///////////////////////////////// Main Handler /////////////////////////////

    // This marks the writeCommand timeout messages, so they can be told apart from posted
    // runnables, whose what is also 0.
    private final Object timeoutToken = new Object();

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        // This handler runs on the main looper. Besides runnables from post and postDelayed, it
        // carries the writeCommand timeouts, whose what is the command code. A timeout that fires
        // is reported to every listener through onTimeout.
        @Override
        public void handleMessage(Message msg) {
            // Only timeout messages reach this method, because posted runnables run on their own
            // and never pass through handleMessage, so what is always a command code here.
            int code = msg.what;
            BleLog.debug(PREFIX_LOG, "mHandler handleMessage " + code);
            Object[] listeners = snapshotListeners();
            if (listeners != null) {
                for (int i = 0; i < listeners.length; i++) {
                    ((ResponseListener) listeners[i]).onTimeout(code);
                }
            }
        }
    };

    ///////////////////////////////// Setup Function Handler /////////////////////////////

    private Handler commandHandler = new Handler(Looper.getMainLooper()) {

        // Every setup step reads or writes a characteristic under this one service, each step
        // using its own characteristic.
        private final String fixedServiceUuid = "0000fea0-0000-1000-8000-00805f9b34fb";

        // Runs the setup steps one message at a time, and the codes form chains: 9 sends the
        // country on its own; 1 starts a scan whose result is read through 2 and 3; setupWifi
        // starts 4 and 5, which lead to 6, then 7, 8 and 160. Each step sends the next from its
        // success callback, so a failed read or write is only logged and ends that chain. Results
        // reach listeners through dispatchResult under codes 4099, 4103 and 4102.
        @Override
        public void handleMessage(Message msg) {
            // The device is read once per step. After disconnect clears it, the step is dropped
            // and the chain stops.
            final BleDevice target = bleDevice;
            if (target == null) {
                return;
            }
            int code = msg.what;
            if (code == 9) {
                // send country
                final String characteristics = "0128fe40-002f-11e5-87d0-0002a5d5c51b";
                // The country comes from the default locale and is written as its string bytes.
                // Success is reported to listeners as code 4099 with an OK result.
                final String country = Locale.getDefault().getCountry();
                com.clj.fastble.BleManager.getInstance().write(target, fixedServiceUuid, characteristics, country.getBytes(),
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int state, int errorCode, byte[] responseBody) {
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrCountry:" + country);
                                dispatchResult(4099, "{\"result\":\"OK\"}");
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrCountry failed:" + exception.getDescription());
                            }
                        });
            } else if (code == 1) {
                // start wifi scan
                String characteristics = "0228fe40-002f-11e5-87d0-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().write(target, fixedServiceUuid, characteristics, new byte[]{0x01},
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int state, int errorCode, byte[] responseBody) {
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrScanWifi: 0x01");
                                // Starts the chunk loop at position 0 with an empty accumulator.
                                Message msg = obtainMessage(2);
                                msg.arg1 = 0;
                                msg.obj = new byte[0];
                                sendMessage(msg);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrScanWifi failed:" + exception.getDescription());
                            }
                        });
            } else if (code == 2) {
                // request the scan result chunk at position arg1
                int arg1 = msg.arg1;
                byte[] data = (byte[]) msg.obj;
                String characteristics = "156c6160-fab2-11e4-9fbb-0002a5d5c51b";
                // The position is written as a single byte, (byte) arg1. Once the write succeeds,
                // step 3 reads the chunk for that position and carries the accumulator along.
                com.clj.fastble.BleManager.getInstance().write(target, fixedServiceUuid, characteristics, new byte[]{(byte) arg1},
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int state, int errorCode, byte[] responseBody) {
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrGetWifiList:" + arg1);
                                Message msg = obtainMessage(3);
                                msg.arg1 = arg1;
                                msg.obj = data;
                                sendMessage(msg);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrGetWifiList failed:" + exception.getDescription());
                            }
                        });
            } else if (code == 3) {
                // read the scan result chunk; an empty chunk ends the transfer
                int arg1 = msg.arg1;
                byte[] data = (byte[]) msg.obj;
                String characteristics = "157c6160-fab2-11e4-9fbb-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().read(target, fixedServiceUuid, characteristics, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] new_data) {
                        // A non-empty chunk is appended to the bytes collected so far, and the
                        // loop asks for the next position. Chunks of 100, 100 and 40 bytes at
                        // positions 0, 1 and 2 build 240 bytes, and an empty read at position 3
                        // ends the loop. The collected bytes are then gunzipped and dispatched as
                        // code 4103.
                        if (new_data != null && new_data.length > 0) {
                            // Allows for a null accumulator; step 1 and setupWifi both start with
                            // an empty array.
                            int dataLen = data != null ? data.length : 0;
                            byte[] tempData = new byte[new_data.length + dataLen];

                            if (dataLen > 0) {
                                System.arraycopy(data, 0, tempData, 0, data.length);
                                System.arraycopy(new_data, 0, tempData, dataLen, new_data.length);
                            } else {
                                System.arraycopy(new_data, 0, tempData, 0, new_data.length);
                            }
                            BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrScanResultsGz position:" + arg1 + " new_data:" + tempData.length + "  " + Arrays.toString(tempData));
                            Message msg = obtainMessage(2);
                            msg.arg1 = arg1 + 1;
                            msg.obj = tempData;
                            sendMessage(msg);
                        } else {
                            String uncompressStr = ByteUtils.unGzip(data);
                            BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrScanResultsGz:" + uncompressStr);
                            dispatchResult(4103, uncompressStr);
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        BleLog.error(PREFIX_LOG, getLogPrefix() + "read kSetupAttrScanResultsGz failed:" + exception.getDescription());
                    }
                });
            } else if (code == 4) {
                // request the public key chunk at position arg1
                int arg1 = msg.arg1;
                byte[] data = (byte[]) msg.obj;
                // The bundle from setupWifi rides along every step through setData, so the
                // credentials reach step 6.
                Bundle bundle = msg.peekData();
                String characteristics = "1a6c6160-fab2-11e4-9fbb-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().write(target, fixedServiceUuid, characteristics, new byte[]{(byte) arg1},
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int state, int errorCode, byte[] responseBody) {
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrGetPublicKey:" + arg1);
                                Message msg = obtainMessage(5);
                                msg.arg1 = arg1;
                                msg.obj = data;
                                msg.setData(bundle);
                                sendMessage(msg);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrGetPublicKey failed:" + exception.getDescription());
                            }
                        });
            } else if (code == 5) {
                // read the public key chunk; an empty chunk ends the transfer
                int arg1 = msg.arg1;
                byte[] data = (byte[]) msg.obj;
                Bundle bundle = msg.peekData();
                String characteristics = "1a7c6160-fab2-11e4-9fbb-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().read(target, fixedServiceUuid, characteristics, new BleReadCallback() {
                    @Override
                    public void onReadSuccess(byte[] new_data) {
                        // Same accumulate-and-advance loop as for the scan results, alternating
                        // steps 4 and 5 while chunks keep arriving.
                        if (new_data != null && new_data.length > 0) {
                            int dataLen = data != null ? data.length : 0;
                            byte[] tempData = new byte[new_data.length + dataLen];

                            if (dataLen > 0) {
                                System.arraycopy(data, 0, tempData, 0, data.length);
                                System.arraycopy(new_data, 0, tempData, dataLen, new_data.length);
                            } else {
                                System.arraycopy(new_data, 0, tempData, 0, new_data.length);
                            }
                            BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrPublicKey position:" + arg1 + " new_data:" + tempData.length + "  " + Arrays.toString(tempData));
                            Message msg = obtainMessage(4);
                            msg.arg1 = arg1 + 1;
                            msg.obj = tempData;
                            msg.setData(bundle);
                            sendMessage(msg);
                        } else {
                            // At the end, the gunzipped bytes must be JSON holding
                            // device_info.public_key. The key is added to the bundle, and step 6
                            // sends the settings. If either field is missing the chain stops with
                            // nothing reported, and malformed JSON is only logged.
                            String jsonStr = ByteUtils.unGzip(data);
                            try {
                                JSONObject json = new JSONObject(jsonStr);
                                if (json.has("device_info")) {
                                    JSONObject deviceInfo = json.getJSONObject("device_info");
                                    if (deviceInfo.has("public_key")) {
                                        String publicKey = deviceInfo.getString("public_key");
                                        BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrPublicKey:" + publicKey);
                                        BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrPublicKey:" + publicKey.length() + "   " + publicKey.getBytes().length);
                                        BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrPublicKey:" + Base64.decode(publicKey, Base64.DEFAULT).length);
                                        bundle.putString("public_key", publicKey);
                                        Message msg = obtainMessage(6);
                                        msg.setData(bundle);
                                        sendMessage(msg);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "read kSetupAttrPublicKey failed:" + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onReadFailure(BleException exception) {
                        BleLog.error(PREFIX_LOG, getLogPrefix() + "read kSetupAttrPublicKey failed:" + exception.getDescription());
                    }
                });
            } else if (code == 6) {
                // send the network settings with the password encrypted by the device's public key
                Bundle bundle = msg.peekData();
                if (bundle != null) {
                    String ssid = bundle.getString("ssid");
                    String password = bundle.getString("password");
                    int wpa_auth = bundle.getInt("wpa_auth");
                    int wpa_cipher = bundle.getInt("wpa_cipher");
                    String publicKey = bundle.getString("public_key");
                    BleLog.debug(PREFIX_LOG, getLogPrefix() + "kSetupAttrConnectNetwork public_key:" + publicKey);
                    try {
                        // Strips newlines and the PEM BEGIN and END lines, leaving only the Base64
                        // body. The decoded bytes below are only logged; RsaUtils.encrypt receives
                        // the stripped Base64 string.
                        publicKey = publicKey.replaceAll("\n", "");
                        publicKey = publicKey.replace("-----BEGIN PUBLIC KEY-----", "");
                        publicKey = publicKey.replace("-----END PUBLIC KEY-----", "");
                        publicKey = publicKey.trim();
                        byte[] devicePublicKeyByte = Base64.decode(publicKey, Base64.DEFAULT);
                        BleLog.debug(PREFIX_LOG, getLogPrefix() + "kSetupAttrConnectNetwork Base64.decode public_key:" + Arrays.toString(devicePublicKeyByte));
                        String enc_passwd = RsaUtils.encrypt(password, publicKey);
                        // The JSON carries the SSID and the auth settings in clear and only the
                        // password encrypted, with wpa_id and scan_ssid fixed at 0.
                        final JSONObject wifiJsonObj = new JSONObject();
                        wifiJsonObj.put("ssid", ssid);
                        wifiJsonObj.put("wpa_auth", wpa_auth);
                        wifiJsonObj.put("wpa_cipher", wpa_cipher);
                        wifiJsonObj.put("enc_passwd", enc_passwd);
                        wifiJsonObj.put("wpa_id", 0);
                        wifiJsonObj.put("scan_ssid", 0);
                        final String jsonStr = wifiJsonObj.toString();
                        BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrConnectNetwork length:" + jsonStr.getBytes().length);
                        String characteristics = "0328fe40-002f-11e5-87d0-0002a5d5c51b";
                        // false is fastble's split flag, so the JSON goes out as one write rather
                        // than being cut into split-size pieces.
                        com.clj.fastble.BleManager.getInstance().write(target, fixedServiceUuid, characteristics, jsonStr.getBytes(), false,
                                new BleWriteCallback() {
                                    @Override
                                    public void onWriteSuccess(int state, int errorCode, byte[] responseBody) {
                                        BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrConnectNetwork:" + jsonStr);
                                        // Any queued poll is removed before the new one is
                                        // scheduled, so a repeated setup runs a single poll chain.
                                        // The first poll comes 3 s after the write.
                                        removeMessages(7);
                                        sendEmptyMessageDelayed(7, 3000);
                                    }

                                    @Override
                                    public void onWriteFailure(BleException exception) {
                                        BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrConnectNetwork failed:" + exception.getDescription());
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrConnectNetwork failed:" + e.getLocalizedMessage());
                    }
                }
            } else if (code == 7) {
                // poll the connection state
                String characteristics = "0c7c6160-fab2-11e4-9fbb-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().read(target, fixedServiceUuid, characteristics,
                        new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                // An empty state read ends polling without reporting a result.
                                if (data == null || data.length < 1) {
                                    return;
                                }
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrState:" + Arrays.toString(data));

                                // Only the first byte of the state read counts. One set of values
                                // moves on to reading the address after 1 s. Two other sets end
                                // the sequence with a 4102 result of code 4 or code 3. Any other
                                // value polls again in 3 s, and this repeats until disconnect
                                // clears the handler.
                                byte state = data[0];
                                if (state == 0x3D || state == 0x3F || state == 0x40 || state == 0x41 ||
                                        state == 0x42 || state == 0x43 || state == 0x33) {
                                    //61 63-67 51
                                    sendEmptyMessageDelayed(8, 1000);
                                } else if (state == 0x20 || state == 0x15 || state == 0x0A || state == 0x0B || state == 0x21) {
                                    //32 21 10 11 33
                                    JSONObject jsonObj = new JSONObject();
                                    try {
                                        jsonObj.put("code", 4);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dispatchResult(4102, jsonObj.toString());
                                } else if (state == 0x29 || state == 0x34) {
                                    //41 52
                                    JSONObject jsonObj = new JSONObject();
                                    try {
                                        jsonObj.put("code", 3);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    dispatchResult(4102, jsonObj.toString());
                                } else {
                                    sendEmptyMessageDelayed(7, 3000);
                                }
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "read kSetupAttrState failed:" + exception.getDescription());
                            }
                        });
            } else if (code == 8) {
                // read the device's IP address
                String characteristics = "0d7c6160-fab2-11e4-9fbb-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().read(target, fixedServiceUuid, characteristics,
                        new BleReadCallback() {
                            @Override
                            public void onReadSuccess(byte[] data) {
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrIpAddress:" + Arrays.toString(data));
                                // An empty address read ends the chain without reporting a result.
                                if (data == null || data.length <= 0) {
                                    return;
                                }
                                try {
                                    InetAddress address = InetAddress.getByAddress(data);
                                    String ip = address.getHostAddress();
                                    BleLog.debug(PREFIX_LOG, getLogPrefix() + "read kSetupAttrIpAddress:" + ip);
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("code", 0);
                                    jsonObj.put("uuid", "");
                                    jsonObj.put("ip", ip);
                                    dispatchResult(4102, jsonObj.toString());
                                    sendEmptyMessage(160);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    BleLog.error(PREFIX_LOG, getLogPrefix() + "read kSetupAttrIpAddress falied:" + e.getLocalizedMessage());
                                }
                            }

                            @Override
                            public void onReadFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "read kSetupAttrIpAddress failed:" + exception.getDescription());
                            }
                        });
            } else if (msg.what == 160) {
                // save the connected wifi
                String configStr = "{\"keep_hotspot_until_connected\":true}";
                // Last step: writes a fixed JSON setting as one unsplit write. Its outcome is only
                // logged, and nothing is dispatched.
                String characteristics = "147c6160-fab2-11e4-9fbb-0002a5d5c51b";
                com.clj.fastble.BleManager.getInstance().write(target, fixedServiceUuid, characteristics, configStr.getBytes(), false,
                        new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int state, int errorCode, byte[] responseBody) {
                                BleLog.debug(PREFIX_LOG, getLogPrefix() + "write kSetupAttrSaveWifi:" + configStr);
                            }

                            @Override
                            public void onWriteFailure(BleException exception) {
                                BleLog.error(PREFIX_LOG, getLogPrefix() + "write kSetupAttrSaveWifi failed:" + exception.getDescription());
                            }
                        });
            }
        }
    };

    ///////////////////////////////// Open API Function /////////////////////////////

    private void sendCountry() {
        // Queues step 9 on the setup handler; only the isConnectable path of onConnectSuccess
        // calls it.
        commandHandler.sendEmptyMessage(9);
    }

    /**
     * Starts the scan chain. The result reaches listeners as a 4103 response holding the gunzipped
     * text.
     */
    public void startWifiScan() {
        commandHandler.sendEmptyMessage(1);
    }

    /**
     * Starts the configuration chain at step 4 with position 0, an empty accumulator, and a bundle
     * holding the SSID, password and auth values. Step 5 adds the public key to this bundle before
     * step 6 encrypts the password. The outcome reaches listeners as 4102 responses.
     */
    public void setupWifi(String ssid, String password, int wpa_auth, int wpa_cipher) {
        Message msg = commandHandler.obtainMessage(4);
        msg.arg1 = 0;
        msg.obj = new byte[0];
        Bundle bundle = new Bundle();
        bundle.putString("ssid", ssid);
        bundle.putString("password", password);
        bundle.putInt("wpa_auth", wpa_auth);
        bundle.putInt("wpa_cipher", wpa_cipher);
        msg.setData(bundle);
        commandHandler.sendMessage(msg);
    }

}
