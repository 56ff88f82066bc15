package com.galsaza.adapter;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * List of the source-switch menu: like the grid, but each row shows the icon beside the title.
 */
public class ListMenuAdapter extends GridMenuAdapter {

    public ListMenuAdapter(Context context) {
        super(context);
    }

    @Override
    protected int getOrientation() {
        return LinearLayout.HORIZONTAL;
    }
}
