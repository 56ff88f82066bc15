package com.galsaza.action.pandora;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pandora stations of the speaker, one row each by name; a tap tells the
 * {@link ItemClickListener} the row and the list.
 */
public class PandoraListAdapter extends BaseAdapter {
    public interface ItemClickListener {
        void onItemClick(int pos, List<SourceItemBase> items);
    }

    private final Context context;
    private List<SourceItemBase> items = new ArrayList<SourceItemBase>();
    private ItemClickListener listener;

    public PandoraListAdapter(Context context) {
        this.context = context;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.listener = listener;
    }

    public List<SourceItemBase> getItems() {
        return items;
    }

    public void setItems(List<SourceItemBase> items) {
        this.items = items == null ? new ArrayList<SourceItemBase>() : items;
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_qqfm_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.qqfm_row_title)).setText(items.get(position).Name);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, items);
                }
            }
        });
        return convertView;
    }
}
