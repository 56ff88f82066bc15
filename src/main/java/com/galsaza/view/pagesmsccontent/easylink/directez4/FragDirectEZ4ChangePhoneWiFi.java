package com.galsaza.view.pagesmsccontent.easylink.directez4;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.WifiLabelUtils;
import com.galsaza.utils.WifiUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

/**
 * FragDirectEZ4ChangePhoneWiFi - DirectEZ v4
 *
 * Change phone WiFi guide screen.
 *
 * Key functionality:
 * - Shows "Change your Phone Wi-Fi" title
 * - Displays target SSID in step 1 text
 * - SSID hint image
 * - tvt_ssid_hint overlay showing SSID text on image
 * - "WiFi Settings" button opens system WIFI_SETTINGS
 * - onResume: detects if phone SSID changed to target -> leaves this screen
 *
 * Layout: frag_directez4_change_phone_wifi.xml
 *   - tv_label1: step 1 text with SSID
 *   - vimg_ssid_hint: hint image
 *   - tvt_ssid_hint: SSID text overlay
 *   - tv_label2: "Open your phone settings..."
 *   - tv_label3: "2. Tap on XXXX..." (format with SSID)
 *   - btn_dev_wifi_setting: "WiFi Settings" button
 *   - tv_label4: "Return to this App"
 */
public class FragDirectEZ4ChangePhoneWiFi extends FragDirectLinkBase {

    private View rootView;
    private Button settingButton = null;
    ImageView ssidHintImage;
    TextView label1;
    TextView label2;
    TextView label3;
    TextView label4;

    /**
     * Target SSID to switch to, taken from the selected product
     */
    String targetSsid = "";

    /**
     * rootView is inflated once and reused, but the setup below runs on every onCreateView, so
     * each call sets listeners again and adds another one-shot layout listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_directez4_change_phone_wifi, null);
        }

        // initViews must run first: it assigns the labels and the button that setListeners and
        // applyTheme read.
        initViews();
        setListeners();
        applyTheme();
        initPageView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Check if phone WiFi has switched to target SSID
        String currentSsid = WifiUtils.getCurrentSsid();
        LogHelper.debug("DirectConnect", "FragDirectEZ4ChangePhoneWiFi:onResume:phoneSSID=" + currentSsid + ",targetSSID=" + targetSsid);

        // Exact, case-sensitive match. If no product was selected, targetSsid stays at its initial
        // value. onResume also runs on return from the system Wi-Fi settings, which is when the
        // switch is detected.
        if (TextUtils.equals(targetSsid, currentSsid)) {
            // Phone is now on target SSID
            LinkDeviceAddActivity.isBleMode = true;
            FragmentSwitcher.popBackStack(getActivity());
        }
    }

    public void initViews() {
        label1 = rootView.findViewById(R.id.tv_label1);
        label2 = rootView.findViewById(R.id.tv_label2);
        label3 = rootView.findViewById(R.id.tv_label3);
        label4 = rootView.findViewById(R.id.tv_label4);
        ssidHintImage = rootView.findViewById(R.id.vimg_ssid_hint);
        settingButton = rootView.findViewById(R.id.btn_dev_wifi_setting);

        // Set title
        String titleKey = "newadddevice_Change_Wi_Fi";
        setTitleText(rootView, WifiLabelUtils.normalizeWifiLabel(titleKey));

        // Hide other buttons - this is a guide-only screen
        setManualVisible(rootView, false);
        setNextVisible(rootView, false);

        // Compute target SSID from selected product
        if (LinkDeviceAddActivity.selectedProduct != null) {
            // Left unchanged when selectedProduct is null.
            targetSsid = SsidUtils.formatSsid(LinkDeviceAddActivity.selectedProduct.ssid);
        }

        // Step 1 text with the target SSID in theme colorTint
        String text = String.format(
                SkinStrings.getString(SkinStrings.getString("adddevice_Change_the_Wi_Fi_of_your_mobile_device_to__________that_is_the_same_network_as_the_speaker_")),
                targetSsid);

        // indexOf finds the first occurrence. The span is added only for index > 0, so a match at
        // position 0 is not colored. That includes an empty targetSsid, which gives 0. If the skin
        // string has no %s, the SSID is absent, index is -1 and no span is added.
        int index = text.indexOf(targetSsid);
        SpannableString ss = new SpannableString(text);
        if (index > 0) {
            // onClick is empty: the span is used only to color the SSID and remove the default
            // underline.
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorTint);
                    ds.setUnderlineText(false);
                }
            };
            ss.setSpan(clickableSpan, index, index + targetSsid.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        label1.setText(ss);
        // Hides the background LinkMovementMethod draws when the span is tapped.
        label1.setHighlightColor(Color.TRANSPARENT);
        label1.setMovementMethod(LinkMovementMethod.getInstance());

        setupSsidHint();
        setupStepTexts();
    }

    /**
     * Configure SSID hint image and overlay text.
     * Image: deviceaddflow_setup_001_legend
     * Overlay: tvt_ssid_hint positioned at percentage coordinates of the image
     */
    private void setupSsidHint() {
        ssidHintImage.setImageResource(R.drawable.deviceaddflow_setup_001_legend);

        ViewTreeObserver viewTreeObserver = this.rootView.getViewTreeObserver();
        // Width, height and the drawable size are only meaningful after layout, so the overlay is
        // placed here rather than right after setImageResource.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int fullHeight = ssidHintImage.getHeight();
                int fullWidth = ssidHintImage.getWidth();
                Drawable drawable = ssidHintImage.getDrawable();
                int bitmapHeight = drawable.getIntrinsicHeight();
                int bitmapWidth = drawable.getIntrinsicWidth();

                // Center offset uses integer division, as the image is centered inside the view
                float realTopMargin = 0.2439f * bitmapHeight;
                if (fullHeight > bitmapHeight) {
                    realTopMargin = realTopMargin + (fullHeight - bitmapHeight) / 2;
                }

                // Example: drawable 300 wide in a 360 view gives 0.1065*300 = 31.95, plus 30, so
                // rightMargin = 61.
                float realRightMargin = bitmapWidth * 0.1065f;
                if (fullWidth > bitmapWidth) {
                    realRightMargin = realRightMargin + (fullWidth - bitmapWidth) / 2;
                }

                // Example: 0.4878*400 = 195.12, so the overlay is 195 high.
                float realHeight = bitmapHeight * 0.4878f;

                TextView tv = (TextView) rootView.findViewById(R.id.tvt_ssid_hint);
                // The cast requires tvt_ssid_hint to sit directly in a RelativeLayout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tv.getLayoutParams();

                int width = WAApplication.appResources.getDimensionPixelSize(R.dimen.width_100);
                params.width = width;
                params.height = (int) realHeight;
                params.topMargin = (int) realTopMargin;
                params.rightMargin = (int) realRightMargin;

                tv.setLayoutParams(params);
                tv.setText(targetSsid);

                // setLayoutParams triggers another layout pass; removing the listener keeps it
                // from running again on each pass.
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Set up step labels 2-4.
     * Label 1 is set in initViews.
     */
    private void setupStepTexts() {
        label2.setText("1. " + SkinStrings.getString("adddevice_1__Open_your_phone_settings_and_tap_on_Wi_Fi"));
        label4.setText("3. " + SkinStrings.getString("adddevice_3__Return_to_this_App"));

        // Step 2 with SSID in theme colorTint
        String rText = "2. " + SkinStrings.getString("adddevice_2__Tap_on_______XXX____in_the_list_of_networks")
                .replace("_" + "XXXX", "");
        String text = String.format(rText, targetSsid);
        int index = text.indexOf(targetSsid);
        SpannableString ss = new SpannableString(text);
        // The "2. " prefix puts a found SSID at index 3 or more. The check fails only when the
        // SSID is absent (-1) or empty (0).
        if (index > 0) {
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(ThemeColors.colorTint);
                    ds.setUnderlineText(false);
                }
            };
            ss.setSpan(clickableSpan, index, index + targetSsid.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        label3.setText(ss);
        label3.setHighlightColor(Color.TRANSPARENT);
        label3.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setListeners() {
        // Guarded because the layout may lack the button.
        if (settingButton != null) {
            settingButton.setOnClickListener(v -> openWifiSettings(v));
        }
    }

    /**
     * Open system WiFi settings.
     */
    private void openWifiSettings(View v) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        startActivity(intent);
    }

    public void applyTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        setPageBackground(rootView, new ColorDrawable(ThemeColors.colorDark));

        // Labels colors
        if (label1 != null) label1.setTextColor(ThemeColors.colorBorder);
        if (label2 != null) label2.setTextColor(ThemeColors.colorMuted);
        if (label3 != null) label3.setTextColor(ThemeColors.colorMuted);
        if (label4 != null) label4.setTextColor(ThemeColors.colorMuted);

        // Title bar theming
        applyTitleBarTheme(rootView);

        // WiFi Settings button
        if (settingButton != null) {
            settingButton.setTextColor(ThemeColors.colorSurface);
            Drawable bg = WAApplication.instance.getResources()
                    .getDrawable(R.drawable.btn_background);
            bg = SkinStrings.wrapDrawable(bg);
            bg = SkinStrings.tintDrawable(bg, SkinStrings.createColorStateList(
                    ThemeColors.colorActive,
                    ThemeColors.colorSelected));
            settingButton.setBackground(bg);
        }
    }
}
