/*
 * Gives the Alexa pages a shared look. initPageView sets the page background to a solid theme
 * color or a launch image, chosen by config, and tints the device-name text and the back and
 * settings icons when the layout has them. Subclasses call it at the end of their own view setup.
 * The lifecycle overrides only call up to the parent.
 */
package com.galsaza.view.pagesmsccontent.amazon;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;

import config.AppConfig;
import config.ThemeColors;

public class FragAmazonBase extends FragTabBackBase {
    @Override
    public void initPageView(View contentView) {
        // A null view is ignored, so callers can pass a view that was never inflated.
        if (contentView == null) {
            return;
        }

        Drawable b;

        // solidColorBackground selects a plain theme color; otherwise the launch image drawable is
        // used.
        if (AppConfig.solidColorBackground) {
            b = new ColorDrawable(ThemeColors.colorContentBg);
        }
        else {
            b = WAApplication.instance
                    .getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        }

        if (b != null) {
            contentView.setBackground(b);
        }

        // Each header view is looked up by id and styled only if present, so layouts without it
        // still work.
        TextView txtDeviceName = (TextView)contentView.findViewById(R.id.device_name);
        if (txtDeviceName != null) {
            txtDeviceName.setTextColor(ThemeColors.colorOverlay);
        }

        ImageView imgBack = (ImageView)contentView.findViewById(R.id.alexa_back);
        if (imgBack != null) {
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
            d = SkinStrings.wrapDrawable(d);
            // The back icon is tinted with the sub-text and gray colors, while the settings icon
            // uses the overlay and secondary colors.
            d = SkinStrings.tintDrawable(d, SkinStrings.createColorStateList(ThemeColors.colorSubText, ThemeColors.colorGray));
            imgBack.setImageDrawable(d);
        }

        ImageView imgSetting = (ImageView)contentView.findViewById(R.id.alexa_setting);
        if (imgSetting != null) {
            Drawable d = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_dev_setting);
            d = SkinStrings.wrapDrawable(d);
            d = SkinStrings.tintDrawable(d, SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary));
            imgSetting.setImageDrawable(d);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
