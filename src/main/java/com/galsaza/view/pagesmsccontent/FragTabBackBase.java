package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.galsaza.AudioCast.R;

import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.page.PageViewInitializer;

/**
 * Base of the content pages that have a header with a back button. It keeps the page's inflated
 * root in rootView and gives the page hooks to find its views, bind its listeners and apply the
 * theme.
 */
public class FragTabBackBase extends FragTabMoreDlgShower {

    /**
     * The page's inflated root; subclasses set it in onCreateView and keep it across re-creation.
     */
    protected View rootView = null;

    /**
     * The page's layout, for pages that inflate it through this; 0 when the page inflates its own.
     */
    protected int getLayoutId() {
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getLayoutId() == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutId(), null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        initView();
        initViews();
        initData();
        bindListeners();
        applyTheme();
        return rootView;
    }

    /**
     * Whether the page runs in the alarm's music chooser, where a picked track becomes the alarm's
     * source instead of being played.
     */
    protected boolean alarmMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        alarmMode = activity instanceof AlarmMusicSelectActivity;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    /**
     * Leaves the page from its header's Back: pops it when the back stack holds it, else
     * navigateBack().
     */
    protected void goBack() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        if (activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            FragmentSwitcher.popBackStack(activity);
        } else {
            navigateBack();
        }
    }

    /**
     * Leaves a page with nothing under it: in the main pager the side menu shows again, any other
     * activity is finished.
     */
    protected void navigateBack() {
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    /**
     * Applies the theme to the page header (background, back button, title, more button).
     */
    public void initPageView(View v) {
        new PageViewInitializer().initPageView(v);
    }

    /**
     * Sets the text of the page's empty view (emtpy_textview), shown when the list has nothing.
     */
    protected void setEmptyText(View rootView, String text) {
        if (rootView == null)
            return;
        View v = rootView.findViewById(R.id.emtpy_textview);
        if (v instanceof TextView)
            ((TextView) v).setText(text);
    }

    /**
     * Shows or hides the page's empty view (emtpy_layout).
     */
    protected void setEmptyVisible(View rootView, boolean show) {
        if (rootView == null)
            return;
        View v = rootView.findViewById(R.id.emtpy_layout);
        if (v != null)
            v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hooks of the page's set-up, which subclasses override and call from onCreateView in this
     * order: find the views, fill them with data, bind the listeners, apply the theme.
     */
    protected void initView() {
    }

    protected void initViews() {
    }

    protected void initData() {
    }

    protected void initUtils() {
    }

    protected void bindListeners() {
    }

    protected void setListeners() {
    }

    protected void initListeners() {
    }

    protected void applyTheme() {
    }
}
