/*
 * Builds device HTTP API commands that make a speaker join a Wi-Fi network, join a group master's
 * network, or report its connection state. Each builder puts credentials into a colon-separated
 * command string, wraps it into a request URL with CommandBuilder, and sends it through the
 * per-device ApiCallbacks client. connectAp and connectHiddenAp also notify ConnectSession once
 * the request is sent, while the master and multiroom variants only log their outcome.
 */
package com.galsaza.action;

import android.text.TextUtils;

import com.galsaza.action.log.AppLogger;
import com.galsaza.action.command.CommandBuilder;
import com.galsaza.connect.session.ConnectSession;
import com.galsaza.model.AccessPoint;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.utils.IotResponses.ApiCallbacks;
import com.galsaza.utils.IotResponses.CommonParams;
import com.galsaza.utils.IotResponses.HttpClient;
import com.galsaza.utils.IotResponses.RequestConfig;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.SsidUtils;
import com.galsaza.view.pagesmsccontent.easylink.ble_link.utils.BleLinkCipher;
import config.AppConfig;


public class WifiConnector {
    private static boolean enabled = true;

    /**
     * Passes the caller's callback straight to the request, so success or failure of the device
     * call reaches it directly.
     */
    public static void connectAp(DeviceItem item, AccessPoint ap, String password, final ResultCallback callback) {
        String ssid = ap.ssid;
        int channel = ap.channel;
        // A channel of -1 leaves both ch and chext empty; for channel 6 the command carries "ch=6"
        // and "chext=1".
        String channelText = channel == -1 ? "" : "" + channel;
        String chext = channel == -1 ? "" : "1";
        String auth;
        String encry;
        // An open network forces auth OPEN and an empty password whatever password was passed in;
        // for other networks password must be non-null, since getBytes is called on it.
        if (ap.encry.equals("NONE")) {
            encry = "NONE";
            auth = "OPEN";
            password = "";
        } else {
            password = SsidUtils.toHex(password.getBytes());
            auth = ap.auth;
            encry = ap.encry;
        }
        DeviceItem dev = item;
        String command;
        // Devices with security 3 get the password AES-encrypted with a key taken from their uuid.
        if ((TextUtils.isEmpty(password) || dev == null || dev.devStatus == null || !"https 2.0".equalsIgnoreCase(dev.devStatus.security) || !"3.0".equals(dev.devStatus.security_version))
                && !TextUtils.isEmpty(password)
                && item.devStatus != null
                && item.devStatus.isSecurity3) {
            command = "wlanConnectApExAES:";
            String str_uuid = item.devStatus.uuid;
            // Requires a uuid of at least 16 characters, because the key is its first 16.
            String key = str_uuid.substring(0, 16);
            try {
                // The input is the already hex-encoded password; if encryption throws, the plain
                // hex value is kept and hex-encoded a second time below.
                password = BleLinkCipher.encrypt(password, "", key, "").replace("\n", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            password = SsidUtils.toHex(password.getBytes()).toUpperCase();
        } else {
            command = "wlanConnectApEx:";
        }
        // Values are joined with ":" as field separators, with the SSID inserted unencoded.
        String cmd = command + "ssid=" + ssid + ":" + "ch=" + channelText + ":" + "auth=" + auth + ":" + "encry=" + encry + ":" + "pwd=" + password + ":" + "chext=" + chext;
        ApiCallbacks client = ApiCallbacks.forDevice(item);
        String cmd3 = CommandBuilder.buildCommandUrl(item, cmd);
        AppLogger.log("DirectConnect", "connectAp:" + ssid);
        client.request(CommonParams.defaultParams(), cmd3, callback);
        ConnectSession.getInstance().onConnectRequested();
    }

    /**
     * Sends the SSID as given and appends the encoded password only when one is present, so an
     * open hidden network gets no trailing password field.
     */
    public static void connectHiddenAp(DeviceItem item, AccessPoint ap, String password, final ResultCallback callback) {
        StringBuilder builder = new StringBuilder();
        builder.append("wlanConnectHideApEx:");
        builder.append(ap.ssid);
        String cmd = builder.toString();
        if (!TextUtils.isEmpty(password)) {
            cmd = cmd + ":" + SsidUtils.toHex(password.getBytes());
        }
        ApiCallbacks client = ApiCallbacks.forDevice(item);
        String cmd2 = CommandBuilder.buildCommandUrl(item, cmd);
        AppLogger.log("DIRECT-LINK", "connectHiddenNetwork:" + ap.ssid);
        client.request(CommonParams.defaultParams(), cmd2, callback);
        ConnectSession.getInstance().onConnectRequested();
    }

    /**
     * Copies the master's SSID, channel and key into a ConnectMasterAp command sent to the slave;
     * the master's devStatus and psk must be non-null.
     */
    public static void connectMasterAp(DeviceItem slave, DeviceItem master) {
        DeviceProperty masterProperty = master.devStatus;
        String slaveIp = slave.IP;
        String essid = masterProperty.ssid;
        String ch = masterProperty.WifiChannel;
        String ssidHex = SsidUtils.toHex(essid.getBytes()).toUpperCase();
        String password = masterProperty.psk;
        // An empty psk selects OPEN and NONE, while any non-empty psk selects WPA2PSK and AES.
        String auth = password.length() != 0 ? "WPA2PSK" : "OPEN";
        String encry = password.length() != 0 ? "AES" : "NONE";
        String password2 = SsidUtils.toHex(password.getBytes());
        String cmd = "ConnectMasterAp:ssid=" + ssidHex + ":" + "ch=" + ch + ":" + "auth=" + auth + ":" + "encry=" + encry + ":" + "pwd=" + password2.toUpperCase() + ":" + "chext=" + "0";
        // With the config flag set, the master's eth and wifi values and its uuid are appended so
        // the slave can also join the master's group.
        if (AppConfig.joinGroupMaster) {
            StringBuilder builder = new StringBuilder();
            builder.append(cmd);
            builder.append(":JoinGroupMaster:eth");
            builder.append(masterProperty.eth2);
            builder.append(":");
            builder.append("wifi");
            builder.append(masterProperty.apcli0);
            builder.append(":");
            builder.append("uuid");
            builder.append(masterProperty.uuid);
            cmd = builder.toString();
        }
        ApiCallbacks client = ApiCallbacks.forDevice(slave);
        String cmd2 = CommandBuilder.buildCommandUrl(slave, cmd);
        AppLogger.log("MUZO-UI", "connect ConnectMasterAp:" + ssidHex);
        client.request(CommonParams.defaultParams(), cmd2, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                AppLogger.log("MUZO-UI", "connect ConnectMasterAp: OK");
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                AppLogger.log("MUZO-UI", "connect ConnectMasterAp: Fail: " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * Sends the command to device, embedding the slave's IP so that device forwards it, with
     * network settings taken from proxyDevice; unlike connectMasterAp the hex values stay in their
     * original case and chext is 1.
     */
    public static void connectMultiroomAp(final DeviceItem item, DeviceItem device, DeviceItem proxyDevice) {
        String masterIp = device.IP;
        String slaveIp = item.IP;
        DeviceProperty masterProperty = proxyDevice.devStatus;
        String essid = masterProperty.ssid;
        String ch = masterProperty.WifiChannel;
        String ssidHex = SsidUtils.toHex(essid.getBytes());
        String password = masterProperty.psk;
        String auth = password.length() != 0 ? "WPA2PSK" : "OPEN";
        String encry = password.length() != 0 ? "AES" : "NONE";
        String password2 = SsidUtils.toHex(password.getBytes());
        String cmd = "multiroom:ConnnectAP:" + slaveIp + ":ConnectMasterAp:ssid=" + ssidHex + ":" + "ch=" + ch + ":" + "auth=" + auth + ":" + "encry=" + encry + ":" + "pwd=" + password2 + ":" + "chext=" + "1";
        ApiCallbacks client = ApiCallbacks.forDevice(device);
        String cmd2 = CommandBuilder.buildCommandUrl(device, cmd);
        AppLogger.log("MUZO-UI", "connect multiroom:ConnnectAP " + slaveIp);
        client.request(CommonParams.defaultParams(), cmd2, new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                super.onSuccess(result);
                AppLogger.log("MUZO-UI", "connect multiroom:ConnnectAP Success");
            }

            @Override
            public void onFailure(Exception e) {
                super.onFailure(e);
                AppLogger.log("MUZO-UI", "connect multiroom:ConnnectAP Fail: " + e.getLocalizedMessage());
            }
        });
    }

    /**
     * A null address sends nothing and never invokes the callback; otherwise it calls the device's
     * HTTP API at that IP directly.
     */
    public static void getConnectState(String ipAddress, ResultCallback callback) {
        if (ipAddress != null) {
            String url = String.format("http://%s/httpapi.asp?command=wlanGetConnectState", ipAddress);
            AppLogger.log("MUZO-UI", "getConnectState url " + url);
            RequestConfig params = CommonParams.defaultParams();
            HttpClient.getInstance().request(params, url, callback);
        }
    }

    /**
     * A null device sends nothing, so the callback is never invoked.
     */
    public static void getConnectState(DeviceItem item, ResultCallback callback) {
        if (item != null) {
            ApiCallbacks client = ApiCallbacks.forDevice(item);
            String cmd = CommandBuilder.buildConnectStateUrl(item);
            AppLogger.log("MUZO-UI", "getConnectState url " + cmd);
            client.request(CommonParams.defaultParams(), cmd, callback);
        }
    }
}
