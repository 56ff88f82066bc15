/*
 * Shows one list of Tidal playlists and opens the chosen one. onCreateView reuses a cached
 * rootView and builds the title, empty text and a PlaylistsAdapter. onActivityCreated then calls
 * loadPlaylists, which shows a loading dialog, arms a 15 s timeout and posts
 * SearchApi.getPlaylists with callback. On success the list is stored in items and wrapped in one
 * TidalWhatsNewMainItem section, and showItems posts the adapter update and the dialog dismissal
 * to handler. Tapping a row opens FragTabPlaylistsListViewTracks for that playlist, more opens
 * search, and back pops the back stack.
 */
package com.galsaza.view.pagesmsccontent.tidal.playlists;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalResultCallback;
import com.galsaza.adapter.tidal.PlaylistsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TidalWhatsNewMainItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragTabPlayLists extends FragTidalBase implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created with the fragment; callback results, the request and the load timeout are all posted
     * through it.
     */
    private Handler handler = new Handler();
    private Resources resources = null;
    /**
     * Holds the last non-empty list from onSuccess and is null until then. Row clicks index into
     * it directly.
     */
    private List<TiDalMainBaseItem> items = null;
    private ListView listView = null;
    private PlaylistsAdapter adapter = null;
    /**
     * Kept as a single instance so that removeCallbacks in loadPlaylists and onDestroyView can
     * find it. A fresh anonymous Runnable could not be cancelled that way.
     */
    private final Runnable loadTimeout = new Runnable() {
        @Override
        public void run() {
            // This runs 15 s (15000 ms) after the request starts, whether or not a response
            // has arrived. It is removed when a new load starts or the view is destroyed.
            if (AppConfig.useCustomProgressDialog) {
                showDefaultProgDialog();
            }else{
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView survives view recreation. If it is still attached to an old parent it must be
        // detached first, because Android throws IllegalStateException when a view that already
        // has a parent is added again.
        if (null == rootView) {
            rootView = inflater.inflate(R.layout.frag_tidal_playlists_main, null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup mViewGroup = (ViewGroup) rootView.getParent();
                mViewGroup.removeView(rootView);
            }
        }
        // initViews must run first: setListeners attaches to the buttons and the adapter that it
        // creates.
        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A fresh load runs each time the activity is created for this fragment, whether or not
        // items already holds data.
        this.loadPlaylists();
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        listView = (ListView) rootView.findViewById(R.id.vlist);

        titleView.setText(SkinStrings.getString("tidal_Playlists").toUpperCase());
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        // Kept hidden until a result shows that there is nothing to list.
        setEmptyVisible(rootView, false);

        adapter = new PlaylistsAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void setListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        adapter.setOnItemClickListener(new PlaylistsAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, String title) {
                FragTabPlaylistsListViewTracks frag = new FragTabPlaylistsListViewTracks();
                // position is used as an index into items, so the adapter rows must follow the
                // order of items. The row's title is passed along as the tag.
                frag.setPlaylist(new TiDalMainBaseItem().covert2This(items.get(position)),title);
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag,frag,true);
                // This page is hidden, not removed, so rootView, items and the adapter survive
                // until the user comes back.
                FragmentSwitcher.hideFragment(getActivity(),FragTabPlayLists.this);
            }
        });
    }

    @Override
    public void initData() {
        this.setRefreshModes();
    }

    View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                // In custom-dialog mode showDefaultProgDialog is called before popping. In the
                // other mode the page pops without a dialog call.
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag,frag,true);
                FragmentSwitcher.hideFragment(getActivity(),FragTabPlayLists.this);
            }
        }
    };

    TidalResultCallback callback = new TidalResultCallback() {

        @Override
        public void onSuccess(List<TiDalMainBaseItem> tracks1) {
            // Without a handler nothing can be posted, so only the loading dialog is dealt with
            // and the result is dropped.
            if (null == handler) {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                } else {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            // A null or zero-size result leaves items and the adapter untouched and only shows the
            // empty view.
            if (tracks1 != null && tracks1.size() > 0) {
                setEmptyVisible(rootView, false);
            }else{
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                }else{
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                setEmptyVisible(rootView, true);
                return;
            }

            // The list is replaced, not appended. A later load discards the earlier list.
            items = tracks1;

            // The adapter takes a list of sections. Every playlist goes into one section with
            // mShowNum -1 and type "playlists".
            List<TidalWhatsNewMainItem> mainItems = new ArrayList<>();
            if(items != null){
                TidalWhatsNewMainItem mainItem = new TidalWhatsNewMainItem();
                mainItem.mShowNum = -1;
                mainItem.mTrackType = "playlists";
                mainItem.mFeatureList.addAll(items);
                mainItems.add(mainItem);
            }

            // On this path the dialog is dismissed inside showItems, after the adapter update.
            showItems(mainItems);
        }

        @Override
        public void onFailure(Throwable error) {

            if (null == handler) {
                if (AppConfig.useCustomProgressDialog) {
                    showDefaultProgDialog();
                }else{
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
                return;
            }

            // The empty view follows what the adapter already shows. If an earlier load filled it
            // with 10 playlists, a failure keeps them visible and the empty view stays hidden.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppConfig.useCustomProgressDialog) {
                        showDefaultProgDialog();
                    }else{
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    }

                    if(null == adapter){
                        return;
                    }

                    if(null != adapter.getItems() && adapter.getItems().size() > 0){
                        setEmptyVisible(rootView, false);
                    }else{
                        setEmptyVisible(rootView, true);
                    }
                }
            });

        }

    };

    /**
     * Starts one playlist request. It is called only from onActivityCreated.
     */
    private void loadPlaylists(){

        // dialogProgItem is filled in before showDialogProg reads it.
        if (AppConfig.useCustomProgressDialog) {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            this.showDialogProg(dialogProgItem);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
        }

        // Hide the loading dialog after a timeout
        handler.removeCallbacks(loadTimeout);
        // With the removal just above, at most one timeout is ever pending, so repeated loads do
        // not stack dismissals.
        handler.postDelayed(loadTimeout, 15000);

        // Clears an empty view left by an earlier load while the new one runs.
        setEmptyVisible(rootView, false);

        // The request is posted, so it starts after this method returns and the dialog has been
        // shown.
        handler.post(new Runnable() {
            @Override
            public void run() {
                SearchApi.getPlaylists("320x320",callback);
            }
        });

    }

    /**
     * The parameter is the section list, and it shadows the field items of the same name.
     */
    private void showItems(final List<TidalWhatsNewMainItem> items){
        if (null == handler) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The adapter is changed and notified inside the posted Runnable, and the dialog
                // is dismissed in the same step.
                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                if(AppConfig.useCustomProgressDialog){
                    showDefaultProgDialog();
                }else{
                    WAApplication.instance.toggleLoadingDialog(getActivity(),false,null);
                }
            }
        });
    }



    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
    }

    @Override
    public void onDestroyView() {
        // Drops the pending timeout so it does not fire for a destroyed view.
        handler.removeCallbacks(loadTimeout);
        super.onDestroyView();
    }



    private void setRefreshModes() {

    }

}
