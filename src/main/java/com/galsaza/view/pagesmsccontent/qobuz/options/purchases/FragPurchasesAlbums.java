/*
 * Shows the user's purchased Qobuz albums in a pull-to-refresh list, narrowed by the genres
 * checked in the shared FragQobuzFavorites.checkedItems list. A load starts in updateRefreshMode,
 * which shows a loading indicator and calls QobuzApi.loadPurchases. purchasesCallback then stores
 * the returned albums and calls refreshAlbumList. That method filters the albums through
 * showLogoutDialog and posts the adapter update to the handler. Tapping a row opens
 * FragNewReleaseDetail, and a purchases genre-filter message received in update re-runs the filter
 * without a network call.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.purchases;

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
import com.galsaza.adapter.qobuz.PurchasesAlbumsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesAlbumItem;
import com.galsaza.model.qobuz.purchases.QobuzPurchasesItem;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;
import com.galsaza.view.pagesmsccontent.qobuz.options.favorites.FragQobuzFavorites;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragPurchasesAlbums extends FragQobuzBase {
    private Resources resources;
    private Handler handler = new Handler();
    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHint = null;
    /**
     * The full unfiltered purchase list, replaced wholesale on each successful load.
     */
    private List<QobuzBaseItem> albums = new ArrayList();
    /**
     * What the adapter displays. Row positions from item clicks index into this list, so it must
     * stay in step with the adapter's items.
     */
    private List<QobuzBaseItem> filteredAlbums = new ArrayList();
    private PurchasesAlbumsAdapter adapter = null;
    private QobuzPurchasesItem purchasesItem = null;
    /**
     * Both branches dismiss the same indicator that updateRefreshMode chose, and both end the
     * pull-to-refresh animation.
     */
    QobuzApi.QobuzAlbumsListener purchasesCallback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(final List<QobuzBaseItem> results) {
            // UI work is posted to the handler. The album bookkeeping below runs directly in the
            // callback.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.isLoggedIn) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    listView.onRefreshComplete();
                }
            });
            if (results != null && results.size() > 0) {
                // Only the first result is read, as the purchases container. If results are null
                // or empty, or its album list is null, the previously loaded albums stay in place.
                purchasesItem = (QobuzPurchasesItem) results.get(0);
                if (albums == null) {
                    albums = new ArrayList();
                }
                if (purchasesItem.mPurchasesAlbumList != null) {
                    albums = purchasesItem.mPurchasesAlbumList;
                }
            }
            // Re-filters and redraws even when nothing new arrived, so the empty hint reflects the
            // current state.
            refreshAlbumList();
        }

        @Override
        public void onFailure(Throwable error, int requestCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.isLoggedIn) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                    listView.onRefreshComplete();
                }
            });
            // A failed load keeps showing whatever albums were loaded before.
            refreshAlbumList();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is cached, so inflation, listener binding and the initial load happen only
        // once per fragment instance, even when the view is requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_purcharses_albums, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Albums already loaded are only re-filtered, which picks up genre choices made elsewhere.
        // With no albums, a fresh network load is started.
        if (albums != null && albums.size() > 0) {
            refreshAlbumList();
        } else {
            updateRefreshMode();
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHint = (TextView) rootView.findViewById(R.id.vemptyHint);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Pulling at the bottom of the list, not the top, triggers a reload of the purchases.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xFFFFFFFF));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        initPageView(rootView);
        adapter = new PurchasesAlbumsAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                updateRefreshMode();
            }
        });
        adapter.setOnItemClickListener(new PurchasesAlbumsAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // pos comes from the adapter, whose items were set from filteredAlbums, so the
                // same list is indexed here.
                QobuzBaseItem item1 = filteredAlbums.get(pos);
                QobuzPurchasesAlbumItem pItem = null;
                if (item1 instanceof QobuzPurchasesAlbumItem) {
                    pItem = (QobuzPurchasesAlbumItem) filteredAlbums.get(pos);
                }
                FragNewReleaseDetail frag = new FragNewReleaseDetail();
                if (pItem != null) {
                    // For an item that is not a purchases album item, the detail fragment opens
                    // without a release item set.
                    frag.setReleaseItem(pItem.coverReleaseItem(pItem));
                }
                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    /**
     * Hides the empty hint, shows a login-dependent loading indicator, then requests the
     * purchases. The indicator is dismissed by purchasesCallback.
     */
    private void updateRefreshMode() {
        setEmptyHintVisible(false);
        if (AppConfig.isLoggedIn) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.get("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("qobuz_Loading____"));
        }
        QobuzApi.loadPurchases(purchasesCallback);
    }

    /**
     * Rebuilds filteredAlbums from albums. With no checked genres, filteredAlbums becomes the same
     * list object as albums. With no albums at all, the empty hint is shown and filteredAlbums
     * keeps its old value.
     */
    private void showLogoutDialog() {
        if (albums != null && albums.size() > 0) {
            if (filteredAlbums == null) {
                filteredAlbums = new ArrayList();
            }
            List<QobuzBaseItem> items = FragQobuzFavorites.checkedItems;
            // An empty or missing selection means no genre filter, so every album is shown.
            if (items == null || items != null && items.size() == 0) {
                filteredAlbums = albums;
                return;
            }
            // Keep the albums whose genre path contains a checked genre
            List<QobuzBaseItem> tempItems = new ArrayList();
            for (int i = 0, len = albums.size(); i < len; i++) {
                QobuzBaseItem item = albums.get(i);
                if (item instanceof QobuzPurchasesAlbumItem) {
                    QobuzPurchasesAlbumItem fItem = (QobuzPurchasesAlbumItem) item;
                    if (fItem.genre_path != null && fItem.genre_path.size() != 0) {
                        for (int y = 0, size = fItem.genre_path.size(); y < size; y++) {
                            int id1 = fItem.genre_path.get(y);
                            for (int x = 0, count = items.size(); x < count; x++) {
                                QobuzBaseItem baseItem = items.get(x);
                                if (baseItem instanceof GenresItem) {
                                    GenresItem gItem = (GenresItem) baseItem;
                                    // An album is added once for every pair of matching path entry
                                    // and checked genre. For example, genre_path [112, 80] with
                                    // checked ids "112" and "80" adds it twice. gItem.id must
                                    // parse as an int, or parseInt throws NumberFormatException.
                                    if (gItem.bChecked && id1 == Integer.parseInt(gItem.id)) {
                                        tempItems.add(item);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // If no album matches a checked genre, this list is empty, and refreshAlbumList then
            // shows the empty hint.
            filteredAlbums = tempItems;
            return;
        }
        setEmptyHintVisible(true);
    }

    private void refreshAlbumList() {
        // Skips the refresh before initViews has created the adapter, for example when the
        // callback fires too early.
        if (handler == null) return;
        if (adapter == null) return;
        showLogoutDialog();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The hint is chosen from the filtered list, so a genre filter that excludes
                // everything also shows the no-albums message.
                if (filteredAlbums == null || filteredAlbums.size() == 0) {
                    setEmptyHintVisible(true);
                } else {
                    setEmptyHintVisible(false);
                }
                adapter.setItems(filteredAlbums);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Also sets the no-albums text each time the hint is shown.
     */
    private void setEmptyHintVisible(boolean value) {
        if (value) {
            infoLayout.setVisibility(View.VISIBLE);
            String sTip = SkinStrings.get("qobuz_No_available_albums_in_your_purchases");
            emptyHint.setText(sTip);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Reacts only to purchases genre-filter messages. The stored albums are re-filtered
        // without contacting the server.
        if (data instanceof FilterMessage) {
            FilterMessage fm = (FilterMessage) data;
            if (fm.getType() == MessageType.Type_Purchases_Filter_Genres) {
                refreshAlbumList();
            }
        }
    }
}
