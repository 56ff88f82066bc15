/*
 * Shows one node's children as a paged, clickable list with play-all, search, back and settings
 * buttons. applyNodeInfo must run first to copy the node and derive pageUrl. loadData then
 * attaches the adapter and requests the first page. Results come back through the NodeView
 * methods: onNodesLoaded either replaces the adapter data or appends to it, depending on loadType,
 * and it advances pageUrl and nextPageToken for the next request. On failure, showErrorView swaps
 * the content for an error view, and restoreList swaps it back and retries. update posts adapter
 * refreshes to the main thread.
 */
package com.zentalia.amazonmusic_library.view.index;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.base.BaseFragment;
import com.zentalia.amazonmusic_library.bean.ErrorReportData;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.custom.pullLoadMoreRecyclerView.PullLoadMoreRecyclerView;
import com.zentalia.amazonmusic_library.node.NodePresenter;
import com.zentalia.amazonmusic_library.utils.FragmentNavigator;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.JsonUtils;
import com.zentalia.amazonmusic_library.utils.LoadType;
import com.zentalia.amazonmusic_library.utils.NodeType;
import com.zentalia.amazonmusic_library.utils.UrlUtils;
import com.zentalia.amazonmusic_library.view.NodeView;
import com.zentalia.amazonmusic_library.view.adapter.NodeAdapter;
import com.zentalia.amazonmusic_library.view.adapter.NodeListAdapter;

import java.util.List;
import java.util.Observable;

public class SongListFragment extends BaseFragment implements NodeView {

    private RelativeLayout playAllLayout;
    private RelativeLayout shuffleAllLayout;
    private ImageView backButton;
    private ImageView searchButton;
    private TextView titleView;
    private NodePresenter presenter;
    private PullLoadMoreRecyclerView recyclerView;
    private NodeAdapter adapter;
    /**
     * Paging token from the latest onNodesLoaded, sent by load-more and by restoreList; loadData
     * and onRefresh pass an empty token instead for a first load.
     */
    private String nextPageToken = "";
    private LinearLayout listLayout;
    private LinearLayout contentLayout;
    private LinearLayout playLayout;
    private View errorView;
    private NodeInfo nodeInfo;
    /**
     * Null until a pull action; onNodesLoaded only compares it with LoadMore, so null is handled
     * like a fresh load.
     */
    private LoadType loadType;
    private int pageIndex;
    /**
     * Holds only the most recently received page, not everything in the adapter: after a load-more
     * it is just the appended children, and play-all starts from that page.
     */
    private List<NodeInfo> nodeList;
    private ImageView logoutButton;
    private int containerId;
    /**
     * Updated by onNodesLoaded to the first child's current URL, so later load-more and retry
     * requests use the latest page's URL.
     */
    private String pageUrl;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must run before loadData: while nodeInfo is null, loadData returns without setting the
     * adapter or loading anything.
     */
    public void applyNodeInfo(NodeInfo info) {
        // Copy the node through a JSON round trip
        this.nodeInfo = JsonUtils.fromJson(JsonUtils.toJson(info), NodeInfo.class);
        // A null copy leaves pageUrl at whatever it held before.
        if (this.nodeInfo == null) {
            return;
        }
        String dataUrl =this.nodeInfo.getCurrentUrl();
        // With an empty description the node's URL is used as is; otherwise any query part is cut
        // off and one built from the description is appended.
        if (this.nodeInfo.getDescription().equals("")) {
            this.pageUrl = dataUrl;
        } else {
            // For example "a/b?x=1" becomes "a/b" followed by UrlUtils.buildQuery(description); a
            // URL without "?" is kept whole before the appended query.
            String reqParams =  ((!dataUrl.contains("?")) ? dataUrl : dataUrl.substring(0, dataUrl.indexOf("?"))) + UrlUtils.buildQuery(this.nodeInfo.getDescription());
            this.pageUrl = reqParams;
        }
        Log.d("PRIMEPATH","" + this.pageUrl + "   SongList path_url");
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_songlist;
    }

    @Override
    protected void initViews() {

        this.presenter = new NodePresenter(getActivity(), this);
        this.recyclerView = (PullLoadMoreRecyclerView) this.rootView.findViewById(R.id.songlist_rv);
        this.playLayout = (LinearLayout) this.rootView.findViewById(R.id.songlist_play_ll);
        this.playAllLayout = (RelativeLayout) this.rootView.findViewById(R.id.songlist_play_all);
        this.shuffleAllLayout = (RelativeLayout) this.rootView.findViewById(R.id.songlist_shuffle_all);
        this.backButton = (ImageView) this.rootView.findViewById(R.id.songlist_back_btn);
        this.searchButton = (ImageView) this.rootView.findViewById(R.id.songlist_search_btn);
        this.titleView = (TextView) this.rootView.findViewById(R.id.songlist_title);
        this.listLayout = (LinearLayout) this.rootView.findViewById(R.id.songlist_ll);
        this.contentLayout = (LinearLayout) this.rootView.findViewById(R.id.songlist_content_ll);
        this.logoutButton = (ImageView) this.rootView.findViewById(R.id.prime_songlist_logout_btn);
        this.recyclerView.setLinearLayout();
        // The adapter is created here but only attached to the list in loadData.
        this.adapter = new NodeListAdapter(getActivity());
        // Pull-to-refresh is turned off; the onRefresh handler below would restart from page 0
        // with an empty token.
        this.recyclerView.setPullRefreshEnable(false);
    }

    @Override
    protected void initListeners() {
        this.recyclerView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.OnPullLoadMoreListener() {
            @Override
            public void onRefresh() {
                loadType = LoadType.Refresh;
                pageIndex = 0;
                presenter.loadNodeUrl(pageUrl, "");
            }

            @Override
            public void onLoadMore() {
                loadType = LoadType.LoadMore;
                // pageIndex is raised before the request and never lowered on failure. Its value
                // is what later refreshAndPlay calls receive.
                pageIndex++;
                presenter.loadNodeUrl(pageUrl, nextPageToken);
            }
        });

        this.playAllLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first item carrying an explanation is reported as an error instead of played.
                // Otherwise playback starts at the first item, with the second passed along, or
                // null when the page has one item.
                if (nodeList != null && nodeList.size() > 0) {
                    if (nodeList.get(0).getExplanation() != null && !nodeList.get(0).getExplanation().equals("")) {
                        Log.d("ERRORPORT", "mNodeInfo.getExplanation()=" + nodeList.get(0).getExplanation());
                        if (GlobalCallbacks.instance != null) {
                            GlobalCallbacks.instance.reportError(getActivity(),nodeList.get(0).getExplanation());
                        }
                    } else {
                        NodeInfo info = nodeList.size() > 1 ? nodeList.get(1) : null;
                        presenter.refreshAndPlay(getActivity(), nodeList.get(0), info, 0, pageIndex, nodeList.get(0).getTotlePage(), 0, nodeInfo.getTitle());
                    }
                } else if (nodeInfo.getExplanation() != null && !nodeInfo.getExplanation().equals("")) {
                    Log.d("ERRORPORT", "mNodeInfo.getExplanation()=" + nodeInfo.getExplanation());
                } else {
                    // With no children and no explanation, the node itself is played, with "1" as
                    // its total page value.
                    presenter.refreshAndPlay(getActivity(), nodeInfo, null, 0, pageIndex, "1", 0, nodeInfo.getTitle());
                }
            }
        });
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The container id doubles as the tab index of the opened search screen, which
                // replaces this one in the same container.
                SearchMusic music = new SearchMusic();
                music.setTabIndex(containerId);
                FragmentNavigator.showFragment(getActivity(), containerId, music, true);
            }
        });
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        this.logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("MYexplicit", "nodeItemAdapter=" + adapter);

                // The settings screen receives this fragment's adapter.
                SetFragment fragment = new SetFragment();
                fragment.setTabIndex(containerId);
                fragment.setAdapter(adapter);
                FragmentNavigator.showFragment(getActivity(), containerId, fragment, true);
            }
        });
    }

    @Override
    protected void loadData() {
        if (nodeInfo == null) {
            return;
        }
        // The adapter is attached here, after applyNodeInfo has set nodeInfo; without the node
        // nothing is attached or requested.
        recyclerView.setAdapter(adapter);
        presenter.loadNodeUrl(pageUrl, "");
        titleView.setText(nodeInfo.getTitle());
    }

    @Override
    public void onNodesLoaded(List<NodeInfo> children, NodeType type, boolean hasMoreData, String nextPageToken) {
        // The play bar's visibility is decided only on non-append loads: it is hidden when fewer
        // than two children arrive, so a single-item list shows no play-all.
        if (loadType != LoadType.LoadMore) {
            if (children.size() < 2) {
                playLayout.setVisibility(View.GONE);
            } else {
                playLayout.setVisibility(View.VISIBLE);
            }
        }

        nodeList = children;
        if (children != null && children.size() > 0) {
            pageUrl = children.get(0).getCurrentUrl();
        }

        this.nextPageToken = nextPageToken;
        // Once a page reports no more data, load-more is switched off; nothing in this fragment
        // switches it back on.
        if (!hasMoreData) {
            recyclerView.setIsLoadMore(false);
            recyclerView.setPushRefreshEnable(false);
        }
        // Load-more results are appended; any other load replaces the data and reattaches the
        // adapter.
        if (loadType == LoadType.LoadMore) {
            adapter.addData(children);
            adapter.notifyDataSetChanged();
        } else {
            adapter.setData(children);
            recyclerView.setAdapter(adapter);
        }
        recyclerView.setPullLoadMoreCompleted();
        // The item listener is replaced on every page load; nodeInfo inside it is the fragment's
        // node, which supplies the title passed to refreshAndPlay.
        adapter.setOnItemClickListener(new NodeAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(NodeInfo nodeInfo1, NodeInfo nodeInfo2, int index) {
                // An item with no children that is not playable and has no explanation cannot be
                // opened, so the user sees a centered toast instead.
                if(!nodeInfo1.isHavChild() && !nodeInfo1.isPlayNode() && TextUtils.isEmpty(nodeInfo1.getExplanation())){
                    Toast toast = Toast.makeText(getActivity(), getString(R.string.primemusic_primemusic_We_re_sorry__this_content_is_no_longer_available), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                Log.d("MYTOTOLEPAGE","totlepage="+nodeInfo1.getTotlePage());
                if(nodeInfo1.getExplanation() != null && !nodeInfo1.getExplanation().equals("")){
                    if (GlobalCallbacks.instance != null) {
                        GlobalCallbacks.instance.reportError(getActivity(),nodeInfo1.getExplanation());
                    }
                }else{
                    // Playback only starts while GlobalCallbacks.instance is set; here -1 is
                    // passed where play-all passes 0, along with the clicked position.
                    if (GlobalCallbacks.instance != null) {
                        presenter.refreshAndPlay(getActivity(), nodeInfo1, nodeInfo2, -1, pageIndex, nodeInfo1.getTotlePage(), index, nodeInfo.getTitle());
                    }
                }
            }
        });

    }

    @Override
    public void showEmpty() {
        // A null message is passed to the loading display.
        showLoading((String) null);
    }

    @Override
    public void refresh() {
        hideLoading();
    }

    @Override
    public void showErrorView() {
        if (getActivity() == null) {
            return;
        }
        // The content layout is taken out and the error view put in its place. restoreList undoes this
        // swap.
        if (this.listLayout != null && this.errorView != null) {
            // Any earlier error view is detached before a new one is inflated, so at most one is
            // attached.
            this.listLayout.removeView(this.errorView);
        }
        this.errorView = LayoutInflater.from(getActivity()).inflate(R.layout.error_view, null);
        // -1 is MATCH_PARENT, so the error view fills the list area.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -1);
        this.errorView.setLayoutParams(params);
        if (this.listLayout != null) {
            this.listLayout.removeView(this.contentLayout);
            if (this.listLayout.indexOfChild(this.errorView) < 0) {
                this.listLayout.addView(this.errorView);
                // The empty listener makes the error view take taps, which then do nothing.
                this.errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });
            }
        }
    }

    @Override
    public void showMessage(String error) {
        if (GlobalCallbacks.instance != null) {
            GlobalCallbacks.instance.showMessage(getActivity(),error);
        }
    }

    @Override
    public void restoreList() {
        if (this.listLayout != null) {
            // The content layout is reattached only if showErrorView removed it, so repeated calls
            // do not add it twice.
            if (this.contentLayout != null && this.listLayout.indexOfChild(this.contentLayout) < 0) {
                this.listLayout.addView(this.contentLayout);
            }
            if (this.errorView != null) {
                this.listLayout.removeView(this.errorView);
            }
        }
        // Local nodes are reloaded from the node itself. Others repeat the request with the
        // current token, so a retry resumes at the next page rather than the first.
        if (this.nodeInfo.isLocalNode()) {
            this.presenter.loadNodeInfo(this.nodeInfo);
        } else {
            this.presenter.loadNodeUrl(this.pageUrl, this.nextPageToken);
        }
    }

    @Override
    public void showError(String message) {
        if (GlobalCallbacks.instance != null) {
            GlobalCallbacks.instance.reportError(getActivity(),message);
        }
        try {
            if (message == null || getActivity() == null) {
                return;
            }
            // The fragment is popped before the message is parsed, so malformed JSON still closes
            // this screen and is only printed by the catch below.
            getActivity().getSupportFragmentManager().popBackStack();
            ErrorReportData errorReportData = new Gson().fromJson(message, ErrorReportData.class);
            if (errorReportData == null) {
                return;
            }
            // A parsed report opens a LastNode screen in the same container, with this node's
            // title and a single node whose title is the report's explanation.
            LastNode lastNodeFragment = new LastNode();
            lastNodeFragment.setContainerId(this.containerId);
            lastNodeFragment.setTitle(nodeInfo.getTitle());
            NodeInfo info = new NodeInfo();
            info.setTitle(errorReportData.getExplanation());
            lastNodeFragment.setNodeInfo(info);
            FragmentNavigator.showFragment(getActivity(), this.containerId, lastNodeFragment, true);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void update(Observable o, Object data) {
        // Observable notifications can arrive off the UI thread, so the adapter refresh is posted
        // to the main looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }
}
