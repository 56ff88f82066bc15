/*
 * Base class for a chain of fragments that share three model objects (data, bind and login info),
 * handed from page to page through the setters before each page is shown. Subclasses inflate their
 * own layout and call initPageView, which sets the page background and restyles the common header.
 * openExtensionPage is the shared way to push the extension page into the same container. Because
 * subclasses read dataInfo while building their views, it must be set before the fragment creates
 * its view.
 */
package com.galsaza.view.pagesmsccontent.baiduvoice.view;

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
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosAccount;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import config.ThemeColors;

public class FragDuerosBase extends FragTabBackBase {
    public View rootView;

    /**
     * Holds frameId, the container that every page replacement in this chain targets; it stays
     * null until setDataInfo runs, and openExtensionPage does nothing while it is null.
     */
    DuerosDataInfo dataInfo = null;
    DuerosAccount bindInfo = null;
    DuerosLoginInfo loginInfo = null;

    public void setBindInfo(DuerosAccount bindInfo) {
        this.bindInfo = bindInfo;
    }

    public void setDataInfo(DuerosDataInfo dataInfo) {
        this.dataInfo = dataInfo;
    }

    public void setLoginInfo(DuerosLoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void initPageView(View view) {
        super.initPageView(view);
        // Replaces the background of whatever root view is passed in, so each subclass gets the
        // launch image behind its own layout.
        view.setBackground(WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an));
        View vheader = view.findViewById(R.id.vheader);
        // Layouts without a vheader view get only the background and skip the header styling.
        if (null == vheader) {
            return;
        }
        if (vheader == null) {
            return;
        }
        styleHeader(vheader);
    }

    /**
     * Makes the header transparent so the page background shows through, and colors the title with
     * colorTitle. The back button is styled only when the wrapped drawable and the color state
     * list are both non-null.
     */
    private void styleHeader(View header) {
        header.setBackgroundColor(WAApplication.appResources.getColor(R.color.transparent));

        View vback = header.findViewById(R.id.vback);
        if (vback != null && vback instanceof Button) {
            Drawable normal = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
            normal = SkinStrings.wrapDrawable(normal);

            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorTitle,
                    ThemeColors.colorSecondary);

            if (csl != null && normal != null) {
                ((Button) vback).setTextColor(csl);
                vback.setBackground(SkinStrings.tintDrawable(normal, csl));
                // The tinted back button is then hidden, so this header shows no back control.
                vback.setVisibility(View.GONE);
            }
        }

        View vtitle = header.findViewById(R.id.vtitle);
        if (vtitle != null && vtitle instanceof TextView) {
            ((TextView) vtitle).setTextColor(ThemeColors.colorTitle);
        }
    }

    /**
     * Opens a new FragDuerosExtension in dataInfo.frameId, handing it this page's dataInfo. It
     * passes true as the last argument, as the skill store switch does, while Tips1's Next passes
     * false.
     */
    protected void openExtensionPage() {
        // Returns silently when the fragment is no longer attached to an activity.
        if (null == getActivity()) {
            return;
        }
        if (dataInfo == null) {
            return;
        }
        FragDuerosExtension pager = new FragDuerosExtension();
        pager.setDataInfo(dataInfo);
        FragmentSwitcher.replaceFragment(getActivity(), dataInfo.frameId, pager, true);
    }
}
