/*
 * Holds the text lines reported during a throughput test and shows each one as a row of a
 * RecyclerView. The fragment appends lines one at a time with addItem, which notifies the view of
 * each insert. setItems replaces the whole list and sends no notification, so the caller must call
 * notifyDataSetChanged after it. A null list counts as empty.
 */
package com.galsaza.view.pagesdevcenter.local.iperf;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.AudioCast.R;

import java.util.ArrayList;
import java.util.List;

public class IperfInfoAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<String> items = new ArrayList<>();

    public IperfInfoAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to it show up here.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public List<String> getItems() {
        return items;
    }

    public void addItem(String item) {

        // Null or empty strings are dropped, so they never become blank rows.
        if (TextUtils.isEmpty(item)) {
            return;
        }

        // Rebuilds the list after setItems(null) so appending can continue.
        if (items == null) {
            items = new ArrayList<>();
        }

        // Appends at the end: with 3 items the new one lands at index 3, and both notifications
        // use size() - 1 = 3.
        items.add(items.size(), item);
        notifyItemInserted(items.size() - 1);
        notifyItemRangeChanged(items.size() - 1, 1);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return buildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        fillViewHolder((IperfInfoViewHolder) holder, position);
    }

    public IperfInfoViewHolder buildViewHolder(ViewGroup parent, int viewType) {

        // Inflated with a null parent, so the layout_ attributes on the item's root are not
        // applied against the RecyclerView.
        View itemContainer = LayoutInflater.from(context).inflate(R.layout.item_iperf_network_info, null);
        return new IperfInfoViewHolder(itemContainer);
    }

    public void fillViewHolder(IperfInfoViewHolder holder, int position) {

        String info = items.get(position);
        holder.infoText.setText(info);
    }


    /**
     * Caches the row's text view so binding does not have to look it up again.
     */
    public static class IperfInfoViewHolder extends RecyclerView.ViewHolder {

        public TextView infoText;
        public IperfInfoViewHolder(View container) {
            super(container);

            infoText = container.findViewById(R.id.tv_info);
        }
    }

}
