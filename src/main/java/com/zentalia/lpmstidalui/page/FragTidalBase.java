package com.zentalia.lpmstidalui.page;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zentalia.baseui.BaseFragment;

/**
 * Base of the TIDAL pages: binds the listeners in {@link #bindListeners()}, keeps the page's
 * modes (opened for an alarm, from the menu, after a logout) and shows or hides the page's
 * empty-list hint.
 */
public abstract class FragTidalBase extends BaseFragment {
    protected boolean alarmMode;
    protected boolean fromMenu;
    protected boolean logoutState;
    private TextView emptyView;

    /** Set before the page is attached when it picks music for an alarm. */
    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
    }

    /** Set when the page is opened from the source menu. */
    public void setFromMenu(boolean fromMenu) {
        this.fromMenu = fromMenu;
    }

    /** Set when the page is shown again after the account was signed out. */
    public void setLogoutState(boolean logoutState) {
        this.logoutState = logoutState;
    }

    protected void setEmptyView(TextView view) {
        this.emptyView = view;
    }

    /** Shows the empty hint with the text (an empty text keeps the current one), or hides it. */
    protected void showEmptyState(boolean show, String text) {
        if (emptyView == null) {
            return;
        }
        if (show) {
            if (!TextUtils.isEmpty(text)) {
                emptyView.setText(text);
            }
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        bindListeners();
    }

    /** Sets the page's click and refresh listeners; runs after initViews. */
    protected void bindListeners() {
    }
}
