/*
 * Shows a screen asking for location and storage access and, when Next is tapped, asks the system
 * only for whichever of the two is still missing. onCreateView inflates the layout, caches the
 * views in fields, fills their texts from SkinStrings and styles them through applyStyles before
 * it wires the button. The outcome comes back through onRequestPermissionsResult. Every path there
 * that sees at least one result ends by finishing the host activity, whether access was granted or
 * denied. Tapping Next when both are already granted also finishes it.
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

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;

import config.ThemeColors;

/**
 * Fragment 权限页面
 */
public class PermissionFragment extends BasePermissionFragment {
    /**
     * View references cached by onCreateView. Each stays null when the layout lacks its id, which
     * is why the texts and styles are guarded before use.
     */
    private TextView titleText;
    private TextView locationText;
    private TextView storageText;
    private Button nextButton;
    private ImageView locationIcon;
    private ImageView storageIcon;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The container argument is not used; the layout is inflated without a parent and returned
        // as the fragment's view.
        View view = inflater.inflate(R.layout.fragment_permission, null);
        this.titleText = view.findViewById(R.id.tv_hint_title);
        this.locationText = view.findViewById(R.id.tv_location);
        this.storageText = view.findViewById(R.id.tv_storage);
        this.nextButton = view.findViewById(R.id.btn_next);
        this.locationIcon = view.findViewById(R.id.img_location);
        this.storageIcon = view.findViewById(R.id.img_storage);

        if (titleText != null) {
            titleText.setText(SkinStrings.getString("newadddevice_Allow_this_app_to_access"));
        }
        if (locationText != null) {
            locationText.setText(SkinStrings.getString("newadddevice_Location__This_is_for_setup_only__We_won_t_collect_your_actual_location_using_GPS_"));
        }
        if (storageText != null) {
            storageText.setText(SkinStrings.getString("newadddevice_Storage__This_is_to_playback_music_files_stored_in_your_smartphone__"));
        }
        if (nextButton != null) {
            nextButton.setText(SkinStrings.getString("adddevice_Next"));
        }

        // Styling runs after the texts are set; it recolours the same views and replaces the Next
        // button's background.
        applyStyles();

        // Next is the only way this screen starts the permission flow.
        nextButton.setOnClickListener(this::onNextClicked);

        return view;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Action Methods */

    private void onNextClicked(View sender) {
        requestNecessaryPermissions();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Skin Methods */

    private void applyStyles() {
        // Font styles come from the shared LPFontUtils instance, while the colours and icons below
        // come from ThemeColors through SkinStrings.
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(locationText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(storageText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }
        if (locationText != null) {
            locationText.setTextColor(ThemeColors.colorBorder);
        }
        if (storageText != null) {
            storageText.setTextColor(ThemeColors.colorBorder);
        }

        if (locationIcon != null) {
            // The icon is tinted with ThemeColors.colorTint; a null result leaves whatever image
            // the layout defines.
            Drawable icon = SkinStrings.getDrawable("setup_icon_location_s", ThemeColors.colorTint);
            if (icon != null) {
                locationIcon.setImageDrawable(icon);
            }
        }
        if (storageIcon != null) {
            Drawable icon = SkinStrings.getDrawable("setup_icon_storage_s", ThemeColors.colorTint);
            if (icon != null) {
                storageIcon.setImageDrawable(icon);
            }
        }

        // The button background is btn_background wrapped by SkinStrings and tinted with a state
        // list built from colorActive and colorSelected. If no state list comes back, the wrapped
        // drawable is used untinted.
        ColorStateList colorStateList = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable drawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (colorStateList != null) {
            drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        }
        if (drawable != null) {
            if (nextButton != null) {
                // Bounds are set to the drawable's minimum size before it becomes the background;
                // the text is then set to colorSurface so it shows on that background.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nextButton.setBackground(drawable);
                nextButton.setTextColor(ThemeColors.colorSurface);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Instance Methods */

    /**
     * 请求必需的权限
     * <p>
     * 1. 判断是否已经有同意储存权限或者定位权限
     * 2. 申请权限
     */
    private void requestNecessaryPermissions() {
        // The two grant checks give four cases. If neither is granted, both are asked for in one
        // request; if one is granted, only the other is asked for; if both are granted, the
        // activity closes. Example: storage granted and location not skips this branch and
        // requests only ACCESS_FINE_LOCATION. Every request uses code 3, which
        // onRequestPermissionsResult does not read.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogHelper.appLogger.log("Location", "PermissionFragment:next:checkSelfPermission1: notDetermined");

            // 请求权限
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            LogHelper.appLogger.log("Location", "PermissionFragment:next:checkSelfPermission2: notDetermined");

            // 请求定位权限
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
        } else if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
            // 请求储存权限
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            // Both are already granted, so there is nothing to ask and the host activity closes
            // right away.
            getActivity().finish();
        }
    }

    /**
     * 当请求权限后的回调
     *
     * @param requestCode  请求码
     * @param permissions  权限
     * @param grantResults 授权回调结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without an attached activity there is nothing to finish, so the result is dropped.
        if (getActivity() == null) {
            return;
        }

        // A null or empty permissions array does nothing and leaves the screen open.
        if (permissions != null && permissions.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // grantResults is read at the same index as permissions, so the two arrays are
                // treated as parallel.
                int result = grantResults[i];

                // 定位权限被拒绝
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission) && PackageManager.PERMISSION_GRANTED != result) {
                    LogHelper.appLogger.log("Location", "PermissionFragment:onRequestPermissionsResult: denied");

                    getActivity().finish();
                    return;
                }

                // 存储权限被拒绝
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && PackageManager.PERMISSION_GRANTED != result) {
                    getActivity().finish();
                    return;
                }

                // Logged for each entry that is not a denial of these two, including any other
                // permission name.
                LogHelper.appLogger.log("Location", "PermissionFragment:onRequestPermissionsResult: authorized");
            }

            // Every entry passed, and the activity is finished here too. Grant and denial both
            // close the screen; only the logs differ.
            getActivity().finish();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Lifecycle Methods */

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
