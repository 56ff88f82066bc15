/*
 * Shows mode items as list rows, each with a label and a check mark that only the row at the
 * selected index displays. As in the grid adapter, setModes and setSelectedPosition only store
 * values, so the caller has to refresh the RecyclerView. A tap reports the row's layout position
 * to the registered listener.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesdevcenter.iotlightsetting.adapter.model.ModeItem;

import java.util.List;

public class ListModeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<ModeItem> modes;
    private OnItemClickListener2 itemClickListener;
    /**
     * -1 leaves every row unchecked.
     */
    private int selectedPosition = -1;

    public void setModes(List<ModeItem> modes) {
        this.modes = modes;
    }

    public void setSelectedPosition(int tv) {
        this.selectedPosition = tv;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.frag_iot_light_situational_mode_item, parent, false);
        return new ListViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // This skips positions beyond a list that setModes shortened before a refresh.
        if (position > modes.size() - 1) {
            return;
        }
        if (modes.get(position) == null) {
            return;
        }

        // The cast is unchecked; it holds because onCreateViewHolder only creates ListViewHolder.
        ListViewHolder listViewHolder = (ListViewHolder) holder;
        listViewHolder.label.setText(modes.get(position).label);

        // INVISIBLE rather than GONE keeps the check icon's space reserved in every row.
        listViewHolder.checkIcon.setVisibility(position == selectedPosition ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return modes == null ? 0 : modes.size();
    }

    private class ListViewHolder extends RecyclerView.ViewHolder {
        private ImageView checkIcon;
        private TextView label;

        public ListViewHolder(View itemView) {
            super(itemView);
            checkIcon = itemView.findViewById(R.id.img_check);
            label = itemView.findViewById(R.id.txt_mode);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemClickListener != null) {
                        // Only the position is passed, so the listener must look up the item
                        // itself.
                        itemClickListener.onItemClickListener(getLayoutPosition());
                    }
                }
            });
        }
    }

    public void setOnItemClickListener(OnItemClickListener2 itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
