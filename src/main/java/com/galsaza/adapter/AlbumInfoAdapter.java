/*
 * Turns a list of AlbumInfo entries into list rows built in code: a text column with title and
 * subtitle, plus an optional "more" button. setDisplayType and setViewMoreType decide how getView
 * composes each row. The taps it wires go through the protected hooks onRowClick and onMoreClick,
 * which subclasses in this package override to send taps to their own listeners instead of the two
 * set here.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.model.AlbumInfo;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * List of tracks or albums: each row shows the title and, below it, the artist (and the album in
 * the TYPE_THIRD display), with a "more" button at the end unless ViewMoreType.TYPE_INVISIBLE is
 * set. A row tap and a "more" tap each tell their listener the position and the whole list.
 */
public class AlbumInfoAdapter extends BaseAdapter {

    /** How much of an entry a row shows; TYPE_THIRD adds the album to the artist line. */
    public enum ViewDisplayType {
        /**
         * Any other value, including the default null, leaves the subtitle as the artist alone.
         */
        TYPE_THIRD
    }

    /** Whether rows show the "more" button. */
    public enum ViewMoreType {
        /**
         * With the default null the button is shown, since getView hides it only for this exact
         * value.
         */
        TYPE_INVISIBLE
    }

    public interface OnItemClickListener {
        void onItemClick(int position, List<AlbumInfo> items);
    }

    public interface OnMoreClickListener {
        void onMoreClick(int position, List<AlbumInfo> items);
    }

    protected final Context context;
    /**
     * Never null: setData swaps a null argument for an empty list, and getCount, getItem and
     * getView read it without checks.
     */
    private List<AlbumInfo> data = new ArrayList<AlbumInfo>();
    private ViewDisplayType displayType = null;
    private ViewMoreType viewMoreType = null;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public AlbumInfoAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<AlbumInfo> data) {
        // The caller's list itself is kept, not a copy, and nothing is redrawn here.
        this.data = data == null ? new ArrayList<AlbumInfo>() : data;
    }

    public List<AlbumInfo> getData() {
        return data;
    }

    public void setDisplayType(ViewDisplayType type) {
        this.displayType = type;
    }

    public void setViewMoreType(ViewMoreType type) {
        this.viewMoreType = type;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    /**
     * Told when a row is tapped.
     */
    protected void onRowClick(int position) {
        // The live data list is passed, so the listener sees the same object the adapter draws
        // from.
        if (itemClickListener != null)
            itemClickListener.onItemClick(position, data);
    }

    /**
     * Told when a row's "more" button is tapped.
     */
    protected void onMoreClick(int position) {
        if (moreClickListener != null)
            moreClickListener.onMoreClick(position, data);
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
        // Ids are positions, so an entry's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is built on every call and convertView is ignored, so nothing from an
        // earlier row carries over.
        AlbumInfo info = data.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundColor(ThemeColors.colorContentBg);
        // Ten density-independent pixels: at density 2.0 the padding is 20 px on each side.
        int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setSingleLine(true);
        title.setText(info.title);
        title.setTextColor(ThemeColors.colorOverlay);
        TextView subtitle = new TextView(context);
        subtitle.setSingleLine(true);
        // With artist "A" and album "B" in TYPE_THIRD the subtitle is "A - B"; with a null artist
        // it is "B"; outside TYPE_THIRD or with an empty album it stays "A", or empty for a null
        // artist.
        String sub = info.artist == null ? "" : info.artist;
        if (displayType == ViewDisplayType.TYPE_THIRD && !TextUtils.isEmpty(info.album))
            sub = TextUtils.isEmpty(sub) ? info.album : sub + " - " + info.album;
        subtitle.setText(sub);
        subtitle.setTextColor(ThemeColors.colorSecondary);
        texts.addView(title);
        texts.addView(subtitle);
        // Zero width with weight 1 lets the text column take all the width the button leaves.
        row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (viewMoreType != ViewMoreType.TYPE_INVISIBLE) {
            Button more = new Button(context);
            more.setText("More");
            // Kept unfocusable so the button does not take focus away from its row in the list.
            more.setFocusable(false);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the hook, so a subclass override decides where the tap lands;
                    // position is the one bound when the row was built.
                    onMoreClick(position);
                }
            });
            row.addView(more);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClick(position);
            }
        });
        return row;
    }
}
