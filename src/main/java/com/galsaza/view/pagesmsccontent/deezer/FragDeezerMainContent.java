/*
 * Shows the Deezer home menu for the signed-in account and sends taps to the matching sub-pages.
 * loadMain asks DeezerApi for the account's list_url. applyMainEntry takes both the value returned
 * at once and the later MainCallback result, puts the filtered menu rows into MainListAdapter, and
 * starts separate requests for the flow, charts, listen and programs entries. Their callbacks
 * store the loaded data in this fragment's fields, and row taps read those fields. Each of the
 * five request callbacks retries a failed request three times and then calls loginDeezer. Logout
 * is tracked through the shared DeezerConfig.loggingOut flag, which hideProgressDialog reads.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.deezer.DeezerLogoutService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import config.ThemeColors;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerMainContent extends FragDeezerBase {
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private View headerView = null;
    /**
     * Created in initViews before bindListeners runs, because bindListeners registers the row
     * click handler on it. FlowCallback also reaches it through owner.adapter.
     */
    MainListAdapter adapter;

    /**
     * flowEntry keeps the menu row and serves only the url check in setFlowEntry. The other three
     * start as menu rows and are then replaced by what DeezerApi.request returns or what their
     * callback delivers, so the click handler sees either unloaded rows or loaded data.
     */
    private DeezerEntry flowEntry = null;
    private DeezerEntry chartsEntry = null;
    private DeezerEntry recommendationEntry = null;
    private DeezerEntry mixesEntry = null;

    /**
     * Set by loadMain and read again by MainCallback when it retries list_url.
     */
    DeezerUserInfoItem userInfo = null;
    /**
     * Each callback is created once and then reused, so it keeps its retry count and url across
     * repeated requests.
     */
    MainCallback mainCallback = null;
    FlowCallback flowCallback = null;
    ChartsCallback chartsCallback = null;
    RecommendationsCallback recommendationsCallback = null;
    MixesCallback mixesCallback = null;

    /**
     * Kept so a later dialog can close one that is still showing; showLoggedOutDialog closes both.
     */
    MessageDialog logoutDialog = null;
    MessageDialog loggedOutDialog = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView lives as long as the fragment instance, so returning to this page reuses the
        // inflated view and does not reload the menu. initViews must run before bindListeners,
        // which needs the adapter and buttons it creates.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        headerView.setVisibility(View.VISIBLE);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText("Deezer");
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(null);
        adapter = new MainListAdapter();
        listView.setAdapter(adapter);
        // The menu load starts once the adapter exists, so applyMainEntry can fill the list even
        // when DeezerApi returns data immediately.
        loadMain();
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
            @Override
            public void onItemClick(int position, List<DeezerEntry> data) {
                // data is the adapter's whole item list, passed along with the tapped position.
                if (data == null || data.get(position) == null) {
                    return;
                }
                DeezerEntry entry = data.get(position);
                // Ids are matched by substring after lowercasing, and the branches are tried in
                // this order, so an id containing two keys goes to the first one. There is no flow
                // branch because the flow row is the header view type, which gets no row click
                // listener in getView; it plays through its own button.
                if (entry.id.toLowerCase().contains("charts")) {
                    // Charts, listen and programs open only after their entry holds at least one
                    // loaded item, so a tap before that does nothing. Genres and library pass the
                    // tapped menu row itself instead.
                    if (!isEntryValid(chartsEntry)) {
                        return;
                    }
                    FragDeezerCharts f = new FragDeezerCharts();
                    f.setChart(chartsEntry);
                    FragDeezerBase.addFragment(getActivity(), R.id.vfrag, f, true);
                } else if (entry.id.toLowerCase().contains("listen")) {
                    if (!isEntryValid(recommendationEntry)) {
                        return;
                    }
                    FragDeezerRecommendation ff = new FragDeezerRecommendation();
                    ff.setData(recommendationEntry);
                    FragDeezerBase.addFragment(getActivity(), R.id.vfrag, ff, true);
                } else if (entry.id.toLowerCase().contains("programs")) {
                    if (!isEntryValid(mixesEntry)) {
                        return;
                    }
                    FragDeezerMixes m = new FragDeezerMixes();
                    m.setMixEntry(mixesEntry);
                    FragDeezerBase.addFragment(getActivity(), R.id.vfrag, m, true);
                } else if (entry.id.toLowerCase().contains("genres")) {
                    FragDeezerGenres g = new FragDeezerGenres();
                    g.setGenre(entry);
                    FragDeezerBase.addFragment(getActivity(), R.id.vfrag, g, true);
                } else if (entry.id.toLowerCase().contains("library")) {
                    FragDeezerMyLibrary lib = new FragDeezerMyLibrary();
                    lib.setEntry(entry);
                    FragDeezerBase.addFragment(getActivity(), R.id.vfrag, lib, true);
                } else if (entry.id.toLowerCase().contains("logout")) {
                    showLogoutDialog();
                }
            }
        });
    }

    /**
     * True only for an entry with a non-empty item list. For example, an entry whose data.items is
     * empty gives false.
     */
    private boolean isEntryValid(DeezerEntry entry) {
        return entry != null && entry.data != null && entry.data.items != null && entry.data.items.size() > 0;
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back leaves this page. The more button opens search, which reads the static search
            // entry set by applyMainEntry.
            if (v == backButton) {
                goBack();
            } else if (v == moreButton) {
                FragDeezerSearch f = new FragDeezerSearch();
                FragDeezerBase.addFragment(getActivity(), R.id.vfrag, f, true);
            }
        }
    };

    @Override
    public void initData() {
        // Passing false to setFooterHidden makes the shared footer show while this page is up.
        FragMenuContentCT.setFooterHidden(getActivity(), false);
    }

    private void loadMain() {
        // With no stored account info nothing is requested, no loading dialog appears, and the
        // list stays empty.
        userInfo = AccountManager.getInstance().getUserInfo();
        if (userInfo == null) {
            return;
        }
        if (mainCallback == null) {
            mainCallback = new MainCallback();
        }
        // The loading dialog goes up with a 15000L limit before the request; applyMainEntry or
        // MainCallback takes it down.
        showTimedLoading(SkinStrings.get(WAApplication.instance, 0, "deezer_Loading____"), true, 15000L);
        // request returns an entry at once and also reports to mainCallback. The returned value is
        // applied immediately with loading=true, so a null or empty value leaves the dialog up
        // while the callback is awaited.
        DeezerEntry mainEntry = DeezerApi.request(userInfo.list_url, mainCallback);
        applyMainEntry(mainEntry, true);
    }

    private void applyMainEntry(DeezerEntry mainEntry, boolean loading) {
        // loading is true only for the call from loadMain. Empty data from the callback hides the
        // dialog, but empty data from loadMain keeps it up because MainCallback may still deliver.
        if (mainEntry == null || mainEntry.data == null || mainEntry.data.items == null || mainEntry.data.items.size() == 0) {
            if (!loading) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }
        // The locals below shadow the fields of the same names; the setters compare against the
        // fields and write them. One load can run this method twice, once with the immediate
        // result and once from MainCallback, so each setter skips a url it has already requested.
        List<DeezerEntry> data = mainEntry.data.items;
        List<DeezerEntry> menuItems = filterMenuItems(data); // 过滤掉我们不需要显示的
        adapter.setItems(menuItems);
        DeezerEntry searchEntry = findEntry(data, "search");
        // The field is static, so FragDeezerSearch picks up the search entry without it being
        // passed in.
        FragDeezerSearch.deezerConfig = searchEntry;
        DeezerEntry flowEntry = findEntry(data, "flow");
        setFlowEntry(flowEntry);
        DeezerEntry chartsEntry = findEntry(data, "charts");
        setChartsEntry(chartsEntry);
        DeezerEntry recommendationsEntry = findEntry(data, "listen");
        setRecommendationEntry(recommendationsEntry);
        DeezerEntry mixesEntry = findEntry(data, "programs");
        setMixesEntry(mixesEntry);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * Keeps, in their original order, only the rows whose lowercased id contains one of the seven
     * keys; null rows are skipped. Example: ids Flow, Search, Charts give Flow, Charts, since
     * search is reached through the more button.
     */
    private List<DeezerEntry> filterMenuItems(List<DeezerEntry> data) {
        if (data == null || data.size() == 0) {
            return null;
        }
        List<DeezerEntry> ret = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            DeezerEntry e = data.get(i);
            if (e != null) {
                String key = e.id.toLowerCase();
                if (key.contains("flow") || key.contains("charts") || key.contains("listen") || key.contains("programs")
                        || key.contains("genres") || key.contains("library") || key.contains("logout")) {
                    ret.add(e);
                }
            }
        }
        return ret;
    }

    /**
     * Returns the first entry whose lowercased id contains key, so key must be given in lower
     * case. Returns null when nothing matches or the list is empty.
     */
    private DeezerEntry findEntry(List<DeezerEntry> entries, String key) {
        if (entries == null || entries.size() == 0) {
            return null;
        }
        for (int i = 0; i < entries.size(); i++) {
            DeezerEntry entry = entries.get(i);
            if (entry != null && entry.id.toLowerCase().contains(key)) {
                return entry;
            }
        }
        return null;
    }

    private void setFlowEntry(DeezerEntry entry) {
        if (entry == null) {
            return;
        }
        // If the url matches the one already requested there is nothing to do. This stops the
        // second applyMainEntry pass from sending a duplicate request.
        if (flowEntry != null) {
            if (flowEntry != null && flowEntry.url.equals(entry.url)) {
                return;
            }
        }
        flowEntry = entry;
        String url = entry.url;

        // FlowCallback reaches the fragment through owner rather than the outer instance, so owner
        // is set once, when the callback is created.
        if (flowCallback == null) {
            flowCallback = new FlowCallback();
            flowCallback.owner = this;
        }
        // url is refreshed before each request so that retries in onFailure use the current
        // address.
        flowCallback.url = url;
        DeezerApi.request(url, flowCallback);
    }

    /**
     * Turns the flow result into the header picture; the loaded entry itself is not stored.
     */
    class FlowCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        FragDeezerMainContent owner;

        @Override
        public void onSuccess(DeezerEntry o) {
            if (o == null) {
                return;
            }
            // A success resets the counter, so later failures again get three retries. A null
            // result changes nothing.
            retryCount = 0;
            owner.adapter.setImageUrl(owner.extractFlowUrl(o));
        }

        @Override
        public void onFailure(Throwable e) {
            // Failures one to three send the request again. The fourth failure, with retryCount at
            // 4, stops retrying, logs and calls loginDeezer.
            retryCount++;
            if (retryCount <= 3) {
                DeezerApi.request(url, this);
            } else {
                LogHelper.instance.log("MUZO-UI", "Deezer 主界面获取FlowEntry失败超过3次");
                owner.loginDeezer(null);
            }
        }

        private int retryCount;

        private String url;
    }

    /**
     * An empty string means "no image", and the header then skips loadImage. Only the first item's
     * picture is used.
     */
    private String extractFlowUrl(DeezerEntry entry) {
        if (entry == null || entry.data == null || entry.data.items == null || entry.data.items.size() == 0) {
            return "";
        }
        return DeezerEntry.getImageUrl(entry.data.items.get(0).picture);
    }

    private void setChartsEntry(DeezerEntry entry) {
        if (entry == null) {
            return;
        }
        if (chartsEntry != null) {
            if (chartsEntry != null && chartsEntry.url.equals(entry.url)) {
                return;
            }
        }
        chartsEntry = entry;
        String url = entry.url;

        if (chartsCallback == null) {
            chartsCallback = new ChartsCallback(url);
        }
        chartsCallback.url = url;
        // The field takes whatever request returns at once. If that holds no items, the click
        // handler ignores charts until ChartsCallback stores the loaded entry.
        chartsEntry = DeezerApi.request(url, chartsCallback);
    }

    private void setRecommendationEntry(DeezerEntry entry) {
        if (entry == null) {
            return;
        }
        if (recommendationEntry != null) {
            if (recommendationEntry != null && recommendationEntry.url.equals(entry.url)) {
                return;
            }
        }
        recommendationEntry = entry;
        String url = entry.url;

        if (recommendationsCallback == null) {
            recommendationsCallback = new RecommendationsCallback(url);
        }
        recommendationsCallback.url = url;
        // Same as for charts: the immediate result goes into the field, and
        // RecommendationsCallback overwrites it on success.
        recommendationEntry = DeezerApi.request(url, recommendationsCallback);
    }

    private void setMixesEntry(DeezerEntry entry) {
        if (entry == null) {
            return;
        }
        if (mixesEntry != null) {
            if (mixesEntry != null && mixesEntry.url.equals(entry.url)) {
                return;
            }
        }
        mixesEntry = entry;
        String url = entry.url;

        if (mixesCallback == null) {
            mixesCallback = new MixesCallback(url);
        }
        mixesCallback.url = url;
        // Same as for charts: MixesCallback overwrites the field on success, and the programs row
        // checks it before opening FragDeezerMixes.
        mixesEntry = DeezerApi.request(url, mixesCallback);
    }

    /**
     * As an inner class it writes the fragment's chartsEntry directly on success. Retries follow
     * the same three-retry rule as FlowCallback.
     */
    class ChartsCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        String url;
        private int retryCount = 0;

        ChartsCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess(DeezerEntry o) {
            if (o == null) {
                return;
            }
            retryCount = 0;
            chartsEntry = o;
        }

        @Override
        public void onFailure(Throwable e) {
            retryCount++;
            if (retryCount <= 3) {
                DeezerApi.request(url, this);
            } else {
                LogHelper.instance.log("MUZO-UI", "Deezer 主界面获取ChartsEntry失败超过3次");
                loginDeezer(null);
            }
        }

    }

    /**
     * Stores the loaded listen entry in recommendationEntry, with the same three-retry rule.
     */
    class RecommendationsCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        String url;
        private int retryCount = 0;

        RecommendationsCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess(DeezerEntry o) {
            if (o == null) {
                return;
            }
            retryCount = 0;
            recommendationEntry = o;
        }

        @Override
        public void onFailure(Throwable e) {
            retryCount++;
            if (retryCount <= 3) {
                DeezerApi.request(url, this);
            } else {
                LogHelper.instance.log("MUZO-UI", "Deezer 主界面获取RecommendationsEntry失败超过3次");
                loginDeezer(null);
            }
        }

    }

    /**
     * Stores the loaded programs entry in mixesEntry, with the same three-retry rule.
     */
    class MixesCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        String url;
        private int retryCount = 0;

        MixesCallback(String url) {
            this.url = url;
        }

        @Override
        public void onSuccess(DeezerEntry o) {
            if (o == null) {
                return;
            }
            retryCount = 0;
            mixesEntry = o;
        }

        @Override
        public void onFailure(Throwable e) {
            retryCount++;
            if (retryCount <= 3) {
                DeezerApi.request(url, this);
            } else {
                LogHelper.instance.log("MUZO-UI", "Deezer 主界面获取MixesEntry失败超过3次");
                loginDeezer(null);
            }
        }

    }

    /**
     * Passes the main list result to applyMainEntry with loading=false, so even an empty result
     * closes the loading dialog.
     */
    class MainCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry o) {
            if (o == null) {
                return;
            }
            retryCount = 0;
            applyMainEntry(o, false);
        }

        @Override
        public void onFailure(Throwable throwable) {
            retryCount++;
            if (retryCount <= 3) {
                // Retries read list_url from the userInfo kept by loadMain. When the retries run
                // out, the dialog is closed here, because applyMainEntry will not run.
                DeezerApi.request(userInfo.list_url, this);
            } else {
                LogHelper.instance.log("MUZO-UI", "Deezer 主界面获取MainEntry失败超过3次");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loginDeezer(null);
            }
        }

    }

    private void showLogoutDialog() {
        // A logout dialog that is still open is closed first, so only one is on screen.
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        logoutDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        logoutDialog.show();
        logoutDialog.setTitle(SkinStrings.get(WAApplication.instance, 0, "deezer_Logout"));
        logoutDialog.setMessage(SkinStrings.get(WAApplication.instance, 0, "deezer_Would_you_like_to_log_out_"));
        logoutDialog.setCancelText(SkinStrings.get(WAApplication.instance, 0, "deezer_Cancel"));
        logoutDialog.setOptionTextAndColor(SkinStrings.get(WAApplication.instance, 0, "deezer_Logout"), ThemeColors.colorAccent);
        logoutDialog.setTwoButtonMode(true);
        logoutDialog.setCanceledOnTouchOutside(false);
        // Cancel only closes the dialog; confirm closes it and then starts the logout.
        logoutDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                logoutDialog.dismiss();
            }

            @Override
            public void onConfirm() {
                logoutDialog.dismiss();
                performLogout();
            }
        });
    }

    private void performLogout() {
        // The flag is raised before the logout request so that hideProgressDialog can tell a
        // user-started logout from one reported by the account, and skip the "account has logged
        // out" notice. It is cleared only by hideProgressDialog or by onFailure.
        DeezerConfig.loggingOut = true;
        showTimedLoading(SkinStrings.get(WAApplication.instance, 0, "deezer_Log_Out"), true, 15000L);
        DeezerLogoutService.getInstance().logout("Deezer", new DeezerLogoutService.DeezerLogoutCallback() {
            @Override
            public void onSuccess(DeezerUserInfoItem o) {
                // The loading dialog is hidden on any reply, but only a reply whose msg equals ok
                // goes on to the login page.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (o == null || !o.msg.equals("ok")) {
                    return;
                }
                // The fragment swap is posted through handler, and getActivity is checked again
                // when it runs, since the fragment may have been detached by then. The back stack
                // is cleared only when the host is a MusicContentPagersActivity.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            FragDeezerLogin f = new FragDeezerLogin();
                            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, f, false);
                            if (getActivity() instanceof MusicContentPagersActivity) {
                                ((MusicContentPagersActivity) getActivity()).clearBackStack();
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                // The flag is lowered again on failure, so a later logout reported by the account
                // still shows the notice.
                DeezerConfig.loggingOut = false;
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true,
                        SkinStrings.get(WAApplication.instance, 0, "deezer_Log_out_failed"));
            }
        });
    }

    @Override
    protected void hideProgressDialog() {
        // Runs the base hook, then shows the logged-out notice unless the flag from performLogout
        // is still raised. Either way, the flag ends lowered.
        LogHelper.instance.log("MUZO-UI", "Deezer deezer account has logout.");
        super.hideProgressDialog();
        // a logout started by the user needs no notice dialog
        if (DeezerConfig.loggingOut) {
            DeezerConfig.loggingOut = false;
        } else {
            showLoggedOutDialog();
        }
    }

    private void showLoggedOutDialog() {
        // The logout question and any earlier notice are both closed first, so the notice is the
        // only dialog left.
        if (logoutDialog != null && logoutDialog.isShowing()) {
            logoutDialog.dismiss();
            logoutDialog = null;
        }

        if (loggedOutDialog != null && loggedOutDialog.isShowing()) {
            loggedOutDialog.dismiss();
            loggedOutDialog = null;
        }

        loggedOutDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
        loggedOutDialog.show();
        loggedOutDialog.setTitle((String) null);
        loggedOutDialog.setMessage(SkinStrings.get(WAApplication.instance, 0, "deezer_Deezer_account_has_logout"));
        loggedOutDialog.setConfirmTextAndColor(SkinStrings.get(WAApplication.instance, 0, "deezer_I_got_it"), ThemeColors.colorAccent);
        loggedOutDialog.setTwoButtonMode(false);
        loggedOutDialog.setCanceledOnTouchOutside(false);
        // Back and outside touches cannot close the notice; only its confirm button does.
        loggedOutDialog.setCancelable(false);
        loggedOutDialog.setConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm clears the back stack before putting the login page in place, so earlier
                // Deezer pages are dropped.
                loggedOutDialog.dismiss();
                ((MusicContentPagersActivity) getActivity()).clearBackStack();
                FragDeezerLogin f = new FragDeezerLogin();
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, f, false);
            }
        });
        loggedOutDialog.show();
    }

    /**
     * Header rows fill all four fields, while menu rows fill only titleText, which is why getView
     * null-checks each one.
     */
    class ViewHolder {
        public ImageView image;
        public ImageButton playButton;
        public TextView titleText;
        public TextView subtitleText;
    }

    /**
     * Shows the filtered menu with two row types: the flow row as a large square header with a
     * play button, and the others as plain title rows.
     */
    public class MainListAdapter extends BaseItemAdapter {
        private List<DeezerEntry> items;
        private LayoutInflater inflater;
        /**
         * Empty until FlowCallback supplies a picture url; getView loads the header image only
         * when it is non-empty.
         */
        private String imageUrl = "";

        public MainListAdapter() {
            inflater = LayoutInflater.from(WAApplication.instance);
        }

        public void setImageUrl(String url) {
            imageUrl = url;
            notifyDataSetChanged();
        }

        public void setItems(List<DeezerEntry> data) {
            items = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public int getViewTypeCount() {
            // Two types let the list recycle header and menu views separately, so a convertView
            // always has the layout its position needs.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (items == null || items.size() == 0) {
                return 1;
            }
            DeezerEntry entry = items.get(position);
            // Any row whose id contains flow uses type 0, the header; every other row, and an
            // empty list, uses type 1.
            if (entry.id.toLowerCase().contains("flow")) {
                return 0;
            }
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new view is inflated for the row's type. The header is made square, with
            // menuDrawerWidth as both its width and height.
            if (convertView == null) {

                if (getItemViewType(position) == 0) {
                    convertView = inflater.inflate(R.layout.deezer_main_header, null);
                    holder = new ViewHolder();
                    holder.image = (ImageView) convertView.findViewById(R.id.vimg);
                    convertView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth,
                            WAApplication.instance.menuDrawerWidth));
                    holder.playButton = (ImageButton) convertView.findViewById(R.id.vplay);
                    holder.titleText = (TextView) convertView.findViewById(R.id.flow);
                    holder.subtitleText = (TextView) convertView.findViewById(R.id.tv_header_lablel1);
                    convertView.setTag(holder);
                } else {
                    convertView = inflater.inflate(R.layout.rhapsody_menu_item1, null);
                    holder = new ViewHolder();
                    holder.titleText = (TextView) convertView.findViewById(R.id.tv_name);
                    convertView.setTag(holder);
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // entry is final so the play-button listener below can use it.
            final DeezerEntry entry = items.get(position);

            if (getItemViewType(position) == 0) {
                if (holder.titleText != null) {
                    holder.titleText.setText(entry.title.toUpperCase());
                }
                if (holder.playButton != null) {
                    holder.playButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds the playback source for the flow. isLogin is 1 only when the
                            // stored account's msg is Auto_Define; otherwise it is 0, including
                            // when there is no account info.
                            SourceItemBase source = new SourceItemBase();
                            source.Name = "Deezer flow";
                            source.Source = "Deezer";
                            source.SearchUrl = entry.url;
                            if (AccountManager.getInstance().getUserInfo() != null) {
                                source.userID = AccountManager.getInstance().getUserInfo().user_name;
                                if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                                    source.isLogin = 1;
                                } else {
                                    source.isLogin = 0;
                                }
                            } else {
                                source.isLogin = 0;
                            }
                            source.sourceVersion = "1.0";
                            // In alarm mode the source goes to AlarmSourceHelper.setAlarmSource
                            // instead of being played. LastPlayIndex is the 1-based row, so the
                            // flow at position 0 gives 1.
                            if (alarmMode) {
                                source.LastPlayIndex = "" + (position + 1);
                                AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(),
                                        source, Arrays.asList(new AlbumInfo()));
                                return;
                            }
                            // Otherwise playback starts at index 0 of a one-item list holding an
                            // empty AlbumInfo, and the loading indicator is shown.
                            PlaybackService.playSource(source, Arrays.asList(new AlbumInfo()), 0);
                            showLoading(true);
                        }
                    });
                }
                if (holder.subtitleText != null) {
                    holder.subtitleText.setText(SkinStrings.getString("deezer_A_mix_based_on_your_favorites"));
                }
                if (holder.image != null) {
                    if (!imageUrl.isEmpty()) {
                        loadImage(holder.image, imageUrl);
                    }
                }
            } else {
                if (holder.titleText != null) {
                    holder.titleText.setText(entry.title);
                }
                // Menu rows pass taps to the listener set in bindListeners, with the position and
                // the whole item list. A new listener is set each time the view is bound, so a
                // recycled view reports its current position.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position, items);
                        }
                    }
                });
            }

            return convertView;
        }
    }
}
