/*
 * Lists one kind of phone music search result, choosing each row's text by the search type. A row
 * tap reports the position and the whole list to the item listener, and a row's "More" button
 * reports the position and the search type to the more listener. When showMore is on, one extra
 * row follows the results, and tapping it reports -1 to the item listener. getView builds a fresh
 * row on every call instead of reusing convertView.
 */
package com.galsaza.adapter.search;

import android.content.Context;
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
 * One section of the phone music search results: songs (type 0), artists (1) or albums (2). A
 * song row shows title and artist, an artist row the artist, an album row the album. A row tap
 * tells the item listener; the row's "more" button tells the more listener with the search type as
 * action. With showMore, a last row offers the rest of the results (position -1 to the listener).
 */
public class LocalMusicSearchAdapter extends BaseAdapter {

    public interface OnItemClickListener {
        void onItemClick(int position, List<AlbumInfo> results);
    }

    public interface OnMoreClickListener {
        void onMoreClick(int index, int action, List<AlbumInfo> results);
    }

    private final Context context;
    private List<AlbumInfo> resultList = new ArrayList<AlbumInfo>();
    private int searchType = 0;
    private boolean showMore = false;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;

    public LocalMusicSearchAdapter(Context context) {
        this.context = context;
    }

    public void setSearchType(int type) {
        this.searchType = type;
    }

    public void setResultList(List<AlbumInfo> results) {
        // Null becomes an empty list, so getCount and getView never see null. The caller's list is
        // kept by reference.
        this.resultList = results == null ? new ArrayList<AlbumInfo>() : results;
    }

    public void setShowMore(boolean showMore) {
        this.showMore = showMore;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        this.moreClickListener = listener;
    }

    @Override
    public int getCount() {
        // The extra row is counted only when showMore is on. For example, 5 results give 6 rows.
        return resultList.size() + (showMore ? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        // The extra row has no item behind it, so it returns null.
        return position < resultList.size() ? resultList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Types 1 and 2 return the artist or album field as it is. Any other type is formatted as a
     * song: title "A" with artist "B" gives "A - B", and an empty or null artist gives just "A".
     */
    private String rowText(AlbumInfo info) {
        if (searchType == 1)
            return info.artist;
        if (searchType == 2)
            return info.album;
        return info.artist == null || info.artist.length() == 0 ? info.title : info.title + " - " + info.artist;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView text = new TextView(context);
        text.setTextColor(ThemeColors.colorOverlay);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Positions at or past the result count can only be the extra row, which has no button and
        // reports -1 instead of a position.
        if (position >= resultList.size()) {
            text.setText("More");
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(-1, resultList);
                }
            });
            return row;
        }
        text.setText(rowText(resultList.get(position)));
        Button more = new Button(context);
        more.setText("More");
        // Keeps the button from taking focus, so taps on the rest of the row still reach the row's
        // own listener.
        more.setFocusable(false);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null)
                    moreClickListener.onMoreClick(position, searchType, resultList);
            }
        });
        row.addView(more);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(position, resultList);
            }
        });
        return row;
    }
}
