package com.zentalia.amazonmusic_library.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.bean.PrimeMusicSearchHistoryItem;

import java.util.List;

/**
 * Shows past searches of Amazon Music as rows. A last row without a date (0) is the "clear recent
 * searches" row: tapping it clears the history, tapping another row searches again.
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter<SearchHistoryAdapter.Holder> {

    /** Told which search was tapped, or that the history is to be cleared. */
    public interface OnHistoryClickListener {
        void onHistoryClick(String searchKey);

        void onClearHistory();
    }

    private final Context context;
    private final List<PrimeMusicSearchHistoryItem> items;
    private OnHistoryClickListener listener;

    public SearchHistoryAdapter(Context context, List<PrimeMusicSearchHistoryItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setOnHistoryClickListener(OnHistoryClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_prime_search_history, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        final PrimeMusicSearchHistoryItem item = items.get(position);
        holder.text.setText(item.searchKey);
        final boolean clearRow = position == items.size() - 1 && item.searchDate == 0;
        holder.itemView.setOnClickListener(v -> {
            if (listener == null) {
                return;
            }
            if (clearRow) {
                listener.onClearHistory();
            } else {
                listener.onHistoryClick(item.searchKey);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** The view of one row. */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView text;

        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.prime_history_tv);
        }
    }
}
