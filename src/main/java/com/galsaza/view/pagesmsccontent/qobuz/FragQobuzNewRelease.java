/*
 * Shows new album releases from QobuzApi in a pull-to-refresh grid and opens a
 * FragNewReleaseDetail when a cell is tapped. Each onResume and each genre-filter message first
 * calls showLogoutDialog to drop the list and zero pageOffset, then updateRefreshMode opens a
 * loading dialog and sends one request. requestCallback closes that dialog and, through handler,
 * either adopts the first non-empty result as the list or merges a later page into it by id before
 * handing the list to the adapter. Pulling up from the end sets pageOffset to the loaded count and
 * requests the next page.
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
import com.galsaza.adapter.qobuz.QobuzNewReleaseAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragQobuzNewRelease extends FragQobuzBase {
    private Resources resources;
    /**
     * Created with the fragment, so its posts run on the looper of the thread that built it;
     * onSuccess uses it to touch the grid and adapter.
     */
    private Handler handler = new Handler();
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;
    /**
     * Null until a non-empty result arrives, then the very list object passed to onSuccess, so
     * later addAll and clear() act on that object.
     */
    private List<QobuzBaseItem> items = null;
    /**
     * Count of items already loaded and sent with each request; while it is nonzero an empty reply
     * keeps the current list instead of showing the empty view.
     */
    private int pageOffset = 0;
    private QobuzNewReleaseAdapter adapter = null;

    /**
     * Called to do initial creation of a fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_qobuz_new_releases, null);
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
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
        // Every resume discards what was loaded and reloads from offset 0, so the grid restarts at
        // its first page.
        showLogoutDialog();
        updateRefreshMode();
    }

    @Override
    public void initView() {
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);

        initPageView(rootView);

        setEmptyVisible(false);

        adapter = new QobuzNewReleaseAdapter(getActivity(), this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void initListeners() {

        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // Continues after what is shown: with 50 items loaded, pageOffset becomes 50. With
                // nothing loaded, it keeps its value, normally 0.
                if (items != null)
                    pageOffset = items.size();
                updateRefreshMode();
            }

            // Left empty; only onPullUpToRefresh requests data.
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {

            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragNewReleaseDetail frag = new FragNewReleaseDetail();
                // position indexes items directly, which matches the grid because the adapter is
                // given this same list; the cast assumes every entry is a QobuzNewReleasesItem.
                frag.setReleaseItem((QobuzNewReleasesItem) items.get(position));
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
            // adapter is created in initView, so a reply that arrives before the view exists only
            // closes the dialog.
            if (adapter == null)
                return;
            handler.post(new Runnable() {

                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    // Three cases: a non-empty result is shown; an empty result at nonzero offset
                    // keeps the loaded list, e.g. pulling up at 50 and getting nothing leaves
                    // those 50; an empty or null result at offset 0 shows the "qobuz_No_Results"
                    // text.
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
                    // Runs in every case, so an empty first load hands the adapter a null list.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable e, final int errorCode) {

            // Unlike onSuccess, this body is not posted to handler. A failed first load shows the
            // empty view, while a failed later page redisplays what is already loaded.
            if (items != null && items.size() != 0) {
                setEmptyVisible(false);

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
            } else {
                setEmptyVisible(true);
            }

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
        // Sends the fixed 50 together with pageOffset, which onPullUpToRefresh sets to the loaded
        // count.
        QobuzApi.getNewReleases(50, pageOffset, requestCallback);
    }

    // Adds the new releases whose id is not yet in the list.
    private void appendNewItems(List<QobuzBaseItem> newItems) {
        // Kept items are added only after the scan, so candidates are checked against the old list
        // alone and two candidates sharing a new id both stay. Example: items A,B plus results
        // A,C,D gives A,B,C,D. Candidates of any other type are dropped.
        List<QobuzBaseItem> arrayResult = new ArrayList<QobuzBaseItem>();
        for (int i = 0; i < newItems.size(); i++) {
            QobuzBaseItem candItem = newItems.get(i);
            if (candItem instanceof QobuzNewReleasesItem) {
                boolean bFind = false;
                for (int j = 0; j < items.size(); j++) {
                    QobuzBaseItem item = items.get(j);
                    if (item instanceof QobuzNewReleasesItem) {
                        String id = ((QobuzNewReleasesItem) item).id;
                        // equals is called on the existing item's id, so existing ids must be
                        // non-null.
                        if (id.equals(((QobuzNewReleasesItem) candItem).id)) {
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
            // Only a genre-filter change resets and reloads; other messages get only the base
            // handling above.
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

        // With items null and the offset at 0, the next successful reply becomes the list rather
        // than being merged.
        pageOffset = 0;
    }

}
