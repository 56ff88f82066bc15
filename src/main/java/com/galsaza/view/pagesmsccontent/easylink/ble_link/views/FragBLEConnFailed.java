/*
 * Shows the failure screen after BLE Wi-Fi setup and offers a retry, an alternate setup path or
 * cancelling. The config page fills in the BLE handle, message and error code through the setters
 * before adding the fragment, and onCreateView reads them while it builds the views. The retry
 * button uses the error code to choose between going back to password entry with the same BLE
 * handle and moving to the WPS step.
 */
package com.galsaza.view.pagesmsccontent.easylink.ble_link.views;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lp.ble.packet.DeviceInfo;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.ThemeColors;

/**
 * BLE to WiFi config - failed.
 *
 * BLE设置失败界面，重置引导。
 */

public class FragBLEConnFailed extends FragBLEBase {
    private TextView cancelButton;
    private View rootView = null;
    private TextView titleText = null;
    private TextView alternateWayButton = null;
    TextView tipText;
    private TextView retryButton;
    private ImageView failedImage;
    public FragBLEConnFailed() {

    }

    /**
     * BLE handle from the config page. It is given to the new password page when a retry goes back
     * to password entry.
     */
    private DeviceInfo connectCallback;
    /**
     * 0 when the config page had no specific code, as after a BLE error or a timeout. Codes 1 to 7
     * come from setErrorMessage there.
     */
    private int errorCode = 0;
    public void setConnectCallback(DeviceInfo connectCallback) {
        this.connectCallback = connectCallback;
    }
    /**
     * Text from the config page's setErrorMessage. It may be "" when the failure came only from a
     * timeout.
     */
    private String failureMessage;
    public void setFailureMessage(String failureMessage) {
        this.failureMessage = failureMessage;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews runs before setupListeners and initUi because both use the views it looks up.
        rootView = inflater.inflate(R.layout.frag_ble_conn_failed, null);

        initViews();
        setupListeners();
        initUi();

        initPageView(rootView);
        return rootView;
    }

    public void initViews() {
        titleText = (TextView) rootView.findViewById(R.id.txt_dev_add_failed);
        alternateWayButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        retryButton = (TextView) rootView.findViewById(R.id.vtxt_retry);
        cancelButton = rootView.findViewById(R.id.vtxt_cancel);
        failedImage = rootView.findViewById(R.id.img_failed);
        tipText = rootView.findViewById(R.id.tip1);
        titleText.setText(SkinStrings.getString("adddevice_UH_OH_"));
        cancelButton.setText(SkinStrings.getString("adddevice_Cancel_setup"));
        setPrevButtonText(rootView, SkinStrings.getString("adddevice_Retry"));
        setNextButtonText(rootView, SkinStrings.getString("adddevice_Next"));
        setTitleText(rootView, SkinStrings.getString("adddevice_Wi_Fi_Setup_Timeout").toUpperCase());
        alternateWayButton.setText(SkinStrings.getString("adddevice_Alternate_Way_to_Setup"));
        retryButton.setText(SkinStrings.getString("adddevice_Try_Again"));
        // This tip text is replaced below in both branches. The tip therefore shows only the
        // failure message, or nothing.
        tipText.setText(String.format(SkinStrings.getString("adddevice_Tap_Next_to_try_an_alternate_way_of_connecting_"), SkinStrings.getString("app_title")));

        TextView tipTvv1 = rootView.findViewById(R.id.tiptvv1);
        TextView tipTvv2 = rootView.findViewById(R.id.tiptvv2);
        TextView tipTvv3 = rootView.findViewById(R.id.tiptvv3);

        if (tipTvv1 != null) {
            tipTvv1.setText(SkinStrings.getString("adddevice_1_Please_make_sure_the_correct_password_is_entered"));
        }
        if (tipTvv2 != null) {
            tipTvv2.setText(SkinStrings.getString("adddevice_2_Please_make_sure_the_device_is_powered_up_completely"));
        }
        if (tipTvv3 != null) {
            tipTvv3.setText(SkinStrings.getString("adddevice_3_Please_make_sure_the_device_is_close_to_router"));
        }

        // An empty or missing message clears the tip rather than leaving the alternate-way text.
        if (StringUtils.isEmpty(failureMessage)) {
            tipText.setText("");
        } else {
            tipText.setText(failureMessage);
        }

        // The header's previous and next buttons are hidden; retry and alternate setup are offered
        // by the body buttons instead.
        setPrevButtonVisible(rootView, false);
        setNextButtonVisible(rootView, false);
        setHeaderVisible(rootView, true);

    }


    // region set setup listeners
    public void setupListeners() {
        // Leaves the BLE flow for the direct device-selection step.
        alternateWayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A known code goes back to password entry; for example, code 4, a wrong password,
                // lets the user type it again. Code 0 from a timeout or BLE error goes to the WPS
                // step instead.
                if (errorCode >= 1 && errorCode <= 7) {
                    onBackPressed();
                } else {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_BLE_WPS);
                }
            }
        });

        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View view) {
                    // Cancel closes the whole add-device activity.
                    getActivity().finish();
                }
            });
        }
    }
    // endregion

    // region initUi
    public void initUi() {
        applyPageTheme(rootView);

        applyTheme();
    }

    private void applyTheme() {
        // The failure image is tinted with the theme tint color and set only if both the drawable
        // and the image view exist.
        Drawable failDrawable = getResources().getDrawable(R.drawable.deviceaddflow_addfail_001_an_2);
        Drawable tipDrawable1 = SkinStrings.tintDrawableWithColor(WAApplication.instance, failDrawable, ThemeColors.colorTint);
        if (tipDrawable1 != null) {
            if (failedImage != null) {
                failedImage.setImageDrawable(tipDrawable1);
            }
        }

        // Each button gets its own tinted drawable instance.
        Drawable drawable2 = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable drawable5 = SkinStrings.wrapDrawable(drawable2);
        ColorStateList csl2 = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (csl2 != null) {
            drawable5 = SkinStrings.tintDrawable(drawable5, csl2);
        }

        if ((drawable2 != null)) {
            if (alternateWayButton != null){
                alternateWayButton.setBackground(drawable5);
                alternateWayButton.setTextColor(ThemeColors.colorSurface);
            }
        }

        if ((drawable2 != null)) {
            if (retryButton != null) {
                Drawable retryDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.btn_background));
                if (csl2 != null) {
                    retryDrawable = SkinStrings.tintDrawable(retryDrawable, csl2);
                }
                retryButton.setBackground(retryDrawable);
                retryButton.setTextColor(ThemeColors.colorSurface);
            }
        }

        cancelButton.setTextColor(ThemeColors.colorPrimary);
    }
    // endregion

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Builds a new password page with the same BLE handle. autoNext is set so it moves on
        // again without waiting for the user.
        super.onBackPressed();
        if (getActivity() != null) {
            FragBLEInputPwd fragBLEInputPwd = new FragBLEInputPwd();
            fragBLEInputPwd.setBleClient(connectCallback);
            fragBLEInputPwd.setAutoNext(true);
            ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragBLEInputPwd, false);
        }

    }

    @Override
    public void onNextPressed() {
        super.onNextPressed();
    }
}
