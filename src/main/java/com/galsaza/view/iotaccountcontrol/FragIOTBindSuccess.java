/*
 * Shown after a device bind succeeds and offers to enable the voice skill, open the help page, or
 * finish. onCreateView inflates the layout once and keeps it in rootView, then initViews fills the
 * texts, bindListeners wires the help link and the two buttons, and setupUi themes them. Enable
 * shows the in-app FragConnectToAlexa when alexaFlowEnabled is set; otherwise it starts the
 * companion app if that app is installed, or opens its store listing. Done closes the activity,
 * and back pops only this page.
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.iotaccountcontrol.autoenable.FragConnectToAlexa;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTBindSuccess extends FragIOTAccountLoginBase {

    private View rootView = null;

    private RelativeLayout header;
    private Button backButton;
    private TextView titleText;

    private LinearLayout contentLayout;

    private TextView label1;
    private TextView skillText;

    private Button enableButton;
    private Button doneButton;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Setup runs only on the first call; later calls return the cached view unchanged.
        if (rootView == null) {
            rootView =  inflater.inflate(R.layout.frag_direct_iot_add_success_default, null);

            initViews();
            bindListeners();
            setupUi();
            bindClickListeners(rootView);
        }
        return rootView;
    }

    public void initViews()  {
        setTitleText(rootView, SkinStrings.getString("BIND DEVICE"));
        setBackVisible(rootView,true);
        setButtonVisible(rootView, false);

        header = (RelativeLayout) rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.content);

        enableButton = (Button) rootView.findViewById(R.id.btn_enable);
        doneButton = (Button) rootView.findViewById(R.id.btn_done);

        label1                  = (TextView) rootView.findViewById(R.id.txt_label1);
        skillText             = (TextView) rootView.findViewById(R.id.txt_skill);

        // The label text joins two skin strings: the first one explains what enabling does, and
        // the second points to the help link.
        label1.setText(SkinStrings.getString("iot_Use_voice_to_control_the_light__click____Enable___to_start_the_skill__n_n")
                +SkinStrings.getString("iot_Before_enabling__please_click_on___How_to_enable_skill___"));
        enableButton.setText(SkinStrings.getString("iot_Enable"));
        doneButton.setText(SkinStrings.getString("iot_Done"));
        skillText.setText(SkinStrings.getString("iot_How_to_enable_skill"));
    }

    @Override
    public void onBackAction() {
        super.onBackAction();
        // Unlike the bind page, back pops only this fragment and keeps the activity open.
        getActivity().getSupportFragmentManager().popBackStack();
    }


    public void bindListeners() {
        skillText.setOnClickListener(view -> { onSkillClicked(view); });
        doneButton.setOnClickListener(view -> { onDoneClicked(view); });
        enableButton.setOnClickListener(view -> { onEnableClicked(view); });
    }

    private void onSkillClicked(View unused) {
        ((AccountLoginActivity) getActivity()).showFragmentByTag("iot instruction helper", true);
    }

    private void onDoneClicked(View unused) {
        ((AccountLoginActivity)getActivity()).exitActivity();
    }

    private void onEnableClicked(View unused) {
        if (AppConfig.alexaFlowEnabled) {
            ((AccountLoginActivity) getActivity()).showFragment(new FragConnectToAlexa(), true);
        } else {
            // The first call, with false, only checks whether the app is installed; only if it is
            // does the second call start it. If it is not installed, the first call returns false
            // and the store listing opens instead.
            if (launchAmazonApp(false)) {
                launchAmazonApp(true);
            } else {
                openAmazonStore();
            }
        }
    }

    public void setupUi() {
        updateTheme();
    }

    private void updateTheme() {
        applyTheme(rootView);
        applyThemeColors();
    }

    private void applyThemeColors() {
        // The header, title, help link and content views are checked for null before they are
        // colored; the back icon is tinted and then combined with a two-state drawable that uses
        // colorTitle normally and colorSecondary when selected.
        if (header != null) {
            header.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleText != null) {
            titleText.setTextColor(ThemeColors.colorTitle);
        }
        if (skillText != null) {
            skillText.setTextColor(ThemeColors.colorLabel);
        }
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(ThemeColors.colorSubtitle);
        }

        Drawable backDrawable = SkinStrings.getTintedDrawable(
                WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back
                ));
        backDrawable =
                SkinStrings.combineDrawables(backDrawable,
                        SkinStrings.createColorDrawable(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if (backDrawable != null && backButton != null) {
            backButton.setBackground(backDrawable);
        }

        applyButtonTheme();

        // label1 is colored without a null check, so it must exist in the layout.
        label1.setTextColor(ThemeColors.colorBlack);
    }

    private void applyButtonTheme() {
        int colorNormal = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;

        Drawable enableButtonBg = SkinStrings.getResourceDrawable("shape_iot_login_bg");
        enableButtonBg = SkinStrings.combineDrawables(enableButtonBg,
                SkinStrings.createColorDrawable(colorNormal, colorSelected));
        if (enableButtonBg != null && enableButton != null) {
            enableButton.setBackground(enableButtonBg);
        }

        // The Done button is outline-only: a rectangle with a transparent fill, a stroke of
        // width_1 and corners of width_6.
        GradientDrawable  doneButtonBg = new GradientDrawable();
        doneButtonBg.setShape(GradientDrawable.RECTANGLE);

        // A color list for the stroke is only supported from API 21 on
        if(Build.VERSION.SDK_INT >= 21){
            doneButtonBg.setStroke((int)WAApplication.appResources.getDimension(R.dimen.width_1), SkinStrings.createColorDrawable(colorNormal, colorSelected));

        }else{
            // Below API 21 the stroke uses the single colorAccent, so it does not change color
            // when pressed or selected.
            doneButtonBg.setStroke((int)WAApplication.appResources.getDimension(R.dimen.width_1), ThemeColors.colorAccent);

        }
        doneButtonBg.setCornerRadius((int)WAApplication.appResources.getDimension(R.dimen.width_6));
        doneButtonBg.setColor(Color.TRANSPARENT);

        if (doneButton != null) {
            doneButton.setBackground(doneButtonBg);
            doneButton.setTextColor(ThemeColors.colorAccent);
        }
    }

    // Returns whether the Alexa app is installed; starts it when launch is true
    private boolean launchAmazonApp(boolean launch){
        PackageManager pckManager = WAApplication.instance.getApplicationContext().getPackageManager();
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and both cases count as "not installed" here.
        Intent intent=pckManager.getLaunchIntentForPackage("com.amazon.dee.app");
        if(null!=intent){
            if (launch) {
                // startActivity is called on the fragment, so the fragment must still be attached
                // when this runs.
                startActivity(intent);
            }
            return true;
        }else {
            return false;
        }
    }

    private void openAmazonStore(){
        // An ACTION_VIEW intent for the store web address lets whichever installed app handles
        // that address open the listing.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        intent.setData(content_url);
        startActivity(intent);
    }
}
