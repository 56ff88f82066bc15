/*
 * Shows a device's name, a hint and two choices: fetch an Alexa profile and go on to sign-in, or
 * skip. The host AlexaActivity supplies the DeviceItem, and populateViews fills the texts and
 * wires the buttons only when that device is present. Switching lets chooseLoginFlow pick the V1
 * or V2 profile request; a complete AlexaProfileInfo is handed to a new AlexaSignInFragment placed
 * in the Alexa container. Skipping marks the device as logged in, publishes its UUID through
 * RightFragObservable and closes the host. The settings icon opens AlexaSettingsActivity for the
 * same device.
 */
package com.zentalia.alexa;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.log.AppLogger;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.rightfrag_obervable.MessageDataItem;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.utils.IotResponses;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.amazon.AlexaSettingsActivity;

import config.AppConfig;
import config.ThemeColors;

public class AlexaSwitchAccountFragment extends BaseAlexaFragment {
    /**
     * These view references are set once in onCreateView, and populateViews null-checks each one
     * before use.
     */
    private TextView deviceNameView;
    private TextView hintView;
    private ImageView settingsView;
    private ImageView alexaImageView;
    private Button switchButton;
    private Button skipButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView is a field of BaseAlexaFragment, so once it is set it is returned as is on
        // later calls; the lookups, populateViews and applyStyles run only once per fragment
        // instance.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.fragmen_alexa_switch_account, null);
            deviceNameView = rootView.findViewById(R.id.tv_device_name);
            hintView = rootView.findViewById(R.id.tv_hint);
            settingsView = rootView.findViewById(R.id.img_setting);
            alexaImageView = rootView.findViewById(R.id.img_alexa);
            switchButton = rootView.findViewById(R.id.btn_switch);
            skipButton = rootView.findViewById(R.id.btn_skip);

            // populateViews and applyStyles must follow the findViewById calls above, because both
            // write to the views just found.
            populateViews();
            applyStyles();
        }
        return rootView;
    }

    public void populateViews() {
        // Without an AlexaActivity host or without a device, this returns early and leaves the
        // texts empty and the buttons with no listeners.
        if (getActivity() == null || !(getActivity() instanceof AlexaActivity) || ((AlexaActivity) getActivity()).getDevice() == null) {
            return;
        }
        // The device is captured here, so the settings click opens the device that was present
        // when the view was built, even if the host's device changes later.
        final DeviceItem alexaParam = ((AlexaActivity) getActivity()).getDevice();
        if (deviceNameView != null) {
            deviceNameView.setText(alexaParam.getSpeakerName());
        }
        if (hintView != null) {
            hintView.setText(SkinStrings.getString("alexa_You_are_logged_into_Amazon_Alexa__If_you_don_t_need_to_switch_accounts__please_skip_this_step_"));
        }
        if (switchButton != null) {
            switchButton.setText(SkinStrings.getString("alexa_Switch_account"));
            switchButton.setOnClickListener(this::onSwitchClicked);
        }
        if (skipButton != null) {
            skipButton.setText(SkinStrings.getString("alexa_Skip"));
            skipButton.setOnClickListener(this::onSkipClicked);
        }
        if (settingsView != null) {
            settingsView.setOnClickListener(v -> openSettings(alexaParam, v));
        }
    }

    private void onSwitchClicked(View v) {
        chooseLoginFlow();
    }

    private void onSkipClicked(View v) {
        markAlexaLoggedIn();
    }

    /**
     * The intent carries no extras, so the device is handed over through the static
     * setCurrentDevice call, which runs before the activity starts.
     */
    private void openSettings(final DeviceItem alexaParam, View v) {
        AlexaSettingsActivity.setCurrentDevice(alexaParam);
        Intent myIntent = new Intent(getActivity(), AlexaSettingsActivity.class);
        startActivity(myIntent);
    }

    /**
     * This is reached only through the skip button, which populateViews wires only after
     * confirming an AlexaActivity host. It sets bAlexaLogin on the device object itself, then
     * publishes a message carrying only the device UUID; the flow is closed even when the device
     * is null.
     */
    private void markAlexaLoggedIn() {
        DeviceItem alexaParam = ((AlexaActivity) getActivity()).getDevice();
        if (alexaParam != null) {
            alexaParam.bAlexaLogin = true;
            MessageDataItem data = new MessageDataItem();
            data.strDevUUID = alexaParam.devInfoExt.getDeviceUUID();
            RightFragObservable.getInstance().publish(data);
        }
        finishAlexaFlow();
    }

    /**
     * Picks the profile endpoint. V2 is used only when AppConfig.alexaProfileV2Enabled is set and
     * the device reports Alexa support with an all-digit alexa_ver of at least 20180604. Otherwise
     * V1 is used, also for a version such as "2.0".
     * With no devStatus, nothing happens and no message is shown.
     */
    private void chooseLoginFlow() {
        if (getActivity() == null || !(getActivity() instanceof AlexaActivity) || ((AlexaActivity) getActivity()).getDevice() == null) {
            return;
        }
        DeviceItem panelItem = ((AlexaActivity) getActivity()).getDevice();
        if (panelItem.devStatus == null) return;

        AppLogger.log("AMAZON-ALEXA", "设备联网状态:" + panelItem.devStatus.isInternetAccessed() + " netstat: " + panelItem.devStatus.netstat);

        // Example: alexa_ver "20180604" parses to 20180604, which meets the threshold, so V2 is
        // chosen when the AppConfig flag is on; "20180603" falls back to V1, as does a device that
        // does not report Alexa support.
        boolean isSupportAlexaV2 = false;
        if (panelItem.devStatus.isSupportAmazonAlexa() && StringUtils.isNumeric(panelItem.devStatus.alexa_ver)) {
            int alexaVer = Integer.parseInt(panelItem.devStatus.alexa_ver);
            AppLogger.log("AMAZON-ALEXA", "alexaVer:  " + alexaVer);
            isSupportAlexaV2 = alexaVer >= 20180604;
        }
        if (AppConfig.alexaProfileV2Enabled && isSupportAlexaV2) {
            fetchProfileV2(panelItem);
        } else {
            fetchProfile(panelItem);
        }
    }

    /**
     * Handles results the same way as fetchProfile, but uses the V2 request and does not log the
     * error.
     */
    private void fetchProfileV2(DeviceItem alexaParam) {
        if (alexaParam == null) {
            return;
        }

        AmazonActions.getAlexaProfileV2(alexaParam, new IotResponses.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null getActivity() means the fragment was detached before the reply arrived,
                // so no toast or fragment change is attempted.
                if (result == null || getActivity() == null) {
                    return;
                }

                // A result of any other type is dropped silently, with no toast.
                if (!(result instanceof AlexaProfileInfo)) {
                    return;
                }

                AlexaProfileInfo profile = (AlexaProfileInfo) result;
                if (null == profile) {
                    return;
                }
                // A profile missing any of name, client_id, client_secert or url cannot start
                // sign-in. It is treated like a timeout, and the user is asked to retry.
                if (TextUtils.isEmpty(profile.name) || TextUtils.isEmpty(profile.client_id)
                        || TextUtils.isEmpty(profile.client_secert) || TextUtils.isEmpty(profile.url)) {
                    Toast.makeText(getActivity(), SkinStrings.getString("alexa_Time_out__please_retry"), Toast.LENGTH_SHORT).show();
                    return;
                }
                showSignIn(profile);
            }

            @Override
            public void onError(Exception error) {
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), SkinStrings.getString("alexa_Time_out__please_retry"), Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * V1 profile request; apart from the endpoint, it differs from fetchProfileV2 only by logging
     * the error message in onError.
     */
    private void fetchProfile(final DeviceItem alexaParam) {
        if (alexaParam == null) {
            return;
        }
        AmazonActions.getAlexaProfile(alexaParam, new IotResponses.ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result == null || getActivity() == null) {
                    return;
                }

                if (!(result instanceof AlexaProfileInfo)) {
                    return;
                }

                AlexaProfileInfo profile = (AlexaProfileInfo) result;
                if (null == profile) {
                    return;
                }
                if (TextUtils.isEmpty(profile.name) || TextUtils.isEmpty(profile.client_id)
                        || TextUtils.isEmpty(profile.client_secert) || TextUtils.isEmpty(profile.url)) {
                    Toast.makeText(getActivity(), SkinStrings.getString("alexa_Time_out__please_retry"), Toast.LENGTH_SHORT).show();
                    return;
                }
                showSignIn(profile);
            }

            @Override
            public void onError(Exception error) {
                if (error != null) {
                    AppLogger.log("AMAZON-ALEXA", "get Alexa Profile faile: " + error.getMessage());
                }
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), SkinStrings.getString("alexa_Time_out__please_retry"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The profile is set before the fragment is added, and withBackStack is true.
     * BaseAlexaFragment places it in rl_alexa_container.
     */
    private void showSignIn(AlexaProfileInfo profile) {
        AlexaSignInFragment signInFragment = new AlexaSignInFragment();

        signInFragment.setProfileInfo(profile);

        addFragment(signInFragment, true);
    }

    /**
     * Called only from onCreateView, after the views are found; the font calls pass each view as
     * found.
     */
    private void applyStyles() {
        // fonts
        LPFontUtils.getInstance().applyTextStyle(deviceNameView, LPFontUtils.LP_Enum_Text_Type.Text_Title);
        LPFontUtils.getInstance().applyTextStyle(hintView, LPFontUtils.LP_Enum_Text_Type.Text_Body_Normal);
        LPFontUtils.getInstance().applyTextStyle(switchButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);
        LPFontUtils.getInstance().applyTextStyle(skipButton, LPFontUtils.LP_Enum_Text_Type.Text_Button);

        // color
        hintView.setTextColor(ThemeColors.colorOverlay);

        // Both buttons share the colorActive/colorSelected tint states. They differ in background
        // drawable and text color: the switch button uses colorSurface text, the skip button
        // colorActive.
        if (switchButton != null) {
            Drawable btnDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button1));
            ColorStateList tintColor = SkinStrings.colorStates(ThemeColors.colorActive, ThemeColors.colorSelected);
            btnDrawable = SkinStrings.tint(btnDrawable, tintColor);
            switchButton.setBackground(btnDrawable);

            switchButton.setTextColor(ThemeColors.colorSurface);
        }

        if (skipButton != null) {
            Drawable btnDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.alexa_button2));
            ColorStateList tintColor = SkinStrings.colorStates(ThemeColors.colorActive, ThemeColors.colorSelected);
            btnDrawable = SkinStrings.tint(btnDrawable, tintColor);
            skipButton.setBackground(btnDrawable);

            skipButton.setTextColor(ThemeColors.colorActive);
        }
    }
}
