/*
 * Lists the QingTing FM home page entries in the shared radio row, showing titles only. setData
 * replaces the list, setTabIndex decides whether header stations are recognised, and getView hides
 * the subtitle on every row and hides the more button on header rows.
 */
package com.galsaza.adapter.qingtingfm;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qingtingfm.MediaItem;
import com.galsaza.model.qingtingfm.StationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the QingTing FM home page for the current tab (0 stations, 1 favourites); header
 * rows are shown as titles.
 */
public class QingTingFMMainAdapter extends BaseAdapter {
    private final Context context;
    private List<MediaItem> data = new ArrayList<MediaItem>();
    private int tabIndex = 0;

    public QingTingFMMainAdapter(Context context) {
        this.context = context;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    public void setData(List<MediaItem> data) {
        // Null is replaced by an empty list, so getCount and getView never have to check for null.
        this.data = data == null ? new ArrayList<MediaItem>() : data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are the items' own ids, not their positions.
        return data.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qingting_row, parent, false);
        }
        MediaItem item = data.get(position);
        // A row counts as a header only on tab 0 and only for a StationItem whose isHeader is set;
        // on any other tab the same item keeps its more button.
        boolean header = tabIndex == 0 && item instanceof StationItem && ((StationItem) item).isHeader;
        ((TextView) convertView.findViewById(R.id.qingting_row_title)).setText(item.title);
        convertView.findViewById(R.id.qingting_row_subtitle).setVisibility(View.GONE);
        convertView.findViewById(R.id.qingting_row_more).setVisibility(header ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
