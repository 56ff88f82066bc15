/*
 * Shows the Alexa introduction page for one device and sends the user on to Amazon sign-in,
 * account switching or a skip exit. The host must call setDataInfo, setLoggedIn and
 * setFromEasyLink before the view is built, because initViews reads those fields to pick the texts
 * and whether the settings icon is shown. The primary button picks a profile request by the
 * device's alexa_ver and config. On a complete profile it pushes FragAmazonAlexaLogin into the
 * container named by dataInfo.frameId. The secondary button leaves the page in a way that depends
 * on the host activity and the easy-link flag.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectSwitchNetwork_Android_O;

import config.AppConfig;
import config.ThemeColors;

public class FragAmazonAlexaReadyInfo extends FragAmazonBase {

    private ImageView logoImage;
    private TextView titleText;
    private TextView descText;
    private Button primaryButton;
    private Button secondaryButton;
    private ImageView settingsImage;
    private TextView deviceNameText;

    private View rootView;
    private Resources resources;

    /** Whether the page is shown while a new speaker is set up. */
    private boolean fromSetup = false;

    public void setFromSetup(boolean fromSetup) {
        this.fromSetup = fromSetup;
    }

    /**
     * Supplies the device item, read for its name, status and versions, and the frameId container
     * used for the login page; most click paths assume it is non-null.
     */
    DataInfo dataInfo;
    /**
     * Read only in initViews, so changing it after the view exists has no effect until the view is
     * built again.
     */
    private boolean isLoggedIn;
    private boolean fromEasyLink;

    public void setDataInfo(DataInfo info) {
        dataInfo = info;
    }

    public void setLoggedIn(boolean isLoggedIn) {
        this.isLoggedIn = isLoggedIn;
    }

    public void setFromEasyLink(boolean b) { fromEasyLink = b; }

    public boolean getFromEasyLink() { return fromEasyLink; }

    public FragAmazonAlexaReadyInfo() {
        isLoggedIn = false;
        rootView = null;
        resources = null;
        primaryButton = null;
        secondaryButton = null;
        deviceNameText = null;
        dataInfo = null;
        fromEasyLink = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept for the fragment's lifetime and reused when the view is
        // re-created, but initViews still runs each time to re-apply texts and state.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_amazon_alexa_readyinfo, null);
        }
        // initViews assigns the button fields that setListeners and setupSkin dereference, so it
        // must run before them.
        initViews();
        setListeners();
        setupSkin();
        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        titleText = (TextView) rootView.findViewById(R.id.vtxt1);
        descText = (TextView) rootView.findViewById(R.id.vtxt2);

        logoImage = (ImageView) rootView.findViewById(R.id.vimg1);

        primaryButton = (Button) rootView.findViewById(R.id.vbtn_prev);
        secondaryButton = (Button) rootView.findViewById(R.id.vbtn_next);

        deviceNameText = (TextView) rootView.findViewById(R.id.device_name);
        settingsImage = (ImageView) rootView.findViewById(R.id.alexa_setting);

        // The device name falls back to ssidName when Name is empty, so an unnamed device still
        // shows its network name.
        if (dataInfo != null && dataInfo.deviceItem != null) {
            String deviceName = dataInfo.deviceItem.Name;
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = dataInfo.deviceItem.ssidName;
            }

            if (deviceNameText != null) {
                SkinViews.setText(deviceNameText, deviceName, 0);
            }
        }

        // The settings icon starts hidden and is shown again only in the logged-in branch below.
        if (settingsImage != null) {
            settingsImage.setVisibility(View.GONE);
        }

        LinearLayout altLayout = (LinearLayout) rootView.findViewById(R.id.ll_devname);
        if (altLayout != null) {
            // The cast assumes the row's parent is a RelativeLayout; any other parent would throw
            // here.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) altLayout.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            altLayout.setLayoutParams(params);
        }

        // Logged in means the buttons read "switch account" and "skip" instead of "sign in" and
        // "cancel"; the same two buttons keep their roles either way.
        if (isLoggedIn) {
            SkinViews.setText(titleText, SkinStrings.getString("alexa_You_are_logged_into_Amazon_Alexa__If_you_don_t_need_to_switch_accounts__please_skip_this_step_"), 0);
            SkinViews.setText(descText, "", -1);

            SkinViews.setText(primaryButton, SkinStrings.getString("alexa_Switch_account"), 0);
            SkinViews.setText(secondaryButton, SkinStrings.getString("alexa_Skip"), 0);

            if (settingsImage != null) {
                settingsImage.setVisibility(View.VISIBLE);
            }
        }
        else {
            SkinViews.setText(titleText, SkinStrings.getString("alexa_Your_device_includes_access_to_Alexa__Connect_your_Amazon_account_to_access_personalized_featu"), 0);

            String desc = SkinStrings.getString("alexa_Alexa_allows_you_to_use_your_voice_to_play_music_and_get_news__sports_scores__weather_and_more") + "\n" +
                    SkinStrings.getString("alexa__All_you_have_to_do_is_ask_Alexa_");

            SkinViews.setText(descText, desc, -1);

            SkinViews.setText(primaryButton, SkinStrings.getString("alexa_Sign_in_with_Amazon"), 0);
            SkinViews.setText(secondaryButton, SkinStrings.getString("alexa_Cancel"), 0);
        }

        // Called last so the base class background and icon tints apply to views whose visibility
        // was just set.
        initPageView(rootView);
    }

    @Override
    public void setListeners() {
        primaryButton.setOnClickListener(clickListener);
        secondaryButton.setOnClickListener(clickListener);

        if (settingsImage != null) {
            settingsImage.setOnClickListener(clickListener);
        }
    }

    /**
     * One listener serves all three clickable views; onButtonClick tells them apart by object
     * identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onButtonClick(v);
        }
    };

    private void onButtonClick(View v)
    {
        // Clicks or callbacks can arrive after the fragment is detached, when getActivity()
        // returns null.
        if (getActivity() == null) {
            return;
        }

        if (v == primaryButton) {
            checkAlexaVersionAndLogin();
        }
        else if (v == secondaryButton) {
            // In the easy-link flow nothing happens unless the host is LinkDeviceAddActivity.
            if (getFromEasyLink()) {
                if (getActivity() instanceof LinkDeviceAddActivity) {
                    if (WAApplication.instance.networkAvailable) {
                        if (dataInfo != null && dataInfo.deviceItem != null && AppConfig.iotAccountEnabled) {
                            // The IoT login screen opens only when the device reports mqtt_support
                            // "1" and no access token is stored; the host activity is finished
                            // either way.
                            if (TextUtils.equals(dataInfo.deviceItem.devStatus.mqtt_support, "1")
                                && StringUtils.isEmpty(IOTLocalPreference.Companion.getAccessToken())) {
                                Intent intent = new Intent(getActivity(), AccountLoginActivity.class);
                                intent.putExtra("IOT_CURRENT_DEVICE", dataInfo.deviceItem);
                                intent.putExtra("FRAGMENT_TAG", "BEFORE LOGIN");
                                intent.putExtra("iot from easylink", getFromEasyLink());
                                startActivity(intent);
                            }
                        }

                        getActivity().finish();
                    }
                    else {
                        // Without network the user is sent to the network-switch page instead of
                        // leaving the flow.
                        FragDirectSwitchNetwork_Android_O ff = new FragDirectSwitchNetwork_Android_O();
                        ((LinkDeviceAddActivity)getActivity()).replaceFragment(ff, false);
                    }
                }
            }
            else {
                // Inside the pager activity, skipping shows the browse page, and may first record
                // the skip, rather than finishing the activity.
                if (getActivity() instanceof MusicContentPagersActivity) {
                    if (AppConfig.markAlexaSkipped) {
                        ((MusicContentPagersActivity) getActivity()).setAlexaSkipped(true);
                    }

                    ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                }
                else {
                    getActivity().finish();
                }
            }
        }

        // A separate if, not part of the chain above, so it is checked on every click; only the
        // settings icon matches it.
        if (v == settingsImage) {
            AlexaSettingsActivity.setCurrentDevice(dataInfo.deviceItem);
            Intent intent = new Intent(getActivity(), AlexaSettingsActivity.class);
            startActivity(intent);
        }
    }

    /**
     * For example, alexa_ver "20180604" parses to 20180604, which passes the check, so the V2
     * request is used when alexaProfileV2Enabled is set. "20180530", a non-numeric value or a
     * missing status all fall through to fetchAlexaProfile.
     */
    private void checkAlexaVersionAndLogin() {
        if (dataInfo.deviceItem != null && dataInfo.deviceItem.devStatus != null) {
            LogHelper.Printer.log("AMAZON-ALEXA", "设备联网状态:" + dataInfo.deviceItem.devStatus.isInternetAccessed() + " " +
                    "netstat: " + dataInfo.deviceItem.devStatus.netstat);
        }

        // Devices with alexa_ver 20180604 or newer can use the second profile request
        boolean supportAlexa20180605 = false;
        if (dataInfo.deviceItem != null
                && dataInfo.deviceItem.devStatus != null
                && StringUtils.isNumeric(dataInfo.deviceItem.devStatus.alexa_ver)) {

            int alexaVer = Integer.parseInt(dataInfo.deviceItem.devStatus.alexa_ver);
            LogHelper.Printer.log("AMAZON-ALEXA", "alexaVer: " + " " + alexaVer);

            if (alexaVer >= 20180604) {
                supportAlexa20180605 = true;
            }
        }

        if (AppConfig.alexaProfileV2Enabled && supportAlexa20180605) {
            fetchAlexaProfileV2();
        }
        else {
            fetchAlexaProfile();
        }
    }

    private void fetchAlexaProfileV2() {
        ResultCallback requestCallback = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                // A null or non-profile result ends silently, with no toast.
                if (result == null) {
                    return;
                }

                if (!(result instanceof AlexaProfileInfo)) {
                    return;
                }

                AlexaProfileInfo profileInfo = (AlexaProfileInfo)result;
                if (profileInfo == null) {
                    return;
                }

                // All four profile fields must be non-empty; any empty one is reported to the user
                // as a timeout.
                if (TextUtils.isEmpty(profileInfo.name)
                        || TextUtils.isEmpty(profileInfo.client_id)
                        || TextUtils.isEmpty(profileInfo.client_secert)
                        || TextUtils.isEmpty(profileInfo.url)) {
                    if (getActivity() != null) {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Time_out__please_retry"));
                    }

                    return;
                }

                FragAmazonAlexaLogin f = new FragAmazonAlexaLogin();
                f.setProfile(profileInfo);
                f.setDeviceInfo(dataInfo);
                f.setFromLinkDevice(getFromEasyLink());

                // true is passed through to addFragment together with the container id from
                // dataInfo.
                FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, f, true);
            }

            @Override
            public void onFailure(Exception e) {
                if (getActivity() == null) {
                    return;
                }

                // A null resources field means initViews has not run, and in that case no toast is
                // shown.
                if (resources == null) {
                    return;
                }

                if (getActivity() != null) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Time_out__please_retry"));
                }
            }
        };

        // The outcome is handled only through requestCallback; this method returns nothing.
        AmazonActions.getAlexaProfileV2(dataInfo.deviceItem, requestCallback);
    }

    /**
     * Same success handling as fetchAlexaProfileV2, but a failure logs the exception message and
     * does not check resources.
     */
    private void fetchAlexaProfile() {
        ResultCallback requestCallback = new ResultCallback() {
            @Override
            public void onSuccess(Object result) {
                if (result == null) {
                    return;
                }

                if (!(result instanceof AlexaProfileInfo)) {
                    return;
                }

                AlexaProfileInfo profileInfo = (AlexaProfileInfo)result;
                if (profileInfo == null) {
                    return;
                }

                if (TextUtils.isEmpty(profileInfo.name)
                        || TextUtils.isEmpty(profileInfo.client_id)
                        || TextUtils.isEmpty(profileInfo.client_secert)
                        || TextUtils.isEmpty(profileInfo.url)) {
                    if (getActivity() != null) {
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Time_out__please_retry"));
                    }

                    return;
                }

                FragAmazonAlexaLogin f = new FragAmazonAlexaLogin();
                f.setProfile(profileInfo);
                f.setDeviceInfo(dataInfo);
                f.setFromLinkDevice(getFromEasyLink());

                FragmentSwitcher.addFragment(getActivity(), dataInfo.frameId, f, true);
            }

            @Override
            public void onFailure(Exception e) {
                if (e != null) {
                    LogHelper.Printer.log("AMAZON-ALEXA", "get Alexa Profile faile: " + e.getMessage());
                }

                if (getActivity() == null) {
                    return;
                }

                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Time_out__please_retry"));
            }
        };

        AmazonActions.getAlexaProfile(dataInfo.deviceItem, requestCallback);
    }

    public void setupSkin() {
        applySkin();
    }

    private void applySkinColors() {
        titleText.setTextColor(ThemeColors.colorOverlay);

        // Both buttons use the same color state list built from colorActive and colorSelected. The
        // primary button has a filled background and surface-colored text; the secondary button
        // uses colorActive text.
        Drawable b = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.alexa_button1)), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));

        primaryButton.setBackground(b);
        primaryButton.setTextColor(ThemeColors.colorSurface);

        b = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources()
                .getDrawable(R.drawable.alexa_button2)), SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));

        // Only the secondary button is null-checked; the primary button is assumed to be in the
        // layout.
        if (b != null && secondaryButton != null) {
            secondaryButton.setBackground(b);
            secondaryButton.setTextColor(ThemeColors.colorActive);
        }
    }

    private void applySkin() {
        applySkinColors();
    }
}
