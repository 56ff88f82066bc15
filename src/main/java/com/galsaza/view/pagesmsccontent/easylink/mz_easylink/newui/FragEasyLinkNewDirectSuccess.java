/*
 * Shows the "connected" confirmation after a device joins the network, then routes one second
 * later based on what the selected device supports. Alexa-capable devices go to the rename screen
 * if they still have a default name. Otherwise they go to the Amazon account check, which leads to
 * the Alexa splash or ready page. Devices with a TVS version are activated through
 * DeviceConfigManager, devices with a DuerOS version get a login check, and all others are renamed
 * or the activity closes. One main-looper handler runs the delayed step and the callback work, and
 * the rename screen reports back through onActivityResult with request code 1.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.amazon.account.AmazonAccountCallback;
import com.galsaza.amazon.account.AmazonAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaReadyInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.view.FragDuerosReadyInfo;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;
import com.galsaza.xmlyactivation.DeviceConfigManager;

import config.AppConfig;
import config.ThemeColors;

public class FragEasyLinkNewDirectSuccess extends FragEasyLinkBackBase {
    private Resources resources = null;
    private View rootView = null;
    private ImageView successImage = null;
    private TextView successText = null;
    private RelativeLayout contentLayout;
    /**
     * Set from the rename screen's "DUEROS" extra and passed on as the logged-in flag for the
     * DuerOS ready page.
     */
    private boolean isDueros;


    /**
     * Runs the delayed navigation, the 20-second dialog timeout and the account-callback work on
     * the main thread; handleMessage adds nothing beyond the default.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources come from the application instance and are read before the base onCreate runs.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated only once and reused if the fragment's view is recreated, so the
        // init steps below run again on the same views.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_direct_success, null);
        }
        LogHelper.AppLogger.log("MUZO-UI", "FragEasyLinkNewDirectSuccess 直连成功");
        initViews();
        initEvents();
        scheduleNavigation();
        initPageView(rootView);
        return rootView;
    }

    public void initViews() {
        // Close and back are hidden here, so the screen is left only through the delayed
        // navigation or the screens it opens.
        setCloseVisible(rootView, false);
        setBackVisible(rootView, false);

        successImage = (ImageView) rootView.findViewById(R.id.img_success);
        successText = (TextView) rootView.findViewById(R.id.tv_Success);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.content);

        setSuccessText();
    }

    private void setSuccessText() {
        setTitleText(rootView, SkinStrings.get("adddevice_Connected").toUpperCase());

        successText.setText(SkinStrings.get("adddevice_The_speaker_has_connected_successfully_"));
    }

    public void initEvents() {

    }

    /**
     * Branch order matters: Alexa support is checked first, then TVS, then DuerOS, so a device
     * with both Alexa support and a tvs_ver always takes the Alexa path.
     */
    public void scheduleNavigation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fragment may have been detached during the 1000 ms delay, so nothing runs
                // without a live, attached activity.
                if (getActivity() == null || !isAdded()) return;
                // selectedDevice, its devStatus and both name fields are dereferenced directly, so
                // all must be non-null here.
                DeviceItem deviceItem = WAApplication.instance.selectedDevice;
                if (deviceItem.devStatus.isSupportAmazonAlexa()) {
                    // A device still carrying its default name is sent to renaming first
                    if (deviceItem.ssidName.equals(deviceItem.Name) || deviceItem.Name.trim().length() == 0) {
                        // The content is hidden while the rename screen is open, and request code
                        // 1 is the one onActivityResult accepts.
                        contentLayout.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(getActivity(), AliasSettingActivity.class);
                        intent.putExtra("fromWPS", "fromWPS");
                        startActivityForResult(intent, 1);
                    } else {
                        // A device that is already named skips renaming and goes straight to the
                        // Amazon account check.
                        checkAlexaProfile(deviceItem);
                    }
                } else if (AppConfig.tvsEnabled && !StringUtils.isEmpty(deviceItem.devStatus.tvs_ver)) {
                    // TVS activation is handed to DeviceConfigManager, and this fragment neither
                    // finishes nor replaces itself afterwards.
                    DeviceConfigManager.getInstance().activate(getActivity(), deviceItem);
                } else if (AppConfig.duerosEnabled && !TextUtils.isEmpty(deviceItem.devStatus.dueros_ver)) {
                    checkAlexaLogin(deviceItem);

                } else {
                    // A default name is a Name equal to ssidName or made only of spaces; for
                    // example, ssidName "X" with Name "X" or "  " opens renaming. Here renaming
                    // uses startActivity, not for a result, and the activity finishes right away.
                    if ((deviceItem.ssidName.equals(deviceItem.Name)) || deviceItem.Name.trim().length() == 0) {
                        Intent intent = new Intent(getActivity(), AliasSettingActivity.class);
                        startActivity(intent);
                        getActivity().finish();
                    } else {
                        // Observers are notified before the activity closes so the device list
                        // elsewhere can refresh.
                        RightFragObservable.getInstance().notifyChanged();
                        getActivity().finish();
                    }
                    // Reached only on the plain-device branch; it drops any copy of this runnable
                    // still queued on the handler.
                    handler.removeCallbacks(this);


                }
            }
        }, 1000);
        // The skin is applied right away, so it is in place during the one-second wait.
        applySkinStyle();
    }

    private void applySkinStyle() {
        applyTitleBarSkin(rootView);
        if (successText != null) {
            successText.setTextColor(ThemeColors.colorBorder);

        }
        Drawable img = SkinStrings.getDrawable(WAApplication.instance, 0, "deviceaddflow_alternateaddsucess_001_2");
        Drawable drawable = SkinStrings.tintDrawable(WAApplication.instance, img, ThemeColors.colorTint);
        // The tinted image is set only when both the drawable and the view exist.
        if (drawable != null && successImage != null) {
            successImage.setImageDrawable(drawable);
        }

    }

    /**
     * Shows a loading dialog and queries login state with the "ALEXA" label through
     * DuerosAccountApi. On success, the loggedIn flag is true only when msg equals "login"; any
     * other text, including "not login", gives false, and the DuerOS ready page opens either way.
     * On failure, a toast is shown and the screen stays as it is.
     */
    private void checkAlexaLogin(final DeviceItem deviceItem) {
        String tips = SkinStrings.get("adddevice_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, tips);
        if (handler == null) return;
        // Hide the loading dialog if no answer arrives in time
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This fallback hides the dialog after 20 seconds even if neither callback has
                // arrived.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20_000);

        DuerosAccountApi.getLoginInfo(deviceItem, "ALEXA", new DuerosAccountApi.DuerosLoginCallback() {
            @Override
            public void onSuccess(final DuerosLoginInfo info) {
                // The dialog is hidden in the callback itself, before the UI work is posted to the
                // handler.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (handler == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean loggedIn = false;
                        // info.msg is compared directly, so it must be non-null.
                        if (info.msg.equals("login")) {
                            loggedIn = true;
                        } else if (info.msg.equals("not login")) {

                        }
                        showDuerosReady(deviceItem, loggedIn);
                    }
                });
            }

            @Override
            public void onFailure(final int errCode, Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                String tips = SkinStrings.get("adddevice_Fail");

                // After the failure toast, no navigation happens and the success screen remains.
                WAApplication.instance.showToast(getActivity(), true, tips);

            }
        });
    }

    /**
     * Resolves the Amazon link state with four outcomes. A loaded profile opens the splash, not
     * linked opens the ready page with false, and linked opens it with true. An error shows a
     * toast and then opens the ready page with false. Every outcome first hides the loading
     * dialog.
     */
    private void checkAlexaProfile(final DeviceItem deviceItem) {
        AmazonAccountManager.linkAccount(deviceItem, new AmazonAccountCallback() {
            @Override
            public void onProfileLoaded(final AlexaProfileInfo profileInfo) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // A null profile stops here without navigation, leaving the success screen shown.
                if (profileInfo == null) return;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || !isAdded()) return;
                        showAlexaSplash(deviceItem, profileInfo);
                    }
                });
            }

            @Override
            public void onNotLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlexaReady(deviceItem, false);
                    }
                });

            }

            @Override
            public void onLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlexaReady(deviceItem, true);
                    }
                });

            }

            @Override
            public void onError(Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                String tips = SkinStrings.get("adddevice_Fail");

                WAApplication.instance.showToast(getActivity(), true, tips);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showAlexaReady(deviceItem, false);
                    }
                });
            }

        });
    }

    /**
     * Builds the splash for the vlink_add_frame container, marked as coming from setup. There is
     * no attachment check here, and the host activity must be a LinkDeviceAddActivity or the cast
     * fails.
     */
    private void showAlexaSplash(DeviceItem deviceItem, AlexaProfileInfo profileInfo) {
        FragAlexaSplash splash = new FragAlexaSplash();
        DataInfo dataInfo = new DataInfo();
        dataInfo.deviceItem = deviceItem;
        dataInfo.frameId = R.id.vlink_add_frame;
        splash.setDataInfo(dataInfo);
        splash.setProfileInfo(profileInfo);
        splash.setFromSetup(true);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(splash, false);
    }

    private void showAlexaReady(DeviceItem deviceItem, boolean loggedIn) {
        // The only target page that checks both the activity and isAdded, so posted callbacks can
        // call it safely after detachment.
        if (getActivity() == null || !isAdded()) return;
        FragAmazonAlexaReadyInfo info = new FragAmazonAlexaReadyInfo();
        DataInfo dataInfo = new DataInfo();
        dataInfo.deviceItem = deviceItem;
        dataInfo.frameId = R.id.vlink_add_frame;
        info.setDataInfo(dataInfo);
        info.setLoggedIn(loggedIn);
        info.setFromEasyLink(true);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(info, false);
    }

    private void showDuerosReady(DeviceItem deviceItem, boolean loggedIn) {
        // Only the activity is checked here; the host must still be a LinkDeviceAddActivity for
        // the replace to work.
        if (getActivity() == null) return;
        FragDuerosReadyInfo info = new FragDuerosReadyInfo();
        DuerosDataInfo duerosDataInfo = new DuerosDataInfo(1);
        duerosDataInfo.deviceItem = deviceItem;
        duerosDataInfo.frameId = R.id.vlink_add_frame;
        info.setDataInfo(duerosDataInfo);
        info.setLoggedIn(loggedIn);
        ((LinkDeviceAddActivity) getActivity()).replaceFragment(info, false);
    }

    /**
     * Any result other than request 1 with result code 2 closes the activity. On a match, the
     * device comes from the host activity, not selectedDevice. The extras are tried in order
     * Alexa, tvs, DUEROS, and the first one present wins, so data must be non-null.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the rename screen started from scheduleNavigation
        if (requestCode == 1 && resultCode == 2) {
            DeviceItem deviceItem = ((LinkDeviceAddActivity) getActivity()).getCurrentDevice();
            if (deviceItem == null) {
                return;
            }
            if (data.hasExtra("Alexa")) {
                boolean loggedIn = data.getBooleanExtra("Alexa", false);
                // Example: with the flow enabled, Alexa=false and an AlexaSplash profile present
                // opens the splash; without AlexaSplash it opens the ready page with false.
                if (AppConfig.alexaFlowEnabled) {
                    if (loggedIn) {
                        showAlexaReady(deviceItem, true);
                    } else if (data.hasExtra("AlexaSplash")) {
                        AlexaProfileInfo profileInfo = (AlexaProfileInfo) data.getSerializableExtra("AlexaSplash");
                        showAlexaSplash(deviceItem, profileInfo);
                    } else {
                        showAlexaReady(deviceItem, false);
                    }
                } else {
                    // With the Alexa flow off, the flag passes straight through and any
                    // AlexaSplash extra is ignored.
                    showAlexaReady(deviceItem, loggedIn);
                }
            } else if (data.hasExtra("tvs")) {
                DeviceConfigManager.getInstance().activate(getActivity(), deviceItem);
            } else if (data.hasExtra("DUEROS")) {
                isDueros = data.getBooleanExtra("DUEROS", false);
                showDuerosReady(deviceItem, isDueros);
            } else {
                // None of the known extras was present, so setup ends by closing the activity.
                getActivity().finish();
            }

        } else {
            getActivity().finish();
        }
    }
}
