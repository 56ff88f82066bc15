/*
 * Fills a list view with TuneIn browse entries. setItems stores the list and redraws, and getView
 * binds each row's title, a tinted preset button and a cover image. The type set through
 * setAdapterType picks where covers come from: in TYPE_MAIN the first rows use a fixed icon array,
 * otherwise from a custom drawable or an asynchronous Glide bitmap load. The preset button is
 * shown only for "audio" items, and its clicks go to the MoreClickListener.
 */
package com.galsaza.action.tune.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tunein.TuneInItem;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;

public class TuneBrowseAdapter extends BaseAdapter {
    /**
     * Used to inflate rows and read drawables; image loads use its application context instead.
     */
    Context context;

    public TuneBrowseAdapter(Context context) {
        this.context = context;
    }

    /**
     * Null until setItems is called; getCount then reports 0, so getView never reads a null list.
     */
    List<TuneInItem> items;

    public List<TuneInItem> getItems() {
        return items;
    }

    public void setItems(List<TuneInItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the TuneInItem; callers that need the entry read
        // getItems().get(position).
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Filled only by setAdapterType(TYPE_MAIN) and read only in TYPE_MAIN, where its index is
     * matched to the row position.
     */
    int[] typeIcons = null;
    /**
     * Default TYPE_LINKS means covers come from custom drawables or network loads until
     * setAdapterType is called.
     */
    TuneBroweAdapterType adapterType = TuneBroweAdapterType.TYPE_LINKS;

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_tune_browse, null);
            holder.coverView = view.findViewById(R.id.bar_cover);
            holder.titleView = view.findViewById(R.id.bar_title);
            holder.moreView = view.findViewById(R.id.vmore);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        TuneInItem item = items.get(position);
        holder.titleView.setText(item.text);
        // Background and title colour are set on every bind because a recycled row may still carry
        // the primary highlight colour.
        view.setBackgroundColor(ThemeColors.colorContentBg);
        holder.titleView.setTextColor(ThemeColors.colorOverlay);
        if (item.type != null && item.type.equals("audio")) {
            Drawable mDrawable = context.getResources().getDrawable(R.drawable.select_icon_msc_preset);
            mDrawable = SkinStrings.wrapDrawable(mDrawable);
            mDrawable = SkinStrings.tintDrawable(mDrawable,
                    SkinStrings.getTintColors(ThemeColors.colorOverlay, ThemeColors.colorSecondary));
            if (mDrawable != null) {
                holder.moreView.setImageDrawable(mDrawable);
            }
            // The button is hidden when either the global AppConfig flag or this adapter's
            // moreHidden is set; INVISIBLE keeps its space so titles line up.
            if (!AppConfig.hidePresetButton && !moreHidden) {
                holder.moreView.setVisibility(View.VISIBLE);
            } else {
                holder.moreView.setVisibility(View.INVISIBLE);
            }
            // The listener is rebuilt on every bind so the captured position matches the row this
            // recycled view now shows.
            holder.moreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (moreListener != null) {
                        moreListener.onMoreClick(position, getItems());
                    }
                }
            });
            // highlight the station that is currently playing
            if (WAApplication.instance.currentDevice != null) {
                // Trimmed album title of the selected device against trimmed item text; with no
                // selected device the colour set above stays.
                if (WAApplication.instance.currentDevice.devInfoExt.getAlbumInfo().getTitle().trim().equals(item.text.trim())) {
                    holder.titleView.setTextColor(ThemeColors.colorPrimary);
                } else {
                    holder.titleView.setTextColor(ThemeColors.colorOverlay);
                }
            }
        } else {
            // Rows of any type other than "audio" never show the preset button.
            holder.moreView.setVisibility(View.INVISIBLE);
        }
        Drawable mDrawable = context.getResources().getDrawable(R.drawable.select_icon_msc_preset);
        mDrawable = SkinStrings.wrapDrawable(mDrawable);
        mDrawable = SkinStrings.tintDrawable(mDrawable,
                SkinStrings.getTintColors(ThemeColors.colorOverlay, ThemeColors.colorSecondary));
        if (mDrawable != null) {
            holder.moreView.setImageDrawable(mDrawable);
        }
        holder.coverView.setVisibility(View.VISIBLE);
        // Clearing the token makes a pending load started for this view's previous row fail the
        // identity check and be dropped.
        holder.coverView.setTag(R.id.bar_cover, null);
        // Example with the seven TYPE_MAIN icons: positions 0 to 6 get icons, position 7 uses its
        // custom drawable if keyed "custom_url_key", else global_images.
        if (adapterType == TuneBroweAdapterType.TYPE_MAIN) {
            if (typeIcons != null) {
                if (position < typeIcons.length) {
                    holder.coverView.setImageResource(typeIcons[position]);
                } else {
                    if (item.key != null && item.key.equals("custom_url_key")) {
                        mDrawable = SkinStrings.getCustomDrawable(item.image);
                        if (mDrawable != null) holder.coverView.setImageDrawable(mDrawable);
                        else holder.coverView.setImageResource(R.drawable.global_images);
                    } else {
                        holder.coverView.setImageResource(R.drawable.global_images);
                    }
                }
            } else {
                holder.coverView.setImageResource(R.drawable.global_images);
            }
        } else {
            final ImageView coverView1 = holder.coverView;
            final TextView titleView = holder.titleView;
            // Items keyed "custom_url_key" take their image from SkinStrings, not from a network
            // load. If that returns null, the cover falls back to global_images.
            if (item.key != null && item.key.equals("custom_url_key")) {
                mDrawable = SkinStrings.getCustomDrawable(item.image);
                if (mDrawable != null) holder.coverView.setImageDrawable(mDrawable);
                else holder.coverView.setImageResource(R.drawable.global_images);
            } else {
                // Memory cache stays on, the result is decoded as a Bitmap, and the source data is
                // cached on disk.
                ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false)
                        .setAsBitmap(true)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
                holder.coverView.setVisibility(View.VISIBLE);
                // A fresh object per bind; both callbacks compare by identity, so a result
                // arriving after the view was rebound or cleared is ignored.
                final Object loadToken = new Object();
                coverView1.setTag(R.id.bar_cover, loadToken);
                GlideMgtUtil.loadBitmap(context.getApplicationContext(), item.image, config, new BitmapLoadingListener() {
                    @Override
                    public void onSuccess(Bitmap resource) {
                        if (coverView1.getTag(R.id.bar_cover) != loadToken) return;
                        coverView1.setImageBitmap(resource);
                    }

                    @Override
                    public void onError() {
                        if (coverView1.getTag(R.id.bar_cover) != loadToken) return;
                        coverView1.setImageResource(R.drawable.global_images);
                    }
                });
            }
        }
        return view;
    }

    /**
     * Caches the three child views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        ImageView coverView, moreView;
        TextView titleView;
    }

    MoreClickListener moreListener;

    public void setMoreListener(MoreClickListener moreListener) {
        this.moreListener = moreListener;
    }

    /**
     * Receives the tapped row position together with the adapter's whole current list.
     */
    public interface MoreClickListener {
        void onMoreClick(int position, List<TuneInItem> items);
    }

    /**
     * Does not redraw, so call it before setItems or follow it with a refresh; other types keep
     * any icon array but never read it.
     */
    public void setAdapterType(TuneBroweAdapterType type) {
        adapterType = type;
        if (type == TuneBroweAdapterType.TYPE_MAIN) {
            typeIcons = new int[]{R.drawable.icon_tunein_02, R.drawable.icon_tunein_02_02,
                    R.drawable.icon_tunein_02_03, R.drawable.icon_tunein_02_04, R.drawable.icon_tunein_02_05,
                    R.drawable.icon_tunein_02_06, R.drawable.icon_tunein_02_07};
        }
    }

    /**
     * Read in getView only; changing it takes effect on the next bind.
     */
    private boolean moreHidden = false;

    public void setMoreHidden(boolean moreHidden) {
        this.moreHidden = moreHidden;
    }

    public enum TuneBroweAdapterType {
        TYPE_MAIN, TYPE_LINKS, TYPE_TUNE_SEARCH
    }
}
