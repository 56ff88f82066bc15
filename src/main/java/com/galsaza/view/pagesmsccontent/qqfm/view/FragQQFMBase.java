/*
 * Holds the state shared by this package's pages: category id, album id, title and album name.
 * Callers set these before showing a page, and subclasses read them when loading data and building
 * URLs. It also registers and unregisters pages as AlbumInfoManager observers. Its back action
 * pops the fragment stack inside MusicContentPagersActivity and finishes any other host activity.
 */
package com.galsaza.view.pagesmsccontent.qqfm.view;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;


import com.galsaza.model.albuminfo.AlbumInfoManager;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

public class FragQQFMBase extends FragTabRadioBase {

    /**
     * Both ids default to "0" when a caller sets none.
     */
    String categoryId = "0";
    String albumId = "0";
    String title = "";
    String albumName = "";

    @Override
    public void initPageView(View parent) {
        super.initPageView(parent);

    }

    public void setCategoryId(String cid) {
        categoryId = cid;
    }

    /** Registers this page for play-state changes (true) or stops listening (false). */
    protected void setObserverEnabled(boolean enabled) {
        if (enabled) {
            AlbumInfoManager.getInstance().addObserver(this);
        } else {
            AlbumInfoManager.getInstance().deleteObserver(this);
        }
    }

    public void setTitle(String t) {
        title = t;
    }

    public void goBack() {
        FragmentActivity act = getActivity();
        // A detached fragment has no host, so back does nothing.
        if (act == null) {
            return;
        }
        if (act instanceof MusicContentPagersActivity) {
            FragmentSwitcher.popBackStack(act);
        } else {
            act.finish();
        }
    }

}
