/*
 * Binds one Tidal play item from an LPPlayMusicList into a row. The header's head type picks the
 * placeholder, the cover size and which text views show: types 1 and 3 form one group, type 2
 * another, and every other type a third. Tapping the row does one of three things. If the header
 * has isAddToPlaylists, it adds items to a playlist and goes back. For head type 5 it plays the
 * single tapped track. Otherwise it opens a FragTidalCommon page for the item. Only the third
 * group shows the more button, which opens a TidalMorePopup with clones of the header and the
 * item.
 */
package com.zentalia.lpmstidalui.viewholder;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.dialog.LoadingDialog;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.utils.TidalUrls;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayItem;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.listener.ActionWithLabel;
import com.zentalia.lpmstidalui.page.FragTidalCommon;
import com.zentalia.lpmstidalui.util.TimeUtils;
import com.zentalia.lpmstidalui.view.TidalMorePopup;
import com.zentalia.playlist.PlaylistContext;

import java.util.ArrayList;
import java.util.List;

public class TidalItemViewHolder extends BaseHolder{
    private ImageView coverIcon;
    private TextView titleView;
    private TextView positionView;
    private TextView tracksCountView;
    private TextView descView;
    private TextView durationView;
    private ImageView moreButton;
    private Fragment fragment;
    private RelativeLayout rootLayout;
    private ActionWithLabel callback;

    /**
     * Keeps the fragment for strings, navigation and dialogs, and keeps the callback, which goes
     * to the more popup and to detail pages that show the creation icon.
     */
    public TidalItemViewHolder(Fragment fragment, View itemView, ActionWithLabel callback) {
        super(itemView);
        this.fragment = fragment;
        this.callback = callback;
        coverIcon = (ImageView) itemView.findViewById(R.id.item_tidal_intact_icon);
        titleView = itemView.findViewById(R.id.item_tidal_intact_title);
        positionView = (TextView) itemView.findViewById(R.id.item_tidal_intact_pos);
        tracksCountView = itemView.findViewById(R.id.item_tidal_intact_tracks_count);
        descView = itemView.findViewById(R.id.item_tidal_intact_des);
        durationView = itemView.findViewById(R.id.tidal_music_duration);
        moreButton = itemView.findViewById(R.id.tidal_intact_more);
        rootLayout = itemView.findViewById(R.id.item_tidal_intact_ll);
    }

    /**
     * Starts from the loader's default config and turns off cross-fade. It loads as a bitmap,
     * caches the source on disk, and uses the same drawable as both the loading and the error
     * image.
     */
    private ImageLoadConfig buildImageConfig(int placeHolderImgId) {
        return ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig)
                .setCrossFade(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(placeHolderImgId)
                .setErrorResId(placeHolderImgId)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void bind(LPPlayMusicList item, int pos) {
        // A null header is not guarded here, and pos must be a valid index into item.getList(),
        // because both are used directly below.
        if (item == null || item.getList() == null || fragment == null) {
            return;
        }
        final TidalHeader tidalHeader = (TidalHeader) item.getHeader();
        final TidalPlayItem playItem = (TidalPlayItem) item.getList().get(pos);
        int imgHeight;
        int placeHolderImgId = R.drawable.sourcemanage_tidalhome_013, imgWidth;
        // When true, this keeps head type 5 rows from playing and sends them to the detail page
        // instead; it is true for a header titled "Playlists" (any case) or one flagged
        // isAddToPlaylists.
        boolean showAdd2PlaylistLayout = "Playlists".equalsIgnoreCase(tidalHeader.getHeadTitle()) || tidalHeader.isAddToPlaylists;
        boolean showTidalCreationIcon = false;
        boolean isSearch = "Search".equalsIgnoreCase(tidalHeader.getLayoutType());
        DisplayMetrics dm = PlaylistContext.appResources.getDisplayMetrics();
        // Head types 1 and 3 share one layout and differ only in placeholder. Each branch sets the
        // visibility of the track-count, description, duration and more views, so no bind depends
        // on an earlier one for these.
        if (tidalHeader.getHeadType() == 1 || tidalHeader.getHeadType() == 3) {
            if (tidalHeader.getHeadType() == 1) {
                placeHolderImgId = R.drawable.sourcemanage_tidalhome_012;
            } else {
                placeHolderImgId = R.drawable.sourcemanage_tidalhome_014;
            }
            durationView.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            tracksCountView.setVisibility(isSearch ? View.GONE : View.VISIBLE);
            descView.setVisibility(isSearch ? View.GONE : View.VISIBLE);

            if (!isSearch) {
                // With 12 tracks this gives text like "12 <tracks string>(<formatted total
                // duration>)".
                tracksCountView.setText(playItem.numberOfTracks + " " + fragment.getString(R.string.new_tidal_tracks) + "(" + TimeUtils.formatDuration(playItem.getTrackDuration()) + ")");
                descView.setText(playItem.publicPlaylist ? fragment.getString(R.string.new_tidal_Created_by_TIDAL) : fragment.getString(R.string.new_tidal_Created_by_me));
                // The creation icon flag is only raised for non-public playlists outside search,
                // and it later decides whether the detail page gets the refresh callback.
                showTidalCreationIcon = !playItem.publicPlaylist;
            }
            imgWidth = (dm.widthPixels) / 4;
            // Integer division truncates before scaling: a 1080 px wide screen gives width 270 and
            // height 270 / 4 * 3 = 67 * 3 = 201, not 202.5.
            imgHeight = imgWidth / 4 * 3;
        } else if (tidalHeader.getHeadType() == 2) {
            tracksCountView.setVisibility(View.GONE);
            durationView.setVisibility(View.GONE);
            moreButton.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            descView.setText(playItem.getTrackArtist());
            // Square cover a seventh of the screen width, for example 1080 / 7 = 154 px.
            imgWidth = imgHeight = dm.widthPixels / 7;
        } else {
            placeHolderImgId = R.drawable.sourcemanage_tidalhome_018;
            tracksCountView.setVisibility(View.GONE);
            descView.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
            descView.setText(playItem.getTrackArtist());
            durationView.setText(TimeUtils.formatDuration(playItem.getTrackDuration()));
            // A new listener is set on every bind, so it always captures the current item and
            // position.
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The popup gets a clone of the header, with this item's search URL and the
                    // current quality set on it.
                    TidalHeader clone = tidalHeader.clone();
                    clone.setSearchUrl(playItem.currentSearchUrl);
                    clone.setQuality(String.valueOf(TidalManager.getInstance().getCurrentQuality()));
                    // For a favorites path such as "users/<id>/favorites", "Tracks" is appended
                    // with no space, so "Favorites" becomes "FavoritesTracks".
                    if(!TextUtils.isEmpty(clone.getPath())
                            && clone.getPath().startsWith("users/") && clone.getPath().endsWith("/favorites")) {
                        clone.setHeadTitle(clone.getHeadTitle() + "Tracks");
                    }

                    if(PlaylistContext.isDebug) {
                        // In debug builds the title is replaced by "<track name>-<original head
                        // title>", which overrides the favorites suffix above.
                        clone.setHeadTitle(playItem.getTrackName() + "-" + tidalHeader.getHeadTitle());
                    }

                    TidalPlayItem clonePlayItem = playItem.clone();
                    TidalMorePopup morePopup = new TidalMorePopup(fragment, clone, clonePlayItem, pos, callback);
                    morePopup.showAsDropDown(rootLayout.getRootView());
                }
            });

            if (!TextUtils.isEmpty(playItem.getTrackId()) && !TextUtils.isEmpty(PlaylistContext.currentUserId) && playItem.getTrackId().equalsIgnoreCase(PlaylistContext.currentUserId)) {
                titleView.setTextColor(PlaylistContext.appResources.getColor(R.color.blue));
            } else {
                titleView.setTextColor(PlaylistContext.appResources.getColor(R.color.tidal_txt_normal));
            }
            imgWidth = imgHeight = dm.widthPixels / 7;
        }

        // With hideIcon, the row shows a 1-based position instead of a cover, so pos 0 displays
        // "1".
        if (playItem.hideIcon) {
            coverIcon.setVisibility(View.GONE);
            positionView.setVisibility(View.VISIBLE);
            positionView.setText(String.valueOf(pos + 1));
        } else {
            coverIcon.setVisibility(View.VISIBLE);
            positionView.setVisibility(View.GONE);
            coverIcon.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgHeight));
            GlideImageLoader.loadImage(TidalManager.getInstance().getContext(), coverIcon, playItem.getTrackImage(), buildImageConfig(placeHolderImgId), null);
        }

        titleView.setText(playItem.getTrackName());

        // The anonymous listener below can only capture final locals, and showTidalCreationIcon is
        // reassigned above, so it needs a final copy.
        final boolean finalShowAdd2PlaylistLayout = showAdd2PlaylistLayout;
        final boolean finalShowTidalCreationIcon = showTidalCreationIcon;
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add-to-playlist flow: a loading dialog shows with a 10 s timeout while the
                // playlist's ordered items URL is fetched. The URL from that result is then passed
                // with the header's itemsIds to addItemToPlaylist. Success shows a toast, and both
                // success and error hide the dialog and go back.
                if(tidalHeader.isAddToPlaylists) {
                    LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, fragment.getString(R.string.new_tidal_Please_wait));
                    TidalManager.getInstance().fetchData(TidalUrls.getOrderedPlaylistItemsUrl(playItem.uuid, 0, 0), new PremiumCallback() {
                        @Override
                        public void onPremiumResult(String token, String url) {
                            TidalManager.getInstance().addItemToPlaylist(playItem.uuid, tidalHeader.itemsIds, url, new PremiumCallback() {
                                @Override
                                public void onPremiumResult(String token, String url) {
                                    CipherUtils.showToast(TidalManager.getInstance().getContext(), PlaylistContext.getStringById(R.string.new_tidal_Added_successfully));
                                    LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");

                                    //back
                                    FragmentNavigator.goBack(fragment);
                                }

                                @Override
                                public void refreshAndRetry(TokenCallback callback) {
                                    // Token refresh goes through the app-wide callback, and its
                                    // token is handed to the TokenCallback given to this retry.
                                    // Nothing happens when no app callback is set.
                                    if(PlaylistContext.callback != null) {
                                        PlaylistContext.callback.requestToken(fragment, "Tidal", new TitledFragmentRequest() {
                                            @Override
                                            public void onResult(String token) {
                                                if(callback != null)
                                                    callback.onTokenReceived(token);
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onError(Exception e) {
                                    e.printStackTrace();
                                    LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");

                                    //back
                                    FragmentNavigator.goBack(fragment);
                                }
                            });
                        }

                        @Override
                        public void refreshAndRetry(TokenCallback callback) {
                            if(PlaylistContext.callback != null) {
                                PlaylistContext.callback.requestToken(fragment, "Tidal", new TitledFragmentRequest() {
                                    @Override
                                    public void onResult(String token) {
                                        if(callback != null)
                                            callback.onTokenReceived(token);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");

                            //back
                            FragmentNavigator.goBack(fragment);
                        }
                    });

                    // Returns so that an add-to-playlist tap never falls through to playing or
                    // opening the item.
                    return;
                }

                if (tidalHeader.getHeadType() == 5 && !finalShowAdd2PlaylistLayout) {
                    // Non-premium accounts only get a subscription message with a confirm button,
                    // and nothing plays.
                    if (!TidalManager.getInstance().isPremium()) {
                        LoadingDialog.showMessage(fragment.getActivity(), null, fragment.getString(R.string.new_tidal_Update_your_subscription_on_my_tidal_com_to_get_full_access_to_TIDAL_), null, fragment.getString(R.string.new_tidal_Confirm), null);
                    } else {
                        // play item
                        if (PlaylistContext.callback != null) {
                            // Builds a one-track list to play. It carries the bound list's account
                            // and a clone of the header set up the same way as for the more popup.
                            LPPlayMusicList list = new LPPlayMusicList();
                            list.setAccount(item.getAccount());
                            TidalHeader clone = tidalHeader.clone();
                            clone.setSearchUrl(playItem.currentSearchUrl);
                            clone.setQuality(String.valueOf(TidalManager.getInstance().getCurrentQuality()));
                            if(!TextUtils.isEmpty(clone.getPath())
                                    && clone.getPath().startsWith("users/") && clone.getPath().endsWith("/favorites")) {
                                clone.setHeadTitle(clone.getHeadTitle() + "Tracks");
                            }

                            if(PlaylistContext.isDebug) {
                                clone.setHeadTitle(playItem.getTrackName() + "-" + tidalHeader.getHeadTitle());
                            }

                            list.setHeader(clone);
                            // The index is 1-based and reduced by the item's offset: pos 4 with
                            // offset 0 gives 5, and with offset 3 gives 2.
                            list.setIndex(pos + 1 - playItem.offset);
                            List newList = new ArrayList();
                            newList.add(playItem);
                            list.setList(newList);
                            // Debug builds play inside the fragment, and other builds hand the
                            // list to the activity-level playMusic.
                            if(PlaylistContext.isDebug) {
                                PlaylistContext.callback.playInFragment(fragment, list);
                            } else {
                                PlaylistContext.callback.playMusic(fragment.getActivity(), list);
                            }
                        }
                    }
                } else {
                    // Reached for every head type other than 5, and for type 5 when the
                    // add-to-playlist flag is set. It opens a detail page with a cloned header
                    // titled with the item's name and marked as the user's own when the playlist
                    // is not public.
                    FragTidalCommon fragTidalCommon = new FragTidalCommon();
                    TidalHeader clone = tidalHeader.clone();
                    clone.isMyPlaylists = !playItem.publicPlaylist;
                    clone.setHeadTitle(playItem.getTrackName());
                    if (finalShowTidalCreationIcon)
                        fragTidalCommon.setRefreshCallback(callback);
                    // The last flag is true only for head type 1, and setTidalPlayItem's flag only
                    // for head type 2.
                    fragTidalCommon.setTidalHeader(clone, "tracks", false, false, tidalHeader.getHeadType() == 1);
                    fragTidalCommon.setTidalPlayItem(playItem, tidalHeader.getHeadType() == 2 ? true : false);
                    FragmentNavigator.addChildFragment(fragment, fragTidalCommon, true);
                }
            }
        });
    }
}
