/*
 * Lists streaming qualities in the row layout: setItems stores them, and bind fills each reused
 * row with the quality name, a check icon and an opacity taken from the item's flags.
 */
package com.galsaza.adapter.qobuz;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.qobuz.QobuzStreamingItem;

import java.util.List;

/**
 * The streaming qualities with the chosen one marked; qualities the account may not choose are
 * dimmed. A tap goes to the listener.
 */
public class QobuzStreamingAdapter extends QobuzItemsAdapter<QobuzStreamingItem> {
    private OnItemClickListener itemClickListener;

    public QobuzStreamingAdapter(Context context) {
        super(context, R.layout.item_qobuz_row);
    }

    public void setItems(List<QobuzStreamingItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    protected void bind(View cell, QobuzStreamingItem item, final int position) {
        // The empty subtitle hides that line, and the null image leaves the cover as it is.
        QobuzItemViews.bind(cell, item.name, "", null);
        ImageView check = (ImageView) cell.findViewById(R.id.qobuz_item_check);
        check.setImageResource(item.icon_id);
        // INVISIBLE rather than GONE keeps the check's space, so names stay aligned whether or not
        // a row is the chosen one.
        check.setVisibility(item.bChecked ? View.VISIBLE : View.INVISIBLE);
        // Dimming is only visual: the click below is reported for disabled qualities too, so the
        // listener must check enable itself.
        cell.setAlpha(item.enable ? 1f : 0.4f);
        cell.setOnClickListener(v -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        });
    }

    /**
     * Told which quality was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
