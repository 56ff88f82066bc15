/*
 * Shows a detail page for one radio station: header art (a small image and a blurred large copy),
 * title, city, genre and bitrate lines, three preview lists of similar stations, family stations
 * and family podcasts, an other-albums grid and a tracks list. setRadioItem must run before the
 * fragment is created, because onCreateView, onActivityCreated and onResume all read radioItem.
 * onActivityCreated starts the track, album and favorite-status requests, and onResume starts the
 * similar and family requests. Several callbacks count responses in the static responseCount
 * against requestTotal and call updateAlbumViews once enough have arrived. From onCreate to
 * onDestroy the fragment observes AlbumInfoManager, so play-status messages redraw the play button
 * and the preview lists.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;
import com.galsaza.view.pagesmsccontent.radionet.frag.FragSearchMain;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;
import com.galsaza.view.pagesmsccontent.tidal.FragTiDalMain;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabOtherAlbumsMoreInfo;
import config.AppConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Implements Observer so AlbumInfoManager can hand menu and play-status messages to update().
 * Registration lasts from onCreate to onDestroy, which is longer than the view exists.
 */
public class FragStationDetail extends FragTabRadioNetBase implements Observer {
    /**
     * Back button in the titlebar. Clicking it pops this fragment off the back stack through
     * clickListener.
     */
    private Button backButton = null;

    /**
     * the more button in the titlebar.
     */
    private Button moreButton = null;

    /**
     * the title text in the titlebar
     */
    private TextView titleText = null;

    /**
     * the tab host layout
     */
    private LinearLayout tabHostLayout = null;

    /**
     * the main handler.
     */
    private Handler handler = new Handler();

    /**
     * the tracks adapter
     */
    private TrackListAdapter trackAdapter = null;

    /**
     * the radio station shown on this page.
     */
    private RadioItem radioItem = null;

    /**
     * the page type, e.g. "albums" or "playlists".
     */
    private String pageType = "";

    /**
     * page index used for track requests.
     */
    private static int pageNumber = 0;

    /**
     * application resources
     */
    private Resources resources = null;

    /**
     * is Favorite currently.
     */
    private boolean isFavorite = false;

    /**
     * current Favorite items.
     */
    private List<RadioItem> favoriteItems = new ArrayList<RadioItem>();

    /**
     * header-view, inside the header-view are: 'heart button',
     * 'preset button', and 'play button'.
     */
    private View headerView = null;

    /**
     * the header image.
     */
    private ImageView headerImage = null;

    /**
     * the little header image.
     */
    private ImageView littleHeaderImage = null;

    /**
     * the heart button in the header-view.
     */
    private Button heartButton = null;

    /**
     * the preset button in the header-view.
     */
    private Button presetButton = null;

    /**
     * the play button in the header-view.
     */
    private Button playButton = null;

    /**
     * tracks ExpendListView.
     */
    private ExpendListView tracksListView = null;

    /**
     * List view for the similar-stations preview. Row clicks open another station detail for the
     * clicked row.
     */
    private ExpendListView stationListView1 = null;

    /**
     * List view for the preview of stations in the same family. Row clicks open another station
     * detail.
     */
    private ExpendListView stationListView2 = null;

    /**
     * List view for the preview of podcasts in the same family. Row clicks open a podcast detail
     * instead of a station detail.
     */
    private ExpendListView stationListView3 = null;

    /**
     * Adapter for the similar-stations preview. It is rebuilt in initViews, and the play-status
     * paths notify it together with the other two adapters.
     */
    private PodcastAdapter stationAdapter1 = null;

    /**
     * Shows radioItem.title, set once in initViews.
     */
    private TextView stationTitleText;

    private TextView stationContentText;

    /**
     * Shows "city, country" when a city is known, otherwise an empty string.
     */
    private TextView cityText;

    private TextView genresText;

    /**
     * Shows the station bitrate with "kbps" appended, or nothing when no bitrate is known.
     */
    private TextView bitrateText;

    /**
     * Shown in place of the similar list when the loaded list is empty, and hidden when it has
     * items.
     */
    private TextView emptySimilar;

    private TextView emptyStations;

    private TextView emptyPodcasts;

    private TextView similarStationsTitle;

    private TextView stationsFamilyTitle;

    private TextView podcastsFamilyTitle;

    /**
     * "See all" link for similar stations. It opens FragEditorsPicksAll with the full list, not
     * the three-item preview.
     */
    private TextView seeAllSimilar;

    private TextView seeAllFamilyStations;

    private TextView seeAllFamilyPodcasts;

    private PodcastAdapter stationAdapter2 = null;

    private PodcastAdapter stationAdapter3 = null;

    /**
     * First three items of the similar list, or the whole list when it is shorter. A subList is a
     * view backed by the full list, so this preview and stationFullList1 share their items.
     */
    private List<RadioItem> stationPreview1 = null;

    private List<RadioItem> stationPreview2 = null;

    private List<RadioItem> stationPreview3 = null;

    /**
     * Complete similar-stations list as loaded. Only the see-all page receives it; the list view
     * shows the preview.
     */
    private List<RadioItem> stationFullList1 = null;

    private List<RadioItem> stationFullList2 = null;

    private List<RadioItem> stationFullList3 = null;

    /**
     * other-albums grid adapter.
     */
    private AlbumGridAdapter albumsAdapter = null;

    /**
     * Container of the other-albums group. initViews hides it, and updateAlbumViews shows it only
     * when otherAlbums has at least one entry.
     */
    private LinearLayout albumsContent = null;

    /**
     * The group-title of the other-albums ExpendGridView.
     */
    private TextView albumsGroupTitle = null;

    /**
     * The button to fire more-albums-fragment.
     */
    private TextView moreAlbumsButton = null;

    /**
     * Grid of other albums. A click opens a new station detail built from the album at that
     * position.
     */
    private ExpendGridView albumsGridView = null;

    /**
     * Replaced wholesale by albumsCallback, which can store null. updateAlbumViews treats null the
     * same as an empty list.
     */
    private List<TiDalTracksBaseItem> otherAlbums = new ArrayList<TiDalTracksBaseItem>();

    /**
     * Replaced by tracksCallback with the loaded tracks and shown in tracksListView by
     * updateAlbumViews.
     */
    private List<TiDalTracksBaseItem> otherTracks = new ArrayList<TiDalTracksBaseItem>();

    /**
     * Host activity captured in onCreate. Adapters, data loaders and the runOnUiThread calls use
     * it.
     */
    Activity activity;

    /**
     * Handles the play action of any preview row: RadioDataManager plays the row's own list
     * starting at the row's position. On success all three adapters are notified, because the
     * playing item may sit in any of the three lists.
     */
    PodcastAdapter.ItemActionListener itemActionListener = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int position, List<RadioItem> itemList) {
            RadioDataManager.getInstance(activity).play(itemList, position, new ServiceCallback() {
                @Override
                public void onFailure(Throwable error) {}

                @Override
                public void onSuccess(Map map) {
                    // runOnUiThread runs the notifications on the UI thread whichever thread
                    // delivered the callback.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            stationAdapter1.notifyDataSetChanged();
                            stationAdapter2.notifyDataSetChanged();
                            stationAdapter3.notifyDataSetChanged();
                        }
                    });
                }
            });
        }
    };

    /**
     * Has no body. initData only calls this, so all loading happens in onActivityCreated and
     * onResume.
     */
    private void prepareData() {}

    /**
     * Number of counted responses needed before updateAlbumViews runs from a callback. It is
     * static, so every instance of this class shares it.
     */
    private static int requestTotal = 0;

    /**
     * Incremented by albumsCallback and tracksCallback on both success and failure, by
     * similarStationsCallback and familyPodcastsCallback, and by the failure paths of the latter
     * two. Because it is static, all instances share one count.
     */
    private static int responseCount = 0;

    /**
     * Must be called before the fragment is added: initViews and the load methods dereference
     * radioItem, and pageType decides whether track indexes show. The example callers pass
     * "playlists" or "albums".
     */
    public void setRadioItem(RadioItem ti, String pageType) {
        this.radioItem = ti;
        this.pageType = pageType;
        // With a total of 2, the first callback that finds responseCount at 2 or more triggers the
        // update, whichever two responses came first. For example, tracks succeed (count 1) and
        // then albums succeed (count 2): the loading dialog closes and updateAlbumViews runs.
        // Since both counters are static, this reset also applies to any other instance that is
        // still waiting.
        requestTotal = 2;
        responseCount = 0;
    }

    /**
     * Instance loader used for loadStationDetail and loadFamily. The similar, favorite and
     * favorites-list calls go through static methods instead.
     */
    RadioDataLoader radioDataLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy. Without that removal, the manager would keep
        // calling update() on a destroyed fragment.
        AlbumInfoManager.getInstance().addObserver(this);
        activity = getActivity();
        radioDataLoader = new RadioDataLoader();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept across onCreateView calls, for example when the fragment returns
        // from the back stack. A view that still has a parent cannot be added to a new container,
        // so it is detached first.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_station_detail, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parentViewGroup = (ViewGroup) rootView.getParent();
                if (parentViewGroup != null) {
                    parentViewGroup.removeView(rootView);
                }
            }
        }
        // initViews must run before setListeners, which attaches listeners to the views it finds.
        // All three run on every onCreateView, so adapters are recreated even when rootView is
        // reused.
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same art URI feeds both header images. The small one shows it as is; the large one
        // gets a blurred copy.
        String artURI = radioItem.albumArtURI;
        ImageLoadConfig config1 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images)
                .build();
        GlideMgtUtil.loadStringRes(activity, littleHeaderImage, artURI, config1, null);

        // The placeholder stays until the blurred bitmap arrives. If loading fails, onError does
        // nothing and the placeholder remains.
        headerImage.setImageResource(R.drawable.global_images);
        // Same caching and fallback images as config1, plus a blur of radius 4 for the large
        // header background.
        ImageLoadConfig config2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images)
                .setBlur(true)
                .setRadius(4)
                .build();
        GlideMgtUtil.loadBitmap(activity, artURI, config2, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                headerImage.setImageBitmap(bitmap);
            }

            @Override
            public void onError() {}
        });

        // loadSearchResults shows the loading dialog, with a 20 s automatic close. The tracks and
        // albums replies then close it early once the counted responses reach requestTotal.
        loadSearchResults();
        loadAlbums();
        loadFavoriteStatus();
    }

    /**
     * Receives the other-albums list for the station's artist, drops the station's own album, and
     * stores the rest in otherAlbums.
     */
    SearchApi.TidalTracksCallback albumsCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(final String itemType, int totalNb, List<TiDalTracksBaseItem> dataList) {
            // The response is counted before the handler check, so it counts toward requestTotal
            // even if that check returns early.
            responseCount++;
            if (handler == null) {
                return;
            }
            // Each visited item's album_id is set from its song_id, and the first item whose id
            // equals the station's album_id is removed. For example, with album_id 42 and song_ids
            // 7, 42, 9, the result is [7, 9]. The loop stops at the removal, so later items keep
            // their album_id.
            if (dataList != null) {
                TiDalTracksBaseItem dItem;
                for (int i = 0; i < dataList.size(); i++) {
                    dItem = dataList.get(i);
                    dItem.album_id = dItem.song_id;
                    boolean isSameAlbum = dItem.album_id == radioItem.album_id;
                    if (isSameAlbum) {
                        dataList.remove(dItem);
                        break;
                    }
                }
            }
            // dataList may be null here. updateAlbumViews counts null as no albums.
            otherAlbums = dataList;
            // updateAlbumViews posts its view changes to the handler itself, so it can be called
            // from the callback's thread.
            if (responseCount >= requestTotal) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                updateAlbumViews();
            }
        }

        // The threshold check runs inside a posted Runnable. It skips the update when trackAdapter
        // is null, which means initViews has not run yet.
        @Override
        public void onFailure(Throwable tr) {
            responseCount++;
            if (handler == null) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (trackAdapter == null) {
                        return;
                    }
                    if (responseCount >= requestTotal) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        updateAlbumViews();
                    }
                }
            });
        }
    };

    /**
     * Requests items of type ALBUMS for the station's Singer_ID through SearchApi. The reply
     * arrives in albumsCallback. String concatenation turns the ID into text.
     */
    private void loadAlbums() {
        String artistID = "" + radioItem.Singer_ID;
        SearchApi.getArtistItems("artists", artistID, "160x160", "ALBUMS", 0, 50,
                albumsCallback);
    }

    /**
     * Receives the tracks requested by loadSearchResults and stores them in otherTracks
     * unfiltered. It follows the same counting rules as albumsCallback.
     */
    SearchApi.TidalTracksCallback tracksCallback = new SearchApi.TidalTracksCallback() {
        @Override
        public void onSuccess(final String itemType, int totalNb, List<TiDalTracksBaseItem> dataList) {
            responseCount++;
            if (handler == null) {
                return;
            }
            otherTracks = dataList;
            if (responseCount >= requestTotal) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                updateAlbumViews();
            }
        }

        @Override
        public void onFailure(Throwable tr) {
            responseCount++;
            if (handler == null) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (trackAdapter == null) {
                        return;
                    }
                    if (responseCount >= requestTotal) {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        updateAlbumViews();
                    }
                }
            });
        }
    };

    /**
     * Every UI change in this callback is posted to the handler. On success the loading dialog
     * closes, the heart shows its selected image, a toast confirms, and FragTiDalMain is asked to
     * refresh.
     */
    private SearchApi.TidalActionCallback addFavoriteCallback = new SearchApi.TidalActionCallback() {
        @Override
        public void onSuccess(String requestContent) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    // The state is toggled rather than set. addToFavorites is only called while
                    // isFavorite is false, so the toggle leaves it true.
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Added_Successfully"));
                    FragTiDalMain.setRefreshModes();
                }
            });
        }

        @Override
        public void onFailure(Throwable exception) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Add_Failedy"));
                }
            });
        }
    };

    /**
     * Mirrors addFavoriteCallback for removal. On success it toggles isFavorite back and sets the
     * heart to select_icon_heart, which is a different drawable from the default one that
     * updateHeartIcon uses.
     */
    private SearchApi.TidalActionCallback removeFavoriteCallback = new SearchApi.TidalActionCallback() {
        @Override
        public void onSuccess(String requestContent) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    isFavorite = !isFavorite;
                    heartButton.setBackgroundResource(R.drawable.select_icon_heart);
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Delete_Success"));
                    FragTiDalMain.setRefreshModes();
                }
            });
        }

        @Override
        public void onFailure(Throwable exception) {
            if (handler == null) {
                return;
			}
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("radionet_Delete_Failed"));
                }
            });
        }
    };

    /**
     * Called from onCreateView on every view creation. It looks up each view, fills the static
     * texts from radioItem and SkinStrings, and builds the three preview adapters, the albums
     * adapter and the track adapter.
     */
    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = rootView.findViewById(R.id.content_header);
        // The header is as wide as menuDrawerWidth and 5/7 as tall, using integer division. For
        // example, 700 gives 500, and 720 gives 3600 / 7 = 514.
        headerView.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 5 / 7));

        // initialize header images
        headerImage = (ImageView) rootView.findViewById(R.id.vcontent_header_img);
        littleHeaderImage = (ImageView) rootView.findViewById(R.id.little_header_img);
        stationTitleText = (TextView) rootView.findViewById(R.id.station_title);
        stationContentText = (TextView) rootView.findViewById(R.id.station_content);
        seeAllSimilar = (TextView) rootView.findViewById(R.id.see_all_1);
        seeAllFamilyStations = (TextView) rootView.findViewById(R.id.seeall2);
        seeAllFamilyPodcasts = (TextView) rootView.findViewById(R.id.seeall3);

        cityText = (TextView) rootView.findViewById(R.id.text1);
        // This id comes from the R class of the com.jaltalor.platform package, not from the app's
        // own R.
        genresText = (TextView) rootView.findViewById(com.jaltalor.platform.R.id.text2);
        bitrateText = (TextView) rootView.findViewById(R.id.text3);

        emptySimilar = (TextView) rootView.findViewById(R.id.empty_1);
        emptyStations = (TextView) rootView.findViewById(R.id.empty_2);
        emptyPodcasts = (TextView) rootView.findViewById(R.id.empty_3);
        stationTitleText.setText(radioItem.title);
        stationContentText.setText(radioItem.desc);
        // A missing city blanks the whole line, even when a country is known. A city "X" with
        // country "Y" shows as "X, Y".
        if (TextUtils.isEmpty(radioItem.city)) {
            cityText.setText("");
        } else {
            cityText.setText(radioItem.city + ", " + radioItem.country);
        }
        genresText.setText(radioItem.get_genres_str());
        // TextUtils.isEmpty treats null and "" alike. A bitrate of "128" shows as "128kbps".
        if (TextUtils.isEmpty(radioItem.bitrate)) {
            bitrateText.setText("");
        } else {
            bitrateText.setText(radioItem.bitrate + "kbps");
        }

        stationListView1 = (ExpendListView) rootView.findViewById(R.id.listview_station1);
        stationListView2 = (ExpendListView) rootView.findViewById(R.id.listview_station2);
        stationListView3 = (ExpendListView) rootView.findViewById(R.id.listview_station3);
        // All three preview adapters are built the same way and share one itemActionListener. Each
        // play action still receives the list of the row that fired it.
        stationAdapter1 = new PodcastAdapter(activity, 20);
        stationListView1.setAdapter(stationAdapter1);

        stationAdapter2 = new PodcastAdapter(activity, 20);
        stationListView2.setAdapter(stationAdapter2);

        stationAdapter3 = new PodcastAdapter(activity, 20);
        stationListView3.setAdapter(stationAdapter3);
        stationAdapter1.setItemActionListener(itemActionListener);
        stationAdapter2.setItemActionListener(itemActionListener);
        stationAdapter3.setItemActionListener(itemActionListener);

        // heart button
        heartButton = (Button) rootView.findViewById(R.id.vheart);

        // preset button
        presetButton = (Button) rootView.findViewById(R.id.vpreset);

        // play button
        playButton = (Button) rootView.findViewById(R.id.vplay);

        heartButton.setVisibility(View.VISIBLE);
        // This image is only brief: onActivityCreated replaces it with the global placeholder and
        // then with the blurred art.
        headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);

        // INVISIBLE keeps the preset button's space in the layout, so the other header buttons do
        // not shift when presets are hidden.
        if (AppConfig.hidePreset) {
            presetButton.setVisibility(View.INVISIBLE);
        } else {
            presetButton.setVisibility(View.VISIBLE);
        }

        // back button
        backButton = (Button) rootView.findViewById(R.id.vback);
        // title text
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        // more button
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        // initialize the tab host.
        initPageView(rootView);
        // The tab host from initPageView is not used on this page, so it is removed from the
        // layout with GONE.
        tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
        tabHostLayout.setVisibility(View.GONE);

        // initialize the tracks list view and the adapter
        tracksListView = (ExpendListView) rootView.findViewById(R.id.vtracks);
        similarStationsTitle = (TextView) rootView.findViewById(R.id.grounp_tracks1);
        stationsFamilyTitle = (TextView) rootView.findViewById(R.id.grounp_tracks2);
        podcastsFamilyTitle = (TextView) rootView.findViewById(R.id.grounp_tracks3);

        // initialize the other-albums grid
        albumsContent = (LinearLayout) rootView.findViewById(R.id.content_albums);
        albumsGroupTitle = (TextView) rootView.findViewById(R.id.grounp_albums);
        moreAlbumsButton = (TextView) rootView.findViewById(R.id.vmore_albums);
        albumsGridView = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);
        // The albums grid starts hidden. updateAlbumViews fills albumsAdapter and shows the group
        // only when albums arrive.
        albumsAdapter = new AlbumGridAdapter(getActivity(), "ALBUMS", 4);
        albumsGridView.setAdapter(albumsAdapter);
        albumsGroupTitle.setText(SkinStrings.getString("radionet_Other_Albums").toUpperCase());
        albumsContent.setVisibility(View.GONE);

        titleText.setText(radioItem.title.toUpperCase());
        similarStationsTitle.setText(SkinStrings.getString("radionet_Similar_stations"));
        stationsFamilyTitle.setText(SkinStrings.getString("radionet_Stations_in_Family"));
        podcastsFamilyTitle.setText(SkinStrings.getString("radionet_Podcasts_in_Family"));
        seeAllSimilar.setText(SkinStrings.getString("radionet_See_all__"));
        seeAllFamilyStations.setText(SkinStrings.getString("radionet_See_all__"));
        seeAllFamilyPodcasts.setText(SkinStrings.getString("radionet_See_all__"));
        emptySimilar.setText(SkinStrings.getString("radionet_No_stations_available_"));
        emptyStations.setText(SkinStrings.getString("radionet_No_stations_available_"));
        emptyPodcasts.setText(SkinStrings.getString("radionet_No_podcasts_available_in_the_family_"));

        // The shared empty view gets its text here but stays hidden. The add, remove and load
        // paths also keep it hidden.
        setEmptyText(rootView, SkinStrings.getString("radionet_No_Result"));
        showEmptyView(false);

        // Created last. The failure callbacks check this field for null to tell whether the views
        // exist yet.
        trackAdapter = new TrackListAdapter(getActivity(), -1);
        // if it's "albums" than hide indexes, else, show indexes.
        if (pageType.toUpperCase().equals("albums".toUpperCase())) {
            trackAdapter.setShowIndex(false);
        } else {
            trackAdapter.setShowIndex(true);
        }
        tracksListView.setAdapter(trackAdapter);
    }

    /**
     * Runs on every resume, so the similar, family-station and family-podcast lists are requested
     * again each time the page comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        RadioDataLoader.loadSimilar(RadioNetCategories.STATION, radioItem.id, similarStationsCallback);
        // Without a family the family lists cannot be requested directly, so the station detail is
        // loaded first. onSuccess then reads radioItem.family, the same object that was passed to
        // loadStationDetail.
        if (TextUtils.isEmpty(radioItem.family)) {
            radioDataLoader.loadStationDetail(null, radioItem, radioItem.id, new RadioDataLoader.RadioNetCallback() {
                @Override
                public void onSuccess(String url, int index, List<RadioItem> list) {
                    radioDataLoader.loadFamily(radioItem.family, RadioNetCategories.STATION, familyStationsCallback);
                    radioDataLoader.loadFamily(radioItem.family, RadioNetCategories.PODCAST, familyPodcastsCallback);
                }

                @Override
                public void onFailure(Throwable t) {
                    seeAllFamilyStations.setVisibility(View.INVISIBLE);
                    seeAllFamilyPodcasts.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onPageSuccess(String url, int index, int total, List<RadioItem> list) {
                }
            });
        } else {
            radioDataLoader.loadFamily(radioItem.family, RadioNetCategories.STATION, familyStationsCallback);
            radioDataLoader.loadFamily(radioItem.family, RadioNetCategories.PODCAST, familyPodcastsCallback);
        }



    }

    /**
     * Fills the similar-stations preview with at most the first three items and keeps the full
     * list for the see-all page. This response counts toward requestTotal.
     */
    RadioDataLoader.RadioNetCallback similarStationsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int index, List<RadioItem> list) {
            responseCount++;
            if (handler == null) {
                return;
            }
            stationFullList1 = list;
            // For example, a list of 5 previews items 0 to 2, while see-all receives all 5. A list
            // of 2 previews both.
            if (list.size() > 3) {
                stationPreview1 = list.subList(0, 3);
            } else {
                stationPreview1 = list;
            }
            stationAdapter1.setItems(stationPreview1);
            stationAdapter1.notifyDataSetChanged();

            // An empty result hides see-all and shows the "no stations" text. Any other result
            // does the opposite.
            if (stationFullList1.size() == 0) {
                seeAllSimilar.setVisibility(View.INVISIBLE);
                emptySimilar.setVisibility(View.VISIBLE);
            } else {
                seeAllSimilar.setVisibility(View.VISIBLE);
                emptySimilar.setVisibility(View.GONE);
            }

        }

        // Failure still counts toward requestTotal, so the album and track views are not left
        // waiting on this response.
        @Override
        public void onFailure(Throwable t) {
            seeAllSimilar.setVisibility(View.INVISIBLE);
            responseCount++;
            if (responseCount >= requestTotal) {
                updateAlbumViews();
            }
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> list) {

        }
    };

    /**
     * Applies the same three-item preview rule to stations in the family. Unlike the similar and
     * podcast callbacks, it does not change responseCount.
     */
    RadioDataLoader.RadioNetCallback familyStationsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int index, List<RadioItem> list) {
            stationFullList2 = list;
            if (list.size() > 3) {
                stationPreview2 = list.subList(0, 3);
            } else {
                stationPreview2 = list;
            }
            stationAdapter2.setItems(stationPreview2);
            stationAdapter2.notifyDataSetChanged();

            // Checking the preview is equivalent to checking the full list, since the preview is
            // empty only when the full list is empty.
            if (stationPreview2.size() == 0) {
                seeAllFamilyStations.setVisibility(View.INVISIBLE);
                emptyStations.setVisibility(View.VISIBLE);
            } else {
                seeAllFamilyStations.setVisibility(View.VISIBLE);
                emptyStations.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFailure(Throwable t) {
            seeAllFamilyStations.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> list) {

        }
    };

    /**
     * Applies the same three-item preview rule to podcasts in the family, and counts its response
     * toward requestTotal.
     */
    RadioDataLoader.RadioNetCallback familyPodcastsCallback = new RadioDataLoader.RadioNetCallback() {
        @Override
        public void onSuccess(String url, int index, List<RadioItem> list) {
            responseCount++;
            if (handler == null) {
                return;
            }
            stationFullList3 = list;
            if (list.size() > 3) {
                stationPreview3 = list.subList(0, 3);
            } else {
                stationPreview3 = list;
            }
            stationAdapter3.setItems(stationPreview3);
            stationAdapter3.notifyDataSetChanged();

            if (stationPreview3.size() == 0) {
                seeAllFamilyPodcasts.setVisibility(View.INVISIBLE);
                emptyPodcasts.setVisibility(View.VISIBLE);
            } else {
                seeAllFamilyPodcasts.setVisibility(View.VISIBLE);
                emptyPodcasts.setVisibility(View.GONE);
            }
        }

        // Hides the podcasts see-all link and counts the failure. If the count has reached
        // requestTotal, it refreshes the album and track views.
        @Override
        public void onFailure(Throwable t) {
            seeAllFamilyPodcasts.setVisibility(View.INVISIBLE);
            responseCount++;
            if (responseCount >= requestTotal) {
                updateAlbumViews();
            }
        }

        @Override
        public void onPageSuccess(String url, int index, int total, List<RadioItem> list) {

        }
    };

    /**
     * Every titlebar, header and see-all click goes to the one clickListener, which tells the
     * views apart by identity.
     */
    @Override
    public void setListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        presetButton.setOnClickListener(clickListener);
        heartButton.setOnClickListener(clickListener);
        moreAlbumsButton.setOnClickListener(clickListener);

        seeAllSimilar.setOnClickListener(clickListener);
        seeAllFamilyStations.setOnClickListener(clickListener);
        seeAllFamilyPodcasts.setOnClickListener(clickListener);

        // Sets the play button from the current device state as soon as the views and listeners
        // are ready, before any data has loaded.
        refreshPlayStatus();
        // Clicks index into the preview lists, because those are the rows the list views actually
        // hold.
        stationListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openStationDetail(position, stationPreview1);
            }
        });

        stationListView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openStationDetail(position, stationPreview2);
            }
        });
        // The podcast list opens FragPodcastDetail instead of another station detail.
        stationListView3.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openPodcastDetail(position, stationPreview3);
            }
        });

        albumsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openAlbumDetail(position);
            }
        });

        tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The clicked position is not used. playStationItem accepts only 0.
                playStationItem(0);
            }
        });

        // Converts the whole track list to AlbumInfo, skipping entries whose conversion gives
        // null, and opens the options dialog for the clicked position. The first option is hidden
        // after showTrackList; options four, six and seven are shown after loadSongOptions.
        trackAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onTrackAction(int position, List<TiDalTracksBaseItem> list) {
                // A null or empty list opens nothing.
                if (list == null || list.size() <= 0) {
                    return;
                }
                int nb = list.size();

                List<AlbumInfo> containers = new ArrayList<AlbumInfo>();
                for (int i = 0; i < nb; i++) {
                    TiDalTracksBaseItem album = list.get(i);
                    AlbumInfo container = TiDalTracksBaseItem.covert2AlbumInfo(album);
                    if (container != null) {
                        containers.add(container);
                    }
                }
                showTrackList(containers, position);
                setFirstOptionVisible(false);
                loadSongOptions();
                setOptionSixVisible(true);
                setOptionSevenVisible(true);
                setOptionFourVisible(true);
                showOptionsDialog(tracksListView);
            }
        });
    }

    /**
     * Views' listeners
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        // Views are compared by reference against the fields captured in initViews. A view that
        // matches none of them is ignored.
        @Override
        public void onClick(View v) {
            // back button
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            }
            // more button
            else if (v == moreButton) {
                // The search page is added with back-stack support, and this fragment is passed to
                // hideFragment so it stays in the manager while hidden.
                FragSearchMain newFragment = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, newFragment, true);
                FragmentSwitcher.hideFragment(getActivity(), FragStationDetail.this);
            }
            // play button
            else if (v == playButton) {
                togglePlayback();
            }
            // preset button
            else if (v == presetButton) {
                showPresetPopup(v);
            }
            // heart button
            else if (v == heartButton) {
                // isFavorite decides the direction. loadFavoriteStatus sets it, and the two
                // favorite callbacks toggle it.
                if (isFavorite) {
                    removeFromFavorites();
                } else {
                    addToFavorites();
                }
            } else if (v == moreAlbumsButton) {
                // Passes otherAlbums and pageType to the more-albums page. Unlike the see-all
                // branches, this one does not hide the current fragment.
                FragTabOtherAlbumsMoreInfo contentAlbums = new FragTabOtherAlbumsMoreInfo();
                contentAlbums.setData(otherAlbums, pageType);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, contentAlbums, true);
            } else if (v == seeAllSimilar) {
                // Each see-all branch passes the full list, a localized title and a category to a
                // new FragEditorsPicksAll, then hides this fragment.
                FragEditorsPicksAll all = new FragEditorsPicksAll();
                all.setData(stationFullList1, SkinStrings.getString("radionet_Similar_stations"), RadioNetCategories.STATION);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, all, true);
                FragmentSwitcher.hideFragment(getActivity(), FragStationDetail.this);
            } else if (v == seeAllFamilyStations) {
                FragEditorsPicksAll all = new FragEditorsPicksAll();
                all.setData(stationFullList2, SkinStrings.getString("radionet_Stations_in_Family"), RadioNetCategories.STATION);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, all, true);
                FragmentSwitcher.hideFragment(getActivity(), FragStationDetail.this);
            } else if (v == seeAllFamilyPodcasts) {
                FragEditorsPicksAll all = new FragEditorsPicksAll();
                all.setData(stationFullList3, SkinStrings.getString("radionet_Podcasts_in_Family"), RadioNetCategories.PODCAST);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, all, true);
                FragmentSwitcher.hideFragment(getActivity(), FragStationDetail.this);
            }
        }
    };

    /**
     * Called from onCreateView after setListeners. It only delegates to prepareData.
     */
    @Override
    public void initData() {
        prepareData();
    }

    /**
     * setRadioItem runs before addFragment, as the new fragment needs. "playlists" makes its
     * tracks list show indexes. The call also resets the shared static counters.
     */
    private void openStationDetail(int position, List<RadioItem> itemList) {
        FragStationDetail newFragment = new FragStationDetail();
        newFragment.setRadioItem(itemList.get(position), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, newFragment, true);
        FragmentSwitcher.hideFragment(getActivity(), FragStationDetail.this);
    }

    /**
     * The chosen podcast opens in FragPodcastDetail with the "playlists" page type, and this
     * fragment is hidden.
     */
    private void openPodcastDetail(int position, List<RadioItem> itemList) {
        FragPodcastDetail detail = new FragPodcastDetail();
        detail.setRadioItem(itemList.get(position), "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
        FragmentSwitcher.hideFragment(getActivity(), FragStationDetail.this);
    }

    /**
     * Show the preset popup for the current station.
     *
     * @param parent {@link View} the parent view.
     */
    private void showPresetPopup(View parent) {
        // Stays 0 and is passed as the preset's search_id.
        long minAlbumId = 0;
        // The list holds only the current station, so containers gets at most one AlbumInfo.
        List<RadioItem> itemList = new ArrayList<RadioItem>();
        itemList.add(radioItem);
        if (itemList == null || itemList.size() <= 0) {
            return;
        }

        List<AlbumInfo> containers = new ArrayList<AlbumInfo>();
        int nb = itemList.size();
        for (int i = 0; i < nb; i++) {
            RadioItem album = itemList.get(i);
            AlbumInfo container = RadioItem.covert2AlbumInfo(album);
            if (container != null) {
                containers.add(container);
            }
        }

        String albumId = "";
        if (radioItem instanceof RadioItem) {
            albumId = radioItem.uuid;
        } else {
            if (pageType.equals("albums")) {
                albumId = "" + radioItem.album_id;
            } else {
                if (pageType.equals("ALBUMS") || pageType.equals("EPSANDSINGLES") || pageType.equals("COMPILATIONS")) {
                    albumId = "" + radioItem.song_id;
                } else {
                    albumId = "" + radioItem.song_id;
                }
            }
        }
        // The station's metadata is built from the same AlbumInfo conversion and passed along with
        // the preset item.
        AlbumInfo aif = RadioItem.covert2AlbumInfo(radioItem);
        String metas = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(aif, true);
        PresetModeItem itemP = new PresetModeItem();
        itemP.activity = getActivity();
        itemP.parent = parent;
        itemP.search_id = minAlbumId;
        itemP.searchUrl = "";
        itemP.title = radioItem.title;
        itemP.search_page = 0;
        itemP.page_count = 0;
        itemP.strImgUrl = radioItem.albumArtURI;
        itemP.albumlist = containers;
        itemP.queueName = radioItem.title;
        itemP.sourceType = "RadioNet";
        // The play URI is escaped with PlayListXmlBuilder's escaper so that characters such as &
        // or < do not break the XML it is written into.
        itemP.Url = PlayListXmlBuilder.XmlEscaper.escape(radioItem.playUri);
        itemP.Metadata = metas;
        itemP.isRadio = true;
        // The preset item marks the entry as a RadioNet radio source named after the station. It
        // has no search URL and no paging.
        showPresetDialog(itemP);
    }

    /**
     * Add current station to favourites.
     */
    public void addToFavorites() {
        // The dialog closes after 15 s at the latest, even if no reply arrives.
        // addFavoriteCallback closes it earlier on success or failure.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Add____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);

        showEmptyView(false);
        String trackId = "";
        if (pageType.equals("albums")) {
            trackId = "" + radioItem.song_id;
        } else {
            trackId = radioItem.uuid;
        }
        // The favorite is keyed by the station id, and the result goes to addFavoriteCallback.
        RadioDataLoader.addFavorite(activity, radioItem.id, addFavoriteCallback);
    }

    /**
     * Remove current station from favourites.
     */
    private void removeFromFavorites() {
        // Uses the same 15 s fallback as addToFavorites. removeFavoriteCallback closes the dialog
        // when the reply arrives.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Deleting____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 15000);

        showEmptyView(false);
        String trackId = "";
        if (pageType.equals("albums")) {
            trackId = "" + radioItem.album_id;
            if (radioItem.album_id == 0) {
                trackId = "" + radioItem.song_id;
            }
        } else {
            trackId = radioItem.uuid;
        }

        // Removal is keyed by the station id, and the result goes to removeFavoriteCallback.
        RadioDataLoader.removeFavorite(activity, radioItem.id, removeFavoriteCallback);
    }

    /**
     * Play the station at the given position.
     *
     * @param position the item position in the list-view.
     */
    private void playStationItem(int position) {
        // The queue holds only the current station, so position 0 is the only valid index.
        List<RadioItem> itemList = new ArrayList<RadioItem>();
        itemList.add(radioItem);
        if (itemList == null || itemList.size() <= 0) {
            return;
        }

        // The play is recorded before the already-playing check, so a click counts even when
        // nothing new starts.
        new RadioDataLoader().recordPlay(activity, radioItem, null);

        // the same track, and is playing. we do nothing here. just update the
        // status.
        RadioItem seltracksIte = itemList.get(position);
        // If the device already plays this station, no new queue is sent. showTimedLoading(false)
        // only makes the center menu visible.
        if (isPlayingItem(seltracksIte)) {
            showTimedLoading(false);
            return;
        }

        int nb = itemList.size();
        List<AlbumInfo> containers = new ArrayList<AlbumInfo>();
        for (int i = 0; i < nb; i++) {
            RadioItem album = itemList.get(i);
            AlbumInfo container = RadioItem.covert2AlbumInfo(album);
            if (container != null) {
                containers.add(container);
            }
        }

        String itemId = "";
        if (radioItem instanceof RadioItem) {
            itemId = radioItem.uuid;
        } else {
            itemId = "" + radioItem.song_id;
        }
        String initialTrackUrl = TidalUrlBuilder.buildUrl(pageType, itemId, pageNumber, radioItem.track);
        // Describes the queue for the device: the station title as name, "RadioNet" as source and
        // the play URI as its search URL, marked as radio.
        SourceItemBase queueInfo = new SourceItemBase();
        queueInfo.Name = radioItem.title;
        queueInfo.Source = "RadioNet";
        queueInfo.SearchUrl = radioItem.playUri;
        queueInfo.isRadio = true;
        // When logged in, the queue carries isLogin 1 and the account's "username". Otherwise it
        // carries 0. With no activity, neither field is set here.
        if (getActivity() != null) {
            String currState = RadioNetLoginUtil.getLoginState(getActivity());
            HashMap<String, String> user = RadioNetLoginUtil.getAccount(getActivity());
            if (currState.equals(RadioNetLoginState.LOGGED_IN)) {
                queueInfo.isLogin = 1;
                queueInfo.userID = user.get("username");
            } else {
                queueInfo.isLogin = 0;
            }
        }
        // Sends the converted list and start position to the playback service. On success the play
        // button is refreshed from the device state.
        PlaybackService.playQueue(queueInfo, containers, position, new Object[]{new ServiceCallback() {
            @Override
            public void onSuccess(Map map) {
                refreshPlayStatus();
            }

            @Override
            public void onFailure(Throwable error) {
            }
        }});
        // Shows the loading dialog for at most 3 s while the device switches streams.
        showTimedLoading(true);
    }

    /**
     * Open the album detail.
     *
     * @param position the position in the grid-view.
     */
    private void openAlbumDetail(int position) {
        // Takes the clicked album from otherAlbums, copies its song_id into album_id, converts it
        // to a RadioItem, and opens it in a new station detail with the "albums" page type, which
        // hides track indexes. This fragment is not hidden.
        FragStationDetail contentAlbums = new FragStationDetail();
        TiDalTracksBaseItem album = new TiDalTracksBaseItem();
        album = otherAlbums.get(position);
        album.album_id = album.song_id;
        contentAlbums.setRadioItem(RadioItem.fromAlbum(album), "albums");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, contentAlbums, true);
    }

    /**
     * Play/pause current station.
     */
    private void togglePlayback() {
        // With no current device, nothing happens.
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }

        DeviceInfoExt deviceInfo = deviceItem.devInfoExt;
        String playState = "STOPPED";

        // When this station is the one playing, the device state steps as follows: STOPPED and
        // PAUSED_PLAYBACK lead to play and become PLAYING, and PLAYING leads to pause and becomes
        // PAUSED_PLAYBACK. Any other state is stored and shown unchanged.
        if (isPlayingItem(radioItem)) {
            playState = deviceInfo.getDlnaPlayStatus();
            if (playState.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                playState = "PLAYING";
            } else if (playState.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                playState = "PAUSED_PLAYBACK";
            } else if (playState.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                playState = "PLAYING";
            }
            // The expected state is written to the device info straight away, and the button is
            // updated to match it.
            deviceInfo.setDlnaPlayStatusByLocal(playState);
            updatePlayButton(playState);
        } else {
            // Any other station currently on the device is replaced by starting this one.
            playState = "PLAYING";
            playStationItem(0);
        }
    }

    /**
     * Update the play-button background.
     *
     * @param playState {@link String} can be one of the following: [ STOPPED, PLAYING,
     *     PAUSED_PLAYBACK].
     */
    private void updatePlayButton(final String playState) {
        // Posted to the handler so the callback paths can call it from any thread. PLAYING sets
        // the play drawable, STOPPED and PAUSED_PLAYBACK set the pause drawable, and any other
        // value leaves the background unchanged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playState.equals("STOPPED")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                } else if (playState.equals("PLAYING")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                } else if (playState.equals("PAUSED_PLAYBACK")) {
                    playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                }
            }
        });
    }

    /**
     * If the device is playing this station, the button follows the device's DLNA status;
     * otherwise it is set as for STOPPED. With no device, the button is left as it is.
     */
    public void refreshPlayStatus() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }

        DeviceInfoExt deviceInfo = deviceItem.devInfoExt;
        if (isPlayingItem(radioItem)) {
            String playState = deviceInfo.getDlnaPlayStatus();
            updatePlayButton(playState);
        } else {
            updatePlayButton("STOPPED");
        }
    }

    /**
     * A null or empty list counts as none. If both lists are empty, only the loading dialog is
     * closed. Otherwise each section is shown or hidden on its own. For example, 3 albums and no
     * tracks show the grid and remove the tracks list with GONE.
     */
    private void updateAlbumViews() {
        boolean noAlubms = otherAlbums != null && otherAlbums.size() != 0 ? false : true;
        boolean noTrack = otherTracks != null && otherTracks.size() != 0 ? false : true;

        if (noAlubms && noTrack) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            return;
        }
        if (handler == null) {
            return;
        }

        final boolean hideAlbums = noAlubms;
        final boolean hideTracks = noTrack;

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (hideAlbums) {
                    albumsContent.setVisibility(View.GONE);
                } else {
                    albumsContent.setVisibility(View.VISIBLE);
                    albumsAdapter.setData(otherAlbums);
                    albumsAdapter.notifyDataSetChanged();
                }

                if (hideTracks) {
                    tracksListView.setVisibility(View.GONE);
                } else {
                    tracksListView.setVisibility(View.VISIBLE);
                    trackAdapter.setTracks(otherTracks);
                    trackAdapter.notifyDataSetChanged();
                    // After new tracks are shown, the play button is recomputed so it matches the
                    // device.
                    refreshPlayStatus();
                }
            }
        });
    }

    /**
     * Loads the station favorites and sets isFavorite from them. On failure, isFavorite and the
     * heart keep their current state.
     */
    private void loadFavoriteStatus() {
        RadioDataLoader.loadFavorites(activity, RadioNetCategories.STATION, new RadioDataLoader
                .RadioNetCallback() {
            @Override
            public void onSuccess(String url, int index, List<RadioItem> list) {
                isFavorite = isInFavorites(list);
                updateHeartIcon();
            }

            @Override
            public void onPageSuccess(String url, int index, int total, List<RadioItem> list) {

            }

            @Override
            public void onFailure(Throwable t) {

            }
        });
    }

    /**
     * Stores the list in favoriteItems and compares ids with equals, stopping at the first match.
     * A null or empty list gives false. For ids "a" and "b" and a station id "b", the second
     * comparison gives true.
     */
    private boolean isInFavorites(List<RadioItem> items) {
        boolean isFav = false;
        favoriteItems = items;
        if (favoriteItems == null) {
            return isFav;
        }

        int nb = favoriteItems.size();
        RadioItem fItem;

        for (int i = 0; i < nb; i++) {
            fItem = favoriteItems.get(i);
            isFav = radioItem.id.equals(fItem.id);
            if (isFav) {
                break;
            }
        }
        return isFav;
    }

    /**
     * Posted to the handler because loadFavoriteStatus calls it from the loader's callback.
     */
    private void updateHeartIcon() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isFavorite) {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
                } else {
                    heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
                }
            }
        });
    }

    /**
     * Opens the loading dialog with a 20 s automatic close and hides the empty view before
     * requesting tracks.
     */
    private void loadSearchResults() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        showEmptyView(false);

        String itemId = "";
        if (radioItem instanceof RadioItem) {
            itemId = radioItem.uuid;
        } else {
            itemId = "" + radioItem.song_id;
        }
        // Requests tracks for the page type and the station's uuid at page pageNumber. No code in
        // this class changes that static field, so it stays 0. The result goes to tracksCallback.
        SearchApi.loadTracks(pageType, "320x320", itemId, pageNumber,
                radioItem.track, tracksCallback);
    }

    /**
     * An item counts as playing only when both the title and the play URI match the device's
     * current album info. For example, the same title with a different URI gives false. With no
     * current device, the result is false.
     */
    private boolean isPlayingItem(RadioItem checkingItem) {
        boolean isPlaying = false;
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return isPlaying;
        }

        DeviceInfoExt deviceInfo = deviceItem.devInfoExt;

        isPlaying = deviceInfo.albumInfo.title.equals(checkingItem.title) && deviceInfo.albumInfo.playUri.equals
                (checkingItem.playUri);
        return isPlaying;
    }

    /**
     * The cast requires the host activity to be a MusicContentPagersActivity. With show true, the
     * dialog also opens and closes itself after 3 s; with false, only the center menu is made
     * visible.
     */
    @Override
    public void showTimedLoading(boolean show) {
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
        if (show) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 3000);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // The base class handles the message first. Then a fragment-hide menu message redraws the
        // album and track views, and a play-status message refreshes the play button and the three
        // preview lists on the UI thread.
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                updateAlbumViews();
            }
        }
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage msg = (AlbumInfoMessage) data;
            if (msg.getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshPlayStatus();
                        stationAdapter1.notifyDataSetChanged();
                        stationAdapter2.notifyDataSetChanged();
                        stationAdapter3.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
