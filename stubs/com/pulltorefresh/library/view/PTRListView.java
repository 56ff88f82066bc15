package com.pulltorefresh.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Stand-in for the pull-to-refresh library's list (PullToRefreshListView): a pullable ListView
 * that, as the library's does, holds one header row of its own (where the library shows its
 * loading line) before the adapter's rows, so that list positions are one past the adapter's.
 */
public class PTRListView extends PTRAdapterViewBase<ListView> {

    public PTRListView(Context context) {
        super(context);
    }

    public PTRListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addHeaderView(View header) {
        getRefreshableView().addHeaderView(header);
    }

    public int getHeaderViewsCount() {
        return getRefreshableView().getHeaderViewsCount();
    }

    public void setHeaderDividersEnabled(boolean enabled) {
        getRefreshableView().setHeaderDividersEnabled(enabled);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        listView.setId(android.R.id.list);
        listView.addHeaderView(new FrameLayout(context), null, false);
        return listView;
    }
}
