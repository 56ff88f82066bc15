/*
 * Shows one artist's Tidal content as a sectioned list under a header with the artist image and
 * favorite, preset and play buttons. Once an artist item is present, four catalog requests run:
 * tracks, albums, EPs and singles, and compilations. A separate request reads the user's favorite
 * artists to set the heart state. Each network callback posts its work to mainHandler, which
 * stores the returned list in a field and rebuilds the adapter sections from every list received
 * so far. Taps on a section open grid, list or detail fragments, or build a Tidal play queue from
 * the track list and send it to PlaybackService. Messages from the Observable are handled in
 * update.
 */
package com.galsaza.view.pagesmsccontent.tidal.mymusic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi.TidalActionCallback;
import com.galsaza.action.tidal.SearchApi.TidalTracksCallback;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.adapter.tidal.TidalSectionAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;
import com.galsaza.model.tidal.obervable.MessageBus;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * Extends FragTidalBase, which supplies rootView, the dialog helpers, the empty-view helpers and
 * the options and preset dialogs used below; as an Observer it also refreshes the adapter when a
 * fragment-hide message arrives.
 */
public class FragTabMyMusicGroupViewTracks extends FragTidalBase implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleText = null;
    /**
     * Created when the fragment is constructed, so it is bound to that thread's Looper. Every
     * network callback posts its UI and field updates through it, which keeps the section fields
     * and the views changing on one thread.
     */
    private Handler mainHandler = new Handler();

    /**
     * Filled by sectionsCallback by type: songs from "Tracks", albums from "ALBUMS", epsAndSingles
     * from "EPSANDSINGLES", compilations from "COMPILATIONS". A null field means that section has
     * not arrived yet or did not succeed, and buildSectionList leaves it out.
     */
    private List<TiDalTracksBaseItem> songs = null;
    private List<TiDalTracksBaseItem> albums = null;
    private List<TiDalTracksBaseItem> epsAndSingles = null;
    private List<TiDalTracksBaseItem> compilations = null;
    /**
     * The artist shown on this page. Its id is read by every request, and its name is used as the
     * title and the preset name. While it is null, onActivityCreated shows the empty view and no
     * requests are made.
     */
    private TiDalMainBaseItem artistItem = null;
    private Resources resources = null;

    private View headerView = null;
    private ImageView headerImage = null;
    private Button heartButton = null;
    private Button presetButton = null;
    private Button playButton = null;
    private ListView listView = null;
    private TidalSectionAdapter adapter = null;
    /**
     * Heart state. checkFavorite sets it from the favorites response, and each successful add or
     * delete flips it; clickListener reads it to choose between adding and removing.
     */
    private boolean liked = false;
    private TiDalGetUserInfoItem userInfo = null;
    /**
     * Checked before the favorites request, the favorite match and the MessageBus post; only
     * "artists" is handled.
     */
    private String mediaType = "artists";

    /**
     * The last favorites list passed to checkFavorite, kept after the check.
     */
    private List<TiDalTracksBaseItem> fetchedTracks = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            // The inflated view is kept in rootView and reused when the view is recreated, so the
            // list and header views survive a back-stack return.
            rootView = inflater.inflate(R.layout.frag_tidal_mymusic_viewgroup_tracks, null);
        } else {
            // A View can have only one parent, and Android throws when one that is still attached
            // is added again. The reused rootView is therefore detached from its old container
            // before it is returned.
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }
        // Order matters: initView creates adapter, listView and the buttons, and bindSlots then
        // attaches listeners to them. Calling bindSlots first would hit null fields.
        initView();
        bindSlots();
        initUtils();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requests start here instead of in onCreateView, so getActivity() is available for the
        // loading dialog and for the callbacks that touch it.
        if (artistItem != null) {
            loadSections();
            loadArtistInfo();
        } else {
            setEmptyVisible(rootView, true);
        }
    }

    @Override
    public void initView() {
        resources = WAApplication.instance.getResources();

        backButton = (Button) rootView.findViewById(R.id.vback);

        titleText = (TextView) rootView.findViewById(R.id.vtitle);

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // The more button opens the Tidal search page (see clickListener), so it is made visible
        // on this screen.
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listView = (ListView) rootView.findViewById(R.id.vlist);

        if (artistItem != null) {
            titleText.setText(artistItem.name);
        }

        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));

        setEmptyVisible(rootView, false);

        // The header goes on before setAdapter because older Android versions throw when
        // addHeaderView is called on a ListView that already has an adapter.
        headerView = createHeaderView();
        listView.addHeaderView(headerView);
        // Cached account info whose userId and sessionId are passed to the favorites list, add and
        // delete requests.
        userInfo = TidalAccountManager.getInstance().getUserInfo();
        adapter = new TidalSectionAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void bindSlots() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // Grid sections hold albums, EPs and singles, and compilations. A "more" tap opens a full
        // grid for that type, and an item tap opens its detail page.
        adapter.setOnGridItemClickListener(new TidalSectionAdapter.OnGridItemClickListener() {
            @Override
            public void onGridMoreClick(int section, TidalWhatsNewMainItem item) {
                // The grid fragment receives this artist, the current title and the section's
                // mTrackType, so it can request the full list for that single type.
                FragTabMyMusicGridViewTracks gridTracks = new FragTabMyMusicGridViewTracks();
                gridTracks.setMainItems(Arrays.asList(artistItem), titleText.getText().toString(), item.mTrackType);

                // Adding the new fragment with back-stack enabled and then hiding this one keeps
                // this page, with its loaded sections, ready for the back button.
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, gridTracks, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicGroupViewTracks.this);
            }

            @Override
            public void onGridItemClick(int section, String type) {
                FragTabMyMusicTracksDetail trackDetail = new FragTabMyMusicTracksDetail();
                TiDalTracksBaseItem tracksBaseItem = new TiDalTracksBaseItem();
                // Both sides are upper-cased, so the match ignores case. section is the item's
                // index in the matching list, for example "ALBUMS" with section 2 selects
                // albums.get(2). A type matching none of the three leaves the new, empty
                // TiDalTracksBaseItem in place.
                if (type.toUpperCase().equals("ALBUMS".toUpperCase())) {
                    tracksBaseItem = albums.get(section);
                    // The item's song_id is copied into album_id before it is passed on. This
                    // writes to the object held in the section list itself, not to a copy.
                    tracksBaseItem.album_id = tracksBaseItem.song_id;
                } else if (type.toUpperCase().equals("EPSANDSINGLES".toUpperCase())) {
                    tracksBaseItem = epsAndSingles.get(section);
                    tracksBaseItem.album_id = tracksBaseItem.song_id;
                } else if (type.toUpperCase().equals("COMPILATIONS".toUpperCase())) {
                    tracksBaseItem = compilations.get(section);
                    tracksBaseItem.album_id = tracksBaseItem.song_id;
                }

                // Catches a null entry returned from the section list.
                if (tracksBaseItem == null) {
                    return;
                }

                trackDetail.setData(tracksBaseItem, type, false, true);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, trackDetail, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicGroupViewTracks.this);
            }
        });

        adapter.setOnListItemClickListener(new TidalSectionAdapter.OnListItemClickListener() {
            @Override
            public void onListMoreClick(int section, TidalWhatsNewMainItem item) {
                FragTabMyMusicListViewTracks listTracks = new FragTabMyMusicListViewTracks();
                listTracks.setListData(Arrays.asList(artistItem), titleText.getText().toString(), item.mTrackType);

                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, listTracks, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicGroupViewTracks.this);
            }

            @Override
            public void onListItemClick(int section, String type) {
                // For the list (tracks) section, section is the tapped row's index and becomes the
                // start position in the play queue built from songs.
                playFromPosition(section);
            }

            @Override
            public void onListItemMenuClick(int section, List<TiDalTracksBaseItem> albumItems) {
                // Each non-null conversion to AlbumInfo is collected. The menu shows the track
                // list with the first option hidden and options 5 and 8 shown, and the dialog is
                // anchored to listView.
                if (albumItems != null && albumItems.size() > 0) {
                    int len = albumItems.size();
                    List<AlbumInfo> list = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(albumItems.get(i));
                        if (albumInfo != null) {
                            list.add(albumInfo);
                        }
                    }
                    showTrackList(list, section);

                    setFirstOptionVisible(false);

                    refreshAddVisibility();
                    setOptionVisible(5, true);
                    setOptionVisible(5, true);
                    setOptionVisible(8, true);

                    showOptionsDialog(listView);
                }
            }
        });
    }

    /**
     * One listener serves the top-bar buttons and the three header buttons and picks the action by
     * comparing view identity.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // With the custom progress dialog enabled, showDefaultProgDialog is called before
                // popping, which here serves as its dismiss step.
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain fragTiDalSearchMain = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragTiDalSearchMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicGroupViewTracks.this);
            } else if (v == presetButton) {
                addToPreset();
            } else if (v == playButton) {
                togglePlayback();
            } else if (v == heartButton) {
                if (liked) {
                    removeFromFavorites();
                } else {
                    addTidalFavorite();
                }
            }
        }
    };

    @Override
    public void initUtils() {
        initEmptyState();
    }

    private void initEmptyState(){

    }

    /**
     * Deletes this artist from the user's Tidal favorites. The loading dialog is shown first, and
     * removeFavoriteCallback dismisses it, flips liked and notifies MessageBus subscribers.
     */
    private void removeFromFavorites() {
        if (AppConfig.useCustomProgressDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Deleting____"));
        }
        // Fallback: after 15000 ms the loading dialog is dismissed even if neither callback has
        // run, so a request that never answers cannot leave the screen blocked.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);

        // The id is concatenated with "" to turn it into the string the API call takes, for
        // example id 42 becomes "42".
        String mediaId = "" + artistItem.id;

        // Favorites are keyed by the account's userId and sessionId; "artists" selects the artist
        // favorites collection.
        SearchApi.deleteFavorite(userInfo.userId, "artists", mediaId, userInfo.sessionId, removeFavoriteCallback);
    }

    private void addTidalFavorite() {
        if (AppConfig.useCustomProgressDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Please_wait"));
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);

        // The add call takes the parameter name "artistId" along with the value, unlike the delete
        // call, which takes only the id.
        SearchApi.addFavorite(userInfo.userId, "artists", "artistId", ""+artistItem.id, userInfo.sessionId, addFavoriteCallback);
    }

    /**
     * If this artist's songs are what the device is playing, the button toggles play and pause.
     * Otherwise it starts a new queue from the first track.
     */
    private void togglePlayback() {
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice == null) {
            return;
        }

        DeviceInfoExt deviceInfoExt = currentDevice.devInfoExt;

        // The transitions are STOPPED to play, PLAYING to pause and PAUSED_PLAYBACK to play. Any
        // other status sends no command and is written back unchanged.
        if (this.isCurrentAlbumPlaying()) {
            String status = deviceInfoExt.getDlnaPlayStatus();
            if (status.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                status = "PLAYING";
            } else if (status.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                status = "PAUSED_PLAYBACK";
            } else if (status.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                status = "PLAYING";
            }
            // The expected status is written locally right away, so the button and later
            // isCurrentAlbumPlaying checks reflect the command before the device reports back.
            deviceInfoExt.setDlnaPlayStatusByLocal(status);
            this.updatePlayButton(status);
        } else {
            // Position 0 starts the new queue at its first track.
            this.playFromPosition(0);
        }
    }



    /**
     * Returns true when the device's current album info matches any track in songs on title, album
     * and artist together. Returns false with no device or no songs loaded.
     */
    private boolean isCurrentAlbumPlaying() {
        DeviceItem currentDevice = WAApplication.instance.currentDevice;
        if (currentDevice == null) {
            return false;
        }
        DeviceInfoExt deviceInfoExt = currentDevice.devInfoExt;
        List<TiDalTracksBaseItem> items = songs;
        if (items == null) {
            return false;
        }
        boolean found = false;
        for (int i = 0; i < items.size(); i++) {
            // TiDalTracksBaseItem is assigned to AlbumInfo here without a cast, so it is an
            // AlbumInfo subtype and its title, album and artist are compared directly.
            AlbumInfo albumInfo = items.get(i);
            if (deviceInfoExt.albumInfo.title.equals(albumInfo.title)
                    && deviceInfoExt.albumInfo.album.equals(albumInfo.album)
                    && deviceInfoExt.albumInfo.artist.equals(albumInfo.artist)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Posted to mainHandler so it can be called from any thread. STOPPED and PAUSED_PLAYBACK both
     * set the pause drawable, PLAYING sets the play drawable, and other statuses leave the button
     * unchanged.
     */
    private void updatePlayButton(final String status) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (status.equals("STOPPED")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                } else if (status.equals("PLAYING")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                }
            }
        });
    }

    /**
     * Syncs the play button with the device, then refreshes the adapter. The button is touched
     * only when songs is non-empty, because isCurrentAlbumPlaying needs tracks to match against.
     */
    public void setRefreshModes() {
        if (songs != null && songs.size() > 0) {
            DeviceItem currentDevice = WAApplication.instance.currentDevice;
            if (currentDevice == null) {
                return;
            }

            DeviceInfoExt deviceInfoExt = currentDevice.devInfoExt;
            // When another source is playing, the button is drawn as STOPPED even if the device is
            // playing something else.
            if (isCurrentAlbumPlaying()) {
                String status = deviceInfoExt.getDlnaPlayStatus();
                updatePlayButton(status);
            } else {
                updatePlayButton("STOPPED");
            }
        }
        // The adapter is refreshed even when songs is empty, so the other sections still redraw.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject messageMenuObject = (MessageMenuObject) data;
            // Only this menu message type triggers the refresh; all other data is left to the base
            // class.
            if (messageMenuObject.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (adapter != null) {
                    setAdapterData(adapter.getSections());
                }
            }
        }
    }

    /**
     * Builds a Tidal queue from songs and starts it at position. position indexes the converted
     * list, so it lines up with songs only when every track converts. Nothing happens while songs
     * is null or empty.
     */
    private void playFromPosition(int position) {
        if (songs != null && songs.size() > 0) {
            int len = songs.size();
            List<AlbumInfo> list = new ArrayList<>();
            for (int i = 0; i < len; i++) {
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(songs.get(i));
                if (albumInfo != null) {
                    list.add(albumInfo);
                }
            }

            String queueName = titleText.getText().toString();
            // The search URL covers offset 0 and 50 items, the same range the Tracks section
            // requests, and is stored on the queue.
            String searchUrl = TidalUrlBuilder.buildUrl("artists", ""+artistItem.id, 0, 50);

            SourceItemBase queue = new SourceItemBase();
            queue.Name = queueName;
            queue.Source = "Tidal";
            queue.SearchUrl = searchUrl;
            queue.isRadio = false;

            TiDalGetUserInfoItem userInfoItem = TidalAccountManager.getInstance().getUserInfo();
            // The queue is marked as logged in, with the account's userId, only when the account
            // message equals "Auto_Define". Otherwise isLogin is 0 and no userId is set.
            if (userInfoItem != null && userInfoItem.msg != null && userInfoItem.msg.equals("Auto_Define")) {
                queue.isLogin = 1;
                queue.userID = userInfoItem.userId;
            } else {
                queue.isLogin = 0;
            }
            // The queue is handed to PlaybackService, and the play view is then shown.
            PlaybackService.playQueue(queue, list, position);
            showPlayView();
        }
    }

    /**
     * Opens the preset dialog for this artist's tracks, using the first converted track's album
     * art as the preset image. Nothing happens while songs is null or empty.
     */
    private void addToPreset() {
        if (songs != null && songs.size() > 0) {
            List<AlbumInfo> list = new ArrayList<>();
            int len = songs.size();
            for (int i = 0; i < len; i++) {
                AlbumInfo albumInfo = TiDalTracksBaseItem.covert2AlbumInfo(songs.get(i));
                if (albumInfo != null) {
                    list.add(albumInfo);
                }
            }
            // Same offset 0, count 50 URL as playFromPosition, so a preset reloads the same track
            // range.
            String searchUrl = TidalUrlBuilder.buildUrl("artists", ""+artistItem.id, 0, 50);

            String queueName = artistItem.name;
            PresetModeItem presetModeItem = new PresetModeItem();
            presetModeItem.activity = getActivity();
            presetModeItem.parent = listView;
            presetModeItem.search_id = 0;
            presetModeItem.searchUrl = searchUrl;
            presetModeItem.title = queueName;
            presetModeItem.search_page = 0;
            presetModeItem.page_count = 0;
            presetModeItem.strImgUrl = list.get(0).albumArtURI;
            presetModeItem.albumlist = list;
            // The local formatted time is appended to the artist name, so presets saved at
            // different times for one artist get distinct queue names.
            presetModeItem.queueName = queueName + PresetModeItem.getLocalFormatTime();
            presetModeItem.sourceType = "Tidal";
            presetModeItem.isRadio = false;

            showPresetDialog(presetModeItem);
        }
    }

    /**
     * Posted rather than run directly, so the request starts after the current main-thread work.
     * The response is handled by artistTracksCallback.
     */
    private void loadArtistInfo() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mediaType.equals("artists")) {
                    // Requests up to 100 of the user's favorite artists from offset 0, with
                    // "320x214" images; the heart is lit only if this artist is among them.
                    SearchApi.getFavorites(userInfo.userId, "artists",
                            userInfo.sessionId, "320x214", 0, 100, artistTracksCallback);
                }
            }
        });
    }

    /**
     * Stores the list in fetchedTracks and returns true if any entry's Singer_ID equals this
     * artist's id. For example, id 42 with an entry whose Singer_ID is 42 gives true. A null list
     * gives false.
     */
    private boolean checkFavorite(List<TiDalTracksBaseItem> tracks) {
        fetchedTracks = tracks;
        if (fetchedTracks == null) {
            return false;
        }
        int len = fetchedTracks.size();
        boolean found = false;
        for (int i = 0; i < len; i++) {
            TiDalTracksBaseItem baseItem = fetchedTracks.get(i);
            if (mediaType.equals("artists")) {
                if (artistItem.id == baseItem.Singer_ID) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Sets the heart drawable from liked on the main thread, selected when liked and default
     * otherwise.
     */
    private void updateHeartButton() {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (liked) {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                } else {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                }
            }
        });
    }

    /**
     * Shows the loading dialog, resets the response counter, and fires the four section requests.
     * Each response is stored by its type in sectionsCallback.
     */
    private void loadSections() {
        if (artistItem == null) {
            return;
        }

        if (AppConfig.useCustomProgressDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Please_wait"));
        }
        // The same 15000 ms fallback dismissal as the favorite actions, covering requests that
        // never call back.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }
        }, 15000);

        setEmptyVisible(rootView, false);

        // completedCount is reset before the requests go out, so counts from an earlier load are
        // not added to this one.
        completedCount = 0;
        // Tracks use 320x320 images and the three grid sections 160x160. Each request asks for
        // offset 0 and 50 items, and all four share sectionsCallback.
        SearchApi.getArtistItems("artists", "" + artistItem.id, "320x320", "Tracks", 0, 50, sectionsCallback);
        SearchApi.getArtistItems("artists", "" + artistItem.id, "160x160", "ALBUMS", 0, 50, sectionsCallback);
        SearchApi.getArtistItems("artists", "" + artistItem.id, "160x160", "EPSANDSINGLES", 0, 50, sectionsCallback);
        SearchApi.getArtistItems("artists", "" + artistItem.id, "160x160", "COMPILATIONS", 0, 50, sectionsCallback);

    }

    /**
     * Inflates the header, sizes it and wires its buttons to clickListener. The artist image is
     * then fetched asynchronously and loaded through loadHeaderImage.
     */
    private View createHeaderView() {
        if (getActivity() == null) {
            return null;
        }
        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_album_header_001, null);
        // The header takes the drawer width, and its height is two fifths of that; a width of 1080
        // gives 1080 * 2 / 5 = 432.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5);
        headerView.setLayoutParams(params);

        headerImage = (ImageView) headerView.findViewById(R.id.vcontent_header_img);
        heartButton = (Button) headerView.findViewById(R.id.vheart);
        presetButton = (Button) headerView.findViewById(R.id.vpreset);
        playButton = (Button) headerView.findViewById(R.id.vplay);
        // The null check covers a layout without the preset button; the button is made invisible,
        // not gone, so it keeps its space.
        if (AppConfig.hidePresetButton && presetButton != null) {
            presetButton.setVisibility(View.INVISIBLE);
        }

        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);

        // The image is requested only when artistItem is set, because its id is read here. The
        // placeholder stays until the image URL arrives.
        if (artistItem != null) {
        SearchApi.getArtistImage("" + artistItem.id, new TidalActionCallback() {
            @Override
            public void onSuccess(final String url) {
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fetched URL is saved on artistItem before loading, so later uses of
                        // the item see it.
                        artistItem.imgUrl = url;
                        loadHeaderImage(url);
                    }
                });
            }

            @Override
            public void onFailure(Throwable throwable) {
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the placeholder image set earlier is set again.
                        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
                    }
                });
            }
        });
        }

        heartButton.setVisibility(View.VISIBLE);
        // The heart is made visible first, then hidden when the config says so; hidden still keeps
        // its layout space.
        if (AppConfig.hideFavoriteButton) {
            heartButton.setVisibility(View.INVISIBLE);
        }
        heartButton.setOnClickListener(clickListener);

        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);

        return headerView;
    }

    /**
     * Loads the artist image as a bitmap at drawer width by the width_150 dimension. The memory
     * cache stays on, the disk cache keeps the source image, and the placeholder drawable is used
     * both while loading and on error.
     */
    private void loadHeaderImage(String url) {
        ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth, (int) (getResources().getDimension(R.dimen.width_150)));
        ImageLoadConfig headerConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.sourcemanage_tidalhome_017)
                .setErrorResId(R.drawable.sourcemanage_tidalhome_017)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setSize(overrideSize)
                .build();
        // The result is applied through BackgroundImageLoader in both cases, so a failed load
        // shows the same placeholder drawable.
        GlideMgtUtil.loadBitmap(getContext(), url, headerConfig, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap resource) {
                BackgroundImageLoader.setBitmap(headerImage, resource);
            }

            @Override
            public void onError() {
                BackgroundImageLoader.loadResource(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
            }
        });
    }

    /**
     * Builds one section per non-null list, in a fixed order: tracks, albums, EPs and singles,
     * compilations. It then hands the sections to the adapter and dismisses the loading dialog.
     */
    private void buildSectionList() {
        List<TidalWhatsNewMainItem> sections = new ArrayList<>();
        if (songs != null) {
            TidalWhatsNewMainItem item = new TidalWhatsNewMainItem();
            // mShowNum is set to 3 for the tracks section and to 4 for each grid section.
            item.mShowNum = 3;
            item.mTrackType = "Tracks";
            item.mCurrList.addAll(songs);
            sections.add(item);
        } else {
            // When no track list has arrived by the time four responses are counted, the header
            // with its play, preset and heart controls is taken off the list.
            if (headerView != null && completedCount >= 4) {
                listView.removeHeaderView(headerView);
            }
        }

        if (albums != null) {
            TidalWhatsNewMainItem item = new TidalWhatsNewMainItem();
            item.mShowNum = 4;
            item.mTrackType = "ALBUMS";
            item.mCurrList.addAll(albums);
            sections.add(item);
        }

        if (epsAndSingles != null) {
            TidalWhatsNewMainItem item = new TidalWhatsNewMainItem();
            item.mShowNum = 4;
            item.mTrackType = "EPSANDSINGLES";
            item.mCurrList.addAll(epsAndSingles);
            sections.add(item);
        }

        if (compilations != null) {
            TidalWhatsNewMainItem item = new TidalWhatsNewMainItem();
            item.mShowNum = 4;
            item.mTrackType = "COMPILATIONS";
            item.mCurrList.addAll(compilations);
            sections.add(item);
        }

        // setAdapterData posts to mainHandler, so the adapter update runs after the current
        // message, even though this method already runs on the handler.
        setAdapterData(sections);

        if (AppConfig.useCustomProgressDialog) {
            showDefaultProgDialog();
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Replaces the adapter's sections on the main thread and then re-syncs the play button through
     * setRefreshModes.
     */
    private void setAdapterData(final List<TidalWhatsNewMainItem> sections) {
        if (mainHandler == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setSections(sections);
                adapter.notifyDataSetChanged();
                setRefreshModes();
            }
        });
    }

    /**
     * Result of removeFromFavorites. On success it notifies subscribers, flips liked, shows the
     * default heart and a success toast. On failure it dismisses the dialog and shows a failure
     * toast, leaving liked unchanged.
     */
    private TidalActionCallback removeFavoriteCallback = new TidalActionCallback() {
        @Override
        public void onSuccess(String url) {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The MessageBus post is skipped when the fragment is detached, but the heart
                    // state and dialog are still updated.
                    if (getActivity() != null) {
                        MessageItem item = null;
                        if (mediaType.equals("artists")) {
                            item = new MessageItem(MessageType.Type_My_Music_Artist);
                        }
                        MessageBus.getInstance().post(item);
                    }
                    // liked is flipped instead of set to false, so it follows the previous state;
                    // the drawable is set directly to default.
                    liked = !liked;
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);

                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_success"));
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_fail"));
                }
            });
        }
    };

    /**
     * Result of addTidalFavorite. It mirrors removeFavoriteCallback, but on success it sets the
     * selected heart and shows the added toast.
     */
    private TidalActionCallback addFavoriteCallback = new TidalActionCallback() {
        @Override
        public void onSuccess(String url) {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        MessageItem item = null;
                        if (mediaType.equals("artists")) {
                            item = new MessageItem(MessageType.Type_My_Music_Artist);
                        }
                        MessageBus.getInstance().post(item);
                    }

                    // Flipped, not set to true, so it depends on liked being false when the add
                    // was started.
                    liked = !liked;

                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_successfully"));
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            if (mainHandler == null) {
                return;
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
                }
            });
        }
    };

    /**
     * Receives the user's favorite artists. On success the favorite check and the heart update run
     * on the main thread.
     */
    TidalTracksCallback artistTracksCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(String type, int offset, final List<TiDalTracksBaseItem> tracks) {
            if (mainHandler == null) {
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The returned list is checked against this artist's id to decide liked.
                    liked = checkFavorite(tracks);
                    updateHeartButton();
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            // On failure liked keeps its previous value, and the heart is redrawn from it.
            updateHeartButton();
        }
    };

    private static int pendingCount = 0;
    // Number of section responses after which the list is rebuilt
    private static int expectedCount = 0;
    // Number of section responses received so far
    private static int completedCount = 0;

    /**
     * Shared by the four section requests. The type string passed back routes each list to its
     * field, and the counter goes up once per response, whether it succeeded or failed.
     */
    TidalTracksCallback sectionsCallback = new TidalTracksCallback() {
        @Override
        public void onSuccess(final String type, final int offset, final List<TiDalTracksBaseItem> tracks) {
            // Incremented on the callback's thread before the post, so the count read on the main
            // thread includes this response.
            completedCount++;

            if (mainHandler == null) {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The type strings must match the ones sent in loadSections exactly, case
                    // included. A response of any other type updates no field but can still
                    // trigger a rebuild.
                    if (type.equals("Tracks")) {
                        songs = tracks;
                    } else if (type.equals("ALBUMS")) {
                        albums = tracks;
                    } else if (type.equals("EPSANDSINGLES")) {
                        epsAndSingles = tracks;
                    } else if (type.equals("COMPILATIONS")) {
                        compilations = tracks;
                    }

                    // buildSectionList reads all four fields, so sections that have not arrived
                    // yet are simply left out of the rebuilt list.
                    if (completedCount >= expectedCount) {
                        buildSectionList();
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable) {
            // Failures count toward completedCount as well, so the header-removal check in
            // buildSectionList sees every response, successful or not.
            completedCount++;

            if (mainHandler == null) {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    if (adapter == null) {
                        return;
                    }

                    // A failed section shows the empty view only when no section is on screen yet.
                    // Sections that already arrived stay visible.
                    if (adapter.getSections() != null && adapter.getSections().size() > 0) {
                        setEmptyVisible(rootView, false);
                    } else {
                        setEmptyVisible(rootView, true);
                    }
                }
            });
        }
    };
}
