package com.galsaza.view.pagesmsccontent.qingtingfm;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;


import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

/**
 * The base of the QingTing pages: leaving the page, the empty hint and the end of a pull
 * (refresh or load-more).
 */
public class FragTabQingTingBase extends FragTabRadioBase {

    /** Leaves the page: pops it from the back stack. */
    public void goBack() {
        FragmentSwitcher.popBackStack(getActivity());
    }

    /** Ends the refresh and load-more states of the pull-to-refresh list. */
    protected void finishLoading() {
        if (pullRefreshLayout != null) {
            pullRefreshLayout.refreshCompleted();
            pullRefreshLayout.loadmoreCompleted();
        }
    }

}
