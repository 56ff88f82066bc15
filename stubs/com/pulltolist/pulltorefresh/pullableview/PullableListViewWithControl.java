package com.pulltolist.pulltorefresh.pullableview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the pull-to-refresh list library's PullableListViewWithControl: the
 * {@link PullableListView} under the name that pages use where they switch its pulls off.
 */
public class PullableListViewWithControl extends PullableListView {

    public PullableListViewWithControl(Context context) {
        super(context);
    }

    public PullableListViewWithControl(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableListViewWithControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
