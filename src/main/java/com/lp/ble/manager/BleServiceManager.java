/*
 * Drives Wi-Fi provisioning of a device over BLE through one shared instance: scan, connect, then
 * push SSID and password. sendWifiConfig stores the Wi-Fi values in fields and sends the first
 * command; every later step runs in responseListener, which reacts to each response code and sends
 * the next command. For devices whose isValid is false a single text command goes out and the code
 * 0 reply is parsed by handleConnectResponse. For the others the order is device info (4097), then
 * country code (4099) unless config forces encryption, then the credentials JSON (4098), followed
 * by status replies 4101 and 4102. getApList adds a one-shot listener for 4103 and is used to fill
 * missing auth and encryption fields from the device's scan results.
 */
package com.lp.ble.manager;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.exception.BleException;
import com.lp.ble.BleConnector;

import com.lp.ble.BleManager;
import com.lp.ble.ResponseListener;
import com.lp.ble.SearchListener;
import com.lp.ble.listener.BleListener;
import com.lp.ble.packet.DeviceInfo;
import com.lp.ble.util.Crypto;
import com.lp.ble.util.JsonUtils;
import com.lp.ble.util.BleLog;
import com.lp.ble.util.Protocol;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BleServiceManager {
    /**
     * Device of the current connection; connectDevice compares it by reference to decide whether
     * the old connector must be dropped.
     */
    private DeviceInfo bleDevice;
    private static BleServiceManager instance;
    /**
     * Null until connectDevice and again after disconnect; sendWifiConfig reports an error and
     * getApList reports a failure while it is null.
     */
    private BleConnector bleConnector;
    private Handler mainHandler;
    /**
     * Created by init; while it is null, the device info reply (4097) triggers no further command.
     */
    private ServiceConfig config;

    /**
     * Decides whether the password fields of the 4098 payload go through Crypto.encrypt; reset and
     * recomputed on every device info reply.
     */
    private boolean encryptPassword;
    private String version = "1.0.0";

    private BleServiceManager() {
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates the instance lazily under a class lock; every caller shares its connector, Wi-Fi
     * fields and response listener.
     */
    public static BleServiceManager getInstance() {
        if (instance == null) {
            synchronized (BleServiceManager.class) {
                if (instance == null) {
                    instance = new BleServiceManager();
                }
            }
        }
        return instance;
    }

    /**
     * Needs to run before provisioning so config exists and BleManager is initialised with the
     * application; calling it again replaces config with passwordEncrypted false.
     */
    public void init(Application application) {
        this.config = new ServiceConfig();
        this.config.passwordEncrypted = false;
        BleManager.getInstance().init(application);
    }

    public void searchDevices(final SearchCallback callback) {
        // Any running scan is stopped first, so a repeated call restarts the scan with the new
        // callback.
        BleManager.getInstance().stopSearch();
        BleManager.getInstance().startSearch(new SearchListener() {
            @Override
            public void onSuccess() {
                // Events are forwarded as they come; a null callback simply drops them.
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onDeviceFound(DeviceInfo result) {
                if (callback != null) {
                    callback.onDeviceFound(result);
                }
            }
        });
    }


    public void stopSearch() {
        BleManager.getInstance().stopSearch();
    }

    public void connectDevice(DeviceInfo device, final BleConnectListener listener) {
        // Reference comparison: a different DeviceInfo object, even for the same hardware, tears
        // down the old connector, while the same object reuses it.
        if (bleConnector != null && bleDevice != device) {
            disconnect();
        }
        // disconnect above sets bleConnector to null, so a new connector is built only on the
        // first call or after the device changed.
        if (bleConnector == null) {
            bleConnector = new BleConnector(device);
        }
        this.bleDevice = device;
        bleConnector.connect(listener);
    }

    /**
     * Wi-Fi values of the latest sendWifiConfig call, read later by responseListener as replies
     * arrive; each call overwrites them, so overlapping requests share one set of values.
     */
    String wifiSsid = "";
    String wifiPassword = "";
    String wifiAuth = "";
    String wifiEncry = "";
    /**
     * Sent as the os key of every 4098 payload.
     */
    String clientOs = "android";

    /**
     * Receives all later progress and errors of the current provisioning; replaced by each
     * sendWifiConfig call.
     */
    ConnectCallback connectCallback;

    public void sendWifiConfig(String ssid, String password, String auth, String encry, ConnectCallback callback) {
        // Without a connection the callback gets an error at once and none of the stored Wi-Fi
        // fields change.
        if (bleConnector == null) {
            if (callback != null) {
                callback.onError(new Exception("ble connector is null"));
            }
            return;
        }
        this.wifiSsid = ssid;
        this.wifiPassword = password;
        this.wifiAuth = auth;
        this.wifiEncry = encry;
        this.connectCallback = callback;

        // Removing before adding keeps repeated calls from stacking the same listener, and
        // re-registers it after a timeout removed it.
        bleConnector.removeListener(responseListener);
        bleConnector.addListener(responseListener);
        // isValid false selects the 1.0 text path: one command carries SSID and password and the
        // reply arrives as response code 0; auth, encry and password encryption play no part here.
        if(!bleDevice.isValid()){
            BleLog.debug("LPBLEServiceManager", bleDevice.getDevice().getName() + " is 1.0 protocol");
            BleLog.debug("LPBLEServiceManager", "ble1.0设备");
            bleConnector.writeText(Protocol.buildCommand(ssid, password), null);
        }else {
            // On the 2.0 path the device info reply decides encryption and whether the country
            // code step runs before the credentials are sent.
            BleLog.debug("LPBLEServiceManager", "ble2.0设备");
            // request the device info (LP_GET_DEVICEINFO)
            bleConnector.writeCommand(4097, "", null);
        }
    }

    /**
     * Single listener driving the 2.0 sequence and the 1.0 reply; it relies on the fields set by
     * sendWifiConfig and on bleDevice from connectDevice.
     */
    ResponseListener responseListener = new ResponseListener() {
        @Override
        public void onResponse(int responseCode, final String result) {
            BleLog.debug("LPBLEServiceManager", "onCharacteristicChanged responseCode: " + responseCode + "; result: " + result);
            // 4099: country code set, 4098: send ssid and password
            if (responseCode == 4099) {
                // If the caller left auth or encry empty, the device's AP list is fetched and the
                // matching entry supplies ssid, auth and encry; otherwise the caller's values go
                // out unchanged.
                if (bleDevice.isValid() && (TextUtils.isEmpty(wifiAuth) || TextUtils.isEmpty(wifiEncry))) {
                    getApList(new ApListCallback() {
                        @Override
                        public void onSuccess(List<ApItem> apList) {
                            // No match, or a null list from parseApList, falls back to the typed
                            // SSID with empty auth and encry.
                            ApItem apItem = findApItem(apList, wifiSsid);
                            JSONObject j = new JSONObject();
                            try {
                                // A match sends the entry's raw ssid, which may differ from the
                                // decrypted name the caller typed.
                                j.put("ssid", apItem == null ? wifiSsid : apItem.getSsid());
                                // pass and password carry the same value; encryptPassword was set
                                // by the earlier 4097 reply.
                                j.put("pass", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                                j.put("password", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                                j.put("auth", apItem == null ? "" : apItem.getAuth());
                                j.put("encry", apItem == null ? "" : apItem.getEncry());
                                j.put("identify", "");
                                j.put("os", clientOs);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String command = j.toString();
                            BleLog.debug("LPBLEServiceManager","1. send password command");
                            // Only a write failure is reported here; the outcome arrives later as
                            // 4101 and 4102 replies or as a 4098 timeout.
                            bleConnector.writeCommand(4098, command, new BleWriteCallback() {
                                @Override
                                public void onWriteFailure(BleException e) {
                                    BleLog.debug("LPBLEServiceManager", "BLECommand LP_SEND_SSID_PASSWORD 1 onWriteFailure: " + e.getDescription());
                                    if (connectCallback != null){
                                        connectCallback.onError(new Exception(e.getDescription()));
                                    }
                                }

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }
                            });
                        }

                        @Override
                        public void onFailure(Exception e) {
                            if (connectCallback != null) {
                                connectCallback.onError(e);
                            }
                        }
                    });
                } else {
                    // Reached when both auth and encry were supplied, so no AP lookup is needed.
                    JSONObject j = new JSONObject();
                    try {
                        j.put("ssid", wifiSsid);
                        j.put("pass", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                        j.put("password", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                        j.put("auth", wifiAuth);
                        j.put("encry", wifiEncry);
                        j.put("identify", "");
                        j.put("os", clientOs);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String command = j.toString();
                    BleLog.debug("LPBLEServiceManager","2. send password command");
                    bleConnector.writeCommand(4098, command, new BleWriteCallback() {
                        @Override
                        public void onWriteFailure(BleException e) {
                            BleLog.debug("LPBLEServiceManager","BLECommand LP_SEND_SSID_PASSWORD 2 onWriteFailure: " + e.getDescription());
                            if (connectCallback != null){
                                connectCallback.onError(new Exception(e.getDescription()));
                            }
                        }

                        @Override
                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                        }
                    });
                }
            } else if (responseCode == 4101) {
                // 4101 carries no code; it only tells the caller the device has started joining
                // the access point.
                if (connectCallback != null) {
                    connectCallback.onConnectResult(BLEConnectApResult.LP_CONNECT_AP_START,result);
                }
            } else if (responseCode == 4102) {

                try {
                    // Replies without a code key, or that fail to parse, produce no callback.
                    JSONObject object = new JSONObject(result);
                    if (object.has("code")) {
                        int code = object.getInt("code");
                        // Code 0 means success; other codes go through toConnectResult, e.g. 3
                        // gives LP_CONNECT_AP_DHCP_TIMEOUT.
                        if (code == 0) {
                            if (connectCallback != null) {
                                connectCallback.onConnectResult(BLEConnectApResult.LP_CONNECT_AP_SUCCESS,result);
                            }
                        } else {
                            if (connectCallback != null) {
                                connectCallback.onConnectResult(toConnectResult(code),result);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else if(responseCode == 4097){
                BleLog.debug("LPBLEServiceManager","LP_GET_DEVICEINFO:" + result);

                // Reset first so a missing or unparsable version leaves encryption off.
                encryptPassword = false;
                try{
                    String protocolVersion = "";
                    JSONObject json = new JSONObject(result);
                    if (json.has("commonInfo")) {
                        JSONObject commonInfo = json.getJSONObject("commonInfo");
                        if (commonInfo.has("protocolVersion")) {
                            protocolVersion = commonInfo.getString("protocolVersion");
                        }
                    }
                    BleLog.debug("LPBLEServiceManager","protocolVersion:" + protocolVersion);
                    // Dots are stripped and the digits read as one number: "1.0.3" gives 103 >
                    // 102, so encryption is on; "1.0.2" gives 102, off. An empty version throws,
                    // is caught, and keeps false.
                    encryptPassword = Integer.parseInt(protocolVersion.replaceAll("\\.", "")) > 102;
                }catch (Exception e){
                    e.printStackTrace();
                    BleLog.debug("LPBLEServiceManager","protocolVersion Exception:" + e.getMessage());
                }
                if (config != null) {
                    // Forced encryption overrides the version check and skips the country code
                    // step, sending the credentials straight away.
                    if (config.passwordEncrypted) {
                        encryptPassword = true;
                        if (bleDevice.isValid() && (TextUtils.isEmpty(wifiAuth) || TextUtils.isEmpty(wifiEncry))) {
                            // Same AP lookup as the 4099 branch, but with encryptPassword forced
                            // true.
                            getApList(new ApListCallback() {
                                @Override
                                public void onSuccess(List<ApItem> apList) {
                                    ApItem apItem = findApItem(apList, wifiSsid);
                                    JSONObject j = new JSONObject();
                                    try {
                                        j.put("ssid", apItem == null ? wifiSsid : apItem.getSsid());
                                        j.put("pass", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                                        j.put("password", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                                        j.put("auth", apItem == null ? "" : apItem.getAuth());
                                        j.put("encry", apItem == null ? "" : apItem.getEncry());
                                        j.put("identify", "");
                                        j.put("os", clientOs);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    String command = j.toString();
                                    BleLog.debug("LPBLEServiceManager","3. send password command");
                                    bleConnector.writeCommand(4098, command, new BleWriteCallback() {
                                        @Override
                                        public void onWriteFailure(BleException e) {
                                            BleLog.debug("LPBLEServiceManager","BLECommand LP_SEND_SSID_PASSWORD 3 onWriteFailure: " + e.getDescription());
                                            if (connectCallback != null){
                                                connectCallback.onError(new Exception(e.getDescription()));
                                            }
                                        }

                                        @Override
                                        public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                        }
                                    });
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    if (connectCallback != null) {
                                        connectCallback.onError(e);
                                    }
                                }
                            });
                        } else {
                            // Caller's auth and encry are sent unchanged, with the password
                            // encrypted.
                            JSONObject j = new JSONObject();
                            try {
                                j.put("ssid", wifiSsid);
                                j.put("pass", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                                j.put("password", encryptPassword ? Crypto.encrypt(wifiPassword): wifiPassword);
                                j.put("auth", wifiAuth);
                                j.put("encry", wifiEncry);
                                j.put("identify", "");
                                j.put("os", clientOs);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            String command = j.toString();
                            BleLog.debug("LPBLEServiceManager","4. send password command");
                            bleConnector.writeCommand(4098, command, new BleWriteCallback() {
                                @Override
                                public void onWriteFailure(BleException e) {
                                    BleLog.debug("LPBLEServiceManager","BLECommand LP_SEND_SSID_PASSWORD 4 onWriteFailure: " + e.getDescription());
                                    if (connectCallback != null){
                                        connectCallback.onError(new Exception(e.getDescription()));
                                    }
                                }

                                @Override
                                public void onWriteSuccess(int current, int total, byte[] justWrite) {

                                }
                            });
                        }
                    } else {
                        // Without forced encryption the country code from Protocol.getCode goes
                        // first, under both code and ccode; its 4099 reply is what triggers the
                        // credentials send above.
                        String countryCode = "{\n" +
                                "\"code\":\"" + Protocol.getCode() + "\",\n" +
                                "\"ccode\":\"" + Protocol.getCode() + "\",\n" +
                                "}";
                        // A failed write ends the flow through onError; a successful one waits for
                        // the 4099 reply.
                        bleConnector.writeCommand(4099, countryCode, new BleWriteCallback() {
                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                BleLog.debug("LPBLEServiceManager","country code onWriteSuccess");
                            }
                            @Override
                            public void onWriteFailure(BleException e) {
                                BleLog.debug("LPBLEServiceManager","country code onWriteFailure:" + e.toString());
                                if (connectCallback != null){
                                    connectCallback.onError(new Exception(e.getDescription()));
                                }
                            }
                        });
                    }
                }
            }else if (responseCode == 0) {
                // result of a 1.0 protocol device
                handleConnectResponse(result,connectCallback);
            }
        }

        @Override
        public void onTimeout(int failed) {
            // A timeout on any of the three provisioning commands ends the flow: the caller gets
            // an error and the listener is removed, so late replies are ignored until
            // sendWifiConfig adds it again.
            if (4097 == failed) {
                if (connectCallback != null) {
                    connectCallback.onError(new Exception("get device info timeout"));
                }
                bleConnector.removeListener(this);
            }
            if (4099 == failed) {
                if (connectCallback != null) {
                    connectCallback.onError(new Exception("set country code timeout"));
                }
                bleConnector.removeListener(this);
            }
            if (4098 == failed) {
                if (connectCallback != null) {
                    connectCallback.onError(new Exception("send ssid password timeout"));
                }
                bleConnector.removeListener(this);
            }
        }
    };

    private void handleConnectResponse(String result,ConnectCallback connectCallback){
        if (result.contains("IP:") && result.contains(":UUID:")) {
            int ipIndex = result.indexOf("IP:");
            int idIndex = result.indexOf(":UUID:");
            // Takes the text between the first "IP:" and the first ":UUID:", then strips the "IP:"
            // prefix.
            String ip = result.substring(ipIndex, idIndex).replace("IP:", "");
            String id = result.substring(idIndex).replace(":UUID:", "");
            if (connectCallback != null) {
                JSONObject object = new JSONObject();
                try {
                    object.put("IP", ip);
                    object.put("UUID", id);
                    object.put("code", "0");
                    connectCallback.onConnectResult(BLEConnectApResult.LP_CONNECT_AP_SUCCESS,object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (result.startsWith("LP0.1:NETRES:ERR:CODE:")) {
            if (connectCallback != null) {
                connectCallback.onError(new Exception("ble link error"));
            }
        }
    }

    /**
     * Removes responseListener and drops the connector, so later sendWifiConfig or getApList calls
     * fail until connectDevice runs again.
     */
    public void disconnect() {
        if (bleConnector != null) {
            bleConnector.disconnect();
            if (responseListener != null) {
                bleConnector.removeListener(responseListener);
            }
            bleConnector = null;
        }
    }

    /**
     * Maps device result codes 1 to 7 to enum values; any other value, e.g. 9 or -1, falls back to
     * LP_CONNECT_AP_PASSWORD_ERROR.
     */
    private BLEConnectApResult toConnectResult(int code) {
        BLEConnectApResult connectResult = BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR;
        switch (code) {
            case 1:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_NO_SSID;
                break;
            case 2:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_WIFI_TIMEOUT;
                break;
            case 3:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_DHCP_TIMEOUT;
                break;
            case 4:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_PASSWORD_ERROR;
                break;
            case 5:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_NO_SUPPORT_SECRET;
                break;
            case 6:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_PARAMETER_ERROR;
                break;
            case 7:
                connectResult = BLEConnectApResult.LP_CONNECT_AP_OTHER_ERROR;
                break;
        }

        return connectResult;
    }

    /**
     * Hands the listener straight to BleManager.
     */
    public void setListener(BleListener listener) {
        BleManager.getInstance().setListener(listener);
    }

    /**
     * Returns null for an empty response, a missing or empty list, or any parse error, so callers
     * must accept null.
     */
    private List<ApItem> parseApList(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            ApInfo apInfo = JsonUtils.fromJson(response, ApInfo.class);
            if (apInfo != null) {
                List<ApItem> apItemList = apInfo.getAplist();
                if (apItemList == null || apItemList.size() == 0) {
                    return null;
                }
                for (int i = 0; i < apItemList.size(); i++) {
                    ApItem apItem = apItemList.get(i);
                    if (apItem != null) {
                        // Each entry's ssid is decrypted into its display name; null entries are
                        // skipped but stay in the list.
                        apItem.setDisplaySSID(Crypto.decrypt(apItem.getSsid()));
                    }
                }
                return apItemList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The first entry whose raw or decrypted SSID equals the given name wins; a null or empty list
     * gives null.
     */
    private ApItem findApItem(List<ApItem> apItemList, String ssid) {
        if (apItemList == null || apItemList.size() == 0) {
            return null;
        }
        for (int i = 0; i < apItemList.size(); i++) {
            ApItem apItem = apItemList.get(i);
            if (TextUtils.equals(apItem.getSsid(), ssid) || TextUtils.equals(apItem.getDisplaySSID(), ssid)) {
                BleLog.debug("LPBLEServiceManager","找到了目标路由 " + apItem.getDisplaySSID());
                return apItem;
            }
        }
        return null;
    }

    /**
     * The one-shot listener is added before the request is written, so a quick reply is not
     * missed; it removes itself on the reply or on a timeout.
     */
    public void getApList(final ApListCallback callback) {
        if (bleConnector != null) {
            // 4103: request the access point list
            bleConnector.addListener(new ResponseListener() {
                @Override
                public void onResponse(int responseCode, String result) {
                    // Other response codes are left to responseListener.
                    if (responseCode == 4103) {
                        List<ApItem> apList = parseApList(result);
                        if (callback != null) {
                            // apList may be null when parsing failed; it is still passed to
                            // onSuccess.
                            callback.onSuccess(apList);
                        }
                        bleConnector.removeListener(this);
                    }
                }

                @Override
                public void onTimeout(int failed) {
                    if (4103 == failed) {
                        bleConnector.removeListener(this);
                        if (callback != null) {
                            callback.onFailure(new Exception("response timeout"));
                        }
                    }
                }
            });
            bleConnector.writeCommand(4103, "", new BleWriteCallback() {
                @Override
                public void onWriteSuccess(int success, int total, byte[] justWrite) {

                }

                @Override
                public void onWriteFailure(BleException exception) {
                    if (callback != null) {
                        callback.onFailure(new Exception(exception.getDescription()));
                    }
                }
            });
        } else {
            callback.onFailure(new Exception("mBLEConnector is null"));
        }
    }
}
