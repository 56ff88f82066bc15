/*
 * Shows a full-screen popup of actions for one track or video, such as removing it from the
 * current playlist, toggling it as a favourite, adding it to a playlist, queuing it to play next,
 * and opening its artist or album page. The constructor inflates the layout, finds its views,
 * sends every row's clicks to this one listener, then fills in the cover and titles and decides
 * which rows show. For tracks it also asks for the user's favourite track ids, so the favourite
 * row can switch to its remove form. Favourite-row updates and dismissals are posted to a
 * main-looper Handler. The caller's header and play item are shared, and several actions change
 * them in place before opening a new page.
 */
package com.zentalia.lpmstidalui.view;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.dialog.LoadingDialog;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.utils.TidalUrls;
import com.zentalia.lpmstidal.bean.TidalFavoritesIds;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayItem;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.listener.ActionWithLabel;
import com.zentalia.lpmstidalui.page.FragTidalCommon;
import com.zentalia.playlist.PlaylistContext;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多功能弹出菜单
 */
public class TidalMorePopup extends PopupWindow implements View.OnClickListener {

    private ImageView coverImage;
    private TextView titleView;
    private TextView subtitleView;
    private TextView removeView;
    private TextView favoriteView;
    private TextView addToPlaylistView;
    private TextView playNextView;
    private TextView goToArtistView;
    private TextView goToAlbumView;
    private TextView cancelView;

    /**
     * Read once in the constructor: true only when a host callback exists and its player is
     * initialized. Later changes reach neither the play-next row nor its click.
     */
    private boolean hasService;
    /**
     * Starts false and is set to true only by the favourite-ids lookup. It decides both the row's
     * text and whether a tap adds or deletes the favourite.
     */
    private boolean isFavorite;
    private View contentView;
    private Fragment fragment;
    /**
     * The caller's object: add-to-playlist, go-to-artist and go-to-album write fields into it
     * before passing it to the new page.
     */
    private final TidalHeader header;
    /**
     * Also the caller's object: go-to-artist and go-to-album overwrite its track name with the
     * artist or album name.
     */
    private final TidalPlayItem playItem;
    /**
     * The item's index in the caller's list. Remove uses it as the row to delete, and play next
     * combines it with the item's offset to get the index.
     */
    private final int position;
    private ImageLoadConfig imageConfig;
    private ActionWithLabel callback;
    /**
     * Bound to the main looper, so work posted from network callbacks touches views on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Order matters here: hasService must be set before populateData reads it, the views must be
     * found before listeners and data are bound, and the image config must exist before the cover
     * load uses it.
     */
    public TidalMorePopup(Fragment fragment, TidalHeader header, TidalPlayItem item, int position, ActionWithLabel callback) {
        super(fragment.getContext());

        this.fragment = fragment;
        this.header = header;
        this.playItem = item;
        this.position = position;
        this.callback = callback;

        contentView = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.pop_new_tidal_more, null);
        setContentView(contentView);

        // With no background, full-screen size, outside touches ignored and focus on, the popup
        // takes input while it is shown.
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setOutsideTouchable(false);
        setFocusable(true);

        setAnimationStyle(R.style.dlg_favorite_anim_style);

        hasService = PlaylistContext.callback != null && PlaylistContext.callback.isPlayerInitialized();

        bindViews();
        bindClickListeners();

        initImageConfig();
        populateData();
    }

    /**
     * Copies the default Glide config but skips the memory cache and cross-fades. It uses one
     * drawable as both placeholder and error image and keeps SOURCE disk caching.
     */
    private void initImageConfig() {

        imageConfig = ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig)
                .setSkipMemoryCache(true)
                .setCrossFade(true)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .build();
    }

    private void bindViews() {

        coverImage = (ImageView) contentView.findViewById(R.id.tidal_more_dlg_pic);
        titleView = (TextView) contentView.findViewById(R.id.tidal_more_dlg_title);
        subtitleView = (TextView) contentView.findViewById(R.id.tidal_more_dlg_subtitle);

        removeView = (TextView) contentView.findViewById(R.id.tidal_more_remove);
        favoriteView = (TextView) contentView.findViewById(R.id.tidal_more_favorite);
        addToPlaylistView = (TextView) contentView.findViewById(R.id.tidal_more_add_to_playlist);
        playNextView = (TextView) contentView.findViewById(R.id.tidal_more_play_next);
        goToArtistView = (TextView) contentView.findViewById(R.id.tidal_more_go_to_artist);
        goToAlbumView = (TextView) contentView.findViewById(R.id.tidal_more_go_to_album);
        cancelView = (TextView) contentView.findViewById(R.id.more_cancel);
    }

    /**
     * All action rows and cancel share this instance's onClick, which tells them apart by view id.
     */
    private void bindClickListeners() {

        removeView.setOnClickListener(this);
        favoriteView.setOnClickListener(this);
        addToPlaylistView.setOnClickListener(this);
        playNextView.setOnClickListener(this);
        goToArtistView.setOnClickListener(this);
        goToAlbumView.setOnClickListener(this);

        cancelView.setOnClickListener(this);
    }

    /**
     * Sets row visibility from the item and header. For tracks it starts the asynchronous
     * favourite lookup, whose result arrives after the popup is built.
     */
    private void populateData() {

        if (TextUtils.isEmpty(playItem.getAlbumId())) {
            goToAlbumView.setVisibility(View.GONE);
        } else {
            goToAlbumView.setVisibility(View.VISIBLE);
        }

        GlideImageLoader.loadImage(fragment.getContext(), coverImage, playItem.getTrackImage(), imageConfig, null);
        titleView.setText(playItem.getTrackName());
        subtitleView.setText(playItem.getTrackArtist());

        // Remove appears only when the header's isMyPlaylists flag is set.
        removeView.setVisibility(header.isMyPlaylists ? View.VISIBLE : View.GONE);

        // There are three outcomes. Logged in hides play next. Logged out with no player keeps it
        // visible but tinted with prog_bg. Logged out with a player leaves it unchanged.
        if (TidalManager.getInstance().isLoggedIn()) {
            playNextView.setVisibility(View.GONE);
        } else if (!hasService) {
            playNextView.setTextColor(PlaylistContext.appResources.getColor(R.color.prog_bg));
        }

        // Videos skip the lookup and get no favourite row. Tracks show a loading dialog that both
        // the success and error callbacks hide.
        if (playItem.isVideo) {
            favoriteView.setVisibility(View.GONE);
        } else {

            LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, fragment.getString(R.string.new_tidal_Please_wait));

            TidalManager.getInstance().fetchData(TidalUrls.getFavoriteIdsUrl(), new PremiumCallback() {

                @Override
                public void onPremiumResult(String result, String msg) {

                    LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "");

                    // Only the TRACK list of the parsed response is searched.
                    TidalFavoritesIds favoriteIds = GsonUtils.fromJson(result, TidalFavoritesIds.class);
                    List<String> trackIds = favoriteIds.getTRACK();
                    String trackId = playItem.getTrackId();

                    // A null list or an empty track id leaves isFavorite false. Otherwise the
                    // first case-insensitive match sets it, so trackId "ab12" matches "AB12".
                    if (trackIds != null && !TextUtils.isEmpty(trackId)) {

                        for (String id : trackIds) {
                            if (trackId.equalsIgnoreCase(id)) {
                                isFavorite = true;
                                break;
                            }
                        }
                    }

                    // Called on success and on error alike, so the row is made visible either way.
                    refreshFavoriteState();
                }

                @Override
                public void refreshAndRetry(final TokenCallback tokenCallback) {

                    if (PlaylistContext.callback != null) {

                        PlaylistContext.callback.requestLogin(fragment, "Tidal", new TitledFragmentRequest() {

                            @Override
                            public void onResult(String result) {
                                if (tokenCallback != null) {
                                    tokenCallback.onTokenReceived(result);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "");
                    // On error isFavorite stays false, so a later tap on the row tries to add the
                    // track.
                    refreshFavoriteState();
                }
            });
        }
    }

    /**
     * Posted because it can run from a network callback. It changes icon and text only when
     * isFavorite is true; otherwise the row keeps its inflated icon and text.
     */
    private void refreshFavoriteState() {

        handler.post(new Runnable() {

            @Override
            public void run() {

                favoriteView.setVisibility(View.VISIBLE);

                if (isFavorite) {
                    favoriteView.setCompoundDrawablesWithIntrinsicBounds(PlaylistContext.appResources.getDrawable(R.drawable.icon_option_favorite),
                            null, null, null);
                    favoriteView.setText(fragment.getString(R.string.new_tidal_Remove_from_My_Music));
                }
            }
        });
    }

    /**
     * Branches that finish asynchronously return early and dismiss from their callbacks. Every
     * other branch, including cancel and remove with no callback, falls through to dismissLater at
     * the end.
     */
    @Override
    public void onClick(View v) {

        int i = v.getId();
        if (i == R.id.tidal_more_remove) {
            if (callback != null) {

                LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, fragment.getString(R.string.new_tidal_Please_wait));

                // Remove takes two requests. First the ordered items of the playlist named by the
                // callback's label are fetched, then the msg string from that response is passed
                // to deletePlaylistItem along with the position.
                TidalManager.getInstance().fetchData(TidalUrls.getOrderedPlaylistItemsUrl(callback.getLabel(), 0, 0), new PremiumCallback() {

                    @Override
                    public void onPremiumResult(String result, String msg) {

                        TidalManager.getInstance().deletePlaylistItem(callback.getLabel(), position, msg, new PremiumCallback() {

                            @Override
                            public void onPremiumResult(String result, String msg) {

                                LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");

                                dismissLater();

                                // Only a successful delete runs the caller's action. Both error
                                // paths just hide the dialog and close the popup.
                                callback.execute();
                            }

                            @Override
                            public void refreshAndRetry(final TokenCallback tokenCallback) {

                                if (PlaylistContext.callback != null) {

                                    PlaylistContext.callback.requestLogin(fragment, "Tidal", new TitledFragmentRequest() {

                                        @Override
                                        public void onResult(String result) {
                                            if (tokenCallback != null) {
                                                tokenCallback.onTokenReceived(result);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception e) {

                                e.printStackTrace();
                                LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");
                                dismissLater();
                            }
                        });
                    }

                    @Override
                    public void refreshAndRetry(final TokenCallback tokenCallback) {

                        if (PlaylistContext.callback != null) {

                            PlaylistContext.callback.requestLogin(fragment, "Tidal", new TitledFragmentRequest() {

                                @Override
                                public void onResult(String result) {
                                    if (tokenCallback != null) {
                                        tokenCallback.onTokenReceived(result);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                        e.printStackTrace();
                        LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");
                        dismissLater();
                    }
                });
                // Returning skips the immediate dismiss, so the popup stays until one of the
                // callbacks above closes it.
                return;
            }
        } else if (i == R.id.tidal_more_favorite) {
            LoadingDialog.showLoading(fragment.getActivity(), true, 10000L, fragment.getString(R.string.new_tidal_Please_wait));

            // isFavorite picks the request: delete when the lookup found the track, add otherwise,
            // which includes the case where the lookup failed.
            if (isFavorite) {
                TidalManager.getInstance().deleteFavorites("tracks", playItem.getTrackId(), new PremiumCallback() {
                    @Override
                    public void onPremiumResult(String result, String msg) {
                        LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");
                        dismissLater();
                        CipherUtils.showToast(fragment.getContext(), PlaylistContext.getStringById(R.string.new_tidal_Delete_success));
                        // Only deletion runs the caller's action. A successful add just shows a
                        // toast.
                        if (TidalMorePopup.this.callback != null)
                            callback.execute();
                    }

                    @Override
                    public void refreshAndRetry(final TokenCallback tokenCallback) {

                        if (PlaylistContext.callback != null) {

                            PlaylistContext.callback.requestLogin(fragment, "Tidal", new TitledFragmentRequest() {

                                @Override
                                public void onResult(String result) {
                                    if (tokenCallback != null) {
                                        tokenCallback.onTokenReceived(result);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");
                        dismissLater();
                        CipherUtils.showToast(fragment.getContext(), PlaylistContext.getStringById(R.string.new_tidal_Delete_fail));
                    }
                });
            } else {
                TidalManager.getInstance().addFavorites("tracks", playItem.getTrackId(), new PremiumCallback() {
                    @Override
                    public void onPremiumResult(String result, String msg) {
                        LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");
                        dismissLater();
                        CipherUtils.showToast(fragment.getContext(), PlaylistContext.getStringById(R.string.new_tidal_Added_successfully));
                    }

                    @Override
                    public void refreshAndRetry(final TokenCallback tokenCallback) {

                        if (PlaylistContext.callback != null) {

                            PlaylistContext.callback.requestLogin(fragment, "Tidal", new TitledFragmentRequest() {

                                @Override
                                public void onResult(String result) {
                                    if (tokenCallback != null) {
                                        tokenCallback.onTokenReceived(result);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                        e.printStackTrace();
                        LoadingDialog.showLoading(fragment.getActivity(), false, 10000L, "Please wait");
                        dismissLater();
                        CipherUtils.showToast(fragment.getContext(), PlaylistContext.getStringById(R.string.new_tidal_Added_failed));
                    }
                });
            }
            // Both favourite requests dismiss from their callbacks, so the shared dismissLater
            // below is skipped.
            return;

        } else if (i == R.id.tidal_more_add_to_playlist) {

            FragTidalCommon frag = new FragTidalCommon();

            // Rewrites the shared header into an add-to-playlists header that carries this track's
            // id, then opens the playlists page with it.
            header.name = "MY PLAYLIST";
            header.isAddToPlaylists = true;
            header.itemsIds = playItem.getTrackId();
            header.setHeadType(1);
            header.setHeadTitle("My Playlist");

            frag.setTidalHeader(header, "playlists", false, true, true);

            // Opens the page as a child of the host fragment; the popup is closed afterwards by
            // the dismissLater at the end of onClick.
            FragmentNavigator.addChildFragment(fragment, frag, true);

        } else if (i == R.id.tidal_more_play_next) {

            // Uses the hasService value read at construction. Without it only a toast is shown;
            // with it but no host callback, nothing happens.
            if (!hasService) {
                CipherUtils.showToast(fragment.getContext(), PlaylistContext.getStringById(R.string.new_tidal_Unable_to_complete_this_operation));
            } else if (PlaylistContext.callback != null) {

                // Builds a one-item list from the current account plus clones of the header and
                // item, then hands it to the host to play.
                LPPlayMusicList list = new LPPlayMusicList();
                list.setAccount(TidalManager.getInstance().getAccount());
                list.setHeader(header.clone());
                List items = new ArrayList<>();
                items.add(playItem.clone());
                list.setList(items);
                // The index is position + 1 - offset, so position 4 with offset 0 gives 5, and
                // with offset 3 gives 2.
                list.setIndex(position + 1 - playItem.offset);
                PlaylistContext.callback.playList(fragment, list);
            }

        } else if (i == R.id.tidal_more_go_to_artist) {

            FragTidalCommon frag = new FragTidalCommon();
            // The header is retitled with the artist and given type 3, the list kind is
            // "toptracks", and the item's track name is replaced by the artist name before the
            // item is passed with false.
            header.setHeadTitle(playItem.getTrackArtist());
            header.setHeadType(3);

            frag.setTidalHeader(header, "toptracks", false, false, false);
            playItem.setTrackName(playItem.getTrackArtist());
            frag.setTidalPlayItem(playItem, false);

            FragmentNavigator.addChildFragment(fragment, frag, true);

        } else if (i == R.id.tidal_more_go_to_album) {

            FragTidalCommon frag = new FragTidalCommon();
            // The album path mirrors the artist one, with the album name, type 2 and kind
            // "tracks". Here the item is passed with true instead of false.
            header.setHeadTitle(playItem.getAlbumName());
            header.setHeadType(2);

            playItem.setTrackName(playItem.getAlbumName());

            frag.setTidalHeader(header, "tracks", false, false, false);
            frag.setTidalPlayItem(playItem, true);

            FragmentNavigator.addChildFragment(fragment, frag, true);
        } else if (i == R.id.more_cancel) {
            // Cancel only dismisses the popup below.
        }

        dismissLater();
    }

    /**
     * Posts dismiss to the main looper, so network callbacks can call it, and a click's dismiss
     * runs after onClick returns.
     */
    private void dismissLater() {

        handler.post(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        });
    }

}
