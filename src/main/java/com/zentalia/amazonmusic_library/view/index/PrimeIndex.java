/*
 * Top-level browse screen: a presenter loads a list of nodes into a RecyclerView, and taps on a
 * row, the search button, the settings button or the back button each lead elsewhere. initViews
 * finds the views and builds the presenter and adapter that initListeners and the view callbacks
 * use, so it has to run first. loadData asks the presenter to reload everything and passes the
 * stored explicit-content setting to GlobalCallbacks. The presenter answers through the NodeView
 * callbacks: onNodesLoaded fills the list, showErrorView and showError swap the list for an error
 * layout inside the container, and restoreList swaps it back and requests nodes again.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.base.BaseFragment;
import com.zentalia.amazonmusic_library.bean.ErrorReportData;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.node.NodePresenter;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.FragmentNavigator;
import com.zentalia.amazonmusic_library.utils.JsonUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.utils.NodeType;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import com.zentalia.amazonmusic_library.view.NodeView;
import com.zentalia.amazonmusic_library.view.adapter.NodeAdapter;
import com.zentalia.amazonmusic_library.view.adapter.NodeListAdapter;

import java.util.List;
import java.util.Observable;

public  class PrimeIndex extends BaseFragment implements NodeView {
    private NodeAdapter adapter ;
    private RecyclerView recyclerView;
    private NodePresenter presenter;
    /**
     * Stays -1 until setTabIndex is called; the value is handed to every screen this fragment
     * opens, so they go into the same tab container.
     */
    private int tabIndex=-1;
    private LinearLayout container;
    private View errorView;
    private ImageView logoutButton,backButton,searchButton;
    Gson gson;
    /**
     * Lets update run adapter refreshes on the UI thread, whatever thread calls it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private String nodeId ;
    /**
     * Besides the field, the tab index goes into the static UrlConfig.tabIndex, which is shared by
     * every reader of UrlConfig, so the latest call on any instance wins.
     */
    public void setTabIndex(int tabIndex){
        this.tabIndex =tabIndex;
        UrlConfig.tabIndex=tabIndex;
    }
    /**
     * Same pattern as setTabIndex: the node id is kept here and also written to the static
     * UrlConfig.nodeId.
     */
    public void  setNodeId(String nodeId){
        this.nodeId=nodeId;
        UrlConfig.nodeId=nodeId;
    }
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_prime_index;
    }

    @Override
    protected void initViews() {
        presenter = new NodePresenter(getActivity(), this);
        recyclerView =   rootView.findViewById(R.id.prime_index_rv);
        searchButton =rootView.findViewById(R.id.index_search_btn);
        logoutButton =rootView.findViewById(R.id.prime_index_logout_btn);
        backButton  =rootView.findViewById(R.id.prime_index_back);
        container =rootView.findViewById(R.id.prime_index_ll);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new NodeListAdapter(getActivity());
        gson= new Gson();
    }

    @Override
    protected void initListeners() {
        adapter.setOnItemClickListener(new NodeAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(NodeInfo node,NodeInfo parentNode, int position) {
                // A node counts as unavailable only when it has no children, is not playable and
                // has no explanation text. Such taps show a centered toast, and any other node
                // opens a NodeFragment in this tab, whatever its type.
                if (!node.isHavChild() && !node.isPlayNode() && TextUtils.isEmpty(node.getExplanation())) {
                    Toast toast = Toast.makeText(getActivity(),getString(R.string.primemusic_primemusic_We_re_sorry__this_content_is_no_longer_available),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    NodeFragment nodeFragment=new NodeFragment();
                    nodeFragment.setNode(node);
                    nodeFragment.setTabIndex(tabIndex);
                    FragmentNavigator.showFragment(getActivity(),tabIndex,nodeFragment,true);
                }
            }
        });
        //跳转至search
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchMusic searchMusic=new SearchMusic();
                searchMusic.setTabIndex(tabIndex);
                FragmentNavigator.showFragment(getActivity(),tabIndex,searchMusic,true);
            }
        });
        // Despite the field name, this button opens the settings screen (SetFragment), where
        // logout lives.
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SetFragment setFragment=new SetFragment();
                setFragment.setTabIndex(tabIndex);
                FragmentNavigator.showFragment(getActivity(),tabIndex,setFragment,true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back is handed to the host; when no GlobalCallbacks instance is registered, the
                // tap does nothing.
                if (GlobalCallbacks.instance!=null){
                    GlobalCallbacks.instance.onBackClick(getActivity());
                }
            }
        });
    }

    @Override
    protected void loadData() {
        Log.d("PrimeMusic","加载了");
       presenter.reloadAll(true);
        // Starts at 0, so a failure while reading the stored setting falls back to the unblocked
        // state.
        int explicit=0;
        try {
            explicit= LogUtils.getExplicitSetting(getActivity());
        }catch (Exception e){
            e.printStackTrace();
        }
        // Only zero versus non-zero matters: a stored 0 reports state 0, and any other value, for
        // example 2, reports state 1.
        if (explicit==0){
            if (GlobalCallbacks.instance!=null){
                GlobalCallbacks.instance.setExplicitState(getActivity(),0);
            }
        }else {
            if (GlobalCallbacks.instance!=null){
                GlobalCallbacks.instance.setExplicitState(getActivity(),1);
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        if (GlobalCallbacks.instance!=null){
            GlobalCallbacks.instance.onFragmentStart(false);
        }
    }

    @Override
    public void onNodesLoaded(List<NodeInfo> nodes, NodeType nodeType, boolean hasMore, String message) {
        // The adapter is attached again on each load, which also makes the list draw the new rows.
        adapter.setData(nodes);
        recyclerView.setAdapter(adapter);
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
        // The whole swap is wrapped, so an inflate or layout failure is only printed and leaves
        // the current views in place.
        try {
        // Any previous error view is removed first, so repeated errors never stack copies in the
        // container.
        if (container != null && errorView != null) {
            container.removeView(errorView);
        }
        errorView = LayoutInflater.from(getActivity()).inflate(R.layout.error_view, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        errorView.setLayoutParams(lp);
        if (container != null) {
            // The list is taken out of the container rather than hidden; restoreList puts it back.
            container.removeView(recyclerView);
            if (container.indexOfChild(errorView)<0){
                container.addView(errorView);
                // Setting an empty listener makes the error view clickable, so it consumes taps
                // instead of letting them reach views beneath it.
                errorView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                    }
                });
            }
        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void showMessage(String msg) {
        if (GlobalCallbacks.instance!=null){
            GlobalCallbacks.instance.showMessage(getActivity(),msg);
        }
    }

    @Override
    public void restoreList() {
        // Reverses showErrorView: the list is re-added only if it is not already a child, so
        // calling this twice does not add it twice.
        if (container != null) {
            if (recyclerView != null) {
                if (container.indexOfChild(recyclerView)<0) {
                    container.addView(recyclerView);
                }
            }
            if (errorView != null) {
                container.removeView(errorView);
            }
        }
        // The reload goes through loadNodeUrl with two empty arguments, unlike loadData, which
        // calls reloadAll(true).
        presenter.loadNodeUrl("", "");

    }

    @Override
    public void showError(String error) {
        // The host is told about the error at once, and the on-screen error view is built
        // afterwards on the main thread.
        if (GlobalCallbacks.instance!=null){
            GlobalCallbacks.instance.showError(getActivity(),error);
        }
        // View changes are posted to the main looper, so this callback may be invoked from any
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
        try {
            if (container != null && errorView != null) {
                container.removeView(errorView);
            }
            errorView = LayoutInflater.from(getActivity()).inflate(R.layout.error_view, null);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            errorView.setLayoutParams(lp);
            if (container != null) {
                container.removeView(recyclerView);
                if (container.indexOfChild(errorView)<0){
                    container.addView(errorView);
                    TextView textView =   errorView.findViewById(R.id.error_tv);
                    if (textView!=null){
                        // The error string is parsed as JSON. Its explanation has the HTML entity
                        // &#x2F; turned into "/", e.g. "a&#x2F;b" becomes "a/b".
                        ErrorReportData errorReportData=  JsonUtils.fromJson(error,ErrorReportData.class);
                    // If parsing fails, or the result or its explanation is null, the exception is
                    // caught below and the error view keeps the text from its layout.
                    String errormessage=    errorReportData.getExplanation();
                    errormessage=    errormessage.replaceAll("&#x2F;","/");
                    textView.setText(errormessage);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        }
             });

    }

    @Override
    public void update(Observable observable, Object data) {
        // Only redraws the existing rows; the observed object and the data argument are ignored.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adapter!=null){
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

}
