/*
 * Shared base for the screens of the second BLE setup flow, running the checks needed before
 * Bluetooth work starts. ensureLocationPermission checks location services on API 25 and later,
 * showing a dialog that can open the location settings. With services on, checkLocationPermission
 * requests fine location if needed. checkBleAndStart then confirms BLE support and an adapter and
 * asks the system to enable Bluetooth. Results come back through onRequestPermissionsResult and
 * onActivityResult, and the chain ends in onBluetoothReady, which subclasses override.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.AppUtils;
import com.galsaza.view.dlg.DialogBuilder;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

public class FragBLELink2Base extends FragEasyLinkBackBase {
   protected View rootView;
   /**
    * Refreshed from BluetoothManager by refreshBluetoothAdapter before each use. It is null on
    * hardware without Bluetooth.
    */
   private BluetoothAdapter bluetoothAdapter;

   public void applyStyle() {
      this.applyBackground();
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Uses the skin's network background when it exists; otherwise the layout's own background
    * stays.
    */
   private void applyBackground() {
      if (this.rootView != null) {
         Drawable background = SkinStrings.getDrawable("network_background_n");
         if (background != null) {
            this.rootView.setBackground(background);
         }

      }
   }

   @Override
   protected void hideKeyboard(View view) {
      if (view != null) {
         InputMethodManager inputManager = (InputMethodManager)this.getActivity().getSystemService("input_method");
         // The soft keyboard is hidden only while the input method manager reports itself active.
         if (inputManager != null & inputManager.isActive()) {
            IBinder windowToken = view.getWindowToken();
            inputManager.hideSoftInputFromWindow(windowToken, 2);
         }

      }
   }

   protected void ensureLocationPermission() {
      // On API 25 and later, location services must be on before the permission is checked. Below
      // that, only the permission is checked.
      if (Build.VERSION.SDK_INT >= 25) {
         this.checkLocationServices(this.getActivity());
      } else {
         this.checkLocationPermission();
      }
   }

   /**
    * A detached fragment or a device without an adapter reports false rather than throwing.
    */
   public boolean isBluetoothEnabled() {
      if (this.getActivity() == null) {
         return false;
      } else {
         this.refreshBluetoothAdapter();
         BluetoothAdapter adapter = this.bluetoothAdapter;
         if (adapter == null) {
            return false;
         } else {
            boolean enabled = adapter.isEnabled();
            return enabled;
         }
      }
   }

   private void refreshBluetoothAdapter() {
      BluetoothManager manager = (BluetoothManager)this.getActivity().getSystemService("bluetooth");
      this.bluetoothAdapter = manager.getAdapter();
   }

   /**
    * Each failure path shows the same content_Fail toast and stops: no BLE feature, API below 21,
    * or no adapter. Otherwise control passes to requestBluetoothEnable.
    */
   private void checkBleAndStart() {
      if (!this.getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
         WAApplication app = WAApplication.instance;
         FragmentActivity activity = this.getActivity();
         String message = SkinStrings.getString("content_Fail");
         app.showToast(activity, true, message);
      } else if (Build.VERSION.SDK_INT < 21) {
         WAApplication app = WAApplication.instance;
         FragmentActivity activity = this.getActivity();
         String message = SkinStrings.getString("content_Fail");
         app.showToast(activity, true, message);
      } else {
         this.refreshBluetoothAdapter();
         if (this.bluetoothAdapter == null) {
            WAApplication app = WAApplication.instance;
            FragmentActivity activity = this.getActivity();
            String message = SkinStrings.getString("content_Fail");
            app.showToast(activity, true, message);
         } else {
            this.requestBluetoothEnable();
         }
      }

   }

   private void checkLocationServices(Context context) {
      if (this.getActivity() == null) {
         return;
      }

      // When GPS is off, the dialog is shown instead of asking for permission. The check picks up
      // again in onActivityResult with code 1259.
      boolean gpsEnabled = AppUtils.isGpsEnabled(context);
      if (gpsEnabled) {
         this.checkLocationPermission();
      } else {
         this.showLocationDialog();
      }

   }

   private void checkLocationPermission() {
      if (Build.VERSION.SDK_INT >= 23) {
         int permissionState = ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.ACCESS_FINE_LOCATION");
         if (permissionState != 0) {
            // the rationale result is not used; the permission is requested either way
            ActivityCompat.shouldShowRequestPermissionRationale(this.getActivity(), "android.permission.ACCESS_FINE_LOCATION");
            AppLogger.log("Location", "FragBLELink2Base:requestBLEPermison: notDetermined");
            String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION"};
            // The request goes through the activity with code 1, which is the code
            // onRequestPermissionsResult here checks for.
            ActivityCompat.requestPermissions(this.getActivity(), permissions, 1);
         } else if (this.getActivity() != null && LinkDeviceAddActivity.isStartAllowed) {
            this.checkBleAndStart();
            LinkDeviceAddActivity.isStartAllowed = false;
         }
      } else if (this.getActivity() != null && LinkDeviceAddActivity.isStartAllowed) {
         this.checkBleAndStart();
         LinkDeviceAddActivity.isStartAllowed = false;
      }

   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      if (requestCode == 1) {
         // An empty grantResults array is treated as denied. A denial only logs and leaves the
         // screen as it is.
         if (grantResults.length > 0 && grantResults[0] == 0) {
            AppLogger.log("Location", "FragBLELink2Base:onRequestPermissionsResult: authorized");
            if (this.getActivity() != null && LinkDeviceAddActivity.isStartAllowed) {
               this.checkBleAndStart();
               LinkDeviceAddActivity.isStartAllowed = false;
            }
         } else {
            AppLogger.log("Location", "FragBLELink2Base:onRequestPermissionsResult: denied");
         }
      } else {
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }

   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch(requestCode) {
      // Here code 1 is the activity result of the Bluetooth enable request. It arrives through a
      // separate callback from permission request code 1.
      case 1:
         // result of the bluetooth enable request
         if (resultCode == Activity.RESULT_OK) {
            // onBluetoothReady is posted to the UI thread and skipped if the fragment has been
            // detached by then.
            this.getActivity().runOnUiThread(() -> this.onBluetoothEnabledResult());
            return;
         }

         // Refusing to enable Bluetooth pops the back stack, leaving this screen.
         this.getActivity().getSupportFragmentManager().popBackStack();
         break;
      case 1259:
         // returned from the location settings screen
         boolean locationOn = this.isLocationServiceOn(this.getActivity());
         if (locationOn) {
            this.checkLocationPermission();
         } else {
            // If location is still off after returning from settings, the screen proceeds instead
            // of checking permission again.
            this.proceed();
         }
         break;
      default:
         super.onActivityResult(requestCode, resultCode, data);
      }

   }

   private void onBluetoothEnabledResult() {
      if (this.getActivity() != null) {
         this.onBluetoothReady();
      }

   }

   private boolean isLocationServiceOn(Context context) {
      if (this.getActivity() == null) {
         return false;
      } else {
         boolean gpsEnabled = AppUtils.isGpsEnabled(context);
         return gpsEnabled;
      }
   }

   private void requestBluetoothEnable() {
      // Nothing happens without an adapter; checkBleAndStart has already shown the failure toast
      // in that case.
      if (this.bluetoothAdapter != null) {
         boolean enabled = this.bluetoothAdapter.isEnabled();
         if (!enabled) {
            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
            this.startActivityForResult(enableIntent, 1);
         } else {
            this.onBluetoothReady();
         }

      }
   }

   public void showLocationDialog() {
      DialogBuilder dialogBuilder = new DialogBuilder(this.getActivity());
      dialogBuilder.create();
      String message = SkinStrings.getString("Allow the app to access device's location?");
      dialogBuilder.setMessage(message);
      String allowText = SkinStrings.getString("ALLOW");
      String denyText = SkinStrings.getString("DENY");
      dialogBuilder.setButtons(allowText, denyText);
      // The cancel callback opens the location settings for result 1259, and the confirm callback
      // calls proceed. Both dismiss the dialog first.
      dialogBuilder.setCallback(new DialogBuilder.DialogCallback() {
         @Override
         public void onCancel(Dialog dialog) {
            dialog.dismiss();
            Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
            FragBLELink2Base.this.startActivityForResult(intent, 1259);
         }

         @Override
         public void onConfirm(Dialog dialog) {
            dialog.dismiss();
            FragBLELink2Base.this.proceed();
         }
      });
      dialogBuilder.show();
   }

   public void initViews() {
   }

   public void bindEvents() {
   }

   /**
    * Hook called once Bluetooth is on, either straight away or after the enable request succeeds.
    * It is empty here.
    */
   public void onBluetoothReady() {
   }
}
