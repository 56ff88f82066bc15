/*
 * Loads QobuzSelectedByQobuzItem entries from QobuzApi.getSelectedByQobuz into a pull-to-refresh
 * list and opens FragNewReleaseDetail for a tapped entry. onResume and genre-filter messages clear
 * items and pageOffset via showLogoutDialog and call updateRefreshMode, which shows a loading
 * dialog and sends the request. Both the success and the failure path of requestCallback post
 * their view changes through handler; success adopts the first non-empty reply or merges a later
 * page by id. A refresh gesture at the end of the list sets pageOffset to the loaded count and
 * requests again.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.QobuzSelectedAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzSelectedByQobuzItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragSelectedByQobuz extends FragQobuzBase {
    private Resources resources;
    /**
     * Created with the fragment; both callback paths post their list and dialog work through it.
     */
    private Handler handler = new Handler();
    private RelativeLayout containerLayout = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;
    /**
     * Null until the first non-empty reply, then that reply's list object, which appendNewItems
     * extends in place.
     */
    private List<QobuzBaseItem> items = null;
    private QobuzSelectedAdapter adapter = null;
    private int pageOffset = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so it replaces any value set there.
        listEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_qobuz_selectedbyqobuz, null);
            initView();
            initListeners();
            initUtils();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume empties the list and reloads from offset 0; unlike the grid pages, mode and
        // text color are not reapplied here.
        showLogoutDialog();
        updateRefreshMode();
    }

    @Override
    public void initView() {
        resources = WAApplication.instance.getResources();
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // With PULL_FROM_END the single onRefresh callback below is reached from the end of the
        // list and acts as the next-page request.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        setEmptyVisible(false);

        initPageView(rootView);
        adapter = new QobuzSelectedAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void initListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Next page begins after the loaded entries, e.g. 50 loaded gives offset 50; with
                // nothing loaded the offset is left as is.
                if (items != null)
                    pageOffset = items.size();

                updateRefreshMode();
            }
        });

        // Taps come through the adapter's own listener, and its position is used as an index into
        // items.
        adapter.setOnItemClickListener(new QobuzSelectedAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                FragNewReleaseDetail frag = new FragNewReleaseDetail();
                QobuzSelectedByQobuzItem item = (QobuzSelectedByQobuzItem) items.get(position);
                // The detail page gets the value returned by coverReleaseItem, called on the entry
                // with the entry itself as argument.
                frag.setReleaseItem(item.coverReleaseItem(item));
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
            if (handler == null) {
                return;
            }
            // An adapter that has not been built yet means only the loading dialog is closed.
            if (adapter == null) {
                return;
            }

            handler.post(new Runnable() {

                @Override
                public void run() {
                    listView.onRefreshComplete();
                    // Empty or null at offset 0 shows the no-results view; empty at a nonzero
                    // offset keeps the list; anything else is adopted or merged.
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
                    // Called on every branch, so a first load with no results passes null to the
                    // adapter.
                    adapter.setItems(items);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onFailure(Throwable e, final int errorCode) {
            // Posted like onSuccess, so the view and dialog changes run on the handler's thread.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    // A failure with entries loaded redisplays them; with none it shows the
                    // no-results view.
                    if (items != null && items.size() != 0) {
                        setEmptyVisible(false);

                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    } else {
                        setEmptyVisible(true);
                    }
                    listView.onRefreshComplete();
                    if (AppConfig.useCustomLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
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
        // Sends pageOffset first and the fixed 50 second.
        QobuzApi.getSelectedByQobuz(pageOffset, 50, requestCallback);
    }

    // Adds the selections whose id is not yet in the list.
    private void appendNewItems(List<QobuzBaseItem> newItems) {
        // A null reply at nonzero offset reaches here through onSuccess and leaves items
        // unchanged.
        if (newItems == null)
            return;
        // Kept entries are appended only after the scan, so new ones are compared with the old
        // list alone: S1,S2 plus reply S2,S3 gives S1,S2,S3. Duplicate ids inside one reply both
        // stay, and other item types are dropped.
        List<QobuzBaseItem> arrayResult = new ArrayList<QobuzBaseItem>();
        for (int i = 0; i < newItems.size(); i++) {
            QobuzBaseItem candItem = newItems.get(i);
            if (candItem instanceof QobuzSelectedByQobuzItem) {
                boolean bFind = false;
                for (int j = 0; j < items.size(); j++) {
                    QobuzBaseItem item = items.get(j);
                    if (item instanceof QobuzSelectedByQobuzItem) {
                        String id = ((QobuzSelectedByQobuzItem) item).id;
                        // equals is invoked on each existing id, which therefore must not be null.
                        if (id.equals(((QobuzSelectedByQobuzItem) candItem).id)) {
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
            // Only a genre-filter message resets the offset and reloads.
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

        // Offset 0 with items null makes the next non-empty reply become the list.
        pageOffset = 0;
    }

}
