/*
 * Shows Ximalaya search results in the item_ximalaya_new_albumlist row and reads each item as the
 * class its type calls for. Albums show a play count and a large cover, announcers a follower
 * count and an avatar, and tracks the announcer's nickname and a small cover. Any type other than
 * 0 or 1 is read as tracks. setType and setItems are independent, so the caller must set the type
 * that matches the list before rows are drawn. Otherwise the cast in getView throws
 * ClassCastException.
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
import com.galsaza.adapter.BaseListAdapter;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListDetailItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboAnnouncersItemInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter of the Ximalaya search results. The type says what the items are: 0 albums, 1
 * persons (announcers), 2 voices (tracks); only a voice row has a more button. A click reports the
 * row's position with the whole list.
 */
public class SearchResultAdapter extends BaseListAdapter {

    /** A row was clicked. */
    public interface OnItemClickListener {
        void onItemClick(int position, List<XmlyNewBaseItem> items);
    }

    /** A voice row's more button was clicked. */
    public interface OnMoreClickListener {
        void onMoreClick(int position, List<XmlyNewBaseItem> items);
    }

    private Context context;
    private List<XmlyNewBaseItem> items = new ArrayList<>();
    /**
     * Starts at 0, so a list given without setType is read as albums.
     */
    private int type = 0;
    private OnItemClickListener itemClickListener;
    private OnMoreClickListener moreClickListener;
    /**
     * Both labels are read once in the constructor and put before the numbers. The follower label
     * is followed by a space and the play count label is not, e.g. "fans" and 12 give "fans 12".
     */
    private String playCountLabel;
    private String followerLabel;

    public SearchResultAdapter(Context context) {
        this.context = context;
        playCountLabel = SkinStrings.getString("ximalaya_Play_count__");
        followerLabel = SkinStrings.getString("zhubo_fans");
    }

    public void setType(int type) {
        this.type = type;
    }

    /** Keeps the caller's list; null shows no rows. */
    public void setItems(List<XmlyNewBaseItem> items) {
        this.items = items;
    }

    public List<XmlyNewBaseItem> getItems() {
        return items;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnMoreClickListener(OnMoreClickListener listener) {
        moreClickListener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view never asks getView for a position in
        // it.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever setItems gives a different list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is used as it is, so everything that differs by type (button visibility,
        // texts, cover) is set again below.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ximalaya_new_albumlist, null);
        }
        TextView titleView = (TextView) convertView.findViewById(R.id.vtitle);
        TextView numView = (TextView) convertView.findViewById(R.id.vnum);
        TextView updateView = (TextView) convertView.findViewById(R.id.vupdtime);
        ImageView iconView = (ImageView) convertView.findViewById(R.id.vicon);
        Button moreButton = (Button) convertView.findViewById(R.id.vmore);
        titleView.setTag(position);
        // The update-time field is hidden on every bind, because search results never use it.
        updateView.setVisibility(View.GONE);
        // Only type 2 (tracks) shows the more button; types 0 and 1 hide it even when the row was
        // last bound under type 2.
        moreButton.setVisibility(type == 2 ? View.VISIBLE : View.GONE);

        String cover;
        XmlyNewBaseItem item = items.get(position);
        if (type == 0) {
            XmlyNewAlbumListHotItem album = (XmlyNewAlbumListHotItem) item;
            titleView.setText(album.album_title);
            numView.setText(playCountLabel + album.play_count);
            cover = album.cover_url_large;
        } else if (type == 1) {
            XmlyNewZhuboAnnouncersItemInfo person = (XmlyNewZhuboAnnouncersItemInfo) item;
            titleView.setText(person.nickname);
            numView.setText(followerLabel + " " + person.follower_count);
            cover = person.avatar_url;
        } else {
            XmlyNewAlbumListDetailItem track = (XmlyNewAlbumListDetailItem) item;
            titleView.setText(track.track_title);
            // A track without an announcer gets an empty text, so a reused row does not keep the
            // previous nickname.
            numView.setText(track.announcer != null ? track.announcer.nickname : "");
            cover = track.cover_url_small;
        }
        // When image loading is paused, no load starts for this row and the icon view is left
        // untouched.
        if (!isImageLoadPaused()) {
            // The default image is both the placeholder while loading and the error image, so an
            // empty or failing cover url shows it.
            ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(getDefaultImageResId())
                    .setErrorResId(getDefaultImageResId())
                    .build();
            GlideMgtUtil.loadStringRes(context, iconView, cover, config, null);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // items is read at click time, so the listener gets the list that is current
                    // then, together with the position from the row's last bind.
                    itemClickListener.onItemClick(position, items);
                }
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onMoreClick(position, items);
                }
            }
        });
        return convertView;
    }
}
