/*
 * Shows a pageable list of Deezer tracks for one entry in a pull-to-refresh list. On resume it
 * fetches the entry's URL if the adapter is empty, and pulling up from the end fetches the paging
 * "next" URL. Both loads share one TrackLoadCallback, whose results reach handleLoadResult, which
 * replaces currentEntry and either appends to or replaces the adapter data. A tap builds a
 * SourceItemBase for the page holding the track and sends it to playback or to the alarm helper,
 * while a long press opens the options dialog. setCurrentEntry and the header setters must run
 * before onCreateView, because initViews reads them only when the root view is first inflated.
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
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.AppLogger;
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
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerRecommandationTracks extends FragDeezerBase {
    /**
     * Entry being listed; every non-null load result replaces it, so after a pull-up it carries
     * the latest page's paging data rather than the first page's.
     */
    private DeezerEntry currentEntry = null;
    private ItemListAdapter adapter = null;

    /**
     * URL from setCurrentEntry; loads never overwrite it, so the tap handler builds page URLs from
     * the original entry.
     */
    private String entryUrl = "";

    String title = "";
    String emptyText = "";

    // 是否显示页头
    private boolean showHeader = false;
    private View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    /**
     * When true, a successful favorite removal also drops every row with the same id and
     * re-requests currentEntry.url.
     */
    public boolean removeOnUnfavorite = false;

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setEmptyText(String emptyText) {
        this.emptyText = emptyText;
    }

    public void setCurrentEntry(DeezerEntry entry) {
        if(entry == null) return;
        // Null is ignored, and so is an entry with the same url, which keeps data already loaded
        // for that entry.
        if(this.currentEntry != null && this.currentEntry.url.equals(entry.url)) return;

        this.currentEntry = entry;
        entryUrl = currentEntry.url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and wiring happen only while rootView is null, so a fragment shown again
        // reuses the same views, adapter and loaded pages.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        // Header views are looked up only when showHeader is true; otherwise backButton and
        // moreButton stay null, which bindListeners checks before attaching listeners.
        if(showHeader) {
            headerView = rootView.findViewById(R.id.vheader);
            headerView.setVisibility(View.VISIBLE);
            titleView = (TextView) rootView.findViewById(R.id.vtitle);
            titleView.setText(title);
            backButton = (Button) rootView.findViewById(R.id.vback);
            moreButton = (Button) rootView.findViewById(R.id.vmore);
            moreButton.setVisibility(View.VISIBLE);
        }
        initPageView(rootView);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(null);
        adapter = new ItemListAdapter(this);
        listView.setAdapter(adapter);

        // Items already carried by the entry are shown at once, and a non-empty adapter makes
        // onResume skip its request.
        if(currentEntry != null && currentEntry.data != null && currentEntry.data.items != null && currentEntry.data.items.size() > 0) {
            adapter.setData(currentEntry.data.items);
        }
    }

    @Override
    public void bindListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // With no next page the spinner must still be stopped, or the list stays in its
                // refreshing state.
                if (currentEntry == null || currentEntry.data == null || currentEntry.data.paging == null || StringUtils.isEmpty(currentEntry.data.paging.next)) {
                    completeRefresh();
                    return;
                }

                // One callback is created lazily and shared with onResume, so both paths share its
                // retry count.
                if(loadCallback == null) {
                    loadCallback = new TrackLoadCallback();
                }

                // Stored so that onFailure retries exactly this URL.
                loadUrl = currentEntry.data.paging.next;
                DeezerApi.request(loadUrl, true, loadCallback);
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }
        });

        if(showHeader) {
            if (backButton != null) {
                backButton.setOnClickListener(headerClickListener);
            }

            if (moreButton != null) {
                moreButton.setOnClickListener(headerClickListener);
            }
        }

        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
            @Override
            public void onItemClick(int position, List<DeezerEntry> listData) {
                // 获取Song Entry
                DeezerEntry entry = listData.get(position);
                if(entry == null) return;
                if(entry.streamUrl == null) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
                    return;
                }

                // Page size falls back to 20 when the entry has no positive paging limit.
                int pageSize = 20;
                if(currentEntry != null && currentEntry.data != null && currentEntry.data.paging != null && currentEntry.data.paging.limit > 0) {
                    pageSize = currentEntry.data.paging.limit;
                }

                // Example with pageSize 20 and position 45: pageIndex 3 and indexInPage 5. With 47
                // loaded items, pageCount is 47/20 = 2 plus 1 for the remainder, giving 3.
                int pageIndex = position /pageSize + 1;
                int indexInPage = position % pageSize;
                int pageCount = adapter.getCount() / pageSize + (adapter.getCount() % pageSize == 0 ? 0 : 1);

                // 创建SourceItemBase对象
                SourceItemBase item = new SourceItemBase();
                item.Name = currentEntry.name;
                item.Source = "Deezer";
                item.SearchUrl = entryUrl;
                // Page 1 uses the bare entry URL, and later pages append the 1-based page index,
                // as in entryUrl + "?p=3".
                if(pageIndex > 1) {
                    item.SearchUrl = entryUrl + "?p=" + pageIndex;
                }
                item.CurrentPage = pageIndex;
                item.TotalPages = pageCount;
                // userID is set whenever user info exists, but isLogin is 1 only when its msg
                // equals "Auto_Define"; any other case gives 0.
                if(AccountManager.getInstance().getUserInfo() == null) {
                    item.isLogin = 0;
                } else {
                    item.userID = AccountManager.getInstance().getUserInfo().user_name;
                    if(AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                        item.isLogin = 1;
                    } else {
                        item.isLogin = 0;
                    }
                }
                item.sourceVersion = "1.0";

                // Each loaded track is converted in adapter order, and the whole list goes to
                // playback together with indexInPage.
                List<AlbumInfo> list = new ArrayList<>();
                List<DeezerEntry> entryList = adapter.getData();
                for(int i = 0; i < entryList.size(); ++i) {
                    AlbumInfo info = DeezerAlbumInfo.convert(entryList.get(i));
                    list.add(info);
                }

                // 播放歌曲
                if (alarmMode) {
                    // Alarm mode stores the 1-based list position as a string and passes a single
                    // empty AlbumInfo instead of the converted list.
                    item.LastPlayIndex = (position+1)+"";
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), item, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}));
                } else {
                    PlaybackService.play(WAApplication.instance.currentDevice, item, list, indexInPage);
                    showLoading(true);
                }
            }
        });

        adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
            @Override
            public void onItemLongClick(int position, List<DeezerEntry> listData) {
                // The long-pressed track becomes the dialog's only AlbumInfo, passed with index 0,
                // and the artist and album items are shown before the entry's own actions adjust
                // the menu.
                if(listData == null) return;

                // 获取Song Entry
                DeezerEntry entry = listData.get(position);
                if(entry == null) return;

                List<AlbumInfo> list = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(entry)});
                FragDeezerRecommandationTracks.this.showTrackList(list , 0);

                FragDeezerRecommandationTracks.this.setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                FragDeezerRecommandationTracks.this.updateMenuItems(entry.actions);

                // 请求Favorite状态
                FragDeezerRecommandationTracks.this.fetchFavoriteStatus(listData, position);

                // An unplayable track keeps the queue-next item visible but disabled; for a
                // playable one, updateQueueButton decides its state.
                if(entry.streamUrl == null) {
                    FragDeezerRecommandationTracks.this.setItemsVisible(true, new int[]{MENU_QUEUE_NEXT});
                    FragDeezerRecommandationTracks.this.setItemEnabled(MENU_QUEUE_NEXT, false);
                } else {
                    FragDeezerRecommandationTracks.this.updateQueueButton();
                }
                FragDeezerRecommandationTracks.this.showOptionsDialog(FragDeezerRecommandationTracks.this.rootView);
            }
        });
    }

    private void completeRefresh() {
        // onRefreshComplete is posted through the fragment's handler, so it runs on that handler's
        // thread whichever thread the callback came from.
        handler.post(new Runnable() {
            @Override
            public void run() {
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void initData() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only pull-from-end is enabled, which is why onPullDownToRefresh is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setJustScrolling(false);
    }

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());

            } else if(v == moreButton) {
                FragDeezerSearch frag = new FragDeezerSearch();
                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, frag, true);

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if(currentEntry == null) return;

        // A fetch happens only when nothing is shown, so returning to the fragment keeps appended
        // pages. The loading dialog is timed to 15000 ms.
        if(adapter.getData() == null || adapter.getData().size() == 0) {
            if(loadCallback == null) {
                loadCallback = new TrackLoadCallback();
            }

            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);
            // Always the first page, taken from currentEntry.url, passed with loadMore false so
            // that the result replaces the list.
            loadUrl = currentEntry.url;
            DeezerApi.request(loadUrl, false, loadCallback);
        }

        // Restores the scroll position that onPause saved.
        listView.getRefreshableView().setSelectionFromTop(savedFirstPosition, savedTopOffset);
    }

    int savedFirstPosition = 0;
    int savedTopOffset = 0;

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and its top pixel offset; the offset is 0 when no child is
        // laid out.
        savedFirstPosition = listView.getRefreshableView().getFirstVisiblePosition();
        View v = listView.getRefreshableView().getChildAt(0);
        savedTopOffset = (v == null) ? 0 : v.getTop();
    }

    String loadUrl = "";
    TrackLoadCallback loadCallback = null;

    /**
     * A null entry only clears the loading dialog, and only for a network result. For loadMore, an
     * empty page toasts "No more", and otherwise items are appended to the adapter's own list. For
     * a first load, an empty network result clears the list and shows emptyText, while an empty
     * cached result leaves the list as it is.
     */
    private void handleLoadResult(DeezerEntry entry, boolean loadMore, boolean fromCache) {
        if(entry == null) {
            if(!fromCache) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        currentEntry = entry;
        boolean hasData = entry.data != null && entry.data.items != null && entry.data.items.size() > 0;

        if(loadMore) {
            if(!hasData) {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_No_more"));
            } else {
                List<DeezerEntry> current = adapter.getData();
                // If the adapter holds no list yet, the appended page is dropped.
                if(current != null) {
                    current.addAll(entry.data.items);
                    adapter.setData(current);
                }
            }

        } else {
            if(!hasData) {
                if(!fromCache) {
                    adapter.setData((List<DeezerEntry>) null);
                    showEmptyLayout(rootView, true, emptyText);
                }

            } else {
                adapter.setData(entry.data.items);
                showEmptyLayout(rootView, false, null);
            }
        }

        // The dialog is dismissed for every non-null result, cached ones included.
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * onSuccess ignores a null entry and leaves the spinner running. onFailure retries loadUrl
     * with the same loadMore flag while the count is 1 to 3. The fourth consecutive failure resets
     * the count, stops the spinner, dismisses the dialog, logs the failure and calls loginDeezer.
     */
    class TrackLoadCallback implements DeezerApi.ListCallback<DeezerEntry> {
        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry, boolean loadMore) {
            if(entry == null) return;
            retryCount = 0;
            completeRefresh();
            handleLoadResult(entry, loadMore, false);
        }

        @Override
        public void onFailure(Throwable error, boolean loadMore) {
            retryCount++;
            if(retryCount <= 3) {
                DeezerApi.request(loadUrl, loadMore, this);

            } else {
                retryCount = 0;
                listView.onRefreshComplete();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                AppLogger.log("ACME-UI", "Deezer FragDeezerTracks获取trackEntry失败超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * Keeps the track being unfavorited and its action URL so that a failure can repeat the same
     * request.
     */
    class FavoriteRemoveCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private int retryCount = 0;
        private DeezerEntry entry = null;
        private String entryUrl;

        public FavoriteRemoveCallback(DeezerEntry entry, String url) {
            this.entry = entry;
            this.entryUrl = url;
        }

        @Override
        public void onSuccess(DeezerEntry item) {
            if(item == null) return;
            retryCount = 0;

            WAApplication.instance.showToast(getActivity(), true, item.message);

            if(removeOnUnfavorite && entry != null) {
                List<DeezerEntry> list = adapter.getData();
                if(list == null || list.size() == 0) return;

                // Walking backwards keeps remove(i) from shifting rows not yet visited, and every
                // row whose id matches is removed, duplicates included.
                for(int i = list.size() - 1; i >= 0; --i) {
                    DeezerEntry e = list.get(i);
                    if(e == null) continue;

                    if(e.id.equals(entry.id)) {
                        list.remove(i);
                    }
                }

                adapter.setData(list);
                // Re-requests the entry's URL with no callback argument after the list has been
                // trimmed locally.
                DeezerApi.request(currentEntry.url, null);
            }
        }

        @Override
        public void onFailure(Throwable e) {
            retryCount++;
            // The count rises on every failure, but a retry is sent only when both the URL and the
            // entry are set. After three retries, the next failure logs the failure and calls
            // loginDeezer.
            if(retryCount <= 3) {
                if(!StringUtils.isEmpty(entryUrl) && entry != null) {
                    DeezerApi.request(entryUrl, this);
                }
            } else {
                AppLogger.log("ACME-UI", "Deezer FragDeezerTracks1 RemoveFromFavorite失败超过3次");
                loginDeezer(null);
            }
        }
    }

    @Override
    protected void removeFromFavorites() {
        // Reads the dialog's selected AlbumInfo and sends the first action whose id contains
        // "favorite.remove". The dialog is dismissed whether or not such an action exists.
        if (!isReady()) return;

        AlbumInfo album = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if(album == null || !(album instanceof DeezerAlbumInfo)) {
            return;
        }
        DeezerAlbumInfo info = (DeezerAlbumInfo) album;
        if(info.deezerEntry == null || info.deezerEntry.actions == null || info.deezerEntry.actions.size() == 0) {
            return;
        }

        for(int i = 0; i < info.deezerEntry.actions.size(); ++i) {
            DeezerEntry e = info.deezerEntry.actions.get(i);
            if(e.id.contains("favorite.remove")) {
                DeezerApi.request(e.url, new FavoriteRemoveCallback(info.deezerEntry, e.url));
                break;
            }
        }

        if(optionsDialog != null && optionsDialog.isShowing()) {
            optionsDialog.dismiss();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            // On a fragment-hide message, notifyDataSetChanged is posted through the handler so
            // the rows are redrawn from the adapter's current data.
            if(((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
