/*
 * Shows the user's favorite Qobuz tracks in a pull-to-refresh list, narrowed by the genres checked
 * in FragQobuzFavorites, and lets the user play a track or open a per-track options dialog.
 * Loading runs requestFavoriteTracks, then QobuzApi.getFavorites with tracksListener, which fills
 * favoriteTracks. refreshList then calls filterTracks to build displayTracks and hands that list
 * to the adapter. An option tap stores selectedPosition and fetches the favorites again through
 * loadTracks, which sets isFavorite before showOptionsDialog builds the menu;
 * onTrackOptionSelected then acts on the chosen option_Type. API callbacks post their UI work
 * through the shared handler, and observer messages in update trigger re-filtering.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.favorites;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.qobuz.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzApi.QobuzAlbumsListener;
import com.galsaza.action.qobuz.QobuzConfig;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Fields used here without a declaration, such as rootView, listView, dialogItem, optionsDialog,
 * songOptionItems, queueItem and showOptions, are inherited from FragQobuzBase or its ancestors.
 */
public class FragFavoriteTracks extends FragQobuzBase {
    private Resources resources;
    /**
     * A no-argument Handler binds to the Looper of the thread that creates the fragment; API
     * callbacks post adapter, dialog and toast work through it.
     */
    private Handler handler = new Handler();

    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyHint = null;

    /**
     * Unfiltered favorites from the last successful load; each success replaces the whole list
     * object rather than merging into it.
     */
    private List<QobuzBaseItem> favoriteTracks = new ArrayList<>();
    /**
     * What the adapter shows, so click and option positions index into this list. When no genre is
     * checked it is the very same list object as favoriteTracks.
     */
    private List<QobuzBaseItem> displayTracks = new ArrayList<>();

    private TrackListAdapter adapter = null;
    /**
     * Index into displayTracks of the track whose options are open; read by every option action
     * and by containsCurrentTrack.
     */
    private int selectedPosition = 0;
    /**
     * Whether the selected track was found in the freshly loaded favorites; it picks both the
     * label of option type 3 and whether that option adds or deletes.
     */
    private boolean isFavorite = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so this value replaces anything the base class sets
        // there.
        listEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in rootView, so views, listeners and the adapter are wired
        // only once even when the fragment's view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_favorite_tracks, null);
            initView();
            bindSlots();
            initUtils();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A non-empty cache is only re-filtered, which picks up genre changes made while the page
        // was away; an empty cache, for example after a failed or empty load, triggers a new
        // request on every resume.
        if (favoriteTracks != null && favoriteTracks.size() > 0) {
            refreshList();
        } else {
            requestFavoriteTracks();
        }
    }

    @Override
    public void initView() {
        resources = WAApplication.instance.getResources();

        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHint = (TextView) rootView.findViewById(R.id.vemptyHint);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Only pulling at the list's end triggers onRefresh, and that reloads the whole favorites
        // list instead of fetching a further page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // -1 as an ARGB int is 0xFFFFFFFF, so the loading text is drawn opaque white.
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(rootView);

        adapter = new TrackListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindSlots() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                requestFavoriteTracks();
            }
        });

        // Plain taps play the tapped row; the position refers to displayTracks.
        adapter.setOnItemClickListener(new TrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playTrack(position);
            }
        });

        // The option tap only records the row and starts a favorites fetch; the dialog itself
        // opens later from the loadTracks callback.
        adapter.setOnItemLongClickListener(new TrackListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemOptionClick(int position) {
                selectedPosition = position;
                reloadFavorites();
            }
        });
    }

    private void playTrack(int trackIndex) {
        // An index past the end of displayTracks returns silently.
        if (displayTracks == null || displayTracks.size() <= trackIndex) {
            return;
        }
        QobuzBaseItem tracksItem = displayTracks.get(trackIndex);
        if (tracksItem instanceof SearchTracksItem) {
            SearchTracksItem track = (SearchTracksItem) tracksItem;
            // Tracks flagged as not displayable get a toast with the track title formatted in, and
            // nothing is played.
            if (!track.displayable) {
                String format = String.format(SkinStrings.getString("qobuz_Playing_____n_The_rights_holders_have_not_made_the_streaming_of_this_track_possible_n_The_righ"),
                        track.title);
                WAApplication.instance.showToast(getActivity(), true, format);
                return;
            }
        }
        // The playback source describes the favorites endpoint (offset 0, limit 500, type tracks)
        // with the user's auth token, plus stream quality and login state, so the player can fetch
        // the list itself.
        SourceItemBase QobuzFavoriteTracksMusicSourceItem = new SourceItemBase();
        QobuzFavoriteTracksMusicSourceItem.Source = "Qobuz";
        QobuzFavoriteTracksMusicSourceItem.Name = SkinStrings.getString("qobuz_Qobuz") + " " + SkinStrings.getString("qobuz_Favorites").toLowerCase() + " " + SkinStrings.getString("qobuz_Tracks").toLowerCase();
        QobuzFavoriteTracksMusicSourceItem.Quality = QobuzLocalStore.getInstance().getStreamingQuality() + "";
        // When no user info is stored for the device, the token part of the URL is left blank.
        QobuzFavoriteTracksMusicSourceItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "favorite/getUserFavorites?app_id=%s&offset=0&limit=500&type=%s&user_auth_token=%s",
                QobuzConfig.APP_ID, "tracks", QobuzLocalStore.getInstance().getUserInfoForDevice() != null ? QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token : "");
        if (QobuzLocalStore.getInstance().getUserInfoForDevice() != null) {
            QobuzFavoriteTracksMusicSourceItem.userID = QobuzLocalStore.getInstance().getUserInfoForDevice().username;
            // isLogin is 1 only when user info exists and its msg equals "Auto_Define"; a null
            // msg, any other msg, or missing user info all give 0.
            if (QobuzLocalStore.getInstance().getUserInfoForDevice().msg != null && QobuzLocalStore.getInstance().getUserInfoForDevice().msg.equals("Auto_Define")) {
                QobuzFavoriteTracksMusicSourceItem.isLogin = 1;
            } else {
                QobuzFavoriteTracksMusicSourceItem.isLogin = 0;
            }
        } else {
            QobuzFavoriteTracksMusicSourceItem.isLogin = 0;
        }
        QobuzFavoriteTracksMusicSourceItem.sourceVersion = "1.0";
        // One blank AlbumInfo per entry of favoriteTracks, so the list length matches the
        // unfiltered favorites rather than the rows on screen.
        List<AlbumInfo> list = new ArrayList<>();
        for (int i = 0; i < favoriteTracks.size(); i++) {
            AlbumInfo qobuzAlbumInfo = new AlbumInfo();
            list.add(qobuzAlbumInfo);
        }
        // The start index comes from the unfiltered list: with a genre filter active, display row
        // 0 may be favoriteTracks index 3, and 3 is passed. indexOf returns -1 if the item is not
        // in favoriteTracks.
        PlaybackService.playSource(QobuzFavoriteTracksMusicSourceItem, list, favoriteTracks.indexOf(tracksItem), new Object[0]);
        onPlayStarted();
    }

    private void reloadFavorites() {
        // Set before the request; the loadTracks callbacks return early unless it is still true,
        // and both dialog close paths reset it to false.
        showOptions = true;
        // Opens either the custom progress dialog or the app-wide loading dialog; the loadTracks
        // callbacks close the same kind.
        if (AppConfig.customLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }
        // Fetches the favorites only to learn whether the selected track is among them.
        loadTracks("tracks");
    }

    /***
     * options
     */
    private void buildOptions() {
        // Five options are appended to songOptionItems in a fixed order, with types 3 to 7.
        // Nothing is cleared here, so calling it twice without refreshOptions would duplicate the
        // menu.
        SongOptionItem OptionItem = new SongOptionItem();
        OptionItem.bVisible = true;
        OptionItem.bEnable = true;
        OptionItem.option_Type = 3;
        // The same isFavorite flag later decides in onTrackOptionSelected whether the tap deletes
        // or adds.
        if (isFavorite) {
            OptionItem.icon_ID = R.drawable.icon_option0;
            OptionItem.strTitle = SkinStrings.getString("qobuz_Delete_from_Favorites");
        } else {
            OptionItem.icon_ID = R.drawable.icon_option1;
            OptionItem.strTitle = SkinStrings.getString("qobuz_Add_to_Favorites");
        }
        songOptionItems.add(OptionItem);

        SongOptionItem OptionItem2 = new SongOptionItem();
        OptionItem2.bVisible = true;
        OptionItem2.bEnable = true;
        OptionItem2.option_Type = 4;
        OptionItem2.icon_ID = R.drawable.icon_option2;
        OptionItem2.strTitle = SkinStrings.getString("qobuz_Add_to_Playlists");
        songOptionItems.add(OptionItem2);

        SongOptionItem OptionItem3 = new SongOptionItem();
        OptionItem3.bVisible = true;
        OptionItem3.bEnable = true;
        OptionItem3.option_Type = 5;
        OptionItem3.icon_ID = R.drawable.icon_option3;
        OptionItem3.strTitle = SkinStrings.getString("qobuz_Play_next");
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        // "Play next" is enabled only when a current device exists and its DLNA play medium string
        // contains SONGLIST-NETWORK or SONGLIST-LOCAL; otherwise it is still shown, but disabled.
        if (deviceItem != null && (deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK") || deviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-LOCAL"))) {
            OptionItem3.bEnable = true;
        } else {
            OptionItem3.bEnable = false;
        }
        songOptionItems.add(OptionItem3);

        SongOptionItem OptionItem4 = new SongOptionItem();
        OptionItem4.bVisible = true;
        OptionItem4.bEnable = true;
        OptionItem4.option_Type = 6;
        OptionItem4.icon_ID = R.drawable.icon_option4_an;
        OptionItem4.strTitle = SkinStrings.getString("qobuz_See_Artist");
        songOptionItems.add(OptionItem4);

        SongOptionItem OptionItem5 = new SongOptionItem();
        OptionItem5.bVisible = true;
        OptionItem5.bEnable = true;
        OptionItem5.option_Type = 7;
        OptionItem5.icon_ID = R.drawable.icon_option5_an;
        OptionItem5.strTitle = SkinStrings.getString("qobuz_See_Album");
        songOptionItems.add(OptionItem5);
    }

    public void refreshOptions() {
        // isReady is inherited; when it is false, songOptionItems keeps whatever it held before.
        if (!isReady()) {
            return;
        }
        if (songOptionItems != null) {
            songOptionItems.clear();
        }
        buildOptions();
    }

    @Override
    protected void showOptionsDialog(View rootView) {
        // Converts each SearchTracksItem in displayTracks to an AlbumInfo; other item types and
        // null conversions are left out of the list handed to the base class with
        // selectedPosition.
        List<AlbumInfo> list = new ArrayList<>();
        for (int i = 0; i < displayTracks.size(); i++) {
            QobuzBaseItem item = displayTracks.get(i);
            if (item instanceof SearchTracksItem) {
                SearchTracksItem track = (SearchTracksItem) item;
                AlbumInfo albumInfo = track.convertAlbums(track);
                if (albumInfo != null) {
                    list.add(albumInfo);
                }
            }
        }
        setOptionAlbums(list, selectedPosition);
        // Rebuilt on every opening, so the favorite option reflects the isFavorite value just
        // computed.
        refreshOptions();
        optionsDialog.setOptionItems(songOptionItems);
        optionsDialog.showAtLocation(rootView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Dismissing without choosing clears showOptions, so late favorites callbacks won't reopen
        // the dialog.
        optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {
            @Override
            public void onDialogDismiss() {
                showOptions = false;
                optionsDialog.dismiss();
            }
        });
        optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {
            @Override
            public void onOptionClick(int index, List<SongOptionItem> items) {
                showOptions = false;
                // The index refers to songOptionItems as rebuilt above; the action runs before the
                // dialog closes.
                onTrackOptionSelected(index);
                optionsDialog.dismiss();
            }
        });
    }

    private void removeFromFavorites() {
        // Works on the row stored in selectedPosition; a non-track item does nothing.
        QobuzBaseItem tracksItem = displayTracks.get(selectedPosition);
        if (!(tracksItem instanceof SearchTracksItem)) {
            return;
        }
        SearchTracksItem track = (SearchTracksItem) tracksItem;
        String id = track.id;
        // The single id is sent under the track_ids parameter.
        QobuzApi.deleteFavorite("track_ids", id, new QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> list) {
                if (adapter == null) {
                    return;
                }
                // The removal happens on the callback's thread, and only the adapter refresh is
                // posted. Without a genre filter displayTracks is favoriteTracks, so the cache
                // loses the track too; with a filter, favoriteTracks keeps it until the next load.
                // Failures change nothing and show nothing.
                displayTracks.remove(selectedPosition);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setData(displayTracks);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {

            }
        });
    }

    public void addToFavorites() {
        QobuzBaseItem tracksItem = displayTracks.get(selectedPosition);
        if (!(tracksItem instanceof SearchTracksItem)) {
            return;
        }
        SearchTracksItem track = (SearchTracksItem) tracksItem;
        String id = track.id;
        // The title is captured as final so the posted toasts can use it after the call returns.
        final String title = track.title;
        QobuzApi.addFavorite("track_ids", id, new QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> list) {
                // Success and failure each only show a toast naming the track; the displayed list
                // is not changed.
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, title + " " + SkinStrings.getString("qobuz_added_to_favorites").toLowerCase());
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int code) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, title + " " + SkinStrings.getString("qobuz_Added_failed").toLowerCase());
                    }
                });
            }
        });
    }

    private void onTrackOptionSelected(int position) {
        // The dialog index selects the option, and its option_Type, not its position, decides the
        // action.
        SongOptionItem optionItem = songOptionItems.get(position);
        if (optionItem.option_Type == 3) {
            if (isFavorite) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        } else if (optionItem.option_Type == 4) {
            // Type 4 opens TabQobuzMgtActivity with a release item and a one-element track list,
            // both built from the selected track's id and title. Arrays.asList returns a
            // Serializable list, so the cast holds.
            Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            QobuzBaseItem tracksItem = displayTracks.get(selectedPosition);
            if (!(tracksItem instanceof SearchTracksItem)) {
                return;
            }
            SearchTracksItem track = (SearchTracksItem) tracksItem;
            QobuzNewReleasesItem releaseItem = new QobuzNewReleasesItem();
            releaseItem.artist_name = track.album_artist_name;
            releaseItem.title = track.title;
            releaseItem.id = track.id;
            NewReleaseDetailTracks tracks = new NewReleaseDetailTracks();
            tracks.id = track.id;
            tracks.title = track.title;
            intent.putExtra("TabQobuzMgtActivity_data_item", releaseItem);
            intent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) Arrays.asList(tracks));
            startActivity(intent);
        } else if (optionItem.option_Type == 5) {
            // Type 5 resets the inherited queueItem and points it at the same favorites endpoint
            // as playTrack before addToQueue uses it.
            queueItem.clear(queueItem);
            queueItem.Name = "CurrentQueue";
            queueItem.Source = "Qobuz";
            queueItem.SearchUrl = String.format(QobuzConfig.BASE_URL + "favorite/getUserFavorites?app_id=%s&offset=0&limit=500&type=%s&user_auth_token=%s",
                    QobuzConfig.APP_ID, "tracks", QobuzLocalStore.getInstance().getUserInfoForDevice() != null ? QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token : "");
            queueItem.isRadio = false;
            queueItem.Quality = QobuzLocalStore.getInstance().getStreamingQuality() + "";
            addToQueue(optionItem);
        } else if (optionItem.option_Type == 6) {
            QobuzBaseItem tracksItem = displayTracks.get(selectedPosition);
            if (!(tracksItem instanceof SearchTracksItem)) {
                return;
            }
            SearchTracksItem track = (SearchTracksItem) tracksItem;
            // Type 6 opens the artist page built from the track's album artist name and id inside
            // the vfrag container.
            FragQobuzSeeArtist artistInfoView = new FragQobuzSeeArtist();
            QobuzNewReleasesItem releaseItem = new QobuzNewReleasesItem();
            releaseItem.artist_name = track.album_artist_name;
            releaseItem.artist_id = track.album_artist_id;
            artistInfoView.setArtistItem(releaseItem);
            switchFragment(getActivity(), R.id.vfrag, artistInfoView, true);
        } else if (optionItem.option_Type == 7) {
            QobuzBaseItem tracksItem = displayTracks.get(selectedPosition);
            if (!(tracksItem instanceof SearchTracksItem)) {
                return;
            }
            FragNewReleaseDetail detailInfoView = new FragNewReleaseDetail();
            SearchTracksItem track = (SearchTracksItem) tracksItem;
            // Type 7 turns the track into a release item with coverReleaseItem and opens its
            // detail page in the same container.
            QobuzNewReleasesItem releaseItem = track.coverReleaseItem(track);
            detailInfoView.setReleaseItem(releaseItem);
            switchFragment(getActivity(), R.id.vfrag, detailInfoView, true);
        }
    }

    /***
     * http
     */
    private void loadTracks(String type) {
        // Both callbacks check showOptions on the calling thread before posting, so a dialog
        // closed in the meantime stays closed.
        QobuzApi.getFavorites(type, new QobuzAlbumsListener() {
            @Override
            public void onSuccess(final List<QobuzBaseItem> tracks) {
                if (!showOptions) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Sets isFavorite for the row at selectedPosition, then closes the loading
                        // dialog and opens the options.
                        if (containsCurrentTrack(tracks)) {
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
            public void onFailure(Throwable error, int code) {
                if (!showOptions) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the track counts as not favorite, so the menu offers "Add to
                        // Favorites" and still opens.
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

    /***
     * http
     */
    QobuzAlbumsListener tracksListener = new QobuzAlbumsListener() {

        // Shared listener for the main list fetch. The pull-to-refresh spinner and loading dialog
        // are closed on the handler thread, while the cache swap and filtering run on the
        // callback's thread.
        @Override
        public void onSuccess(List<QobuzBaseItem> list) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    if (AppConfig.customLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
            // A null result keeps the previous cache; a non-null list, even an empty one, replaces
            // it.
            if (list != null) {
                if (favoriteTracks == null) {
                    favoriteTracks = new ArrayList<>();
                }
                favoriteTracks = list;
            }
            // refreshList filters here and posts only the adapter update.
            refreshList();
        }

        // On failure the old cache is re-filtered, so earlier rows stay visible, or the empty view
        // appears if nothing was loaded.
        @Override
        public void onFailure(Throwable error, int code) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    if (AppConfig.customLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
            refreshList();
        }
    };

    private void requestFavoriteTracks() {
        // Hides the empty view before the request; refreshList shows it again if the result is
        // empty. Used from onResume with an empty cache and from pull-to-refresh.
        showEmptyView(false);
        if (AppConfig.customLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }
        // Always the "tracks" type, handled by the shared tracksListener.
        QobuzApi.getFavorites("tracks", tracksListener);
    }

    private boolean containsCurrentTrack(List<QobuzBaseItem> list) {
        // Returns false for an empty or null result, an empty displayTracks, or a non-track item
        // at selectedPosition.
        if (!(list != null && list.size() > 0)) {
            return false;
        }
        if (!(displayTracks != null && displayTracks.size() > 0)) {
            return false;
        }
        QobuzBaseItem tracksItem = displayTracks.get(selectedPosition);
        if (!(tracksItem instanceof SearchTracksItem)) {
            return false;
        }
        SearchTracksItem currentTrack = (SearchTracksItem) tracksItem;
        List<QobuzBaseItem> originList = list;
        int size = originList.size();
        // Linear scan by id: a selected track with id "42" matches any SearchTracksItem in the
        // result whose id is "42". The selected track's id must not be null for equals to be
        // called.
        for (int i = 0; i < size; i++) {
            QobuzBaseItem item = originList.get(i);
            if (item instanceof SearchTracksItem) {
                SearchTracksItem track = (SearchTracksItem) item;
                if (currentTrack.id.equals(track.id)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Posted so it can be called from API callback threads; calls from inside a posted runnable
     * run one message later.
     */
    private void showEmptyView(final boolean sign) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (sign) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    String hint = SkinStrings.getString("qobuz_No_tracks_added_to_favorites");
                    emptyHint.setText(hint);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    /***
     * filter: keeps the tracks whose album genres are checked in the favorites genre list
     */
    private void filterTracks() {
        // An empty or null cache shows the empty view and returns, leaving displayTracks as it
        // was.
        if (favoriteTracks == null || favoriteTracks.size() <= 0) {
            showEmptyView(true);
            return;
        }
        if (displayTracks == null) {
            displayTracks = new ArrayList<>();
        }
        // Static list shared with FragQobuzFavorites; its contents decide which tracks survive.
        List<QobuzBaseItem> genres = FragQobuzFavorites.checkedItems;
        // With no genres listed, the list is shown unfiltered. A non-empty list in which no item
        // is checked filters out every track.
        if (genres == null || genres.size() <= 0) {
            displayTracks = favoriteTracks;
            return;
        }
        List<QobuzBaseItem> list = new ArrayList<>();
        int size = favoriteTracks.size();
        for (int i = 0; i < size; i++) {
            QobuzBaseItem tracksItem = favoriteTracks.get(i);
            if (tracksItem instanceof SearchTracksItem) {
                SearchTracksItem trackItem = (SearchTracksItem) tracksItem;
                // Tracks with no album genre path are never kept while a filter applies.
                if (trackItem.album_genre_path == null || trackItem.album_genre_path.size() == 0) {
                    continue;
                }
                for (int j = 0; j < trackItem.album_genre_path.size(); j++) {
                    int path = trackItem.album_genre_path.get(j);
                    int checkedSize = genres.size();
                    for (int k = 0; k < checkedSize; k++) {
                        QobuzBaseItem item = genres.get(k);
                        if (item instanceof GenresItem) {
                            GenresItem genresItem = (GenresItem) item;
                            if (genresItem.bChecked) {
                                // Genre ids must parse as ints; Integer.parseInt throws
                                // NumberFormatException otherwise.
                                int genreId = Integer.parseInt(genresItem.id);
                                // contains prevents duplicates: with path [112, 80] and both 112
                                // and 80 checked, the track is added on the 112 match and skipped
                                // on the 80 match.
                                if (path == genreId && !list.contains(tracksItem)) {
                                    list.add(tracksItem);
                                }
                            }
                        }
                    }
                }
            }
        }
        displayTracks = list;
    }

    private void refreshList() {
        // Returns before the view is built, since the adapter does not exist then.
        if (handler == null) {
            return;
        }
        if (adapter == null) {
            return;
        }
        // Filtering runs on the caller's thread; the empty-view choice and the adapter update are
        // posted.
        filterTracks();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (displayTracks == null || displayTracks.size() == 0) {
                    showEmptyView(true);
                } else {
                    showEmptyView(false);
                }
                adapter.setData(displayTracks);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the message first. A genre-filter change or a fragment-hide menu
        // message re-filters the cached favorites without a new request; other data is ignored
        // here.
        super.update(observable, data);
        if (data instanceof FilterMessage) {
            FilterMessage msg = (FilterMessage) data;
            if (msg.getType() == MessageType.Type_Favorites_Filter_Genres) {
                refreshList();
            }
        } else if (data instanceof MessageMenuObject) {
            MessageMenuObject msgObject = (MessageMenuObject) data;
            if (msgObject.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                refreshList();
            }
        }
    }

}
