/*
 * Binds each LPPlayMusicList to an item_lpr_radio row. A tap on a row always starts that list at
 * item 0 through RadioDataSource.play. setData keeps the given list by reference and redraws every
 * row.
 */
package com.zentalia.linkplayradioui.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.linkplayradioui.R;
import com.zentalia.linkplayradioui.datasource.RadioDataSource;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;

import java.util.ArrayList;
import java.util.List;

/**
 * The radio lists of the page, one row each (header title and number of stations); a tap plays
 * the list through the {@link RadioDataSource}.
 */
public class RadioAdapter extends RecyclerView.Adapter<RadioAdapter.Holder> {
    /**
     * Keeps the row's two TextViews, so binding does not have to look them up again.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        Holder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.lpr_item_title);
            subtitle = (TextView) view.findViewById(R.id.lpr_item_subtitle);
        }
    }

    private final RadioDataSource dataSource;
    private final String source;
    private List<LPPlayMusicList> data = new ArrayList<LPPlayMusicList>();

    /** source names the lists' origin (empty for the service's own lists). */
    public RadioAdapter(RadioDataSource dataSource, String source) {
        this.dataSource = dataSource;
        this.source = source;
    }

    public void setData(List<LPPlayMusicList> data) {
        // A null list becomes an empty one, so getItemCount and data.get never see null.
        this.data = data == null ? new ArrayList<LPPlayMusicList>() : data;
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_lpr_radio, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        final LPPlayMusicList list = data.get(position);
        // A list without a header shows the source string as its title, which is blank for the
        // service's own lists.
        holder.title.setText(list.getHeader() == null ? source : list.getHeader().getHeadTitle());
        // The subtitle is the item count as text: a list of 12 items shows "12", and a null list
        // shows "0".
        holder.subtitle.setText(String.valueOf(list.getList() == null ? 0 : list.getList().size()));
        // Rows are recycled, so the listener is set again on every bind and holds the list at this
        // position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dataSource.play(list, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
