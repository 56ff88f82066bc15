/*
 * Binds one artist item of a playlist entry into a gallery cell. The cell is half the screen wide
 * and a third of it high, and shows the artist name and an image loaded with a config built once
 * per holder. The item is picked by row position inside the entry, the layout TidalCommonAdapter
 * uses in header mode. A tap opens a common list page for that artist, built from a clone of the
 * entry's header retitled with the artist name, and passes the item along with source "toptracks".
 */
package com.zentalia.lpmstidalui.viewholder;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
import com.zentalia.lpmstidalui.page.FragTidalCommon;
import com.zentalia.playlist.PlaylistContext;

/**
 * Tidal艺人Gallery样式视图的控制Holder
 */

public class ArtistGalleryHolder extends BaseHolder{
    private View container;
    private ImageView icon,cover;
    private TextView title;
    /**
     * Built once in the constructor and reused on every bind, since the placeholder never changes
     * for this holder.
     */
    private ImageLoadConfig imageConfig;
    private Fragment fragment;
    public ArtistGalleryHolder(Fragment fragment,@NonNull View itemView) {
        super(itemView);
        this.fragment=fragment;

        container = itemView.findViewById(R.id.tidal_artists_gallery_item);
        icon = itemView.findViewById(R.id.tidal_artists_gallery_icon);
        cover = itemView.findViewById(R.id.tidal_artists_gallery_cover);
        title = itemView.findViewById(R.id.tidal_artists_gallery_title);
        initImageConfig();
    }

    private void initImageConfig(){
        imageConfig = ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig).setCrossFade(false).setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.sourcemanage_tidalhome_014).setErrorResId(R.drawable.sourcemanage_tidalhome_014).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bind(LPPlayMusicList list,int position) {
        // Returns early for a null entry or one without items, leaving earlier content on a
        // recycled holder.
        if(list == null || list.getList()==null)return;
        // The position indexes the entry's items, which must be TidalPlayItem instances.
        TidalPlayItem item = (TidalPlayItem) list.getList().get(position);
        DisplayMetrics dm = PlaylistContext.appResources.getDisplayMetrics();
        // On a 1080 px wide screen this gives 540x360, a 3:2 cell shared by the icon and the cover
        // overlay.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(dm.widthPixels/2,dm.widthPixels/3);
        icon.setLayoutParams(lp);
        cover.setLayoutParams(lp);

        title.setText(item.getTrackName());

        GlideImageLoader.loadImage(fragment.getContext(),icon,item.getTrackImage(),imageConfig,null);
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a header on the entry the tap does nothing.
                if(list.getHeader()!=null) {
                    // The header is cloned so that retitling it with the artist name does not
                    // change the header shared by every row.
                    TidalHeader headerTemp = ((TidalHeader) list.getHeader()).clone();
                    headerTemp.setHeadTitle(item.getTrackName());
                    FragTidalCommon tidalCommon = new FragTidalCommon();
                    tidalCommon.setTidalHeader(headerTemp, "toptracks",
                            false, false, "Playlists".equalsIgnoreCase(list.getHeader().getHeadTitle()));
                    tidalCommon.setTidalPlayItem(item, false);
                    FragmentNavigator.addChildFragment(fragment, tidalCommon, true);
                }
            }
        });
    }
}
