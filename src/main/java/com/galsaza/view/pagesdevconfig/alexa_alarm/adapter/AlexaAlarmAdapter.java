package com.galsaza.view.pagesdevconfig.alexa_alarm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;

/**
 * The favourite iHeartRadio stations offered as alarm tones, with a mark on the selected one; a
 * tap is handed to the listener.
 */
public class AlexaAlarmAdapter extends StationRowsAdapter<IHeartRadioLiveItem, AlexaAlarmAdapter.ItemViewHolder> {

    /** Told which row was tapped. */
    public interface ItemClickListener extends RowClickListener {
    }

    /** A row: the station name and the selected mark. */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView selectedMark;

        ItemViewHolder(View row, TextView name, TextView selectedMark) {
            super(row);
            this.name = name;
            this.selectedMark = selectedMark;
        }
    }

    public AlexaAlarmAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(ItemClickListener listener) {
        setRowClickListener(listener);
    }

    @Override
    protected String nameOf(IHeartRadioLiveItem item) {
        return item.name;
    }

    @Override
    protected boolean isSelected(IHeartRadioLiveItem item) {
        return item.selected;
    }

    @Override
    protected ItemViewHolder createHolder(View row, TextView name, TextView tick) {
        return new ItemViewHolder(row, name, tick);
    }

    @Override
    protected void bindRow(ItemViewHolder holder, String name, boolean selected) {
        holder.name.setText(name);
        holder.selectedMark.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
