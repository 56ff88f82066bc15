package com.galsaza.action.pandora;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.galsaza.view.pagesmsccontent.qqfm.adapter.QQFMListAdapter;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pandora stations of the speaker, one row each by name; a tap tells the
 * {@link ItemClickListener} the row and the list.
 */
public class PandoraListAdapter extends QQFMListAdapter<SourceItemBase> {
    public interface ItemClickListener {
        void onItemClick(int pos, List<SourceItemBase> items);
    }

    private ItemClickListener listener;

    public PandoraListAdapter(Context context) {
        super(context);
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
    protected String titleOf(SourceItemBase item) {
        return item.Name;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        convertView = super.getView(position, convertView, parent);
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
