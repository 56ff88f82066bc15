/*
 * Shows the failure step after the device could not join the chosen network. The title uses the
 * setup-timeout text, and the message names the SSID taken from
 * LinkDeviceAddActivity.selectedScanResult. Retry restarts LinkDeviceAddActivity with an
 * EASY_RETRY extra, Help moves to LINK_HELP, and Cancel finishes the activity. onCreateView also
 * asks WifiConnector.getConnectState about selectedDevice and passes every outcome to showError.
 * showError uses its argument only to skip empty input, so the displayed text always comes from
 * the scan result.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.WifiConnector;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import config.ThemeColors;

/**
 * 
 * Fragment EasyLinkNew 设备连接手机热点失败
 *
 */
public class FragEasyLinkNewDirectFailed extends FragEasyLinkBackBase {

    private Resources resources = null;
    private View rootView = null;

    private ImageView failedImage = null;
    private TextView messageText = null;
    private TextView retryText = null;
    private TextView helpText;
    private TextView cancelText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // resources is taken from the application before super.onCreate, so it is ready when
        // applyTheme loads the failure image.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_direct_failed, null);
        }
        LogHelper.logger.log("MUZO-UI", "FragEasyLinkNewDirectFailed 直连失败");

        // Views are looked up first because setListeners calls retryText without a null check, and
        // showFailure writes messageText.
        initViews();
        setListeners();
        showFailure();
        bindTitleBar(rootView);

        // The state query runs last, after every view exists, because its callbacks end in
        // showError, which writes messageText.
        checkDirectLink();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void checkDirectLink() {
        DeviceItem item = WAApplication.instance.selectedDevice;
        // The query needs a selected device with an IP; otherwise showError runs at once with a
        // fixed placeholder.
        if (item != null && item.IP != null) {
            WifiConnector.getConnectState(item, new ResultCallback() {

                @Override
                public void onSuccess(Object deviceItem) {
                    super.onSuccess(deviceItem);
                    // A null payload is routed into onFailure, so both callback paths finish in
                    // showError.
                    if (deviceItem == null) {
                        onFailure(new Exception("error"));
                        return;
                    }
                    // The payload is cast to HttpResponse, and its body is logged and passed on as
                    // the message.
                    HttpResponse response = (HttpResponse) deviceItem;
                    if (response == null) {
                        onFailure(new Exception("error"));
                        return;
                    }
                    LogHelper.logger.log("DIRECT-LINK", "FragEasyLinkNewDirectFailed onSuccess = " + response.body);
                    showError(response.body);
                }

                @Override
                public void onFailure(Exception e) {
                    super.onFailure(e);
                    // The prefix keeps the message non-empty even when the exception has no
                    // message, so it passes showError's emptiness check.
                    showError("error: " + e.getMessage());
                }
            });
        } else {
            // The placeholder is non-empty, so showError still refreshes the SSID message.
            showError("error");
        }
    }

    public void initViews() {
        setNextVisible(rootView, false);
        setBackVisible(rootView, false);

        failedImage = (ImageView) rootView.findViewById(R.id.img_failed);
        messageText = (TextView) rootView.findViewById(R.id.tvfailed);
        retryText = (TextView) rootView.findViewById(R.id.vtxt_retry);
        cancelText = (TextView)rootView.findViewById(R.id.cancel_all);
        helpText = (TextView)rootView.findViewById(R.id.help);

        setupTexts();
    }

    private void setupTexts() {
        setTitleText(rootView, SkinStrings.getString("adddevice_Wi_Fi_Setup_Timeout").toUpperCase());
        if (retryText != null)
            retryText.setText(SkinStrings.getString("adddevice_Try_Again"));
        if (helpText != null) {
            helpText.setText(SkinStrings.getString("adddevice_Help"));
            // The underline flag is OR'ed into the existing paint flags, so the other text flags
            // are kept.
            helpText.getPaint().setFlags(helpText.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        if (cancelText != null)
            cancelText.setText(SkinStrings.formatText(SkinStrings.getString("adddevice_Cancel_setup")));

        // Called while the view is being built, when getActivity is non-null. This fills the
        // message immediately if a scan result is set.
        showError("error");
    }

    public void setListeners() {
        retryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null)
                    return;
                // A new instance of the flow carries the EASY_RETRY extra, and finishing this
                // activity leaves only that new one running.
                Intent intent = new Intent(getActivity(), LinkDeviceAddActivity.class);
                intent.putExtra("EASY_RETRY", "zolo retry");
                startActivity(intent);
                getActivity().finish();
            }
        });
        if (helpText != null)
            helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity)getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_HELP);
            }
        });
        if (cancelText != null)
            cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void showError(String msg) {
        // The callback can arrive after the fragment has left its activity; in that case, or for
        // an empty message, nothing is written.
        if (getActivity() == null) {
            return;
        }
        if (StringUtils.isEmpty(msg)) {
            return;
        }
        // The message changes only when a scan result exists, its formatted SSID is non-null and
        // the text view exists.
        if (LinkDeviceAddActivity.selectedScanResult !=null){
            String s = SsidUtils.formatSsid(LinkDeviceAddActivity.selectedScanResult.SSID);
            if (s!=null && messageText !=null) {
                messageText.setText(String.format(SkinStrings.getString("adddevice_Failed_to_connect_to_Wi_Fi_network____please_try_again_"),s));
            }
        }
    }

    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msgs) {
            super.handleMessage(msgs);
        }
    };

    public void showFailure() {
        // With no scan result, ss stays "", so the message is formatted with an empty network
        // name. A null from formatSsid leaves the text unchanged.
        String ss = "";
        if (LinkDeviceAddActivity.selectedScanResult != null) {
            ss = com.galsaza.utils.SsidUtils.formatSsid(LinkDeviceAddActivity.selectedScanResult.SSID);
        }
        // The same template as showError is used here, so both paths show identical text for the
        // same SSID.
        if (ss != null && messageText != null) {
            messageText.setText(String.format(SkinStrings.getString("adddevice_Failed_to_connect_to_Wi_Fi_network____please_try_again_"),ss));
        }
        applyTheme();
    }

    private void applyTheme() {
        applyTitleBarSkin(rootView);
        if (messageText != null)
            messageText.setTextColor(ThemeColors.colorBorder);

        // The retry button gets the same tinted background treatment as the settings button on the
        // Wi-Fi step. It is applied only when the base drawable loaded.
        Drawable bg = WAApplication.instance.getResources().getDrawable(R.drawable.btn_background);
        Drawable tintedBg = SkinStrings.wrapDrawable(bg);
        ColorStateList colorList = SkinStrings.getColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (colorList != null)
            tintedBg = SkinStrings.applyTint(tintedBg, colorList);
        if (bg != null && retryText != null) {
            retryText.setBackground(tintedBg);
            retryText.setTextColor(ThemeColors.colorSurface);
        }
        if (cancelText != null)
            cancelText.setTextColor(ThemeColors.colorTint);
        if (helpText != null)
            helpText.setTextColor(ThemeColors.colorTint);

        // The failure image is tinted with colorTint and set only when tinting returned a
        // drawable.
        Drawable img = resources.getDrawable(R.drawable.deviceaddflow_addfail_001_an_2);
        img = SkinStrings.tintDrawable(WAApplication.instance, img, ThemeColors.colorTint);
        if (img != null && failedImage != null)
            failedImage.setImageDrawable(img);
    }
}
