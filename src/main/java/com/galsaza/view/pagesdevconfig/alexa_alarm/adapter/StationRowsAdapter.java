package com.galsaza.view.pagesdevconfig.alexa_alarm.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the alarm tone station lists: each row shows the station name and, on the selected
 * station, a tick; a tap on a row is handed to the row click listener. Subclasses supply the name,
 * the selected flag and the row holder.
 */
abstract class StationRowsAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    /** Told which row was tapped. */
    public interface RowClickListener {
        void onItemClick(int position);
    }

    protected final Context context;
    private List<T> items = new ArrayList<>();
    private RowClickListener listener;

    StationRowsAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<T> items) {
        this.items = items != null ? items : new ArrayList<T>();
        notifyDataSetChanged();
    }

    protected void setRowClickListener(RowClickListener listener) {
        this.listener = listener;
    }

    protected abstract String nameOf(T item);

    protected abstract boolean isSelected(T item);

    /** A holder for a row with this name view and tick view. */
    protected abstract VH createHolder(View row, TextView name, TextView tick);

    protected abstract void bindRow(VH holder, String name, boolean selected);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        row.setPadding(pad, pad, pad, pad);
        TextView name = new TextView(context);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView tick = new TextView(context);
        tick.setText("\u2713");
        row.addView(tick);
        return createHolder(row, name, tick);
    }

    @Override
    public void onBindViewHolder(VH holder, final int position) {
        T item = items.get(position);
        bindRow(holder, nameOf(item), isSelected(item));
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
