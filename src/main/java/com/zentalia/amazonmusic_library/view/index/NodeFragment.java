/*
 * Shows one node's children in a RecyclerView and routes each tap either to a new page in the same
 * tab or to playback on the speaker. The caller sets the node and tab index before the views are
 * built. initViews creates the presenter and adapter, and initListeners and loadData both use
 * them, so initViews has to run first. loadData asks the presenter for the children, and the
 * answer comes back through the NodeView callbacks: onNodesLoaded fills the adapter, showErrorView
 * swaps the list for the error text, and restoreList swaps it back and runs loadData again.
 */
package com.zentalia.amazonmusic_library.view.index;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.base.BaseFragment;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.node.NodePresenter;
import com.zentalia.amazonmusic_library.utils.FragmentNavigator;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.NodeType;
import com.zentalia.amazonmusic_library.utils.UrlUtils;
import com.zentalia.amazonmusic_library.view.NodeView;
import com.zentalia.amazonmusic_library.view.adapter.NodeAdapter;
import com.zentalia.amazonmusic_library.view.adapter.NodeListAdapter;

import java.util.List;
import java.util.Observable;

/**
 * The page of one node of Amazon Music: its title and its child nodes. A node kept within the
 * page it came from is read from there; any other is loaded from its address. A track (as the
 * index hands any tapped item here) plays on the speaker and its page closes again. Tapping a list
 * opens its page, tapping a track plays it, tapping other songs opens their song list, and a single
 * node without more opens its last page.
 */
public class NodeFragment extends BaseFragment implements NodeView {
    /**
     * Must be set through setNode before the views are built, because initViews and loadData read
     * it without a null check.
     */
    private NodeInfo node;
    /**
     * Container id that every child page gets, through FragmentNavigator.showFragment and
     * setContainerId; it stays -1 until setTabIndex is called.
     */
    private int tabIndex = -1;
    private NodePresenter presenter;
    private NodeAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout container;
    private TextView errorText;

    public void setNode(NodeInfo node) {
        this.node = node;
    }

    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_prime_node;
    }

    @Override
    protected void initViews() {
        // The presenter gets this fragment as its NodeView, so loading results arrive in the
        // callbacks further down.
        presenter = new NodePresenter(getActivity(), this);
        ((TextView) rootView.findViewById(R.id.prime_node_page_title)).setText(node.getTitle());
        recyclerView = rootView.findViewById(R.id.prime_node_rv);
        container = rootView.findViewById(R.id.prime_node_ll);
        errorText = rootView.findViewById(R.id.prime_node_error_tv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The field is typed as NodeAdapter, which supplies the OnItemClickListener2 used in
        // initListeners; the concrete rows come from NodeListAdapter.
        adapter = new NodeListAdapter(getActivity());
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        ((ImageView) rootView.findViewById(R.id.prime_node_back)).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });
        // The adapter hands over the tapped child, the node it gives as next, and the tapped
        // position, all passed on unchanged to openChild.
        adapter.setOnItemClickListener(new NodeAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(NodeInfo child, NodeInfo next, int position) {
                openChild(child, next, position);
            }
        });
    }

    @Override
    protected void loadData() {
        // A playable node without children is played at once, starting from position 0 with the
        // node's total page count. The page then pops itself, so its list is never shown and the
        // user stays on the page they came from.
        if (node.isPlayNode() && !node.isHavChild()) {
            presenter.refreshAndPlay(getActivity(), node, null, -1, 0, node.getTotlePage(), 0, node.getTitle());
            getActivity().getSupportFragmentManager().popBackStack();
            return;
        }
        // A local node is resolved by the presenter from the node object itself, and no address is
        // built.
        if (node.isLocalNode()) {
            presenter.loadNodeInfo(node);
            return;
        }
        // A null address becomes "" so that contains and substring below cannot throw. If the node
        // has a description, the query of the address is replaced by UrlUtils.buildQuery of that
        // description: "a/b?x=1" is cut at the '?' to "a/b" before appending. An address without
        // '?' is appended to as it is.
        String url = node.getCurrentUrl() == null ? "" : node.getCurrentUrl();
        if (!TextUtils.isEmpty(node.getDescription())) {
            url = (url.contains("?") ? url.substring(0, url.indexOf('?')) : url) + UrlUtils.buildQuery(node.getDescription());
        }
        presenter.loadNodeUrl(url, "");
    }

    private void openChild(NodeInfo child, NodeInfo next, int position) {
        // A child with no children, no play action and no explanation has nothing to open, so a
        // short toast is shown centred on the screen. This check must come before the LastNode
        // branch, which would otherwise accept the same child through its second condition.
        // Because of it, that condition only lets through children that carry an explanation.
        if (!child.isHavChild() && !child.isPlayNode() && TextUtils.isEmpty(child.getExplanation())) {
            Toast toast = Toast.makeText(getActivity(), getString(R.string.primemusic_primemusic_We_re_sorry__this_content_is_no_longer_available), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        if (child.getNodeType() == NodeType.ListNode) {
            NodeFragment fragment = new NodeFragment();
            fragment.setNode(child);
            fragment.setTabIndex(tabIndex);
            FragmentNavigator.showFragment(getActivity(), tabIndex, fragment, true);
        } else if (child.isPlayNode() && !child.isHavChild()) {
            presenter.refreshAndPlay(getActivity(), child, next, -1, 0, child.getTotlePage(), position, node.getTitle());
        } else if (child.getNodeType() == NodeType.LastNode || (!child.isHavChild() && !child.isPlayNode())) {
            LastNode fragment = new LastNode();
            fragment.setContainerId(tabIndex);
            fragment.setTitle(child.getTitle());
            fragment.setNodeInfo(child);
            FragmentNavigator.showFragment(getActivity(), tabIndex, fragment, true);
        } else {
            SongListFragment fragment = new SongListFragment();
            fragment.setContainerId(tabIndex);
            fragment.applyNodeInfo(child);
            FragmentNavigator.showFragment(getActivity(), tabIndex, fragment, true);
        }
    }

    @Override
    public void onNodesLoaded(List<NodeInfo> nodes, NodeType type, boolean hasMore, String nextPage) {
        // The adapter's list is replaced with the loaded nodes and every row is redrawn.
        adapter.setData(nodes);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void showEmpty() {
        showLoading(null);
    }

    @Override
    public void refresh() {
        hideLoading();
    }

    @Override
    public void showErrorView() {
        // Paired with restoreList, which reverses these two visibility changes.
        recyclerView.setVisibility(android.view.View.GONE);
        errorText.setVisibility(android.view.View.VISIBLE);
    }

    @Override
    public void showMessage(String message) {
        // When no GlobalCallbacks instance is registered, the message is dropped without being
        // shown.
        if (GlobalCallbacks.instance != null) {
            GlobalCallbacks.instance.showMessage(getActivity(), message);
        }
    }

    @Override
    public void restoreList() {
        recyclerView.setVisibility(android.view.View.VISIBLE);
        errorText.setVisibility(android.view.View.GONE);
        // Runs the whole decision in loadData again, including the play-and-close path for a
        // playable leaf.
        loadData();
    }

    @Override
    public void showError(String error) {
        if (GlobalCallbacks.instance != null) {
            GlobalCallbacks.instance.reportError(getActivity(), error);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // recyclerView is null until initViews runs, so an update that arrives earlier is ignored.
        // post runs the redraw on the thread that owns the view.
        if (recyclerView != null) {
            recyclerView.post(() -> adapter.notifyDataSetChanged());
        }
    }
}
