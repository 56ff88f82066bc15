/*
 * Shows the user's favorite albums, filtered by the genres checked in
 * FragQobuzFavorites.checkedItems. updateRefreshMode shows a loading dialog and calls
 * QobuzApi.getFavorites. albumsCallback stores the full list in albums, closes the dialog and
 * calls refreshList. refreshList runs showLogoutDialog to build filteredAlbums, then posts the
 * adapter update and the empty hint. A pull at the list end or a Type_Delete_Albums message
 * fetches again, while Type_Favorites_Filter_Genres only refilters the cached albums. Tapping a
 * row opens FragNewReleaseDetail for the filteredAlbums entry at that position.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.favorites;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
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
import com.galsaza.adapter.qobuz.AlbumsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.model.qobuz.search.SearchAlbumsItem;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragFavoriteAlbums extends FragQobuzBase {

    private Resources resources = null;
    /**
     * Every view change in this class is posted here, so callbacks may arrive on any thread.
     */
    private Handler handler = new Handler();

    private RelativeLayout container = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHint = null;

    /**
     * albums holds the full fetched list. filteredAlbums holds what the adapter shows, and click
     * positions index into it.
     */
    private List<QobuzBaseItem> albums = new ArrayList<QobuzBaseItem>();
    private List<QobuzBaseItem> filteredAlbums = new ArrayList<QobuzBaseItem>();
    private AlbumsAdapter albumsAdapter = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
        listEnabled = false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        if( rootView == null ) {
            rootView = inflater.inflate(R.layout.frag_qobuz_favorite_albums, null);
            initViews();
            bindListeners();
            applyTheme();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cached albums are only refiltered, which picks up any genre change. The network is used
        // only when nothing has been loaded yet.
        if (albums != null && albums.size() > 0) {
            refreshList();
        } else {
            updateRefreshMode();
        }
    }

    @Override
    public void initViews() {
        container = (RelativeLayout)rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout)rootView.findViewById(R.id.vinfolayout);
        emptyHint = (TextView)rootView.findViewById(R.id.vemptyHint);

        listView = (PTRListView)rootView.findViewById(R.id.vlist);
        // A refresh starts only by pulling at the bottom of the list.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(Color.WHITE));
        listView.getRefreshableView().setScrollingCacheEnabled(false);
        // The empty hint stays hidden until a load has finished and shown that there are no
        // albums.
        setEmptyState(false);

        initPageView(rootView);

        albumsAdapter = new AlbumsAdapter(getActivity(), this);
        listView.setAdapter(albumsAdapter);
    }

    @Override
    public void bindListeners() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                updateRefreshMode();
            }
        });

        albumsAdapter.setAlbumClickListener(new AlbumsAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int position) {
                // The position matches filteredAlbums because refreshList gives that same list to
                // the adapter.
                SearchAlbumsItem searchAlbumsItem = (SearchAlbumsItem) filteredAlbums.get(position);
                FragNewReleaseDetail fragDetail = new FragNewReleaseDetail();
                fragDetail.setReleaseItem(searchAlbumsItem.coverReleaseItem(searchAlbumsItem));
                switchFragment(getActivity(), R.id.vfrag, fragDetail, true);
            }
        });
    }

    private void updateRefreshMode() {
        setEmptyState(false);

        // The same AppConfig flag decides both which loading dialog is shown here and which one
        // the callbacks close.
        if (AppConfig.customDialogEnabled) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }

        QobuzApi.getFavorites("albums", albumsCallback);
    }

    QobuzApi.QobuzAlbumsListener albumsCallback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(List<QobuzBaseItem> results) {
            // Closing the dialog and ending the pull animation are posted, so they touch views on
            // the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if( AppConfig.customDialogEnabled ) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    listView.onRefreshComplete();
                }
            });

            // A null result keeps the albums from the last load.
            if( results != null ) {
                if( albums == null ) {
                    albums = new ArrayList<QobuzBaseItem>();
                }
                albums = results;
            }

            refreshList();
        }

        @Override
        public void onFailure(Throwable error, int statusCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if( AppConfig.customDialogEnabled ) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    listView.onRefreshComplete();
                }
            });

            // After a failure the cached albums are still shown. With none, the empty hint
            // appears.
            refreshList();
        }
    };

    private void setEmptyState(final boolean show) {
        // Posted, so it is safe to call from callbacks. The visibility change takes effect when
        // the handler runs it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if( show ) {
                    infoLayout.setVisibility(View.VISIBLE);
                    String emptyStr = SkinStrings.getString("qobuz_No_albums_added_to_favorites");
                    emptyHint.setText(emptyStr);
                } else {
                    infoLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    private void showLogoutDialog() {
        // With no albums, the hint is shown and filteredAlbums is emptied.
        if (albums == null || albums.size() <= 0) {
            filteredAlbums = new ArrayList<>();
            setEmptyState(true);
            return;
        }

        if (filteredAlbums == null) {
            filteredAlbums = new ArrayList<>();
        }

        /* Keep only albums that belong to a checked genre */
        List<QobuzBaseItem> checkedItems = FragQobuzFavorites.checkedItems;
        // With no genre selection, every album is shown.
        if (checkedItems == null || checkedItems.size() <= 0) {
            filteredAlbums = albums;
        } else {
            List<QobuzBaseItem> filterAlbums = new ArrayList<>();

            for (int i = 0; i < albums.size(); i++) {
                QobuzBaseItem baseItem = albums.get(i);
                if (!(baseItem instanceof SearchAlbumsItem)) {
                    continue;
                }

                SearchAlbumsItem album = (SearchAlbumsItem) baseItem;
                if (album.genre_path == null || album.genre_path.size() == 0) {
                    continue;
                }

                // An album is kept once if any id in its genre_path equals the id of any checked
                // GenresItem. For example, genre_path [112, 80] with "80" checked keeps the album.
                // The labelled break stops it from being added twice. Albums with no genre_path
                // are dropped, and a list whose genres are all unchecked keeps no album.
                genreLoop:
                for (int j = 0; j < album.genre_path.size(); j++) {
                    int genreId = album.genre_path.get(j);

                    for (int k = 0; k < checkedItems.size(); k++) {
                        QobuzBaseItem baseItem1 = checkedItems.get(k);
                        if (!(baseItem1 instanceof GenresItem)) {
                            continue;
                        }

                        GenresItem item = (GenresItem) baseItem1;
                        if (!item.bChecked) {
                            continue;
                        }

                        // Genre ids are stored as strings, so they are parsed to int to compare
                        // with genre_path.
                        int checkedId = Integer.parseInt(item.id);
                        if (genreId == checkedId) {
                            filterAlbums.add(baseItem);
                            break genreLoop;
                        }
                    }
                }
            }

            filteredAlbums = filterAlbums;
        }
    }

    private void refreshList() {

        if( handler == null ) {
            return;
        }

        // The adapter exists only after initViews, so a callback that comes before the view is
        // built does nothing.
        if( albumsAdapter == null ) {
            return;
        }

        showLogoutDialog();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // This check runs inside the posted runnable, so the hint matches the list handed
                // to the adapter in the same step.
                if (filteredAlbums == null || filteredAlbums.size() == 0) {
                    setEmptyState(true);
                } else {
                    setEmptyState(false);
                }

                albumsAdapter.setItems(filteredAlbums);
                albumsAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if( data instanceof FilterMessage ) {
            FilterMessage message = (FilterMessage)data;
            // A deletion can change the favorites on the server, so the list is fetched again. A
            // genre filter change only needs the cached albums refiltered.
            if( message.getType() == MessageType.Type_Delete_Albums ) {
                updateRefreshMode();
            } else if (message.getType() == MessageType.Type_Favorites_Filter_Genres) {
                refreshList();
            }
        }
    }
}
