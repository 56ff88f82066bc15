/*
 * Spotify Connect information page whose rows change with the connected device. onCreateView
 * inflates the layout once and caches it. initViews looks up the views, sets the button labels and
 * fills the rows from the current device's isSupportAmazonAlexa flag. bindListeners wires four
 * handlers: back, the learn-more link, open-or-get Spotify, and the link dialog. applyTheme then
 * styles the header from config. Because initViews stores every view in a field, it must run
 * before the other two.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.dlg.SpotifyLinkDialog;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

public class FragSpotifyInstructions extends FragTabBackBase {
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            // Inflated with a null parent, so the root layout's params from XML are not resolved
            // against a container here.
            rootView = inflater.inflate(R.layout.spotify_instructions, null);
            this.initViews();
            this.bindListeners();
            this.applyTheme();
        }
        return rootView;
    }

    @Override
    public void applyTheme() {
        applyHeaderTheme();
    }

    private void applyHeaderTheme() {
        // When the title is centered, only its layout params change; the header color, title color
        // and back icon tint are applied only in the else branch.
        if (config.AppConfig.centerHeaderTitle) {
            // Center the title inside the header
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // New WRAP_CONTENT params replace the title's XML layout rules, leaving only
            // CENTER_IN_PARENT.
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            titleView.setLayoutParams(params);
        } else {
            if (headerLayout != null)
                headerLayout.setBackgroundColor(config.ThemeColors.colorBackdrop);
            if (titleView != null) titleView.setTextColor(config.ThemeColors.colorTitle);
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
            // The drawable is wrapped before tinting, and the tint list pairs the title and
            // secondary theme colors.
            drawable = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(drawable), SkinStrings.createTintList(config.ThemeColors.colorTitle, config.ThemeColors.colorSecondary));
            if (drawable != null && backButton != null) {
                backButton.setBackground(drawable);
            }
        }
    }

    private RelativeLayout headerLayout;
    private Button backButton;
    private TextView titleView;

    @Override
    public void initViews() {
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        line1Text = (TextView) rootView.findViewById(R.id.txt1);
        line2Text = (TextView) rootView.findViewById(R.id.txt2);
        line3Text = (TextView) rootView.findViewById(R.id.txt3);
        line4Text = (TextView) rootView.findViewById(R.id.txt4);
        learnMoreText = (TextView) rootView.findViewById(R.id.txt_learn_more);
        openButton = (Button) rootView.findViewById(R.id.btn_open);
        linkButton = (Button) rootView.findViewById(R.id.btn_link);

        titleView.setText(SkinStrings.getString("Spotify").toUpperCase());
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_20));
        // Same label choice as the open button's click handler, made once when the view is built.
        if (getSpotifyLaunchIntent() != null) {
            SkinViews.setTextWithFont(openButton, SkinStrings.getString("spotify_OPEN_SPOTIFY"), "fonts/Helvetica-Bold.otf");
        } else {
            SkinViews.setTextWithFont(openButton, SkinStrings.getString("spotify_GET_SPOTIFY_FREE"), "fonts/Helvetica-Bold.otf");
        }
        SkinViews.setTextWithFont(linkButton, SkinStrings.getString("spotify_Link_Spotify"), "fonts/Helvetica-Bold.otf");

        // With no current device, updateAlexaRows is never called, so the four rows and the link
        // button keep whatever the layout defines.
        DeviceItem did = WAApplication.instance.currentDevice;
        if (did != null) {
            if (did.devStatus.isSupportAmazonAlexa()) {
                updateAlexaRows(true);
            } else {
                updateAlexaRows(false);
            }
        }

        SkinViews.setTextWithFont(learnMoreText, SkinStrings.getString("spotify_Learn_More"), "fonts/Helvetica-Bold.otf");
    }

    private TextView line1Text;
    private TextView line2Text;
    private TextView line3Text;
    private TextView line4Text;
    private TextView learnMoreText;
    private Button openButton;
    private Button linkButton;

    /**
     * When in is true, all four rows are shown: bold headings on rows 1 and 3 with body text on
     * rows 2 and 4, and the link button appears only if spotifyLinkEnabled. When in is false, only
     * rows 1 and 2 show, and the link button's visibility is left as it was.
     */
    private void updateAlexaRows(boolean in) {
        if (in) {
            line1Text.setVisibility(View.VISIBLE);
            line2Text.setVisibility(View.VISIBLE);
            line3Text.setVisibility(View.VISIBLE);
            line4Text.setVisibility(View.VISIBLE);

            SkinViews.setTextWithFont(line1Text, SkinStrings.getString("spotify_Use_your_voice_to_control_Spotify_"), "fonts/Helvetica-Bold.otf");
            line2Text.setText(SkinStrings.getString("spotify_Ask_Alexa_to_play_your_favourite_playlists__artists_and_genres__For_example__just_say____Alexa__play"));
            SkinViews.setTextWithFont(line3Text, SkinStrings.getString("spotify_Remote_control_"), "fonts/Helvetica-Bold.otf");
            line4Text.setText(SkinStrings.getString("spotify_Listen_on_your_speakers_or_TV__using_the_Spotify_app_as_a_remote_"));

            if (config.AppConfig.spotifyLinkEnabled)
                linkButton.setVisibility(View.VISIBLE);
        } else {
            line1Text.setVisibility(View.VISIBLE);
            line2Text.setVisibility(View.VISIBLE);
            // GONE rather than INVISIBLE, so rows 3 and 4 take no space and the rows below move
            // up.
            line3Text.setVisibility(View.GONE);
            line4Text.setVisibility(View.GONE);

            SkinViews.setTextWithFont(line1Text, SkinStrings.getString("spotify_Ready_to_play_some_music_"), "fonts/Helvetica-Bold.otf");
            line2Text.setText(SkinStrings.getString("spotify_Listen_on_your_speakers_or_TV__using_the_Spotify_app_as_a_remote_"));
        }
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        });
        // The learn-more text acts as a link and opens the Spotify Connect page through a plain
        // VIEW intent.
        learnMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://spotify.com/connect"));
                startActivity(intent);
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The intent is looked up again on each click, so the action follows the current
                // install state even if the label is older.
                Intent launchIntent = getSpotifyLaunchIntent();
                if(launchIntent != null) {
                    startActivity(launchIntent);
                    getActivity().finish();
                }
                else
                {
                    //Open Spotify app detail page
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
                    startActivity(intent);
                }
            }
        });
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SpotifyLinkDialog is built on every click from the current activity.
                SpotifyLinkDialog dialog = new SpotifyLinkDialog(getActivity());
                dialog.show();
            }
        });
    }

    /**
     * Returns null unless com.spotify.music is installed with a launchable activity.
     */
    private Intent getSpotifyLaunchIntent()
    {
        Intent launchIntent = null;
        PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
        launchIntent = pm.getLaunchIntentForPackage("com.spotify.music");
        return launchIntent;
    }
}
