/*
 * Opened by StorageFragment after storage access has been refused without further prompts, this
 * screen sends the user to the system's app details page to turn the permission on by hand.
 * Tapping the settings button runs openAppSettings, which starts that page when access is still
 * missing and otherwise finishes the host activity. onResume and onPause each repeat the grant
 * check. So once the user enables storage in settings and comes back, the activity closes without
 * another tap. Layout setup and styling follow the same steps as the other permission fragments,
 * and the cancel link is again wired but hidden.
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

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;

import config.ThemeColors;

/**
 * Holds only view references, so the grant checks in the lifecycle methods alone decide when this
 * screen leaves.
 */
public class StorageSettingFragment extends BasePermissionFragment {
    private ImageView storageIcon;
    private Button settingsButton;
    private TextView titleText;
    private TextView detailText;
    private TextView settingsText;
    private TextView cancelText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storage_settings, null);
        this.storageIcon = view.findViewById(R.id.img_storage);
        this.titleText = view.findViewById(R.id.tv_storage);
        this.detailText = view.findViewById(R.id.tv_storage_detail);
        this.settingsText = view.findViewById(R.id.tv_storage_settings);
        this.settingsButton = view.findViewById(R.id.btn_setting);
        this.cancelText = view.findViewById(R.id.tv_cancel);

        // Hidden as in StorageFragment; its text and click listener are still set below.
        cancelText.setVisibility(View.GONE);

        if (titleText != null) {
            titleText.setText(SkinStrings.getString("newAdddevice_Allow_storage_access"));
        }
        if (detailText != null) {
            detailText.setText(SkinStrings.getString("newadddevice_Storage__This_is_to_playback_music_files_stored_in_your_smartphone__"));
        }
        if (settingsText != null) {
            // Unlike the other strings, the argument here is the full instruction text with \r\n
            // line breaks rather than an identifier-style name.
            settingsText.setText(SkinStrings.getString("1.Tap \"Device settings\" and choose \"Permissions\"\r\n2.Turn on \"Storage\"\r\n3.Return to the This app"));
        }
        if (settingsButton != null) {
            settingsButton.setText(SkinStrings.getString("newadddevice_Device_setup"));
        }
        if (cancelText != null) {
            cancelText.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        }

        applyStyles();

        // No null check here, so the layout must supply both btn_setting and tv_cancel.
        settingsButton.setOnClickListener(this::onSettingsClicked);
        cancelText.setOnClickListener(this::onCancelClicked);

        return view;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Action Methods */

    private void onSettingsClicked(View sender) {
        openAppSettings();
    }

    private void onCancelClicked(View sender) {
        finishHost();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Skin Methods */

    private void applyStyles() {
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(detailText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(settingsText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);

        LPFontUtils.getInstance().applyTextStyle(settingsButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(cancelText, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }
        if (detailText != null) {
            detailText.setTextColor(ThemeColors.colorBorder);
        }
        if (settingsText != null) {
            settingsText.setTextColor(ThemeColors.colorBorder);
        }
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }

        if (storageIcon != null) {
            Drawable icon = SkinStrings.getDrawable("setup_icon_storage", ThemeColors.colorTint);
            if (icon != null) {
                storageIcon.setImageDrawable(icon);
            }
        }

        ColorStateList colorStateList = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        // Same tinted btn_background as the other screens; if no state list is returned, the
        // wrapped drawable is used untinted.
        Drawable drawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (colorStateList != null) {
            drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        }
        if (drawable != null) {
            if (settingsButton != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                settingsButton.setBackground(drawable);
                settingsButton.setTextColor(ThemeColors.colorSurface);
            }
        }

        if (cancelText != null) {
            cancelText.setTextColor(ThemeColors.colorTint);
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Lifecycle Methods */

    @Override
    public void onResume() {
        // Runs again when the user comes back from the settings page. If storage was turned on
        // there, the activity finishes at once; if not, the screen stays for another try.
        super.onResume();
        if (getActivity() == null) {
            return;
        }

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getActivity().finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() == null) {
            return;
        }

        // The same check on pause finishes the activity whenever access is already held as the
        // screen leaves the foreground.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getActivity().finish();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Instance Methods */

    /**
     * 打开App的设置页面
     */
    public void openAppSettings() {
        if (getActivity() == null) {
            return;
        }

        // 如果用户没有授权储存权限
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent intent = new Intent();
            // The activity is not finished here, so coming back from settings reaches onResume,
            // which does the grant check.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // This is the action string behind Settings.ACTION_APPLICATION_DETAILS_SETTINGS, and
            // the data URI selects this app. For a package name p, Uri.fromParts builds package:p
            // with no fragment.
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);

            startActivity(intent);
        } else {
            // Access is already granted, so settings are not needed and the activity closes.
            getActivity().finish();
        }
    }
}
