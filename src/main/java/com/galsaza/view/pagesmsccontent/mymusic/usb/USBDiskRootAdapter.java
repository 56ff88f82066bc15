/*
 * Binds the top-level listing of a USB disk using item_usbdisk_root rows, each drawn as a media
 * track or a folder according to item.isMedia. setItems supplies the entries and
 * setOnItemClickListener the tap target. getView recycles rows through a ViewHolder tag, fills the
 * text and the more icon, and loads a square icon through GlideMgtUtil. Media titles turn the
 * primary color when they match the album info playing on the current device.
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

public class USBDiskRootAdapter extends BaseDeviceAdapter {

	public interface OnItemClickListener2 {
		void onItemClick(int position, USBDiskContentItem item);
	}

	private OnItemClickListener2 listener;
	private Context context;

	public USBDiskRootAdapter(Context context) {
		this.context = context;
	}

	/**
	 * The very list passed to setItems, not a copy. A null list is allowed and gives zero rows.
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
		// Gives back the position, not the entry; getItems() is the way to the entries.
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
			view = LayoutInflater.from(context).inflate(R.layout.item_usbdisk_root, null);
			holder.iconView = (ImageView) view.findViewById(R.id.iv_icon);
			holder.titleView = (TextView) view.findViewById(R.id.tv_title);
			holder.moreView = (ImageView) view.findViewById(R.id.iv_more);
			holder.numView = (TextView) view.findViewById(R.id.tv_num);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		final USBDiskContentItem item = setItems.get(position);
		// Media rows put the title on top and "artist - album" in the count field; the more icon
		// is hidden but still takes up its space.
		if (item.isMedia) {
			holder.titleView.setText(item.albumInfo.title);
			holder.moreView.setVisibility(View.INVISIBLE);
			holder.moreView.setEnabled(false);
			holder.moreView.setClickable(false);
			holder.numView.setText(item.albumInfo.artist + " - " + item.albumInfo.album);

			// Highlight the item that is currently playing on the device
			if (WAApplication.instance.currentDevice != null) {
				DeviceInfoExt devInfoExt = WAApplication.instance.currentDevice.devInfoExt;
				int currentColor = ThemeColors.colorPrimary;
				// All three fields must be equal for the highlight, and the device's album info
				// strings must be non-null. A title match alone, say the same song on another
				// album, stays in the overlay color.
				if (devInfoExt.albumInfo.title.equals(item.albumInfo.title)
						&& devInfoExt.albumInfo.album.equals(item.albumInfo.album)
						&& devInfoExt.albumInfo.artist.equals(item.albumInfo.artist)) {
					holder.titleView.setTextColor(currentColor);
				} else {
					holder.titleView.setTextColor(ThemeColors.colorOverlay);
				}
			}

			// The override is square: width_60 on both sides. The media icon is the placeholder
			// and also the image shown on error.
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
			// Concatenating with "" turns the count into text, so setText does not read it as a
			// resource id.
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

			// Folders also need a non-null albumInfo, because albumArtURI is read from it; the
			// folder icon covers missing art.
			GlideMgtUtil.loadStringRes(context, holder.iconView, item.albumInfo.albumArtURI, loadConfig, null);
		}

		// Set again on every bind so a recycled row reports the position and item it now shows.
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
	 * Null is accepted and simply makes row taps do nothing.
	 */
	public void setOnItemClickListener(OnItemClickListener2 listener) {
		this.listener = listener;
	}

}
