package com.galsaza.xmlyactivation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.galsaza.model.DeviceItem;

/**
 * Entry to the speaker-vendor configuration module (the vendor account's login and the Tencent
 * voice set-up of a new speaker). That module is not part of this app: a login fails at once,
 * the set-up steps change nothing, no activity result is the module's and no page is one of its
 * pages.
 */
public class DeviceConfigManager {

    /** Told how a login ended. */
    public interface Callback {
        default void onSuccess() {
        }

        default void onFailure(Exception e) {
        }
    }

    private static final DeviceConfigManager INSTANCE = new DeviceConfigManager();

    private Context context;

    public static DeviceConfigManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Fails at once: there is no vendor module to log in with. */
    public void login(Activity activity, Callback callback) {
        if (callback != null) {
            callback.onFailure(new Exception("no device configuration module"));
        }
    }

    /** Whether the result belonged to the module's own pages; none do. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Whether the page is one of the module's pages; none are. */
    public boolean isConfigFragment(Fragment fragment) {
        return false;
    }

    /** The Tencent voice set-up of a new speaker; the module that runs it is not present. */
    public void startSetup(Activity activity, DeviceItem device) {
        startTvsSetup(activity, device);
    }

    public void activate(Activity activity, DeviceItem device) {
        startTvsSetup(activity, device);
    }

    public void startTvsSetup(Activity activity, DeviceItem device) {
        android.util.Log.w("DeviceConfigManager", "no voice set-up module for " + (device == null ? null : device.Name));
    }
}
