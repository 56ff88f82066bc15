/*
 * Shows a QingTing category's live stations in the shared radio row and asks for more when the end
 * of the list is drawn. setItems swaps the list, and the base getView calls bind for each row.
 * bind sets the texts, hooks the row tap to playListener and, for the last row only, calls
 * pageListener with the next page number.
 */
package com.galsaza.adapter.qingting;

import android.content.Context;
import android.view.View;

import com.galsaza.model.qingting.StationItem;

import java.util.List;

/**
 * The live stations of a QingTing category: a tap on a row tells the {@link OnItemPlayListener};
 * showing the last row tells the {@link OnPageChangeListener} that the next page is wanted.
 */
public class StationAdapter extends QingTingRowAdapter<StationItem> {
    public interface OnItemPlayListener {
        void playFromPosition(int position, List<StationItem> items);
    }

    public interface OnPageChangeListener {
        void onPageChanged(int currentPageIndex, List<StationItem> currentItems);
    }

    private String imageUrl = "";
    private String title = "";
    private OnItemPlayListener playListener;
    private OnPageChangeListener pageListener;
    /**
     * Entries per page, used to turn the list size into the next page number.
     */
    private final int pageSize = 30;

    public StationAdapter(Context context) {
        super(context);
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
        replaceItems(items);
    }

    @Override
    protected void bind(View row, StationItem item, final int position) {
        setTexts(row, item.title, item.album == null || item.album.length() == 0 ? title : item.album);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playListener != null) {
                    playListener.playFromPosition(position, items);
                }
            }
        });
        // The listener is called each time the last row is bound, which includes redraws of that
        // row. With 30 stations the page passed is 30/30+1 = 2; with 45, integer division also
        // gives 45/30+1 = 2.
        if (position == items.size() - 1 && pageListener != null) {
            pageListener.onPageChanged(items.size() / pageSize + 1, items);
        }
    }
}
