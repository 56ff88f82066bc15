/*
 * Shows past search keywords followed by one extra row that clears all history, and every row uses
 * the same layout. The host passes in the keyword list with setHistory and a Listener with
 * setListener. A tap on a keyword, on its delete icon or on the trailing row goes to the listener
 * as onSearchSelected, onRemoveAt or onClearAll. When the list is null or empty the adapter
 * reports no rows at all, so the clear row only appears when there is real history.
 */
package com.zentalia.lpmstidalui.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmstidalui.R;

import java.util.List;

/**
 * Tidal搜索历史的适配器，用于显示搜索过的关键词
 */
public class SearchHistoryAdapter extends RecyclerView.Adapter {
    /**
     * Used only to look up the localized label of the clear-all row.
     */
    private Fragment fragment;
    private Listener listener;
    /**
     * Kept by reference as passed to setHistory, so the host must notify the adapter after it
     * changes or replaces the list.
     */
    private List<String> history;

    public void setHistory(List<String> data) {
        this.history = data;
    }

    public SearchHistoryAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((SearchHistoryHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the layout resource id as the view type lets createHolder inflate it directly
        // from viewType.
        return R.layout.item_new_tidal_serarch_history;
    }

    public SearchHistoryHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new SearchHistoryHolder(view);
    }

    public void bindHolder(SearchHistoryHolder holder, int position) {
        // Positions at or past the list size are the trailing clear-all row; with three keywords,
        // position 3 is that row, shown centered with no delete icon.
        if (position >= this.history.size()) {
            holder.deleteIcon.setVisibility(View.GONE);
            holder.text.setGravity(Gravity.CENTER);
            holder.text.setText(fragment.getString(R.string.new_tidal_Remove_all_history));
        } else {
            holder.deleteIcon.setVisibility(View.VISIBLE);
            // Restores the layout's own gravity, because a recycled holder may have been centered
            // by the clear-all branch above.
            holder.text.setGravity(holder.defaultGravity);
            holder.text.setText(history.get(position));
            holder.deleteIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // The reported position is the keyword's index in the history list.
                        listener.onRemoveAt(position);
                    }
                }
            });
        }
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // The same size check as in binding decides whether the tap clears everything
                    // or runs a search with this keyword.
                    if(position>=history.size()){
                        listener.onClearAll();
                    }else{
                        listener.onSearchSelected(history.get(position));
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Adds one row for clear-all, so three keywords give 4 rows and an empty or null list
        // gives 0.
        return history == null || history.isEmpty() ? 0 : (history.size()+1);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        void onClearAll();

        void onRemoveAt(int position);

        void onSearchSelected(String keyword);
    }

    public static class SearchHistoryHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView deleteIcon;
        public TextView text;
        /**
         * Read from the freshly inflated layout before any binding changes it, so binding can
         * restore it later.
         */
        public int defaultGravity;

        public SearchHistoryHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.tidal_search_history_item);
            deleteIcon = itemView.findViewById(R.id.tidal_search_history_del);
            text = itemView.findViewById(R.id.tidal_search_history);
            defaultGravity = text.getGravity();
        }
    }
}
