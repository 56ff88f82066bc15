/*
 * Shows vTuner directory and station items in the row layout of QingTingRowAdapter, which it
 * extends. The list is handed over through replaceItems, and each row is filled in bind. Only
 * station rows get a second text (the station's location) and a visible preset button; directory
 * rows get an empty text and a hidden button. Either listener may be set or left null at any time,
 * because each click handler reads the field when the click happens, not when the row is bound.
 */
package com.galsaza.adapter.vtuner;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.qingting.QingTingRowAdapter;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;

import java.util.List;

/**
 * The rows of a vTuner list: directories and stations by name; a tap tells the
 * {@link OnItemClickListener}, a station's preset button the {@link OnPresetClickListener}.
 */
public class VTunerListAdapter extends QingTingRowAdapter<VTunerBaseItem> {
    public interface OnItemClickListener {
        void onItemClick(int position, VTunerBaseItem item);
    }

    public interface OnPresetClickListener {
        void onPresetClick(int position, VTunerBaseItem item);
    }

    private OnItemClickListener itemClickListener;
    private OnPresetClickListener presetClickListener;

    public VTunerListAdapter(Context context) {
        super(context);
    }

    public void setItems(List<VTunerBaseItem> items) {
        replaceItems(items);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnPresetClickListener(OnPresetClickListener listener) {
        this.presetClickListener = listener;
    }

    /**
     * Sets the texts, the button's visibility and both click handlers anew on every call, so
     * whatever row view is passed in ends up matching this item, whatever item it showed before.
     */
    @Override
    protected void bind(View row, final VTunerBaseItem item, final int position) {
        boolean station = item instanceof VTunerStationItem;
        setTexts(row, item.Title, station ? ((VTunerStationItem) item).StationLocation : "");
        View preset = row.findViewById(R.id.qingting_row_more);
        // GONE rather than INVISIBLE, so a directory row does not keep space for a button it never
        // shows.
        preset.setVisibility(station ? View.VISIBLE : View.GONE);
        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presetClickListener != null) {
                    // position and item are captured when the row is bound, so a click reports the
                    // item from this row's last bind.
                    presetClickListener.onPresetClick(position, item);
                }
            }
        });
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, item);
                }
            }
        });
    }
}
