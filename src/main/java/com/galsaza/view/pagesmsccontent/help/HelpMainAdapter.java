/*
 * Adapts a list of HelpMainItem objects for a ListView, with one text row per item. getView reuses
 * recycled row views through a ViewHolder kept in the view's tag. It sends taps to one
 * OnItemClickListener2 as the row position, so the owner maps positions back to its own items.
 */
package com.galsaza.view.pagesmsccontent.help;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galsaza.AudioCast.R;

import java.util.ArrayList;
import java.util.List;

public class HelpMainAdapter extends BaseAdapter
{
    Context context;
    /**
     * setItems replaces this with the caller's list reference instead of copying it, so later
     * changes to that list show up here.
     */
    List<HelpMainItem> items = new ArrayList<HelpMainItem>();

    OnItemClickListener2 listener;

    public HelpMainAdapter(Context context)
    {
        super();
        this.context = context;
    }

    public void setItems(List<HelpMainItem> items)
    {
        this.items = items;
    }

    public int getCount()
    {
        // A null list counts as empty, so getView is never asked for a row in that case.
        return items == null ? 0 : items.size();
    }

    public Object getItem(int position)
    {
        // Returns the position itself rather than the HelpMainItem, so callers read items from
        // their own list.
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    class ViewHolder
    {
        TextView itemName;
        View root;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View arg1, ViewGroup arg2)
    {
        ViewHolder vh;
        View view;
        // A null convertView means no recycled row is available: inflate one and cache its
        // TextView in a holder. Otherwise the holder is read back from the tag.
        if (arg1 == null)
        {
            vh = new ViewHolder();

            // inflate the item view
            view = LayoutInflater.from(context).inflate(R.layout.item_help_main, null);

            vh.itemName 	= (TextView) view.findViewById(R.id.tv_title);

            vh.root = view;

            view.setTag(vh);
        }
        else {
            vh = (ViewHolder) arg1.getTag();
            view = arg1;
        }

        HelpMainItem item = items.get(position);

        // update List item UI
        vh.itemName.setText(item.name);

        // The listener is set again on every bind so that a recycled row reports its current
        // position, not the one it was first built for. With no listener set, taps are ignored.
        vh.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });

        return view;
    }

    public interface OnItemClickListener2
    {
        void onItemClick(int idx);
    }

    public void setOnItemClickListener(OnItemClickListener2 listener)
    {
        this.listener = listener;
    }
}
