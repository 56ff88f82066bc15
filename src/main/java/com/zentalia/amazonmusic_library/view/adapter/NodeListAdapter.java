/*
 * Binds each node of the inherited data list to a row inflated from item_prime_node. Taps go back
 * through NodeAdapter.onItemClicked, so the listener gets the node, the node after it and its
 * position.
 */
package com.zentalia.amazonmusic_library.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.bean.NodeInfo;

/**
 * Shows the nodes of an Amazon Music page as rows: the image, the title, and the subtitle or the
 * artist.
 */
public class NodeListAdapter extends NodeAdapter<NodeListAdapter.Holder> {
    /**
     * Used to inflate the rows and as Glide's context for loading images.
     */
    private final Context context;

    public NodeListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_prime_node, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        NodeInfo node = data.get(position);
        holder.title.setText(node.getTitle());
        // Falls back to the artist when the subtitle is empty, e.g. subtitle "" and artist "X"
        // shows "X". When both are empty the line is hidden.
        String subtitle = TextUtils.isEmpty(node.getSubtitle()) ? node.getArtist() : node.getSubtitle();
        holder.subtitle.setText(subtitle);
        holder.subtitle.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        // Without an image address the default drawable is set. With one, Glide loads the address
        // and shows that drawable until the image arrives.
        if (TextUtils.isEmpty(node.getImgUrl())) {
            holder.image.setImageResource(R.drawable.prime_node_default);
        } else {
            Glide.with(context).load(node.getImgUrl()).placeholder(R.drawable.prime_node_default).into(holder.image);
        }
        // The position is read when the row is tapped rather than when it is bound, since rows can
        // move. It is -1 for a row no longer in the list, which onItemClicked ignores.
        holder.itemView.setOnClickListener(v -> onItemClicked(holder.getAdapterPosition()));
    }

    /** The views of one row. */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView subtitle;

        Holder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.prime_node_img);
            title = itemView.findViewById(R.id.prime_node_title);
            subtitle = itemView.findViewById(R.id.prime_node_subtitle);
        }
    }
}
