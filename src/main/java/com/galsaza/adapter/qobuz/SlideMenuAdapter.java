/*
 * Draws the side menu rows: bind compares each entry's title with selectedTitle to choose between
 * its two icons and the row's selected state, and reports taps by position.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzMenuItem;

import java.util.List;

/**
 * The Qobuz side menu; the entry whose title is the selected one shows its selected icon. A tap
 * goes to the listener.
 */
public class SlideMenuAdapter extends QobuzItemsAdapter<QobuzMenuItem> {
    /**
     * Empty until set, so at first no entry is selected unless one has an empty title.
     */
    private String selectedTitle = "";
    private ItemClickListener itemClickListener;

    public SlideMenuAdapter(Context context) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setItems(List<QobuzMenuItem> items) {
        replaceItems(items);
    }

    public void setSelectedTitle(String selectedTitle) {
        // Rows already shown keep their old state until they are bound again; this setter does not
        // refresh the list.
        this.selectedTitle = selectedTitle;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzMenuItem item, final int position) {
        // Matching is by title text, so entries sharing a title are all shown selected.
        boolean selected = item.title.equals(selectedTitle);
        QobuzItemViews.bind(cell, item.title, "", null);
        // The cover view holds the menu icon; bind got a null image, so only this line sets it.
        ImageView icon = (ImageView) cell.findViewById(R.id.qobuz_item_cover);
        icon.setImageResource(selected ? item.selectedIconRes : item.defaultIconRes);
        cell.setSelected(selected);
        cell.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    /**
     * Told which entry was tapped.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }
}
