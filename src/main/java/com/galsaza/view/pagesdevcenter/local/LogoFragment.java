/*
 * Shows an about page with placeholder contact lines, the app version, an upgrade section gated by
 * AppConfig flags, and a themed header with a back button. onCreateView reuses one cached root
 * view, then finds and fills the views, binds listeners and applies colours each time it runs.
 * Colours come from ThemeColors, chosen by AppConfig.useBackgroundImage. The back button pops the
 * fragment back stack and, in background-image mode, first makes the header of a
 * MusicContentPagersActivity host visible again.
 */
package com.galsaza.view.pagesdevcenter.local;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.page.PageViewInitializer;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;
import config.ThemeColors;

public class LogoFragment extends Fragment {
    /**
     * Created by the first onCreateView and reused by later calls; every other view field is
     * looked up inside it.
     */
    private View rootView;
    private Resources resources = null;
    private Button moreButton;
    private TextView descriptionText;
    private Button backButton;
    private TextView authorText;
    private TextView websiteLinkText;
    private TextView versionText;

    TextView addressText, phoneText, faxText;
    TextView cityText, emailText, websiteText, dunsText, countryText, companyName;
    private View headerView;
    private TextView titleText;

    private Button upgradeButton;
    private TextView versionNoteText;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is kept across view recreation. When it already exists it is detached from
        // its old parent first, if it still has one, because a View attached to a second parent
        // throws IllegalStateException.
        if (rootView == null)
            rootView = inflater.inflate(R.layout.frag_logo, null);
        else {
            ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeView(rootView);
            }
        }

        // Order matters: initViews() finds the views that bindListeners() and applyThemeColors() (through applyTheme()) use. All three run
        // again whenever the view is recreated, so texts, listeners and colours are reapplied.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    public void initViews() {
        resources = WAApplication.instance.getResources();

        // Each contact view is null-checked before use, so a layout missing one of them skips only
        // that line; each literal is passed to SkinStrings.getString as a key.
        companyName = (TextView) rootView.findViewById(R.id.vtxt1);
        addressText = (TextView) rootView.findViewById(R.id.vtxt2);
        cityText = (TextView) rootView.findViewById(R.id.vtxt3);
        countryText = (TextView) rootView.findViewById(R.id.vtxt4);
        phoneText = (TextView) rootView.findViewById(R.id.vtxt5);
        faxText = (TextView) rootView.findViewById(R.id.vtxt6);
        emailText = (TextView) rootView.findViewById(R.id.vtxt7);
        websiteText = (TextView) rootView.findViewById(R.id.vtxt8);
        dunsText = (TextView) rootView.findViewById(R.id.vtxt9);

        if (companyName != null){
            companyName.setText(SkinStrings.getString("Sample Sound Company"));
        }

        if (addressText != null){
            addressText.setText(SkinStrings.getString("Sample Street 1"));
        }

        if (cityText != null){
            cityText.setText(SkinStrings.getString("00000 Sampletown"));
        }

        if (countryText != null){
            countryText.setText(SkinStrings.getString("Germany"));
        }

        if (phoneText != null){
            phoneText.setText(SkinStrings.getString("+00 000 0000000-0"));
        }

        if (faxText != null){
            faxText.setText(SkinStrings.getString("+00 000 0000000-1"));
        }

        if (emailText != null){
            emailText.setText(SkinStrings.getString("info@sample-sound.example"));
        }

        if (websiteText != null){
            websiteText.setText(SkinStrings.getString("www.sample-sound.example"));
        }

        if (dunsText != null){
            dunsText.setText(SkinStrings.getString("D-U-N-S® number 000000000"));
        }

        // Unlike the contact lines, moreButton, upgradeButton, versionText, versionNoteText and
        // titleText are used without null checks, so the layout must contain them.
        headerView = rootView.findViewById(R.id.vheader);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        descriptionText = (TextView) rootView.findViewById(R.id.vdescrip);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE keeps the more button's space in the layout, while GONE removes the
        // description completely.
        moreButton.setVisibility(View.INVISIBLE);
        if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
        }

        authorText = (TextView) rootView.findViewById(R.id.txt_author);
        websiteLinkText = (TextView) rootView.findViewById(R.id.txt_website);
        versionText = (TextView) rootView.findViewById(R.id.app_version);

        versionNoteText = (TextView) rootView.findViewById(R.id.app_version_note);
        upgradeButton = (Button) rootView.findViewById(R.id.btn_upgrade);

        upgradeButton.setText(SkinStrings.getString("devicelist_Upgrade"));

        String appVersion = WAApplication.instance.getAppVersion();
        // If "setting_Ver" resolves to "Ver" and the version is "2.1", this shows "Ver:2.1".
        versionText.setText(SkinStrings.getString("setting_Ver") + ":" + appVersion);
        versionText.setGravity(Gravity.CENTER_HORIZONTAL);
        // Uppercased after translation, so the header shows the translated text in capitals.
        titleText.setText(SkinStrings.getString("setting_About").toUpperCase());

        PageViewInitializer initializer = new PageViewInitializer();
        initializer.initPageView(rootView);

        upgradeButton.setText(SkinStrings.getString("devicelist_Upgrade"));
        // There are three outcomes: with the section off, the note and the button are both hidden;
        // with it on and upgradeEnabled set, both are visible; with it on but upgrades disabled,
        // the note shows and the button stays hidden. INVISIBLE keeps their space either way.
        if (AppConfig.showUpgradeSection == false) {
            versionNoteText.setVisibility(View.INVISIBLE);
            upgradeButton.setVisibility(View.INVISIBLE);
        } else {
            versionNoteText.setVisibility(View.VISIBLE);
            if (AppConfig.upgradeEnabled)
                upgradeButton.setVisibility(View.VISIBLE);
            else
                upgradeButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Does nothing when the fragment is detached (no activity) or when the host is any other
     * activity type.
     */
    public void restoreHeader() {
        if (getActivity() == null)
            return;

        if (getActivity() instanceof MusicContentPagersActivity) {
            MusicContentPagersActivity activity = (MusicContentPagersActivity) getActivity();
            activity.setHeaderVisible(true);
        }
    }

    /**
     * Runs on every onCreateView, so the reused root view gets fresh listeners each time.
     */
    public void bindListeners() {
        // Consume all touches so they do not reach the views underneath this page
        rootView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rootView.findViewById(R.id.vback).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The header is restored before popping, and only in background-image mode; in the
                // other mode the pop happens alone.
                if (AppConfig.useBackgroundImage)
                    restoreHeader();

                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity();
            }
        });

        new BaseAdapter() {
            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                // The row's TextView is stored as the view's tag, so a recycled row skips the
                // lookup and reads it back from getTag.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_logo_menu_setting, null);
                    textView = (TextView) convertView.findViewById(R.id.vitem);
                    convertView.setTag(textView);
                } else {
                    textView = (TextView) convertView.getTag();
                }

                textView.setText(SkinStrings.getString("setting_Disclaimer_and_privacy_information"));
                return convertView;
            }
        };
    }


    /**
     * Goes through refreshTheme to applyThemeColors, so each of the three methods ends up applying
     * the same colours.
     */
    public void applyTheme() {

        refreshTheme();
    }

    private void applyThemeColors() {

        // In image mode the background is a solid colorContentBg when useSolidBackground is set,
        // and the launch image otherwise; outside image mode it is a flat colorSubtitle.
        if (AppConfig.useBackgroundImage) {
            Drawable drawable = null;
            if (AppConfig.useSolidBackground) {
                drawable = new ColorDrawable(ThemeColors.colorContentBg);
            } else {
                drawable = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
            }
            if (drawable != null) {
                rootView.setBackground(drawable);
            }
        } else {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }

        // The header and title each pick between two ThemeColors using the same useBackgroundImage
        // flag as the page background, so all three switch together.
        if (headerView != null) {
            if (AppConfig.useBackgroundImage) {
                headerView.setBackgroundColor(ThemeColors.colorDark);
            } else {
                headerView.setBackgroundColor(ThemeColors.colorBackdrop);
            }
        }

        if (titleText != null) {
            if (AppConfig.useBackgroundImage) {
                titleText.setTextColor(ThemeColors.colorIcon);
            } else {
                titleText.setTextColor(ThemeColors.colorTitle);
            }
        }

        // The version text also follows the background mode, so it contrasts with whichever
        // background was applied above.
        if (AppConfig.useBackgroundImage) {
            versionText.setTextColor(ThemeColors.colorOverlay);
        } else {
            versionText.setTextColor(ThemeColors.colorBlack);
        }

        // The back icon is wrapped so it can take a tint, and the same ColorStateList then colours
        // both the button text and its background, so they change state together.
        Drawable bgDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        bgDrawable = SkinStrings.wrapDrawable(bgDrawable);

        ColorStateList colorStateList = SkinStrings.createColorStateList(ThemeColors.colorIndicator, ThemeColors.colorTrack);

        // If either helper returns null, the back button keeps the styling from its layout.
        if (colorStateList != null && bgDrawable != null) {
            bgDrawable = SkinStrings.tintDrawable(bgDrawable, colorStateList);
            backButton.setTextColor(colorStateList);
            backButton.setBackground(bgDrawable);
        }
    }

    private void refreshTheme() {
        applyThemeColors();
    }
}
