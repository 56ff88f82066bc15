/*
 * Instruction page for storing Spotify content in a preset, with a back button and a button that
 * either starts the installed Spotify app or opens its store page. onCreateView inflates the
 * layout once and caches it in rootView. It then runs initViews, bindListeners and applyTheme in
 * that order, because the last two use the views that initViews looks up. getSpotifyLaunchIntent
 * decides the open button's label when the view is built, and decides again what a click does.
 */
package com.galsaza.view.pagesmsccontent.spotify;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

public class FragSpotifyInAlarm extends FragTabBackBase {
    private View rootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, so the setup below runs once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_spotify_in_alarm, container, false);
            this.initViews();
            this.bindListeners();
            this.applyTheme();
        }
        return rootView;
    }

    @Override
    public void applyTheme() {
        applyBackground();
    }

    private void applyBackground()
    {
        // The back icon is tinted with a state list built from the indicator and track theme
        // colors before it becomes the button background.
        Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        drawable = SkinStrings.tintDrawable(drawable, SkinStrings.createTintList(config.ThemeColors.colorIndicator, config.ThemeColors.colorTrack));
        // tintDrawable's result is checked for null, so the button keeps its layout background if
        // tinting gives nothing.
        if (drawable != null && backButton != null)
        {
            backButton.setBackground(drawable);
        }
    }

    private Button backButton;
    private TextView titleView;

    @Override
    public void initViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        step1Text = (TextView) rootView.findViewById(R.id.txt1);
        step2Text = (TextView) rootView.findViewById(R.id.txt2);
        step3Text = (TextView) rootView.findViewById(R.id.txt3);
        step4Text = (TextView) rootView.findViewById(R.id.txt4);
        openButton = (Button) rootView.findViewById(R.id.btn_open);

        // The button label is chosen once from whether Spotify is installed and is not refreshed
        // while this view is cached.
        titleView.setText(SkinStrings.getString("PRESET SPOTIFY").toUpperCase());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_20));
        if (getSpotifyLaunchIntent() != null) {
            SkinViews.setTextWithFont(openButton, SkinStrings.getString("spotify_OPEN_SPOTIFY"), "fonts/Helvetica-Bold.otf");
        } else {
            SkinViews.setTextWithFont(openButton, SkinStrings.getString("spotify_GET_SPOTIFY_FREE"), "fonts/Helvetica-Bold.otf");
        }

        // The header background and title color come from theme values, set after the texts.
        rootView.findViewById(R.id.vheader).setBackgroundColor(config.ThemeColors.colorBackdrop);
        titleView.setTextColor(config.ThemeColors.colorTitle);

        showStepTexts();
    }

    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private TextView step4Text;

    private Button openButton;

    /**
     * All four step rows are made visible and filled, with the full English sentences passed to
     * SkinStrings as lookup keys.
     */
    private void showStepTexts() {
        step1Text.setVisibility(View.VISIBLE);
        step2Text.setVisibility(View.VISIBLE);
        step3Text.setVisibility(View.VISIBLE);
        step4Text.setVisibility(View.VISIBLE);

        step1Text.setText(SkinStrings.getString("1. Open up the Spotify app on your phone, tablet or laptop using the same WiFi network."));
        step2Text.setText(SkinStrings.getString("2. Play a song and select your device."));
        step3Text.setText(SkinStrings.getString("3. Open this app, the Spotify content that is playing shows in the Now Playing view."));
        step4Text.setText(SkinStrings.getString("4. From the Now Playing view, press the preset button to store the Spotify content to desired preset number."));
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity returns null once the fragment is detached, so the check skips
                // finish in that case.
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is looked up again at click time rather than taken from the label
                // choice, so a Spotify install or removal after the page opened still picks the
                // right branch.
                Intent launchIntent = getSpotifyLaunchIntent();
                if(launchIntent != null) {
                    startActivity(launchIntent);
                    // After Spotify starts, the hosting activity is closed so back does not return
                    // to this page.
                    getActivity().finish();
                }
                else
                {
                    //Open Spotify app detail page
                    final Intent intent = new Intent();
                    // A plain VIEW intent for the store details page lets the system pick the
                    // store app or a browser.
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Returns null when the package manager finds no launchable activity for com.spotify.music;
     * otherwise it returns an intent that starts Spotify's launcher activity.
     */
    private Intent getSpotifyLaunchIntent()
    {
        Intent launchIntent = null;
        PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
        launchIntent = pm.getLaunchIntentForPackage("com.spotify.music");
        return launchIntent;
    }
}
