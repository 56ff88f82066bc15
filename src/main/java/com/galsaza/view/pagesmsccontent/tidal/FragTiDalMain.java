/*
 * Shows the Tidal home menu, which has six content rows and an account row, and opens the chosen
 * section in the R.id.vfrag container on top of itself. onCreateView builds the views, then
 * attaches the listeners, then applies the theme colour; the listeners need the buttons and
 * adapter that initViews creates. A click on a list row goes to openItem, which matches the row by
 * its localized label. A menu-item click reported by the adapter starts a logout, and
 * loginCallback then swaps in the login fragment and clears the back stack. The static callbacks
 * store prefetched favorites in FragTabMyMusicMain's static caches, and onDestroyView clears those
 * caches.
 */
package com.galsaza.view.pagesmsccontent.tidal;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TiDalLoginManager;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.adapter.tidal.MainMenuAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalLoginBaseItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.discovery.FragTidalDiscovery;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresMain;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTabMyMusicMain;
import com.galsaza.view.pagesmsccontent.tidal.playlists.FragTabPlayLists;
import com.galsaza.view.pagesmsccontent.tidal.rising.FragTidalRising;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;
import com.galsaza.view.pagesmsccontent.tidal.whatnew.FragTiDalWhatsNewList;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Also observes an Observable, but update passes every notification to the base class unchanged.
 */
public class FragTiDalMain extends FragTidalBase implements Observer
{
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    /**
     * Created with the looper of the thread that builds the fragment, so posted runnables run on
     * that thread.
     */
    private Handler handler = new Handler();
    private MainMenuAdapter adapter = null;
    /**
     * Row order is fixed by initMainItems; the list click handler indexes straight into this list.
     */
    private List<TiDalMainBaseItem> mainItems = new ArrayList<>();
    private Resources resources = null;
    /**
     * Read only by initMainItems, so it must be set before onCreateView to fill the account row.
     */
    private TiDalGetUserInfoItem userInfo = null;
    /**
     * Static and shared by every instance. The playlists request stores its result in
     * FragTabMyMusicMain.cachedTracks; a failure is ignored and leaves that cache unchanged.
     */
    public static SearchApi.TidalTracksCallback playlistsCallback = new SearchApi.TidalTracksCallback()
    {
        @Override
        public void onSuccess(String result, int total, List<TiDalTracksBaseItem> items)
        {
            FragTabMyMusicMain.cachedTracks = items;
        }

        @Override
        public void onFailure(Throwable error)
        {
        }
    };
    /**
     * Static like playlistsCallback. The albums request stores its result in
     * FragTabMyMusicMain.cachedAlbums, and failures leave the cache unchanged.
     */
    public static SearchApi.TidalTracksCallback albumsCallback = new SearchApi.TidalTracksCallback()
    {
        @Override
        public void onSuccess(String result, int total, List<TiDalTracksBaseItem> items)
        {
            FragTabMyMusicMain.cachedAlbums = items;
        }

        @Override
        public void onFailure(Throwable error)
        {
        }
    };
    /**
     * Tells the toolbar buttons apart by reference, so it must be registered only after initViews
     * has assigned backButton and moreButton.
     */
    View.OnClickListener toolbarClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view == backButton)
            {
                if (AppConfig.useCustomDialog)
                {
                    // With the custom dialog style, the base class's default progress dialog
                    // appears before navigating back.
                    showDefaultProgDialog();
                }
                goBack();
                return;
            }
            if (view == moreButton)
            {
                // Search is added over this fragment, which is hidden rather than removed, so its
                // views and rows stay as they were.
                FragTiDalSearchMain searchMain = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, searchMain, true);
                FragmentSwitcher.hideFragment(getActivity(), FragTiDalMain.this);
            }
        }
    };
    /**
     * Passed to the logout request. Both outcomes first dismiss the logout progress, either with a
     * CusDialogProgItem whose visible flag is false or by toggling the app's loading dialog off.
     */
    TiDalLoginManager.LoginCallback loginCallback = new TiDalLoginManager.LoginCallback()
    {
        @Override
        public void onSuccess(TiDalLoginBaseItem loginItem)
        {
            if (AppConfig.useCustomDialog)
            {
                CusDialogProgItem progItem = new CusDialogProgItem();
                progItem.cxt = getActivity();
                progItem.message = "";
                progItem.visible = false;
                progItem.bNavigationBackClick = true;
                progItem.bAutoDefineDialog = true;
                showDialogProg(progItem);
            }
            else
            {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            if (handler == null) {
                return;
            }
            // Runs the fragment switch on the handler's thread, not on whatever thread delivers
            // the callback.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Set before the login screen appears; the failure path sets it back to false.
                    FragTidalBase.suppressLoginAlert = true;
                    // The fragment may have been detached before the runnable runs, and then no
                    // switch is attempted.
                    if (getActivity() == null) {
                        return;
                    }
                    FragTiDalLogin loginFragment = new FragTiDalLogin();
                    FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, loginFragment, false);
                    // alarmMode decides the cast. The host must be AlarmMusicSelectActivity when
                    // it is true and MusicContentPagersActivity otherwise, or the cast throws
                    // ClassCastException.
                    if (alarmMode) {
                        ((AlarmMusicSelectActivity)getActivity()).clearFragmentStack();
                    } else {
                        ((MusicContentPagersActivity)getActivity()).clearBackStack();
                    }
                    FragmentSwitcher.hideFragment(getActivity(), FragTiDalMain.this);
                }
            });
        }

        @Override
        public void onFailure(Throwable error)
        {
            if (AppConfig.useCustomDialog)
            {
                CusDialogProgItem progItem = new CusDialogProgItem();
                progItem.cxt = getActivity();
                progItem.message = "";
                progItem.visible = false;
                progItem.bNavigationBackClick = true;
                progItem.bAutoDefineDialog = true;
                showDialogProg(progItem);
            }
            else
            {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            if (handler == null) {
                return;
            }
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The user stays on this screen and sees a toast saying the logout failed.
                    FragTidalBase.suppressLoginAlert = false;
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Log_out_failed"));
                }
            });
        }
    };

    // Prefetches the user's playlists and albums for My Music
    public static void setRefreshModes()
    {
        // Takes the user info from the account manager, so a logged-in user must exist or the next
        // line dereferences null. Both requests ask for offset 0 and 40 items, with different
        // image size strings. Their results arrive in the two static callbacks.
        TiDalGetUserInfoItem item = TidalAccountManager.getInstance().getUserInfo();
        SearchApi.getFavorites(item.userId, "playlists", item.sessionId, "320x214", 0, 40, playlistsCallback);
        SearchApi.getFavorites(item.userId, "albums", item.sessionId, "160x160", 0, 40, albumsCallback);
    }

    /**
     * Each of the five ids may be missing from the layout, so every lookup is null-checked before
     * the theme's content background colour is applied.
     */
    @TargetApi(21)
    public void applyBackgroundColors()
    {
        Object view = rootView.findViewById(R.id.head_view);
        if (view != null) {
            ((View)view).setBackgroundColor(ThemeColors.colorContentBg);
        }
        view = rootView.findViewById(R.id.loadmore_view);
        if (view != null) {
            ((View)view).setBackgroundColor(ThemeColors.colorContentBg);
        }
        view = rootView.findViewById(R.id.content_view);
        if (view != null) {
            ((View)view).setBackgroundColor(ThemeColors.colorContentBg);
        }
        view = rootView.findViewById(R.id.refresh_view);
        if (view != null) {
            ((View)view).setBackgroundColor(ThemeColors.colorContentBg);
        }
        view = rootView.findViewById(R.id.vprt_list_box);
        if (view != null) {
            ((View)view).setBackgroundColor(ThemeColors.colorContentBg);
        }
    }

    @Override
    public void initViews()
    {
        // Runs on every onCreateView, including when rootView is reused, so the adapter and rows
        // are rebuilt each time.
        resources = WAApplication.instance.getResources();
        backButton = ((Button)rootView.findViewById(R.id.vback));
        titleView = ((TextView)rootView.findViewById(R.id.vtitle));
        moreButton = ((Button)rootView.findViewById(R.id.vmore));
        moreButton.setVisibility(View.VISIBLE);
        // listView and pullRefreshLayout are used below only after initPageView and
        // initPullableViews have run.
        initPageView(rootView);
        initPullableViews(rootView);
        titleView.setText("Tidal".toUpperCase());
        setEmptyVisible(rootView, false);
        setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
        setEmptyVisible(rootView, false);
        adapter = new MainMenuAdapter(getActivity());
        // The rows must exist before setItems hands mainItems to the adapter.
        initMainItems();
        adapter.setItems(mainItems);
        listView.setAdapter(adapter);
        // Load-more is turned off because the menu is a fixed list with nothing more to page in.
        listView.setCanPullUp(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated view is kept for the fragment's lifetime. When reused, it is detached from
        // its old parent, because Android refuses to add a view that still has a parent.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_tidal_home, null);
        }
        else if (rootView.getParent() != null)
        {
            ((ViewGroup)rootView.getParent()).removeView(rootView);
        }
        initViews();
        setListeners();
        applyBackgroundColors();
        return rootView;
    }

    private void initMainItems()
    {
        // Clearing first stops repeated initViews calls from adding duplicate rows. The result is
        // always seven rows: six sections, then the account row.
        mainItems.clear();
        TiDalMainBaseItem item = new TiDalMainBaseItem();
        item.name = SkinStrings.getString("tidal_What_s_New");
        item.img_id = R.drawable.sourcemanage_tidalhome_002;
        mainItems.add(item);
        item = new TiDalMainBaseItem();
        item.name = SkinStrings.getString("tidal_TIDAL_Rising");
        item.img_id = R.drawable.sourcemanage_tidalhome_003;
        mainItems.add(item);
        item = new TiDalMainBaseItem();
        item.name = SkinStrings.getString("tidal_TIDAL_Discovery");
        item.img_id = R.drawable.sourcemanage_tidalhome_004;
        mainItems.add(item);
        item = new TiDalMainBaseItem();
        item.name = SkinStrings.getString("tidal_Playlists");
        item.img_id = R.drawable.sourcemanage_tidalhome_005;
        mainItems.add(item);
        item = new TiDalMainBaseItem();
        item.name = SkinStrings.getString("tidal_Genres");
        item.img_id = R.drawable.sourcemanage_tidalhome_006;
        mainItems.add(item);
        item = new TiDalMainBaseItem();
        item.name = SkinStrings.getString("tidal_My_Music");
        item.img_id = R.drawable.sourcemanage_tidalhome_007;
        mainItems.add(item);
        // Account row, filled with the user's name and picture when known
        item = new TiDalMainBaseItem();
        // When userInfo is null, the account row is still added, with its name, picture and flag
        // left unset.
        if (userInfo != null)
        {
            item.name = userInfo.username;
            item.imgUrl = userInfo.picture;
            item.bLogitem = true;
        }
        mainItems.add(item);
    }

    /**
     * Shows progress through the base class's dialogProgItem with visible set to true, or through
     * the app loading dialog with a "logging out" message.
     */
    private void logout()
    {
        if (AppConfig.useCustomDialog)
        {
            dialogProgItem.cxt = getActivity();
            dialogProgItem.message = "";
            dialogProgItem.visible = true;
            dialogProgItem.bNavigationBackClick = true;
            dialogProgItem.bAutoDefineDialog = true;
            showDialogProg(dialogProgItem);
        }
        else
        {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Logging_out___"));
        }
        // Hide the progress dialog if the logout takes too long
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (AppConfig.useCustomDialog)
                {
                    CusDialogProgItem progItem = new CusDialogProgItem();
                    progItem.cxt = getActivity();
                    progItem.message = "";
                    progItem.visible = false;
                    progItem.bNavigationBackClick = true;
                    progItem.bAutoDefineDialog = true;
                    showDialogProg(progItem);
                    return;
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000L);
        // deviceItem comes from the base class; loginCallback handles both outcomes.
        TiDalLoginManager.getInstance().logout(deviceItem, "Tidal", loginCallback);
    }

    private void openItem(TiDalMainBaseItem item)
    {
        // Rows are matched by their localized label, not by position, so the names set in
        // initMainItems must come from the same SkinStrings keys checked here. A row that matches
        // none of them opens nothing.
        if (item.name.equals(SkinStrings.getString("tidal_What_s_New")))
        {
            FragTiDalWhatsNewList whatsNewList = new FragTiDalWhatsNewList();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, whatsNewList, true);
        }
        else if (item.name.equals(SkinStrings.getString("tidal_TIDAL_Rising")))
        {
            FragTidalRising rising = new FragTidalRising();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, rising, true);
        }
        else if (item.name.equals(SkinStrings.getString("tidal_TIDAL_Discovery")))
        {
            FragTidalDiscovery discovery = new FragTidalDiscovery();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, discovery, true);
        }
        else if (item.name.equals(SkinStrings.getString("tidal_Playlists")))
        {
            FragTabPlayLists playLists = new FragTabPlayLists();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, playLists, true);
        }
        else if (item.name.equals(SkinStrings.getString("tidal_Genres")))
        {
            FragTabGenresMain genresMain = new FragTabGenresMain();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, genresMain, true);
        }
        else if (item.name.equals(SkinStrings.getString("tidal_My_Music")))
        {
            FragTabMyMusicMain myMusicMain = new FragTabMyMusicMain();
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, myMusicMain, true);
        }
        else
        {
            return;
        }
        // Reached only after one of the six labels matched, so the home menu is hidden beneath the
        // section that was opened.
        FragmentSwitcher.hideFragment(getActivity(), this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Makes the host activity's footer visible again whenever this fragment's activity is
        // created.
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }

    @Override
    public void onDestroyView()
    {
        // Drops the prefetched favorites so stale data is not kept. They return only after
        // setRefreshModes runs again and its requests succeed.
        FragTabMyMusicMain.cachedTracks = null;
        FragTabMyMusicMain.cachedAlbums = null;
        super.onDestroyView();
    }

    @Override
    public void setListeners()
    {
        // Must run after initViews, which assigns the buttons and the adapter used here.
        moreButton.setOnClickListener(toolbarClickListener);
        backButton.setOnClickListener(toolbarClickListener);
        adapter.setOnMenuItemClickListener(new MainMenuAdapter.OnMenuItemClickListener()
        {
            @Override
            public void onMenuItemClick(int position)
            {
                // Posts the logout instead of calling it directly, so it runs on the handler's
                // thread after the click returns. The position is not used.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        logout();
                    }
                });
            }
        });
        // Both gestures complete at once: the menu is static and nothing is reloaded.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh(PullToRefreshLayout layout)
            {
                layout.refreshCompleted();
            }

            @Override
            public void onLoadMore(PullToRefreshLayout layout)
            {
                layout.loadmoreCompleted();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The list position counts header views. With one header, position 3 gives index
                // 2, the Discovery row. Positions before the first row or past the last one are
                // ignored.
                int index = position - listView.getHeaderViewsCount();
                if (index < 0) {
                    return;
                }
                if (index >= mainItems.size()) {
                    return;
                }
                TiDalMainBaseItem item = mainItems.get(index);
                openItem(item);
            }
        });
    }

    /**
     * Only stores the value; the account row shows it the next time initMainItems runs, on the
     * next onCreateView.
     */
    public void setUserInfo(TiDalGetUserInfoItem userInfo)
    {
        this.userInfo = userInfo;
    }

    @Override
    public void update(Observable observable, Object data)
    {
        super.update(observable, data);
    }
}
