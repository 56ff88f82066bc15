/*
 * Turns a mixed list of schedule rows into two row layouts chosen by runtime type: an
 * IOT4NormalTimeItem gets the switch layout, and every other row gets the time layout. Views are
 * built in code in onCreateViewHolder and filled in onBindViewHolder. Both listeners are read only
 * when an event fires, so they can be set before or after setItems.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalRateItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalTimeItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalTimeLightSwitchItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the light schedule page. A switch row shows its title, description and a switch
 * whose changes go to the check listener; a time row shows its time ("7:05 AM") and its weekdays,
 * and a tap on either goes to the rate listener.
 */
public class RateAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_SWITCH = 0;
    private static final int VIEW_TIME = 1;

    /** Told that a switch row was turned on or off. */
    public interface OnItemCheckListener {
        void onItemCheck(boolean isCheck, IOT4NormalTimeItem item);
    }

    /** Told that the weekdays or the time of a time row were tapped. */
    public interface OnRateClickListener {
        void onRateClick(IOT4NormalRateItem item);

        void onTimeClick(IOT4NormalRateItem item);
    }

    private final Context context;
    /**
     * Never null, since setItems swaps null for an empty list. The caller's list is kept as given,
     * so later edits to it show only after another setItems.
     */
    private List<IOT4NormalTimeLightSwitchItem> items = new ArrayList<>();
    private OnItemCheckListener checkListener;
    private OnRateClickListener rateListener;

    public RateAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<IOT4NormalTimeLightSwitchItem> items) {
        this.items = items != null ? items : new ArrayList<IOT4NormalTimeLightSwitchItem>();
        // Redraws every row, because there is no per-item diff.
        notifyDataSetChanged();
    }

    public void setOnItemCheckListener(OnItemCheckListener listener) {
        this.checkListener = listener;
    }

    public void setOnRateClickListener(OnRateClickListener listener) {
        this.rateListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Only IOT4NormalTimeItem maps to the switch layout; any other row, the base type
        // included, maps to the time layout.
        return items.get(position) instanceof IOT4NormalTimeItem ? VIEW_SWITCH : VIEW_TIME;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // 12dp is converted to pixels for the current screen; for example, at density 2.0 this
        // gives 24px on each side.
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        TextView first = new TextView(context);
        TextView second = new TextView(context);
        // The switch is made for both types but attached only in the switch layout, so every
        // holder has the same three fields.
        Switch toggle = new Switch(context);
        if (viewType == VIEW_SWITCH) {
            LinearLayout top = new LinearLayout(context);
            // Zero width with weight 1 lets the title take all the space left over, which keeps
            // the switch at the right edge.
            top.addView(first, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            top.addView(toggle);
            row.addView(top);
        } else {
            row.addView(first);
        }
        row.addView(second);
        return new RowHolder(row, first, second, toggle);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        RowHolder h = (RowHolder) holder;
        IOT4NormalTimeLightSwitchItem item = items.get(position);
        if (item instanceof IOT4NormalTimeItem) {
            final IOT4NormalTimeItem timeItem = (IOT4NormalTimeItem) item;
            h.first.setText(timeItem.getTitle());
            h.second.setText(timeItem.getDescription());
            // The old listener is removed before setChecked, so binding a recycled row does not
            // report the new row's state to the old row's item.
            h.toggle.setOnCheckedChangeListener(null);
            h.toggle.setChecked(timeItem.isChecked());
            h.toggle.setOnCheckedChangeListener((button, isChecked) -> {
                if (checkListener != null) {
                    checkListener.onItemCheck(isChecked, timeItem);
                }
            });
        } else if (item instanceof IOT4NormalRateItem) {
            final IOT4NormalRateItem rateItem = (IOT4NormalRateItem) item;
            // The hour is not padded but the minute is; hour 7, minute 5 and "AM" give "7:05 AM".
            h.first.setText(String.format("%d:%02d %s", rateItem.getHour(), rateItem.getMintue(), rateItem.getApm()));
            h.second.setText(rateItem.getRate());
            // A tap on the time opens time editing, while a tap on the weekday line below goes to
            // onRateClick.
            h.first.setOnClickListener(v -> {
                if (rateListener != null) {
                    rateListener.onTimeClick(rateItem);
                }
            });
            h.second.setOnClickListener(v -> {
                if (rateListener != null) {
                    rateListener.onRateClick(rateItem);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // Follows the current items list, which is never null.
        return items.size();
    }

    /** A row's views. */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView first;
        final TextView second;
        final Switch toggle;

        RowHolder(View itemView, TextView first, TextView second, Switch toggle) {
            super(itemView);
            this.first = first;
            this.second = second;
            this.toggle = toggle;
        }
    }
}
