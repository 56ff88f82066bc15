/*
 * Puts header views in front of another adapter's items in one RecyclerView. Header k sits at
 * position k with view type 100000 + k. Any later position p goes to the inner adapter as p minus
 * the header count, both for view types and for binding. Changes that the inner adapter reports
 * are passed on shifted by the header count, so its positions stay aligned with the wrapper's.
 */
package com.zentalia.lpmsrecyclerview.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and shows header views above its items. Headers take the first positions;
 * every other position is handed to the wrapped adapter, shifted by the header count.
 */
public class WrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /** View types at and above this value are headers; the offset is the header's index. */
    private static final int TYPE_HEADER_BASE = 100000;

    private final RecyclerView.Adapter innerAdapter;
    private final List<View> headerViews = new ArrayList<>();

    public WrapperAdapter(RecyclerView.Adapter adapter) {
        this.innerAdapter = adapter;
        // Listening here keeps the wrapper's rows in step with the inner adapter's own
        // notifications.
        innerAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            // Range changes are passed on at their positions past the headers.
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                notifyItemRangeChanged(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyItemRangeInserted(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                notifyItemRangeRemoved(positionStart + headerViews.size(), itemCount);
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                // The move is forwarded as one item moved between the two shifted positions.
                notifyItemMoved(fromPosition + headerViews.size(), toPosition + headerViews.size());
            }
        });
    }

    public void addHeaderView(View view) {
        if (!headerViews.contains(view)) {
            headerViews.add(view);
            // A new header shifts every later position, so the whole list is redrawn; a view that
            // was already added is ignored.
            notifyDataSetChanged();
        }
    }

    public void clearHeaders() {
        headerViews.clear();
        notifyDataSetChanged();
    }

    public int getHeadersCount() {
        return headerViews.size();
    }

    public RecyclerView.Adapter getInnerAdapter() {
        return innerAdapter;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerViews.size()) {
            return TYPE_HEADER_BASE + position;
        }
        return innerAdapter.getItemViewType(position - headerViews.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Only types inside the current header range count as headers, so an inner view type of
        // 100000 or more beyond them still reaches the inner adapter. With two headers, types
        // 100000 and 100001 are headers.
        if (viewType >= TYPE_HEADER_BASE && viewType - TYPE_HEADER_BASE < headerViews.size()) {
            View header = headerViews.get(viewType - TYPE_HEADER_BASE);
            // A view can have only one parent, so the header is detached from any earlier parent
            // before a new holder wraps it.
            if (header.getParent() instanceof ViewGroup) {
                ((ViewGroup) header.getParent()).removeView(header);
            }
            return new RecyclerView.ViewHolder(header) {
            };
        }
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Headers are shown as they were given and need no binding.
        if (position < headerViews.size()) {
            return;
        }
        innerAdapter.onBindViewHolder(holder, position - headerViews.size());
    }

    @Override
    public int getItemCount() {
        // Two headers and ten inner items give twelve positions.
        return headerViews.size() + innerAdapter.getItemCount();
    }
}
