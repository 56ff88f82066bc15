/*
 * Fragment for the network-connect step of the link flow. It holds a Handler, two NetworkChecker
 * listeners and a timeout Runnable, and each of their callbacks has an empty body. onCreateView
 * returns null, so the fragment inflates nothing, and its lifecycle methods only call super.
 */
package com.galsaza.view.pagesmsccontent.easylink.yz_easylink;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.model.DeviceItem;
import com.galsaza.utils.NetworkChecker;

public class FragEasyYZLinkConnectNetwork extends FragEasyYZLinkBackBase {
    private View rootView = null;
    Handler handler = new Handler();
    /**
     * One listener is named for discovery and one for connecting, and each callback receives the
     * DeviceItem it concerns.
     */
    private NetworkChecker.NetworkCheckListener discoveryListener = new NetworkChecker.NetworkCheckListener() {
        @Override
        public void onConnected(DeviceItem deviceItem) {
        }

        @Override
        public void onDisconnected(DeviceItem deviceItem) {
        }

        @Override
        public void onStateChanged(DeviceItem deviceItem) {
        }
    };
    private NetworkChecker.NetworkCheckListener connectListener = new NetworkChecker.NetworkCheckListener() {
        @Override
        public void onConnected(DeviceItem deviceItem) {
        }

        @Override
        public void onDisconnected(DeviceItem deviceItem) {
        }

        @Override
        public void onStateChanged(DeviceItem deviceItem) {
        }
    };
    /**
     * The timeout task is a plain Runnable, so it can be posted to handler with a delay; its body
     * is empty.
     */
    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }
}
