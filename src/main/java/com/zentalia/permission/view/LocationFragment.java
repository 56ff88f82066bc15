/*
 * Asks for fine-location access. Tapping OK finishes the host at once if access is already
 * granted, and otherwise requests it. The result handler finishes the host on a grant. On a denial
 * with no rationale to show, it replaces this screen with LocationSettingFragment, which sends the
 * user to system settings. The cancel link is hidden when the view is built.
 */
package com.zentalia.permission.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;

import config.ThemeColors;

public class LocationFragment extends BasePermissionFragment{
    private TextView titleText;
    private TextView detailText;
    private ImageView locationImage;
    private Button nextButton;
    private TextView cancelText;

    /**
     * Public no-argument constructor, which the framework needs in order to recreate the fragment.
     */
    public LocationFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location, null);

        titleText = root.findViewById(R.id.tv_location);
        detailText = root.findViewById(R.id.tv_location_detail);
        nextButton = root.findViewById(R.id.btn_next);
        locationImage = root.findViewById(R.id.img_location);
        cancelText = root.findViewById(R.id.tv_cancel);
        // Hidden at creation, though its text and click handler are still set below.
        cancelText.setVisibility(View.GONE);

        if (titleText != null) {
            titleText.setText(SkinStrings.getString("newadddevice_Allow_location_access"));
        }

        if (detailText != null) {
            detailText.setText(SkinStrings.getString("newadddevice_Location__This_is_for_setup_only__We_won_t_collect_your_actual_location_using_GPS_"));
        }

        if (nextButton != null) {
            nextButton.setText(SkinStrings.getString("devicelist_OK"));
        }

        if (cancelText != null) {
            cancelText.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        }

        // OK runs the permission request; cancel finishes the host activity.
        nextButton.setOnClickListener(view -> onNextClick(view));
        cancelText.setOnClickListener(view -> onCancelClick(view));

        applyTheme();
        return root;
    }

    private void onNextClick(View v) {
        requestLocationPermission();
    }

    private void onCancelClick(View v) {
        finishHost();
    }

    private void applyTheme() {
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(detailText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(cancelText, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        // Theme Colors
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }

        if (detailText != null) {
            detailText.setTextColor(ThemeColors.colorMuted);
        }

        if (cancelText != null) {
            cancelText.setTextColor(ThemeColors.colorTint);
        }

        if (locationImage != null) {
            // The icon is looked up by name from the skin and tinted with colorTint; if nothing
            // comes back, the image from the layout stays.
            Drawable wifiDrawable = SkinStrings.getTintedDrawable("setup_icon_location", ThemeColors.colorTint);
            if (wifiDrawable != null) {
                locationImage.setImageDrawable(wifiDrawable);
            }
        }

        // The button background is wrapped, then tinted with a colour list built from colorActive
        // and colorSelected. If that list is null, the untinted wrapped drawable is used, sized to
        // its minimum dimensions.
        ColorStateList buttonBackgroundTint = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable btnDrawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (buttonBackgroundTint != null) {
            btnDrawable = SkinStrings.tintDrawable(btnDrawable, buttonBackgroundTint);
        }

        if (btnDrawable != null && nextButton != null) {
            btnDrawable.setBounds(0,0,btnDrawable.getMinimumWidth(), btnDrawable.getMinimumHeight());
            nextButton.setBackground(btnDrawable);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }
    }

    @Override
    public void onResume() {
        // Only logs: the first message on every resume, and the second as well when fine location
        // is already granted. Nothing changes on screen.
        super.onResume();
        if (getActivity() == null)
            return;
        LogHelper.AppLogger.log("Location", "LocationFragment:onResume: notDetermined");
        // check if have the location permission
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogHelper.AppLogger.log("Location", "LocationFragment:onResume: authorized");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Location Permission
     */
    private void requestLocationPermission() {
        // Returns if detached. With access already granted, the host is finished without asking;
        // otherwise the system dialog is requested with code 1, and its answer arrives in
        // onRequestPermissionsResult.
        if (getActivity() == null)
            return;

        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            getActivity().finish();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answers are read in pairs from permissions and grantResults, and only the fine-location
        // entry is acted on. The request code is not checked, and empty arrays, as when the
        // request is interrupted, do nothing.
        if (getActivity() == null)
            return;
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            if(Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                // Check the Location permission
                if(grantResult == PackageManager.PERMISSION_GRANTED){
                    LogHelper.AppLogger.log("Location", "LocationFragment:onRequestPermissionsResult: authorized");
                    // Both branches finish the host, so a grant ends the flow whatever the storage
                    // state.
                    if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        getActivity().finish();
                    } else {
                        getActivity().finish();
                    }
                }else{
                    // user deny permission
                    LogHelper.AppLogger.log("Location", "LocationFragment:onRequestPermissionsResult: denied");
                    // no rationale to show: guide the user to the system settings
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
                        // Opened only when the system would show no rationale. When it would show
                        // one, nothing happens and this screen stays, so OK can ask again.
                        openFragment(new LocationSettingFragment(), false);
                    }
                }
            }
        }
    }
}
