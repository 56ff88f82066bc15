package com.galsaza.view.pagesmsccontent.tidal;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.adapter.tidal.TidalPlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.FolderEntry;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.page.PageInitializer;
import com.galsaza.view.page.PageViewInitializer;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of their own Tidal playlists to receive a track passed in the intent
 * extra "ADD_TO_PLAYLIST", or create a new playlist. Each resume clears the cached lists and runs
 * two chained requests. favoritesCallback stores the first list and requests the second with
 * playlistsCallback, which merges both, keeps only "USER" playlists and shows them after a
 * synthetic "create new" row. A tap on the synthetic row opens a name dialog that creates a
 * playlist and reloads. A tap on a real playlist fetches its ETag, then adds the track and
 * finishes. Every request shows a loading dialog that a 15 second timeout hides if no reply does.
 */
public class TabTidalMgtActivity extends Activity implements PageInitializer {

    /**
     * The back button.
     */
    private Button backButton = null;
    /**
     * Kept invisible; it is only given a background in initPageView.
     */
    private Button addButton;

    /**
     * The title view.
     */
    private TextView titleView = null;

    /**
     * The layout view.
     */
    RelativeLayout contentLayout;

    /**
     * The list view.
     */
    private ListView listView = null;

    /**
     * The empty view.
     */
    private TextView emptyView = null;

    /**
     * The selected items.
     */
    List<FolderEntry> selectedItems = null;

    /**
     * The album info.
     */
    AlbumInfo albumInfo = null;

    /**
     * Read once in initViews from TidalAccountManager; every request here takes its userId and
     * sessionId.
     */
    private TiDalGetUserInfoItem userInfo = null;

    private TidalPlaylistAdapter adapter = null;
    /**
     * Created with the activity on the thread that creates it; the request callbacks post their UI
     * work here.
     */
    private Handler handler = new Handler();
    /**
     * Result of the first request in a load; reset in onResume so each load merges fresh data.
     */
    private List<TiDalTracksBaseItem> favoriteTracks = null;
    /**
     * Result of the second request, set only when that request succeeds with data to show.
     */
    private List<TiDalTracksBaseItem> playlistTracks = null;

    private Resources resources = null;

    /**
     * Never changed in this class, so getPlaylistETag always gets 0.
     */
    private int trackOffset = 0;
    /**
     * The tapped list position, which counts the synthetic create row at 0; for example, the first
     * real playlist is at position 1. It is passed as the song index when adding.
     */
    private int selectedPosition = 0;
    private TiDalTracksBaseItem selectedItem = null;

    InputDialog createDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_tabtidal_add2playlist);

        initViews();

        bindListeners();

        initData();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Onresume also runs right after onCreate, so the list loads on first show and reloads
        // whenever the activity returns to the front.
        favoriteTracks = null;
        playlistTracks = null;

        loadPlaylists("playlists");
    }

    /**
     * init views
     */
    public void initViews() {

        resources = WAApplication.instance.getResources();
        contentLayout = (RelativeLayout) findViewById(R.id.vcontent);

        backButton = (Button) findViewById(R.id.vback);
        addButton = (Button) findViewById(R.id.vmore);
        titleView = (TextView) findViewById(R.id.vtitle);
        listView = (ListView) findViewById(R.id.vlist);
        emptyView = (TextView) findViewById(R.id.vempty);

        emptyView.setText(SkinStrings.getString("tidal_NO_Result"));

        titleView.setText(SkinStrings.getString("tidal_My_Playlist").trim().toUpperCase());

        addButton.setVisibility(View.INVISIBLE);

        initPageView(contentLayout);

        albumInfo = (AlbumInfo) getIntent().getSerializableExtra("ADD_TO_PLAYLIST");
        adapter = new TidalPlaylistAdapter(
                getApplicationContext());
        // userInfo is fixed here and is not refreshed on resume.
        userInfo = TidalAccountManager.getInstance().getUserInfo();
    }

    @Override
    public void initPageView(View view) {
        new PageViewInitializer().initPageView(view);

        addButton.setBackgroundResource(R.drawable.select_icon_mymusic_edit_add);

    }

    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null)
                    return;

                // Position 0 always holds the synthetic row that showPlaylists prepends, and that
                // row has bCreateNewPlaylist set.
                selectedItem = adapter.getItems().get(position);
                selectedPosition = position;

                if (selectedItem.bCreateNewPlaylist) {
                    showCreatePlaylistDialog();
                } else
                    addToSelectedPlaylist();
            }
        });
    }

    private void showCreatePlaylistDialog() {
        createDialog = new InputDialog(TabTidalMgtActivity.this,
                R.style.CustomDialog);
        createDialog.setTitle(SkinStrings.getString("tidal_Create_New_Playlist"));
        createDialog.setHintText(SkinStrings.getString("qobuz_Enter_a_name_for_this_playlist"));
        createDialog.setCancelButton(SkinStrings.getString("tidal_Cancel"),
                ThemeColors.colorPrimary);
        createDialog.setConfirmButton(SkinStrings.getString("tidal_Create"),
                ThemeColors.colorPrimary);
        createDialog.setInputVisible(true);

        createDialog
                .setInputDialogListener(new InputDialog.InputDialogListener() {

                    @Override
                    public void onCancel() {
                        createDialog.dismiss();
                    }

                    @Override
                    public void onConfirm(String sMessage) {
                        // The dialog closes before the check, so an empty name just closes it with
                        // no request.
                        createDialog.dismiss();

                        if (StringUtils.isEmpty(sMessage))
                            return;

                        createPlaylist(sMessage);
                    }
                });

        createDialog
                .setInputTextWatcher(new InputDialog.InputTextWatcher() {

                    // Text changes are accepted but cause no action.
                    @Override
                    public void onTextChanged(
                            CharSequence s,
                            Button leftBtn) {
                    }
                });

        createDialog.show();
    }

    /**
     * Shows the loading dialog with a 15 second fallback hide, creates the playlist for the stored
     * user, then reloads the list on success.
     */
    private void createPlaylist(String name) {
        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("tidal_Loading____"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
            }
        }, 15000);

        String sessionId = userInfo.sessionId;

        SearchApi.createPlaylist(userInfo.userId, name, sessionId,
                new SearchApi.TidalActionCallback() {

                    @Override
                    public void onSuccess(String result) {
                        if (handler == null)
                            return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                                WAApplication.instance.showToast(TabTidalMgtActivity.this, true, SkinStrings.getString("tidal_Success"));

                                // The reload shows the new playlist together with the ones already
                                // listed.
                                loadPlaylists("playlists");
                            }
                        });

                    }

                    @Override
                    public void onFailure(Throwable error) {
                        if (handler == null)
                            return;

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                                WAApplication.instance.showToast(TabTidalMgtActivity.this, true, SkinStrings.getString("tidal_Added_failed"));
                            }
                        });
                    }
                });
    }

    /*
     * init data
     */
    public void initData() {
        // Only the background is set here; the list data loads in onResume.
        setListBackground();
    }

    /**
     * Second step of an add: the result of getPlaylistETag is handed on to addTrackToPlaylist. The
     * success path calls it directly in the callback thread, with no handler post.
     */
    SearchApi.TidalActionCallback addToPlaylistCallback = new SearchApi.TidalActionCallback() {

        @Override
        public void onSuccess(String result) {

            // The song id is turned into a string by concatenation with an empty string.
            String songKey = albumInfo.song_id + "";
            int songIndex = selectedPosition;
            String sessionId = userInfo.sessionId;
            // The cast holds because this path is reached only from a tap on a row that is not the
            // synthetic create row.
            SearchApi.addTrackToPlaylist(((TiDalPlaylistsTracksItem) selectedItem).uuid, songKey, songIndex, sessionId,
                    result, addResultCallback);

        }

        @Override
        public void onFailure(Throwable error) {
            if (handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                    WAApplication.instance.showToast(TabTidalMgtActivity.this, true, SkinStrings.getString("tidal_Added_failed"));

                    finish();
                }
            });
        }

    };

    /**
     * Final step of an add. On both outcomes the dialog is hidden, a toast is shown and the
     * activity finishes.
     */
    private SearchApi.TidalActionCallback addResultCallback = new SearchApi.TidalActionCallback() {

        @Override
        public void onSuccess(String result) {
            if (handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                    WAApplication.instance.showToast(TabTidalMgtActivity.this, true, SkinStrings.getString("tidal_Added_successfully"));

                    finish();
                }
            });
        }

        @Override
        public void onFailure(Throwable error) {
            if (handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                    WAApplication.instance.showToast(TabTidalMgtActivity.this, true, SkinStrings.getString("tidal_Added_failed"));

                    finish();
                }
            });
        }
    };

    /**
     * Handles the first list of a load. On success it stores the items and requests the second
     * list with the type the callback reports, using the shorter getFavorites form.
     */
    SearchApi.TidalTracksCallback favoritesCallback = new SearchApi.TidalTracksCallback() {

        @Override
        public void onSuccess(String type, int total, List<TiDalTracksBaseItem> items) {

            AppLogger.log("MUZO-UI", "Tidal getMMFavorites success.");

            favoriteTracks = items;

            SearchApi.getFavorites(userInfo.userId, userInfo.sessionId, type,
                    "320x214", playlistsCallback);

        }

        @Override
        public void onFailure(Throwable error) {

            AppLogger.log("MUZO-UI", "Tidal getMMFavorites failed.");

            if (handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // On failure, data already cached is merged and shown. Otherwise the empty
                    // view is shown and the "playlists" list is requested directly.
                    if (favoriteTracks != null && favoriteTracks.size() > 0) {

                        List<TiDalTracksBaseItem> baseItems = new ArrayList<>();

                        baseItems.addAll(favoriteTracks);
                        if (playlistTracks != null)
                            baseItems.addAll(playlistTracks);

                        List<TiDalTracksBaseItem> userItems = filterUserPlaylists(baseItems);
                        showPlaylists(userItems);
                    } else {

                        emptyView.setVisibility(View.VISIBLE);
                        SearchApi.getFavorites(userInfo.userId, userInfo.sessionId, "playlists",
                                "320x214", playlistsCallback);
                    }
                }
            });
        }
    };

    SearchApi.TidalTracksCallback playlistsCallback = new SearchApi.TidalTracksCallback() {

        @Override
        public void onSuccess(String type, int total, List<TiDalTracksBaseItem> items) {

            // The page shows a list when either list has items. For example, an empty reply with
            // three cached favorites still shows those three, filtered.
            if ((items != null && items.size() > 0) || (favoriteTracks != null && favoriteTracks.size() > 0)) {
                emptyView.setVisibility(View.GONE);

                AppLogger.log("MUZO-UI", "Tidal getMMFavoritesPlaylist success size > 0");

                playlistTracks = items;

                List<TiDalTracksBaseItem> baseItems = new ArrayList<>();
                if (favoriteTracks != null && favoriteTracks.size() > 0) {
                    baseItems.addAll(favoriteTracks);
                }

                if (playlistTracks != null && playlistTracks.size() > 0) {
                    baseItems.addAll(playlistTracks);
                }

                List<TiDalTracksBaseItem> userItems = filterUserPlaylists(baseItems);
                showPlaylists(userItems);
            } else {

                // With nothing in either list, the empty view is shown and the loading dialog is
                // closed at once.
                AppLogger.log("MUZO-UI", "Tidal getMMFavoritesPlaylist success and size == 0");

                emptyView.setVisibility(View.VISIBLE);
                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
            }

        }

        @Override
        public void onFailure(Throwable error) {

            AppLogger.log("MUZO-UI", "Tidal getMMFavoritesPlaylist success.");

            if (handler == null)
                return;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // On failure of the second request, whatever the two lists already hold is
                    // shown; only when both are empty does the empty view appear.
                    if ((favoriteTracks != null && favoriteTracks.size() > 0) ||
                            (playlistTracks != null && playlistTracks.size() > 0)) {

                        List<TiDalTracksBaseItem> baseItems = new ArrayList<>();

                        if (favoriteTracks != null)
                            baseItems.addAll(favoriteTracks);
                        if (playlistTracks != null)
                            baseItems.addAll(playlistTracks);

                        List<TiDalTracksBaseItem> userItems = filterUserPlaylists(baseItems);
                        showPlaylists(userItems);
                    } else {
                        WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    };

    /**
     * Sets the list background.
     */
    private void setListBackground() {
        listView.setBackgroundColor(ThemeColors.colorContentBg);
    }

    /**
     * First step of an add: requests the ETag of the selected playlist by its uuid, with
     * trackOffset and the row's track. The reply goes to addToPlaylistCallback.
     */
    private void addToSelectedPlaylist() {

        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("tidal_Loading____"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
            }
        }, 15000);

        SearchApi.getPlaylistETag("playlists", ((TiDalPlaylistsTracksItem) selectedItem).uuid, trackOffset, selectedItem.track,
                addToPlaylistCallback);

    }

    /**
     * Starts a load: shows the loading dialog with a 15 second fallback hide, hides the empty
     * view, and requests the first list with favoritesCallback.
     */
    private void loadPlaylists(String type) {

        WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("tidal_Loading____"));

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
            }
        }, 15000);


        emptyView.setVisibility(View.GONE);
        SearchApi.getFavorites(userInfo.userId, type, userInfo.sessionId,
                "320x214", 0, 20, favoritesCallback);
    }

    /**
     * Keeps the items whose mtype equals "USER" ignoring case, by upper-casing both sides; for
     * example, "user" is kept and "EDITORIAL" is dropped. A null input returns null. Each item is
     * cast to TiDalPlaylistsTracksItem, so every item must be one.
     */
    private List<TiDalTracksBaseItem> filterUserPlaylists(List<TiDalTracksBaseItem> items) {
        if (items == null)
            return null;

        List<TiDalTracksBaseItem> userItems = new ArrayList<>();

        for (int i = 0, size = items.size(); i < size; i++) {
            TiDalTracksBaseItem baseItem = items.get(i);

            if (((TiDalPlaylistsTracksItem)baseItem).mtype.toUpperCase().equals("USER".toUpperCase())) {
                userItems.add(baseItem);
            }
        }

        return userItems;
    }

    /**
     * Returns early, closing the dialog, when there is no adapter or handler. Otherwise it
     * prepends a "create new playlist" row, so a shown list always has at least that row. The
     * passed list is changed in place, and a null list is replaced by a new one.
     */
    private void showPlaylists(List<TiDalTracksBaseItem> items) {

        if (adapter == null) {
            WAApplication.instance.toggleLoadingDialog(this, false, null);
            return;
        }

        if (handler == null){
            WAApplication.instance.toggleLoadingDialog(this, false, null);
            return;
        }

        TiDalTracksBaseItem item = new TiDalTracksBaseItem();
        item.bCreateNewPlaylist = true;
        item.title = SkinStrings.getString("tidal_Create_New_Playlist");
        if (items == null)
            items = new ArrayList<>();
        items.add(0, item);

        final List<TiDalTracksBaseItem> alubmList = items;

        // Posting to the handler makes calls from request callbacks update the list on the
        // handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {

                WAApplication.instance.toggleLoadingDialog(TabTidalMgtActivity.this, false, null);
                adapter.setItems(alubmList);
                adapter.notifyDataSetChanged();
                // The adapter is set again on every show, which also brings the list back to its
                // first row.
                listView.setAdapter(adapter);

            }
        });
    }

}
