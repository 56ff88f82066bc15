package com.galsaza.action.pandora;

import android.content.Context;

import com.galsaza.view.pagesmsccontent.qqfm.adapter.QQFMListAdapter;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The Pandora stations of the speaker, one row each by name; the list handles a row's tap. The
 * {@link ItemClickListener} is kept for a control of a row's own, which the one-line row lacks.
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
}
