/*
 * Fills a list widget with rows of past search text, each showing an item's searchKey beside an
 * icon whose taps go to an OnIconClickListener. getView inflates item_menu_history only for new
 * rows and keeps the looked-up icon and title in a ViewHolder stored as the row's tag. Every bind
 * then resets the text, theme colors and click handler. The adapter reads the caller's list
 * directly, so edits to it show once the widget redraws.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.HistoryItem;

import config.ThemeColors;

import java.util.List;

public class HistoryAdapter extends BaseAdapter {
    Context context;
    List<HistoryItem> items;
    /**
     * Read when the icon is tapped, so it may be set or replaced after rows exist; while it is
     * null, taps do nothing.
     */
    OnIconClickListener listener;

    public interface OnIconClickListener {
        void onIconClick(int i, List<HistoryItem> list);
    }

    class ViewHolder {
        public ImageView icon;
        public TextView title;

        ViewHolder() {
        }
    }

    public boolean isHideIcon() {
        return this.hideIcon;
    }

    /**
     * When true, rows get no icon image, but the icon view still receives the click handler below.
     */
    private boolean hideIcon;

    public HistoryAdapter(Context context, List<HistoryItem> items, boolean hideicon) {
        this.context = context;
        this.items = items;
        this.hideIcon = hideicon;
    }

    public List<HistoryItem> getItems() {
        return this.items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    /**
     * Returns the boxed position, not the HistoryItem; callers get the item through
     * getItems().get(position).
     */
    @Override
    public Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public long getItemId(int position) {
        return (long) position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the row keeps no layout params from the list; this runs
            // only when there is no recycled view to reuse.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_menu_history, null);
            holder.icon = (ImageView) convertView.findViewById(R.id.vicon);
            holder.title = (TextView) convertView.findViewById(R.id.vtitle);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        HistoryItem item = this.items.get(position);
        // Both branches set the image, so a recycled row never keeps the icon state of its
        // previous position.
        if (!this.hideIcon) {
            holder.icon.setImageResource(R.drawable.select_icon_search_del_history);
        } else {
            holder.icon.setImageDrawable(null);
        }
        holder.title.setText(item.searchKey);
        convertView.setBackgroundColor(ThemeColors.colorContentBg);
        holder.title.setTextColor(ThemeColors.colorOverlay);
        // A new handler is made on each bind so a recycled row reports the position it now shows,
        // not the one it was inflated for, along with the whole list.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HistoryAdapter.this.listener != null) {
                    HistoryAdapter.this.listener.onIconClick(position, HistoryAdapter.this.items);
                }
            }
        });
        return convertView;
    }

    public void setOnIconClickListener(OnIconClickListener listener) {
        this.listener = listener;
    }
}
