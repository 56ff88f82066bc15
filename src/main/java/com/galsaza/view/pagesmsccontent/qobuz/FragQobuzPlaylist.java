/*
 * Presents playlists from QobuzApi in a pull-to-refresh grid and opens FragPlaylistDetail for a
 * tapped cell. onResume and genre-filter messages reset the list and pageOffset through
 * showLogoutDialog and then call updateRefreshMode, which shows a loading dialog and issues
 * getPlaylists. requestCallback closes the dialog; on success it posts to handler, where the first
 * non-empty result becomes items and later pages are merged by playlist id, and on failure it
 * keeps whatever is loaded. Pulling up from the end advances pageOffset to the loaded count and
 * repeats the request.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.QobuzPlaylistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.view.pagesmsccontent.qobuz.playlist.FragPlaylistDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragQobuzPlaylist extends FragQobuzBase {
    private Resources resources;
    /**
     * Bound to the looper of the thread that constructs the fragment; only onSuccess posts through
     * it.
     */
    private Handler handler = new Handler();
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;
    /**
     * Starts null and becomes the list object from the first non-empty reply; appendNewItems grows
     * it and showLogoutDialog empties it and drops the reference.
     */
    private List<QobuzBaseItem> items = null;
    private QobuzPlaylistAdapter adapter = null;
    /**
     * Number of playlists already loaded, passed as the first argument of getPlaylists.
     */
    private int pageOffset = 0;

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and wiring happen only while rootView is null, so later calls reuse the same
        // view, adapter and listeners.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_qobuz_playlist, null);
            initView();
            initListeners();
            initUtils();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.setJustScrolling(false);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        // Mode and the opaque white loading text are applied again on every resume, as in
        // initView.
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
        // Clears the grid's data before reloading from offset 0, so each resume starts at the
        // first page.
        showLogoutDialog();
        updateRefreshMode();
    }

    @Override
    public void initView() {
        resources = WAApplication.instance.getResources();
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
        gridView.getRefreshableView().setScrollingCacheEnabled(false);
        setEmptyVisible(false);

        initPageView(rootView);

        adapter = new QobuzPlaylistAdapter(getActivity(), this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void initListeners() {
        // Base class listeners are registered before the grid's own refresh and click listeners.
        super.initListeners();

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Sets the next request to start after the loaded playlists: 100 loaded means
                // pageOffset 100. A null list leaves the offset unchanged.
                if (items != null)
                    pageOffset = items.size();
                updateRefreshMode();
            }

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragPlaylistDetail frag = new FragPlaylistDetail();
                // The tap position is used as an index into items, the same list given to the
                // adapter, and the entry is cast to QobuzPlaylistItem.
                frag.setPlaylist((QobuzPlaylistItem) items.get(position), true);
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    @Override
    public void initUtils() {
        super.initUtils();
    }

    QobuzApi.QobuzAlbumsListener requestCallback = new QobuzApi.QobuzAlbumsListener() {

        @Override
        public void onSuccess(final List<QobuzBaseItem> results) {
            if (AppConfig.useCustomLoadingDialog) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            if (handler == null)
                return;
            // adapter exists only after initView, so an early reply just closes the loading
            // dialog.
            if (adapter == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    // An empty reply at offset 0 shows the no-results view; an empty reply after
                    // paging, say at offset 50, keeps the 50 already shown; any non-empty reply is
                    // adopted or merged.
                    if ((results != null && results.size() != 0) || pageOffset != 0) {
                        setEmptyVisible(false);
                        // update your view UI
                        if (items != null && items.size() > 0)
                            appendNewItems(results);
                        else
                            items = results;
                    } else {
                        setEmptyVisible(true);
                    }
                    // Applied after every branch, so the adapter can be given null when the first
                    // load is empty.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable e, final int errorCode) {
            // Runs directly on the caller's thread, not through handler; with nothing loaded it
            // shows the no-results view, otherwise it redisplays the current list.
            if (items != null && items.size() != 0) {
                setEmptyVisible(false);

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else {
                setEmptyVisible(true);
            }
            // The pull-up indicator is stopped whether or not any playlists exist.
            gridView.onRefreshComplete();
            if (AppConfig.useCustomLoadingDialog) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };

    private void updateRefreshMode() {
        setEmptyVisible(false);

        if (AppConfig.useCustomLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }
        // getPlaylists takes pageOffset first and the fixed 50 second.
        QobuzApi.getPlaylists(pageOffset, 50, requestCallback);
    }

    // Adds the playlists whose id is not yet in the list.
    private void appendNewItems(List<QobuzBaseItem> newItems) {
        // New playlists are collected here and appended after the scan, so each is compared only
        // with the old list: items P1,P2 with reply P2,P3 gives P1,P2,P3. Two new entries with one
        // id both stay, and entries that are not QobuzPlaylistItem are skipped.
        List<QobuzBaseItem> arrayResult = new ArrayList<QobuzBaseItem>();
        for (int i = 0; i < newItems.size(); i++) {
            QobuzBaseItem candItem = newItems.get(i);
            if (candItem instanceof QobuzPlaylistItem) {
                boolean bFind = false;
                // Each candidate scans the whole current list, so cost grows with loaded count
                // times page size, e.g. 50 against 500 is 25000 comparisons.
                for (int j = 0; j < items.size(); j++) {
                    QobuzBaseItem item = items.get(j);
                    if (item instanceof QobuzPlaylistItem) {
                        String id = ((QobuzPlaylistItem) item).id;
                        // The existing item's id is the receiver of equals, so it must not be
                        // null.
                        if (id.equals(((QobuzPlaylistItem) candItem).id)) {
                            bFind = true;
                            break;
                        }
                    }
                }

                if (!bFind) {
                    arrayResult.add(candItem);
                }
            }
        }

        items.addAll(arrayResult);
    }

    private void setEmptyVisible(boolean show) {
        if (show) {
            emptyLayout.setVisibility(View.VISIBLE);
            // The message comes from the skin string table, looked up each time the view is shown.
            String red = SkinStrings.getString("qobuz_No_Results");
            emptyText.setText(red);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FilterMessage) {
            FilterMessage msg = (FilterMessage) data;
            // Only the genre filter triggers a full reset and reload.
            if (msg.getType() == MessageType.Type_MainPage_Filter_Genres) {
                showLogoutDialog();
                updateRefreshMode();
            }
        }
    }

    // Clears the loaded items and resets the paging offset.
    private void showLogoutDialog() {
        if (items != null) {
            items.clear();
            items = null;
        }

        // Zero offset together with a null list means the next reply replaces rather than merges.
        pageOffset = 0;
    }

}
