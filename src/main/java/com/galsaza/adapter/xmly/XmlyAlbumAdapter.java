/*
 * Backs a list of album rows. A caller hands in a list with setItems, and getCount reports its
 * size. getView inflates a row or reuses one, casts the item to XmlyNewAlbumListHotItem, and fills
 * in the title, play count, formatted update time and cover image. The child views are cached in a
 * ViewHolder kept as the row's tag. A tap on a row passes the row index and the whole current list
 * to the listener set with setItemClickListener. Cover loading is skipped while the base adapter
 * reports image loading as paused.
 */
package com.galsaza.adapter.xmly;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.adapter.BaseListAdapter;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;

import java.util.ArrayList;
import java.util.List;

public class XmlyAlbumAdapter extends BaseListAdapter {

    /**
     * Stays null until setItemClickListener is called; the click handler built in getView checks
     * for that before forwarding.
     */
    OnItemClickListener2 itemClickListener;
    private Context context = null;
    private List<XmlyNewBaseItem> items = new ArrayList<>();
    int position = 0;
    /**
     * Prefix labels are read from SkinStrings once, in the constructor, and prepended to every
     * row's play count and update time.
     */
    private String playCountLabel = "";
    private String lastUpdateLabel = "";

    public XmlyAlbumAdapter(Context c) {
        this.context = c;
        playCountLabel = SkinStrings.getString("ximalaya_Play_count__");
        lastUpdateLabel = SkinStrings.getString("ximalaya_Last_update");
    }

    /**
     * Stores the caller's list object itself, so later edits to that list appear on the next
     * getView; null is accepted and getCount then reports 0.
     */
    public void setItems(List<XmlyNewBaseItem> items) {
        this.items = items;
    }

    /** The tab the rows belong to. */
    public void setPosition(int pos) {
        position = pos;
    }

    public List<XmlyNewBaseItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view asks for no rows.
        return (null == items) ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the index as an Integer rather than the list element; the element itself is
        // reached through getItems().get(i).
        return i;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the row's child views so a recycled row is filled without repeating the findViewById
     * lookups.
     */
    static class ViewHolder {
        public View rootView = null;
        public Button moreButton = null;
        public ImageView iconView = null;
        public TextView titleView = null;
        public TextView numView = null;
        public TextView updateTimeView = null;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ximalaya_new_albumlist, null);
            vh.iconView = (ImageView) convertView.findViewById(R.id.vicon);
            vh.titleView = (TextView) convertView.findViewById(R.id.vtitle);
            vh.numView = (TextView) convertView.findViewById(R.id.vnum);
            vh.updateTimeView = (TextView) convertView.findViewById(R.id.vupdtime);
            vh.moreButton = (Button) convertView.findViewById(R.id.vmore);
            vh.rootView = convertView;
            // Tagging every newly inflated row with its holder is what lets the else branch cast
            // getTag() back to a ViewHolder.
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();

        }
        // Every element must be an XmlyNewAlbumListHotItem; any other XmlyNewBaseItem subtype
        // throws ClassCastException here.
        final XmlyNewAlbumListHotItem itemInfo = (XmlyNewAlbumListHotItem) items.get(position);
        // The null check covers a layout that has no vmore button; when present it is hidden on
        // every bind.
        if (vh.moreButton != null)
            vh.moreButton.setVisibility(View.GONE);
        vh.titleView.setTag(position);

        vh.titleView.setText(itemInfo.album_title);
        // No separator is added, so a label of "Plays: " and a play_count of 1200 show as "Plays:
        // 1200".
        vh.numView.setText(playCountLabel + itemInfo.play_count);
        vh.updateTimeView.setText(lastUpdateLabel + XmlySearchApi.formatDate(itemInfo.updated_at));
        // While loading is paused, a recycled row keeps the cover it showed for its previous item.
        if (!isImageLoadPaused()) {
            // Built fresh on each bind from the default config: memory cache kept on, loaded as a
            // bitmap, the default image used both as placeholder and on error, and the source data
            // cached on disk.
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(getDefaultImageResId())
                    .setErrorResId(getDefaultImageResId())
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .build();
            GlideMgtUtil.loadStringRes(context, vh.iconView, itemInfo.cover_url_large, config, null);
        }
        // Replaced on every bind, so a recycled row reports its current position; position is
        // final so the anonymous class can capture it.
        vh.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, getItems());
                }
            }
        });
        return convertView;
    }

    /**
     * Row-tap callback that receives the tapped index and the adapter's live item list.
     */
    public interface OnItemClickListener2 {
        public void onItemClick(int index, List<XmlyNewBaseItem> items);

    }

    public void setItemClickListener(OnItemClickListener2 li) {
        itemClickListener = li;
    }

}
