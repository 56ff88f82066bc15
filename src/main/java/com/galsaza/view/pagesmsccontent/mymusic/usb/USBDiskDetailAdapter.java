/*
 * Backs a list of USB disk entries where each USBDiskContentItem is drawn either as a media track
 * or as a folder. The caller supplies the list with setItems and a tap target with
 * setOnItemClickListener. getView reuses rows through a ViewHolder tag and fills them according to
 * item.isMedia. It then loads a square icon through GlideMgtUtil and sends row taps to the
 * listener. For media rows, the title color shows whether the track matches the album info of
 * WAApplication.instance.currentDevice.
 */
package com.galsaza.view.pagesmsccontent.mymusic.usb;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.BaseDeviceAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class USBDiskDetailAdapter extends BaseDeviceAdapter {

    public interface OnItemClickListener2 {
        void onItemClick(int position, USBDiskContentItem item);
    }

    private Context context;
    private OnItemClickListener2 listener;

    public USBDiskDetailAdapter(Context context) {
        this.context = context;
    }

    /**
     * Held as the same list object given to setItems, not copied. It may be null, in which case
     * getCount reports zero rows.
     */
    List<USBDiskContentItem> setItems = new ArrayList<USBDiskContentItem>();

    public void setItems(List<USBDiskContentItem> setItems) {
        this.setItems = setItems;
    }

    public List<USBDiskContentItem> getItems() {
        return setItems;
    }

    @Override
    public int getCount() {
        return setItems == null ? 0 : setItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the list entry; to reach the entry, read
        // getItems().get(position).
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    class ViewHolder {
        public ImageView iconView;
        public TextView titleView;
        public ImageView moreView;
        public TextView numView;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        ViewHolder holder = null;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated with no parent, so the root layout params in the XML are not resolved
            // against the list.
            view = LayoutInflater.from(context).inflate(R.layout.item_usbdisk_detail, null);
            holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
            holder.titleView = (TextView) view.findViewById(R.id.tv_title);
            holder.moreView = (ImageView) view.findViewById(R.id.iv_more);
            holder.numView = (TextView) view.findViewById(R.id.tv_num);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final USBDiskContentItem item = setItems.get(position);
        // Media rows show the title and "artist - album". Folder rows show the folder name and its
        // entry count.
        if (item.isMedia) {
            holder.titleView.setText(item.albumInfo.title);
            holder.numView.setText(item.albumInfo.artist + " - " + item.albumInfo.album);
            // The more icon keeps its space but is hidden. It is disabled and not clickable, so it
            // does not take the tap away from the row's own click listener.
            holder.moreView.setVisibility(View.INVISIBLE);
            holder.moreView.setEnabled(false);
            holder.moreView.setClickable(false);

            // Highlight the item that is currently playing on the device
            if (WAApplication.instance.currentDevice != null) {
                DeviceInfoExt devInfoExt = WAApplication.instance.currentDevice.devInfoExt;
                int currentColor = ThemeColors.colorPrimary;
                // A row counts as playing only when title, album and artist all match exactly,
                // which needs the device's album info and all three of its strings to be non-null.
                // For example, a track with the same title and artist but another album keeps the
                // overlay color.
                if (devInfoExt.albumInfo.title.equals(item.albumInfo.title)
                        && devInfoExt.albumInfo.album.equals(item.albumInfo.album)
                        && devInfoExt.albumInfo.artist.equals(item.albumInfo.artist)) {
                    holder.titleView.setTextColor(currentColor);
                } else {
                    holder.titleView.setTextColor(ThemeColors.colorOverlay);
                }
            }

            // Both override sizes use width_60, so the art is scaled to a square. The media icon
            // stands in while the image loads and when loading fails.
            int w = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_60);
            ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(w, w);
            ImageLoadConfig loadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true).setPlaceHolderResId(R.drawable.icon_usbdisk_media)
                    .setErrorResId(R.drawable.icon_usbdisk_media)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setSize(overrideSize)
                    .build();

            GlideMgtUtil.loadStringRes(context, holder.iconView, item.albumInfo.albumArtURI, loadConfig, null);
        } else {
            holder.titleView.setText(item.name);
            holder.titleView.setTextColor(ThemeColors.colorOverlay);
            holder.numView.setVisibility(View.VISIBLE);
            // The int is turned into text by concatenation, so 12 becomes "12". Passing the int
            // directly to setText would be read as a string resource id.
            holder.numView.setText(item.number + "");
            {
                Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_local_more);
                drawable = SkinStrings.tintDrawable(
                        SkinStrings.wrapDrawable(drawable),
                        SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary)
                );
                holder.moreView.setImageDrawable(drawable);
            }
            holder.moreView.setVisibility(View.VISIBLE);
            holder.moreView.setEnabled(false);
            holder.moreView.setClickable(false);
            int w = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_60);
            ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(w, w);
            ImageLoadConfig loadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                    .setSkipMemoryCache(false)
                    .setAsBitmap(true).setPlaceHolderResId(R.drawable.icon_usbdisk_folder)
                    .setErrorResId(R.drawable.icon_usbdisk_folder)
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setSize(overrideSize)
                    .build();

            // Folder rows also read albumInfo.albumArtURI, so each folder entry needs a non-null
            // albumInfo. The folder icon shows when no art loads.
            GlideMgtUtil.loadStringRes(context, holder.iconView, item.albumInfo.albumArtURI, loadConfig, null);
        }

        // A fresh listener is set on each bind, so a recycled row reports its current position and
        // item rather than the ones it showed before.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(position, item);
                }
            }
        });

        return view;
    }

    /**
     * May be null; row taps are then ignored.
     */
    public void setOnItemClickListener(OnItemClickListener2 listener) {
        this.listener = listener;
    }

}
