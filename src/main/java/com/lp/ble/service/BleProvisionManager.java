/*
 * Drives Wi-Fi provisioning of a device over BLE as a process-wide singleton. connect() replaces
 * any previous BleConnector. For devices that have a valid header and are not connectable, it also
 * sends the phone code and a device-info request, and the reply to that request sets
 * passwordEncrypted. requestApList() and connectWlan() each register a one-shot ResponseListener
 * on the current connector before triggering the device. Depending on isConnectable(), they either
 * use connector-level Wi-Fi calls or send numbered JSON commands. connect() must run before those
 * two methods, which use the connector and deviceInfo it stores.
 */
package com.lp.ble.service;

import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.text.TextUtils;

import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.lp.ble.BleManager;
import com.lp.ble.BleConnector;
import com.lp.ble.BleConnectCallback;
import com.lp.ble.ResponseListener;
import com.lp.ble.listener.BleListener;
import com.lp.ble.manager.ApItem;
import com.lp.ble.manager.ApListCallback;
import com.lp.ble.manager.BLEConnectApResult;
import com.lp.ble.manager.BleConnectListener;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.util.BleUtils;
import com.lp.ble.util.BleLog;
import com.lp.ble.util.Crypto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BleProvisionManager {
    private static BleProvisionManager instance;

    private String sdkVersion = "2.0.0";
    /**
     * The single live connection; connect() replaces it and disconnect() clears it.
     */
    private BleConnector connector;
    private DeviceInfo deviceInfo;
    private Context context = null;
    /**
     * Set by parseProtocolVersion() from the device-info reply and read by connectWlan() on the
     * JSON path; stays false until such a reply arrives.
     */
    private boolean passwordEncrypted = false;

    private BleProvisionManager() {
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls end up sharing one
     * instance.
     */
    public static BleProvisionManager getInstance() {
        if (null == instance) {
            synchronized (BleProvisionManager.class) {
                if (null == instance) {
                    instance = new BleProvisionManager();
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the application context, which connect() needs for the phone code, and initialises
     * BleManager with it.
     */
    public void init(Application context) {
        this.context = context;
        BleManager.getInstance().init(context);
    }

    public void connect(final DeviceInfo deviceInfo, final BleConnectListener listener) {
        // Drops the previous link first, so only one connector is active for this manager.
        if (null != connector) {
            connector.disconnect();
        }
        connector = new BleConnector(deviceInfo);
        this.deviceInfo = deviceInfo;
        connector.connect(new BleConnectCallback() {

            @Override
            public void onResponse(int code, String response) {
                if (listener != null) {
                    listener.onResponse(code, response);
                }
            }

            @Override
            public void onReady() {
                if (listener != null) {
                    listener.onReady();
                }
            }

            @Override
            public void onConnectFail(Exception e) {
                if (listener != null) {
                    listener.onConnectFail(e);
                }
            }

            @Override
            public void onConnectSuccess(BluetoothGatt gatt, int status) {
                // Only valid, non-connectable devices get this command handshake. The 4097
                // listener is added before any write so that its reply cannot arrive unobserved.
                // Next, 4099 carries the phone code, which is skipped when init() was never called
                // or the JSON step fails. Then 4097 requests device info. The caller's listener is
                // notified only after these writes are issued.
                if (!deviceInfo.isConnectable() && deviceInfo.isValid()) {
                    connector.addListener(new ResponseListener() {

                        @Override
                        public void onResponse(int command, String response) {
                            // device info response
                            if (command == 4097) {
                                BleLog.debug("LPBLEServiceManager", "ZentaliaGoogleBLEManager:connectBLE:onConnectSuccess:LP_GET_DEVICEINFO_CMD: " + response);
                                parseProtocolVersion(response);
                                // Removed after the first 4097 reply, so later replies are not
                                // parsed again.
                                connector.removeListener(this);
                            }
                        }

                        @Override
                        public void onTimeout(int command) {
                            // A timeout only logs; the listener stays registered until a 4097
                            // reply arrives.
                            BleLog.debug("LPBLEServiceManager", "ZentaliaGoogleBLEManager:connectBLE:onConnectSuccess:onResponseTimeout: " + command);
                        }
                    });
                    if (context != null) {
                        String phoneCode = BleUtils.getPhoneCode(context);
                        JSONObject obj = new JSONObject();
                        String json = "";
                        try {
                            obj.put("code", phoneCode);
                            json = obj.toString();
                            connector.writeCommand(4099, json, null);
                        } catch (JSONException e) {
                        }
                    }
                    connector.writeCommand(4097, "", null);
                }
                if (listener != null) {
                    listener.onConnectSuccess(gatt, status);
                }
            }

            @Override
            public void onDisConnected(boolean isActive, BluetoothGatt gatt, int status) {
                if (listener != null) {
                    listener.onDisConnected(isActive, gatt, status);
                }
            }
        });
    }

    /**
     * 解析Ap列表，解析出来的信息用于前端显示
     */
    private List<ApItem> parseApList(String value) {
        try {
            // Expects a top-level JSON array, the format used for connectable devices. Keys
            // missing from an entry leave the ApItem default, and the raw SSID doubles as the
            // display name.
            JSONArray array = new JSONArray(value);
            List<ApItem> listDatas = new ArrayList<ApItem>();
            JSONObject obj;
            ApItem item;
            for (int i = 0; i < array.length(); i++) {
                obj = array.getJSONObject(i);
                item = new ApItem();
                if (obj.has("bssid")) {
                    item.setBssid(obj.getString("bssid"));
                }
                if (obj.has("ssid")) {
                    item.setSsid(obj.getString("ssid"));
                }
                if (obj.has("wpa_auth")) {
                    item.setWpa_auth(obj.getInt("wpa_auth"));
                }

                if (obj.has("wpa_cipher")) {
                    item.setWpa_cipher(obj.getInt("wpa_cipher"));
                }
                item.setDisplaySSID(item.getSsid());

                listDatas.add(item);
            }
            return listDatas;
        } catch (JSONException e) {
            // One malformed entry discards the whole list, so the caller gets an empty list rather
            // than a partial one.
            return new ArrayList<ApItem>();
        }
    }

    private List<ApItem> parseApListObject(String value) {
        JSONObject json = null;
        JSONArray apArray = null;
        List<ApItem> listDatas = null;
        try {
            // Expects an object holding an "aplist" array; without that key the result is an empty
            // list.
            json = new JSONObject(value);
            JSONObject ap;
            listDatas = new ArrayList<ApItem>();
            if (json.has("aplist")) {
                apArray = json.getJSONArray("aplist");
                ApItem listData;
                for (int i = 0; i < apArray.length(); i++) {
                    ap = apArray.getJSONObject(i);
                    listData = new ApItem();
                    if (ap.has("auth")) {
                        listData.setAuth(ap.getString("auth"));
                    }
                    if (ap.has("bssid")) {
                        listData.setBssid(ap.getString("bssid"));
                    }
                    if (ap.has("channel")) {
                        listData.setChannel(ap.getInt("channel"));
                    }
                    if (ap.has("encry")) {
                        listData.setEncry(ap.getString("encry"));
                    }
                    if (ap.has("extch")) {
                        listData.setExtch(ap.getInt("extch"));
                    }
                    if (ap.has("rssi")) {
                        listData.setRssi(ap.getInt("rssi"));
                    }
                    if (ap.has("ssid")) {
                        listData.setSsid(ap.getString("ssid"));
                    }

                    if (!TextUtils.isEmpty(listData.getSsid())) {
                        // On this path the display name is Crypto.decrypt of the received SSID;
                        // entries with an empty or absent SSID get no display name.
                        listData.setDisplaySSID(Crypto.decrypt(listData.getSsid()));
                    }
                    listDatas.add(listData);
                }
            }
            return listDatas;
        } catch (JSONException e) {
            return new ArrayList<ApItem>();
        }
    }

    /**
     * Registers the reply listener before triggering the scan, so the reply cannot be missed. Both
     * paths expect the result as command 4103. It is parsed as an array for connectable devices
     * and as an aplist object otherwise. The listener removes itself after that reply or after a
     * 4103 timeout. Without a connector, the callback fails at once.
     */
    public void requestApList(final ApListCallback callback) {
        if (null != connector) {
            connector.addListener(new ResponseListener() {

                @Override
                public void onResponse(int command, String response) {
                    // AP list response
                    if (command == 4103) {
                        // The parser is chosen from the stored deviceInfo when the reply arrives,
                        // matching the trigger chosen below.
                        if (deviceInfo.isConnectable()) {
                            if (callback != null) {
                                List<ApItem> datas = parseApList(response);
                                callback.onSuccess(datas);
                            }
                        } else {
                            if (callback != null) {
                                List<ApItem> datas = parseApListObject(response);
                                callback.onSuccess(datas);
                            }
                        }
                        connector.removeListener(this);
                    }
                }

                @Override
                public void onTimeout(int command) {
                    // Timeouts of other commands are ignored, so this listener does not react to
                    // unrelated requests.
                    if (4103 == command) {
                        connector.removeListener(this);
                        if (callback != null) {
                            callback.onFailure(new Exception(("Ap list response timeout")));
                        }
                    }
                }
            });
            if (deviceInfo.isConnectable()) {
                connector.startWifiScan();
            } else {
                // A write failure is reported through the callback but leaves the listener
                // registered until its reply or timeout.
                connector.writeCommand(4103, "", new BleWriteCallback() {

                    @Override
                    public void onWriteFailure(BleException exception) {
                        if (callback != null) {
                            callback.onFailure(new Exception(exception.getDescription()));
                        }
                    }

                    @Override
                    public void onWriteSuccess(int percent, int current, byte[] value) {
                    }
                });
            }
        } else {
            if (callback != null) {
                callback.onFailure(new Exception("mBLEConnector is null"));
            }
        }
    }

    /**
     * Dots are stripped and the digits are compared as one number. "1.0.3" gives 103, which is
     * above 102, so passwords are encrypted; "1.0.2" gives 102 and stays plain. A missing version
     * leaves "", parseInt throws, and the flag stays false.
     */
    private void parseProtocolVersion(String results) {
        // Reset first, so a flag from an earlier device does not carry over when this reply lacks
        // a usable version.
        passwordEncrypted = false;
        try {
            String version = "";
            JSONObject obj = new JSONObject(results);
            if (obj.has("commonInfo")) {
                JSONObject commonInfoObj = obj.getJSONObject("commonInfo");
                if (commonInfoObj.has("protocolVersion")) {
                    version = commonInfoObj.getString("protocolVersion");
                }
            }
            BleLog.debug("LPBLEServiceManager", "protocolVersion:" + version);
            version = version.replaceAll("\\.", "");
            if (Integer.parseInt(version) > 102) {
                passwordEncrypted = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Listens for 4101 (connection started) and 4102 (final result with a code), then sends the
     * credentials. Connectable devices go through setupWifi with the item's WPA values. Other
     * devices get command 4098 with a JSON body, and the password is encrypted when
     * passwordEncrypted is set. Requires a prior connect(), since connector and deviceInfo are
     * used directly.
     */
    public void connectWlan(final ApItem apItem, final String password, final com.lp.ble.manager.ConnectCallback callback) {
        connector.addListener(new ResponseListener() {

            @Override
            public void onResponse(int command, String response) {
                if (command == 4101) {
                    if (callback != null) {
                        callback.onConnectResult(BLEConnectApResult.LP_CONNECT_AP_START, response);
                    }
                } else if (command == 4102) {

                    JSONObject obj = null;
                    try {
                        obj = new JSONObject(response);
                        // A 4102 reply without "code", or with bad JSON, produces no callback, yet
                        // the listener is still removed below.
                        if (obj.has("code")) {
                            int code = obj.getInt("code");
                            // Code 0 means success; any other value is mapped through
                            // toConnectResult.
                            if (code == 0) {
                                if (callback != null) {
                                    callback.onConnectResult(BLEConnectApResult.LP_CONNECT_AP_SUCCESS, response);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onConnectResult(toConnectResult(code), response);
                                }
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    connector.removeListener(this);
                }
            }

            @Override
            public void onTimeout(int command) {
                BleLog.debug("LPBLEServiceManager", "ZentaliaGoogleBLEManager:connectWLAN:onResponseTimeout: " + command);
                // Only the 4098 send times out into an error; if no 4102 arrives after a
                // successful send, this listener gives no callback.
                if (4098 == command) {
                    connector.removeListener(this);
                    if (callback != null) {
                        callback.onError(new Exception("send ssid password timeout"));
                    }
                }
            }
        });
        if (deviceInfo.isConnectable()) {
            String ssid = apItem.getSsid();
            int wpa_auth = apItem.getWpa_auth();
            int wpa_cipher = apItem.getWpa_cipher();
            connector.setupWifi(ssid, password, wpa_auth, wpa_cipher);
        } else {
            String ssid = apItem.getSsid();
            String pass = password;
            // Encryption follows the protocol version learned in connect(); until that reply
            // arrives, the password is sent as typed.
            if (passwordEncrypted) {
                pass = Crypto.encrypt(password);
            }
            String auth = apItem.getAuth();
            String encry = apItem.getEncry();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("ssid", ssid);
                jsonObject.put("pass", pass);
                jsonObject.put("password", pass);
                jsonObject.put("auth", auth);
                jsonObject.put("encry", encry);
                jsonObject.put("identify", "");
                jsonObject.put("os", "android");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            connector.writeCommand(4098, jsonObject.toString(), null);
        }
    }

    /**
     * Clearing the field makes later requestApList() calls fail through their callback instead of
     * using a closed link.
     */
    public void disconnect() {
        if (null != connector) {
            connector.disconnect();
            connector = null;
        }
    }

    private BLEConnectApResult toConnectResult(int code) {
        // Unknown codes fall back to password error, so code 9 and code 4 both map to
        // LP_CONNECT_AP_PASSWORD_ERROR.
        BLEConnectApResult result = BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR;

        switch (code) {
            case 1:
                result = BLEConnectApResult.LP_CONNECT_AP_NO_SSID;
                break;
            case 2:
                result = BLEConnectApResult.LP_CONNECT_AP_WIFI_TIMEOUT;
                break;
            case 3:
                result = BLEConnectApResult.LP_CONNECT_AP_DHCP_TIMEOUT;
                break;
            case 4:
                result = BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR;
                break;
            case 5:
                result = BLEConnectApResult.LP_CONNECT_AP_NO_SUPPORT_SECRET;
                break;
            case 6:
                result = BLEConnectApResult.LP_CONNECT_AP_PARAMETER_ERROR;
                break;
            case 7:
                result = BLEConnectApResult.LP_CONNECT_AP_OTHER_ERROR;
                break;
        }

        return result;
    }

    /**
     * Delegates to BleManager; the listener is held there, not by this class.
     */
    public void setListener(BleListener listener) {
        BleManager.getInstance().setListener(listener);
    }
}
