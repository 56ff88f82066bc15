/*
 * Shows the help page of the device-add flow: two troubleshooting tips and a feedback line. The
 * first tip is formatted with the selected product's SSID. The feedback line keeps the layout's
 * own text and gets a themed, underlined link phrase appended. Tapping the feedback view opens
 * FeedbackActivity. Back pops the fragment back stack instead of using the base handling.
 * onCreateView inflates the layout once, runs the init, listener and theme steps, then configures
 * the header.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.SsidUtils;
import com.galsaza.view.pagesmsccontent.FeedbackActivity;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import config.AppConfig;
import config.ThemeColors;

public class FragEasyLinkHelp extends FragEasyLinkBackBase {

    private View rootView = null;
    private ImageView helpImage = null;
    private TextView helpText1 = null;
    private TextView helpText2 = null;
    private ImageView topImage = null;

    private TextView feedbackText;
    /**
     * Caches the feedback view's original layout text on the first pass. A reused rootView can
     * then be reset to that text before the link is appended, so the link never appears twice.
     */
    private CharSequence feedbackBaseText = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_help, null);
        }
        initViews();
        setListeners();
        applyTheme();

        // The header is configured after the theme has been applied, and this screen hides the
        // forward control.
        initHeader(rootView);
        setTitleVisible(rootView, true);
        setBackVisible(rootView, true);
        setForwardVisible(rootView, false);
        setTitleText(rootView, SkinStrings.getString("adddevice_Help"));
        return rootView;
    }

    public void initViews() {
        feedbackText = (TextView) rootView.findViewById(R.id.feedback);
        helpText1 = (TextView) rootView.findViewById(R.id.help_txt_01);
        helpText2 = (TextView) rootView.findViewById(R.id.help_txt_02);

        // INVISIBLE hides the feedback line while keeping its layout space. The text and listener
        // are still set up below.
        feedbackText.setVisibility(View.INVISIBLE);

        String strMake = SkinStrings.getString("adddevice_1_Make_sure_the_speaker_is_within_range_of_the_router__");
        String strUnti = SkinStrings.getString("adddevice____signal_strength_is_too_weak_");
        // The SSID stays empty unless both a selected device and a selected product exist. In that
        // case an empty string is substituted into the second tip.
        String slectedSsid = "";
        if (WAApplication.instance.selectedDevice != null) {
            if (LinkDeviceAddActivity.selectedProduct != null) {
                slectedSsid = SsidUtils.formatSsid(LinkDeviceAddActivity.selectedProduct.ssid);
            }
        }

        // The formatted SSID fills the skin string's placeholder. If the string has no format
        // specifier, String.format ignores the extra argument.
        strUnti = String.format(strUnti, slectedSsid);
        String ssidHelpText = strMake + " " + strUnti;
        helpText1.setText(ssidHelpText);

        String passwordHelpText = SkinStrings.getString("adddevice_2_If_the_speaker_notifies_you_that_your_password_was_incorrect__please_try_entering_your_p");
        helpText2.setText(passwordHelpText);
        SpannableString spr = new SpannableString(SkinStrings.getString("adddevice_Send_us_feedback"));
        // When AppConfig.submitRequestFeedback is set, the link reads "Submit a request" instead
        // of "Send us feedback".
        if (AppConfig.submitRequestFeedback) {
            spr = new SpannableString(SkinStrings.getString("adddevice_Submit_a_request"));
        }
        // The span only styles the phrase and its onClick is empty. No movement method is set, so
        // taps reach the view's OnClickListener instead.
        spr.setSpan(new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(ThemeColors.colorTint);
                ds.setUnderlineText(true);
            }

            @Override
            public void onClick(View widget) {
            }
        }, 0, spr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Only the first call copies the layout text, because later calls would see the
        // already-appended link.
        if (feedbackBaseText == null) {
            feedbackBaseText = new SpannableString(feedbackText.getText());
        }
        feedbackText.setText(feedbackBaseText);
        feedbackText.append(spr);
    }


    public void setListeners() {
        feedbackText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FeedbackActivity.class);
                getActivity().startActivity(intent);
            }
        });
    }

    public void applyTheme() {
        applyColors();
    }

    private void applyColors() {
        applyHeaderTheme(rootView);

        if (helpText1 != null) {
            helpText1.setTextColor(ThemeColors.colorBorder);
        }

        if (helpText2 != null) {
            helpText2.setTextColor(ThemeColors.colorBorder);
        }

        if (feedbackText != null) {
            feedbackText.setTextColor(ThemeColors.colorBorder);
        }
    }

    @Override
    public void onBackClicked() {
        // Popping the back stack returns to the screen that added this help page. When the
        // fragment is detached, back does nothing.
        if (getActivity() != null) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }
    @Override
    public void onForwardClicked(){
        super.onForwardClicked();
    }

}
