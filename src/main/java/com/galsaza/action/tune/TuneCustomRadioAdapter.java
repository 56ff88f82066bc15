package com.galsaza.action.tune;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.model.tunein.TuneCustomRadioItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's own radio streams: name and link; a tap tells the {@link OnItemClickListener2}.
 * A checked row is marked.
 */
public class TuneCustomRadioAdapter extends BaseAdapter {
    public interface OnItemClickListener2 {
        void onItemClick(int position);
    }

    private final Context context;
    private List<TuneCustomRadioItem> items = new ArrayList<TuneCustomRadioItem>();
    private OnItemClickListener2 listener;

    public TuneCustomRadioAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<TuneCustomRadioItem> items) {
        this.items = items == null ? new ArrayList<TuneCustomRadioItem>() : items;
    }

    public void setListener(OnItemClickListener2 listener) {
        this.listener = listener;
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
        TuneCustomRadioItem item = items.get(position);
        ((TextView) convertView.findViewById(R.id.qingting_row_title)).setText(item.name);
        ((TextView) convertView.findViewById(R.id.qingting_row_subtitle)).setText(item.link);
        convertView.findViewById(R.id.qingting_row_more).setVisibility(item.bEdit ? View.VISIBLE : View.GONE);
        convertView.setActivated(item.bChecked);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        return convertView;
    }
}
