/*
 * Shows a RecyclerView list of devices, each with a name, a group count, a device icon and a
 * playing indicator. Each row is compared by uuid with the application's current device; a match
 * turns the name green and picks the darker icon variants. The group count comes from
 * SlaveDeviceManager for the device's UPnP uuid. The fragment passed to the constructor supplies
 * resources and the Glide context, so it must stay attached while rows are bound. Row taps are
 * forwarded by position to OnItemClickListener2.
 */
package com.galsaza.adapter;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.SlaveDeviceManager;

import java.util.List;

public class OtherDeviceAdapter extends RecyclerView.Adapter {

    private List<DeviceItem> items;

    public void setItems(List<DeviceItem> items) {
        this.items = items;
    }

    public static class OtherDeviceViewHolder extends RecyclerView.ViewHolder {

        public View itemView;
        public TextView nameText;
        public ImageView stateIcon;
        public TextView countText;
        /**
         * Saved from the inflated layout so that a non-current row can return to its original
         * colours after a recycled view was painted green.
         */
        private final ColorStateList defaultNameColors;

        public OtherDeviceViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.item_play_other_device_name);
            defaultNameColors = nameText.getTextColors();
            countText = itemView.findViewById(R.id.item_play_other_device_num);
            stateIcon = itemView.findViewById(R.id.item_play_other_device_state);
        }
    }

    /**
     * The view type is itself a layout resource id (see getItemViewType), so it is inflated
     * directly.
     */
    public OtherDeviceViewHolder createHolder(ViewGroup parent, int viewType) {
        return new OtherDeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @SuppressLint("SetTextI18n")
    public void bindHolder(OtherDeviceViewHolder holder, int position) {
        DeviceItem item = items.get(position);
        if (item == null) return;
        // The uuid comparison ignores case. When there is no current device, no row is marked
        // current.
        boolean isCurrent = WAApplication.instance.currentDevice != null && item.uuid.equalsIgnoreCase(WAApplication.instance.currentDevice.uuid);

        holder.nameText.setText(item.Name);
        List<DeviceItem> tmpGroup;
        int num = 0;
        // The count is the size of the group list returned for this device's UPnP uuid. A missing
        // status or a null list leaves it at 0, which hides the "+n" badge and picks the
        // single-device icon.
        if (item.devStatus != null && (tmpGroup = SlaveDeviceManager.getInstance().getGroupDevices(item.devStatus.upnp_uuid)) != null) {
            num = tmpGroup.size();
        }
        // Example: with two grouped devices, a non-current row shows the group icon and "+2",
        // while the current row shows the "_d" group icon with green text.
        Drawable drawable = fragment.getResources().getDrawable(num > 0 ? R.mipmap.lpms_group_n : R.mipmap.more_switch_device);
        if (num > 0) {
            holder.countText.setVisibility(View.VISIBLE);
            holder.countText.setText("+" + num);
        } else {
            holder.countText.setVisibility(View.GONE);
        }
        if (isCurrent) {
            holder.nameText.setTextColor(fragment.getResources().getColor(R.color.green_btn_bg));
            drawable = num > 0 ? fragment.getResources().getDrawable(R.mipmap.lpms_group_d) : fragment.getResources().getDrawable(R.mipmap.more_switch_device_d);
        } else {
            holder.nameText.setTextColor(holder.defaultNameColors);
        }
        // Only the exact status string "PLAYING" shows the indicator, and the GIF used differs for
        // the current device.
        if (item.devInfoExt != null && item.devInfoExt.getDlnaPlayStatus().equals("PLAYING")) {
            holder.stateIcon.setVisibility(View.VISIBLE);
            int res = isCurrent ? R.mipmap.playing_green : R.mipmap.playing_white;
            GlideImageLoader.loadImage(fragment.getContext(), holder.stateIcon, Integer.valueOf(res), imageLoadConfig, null);
        } else {
            holder.stateIcon.setVisibility(View.GONE);
        }
        holder.nameText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // Set again on every bind so a recycled holder reports the position it now shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) itemClickListener.onItemClick(position);
            }
        });
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((OtherDeviceViewHolder) holder, position);
    }

    private ImageLoadConfig imageLoadConfig;
    private Fragment fragment;

    public OtherDeviceAdapter(Fragment fragment) {
        this.fragment = fragment;
        setupImageConfig();
    }

    private void setupImageConfig() {
        // The indicator loads as an animated GIF with no cross-fade. The white frame shows while
        // loading or on error, and the source data is cached on disk.
        imageLoadConfig =
                ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig)
                        .setCrossFade(false)
                        .setAsGif(true)
                        .setPlaceHolderResId(R.mipmap.playing_white)
                        .setErrorResId(R.mipmap.playing_white)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                        .build();
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return R.layout.item_play_other_device;
    }

    private OnItemClickListener2 itemClickListener;

    public void setItemClickListener(OnItemClickListener2 itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface OnItemClickListener2 {
        void onItemClick(int position);
    }
}
