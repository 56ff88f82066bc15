/*
 * Shows a search screen over the phone's local music, with tabs for songs, artists and albums.
 * Tapping the search box opens a SearchPopup. When the popup reports a search, or a tab is
 * checked, the matching search method shows a loading dialog and starts a worker thread. That
 * thread queries LocalMusicQuery with the tab's MusicSplitPageItem, fills the shared sortKeyCache,
 * sorts the result and posts to the handler, which keeps only the items containing the popup's key
 * and hands them to the AlbumListAdapter2. A second thread then resolves album art URIs and posts
 * a refresh if the same tab is still selected. tabIndex (0 songs, 1 artists, 2 albums) picks the
 * search, the highlighted tab and what a row action does.
 */
package com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.localmusic.AlbumListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ColorUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.utils.sort.StringCompareUtil;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragTabPTRBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.AlbumArtResolver;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.LocalMusicQuery;
import org.lanvalia.mediaserver.MusicSplitPageItem;

/**
 * contentView, listView, pullRefreshLayout and appContext, used throughout, are inherited, as are
 * setOptionEnabled, showTrackList and showOptionsDialog.
 */
public class FragNormalLocalPhoneMusicMainSearch extends FragTabLocBase {
    Button searchButton;
    RelativeLayout rootLayout;
    private View headerView;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleText = null;
    /**
     * Chooses what the back button does: false pops the FragmentSwitcher back stack, true asks a
     * MusicContentPagersActivity host to show its browse view.
     */
    private boolean inPager = false;

    /**
     * Handler() with no argument binds to the Looper of the thread that constructs the fragment;
     * every background loader routes its view and adapter changes through it.
     */
    protected Handler handler = new Handler();
    private Resources resources = null;
    private TextView emptyHintText = null;
    private RadioGroup radioGroup = null;
    private RadioButton songRadio = null;
    private RadioButton artistRadio = null;
    private RadioButton albumRadio = null;
    public int pageMode = 0;
    /**
     * Besides choosing the search, this is read by the row action listener and by the art-refresh
     * posts, which compare it to decide whether a finished load still matches the visible tab.
     */
    private int tabIndex = 0;
    private SearchPopup searchPopup;
    private CharacterSorter pinyinSorter;
    //缓存歌曲首字母
    final static public Map<String, String> sortKeyCache = Collections.synchronizedMap(new HashMap<String, String>());
    private LinearLayout tabHostLayout;
    private TextView searchMsgText;
    private ImageView searchImage;
    private RelativeLayout searchBox;
    /**
     * Query descriptors for each tab, built in onActivityCreated; cacheSortKeys reads their
     * classify field, and the album search also rewinds and advances its page field.
     */
    private MusicSplitPageItem titleSplitPage;
    private MusicSplitPageItem artistSplitPage;
    private MusicSplitPageItem albumSplitPage;
    /**
     * Each list first gets the full sorted query result on a worker thread, then is replaced on
     * the main thread by the filtered list the adapter shows.
     */
    private List<AlbumInfo> songList = null;
    private List<AlbumInfo> artistList = null;
    private List<AlbumInfo> albumList = null;

    public void setInPager(boolean inPager) {
        this.inPager = inPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here rather than in onCreateView because bindListeners, which runs from
        // onCreateView, registers listeners on it.
        searchPopup = new SearchPopup(getActivity(), "my_music_search");
        pinyinSorter = CharacterSorter.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is reused when the fragment's view is recreated; a view that still has
        // a parent cannot be added to a new one, so it is detached first. initViews, bindListeners
        // and loadData run again on every call.
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.frag_normal_local_music_folder_detail_search, null);
        } else {
            if (contentView.getParent() != null) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
        }
        initViews();
        bindListeners();
        loadData();
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Both pull gestures are switched off, so results appear as one list and the refresh
        // listener is not driven by the user.
        PullableListViewWithControl listView1 = (PullableListViewWithControl) listView;
        listView1.setCanPullDown(false);
        listView1.setCanPullUp(false);
        // The adapter is set only here, after onCreateView; until then getListAdapter returns null
        // for a list without an adapter and the loaders return early.
        listView.setAdapter(createAdapter());
        // The song descriptor uses the track count read once at this point, while artists and
        // albums use a fixed 50.
        titleSplitPage = new MusicSplitPageItem(true, LocalMusicQuery.countAudioTracks(), 1, 2);
        artistSplitPage = new MusicSplitPageItem(true, 50, 1, 0);
        albumSplitPage = new MusicSplitPageItem(true, 50, 1, 1);
        // Matches the song tab that applyColors highlights through updateTabIndicator(0).
        this.tabIndex = 0;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        headerView = contentView.findViewById(R.id.vheader);
        backButton = (Button) contentView.findViewById(R.id.vback);
        titleText = (TextView) contentView.findViewById(R.id.vtitle);
        moreButton = (Button) contentView.findViewById(R.id.vmore);
        // INVISIBLE rather than GONE keeps the button's space in the header, so the title's
        // position stays the same.
        moreButton.setVisibility(View.INVISIBLE);
        emptyHintText = (TextView) contentView.findViewById(R.id.vemptyHint);
        emptyHintText.setVisibility(View.GONE);
        searchMsgText = (TextView) contentView.findViewById(R.id.vsearch_msg);
        searchImage = (ImageView) contentView.findViewById(R.id.vsearch_img);
        rootLayout = (RelativeLayout) contentView.findViewById(R.id.relayout1);
        searchButton = (Button) contentView.findViewById(R.id.vearch_btn);
        // The trailing newline is collapsed as whitespace by Html.fromHtml; the visible break
        // between the two sentences comes from the br tag in the format string below.
        String findMessage = SkinStrings.getString("search_Find_your_favorite_music") + "\n";
        String primaryColor = ColorUtils.toHtmlColor(ThemeColors.colorPrimary);
        String secondaryColor = ColorUtils.toHtmlColor(ThemeColors.colorSecondary);
        String findMessageHtml = "<font color=" + primaryColor + ">" + findMessage + "</font>";
        String searchHint = SkinStrings.getString("search_Search_for_") + SkinStrings.getString("search_songs__artists_and_albums");
        // Produces two colored runs, the prompt in the primary theme color and the search hint in
        // the secondary one.
        String messageHtml = String.format("%s <br> %s", findMessageHtml, "<font color=" + secondaryColor + ">" + searchHint + "</font>");
        searchMsgText.setText(Html.fromHtml(messageHtml));
        searchMsgText.setVisibility(View.VISIBLE);
        searchImage.setVisibility(View.VISIBLE);
        tabHostLayout = (LinearLayout) contentView.findViewById(R.id.tabhost_layout);
        // The tab strip stays hidden until a loader's main-thread post shows it and hides the
        // prompt text and image.
        tabHostLayout.setVisibility(View.GONE);
        searchBox = (RelativeLayout) contentView.findViewById(R.id.vsearch_box);
        radioGroup = (RadioGroup) contentView.findViewById(R.id.radiogroup);
        songRadio = (RadioButton) contentView.findViewById(R.id.radio_one);
        artistRadio = (RadioButton) contentView.findViewById(R.id.radio_two);
        albumRadio = (RadioButton) contentView.findViewById(R.id.radio_three);
        songRadio.setText(SkinStrings.getString("search_Song"));
        artistRadio.setText(SkinStrings.getString("search_Artist"));
        albumRadio.setText(SkinStrings.getString("search_Album"));
        initRefreshLayout(contentView);
        titleText.setText(SkinStrings.getString("search_Search"));
        searchButton.setText(SkinStrings.getString("search_Search"));
        emptyHintText.setText(SkinStrings.getString("search_No_search_result"));
        initPageView(contentView);
        setEmptyText(contentView, SkinStrings.getString("search_No_search_result"));
        // Starts with the empty state off; refreshAfterHide switches it later depending on whether
        // the adapter holds data.
        updateEmptyState(false);
    }

    @Override
    public void bindListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!inPager) {
                    FragmentSwitcher.popBackStack(getActivity());
                } else {
                    if (getActivity() instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                    }
                }
            }
        });
        // Both callbacks finish at once without loading anything, since all results come from the
        // search methods.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.loadmoreCompleted();
            }

        });
        // Checking a tab starts its search even before any key was entered; with an empty key the
        // filter below yields an empty list and the empty hint.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                onTabSelected(checkedId);
            }
        });
        //搜索的回调
        searchPopup.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
            // The HistoryItem argument is not used; the key is read later, inside the loader's
            // main-thread post, from searchPopup.getSearchKey().
            @Override
            public void onSearch(HistoryItem key) {
                //搜索
                if (tabIndex == 0) {
                    searchSongs();
                } else if (1 == tabIndex) {
                    searchArtists();
                } else if (2 == tabIndex) {
                    searchAlbums();
                }
            }
        });
        // The popup is shown anchored to the tapped box and this fragment is hidden; dismissing
        // the popup clears FragmentSwitcher's current fragment.
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchPopup.show(v);
                FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMainSearch.this);
            }
        });
        searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                FragmentSwitcher.clearCurrentFragment(getActivity());
            }
        });
        listView.setOnScrollListener(scrollListener);
    }

    /**
     * While the list scrolls the adapter is marked busy; loadItemImage is called per visible
     * position, clears the busy flag and loads that row's art.
     */
    ListScrollListener scrollListener = new ListScrollListener() {
        @Override
        public void onScrollBusy(AbsListView view, int scrollState) {
            AlbumListAdapter2 adapter = getListAdapter();
            if (adapter == null) {
                return;
            }
            adapter.setBusy(true);
        }

        @Override
        public void loadItemImage(AbsListView view, int position) {
            AlbumListAdapter2 adapter = getListAdapter();
            if (adapter == null) {
                return;
            }
            adapter.setBusy(false);

            // Nothing is loaded when no image view with the vicon tag is found for the position.
            ImageView albumIcon = FragTabPTRBase.findImageViewByTag(listView, position, R.id.vicon);
            if (albumIcon == null) {
                return;
            }
            AlbumInfo item = (AlbumInfo) adapter.getItem(position);
            if (item == null) {
                return;
            }
            // Art is requested as a square of the width_80 dimension, kept in the memory cache and
            // stored on disk as the source, with the adapter's default art as placeholder and
            // error image.
            int size = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_80);
            ImageLoadConfig.OverrideSize overrideSize = new ImageLoadConfig.OverrideSize(size, size);
            final ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false)
                    .setAsBitmap(true)
                    .setPlaceHolderResId(adapter.getDefaultArtResId())
                    .setErrorResId(adapter.getDefaultArtResId())
                    .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                    .setSize(overrideSize)
                    .build();
            // albumArtURI is filled by the loaders' art threads; rows bound before that are
            // redrawn by the notifyDataSetChanged those threads post.
            GlideMgtUtil.loadStringRes(appContext, albumIcon, item.albumArtURI, config, null);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
    };

    Drawable tabDrawable = null;

    @Override
    public void loadData() {
        // Only the skin is applied here; no music is queried until a search or a tab change.
        applySkin();
    }

    private void applyColors() {
        applyThemeColor(contentView, ThemeColors.colorPrimary);
        tabHostLayout.setBackgroundColor(ThemeColors.colorHeaderBg);
        // An app-wide flag decides whether the search button text uses the primary or the
        // secondary theme color.
        if (AppConfig.searchButtonUsesPrimaryColor) {
            searchButton.setTextColor(ThemeColors.colorPrimary);
        } else {
            searchButton.setTextColor(ThemeColors.colorSecondary);
        }
        if (rootLayout != null) {
            rootLayout.setBackgroundColor(ThemeColors.colorContentBg);
        }
        songRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        artistRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        albumRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        // Starts the highlight on the song tab, matching tabIndex 0.
        updateTabIndicator(0);
    }

    private void applySkin() {
        applyColors();
        int defFgColor = ThemeColors.colorSecondary;
        // The search image is tinted with the secondary color; if loading or tinting returns null
        // the image from the layout is kept.
        Drawable tintIcon = SkinStrings.loadDrawable(WAApplication.instance, 0, "icon_available_search_an");
        if (tintIcon != null) {
            tintIcon = SkinStrings.tintDrawable(WAApplication.instance, tintIcon, defFgColor);
            if (tintIcon != null) {
                searchImage.setImageDrawable(tintIcon);
            }
        }
    }

    /**
     * The tinted drawable is built once and cached in tabDrawable; the same instance is moved
     * between radios, so all three backgrounds are cleared before one is set. An index outside 0
     * to 2 leaves no tab highlighted.
     */
    private void updateTabIndicator(final int index) {
        if (tabDrawable == null) {
            tabDrawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabDrawable = SkinStrings.wrapDrawable(tabDrawable);
            tabDrawable = SkinStrings.applyTint(tabDrawable, ThemeColors.colorHighlight);
        }
        songRadio.setBackground(null);
        artistRadio.setBackground(null);
        albumRadio.setBackground(null);

        if (tabDrawable != null) {
            if (index == 0) {
                songRadio.setBackground(tabDrawable);
            } else if (1 == index) {
                artistRadio.setBackground(tabDrawable);
            } else if (2 == index) {
                albumRadio.setBackground(tabDrawable);
            }
        }
    }

    /**
     * The list is moved back to its first item after any headers before the new search. An unknown
     * id changes neither tabIndex nor the search, and the indicator is redrawn for the current
     * tab.
     */
    private void onTabSelected(final int checkedId) {
        listView.setSelectionAfterHeaderView();
        if (checkedId == songRadio.getId()) {
            tabIndex = 0;
            searchSongs();
        } else if (checkedId == artistRadio.getId()) {
            tabIndex = 1;
            searchArtists();
        } else if (checkedId == albumRadio.getId()) {
            tabIndex = 2;
            searchAlbums();
        }
        updateTabIndicator(tabIndex);
    }

    private void searchSongs() {
        // The dialog is closed in the loader's main-thread post after the query finishes.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadSongsInBackground();
            }
        }).start();
    }

    /**
     * Runs on a worker thread; only the handler post touches views and the adapter.
     */
    private void loadSongsInBackground() {
        final AlbumListAdapter2 adapter = getListAdapter();
        if (adapter == null) {
            return;
        }
        // A null result keeps the previous songList, or an empty one on the first search, so the
        // filter below still has a list to walk.
        Collection<AlbumInfo> localList = LocalMusicQuery.queryMusicSplitPage(titleSplitPage);
        if (localList != null) {
            List<AlbumInfo> tmpList = new ArrayList<AlbumInfo>();
            tmpList.addAll(localList);
            // Each search keeps a new list, so the list the adapter shows is never refilled here.
            songList = tmpList;
            // Sort keys are cached before sorting so the comparator finds them; titles without a
            // key are compared raw.
            cacheSortKeys(titleSplitPage, localList);
        } else if (songList == null) {
            songList = new ArrayList<AlbumInfo>();
        }
        Comparator<AlbumInfo> cpt = createSongComparator();
        if (cpt != null) {
            Collections.sort(songList, cpt);
        }
        // Runs on the main thread: shows the tabs, hides the prompt and the loading dialog, then
        // filters the sorted list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tabHostLayout.setVisibility(View.VISIBLE);
                searchMsgText.setVisibility(View.GONE);
                searchImage.setVisibility(View.GONE);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                pullRefreshLayout.loadmoreCompleted();
                // Matching is a case-insensitive substring test on the title; for example key
                // "Love" matches "lovely day" because "love" is found at index 0 of the lowercased
                // title. Items with an empty title are skipped, and an empty key leaves the result
                // empty.
                List<AlbumInfo> newSongList = new ArrayList<>();
                String key = searchPopup.getSearchKey();
                if (!TextUtils.isEmpty(key)) {
                    if (songList.size() > 0) {
                        for (final AlbumInfo albumInfoBean : songList) {
                            if (TextUtils.isEmpty(albumInfoBean.getTitle())) {
                                continue;
                            }
                            if (albumInfoBean.getTitle().toLowerCase().indexOf(key.toLowerCase()) != -1) {
                                newSongList.add(albumInfoBean);
                            }
                        }
                    }
                }
                songList = newSongList;

                // The hint becomes INVISIBLE rather than GONE when there are results, so the
                // layout keeps its space.
                if (newSongList.size() > 0) {
                    emptyHintText.setVisibility(View.INVISIBLE);
                } else {
                    LogHelper.AppLogger.log("MUZO-UI", "本地音乐搜索为空!");
                    emptyHintText.setVisibility(View.VISIBLE);
                }
                adapter.setMode(tabIndex);
                // assignSortLetters sets the name and sort letter on the same AlbumInfo objects
                // and returns a new list holding them, which becomes songList and the adapter's
                // data.
                List<AlbumInfo> sortList = assignSortLetters(newSongList);
                songList = sortList;
                adapter.setData(songList);
                adapter.setBusy(false);
                adapter.notifyDataSetChanged();
            }
        });
        // This thread reads songList when it starts, which is either the full sorted list or, if
        // the main-thread post has already run, the filtered one; both hold the same AlbumInfo
        // objects, so art set on either reaches the rows shown.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> artList = songList;
                for (int i = 0; i < artList.size(); i++) {
                    artList.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(artList.get(i));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The refresh is skipped when another tab became current, since the
                        // adapter then shows that tab's data.
                        if (tabIndex == 0) {
                            LogHelper.AppLogger.log("MUZO-UI", "本地音乐重刷图片!");
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    private void searchArtists() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadArtistsInBackground();
            }
        }).start();
    }

    /**
     * Unlike the song loader, a null query result gives an empty artist list rather than keeping
     * the previous one, and no sort letters are assigned.
     */
    private void loadArtistsInBackground() {
        final AlbumListAdapter2 adapter = getListAdapter();
        if (adapter == null) {
            return;
        }
        Collection<AlbumInfo> localList = LocalMusicQuery.queryMusicSplitPage(artistSplitPage);
        List<AlbumInfo> tmpList = new ArrayList<AlbumInfo>();
        if (localList != null) {
            tmpList.addAll(localList);
            cacheSortKeys(artistSplitPage, localList);
        }
        Comparator<AlbumInfo> cpt = createArtistComparator();
        if (cpt != null) {
            Collections.sort(tmpList, cpt);
        }
        artistList = tmpList;
        adapter.setBusy(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                tabHostLayout.setVisibility(View.VISIBLE);
                searchMsgText.setVisibility(View.GONE);
                searchImage.setVisibility(View.GONE);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                List<AlbumInfo> newArtistList = new ArrayList<>();
                String key = searchPopup.getSearchKey();
                // Same filter as for songs, applied to the artist name; for example key "AD"
                // matches "Adele" and "Radiohead".
                if (!TextUtils.isEmpty(key)) {
                    if (artistList.size() > 0) {
                        for (final AlbumInfo albumInfoBean : artistList) {
                            if (TextUtils.isEmpty(albumInfoBean.getArtist())) {
                                continue;
                            }
                            if (albumInfoBean.getArtist().toLowerCase().indexOf(key.toLowerCase()) != -1) {
                                newArtistList.add(albumInfoBean);
                            }
                        }
                    }
                }
                artistList = newArtistList;

                if (newArtistList.size() <= 0) {
                    emptyHintText.setVisibility(View.VISIBLE);
                } else {
                    emptyHintText.setVisibility(View.INVISIBLE);
                }
                adapter.setMode(tabIndex);
                adapter.setData(artistList);
                adapter.notifyDataSetChanged();
                adapter.setBusy(false);
                pullRefreshLayout.loadmoreCompleted();
            }
        });
        // Reads artistList when it starts, either the full sorted list or the filtered one; both
        // share the same AlbumInfo objects.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> artList = artistList;
                for (int i = 0; i < artList.size(); i++) {
                    artList.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(artList.get(i));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (1 == tabIndex) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    private void searchAlbums() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Please_wait"));
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadAlbumsInBackground();
            }
        }).start();
    }

    private void loadAlbumsInBackground() {
        final AlbumListAdapter2 adapter = getListAdapter();
        if (adapter == null) {
            return;
        }
        // The page is rewound before each query and advanced only after a non-empty result; for
        // example a search returning 50 albums leaves page at 2, but the next search sets it back
        // to 1, so every search reads the first page.
        albumSplitPage.page = 1;
        Collection<AlbumInfo> localList = LocalMusicQuery.queryMusicSplitPage(albumSplitPage);
        List<AlbumInfo> tmpList = new ArrayList<AlbumInfo>();

        if (localList != null) {
            tmpList.addAll(localList);
            cacheSortKeys(albumSplitPage, localList);
        }
        Comparator<AlbumInfo> cpt = createAlbumComparator();
        if (cpt != null) {
            Collections.sort(tmpList, cpt);
        }
        albumList = tmpList;
        if (localList != null && localList.size() > 0) {
            albumSplitPage.page++;
        }
        adapter.setBusy(false);
        handler.post(new Runnable() {
            @Override
            public void run() {
                tabHostLayout.setVisibility(View.VISIBLE);
                searchMsgText.setVisibility(View.GONE);
                searchImage.setVisibility(View.GONE);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                List<AlbumInfo> newAlbumList = new ArrayList<>();
                String key = searchPopup.getSearchKey();
                // Same case-insensitive substring filter, applied to the album name; albums with
                // an empty name never match.
                if (!TextUtils.isEmpty(key)) {
                    if (albumList.size() > 0) {
                        for (final AlbumInfo albumInfoBean : albumList) {
                            if (TextUtils.isEmpty(albumInfoBean.getAlbum())) {
                                continue;
                            }
                            if (albumInfoBean.getAlbum().toLowerCase().indexOf(key.toLowerCase()) != -1) {
                                newAlbumList.add(albumInfoBean);
                            }
                        }
                    }
                }
                albumList = newAlbumList;

                if (newAlbumList.size() <= 0) {
                    emptyHintText.setVisibility(View.VISIBLE);
                } else {
                    emptyHintText.setVisibility(View.INVISIBLE);
                }
                adapter.setMode(tabIndex);
                adapter.setData(albumList);
                adapter.notifyDataSetChanged();
                adapter.setBusy(false);
                pullRefreshLayout.loadmoreCompleted();
            }
        });
        // Reads albumList when it starts and fills albumArtURI on each item; the refresh is posted
        // only while the album tab is still current.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<AlbumInfo> artList = albumList;
                for (int i = 0; i < artList.size(); i++) {
                    artList.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(artList.get(i));
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (2 == tabIndex) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Plays the given list from index as a local music source with an empty search URL and no
     * radio flag; the cast requires the hosting activity to be a MusicContentPagersActivity.
     */
    protected void playAlbumList(final int index, List<AlbumInfo> albumList) {
        SourceItemBase sourceMedia = new SourceItemBase();
        sourceMedia.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        sourceMedia.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
        sourceMedia.SearchUrl = "";
        sourceMedia.isRadio = false;
        PlaybackService.play(sourceMedia, albumList, index);
        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
    }

    /**
     * Prepares and shows the options dialog for the tapped item. Option 0 is always disabled;
     * option 6 follows the artist and option 7 the album, each enabled only when the value is
     * non-null, not "<UNKNOWN>" in any case and not blank. For example an artist of "  " trims to
     * empty and "<unknown>" uppercases to "<UNKNOWN>", so both disable option 6.
     */
    public void onAlbumItemClick(final int index, List<AlbumInfo> albumList) {
        showTrackList(albumList, index);
        setOptionEnabled(0, false);
        refreshAddVisibility();
        AlbumInfo mAlbumInfo = albumList.get(index);
        if (mAlbumInfo.artist != null && !mAlbumInfo.artist.toUpperCase().equals("<UNKNOWN>") && mAlbumInfo.artist.trim().length() != 0) {
            setOptionEnabled(6, true);
        } else {
            setOptionEnabled(6, false);
        }
        if (mAlbumInfo.album != null && !mAlbumInfo.album.toUpperCase().equals("<UNKNOWN>") && mAlbumInfo.album.trim().length() != 0) {
            setOptionEnabled(7, true);
        } else {
            setOptionEnabled(7, false);
        }
        showOptionsDialog(listView);
    }

    /**
     * A row click opens the options dialog; a row action depends on tabIndex: songs start playback
     * from that row, while artists and albums open a details fragment over vfrag and hide this
     * one.
     */
    private AlbumListAdapter2 createAdapter() {
        AlbumListAdapter2 adapt = new AlbumListAdapter2(getActivity());
        adapt.setOnItemClickListener(new AlbumListAdapter2.ItemClickListener() {
            @Override
            public void onItemClick(final int index, List<AlbumInfo> albumList) {
                onAlbumItemClick(index, albumList);
            }
        });
        adapt.setOnItemActionListener(new AlbumListAdapter2.ItemActionListener() {
            @Override
            public void onItemAction(final int index, List<AlbumInfo> albumList) {
                if (tabIndex == 0) {
                    playAlbumList(index, albumList);
                } else if (tabIndex == 1) {
                    FragNormalLocalMusicArtistDetails frag = new FragNormalLocalMusicArtistDetails();
                    // The details screen receives only the artist name of the chosen row.
                    frag.setArtistName(albumList.get(index).artist);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMainSearch.this);
                } else if (tabIndex == 2) {
                    FragNormalLocalMusicAlbumDetails frag = new FragNormalLocalMusicAlbumDetails();
                    // The album details screen receives the album name of the chosen row.
                    frag.setAlbumKey(albumList.get(index).album);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMainSearch.this);
                }

            }

        });
        return adapt;
    }

    /**
     * When the list has header or footer views, getAdapter returns a HeaderViewListAdapter, so the
     * wrapped AlbumListAdapter2 is unwrapped; the cast assumes no other adapter type is set.
     */
    private AlbumListAdapter2 getListAdapter() {
        if (listView == null) {
            return null;
        }
        return (listView.getAdapter() instanceof HeaderViewListAdapter) ?
                (AlbumListAdapter2) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()
                : (AlbumListAdapter2) listView.getAdapter();
    }

    /**
     * For example, if only one of two titles has a cached key, both raw titles go to
     * StringCompareUtil instead.
     */
    protected Comparator<AlbumInfo> createSongComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo o1, AlbumInfo o2) {
                // When both titles have a cached sort key, those keys are compared ignoring case.
                // Otherwise the raw titles are compared with StringCompareUtil.
                String k1 = sortKeyCache.get(o1.title);
                String k2 = sortKeyCache.get(o2.title);
                if (k1 != null && k2 != null) {
                    return k1.compareToIgnoreCase(k2);
                } else {
                    return StringCompareUtil.compareStrings(o1.title, o2.title);
                }
            }
        };
    }

    /**
     * Albums follow the same rule as titles: cached keys compared ignoring case when both exist,
     * otherwise the raw album names.
     */
    protected Comparator<AlbumInfo> createAlbumComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo o1, AlbumInfo o2) {
                String k1 = sortKeyCache.get(o1.album);
                String k2 = sortKeyCache.get(o2.album);
                if (k1 != null && k2 != null) {
                    return k1.compareToIgnoreCase(k2);
                } else {
                    return StringCompareUtil.compareStrings(o1.album, o2.album);
                }
            }
        };
    }

    /**
     * Same rule for artist names, except that any exception during the comparison is treated as
     * equal, returning 0.
     */
    protected Comparator<AlbumInfo> createArtistComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo o1, AlbumInfo o2) {
                try {
                    String k1 = sortKeyCache.get(o1.artist);
                    String k2 = sortKeyCache.get(o2.artist);
                    if (k1 != null && k2 != null) {
                        return k1.compareToIgnoreCase(k2);
                    } else {
                        return StringCompareUtil.compareStrings(o1.artist, o2.artist);
                    }
                } catch (Exception e) {
                    return 0;
                }
            }
        };
    }

    // Fills the in-memory sort key map, reading from and writing to the persistent cache
    private void cacheSortKeys(MusicSplitPageItem pageItem, Collection<AlbumInfo> infos) {
        AlbumInfo info;
        String key = null;
        String sortKey = null;
        Iterator<AlbumInfo> inf = infos.iterator();
        while (inf.hasNext()) {
            info = inf.next();
            if (pageItem == null || info == null) {
                continue;
            }
            key = null;
            // classify picks the field to key on: 2 the title, 0 the artist, 1 the album; any
            // other value leaves key null and the item is skipped.
            if (pageItem.classify == 2) {
                key = info.title;
            } else if (pageItem.classify == 0) {
                key = info.artist;
            } else if (pageItem.classify == 1) {
                key = info.album;
            }
            if (key == null) {
                continue;
            }
            // Strings already in the in-memory map are not looked up again, so each distinct
            // string is resolved once per process.
            if (sortKeyCache.containsKey(key)) {
                continue;
            }
            // The persistent SortKeyCache is consulted first; only on a miss is the key computed
            // with SortKeyUtil and written back, so later runs avoid the conversion.
            sortKey = SortKeyCache.getSortKey(key);
            if (sortKey == null) {
                sortKey = SortKeyUtil.toSortKey(key, "");
                // A string with no computable key gets no entry, and the comparators then fall
                // back to raw comparison for it.
                if (sortKey == null) {
                    continue;
                }
                SortKeyCache.putSortKey(key, sortKey);
            }
            if (sortKey != null) {
                sortKeyCache.put(key, sortKey);
            }
        }
    }

    /**
     * Returns null for null input. Each bean's name is set to its title and its sort letter to the
     * first character of CharacterSorter's string, uppercased; for example a sort string "beatles"
     * gives "B", while one starting with "3" or an empty one gives "#". The input beans are
     * changed in place.
     */
    private List<AlbumInfo> assignSortLetters(List<AlbumInfo> beans) {
        if (beans == null) {
            return null;
        }
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        for (int index = 0; index < beans.size(); index++) {
            AlbumInfo bean = null;
            bean = beans.get(index);
            bean.setName(beans.get(index).getTitle());
            String pinyin = pinyinSorter.toSortString(beans.get(index).getTitle());
            String sortString = "";
            if (!StringUtils.isEmpty(pinyin)) {
                sortString = pinyin.substring(0, 1).toUpperCase();
            }
            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                bean.setSortLatters(sortString.toUpperCase());
            } else {
                bean.setSortLatters("#");
            }
            list.add(bean);
        }
        return list;
    }

    /**
     * Runs on the handler. When the adapter holds data, the song tab is reset to songList and the
     * empty state is cleared; the artist and album tabs only clear the empty state. An empty
     * adapter shows the empty state.
     */
    private void refreshAfterHide() {
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {

            @Override
            public void run() {
                AlbumListAdapter2 adapter = getListAdapter();
                if (adapter == null) {
                    return;
                }
                if (adapter.getData() != null && adapter.getData().size() > 0) {
                    if (tabIndex == 0) {
                        adapter.setBusy(false);
                        adapter.setData(songList);
                        adapter.notifyDataSetChanged();
                    }
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }
        });
    }

    /**
     * Observer callback that reacts only to a MessageMenuObject of type TYPE_FRAGMENT_HIDE; all
     * other messages are ignored.
     */
    @Override
    public void update(Observable arg0, Object arg1) {
        if (arg1 instanceof MessageMenuObject && ((MessageMenuObject) arg1).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            refreshAfterHide();
        }
    }
}
