/*
 * Shows the tracks of one playlist and loads them in pages. setPlaylist has to be called before
 * the view is built, because initViews reads title and onActivityCreated reads playlistItem and
 * sourceTag. loadTracks asks SearchApi for 50 tracks at offset loadedCount and is guarded by the
 * loading flag. The callback appends the new tracks (after the first page it drops ones already
 * held), advances loadedCount, records total, and showTracks posts the whole list to the
 * TracksAdapter. A pull to load more repeats loadTracks until loadedCount reaches total, and
 * tapping a track opens FragTabGenresTracksDetail.
 */
package com.galsaza.view.pagesmsccontent.tidal.playlists;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalTracksCallback;
import com.galsaza.adapter.tidal.TracksAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragTabPlaylistsListViewTracks extends FragTidalBase implements Observer {
    /**
     * A null item is ignored, which leaves playlistItem null and title empty, so onActivityCreated
     * shows the empty view. tag becomes sourceTag and is passed to every request and to the detail
     * page.
     */
    public void setPlaylist(TiDalMainBaseItem item,String tag){
        if(null == item){
            return;
        }

        playlistItem = item;
        title = item.name;
        sourceTag = tag;
    }


    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    private TracksAdapter adapter = null;
    private String title = "";
    private String sourceTag = "";
    private TiDalMainBaseItem playlistItem = null;
    private Resources resources = null;

    /**
     * The accumulated track list. It is null until the first non-empty page arrives, and the same
     * list object is handed to the adapter after every page.
     */
    private List<TiDalTracksBaseItem> tracks = null;
    /**
     * True from loadTracks until a callback or finishLoading, so load-more pulls that overlap a
     * request are dropped.
     */
    private boolean loading = false;
    /**
     * Track count reported with the last non-empty page. It stays 0 until then, which the finish
     * check in loadTracks treats as not known yet.
     */
    private int total = 0;
    /**
     * Number of tracks received from the server so far, counting repeats that were filtered out.
     * It is the offset for the next request.
     */
    private int loadedCount = 0;

    private int reserved1 = 0;
    private int reserved2 = 0;
    private int reserved3 = 0;
    private int reserved4 = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Same reuse as on the playlists page: a cached rootView is detached from its old parent
        // before it is returned again.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_tidal_playlists_listview_tracks, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup mViewGroup = (ViewGroup) rootView.getParent();
                mViewGroup.removeView(rootView);
            }
        }
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Requests the page at loadedCount. That is 0 the first time, but if the view is recreated
        // it continues from where loading stopped.
        if(null != playlistItem){
            this.loadTracks(playlistItem.path,sourceTag,loadedCount);
        }else{
            setEmptyVisible(rootView, true);
        }

    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        initPullableViews(rootView);

        // title comes from setPlaylist and is empty when no playlist was set.
        titleView.setText(title.toUpperCase());
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);

        adapter = new TracksAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void setListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                // A refresh only ends the pull gesture. Nothing is reloaded.
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.refreshCompleted();
                }

                if(null == adapter){
                    return;
                }
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                // The pull is ended at once. loadTracks then ignores the call while a request is
                // running, or finishes at once when every track is loaded.
                pullRefreshLayout.loadmoreCompleted();
                if(null != playlistItem){
                    loadTracks(playlistItem.path,sourceTag,loadedCount);
                }
            }
        });

        adapter.setOnItemClickListener(new TracksAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                TiDalTracksBaseItem item = adapter.getItems().get(position);

                if(null == adapter){
                    return;
                }

                // This page is hidden rather than removed, so tracks and loadedCount are still in
                // place when the user comes back.
                FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
                frag.setItem(item,sourceTag);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag,frag,true);
                FragmentSwitcher.hideFragment(getActivity(),FragTabPlaylistsListViewTracks.this);

            }
        });
    }

    @Override
    public void initData() {
        this.setRefreshModes();
    }

    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag,frag,true);
                FragmentSwitcher.hideFragment(getActivity(),FragTabPlaylistsListViewTracks.this);
            }
        }
    };

    TidalTracksCallback callback = new TidalTracksCallback() {

        @Override
        public void onSuccess(String tag, int total1, List<TiDalTracksBaseItem> tracks1) {

            // The dialog is dismissed on every success, including an empty page.
            if (AppConfig.useCustomProgressDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            // loading is cleared and the pull state is ended before any early return, so the next
            // load is always allowed.
            loading = false;
            loadMoreDone();

            if (null == handler) {
                return;
            }

            // An empty page keeps the tracks already held. Because loadedCount does not move, the
            // next pull asks for the same offset again.
            if (tracks1 != null && tracks1.size() > 0) {
                setEmptyVisible(rootView, false);
            }else{
                if(null == tracks || tracks.size() <= 0){
                    setEmptyVisible(rootView, true);
                }
                return;
            }

            // total is updated only from non-empty pages.
            total = total1;

            // The first page is stored as is. Later pages are filtered so only the new tracks are
            // added, but the offset advances by the full page. Example: total 120, first page 50,
            // so the next offset is 50. If the second page repeats 3 tracks, 47 are added and the
            // next request starts at 100.
            if(null == tracks){
                tracks = tracks1;
                loadedCount = loadedCount + tracks1.size();
            }else{
                List<TiDalTracksBaseItem> tracks2 = filterNewTracks(tag,tracks1);
                if(null != tracks2){
                    loadedCount = loadedCount + tracks1.size();
                    tracks.addAll(tracks2);
                }
            }

            // The whole accumulated list is shown each time, not just the new page.
            showTracks(tracks);
        }

        @Override
        public void onFailure(Throwable error) {

            loading = false;
            loadMoreDone();

            if (null == handler) {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            // loadedCount is unchanged after a failure, so the next pull retries the same offset.
            // The empty view follows what the adapter already holds.
            handler.post(new Runnable() {
                @Override
                public void run() {

                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    }else{
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    if(null == adapter){
                        return;
                    }

                    if(null != adapter.getItems() && adapter.getItems().size() > 0){
                        setEmptyVisible(rootView, false);
                    }else{
                        setEmptyVisible(rootView, true);
                    }
                }
            });

        }

    };

    /**
     * Starts one page request, or ends loading when everything is already held. It is called from
     * onActivityCreated and from onLoadMore.
     */
    private void loadTracks(String path,String tag,int offset){
        // Drops calls made while a request is in flight.
        if(loading){
            return;
        }

        loading = true;

        if (AppConfig.useCustomProgressDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            this.showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        // Hide the loading dialog after a timeout
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 20 s after this call whether or not a response came. Each call queues its
                // own timeout, and only removeCallbacksAndMessages in finishLoading clears them.
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                }else{
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

            }
        },20000);


        setEmptyVisible(rootView, false);

        // Every track has already been loaded
        if(total == loadedCount && total != 0){
            // Example: with total 120 and loadedCount 120, no request is sent. While total is
            // still 0, a request always goes out.
            finishLoading();
        }else{
            // offset is the count of tracks received from the server so far, and 50 is the page size.
            SearchApi.requestTracks("moods",path,tag, "320x214",offset,50,callback);
        }

    }

    /**
     * Ends loading when no request is needed. It dismisses the dialog, clears loading and ends the
     * pull state.
     */
    private void finishLoading(){
        if(null == handler){
            if (AppConfig.useCustomProgressDialog) {
                showDefaultProgDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            loadMoreDone();

            return;
        }

        // Removes everything still queued on handler, including the pending 20 s timeouts.
        handler.removeCallbacksAndMessages(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                }

                loading = false;
                loadMoreDone();
            }
        });

    }

    /**
     * Returns the tracks in tidalList that are not already in tracks, and returns tidalList itself
     * when tracks is null or empty. Example: held song_ids {1,2,3} with incoming {3,4} gives {4}.
     * Repeats inside tidalList are not compared with each other.
     */
    private List<TiDalTracksBaseItem> filterNewTracks(String tag,List<TiDalTracksBaseItem> tidalList){
        if(null == tracks || tracks.size() == 0){
            return tidalList;
        }

        List<TiDalTracksBaseItem> result = new ArrayList<>();
        int count = tidalList.size();

        for(int i = 0;i < count;i++){
            TiDalTracksBaseItem item = tidalList.get(i);
            boolean isExisted = false;

            int len = tracks.size();
            for(int j = 0;j < len;j++){

                TiDalTracksBaseItem trackBaseItem = tracks.get(j);
                // For the "playlists" tag, tracks are matched by uuid, and only held items that
                // are TiDalPlaylistsTracksItem can match. Any other tag compares song_id with ==.
                if(tag.equals("playlists")){
                    if((trackBaseItem instanceof TiDalPlaylistsTracksItem) && ((TiDalPlaylistsTracksItem)trackBaseItem).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid)){
                        isExisted = true;
                        break;
                    }
                }else{
                    if(trackBaseItem.song_id == item.song_id){
                        isExisted = true;
                        break;
                    }
                }

            }

            if(!isExisted){
                result.add(item);
            }

        }

        return result;
    }

    /**
     * Passes the list reference itself, so the adapter and tracks share one list.
     */
    private void showTracks(final List<TiDalTracksBaseItem> items){

        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * When a TYPE_FRAGMENT_HIDE menu message arrives, the adapter's current items are posted again
     * to refresh the rows. Nothing happens if the adapter is missing or empty.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            if(((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE){
                if(null == adapter){
                    return;
                }

                List<TiDalTracksBaseItem> items = adapter.getItems();
                if(null == items || items.size() <= 0){
                    return;
                }

                showTracks(items);
            }

        }
    }



    private void setRefreshModes() {

    }

}
