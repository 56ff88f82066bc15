package com.zentalia.amazonmusic_library.view.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.amazonmusic_library.bean.NodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the nodes of an Amazon Music page for a list, and tells a listener which node was tapped,
 * with the node after it (the one it leads into, when there is one) and its position.
 */
public abstract class NodeAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /** Told which node was tapped. */
    public interface OnItemClickListener2 {
        void onItemClick(NodeInfo node, NodeInfo parentNode, int position);
    }

    protected final List<NodeInfo> data = new ArrayList<>();
    protected OnItemClickListener2 listener;

    /** Shows these nodes in place of the ones held. */
    public void setData(List<NodeInfo> nodes) {
        data.clear();
        if (nodes != null) {
            data.addAll(nodes);
        }
    }

    /** Shows these nodes after the ones held (the next page). */
    public void addData(List<NodeInfo> nodes) {
        if (nodes != null) {
            data.addAll(nodes);
        }
    }

    public void setOnItemClickListener(OnItemClickListener2 listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /** Tells the listener of a tap on the node at position. */
    protected void onItemClicked(int position) {
        if (listener == null || position < 0 || position >= data.size()) {
            return;
        }
        NodeInfo next = position + 1 < data.size() ? data.get(position + 1) : null;
        listener.onItemClick(data.get(position), next, position);
    }
}
