package com.galsaza.adapter.iheartradio;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.utils.glide.GlideMgtUtil;

import java.util.List;

/**
 * Base of the iHeartRadio list and grid adapters: it holds the items and shows each in an
 * iheartradio_item row (cover, title, subtitle and a "more" button). A click on the row tells the
 * item click callback, a click on the "more" button tells the album click callback; both get the
 * position and the whole list. Subclasses say what each item shows.
 */
public abstract class IHeartRadioBaseAdapter<T> extends BaseAdapter {

    /** Told that an item was picked (played or opened). */
    public interface ItemClickCallback<T> {
        void onItemClick(int position, List<T> items);
    }

    /** Told that an item's "more" button was pressed (its options menu). */
    public interface AlbumClickCallback<T> {
        void onAlbumClick(int position, List<T> items);
    }

    protected final Context context;
    protected List<T> items;
    protected ItemClickCallback<T> itemClickCallback;
    protected AlbumClickCallback<T> albumClickCallback;
    /** In the alarm chooser a pick selects the item, so the "more" button is hidden. */
    protected boolean alarmMode = false;

    protected IHeartRadioBaseAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickCallback(ItemClickCallback<T> callback) {
        this.itemClickCallback = callback;
    }

    public void setAlbumClickCallback(AlbumClickCallback<T> callback) {
        this.albumClickCallback = callback;
    }

    public void setAlarmMode(boolean alarmMode) {
        this.alarmMode = alarmMode;
        notifyDataSetChanged();
    }

    /** Replaces the items (null for none) and redraws. */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    protected abstract String getTitle(T item);

    protected abstract String getSubtitle(T item);

    /** The cover's address; "" shows the placeholder, null shows no cover. */
    protected abstract String getImageUrl(T item);

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.iheartradio_item, parent, false);
        }
        T item = getItem(position);
        ((TextView) convertView.findViewById(R.id.iheartradio_item_title)).setText(getTitle(item));
        TextView subtitle = (TextView) convertView.findViewById(R.id.iheartradio_item_subtitle);
        String subtitleText = getSubtitle(item);
        subtitle.setText(subtitleText);
        subtitle.setVisibility(subtitleText == null || subtitleText.length() == 0 ? View.GONE : View.VISIBLE);
        ImageView cover = (ImageView) convertView.findViewById(R.id.iheartradio_item_cover);
        String imageUrl = getImageUrl(item);
        cover.setVisibility(imageUrl == null ? View.GONE : View.VISIBLE);
        cover.setImageResource(R.drawable.iheartradio_item_cover);
        if (imageUrl != null && imageUrl.length() > 0) {
            GlideMgtUtil.loadStringRes(parent.getContext(), cover, imageUrl, GlideMgtUtil.defConfig, null);
        }
        View more = convertView.findViewById(R.id.iheartradio_item_more);
        more.setVisibility(alarmMode || albumClickCallback == null ? View.GONE : View.VISIBLE);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (albumClickCallback != null) {
                    albumClickCallback.onAlbumClick(position, items);
                }
            }
        });
        if (itemClickCallback == null) {
            // without a callback the list or grid's own item click listener handles the row
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        } else {
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickCallback.onItemClick(position, items);
                }
            });
        }
        return convertView;
    }
}
