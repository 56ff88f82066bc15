/*
 * Joins a Wi-Fi network named by connectWith. From Android 10 on, it asks ConnectivityManager for
 * a network that matches a WifiNetworkSpecifier. On earlier versions, it adds and enables a
 * WifiConfiguration, then polls the connection info every 500 ms until the quoted SSID shows a
 * completed supplicant state or the timeout passes. Every outcome goes through finish, which posts
 * to the main looper and tells the listener at most once for each instance, since finished is
 * never cleared.
 */
package com.thanosfisherman.wifiutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.thanosfisherman.wifiutils.wifiConnect.ConnectionErrorCode;
import com.thanosfisherman.wifiutils.wifiConnect.ConnectionSuccessListener;

/**
 * Stand-in for the WifiUtils library's WifiUtils: joins the phone to a Wi-Fi network by name
 * and password, through a network request from Android 10 on and through a saved network
 * before, and tells the listener whether it joined within the time out. The listener is told on
 * the main thread.
 */
public final class WifiUtils {

    private static final long DEFAULT_TIMEOUT_MS = 30000;
    private static final long POLL_MS = 500;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String ssid;
    private String password;
    private long timeoutMs = DEFAULT_TIMEOUT_MS;
    private ConnectionSuccessListener listener;
    private boolean finished;

    private WifiUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static WifiUtils withContext(Context context) {
        return new WifiUtils(context);
    }

    public WifiUtils connectWith(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        return this;
    }

    public WifiUtils setTimeout(long timeoutMs) {
        this.timeoutMs = timeoutMs;
        return this;
    }

    public WifiUtils onConnectionResult(ConnectionSuccessListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) {
            finish(ConnectionErrorCode.COULD_NOT_ENABLE_WIFI);
            return;
        }
        if (TextUtils.isEmpty(ssid)) {
            finish(ConnectionErrorCode.COULD_NOT_CONNECT);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            requestNetwork();
        } else {
            joinSavedNetwork(wifi);
        }
    }

    private void requestNetwork() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiNetworkSpecifier.Builder spec = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (!TextUtils.isEmpty(password)) {
            spec.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(spec.build())
                .build();
        cm.requestNetwork(request, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                finish(null);
            }

            @Override
            public void onUnavailable() {
                finish(ConnectionErrorCode.TIMEOUT_OCCURRED);
            }
        }, (int) timeoutMs);
    }

    @SuppressWarnings("deprecation")
    private void joinSavedNetwork(final WifiManager wifi) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (TextUtils.isEmpty(password)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
        }
        int netId = wifi.addNetwork(config);
        if (netId == -1 || !wifi.enableNetwork(netId, true)) {
            finish(ConnectionErrorCode.COULD_NOT_CONNECT);
            return;
        }
        final long deadline = System.currentTimeMillis() + timeoutMs;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WifiInfo info = wifi.getConnectionInfo();
                if (info != null && ("\"" + ssid + "\"").equals(info.getSSID())
                        && info.getSupplicantState() == android.net.wifi.SupplicantState.COMPLETED) {
                    finish(null);
                } else if (System.currentTimeMillis() >= deadline) {
                    finish(ConnectionErrorCode.TIMEOUT_OCCURRED);
                } else {
                    handler.postDelayed(this, POLL_MS);
                }
            }
        }, POLL_MS);
    }

    /** Tells the listener once: success when error is null. */
    private void finish(final ConnectionErrorCode error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (finished || listener == null) {
                    return;
                }
                finished = true;
                if (error == null) {
                    listener.success();
                } else {
                    listener.failed(error);
                }
            }
        });
    }
}
