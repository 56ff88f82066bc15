/*
 * Shows an artist's albums in a grid, requested by the artist id of the release set through
 * setReleaseItem, which must be called before the first load. When the switch animation ends, a
 * preset non-empty list is shown; otherwise a request goes out. Pulling up from the end sets
 * offset to the count already shown and requests again, so pages accumulate in items. Each reply
 * carries an ArtistAlbumItem whose album list is merged into items, and showLogoutDialog then
 * hands items to the adapter on the handler's thread. Tapping an album opens FragNewReleaseDetail
 * for it.
 */
package com.galsaza.view.pagesmsccontent.qobuz.discography;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.DiscographyAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.artist.ArtistAlbumItem;
import com.galsaza.model.qobuz.artist.ArtistAlbumTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragDiscographyDetail extends FragQobuzBase {
    private Resources resources = null;

    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;
    /**
     * Created with the fragment, so posts run on that thread's looper; callbacks and clicks route
     * their view work through it.
     */
    private Handler handler = new Handler();
    private DiscographyAdapter adapter = null;
    /**
     * Starts as an empty list rather than null, so the pull-up listener can read its size before
     * any load; setItems may still replace it with null.
     */
    private List<QobuzBaseItem> items = new ArrayList<>();
    private QobuzNewReleasesItem releaseItem = null;
    /**
     * Start index sent with each request; set from the number of items shown when the user pulls
     * up, and kept between requests.
     */
    private int offset = 0;

    /**
     * A non-empty list here means no request is made when the animation ends; the reference is
     * kept and later pages are appended into it.
     */
    public void setItems(List<QobuzBaseItem> items) {
        this.items = items;

    }

    /**
     * Required before the first load: updateRefreshMode reads artist_id from this item without a
     * null check.
     */
    public void setReleaseItem(QobuzNewReleasesItem item) {
        this.releaseItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reused on later calls, so views and listeners are wired once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_discography_detail, null);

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
        // Delays 100 ms after the animation, then shows existing items or requests the first page.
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
        // Reapplied on every resume along with pull-from-end mode, so paging stays enabled after
        // returning to this screen.
        gridView.setJustScrolling(false);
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

        titleView.setText(SkinStrings.getString("qobuz_Discography").toUpperCase());
        setEmptyVisible(false);
        initPageView(rootView);

        moreButton.setVisibility(View.INVISIBLE);
        adapter = new DiscographyAdapter(getActivity());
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
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                // load the next page starting after the items already shown
                if (items != null) {
                    offset = items.size();
                }
                // With 500 items already shown, offset becomes 500 and the next request asks for
                // entries from 500 on.
                updateRefreshMode();

            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                handler.post(new Runnable() {
                    public void run() {
                        FragNewReleaseDetail fragment = new FragNewReleaseDetail();
                        // Assumes every entry is an ArtistAlbumTracks, the element type of the
                        // album lists merged in by the callback.
                        ArtistAlbumTracks tracks = (ArtistAlbumTracks) items.get(position);
                        fragment.setReleaseItem(tracks.coverReleaseItem(tracks));
                        FragQobuzBase.switchFragment(getActivity(), R.id.vfrag, fragment, true);
                    }
                });
            }

        });
    }

    /**
     * Hides the empty layout first so the no-results message is not shown while a page loads, then
     * opens the loading indicator chosen by AppConfig.useFragmentLoadingDialog and requests up to
     * 500 albums of the artist from offset.
     */
    private void updateRefreshMode() {
        setEmptyVisible(false);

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
        QobuzApi.getArtistInfo(releaseItem.artist_id, "albums", offset, 500, callback);
    }

    @Override
    public void initData() {
    }

    /**
     * Posted so it can be called from the callback's thread; picks the empty message from the
     * current size and always refreshes the adapter.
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
     * Receives each page; only the first list element is read, as an ArtistAlbumItem whose album
     * list is the page content.
     */
    QobuzApi.QobuzAlbumsListener callback = new QobuzApi.QobuzAlbumsListener() {
        @Override
        public void onSuccess(List<QobuzBaseItem> list) {
            // Ends the pull-up animation and closes whichever loading indicator updateRefreshMode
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
                // An empty or null reply changes nothing; otherwise the albums are appended when
                // items already has entries, e.g. 500 plus 120 gives 620, or become items when it
                // is null or empty.
                if (list != null && list.size() > 0) {
                    if (items != null && items.size() > 0) {
                        items.addAll(((ArtistAlbumItem) list.get(0)).mArtistAlbumTrackses);
                    } else {
                        items = ((ArtistAlbumItem) list.get(0)).mArtistAlbumTrackses;
                    }
                }
            }
            // Called even when nothing was merged, so the grid and empty message match the current
            // items.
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
