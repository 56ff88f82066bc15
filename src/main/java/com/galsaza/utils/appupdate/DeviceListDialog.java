package com.galsaza.utils.appupdate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.galsaza.model.DeviceItem;
import com.zalsabex.SkinStrings;

import java.util.List;

/**
 * The dialogs of the setup screen: the speakers found so far, and the notice that the app must be
 * upgraded, with a button that opens the download page.
 */
public class DeviceListDialog {

    private AlertDialog devicesDialog;

    /** Shows the found speakers by name, replacing the list shown before; nothing for none. */
    public void showDevices(Activity activity, List<DeviceItem> devices) {
        if (activity == null || activity.isFinishing() || devices == null || devices.isEmpty()) {
            return;
        }
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).Name;
        }
        if (devicesDialog != null && devicesDialog.isShowing()) {
            devicesDialog.dismiss();
        }
        devicesDialog = new AlertDialog.Builder(activity)
                .setTitle(SkinStrings.getString("devicelist_DEVICE_LIST"))
                .setItems(names, null)
                .setPositiveButton(SkinStrings.getString("OK"), null)
                .create();
        devicesDialog.show();
    }

    /** Tells the user the app must be upgraded; the button opens the upgrade URL. */
    public void showForceUpgrade(final Activity activity, final String upgradeUrl) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(SkinStrings.getString("app_force_upgrade_message"))
                .setCancelable(false)
                .setPositiveButton(SkinStrings.getString("app_Upgrade"), (dialog, which) ->
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upgradeUrl))))
                .show();
    }
}
