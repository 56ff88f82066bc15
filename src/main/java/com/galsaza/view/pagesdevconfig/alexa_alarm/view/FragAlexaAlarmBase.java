/*
 * Base page for the alarm source fragments: it holds the root view and the selected device UUID
 * that subclasses fill in, and it themes the page header. initPageView colors the page and header
 * backgrounds, tints the back and vmore buttons' icons and text with a title/secondary color state
 * list, and sets the title color.
 */
package com.galsaza.view.pagesdevconfig.alexa_alarm.view;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import config.ThemeColors;

/**
 * Alexa alarm base fragment page.
 */
public class FragAlexaAlarmBase extends FragTabBackBase {

    /**
     * Subclasses assign this once in onCreateView and return the same view on later calls.
     */
    public View rootView;

    /** The UUID of the speaker whose alarm tone is being chosen. */
    protected String deviceUuid;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void initPageView(View v) {
        // Without a header view, only the page background is colored.
        if (v == null)
            return;
        View vheader = v.findViewById(R.id.vheader);
        v.setBackgroundColor(ThemeColors.colorSubtitle);
        if (vheader == null)
            return;
        vheader.setBackgroundColor(ThemeColors.colorBackdrop);
        View vback = vheader.findViewById(R.id.vback);
        if (vback != null && vback instanceof Button) {

            Drawable left = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
            left = SkinStrings.wrapDrawable(left);
            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary);
            // If wrapping the drawable or building the color list gives null, the back button
            // keeps its default look.
            if (csl != null && left != null) {
                ((Button) vback).setTextColor(csl);
                vback.setBackground(SkinStrings.tintDrawable(left, csl));
            }
        }
        View vTitle = vheader.findViewById(R.id.vtitle);
        if (vTitle != null && vTitle instanceof TextView) {
            ((TextView) vTitle).setTextColor(ThemeColors.colorTitle);

        }
        View vmore = vheader.findViewById(R.id.vmore);
        if (vmore != null && vmore instanceof Button) {
            // The vmore button gets the navigation search icon, tinted with the same
            // title/secondary color list as the back button.
            Drawable left = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_navigation_search);
            left = SkinStrings.wrapDrawable(left);
            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary);
            if (csl != null && left != null) {
                left = SkinStrings.tintDrawable(left, csl);
                ((Button) vmore).setTextColor(csl);
                vmore.setBackground(left);
            }
        }

    }
}
