/*
 * Themes a page's root view in one pass. It first sets the background according to the skin
 * setting, then, only when the page has a header, colours the header and its back button, title
 * and more button. Every choice comes from the static AppConfig flags and ThemeColors values as
 * they are at call time, so a change to them shows only after another call.
 */
package com.galsaza.view.page;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

import config.AppConfig;
import config.ThemeColors;

/**
 * Applies the current theme to a page: its background, and the header (vheader) with its back
 * button (vback), title (vtitle) and more button (vmore). Views the page lacks are skipped.
 */
public class PageViewInitializer implements PageInitializer {

    @Override
    public void initPageView(View v) {
        // A null root leaves the page untouched, and nothing else is looked up.
        if (v == null)
            return;
        if (AppConfig.skinThemeEnabled) {
            // With the skin theme on, a solid colour drawable built from colorContentBg is used
            // when solidColorBackground is set, else a bundled drawable resource; a null result
            // keeps the view's current background.
            Drawable bg = AppConfig.solidColorBackground
                    ? new ColorDrawable(ThemeColors.colorContentBg)
                    : WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
            if (bg != null)
                v.setBackground(bg);
        } else {
            v.setBackgroundColor(ThemeColors.colorSubtitle);
        }
        // All the header work below depends on this view, so a page without vheader gets only its
        // background.
        View header = v.findViewById(R.id.vheader);
        if (header == null)
            return;
        header.setBackgroundColor(AppConfig.skinThemeEnabled ? ThemeColors.colorDark : ThemeColors.colorBackdrop);

        View back = header.findViewById(R.id.vback);
        // The instanceof test also skips a missing view, since null is no instance, and a view of
        // another type.
        if (back instanceof Button) {
            Drawable icon = SkinStrings.wrapDrawable(
                    WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorIndicator, ThemeColors.colorTrack);
            // The text colour and the tinted background change together or not at all, so if
            // either the icon or the colour list is missing the button keeps its old look.
            if (csl != null && icon != null) {
                ((Button) back).setTextColor(csl);
                back.setBackground(SkinStrings.tintDrawable(icon, csl));
            }
        }
        View title = header.findViewById(R.id.vtitle);
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(AppConfig.skinThemeEnabled ? ThemeColors.colorIcon : ThemeColors.colorTitle);
            // The title's current text is read and rewritten, so a second call formats text that
            // was already formatted.
            if (AppConfig.formatTitleText) {
                String text = ((TextView) title).getText().toString();
                ((TextView) title).setText(SkinStrings.formatTitle(text));
            }
        }
        View more = header.findViewById(R.id.vmore);
        if (more instanceof Button) {
            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary);
            if (csl != null)
                ((Button) more).setTextColor(csl);
            // The background is cleared even when no colour list could be built.
            more.setBackground(null);
        }
    }
}
