/*
 * Guides the user to the app's system settings after location access was denied with no rationale.
 * The settings button opens the app's details screen while access is missing, or finishes the host
 * if access is already granted. Each resume, including the return from settings, checks access
 * again. With location granted, the host finishes when storage is granted too; otherwise
 * StorageFragment replaces this screen. Without location access the screen stays.
 */
package com.zentalia.permission.view;

import android.Manifest;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;

import config.ThemeColors;

public class LocationSettingFragment extends BasePermissionFragment {

    private TextView titleText;
    private TextView detailText;
    private ImageView locationImage;
    private TextView settingsText;
    private Button settingsButton;
    private TextView cancelText;

    /**
     * Public no-argument constructor for framework recreation.
     */
    public LocationSettingFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_location_settings, null);

        titleText = root.findViewById(R.id.tv_location);
        detailText = root.findViewById(R.id.tv_location_detail);
        settingsText = root.findViewById(R.id.tv_location_settings);
        settingsButton = root.findViewById(R.id.btn_setting);
        locationImage = root.findViewById(R.id.img_location);
        cancelText = root.findViewById(R.id.tv_cancel);
        // Hidden at creation, though its text and click handler are still set.
        cancelText.setVisibility(View.GONE);

        // The whole multi-line instruction text, with its curly quotes and CRLF breaks, is passed
        // as the lookup key.
        settingsText.setText(SkinStrings.getString("1.Tap \u201cDevice settings\u201d and choose \u201cPermissions\u201d\r\n" +
                            "2.Turn on \u201cLocation\u201d\r\n" +
                            "3.Return to the This app"));

        if (titleText != null) {
            titleText.setText(SkinStrings.getString("newadddevice_Allow_location_access"));
        }

        if (detailText != null) {
            String str = SkinStrings.getString("newadddevice_Location_access_is_needed_to_setup_your_____We_won_t_collect_your_actual_location_using_GPS_");
            // Any placeholder in the looked-up message is filled with the literal "speaker".
            detailText.setText(String.format(str, "speaker"));
        }

        if (settingsButton != null) {
            settingsButton.setText(SkinStrings.getString("newadddevice_Device_setup"));
        }

        if (cancelText != null) {
            cancelText.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        }


        applyTheme();

        settingsButton.setOnClickListener(view -> onSettingsClick(view));
        cancelText.setOnClickListener(view -> onCancelClick(view));

        return root;
    }

    private void onSettingsClick(View v) {
        openAppSettings();
    }

    private void onCancelClick(View v) {
        finishHost();
    }

    private void applyTheme() {
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(detailText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(settingsText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(settingsButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(cancelText, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        // Theme Colors
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }

        if (detailText != null) {
            detailText.setTextColor(ThemeColors.colorBorder);
        }

        if (settingsText != null) {
            settingsText.setTextColor(ThemeColors.colorBorder);
        }

        if (locationImage != null) {
            // The icon and button background are built as in LocationFragment: a named skin icon
            // tinted with colorTint, and a wrapped background tinted from colorActive and
            // colorSelected when that colour list exists.
            Drawable wifiDrawable = SkinStrings.getTintedDrawable("setup_icon_location", ThemeColors.colorTint);
            if (wifiDrawable != null) {
                locationImage.setImageDrawable(wifiDrawable);
            }
        }

        ColorStateList buttonBackgroundTint = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable btnDrawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (buttonBackgroundTint != null) {
            btnDrawable = SkinStrings.tintDrawable(btnDrawable, buttonBackgroundTint);
        }

        if (btnDrawable != null && settingsButton != null) {
            btnDrawable.setBounds(0,0,btnDrawable.getMinimumWidth(), btnDrawable.getMinimumHeight());
            settingsButton.setBackground(btnDrawable);
            settingsButton.setTextColor(ThemeColors.colorSurface);
        }

        if (cancelText != null) {
            cancelText.setTextColor(ThemeColors.colorTint);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on first display as well as on return from settings, so a grant made there is
        // picked up here; with no location access nothing happens.
        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                getActivity().finish();
            } else {
                openFragment(new StorageFragment(), false);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void openAppSettings() {
        if (getActivity() == null)
            return;
        // check if have the location permission
        if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The intent uses the application-details settings action with a package: URI for this
            // app, plus FLAG_ACTIVITY_NEW_TASK. The fragment sees the outcome in onResume when the
            // user returns.
            Intent localIntent = new Intent();
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            localIntent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
            startActivity(localIntent);
        } else {
            // Already granted: the host finishes without opening settings and without the storage
            // check that onResume makes.
            getActivity().finish();
        }
    }

}
