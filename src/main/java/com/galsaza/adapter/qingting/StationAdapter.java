package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qingting.StationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The live stations of a QingTing category: a tap on a row tells the {@link OnItemPlayListener};
 * showing the last row tells the {@link OnPageChangeListener} that the next page is wanted.
 */
public class StationAdapter extends BaseAdapter {
    public interface OnItemPlayListener {
        void playFromPosition(int position, List<StationItem> items);
    }

    public interface OnPageChangeListener {
        void onPageChanged(int currentPageIndex, List<StationItem> currentItems);
    }

    private final Context context;
    private List<StationItem> items = new ArrayList<StationItem>();
    private String imageUrl = "";
    private String title = "";
    private OnItemPlayListener playListener;
    private OnPageChangeListener pageListener;
    private final int pageSize = 30;

    public StationAdapter(Context context) {
        this.context = context;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setOnItemPlayListener(OnItemPlayListener listener) {
        this.playListener = listener;
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        this.pageListener = listener;
    }

    public List<StationItem> getItems() {
        return items;
    }

    public void setItems(List<StationItem> items) {
        this.items = items == null ? new ArrayList<StationItem>() : items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qingting_row, parent, false);
        }
        StationItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.qingting_row_title)).setText(item.title);
        ((TextView) convertView.findViewById(R.id.qingting_row_subtitle)).setText(
                item.album == null || item.album.length() == 0 ? title : item.album);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playListener != null) {
                    playListener.playFromPosition(position, items);
                }
            }
        });
        if (position == items.size() - 1 && pageListener != null) {
            pageListener.onPageChanged(items.size() / pageSize + 1, items);
        }
        return convertView;
    }
}
