package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The sections of an artist page in My Music (tracks, albums, EPs and singles, compilations):
 * each section is a header row with its kind and a "more" button, then its first mShowNum
 * entries (-1 for all). The tracks section reports to the list listener, the others to the grid
 * listener: "more" with the section, a tap on an entry with its index and the section's kind,
 * and a track's own "more" button with its index and the section's tracks.
 */
public class TidalSectionAdapter extends TidalRowAdapter<TidalSectionAdapter.Row> {
    private List<TidalWhatsNewMainItem> sections = new ArrayList<>();
    private OnGridItemClickListener gridListener;
    private OnListItemClickListener listListener;

    /** Told of taps in a grid-kind section (albums, EPs and singles, compilations). */
    public interface OnGridItemClickListener {
        void onGridMoreClick(int section, TidalWhatsNewMainItem item);

        void onGridItemClick(int index, String type);
    }

    /** Told of taps in the tracks section. */
    public interface OnListItemClickListener {
        void onListMoreClick(int section, TidalWhatsNewMainItem item);

        void onListItemClick(int index, String type);

        void onListItemMenuClick(int index, List<TiDalTracksBaseItem> tracks);
    }

    /** One row: a section's header (index -1) or its entry at index. */
    static class Row {
        final int section;
        final int index;

        Row(int section, int index) {
            this.section = section;
            this.index = index;
        }
    }

    public TidalSectionAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    public void setSections(List<TidalWhatsNewMainItem> list) {
        sections = list == null ? new ArrayList<TidalWhatsNewMainItem>() : list;
        List<Row> rows = new ArrayList<>();
        for (int s = 0; s < sections.size(); s++) {
            TidalWhatsNewMainItem section = sections.get(s);
            rows.add(new Row(s, -1));
            int count = section.mShowNum < 0 ? section.mCurrList.size() : Math.min(section.mShowNum, section.mCurrList.size());
            for (int i = 0; i < count; i++) {
                rows.add(new Row(s, i));
            }
        }
        items = rows;
        notifyDataSetChanged();
    }

    public List<TidalWhatsNewMainItem> getSections() {
        return sections;
    }

    public void setOnGridItemClickListener(OnGridItemClickListener listener) {
        this.gridListener = listener;
    }

    public void setOnListItemClickListener(OnListItemClickListener listener) {
        this.listListener = listener;
    }

    private static boolean isTracks(TidalWhatsNewMainItem section) {
        return "tracks".equalsIgnoreCase(section.mTrackType);
    }

    @Override
    protected void bind(RowHolder holder, final int position, final Row row) {
        final TidalWhatsNewMainItem section = sections.get(row.section);
        if (row.index < 0) {
            setText(holder.title, section.mTrackType);
            setText(holder.subtitle, "");
            if (holder.cover != null) {
                holder.cover.setVisibility(View.GONE);
            }
            if (holder.more != null) {
                holder.more.setVisibility(View.VISIBLE);
                holder.more.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (isTracks(section)) {
                            if (listListener != null) {
                                listListener.onListMoreClick(row.section, section);
                            }
                        } else if (gridListener != null) {
                            gridListener.onGridMoreClick(row.section, section);
                        }
                    }
                });
            }
            holder.row.setOnClickListener(null);
            return;
        }
        TiDalTracksBaseItem item = section.mCurrList.get(row.index);
        setText(holder.title, item.title);
        setText(holder.subtitle, item.artist);
        if (holder.cover != null) {
            holder.cover.setVisibility(View.VISIBLE);
            loadCover(holder.cover, item.albumArtURI);
        }
        if (holder.more != null) {
            holder.more.setVisibility(isTracks(section) ? View.VISIBLE : View.GONE);
            holder.more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listListener != null) {
                        listListener.onListItemMenuClick(row.index, section.mCurrList);
                    }
                }
            });
        }
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTracks(section)) {
                    if (listListener != null) {
                        listListener.onListItemClick(row.index, section.mTrackType);
                    }
                } else if (gridListener != null) {
                    gridListener.onGridItemClick(row.index, section.mTrackType);
                }
            }
        });
    }
}
