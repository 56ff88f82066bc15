package com.galsaza.adapter.tidal;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.utils.glide.GlideMgtUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the TIDAL list and grid adapters: holds the rows' items and shows each as a row of the
 * given layout with a cover, a title, a subtitle and a "more" button, which subclasses fill.
 */
public abstract class TidalRowAdapter<T> extends BaseAdapter {
    protected final Context context;
    protected List<T> items = new ArrayList<>();
    private final int layoutId;

    protected TidalRowAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    /** The views of one row. */
    protected static class RowHolder {
        public View row;
        public ImageView cover;
        public TextView title;
        public TextView subtitle;
        public View more;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
        RowHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            holder = new RowHolder();
            holder.row = convertView;
            holder.cover = convertView.findViewById(R.id.tidal_row_cover);
            holder.title = convertView.findViewById(R.id.tidal_row_title);
            holder.subtitle = convertView.findViewById(R.id.tidal_row_subtitle);
            holder.more = convertView.findViewById(R.id.tidal_row_more);
            convertView.setTag(holder);
        } else {
            holder = (RowHolder) convertView.getTag();
        }
        bind(holder, position, items.get(position));
        return convertView;
    }

    /** Fills the row's views for the item at the position. */
    protected abstract void bind(RowHolder holder, int position, T item);

    /** Loads the picture at url into the view, or shows the placeholder for none. */
    protected void loadCover(ImageView view, String url) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            view.setImageResource(R.drawable.global_images);
            return;
        }
        GlideMgtUtil.loadStringRes(context, view, url, GlideMgtUtil.defConfig, null);
    }

    /** Hides the row's "more" button; a tap on the row runs tap. */
    protected static void plainRow(RowHolder holder, View.OnClickListener tap) {
        if (holder.more != null) {
            holder.more.setVisibility(View.GONE);
        }
        holder.row.setOnClickListener(tap);
    }

    protected static void setText(TextView view, String text) {
        if (view != null) {
            view.setText(text == null ? "" : text);
        }
    }
}
