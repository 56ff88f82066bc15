package com.galsaza.view.alarm.adapter;

import android.content.Context;

import com.galsaza.view.alarm.bean.RateItem;

import java.util.List;

/**
 * The weekday rows of the alarm repeat chooser, each ticked when its item is selected.
 */
public class RateAdapter extends TickListAdapter<RateItem> {

    public RateAdapter(Context context) {
        super(context);
    }

    public void setData(List<RateItem> data) {
        replaceData(data);
    }

    @Override
    protected String textOf(int position, RateItem item) {
        return item.label;
    }

    @Override
    protected boolean isTicked(RateItem item) {
        return item.selectState == 1;
    }
}
