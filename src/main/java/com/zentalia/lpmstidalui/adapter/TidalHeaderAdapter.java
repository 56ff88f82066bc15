/*
 * Shows TidalHeader entries for one category and opens a child page when a row is tapped.
 * updateData sets the headers and the category together, and the category drives everything.
 * "Genres" and "Playlists" use the gallery layout. "What's New" rows open a common list page.
 * "Home" rows are mapped by position to home, list and account pages. Any other category loads a
 * remote image sized from the screen width. Every page is opened with
 * FragmentNavigator.addChildFragment, using the hosting fragment as parent.
 */
package com.zentalia.lpmstidalui.adapter;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.baseui.FragmentNavigator;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.utils.TidalUrls;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.page.FragTidalAccount;
import com.zentalia.lpmstidalui.page.FragTidalCommon;
import com.zentalia.lpmstidalui.page.FragTidalHome;
import com.zentalia.playlist.PlaylistContext;

import java.util.List;

/**
 * Tidal首页Header的适配器
 */
public class TidalHeaderAdapter extends RecyclerView.Adapter {
    private Fragment fragment;
    private List<TidalHeader> headers;
    /**
     * Compared case-insensitively against fixed category names in both view type selection and
     * binding.
     */
    private String category;

    public TidalHeaderAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Builds Glide options from the shared default config: the placeholder is also the error
     * image, there is no cross-fade, images decode as bitmaps and source data is cached on disk.
     */
    private ImageLoadConfig buildImageConfig(int placeloader) {
        return ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig).setCrossFade(false).setAsBitmap(true)
                .setPlaceHolderResId(placeloader).setErrorResId(placeloader).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindHolder((HeaderHolder) holder, position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Headers and category are replaced together because view types and binding both read the
     * category; the caller must notify the adapter afterwards.
     */
    public void updateData(List<TidalHeader> headers, String category) {
        this.headers = headers;
        this.category = category;
    }

    @Override
    public int getItemViewType(int position) {
        int type = R.layout.item_new_tidal_home;
        // Chosen per category rather than per row, so every row in one adapter uses the same
        // layout.
        if ("Genres".equalsIgnoreCase(category) || "Playlists".equalsIgnoreCase(category)) {
            type = R.layout.item_new_tidal_home_gallery;
        }
        return type;
    }

    public HeaderHolder createHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new HeaderHolder(root);
    }

    public void bindHolder(HeaderHolder holder, int position) {
        TidalHeader header = headers.get(position);
        // A null entry leaves whatever the recycled holder showed before.
        if (header == null) return;
        holder.title.setText(header.name);
        // What's New rows hide the icon and open a common list page built from the tapped header.
        if ("What's New".equalsIgnoreCase(category)) {
            holder.icon.setVisibility(View.GONE);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragTidalCommon fragment = new FragTidalCommon();
                    fragment.setTidalHeader(header, "", true, false, true);
                    FragmentNavigator.addChildFragment(TidalHeaderAdapter.this.fragment, fragment, true);
                }
            });
        } else if ("Home".equalsIgnoreCase(category)) {
            // Home headers carry a drawable resource id in image rather than a URL.
            int imageId = -1;
            if (header.image instanceof Integer) {
                imageId = (int) header.image;
            }
            holder.icon.setImageResource(imageId);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Home rows are mapped by position: 0, 2 and 3 open a home page, 1 and 4 open
                    // a common list page, 5 opens the account page, and any other position does
                    // nothing.
                    switch (position) {
                        case 0:
                        case 2:
                        case 3:
                            FragTidalHome homeFrag = new FragTidalHome();
                            homeFrag.setHeader(header);
                            FragmentNavigator.addChildFragment(fragment, homeFrag, true);
                            break;
                        case 1:
                        case 4:
                            FragTidalCommon favFragment = new FragTidalCommon();
                            // Position 4 becomes the favourites entry. The path and all four
                            // content flags are written onto the header object held in the list
                            // itself, so the change stays on that entry.
                            if (position == 4) {
                                header.setPath(TidalUrls.getFavoritesPath());
                                header.hasAlbums = true;
                                header.hasArtists = true;
                                header.hasPlaylists = true;
                                header.hasTracks = true;
                            }
                            // All three flags are true only for the favourites row at position 4.
                            favFragment.setTidalHeader(header, "", position == 4, position == 4, position == 4);
                            FragmentNavigator.addChildFragment(fragment, favFragment, true);
                            break;
                        case 5:
                            FragTidalAccount accountFrag = new FragTidalAccount();
                            FragmentNavigator.addChildFragment(fragment, accountFrag, true);
                            break;
                    }
                }
            });
        } else {
            // Other categories use a square image half the screen wide, e.g. 540x540 on a 1080 px
            // screen; a Genres layout type makes it 540x360 and uses a different placeholder.
            DisplayMetrics dm = PlaylistContext.appResources.getDisplayMetrics();
            int placeimageId = R.drawable.sourcemanage_tidalhome_019;
            int itemWidth = dm.widthPixels / 2;
            int itemHeight = itemWidth;
            if ("Genres".equalsIgnoreCase(header.getLayoutType())) {
                itemWidth = dm.widthPixels / 2;
                itemHeight = itemWidth * 2 / 3;
                placeimageId = R.drawable.sourcemanage_tidalhome_014;
            }
            // The icon and the cover overlay share one set of params so the overlay always matches
            // the image size.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            holder.icon.setLayoutParams(lp);
            holder.cover.setLayoutParams(lp);
            String icon = "";
            // Only a String image is used as the load path; any other image type leads to an empty
            // path being passed.
            if (header.image instanceof String) icon = (String) header.getImage();
            GlideImageLoader.loadImage(fragment.getContext(), holder.icon, icon, buildImageConfig(placeimageId), null);
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isPlaylist = false;
                    String source = "";
                    // Head type 1 marks a playlist header, which sets source "playlists" and the
                    // playlist flag for the opened page.
                    if (header.getHeadType() == 1) {
                        isPlaylist = true;
                        source = "playlists";
                    }
                    FragTidalCommon fragment = new FragTidalCommon();
                    fragment.setTidalHeader(header, source, false, false, isPlaylist);
                    FragmentNavigator.addChildFragment(TidalHeaderAdapter.this.fragment, fragment, true);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return headers == null ? 0 : headers.size();
    }

    /**
     * Finds its views by id in whichever home layout was inflated, so both layouts need these ids
     * for the fields to be set.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public View container;
        public ImageView icon, cover;
        public TextView title, logout;

        public HeaderHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.tidal_home_item);
            icon = itemView.findViewById(R.id.tidal_home_icon);
            cover = itemView.findViewById(R.id.tidal_home_cover);
            title = itemView.findViewById(R.id.tidal_home_title);
            logout = itemView.findViewById(R.id.tidal_home_logout);
        }
    }
}
