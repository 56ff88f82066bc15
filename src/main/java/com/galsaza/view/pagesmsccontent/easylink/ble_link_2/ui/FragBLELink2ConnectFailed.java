/*
 * Shows a failed BLE connection in the second setup flow and offers a retry, a switch to another
 * setup path and a feedback link. Whoever creates the screen passes in the failure reason and the
 * device before the view is built, since initViews copies the reason into the subtitle. Retrying
 * builds a fresh password screen for the same device with return-to-search set. Continuing
 * switches the activity to the direct device selection step, and the feedback text opens the
 * feedback activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link_2.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FeedbackActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

public class FragBLELink2ConnectFailed extends FragBLELink2Base {
   ImageView iconBg;
   ImageView icon;
   TextView titleText;
   TextView subtitleText;
   TextView feedbackText;
   Button tryButton;
   Button continueButton;
   /**
    * Set through setBleDevice and passed unchanged to the password screen on retry. It is null if
    * never set.
    */
   DeviceInfo bleDevice;
   /**
    * Defaults to empty, so without setFailureReason the subtitle is blank.
    */
   private String failureReason = "";

   /**
    * Must be called before onCreateView; a later call does not update the subtitle already shown.
    */
   public void setFailureReason(String failureReason) {
      this.failureReason = failureReason;
   }

   public void setBleDevice(DeviceInfo bleDevice) {
      this.bleDevice = bleDevice;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.rootView = inflater.inflate(R.layout.frag_blelink2_connect_failed, null);
      this.initViews();
      this.bindEvents();
      this.applyStyle();
      return this.rootView;
   }

   @Override
   public void initViews() {
      super.initViews();
      this.iconBg = (ImageView)this.rootView.findViewById(R.id.iv_icon_bg);
      this.icon = (ImageView)this.rootView.findViewById(R.id.iv_icon);
      this.titleText = (TextView)this.rootView.findViewById(R.id.tv_info1);
      this.subtitleText = (TextView)this.rootView.findViewById(R.id.tv_info2);
      this.feedbackText = (TextView)this.rootView.findViewById(R.id.tv_info3);
      this.tryButton = (Button)this.rootView.findViewById(R.id.btn_try);
      this.continueButton = (Button)this.rootView.findViewById(R.id.btn_continue);
      this.titleText.setText(SkinStrings.getString("newble_032"));
      this.subtitleText.setText(this.failureReason);
      this.feedbackText.setText(SkinStrings.getString("newble_033"));
      this.tryButton.setText(SkinStrings.getString("newble_006"));
      this.continueButton.setText(SkinStrings.getString("newble_013"));
   }

   @Override
   public void bindEvents() {
      super.bindEvents();
      // The retry button goes through proceed, which builds the password screen.
      this.tryButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            FragBLELink2ConnectFailed.this.proceed();
         }
      });
      this.continueButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            ((LinkDeviceAddActivity)FragBLELink2ConnectFailed.this.getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
         }
      });
      this.feedbackText.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            // The click is ignored if the fragment is no longer attached.
            if (FragBLELink2ConnectFailed.this.getActivity() != null) {
               FragmentActivity activity = FragBLELink2ConnectFailed.this.getActivity();
               Intent intent = new Intent(FragBLELink2ConnectFailed.this.getActivity(), FeedbackActivity.class);
               activity.startActivity(intent);
            }
         }
      });
   }

   @Override
   public void applyStyle() {
      super.applyStyle();
      this.applyLabelColors();
      this.applyTryButtonBackground();
      this.applyContinueButtonBackground();
   }

   private void applyLabelColors() {
      if (this.titleText != null) {
         this.titleText.setTextColor(ThemeColors.colorBorder);
      }

      if (this.subtitleText != null) {
         this.subtitleText.setTextColor(ThemeColors.colorBorder);
      }

      if (this.feedbackText != null) {
         this.feedbackText.setTextColor(ThemeColors.colorTint);
      }

      if (this.tryButton != null) {
         this.tryButton.setTextColor(ThemeColors.colorSurface);
      }

      if (this.continueButton != null) {
         this.continueButton.setTextColor(ThemeColors.colorTint);
      }

   }

   /**
    * Builds a state drawable from btn_background and tints it with the active/selected color list
    * when that list exists. It is sized to its minimum dimensions before being set. A null
    * drawable or a missing button leaves the button unchanged.
    */
   private void applyTryButtonBackground() {
      ColorStateList colors = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
      Drawable background = SkinStrings.createStateDrawable(this.getResources().getDrawable(R.drawable.btn_background));
      if (colors != null) {
         background = SkinStrings.tintDrawable(background, colors);
      }

      if (background != null) {
         Button button = this.tryButton;
         if (button != null) {
            int width = background.getMinimumWidth();
            int height = background.getMinimumHeight();
            background.setBounds(0, 0, width, height);
            button.setBackground(background);
         }
      }
   }

   /**
    * Same steps as the try button but starting from btn_background2. Both buttons share the tint
    * colors and differ only in the base drawable.
    */
   private void applyContinueButtonBackground() {
      ColorStateList colors = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
      Drawable background = SkinStrings.createStateDrawable(this.getResources().getDrawable(R.drawable.btn_background2));
      if (colors != null) {
         background = SkinStrings.tintDrawable(background, colors);
      }

      if (background != null) {
         Button button = this.continueButton;
         if (button != null) {
            int width = background.getMinimumWidth();
            int height = background.getMinimumHeight();
            background.setBounds(0, 0, width, height);
            button.setBackground(background);
         }
      }
   }

   /**
    * The new password screen gets the same device and is told to return to search. Nothing happens
    * when the fragment is detached.
    */
   @Override
   public void proceed() {
      super.proceed();
      if (this.getActivity() != null) {
         FragBLELink2InputPassword password = new FragBLELink2InputPassword();
         password.setDevice(this.bleDevice);
         password.setReturnToSearch(true);
         ((LinkDeviceAddActivity)this.getActivity()).replaceFragment(password, false);
      }

   }
}
