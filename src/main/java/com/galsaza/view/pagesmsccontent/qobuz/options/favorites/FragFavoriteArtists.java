/*
 * Shows the user's favorite Qobuz artists in a pull-to-refresh list and opens an artist page when
 * one is tapped. updateRefreshMode shows a loading dialog and requests the "artists" favorites.
 * favoritesCallback stores the result in favoriteItems and calls refreshList. refreshList copies
 * favoriteItems into displayItems and hands them to the adapter, or shows an empty hint. View
 * changes are posted through one Handler. The fetch runs again on a pull from the bottom, on
 * resume when nothing is loaded, and when a delete-artist message arrives.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.favorites;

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
import com.galsaza.adapter.qobuz.SearchArtistsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.search.SearchArtistsItem;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragFavoriteArtists extends FragQobuzBase {

    private Handler handler = new Handler();
    private Resources resources;
    private RelativeLayout container = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHint = null;

    /**
     * favoriteItems holds the last fetched result, and displayItems is the list given to the
     * adapter; after refreshList both fields refer to the same list object when favorites exist.
     */
    private List<QobuzBaseItem> favoriteItems = new ArrayList<QobuzBaseItem>();
    private List<QobuzBaseItem> displayItems = new ArrayList<QobuzBaseItem>();
    private SearchArtistsAdapter adapter = null;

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
        // The inflated view is cached in rootView, so views, listeners and the adapter are built
        // only on the first call; later calls return the same view with its loaded state.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_qobuz_favorite_artists, null);
            initViews();
            setupListeners();

            initUtils();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A null or empty favorites list triggers a fetch; otherwise the cached list is shown
        // again without a request.
        if (!(favoriteItems != null && favoriteItems.size() > 0)) {
            updateRefreshMode();
        } else {
            refreshList();
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        container = (RelativeLayout) rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHint = (TextView) rootView.findViewById(R.id.vemptyHint);

        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Refresh is triggered by pulling past the end of the list, and onRefresh reloads the
        // whole favorites list rather than appending a page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xFFFFFFFF));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(rootView);

        adapter = new SearchArtistsAdapter(this.getActivity(), this);
        listView.setAdapter(adapter);
    }

    public void setupListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> arg0) {
                updateRefreshMode();
            }
        });

        adapter.setArtistClickListener(new SearchArtistsAdapter.ArtistClickListener() {
            @Override
            public void onItemClick(int position) {

                FragQobuzSeeArtist ff = new FragQobuzSeeArtist();
                // position indexes displayItems, the same list refreshList passed to the adapter;
                // the cast throws ClassCastException for any item that is not a SearchArtistsItem.
                SearchArtistsItem item = (SearchArtistsItem) displayItems.get(position);
                ff.setArtistItem(item.coverReleaseItem(item));

                FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, ff, true);
            }
        });
    }

    private QobuzApi.QobuzAlbumsListener favoritesCallback = new QobuzApi.QobuzAlbumsListener() {

        @Override
        public void onSuccess(List<QobuzBaseItem> items) {

            // Dialog hiding and onRefreshComplete are posted so they run on the looper thread the
            // handler was created on, the thread that constructed the fragment.
            if (handler == null) {
                return;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (AppConfig.useCustomLoadingDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                        listView.onRefreshComplete();
                    }
                });
            }

            // A null result keeps the previous favorites; a non-null result replaces them by
            // reference, so an empty list clears the display.
            if (items != null) {
                if (favoriteItems == null) {
                    favoriteItems = new ArrayList<QobuzBaseItem>();
                }
                favoriteItems = items;
            }
            refreshList();
        }

        @Override
        public void onFailure(Throwable error, int errorCode) {
            if (handler == null) {
                return;
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                        if (AppConfig.useCustomLoadingDialog) {
                            hideProgressDialog();
                        } else {
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        }
                    }
                });
            }
            // On failure the list is still refreshed, so the view shows whatever was fetched
            // before, or the empty hint.
            refreshList();
        }
    };

    /**
     * Called from onResume, pull-to-refresh and delete messages; it hides the empty hint, shows
     * either the custom dialog or the application loading dialog, and leaves dismissing it to
     * favoritesCallback.
     */
    private void updateRefreshMode() {
        showEmptyHint(false);
        if (AppConfig.useCustomLoadingDialog) {
            dialogItem.cxt = this.getActivity();
            dialogItem.message = SkinStrings.get("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("qobuz_Loading____"));
        }

        QobuzApi.getFavorites("artists", favoritesCallback);
    }

    /**
     * Chooses what is displayed: with 3 favorites, displayItems becomes that same 3-item list;
     * with none or null, it becomes a new empty list and the empty hint is posted.
     */
    private void showLogoutDialog() {
        if (favoriteItems != null && favoriteItems.size() > 0) {
            if (displayItems == null) {
                displayItems = new ArrayList<QobuzBaseItem>();
            }
            displayItems = favoriteItems;
        } else {
            displayItems = new ArrayList<QobuzBaseItem>();
            showEmptyHint(true);
        }
    }

    /**
     * Does nothing while the adapter is null, before initViews has run; the display list is chosen
     * at once, but the adapter update is posted, so it runs after any hint posted by
     * showLogoutDialog.
     */
    private void refreshList() {
        if (handler == null) {
            return;
        } else if (adapter == null) {
            return;
        } else {
            showLogoutDialog();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Recomputes the hint from displayItems, so an earlier hide from
                    // updateRefreshMode is overridden when the result is empty.
                    if (displayItems != null && displayItems.size() != 0) {
                        showEmptyHint(false);
                    } else {
                        showEmptyHint(true);
                    }
                    adapter.setItems(displayItems);
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Posting lets the callbacks call this from any thread; the runnable needs initViews to have
     * set infoLayout and emptyHint before it runs.
     */
    private void showEmptyHint(final boolean show) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    infoLayout.setVisibility(View.VISIBLE);
                    String hint = SkinStrings.get("qobuz_No_artists_added_to_favorites");
                    emptyHint.setText(hint);
                } else {
                    infoLayout.setVisibility(View.GONE);
                }
            }
        });

    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof FilterMessage) {
            FilterMessage msg = (FilterMessage) data;
            if (msg.getType() == MessageType.Type_Delete_Artist) {
                updateRefreshMode();
            }
        }
    }
}
