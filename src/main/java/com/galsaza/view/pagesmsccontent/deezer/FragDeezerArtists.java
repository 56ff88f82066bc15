/*
 * Lists Deezer artist entries in a two-column grid and pushes an artist detail fragment when one
 * is tapped. Callers configure the entry, header, title and empty text before the view exists,
 * because they are applied only when it is first built. On resume with an empty adapter, the
 * entry's url is requested. A pull from the grid's end requests paging.next. One
 * ArtistLoadCallback serves both paths: it retries through nextUrl and routes results into
 * showResult, which keeps the latest response as artistEntry.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.deezer.ArtistGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

public class FragDeezerArtists extends FragDeezerBase
{
    private DeezerEntry artistEntry = null;

    private ArtistGridAdapter adapter = null;

    private boolean headerVisible = false;

    public void setArtistEntry(DeezerEntry entry)
    {
        if (entry == null)
            return;
        // An entry with the same url is ignored so the current list survives. A new url empties
        // the adapter so that onResume reloads.
        if(artistEntry != null && artistEntry.url.equals(entry.url))
            return;

        this.artistEntry = entry;
        if (adapter != null)
            adapter.setData((List<DeezerEntry>) null);
    }

    public void setHeaderVisible(boolean v)
    {
        headerVisible = v;
    }

    View headerView;
    String title = "";
    private TextView titleView;
    private Button backButton;
    private Button moreButton;

    String emptyMessage = "";

    public void setTitle(String t)
    {
        if(t != null)
            title = t;
    }

    public void setEmptyMessage(String msg)
    {
        if(msg != null)
            emptyMessage = msg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is created once. Later calls return the same view without rebinding listeners
        // or recreating the adapter.
        if(rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);

            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {


        if(headerVisible) {
            headerView = rootView.findViewById(R.id.vheader);
            headerView.setVisibility(View.VISIBLE);

            titleView = (TextView)rootView.findViewById(R.id.vtitle);
            // The title is copied into the view only here, so setTitle after creation has no
            // visible effect.
            titleView.setText(title);

            backButton = (Button)rootView.findViewById(R.id.vback);
            moreButton = (Button)rootView.findViewById(R.id.vmore);

            moreButton.setVisibility(View.VISIBLE);
        }

        initPageView(rootView);

        gridView = (PTRGridView)rootView.findViewById(R.id.vgrid);
        gridView.getRefreshableView().setHorizontalSpacing(DeezerConfig.gridSpacing);
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setNumColumns(2);
        gridView.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);
        adapter = new ArtistGridAdapter(this);
        gridView.setAdapter(adapter);

        // A preloaded entry with at least one item fills the grid immediately and suppresses the
        // fetch in onResume.
        if (artistEntry != null
                && artistEntry.data != null
                && artistEntry.data.items != null
                && artistEntry.data.items.size() > 0) {
            adapter.setData(artistEntry.data.items);
        }


    }

    @Override
    public void bindListeners() {
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

                // load the next page if there is one, otherwise just end the refresh
                if (artistEntry != null && artistEntry.data != null
                        && artistEntry.data.paging != null && !StringUtils.isEmpty(artistEntry.data.paging.next)) {
                    if (loadCallback == null)
                        loadCallback = new ArtistLoadCallback();
                    nextUrl = artistEntry.data.paging.next;
                    DeezerApi.request(nextUrl, true, loadCallback);
                } else {
                    finishRefresh();
                }
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });

        if(headerVisible) {
            if (navListener == null)
                navListener = new ArtistNavClickListener();

            if (backButton != null)
                backButton.setOnClickListener(navListener);
            if (moreButton != null)
                moreButton.setOnClickListener(navListener);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position indexes adapter.getData(), the accumulated list across all loaded
                // pages. The local variable hides the field of the same name.
                DeezerEntry artistEntry = adapter.getData().get(position);

                FragDeezerArtistDetail artistFrag = new FragDeezerArtistDetail();
                artistFrag.setArtist(artistEntry);
                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, artistFrag, true);

            }
        });

    }

    private void finishRefresh() {
        // Ending the refresh is posted through the inherited handler rather than called directly
        // on the grid.
        handler.post(new Runnable() {
            @Override
            public void run() {
                gridView.onRefreshComplete();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // PULL_FROM_END restricts refreshing to pulling at the end, the only direction handled in
        // the listener.
        gridView.setJustScrolling(false);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(artistEntry == null)
            return;

        // The request runs only when nothing is displayed yet, so returning to a filled grid keeps
        // its contents and scroll.
        if (adapter.getData() == null
                || adapter.getData().size() == 0) {

            if (loadCallback == null)
                loadCallback = new ArtistLoadCallback();

            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);
            nextUrl = artistEntry.url;

            // The return value is passed straight to showResult with keepLoading true. A null
            // result keeps the loading indicator visible, bounded by the 15000 ms timeout, until
            // the callback responds.
            DeezerEntry entry = DeezerApi.request(nextUrl, false, loadCallback);
            showResult(entry, false, true);

        }

        if(listState != null)
            gridView.getRefreshableView().onRestoreInstanceState(listState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The grid's state is captured here and reapplied at the end of onResume.
        listState = gridView.getRefreshableView().onSaveInstanceState();
    }

    private Parcelable listState;

    ArtistNavClickListener navListener = null;

    /**
     * The url most recently sent to DeezerApi, which onFailure resends on each retry.
     */
    String nextUrl = "";

    ArtistLoadCallback loadCallback = null;

    class ArtistLoadCallback implements DeezerApi.ListCallback<DeezerEntry> {

        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry, boolean isMore) {
            if (entry == null)
                return;
            retryCount = 0;

            finishRefresh();
            showResult(entry, isMore, false);
        }

        @Override
        public void onFailure(Throwable error, boolean isMore) {
            // For example, with a failing url, calls one, two and three retry. Call four exceeds
            // 3, so the counter returns to 0, the refresh and loading dialog end, and loginDeezer
            // is called.
            retryCount++;
            // retry up to 3 times, then give up and fall back to login
            if (retryCount <= 3) {
                DeezerApi.request(nextUrl, isMore, this);
            } else {
                retryCount = 0;
                gridView.onRefreshComplete();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.AppLogger.log("MUZO-UI", "Deezer FragDeezerArtists中获取ArtistEntry失败超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * A null entry ends early. The dialog is hidden unless keepLoading is true. Any other entry
     * always hides the dialog at the end.
     */
    private void showResult(DeezerEntry entry, boolean isMore, boolean keepLoading) {
        if (entry == null) {
            if(!keepLoading) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            return;
        }
        artistEntry = entry;
        boolean hasData = false;

        if (entry != null
                && entry.data != null
                && entry.data.items != null
                && entry.data.items.size() > 0) {
            hasData = true;
        }

        // Appended pages go into the adapter's existing list object. An empty next page only shows
        // a "no more" toast.
        if (isMore) {
            if (!hasData) {
                WAApplication.instance.showToast(getActivity(),
                        true, SkinStrings.getString(WAApplication.instance, 0, "deezer_No_more"));
            } else {
                List<DeezerEntry> list = adapter.getData();
                if (list != null) {
                    list.addAll(entry.data.items);
                    adapter.setData(list);
                }

            }
        } else {
            // Without items, the grid is cleared and the empty layout shows emptyMessage. With
            // items, the list is replaced and the empty layout hidden.
            if (!hasData) {
                adapter.setData((List<DeezerEntry>) null);
                showEmptyLayout(rootView, true, emptyMessage);
            } else {
                adapter.setData(entry.data.items);
                showEmptyLayout(rootView, false, null);
            }

        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    @Override
    public void initData() {

    }

    /**
     * Back pops the fragment back stack. More adds the Deezer search fragment to the same
     * container.
     */
    class ArtistNavClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if(v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if(v == moreButton) {
                FragDeezerSearch searchFrag = new FragDeezerSearch();
                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, searchFrag, true);
            }
        }
    }
}
