/*
 * Shown after a device bind fails and offers two ways out: retry or skip. onCreateView inflates
 * the layout once and keeps it in rootView, then initViews sets the header and finds the views,
 * bindListeners wires the two buttons, and setupUi applies theme colors and the failure icon. Skip
 * closes the whole AccountLoginActivity. Retry pops the top back-stack entry, so the user returns
 * to the page that added this one.
 */
package com.galsaza.view.iotaccountcontrol;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase;

import config.ThemeColors;

public class FragIOTBindFailed extends FragDirectLinkBase{
    private View rootView = null;

    TextView hintText;
    TextView label1;
    ImageView icon;
    private Button retryButton;
    private Button skipButton;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // On later calls the setup steps are skipped and the same themed view is returned.
        if (rootView == null) {
            rootView =  inflater.inflate(R.layout.frag_direct_iot_add_failed_default, null);

            initViews();
            bindListeners();
            setupUi();
        }
        return rootView;
    }

    public void initViews()  {
        setHeaderTitle(rootView, SkinStrings.getString("ALMOST DONE"));
        // The header back and next controls are hidden, so the two buttons are the only exits from
        // this page.
        setHeaderBackVisible(rootView, false);
        setHeaderNextVisible(rootView, false);

        hintText                = (TextView) rootView.findViewById(R.id.txt_hint);
        label1                  = (TextView) rootView.findViewById(R.id.txt_label1);
        icon                    = (ImageView) rootView.findViewById(R.id.iv_loading);
        retryButton             = (Button) rootView.findViewById(R.id.btn_retry);
        skipButton             = (Button) rootView.findViewById(R.id.btn_skip);
    }

    public void bindListeners() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AccountLoginActivity) getActivity()).exitActivity();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the top back-stack entry removes this page and shows the previous one
                // again, so the user can try the bind again.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
    }

    public void setupUi() {
        applyTheme();
    }

    private void applyTheme() {
        applyPageTheme(rootView);
        applyButtonTheme();

        if (hintText != null) {
            hintText.setTextColor(ThemeColors.colorBlack);
        }
        if (label1 != null) {
            label1.setTextColor(ThemeColors.colorBlack);
        }

        if (icon != null)
        {
            // The failure icon is tinted with colorTint; if the skin has no such drawable, the
            // layout's own image stays.
            Drawable iconDrawable = SkinStrings.getDrawable("deviceaddflow_addfail_001_an_2", ThemeColors.colorTint);
            if (iconDrawable != null) {
                icon.setImageDrawable(iconDrawable);
            }
        }
    }

    private void applyButtonTheme() {
        int colorNormal = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;

        // Both buttons share the colorActive and colorSelected state colors but use different
        // background shapes; retry gets colorSurface text and skip gets black text.
        Drawable retryButtonBg = SkinStrings.getResourceDrawable("btn_background");
        retryButtonBg = SkinStrings.combineDrawables(retryButtonBg,
                SkinStrings.createColorDrawable(colorNormal, colorSelected));
        if (retryButtonBg  != null && retryButton != null) {
            retryButton.setBackground(retryButtonBg);
            retryButton.setTextColor(ThemeColors.colorSurface);
        }

        Drawable skipButtonBg = SkinStrings.getResourceDrawable("btn_background2");
        skipButtonBg = SkinStrings.combineDrawables(skipButtonBg,
                SkinStrings.createColorDrawable(colorNormal, colorSelected));
        if (skipButtonBg  != null && skipButton != null) {
            skipButton.setBackground(skipButtonBg);
            skipButton.setTextColor(ThemeColors.colorBlack);
        }

    }

}
