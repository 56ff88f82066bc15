package com.galsaza.view.pagesdevconfig.alexa_alarm.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.model.newiheartradio.model.IHeartRadioItem2;

/**
 * The recently played iHeartRadio stations offered as alarm tones, with a mark on the selected
 * one; a tap is handed to the listener.
 */
public class AlarmAdapter extends StationRowsAdapter<IHeartRadioItem2, AlarmAdapter.AlarmViewHolder> {

    /** Told which row was tapped. */
    public interface AlarmItemClickListener extends RowClickListener {
    }

    /** A row: the station name and the selected mark. */
    public static class AlarmViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView selectedIcon;

        AlarmViewHolder(View row, TextView name, TextView selectedIcon) {
            super(row);
            this.name = name;
            this.selectedIcon = selectedIcon;
        }
    }

    public AlarmAdapter(Context context) {
        super(context);
    }

    public void setOnItemClickListener(AlarmItemClickListener listener) {
        setRowClickListener(listener);
    }

    @Override
    protected String nameOf(IHeartRadioItem2 item) {
        return item.name;
    }

    @Override
    protected boolean isSelected(IHeartRadioItem2 item) {
        return item.selected;
    }

    @Override
    protected AlarmViewHolder createHolder(View row, TextView name, TextView tick) {
        return new AlarmViewHolder(row, name, tick);
    }

    @Override
    protected void bindRow(AlarmViewHolder holder, String name, boolean selected) {
        holder.name.setText(name);
        holder.selectedIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
