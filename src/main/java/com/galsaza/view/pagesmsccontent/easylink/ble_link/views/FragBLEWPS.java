/*
 * Drives a setup screen that asks the user to press the device's WPS key and then tap Next.
 * Advancing depends on location permission, location services and Bluetooth. onCreate registers a
 * broadcast receiver, and onCreateView builds the views and requests location permission. A
 * granted permission leads to a lookup of the Bluetooth adapter, whose on/off state sets both the
 * bluetoothEnabled flag and the Next button label. The receiver keeps that flag current, and
 * onResume on API 25 and later switches between a GPS prompt panel and the main content.
 * onContinue reads the two flags to choose the next screen.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.FontConfig;
import com.zalsabex.font.FontManager;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.anim.AnimationUtils2;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

public class FragBLEWPS extends FragBLEBase {
   private View rootView = null;
   /**
    * Held so onContinue can stop the animation started in showLoadingAnimation. It is null when no
    * animation was created or after it has been stopped.
    */
   private AnimationDrawable loadingAnimation;
   ImageView tipImage;
   /**
    * Set by requestLocationPermission or by the permission result callback. onContinue refuses to
    * advance while it is false.
    */
   private boolean locationGranted;
   private BluetoothAdapter bluetoothAdapter;
   /**
    * Mirrors the adapter state as last read by updateBluetoothState. It stays false when no
    * adapter was found, so Next then opens the Bluetooth settings screen.
    */
   private boolean bluetoothEnabled;
   private Button gpsButton = null;
   private TextView gpsHint = null;
   private View gpsLayout;
   private FrameLayout contentBox;
   private Button nextButton;
   private ImageView wpsBoxImage;
   private TextView hintText;
   /**
    * Only adapter state broadcasts are acted on; the other actions in the registered filter reach
    * this receiver and are ignored. The adapter is read again rather than trusting the extra,
    * which keeps bluetoothEnabled and the button label in step with the adapter.
    */
   BroadcastReceiver stateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
            int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
            // 10 = adapter off, 12 = adapter on
            if (state == 10 || state == 12) {
               FragBLEWPS.this.updateBluetoothState();
            }
         }

      }
   };
   /**
    * Guards registerWifiReceiver so the receiver is registered at most once for this fragment.
    */
   private boolean receiverRegistered = false;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.registerWifiReceiver();
   }

   @Override
   public void onResume() {
      super.onResume();
      // The GPS panel is only refreshed on API 25 and later; on older versions its visibility is
      // left untouched here.
      if (Build.VERSION.SDK_INT >= 25) {
         this.refreshGpsState();
      }

   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // The inflated view is cached and reused if the view is created again. Initialisation,
      // listeners and styling still run on every call.
      if (this.rootView == null) {
         this.rootView = inflater.inflate(R.layout.frag_ble_wps, null);
      }
      this.initViews();
      this.bindEvents();
      this.applyStyle();
      this.setupLayout(this.rootView);
      this.setCloseVisible(this.rootView, true);
      return this.rootView;
   }

   @Override
   public void onDestroy() {
      this.unregisterWifiReceiver();
      super.onDestroy();
   }

   public void initViews() {
      this.setBackVisible(this.rootView, false);
      this.setTitle(this.rootView, SkinStrings.getString("adddevice_Press_to_Enter_Setup_Mode"));
      this.tipImage = (ImageView)this.rootView.findViewById(R.id.tip1);
      this.hintText = (TextView)this.rootView.findViewById(R.id.vezlink_wps_hinta);
      this.wpsBoxImage = (ImageView)this.rootView.findViewById(R.id.vezlink_wps_boxa);
      this.nextButton = (Button)this.rootView.findViewById(R.id.next);
      this.contentBox = (FrameLayout)this.rootView.findViewById(R.id.vcontent_box);
      this.gpsLayout = this.rootView.findViewById(R.id.rl_gps);
      this.gpsButton = (Button)this.rootView.findViewById(R.id.btn_gps);
      this.gpsHint = (TextView)this.rootView.findViewById(R.id.tv_gps_hint);
      if (this.gpsButton != null) {
         this.gpsButton.setText(SkinStrings.getString("adddevice_Settings"));
      }

      if (this.gpsHint != null) {
         this.gpsHint.setText(SkinStrings.getString("adddevice_Please_turn_on_GPS_in_your_phone_settings_first__then_return_to_this_app_"));
      }

      if (this.hintText != null) {
         this.hintText.setText(SkinStrings.getString("adddevice_Press_the_WPS_key_on_device_to_put_the_device_into_network_setup_mode__nThen_click_the__Ne"));
         this.hintText.setTextColor(ThemeColors.colorBorder);
      }

      if (this.nextButton != null) {
         this.nextButton.setText(SkinStrings.getString("adddevice_Next"));
         Drawable background = SkinStrings.getDefaultBackground();
         this.nextButton.setBackground(background);
      }

      // Both run each time the view is built. When permission is already granted, the Bluetooth
      // state is read immediately.
      this.showLoadingAnimation();
      this.requestLocationPermission();
   }

   private void onNextClick(View view) {
      this.onContinue();
   }

   public void bindEvents() {
      // Next delegates to onContinue, which chooses between the device list, the Bluetooth
      // settings and a permission toast.
      this.nextButton.setOnClickListener(view -> this.onNextClick(view));
      if (this.gpsButton != null) {
         this.gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               // Opens the system location settings. On API 25 and later, onResume refreshes the
               // GPS panel when the user comes back.
               Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
               FragBLEWPS.this.startActivity(intent);
            }
         });
      }

   }

   public void applyStyle() {
      if (this.gpsHint != null) {
         FontManager fontManager = FontManager.getInstance();
         FontConfig fontConfig = FontConfig.getInstance();
         String fontFamily = fontConfig.getFontFamily();
         fontManager.applyFont(this.gpsHint, fontFamily);
      }

      if (this.gpsHint != null) {
         this.gpsHint.setTextColor(ThemeColors.colorBorder);
      }

      if (this.gpsButton != null) {
         this.gpsButton.setTextColor(ThemeColors.colorSurface);
         // The background is a state drawable built from btn_background, tinted with a color list
         // made from the active and selected theme colors.
         Drawable stateDrawable = SkinStrings.createStateDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
         ColorStateList colors = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
         Drawable background = SkinStrings.tintDrawable(stateDrawable, colors);
         this.gpsButton.setBackground(background);
      }

   }

   /**
    * When location services are off, the GPS prompt is shown and the content box hidden; when they
    * are on, the reverse happens. The page title is changed to match. The returned flag is ignored
    * by onResume.
    */
   private boolean refreshGpsState() {
      boolean locationEnabled = this.isLocationEnabled(this.getActivity());
      if (locationEnabled) {
         this.gpsLayout.setVisibility(View.INVISIBLE);
         this.contentBox.setVisibility(View.VISIBLE);
         String title = SkinStrings.getString("adddevice_Press_to_Enter_Setup_Mode");
         this.setTitle(this.rootView, title);
      } else {
         this.gpsLayout.setVisibility(View.VISIBLE);
         this.contentBox.setVisibility(View.INVISIBLE);
         this.setTitle(this.rootView, SkinStrings.getString("adddevice_Turn_on_GPS"));
      }

      return locationEnabled;
   }

   public void showLoadingAnimation() {
      if (this.rootView != null) {
         this.resetLayout(this.rootView);
         AnimationDrawable animation = AnimationUtils2.createLoadingAnimation();
         this.loadingAnimation = animation;
         // createLoadingAnimation may return null. In that case the WPS box keeps its previous
         // image and onContinue has nothing to stop.
         if (animation != null) {
            this.wpsBoxImage.setImageDrawable(animation);
            this.loadingAnimation.start();
         }

         if (this.tipImage != null) {
            this.tipImage.setVisibility(View.VISIBLE);
            Drawable tipDrawable = SkinStrings.getDrawable("deviceaddflow_passwordinput_001_an");
            if (tipDrawable != null) {
               int width = tipDrawable.getMinimumWidth();
               int height = tipDrawable.getMinimumHeight();
               // Bounds are set to the drawable's own minimum size before it is handed to the
               // ImageView.
               tipDrawable.setBounds(0, 0, width, height);
               this.tipImage.setImageDrawable(tipDrawable);
            }
         }

      }
   }

   @Override
   public void proceed() {
      super.proceed();
      // Nothing happens once the fragment is detached. The back stack is popped only when the flow
      // came from the link loader and exitActivityOnFinish is false; every other combination
      // finishes the activity.
      if (this.getActivity() != null) {
         AppLogger.log("onPage finish ++");
         if (LinkDeviceAddActivity.fromLinkLoader) {
            if (AppConfig.exitActivityOnFinish) {
               this.getActivity().finish();
            } else {
               this.getActivity().getSupportFragmentManager().popBackStack();
            }
         } else if (AppConfig.exitActivityOnFinish) {
            this.getActivity().finish();
         } else {
            this.getActivity().finish();
         }

      }
   }

   @Override
   public void onContinue() {
      super.onContinue();
      // Stopping and dropping the animation first means it does not keep running, whichever branch
      // below is taken.
      AnimationDrawable animation = this.loadingAnimation;
      if (animation != null) {
         animation.stop();
         this.loadingAnimation = null;
         System.gc();
      }

      if (this.getActivity() != null) {
         // Without location permission the screen shows a toast, logs and stays here. With
         // permission and Bluetooth on, it opens the device list. With permission and Bluetooth
         // off, it opens the system Bluetooth settings, and the receiver later updates the flag.
         if (this.locationGranted) {
            if (this.bluetoothEnabled) {
               ((LinkDeviceAddActivity)this.getActivity()).replaceFragment(new FragBLEList(), true);
            } else {
               FragmentActivity activity = this.getActivity();
               Intent settingsIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
               activity.startActivity(settingsIntent);
            }
         } else {
            WAApplication.instance.showToast(this.getActivity(), true, SkinStrings.getString("Please open location permissions"));
            AppLogger.log("BLE-SETUP", "没有开启位置权限");
         }

      }
   }

   private void updateBluetoothState() {
      BluetoothAdapter adapter = this.bluetoothAdapter;
      // With no adapter the flag and label are left as they were, so bluetoothEnabled keeps its
      // last value (false if it was never set).
      if (adapter != null) {
         if (adapter.isEnabled()) {
            this.bluetoothEnabled = true;
            this.nextButton.setText(SkinStrings.getString("adddevice_Next"));
         } else {
            this.bluetoothEnabled = false;
            this.nextButton.setText(SkinStrings.getString("BLE_Turn_on_bluetooth"));
         }
      }

   }

   private void initBluetoothAdapter() {
      // Devices without Bluetooth LE get a failure toast and no adapter, which leaves
      // bluetoothEnabled false. Below API 21 the adapter is not looked up at all.
      if (!this.getActivity().getPackageManager().hasSystemFeature("android.hardware.bluetooth_le")) {
         Toast.makeText(this.getActivity(), SkinStrings.getString("Fail"), Toast.LENGTH_SHORT).show();
      } else {
         if (Build.VERSION.SDK_INT < 21) {
            return;
         }

         if (this.getActivity() == null) {
            return;
         }

         BluetoothManager manager = (BluetoothManager)this.getActivity().getSystemService("bluetooth");
         this.bluetoothAdapter = manager.getAdapter();
         if (this.bluetoothAdapter == null) {
            Toast.makeText(this.getActivity(), SkinStrings.getString("Fail"), Toast.LENGTH_SHORT).show();
         } else {
            this.updateBluetoothState();
         }

      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // 66 is the request code passed by requestLocationPermission. An empty grantResults array,
      // as happens when the request is interrupted, counts as denied. A first result of 0 is
      // PERMISSION_GRANTED.
      if (requestCode == 66) {
         if (grantResults.length > 0 && grantResults[0] == 0) {
            AppLogger.log("Location", "FragBLEWPS:onRequestPermissionsResult: authorized");
            this.locationGranted = true;
            if (this.getActivity() != null) {
               this.initBluetoothAdapter();
            }
         } else {
            AppLogger.log("BLE-SETUP", "没有开启位置权限.");
            AppLogger.log("Location", "FragBLEWPS:onRequestPermissionsResult: denied");
            this.locationGranted = false;
         }
      }

   }

   private void requestLocationPermission() {
      // Before API 23, location permission is granted at install time, so the flag is set
      // directly. On later versions fine location is checked and, if it is missing, requested from
      // the fragment with code 66.
      if (Build.VERSION.SDK_INT >= 23) {
         int permissionState = ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.ACCESS_FINE_LOCATION");
         if (permissionState != 0) {
            AppLogger.log("Location", "FragBLEWPS:requestBLEPermison: notDetermined");
            this.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 66);
         } else {
            this.locationGranted = true;
            if (this.getActivity() != null) {
               this.initBluetoothAdapter();
            }
         }
      } else {
         this.locationGranted = true;
         if (this.getActivity() != null) {
            this.initBluetoothAdapter();
         }
      }

   }

   /**
    * Registers on the host activity, which is available in onCreate because that runs after the
    * fragment is attached. The flag prevents a second registration.
    */
   private void registerWifiReceiver() {
      if (!this.receiverRegistered) {
         IntentFilter filter = new IntentFilter();
         filter.addAction("wifi  connected");
         filter.addAction("wifi disconnected");
         filter.addAction("android.net.wifi.STATE_CHANGE");
         filter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
         filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
         filter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
         this.getActivity().registerReceiver(this.stateReceiver, filter);
         this.receiverRegistered = true;
      }

   }

   /**
    * Unregisters only if registration happened, which avoids the IllegalArgumentException that
    * unregisterReceiver throws for an unknown receiver.
    */
   private void unregisterWifiReceiver() {
      if (this.receiverRegistered) {
         this.getActivity().unregisterReceiver(this.stateReceiver);
      }

   }
}
