/*
 * Shows one Deezer search result list and pages through it with pull-up loading. setItem supplies
 * the query entry and its URL. When the adapter is empty, onResume fetches the first page, and
 * pulling from the end requests item.data.paging.next. Both paths report to one ResultCallback,
 * which passes results to handleResult; that method replaces item with the newest page, so the
 * next pull follows its paging link, and it either replaces or appends the adapter's rows. Taps
 * open artist, album or playlist pages or play a track by page, and long presses open an options
 * menu for the entry.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerSearchResult extends FragDeezerBase {
    View header;
    private TextView title;
    private Button backButton, moreButton;
    private DeezerEntry item = null;
    private ItemListAdapter adapter = null;
    private String searchUrlPrefix = "";

    /**
     * A null item is ignored so the earlier one is kept. At play time a page number is appended to
     * the prefix: a URL U becomes U&p=, then U&p=3 for page 3.
     */
    public void setItem(DeezerEntry item) {
        if (item == null)
            return;
        this.item = item;

        searchUrlPrefix = item.url + "&p=";
    }

    String titleText = "";

    /**
     * Only stores the text; initView copies it into the header once, so a call after the view
     * exists leaves the header unchanged.
     */
    public void setTitleText(String txt) {
        if (txt != null)
            titleText = txt;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the view once per instance; later calls return the same rootView with
        // its adapter and rows intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initView();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initView() {
        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        title.setText(titleText);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        adapter = new ItemListAdapter(this);
        listView.setAdapter(adapter);

        // Rows already carried by the item show at once; otherwise the list stays empty until
        // onResume's request fills it.
        if (item != null && item.data != null && item.data.items != null && item.data.items.size() > 0) {
            adapter.setData(item.data.items);
        }
    }

    @Override
    public void bindListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A request is sent only when the current page has a next link; without one the
                // indicator is still stopped, so the list does not stay in its refreshing state.
                if (item != null && item.data != null && item.data.paging != null
                        && !StringUtils.isEmpty(item.data.paging.next)) {
                    if (searchCallback == null)
                        searchCallback = new ResultCallback();
                    // Saved so onFailure retries the same request.
                    currentUrl = item.data.paging.next;
                    DeezerApi.request(currentUrl, true, searchCallback);
                } else {
                    finishRefresh();
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }
        });

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {

            @Override
            public void onItemClick(int position, List<DeezerEntry> entries) {
                DeezerEntry entry = entries.get(position);
                if (entry == null)
                    return;
                // Ids are matched by case-insensitive substring in the order artist, track, album,
                // playlist, so an id containing several of these words takes the first matching
                // branch.
                if (entry.id.toLowerCase().contains("artist")) {
                    FragDeezerArtistDetail artistFragment = new FragDeezerArtistDetail();
                    artistFragment.setArtist(entry);
                    addFragment(getActivity(), R.id.vfrag, artistFragment, true);
                } else if (entry.id.toLowerCase().contains("track")) {
                    if (position < 0 || position >= entries.size())
                        return;

                    // The page size defaults to 20 unless the result reports a positive limit.
                    // Example with 20: tapping position 45 gives page 45 / 20 + 1 = 3 and index 45
                    // % 20 = 5; with 45 loaded rows there are 45 / 20 = 2 full pages plus 1 for
                    // the remainder, so TotalPages is 3.
                    int trackCountEveryPage = 20;
                    if (item != null && item.data != null && item.data.paging != null
                            && item.data.paging.limit > 0)
                        trackCountEveryPage = item.data.paging.limit;
                    int currentPageNumber = (position / trackCountEveryPage) + 1;
                    int currentTrackIndex = position % trackCountEveryPage;
                    SourceItemBase bean = new SourceItemBase();
                    bean.Name = item.name;
                    bean.Source = "Deezer";
                    bean.SearchUrl = searchUrlPrefix + currentPageNumber;
                    int TotalPageNumber = (adapter.getCount() / trackCountEveryPage)
                            + (((adapter.getCount() % trackCountEveryPage) == 0) ? 0 : 1);
                    bean.CurrentPage = currentPageNumber;
                    bean.TotalPages = TotalPageNumber;

                    // Placeholder slots for the page; the player fetches the real tracks by SearchUrl
                    List<AlbumInfo> currentPageTracks = new ArrayList<AlbumInfo>();
                    for (int i = 0; i < trackCountEveryPage; i++) {
                        currentPageTracks.add(new AlbumInfo());
                    }

                    // The login flag is 1 only when user info exists and its msg equals
                    // "Auto_Define"; missing user info or any other msg gives 0.
                    if (AccountManager.getInstance().getUserInfo() != null) {
                        bean.userID = AccountManager.getInstance().getUserInfo().user_name;
                        if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                            bean.isLogin = 1;
                        } else {
                            bean.isLogin = 0;
                        }
                    } else {
                        bean.isLogin = 0;
                    }
                    bean.sourceVersion = "1.0";

                    PlaybackService.play(bean, currentPageTracks, currentTrackIndex);
                    // The loading indicator is shown after the play request has been handed to
                    // PlaybackService.
                    showLoading(true);
                } else if (entry.id.toLowerCase().contains("album")) {
                    FragDeezerAlbumDetail albumFragment = new FragDeezerAlbumDetail();
                    albumFragment.setAlbum(entry);
                    addFragment(getActivity(), R.id.vfrag, albumFragment, true);
                } else if (entry.id.toLowerCase().contains("playlist")) {
                    FragDeezerPlaylistDetail playlistFragment = new FragDeezerPlaylistDetail();
                    playlistFragment.setPlaylist(entry);
                    addFragment(getActivity(), R.id.vfrag, playlistFragment, true);
                }
            }
        });

        adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
            @Override
            public void onItemLongClick(int position, List<DeezerEntry> entries) {
                // The long press loads the single entry, converted to AlbumInfo, into the options
                // sheet. Only track entries show the open-artist and open-album options and
                // refresh the queue button; artist, album and playlist entries hide the playlist,
                // queue and open options. Album entries skip the favorite-status lookup.
                DeezerEntry entry = entries.get(position);
                if (entry == null)
                    return;
                if (entry.id.toLowerCase().contains("artist")) {

                    entry = entries.get(position);
                    if (entry == null)
                        return;
                    List<AlbumInfo> list = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(entry)});
                    showTrackList(list, 0);
                    setTitleText(entry.title);
                    setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);

                    fetchFavoriteStatus(entries, position);
                    showOptionsDialog(rootView);
                } else if (entry.id.toLowerCase().contains("track")) {
                    entry = entries.get(position);
                    if (entry == null)
                        return;
                    List<AlbumInfo> list = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(entry)});
                    showTrackList(list, 0);
                    setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                    setTitleText(entry.title);

                    fetchFavoriteStatus(entries, position);
                    updateQueueButton();
                    showOptionsDialog(rootView);
                } else if (entry.id.toLowerCase().contains("album")) {
                    entry = entries.get(position);
                    if (entry == null)
                        return;
                    List<AlbumInfo> list = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(entry)});
                    showTrackList(list, 0);
                    setTitleText(entry.title);
                    setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                    showOptionsDialog(rootView);
                } else if (entry.id.toLowerCase().contains("playlist")) {
                    entry = entries.get(position);
                    if (entry == null)
                        return;
                    List<AlbumInfo> list = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(entry)});
                    showTrackList(list, 0);
                    setTitleText(entry.title);
                    setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);

                    fetchFavoriteStatus(entries, position);
                    showOptionsDialog(rootView);
                }
            }
        });
    }

    /**
     * Posts onRefreshComplete through the handler, so the pull indicator is stopped on the
     * handler's thread after the current call returns, whichever thread reported the result.
     */
    private void finishRefresh() {
        handler.post(new Runnable() {

            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Only a pull-up from the end of the list triggers loading; pull-down does nothing.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setJustScrolling(false);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragDeezerSearch searchFragment = new FragDeezerSearch();
                addFragment(getActivity(), R.id.vfrag, searchFragment, true);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Without an item there is no URL to load.
        if (item == null)
            return;
        // Loads only when the adapter is empty, so returning to this fragment keeps rows already
        // paged in instead of fetching page one again.
        if (adapter.getData() == null || adapter.getData().size() == 0) {
            if (searchCallback == null)
                searchCallback = new ResultCallback();
            // The loading indicator is capped at 15000 ms, that is 15 s.
            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);

            currentUrl = item.url;
            // The directly returned entry is handled with cached set to true, and results arriving
            // through searchCallback use false, so a null or empty direct result neither dismisses
            // the dialog nor shows the empty layout.
            DeezerEntry resultEntry = DeezerApi.request(currentUrl, false, searchCallback);
            handleResult(resultEntry, false, true);
        }
    }

    /**
     * A scrolling result appends and any other result replaces the rows; cached suppresses the
     * no-result handling. Example: a scrolled page with 20 items is added after the existing rows,
     * while a scrolled page with no items shows a "no more" toast and leaves the rows as they are.
     */
    private void handleResult(DeezerEntry entry, boolean scrolling, boolean cached) {
        if (entry == null) {
            if (!cached) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }
        // Item is replaced before the emptiness check, so even an empty page's paging decides
        // whether the next pull sends a request.
        item = entry;
        boolean hasMore = false;
        if (entry.data != null && entry.data.items != null && entry.data.items.size() > 0)
            hasMore = true;

        if (scrolling) {
            if (!hasMore) {
                String noMoreTxt = SkinStrings.getString(WAApplication.instance, 0, "deezer_No_more");
                WAApplication.instance.showToast(getActivity(), true, noMoreTxt);
            } else {
                // Appends to the adapter's own list and hands it back; if getData returns null
                // nothing is appended.
                List<DeezerEntry> items = adapter.getData();
                if (items != null) {
                    items.addAll(entry.data.items);
                    adapter.setData(items);
                }
            }
        } else {
            if (!hasMore) {
                if (!cached) {
                    adapter.setData((List<DeezerEntry>) null);
                    showEmptyLayout(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "deezer_No_results"));
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            } else {
                adapter.setData(entry.data.items);
                showEmptyLayout(rootView, false, null);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    }

    @Override
    public void initData() {
    }

    /**
     * Last URL requested by either the first load or a pull-up; onFailure resends whatever is
     * stored here.
     */
    String currentUrl = "";
    /**
     * Created by the first request from onResume or a pull-up and reused after that.
     */
    ResultCallback searchCallback = null;

    class ResultCallback implements DeezerApi.ListCallback<DeezerEntry> {

        /**
         * One instance serves both first loads and scrolling, so failures count across them. The
         * counter resets on any non-null result and on giving up. After the first failure up to 3
         * retries follow, 4 requests in all, then the indicator and dialog are cleared and login is
         * triggered.
         */
        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry, boolean scrolling) {
            // A null success is ignored entirely: the retry counter is kept and the refresh
            // indicator is not stopped.
            if (entry == null)
                return;
            retryCount = 0;
            finishRefresh();
            handleResult(entry, scrolling, false);
        }

        @Override
        public void onFailure(Throwable e, boolean scrolling) {
            retryCount++;
            if (retryCount <= 3) {
                // Resends with the same scrolling flag and this callback, so the retried page is
                // still appended or replaced the way the failed one would have been.
                DeezerApi.request(currentUrl, scrolling, this);
            } else {
                retryCount = 0;
                // Called directly here rather than through finishRefresh.
                listView.onRefreshComplete();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.appLogger.log("MUZO-UI", "Deezer FragDeezerSearchResult获取resultEntry失败超过3次");
                loginDeezer(null);
            }
        }

    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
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
