package com.galsaza.view.alarm.adapter;

import android.content.Context;

import com.galsaza.model.AlbumInfo;

import java.util.List;

/**
 * The device's presets offered as alarm music: "number. title", ticked on the chosen one
 * (iMoreStatus 1).
 */
public class PresetAdapter extends TickListAdapter<AlbumInfo> {

    public PresetAdapter(Context context) {
        super(context);
    }

    public void setData(List<AlbumInfo> data) {
        replaceData(data);
    }

    @Override
    protected String textOf(int position, AlbumInfo item) {
        return (position + 1) + ". " + (item.title == null ? "" : item.title);
    }

    @Override
    protected boolean isTicked(AlbumInfo item) {
        return item.iMoreStatus == 1;
    }
}
