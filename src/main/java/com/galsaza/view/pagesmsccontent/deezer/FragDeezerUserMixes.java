/*
 * Lists a Deezer user's mixes and, on a tap, plays the mix or stores it as an alarm source.
 * onResume loads the entry url, and pulling up from the list end loads the next page from
 * entry.data.paging.next. Both loads share one RefreshCallback and the entryUrl field, which holds
 * the last requested url so that retries repeat it. onEntryLoaded makes each non-null result the
 * new entry, so the next-page link comes from the latest page. A long press opens an options
 * dialog whose favorite-remove action goes through FavoriteCallback, which drops the mix from the
 * list on success.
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
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.DeezerMixAdapter;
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

import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerUserMixes extends FragDeezerBase {
    /**
     * Header title. Null is ignored, and the value is read only in initViews, so it must be set
     * before the view is created.
     */
    String title = "";

    public void setTitle(String text) {
        if (text == null)
            return;

        title = text;
    }

    /**
     * Message for the empty layout when a non-append load returns no items.
     */
    String footerText = "";

    public void setFooterText(String text) {
        footerText = text;
    }

    View headerView;
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    private DeezerEntry entry = null;
    private DeezerMixAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // rootView is kept across calls, so views and listeners are built and bound only once per
        // fragment.
        if (rootView == null) {
            rootView = inflater.inflate(com.galsaza.AudioCast.R.layout.frag_rhapsody_listview, null);

            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(com.galsaza.AudioCast.R.id.vheader);
        headerView.setVisibility(View.VISIBLE);

        titleView = (TextView) rootView.findViewById(com.galsaza.AudioCast.R.id.vtitle);
        titleView.setText(title);

        backButton = (Button) rootView.findViewById(com.galsaza.AudioCast.R.id.vback);
        moreButton = (Button) rootView.findViewById(com.galsaza.AudioCast.R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);
        listView = (PTRListView) rootView.findViewById(com.galsaza.AudioCast.R.id.vlist);
        listView.getRefreshableView().setDivider(null);
        // The adapter's data list is the one onEntryLoaded appends to and FavoriteCallback removes
        // rows from.
        adapter = new DeezerMixAdapter(this);
        listView.setAdapter(adapter);
    }


    @Override
    public void bindListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            // Does nothing; onActivityCreated enables only pulling from the end.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                // With no entry or no next-page link, the refresh spinner is stopped at once so
                // the list does not stay in its refreshing state.
                if(entry == null || entry.data == null || entry.data.paging == null || StringUtils.isEmpty(entry.data.paging.next)){
                    completeRefresh();
                }else{
                    // The callback is created lazily and shared with onResume, so both paths use
                    // one retry counter.
                    if(refreshCallback == null){
                        refreshCallback = new RefreshCallback();
                    }

                    // entryUrl is set before the request so that a retry in RefreshCallback asks
                    // for the same page. The true flag marks an append and comes back to onSuccess
                    // as append.
                    entryUrl = entry.data.paging.next;
                    DeezerApi.request(entryUrl, true, refreshCallback);
                }
            }
        });

        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>(){

            @Override
            public void onItemClick(int position, List<DeezerEntry> dataList) {
                DeezerEntry entry = dataList.get(position);

                if(entry == null)
                    return;


                // Builds a playback source from the mix: its title as the name and its url as
                // SearchUrl. isLogin is 1 only when the stored user's msg equals "Auto_Define";
                // otherwise it is 0, including when no user is stored.
                SourceItemBase sourceItem = new SourceItemBase();
                sourceItem.Name = entry.title;
                sourceItem.Source = "Deezer";
                sourceItem.SearchUrl = entry.url;

                if(AccountManager.getInstance().getUserInfo() != null)
                {
                    sourceItem.userID = AccountManager.getInstance().getUserInfo().user_name;
                    if(AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define"))
                        sourceItem.isLogin = 1;
                    else
                        sourceItem.isLogin = 0;
                }
                else
                {
                    sourceItem.isLogin = 0;
                }

                sourceItem.sourceVersion = "1.0";

                // In alarm mode, LastPlayIndex is the 1-based row (row 0 gives "1"). The source is
                // handed to the alarm picker instead of being played, and no loading is shown.
                if(alarmMode)
                {
                    sourceItem.LastPlayIndex = "" + (position + 1);
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), sourceItem, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}));
                    return;
                }

                // Plays from index 0 with a single placeholder AlbumInfo, then shows loading until
                // playback reports back.
                PlaybackService.playSource(sourceItem, Arrays.asList(new AlbumInfo[]{new AlbumInfo()}), 0, new Object[0]);

                showLoading(true);
            }
        });


        adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>(){

            @Override
            public void onItemLongClick(int position, List<DeezerEntry> dataList) {
                DeezerEntry entry = dataList.get(position);

                if(entry == null)
                    return;

                // Wraps the mix in a DeezerAlbumInfo so the shared options dialog can act on it.
                // Menu items come from the entry's actions, and the playlist, queue, artist and
                // album items are then hidden.
                List airAlbumList = Arrays.asList(new AlbumInfo[]{DeezerAlbumInfo.convert(entry)});
                showTrackList(airAlbumList, 0);

                updateMenuItems(entry.actions);
                setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                fetchFavoriteStatus(dataList, position);

                showOptionsDialog(rootView);
            }
        });
    }

    /**
     * Posts to handler so onRefreshComplete runs on the handler's thread even when it is called
     * from a request callback.
     */
    private void completeRefresh(){
        handler.post(new Runnable(){
            public void run(){
                listView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only the end-pull mode is enabled, which matches the paging in onPullUpToRefresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setJustScrolling(false);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == backButton){
                FragmentSwitcher.popBackStack(getActivity());

            } else if(v == moreButton){
                FragDeezerSearch fragSearch = new FragDeezerSearch();
                addFragment(getActivity(), com.galsaza.AudioCast.R.id.vfrag, fragSearch, true);
            }
        }
    };

    /**
     * Stored without checks. onResume loads it and onEntryLoaded later replaces it with each
     * loaded page.
     */
    public void setEntry(DeezerEntry dE){
        entry = dE;
    }


    /**
     * Url of the most recent list request, either the first page or a next-page link.
     * RefreshCallback repeats it on failure.
     */
    String entryUrl = "";
    RefreshCallback refreshCallback = null;


    @Override
    public void onResume() {
        super.onResume();

        if(entry == null)
            return;

        // Loads the first page only while the adapter has no rows, so coming back to a filled list
        // keeps it as it is.
        if( (adapter.getData() == null || adapter.getData().size() == 0)) {

            if(refreshCallback == null){
                refreshCallback = new RefreshCallback();
            }

            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0,"deezer_Loading____"), true, 15000);
            entryUrl = entry.url;
            // The entry returned at once is passed with append false and the last flag true. A
            // null result therefore leaves the loading dialog open for the callback, and a
            // non-null one replaces the list.
            final DeezerEntry localEntry = DeezerApi.request(entryUrl, false, refreshCallback);
            onEntryLoaded(localEntry, false, true);
        }
    }

    /**
     * A null result closes the dialog only when remote is false, which is the callback path. A
     * non-null result becomes entry. In append mode, items are added in place to the adapter's
     * existing list, nothing is added if that list is null, and an empty page shows a "no more"
     * toast. Otherwise the list is replaced, and an empty result clears it and shows the empty
     * layout with footerText. Every non-null result closes the dialog.
     */
    private void onEntryLoaded(DeezerEntry deezerEntry, boolean append, boolean remote) {

        if(deezerEntry == null){

            if(!remote){
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            return;
        }

        entry = deezerEntry;

        boolean hasData = (deezerEntry != null && deezerEntry.data != null &&
                deezerEntry.data.items != null && deezerEntry.data.items.size() > 0);

        if(append){

            if(!hasData){
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"deezer_No_more"));

            } else {

                List<DeezerEntry> existedEntries = adapter.getData();
                if(existedEntries != null){
                    existedEntries.addAll(deezerEntry.data.items);
                    adapter.setData(existedEntries);
                }
            }
        } else {

            if(!hasData){
                adapter.setData((List<DeezerEntry>)null);
                showEmptyLayout(rootView, true, footerText);
            } else {
                adapter.setData(deezerEntry.data.items);
                showEmptyLayout(rootView, false, null);
            }
        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * 收藏相关的操作
     */

    @Override
    protected void removeFromFavorites(){
        // Works on the album selected in the options dialog. It requests the url of the first
        // action whose id contains "favorite.remove", and dismisses the dialog whether or not such
        // an action was found.
        if(!isReady()){
            return;
        }

        AlbumInfo airAlbumInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if(airAlbumInfo != null && airAlbumInfo instanceof DeezerAlbumInfo){
            DeezerAlbumInfo deezerAlbumInfo = (DeezerAlbumInfo)airAlbumInfo;
            if(deezerAlbumInfo.deezerEntry != null && deezerAlbumInfo.deezerEntry.actions != null && deezerAlbumInfo.deezerEntry.actions.size() != 0){

                List<DeezerEntry> list = deezerAlbumInfo.deezerEntry.actions;
                for(int i = 0; i < list.size(); i++){
                    DeezerEntry optionEntry = list.get(i);
                    if(optionEntry.id.contains("favorite.remove")){
                        DeezerApi.request(optionEntry.url, new FavoriteCallback(optionEntry.url, deezerAlbumInfo.deezerEntry));
                        break;
                    }
                }

                if(optionsDialog != null && optionsDialog.isShowing())
                    optionsDialog.dismiss();
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // A TYPE_FRAGMENT_HIDE message redraws the list through handler, so adapter rows refresh
        // once the covering fragment is hidden.
        super.update(observable, data);

        if(data != null){
            if(data instanceof MessageMenuObject){
                MessageMenuObject obj = (MessageMenuObject) data;
                if(obj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if(adapter != null){
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Holds one removal request: the action url to repeat on failure and the mix to drop from the
     * list on success. Each removal creates a new instance, so its retry count starts at zero.
     */
    class FavoriteCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        private String url;
        private int failCount = 0;
        private DeezerEntry entry;

        public FavoriteCallback(String url, DeezerEntry entry){
            this.url = url;
            this.entry = entry;
        }

        @Override
        public void onSuccess(DeezerEntry deezerEntry) {
            if(deezerEntry == null){
                return;
            }

            failCount = 0;
            WAApplication.instance.showToast(getActivity(), true, deezerEntry.message);

            if(adapter != null && entry != null){
                List<DeezerEntry> oldList = adapter.getData();
                if(oldList != null && oldList.size() > 0){

                    // Walks backward so that removing a row does not shift the rows not yet
                    // checked. For example, ids [a, b, a] with the mix id a leave [b].
                    for(int i = oldList.size() - 1; i >= 0; i--){
                        if(oldList.get(i).id.equals(entry.id)){
                            oldList.remove(i);
                        }
                    }

                    adapter.setData(oldList);
                }
            }
        }

        @Override
        public void onFailure(Throwable error) {
            // The first three failures re-request the same url when it is not empty. The fourth
            // logs and calls loginDeezer with no callback.
            failCount++;
            if(failCount <= 3){
                if(!StringUtils.isEmpty(url)){
                    DeezerApi.request(url, this);
                }
            } else {
                LogHelper.AppLogger.log("MUZO-UI","FragDeezerUserMixes中favoriteOption失败超过3次");
                loginDeezer((FragDeezerBase.LoginCallback)null);
            }
        }

    }

    /**
     * One shared instance serves both first-page and next-page loads. failCount resets on success
     * and after giving up, so a later load gets three fresh retries.
     */
    class RefreshCallback implements DeezerApi.ListCallback<DeezerEntry> {

        private int failCount = 0;

        @Override
        public void onSuccess(DeezerEntry deezerEntry, boolean append) {
            if(deezerEntry == null){
                return;
            }

            // Stops the pull spinner before updating rows. Passing remote false lets onEntryLoaded
            // close the loading dialog.
            failCount = 0;
            completeRefresh();
            onEntryLoaded(deezerEntry, append,false);
        }

        @Override
        public void onFailure(Throwable error, boolean append) {
            failCount++;
            if(failCount <= 3){
                // Retries entryUrl, the last requested url, with the same append flag, so a failed
                // next page is not loaded as a first page.
                DeezerApi.request(entryUrl, append, this);
            } else {
                failCount = 0;
                listView.onRefreshComplete();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                LogHelper.AppLogger.log("MUZO-UI","FragDeezerMyMixes中获取mixesEntry失败超过3次");
                loginDeezer((FragDeezerBase.LoginCallback)null);
            }
        }
    }

    /**
     * Does nothing; loading starts in onResume once an entry is set.
     */
    @Override
    public void initData() {

    }
}
