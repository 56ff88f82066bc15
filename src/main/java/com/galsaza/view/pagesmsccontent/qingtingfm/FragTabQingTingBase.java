package com.galsaza.view.pagesmsccontent.qingtingfm;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;

/**
 * The base of the QingTing pages: the end of a pull (refresh or load-more).
 */
public class FragTabQingTingBase extends FragTabRadioBase {

    /** Ends the refresh and load-more states of the pull-to-refresh list. */
    protected void finishLoading() {
        if (pullRefreshLayout != null) {
            pullRefreshLayout.refreshCompleted();
            pullRefreshLayout.loadmoreCompleted();
        }
    }

}
