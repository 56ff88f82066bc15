/*
 * Binds a list of SpeakerSelectModeItem rows from item_speaker_select_mode, each showing its icon,
 * text and background colour, and sends taps to one listener by position. setData replaces the
 * list and redraws. Each click reads the listener field when it happens, so the listener can be
 * set or swapped after the rows are drawn.
 */
package com.galsaza.adapter.easylink;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.easylink.SpeakerSelectModeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List of the speaker modes to choose from; a tap on a row reports its position.
 */
public class SpeakerSelectModeAdapter extends BaseAdapter {

    /**
     * Told which row was tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    private final Context context;
    /**
     * Starts empty so getCount is 0 before setData; a null list also counts as 0.
     */
    private List<SpeakerSelectModeItem> data = new ArrayList<>();
    private OnItemClickListener listener;

    public SpeakerSelectModeAdapter(Context context) {
        this.context = context;
    }

    public void setData(List<SpeakerSelectModeItem> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when there is no recycled view; a recycled row is rebound below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_speaker_select_mode, parent, false);
        }
        SpeakerSelectModeItem item = data.get(position);
        ImageView icon = convertView.findViewById(R.id.vmode_icon);
        TextView text = convertView.findViewById(R.id.vmode_text);
        icon.setImageResource(item.id_icon);
        text.setText(item.strContext);
        // Set on every bind so a recycled row never keeps the colour of the item it showed before.
        convertView.setBackgroundColor(item.color_bg);
        // A new listener on each bind captures this row's position and replaces the one left from
        // the view's previous row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        return convertView;
    }
}
