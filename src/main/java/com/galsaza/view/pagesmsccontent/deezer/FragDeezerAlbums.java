/*
 * Shows Deezer album entries in a two-column grid that loads more when pulled at its end, and
 * opens an album detail fragment when an item is tapped. A caller sets the entry, and optionally
 * the header, title and empty message, before the view is created. onResume fetches the entry's
 * url when the adapter is empty, and a pull-up fetches paging.next. Both requests share one
 * AlbumLoadCallback, which retries against nextUrl and passes results to showResult. showResult
 * replaces albumEntry with each response, so the next pull follows the newest page link.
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
import com.galsaza.adapter.deezer.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

public class FragDeezerAlbums extends FragDeezerBase
{
    private DeezerEntry albumEntry = null;

    private AlbumGridAdapter adapter = null;

    private boolean headerVisible = false;

    /**
     * A null entry is ignored, and so is an entry with the same url as the current one, so the
     * loaded list is kept. A different url clears the adapter, which makes the next onResume fetch
     * from scratch.
     */
    public void setAlbumEntry(DeezerEntry entry)
    {
        if (entry == null)
            return;
        if(albumEntry != null && albumEntry.url.equals(entry.url))
            return;

        this.albumEntry = entry;
        if (adapter != null)
            adapter.setData((List<DeezerEntry>) null);
    }

    /**
     * The flag is read only in initViews and bindListeners, so it takes effect only when set
     * before onCreateView first builds the view.
     */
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
        // The inflated view is kept and reused when the fragment is shown again, so views, adapter
        // and listeners are set up only once per instance.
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


        // The header views are looked up only here. When the flag is false, backButton and
        // moreButton stay null, which bindListeners checks.
        if(headerVisible) {
            headerView = rootView.findViewById(R.id.vheader);
            headerView.setVisibility(View.VISIBLE);

            titleView = (TextView)rootView.findViewById(R.id.vtitle);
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
        adapter = new AlbumGridAdapter(this);
        gridView.setAdapter(adapter);

        // Items already carried by the given entry are shown at once. onResume then sees a
        // non-empty adapter and makes no request.
        if (albumEntry != null
                && albumEntry.data != null
                && albumEntry.data.items != null
                && albumEntry.data.items.size() > 0) {
            adapter.setData(albumEntry.data.items);
        }

    }

    @Override
    public void bindListeners() {

        // Only pull-up does any work, because onActivityCreated sets the mode to PULL_FROM_END.
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {

                // load the next page if there is one, otherwise just end the refresh
                if (albumEntry != null && albumEntry.data != null
                        && albumEntry.data.paging != null && !StringUtils.isEmpty(albumEntry.data.paging.next)) {
                    if (loadCallback == null)
                        loadCallback = new AlbumLoadCallback();
                    nextUrl = albumEntry.data.paging.next;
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
                navListener = new AlbumNavClickListener();

            if (backButton != null)
                backButton.setOnClickListener(navListener);
            if (moreButton != null)
                moreButton.setOnClickListener(navListener);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // This local variable shadows the albumEntry field. The position indexes the
                // adapter's current list, which includes any appended pages.
                DeezerEntry albumEntry = adapter.getData().get(position);
                FragDeezerAlbumDetail detailFrag = new FragDeezerAlbumDetail();
                detailFrag.setAlbum(albumEntry);

                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, detailFrag, true);

            }
        });

    }

    private void finishRefresh() {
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
        gridView.setJustScrolling(false);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(albumEntry == null)
            return;

        // A load happens only while the adapter is empty, as on first show or after setAlbumEntry
        // switched to another url.
        if (adapter.getData() == null
                || adapter.getData().size() == 0) {

            if (loadCallback == null)
                loadCallback = new AlbumLoadCallback();

            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);
            nextUrl = albumEntry.url;

            // Requested with isMore false, so the result replaces the list. The returned entry is
            // shown at once. With keepLoading true, a null return leaves the 15000 ms loading
            // indicator up for the callback to clear.
            DeezerEntry entry = DeezerApi.request(nextUrl, false, loadCallback);
            showResult(entry, false, true);

        }

        if(listState != null)
            gridView.getRefreshableView().onRestoreInstanceState(listState);
    }

    @Override
    public void onPause() {
        super.onPause();
        listState = gridView.getRefreshableView().onSaveInstanceState();
    }

    private Parcelable listState;

    AlbumNavClickListener navListener = null;

    String nextUrl = "";

    /**
     * The callback is created lazily and used by both request paths, so its retry counter is
     * shared by first-page and next-page loads.
     */
    AlbumLoadCallback loadCallback = null;

    class AlbumLoadCallback implements DeezerApi.ListCallback<DeezerEntry> {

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
            // Trace: failures one to three each resend nextUrl with the same isMore flag. The
            // fourth makes retryCount 4, which resets it to 0, ends the refresh, hides the dialog
            // and calls loginDeezer. A success in between resets the count.
            retryCount++;
            // retry up to 3 times, then give up and fall back to login
            if (retryCount <= 3) {
                DeezerApi.request(nextUrl, isMore, this);
            } else {
                retryCount = 0;
                gridView.onRefreshComplete();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.AppLogger.log("MUZO-UI", "FragDeezerAlbums中获取AlbumEntry失败超过3次");
                loginDeezer(null);
            }
        }
    }

    /**
     * keepLoading only matters for a null entry, where true leaves the loading dialog shown. Every
     * non-null entry ends with the dialog hidden.
     */
    private void showResult(DeezerEntry entry, boolean isMore, boolean keepLoading) {
        if (entry == null) {
            if(!keepLoading) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            return;
        }
        // Storing the response makes the next pull-up use this page's paging.next.
        albumEntry = entry;
        boolean hasData = false;

        if (entry != null
                && entry.data != null
                && entry.data.items != null
                && entry.data.items.size() > 0) {
            hasData = true;
        }

        // A next page with no items shows a "no more" toast and leaves the list as it is.
        // Otherwise the items are added in place to the adapter's own list and set back, keeping
        // earlier pages. If that list is null, the new items are dropped.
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
            // A first page with no items clears the grid and shows emptyMessage. A first page with
            // items replaces the list and hides the empty layout.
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

    class AlbumNavClickListener implements View.OnClickListener {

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
