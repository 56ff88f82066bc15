/*
 * Picks the first permission screen from the first-connect flag and the current storage and
 * location grants, and hosts it in rl_permission_container. It finishes at once when no permission
 * is needed. Back key events are swallowed, so the screens leave through their own finish calls.
 */
package com.zentalia.permission.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zentalia.base.LPActivity;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;

public class PermissionActivity extends LPActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        // The flag is cleared as soon as it is read, so only this launch takes the location-only
        // path; later launches go through the storage and location checks below.
        if (AppFirstTimeSessions.getConnectDevice()) {
            AppFirstTimeSessions.setConnectDevice(false);
            if(ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // check if have the location permission
                showLocationFragment();
            } else {
                finish();
            }
        } else if (ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            // neither the storage nor the location permission is granted
            showPermissionFragment();
        } else if (ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // check if have the location permission
            showLocationFragment();
        } else if (ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(PermissionActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // check if have the storage permission
            showStorageFragment();
        } else {
            // Reached when both permissions are granted; the branches above cover neither granted,
            // storage only, and location only.
            finish();
        }
    }

    private void showPermissionFragment() {
        // PermissionFragment is shown only when neither storage nor location is granted.
        showFragment(new PermissionFragment());
    }

    protected void showStorageFragment() {
        showFragment(new StorageFragment());
    }

    protected void showLocationFragment() {
        showFragment(new LocationFragment());
    }

    /**
     * Every screen goes into rl_permission_container, the same container BasePermissionFragment
     * swaps into.
     */
    private void showFragment(Fragment fragment) {
        showFragment(fragment, R.id.rl_permission_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Disable the back key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns false for every key without calling super, so no key, not only back, gets the
        // default handling.
        return false;
    }
}
