/*
 * Shows one browse or detail page of the streaming catalog in a pull-to-refresh list. The owner
 * calls the setters first, then initViews and bindListeners wire up the list, the tabs and the
 * buttons. loadData takes one of three fetch paths: a paged single list, a chained album or artist
 * detail load, or the home lists. Their result and error callbacks finish in deliverResults, which
 * posts to the main thread and fills TidalCommonAdapter. It also updates paging, play and empty
 * state. Fields such as currentPath, musicList, extraMusicList, loadingMore and retryCount carry
 * state between a request and the callbacks that complete it.
 */
package com.zentalia.lpmstidalui.page;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.callback.TitledFragmentRequest;
import com.zentalia.dialog.LoadingDialog;
import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayHeader;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.zentalia.lpmdpkit.observer.LPDeviceMediaInfoObservable;
import com.zentalia.lpmdpkit.observer.LPNotification;
import com.zentalia.lpmdpkit.observer.LPNotificationType;
import com.zentalia.lpmsrecyclerview.LPRecyclerView;
import com.zentalia.lpmsrecyclerview.adapter.WrapperAdapter;
import com.zentalia.lpmsrecyclerview.listener.LoadMoreListener;
import com.zentalia.lpmsrecyclerview.listener.RefreshListener;
import com.zentalia.lpmsrecyclerview.util.glide.BitmapCallback;
import com.zentalia.lpmsrecyclerview.util.glide.GlideImageLoader;
import com.utils.glide.ImageLoadConfig;
import com.zentalia.lpmstidal.TidalManager;
import com.zentalia.lpmstidal.callback.PlaylistCallback;
import com.zentalia.lpmstidal.callback.PremiumCallback;
import com.zentalia.lpmstidal.callback.TokenCallback;
import com.zentalia.lpmstidal.bean.TidalArtistBio;
import com.zentalia.lpmstidal.bean.TidalFavoritesIds;
import com.zentalia.lpmstidal.bean.TidalHeader;
import com.zentalia.lpmstidal.bean.TidalPlayItem;
import com.zentalia.lpmstidal.bean.TidalPlayList;
import com.zentalia.lpmstidal.utils.TidalUrls;
import com.zentalia.lpmstidalui.R;
import com.zentalia.lpmstidalui.adapter.TidalCommonAdapter;
import com.zentalia.lpmstidalui.listener.ActionWithLabel;
import com.zentalia.lpmstidalui.factory.DefaultViewTypeFactory;
import com.zentalia.lpmstidalui.view.TidalCreatePlaylistView;
import com.zentalia.lpmstidalui.view.TidalDetailHeadView;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.view.InputDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Also receives device media notifications through updateMediaInfo, so the play button and the
 * rows follow playback changes while the page is open.
 */
public class FragTidalCommon extends FragTidalBase implements LPDeviceMediaInfoObservable {

    /**
     * headerContainer, coverView, playButton, presetButton and favoriteButton are looked up inside
     * detailHeadView, and createPlaylistButton inside createPlaylistView. The remaining views come
     * from rootView.
     */
    private FrameLayout headerContainer;
    private TextView titleView, createPlaylistButton;
    private ImageView coverView, playButton, presetButton, favoriteButton, searchButton;
    private LPRecyclerView recyclerView;
    private View backButton;
    /**
     * The list gets this wrapper rather than listAdapter, so header rows sit above the items. Data
     * changes are therefore announced through headerAdapter.
     */
    private WrapperAdapter headerAdapter;
    private TidalDetailHeadView detailHeadView;
    private TidalCreatePlaylistView createPlaylistView;

    /**
     * Checking a tab rewrites currentPath and the header layout type through onTabChecked, which
     * changes both the URL and the layout manager.
     */
    private RadioGroup typeGroup;
    private RadioButton playlistsRadio, artistsRadio, albumsRadio, tracksRadio;
    /**
     * Set by setTidalHeader. onTabChecked changes its layout type, createLayoutManager reads it,
     * and most request and id methods read it without checking for null.
     */
    private TidalHeader header;
    private TidalCommonAdapter listAdapter;
    /**
     * loadingMore is true only between a load-more trigger and the delivery that clears it.
     * lonelyLayout selects the paged single-list path in loadData and allows the two-column grid.
     */
    private boolean loadingMore, isPlaying, isFavorite, hideIcon, lonelyLayout, showRadioGroup, showCreatePlaylists;
    /**
     * totalTrackCount is the total parsed from the first delivered section and is compared with
     * the adapter count for paging. totalItems and totalExtraItems are the server totals for
     * fetched rows and own playlists. retryCount counts loads started since the last delivery.
     */
    private int totalTrackCount, totalItems, totalExtraItems, retryCount;
    /**
     * View work triggered from request callbacks is posted through this handler, so it runs on the
     * main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * currentPath is appended to the header URL and picks the type code. searchUrl keeps the
     * first-page URL for the play and share headers. coverUrl is the detail header image.
     * requestUrl is the first request of the album or artist chain.
     */
    private String currentPath, searchUrl, coverUrl, requestUrl;
    /**
     * musicList holds rows from the paged URL. extraMusicList holds the user's own playlists
     * fetched in create-playlists mode. buildResult merges the two, placing own playlists first.
     */
    private LPPlayMusicList musicList, extraMusicList;
    /**
     * The item whose detail page this is. It stays null on plain list pages, which changes the URL
     * choice in loadData and skips the detail header.
     */
    private TidalPlayItem playItem;
    /**
     * Run after the user's own playlist has been deleted, so the page that opened this one can
     * reload.
     */
    private ActionWithLabel refreshCallback;
    private ImageLoadConfig imageLoadConfig;
    /**
     * Handed to the view-type factory for rows to use. execute posts a list refresh to the main
     * thread, and the label is the item's uuid, or empty when no item is set.
     */
    private ActionWithLabel defaultCallback = new ActionWithLabel() {
        @Override
        public void execute() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.refresh();
                }
            });
        }

        @Override
        public String getLabel() {
            return playItem == null ? "" : playItem.uuid;
        }
    };

    /**
     * Call this before initViews. initViews reads header, showRadioGroup, showCreatePlaylists and
     * lonelyLayout to build the adapter, tabs and headers. path becomes the first currentPath
     * unless a tab is selected, which overwrites it.
     */
    public void setTidalHeader(TidalHeader header, String path, boolean isShowRadioGroup, boolean isShowCreatePlaylists, boolean isLonelyLayout) {
        CipherUtils.logLong("LPMSTidalUI", "setTidalHeader isShowRadioGroup = " + isShowRadioGroup + " isShowCreatePlaylists = " + isShowCreatePlaylists + " isLonelyLayout = " + isLonelyLayout + "\nsetTidalHeader = " + GsonUtils.toJson3(header));
        this.header = header.clone();
        currentPath = path;
        this.showRadioGroup = isShowRadioGroup;
        this.showCreatePlaylists = isShowCreatePlaylists;
        this.lonelyLayout = isLonelyLayout;
    }

    /**
     * Call this before initViews. A non-null item makes initViews add the detail header and makes
     * loadData use item-specific URLs. The starting cover is the item's track image, which
     * refreshData may later replace.
     */
    public void setTidalPlayItem(TidalPlayItem item, boolean isHideIcon) {
        CipherUtils.logLong("LPMSTidalUI", "setTidalPlayItem : isHideIcon = " + isHideIcon + " tidal item = " + GsonUtils.toJson3(item));
        this.playItem = item.clone();
        coverUrl = playItem.getTrackImage();
        this.hideIcon = isHideIcon;
    }

    public void setRefreshCallback(ActionWithLabel callback) {
        this.refreshCallback = callback;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_new_tidal_intact;
    }

    /**
     * Builds both header views before the adapters, because showHeaderView below needs
     * headerAdapter and the view fields. The adapter takes lonelyLayout as it stands at this
     * moment.
     */
    @Override
    protected void initViews() {
        detailHeadView = new TidalDetailHeadView(getActivity());
        createPlaylistView = new TidalCreatePlaylistView(getContext());

        headerContainer = detailHeadView.findViewById(R.id.tidal_detail_header_container);
        coverView = detailHeadView.findViewById(R.id.tidal_detail_header_cover);
        playButton = detailHeadView.findViewById(R.id.tidal_detail_header_play);
        presetButton = detailHeadView.findViewById(R.id.tidal_detail_header_preset);
        favoriteButton = detailHeadView.findViewById(R.id.tidal_detail_header_favorite);

        createPlaylistButton = createPlaylistView.findViewById(R.id.tidal_create_new_playlist);

        recyclerView = rootView.findViewById(R.id.frag_tidal_intact_rv);

        titleView = rootView.findViewById(R.id.tidal_header_title);
        backButton = rootView.findViewById(R.id.tidal_header_back);
        searchButton = rootView.findViewById(R.id.tidal_header_search);

        typeGroup = rootView.findViewById(R.id.tidal_radio_group);
        playlistsRadio = rootView.findViewById(R.id.tidal_radio_one);
        artistsRadio = rootView.findViewById(R.id.tidal_radio_two);
        albumsRadio = rootView.findViewById(R.id.tidal_radio_three);
        tracksRadio = rootView.findViewById(R.id.tidal_radio_four);
        playlistsRadio.setText(PlaylistContext.getStringById(R.string.new_tidal_Playlists));
        artistsRadio.setText(PlaylistContext.getStringById(R.string.new_tidal_Artists));
        albumsRadio.setText(PlaylistContext.getStringById(R.string.new_tidal_Albums));
        tracksRadio.setText(PlaylistContext.getStringById(R.string.new_tidal_Tracks));


        setEmptyView(rootView.findViewById(R.id.empty_dec));

        // The factory gets defaultCallback, so rows can ask for a list refresh or read the current
        // item's uuid.
        listAdapter = new TidalCommonAdapter(new DefaultViewTypeFactory(parentFragment, defaultCallback), lonelyLayout);
        headerAdapter = new WrapperAdapter(listAdapter);

        // Only the tabs the header reports are shown, and the first available one in the order
        // playlists, artists, albums, tracks is selected. For example, with no playlists but with
        // artists, the artists tab is chosen. If none exist, id stays 0 and no tab matches in
        // onTabChecked.
        if (showRadioGroup && header != null) {
            typeGroup.setVisibility(View.VISIBLE);
            playlistsRadio.setVisibility(header.hasPlaylists ? View.VISIBLE : View.GONE);
            artistsRadio.setVisibility(header.hasArtists ? View.VISIBLE : View.GONE);
            albumsRadio.setVisibility(header.hasAlbums ? View.VISIBLE : View.GONE);
            tracksRadio.setVisibility(header.hasTracks ? View.VISIBLE : View.GONE);
            int id = 0;
            if (header.hasPlaylists) {
                id = playlistsRadio.getId();
            } else if (header.hasArtists) {
                id = artistsRadio.getId();
            } else if (header.hasAlbums) {
                id = albumsRadio.getId();
            } else if (header.hasTracks) {
                id = tracksRadio.getId();
            }
            // Runs before createLayoutManager below, so the layout manager is built for the layout
            // type that the chosen tab has just set.
            onTabChecked(id);
            typeGroup.check(id);
        }

        recyclerView.setLayoutManager(createLayoutManager());

        recyclerView.setRefreshProgressStyle(22);
        recyclerView.setLoadingMoreProgressStyle(22);
        recyclerView.setArrowImageView(R.mipmap.ic_pulltorefresh_arrow);
        recyclerView.setFooterViewHint(PlaylistContext.getStringById(R.string.new_tidal_Loading____), "我是有底线的", "网络不给力啊，点击再试一次吧");
        recyclerView.setAdapter(headerAdapter);

        // A detail page starts with the cover, play, share and favorite row above the list.
        if (playItem != null) {
            showHeaderView(detailHeadView);
        }

        if (header != null) {
            titleView.setText(header.getHeadTitle());

            // In add-to-playlist mode the create-playlist row replaces the detail header, since
            // showHeaderView keeps at most one header.
            if (header.isAddToPlaylists) {
                showHeaderView(createPlaylistView);
            }
        }

        initImageLoadConfig();
    }

    /**
     * The same placeholder image is used while loading and on error. The memory cache is on and
     * source data goes to the disk cache. Both cover loads in updateDetailHeader use this config.
     */
    private void initImageLoadConfig() {
        imageLoadConfig = ImageLoadConfig.parseBuilder(GlideImageLoader.defaultConfig)
                .setSkipMemoryCache(false)
                .setPlaceHolderResId(R.mipmap.sourcemanage_tidalhome_014)
                .setErrorResId(R.mipmap.sourcemanage_tidalhome_014)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
    }

    /**
     * Clears the current header before adding this one, so at most one header row exists. This is
     * also the only place a hidden header view is made visible again.
     */
    private void showHeaderView(View view) {
        hideHeaderViews();
        view.setVisibility(View.VISIBLE);
        headerAdapter.addHeaderView(view);
    }

    /**
     * Hides both header views and removes them from the wrapper, leaving the list with no header
     * row.
     */
    private void hideHeaderViews() {
        detailHeadView.setVisibility(View.GONE);
        createPlaylistView.setVisibility(View.GONE);
        headerAdapter.clearHeaders();
    }

    /**
     * A two-column grid is used only in lonely layout when the layout type is Playlists, Albums,
     * Artists or Similar, compared case-insensitively. For example, lonely layout with Tracks
     * gives a linear list, and a non-lonely page is always linear.
     */
    private RecyclerView.LayoutManager createLayoutManager() {
        return lonelyLayout && header != null && ("Playlists".equalsIgnoreCase(header.getLayoutType()) || "Albums".equalsIgnoreCase(header.getLayoutType()) || "Artists".equalsIgnoreCase(header.getLayoutType()) || "Similar".equalsIgnoreCase(header.getLayoutType())) ? new GridLayoutManager(getContext(), 2) : new LinearLayoutManager(getContext());
    }

    /**
     * Maps currentPath case-insensitively: tracks or toptracks give 5, playlists 1, albums 2,
     * artists or similar 3, and anything else 0. The lowercase paths set by onTabChecked still
     * match. The code goes to getLPPlayMusicList in loadData.
     */
    private int getTypeCode() {
        if ("tracks".equalsIgnoreCase(currentPath) || "toptracks".equalsIgnoreCase(currentPath)) {
            return 5;
        } else if ("Playlists".equalsIgnoreCase(currentPath)) {
            return 1;
        } else if ("Albums".equalsIgnoreCase(currentPath)) {
            return 2;
        } else if ("Artists".equalsIgnoreCase(currentPath) || "Similar".equalsIgnoreCase(currentPath)) {
            return 3;
        }
        return 0;
    }

    @Override
    protected void bindListeners() {
        // Clears loadingMore and the merged-list state, so the next load starts at offset 0 and
        // fetches own playlists again.
        recyclerView.setOnRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                loadingMore = false;
                showEmptyState(false, "");
                resetState();
                loadData();
            }
        });
        recyclerView.setOnLoadMoreListener(new LoadMoreListener() {
            @Override
            public void onLoadMore() {
                Log.i("FragTidalCommon", "onLoadMore...");
                loadingMore = true;
                // Stops without a request once the adapter already holds the reported total. For
                // example, a total of 50 with 50 rows shown disables load more. totalTrackCount
                // starts at 0, so this check ends every load-more until deliverResults has parsed
                // a total.
                if (listAdapter.getItemCount() >= totalTrackCount) {
                    loadingMore = false;
                    recyclerView.refreshComplete(listAdapter.getItemCount());
                    recyclerView.setLoadMoreEnabled(false);
                    return;
                }
                loadData();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.goBack(parentFragment);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.addChildFragment(parentFragment, new FragTidalSearch(), true);
            }
        });

        // Rebuilds the layout manager for the new tab's layout type and reattaches the adapter. It
        // empties the rows so the old tab's items do not linger, then refreshes. The increment
        // afterwards pushes retryCount above 1 if a load was still pending, so that delivery
        // reloads for the new tab instead of showing old data.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Log.e("FragTidalCommon", "onCheckedChanged...");
                onTabChecked(checkedId);
                recyclerView.setLayoutManager(createLayoutManager());
                recyclerView.setAdapter(headerAdapter);
                listAdapter.setPlaylists((List<LPPlayMusicList>) null);
                headerAdapter.notifyDataSetChanged();
                refreshData();
                retryCount++;
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Non-premium accounts only get a message with a confirm button, and nothing
                // plays.
                if (!TidalManager.getInstance().isPremium()) {
                    LoadingDialog.showMessage(getActivity(), null, getString(R.string.new_tidal_Update_your_subscription_on_my_tidal_com_to_get_full_access_to_TIDAL_), null, getString(R.string.new_tidal_Confirm), null);
                } else if (PlaylistContext.callback != null) {
                    playButton.setSelected(!playButton.isSelected());
                    // When updatePlayState found the current track in the list, the host gets a
                    // null list. Otherwise the host gets a one-item playlist built from playItem.
                    if (isPlaying) {
                        PlaylistContext.callback.play(parentFragment.getActivity(), null);
                    } else {
                        LPPlayMusicList playList = new LPPlayMusicList();
                        playList.setIndex(1);
                        playList.setAccount(TidalManager.getInstance().getAccount());
                        LPPlayHeader header = new LPPlayHeader();
                        String headTitle = titleView.getText().toString();
                        // In create-playlists mode the title gains a suffix, so "My Mix" becomes
                        // "My Mix Tracks" in the play header.
                        if (showCreatePlaylists) {
                            headTitle += " Tracks";
                        }
                        header.setHeadTitle(headTitle);
                        header.setMediaSource("Tidal");
                        header.setMediaType("Tidal");
                        header.setSearchUrl(searchUrl);
                        header.setQuality(String.valueOf(TidalManager.getInstance().getCurrentQuality()));
                        // The head id is the item's id from getCurrentId, or the title when that
                        // id is empty.
                        header.setHeadId(!TextUtils.isEmpty(getCurrentId()) ? getCurrentId() : headTitle);
                        playList.setHeader(header);

                        List<LPPlayItem> items = new ArrayList<>();
                        items.add(playItem);
                        playList.setList(items);

                        PlaylistContext.callback.play(parentFragment.getActivity(), playList);
                        // Set right after handing over the list, so the next click takes the
                        // null-list branch until updatePlayState clears it again.
                        isPlaying = true;
                    }
                }
            }
        });

        // Builds the same header as the play button and adds the cover URL, then hands it to the
        // host's share-playlist screen. Unlike play, there is no premium check here.
        presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PlaylistContext.callback != null) {
                    LPPlayMusicList playList = new LPPlayMusicList();
                    playList.setIndex(1);
                    playList.setAccount(TidalManager.getInstance().getAccount());
                    LPPlayHeader header = new LPPlayHeader();
                    String headTitle = titleView.getText().toString();
                    if (showCreatePlaylists) {
                        headTitle += " Tracks";
                    }
                    header.setHeadTitle(headTitle);
                    header.setMediaSource("Tidal");
                    header.setMediaType("Tidal");
                    header.setSearchUrl(searchUrl);
                    header.setQuality(String.valueOf(TidalManager.getInstance().getCurrentQuality()));
                    header.setImageUrl(coverUrl);
                    header.setHeadId(!TextUtils.isEmpty(getCurrentId()) ? getCurrentId() : headTitle);
                    playList.setHeader(header);
                    PlaylistContext.callback.openSharePlaylist(parentFragment, playList);
                }
            }
        });

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading dialog opens first and is closed in every result and error callback
                // below, whichever branch runs.
                LoadingDialog.showLoading(getActivity(), true, 10000, PlaylistContext.getStringById(R.string.new_tidal_Please_wait));
                // An own private playlist shows as favorite, and clicking it deletes the playlist
                // itself rather than a favorite entry.
                if (isOwnPrivatePlaylist()) {
                    // On success the icon becomes unfilled and refreshCallback lets the opening
                    // page reload. On error the icon stays filled.
                    TidalManager.getInstance().deletePlaylist(getCurrentId(), new PremiumCallback() {
                        @Override
                        public void onPremiumResult(String result, String szResponse) {
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                            setFavorite(false);
                            if (refreshCallback != null) {
                                refreshCallback.execute();
                            }
                        }

                        @Override
                        public void refreshAndRetry(TokenCallback tokenCallback) {
                            // When a new token is needed, the host is asked for one and the code
                            // it returns is passed to tokenCallback. Without a host callback,
                            // nothing is requested.
                            if (PlaylistContext.callback != null) {
                                PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                                    @Override
                                    public void onResult(String szCode) {
                                        if (tokenCallback != null) {
                                            tokenCallback.onTokenReceived(szCode);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                            e.printStackTrace();
                            setFavorite(true);
                        }
                    });
                } else if (isFavorite) {
                    // setFavorite applies its value in a posted runnable, so the isFavorite read
                    // in these callbacks is the state from before the request. !isFavorite
                    // therefore flips it, and an error repaints the unchanged state.
                    TidalManager.getInstance().deleteFavorites(getHeadTypePath(), getCurrentId(), new PremiumCallback() {
                        @Override
                        public void onPremiumResult(String result, String szResponse) {
                            setFavorite(!isFavorite);
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                        }

                        @Override
                        public void refreshAndRetry(TokenCallback tokenCallback) {
                            if (PlaylistContext.callback != null) {
                                PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                                    @Override
                                    public void onResult(String szCode) {
                                        if (tokenCallback != null) {
                                            tokenCallback.onTokenReceived(szCode);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            setFavorite(isFavorite);
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                        }
                    });
                } else {
                    // Adds the item to favorites under its category from getHeadTypePath. Success
                    // flips the icon and an error leaves it as it was.
                    TidalManager.getInstance().addFavorites(getHeadTypePath(), getCurrentId(), new PremiumCallback() {
                        @Override
                        public void onPremiumResult(String result, String szResponse) {
                            setFavorite(!isFavorite);
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                        }

                        @Override
                        public void refreshAndRetry(TokenCallback tokenCallback) {
                            if (PlaylistContext.callback != null) {
                                PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                                    @Override
                                    public void onResult(String szCode) {
                                        if (tokenCallback != null) {
                                            tokenCallback.onTokenReceived(szCode);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            setFavorite(isFavorite);
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                        }
                    });
                }
            }
        });

        createPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreatePlaylistDialog();
            }
        });
    }

    /**
     * Head types 3, 2 and 1 map to artists, albums and playlists. Any other type, or a missing
     * header, falls back to tracks. The result is the category used for adding and removing
     * favorites.
     */
    private String getHeadTypePath() {
        if (header != null) {
            if (header.getHeadType() == 3) {
                return "artists";
            } else if (header.getHeadType() == 2) {
                return "albums";
            } else if (header.getHeadType() == 1) {
                return "playlists";
            }
        }
        return "tracks";
    }

    /**
     * Kept in a field so the listener callbacks can dismiss the dialog they belong to.
     */
    private InputDialog nameDialog = null;

    /**
     * The confirm button starts disabled, and the text-changed callback does nothing with it here.
     * Confirming creates the playlist and then branches on the add-to-playlist mode.
     */
    private void showCreatePlaylistDialog() {
        nameDialog = new InputDialog(getActivity(), R.style.CustomDialog, getString(R.string.new_tidal_Give_your_playlist_a_name), getString(R.string.new_tidal_Confirm), getString(R.string.new_tidal_Cancel));
        nameDialog.setEnabledState(false);
        nameDialog.setListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                nameDialog.dismiss();
            }

            @Override
            public void onConfirm(String szName) {
                nameDialog.dismiss();
                // An empty name only closes the dialog, and no request is sent.
                if (TextUtils.isEmpty(szName)) {
                    return;
                }

                LoadingDialog.showLoading(getActivity(), true, 10000, PlaylistContext.getStringById(R.string.new_tidal_Please_wait));
                TidalManager.getInstance().createPlaylist(szName, new PremiumCallback() {
                    @Override
                    public void onPremiumResult(String result, String szResponse) {
                        Log.e("FragTidalCommon", "Create Playlists success = " + result);
                        // In add-to-playlist mode, the new playlist's uuid is read from the JSON
                        // result and the pending items are added to it. Bad JSON or a missing uuid
                        // closes the loading dialog and leaves the page. Outside that mode the
                        // list reloads from the first page to show the new playlist.
                        if (header != null && header.isAddToPlaylists) {
                            try {
                                JSONObject json = new JSONObject(result);
                                String uuid = json.getString("uuid");
                                addToPlaylist(uuid);
                            } catch (Exception e) {
                                e.printStackTrace();
                                LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                                FragmentNavigator.goBack(parentFragment);
                            }
                        } else {
                            LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                            resetState();
                            loadData();
                        }
                    }

                    @Override
                    public void refreshAndRetry(TokenCallback tokenCallback) {
                        if (PlaylistContext.callback != null) {
                            PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                                @Override
                                public void onResult(String szCode) {
                                    if (tokenCallback != null) {
                                        tokenCallback.onTokenReceived(szCode);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                    }
                });
            }
        });
        nameDialog.setTextChangedCallback(new InputDialog.TextChangedCallback() {
            @Override
            public void onTextChanged2(CharSequence charSequence, Button confirmButton) {

            }
        });
        nameDialog.show();

    }

    /**
     * Both requests must succeed. A failure at either step closes the loading dialog and goes
     * back, and success shows a toast and also goes back. The items added are header.itemsIds.
     */
    private void addToPlaylist(String uuid) {
        // The playlist is read first; the second value of that response goes along with the add request.
        TidalManager.getInstance().fetchData(TidalUrls.getOrderedPlaylistItemsUrl(uuid, 0, 0), new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, String szResponse) {
                TidalManager.getInstance().addItemToPlaylist(uuid, header.itemsIds, szResponse, new PremiumCallback() {
                    @Override
                    public void onPremiumResult(String addResult, String addResponse) {
                        CipherUtils.showToast(getContext(), PlaylistContext.getStringById(R.string.new_tidal_Added_successfully));
                        LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                        FragmentNavigator.goBack(parentFragment);
                    }

                    @Override
                    public void refreshAndRetry(TokenCallback tokenCallback) {
                        if (PlaylistContext.callback != null) {
                            PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                                @Override
                                public void onResult(String szCode) {
                                    if (tokenCallback != null) {
                                        tokenCallback.onTokenReceived(szCode);
                                    }
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                        FragmentNavigator.goBack(parentFragment);
                    }
                });
            }

            @Override
            public void refreshAndRetry(TokenCallback tokenCallback) {
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                        @Override
                        public void onResult(String szCode) {
                            if (tokenCallback != null) {
                                tokenCallback.onTokenReceived(szCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                LoadingDialog.showLoading(getActivity(), false, 10000, "Please wait");
                FragmentNavigator.goBack(parentFragment);
            }
        });
    }

    /**
     * Sets currentPath to the lowercase tab name and the header layout type, then adjusts header
     * rows. The playlists tab in create-playlists mode shows the create-playlist row and uses the
     * Tracks layout, so the list stays linear. The artists tab uses Artists in that mode and
     * Tracks otherwise. An unknown id changes nothing but the log.
     */
    private void onTabChecked(int checkedId) {
        if (checkedId == playlistsRadio.getId()) {
            currentPath = "playlists";
            if (showCreatePlaylists) {// playlist
                showHeaderView(createPlaylistView);
                header.setLayoutType("Tracks");
            } else {
                header.setLayoutType("Playlists");
            }
        } else if (checkedId == artistsRadio.getId()) {
            currentPath = "artists";
            if (showCreatePlaylists) {
                header.setLayoutType("Artists");
            } else {
                header.setLayoutType("Tracks");
            }
            hideHeaderViews();
        } else if (checkedId == albumsRadio.getId()) {
            header.setLayoutType("Albums");
            currentPath = "albums";
            hideHeaderViews();
        } else if (checkedId == tracksRadio.getId()) {
            header.setLayoutType("Tracks");
            currentPath = "tracks";
            hideHeaderViews();
        }
        Log.e("FragTidalCommon", "current Path = " + currentPath);
    }

    /**
     * Starts the list refresh, then resolves the cover for detail pages. Artist pages always fetch
     * the artist picture, while album pages fetch the album cover only when no cover is known yet.
     * updateDetailHeader(false) runs after a success, after an error, or directly for other pages.
     */
    protected void refreshData() {
        recyclerView.refresh();

        if (playItem != null) {

            if (header != null) {
                if (header.getHeadType() == 3) {
                    TidalManager.getInstance().fetchData(TidalUrls.getArtistUrl(
                            TextUtils.isEmpty(playItem.getArtistId()) ? playItem.getTrackId() : playItem.getArtistId()
                    ), new PremiumCallback() {
                        @Override
                        public void onPremiumResult(String result, String szResponse) {
                            TidalPlayList.ItemsBean item = GsonUtils.fromJson(result, TidalPlayList.ItemsBean.class);
                            if (item != null && !TextUtils.isEmpty(item.getPicture())) {
                                // Dashes in the picture id become path separators inside a 320x320
                                // image path. For example, an id "ab-cd" becomes "ab/cd". An empty
                                // or missing picture keeps the previous cover.
                                coverUrl = "https://resources.tidal.com/images/" + item.getPicture().replace("-", "/") + "/320x320.jpg";
                            }
                            updateDetailHeader(false);
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            updateDetailHeader(false);
                        }

                        @Override
                        public void refreshAndRetry(TokenCallback tokenCallback) {
                        }
                    });
                    return;
                } else if (TextUtils.isEmpty(coverUrl) && header.getHeadType() == 2) {
                    TidalManager.getInstance().fetchData(TidalUrls.getAlbumUrl(
                            TextUtils.isEmpty(playItem.getAlbumId()) ? playItem.getTrackId() : playItem.getAlbumId()
                    ), new PremiumCallback() {
                        @Override
                        public void onPremiumResult(String result, String szResponse) {
                            TidalPlayList.ItemsBean item = GsonUtils.fromJson(result, TidalPlayList.ItemsBean.class);
                            if (item != null && !TextUtils.isEmpty(item.getCover())) {
                                coverUrl = "https://resources.tidal.com/images/" + item.getCover().replace("-", "/") + "/320x320.jpg";
                            }
                            updateDetailHeader(false);
                        }

                        @Override
                        public void onError(Exception e) {
                            e.printStackTrace();
                            updateDetailHeader(false);
                        }

                        @Override
                        public void refreshAndRetry(TokenCallback tokenCallback) {
                        }
                    });
                    return;
                }
            }

            updateDetailHeader(false);
        }

    }

    /**
     * The flag is true only when deliverResults shows the header in the create-playlists Tracks
     * path, and then favorite handling is skipped. The cover is loaded twice: once into coverView
     * and once as a bitmap that becomes the header container's background.
     */
    private void updateDetailHeader(boolean isAddToPlaylists) {
        Log.e("FragTidalCommon", "updateDetailHeaderView = " + isAddToPlaylists);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                GlideImageLoader.loadImage(getContext(), coverView, coverUrl, imageLoadConfig, null);

                GlideImageLoader.loadBitmap(getContext(), coverUrl, imageLoadConfig, new BitmapCallback() {
                    @Override
                    public void onBitmapLoaded(Bitmap resource) {
                        headerContainer.setBackground(new BitmapDrawable(PlaylistContext.appResources, resource));
                    }

                    @Override
                    public void onLoadFailed() {

                    }
                });

                // In debug, play is invisible but keeps its space. Share is also hidden when
                // offline.
                playButton.setVisibility(PlaylistContext.isDebug ? View.INVISIBLE : View.VISIBLE);
                presetButton.setVisibility(PlaylistContext.isDebug || PlaylistContext.isOffline ? View.INVISIBLE : View.VISIBLE);
                // An own private playlist is marked favorite without a request, matching the
                // delete action in the favorite click. Otherwise the favorite id lists are
                // fetched, and an error leaves the icon unfilled.
                if (!isAddToPlaylists && !PlaylistContext.isDebug) {
                    favoriteButton.setVisibility(View.VISIBLE);
                    if (isOwnPrivatePlaylist()) {
                        setFavorite(true);
                    } else {
                        LoadingDialog.showLoading(getActivity(), true, 10000, PlaylistContext.getStringById(R.string.new_tidal_Please_wait));
                        TidalManager.getInstance().fetchData(TidalUrls.getFavoriteIdsUrl(), new PremiumCallback() {
                            @Override
                            public void onPremiumResult(String result, String szResponse) {
                                LoadingDialog.showLoading(getActivity(), false, 10000, "");
                                TidalFavoritesIds ids = GsonUtils.fromJson(result, TidalFavoritesIds.class);
                                updateFavoriteState(ids);
                            }

                            @Override
                            public void refreshAndRetry(TokenCallback tokenCallback) {
                                if (PlaylistContext.callback != null) {
                                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                                        @Override
                                        public void onResult(String szCode) {
                                            if (tokenCallback != null) {
                                                tokenCallback.onTokenReceived(szCode);
                                            }
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                LoadingDialog.showLoading(getActivity(), false, 10000, "");
                                updateFavoriteState(null);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * True only on a playlist detail page, head type 1, whose item is not public. Pages without an
     * item give false.
     */
    private boolean isOwnPrivatePlaylist() {
        return playItem != null && (header.getHeadType() == 1 && !playItem.publicPlaylist);
    }

    /**
     * Picks the id list that matches the head type. Other types keep the empty list and end as not
     * favorite, as does a null ids object. Ids are compared case-insensitively with getCurrentId,
     * so an album id "123" present in the album list marks the page favorite.
     */
    private void updateFavoriteState(TidalFavoritesIds ids) {
        if (ids == null) {
            setFavorite(false);
            return;
        }
        List<String> list = new ArrayList<>();
        if (header.getHeadType() == 1) {
            list = ids.getPLAYLIST();
        } else if (header.getHeadType() == 3) {
            list = ids.getARTIST();
        } else if (header.getHeadType() == 2) {
            list = ids.getALBUM();
        }

        if (list != null && !TextUtils.isEmpty(getCurrentId())) {
            for (String id : list) {
                if (getCurrentId().equalsIgnoreCase(id)) {
                    setFavorite(true);
                    return;
                }
            }
        }
        setFavorite(false);
    }

    /**
     * The field and the icon both change inside the posted runnable. Until it runs, isFavorite
     * still holds the old value, and the click handlers rely on that.
     */
    public void setFavorite(boolean isFavorite) {
        Log.e("FragTidalCommon", "set favorite = " + isFavorite);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                FragTidalCommon.this.isFavorite = isFavorite;
                if (isFavorite) {
                    favoriteButton.setImageResource(R.mipmap.header_favorite);
                } else {
                    favoriteButton.setImageResource(R.drawable.select_tidal_icon_favorite);
                }
            }
        });
    }

    /**
     * Picks uuid, artist id or album id by head type, and falls back to the track id when that id
     * is empty or the type is another one. Without an item it returns empty. The result drives
     * favorites, play and share header ids, and list building.
     */
    private String getCurrentId() {
        if (playItem == null) {
            return "";
        }
        String id = "";
        if (header.getHeadType() == 1) {
            id = playItem.uuid;
        } else if (header.getHeadType() == 3) {
            id = playItem.getArtistId();
        } else if (header.getHeadType() == 2) {
            id = playItem.getAlbumId();
        }
        if (TextUtils.isEmpty(id)) {
            id = playItem.getTrackId();
        }
        Log.e("FragTidalCommon", "current id = " + id);

        return id;
    }

    private int getListItemCount() {
        return listAdapter.getItemCount();
    }

    protected void loadData() {
        // Each call counts as a started load, and deliverResults reloads when more than one was
        // counted.
        retryCount++;

        // The path is appended to the header URL. For example, base U with path albums gives
        // U/albums, and an empty path leaves U unchanged.
        String url = header.getCurrentUrl() + (TextUtils.isEmpty(currentPath) ? "" : "/" + currentPath);
        // Lonely layout loads one paged list. It returns before the detail chain and home-list
        // paths below.
        if (lonelyLayout) {

            if (playItem == null) {
                // The offset is the number of fetched rows already shown when paging, not counting
                // the user's own playlists, else 0, with pages of 50. For example, after a first
                // page of 50 the next request starts at 50. The
                // last flag is true only when create-playlists and radio-group modes are both on,
                // since lonelyLayout is always true inside this branch.
                url = TidalUrls.getPagedUrl(url, loadingMore ? getListItemCount() - getExtraListSize() : 0, 50, !showCreatePlaylists || !lonelyLayout || !showRadioGroup ? false : true);
            } else {
                // On a playlist detail page with a path, the playlist's ordered items are paged
                // instead. The offset is the full adapter count when loading more, and each page
                // holds 50. Other item pages keep the base URL.
                if (!TextUtils.isEmpty(currentPath) && header.getHeadType() == 1) {
                    url = TidalUrls.getOrderedPlaylistItemsUrl(playItem.uuid, loadingMore ? getListItemCount() : 0, 50);
                }
            }
            List<LPPlayMusicList> mTidalPlaylists = new ArrayList<>();
            // In add-to-playlist mode no paged fetch happens, and only the user's own playlists
            // are shown through showLists.
            if (header.isAddToPlaylists) {
                showLists(mTidalPlaylists);
                return;
            }
            if (!loadingMore) {
                // Only the first-page URL is stored, so play and share headers point at the start
                // of the list even after more pages load.
                searchUrl = url;
            }
            String finalUrl = url;
            TidalManager.getInstance().fetchData(url, new PremiumCallback() {
                @Override
                public void onPremiumResult(String result, String szResponse) {
                    TidalPlayList list = GsonUtils.fromJson(result, TidalPlayList.class);
                    // In create-playlists mode on the playlists path, each page is appended to
                    // musicList while loading more, or replaces it otherwise. The total is saved,
                    // and showLists merges the rows with own playlists. Other paths build one
                    // section with the type code and deliver it.
                    if (showCreatePlaylists && "Playlists".equalsIgnoreCase(currentPath)) {
                        if (loadingMore) {
                            musicList.getList().addAll(list.getLPPlayMusicList("playlists", titleView.getText().toString(), getCurrentId(), "Tracks", header.getPath(), hideIcon, 1).getList());
                        } else {
                            musicList = list.getLPPlayMusicList("playlists", titleView.getText().toString(), getCurrentId(), "Tracks", header.getPath(), hideIcon, 1);
                        }
                        totalItems = list.getTotalNumberOfItems();
                        showLists(mTidalPlaylists);
                    } else {
                        musicList = list.getLPPlayMusicList(currentPath, titleView.getText().toString(), finalUrl, getCurrentId(), header.getLayoutType(), header.getPath(), hideIcon, header.isMyPlaylists, getTypeCode());
                        addNonEmptyList(mTidalPlaylists, musicList);
                        deliverResults(mTidalPlaylists, false);
                    }

                }

                @Override
                public void refreshAndRetry(TokenCallback tokenCallback) {
                    if (PlaylistContext.callback != null) {
                        PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                            @Override
                            public void onResult(String szCode) {
                                if (tokenCallback != null) {
                                    tokenCallback.onTokenReceived(szCode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Log.e("FragTidalCommon", "getdata error = " + e.getMessage());
                    // Even when the fetch fails in create-playlists mode, the user's own playlists
                    // are still fetched and shown.
                    if (showCreatePlaylists && "Playlists".equalsIgnoreCase(currentPath)) {
                        showLists(mTidalPlaylists);
                        return;
                    }

                    deliverResults(null, false);
                }
            });
            return;
        } else if (playItem != null && (header.getHeadType() == 2 || header.getHeadType() == 3)) {// album or artist
            String id = TextUtils.isEmpty(playItem.getAlbumId()) ? playItem.getTrackId() : playItem.getAlbumId();
            searchUrl = TidalUrls.getAlbumTracksUrl(id, 0, 50);
            requestUrl = searchUrl;
            String path = "albums/" + id;
            String type = "tracks";
            if (header.getHeadType() == 3) {
                id = TextUtils.isEmpty(playItem.getArtistId()) ? playItem.getTrackId() : playItem.getArtistId();
                searchUrl = TidalUrls.getArtistTopTracksUrl(id, 0, 30);
                requestUrl = TidalUrls.getArtistTopTracksUrl(id, 0, 4);
                path = "artists/" + id;
                type = "toptracks";
            }
            List<LPPlayMusicList> mTidalPlaylists = new ArrayList<>();
            String finalType = type;
            String finalPath = path;
            TidalManager.getInstance().fetchData(requestUrl, new PremiumCallback() {
                @Override
                public void onPremiumResult(String result, String szResponse) {
                    TidalPlayList list = GsonUtils.fromJson(result, TidalPlayList.class);
                    // The tracks section uses the Tracks layout and type code 5, and searchUrl
                    // becomes its playback URL.
                    addNonEmptyList(mTidalPlaylists, list.getLPPlayMusicList(finalType, titleView.getText().toString(), searchUrl, getCurrentId(), "Tracks", finalPath, hideIcon, false, 5));
                    loadAlbums(mTidalPlaylists);
                }

                @Override
                public void refreshAndRetry(TokenCallback tokenCallback) {
                    if (PlaylistContext.callback != null) {
                        PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                            @Override
                            public void onResult(String szCode) {
                                if (tokenCallback != null) {
                                    tokenCallback.onTokenReceived(szCode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Log.e("FragTidalCommon", "getdata error = " + e.getMessage());

                    // A failed track request still continues to albums, so the other sections can
                    // appear.
                    loadAlbums(mTidalPlaylists);
                }
            });
            return;
        }

        // Other pages fetch the home lists for this header and deliver them as they arrive.
        TidalManager.getInstance().fetchHomeLists(url, header, new PlaylistCallback() {
            @Override
            public void onPlaylistsLoaded(List<LPPlayMusicList> playlists) {
                deliverResults(playlists, false);
            }

            @Override
            public void refreshAndRetry(TokenCallback tokenCallback) {
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                        @Override
                        public void onResult(String szCode) {
                            if (tokenCallback != null) {
                                tokenCallback.onTokenReceived(szCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Log.e("FragTidalCommon", "getdata error = " + e.getMessage());
                deliverResults(null, false);
            }
        });
    }

    /**
     * Null inputs are ignored. A section is added when it has no header, when its header carries
     * biography text, or when it has items. The biography section has no items, so the text check
     * keeps it, while an empty fetched section, such as no similar artists, is dropped.
     */
    private void addNonEmptyList(List<LPPlayMusicList> list, LPPlayMusicList playList) {
        if (list == null || playList == null) {
            return;
        } else {
            if (playList.getHeader() == null || !TextUtils.isEmpty(((TidalHeader) playList.getHeader()).artistBio) || (playList.getList() != null && !playList.getList().isEmpty())) {
                list.add(playList);
            }
        }
    }

    /**
     * The number of own playlists loaded so far, or 0 when none are loaded. loadData subtracts it
     * from the adapter count to get the paged offset. For example, 70 rows including 20 own
     * playlists give an offset of 50.
     */
    private int getExtraListSize() {
        return extraMusicList != null && extraMusicList.getList() != null ? extraMusicList.getList().size() : 0;
    }

    /**
     * Clears the merged-list state. totalTrackCount is not reset here, and the next delivery
     * replaces it.
     */
    private void resetState() {
        totalExtraItems = 0;
        totalItems = 0;
        extraMusicList = null;
        musicList = null;
    }

    /**
     * Own playlists are fetched only until all are loaded. Once a nonzero totalExtraItems is at
     * most the loaded count, the cached list is reused; for example, a total of 8 with 8 loaded
     * sends no request. While loading more, the request offset is the loaded count, with pages of
     * 50.
     */
    private void showLists(List<LPPlayMusicList> lists) {
        if (totalExtraItems != 0 && totalExtraItems <= getExtraListSize()) {
            buildResult(lists, totalExtraItems);
        } else {
            TidalManager.getInstance().fetchData(TidalUrls.getMyPlaylistsUrl(loadingMore ? getExtraListSize() : 0, 50), new PremiumCallback() {
                @Override
                public void onPremiumResult(String result, String s) {
                    // Success appends to or replaces extraMusicList, records the server total and
                    // builds with it. An error builds with the last known total, so the fetched
                    // rows still appear.
                    TidalPlayList extraList = GsonUtils.fromJson(result, TidalPlayList.class);
                    if (loadingMore) {
                        extraMusicList.getList().addAll(extraList.getLPPlayMusicList("playlists", titleView.getText().toString(), getCurrentId(), "Tracks", header.getPath(), hideIcon, 1).getList());
                    } else {
                        extraMusicList = extraList.getLPPlayMusicList("playlists", titleView.getText().toString(), getCurrentId(), "Tracks", header.getPath(), hideIcon, 1);
                    }
                    totalExtraItems = extraList.getTotalNumberOfItems();
                    buildResult(lists, extraList.getTotalNumberOfItems());
                }

                @Override
                public void refreshAndRetry(TokenCallback tokenCallback) {
                    if (PlaylistContext.callback != null) {
                        PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                            @Override
                            public void onResult(String szCode) {
                                if (tokenCallback != null) {
                                    tokenCallback.onTokenReceived(szCode);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    Log.e("FragTidalCommon", "getdata error = " + e.getMessage());

                    buildResult(lists, totalExtraItems);
                }
            });
        }
    }

    /**
     * Merges own playlists and fetched rows into one section. Its header comes from musicList,
     * else extraMusicList, else a new one, and that header object itself is modified. The
     * add-to-playlist flag and item ids are copied onto it from the page header. The total is
     * totalItems plus totalCount, so 120 and 8 give "128".
     */
    private void buildResult(List<LPPlayMusicList> lists, int totalCount) {
        LPPlayMusicList tempList = new LPPlayMusicList();
        TidalHeader header = new TidalHeader();
        if (musicList != null) {
            header = (TidalHeader) musicList.getHeader();
            tempList.setAccount(musicList.getAccount());
        } else if (extraMusicList != null) {
            header = (TidalHeader) extraMusicList.getHeader();
            tempList.setAccount(extraMusicList.getAccount());
        }

        header.isAddToPlaylists = this.header.isAddToPlaylists;
        header.itemsIds = this.header.itemsIds;

        header.setTotalTracks(String.valueOf(totalItems + totalCount));
        tempList.setHeader(header);
        List<LPPlayItem> items = new ArrayList<>();
        if (extraMusicList != null && extraMusicList.getList() != null)
            for (LPPlayItem item : extraMusicList.getList()) {
                items.add((TidalPlayItem) item);
            }
        if (musicList != null && musicList.getList() != null)
            for (LPPlayItem item : musicList.getList()) {
                items.add((TidalPlayItem) item);
            }
        tempList.setList(items);
        addNonEmptyList(lists, tempList);
        // addAllList is true because the merged section already includes every page loaded so far.
        // While loading more, deliverResults therefore replaces the adapter's list rather than
        // appending.
        deliverResults(lists, true);
    }

    /**
     * Fetches up to 4 albums by the artist, using the artist id or the track id when it is empty.
     * This runs for both album and artist pages. Non-artist pages deliver right after, while
     * artist pages go on to the biography. Errors still continue the chain.
     */
    private void loadAlbums(List<LPPlayMusicList> lists) {
        String id = TextUtils.isEmpty(playItem.getArtistId()) ? playItem.getTrackId() : playItem.getArtistId();
        TidalManager.getInstance().fetchData(TidalUrls.getArtistAlbumsUrl(id, 0, 4), new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, String szResponse) {
                TidalPlayList list = GsonUtils.fromJson(result, TidalPlayList.class);
                addNonEmptyList(lists, list.getLPPlayMusicList("albums", titleView.getText().toString(), getCurrentId(), "Albums", "artists/" + id, hideIcon, 2));
                if (!loadArtistBio(lists)) {
                    deliverResults(lists, false);
                }
            }

            @Override
            public void refreshAndRetry(TokenCallback tokenCallback) {
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                        @Override
                        public void onResult(String szCode) {
                            if (tokenCallback != null) {
                                tokenCallback.onTokenReceived(szCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                Log.e("FragTidalCommon", "getdata error = " + e.getMessage());
                if (!loadArtistBio(lists)) {
                    deliverResults(lists, false);
                }
            }
        });
    }

    /**
     * Returns false without a request for non-artist pages. Otherwise it returns true and the
     * chain continues inside its callbacks, so the caller must not deliver as well. A non-empty
     * biography becomes a Biography section with the title and no items.
     */
    private boolean loadArtistBio(List<LPPlayMusicList> lists) {
        if (header.getHeadType() != 3) {
            return false;
        }
        String id = TextUtils.isEmpty(playItem.getArtistId()) ? playItem.getTrackId() : playItem.getArtistId();
        TidalManager.getInstance().fetchData(TidalUrls.getArtistBioUrl(id), new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, String szResponse) {
                TidalArtistBio artistBio = GsonUtils.fromJson(result, TidalArtistBio.class);
                if (artistBio != null && !TextUtils.isEmpty(artistBio.getText())) {
                    LPPlayMusicList list = new LPPlayMusicList();
                    TidalHeader header = new TidalHeader();
                    header.setHeadTitle(titleView.getText().toString());
                    header.name = "Biography";
                    header.setLayoutType("Biography");
                    header.artistBio = artistBio.getText();
                    list.setHeader(header);
                    addNonEmptyList(lists, list);
                }
                loadSimilar(lists);
            }

            @Override
            public void refreshAndRetry(TokenCallback tokenCallback) {
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                        @Override
                        public void onResult(String szCode) {
                            if (tokenCallback != null) {
                                tokenCallback.onTokenReceived(szCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                loadSimilar(lists);
            }
        });

        return true;
    }

    /**
     * Appends up to 4 similar artists with the Similar layout and type code 3, then delivers all
     * gathered sections. An error delivers what was gathered so far.
     */
    private void loadSimilar(List<LPPlayMusicList> list) {
        String id = TextUtils.isEmpty(playItem.getArtistId()) ? playItem.getTrackId() : playItem.getArtistId();
        TidalManager.getInstance().fetchData(TidalUrls.getSimilarArtistsUrl(id, 0, 4), new PremiumCallback() {
            @Override
            public void onPremiumResult(String result, String szResponse) {
                TidalPlayList playList = GsonUtils.fromJson(result, TidalPlayList.class);
                addNonEmptyList(list, playList.getLPPlayMusicList("similar", titleView.getText().toString(), getCurrentId(), "Similar", "artists/" + id, hideIcon, 3));

                deliverResults(list, false);
            }

            @Override
            public void refreshAndRetry(TokenCallback tokenCallback) {
                if (PlaylistContext.callback != null) {
                    PlaylistContext.callback.requestToken(parentFragment, "Tidal", new TitledFragmentRequest() {
                        @Override
                        public void onResult(String szCode) {
                            if (tokenCallback != null) {
                                tokenCallback.onTokenReceived(szCode);
                            }
                        }
                    });
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                deliverResults(list, false);
            }
        });
    }

    private void deliverResults(List<LPPlayMusicList> playlists, boolean addAllList) {
        CipherUtils.logLong("FragTidalCommon", "music list = " + GsonUtils.toJson3(playlists));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // More than one load counted since the last delivery means this result may belong
                // to an outdated request. It is dropped and the first page is loaded again, for
                // example when a tab switch happens during a load and the count reaches 2.
                if (retryCount > 1) {
                    retryCount = 0;
                    loadingMore = false;
                    loadData();
                    return;
                }
                retryCount = 0;
                // Completes the refresh with the row count from before this result is applied.
                recyclerView.refreshComplete(listAdapter.getItemCount());
                // While loading more, merged results replace the list and other results append
                // only the first section's tracks. Paging stops once the adapter reaches the known
                // total.
                if (loadingMore) {
                    if (addAllList) {
                        listAdapter.setPlaylists(playlists);
                    } else {
                        if (playlists != null && !playlists.isEmpty()) {
                            listAdapter.appendTracks(playlists.get(0));
                        }
                    }
                    loadingMore = false;
                    if (listAdapter.getItemCount() >= totalTrackCount) {
                        recyclerView.setNoMore(true);
                    }
                } else {
                    // In create-playlists mode on the tracks path, the cover becomes the first
                    // track's image, when there is one. The detail header is shown with favorite
                    // handling skipped.
                    if (showCreatePlaylists) {
                        if ("Tracks".equalsIgnoreCase(currentPath)) {
                            if (playlists != null && !playlists.isEmpty() && playlists.get(0).getList() != null && !playlists.get(0).getList().isEmpty()) {
                                coverUrl = playlists.get(0).getList().get(0).getTrackImage();
                            }
                            showHeaderView(detailHeadView);
                            updateDetailHeader(true);
                        }
                    }
                    listAdapter.setPlaylists(playlists);
                }

                if (playlists != null && !playlists.isEmpty()) {

                    // The total is read only in lonely layout, from the first section's header. An
                    // unparsable value keeps the previous total. Load more stays on only while the
                    // total exceeds the shown rows; for example, 128 against 58 keeps it on.
                    if (lonelyLayout && playlists.get(0) != null && playlists.get(0).getHeader() != null) {
                        try {
                            totalTrackCount = Integer.parseInt(playlists.get(0).getHeader().getTotalTracks());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        recyclerView.setLoadMoreEnabled(totalTrackCount > listAdapter.getItemCount());
                    }
                }

                headerAdapter.notifyDataSetChanged();

                updatePlayState();

                // The empty-state message is skipped on the create-playlists playlists path.
                // Everywhere else it appears when no rows are left.
                if (!showCreatePlaylists || !"playlists".equalsIgnoreCase(currentPath)) {
                    showEmptyState(listAdapter.getItemCount() == 0, PlaylistContext.getStringById(R.string.new_tidal_NO_Result));
                }
            }
        });
    }

    /**
     * Resets isPlaying, then scans every item of every section for a track id equal, ignoring
     * case, to PlaylistContext.currentUserId. A match sets isPlaying and selects the play button
     * per isAccountLinked. No rows, or an empty id, leaves isPlaying false and the button
     * unchanged.
     */
    private void updatePlayState() {
        isPlaying = false;
        if (listAdapter != null && listAdapter.getPlaylists() != null && !listAdapter.getPlaylists().isEmpty() && !TextUtils.isEmpty(PlaylistContext.currentUserId)) {
            for (LPPlayMusicList list : listAdapter.getPlaylists()) {
                if (list != null && list.getList() != null && !list.getList().isEmpty()) {
                    for (LPPlayItem item : list.getList()) {
                        if (PlaylistContext.currentUserId.equalsIgnoreCase(item.getTrackId())) {
                            isPlaying = true;
                            playButton.setSelected(PlaylistContext.isAccountLinked);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void updateMediaInfo(LPNotification notification) {
        Log.e("FragTidalCommon", "notification = " + GsonUtils.toJson3(notification) + "\nsource = " + PlaylistContext.appVersion);
        // Transport and queue changes are applied only while appVersion is "Tidal", reselecting
        // the play button or redrawing rows. A track-source change always redraws rows and
        // deselects play when the source is another one.
        if (notification.getType() == LPNotificationType.TRANSPORT_STATE_CHANGED) {
            if ("Tidal".equalsIgnoreCase(PlaylistContext.appVersion)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playButton.setSelected(PlaylistContext.isAccountLinked);
                    }
                });
            }
        } else if (notification.getType() == LPNotificationType.CURRENT_QUEUE_CHANGED) {
            if ("Tidal".equalsIgnoreCase(PlaylistContext.appVersion)) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        headerAdapter.notifyDataSetChanged();
                    }
                });
            }
        } else if (notification.getType() == LPNotificationType.TRACK_SOURCE_CHANGED) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    headerAdapter.notifyDataSetChanged();
                    if (!"Tidal".equalsIgnoreCase(PlaylistContext.appVersion)) {
                        playButton.setSelected(false);
                    }
                }
            });
        }
        // Runs for every notification type, posted to the main thread after the UI work above.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updatePlayState();
            }
        });
    }
}
