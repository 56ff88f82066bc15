/*
 * Shows the signed-in user's purchased tracks in a pull-to-refresh list. The list can be narrowed
 * by genre, a tapped track can be played, and each track has an options menu. onResume or a pull
 * calls loadPurchases, whose tracksCallback stores the server list in purchaseTracks and calls
 * refreshList. refreshList runs filterTracks to build displayTracks, then posts the adapter update
 * to uiHandler. Opening a track's options stores selectedPosition and sets showOptions. loadTracks
 * then checks the favorites, sets isFavorite and opens the dialog, and handleOptionClick acts on
 * the chosen item. selectedPosition, isFavorite and showOptions are shared across these
 * asynchronous steps, so that order must be kept.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.purchases;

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
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzConfig;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesTrackItem;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;
import com.galsaza.view.pagesmsccontent.qobuz.options.favorites.FragQobuzFavorites;

import config.AppConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragPurchasesTracks extends FragQobuzBase {

    /**
     * Application-wide resources, read in onCreate before the base class runs its own onCreate.
     */
    private Resources resources21;
    //Handler
    private Handler uiHandler = new Handler();
    //Container
    private RelativeLayout containerLayout = null;
    //Info
    private RelativeLayout infoLayout = null;
    //Empty hint
    private TextView emptyHint = null;

    /**
     * Full purchase list from the last successful load. A new load replaces it with the first
     * result's track list rather than merging into it.
     */
    private List<QobuzBaseItem> purchaseTracks = new ArrayList<>();

    /**
     * List the adapter shows and the option handlers index into. It is either the same object as
     * purchaseTracks, when no genre filter is active, or a new filtered list.
     */
    private List<QobuzBaseItem> displayTracks = new ArrayList<>();

    //List view
    private TrackListAdapter adapter = null;

    /**
     * First item of the last non-empty purchase result; its track list feeds purchaseTracks.
     */
    private QobuzPurchasesItem purchasesItem = null;

    /**
     * Index into displayTracks of the track whose options were last opened. The favorite check and
     * every option handler read the track through this index.
     */
    private int selectedPosition = 0;

    /**
     * Set by loadTracks before the dialog opens. It picks both the label and the action of option
     * type 3.
     */
    private boolean isFavorite = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources21 = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);

        listEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * The root view is inflated once and kept, so later calls return the same view and skip
     * setting up views, listeners and data again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_purcharses_tracks, null);

            initViews();
            setListeners();

            initData();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // If tracks are already held, only re-filter and redraw. Otherwise fetch from the server,
        // so an empty result is fetched again on every resume.
        if (purchaseTracks != null && purchaseTracks.size() > 0) {
            refreshList();
        } else {
            loadPurchases();
        }
    }

    @Override
    public void initViews() {
        containerLayout = (RelativeLayout)rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout)rootView.findViewById(R.id.vinfolayout);
        emptyHint = (TextView)rootView.findViewById(R.id.vemptyHint);
        listView = (PTRListView)rootView.findViewById(R.id.vlist);

        // Pulling up from the bottom reloads the whole purchase list through the refresh listener
        // below; it does not fetch an extra page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // 0xffffffff is opaque white in ARGB, applied to the pull-to-refresh loading text.
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(rootView);

        // The adapter gets this fragment as well as the activity.
        adapter = new TrackListAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void setListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPurchases();
            }
        });

        // The tapped row position goes straight to playTrack.
        adapter.setOnItemClickListener(new TrackListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                playTrack(position);
            }
        });

        // Opening a row's options does not show the dialog at once. It records the row, then waits
        // for the favorites check in updateRefreshMode and loadTracks, which opens the dialog.
        adapter.setOnItemLongClickListener(new TrackListAdapter.OnItemLongClickListener() {
            @Override
            public void onItemOptionClick(int position) {
                selectedPosition = position;
                updateRefreshMode();
            }
        });

    }

    /**
     * Shared by every purchase load. Both outcomes post the pull-refresh completion and hide the
     * loader on the UI thread, then call refreshList.
     */
    private QobuzApi.QobuzAlbumsListener tracksCallback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(List<QobuzBaseItem> tracks) {
            if (uiHandler==null) {
                return;
            }
            uiHandler.post(new Runnable() {
                public void run() {
                    listView.onRefreshComplete();
                    if (AppConfig.customLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }
                }
            });
            // A null or empty result leaves purchaseTracks unchanged. For example, a first item
            // holding 20 tracks makes purchaseTracks that 20-element list, while a null track list
            // keeps the previous one.
            if (tracks!=null&&tracks.size()>0) {
                // Only the first element is read, and it is cast to QobuzPurchasesItem; any
                // further elements are ignored.
                purchasesItem = (QobuzPurchasesItem)tracks.get(0);
                if (purchaseTracks==null) {
                    purchaseTracks = new ArrayList<>();
                }
                if (purchasesItem.mPurchasesTrackList!=null) {
                    purchaseTracks = purchasesItem.mPurchasesTrackList;
                }
            }
            refreshList();
        }

        @Override
        public void onFailure(Throwable error, int errorCode) {
            uiHandler.post(new Runnable() {
                public void run() {
                    listView.onRefreshComplete();
                    if (AppConfig.customLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.showProgressDialog(getActivity(), false, null);
                    }
                }
            });
            // Refreshing after a failure shows whatever was loaded before, or the empty hint if
            // nothing was.
            refreshList();
        }
    };

    /**
     * Builds a SourceItemBase describing the purchase list as a play source and hands it to
     * PlaybackService with the tapped position. Nothing happens while purchaseTracks is empty.
     */
    private void playTrack(int position) {
        if (purchaseTracks!=null&&purchaseTracks.size()>0) {
            QobuzBaseItem item = purchaseTracks.get(position);
            if (item instanceof SearchTracksItem) {
                SearchTracksItem track = (SearchTracksItem)item;
                // A SearchTracksItem marked not displayable only shows a notice toast with its
                // title formatted in, and playback is skipped.
                if(!track.displayable){
                    String fmtStrNotice = SkinStrings.getString("qobuz_Playing_____n_The_rights_holders_have_not_made_the_streaming_of_this_track_possible_n_The_righ");
                    fmtStrNotice = String.format(fmtStrNotice, track.title);
                    WAApplication.instance.showToast(getActivity(), true, fmtStrNotice);
                    return;
                }
            }
            SourceItemBase item2 = new SourceItemBase();
            item2.Source = "Qobuz";
            // Joins three skin strings with spaces and lowercases the last two.
            item2.Name = SkinStrings.getString("qobuz_Qobuz")+ " " +
                    SkinStrings.getString("qobuz_Purchases").toLowerCase()+ " " +
                    SkinStrings.getString("qobuz_Tracks").toLowerCase();
            // Appending an empty string turns the stored streaming quality into text.
            item2.Quality = QobuzLocalStore.getInstance().getStreamingQuality()
                    + "";
            // The auth token is left out of the URL when no user info is stored for the device.
            item2.SearchUrl = String.format(
                    QobuzConfig.BASE_URL + "purchase/getUserPurchases?app_id=%s&user_auth_token=%s",
                    QobuzConfig.APP_ID, QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? ""
                            : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);

            if (QobuzLocalStore.getInstance().getUserInfoForDevice() != null) {
                item2.userID = QobuzLocalStore.getInstance()
                        .getUserInfoForDevice().username;
                if (QobuzLocalStore.getInstance().getUserInfoForDevice().msg != null
                        && QobuzLocalStore.getInstance().getUserInfoForDevice().msg
                        .equals("Auto_Define")) {
                    // isLogin is 1 only when the stored user message equals "Auto_Define"; any
                    // other message, or no user info, gives 0.
                    item2.isLogin = 1;
                } else {
                    item2.isLogin = 0;
                }
            } else {
                item2.isLogin = 0;
            }

            item2.sourceVersion = "1.0";
            // One blank AlbumInfo per displayed track, so the list length matches displayTracks
            // and position points into it.
            List<AlbumInfo> infoList = new ArrayList<AlbumInfo>();

            for (int i=0; i<displayTracks.size(); i++) {
                infoList.add(new AlbumInfo());
            }

            PlaybackService.playList(item2, infoList, position);
            onPlayStarted();
        }
    }

    /**
     * Shows a loader, then starts the favorites check that ends by opening the options dialog.
     */
    private void updateRefreshMode() {
        // 当点击options时，必须为TRUE，否则无法刷新options
        showOptions = true;
        if (AppConfig.customLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            String strLoading = SkinStrings.getString("qobuz_Loading____");
            WAApplication.instance.showProgressDialog(getActivity(), true, strLoading);
        }

        // Asks for the user's favorite tracks so loadTracks can tell whether the selected track is
        // among them.
        loadTracks("tracks");
    }

    /**
     * Appends five option items to songOptionItems, with option_Type 3 to 7 matching the branches
     * in handleOptionClick. It does not clear the list, so refreshOptionItems clears it first.
     */
    private void showLogoutDialog() {

        SongOptionItem item3 = new SongOptionItem();
        item3.bVisible = true;
        item3.bEnable = true;
        item3.option_Type = 3;
        // A favorite track offers removal, any other track offers adding, each with its own icon.
        if (isFavorite) {
            item3.icon_ID = R.drawable.icon_option0;
            item3.strTitle = SkinStrings.getString("qobuz_Delete_from_Favorites");
        } else {
            item3.icon_ID = R.drawable.icon_option1;
            item3.strTitle = SkinStrings.getString("qobuz_Add_to_Favorites");
        }
        songOptionItems.add(item3);

        SongOptionItem item5 = new SongOptionItem();
        item5.bVisible = true;
        item5.bEnable = true;
        item5.option_Type = 4;
        item5.icon_ID = R.drawable.icon_option2;
        item5.strTitle = SkinStrings.getString("qobuz_Add_to_Playlists");
        songOptionItems.add(item5);

        SongOptionItem item6 = new SongOptionItem();
        item6.bVisible = true;
        item6.bEnable = true;
        item6.option_Type = 5;
        item6.icon_ID = R.drawable.icon_option3;
        item6.strTitle = SkinStrings.getString("qobuz_Play_next");
        DeviceItem device = WAApplication.instance.currentDevice;
        // The bEnable value set above is overwritten here. "Play next" stays enabled only when the
        // current device's DLNA play medium contains SONGLIST-NETWORK or SONGLIST-LOCAL; with no
        // current device it is disabled.
        if (device != null
                && (device.devInfoExt.getDlnaPlayMedium().contains(
                "SONGLIST-NETWORK")
                || device.devInfoExt.getDlnaPlayMedium().contains(
                "SONGLIST-LOCAL"))) {
            item6.bEnable = true;
        } else {
            item6.bEnable = false;
        }
        songOptionItems.add(item6);

        SongOptionItem item7 = new SongOptionItem();
        item7.bVisible = true;
        item7.bEnable = true;
        item7.option_Type = 6;
        item7.icon_ID = R.drawable.icon_option4_an;
        item7.strTitle = SkinStrings.getString("qobuz_See_Artist");
        songOptionItems.add(item7);

        SongOptionItem item9 = new SongOptionItem();
        item9.bVisible = true;
        item9.bEnable = true;
        item9.option_Type = 7;
        item9.icon_ID = R.drawable.icon_option5_an;
        item9.strTitle = SkinStrings.getString("qobuz_See_Album");
        songOptionItems.add(item9);
    }

    /**
     * Does nothing until the base class reports ready. Otherwise it clears and rebuilds the items,
     * so opening the dialog again does not duplicate them.
     */
    public void refreshOptionItems() {
        if (!isReady()) {
            return;
        }
        if (songOptionItems != null) {
            songOptionItems.clear();
        }
        showLogoutDialog();
    }

    /**
     * Converts each SearchTracksItem or QobuzPurchasesTrackItem in displayTracks to an AlbumInfo,
     * skipping null conversions and other types. It passes these to the base class with
     * selectedPosition, rebuilds the option items and shows the dialog at the bottom centre.
     */
    @Override
    protected void showOptionsDialog(View parent) {
        List<AlbumInfo> infoList = new ArrayList<AlbumInfo>();
        for (int i=0; i<displayTracks.size(); i++) {
            QobuzBaseItem item = displayTracks.get(i);
            if (item instanceof SearchTracksItem) {
                SearchTracksItem track = (SearchTracksItem)item;
                AlbumInfo info = track.convertAlbums(track);
                if (info != null) {
                    infoList.add(info);
                }
            } else if (item instanceof QobuzPurchasesTrackItem) {
                QobuzPurchasesTrackItem track = (QobuzPurchasesTrackItem)item;
                AlbumInfo info = track.convertAlbums(track);
                if (info != null) {
                    infoList.add(info);
                }
            }
        }
        setOptionAlbums(infoList, selectedPosition);
        this.refreshOptionItems();
        this.optionsDialog.setOptionItems(this.songOptionItems);
        this.optionsDialog.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        this.optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {

            @Override
            public void onDialogDismiss() {
                // Clearing showOptions on dismiss means a favorites result that arrives later will
                // not reopen the dialog.
                showOptions = false;
                optionsDialog.dismiss();
            }
        });
        this.optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {
            @Override
            public void onOptionClick(int index, List<SongOptionItem> items) {
                showOptions = false;
                // The option is handled before the dialog closes, while songOptionItems still
                // holds the item at index.
                handleOptionClick(index);
                optionsDialog.dismiss();
            }
        });
    }

    /**
     * Sends a delete request for the selected track under "track_ids". Both callbacks are empty,
     * so isFavorite is not updated and the user gets no message.
     */
    private void removeFromFavorites() {
        QobuzBaseItem item = displayTracks.get(selectedPosition);
        String id = "";
        String type = "";
        if (item instanceof SearchTracksItem) {
            SearchTracksItem track = (SearchTracksItem)item;
            type = "track_ids";
            id = track.id;
        } else if (item instanceof QobuzPurchasesTrackItem) {
            QobuzPurchasesTrackItem track = (QobuzPurchasesTrackItem)item;
            type = "track_ids";
            id = track.id;
        }
        QobuzApi.deleteFavorite(type, id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> list) {

            }

            @Override
            public void onFailure(Throwable error, int errorCode) {

            }
        });
    }

    /**
     * Sends an add request for the selected track. Either outcome posts a toast with the track
     * title and a lowercased success or failure text.
     */
    public void addToFavorites() {
        QobuzBaseItem item = displayTracks.get(selectedPosition);
        String id = "";
        String type = "";
        // Declared final so the anonymous callbacks below can capture it. Item types other than
        // the two handled get an empty title.
        final String title;
        if (item instanceof SearchTracksItem) {
            SearchTracksItem track = (SearchTracksItem)item;
            type = "track_ids";
            id = track.id;
            title = track.title;
        } else if (item instanceof QobuzPurchasesTrackItem) {
            QobuzPurchasesTrackItem track = (QobuzPurchasesTrackItem)item;
            type = "track_ids";
            id = track.id;
            title = track.title;
        } else {
            title = "";
        }
        QobuzApi.addFavorite(type, id, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(List<QobuzBaseItem> list) {
                if (uiHandler == null) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, title + " " + SkinStrings.getString("qobuz_added_to_favorites").toLowerCase());
                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
                if (uiHandler==null) {
                    return;
                }
                uiHandler.post(new Runnable() {
                    public void run() {
                        WAApplication.instance.showToast(getActivity(), true, title + " "  + SkinStrings.getString("qobuz_Added_failed").toLowerCase());
                    }
                });
            }
        });
    }

    /**
     * Acts on the option item at index according to its option_Type (3 to 7). Every branch except
     * type 3's favorite toggle reads the track at selectedPosition in displayTracks.
     */
    private void handleOptionClick(int index) {
        SongOptionItem item = songOptionItems.get(index);
        if (item.option_Type == 3) {
            if (isFavorite) {
                removeFromFavorites();
            } else {
                addToFavorites();
            }
        } else if (item.option_Type == 4) {
            // Type 4 opens the playlist screen with a release built from the track's own id and
            // title, plus a one-element track list.
            Intent mqttIntent = new Intent(getActivity(), TabQobuzMgtActivity.class);
            QobuzBaseItem itemTrack = displayTracks.get(selectedPosition);
            QobuzNewReleasesItem release = new QobuzNewReleasesItem();
            NewReleaseDetailTracks track = new NewReleaseDetailTracks();
            if (itemTrack instanceof SearchTracksItem) {
                SearchTracksItem searchItem = (SearchTracksItem)itemTrack;
                release.artist_name = searchItem.album_artist_name;
                release.title = searchItem.title;
                release.id = searchItem.id;
                track.id = searchItem.id;
                track.title = searchItem.title;
            } else if (itemTrack instanceof QobuzPurchasesTrackItem) {
                QobuzPurchasesTrackItem purchasesItem = (QobuzPurchasesTrackItem)itemTrack;
                release.artist_name = purchasesItem.album_artist_name;
                release.title = purchasesItem.title;
                release.id = purchasesItem.id;
                track.id = purchasesItem.id;
                track.title = purchasesItem.title;
            }
            mqttIntent.putExtra("TabQobuzMgtActivity_data_item", release);
            // The list from Arrays.asList is serializable, which the cast relies on when putting
            // it into the intent.
            mqttIntent.putExtra("TabQobuzMgtActivity_tracks", (Serializable) Arrays.asList(track));
            startActivity(mqttIntent);
        } else if (item.option_Type == 5) {
            // Type 5 resets the shared queueItem and fills it as a Qobuz purchase source before
            // adding the chosen item to the queue.
            queueItem.clear(queueItem);
            queueItem.Name = "CurrentQueue";
            queueItem.Source = "Qobuz";
            queueItem.SearchUrl = String.format(
                    QobuzConfig.BASE_URL + "purchase/getUserPurchases?app_id=%s&user_auth_token=%s",
                    QobuzConfig.APP_ID, QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? ""
                            : QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token);
            queueItem.isRadio = false;
            queueItem.Quality = QobuzLocalStore.getInstance()
                    .getStreamingQuality() + "";
            addToQueue(item);
        } else if (item.option_Type == 6) {   //See Artist
            QobuzBaseItem itemTrack = displayTracks.get(selectedPosition);
            QobuzNewReleasesItem release = new QobuzNewReleasesItem();
            if (itemTrack instanceof SearchTracksItem) {
                SearchTracksItem searchItem = (SearchTracksItem)itemTrack;
                release.artist_name = searchItem.album_artist_name;
                release.artist_id = searchItem.album_artist_id;
            } else if (itemTrack instanceof QobuzPurchasesTrackItem) {
                QobuzPurchasesTrackItem purchasesItem = (QobuzPurchasesTrackItem)itemTrack;
                release.artist_name = purchasesItem.album_artist_name;
                release.artist_id = purchasesItem.album_artist_id;
            }
            FragQobuzSeeArtist fragment = new FragQobuzSeeArtist();
            fragment.setArtistItem(release);
            switchFragment(getActivity(), R.id.vfrag, fragment, true);
        }  else if (item.option_Type == 7) {  //See Album
            // If the track is neither handled type, the blank release created here is what the
            // album page receives.
            QobuzBaseItem itemTrack = displayTracks.get(selectedPosition);
            QobuzNewReleasesItem release = new QobuzNewReleasesItem();
            if (itemTrack instanceof SearchTracksItem) {
                SearchTracksItem searchItem = (SearchTracksItem)itemTrack;
                release = searchItem.coverReleaseItem(searchItem);
            } else if (itemTrack instanceof QobuzPurchasesTrackItem) {
                QobuzPurchasesTrackItem purchasesItem = (QobuzPurchasesTrackItem)itemTrack;
                release = purchasesItem.coverReleaseItem(purchasesItem);
            }
            FragNewReleaseDetail fragment = new FragNewReleaseDetail();
            fragment.setReleaseItem(release);
            switchFragment(getActivity(), R.id.vfrag, fragment, true);
        }
    }

    /**
     * Both outcomes are ignored once showOptions is false. Otherwise they set isFavorite, hide the
     * loader and open the options dialog on the UI thread; a failure counts the track as not a
     * favorite.
     */
    private void loadTracks(String type) {
        QobuzApi.getFavorites(type, new QobuzApi.QobuzAlbumsListener() {
            @Override
            public void onSuccess(final List<QobuzBaseItem> list) {
                if (showOptions == false)
                    return;
                uiHandler.post(new Runnable() {
                    public void run() {
                        if (containsCurrentTrack(list)) {
                            isFavorite = true;
                        } else {
                            isFavorite = false;
                        }
                        if (AppConfig.customLoadingDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        }
                        showOptionsDialog(rootView);

                    }
                });
            }

            @Override
            public void onFailure(Throwable error, int errorCode) {
                if (showOptions == false)
                    return;
                uiHandler.post(new Runnable() {
                    public void run() {
                        isFavorite = false;
                        if (AppConfig.customLoadingDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.showProgressDialog(getActivity(), false, null);
                        }
                        showOptionsDialog(rootView);

                    }
                });
            }
        });
    }

    /**
     * True when the selected displayed track's id equals the id of any SearchTracksItem in list,
     * and false for empty inputs or other item types. For example, if the second favorite has the
     * same id as the selected track, the loop returns true on its second pass.
     */
    private boolean containsCurrentTrack(List<QobuzBaseItem> list) {
        if (list == null || list.size() <= 0)
            return false;
        if (displayTracks == null || displayTracks.size() <= 0)
            return false;
        int size = list.size();
        QobuzBaseItem item = displayTracks.get(selectedPosition);
        if (item instanceof SearchTracksItem) {
            SearchTracksItem searchItem = (SearchTracksItem)item;
            for (int i = 0; i < size; i++) {
                QobuzBaseItem listItem = list.get(i);
                if (listItem instanceof SearchTracksItem) {
                    SearchTracksItem listTrack = (SearchTracksItem)listItem;
                    if (searchItem.id.equals(listTrack.id)) {
                        return true;
                    }
                }
            }
        } else if (item instanceof QobuzPurchasesTrackItem) {
            QobuzPurchasesTrackItem purchasesItem = (QobuzPurchasesTrackItem)item;
            for (int i = 0; i < size; i++) {
                QobuzBaseItem listItem = list.get(i);
                // Entries in the favorites list are compared only when they are SearchTracksItem,
                // whatever type the selected track has.
                if (listItem instanceof SearchTracksItem) {
                    SearchTracksItem listTrack = (SearchTracksItem)listItem;
                    if (purchasesItem.id.equals(listTrack.id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Hides the empty hint and shows a loader, either the custom dialog or the application's
     * progress dialog depending on AppConfig. It then requests the purchases, and tracksCallback
     * hides the loader.
     */
    private void loadPurchases() {
        showEmptyView(false);

        if (AppConfig.customLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            String strLoading = SkinStrings.getString("qobuz_Loading____");
            WAApplication.instance.showProgressDialog(getActivity(), true, strLoading);
        }

        QobuzApi.loadPurchases(tracksCallback);
    }

    /**
     * Showing the hint also sets its text from the skin strings each time.
     */
    private void showEmptyView(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.VISIBLE);
            String msg = SkinStrings.getString("qobuz_No_available_tracks_in_your_purchases");
            emptyHint.setText(msg);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Builds displayTracks from purchaseTracks using the genres checked on the favorites screen.
     * With no purchases it shows the empty hint and returns, leaving displayTracks as it was.
     */
    private void filterTracks() {
        if (purchaseTracks!=null&&purchaseTracks.size()>0) {
            if (displayTracks==null) {
                displayTracks = new ArrayList<>();
            }
        } else {
            showEmptyView(true);
            return;
        }
        List<QobuzBaseItem> checked = FragQobuzFavorites.checkedItems;
        // An active filter keeps only SearchTracksItem tracks with at least one album genre
        // matching a checked GenresItem.
        if (checked!=null&&checked.size()>0) {
            List<QobuzBaseItem> temps = new ArrayList<>();
            int size = purchaseTracks.size();
            for (int i=0; i<size; i++) {
                QobuzBaseItem item = purchaseTracks.get(i);
                if (item instanceof SearchTracksItem) {
                    SearchTracksItem track = (SearchTracksItem)item;
                    if (track.album_genre_path != null && track.album_genre_path.size() != 0) {
                        for (int j = 0; j < track.album_genre_path.size(); j++) {
                            int genreId_ = track.album_genre_path.get(j);
                            int checkedSize = checked.size();
                            for (int k=0; k<checkedSize; k++) {
                                QobuzBaseItem tempTrack = checked.get(k);
                                if (tempTrack instanceof GenresItem) {
                                    GenresItem genres = (GenresItem) tempTrack;
                                    // Genre ids are parsed from text, so a non-numeric id throws
                                    // NumberFormatException. A track is appended once for every
                                    // matching pair: a path of [112, 80] with both genres checked
                                    // adds the track twice.
                                    if (genres.bChecked && genreId_ == Integer.parseInt(genres.id)) {
                                        temps.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // If checked genres exist but none has bChecked set, this list is empty and the empty
            // hint appears.
            displayTracks = temps;
        } else {
            // With no filter both fields point to the same list object.
            displayTracks = purchaseTracks;
        }
    }

    /**
     * Does nothing before uiHandler and the adapter exist. Filtering runs on the calling thread,
     * and the view and adapter updates are posted to the UI thread.
     */
    private void refreshList() {
        if (uiHandler==null) {
            return;
        }

        if (adapter==null) {
            return;
        }

        filterTracks();

        uiHandler.post(new Runnable() {
            public void run() {
                if (displayTracks!=null&&displayTracks.size()!=0) {
                    showEmptyView(false);
                } else {
                    showEmptyView(true);
                }
                adapter.setData(displayTracks);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Observer callback. A genre-filter message re-filters the tracks already held and redraws
     * them without fetching from the server.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof FilterMessage) {
            FilterMessage msg = (FilterMessage)data;
            if (msg.getType() == MessageType.Type_Purchases_Filter_Genres) {
                refreshList();
            }
        }
    }

}
