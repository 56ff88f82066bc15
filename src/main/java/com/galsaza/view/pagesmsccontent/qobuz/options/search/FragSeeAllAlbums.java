/*
 * Lists every album matching a search keyword in a pull-to-load-more list, fetching pages of up to
 * 500 through QobuzApi.searchAlbums. setKeyword must be called before the view is created, because
 * initViews reads keyword for the title. The first request is sent 100 ms after the switch
 * animation ends. Each pull from the end sets offset to the number of items already held and
 * requests the next page. searchCallback appends each page to items on the handler's thread and
 * hands the whole list to the adapter. Tapping a row opens the album's release detail, and an
 * empty result shows a no-results hint.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.search;

import android.content.res.ColorStateList;
import android.content.res.Resources;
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
import com.galsaza.adapter.qobuz.AlbumsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.search.SearchAlbumsData;
import com.galsaza.model.qobuz.search.SearchAlbumsItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FragSeeAllAlbums extends FragQobuzBase {
    /**
     * Created with the fragment, so callback work posted here runs on the thread that created this
     * fragment.
     */
    private Handler handler = new Handler();

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout containerLayout = null;
    private RelativeLayout infoLayout = null;
    private TextView emptyHintView = null;

    private Resources resources;

    /**
     * Albums gathered across every page loaded so far. It stays null until the first successful
     * response, and its size supplies the next offset.
     */
    private List<QobuzBaseItem> items = null;

    private AlbumsAdapter adapter = null;

    /**
     * Start index for the next search request. It is 0 for the first load and is only advanced by
     * a pull from the end.
     */
    private int offset = 0;

    private String keyword = "";

    public void setKeyword(String value) {
        keyword = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        listEnabled = false;
    }

    // Loads the first page shortly after the switch animation has finished.
    @Override
    protected void onSwitchAnimationEnd() {
        // The first page is requested 100 ms after the animation finishes, so loading does not
        // start mid-transition.
        handler.postDelayed(new Runnable() {
            public void run() {
                updateRefreshMode();
            }
        }, 100);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_see_all_artists, null);
            initViews();
            setListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        containerLayout = (RelativeLayout) rootView.findViewById(R.id.container);
        infoLayout = (RelativeLayout) rootView.findViewById(R.id.vinfolayout);
        emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        // Only pulling past the bottom triggers onRefresh, which this screen uses to load the next
        // page.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
        listView.getRefreshableView().setScrollingCacheEnabled(false);

        initPageView(rootView);

        // A null keyword gives an empty title instead of failing on toUpperCase.
        String all = keyword == null ? "" : keyword.toUpperCase();
        titleView.setText(all);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        moreButton.setVisibility(View.INVISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_more);

        // The hint stays hidden until a response shows there is nothing to list.
        showEmptyHint(false);

        adapter = new AlbumsAdapter(getActivity(), this);
        listView.setAdapter(adapter);
    }

    @Override
    public void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.useCustomDialog) {
                    hideProgressDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Example: after a first page of 500 albums, offset becomes 500. If no page has
                // arrived yet, items is null and offset keeps its old value.
                if (items != null) {
                    offset = items.size();
                }
                updateRefreshMode();
            }

        });

        adapter.setAlbumClickListener(new AlbumsAdapter.AlbumClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position indexes into items, which is the same list given to the adapter through
                // setItems.
                SearchAlbumsItem album = (SearchAlbumsItem) items.get(position);
                FragNewReleaseDetail detail = new FragNewReleaseDetail();
                detail.setReleaseItem(album.coverReleaseItem(album));
                switchFragment(getActivity(), R.id.vfrag, detail, true);
            }
        });
    }

    private void updateRefreshMode() {
        // Two loading indicators are possible. The callbacks hide the same one using the same
        // flag.
        if (AppConfig.useCustomDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            String sLoading = SkinStrings.getString("qobuz_Loading____");
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, sLoading);
        }
        // Asks for up to 500 albums starting at offset, and the answer arrives in searchCallback.
        QobuzApi.searchAlbums(keyword, offset, 500, searchCallback);
    }

    QobuzApi.QobuzAlbumsListener searchCallback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(final List<QobuzBaseItem> results) {
            // The loader is hidden before the null checks, so it is dismissed even when the rest
            // returns early.
            if (AppConfig.useCustomDialog) {
                hideProgressDialog();
            } else {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }

            if (handler == null)
                return;
            if (adapter == null)
                return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listView.onRefreshComplete();
                    if (results != null && results.size() > 0) {
                        // Only the first element of results is used. It is cast to
                        // SearchAlbumsData, and its album list is appended to items as-is.
                        SearchAlbumsData rel = (SearchAlbumsData) results.get(0);
                        List<SearchAlbumsItem> contr = rel.mAlbumItemsList;
                        if (items == null) {
                            items = new ArrayList<QobuzBaseItem>();
                        }
                        if (contr != null && contr.size() > 0) {
                            items.addAll(contr);
                        }
                    }
                    // Example: a first page with no albums leaves items empty, so the hint shows.
                    // A later empty page after earlier results keeps the list visible.
                    if (items == null || items.size() == 0) {
                        showEmptyHint(true);
                    } else {
                        showEmptyHint(false);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }

        @Override
        public void onFailure(Throwable error, int code) {
            // Already loaded albums stay on screen. Only the refresh animation and the loader are
            // ended.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (items == null || items.size() == 0) {
                        showEmptyHint(true);
                    } else {
                        showEmptyHint(false);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                    listView.onRefreshComplete();
                    if (AppConfig.useCustomDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
        }
    };

    /**
     * Shows the info layout with the localized no-results text, or removes it from layout with
     * GONE.
     */
    private void showEmptyHint(boolean show) {
        if (show) {
            infoLayout.setVisibility(View.VISIBLE);
            String empytView = SkinStrings.getString("qobuz_No_Results");
            emptyHintView.setText(empytView);
        } else {
            infoLayout.setVisibility(View.GONE);
        }
    }

}
