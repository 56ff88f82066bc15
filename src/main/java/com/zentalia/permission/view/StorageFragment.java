/*
 * Asks for storage access alone. Tapping OK runs requestStoragePermission, which closes the host
 * activity when access is already granted and otherwise asks the system with request code 2. In
 * onRequestPermissionsResult a grant closes the activity. A denial that the system will no longer
 * explain opens StorageSettingFragment through openFragment, which moves the user to the screen
 * that points to the app settings. A denial that still allows a rationale leaves this screen as it
 * is, so OK can ask again.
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

import config.ThemeColors;

/**
 * 储存 Fragment
 */
public class StorageFragment extends BasePermissionFragment {
    /**
     * Cached from the layout in onCreateView. cancelText and nextButton are dereferenced there
     * without a null check, so the layout must contain both ids.
     */
    private ImageView storageIcon;
    private TextView titleText;
    private TextView detailText;
    private Button nextButton;
    private TextView cancelText;

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Lifecycle Methods */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_storage, null);
        this.storageIcon = view.findViewById(R.id.img_storage);
        this.titleText = view.findViewById(R.id.tv_storage);
        this.detailText = view.findViewById(R.id.tv_storage_detail);
        this.nextButton = view.findViewById(R.id.btn_next);
        this.cancelText = view.findViewById(R.id.tv_cancel);

        // Cancel is hidden, but its text and click listener are still set below. Making it visible
        // is then enough to enable finishHost.
        cancelText.setVisibility(View.GONE);

        if (titleText != null) {
            titleText.setText(SkinStrings.getString("newAdddevice_Allow_storage_access"));
        }
        if (detailText != null) {
            detailText.setText(SkinStrings.getString("newadddevice_Storage__This_is_to_playback_music_files_stored_in_your_smartphone__"));
        }
        if (nextButton != null) {
            // The button reads OK here, not Next; tapping it is the only way this screen starts a
            // request.
            nextButton.setText(SkinStrings.getString("devicelist_OK"));
        }
        if (cancelText != null) {
            cancelText.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        }

        applyStyles();

        nextButton.setOnClickListener(this::onNextClicked);
        cancelText.setOnClickListener(this::onCancelClicked);

        return view;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Action Methods */

    private void onNextClicked(View sender) {
        requestStoragePermission();
    }

    private void onCancelClicked(View sender) {
        // The exit is handed to finishHost from BasePermissionFragment instead of finishing the
        // activity directly.
        finishHost();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Skin Methods */

    private void applyStyles() {
        LPFontUtils.getInstance().applyTextStyle(titleText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Title);
        LPFontUtils.getInstance().applyTextStyle(detailText, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);

        LPFontUtils.getInstance().applyTextStyle(nextButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        // Cancel gets the button font style although it is a TextView. Further down it is coloured
        // with colorTint rather than the border colour used for the body text.
        LPFontUtils.getInstance().applyTextStyle(cancelText, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorBorder);
        }
        if (detailText != null) {
            detailText.setTextColor(ThemeColors.colorBorder);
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

        // The same tinted btn_background as the other permission screens; if no colour state list
        // is returned, it stays untinted.
        ColorStateList colorStateList = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        Drawable drawable = SkinStrings.wrapDrawable(getResources().getDrawable(R.drawable.btn_background));
        if (colorStateList != null) {
            drawable = SkinStrings.tintDrawable(drawable, colorStateList);
        }
        if (drawable != null) {
            if (nextButton != null) {
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                nextButton.setBackground(drawable);
                nextButton.setTextColor(ThemeColors.colorSurface);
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
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /* Instance Methods */

    /**
     * 请求存储权限
     * <p>
     * 1. 判断是否已经授权
     * 2. 请求权限
     */
    public void requestStoragePermission() {
        // Without an attached activity there is nothing to finish or request from.
        if (getActivity() == null) {
            return;
        }

        // Access is already granted, so the activity closes without showing a dialog.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            getActivity().finish();
        } else {
            // Request code 2 is never checked by onRequestPermissionsResult, which matches on the
            // permission name instead.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (getActivity() == null) {
            return;
        }

        // Walks permissions and grantResults by the same index; entries other than storage are
        // ignored.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int result = grantResults[i];

            if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
                if (PackageManager.PERMISSION_GRANTED == result) {
                    getActivity().finish();
                } else {
                    // After a denial, a false result here means the system will no longer show the
                    // dialog, so a new request would be refused at once. The settings screen is
                    // opened instead. When it returns true nothing happens, and OK can be tapped
                    // to ask again.
                    if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        // 用户选择不再询问后
                        openFragment(new StorageSettingFragment(), false);
                    }
                }
            }
        }
    }
}
