/*
 * Search screen: the user types a query or picks a past one, the presenter runs the search, and
 * the results fill a second list. Typed queries are recorded in a SearchHistoryStore under the
 * shared UrlConfig.searchType. loadData lists the stored queries for that type, plus a last row
 * that carries the clear-history label. initViews builds the store, presenter and views, and
 * loadData creates both adapters. initListeners and onNodesLoaded then attach listeners to those
 * adapters, so the adapters must exist first. hideSearch is the common step after a search or a
 * back press: it drops focus, closes the keyboard and hides the history panel.
 */
package com.zentalia.amazonmusic_library.view.index;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.amazonmusic_library.R;
import com.zentalia.amazonmusic_library.base.BaseFragment;
import com.zentalia.amazonmusic_library.bean.NodeInfo;
import com.zentalia.amazonmusic_library.bean.PrimeMusicSearchHistoryItem;
import com.zentalia.amazonmusic_library.node.NodePresenter;
import com.zentalia.amazonmusic_library.utils.FragmentNavigator;
import com.zentalia.amazonmusic_library.utils.GlobalCallbacks;
import com.zentalia.amazonmusic_library.utils.NodeType;
import com.zentalia.amazonmusic_library.utils.SearchHistoryStore;
import com.zentalia.amazonmusic_library.utils.UrlConfig;
import com.zentalia.amazonmusic_library.view.NodeView;
import com.zentalia.amazonmusic_library.view.adapter.NodeAdapter;
import com.zentalia.amazonmusic_library.view.adapter.NodeListAdapter;
import com.zentalia.amazonmusic_library.view.adapter.SearchHistoryAdapter;

import java.util.List;
import java.util.Observable;

public  class SearchMusic extends BaseFragment implements  NodeView {
    private RecyclerView resultsRecyclerView;//查询结果步骤
    private NodeAdapter resultAdapter;
    private EditText searchEdit;
    private RecyclerView historyRecyclerView;//历史记录步骤
    private SearchHistoryAdapter historyAdapter;
    private SearchHistoryStore historyStore;
    private ImageView backButton;
    private NodePresenter presenter;
    private static String TAG="SearchMusic";
    /**
     * Passed to the fragments opened from results, so they show in the same tab container; unlike
     * PrimeIndex, nothing here writes it to UrlConfig.
     */
    private  int tabIndex;
    private LinearLayout searchContainer, historyLayout;
    private View errorView;
    /**
     * Lets update run the result-list redraw on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    @Override
    public void update(Observable observable, Object data) {
        handler.post(new Runnable() {
                         @Override
                         public void run() {
                             if (resultAdapter!=null){
                                 resultAdapter.notifyDataSetChanged();
                             }

                         }
                     });
    }
    public void  setTabIndex(int tabIndex){
        this.tabIndex =tabIndex;
    };

    @Override
    protected int getLayoutId() {
        return R.layout.frag_search;
    }

    @Override
    protected void initViews() {
        historyStore = new SearchHistoryStore();
        presenter = new NodePresenter(getActivity(), this);
        resultsRecyclerView=rootView.findViewById(R.id.search_prime_content_rv);
        resultsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyLayout=rootView.findViewById(R.id.search_history_ll);
        historyRecyclerView=rootView.findViewById(R.id.search_history_rv);
        searchContainer=rootView.findViewById(R.id.search_ll);
        historyRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        searchEdit=rootView.findViewById(R.id.frag_search_ed);
        backButton=rootView.findViewById(R.id.search_back_btn);
        // The history panel starts visible and stays visible until a search or a back press calls
        // hideSearch.
        historyLayout.setVisibility(View.VISIBLE);
        Log.d("SEARCHVIEW11","打开了searchView");
    }
    public  void hideSearch(){
        // 隐藏光标
        searchEdit.clearFocus();
        // 隐藏键盘
        InputMethodManager inputMethodManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        // With the history panel gone, the results list is the visible content.
        historyLayout.setVisibility(View.GONE);

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void initListeners() {
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the default handling of that key still
                // applies.
                if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                    return false;
                }
                // The query is sent untrimmed while the history key is trimmed, so typing " jazz "
                // searches " jazz " but stores "jazz".
                presenter.search(searchEdit.getText().toString());
                PrimeMusicSearchHistoryItem item = new PrimeMusicSearchHistoryItem();
                item.searchDate = System.currentTimeMillis();
                item.searchKey = searchEdit.getText().toString().trim();
                item.searchType = UrlConfig.searchType;
                // A query already in the store is passed to update with its new searchDate instead
                // of being added a second time.
                if (historyStore.contains(item)) {
                    historyStore.update(item);
                } else {
                    historyStore.add(item);
                }
                hideSearch();
                return true;
            }
        });
        // historyAdapter is created only in loadData, so loadData must already have run or this
        // call throws a NullPointerException.
        historyAdapter.setOnHistoryClickListener(new SearchHistoryAdapter.OnHistoryClickListener() {
            @Override
            public void onHistoryClick(String searchKey) {
                // A past query is run again as stored and written back into the field; its history
                // entry is not touched here.
                presenter.search(searchKey);
                searchEdit.setText(searchKey);
                hideSearch();
            }

            @Override
            public void onClearHistory() {
                // Only entries for the current searchType are cleared and the panel is hidden; the
                // adapter keeps its rows until loadData runs again.
                historyStore.clear(UrlConfig.searchType);
                historyLayout.setVisibility(View.GONE);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pops this screen off the activity's back stack when there is an activity;
                // hideSearch runs in either case.
                if (getActivity()!=null){
                    getActivity().getSupportFragmentManager().popBackStack();
                }
                hideSearch();
            }
        });
        historyRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 隐藏光标
                searchEdit.clearFocus();
                // 隐藏键盘
                InputMethodManager inputMethodManager = (InputMethodManager) searchEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                // Returning false lets the list go on to scroll and handle taps after the keyboard
                // closes.
                return false;
            }
        });
    }
    @Override
    protected void loadData() {
        List<PrimeMusicSearchHistoryItem> historyItems= historyStore.getItems(UrlConfig.searchType);
        Log.d("SEARCHVIEW11","historyItems.size="+historyItems.size());
        // The clear row is added only when history exists, as the last item with a label and no
        // date or type. For example, two saved queries give three rows.
        if (historyItems.size() > 0) {
            PrimeMusicSearchHistoryItem clearHistoryItem = new PrimeMusicSearchHistoryItem();
            clearHistoryItem.searchKey = getActivity().getResources().getString(R.string.primemusic_primemusic_clear_recent_searches);
            historyItems.add(clearHistoryItem);
        }
        historyLayout.setVisibility(View.VISIBLE);
        // Both adapters are created here rather than in initViews, so initListeners and
        // onNodesLoaded depend on this having run.
        historyAdapter = new SearchHistoryAdapter(getActivity(), historyItems);
        historyRecyclerView.setAdapter(historyAdapter);
        resultAdapter = new NodeListAdapter(getActivity());
        resultsRecyclerView.setAdapter(resultAdapter);
    }
    @Override
    public void onNodesLoaded(List<NodeInfo> nodes, NodeType nodeType, boolean hasMore, String title) {
        // Each load replaces the rows and registers the item click listener again.
        resultAdapter.setData(nodes);
        resultAdapter.notifyDataSetChanged();
        resultAdapter.setOnItemClickListener(new NodeAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(NodeInfo node,NodeInfo parentNode, int position) {
               // The keyboard and history panel are dismissed before the tap is handled, even for
               // an unavailable item.
               hideSearch();
                // The same availability rule as the browse screen applies: no children, not
                // playable and no explanation means a toast instead of navigation.
                if (!node.isHavChild() && !node.isPlayNode() && TextUtils.isEmpty(node.getExplanation())) {
                    Toast toast = Toast.makeText(getActivity(),getString(R.string.primemusic_primemusic_We_re_sorry__this_content_is_no_longer_available),Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Only ListNode and SongSet open another screen in this tab; SongList and
                    // SongStation taps are only logged.
                    switch (node.getNodeType()) {
                        case ListNode:
                            NodeFragment nodeFragment=new NodeFragment();
                            nodeFragment.setNode(node);
                            nodeFragment.setTabIndex(tabIndex);
                            FragmentNavigator.showFragment(getActivity(),tabIndex,nodeFragment,true);
                            break;
                        case SongList:
                            Log.d(TAG, "点击了songlist");
                            break;
                        case SongSet:
                            Log.d(TAG, "点击了songset");
                            SongListFragment songListFragmentList=new SongListFragment();
                            // The song list takes the tab index as its container id.
                            songListFragmentList.setContainerId(tabIndex);
                            songListFragmentList.applyNodeInfo(node);
                            FragmentNavigator.showFragment(getActivity(),tabIndex,songListFragmentList,true);
                            break;
                        case SongStation:
                            Log.d(TAG, "点击了 SongStation");
                            break;
                    }
                }
            }
        });

    }

    /**
     * Empty results are shown through the loading indicator with a null argument.
     */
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
        // Drops any earlier error view so repeated errors do not stack, then swaps the results
        // list out for a freshly inflated one.
        if (errorView != null){
            searchContainer.removeView(errorView);
        }
        errorView = LayoutInflater.from(getActivity()).inflate(R.layout.error_view, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        errorView.setLayoutParams(lp);
        if (resultsRecyclerView != null){
            searchContainer.removeView(resultsRecyclerView);
        }
        // Added without a child check; the view was inflated fresh in this call, so it cannot
        // already be in the container.
        searchContainer.addView(errorView);//添加错误布局
        // The empty listener makes the error view take taps itself.
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    @Override
    public void showMessage(String message) {
        if (GlobalCallbacks.instance!=null){
            GlobalCallbacks.instance.showMessage(getActivity(),message);
        }
    }

    @Override
    public void restoreList() {
        // Undoes showErrorView: the results list goes back only if it is absent, and the error
        // view is removed.
        if (searchContainer != null){
            if (resultsRecyclerView != null){
                if (searchContainer.indexOfChild(resultsRecyclerView)<0){
                    searchContainer.addView( resultsRecyclerView);
                }

            }

            if (errorView != null){
                searchContainer.removeView(errorView);
            }
        }
        // Retries by searching again with whatever the field holds now.
        presenter.search(searchEdit.getText().toString());
    }

    @Override
    public void showError(String error) {

    }


}
