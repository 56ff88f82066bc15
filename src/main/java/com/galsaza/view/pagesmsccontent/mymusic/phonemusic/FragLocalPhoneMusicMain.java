/*
 * Shows the phone's local music in four tabs (songs, artists, albums, folders) through one list
 * adapter that is refilled whenever a tab is chosen. onActivityCreated attaches the adapter and
 * loads songs; selectTab shows a tab's cached list when it has rows and otherwise queries
 * LocalMusicQuery, appends the page to the cache, sorts it with comparators fed by cacheSortKeys,
 * and posts the adapter update through handler. assignSortLetters gives each row the letter the
 * SideBar jumps by. The folder tab instead deduplicates files by path and groups them into one row
 * per directory.
 */
package com.galsaza.view.pagesmsccontent.mymusic.phonemusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.localmusic.LocalMusicAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.localmusic.LocalMusicAlbumInfo;
import com.galsaza.model.localmusic.LocalPhoneMusicMainItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.utils.sort.StringCompareUtil;
import com.galsaza.view.custom_view.SideBar;
import com.galsaza.view.pagesmsccontent.FragTabPTRBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalMusicAlbumDetails;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalMusicArtistDetails;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalPhoneMusicMainSearch;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter;

import config.AppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Timer;
import java.util.TimerTask;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.LocalMusicQuery;
import org.lanvalia.mediaserver.MusicSplitPageItem;

@SuppressWarnings("unchecked")
public class FragLocalPhoneMusicMain extends FragTabLocBase {

    /**
     * Maps a title, artist or album string to its sort key; cacheSortKeys fills it and the three
     * comparators read it. It is static and synchronized, so keys computed by one instance are
     * reused by every later one, and nothing here ever clears it.
     */
    public static final Map<String, String> pinyinCache = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Index of the selected tab (0 songs, 1 artists, 2 albums, 3 folders), public and static so
     * other classes can read it; it is reset to 0 in onStop, in initData and before a folder
     * detail page opens.
     */
    public static int currentTab = 0;
    private Button backButton = null, moreButton = null;
    private TextView titleView = null, letterDialog;
    protected TextView emptyView = null;
    protected Handler handler = new Handler();
    private Resources resources = null;
    private LinearLayout tabLayout;
    private RadioGroup tabGroup = null;
    private RadioButton radioSongs = null, radioArtists = null, radioAlbums = null, radioFolders = null;

    private View headerView, sidebarLayout;
    public int scrollPosition = 0;
    /**
     * Selects the per-tab behaviour of row clicks and adapter updates: 0 songs, 1 artists, 2
     * albums, 3 folders. Only onActivityCreated and selectTab set it.
     */
    private int tabType = 0;
    private SideBar sideBar;
    private CharacterSorter characterSorter;


    /**
     * Paging state for the three queried tabs; each one's page field advances only when a query
     * returns at least one row.
     */
    private MusicSplitPageItem artistPage, albumPage, songPage;

    /**
     * Per-tab caches. selectTab shows a cached list again when it has rows, so a tab is queried
     * only while its cache is null or empty.
     */
    private List<AlbumInfo> songs = null, artists = null, albums = null, folders = null;
    /**
     * Every file row the folder tab has seen, unique by filePath through filterNewItems;
     * getFileIdsInFolder scans it to list one directory's files, including files that were only
     * counted into an existing folder row.
     */
    private List<AlbumInfo> loadedItems = new ArrayList<AlbumInfo>();

    /**
     * Paging state for the folder query, replaced by a fresh object in each loadFolders call.
     */
    LocalPhoneMusicMainItem folderPage = null;

    @Override
    public void onStop() {
        // Resetting the shared tab index means a later reader sees the songs tab once this
        // fragment has stopped.
        currentTab = 0;
        super.onStop();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // assignSortLetters uses this sorter to turn a display string into the key whose first
        // character becomes the row's section letter.
        characterSorter = CharacterSorter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept when the view is created again. A reused view must first be
        // detached from its old parent, because Android throws IllegalStateException when a view
        // that already has a parent is added to another container.
        if (contentView == null) {
            contentView = inflater.inflate(
                    R.layout.frag_local_music_folder_detail, null);
        } else {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
        }
        initView();
        bindListeners();
        initData();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter must be attached before loadSongs runs: every page loader gets it through
        // currentAdapter and returns without querying when it is null.
        listView.setAdapter(createAdapter());
        // The three page objects differ only in their last argument; cacheSortKeys later reads
        // classify from them to choose the title (2), artist (0) or album (1) field.
        songPage = new MusicSplitPageItem(true, 50, 1, 2);
        artistPage = new MusicSplitPageItem(true, 50, 1, 0);
        albumPage = new MusicSplitPageItem(true, 50, 1, 1);
        tabType = 0;
        loadSongs();
    }

    @Override
    public void initView() {
        resources = WAApplication.instance.getResources();
        headerView = contentView.findViewById(R.id.vheader);
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleView = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        // INVISIBLE keeps the button's space in the header; it is shown only when AppConfig
        // enables search.
        moreButton.setVisibility(View.INVISIBLE);
        if (AppConfig.searchEnabled) {
            moreButton.setVisibility(View.VISIBLE);
        }

        emptyView = (TextView) contentView.findViewById(R.id.emtpy_textview);

        tabLayout = (LinearLayout) contentView
                .findViewById(R.id.tabhost_layout);
        tabLayout.setVisibility(View.VISIBLE);
        tabGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        radioSongs = (RadioButton) contentView
                .findViewById(R.id.radio_one);
        radioArtists = (RadioButton) contentView
                .findViewById(R.id.radio_two);
        radioAlbums = (RadioButton) contentView
                .findViewById(R.id.radio_three);
        radioFolders = (RadioButton) contentView
                .findViewById(R.id.radio_four);

        radioSongs.setText(SkinStrings.getString("content_Song"));
        radioArtists
                .setText(SkinStrings.getString("content_Artist"));
        radioAlbums.setText(SkinStrings.getString("content_Album"));
        radioFolders.setText(SkinStrings.getString("search_Folder"));

        initViews(contentView);

        titleView.setText(SkinStrings.getString("content_Phone").toUpperCase());
        initPageView(contentView);

        setEmptyText(contentView,
                SkinStrings.getString("search_NO_Result"));

        // The empty message starts hidden; each loader sets it again once its data is in the
        // adapter.
        updateEmptyState(false);

        sidebarLayout = contentView.findViewById(R.id.rl_sidebar);
        sideBar = (SideBar) contentView.findViewById(R.id.sidrbar);
        letterDialog = (TextView) contentView.findViewById(R.id.dialog);
        sidebarLayout.setVisibility(View.VISIBLE);
        // The side bar shows the letter being touched in this text view while the user drags along
        // it.
        sideBar.setTextView(letterDialog);
        sideBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                FragNormalLocalPhoneMusicMainSearch frag = new FragNormalLocalPhoneMusicMainSearch();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });

        pullRefreshLayout
                .setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

                    @Override
                    public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                        // Pull-to-refresh reloads nothing; the gesture is closed at once.
                        pullToRefreshLayout.refreshCompleted();
                    }

                    @Override
                    public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                        // Every branch only closes the load-more gesture and queries no further
                        // page, so lists grow only through the loaders that selectTab and
                        // onActivityCreated call.
                        if (tabType == 0) {
                            pullRefreshLayout.loadmoreCompleted();
                        } else if (tabType == 1) {
                            pullRefreshLayout.loadmoreCompleted();
                        } else if (tabType == 2) {
                            pullRefreshLayout.loadmoreCompleted();
                        } else {
                            pullRefreshLayout.loadmoreCompleted();
                        }
                    }
                });

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                selectTab(checkedId);
            }

        });

        listView.setOnScrollListener(new ListScrollListener() {
            @Override
            public void onScrollBusy(AbsListView absListView, int scrollState) {
                // Sets the adapter's busy flag for busy scroll states; the loaders and
                // refreshEmptyState clear it again.
                LocalMusicAdapter arrayAdapter = currentAdapter();
                if (arrayAdapter == null) {
                    return;
                }
                arrayAdapter.setBusy(true);
            }

            @Override
            public void loadItemImage(AbsListView absListView, int i) {
                LocalMusicAdapter arrayAdapter = currentAdapter();
                if (arrayAdapter == null) {
                    return;
                }
                // Load the album art of the item at this position
                ImageView iv = FragTabPTRBase.findImageViewByTag(listView, i, R.id.vicon);
                if (iv != null) {
                    AlbumInfo curAlbumInfo = (AlbumInfo) arrayAdapter.getItem(i);
                    // The width_120 dimension is used for both sides of the requested bitmap. The
                    // adapter's default image serves as placeholder and as error image, and SOURCE
                    // disk caching stores the fetched original.
                    int radius = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_120);
                    ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(radius, radius);
                    ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                            .setSkipMemoryCache(false).setAsBitmap(true)
                            .setPlaceHolderResId(arrayAdapter.getDefaultImageResId())
                            .setErrorResId(arrayAdapter.getDefaultImageResId())
                            .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                            .setSize(size).build();
                    // getActivity() is dereferenced here, so this callback must only fire while
                    // the fragment is attached.
                    GlideMgtUtil.loadStringRes(getActivity().getApplicationContext(), iv, curAlbumInfo.albumArtURI, config, null);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

    }

    @Override
    public void initData() {
        // Only resets the shared tab index; data loading starts in onActivityCreated.
        currentTab = 0;
    }

    /**
     * Switches tabs by radio-button id. Each tab shows its cached list through refreshList when
     * that list has rows, or runs its loader otherwise. The side bar is hidden only for folders,
     * whose rows get no sort letters.
     */
    private void selectTab(int id) {
        if (id == radioSongs.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            tabType = 0;
            currentTab = 0;
            if (songs != null && songs.size() > 0) {
                refreshList(tabType, songs);
            } else {
                loadSongs();
            }
        } else if (id == radioArtists.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            tabType = 1;
            currentTab = 1;
            if (artists != null && artists.size() > 0) {
                refreshList(tabType, artists);
            } else {
                loadArtists();
            }
        } else if (id == radioAlbums.getId()) {
            sideBar.setVisibility(View.VISIBLE);
            tabType = 2;
            currentTab = 2;
            if (albums != null && albums.size() > 0) {
                refreshList(tabType, albums);
            } else {
                loadAlbums();
            }
        } else if (id == radioFolders.getId()) {
            sideBar.setVisibility(View.INVISIBLE);
            tabType = 3;
            currentTab = 3;
            if (folders != null && folders.size() > 0) {
                refreshList(tabType, folders);
            } else {
                loadFolders();
            }
        }
    }

    private void loadArtists() {
        // The wait dialog shown here is dismissed by loadArtistPage right after its query returns.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true,
                SkinStrings.getString("mymusic_Please_wait"));
        loadArtistPage();
    }

    /**
     * Queries the next artist page on the calling thread, appends the rows to the artist cache,
     * records their sort keys, sorts the whole cache by artist and posts the adapter update
     * through handler, so the adapter changes after the current callback returns.
     */
    private void loadArtistPage() {
        prepareLoad();

        final LocalMusicAdapter adapter = currentAdapter();
        if (adapter == null) {
            return;
        }
        Collection<AlbumInfo> items = LocalMusicQuery.queryMusicSplitPage(artistPage);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

        List<AlbumInfo> taskFileList = new ArrayList<AlbumInfo>();
        // A non-empty cache is extended in place; otherwise the fresh list becomes the cache.
        if (artists != null && artists.size() > 0) {
            taskFileList = artists;
        }

        if (items != null) {
            taskFileList.addAll(items);
            // Keys must be cached before the sort, because the comparator falls back to
            // StringCompareUtil whenever either value is missing from pinyinCache.
            this.cacheSortKeys(artistPage, items);
        }
        Comparator<AlbumInfo> cmp = this.artistComparator();
        if (cmp != null) {
            Collections.sort(taskFileList, cmp);
        }
        artists = taskFileList;

        if (items != null && items.size() > 0) {
            // Only a non-empty result advances the page, so an empty query leaves the next request
            // on the same page.
            artistPage.page++;
        }
        adapter.setBusy(false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> list = artists;
                adapter.setTabType(tabType);
                // Type 2 takes each row's sort letter from its artist, matching the sort order
                // above.
                list = assignSortLetters(list, 2);
                adapter.setData(list);
                adapter.notifyDataSetChanged();
                adapter.setBusy(false);
                pullRefreshLayout.loadmoreCompleted();

                if (list != null && list.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }
        });
    }

    private void loadAlbums() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true,
                SkinStrings.getString("mymusic_Please_wait"));
        // Fallback dismissal: after 15 seconds the timer hides the dialog on its own thread and
        // then cancels itself so that thread ends, whether or not loadAlbumPage has already hidden
        // it.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                timer.cancel();
            }
        }, 15000L);
        loadAlbumPage();
    }

    /**
     * Same flow as loadArtistPage for albums: query the next album page, append to the album
     * cache, cache sort keys, sort by album and post the update with type 3 sort letters.
     */
    private void loadAlbumPage() {
        prepareLoad();

        final LocalMusicAdapter adapter = currentAdapter();
        if (adapter == null) {
            return;
        }
        Collection<AlbumInfo> items = LocalMusicQuery.queryMusicSplitPage(albumPage);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

        List<AlbumInfo> taskFileList = new ArrayList<AlbumInfo>();
        if (albums != null && albums.size() > 0) {
            taskFileList = albums;
        }

        if (items != null) {
            taskFileList.addAll(items);
            this.cacheSortKeys(albumPage, items);
        }

        Comparator<AlbumInfo> cmp = this.albumComparator();
        if (cmp != null) {
            Collections.sort(taskFileList, cmp);
        }
        albums = taskFileList;

        if (items != null && items.size() > 0) {
            // The album page advances only when this query returned rows.
            albumPage.page++;
        }
        adapter.setBusy(false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> list = albums;
                adapter.setTabType(tabType);
                list = assignSortLetters(list, 3);
                adapter.setData(list);
                adapter.notifyDataSetChanged();
                adapter.setBusy(false);
                pullRefreshLayout.loadmoreCompleted();

                if (list != null && list.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }
        });
    }

    private void loadFolders() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true,
                SkinStrings.getString("mymusic_Please_wait"));
        // Each folder load restarts paging with a new page object, while folders and loadedItems
        // are kept, so rows already grouped stay in place.
        folderPage = new LocalPhoneMusicMainItem(true, 0, 1);
        loadFolderPage();
    }

    /**
     * Runs one folder query synchronously, hides the wait dialog and hands the raw file rows to
     * showFolders for grouping.
     */
    private void loadFolderPage() {
        prepareLoad();
        Collection<AlbumInfo> items = LocalMusicQuery.queryLocalPhoneMusic(folderPage);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        showFolders(items);
    }

    /**
     * Groups the new file rows into the folder list and posts the adapter update. When no grouped
     * list is produced the adapter is cleared and the empty state follows the old folders cache;
     * otherwise the grouped list becomes folders.
     */
    private void showFolders(Collection<AlbumInfo> items) {
        final List<AlbumInfo> taskFileList = groupFolders(items);
        if (taskFileList == null) {
            if (handler == null) {
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if ((folders == null) == true
                            || folders.size() <= 0) {
                        updateEmptyState(true);
                    } else {
                        updateEmptyState(false);
                    }

                    LocalMusicAdapter arrayAdapter = currentAdapter();
                    if (arrayAdapter == null) {
                        return;
                    }

                    arrayAdapter.setTabType(tabType);
                    arrayAdapter.setData(null);
                    arrayAdapter.notifyDataSetChanged();
                }
            });
            return;
        } else {
            folders = taskFileList;
        }
        // The folder page counter moves on only when the query returned rows.
        if (items.size() > 0) {
            folderPage.currPage++;
        }
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocalMusicAdapter arrayAdapter = currentAdapter();
                if (arrayAdapter == null) {
                    return;
                }

                // Folder rows go to the adapter without sort letters, since the side bar is hidden
                // on this tab.
                pullRefreshLayout.loadmoreCompleted();
                arrayAdapter.setBusy(false);
                arrayAdapter.setTabType(tabType);
                arrayAdapter.setData(folders);
                arrayAdapter.notifyDataSetChanged();
                if ((folders == null) == false
                        && folders.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }
        });
    }

    /**
     * Returns, in query order, the rows whose filePath matches no row kept from earlier calls, and
     * adds them to loadedItems; null input gives null. Each entry must be a non-null
     * LocalMusicAlbumInfo. Rows are compared only with earlier calls, so two rows sharing a path
     * within one batch are both kept.
     */
    private List<AlbumInfo> filterNewItems(Collection<AlbumInfo> items) {
        if (items == null) {
            return null;
        }
        List<AlbumInfo> data = new ArrayList<AlbumInfo>(items);
        List<AlbumInfo> result = new ArrayList<AlbumInfo>();

        for (int i = 0; i < data.size(); i++) {
            AlbumInfo item = data.get(i);
            int count = loadedItems.size();
            boolean flag = false;
            for (int j = 0; j < count; j++) {
                AlbumInfo loaded = loadedItems.get(j);
                if (loaded != null) {
                    if (((LocalMusicAlbumInfo) item).filePath.equals(((LocalMusicAlbumInfo) loaded).filePath)) {
                        flag = true;
                        break;
                    }
                }
            }
            if (!flag) {
                result.add(item);
            }
        }

        loadedItems.addAll(result);
        return result;
    }

    /**
     * Merges new file rows into the folder list, one row per directory (firDir). A file whose
     * directory is already listed only raises that row's songNum; a file from a new directory
     * becomes the row itself, with songNum raised by one and folderName made unique by a numeric
     * suffix. A non-empty folders list is extended in place.
     */
    private List<AlbumInfo> groupFolders(Collection<AlbumInfo> newItems) {
        List<AlbumInfo> items = filterNewItems(newItems);
        List<AlbumInfo> group = new ArrayList<AlbumInfo>();

        if (folders != null && folders.size() > 0) {
            group = folders;
        }

        LocalMusicAlbumInfo ai = null;
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                AlbumInfo temp = items.get(i);
                if (temp == null) {
                    continue;
                }
                ai = (LocalMusicAlbumInfo) temp;

                boolean isDuplicated, containsSameName;
                isDuplicated = false;
                containsSameName = false;

                String folderName = ai.folderName;

                int name = 0;
                boolean calculated = false;

                // Merge into an existing folder with the same path, or add it under a unique name
                while (calculated == false) {
                    containsSameName = false;
                    isDuplicated = false;

                    // Each pass rescans the list from the start; for every row the directory check
                    // runs before the name check, and the first hit ends the pass.
                    for (int j = 0; j < group.size(); j++) {
                        AlbumInfo existing = group.get(j);
                        if (existing == null) {
                            continue;
                        }

                        // A row for this directory already exists, so the file is counted there
                        // and not added; its own folderName is left unchanged.
                        if (ai.firDir.equals(((LocalMusicAlbumInfo) existing).firDir)) {
                            isDuplicated = true;
                            containsSameName = false;
                            LocalMusicAlbumInfo temp1 = (LocalMusicAlbumInfo) existing;
                            temp1.songNum++;
                            break;
                        }

                        // Same name from another directory: retry with the next suffix, always
                        // built from the original name. Example: 'Music' from /a/Music is listed
                        // and a file from /b/Music arrives; pass one clashes and tries 'Music1',
                        // pass two finds no clash, so the file is added as 'Music1'. A further
                        // clash would try 'Music2'.
                        if (folderName.equals(((LocalMusicAlbumInfo) existing).folderName)) {
                            containsSameName = true;
                            isDuplicated = false;
                            name++;
                            folderName = ai.folderName + name;
                            break;
                        }
                    }

                    if (isDuplicated == false) {
                        if (containsSameName == false) {
                            calculated = true;
                        } else {
                            calculated = false;
                            // Re-runs the scan with the suffixed name.
                            continue;
                        }

                        if (isDuplicated == false) {
                            ai.songNum++;
                        }
                        ai.folderName = folderName;
                        group.add(temp);
                    } else {
                        calculated = true;
                    }
                }
            }
        }
        return group;
    }

    /**
     * Plays list from index pos as local music: the source item carries LOCAL_MUSIC as both name
     * and source, with an empty search URL. The center menu is then shown, so the host activity
     * must be a MusicContentPagersActivity or the cast throws.
     */
    protected void playList(int pos, List<AlbumInfo> list) {
        SourceItemBase siBase = new SourceItemBase();
        siBase.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        siBase.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        siBase.SearchUrl = "";
        siBase.isRadio = false;
        PlaybackService.play(siBase, list, pos, new Object[0]);
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
    }

    /**
     * Opens the options dialog for a row: the list and index go to showTrackList, option one is
     * hidden, and options six and seven are shown only when the row's artist or album is usable.
     */
    public void onItemSelected(int pos, List<AlbumInfo> list) {
        showTrackList(list, pos);
        setFirstOptionVisible(false);
        refreshAddVisibility();
        AlbumInfo info = list.get(pos);
        // A value counts as unknown when it is null, blank after trimming, or equal to '<UNKNOWN>'
        // ignoring case; an artist '<unknown>', for example, uppercases to '<UNKNOWN>' and hides
        // option six.
        if (info.artist != null && (info.artist.toUpperCase().equals("<UNKNOWN>") == false)
                && (info.artist.trim().length() != 0)) {
            setOptionSixVisible(true);
        } else {
            setOptionSixVisible(false);
        }
        if (info.album != null && (info.album.toUpperCase().equals("<UNKNOWN>") == false)
                && (info.album.trim().length() != 0)) {
            setOptionSevenVisible(true);
        } else {
            setOptionSevenVisible(false);
        }

        showOptionsDialog(listView);
    }


    /**
     * Builds the list adapter. Menu clicks open the options dialog; row clicks act on tabType as
     * read at click time: songs play from the clicked row, artists and albums open a detail page
     * keyed by the row's artist or album string, and folders open a detail page with the file ids
     * gathered for the row's directory.
     */
    private LocalMusicAdapter createAdapter() {
        LocalMusicAdapter adapterLocal = new LocalMusicAdapter(getActivity());
        adapterLocal.setOnItemMenuClickListener(new LocalMusicAdapter.OnItemMenuClickListener() {
            @Override
            public void onMenuClick(int index, List<AlbumInfo> list) {
                onItemSelected(index, list);
            }
        });
        adapterLocal.setOnItemClickListener(new LocalMusicAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int index, List<AlbumInfo> list) {
                if (tabType == 0) {
                    playList(index, list);
                } else if (tabType == 1) {
                    FragNormalLocalMusicArtistDetails frag = new FragNormalLocalMusicArtistDetails();
                    frag.setArtistName(list.get(index).artist);

                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag,
                            true);
                } else if (tabType == 2) {
                    FragNormalLocalMusicAlbumDetails frag = new FragNormalLocalMusicAlbumDetails();
                    frag.setAlbumKey(list.get(index).album);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag,
                            true);
                } else if (tabType == 3) {
                    // Opening a folder resets the shared tab index to songs.
                    currentTab = 0;
                    final AlbumInfo item = list.get(index);
                    FragLocalMusicFolderDetail frag1 = new FragLocalMusicFolderDetail();
                    frag1.setFolderInfo(item, getFileIdsInFolder(((LocalMusicAlbumInfo) item).firDir));

                    // Without an attached activity the folder page is not opened.
                    if (getActivity() == null) {
                        return;
                    }
                    FragmentSwitcher.addFragment(getActivity(),
                            R.id.vfrag, frag1, true);
                }
            }
        });
        return adapterLocal;
    }

    /**
     * ListView wraps its adapter in a HeaderViewListAdapter when header or footer views are
     * present, so the wrapper is unwrapped to reach the LocalMusicAdapter. Null means there is no
     * list view yet, and the cast requires that adapter type.
     */
    private LocalMusicAdapter currentAdapter() {
        if (listView == null) {
            return null;
        } else {
            if (listView.getAdapter() instanceof HeaderViewListAdapter) {
                HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
                LocalMusicAdapter arrayAdapter = (LocalMusicAdapter) headerAdapter.getWrappedAdapter();
                return arrayAdapter;
            } else {
                LocalMusicAdapter arrayAdapter = (LocalMusicAdapter) listView.getAdapter();
                return arrayAdapter;
            }
        }
    }

    /**
     * Shows an already cached tab list. The work is posted to handler: it hides the wait dialog
     * and toggles the empty view directly. For the three sorted tabs it also rebinds the side bar
     * to this adapter and refreshes the sort letters before setting the data.
     */
    private void refreshList(final int finalType,
                             final List<AlbumInfo> finalFav) {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LocalMusicAdapter adapterLocal = currentAdapter();
                if (adapterLocal == null) {
                    return;
                }
                if (finalFav == null || finalFav.size() <= 0) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }

                adapterLocal.setTabType(finalType);
                // This branch reads the field tabType, which selectTab sets to the same value as
                // finalType just before calling.
                if (tabType == 0 || tabType == 1 || tabType == 2) {
                    final LocalMusicAdapter adapter = adapterLocal;
                    sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                        @Override
                        public void onTouchingLetterChanged(String s) {
                            if (StringUtils.isEmpty(s)) {
                                return;
                            } else {
                                // A position of -1 is ignored, so the list stays where it is.
                                int position = adapter.getPositionForSection(s.charAt(0));
                                if (position != -1) {
                                    listView.setSelection(position);
                                    listView.smoothScrollToPosition(position);
                                }
                            }
                        }
                    });

                    // Maps the tab to the sort field for assignSortLetters: songs (0) use titles
                    // (1), artists (1) use artists (2), albums (2) use albums (3).
                    int type = 1;
                    if (tabType == 0) {
                        type = 1;
                    } else if (tabType == 1) {
                        type = 2;
                    } else if (tabType == 2) {
                        type = 3;
                    }

                    List<AlbumInfo> list = assignSortLetters(finalFav, type);
                    adapterLocal.setData(list);
                } else {
                    adapterLocal.setData(finalFav);
                }
                adapterLocal.notifyDataSetChanged();
            }
        });
    }

    /**
     * Collects, as strings, the fileId of every loaded file whose firDir equals folderPath; the
     * result is empty when nothing matches or no folder page has been loaded yet.
     */
    private List<String> getFileIdsInFolder(final String folderPath) {
        List<String> folderPaths = new ArrayList<String>();
        if (loadedItems != null && loadedItems.size() > 0) {
            int count = loadedItems.size();
            for (int i = 0; i < count; i++) {
                AlbumInfo item = loadedItems.get(i);
                LocalMusicAlbumInfo temp = (LocalMusicAlbumInfo) item;
                if (temp.firDir.equals(folderPath)) {
                    folderPaths.add(temp.fileId + "");
                }
            }
        }
        return folderPaths;
    }

    /**
     * Orders songs by title. When both titles have a cached sort key, the keys are compared
     * ignoring case; if either key is missing, the raw titles go to StringCompareUtil instead.
     */
    protected Comparator<AlbumInfo> songComparator() {
        return new Comparator() {
            public int compare(Object left, Object right) {
                return compareByTitle((AlbumInfo) left,
                        (AlbumInfo) right);
            }

            public int compareByTitle(AlbumInfo left, AlbumInfo right) {
                String titleLeft = pinyinCache.get(left.title);
                String titleRight = pinyinCache.get(right.title);
                if (titleLeft != null && titleRight != null) {
                    return titleLeft.compareToIgnoreCase(titleRight);
                } else {
                    return StringCompareUtil.compare(left.title, right.title);
                }
            }
        };
    }

    /**
     * Same rule as songComparator, applied to the album field.
     */
    protected Comparator<AlbumInfo> albumComparator() {
        return new Comparator() {
            public int compare(Object left, Object right) {
                return compareByAlbum((AlbumInfo) left,
                        (AlbumInfo) right);
            }

            public int compareByAlbum(AlbumInfo left, AlbumInfo right) {
                String titleLeft = pinyinCache.get(left.album);
                String titleRight = pinyinCache.get(right.album);
                if (titleLeft != null && titleRight != null) {
                    return titleLeft.compareToIgnoreCase(titleRight);
                } else {
                    return StringCompareUtil.compare(left.album, right.album);
                }
            }
        };
    }

    /**
     * Same rule as songComparator, applied to the artist field.
     */
    protected Comparator<AlbumInfo> artistComparator() {
        return new Comparator() {
            public int compare(Object left, Object right) {
                return compareByArtist((AlbumInfo) left,
                        (AlbumInfo) right);
            }

            public int compareByArtist(AlbumInfo left, AlbumInfo right) {
                String titleLeft = pinyinCache.get(left.artist);
                String titleRight = pinyinCache.get(right.artist);
                if (titleLeft != null && titleRight != null) {
                    return titleLeft.compareToIgnoreCase(titleRight);
                } else {
                    return StringCompareUtil.compare(left.artist, right.artist);
                }
            }
        };
    }


    /**
     * Computes sort keys for a freshly loaded page, choosing the field by classify: 2 title, 0
     * artist, 1 album. Null values and values already in pinyinCache are skipped. A key is looked
     * up in SortKeyCache first and computed by SortKeyUtil only on a miss, then stored in both
     * maps; a null key is stored in neither.
     */
    private void cacheSortKeys(MusicSplitPageItem dataCfg, Collection<AlbumInfo> items) {
        for (AlbumInfo item : items) {
            if (dataCfg == null || item == null) {
                continue;
            }

            String title = null;
            if (dataCfg.classify == 2) {
                title = item.title;
            } else if (dataCfg.classify == 0) {
                title = item.artist;
            } else if (dataCfg.classify == 1) {
                title = item.album;
            }

            if (title == null || pinyinCache.containsKey(title)) {
                continue;
            }
            String pinyin = SortKeyCache.get(title);

            if (pinyin == null) {
                pinyin = SortKeyUtil.toSortKey(title, "");
                if (pinyin != null) {
                    SortKeyCache.put(title, pinyin);
                }
            }

            if (pinyin != null) {
                pinyinCache.put(title, pinyin);
            }
        }
    }

    private void loadSongs() {
        // The wait dialog shown here is hidden by loadSongPage after the query.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true,
                SkinStrings.getString("mymusic_Please_wait"));
        loadSongPage();
    }

    /**
     * Queries the next song page on the calling thread, merges it into the song cache, sorts it by
     * title and posts the adapter update, which also binds the side bar to this adapter.
     */
    private void loadSongPage() {
        prepareLoad();

        final LocalMusicAdapter adapter = currentAdapter();
        if (adapter == null) {
            return;
        }

        Collection<AlbumInfo> items = LocalMusicQuery.queryMusicSplitPage(songPage);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

        // When the song cache already holds rows, new items are appended to that list in place. A
        // new list is used only when the cache is empty.
        List<AlbumInfo> taskFileList = songs;
        List<AlbumInfo> tmpList = new ArrayList<AlbumInfo>();
        if (taskFileList == null || taskFileList.size() <= 0) {
            taskFileList = tmpList;
        }

        if (items != null) {
            taskFileList.addAll(items);
            // Keys are cached before the sort below so the title comparator can use them.
            this.cacheSortKeys(songPage, items);
        }
        Comparator<AlbumInfo> cmp = this.songComparator();
        if (cmp != null) {
            Collections.sort(taskFileList, cmp);
        }
        songs = taskFileList;

        if (items != null && items.size() > 0) {
            songPage.page++;
        }
        adapter.setBusy(false);

        handler.post(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> list = songs;

                adapter.setTabType(tabType);
                // Type 1 takes the sort letters from the titles.
                final List<AlbumInfo> listFinal = assignSortLetters(list, 1);
                adapter.setData(listFinal);
                adapter.notifyDataSetChanged();
                adapter.setBusy(false);
                pullRefreshLayout.loadmoreCompleted();

                if (listFinal != null && listFinal.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }

                // A touched letter scrolls the list to the position the adapter reports for that
                // letter's section.
                sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
                    @Override
                    public void onTouchingLetterChanged(String s) {
                        if (StringUtils.isEmpty(s)) {
                            return;
                        } else {
                            int position = adapter.getPositionForSection(s.charAt(0));
                            if (position != -1) {
                                listView.setSelection(position);
                                listView.smoothScrollToPosition(position);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets each row's name and section letter from its title (type 1), artist (2) or album (3),
     * and returns a new list of the same, now modified, objects; null gives null. An empty field,
     * or any other type, becomes '##'. The letter is the first character of the sorter's key,
     * uppercased, kept only if A–Z: a key starting with 'b' gives 'B', one starting with '7' gives
     * '#'.
     */
    private List<AlbumInfo> assignSortLetters(List<AlbumInfo> list, int type) {
        if (list == null) {
            return null;
        }
        List<AlbumInfo> sortList = new ArrayList<AlbumInfo>();
        for (int i = 0; i < list.size(); i++) {
            AlbumInfo model = list.get(i);
            String sortString = "";
            if (type == 1) {
                sortString = list.get(i).getTitle();
            } else if (type == 2) {
                sortString = list.get(i).getArtist();
            } else if (type == 3) {
                sortString = list.get(i).getAlbum();
            }
            if (TextUtils.isEmpty(sortString)) {
                sortString = "##";
            }

            model.setName(sortString);

            String pinyin = this.characterSorter.toSortString(sortString);
            String sortLetter = "";
            if (!StringUtils.isEmpty(pinyin)) {
                sortLetter = pinyin.substring(0, 1).toUpperCase();
            }

            if (sortLetter.matches("[A-Z]")) {
                model.setSortLatters(sortLetter.toUpperCase());
            } else {
                model.setSortLatters("#");
            }
            sortList.add(model);
        }

        return sortList;
    }

    /**
     * Redraws the current adapter, clears its busy flag and shows the empty message when the
     * adapter holds no rows.
     */
    private void refreshEmptyState() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                LocalMusicAdapter arrayAdapter = currentAdapter();
                if (arrayAdapter == null) {
                    return;
                }

                arrayAdapter.setBusy(false);
                arrayAdapter.notifyDataSetChanged();
                if ((arrayAdapter.getData() == null) == false
                        && arrayAdapter.getData().size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof MessageMenuObject) {
            final MessageMenuObject object = (MessageMenuObject) data;
            if (object.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                refreshEmptyState();
            }
        }
    }

    private void prepareLoad() {
    }
}
