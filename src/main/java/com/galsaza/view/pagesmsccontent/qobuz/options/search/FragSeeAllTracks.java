/*
 * Shows every track that matches a search query as a paged list. Pulling past the end of the list
 * loads more results, and each row offers playback and per-track options. setQuery supplies the
 * query before the view is built. The first request starts shortly after the switch animation
 * ends, and each response is appended to items, which backs the adapter. Tapping a row plays the
 * whole result set as a queue starting at that row. Tapping a row's more button first fetches the
 * user's favorite tracks to set isFavorite, then builds and shows the options dialog; handleOption
 * dispatches the chosen option by its type.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.search;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.qobuz.QobuzTracksAdapter;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzConfig;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.search.SearchTracksData;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Extends the shared base fragment and uses fields it does not declare itself: rootView, listView,
 * dialogItem, optionsDialog, songOptionItems, queueItem and skipLoginStatus.
 */
public class FragSeeAllTracks extends FragQobuzBase {

    // UI
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout container = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHint = null;

    // Data
    private Resources resources;
    /**
     * Bound to the looper of the thread that constructs the fragment. API callbacks post through
     * it so that list, toast and dialog work runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Holds every track loaded so far across pages, in request order. It stays null until the
     * first successful page, which is why many methods check it for null or empty.
     */
    private List<QobuzBaseItem> items = null;
    private QobuzTracksAdapter adapter = null;
    /**
     * Offset sent with the next search request. It starts at 0 and is moved to the loaded count
     * before each pull-to-load, so 500 loaded tracks give an offset of 500.
     */
    private int pageOffset = 0;
    private String query = "";
    /**
     * Row whose more button was tapped last; the favorites, queue, artist and album options all
     * act on the track at this index.
     */
    private int selectedIndex = 0;
    /**
     * Set by loadCategory before the options dialog is built. It picks the label and icon of the
     * favorites option and whether handleOption adds or removes the track.
     */
    private boolean isFavorite = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so any value the base class assigns there is overridden.
        listEnabled = false;
    }

    @Override
    protected void onSwitchAnimationEnd() {
        // The first page is requested 100 ms after the switch animation ends rather than during
        // it; loadTracks shows its own loading indicator.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadTracks();
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept when the view is recreated, so views, listeners and data are set
        // up only on the first call. initView must run before bindListeners because the listeners
        // attach to the views and adapter it creates.
        if (null == rootView) {
            rootView = inflater.inflate(
                    R.layout.frag_qobuz_see_all_tracks,
                    null);
            initView();
            bindListeners();
            initData();
        }

        return rootView;
    }

    /**
     * Must be called before the view is created: initView reads the query for the title, and every
     * search and queue URL uses it.
     */
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public void initView() {
        // Container
        container = (RelativeLayout) rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHint = (TextView) rootView.findViewById(R.id.vemptyHint);

        // Header
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        // List
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Only pulling past the end of the list triggers a refresh, which bindListeners turns into
        // loading the next page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        initPageView(rootView);

        // UI
        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);
        // A null query shows an empty title; otherwise the title is the query in upper case, cut
        // with an ellipsis when too long.
        titleView.setText(query == null ? "" : query.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        setEmptyVisible(false);

        // Adapter
        adapter = new QobuzTracksAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        // Back button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the custom loading dialog, any dialog still showing is hidden before the
                // page is popped from the back stack.
                if (AppConfig.customLoadingDialog) {
                    hideProgressDialog();
                }

                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        // List view
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Moves the offset to the number of tracks already loaded so the next request
                // continues after them. With an empty list the offset is left as it was.
                if (items != null && items.size() > 0) {
                    pageOffset = items.size();
                }

                loadTracks();
            }
        });

        // Adapter
        adapter.setOnItemClickListener(new QobuzTracksAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                playTrack(pos);
            }
        });
        adapter.setOnMoreClickListener(new QobuzTracksAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int pos) {
                // The index is stored before the favorites lookup because the lookup's callback
                // and the options dialog both read selectedIndex.
                selectedIndex = pos;
                updateRefreshMode();
            }
        });
    }

    private void playTrack(int pos) {
        // Nothing can be played until a page has loaded.
        if (items == null || items.size() <= 0) {
            return;
        }

        QobuzBaseItem q = items.get(pos);

        if (q instanceof SearchTracksItem) {
            SearchTracksItem track = (SearchTracksItem) q;

            // A track that is not displayable is not played; a toast with its title formatted into
            // the message is shown instead.
            if (!track.displayable) {
                String str = String.format(SkinStrings.getString("qobuz_Playing_____n_The_rights_holders_have_not_made_the_streaming_of_this_track_possible_n_The_righ"),
                        track.title);
                WAApplication.instance.showToast(getActivity(), true, str);
                return;
            }
        }

        // The queue is described by a search request rather than by track details. It gets a URL
        // for the same query with limit 500 and offset 0, plus the stored user's auth token, or an
        // empty token when no user is stored.
        SourceItemBase sourceItem = new SourceItemBase();

        sourceItem.Source = "Qobuz";
        sourceItem.Name = query;
        sourceItem.Quality = "" + QobuzLocalStore.getInstance().getStreamingQuality();
        sourceItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "catalog/search?limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s", 500, 0, encodeUrlParam(query), QobuzConfig.APP_ID,
                null == QobuzLocalStore.getInstance().getUserInfoForDevice() ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);

        // isLogin is 1 only when a stored user exists and its msg equals Auto_Define; in every
        // other case it is 0.
        if (null != QobuzLocalStore.getInstance().getUserInfoForDevice()) {
            sourceItem.userID = QobuzLocalStore.getInstance().getUserInfoForDevice().username;
            if (QobuzLocalStore.getInstance().getUserInfoForDevice().msg != null && QobuzLocalStore.getInstance().getUserInfoForDevice().msg.equals("Auto_Define")) {
                sourceItem.isLogin = 1;
            } else {
                sourceItem.isLogin = 0;
            }
        } else {
            sourceItem.isLogin = 0;
        }
        sourceItem.sourceVersion = "1.0";

        // One blank entry per loaded track makes the list the same length as items, so pos indexes
        // a list of matching length; with 3 items and pos 2 the queue starts at its third entry.
        List<AlbumInfo> albums = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            albums.add(new AlbumInfo());
        }
        PlaybackService.playQueue(sourceItem, albums, pos);

        onPlayStarted();
    }

    private void updateRefreshMode() {
        // Marks a favorites lookup as pending. loadCategory's callbacks do nothing once this is
        // false again, and the dialog's dismiss and option listeners set it back to false.
        skipLoginStatus = true;

        if (AppConfig.customLoadingDialog) {
            dialogItem.cxt = getActivity();
            String s = "";
            dialogItem.message = SkinStrings.getString(s);
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }

        // Favorite state is fetched anew on each tap, and the options dialog is opened only from
        // that fetch's callback.
        loadCategory("tracks");
    }

    /**
     * Appends five options with types 3 to 7 to songOptionItems without clearing the list, so
     * callers clear it first, as initOptionItems does. handleOption matches on option_Type, not on
     * position.
     */
    private void showLogoutDialog() {
        SongOptionItem item = null;

        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 3;// 功能类型
        // Option 3 switches between removing and adding depending on isFavorite, which must
        // already be set.
        if (isFavorite) {
            item.icon_ID = R.drawable.icon_option0;
            item.strTitle = SkinStrings.getString("qobuz_Delete_from_Favorites");
        } else {
            item.icon_ID = R.drawable.icon_option1;
            item.strTitle = SkinStrings.getString("qobuz_Add_to_Favorites");
        }
        songOptionItems.add(item);

        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 4;// 功能类型
        item.icon_ID = R.drawable.icon_option2;
        item.strTitle = SkinStrings.getString("qobuz_Add_to_Playlists");// 标题
        songOptionItems.add(item);

        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 5;// 功能类型
        item.icon_ID = R.drawable.icon_option3;
        item.strTitle = SkinStrings.getString("qobuz_Play_next");// 标题
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // Play next is enabled only when a current device exists and its DLNA play medium lists
        // SONGLIST-NETWORK or SONGLIST-LOCAL; with no device it is disabled.
        if (null != deviceItem
                && (deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK") || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
            item.bEnable = true;
        } else {
            item.bEnable = false;
        }
        songOptionItems.add(item);

        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 6;// 功能类型
        item.icon_ID = R.drawable.icon_option4_an;
        item.strTitle = SkinStrings.getString("qobuz_See_Artist");// 标题
        songOptionItems.add(item);

        item = new SongOptionItem();
        item.bVisible = true;
        item.bEnable = true;
        item.option_Type = 7;// 功能类型
        item.icon_ID = R.drawable.icon_option5_an;
        item.strTitle = SkinStrings.getString("qobuz_See_Album");// 标题
        songOptionItems.add(item);
    }

    public void initOptionItems() {
        // When the base class reports the fragment as not ready, this returns without touching the
        // options, leaving the previous list in place.
        if (!isReady()) {
            return;
        }

        // Clearing first keeps the five options from piling up when the dialog is opened
        // repeatedly.
        if (null != songOptionItems) {
            songOptionItems.clear();
        }

        showLogoutDialog();
    }

    @Override
    protected void showOptionsDialog(View v) {
        // Each search track in items is converted to an album entry; items of other types and null
        // conversions are left out.
        List<AlbumInfo> albums = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            QobuzBaseItem q = items.get(i);
            if (q instanceof SearchTracksItem) {
                SearchTracksItem track = (SearchTracksItem) q;
                AlbumInfo info = track.convertAlbums(track);
                if (info != null) {
                    albums.add(info);
                }
            }
        }
        setOptionAlbums(albums, selectedIndex);

        initOptionItems();
        optionsDialog.setOptionItems(songOptionItems);// 设置子View
        optionsDialog.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Both listeners clear skipLoginStatus before dismissing, so a favorites response that
        // arrives later no longer opens the dialog.
        optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {
            @Override
            public void onDialogDismiss() {
                skipLoginStatus = false;
                optionsDialog.dismiss();
            }
        });
        optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {
            @Override
            public void onOptionClick(int pos, List<SongOptionItem> options) {
                skipLoginStatus = false;
                handleOption(pos);
                optionsDialog.dismiss();
            }
        });
    }

    private void removeFavorite() {
        QobuzBaseItem q = items.get(selectedIndex);
        if (!(q instanceof SearchTracksItem)) {
            return;
        }
        SearchTracksItem track = (SearchTracksItem) q;
        // The track id is sent under the track_ids key. Both callbacks are empty, so the list and
        // isFavorite are left as they are.
        String favoriteAlbumUrl = track.id;

        QobuzApi.deleteFavorite("track_ids", favoriteAlbumUrl, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> newReleaseList) {
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
            }
        });
    }

    private void addFavorite() {
        QobuzBaseItem q = items.get(selectedIndex);
        if (!(q instanceof SearchTracksItem)) {
            return;
        }
        SearchTracksItem track = (SearchTracksItem) q;
        // The title is copied into a final local so the callbacks can build the toast text even if
        // selectedIndex has changed by then.
        final String title = track.title;
        String favoriteAlbumUrl = track.id;

        QobuzApi.addFavorite("track_ids", favoriteAlbumUrl, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> newReleaseList) {
                if (handler == null) {
                    return;
                }

                // The toast is posted through handler so it runs on the handler's thread, whatever
                // thread the callback runs on.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(
                                getActivity(),
                                true,
                                (title + " " + SkinStrings.getString("qobuz_added_to_favorites")));
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                if (handler == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(
                                getActivity(),
                                true,
                                (title + " " + SkinStrings.getString("qobuz_Added_failed").toLowerCase()));
                    }
                });
            }
        });
    }

    private void handleOption(int pos) {
        SongOptionItem item = null;

        // Dispatches on the chosen option's type. Every branch except the queue one reads the
        // track at selectedIndex and stops if it is not a search track.
        item = songOptionItems.get(pos);
        if (item.option_Type == 3) {
            if (isFavorite) {
                removeFavorite();
            } else {
                addFavorite();
            }
        } else if (item.option_Type == 4) {
            // Opens the playlist activity with a release built from the track and a one-element
            // track list. The list from Arrays.asList is cast to Serializable so it can be put as
            // an intent extra.
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);

            QobuzBaseItem q = items.get(selectedIndex);
            if (!(q instanceof SearchTracksItem)) {
                return;
            }
            SearchTracksItem searchTrack = (SearchTracksItem) q;

            QobuzNewReleasesItem releaseItem = new QobuzNewReleasesItem();
            releaseItem.artist_name = searchTrack.album_artist_name;
            releaseItem.title = searchTrack.title;
            releaseItem.id = searchTrack.id;

            NewReleaseDetailTracks tracks = new NewReleaseDetailTracks();
            tracks.id = searchTrack.id;
            tracks.title = searchTrack.title;

            intent.putExtra("TabQobuzMgtActivity_data_item", releaseItem);
            intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) Arrays.asList(tracks));
            startActivity(intent);
        } else if (item.option_Type == 5) {
            // The shared queue item is reset, then filled with a search URL for the same query
            // with limit 500 at the current pageOffset, before addToQueue uses it.
            queueItem.clear(queueItem);

            queueItem.Name = "CurrentQueue";
            queueItem.Source = "Qobuz";
            queueItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "catalog/search?limit=%d&offset=%d&query=%s&app_id=%s&user_auth_token=%s", 500, pageOffset, encodeUrlParam(query), QobuzConfig.APP_ID,
                    null == QobuzLocalStore.getInstance().getUserInfoForDevice() ? "" : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);
            queueItem.isRadio = false;
            queueItem.Quality = "" + QobuzLocalStore.getInstance().getStreamingQuality();

            addToQueue(item);
        } else if (item.option_Type == 6) {
            QobuzBaseItem q = items.get(selectedIndex);
            if (!(q instanceof SearchTracksItem)) {
                return;
            }
            SearchTracksItem track = (SearchTracksItem) q;

            // The artist page is given only the album artist's name and id.
            FragQobuzSeeArtist fragAlbumBooklets = new FragQobuzSeeArtist();
            QobuzNewReleasesItem releaseItem = new QobuzNewReleasesItem();
            releaseItem.artist_name = track.album_artist_name;
            releaseItem.artist_id = track.album_artist_id;
            fragAlbumBooklets.setArtistItem(releaseItem);
            switchFragment(getActivity(), R.id.vfrag, fragAlbumBooklets, true);
        } else if (item.option_Type == 7) {
            QobuzBaseItem q = items.get(selectedIndex);
            if (!(q instanceof SearchTracksItem)) {
                return;
            }

            FragNewReleaseDetail fragNewReleaseDetail = new FragNewReleaseDetail();
            SearchTracksItem track = (SearchTracksItem) q;
            fragNewReleaseDetail.setReleaseItem(track.coverReleaseItem(track));
            switchFragment(getActivity(), R.id.vfrag, fragNewReleaseDetail, true);
        }
    }

    private void loadCategory(String category) {
        // Fetches the user's favorites in the given category. Success and failure both end by
        // hiding the loading indicator and opening the options dialog on handler's thread, unless
        // skipLoginStatus was cleared in the meantime.
        QobuzApi.getFavorites(category, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(final List<QobuzBaseItem> newReleaseList) {
                if (!skipLoginStatus) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The track counts as a favorite when the list holds an entry with the
                        // selected track's id; for example, a selected id of 42 with 42 among the
                        // favorites gives true.
                        if (containsCurrentTrack(newReleaseList)) {
                            isFavorite = true;
                        } else {
                            isFavorite = false;
                        }

                        if (AppConfig.customLoadingDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        showOptionsDialog(rootView);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable, int errorCode) {
                if (!skipLoginStatus) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed lookup treats the track as not a favorite, so the dialog still
                        // opens and offers to add it.
                        isFavorite = false;

                        if (AppConfig.customLoadingDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        showOptionsDialog(rootView);
                    }
                });
            }
        });
    }

    private void loadTracks() {
        if (AppConfig.customLoadingDialog) {

            dialogItem.cxt = getActivity();
            String s = "";
            dialogItem.message = SkinStrings.getString(s);
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);

        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }

        // Requests up to 500 tracks starting at pageOffset; the results arrive in loadListener.
        QobuzApi.searchTracks(query, pageOffset, 500, loadListener);
    }

    /**
     * Handles each search page. New tracks are appended to items rather than replacing them, so
     * pages accumulate, and the pull-to-refresh state is ended on success and failure alike.
     */
    QobuzApi.QobuzAlbumsListener loadListener = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(final List<QobuzBaseItem> albumList) {
            // The loading indicator is hidden on the callback's thread, before the checks below
            // can return early.
            if (AppConfig.customLoadingDialog) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if (handler == null) {
                return;
            }

            if (adapter == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();

                    if (albumList != null && albumList.size() > 0) {
                        // The first element carries the page, and its track list is appended; with
                        // 500 already loaded and a second page of 120, the list grows to 620.
                        SearchTracksData data = (SearchTracksData) albumList.get(0);
                        List<SearchTracksItem> list = data.mTracksItemList;

                        if (items == null) {
                            items = new ArrayList<>();
                        }
                        if (list != null && list.size() > 0) {
                            items.addAll(list);
                        }
                    }

                    // The empty hint appears only when nothing has loaded at all; a later empty
                    // page keeps the existing rows.
                    if (items == null || items.size() == 0) {
                        setEmptyVisible(true);
                    } else {
                        setEmptyVisible(false);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable, int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A failed page keeps the tracks already shown; the hint appears only when
                    // there are none.
                    if (items == null || items.size() == 0) {
                        setEmptyVisible(true);
                    } else {
                        setEmptyVisible(false);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }

                    listView.onRefreshComplete();

                    if (AppConfig.customLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
        }
    };

    /**
     * Returns true when the track at selectedIndex is among the given items by id. Empty input, an
     * empty list, or a non-track at that index gives false.
     */
    private boolean containsCurrentTrack(List<QobuzBaseItem> queries) {
        if (queries == null || queries.size() <= 0) {
            return false;
        }
        if (items == null || items.size() <= 0) {
            return false;
        }

        QobuzBaseItem q = items.get(selectedIndex);
        if (!(q instanceof SearchTracksItem)) {
            return false;
        }
        SearchTracksItem currentTrack = (SearchTracksItem) q;

        for (int i = 0, len = queries.size(); i < len; i++) {
            QobuzBaseItem j = queries.get(i);
            // Entries other than search tracks are skipped.
            if (!(j instanceof SearchTracksItem)) {
                continue;
            }
            SearchTracksItem track = (SearchTracksItem) j;

            if (currentTrack.id.equals(track.id)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Encodes a value for a URL query in UTF-8, so a space becomes a plus and miles davis becomes
     * miles+davis. Null is returned unchanged, and an encoding failure gives an empty string.
     */
    private static String encodeUrlParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private void setEmptyVisible(boolean show) {
        if (show) {
            // Shows the info layout with the no-results text; hiding it uses GONE so the layout
            // takes no space.
            infoLayout.setVisibility(View.VISIBLE);

            String hintMessage = SkinStrings.getString("qobuz_No_Results");
            emptyHint.setText(hintMessage);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the message first.
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuType type = ((MessageMenuObject) data).getType();
            // When a fragment-hide message arrives, the rows are redrawn on handler's thread if
            // the adapter exists.
            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null) {
                    return;
                }

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
