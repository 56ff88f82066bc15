package com.galsaza.adapter.vtuner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a vTuner list: directories and stations by name; a tap tells the
 * {@link OnItemClickListener}, a station's preset button the {@link OnPresetClickListener}.
 */
public class VTunerListAdapter extends BaseAdapter {
    public interface OnItemClickListener {
        void onItemClick(int position, VTunerBaseItem item);
    }

    public interface OnPresetClickListener {
        void onPresetClick(int position, VTunerBaseItem item);
    }

    private final Context context;
    private List<VTunerBaseItem> items = new ArrayList<VTunerBaseItem>();
    private OnItemClickListener itemClickListener;
    private OnPresetClickListener presetClickListener;

    public VTunerListAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<VTunerBaseItem> items) {
        this.items = items == null ? new ArrayList<VTunerBaseItem>() : items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnPresetClickListener(OnPresetClickListener listener) {
        this.presetClickListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qingting_row, parent, false);
        }
        final VTunerBaseItem item = items.get(position);
        boolean station = item instanceof VTunerStationItem;
        ((TextView) convertView.findViewById(R.id.qingting_row_title)).setText(item.Title);
        ((TextView) convertView.findViewById(R.id.qingting_row_subtitle)).setText(
                station ? ((VTunerStationItem) item).StationLocation : "");
        View preset = convertView.findViewById(R.id.qingting_row_more);
        preset.setVisibility(station ? View.VISIBLE : View.GONE);
        preset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (presetClickListener != null) {
                    presetClickListener.onPresetClick(position, item);
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, item);
                }
            }
        });
        return convertView;
    }
}
