/*
 * Builds one tile per MyMusicBarItem in code, with an icon over its name, and sends taps through
 * dispatch. dispatch drops invalid items and maps each bar type to a method of ItemClickListener,
 * so several types can share one callback. The list object is fixed at construction; its contents
 * may change, after which notifyDataChanged redraws.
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

import com.galsaza.model.MyMusicBarItem;
import com.galsaza.model.MyMusicBarType;

import config.ThemeColors;

import java.util.List;

/**
 * The tiles of "My Music" (phone, USB disk or TF card, network servers, playlists, recently
 * played). A tap on a valid tile tells the listener the matching kind of entry; empty and invalid
 * tiles do nothing.
 */
public class MyMusicBarAdapter extends BaseAdapter {

    public interface ItemClickListener {
        void onLocalPhoneClick(MyMusicBarItem item);

        void onUsbClick(MyMusicBarItem item);

        void onRemoteClick(MyMusicBarItem item);

        void onFolderListClick(MyMusicBarItem item);

        void onLocalPlaylistClick(MyMusicBarItem item);

        void onHistoryClick(MyMusicBarItem item);

        void onRecentClick(MyMusicBarItem item);
    }

    private final Context context;
    /**
     * Held by reference and may be null; getCount treats null as empty.
     */
    private final List<MyMusicBarItem> items;
    private ItemClickListener itemClickListener;

    public MyMusicBarAdapter(Context context, List<MyMusicBarItem> items) {
        this.context = context;
        this.items = items;
    }

    public List<MyMusicBarItem> getItems() {
        return items;
    }

    public void setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Redraws the tiles after their items changed.
     */
    public void notifyDataChanged() {
        // Needed after the caller edits the shared list, since the adapter keeps no copy.
        notifyDataSetChanged();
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

    private void dispatch(MyMusicBarItem item) {
        // Invalid tiles still get a click listener in getView, so their taps are dropped here.
        if (itemClickListener == null || !item.valid)
            return;
        switch (item.barType) {
            case TYPE_LOCAL_PHONE:
                itemClickListener.onLocalPhoneClick(item);
                break;
            // USB disk and TF card share onUsbClick; the item passed on still carries its barType.
            case TYPE_USB_DISK:
            case TYPE_TF_CARD:
                itemClickListener.onUsbClick(item);
                break;
            case TYPE_WLAN:
                itemClickListener.onRemoteClick(item);
                break;
            case TYPE_DEFINED_SONG_LIST:
                itemClickListener.onFolderListClick(item);
                break;
            // TYPE_DEFINED_ALL goes to the local playlist callback, while TYPE_DEFINED_SONG_LIST
            // goes to the folder list one.
            case TYPE_DEFINED_ALL:
                itemClickListener.onLocalPlaylistClick(item);
                break;
            case TYPE_LAST_PLAYED:
                itemClickListener.onRecentClick(item);
                break;
            // Any other type, such as TYPE_EMPTY, gets no callback.
            default:
                break;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MyMusicBarItem item = items.get(position);
        LinearLayout tile = new LinearLayout(context);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER);
        tile.setBackgroundColor(ThemeColors.colorContentBg);
        // An empty tile keeps only its background: no icon, no name and no click listener.
        if (item.barType == MyMusicBarType.TYPE_EMPTY)
            return tile;
        ImageView icon = new ImageView(context);
        // An icon id of 0 leaves the ImageView blank.
        if (item.iconRes != 0)
            icon.setImageResource(item.iconRes);
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        name.setText(item.barName);
        // Invalid tiles are drawn in the secondary colour, yet stay tappable; dispatch ignores
        // them.
        name.setTextColor(item.valid ? ThemeColors.colorOverlay : ThemeColors.colorSecondary);
        tile.addView(icon);
        tile.addView(name);
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatch(item);
            }
        });
        return tile;
    }
}
