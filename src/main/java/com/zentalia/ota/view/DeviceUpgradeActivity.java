/*
 * Hosts the OTA fragments in one container for the device selected in WAApplication. onCreate
 * picks the first page from the ZENTALIA_OTA_VIEW extra, and the fragments read the device back
 * through getDeviceItem. The screen stays on only while the activity is resumed, and key presses
 * are swallowed. finishOta either returns to RenameActivity, when ZENTALIA_OTA_FROM_SETUP was set,
 * or simply finishes.
 */
package com.zentalia.ota.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.zentalia.base.LPActivity;
import com.zentalia.setup.RenameActivity;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;

public class DeviceUpgradeActivity extends LPActivity {
    private DeviceItem deviceItem;
    private String otaViewType = "ZENTALIA_OTA_PROCESS";
    private boolean fromSetup = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared so any later getDeviceItem call returns null, which the fragments treat as
        // nothing to do.
        deviceItem = null;
        WAApplication.keepMulticastLock = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_device_blelink3_upgrade);
        // Captured once at creation; later changes to the app's selected device are not seen here.
        deviceItem = WAApplication.instance.selectedDevice;
        Intent intent=getIntent();
        otaViewType = intent.getStringExtra("ZENTALIA_OTA_VIEW");
        fromSetup = intent.getBooleanExtra("ZENTALIA_OTA_FROM_SETUP", false);
        // Only ZENTALIA_CHECK_FOR_UPDATE opens the check page. A missing or any other value opens
        // OTAFragment directly.
        if ("ZENTALIA_CHECK_FOR_UPDATE".equals(otaViewType)) {
            showFragment(new CheckForUpdateFragment());
        } else {
            showFragment(new OTAFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        showFragment(fragment, R.id.rl_ota_container);
    }

    public DeviceItem getDeviceItem() {
        return deviceItem;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is added on resume and cleared on pause, so the screen stays on only while this
        // activity is in front.
        if (getWindow() != null) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (getWindow() != null) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * If from setup, return to rename page, otherwise finish current activity
     */
    public void finishOta() {
        if (fromSetup) {
            returnToRename();
        } else {
            finish();
        }
    }

    /**
     * Leave OTA flow and go to rename page
     */
    private void returnToRename() {
        // RenameActivity is started before this activity finishes, so it takes its place.
        Intent intent = new Intent(this, RenameActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Key presses are not handled, so the back key does not leave the OTA flow
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
