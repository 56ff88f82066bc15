/*
 * Provides a started service that waits for the first Wi-Fi network-state broadcast whose state is
 * not disconnected, disconnecting or scanning. On that broadcast it calls enableNetwork with
 * disableOthers set to false on every saved network, stops itself and logs the resulting
 * connection details. The receiver is registered in onCreate and unregistered in onDestroy. The
 * handled flag limits the work to one run per service instance.
 */
package com.calvato.wificonfig;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.IBinder;

import com.calvato.DebugLog;
import com.calvato.WifiUtils;

import java.util.List;

public class ReenableAllApsWhenNetworkStateChanged {
    /**
     * Calls enableNetwork(id, false) for each saved configuration, which enables it without
     * disabling the others; returns quietly when the saved list is null.
     */
    private static void disableAllNetworks(Context context) {
        WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService("wifi");
        List<WifiConfiguration> wifiConfiguList = wifiMgr.getConfiguredNetworks();
        if (wifiConfiguList == null) {
            return;
        }
        for (WifiConfiguration i : wifiConfiguList) {
            wifiMgr.enableNetwork(i.networkId, false);
        }
    }

    public static class BackgroundService extends Service {
        /**
         * Reset in onCreate; stops broadcasts that arrive between stopSelf and onDestroy from
         * repeating the work.
         */
        private boolean handled;
        private IntentFilter intentFilter;
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action string is the value of WifiManager.NETWORK_STATE_CHANGED_ACTION, and
                // "networkInfo" is its EXTRA_NETWORK_INFO extra.
                if ("android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
                    NetworkInfo info = (NetworkInfo) intent.getParcelableExtra("networkInfo");
                    NetworkInfo.DetailedState state = info.getDetailedState();
                    // Every other state, such as CONNECTED or OBTAINING_IPADDR, passes this guard;
                    // only the first one handled per instance does the work.
                    if (state == NetworkInfo.DetailedState.DISCONNECTED || state == NetworkInfo.DetailedState.DISCONNECTING || state == NetworkInfo.DetailedState.SCANNING || BackgroundService.this.handled) {
                        return;
                    }
                    BackgroundService.this.handled = true;
                    ReenableAllApsWhenNetworkStateChanged.disableAllNetworks(context);
                    // stopSelf only requests a stop; the receiver stays registered until
                    // onDestroy, and this call goes on to log.
                    BackgroundService.this.stopSelf();
                    WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService("wifi");
                    // Logs the current IP twice, once as the raw int and once in dotted form
                    // through WifiUtils.
                    StringBuilder append = new StringBuilder().append("-------reenableAllAps----").append(wifiMgr.getWifiState() == 3).append(",").append(wifiMgr.getConnectionInfo().getSSID()).append(" , ").append(wifiMgr.getConnectionInfo().getIpAddress()).append(",").append(WifiUtils.getIpAddress2(context));
                    DebugLog.log(append.toString());
                }
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            // Returning null means clients cannot bind; the service only runs when started.
            return null;
        }

        @Override
        public void onCreate() {
            super.onCreate();
            this.handled = false;
            this.intentFilter = new IntentFilter("android.net.wifi.STATE_CHANGE");
            registerReceiver(this.receiver, this.intentFilter);
            DebugLog.log("-------schedule BackgroundService  with ---- NETWORK_STATE_CHANGED_ACTION");
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            unregisterReceiver(this.receiver);
        }
    }
}
