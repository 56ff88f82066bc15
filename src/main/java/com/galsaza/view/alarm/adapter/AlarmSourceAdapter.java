package com.galsaza.view.alarm.adapter;

import android.content.Context;

import com.galsaza.model.alarm.AlarmMusicItem;

import java.util.List;

/**
 * The music sources an alarm can play from, one row per source title.
 */
public class AlarmSourceAdapter extends TickListAdapter<AlarmMusicItem> {

    public AlarmSourceAdapter(Context context, List<AlarmMusicItem> items) {
        super(context);
        replaceData(items);
    }

    @Override
    protected String textOf(int position, AlarmMusicItem item) {
        return item.getTitle();
    }

    @Override
    protected boolean isTicked(AlarmMusicItem item) {
        return false;
    }
}
