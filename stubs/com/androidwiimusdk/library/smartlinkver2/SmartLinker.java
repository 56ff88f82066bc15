package com.androidwiimusdk.library.smartlinkver2;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.androidwiimusdk.library.smartlinkver2.matcheasylink.bc18983.ProductType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the speaker maker's smart-link SDK's SmartLinker, which sends the Wi-Fi password
 * to a speaker over the air in the maker's own encoding and listens for the speaker coming
 * online. That device protocol is not available here, so this is a plain stand-in: it keeps
 * its product type, listeners, sending state and what it would send (the password, for the
 * network the phone is on), sends nothing, and hears from a speaker only
 * when {@link #onDeviceOnline(Map)} is called for one.
 */
public class SmartLinker {

    private final Context context;
    private final List<SmartLinkListener> listeners = new ArrayList<SmartLinkListener>();
    private ProductType productType = ProductType.MAINMUZO;
    private String password;
    private String ssid;
    private boolean sending;
    private boolean receiving;
    private boolean released;

    public SmartLinker(Context context) {
        this.context = context;
    }

    public void setProductType(ProductType productType) {
        this.productType = productType;
    }

    /** Adds a listener for the speakers that come online. */
    public void setListener(SmartLinkListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Starts sending the password for the phone's current network, and listening for the speaker. */
    public void start(String password) {
        if (released) {
            return;
        }
        this.password = password;
        WifiInfo wifi = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        ssid = wifi == null ? null : wifi.getSSID().replace("\"", "");
        sending = true;
        receiving = true;
        for (SmartLinkListener l : new ArrayList<SmartLinkListener>(listeners)) {
            if (l instanceof SmartLinkCallback) {
                ((SmartLinkCallback) l).onMessage("start");
            }
        }
    }

    public void stop() {
        sending = false;
    }

    public void stopReceiver() {
        receiving = false;
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void release() {
        stop();
        stopReceiver();
        password = null;
        released = true;
    }

    /** Passes a speaker's information to the listeners while listening. */
    public void onDeviceOnline(Map<String, String> info) {
        if (!receiving) {
            return;
        }
        for (SmartLinkListener l : new ArrayList<SmartLinkListener>(listeners)) {
            l.onDeviceInfo(new HashMap<String, String>(info));
        }
    }
}
