/*
 * Shows a grid of artists similar to a given release, fetched by that release's genre. The caller
 * calls setReleaseAndTitle, and optionally setItems, before the view is built: initViews reads the
 * title and updateRefreshMode reads releaseItem.genre_id. When the switch animation ends, a preset
 * non-empty list is shown at once; otherwise a request goes out and the callback merges its result
 * into items. All view updates from the callback are posted through the handler and end in
 * showLogoutDialog, which pushes items into the adapter. Tapping a cell opens FragQobuzSeeArtist
 * for the artist at that position.
 */
package com.galsaza.view.pagesmsccontent.qobuz.artist;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.SimilarArtistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.artist.SimilarArtistItem;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;

import config.AppConfig;

import java.util.List;
import java.util.Observable;

public class FragSimilarArtistDetail extends FragQobuzBase {
    private Resources resources = null;

    private TextView titleView = null;
    private Button backButton = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;
    /**
     * Built when the fragment is constructed, so it posts to that thread's looper; every callback
     * and click funnels its view work through it.
     */
    private Handler handler = new Handler();
    private String title = "";
    private SimilarArtistAdapter adapter = null;
    /**
     * Stays null until setItems or the first non-empty response, and is the same list the adapter
     * shows, so click positions index straight into it.
     */
    private List<QobuzBaseItem> items = null;
    private QobuzNewReleasesItem releaseItem = null;
    /**
     * Nothing in this class changes it, so every request starts at 0.
     */
    private int offset = 0;
    private Button moreButton;

    /**
     * A non-empty list here makes onSwitchAnimationEnd skip the request; the reference is kept, so
     * a later response appends into the caller's own list.
     */
    public void setItems(List<QobuzBaseItem> items) {
        this.items = items;

    }

    public void setReleaseAndTitle(QobuzNewReleasesItem item, String title) {
        this.releaseItem = item;
        this.title = title;
    }

    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across calls, so views, listeners and data are set up once per instance
        // and a re-created view reuses them.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_similar_artist_detail, null);
            initViews();
            initListeners();
            initData();
        }
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    protected void onSwitchAnimationEnd() {
        // Waits 100 ms past the animation, then shows the items already present or, when there are
        // none, starts loading.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (items != null && items.size() > 0) {
                    showLogoutDialog();
                } else {
                    updateRefreshMode();
                }
            }
        }, 100);
    }

    @Override
    public void onResume() {
        super.onResume();
        gridView.setJustScrolling(true);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(0xffffffff));
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);

        // A null title shows as empty text; any other is upper-cased, e.g. "jazz" becomes "JAZZ".
        titleView.setText(title == null ? "" : title.toUpperCase());
        initPageView(rootView);
        moreButton.setVisibility(View.INVISIBLE);
        // Hidden from the start so the no-results message does not appear before the first load
        // has finished.
        setEmptyVisible(false);
        adapter = new SimilarArtistAdapter(getActivity(), this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppConfig.useFragmentLoadingDialog) {
                    hideProgressDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Assumes every entry in items is a SimilarArtistItem; coverReleaseItem turns it
                // into the release-style item FragQobuzSeeArtist takes.
                handler.post(new Runnable() {
                    public void run() {
                        FragQobuzSeeArtist fragment = new FragQobuzSeeArtist();
                        SimilarArtistItem item1 = (SimilarArtistItem) items.get(position);
                        fragment.setArtistItem(item1.coverReleaseItem(item1));
                        FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, fragment, true);
                    }
                });
            }

        });
    }

    /**
     * Shows the loading indicator, either the fragment's own dialog or the app-wide one depending
     * on AppConfig.useFragmentLoadingDialog, then asks for up to 500 similar artists by genre; the
     * reply arrives in callback.
     */
    private void updateRefreshMode() {
        if (AppConfig.useFragmentLoadingDialog) {
            dialogItem.cxt = getActivity();
            dialogItem.message = SkinStrings.getString("");
            dialogItem.visible = true;
            dialogItem.bNavigationBackClick = true;
            dialogItem.bAutoDefineDialog = true;
            updateProgressDialog(dialogItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
        }
        QobuzApi.getSimilarArtists(releaseItem.genre_id, offset, 500, callback);
    }

    @Override
    public void initData() {
    }

    /**
     * Posted so it can be called from any thread; it also runs after failures so an empty grid
     * gets its message.
     */
    private void showLogoutDialog() {
        if (handler == null)
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (items == null || items.size() == 0) {
                    setEmptyVisible(true);
                } else {
                    setEmptyVisible(false);
                }
                adapter.setItems(items);
                adapter.notifyDataSetChanged();

            }

        });
    }

    private void setEmptyVisible(boolean visible) {
        if (visible) {
            emptyLayout.setVisibility(View.VISIBLE);
            String contentString = SkinStrings.getString("qobuz_No_Results");
            emptyText.setText(contentString);

        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // 处理侧边栏的一些状态
        if (data != null && data instanceof MessageMenuObject) {
            MessageMenuObject info = (MessageMenuObject) data;
            if (info.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Merges a response into items: a non-empty list is appended when items already holds entries
     * and otherwise replaces items; e.g. 20 shown plus 15 returned gives 35.
     */
    QobuzApi.QobuzAlbumsListener callback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(List<QobuzBaseItem> list) {
            // Stops the pull indicator and closes whichever loading indicator updateRefreshMode
            // opened.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.onRefreshComplete();

                    if (AppConfig.useFragmentLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                }
            });
            if (offset != 0 || list != null) {
                if (list.size() > 0 && (list != null || list.size() > 0)) {
                    if (items != null && items.size() > 0) {
                        items.addAll(list);
                    } else {
                        items = list;
                    }
                }
            }
            // Runs whether or not anything was added, so the empty message reflects the merged
            // state.
            showLogoutDialog();
        }

        @Override
        public void onFailure(Throwable error, int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gridView.onRefreshComplete();
                    showLogoutDialog();
                    if (AppConfig.useFragmentLoadingDialog) {
                        hideProgressDialog();
                    } else {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }
                }
            });
        }
    };
}
