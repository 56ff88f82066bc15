/*
 * Binds LPPlayMusicList data to rows whose layouts and holders come from a ViewTypeFactory. The
 * constructor fixes one of two modes. Without the header flag, each row is one entry of the list.
 * With it, each row is one item inside the first entry: every holder receives that whole entry
 * plus its row position, and the first entry's TidalHeader layout type picks the view type.
 * appendTracks grows the first entry's items when more data is loaded.
 */
package com.zentalia.lpmstidalui.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidalui.factory.ViewTypeFactory;
import com.zentalia.lpmstidalui.viewholder.BaseHolder;

import java.util.List;

/**
 * 公共回收视图的Adapter
 */

public class TidalCommonAdapter extends RecyclerView.Adapter {
    private List<LPPlayMusicList> playlists;
    private ViewTypeFactory typeResolver;
    /**
     * Selects the header mode described above; it cannot change after construction.
     */
    private boolean showHeader;

    public TidalCommonAdapter(ViewTypeFactory typeResolver, boolean showHeader) {
        Log.e("TidalCommonAdapter", "TidalCommonAdapter create = " + showHeader);
        this.typeResolver = typeResolver;
        this.showHeader = showHeader;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((BaseHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public void setPlaylists(List<LPPlayMusicList> playlists) {
        this.playlists = playlists;
        CipherUtils.logLong("TidalCommonAdapter", "set data = " + GsonUtils.toJson3(this.playlists));
    }

    public void appendTracks(LPPlayMusicList playMusicList){
        // Does nothing when there is no first entry or it has no item list; the added items only
        // appear after the adapter is notified.
        if (playlists != null && !playlists.isEmpty() && playlists.get(0) != null && playlists.get(0).getList() != null){
            playlists.get(0).getList().addAll(playMusicList.getList());
        }
    }

    public List<LPPlayMusicList> getPlaylists() {
        return playlists;
    }

    @Override
    public int getItemViewType(int position) {
        // The result never depends on position, so every row shares one view type; an empty type
        // is resolved when the flag is off or the header is null.
        String type = "";
        if (showHeader) {
            TidalHeader header = (TidalHeader) playlists.get(0).getHeader();
            if (header != null) {
                type = header.getLayoutType();
            }
        }
        return typeResolver.getViewType(type);
    }

    public BaseHolder createHolder(ViewGroup parent, int viewType) {
        // The view type is a layout resource id, so it is inflated as is and the factory then
        // builds the holder that matches it.
        View rootView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return typeResolver.createViewHolder(rootView, viewType);
    }

    public void bindHolder(BaseHolder holder, int position) {
        // In header mode the holder gets the first entry and uses position to pick an item inside
        // it; otherwise it gets the entry at that position.
        holder.bind(playlists.get(showHeader ? 0 : position), position);
    }

    @Override
    public int getItemCount() {
        if (playlists == null) return 0;
        // Header mode counts the first entry's items, so one entry holding 20 tracks gives 20
        // rows; the other mode counts the entries.
        List source = showHeader ? (playlists.isEmpty() || playlists.get(0) == null || playlists.get(0).getList() == null ? null : playlists.get(0).getList()) : playlists;
        return source != null ? source.size() : 0;
    }
}
