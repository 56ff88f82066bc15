/*
 * Shows the tracks of one local album as a list and lets the user play them or open an options
 * menu for a track. onCreateView builds or reuses the view and wires the back button and list
 * listeners. onActivityCreated then installs the adapter, builds the page query from albumKey and
 * starts loading, so setAlbumKey must be called before that point. A worker thread queries local
 * music, sorts the results by track and posts them to the adapter through handler; a second worker
 * then resolves album art and posts the list again.
 */
package com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.localmusic.AlbumListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.view.dlg.LoadingDialog2;
import com.galsaza.view.pagesmsccontent.FragTabPTRBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.AlbumArtResolver;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.MusicSplitPageItem;
import org.lanvalia.mediaserver.MediaServerConfig;
import org.lanvalia.mediaserver.LocalMusicQuery;

/**
 * listView, pullRefreshLayout, rootView, gridView, contentView and appContext are not declared
 * here and come from the superclass chain, as do the option-menu helpers.
 */
public class FragNormalLocalMusicAlbumDetails extends FragTabLocBase {
    View header;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    protected TextView emptyView = null;

    /**
     * Bound to the looper of the thread that constructs the fragment, so runnables posted from the
     * worker threads run there and may touch views.
     */
    protected Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Latest sorted list, written by the fetch worker and then read by the art worker and by the
     * posted UI runnables.
     */
    private List<AlbumInfo> albums = null;
    /**
     * Used both as the title text and as the query filter; it stays empty unless setAlbumKey runs
     * before onActivityCreated.
     */
    private String albumKey = "";
    private MusicSplitPageItem  pageQuery = null;

    public void setAlbumKey(String albumKey) {
        this.albumKey = albumKey;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused across view recreation. A View can have only one parent, so it is
        // detached from the old one before being returned again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_normal_local_music_artist_details, null);
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }
        initViews();
        bindListeners();
        setupContent();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be installed before loadAlbums, because fetchAlbums returns without
        // querying when currentAdapter finds none.
        listView.setAdapter(createAdapter());
        ((PullableListViewWithControl) listView).setCanPullDown(false);
        ((PullableListViewWithControl) listView).setCanPullUp(false);
        // Single quotes in the key are doubled before it enters the query, so Rock 'n' Roll
        // becomes Rock ''n'' Roll.
        pageQuery = new MusicSplitPageItem(true, 50, 1, 1, albumKey.replace("'", "''"), true);
        // In this class loadAlbums is called only here, so one page is fetched per activity
        // creation.
        loadAlbums();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Once listView is null, currentAdapter returns null and later callbacks stop early; with
        // pageQuery null, a still-running worker skips sort-key caching and the page increment.
        listView = null;
        pageQuery = null;
        contentView = null;
        resources = null;
        backButton = null;
        moreButton = null;
        titleView = null;
        emptyView = null;
        pullRefreshLayout = null;
        rootView = null;
        pullRefreshLayout = null;
        listView = null;
        gridView = null;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        header = rootView.findViewById(R.id.vheader);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE rather than GONE keeps the button's space, so the header layout does not
        // shift.
        moreButton.setVisibility(View.INVISIBLE);
        emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);
        initViews(rootView);
        titleView.setText(albumKey);
        initPageView(rootView);
        setEmptyText(rootView, SkinStrings.getString("search_NO_Result"));
        // The empty message stays hidden until a load finishes and reports whether any tracks came
        // back.
        updateEmptyState(false);
    }

    @Override
    public void bindListeners() {
        /*back button clicked*/
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        /*下拉刷新及下一页功能禁用*/
        /*refreshable listview listener*/
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                // Pulling is turned off in onActivityCreated, so both callbacks finish at once
                // without loading anything.
                pullToRefreshLayout.loadmoreCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullRefreshLayout.loadmoreCompleted();
            }
        });

        listView.setOnScrollListener(new ListScrollListener() {

            @Override
            public void onScrollBusy(AbsListView view, int scrollState) {
                // Marks the adapter busy while the list scrolls; fetchAlbums and refreshEmptyState
                // clear the flag again.
                AlbumListAdapter adapter = currentAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.setLoading(true);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void loadItemImage(AbsListView view, int scrollState) {
                AlbumListAdapter adapter = currentAdapter();
                if (adapter == null) {
                    return;
                }
                // The scrollState argument is used as the item position, both to find the tagged
                // icon view and to read the matching item.
                ImageView imageView = FragTabPTRBase.findImageViewByTag(listView, scrollState, R.id.vicon);
                if (imageView == null) {
                    return;
                }

                AlbumInfo info = (AlbumInfo) adapter.getItem(scrollState);
                if (info == null) {
                    return;
                }
                String url = info.albumArtURI.replaceAll("http://##:" + MediaServerConfig.port, "");

                // The icon is loaded as a square whose side is the width_80 dimension.
                int px = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_80);
                ImageLoadConfig.OverrideSize portraitArtOverrideSize = new ImageLoadConfig.OverrideSize(px, px);
                ImageLoadConfig imageLoadConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false).setAsBitmap(true)
                        .setPlaceHolderResId(R.drawable.sourcemanage_mymusic_007_an)
                        .setErrorResId(R.drawable.sourcemanage_mymusic_007_an)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                        .setSize(portraitArtOverrideSize).build();
                GlideMgtUtil.loadStringRes(appContext, imageView, url, imageLoadConfig, null);
            }

        });
    }

    @Override
    public void setupContent() {
        placeholder();
    }

    private void loadAlbums() {
        // The dialog is shown on the calling thread and hidden by the runnable that fetchAlbums
        // posts once the data is ready.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Please_wait"));
        (new Thread(new Runnable() {
            @Override
            public void run() {
                fetchAlbums();
            }
        })).start();
    }

    /**
     * Orders items by track number. For example, "3" against "12" parses to 3 - 12 = -9, so track
     * 3 comes first.
     */
    protected Comparator<AlbumInfo> createTrackComparator() {
        return new Comparator<AlbumInfo>() {

            public int compareTracks(AlbumInfo info, AlbumInfo info2) {
                try {
                    int track1 = Integer.parseInt(info.track);
                    int track2 = Integer.parseInt(info2.track);
                    return track1 - track2;
                } catch (Exception e) {
                    e.printStackTrace();
                    // If either track fails to parse, the raw strings are compared, and then "12"
                    // sorts before "3".
                    return info.track.compareTo(info2.track);
                }
            }

            @Override
            public int compare(AlbumInfo lhs, AlbumInfo rhs) {
                return compareTracks(lhs, rhs);
            }
        };
    }

    /**
     * Runs on a worker thread, so every view or adapter update below is posted through handler.
     */
    private void fetchAlbums() {
        final AlbumListAdapter adapter = currentAdapter();
        if (adapter == null) {
            return;
        }
        Collection<AlbumInfo> items = LocalMusicQuery.queryMusicSplitPage(pageQuery);
        // New results are appended to the adapter's current items; a null or empty list is
        // replaced by a fresh one.
        List<AlbumInfo> dataArray = adapter.getItems();
        if (dataArray == null || dataArray.size() <= 0) {
            dataArray = new ArrayList<>();
        }

        if (items != null) {
            dataArray.addAll(items);
            // Only the newly fetched items get sort keys computed.
            cacheSortKeys(items);
        }

        Comparator<AlbumInfo> tc = createTrackComparator();
        // Subclasses may override createTrackComparator; a null result keeps the order the query
        // returned.
        if (tc != null) {
            Collections.sort(dataArray, tc);
        }
        albums = dataArray;

        // The page advances only when results came back. For example, page 1 returning 12 items
        // moves to page 2, while an empty result stays on page 1.
        if (items != null && items.size() > 0 && pageQuery != null) {
            pageQuery.page += 1;
        }

        adapter.setLoading(false);
        handler.post(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                adapter.setPosition(0);
                adapter.setData(albums);
                adapter.notifyDataSetChanged();
                adapter.setLoading(false);
                // After onDestroy the layout is null, so the runnable stops here and leaves the
                // empty state as it was.
                if (pullRefreshLayout == null) {
                    return;
                }
                pullRefreshLayout.loadmoreCompleted();

                if (albums != null && albums.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }

        });

        (new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < albums.size(); i++) {
                    String albumArt = AlbumArtResolver.resolveAlbumArtUri(albums.get(i));
                    albums.get(i).albumArtURI = albumArt;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setPosition(0);
                        adapter.setData(albums);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        })).start();
    }

    /**
     * Shared by every instance in the process and synchronized because worker threads write to it.
     * It maps a display string to its sort key.
     */
    public static final Map<String, String> sortKeyCache = Collections.synchronizedMap(new HashMap<String, String>());

    /**
     * Looks up each key first in the in-memory map, then in SortKeyCache, and computes it with
     * SortKeyUtil only when both miss. A computed key is stored in both caches.
     */
    private void cacheSortKeys(Collection<AlbumInfo> albums) {
        for (AlbumInfo album : albums) {
            if (pageQuery == null || album == null) {
                continue;
            }

            String key = null;
            int classify = pageQuery.classify;
            // The query's classify value picks the field: 2 uses the title, 0 the artist and 1 the
            // album. Any other value leaves key null, so the item is skipped.
            if (classify == 2) {
                key = album.title;
            } else if (classify == 0) {
                key = album.artist;
            } else if (classify == 1) {
                key = album.album;
            }

            if (key == null) {
                continue;
            }

            if (sortKeyCache.containsKey(key)) {
                continue;
            }

            String sortKey = SortKeyCache.get(key);
            if (sortKey == null) {
                sortKey = SortKeyUtil.toSortKey(key, "");
                if (sortKey != null) {
                    SortKeyCache.put(key, sortKey);
                }
            }

            if (sortKey != null) {
                sortKeyCache.put(key, sortKey);
            }
        }
    }

    /**
     * Builds a local-music source with no search URL and not marked as radio, then starts the
     * given list at playIndex. The cast requires the host activity to be a
     * MusicContentPagersActivity.
     */
    protected void playQueue(int playIndex, List<AlbumInfo> dataSet) {
        SourceItemBase itb = new SourceItemBase();
        itb.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        itb.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        itb.SearchUrl = "";
        itb.isRadio = false;

        PlaybackService.play(itb, dataSet, playIndex);
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
    }

    /**
     * Opens the options menu for the tapped track after loading the track list and leaving edit
     * mode.
     */
    public void onItemClick(int position, List<AlbumInfo> data) {
        showTrackList(data, position);
        //退出编辑状态
        setFirstOptionVisible(false);
        refreshAddVisibility();

        AlbumInfo info = data.get(position);
        // Option six shows only for a known artist, and option seven (below) only for a known
        // album. A value counts as unknown if it is null, blank, or "<UNKNOWN>" in any letter
        // case.
        if (info.artist == null || info.artist.toUpperCase().equals("<UNKNOWN>")
                || info.artist.trim().length() == 0) {
            setOptionSixVisible(false);
        } else {
            setOptionSixVisible(true);
        }

        if (info.album == null || info.album.toUpperCase().equals("<UNKNOWN>")
                || info.album.trim().length() == 0) {
            setOptionSevenVisible(false);
        } else {
            setOptionSevenVisible(true);
        }

        showOptionsDialog(listView);
    }

    /**
     * Routes taps on a row to onItemClick and taps on its play control to playQueue.
     */
    private AlbumListAdapter createAdapter() {
        AlbumListAdapter adapter = new AlbumListAdapter(getActivity());
        adapter.setOnAlbumClickListener(new AlbumListAdapter.OnAlbumClickListener() {
            @Override
            public void onAlbumClick(int position, List<AlbumInfo> items) {
                onItemClick(position, items);
            }
        });

        adapter.setOnAlbumPlayListener(new AlbumListAdapter.OnAlbumPlayListener() {

            @Override
            public void onAlbumPlay(int position, List<AlbumInfo> items) {
                // A loading dialog is shown before playback starts.
                new LoadingDialog2(getActivity()).show();
                playQueue(position, items);
            }
        });
        return adapter;
    }

    private AlbumListAdapter currentAdapter() {
        if (listView == null) {
            return null;
        }
        // When the list has header or footer views, its adapter is a HeaderViewListAdapter, so the
        // AlbumListAdapter is unwrapped from it.
        return listView.getAdapter() instanceof HeaderViewListAdapter ? (AlbumListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter() : (AlbumListAdapter) listView.getAdapter();
    }


    /**
     * Posted to the handler thread. It clears the busy flag, redraws the rows and shows the empty
     * message only when the adapter holds no items.
     */
    private void refreshEmptyState() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlbumListAdapter adapter = currentAdapter();
                if (adapter == null) {
                    return;
                }
                adapter.setLoading(false);
                adapter.notifyDataSetChanged();
                if (adapter.getItems() != null && adapter.getItems().size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }

        });
    }

    @Override
    public void onSkinChanged() {
    }

    /**
     * Observer callback: a fragment-hide menu message refreshes the empty state, and a skin change
     * event goes to onSkinChanged.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MessageMenuObject) {
            MessageMenuObject menuObject = (MessageMenuObject) data;
            if (menuObject.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                refreshEmptyState();
            }
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    /**
     * Empty, so setupContent does nothing for this screen.
     */
    private void placeholder() {
    }
}
