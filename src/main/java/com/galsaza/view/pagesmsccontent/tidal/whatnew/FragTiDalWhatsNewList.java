/*
 * Shows a pull-to-refresh list of "What's New" items fetched through SearchApi, and opens a detail
 * page when a row is tapped. onCreateView reuses an already inflated root view, then runs
 * initViews, bindListeners and applyTheme in that order; bindListeners depends on the buttons and
 * listView that initViews looks up. Each onResume and each pull-down gesture calls
 * setRefreshModes, which shows a loading dialog and starts the fetch. resultCallback hides that
 * dialog and posts its list changes to the main thread, where the shared items list backing the
 * adapter is refilled.
 */
package com.galsaza.view.pagesmsccontent.tidal.whatnew;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.PullToRefreshLayout.OnRefreshListener;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalResultCallback;
import com.galsaza.adapter.tidal.TidalMainItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTabMyMusicMain;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragTiDalWhatsNewList extends FragTidalBase implements Observer
{
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Bound to the main looper, so the runnables posted from resultCallback touch views on the UI
     * thread whichever thread SearchApi calls back on.
     */
    private Handler handler64 = new Handler(Looper.getMainLooper());
    private TidalMainItemAdapter adapter = null;
    /**
     * The same list instance is handed to the adapter in initViews, so results are copied into it
     * with clear and addAll rather than by assigning a new list, which would leave the adapter
     * showing the old one.
     */
    private List<TiDalMainBaseItem> items = new ArrayList<TiDalMainBaseItem>();
    private TiDalGetUserInfoItem userInfo = null;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view kept from an earlier onCreateView, for example after returning from the back
        // stack, may still be attached to its old container; Android lets a view have only one
        // parent, so it is detached before being returned again.
        if (rootView == null
                ) {
            rootView = inflater.inflate(
                    R.layout.frag_tidal_home, null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        // Runs on every onCreateView, so listeners and adapter are set up again even when the root
        // view is reused.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }
    
    @Override
    public void initViews() {
        backButton = (Button)rootView.findViewById(R.id.vback);
        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        initPullableViews(rootView);
        titleView.setText("What's New");

        // The empty view stays hidden until a fetch reports failure or finds no items.
        setEmptyVisible(rootView, false);
        
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        
        adapter = new TidalMainItemAdapter(getActivity());
        adapter.setItems(items);
        listView.setAdapter(adapter);
        
        // Only pull-down refresh is used; the load-more gesture is turned off and onLoadMore ends
        // at once.
        listView.setCanPullUp(false);
    }

    /**
     * Shows either the custom progress dialog described by dialogProgItem or the app-wide loading
     * dialog, depending on AppConfig, hides the empty view and starts a new fetch; both onResume
     * and onRefresh go through here.
     */
    private void setRefreshModes() {
        if (AppConfig.useCustomLoadingDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        }
        else
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        
        setEmptyVisible(rootView, false);
        
        // The outcome arrives in resultCallback, which closes the dialog and ends the refresh
        // gesture.
        SearchApi.fetchWhatsNew(this.resultCallback);
    }

    @Override
    public void bindListeners() {
        
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        
        pullRefreshLayout.setOnRefreshListener(new OnRefreshListener() {

            @Override
            public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
                setRefreshModes();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
                pullRefreshLayout.loadmoreCompleted();
            }
        });
        
        this.listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent,
                    View view, int position, long id) {
                FragTiDalWhatsNewDetail fragDetail = new FragTiDalWhatsNewDetail();
                // The list's header row comes first; past it, positions index into items, which
                // backs the adapter.
                fragDetail.setBaseItem(FragTiDalWhatsNewList.this.items.get(position - listView.getHeaderViewsCount()));
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragDetail, true);
            }
        });
    }
    
    View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            handleClick(v);
        }
    };
    
    /**
     * Back pops this page off the fragment stack; more opens the search page on top of it.
     */
    private void handleClick(View v) {
        if (v == backButton) {
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            }
            FragmentSwitcher.popBackStack(getActivity());
        }
        else if(v == moreButton) {
            FragTiDalSearchMain fragSearch = new FragTiDalSearchMain();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragSearch, true);
            // This page is hidden, not removed, so its view and items remain while the search page
            // is shown.
            FragmentSwitcher.hideFragment(getActivity(), this);
        }
        
    }

    /**
     * Paints each known container with the theme's content background; each lookup is
     * null-checked, so a layout that lacks any of these ids is simply skipped.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void applyTheme() {
        View header = rootView.findViewById(R.id.head_view);
        if (null != header)
            header.setBackgroundColor(ThemeColors.colorContentBg);
        View footer = rootView.findViewById(R.id.loadmore_view);
        if (null != footer)
            footer.setBackgroundColor(ThemeColors.colorContentBg);
        View content = rootView.findViewById(R.id.content_view);
        if (null != content)
            content.setBackgroundColor(ThemeColors.colorContentBg);
        View refresh_view = rootView.findViewById(R.id.refresh_view);
        if(null != refresh_view)
            refresh_view.setBackgroundColor(ThemeColors.colorContentBg);
        View vprt_list_box = rootView.findViewById(R.id.vprt_list_box);
        if (null != vprt_list_box)
            vprt_list_box.setBackgroundColor(ThemeColors.colorContentBg);
    }

    TidalResultCallback resultCallback = new TidalResultCallback()
    {

        @Override
        public void onSuccess(final List<TiDalMainBaseItem> results)
        {
            // Ends the pull-down indicator before the list is updated; onFailure does the same, so
            // the gesture ends whatever the outcome.
            pullRefreshLayout.refreshCompleted();
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            }
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            
            // Example: if the first fetch returns 8 items the list shows 8; if a later refresh
            // returns 3, items is cleared, the 3 are added and the adapter is notified, so the
            // list shows 3.
            handler64.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Null or empty results leave the previous items on screen. The empty view is
                    // shown in that case only when there are no items to show.
                    if (results != null && results.size() > 0) {
                        setEmptyVisible(rootView, false);
                        
                        Log.e("getWhatsNew", "" + results);
                        items.clear();
                        items.addAll(results);
                        
                        adapter.notifyDataSetChanged();
                        
                    } else {
                        setEmptyVisible(rootView, items.isEmpty());
                    }
                }
                
            });
        }

        @Override
        public void onFailure(Throwable e)
        {
            // Hides the loading dialog here and again inside the posted runnable before showing
            // the empty view.
            pullRefreshLayout.refreshCompleted();
            if (AppConfig.useCustomLoadingDialog) {
                showDefaultProgDialog();
            }
            else
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            
            handler64.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (AppConfig.useCustomLoadingDialog) {
                        showDefaultProgDialog();
                    }
                    else
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    
                    // Shown on any failure, even when items from an earlier fetch are still in the
                    // list.
                    setEmptyVisible(rootView, true);
                }
                
            });
            
        }
        
    };

    @Override
    public void update(Observable observable, Object data) {
        // Adds nothing to the base class handling of observed changes.
        super.update(observable, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume fetches the list again, so coming back to this page reloads it.
        setRefreshModes();
    }

    @Override
    public void onDestroyView() {
        // Clears the static cached track and album lists held by FragTabMyMusicMain before the
        // base class tears down the view.
        FragTabMyMusicMain.cachedTracks = null;
        FragTabMyMusicMain.cachedAlbums = null;
        super.onDestroyView();
    }
}
