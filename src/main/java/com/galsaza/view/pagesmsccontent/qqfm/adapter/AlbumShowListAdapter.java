package com.galsaza.view.pagesmsccontent.qqfm.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The shows of a QQ FM album; a tap on a row tells the {@link OnItemClickListener} the row and
 * the list. While refreshing, taps are ignored.
 */
public class AlbumShowListAdapter extends QQFMListAdapter<AlbumInfo> {
    /** Told the tapped row and the whole list. */
    public interface OnItemClickListener {
        void onItemClick(int position, List albumInfos);
    }

    private OnItemClickListener listener;
    private boolean refreshing = false;

    public AlbumShowListAdapter(Context context) {
        super(context);
    }

    public List<AlbumInfo> getItems() {
        return items;
    }

    public void setItems(List<AlbumInfo> list) {
        items = list == null ? new ArrayList<AlbumInfo>() : list;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    @Override
    protected String titleOf(AlbumInfo item) {
        return item.title;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !refreshing) {
                    listener.onItemClick(position, items);
                }
            }
        });
        return row;
    }
}
