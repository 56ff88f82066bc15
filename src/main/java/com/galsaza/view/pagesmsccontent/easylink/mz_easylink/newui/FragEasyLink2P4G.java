/*
 * Asks the user to confirm the phone is on 2.4G Wi-Fi rather than 5G, using two tips, a
 * skin-supplied guide image and a Next button. onCreateView inflates the layout once, then
 * localizes the views through SkinStrings, wires Next to the password-input step and tints the
 * button from ThemeColors. Back navigation depends on AppConfig.speakerCompatibleEnabled and on
 * state held by LinkDeviceAddActivity. It can lead to compatible-speaker selection, the compatible
 * step, device search, or closing the activity.
 */
package com.galsaza.view.pagesmsccontent.easylink.mz_easylink.newui;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.FragEasyLinkBackBase;

import config.AppConfig;
import config.ThemeColors;

public class FragEasyLink2P4G extends FragEasyLinkBackBase {

    /**
     * Resources are read from the application instance when the field is initialized, so they are
     * usable before the fragment is attached. Only applyColors uses them.
     */
    Resources resources = WAApplication.instance.getResources();
    private View contentView = null;

    private Button nextButton = null;
    TextView tipText1, tipText2;
    ImageView guideImage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_link_2p4g, null);
        }
        initViews();
        setListeners();
        applyTheme();
        return contentView;
    }

    public void initViews() {
        nextButton = (Button) contentView.findViewById(R.id.vnext);
        tipText1 = (TextView) contentView.findViewById(R.id.vtxt1);
        tipText2 = (TextView) contentView.findViewById(R.id.vtxt2);
        guideImage = (ImageView) contentView.findViewById(R.id.vimg);

        nextButton.setText(SkinStrings.getString("adddevice_Next"));
        tipText1.setText(SkinStrings.getString("adddevice_Make_sure_your_phone_is_connected_to_2_4G_Wi_Fi__not_5G_"));
        tipText2.setText(SkinStrings.getString("adddevice_Not_sure_what_you_re_currently_using__Refer_to_your_router_s_user_guide_for_more_info_"));

        // The guide image comes from the current skin. When that lookup returns null, the layout's
        // own background stays in place.
        Drawable d = SkinStrings.getDrawable(WAApplication.instance, 0, "deviceaddflow_001");
        if (d != null) {
            guideImage.setBackgroundDrawable(d);
        }

        // The title is upper-cased with String.toUpperCase(), which uses the device's default
        // locale.
        String title = SkinStrings.getString("adddevice_Add_Device").toUpperCase();
        setTitleText(contentView, title);
        setForwardVisible(contentView, false);
        setBackVisible(contentView, true);
        setTitleVisible(contentView, true);
        initHeader(contentView);
    }

    public void setListeners() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_INPUT_PWD);
            }
        });

    }

    public void applyTheme() {
        applyColors();
    }

    public void applyColors() {
        applyHeaderTheme(contentView);

        // The shared button background is wrapped, then tinted with a state list built from
        // colorActive and colorSelected. If no state list is produced, the wrapped drawable is
        // used untinted.
        Drawable btnImage = resources.getDrawable(R.drawable.btn_background);
        Drawable tintedImage = SkinStrings.wrapDrawable(btnImage);
        ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected);
        if (csl != null) {
            tintedImage = SkinStrings.tintDrawable(tintedImage, csl);
        }

        // The tinted drawable is applied only when the source drawable loaded and the button was
        // bound. The text color is set in the same branch.
        if (btnImage != null && nextButton != null) {
            nextButton.setBackground(tintedImage);
            nextButton.setTextColor(ThemeColors.colorSurface);
        }

        if (tipText1 != null) {
            tipText1.setTextColor(ThemeColors.colorBorder);
        }
    }

    @Override
    public void onBackClicked() {
        // Base back handling runs first, then the step routing below.
        super.onBackClicked();
        // With compatible-speaker support on, back goes to a new selection fragment when the
        // activity reports that one is needed, otherwise to the compatible step. With it off, back
        // goes to device search when the static fromLinkLoader flag is set, otherwise the activity
        // closes.
        if (AppConfig.speakerCompatibleEnabled) {
            if (((LinkDeviceAddActivity) getActivity()).shouldSelectCompatible()) {
                // A new selection fragment is built on every back press, not reused.
                FragEasyLinkSelectCompatible fragSelectCompatible = new FragEasyLinkSelectCompatible();
                ((LinkDeviceAddActivity) getActivity()).replaceFragment(fragSelectCompatible, true);
            } else {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_SPEAKER_COMPATIBLE);
            }
        } else {
            if (LinkDeviceAddActivity.fromLinkLoader == true) {
                ((LinkDeviceAddActivity) getActivity()).showStep(LinkDeviceAddActivity.STEPLINK.LINK_DEVICES_SEARCH);
            } else {
                getActivity().finish();
            }
        }
    }
}
