package com.galsaza.adapter.tidal;

import android.content.Context;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The TIDAL genres: the entries of the given sections (each section showing mShowNum entries,
 * -1 for all) as rows with picture and name; a tap is reported with the position and name.
 * The playlist moods are these rows under their own names.
 */
public class GenresAdapter extends TidalRowAdapter<TiDalMainBaseItem> {
    private List<TidalWhatsNewMainItem> sections = new ArrayList<>();
    private OnGenreItemClickListener listener;

    /** Told the position and name of the tapped genre. */
    public interface OnGenreItemClickListener {
        void onItemClick(int position, String name);
    }

    public GenresAdapter(Context context) {
        super(context, R.layout.item_tidal_grid);
    }

    public void setData(List<TidalWhatsNewMainItem> data) {
        sections = data == null ? new ArrayList<TidalWhatsNewMainItem>() : data;
        items = SectionRows.flatten(sections);
        notifyDataSetChanged();
    }

    public List<TidalWhatsNewMainItem> getData() {
        return sections;
    }

    public void setOnItemClickListener(OnGenreItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, final TiDalMainBaseItem item) {
        setText(holder.title, item.name);
        setText(holder.subtitle, "");
        loadCover(holder.cover, item.imgUrl);
        plainRow(holder, v -> {
            if (listener != null) {
                listener.onItemClick(position, item.name);
            }
        });
    }
}
