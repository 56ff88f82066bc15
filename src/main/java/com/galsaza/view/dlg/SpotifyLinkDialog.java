/*
 * Tells the user an external app will be opened to link music services. On OK, it opens that app
 * if it is installed, or otherwise its store listing, and then closes. Views and texts are set up
 * in onCreate, which runs on the first show.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.zalsabex.SkinViews;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

public class SpotifyLinkDialog extends Dialog {
    private Context context;

    private TextView titleView;
    private TextView messageView;
    private TextView okButton;

    public SpotifyLinkDialog(Context context) {
        super(context, R.style.CustomDialog);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getLayoutId());
        bindViews();
        bindListeners();
    }

    private void bindViews() {
        titleView = findViewById(com.jaltalor.platform.R.id.title);
        messageView = findViewById(com.jaltalor.platform.R.id.message);
        okButton = findViewById(R.id.tv_ok);
        // The title and the button use the bold font asset; the message keeps the layout's font.
        SkinViews.setText(titleView, SkinStrings.getString("spotify_Link_Music_Service"), "fonts/Helvetica-Bold.otf");
        SkinViews.setText(okButton, SkinStrings.getString("OK"), "fonts/Helvetica-Bold.otf");
        messageView.setText(SkinStrings.getString("spotify_We_will_launch_the_Alexa_mobile_app__which_will_allow_you_to_link_your_favorite_music_services_to_th"));
    }

    private void bindListeners() {
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first call only checks that a launch intent exists, and the second call,
                // with true, starts it. Either way the dialog is dismissed afterwards.
                if (launchAlexaApp(false)) {
                    launchAlexaApp(true);
                } else {
                    openPlayStore();
                }
                dismiss();
            }
        });
    }

    /**
     * getLaunchIntentForPackage returns null when the package is not installed or has no
     * launchable activity, so bLaunched reports availability. The activity starts only when
     * isLaunch is true and a context is present.
     */
    private boolean launchAlexaApp(boolean isLaunch) {
        boolean bLaunched = false;
        PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage("com.amazon.dee.app");
        if (launchIntent != null) {
            bLaunched = true;
            if (isLaunch && context != null) {
                context.startActivity(launchIntent);
            }
        }
        return bLaunched;
    }

    /**
     * Opens the store page for the same package through a plain ACTION_VIEW intent, which the
     * device's store app or browser handles.
     */
    private void openPlayStore() {
        if (context == null)
            return;
        Intent viewIntent = new Intent();
        viewIntent.setAction(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.amazon.dee.app");
        viewIntent.setData(uri);
        context.startActivity(viewIntent);
    }

    private int getLayoutId() {
        return R.layout.spotify_dialog_layout;
    }
}
