/*
 * Lists tag names in the item_ximalaya_new_albumlist row that the other Ximalaya adapters also
 * use, with every view but the title hidden. setItems may replace the list at any time. getCount
 * treats null as empty, so the list view draws no rows.
 */
package com.galsaza.adapter.xmly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.BaseListAdapter;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewTagListItem;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the tags of a category: one row with the tag's name each. Every item must be
 * an XmlyNewTagListItem.
 */
public class TagListAdapter extends BaseListAdapter {

    private Context context;
    /**
     * Starts empty, so getCount is 0 before setItems is called.
     */
    private List<XmlyNewBaseItem> items = new ArrayList<>();

    public TagListAdapter(Context context) {
        this.context = context;
    }

    /** Keeps the caller's list; null shows no rows. */
    public void setItems(List<XmlyNewBaseItem> items) {
        this.items = items;
    }

    public List<XmlyNewBaseItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // The four unused views are hidden only when a row is inflated. A recycled row was
        // inflated by this same adapter, so they are already hidden and need no resetting.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ximalaya_new_albumlist, null);
            convertView.findViewById(R.id.vicon).setVisibility(View.GONE);
            convertView.findViewById(R.id.vnum).setVisibility(View.GONE);
            convertView.findViewById(R.id.vupdtime).setVisibility(View.GONE);
            convertView.findViewById(R.id.vmore).setVisibility(View.GONE);
        }
        // Only the title changes per bind; the cast requires the item to be a XmlyNewTagListItem.
        XmlyNewTagListItem item = (XmlyNewTagListItem) items.get(position);
        ((TextView) convertView.findViewById(R.id.vtitle)).setText(item.tag_name);
        return convertView;
    }
}
