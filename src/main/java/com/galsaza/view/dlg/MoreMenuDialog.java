/*
 * Shows a small untitled dialog with a transparent background, anchored to the top-right of the
 * window, with a music-management row and a preset-management row. Taps on either row go to a
 * MoreMenuListener. The constructor inflates the layout and caches its views before applyViewState
 * touches them. The preset row and its divider are first set from AppConfig.hidePresetMenu and
 * hidePreset, then set again from presetAvailable, so presetAvailable decides what is shown.
 * showAtPosition shows the dialog and then moves it by the stored offsets.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

import config.AppConfig;

/**
 * Dialog for "More" menu
 */
public class MoreMenuDialog extends Dialog {
    /**
     * Used to inflate the layout; resources come from the application instance instead.
     */
    private Context context;


    /**
     * Listener interface for More menu item clicks
     */
    public interface MoreMenuListener {
        void onMusicMgtClick();
        void onPresetMgtClick();
    }

    /**
     * Pixel offsets from the top-right corner, applied as window x and y in showAtPosition.
     */
    int xOffset = 0;
    int yOffset = 0;

    private TextView musicMgtText = null;
    private TextView presetMgtText = null;
    private ImageView musicMgtIcon;
    private ImageView presetMgtIcon;
    /**
     * Read only in createContentView; applyViewState runs right after and resets the preset row
     * from presetVisible.
     */
    private boolean hidePreset = false;
    private Resources resources = null;
    /**
     * Null until setOnMoreClickListener is called; row taps before that do nothing.
     */
    private MoreMenuListener listener;
    private LinearLayout musicLayout;
    private LinearLayout presetLayout;
    private View itemLine;
    private boolean presetVisible = false;

    public MoreMenuDialog(Context context, int xOffset, int yOffset, boolean hidePreset, boolean presetAvailable) {
        super(context);
        this.context = context;

        this.presetVisible = presetAvailable;

        getWindow().getAttributes().gravity = Gravity.TOP | Gravity.RIGHT;

        this.xOffset = xOffset;
        this.yOffset = yOffset;
        this.hidePreset = hidePreset;

        // Window features must be requested before content is set, which is why this comes before
        // createContentView and setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the inflated layout's own drawing is visible
        // around the rows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        setCanceledOnTouchOutside(true);
        this.setCancelable(true);

        View view = createContentView();

        setContentView(view);

        // Apply correct visibility/state
        applyViewState();
    }

    /**
     * Replaces the music row label; does nothing if the text view was not found in the layout.
     */
    public void setMusicText(String text) {
        if (musicMgtText != null) {
            musicMgtText.setText(text);
        }
    }

    public void setPresetText(String text) {
        if (presetMgtText != null) {
            presetMgtText.setText(text);
        }
    }

    /**
     * The click handlers read the listener field at tap time, so a listener set after construction
     * still receives taps.
     */
    private View createContentView() {
        resources = WAApplication.instance.getResources();
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_thridpoint_more, null);

        // text colors are set in applyViewState()

        musicMgtText = (TextView) view.findViewById(R.id.vtxt_music_mgt);
        presetMgtText = (TextView) view.findViewById(R.id.vtxt_prset_mgt);
        musicLayout = (LinearLayout) view.findViewById(R.id.vmusiclayout);
        presetLayout = (LinearLayout) view.findViewById(R.id.vpresetlayout);
        itemLine = view.findViewById(R.id.vitem_line);
        musicMgtIcon = (ImageView) view.findViewById(R.id.vmusic_mgt);
        presetMgtIcon = (ImageView) view.findViewById(R.id.vpreset_mgt);

        musicLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMusicMgtClick();
                }
            }
        });

        presetLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPresetMgtClick();
                }
            }
        });

        // Hides the preset row and its divider line together if either the global flag or
        // hidePreset asks for it.
        if (!AppConfig.hidePresetMenu && !hidePreset) {
            presetLayout.setVisibility(View.VISIBLE);
            itemLine.setVisibility(View.VISIBLE);
        } else {
            presetLayout.setVisibility(View.GONE);
            itemLine.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Apply correct visibility and state to views - called once on init
     */
    private void applyViewState() {
        // Apply preset visibility based on availability
        if (presetVisible) {
            // The divider is shown or hidden with the preset row, so it only appears when there is
            // a second row to separate.
            presetLayout.setVisibility(View.VISIBLE);
            itemLine.setVisibility(View.VISIBLE);
        } else {
            presetLayout.setVisibility(View.GONE);
            itemLine.setVisibility(View.GONE);
        }

        // Apply text colors
        musicMgtText.setTextColor(resources.getColor(R.color.black));
        // Both labels get the same black resource color on init.
        presetMgtText.setTextColor(resources.getColor(R.color.black));
    }

    /**
     * The dialog is shown only if not already visible, but gravity and offsets are reapplied on
     * every call, so a second call just moves it. With TOP|RIGHT gravity, x counts inward from the
     * right edge and y down from the top: xOffset 20 and yOffset 100 place the dialog 20 px in
     * from the right and 100 px down.
     */
    public void showAtPosition() {
        if (!isShowing()) {
            show();
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.x = xOffset;
        params.y = yOffset;
        getWindow().setAttributes(params);
    }

    /**
     * The isShowing check makes repeated calls harmless.
     */
    public void hideIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void setOnMoreClickListener(MoreMenuListener listener) {
        this.listener = listener;
    }

}
