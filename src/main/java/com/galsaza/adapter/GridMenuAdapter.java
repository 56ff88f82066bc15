/*
 * Builds one cell per MenuSlideItem in code, with an icon and a centred title laid out along
 * getOrientation. The selected index only changes the title colour; a subclass changes the layout
 * by overriding getOrientation.
 */
package com.galsaza.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galsaza.model.MenuSlideItem;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the source menu: each cell shows a source's icon over its title; the selected one is
 * drawn in the accent colour.
 */
public class GridMenuAdapter extends BaseAdapter {

    private final Context context;
    private List<MenuSlideItem> items = new ArrayList<MenuSlideItem>();
    /**
     * -1 means none is selected; changing it does not redraw, so the colour updates on the next
     * getView.
     */
    private int selectedIndex = -1;

    public GridMenuAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<MenuSlideItem> items) {
        // The caller's list is kept as is; null becomes an empty list.
        this.items = items == null ? new ArrayList<MenuSlideItem>() : items;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Icon over title in the grid.
     */
    protected int getOrientation() {
        // ListMenuAdapter overrides this with HORIZONTAL to put the icon beside the title.
        return LinearLayout.VERTICAL;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout cell = new LinearLayout(context);
        cell.setOrientation(getOrientation());
        cell.setGravity(Gravity.CENTER);
        MenuSlideItem item = items.get(position);
        ImageView icon = new ImageView(context);
        // An icon id of 0 means no image; the empty ImageView is still added so every cell has the
        // same structure.
        if (item.iconID != 0)
            icon.setImageResource(item.iconID);
        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setText(item.title);
        // With selectedIndex 3, only the fourth cell's title is tinted; with -1 none is.
        title.setTextColor(position == selectedIndex ? ThemeColors.colorTint : ThemeColors.colorOverlay);
        cell.addView(icon);
        cell.addView(title);
        return cell;
    }
}
