package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The TIDAL moods that playlists are grouped by: the entries of the given sections as rows with
 * picture and name; a tap is reported with the position and name.
 */
public class PlaylistsAdapter extends TidalRowAdapter<TiDalMainBaseItem> {
    private List<TidalWhatsNewMainItem> sections = new ArrayList<>();
    private ItemClickListener listener;

    /** Told the position and name of the tapped row. */
    public interface ItemClickListener {
        void onItemClick(int position, String title);
    }

    public PlaylistsAdapter(Context context) {
        super(context, R.layout.item_tidal_grid);
    }

    public void setItems(List<TidalWhatsNewMainItem> data) {
        sections = data == null ? new ArrayList<TidalWhatsNewMainItem>() : data;
        items = SectionRows.flatten(sections);
        notifyDataSetChanged();
    }

    public List<TidalWhatsNewMainItem> getItems() {
        return sections;
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, final TiDalMainBaseItem item) {
        setText(holder.title, item.name);
        setText(holder.subtitle, "");
        loadCover(holder.cover, item.imgUrl);
        if (holder.more != null) {
            holder.more.setVisibility(View.GONE);
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, item.name);
                }
            }
        });
    }
}
