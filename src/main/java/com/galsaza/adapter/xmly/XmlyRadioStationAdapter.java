/*
 * Binds live-station rows into the shared album row layout. getView casts each item to
 * XmlyNewZhiboStationItemInfo and shows the station name, play count, an optional formatted update
 * time and the cover. The title is then coloured according to whether the station name matches the
 * album title of the device held on WAApplication.instance. Views are reused through a ViewHolder
 * tag. Taps forward the index and the stored list to the listener set with setItemClickListener.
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
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboStationItemInfo;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class XmlyRadioStationAdapter extends BaseListAdapter {

    /**
     * Remains null until setItemClickListener is called; taps are ignored in that state.
     */
    OnItemClickListener2 itemClickListener;
    private Context context = null;
    private List<XmlyNewBaseItem> items = new ArrayList<>();
    int position = 0;
    /**
     * Looked up once from SkinStrings and prepended with no separator to the play count and to the
     * formatted date.
     */
    private String playCountLabel = "";
    private String lastUpdateLabel = "";

    public XmlyRadioStationAdapter(Context c) {
        this.context = c;

        playCountLabel = SkinStrings.getString("ximalaya_Play_count__");
        lastUpdateLabel = SkinStrings.getString("ximalaya_Last_update");
    }

    /**
     * The list is kept by reference; a null list yields a count of 0.
     */
    public void setItems(List<XmlyNewBaseItem> items) {
        this.items = items;
    }

    public List<XmlyNewBaseItem> getItems() {
        return items;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    @Override
    public int getCount() {
        // Null list means zero rows.
        return (null == items) ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        // The returned object is the index, not the station item.
        return i;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Child views of one row, reused when the list recycles the row.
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
            // The same layout and ids as the album adapter, so a station row looks like an album
            // row.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ximalaya_new_albumlist, null);
            vh.iconView = (ImageView) convertView.findViewById(R.id.vicon);
            vh.titleView = (TextView) convertView.findViewById(R.id.vtitle);
            vh.numView = (TextView) convertView.findViewById(R.id.vnum);
            vh.updateTimeView = (TextView) convertView.findViewById(R.id.vupdtime);
            vh.moreButton = (Button) convertView.findViewById(R.id.vmore);
            vh.rootView = convertView;
            convertView.setTag(vh);
        } else {
            // Valid because every row inflated above was tagged with its holder.
            vh = (ViewHolder) convertView.getTag();

        }
        // Any element that is not an XmlyNewZhiboStationItemInfo throws ClassCastException at this
        // cast.
        final XmlyNewZhiboStationItemInfo itemInfo = (XmlyNewZhiboStationItemInfo) items.get(position);

        if (vh.moreButton != null)
            vh.moreButton.setVisibility(View.GONE);
        vh.titleView.setTag(position);

        vh.titleView.setText(itemInfo.radio_name);
        // Joined with no space, e.g. a label of "Plays: " and a radio_play_count of 800 give
        // "Plays: 800".
        vh.numView.setText(playCountLabel + itemInfo.radio_play_count);
        // An updated_at of 0 hides the line; the else branch restores visibility because a
        // recycled row may have been hidden by an earlier station.
        if (itemInfo.updated_at == 0) {
            vh.updateTimeView.setVisibility(View.GONE);
        } else {
            vh.updateTimeView.setVisibility(View.VISIBLE);
            vh.updateTimeView.setText(lastUpdateLabel + XmlySearchApi.formatDate(itemInfo.updated_at));
        }
        // No load while paused, so a reused row keeps its old cover until it is bound again.
        if (!isImageLoadPaused()) {
            // Memory cache on, bitmap mode, the default image for both placeholder and error, and
            // the source cached on disk.
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(getDefaultImageResId())
                    .setErrorResId(getDefaultImageResId())
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .build();
            GlideMgtUtil.loadStringRes(context, vh.iconView, itemInfo.cover_url_large, config, null);
        }

        // The listener is reset on each bind so the captured final position always matches what
        // the row currently shows.
        vh.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position, getItems());
                }
            }
        });
        // Highlight the station that is currently playing on the selected device
        if (WAApplication.instance.currentDevice != null) {
            // Exact string match, so a device album title of "News FM" highlights only a station
            // whose radio_name is exactly "News FM"; when currentDevice is null no colour is set
            // and a recycled row keeps its previous colour.
            if (WAApplication.instance.currentDevice.devInfoExt.albumInfo.title.equals(itemInfo.radio_name)) {
                vh.titleView.setTextColor(ThemeColors.colorPrimary);
            } else {
                vh.titleView.setTextColor(ThemeColors.colorOverlay);
            }
        }

        return convertView;
    }

    /**
     * Row-tap callback that receives the index and the adapter's live list.
     */
    public interface OnItemClickListener2 {
        public void onItemClick(int index, List<XmlyNewBaseItem> items);

    }

    public void setItemClickListener(OnItemClickListener2 li) {
        itemClickListener = li;
    }

}
