/*
 * Binds one item of a playlist entry into a gallery cell. The cover size, placeholder, subtitle
 * and image style depend on the entry's TidalHeader head type or layout type. Explicit and master
 * labels follow the item's flags on every bind. A tap opens a common list page from a cloned
 * header retitled with the item name and forced to the "Tracks" layout. The source and flags
 * passed to that page also come from the head type.
 */
package com.zentalia.lpmstidalui.viewholder;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayItem;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.utils.DeviceTimeUtils;
import com.zentalia.lpmstidalui.page.FragTidalCommon;
import com.zentalia.playlist.PlaylistContext;

/**
 * Tidal的通用Gallery样式视图的控制Holder
 */

public class GalleryTrackHolder extends BaseHolder {
    private ImageView cover;
    private TextView title, subTitle;
    private LinearLayout container;
    private TextView explicitLabel, masterLabel;
    private Fragment fragment;

    public GalleryTrackHolder(Fragment fragment, @NonNull View itemView) {
        super(itemView);
        this.fragment = fragment;

        container = itemView.findViewById(R.id.item_tidal_gallery_ll);
        cover = itemView.findViewById(R.id.item_tidal_gallery_icon);
        title = itemView.findViewById(R.id.item_tidal_gallery_title);
        subTitle = itemView.findViewById(R.id.item_tidal_gallery_sub_title);
        explicitLabel = itemView.findViewById(R.id.item_tidal_gallery_explicit);
        masterLabel = itemView.findViewById(R.id.item_tidal_gallery_master);
    }

    /**
     * Copies whichever base config is passed in, default or round, and uses the placeholder as the
     * error image as well.
     */
    private ImageLoadConfig buildImageConfig(int placeloader,ImageLoadConfig loadConfig) {
        return ImageLoadConfig.parseBuilder(loadConfig).setCrossFade(false).setAsBitmap(true)
                .setPlaceHolderResId(placeloader).setErrorResId(placeloader).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bind(LPPlayMusicList list,int position) {
        if(list==null || list.getList() ==null)return;
        // The position indexes inside the entry's items, which must be TidalPlayItem instances.
        TidalPlayItem item = (TidalPlayItem) list.getList().get(position);
        TidalHeader header= (TidalHeader) list.getHeader();
        title.setText(item.getTrackName());
        int placeimageId = R.drawable.sourcemanage_tidalhome_013;
        ImageLoadConfig loadConfig = GlideImageLoader.defaultConfig;
        // Integer division runs first, so a 1080 px screen gives 1080/5*2 = 432, and the cover is
        // square unless a case below changes it.
        int itemWidth = PlaylistContext.appResources.getDisplayMetrics().widthPixels / 5 * 2;
        int itemHeight = itemWidth;
        // Head type 1 shortens the cover to two thirds, 432/3*2 = 288 on that screen, and shows
        // the track count with the formatted duration.
        if (header.getHeadType() == 1) {
            placeimageId = R.drawable.sourcemanage_tidalhome_012;
            itemHeight = itemWidth / 3 * 2;
            subTitle.setText(item.numberOfTracks + " " + fragment.getString(R.string.new_tidal_tracks) + "(" + DeviceTimeUtils.formatDuration(item.getTrackDuration()) + ")");
            subTitle.setVisibility(View.VISIBLE);
        } else if (header.getHeadType() == 2) {
            subTitle.setText(item.getTrackArtist());
            subTitle.setVisibility(View.VISIBLE);
        } else if ("Similar".equalsIgnoreCase(header.getLayoutType())) {
            subTitle.setVisibility(View.GONE);
            placeimageId = R.drawable.tidal_round_pic;
            loadConfig = GlideImageLoader.roundConfig;
        }

        // Both labels are set on every bind, so a recycled holder never keeps the previous item's
        // labels.
        explicitLabel.setVisibility(item.explicit ?View.VISIBLE:View.GONE);
        masterLabel.setVisibility(item.isMaster ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(itemWidth,
                itemHeight);
        cover.setLayoutParams(lp);

        GlideImageLoader.loadImage(fragment.getContext(), cover, item.getTrackImage(), buildImageConfig(placeimageId,loadConfig), null);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TidalPlayItem params = item;
                String source = "tracks";
                // Head type 3 opens top tracks; every other head type opens tracks.
                if (header.getHeadType() == 3) {
                    source = "toptracks";
                }
                // Works on a clone so that the new title and the forced "Tracks" layout do not
                // alter the header shared by the other rows.
                TidalHeader headerTemp = header.clone();
                headerTemp.setHeadTitle(item.getTrackName());
                headerTemp.setLayoutType("Tracks");
                FragTidalCommon tidalCommon = new FragTidalCommon();
                tidalCommon.setTidalHeader(headerTemp, source, false, false, header.getHeadType() == 1);
                // The item's boolean argument is true only when the entry's head type is 2.
                tidalCommon.setTidalPlayItem(params, 2 == list.getHeader().getHeadType());
                FragmentNavigator.addChildFragment(fragment, tidalCommon, true);
            }
        });
    }
}
