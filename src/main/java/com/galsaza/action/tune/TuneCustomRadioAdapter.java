/*
 * Binds each custom radio stream to a list row: name and link go in the row's texts, the more
 * button shows only while the item is in edit mode, and a checked item's row is activated. Taps
 * are passed on by position to the listener given through setListener.
 */
package com.galsaza.action.tune;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.qingting.QingTingRowAdapter;
import com.galsaza.model.tunein.TuneCustomRadioItem;

import java.util.List;

/**
 * The user's own radio streams: name and link; a tap tells the {@link OnItemClickListener2}.
 * A checked row is marked.
 */
public class TuneCustomRadioAdapter extends QingTingRowAdapter<TuneCustomRadioItem> {
    public interface OnItemClickListener2 {
        void onItemClick(int position);
    }

    private OnItemClickListener2 listener;

    public TuneCustomRadioAdapter(Context context) {
        super(context);
    }

    public void setItems(List<TuneCustomRadioItem> items) {
        replaceItems(items);
    }

    public void setListener(OnItemClickListener2 listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(View row, TuneCustomRadioItem item, final int position) {
        setTexts(row, item.name, item.link);
        row.findViewById(R.id.qingting_row_more).setVisibility(item.bEdit ? View.VISIBLE : View.GONE);
        row.setActivated(item.bChecked);
        // The listener field is read when the tap happens, so a listener set after binding still
        // gets taps, and with none set a tap does nothing; position is the one captured at bind
        // time.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }
}
