/*
 * Asks the user to turn on Bluetooth during the second BLE setup flow. Each time the screen
 * resumes it checks the adapter through isBluetoothEnabled. Once Bluetooth is on, it replaces
 * itself with the searching screen, so coming back from system settings with Bluetooth enabled
 * moves the flow forward. proceed finishes the activity when UPnP devices are already known, and
 * otherwise switches to the device search step.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

public class FragBLELink2BTPermission extends FragBLELink2Base {
   TextView title;
   TextView subtitle;
   ImageView icon;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.frag_blelink2_bt_permission, null);
      this.initViews();
      this.bindEvents();
      this.applyStyle();
      this.setupLayout(this.rootView);
      return this.rootView;
   }

   @Override
   public void onResume() {
      super.onResume();
      // isBluetoothEnabled returns false while the fragment is detached or has no adapter, so in
      // those cases the screen simply stays visible.
      boolean enabled = this.isBluetoothEnabled();
      if (enabled) {
         AppLogger.log("BLE-SETUP", this.getLogTag() + " BLE Enable");
         FragBLELink2Searching searching = new FragBLELink2Searching();
         ((LinkDeviceAddActivity)this.getActivity()).replaceFragment(searching, true);
      }

   }

   @Override
   public void initViews() {
      super.initViews();
      this.title = (TextView)this.rootView.findViewById(R.id.tv_info1);
      this.subtitle = (TextView)this.rootView.findViewById(R.id.tv_info2);
      this.icon = (ImageView)this.rootView.findViewById(R.id.iv_icon);
      this.title.setText(SkinStrings.getString("newble_003"));
      this.subtitle.setText(SkinStrings.getString("newble_004"));
      this.setBackVisible(this.rootView, false);
      this.setCloseVisible(this.rootView, true);
      // For this step, Back is hidden while Close and Next are shown.
      this.setNextVisible(this.rootView, true);
   }

   @Override
   public void bindEvents() {
      super.bindEvents();
   }

   @Override
   public void applyStyle() {
      super.applyStyle();
      this.applyInfoColors();
   }

   private void applyInfoColors() {
      this.title.setTextColor(ThemeColors.colorBorder);
      this.subtitle.setTextColor(ThemeColors.colorMuted);
   }

   @Override
   public void proceed() {
      super.proceed();
      // hasDevices decides between leaving the whole add-device activity and continuing with the
      // search step.
      if (UpnpDeviceManager.getInstance().hasDevices()) {
         if (this.getActivity() != null) {
            this.getActivity().finish();
         }
      } else {
         ((LinkDeviceAddActivity)this.getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
      }

   }
}
