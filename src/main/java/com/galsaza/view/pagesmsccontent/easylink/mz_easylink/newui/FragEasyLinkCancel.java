/*
 * Shows the options screen after a failed setup, with three ways forward. Next sets
 * LinkDeviceAddActivity.exitRequested and moves to direct device selection. An inline "Try Again"
 * link in the tip text returns to password input. Cancel setup runs the inherited cancelSetup.
 * onCreateView inflates the layout once, then binds the views, builds the clickable tip, wires
 * listeners, applies theme colors and sets up the header. The header's left and right buttons are
 * hidden, and the retry button is removed from the layout.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.ColorUtils;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import config.ThemeColors;

public class FragEasyLinkCancel extends FragEasyLinkBackBase {

    Resources resources = WAApplication.instance.getResources();

    private View rootView = null;
    private TextView tipText;
    TextView tipTextSecond;


    /**
     * Bound in initViews but not used again in this class.
     */
    private TextView failedText = null;

    private TextView connectButton = null;

    private TextView retryButton = null;

    // Cancel Setup
    private TextView cancelAllText;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_link_cancel, null);
        }
        initViews();
        setListeners();
        applyTheme();
        initHeader(rootView);
        return rootView;
    }

    public void initViews() {
        tipText = (TextView) rootView.findViewById(R.id.select_tip);
        failedText = (TextView) rootView.findViewById(R.id.txt_dev_add_failed);
        connectButton = (TextView) rootView.findViewById(R.id.vtxt_connect);
        retryButton = (TextView) rootView.findViewById(R.id.vtxt_retry);
        tipTextSecond = (TextView) rootView.findViewById(R.id.select_tip02);


        // The header buttons are labelled here and then hidden further down by
        // setLeftButtonVisible and setRightButtonVisible.
        setLeftButtonText(rootView, SkinStrings.getString("adddevice_Retry"));
        setRightButtonText(rootView, SkinStrings.getString("adddevice_Next"));
        setTitleText(rootView, SkinStrings.getString("adddevice_Setup_failed").toUpperCase());
        connectButton.setText(SkinStrings.getString("adddevice_Next"));
        tipTextSecond.setText(SkinStrings.getString("adddevice_Tap_Next_for_an_alternative_way_to_setup_"));

        cancelAllText = (TextView) rootView.findViewById(R.id.cancel_all);
        // Replaces the "Setup failed" title set above, so the header shows the upper-cased Options
        // string.
        setTitleText(rootView, SkinStrings.getString("adddevice_Options").toUpperCase());
        // GONE removes the retry button from layout entirely. Its click handler only matters if
        // the button becomes visible again.
        retryButton.setVisibility(View.GONE);
        // Must run after tipText is bound, because it rewrites that view's text and spans.
        setupHelpText();
        // The cancel view is guarded here because findViewById returns null when the layout has no
        // cancel_all view.
        if (cancelAllText != null) {
            cancelAllText.setText(SkinStrings.styleText(SkinStrings.getString("adddevice_Cancel_setup")));
        }
        setLeftButtonVisible(rootView, false);
        setRightButtonVisible(rootView, false);
        setTitleVisible(rootView, true);
    }

    public void setListeners() {
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static exitRequested flag is set before the step switch, so it is already in
                // place when the direct device-selection step runs.
                LinkDeviceAddActivity.exitRequested = true;
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECT_SELECT_DEVICE);
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_2P4G);
            }
        });
        if (cancelAllText != null) {
            cancelAllText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the base class's cancelSetup rather than finishing the activity
                    // directly.
                    cancelSetup();
                }
            });
        }
    }

    public void applyTheme() {
        applyColors();

    }

    private void applyColors() {
        applyHeaderTheme(rootView);

        tipText.setTextColor(ThemeColors.colorBorder);
        tipTextSecond.setTextColor(ThemeColors.colorBorder);

        // Uses the same wrap-then-tint steps as the other easylink screens, so the Next button
        // matches their styling.
        Drawable btnImage = resources.getDrawable(R.drawable.btn_background);
        Drawable tintedImage = SkinStrings.wrapDrawable(btnImage);
        ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (csl != null) {
            tintedImage = SkinStrings.tintDrawable(tintedImage, csl);
        }

        if (btnImage != null && connectButton != null) {
            connectButton.setBackground(tintedImage);
            connectButton.setTextColor(ThemeColors.colorSurface);
        }

        cancelAllText.setTextColor(ThemeColors.colorTint);

    }

    // Makes the "Try Again" part of the tip clickable, leading back to the password input
    private void setupHelpText() {
        if (tipText != null) {
            // The tint color is turned into a string so it can go into the HTML font tag below.
            String colorBlue = ColorUtils.toColorString(ThemeColors.colorTint);
            String formatHelpText = SkinStrings.getString("adddevice_If_your_password_was_incorrect__tap_here_to_");
            String strTryAgain = SkinStrings.getString("adddevice_Try_Again");
            // A space separates the sentence from the link word unless
            // AppFlavorUtils.skipsWordSpace() reports that the flavor omits word spaces.
            formatHelpText = formatHelpText + (AppFlavorUtils.skipsWordSpace() ? "" : " ");
            // Adding "." to the Spanned result converts it to a plain String, which drops the font
            // color. The ClickableSpan below paints the link color again.
            tipText.setText(Html.fromHtml(String.format("%s%s", formatHelpText, "<font color=" + colorBlue + ">" + strTryAgain + "</font>")) + ".");
            // The span runs from the first occurrence of the Try Again string to the end, so it
            // includes the trailing period. For example, text of length 50 with Try Again at 40
            // gives a span over 40..50. The string must be present, because indexOf returns -1
            // when it is not and setSpan rejects that range.
            int index = tipText.getText().toString().indexOf(SkinStrings.getString("adddevice_Try_Again"));
            SpannableString sp = new SpannableString(tipText.getText().toString());
            sp.setSpan(new ClickableSpan() {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link is drawn in the tint color without an underline.
                    ds.setColor(ThemeColors.colorTint);
                    ds.setUnderlineText(false);
                }

                @Override
                public void onClick(View widget) {
                    ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
                }
            }, index, sp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tipText.setText(sp);
            // A transparent highlight hides the colored flash that normally marks a tapped span.
            tipText.setHighlightColor(Color.TRANSPARENT);
            // LinkMovementMethod is what routes taps on the text to the ClickableSpan. Without it
            // the span would not respond.
            tipText.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

}
