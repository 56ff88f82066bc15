/*
 * Shows every playlist that matches a search keyword in a pull-to-refresh list, fetching pages
 * from QobuzApi and appending each page to the ones already shown. The views and listeners are
 * built once, on the first onCreateView. The first request goes out 100 ms after the switch
 * animation ends. Each pull at the list's end sets refreshOffset to the number of items already
 * loaded and requests again. One shared callback appends the results to items and swaps between
 * the list and the "no results" hint through mHandler, and tapping a row opens that playlist's
 * detail fragment.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.search;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.PlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.search.SearchPlaylistsData;
import com.galsaza.model.qobuz.search.SearchPlaylistsItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.playlist.FragPlaylistDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FragSeeAllPlaylists extends FragQobuzBase {

    private Resources resources;

    private Handler mHandler = new Handler();

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;

    private RelativeLayout container = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;

    private List<QobuzBaseItem> items = null;
    private PlaylistAdapter adapter = null;
    /**
     * Start offset passed to every search request. It stays at 0 for the first page and is set to
     * items.size() on each pull, so with 500 items loaded the next request starts at 500.
     */
    private int refreshOffset = 0;

    /**
     * Must be set through setKeyword before onCreateView, because initViews reads it once for the
     * title and every search request reads it again.
     */
    private String keyword = "";


    public void setKeyword(String keyword)
    {
        this.keyword = keyword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        listEnabled = false;
    }

    @Override
    protected void onSwitchAnimationEnd()
    {
        // The first page is requested here rather than in onCreateView, so the dialog and the
        // request start only after the page transition has finished. The request uses whatever
        // refreshOffset holds at that moment.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                updateRefreshMode();
            }
        }, 100);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is reused when the fragment's view is recreated, so views, listeners
        // and already-loaded items survive and the setup runs only once.
        if(rootView == null){

            rootView = inflater.inflate(R.layout.frag_qobuz_see_all_playlist, null);

            initViews();
            bindEvents();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();
        container = (RelativeLayout)rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout)rootView.findViewById(R.id.vinfolayout);
        emptyHintView = (TextView)rootView.findViewById(R.id.vemptyHint);

        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);

        listView = (PTRListView)rootView.findViewById(R.id.vlist);

        // Only pulling up at the bottom of the list triggers onRefresh, which loads the next page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        initPageView(rootView);

        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        // A null keyword gives an empty title instead of failing on toUpperCase.
        titleView.setText(keyword ==null?"":keyword.toUpperCase());
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        showEmptyHint(false);

        // The adapter must exist before bindEvents runs, since bindEvents registers the row click
        // listener on it.
        adapter = new PlaylistAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    public void bindEvents()
    {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Closes the custom progress dialog of a request that may still be pending, so it
                // does not stay over the previous screen after the pop.
                if ( AppConfig.useCustomDialog ) {
                    hideProgressDialog();
                }

                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

                // If nothing has loaded yet, items is null and refreshOffset keeps its earlier
                // value, so the same start offset is requested again.
                if(items != null){
                    refreshOffset = items.size();
                }

                updateRefreshMode();
            }
        });

        adapter.setOnItemClickListener(new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {

                FragPlaylistDetail playlist = new FragPlaylistDetail();
                new SearchPlaylistsItem();

                // Positions map straight into items, the same list handed to the adapter. The cast
                // holds because the callback adds only SearchPlaylistsItem entries.
                SearchPlaylistsItem item = (SearchPlaylistsItem)items.get(position);
                playlist.setPlaylist(item.covert(item), true);
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, playlist, true);
            }
        });
    }

    private void updateRefreshMode()
    {
        // Shows one of two loading indicators, chosen by AppConfig.useCustomDialog. The custom one
        // is described through the inherited dialogItem fields before updateProgressDialog
        // displays it, and both callback methods hide whichever one was shown.
        if ( AppConfig.useCustomDialog ) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;

            updateProgressDialog(dialogItem);
        }
        else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString( "qobuz_Loading____"));
        }

        // load the next page, starting after the items already shown
        QobuzApi.searchPlaylists(keyword, refreshOffset, 500, playlistsCallback);
    }

    /**
     * Shows or hides the whole info layout. The hint text is set only when it is shown.
     */
    private void showEmptyHint(boolean flag)
    {
        if(flag){
            infoLayout.setVisibility(View.VISIBLE);
            String hintInfo = SkinStrings.getString("qobuz_No_Results");
            emptyHintView.setText(hintInfo);
        }
        else{
            infoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by every page request. onSuccess hides the loading dialog right away on the thread
     * that delivers the result, then posts the list changes to mHandler.
     */
    QobuzApi.QobuzAlbumsListener playlistsCallback = new QobuzApi.QobuzAlbumsListener() {

        @Override
        public void onSuccess(final List<QobuzBaseItem> results) {

            if ( AppConfig.useCustomDialog ) {
                hideProgressDialog();
            }
            else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if (mHandler == null){
                return;
            }

            if(adapter == null) {return;}

            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    listView.onRefreshComplete();

                    if(results != null && results.size() > 0){
                        // Only the first result is read, as a SearchPlaylistsData. Its playlist
                        // list is appended, so a first page of 500 followed by a page of 120
                        // leaves 620 items, and the next pull starts at 620.
                        List<SearchPlaylistsItem> itemsList = ((SearchPlaylistsData)results.get(0)).mPlaylistsItemsList;

                        if(items == null){
                            items = new ArrayList<QobuzBaseItem>();
                        }

                        if(itemsList != null && itemsList.size() > 0){
                            items.addAll(itemsList);
                        }
                    }

                    // The hint depends on the total loaded, not on this page, so an empty later
                    // page leaves the earlier rows visible.
                    if(items == null || items.size() == 0){
                        showEmptyHint(true);
                    }
                    else{
                        showEmptyHint(false);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable throwable, int errorCode)
        {
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // On failure the rows already loaded stay on screen, and the hint appears only
                    // if nothing was ever loaded. Unlike onSuccess, the dialog is hidden inside
                    // the posted runnable, after the list is updated.
                    if(items != null && items.size() != 0){
                        showEmptyHint(false);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    else{
                        showEmptyHint(true);
                    }

                    listView.onRefreshComplete();

                    if ( AppConfig.useCustomDialog ) {
                        hideProgressDialog();
                    }
                    else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });

        }
    };
}
