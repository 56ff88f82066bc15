package com.galsaza.adapter.tidal;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the TIDAL main menu (What's New, Rising, Playlists, Genres, My Music, the account),
 * each with its icon and name; the list handles a row's tap, and the account row's own button (its
 * logout) is reported with the position.
 */
public class MainMenuAdapter extends TidalRowAdapter<TiDalMainBaseItem> {
    private OnMenuItemClickListener listener;

    /** Told the position of the tapped row. */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }

    public MainMenuAdapter(Context context) {
        super(context, R.layout.item_tidal_row);
    }

    public void setItems(List<TiDalMainBaseItem> list) {
        items = list == null ? new ArrayList<TiDalMainBaseItem>() : list;
        notifyDataSetChanged();
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void bind(RowHolder holder, final int position, TiDalMainBaseItem item) {
        setText(holder.title, item.name);
        setText(holder.subtitle, "");
        if (holder.cover != null) {
            if (item.img_id != 0) {
                holder.cover.setImageResource(item.img_id);
            } else {
                loadCover(holder.cover, item.imgUrl);
            }
        }
        if (holder.more != null) {
            holder.more.setVisibility(item.bLogitem ? View.VISIBLE : View.GONE);
            ((TextView) holder.more).setText(R.string.tidal_Log_out);
            holder.more.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onMenuItemClick(position);
                }
            });
        }
    }
}
