/*
 * Lists the user's favourite podcasts. It starts from the list handed in by setParams and appends
 * what RadioDataLoader.loadFavorites returns. A loading dialog covers the fetch, and an
 * empty-state message shows whenever the list ends up with no entries. Row clicks open a podcast
 * detail screen, and row actions start playback through RadioDataManager. Play-status messages
 * from AlbumInfoManager, which this fragment observes from onCreateView until onDestroy, trigger a
 * redraw of the rows.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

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

import androidx.fragment.app.FragmentActivity;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.discovery.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.FragPodcastDetail;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.adapter.RadioDataManager;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetCategories;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class FragFavouritePodcasts extends FragTabRadioNetBase implements Observer {
    private String title = "";
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    private Resources resources = null;
    private TextView headerTextView = null;
    private TextView footerTextView = null;
    private TextView subtitleView = null;
    private TextView hintView = null;
    private TextView tipView = null;
    private TextView noticeView = null;
    private ExpendListView expandList = null;
    /**
     * Backing list for the adapter. It is set by setParams and appended to when favourites arrive,
     * so setParams must run before the view is created.
     */
    private List<RadioItem> items = null;
    private DiscoveryListAdapter slideAdapter = null;
    FragmentActivity activity;
    PullableListViewWithControl listView;
    PodcastAdapter adapter;
    PullToRefreshLayout refreshLayout;
    private TextView emptyText;
    private RelativeLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The observer is registered only with the first inflation, matching the single
        // deleteObserver in onDestroy.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_radiode_editorspicks_all, null);
            AlbumInfoManager.getInstance().addObserver(this);
            activity = getActivity();
            initViews();
            bindListeners();
            initData();
        }
        return rootView;

    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        this.initPageView(rootView);

        // title comes from setParams, which must be called before this runs.
        titleView.setText(title.toUpperCase());

        listView = (PullableListViewWithControl) rootView.findViewById(R.id.content_view);
        adapter = new PodcastAdapter(activity, 200);
        listView.setAdapter(adapter);
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);

        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);
        emptyText.setText(SkinStrings.getString("radionet_You_haven_t_added_any_podcasts_yet_"));

        listView.setCanPullDown(false);
        // Both pull gestures are off, so this list has no paging and all favourites arrive in one
        // load.
        listView.setCanPullUp(false);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes items, the list given to the adapter in onResume.
                openDetail(position, items);
            }
        });

        adapter.setItemActionListener(itemListener);

        // The loading dialog opens before the request and is closed in both onSuccess and
        // onFailure, whichever way the load ends.
        WAApplication.instance.toggleLoadingDialog(activity, true, SkinStrings.getString("radionet_Loading____"));
        RadioDataLoader.loadFavorites(activity, RadioNetCategories.FAVOURITE_PODCASTS, new RadioDataLoader.RadioNetCallback() {


            @Override
            public void onSuccess(String categoryId, int typeId, List<RadioItem> items) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // New favourites are appended to the existing list. The empty message is shown
                // only if the list is still empty afterwards; for example, zero results on an
                // empty list show the no-podcasts text.
                FragFavouritePodcasts.this.items.addAll(items);
                adapter.notifyDataSetChanged();
                if (FragFavouritePodcasts.this.items.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Throwable ex) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // A failed load keeps the entries already there and shows the empty message only
                // when there are none.
                if (FragFavouritePodcasts.this.items.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageSuccess(String categoryId, int typeId, int page, List<RadioItem> items) {
            }

        });

    }


    PodcastAdapter.ItemActionListener itemListener = new PodcastAdapter.ItemActionListener() {
        @Override
        public void onItemAction(int action, List<RadioItem> allItems) {
            // Row actions are passed on with the action code and the adapter's full item list. The
            // success and failure results are both ignored.
            RadioDataManager.getInstance(activity).play(allItems, action, new ServiceCallback() {

                @Override
                public void onSuccess(Map results) {

                }

                @Override
                public void onFailure(Throwable ex) {

                }
            });
        }
    };

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back pops this fragment. The more button opens search in the same container and
            // hides this fragment instead of removing it.
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragSearchMain frag = new FragSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
                FragmentSwitcher.hideFragment(getActivity(), FragFavouritePodcasts.this);
            }
        }
    };


    @Override
    public void initData() {
        super.initData();
        initEmptyState();
    }

    private void openDetail(int position, List<RadioItem> list) {
        FragPodcastDetail frag = new FragPodcastDetail();
        // Opens the detail screen for the tapped podcast, adds it to the shared container and
        // hides this fragment.
        RadioItem item = list.get(position);

        frag.setRadioItem(item, "playlists");
        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
        FragmentSwitcher.hideFragment(getActivity(), FragFavouritePodcasts.this);
    }

    private void initEmptyState() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is given items again on every resume, so the list is re-bound and redrawn
        // each time the fragment comes back.
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the addObserver in onCreateView, so the manager stops calling update on a
        // destroyed fragment.
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    public void setParams(List<RadioItem> list, String title) {
        items = list;
        this.title = title;
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null)
                    return;
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (slideAdapter != null)
                            slideAdapter.notifyDataSetChanged();
                    }
                });
            }
        }

        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage msg = (AlbumInfoMessage) data;
            // runOnUiThread makes the play-status redraw run on the UI thread, whatever thread
            // delivered the message.
            if (msg.getType().equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    protected void onBack() {
        // Inside the pager activity, back returns to the browse view; in any other host it closes
        // the activity.
        if (getActivity() instanceof MusicContentPagersActivity) {
            ((MusicContentPagersActivity) getActivity()).showBrowse(true);
        } else {
            getActivity().finish();
        }
    }

}
