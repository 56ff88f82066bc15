/*
 * Root TuneIn page that shows a fixed "My Station" header row above the top-level categories
 * fetched from TuneInConfig.BROWSE_URL. onActivityCreated shows a loading dialog and starts the
 * browse. tuneListener then posts the results to the adapter through handler, reveals the list and
 * dismisses the dialog. A tap on the header opens the My Station page, the entry keyed
 * "custom_url_key" opens the custom URL page, and any other category opens a FragTabRadioTuneLinks
 * page for its URL. Each target page is pushed on top while this one is hidden.
 */
package com.galsaza.view.pagesmsccontent.radiotune;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.action.tune.TuneActions;
import com.galsaza.action.tune.model.TuneBrowseAdapter;
import com.galsaza.action.tune.model.TuneInConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tunein.TuneInItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FragTabRadioTuneMain extends FragTabTuneInBase
{

    View headerView;
    PTRListView listView;
    TextView titleView;
    Button backButton;
    Button moreButton;
    RelativeLayout contentLayout;

    TuneBrowseAdapter adapter;

    ImageView coverImage;
    TextView barTitle;
    ImageView barMoreImage;
    /**
     * Kept so the click listener can recognise the header by identity and so a later initViews
     * call can detach the old header first.
     */
    View headerItemView = null;

    private Resources resources = null;


    Handler handler = new Handler();

    @Override
    public void initViews() {

        resources = WAApplication.instance.getResources();


        headerView =
                rootView.findViewById(R.id.vheader);
        listView = (PTRListView)
                rootView.findViewById(R.id.vlist);
        titleView = (TextView)
                rootView.findViewById(R.id.vtitle);

        SkinStrings.applyTextStyle(titleView);

        backButton = (Button)
                rootView.findViewById(R.id.vback);
        moreButton = (Button)
                rootView.findViewById(R.id.vmore);
        contentLayout = (RelativeLayout)
                rootView.findViewById(R.id.vcontent);

        // Removes the header attached by an earlier initViews call, so header rows do not pile up
        // and the adapter offset stays at two.
        if (headerItemView != null) {
            listView.getRefreshableView().removeHeaderView(headerItemView);
            headerItemView = null;
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Reuses the normal browse row layout, then gives it the playing-item background and a
        // fixed icon and title and hides its more icon.
        headerItemView = inflater.inflate(R.layout.item_tune_browse, null);

        coverImage = (ImageView) headerItemView.findViewById(R.id.bar_cover);
        barTitle = (TextView) headerItemView.findViewById(R.id.bar_title);
        barMoreImage = (ImageView) headerItemView.findViewById(R.id.vmore);

        headerItemView.setBackgroundResource(R.drawable.select_playing_item_bg);
        coverImage.setImageResource(R.drawable.icon_tunein_my_station);
        barTitle.setText(SkinStrings.getString("tunein_My_Station"));
        barMoreImage.setVisibility(View.GONE);

        barTitle.setTextColor(ThemeColors.colorOverlay);


        // The header is added before setAdapter is called, an order that older ListView versions
        // require.
        listView.getRefreshableView().addHeaderView(headerItemView);
        listView.getRefreshableView().setHeaderDividersEnabled(true);

        adapter = new TuneBrowseAdapter(getActivity());
        adapter.setMoreHidden(alarmMode);
        // TYPE_MAIN selects the adapter's layout for this top-level list.
        adapter.setAdapterType(TuneBrowseAdapter.TuneBroweAdapterType.TYPE_MAIN);

        listView.setAdapter(adapter);

        titleView.setText(SkinStrings.getString("content_TuneIn").toUpperCase());
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        // The list stays hidden until the first non-empty browse result arrives.
        listView.setVisibility(View.GONE);

        listView.setMode(PullToRefreshBase.Mode.BOTH);
        listView.setJustScrolling(true);

        setEmptyText(rootView, SkinStrings.getString("tunein_Nothing"));

        setEmptyVisible(rootView, false);


    }

    @Override
    public void bindListeners() {

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragTabRadioTunePageSearchMain frag = new FragTabRadioTunePageSearchMain();
                    FragmentSwitcher.addFragment(getActivity(),
                            R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(),
                            FragTabRadioTuneMain.this);
            }
        });

        // The back button behaviour comes from the base class.
        bindBackButton(backButton);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // A header tap is recognised by comparing the clicked view with headerItemView.
                // Any other row maps to adapter index position minus two, so the first category at
                // position 2 reads index 0.
                if (view == headerItemView) {
                    FragTabRadioTuneMyStation frag = new FragTabRadioTuneMyStation();
                    FragmentSwitcher.addFragment(getActivity(),
                            R.id.vfrag,
                            frag,
                            true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTabRadioTuneMain.this);

                }
                else {
                    // Two header rows precede the adapter items
                    TuneInItem item = adapter.getItems().get(position - 2);
                    // The check on item.key comes first so that a null key does not throw; the
                    // matching entry opens FragCustomRadioTuneIn instead of a links page.
                    if (item.key != null && item.key.equals("custom_url_key")) {
                        FragCustomRadioTuneIn frag = new FragCustomRadioTuneIn();
                        FragmentSwitcher.addFragment(getActivity(),
                                R.id.vfrag,
                                frag,
                                true);
                        FragmentSwitcher.hideFragment(getActivity(), FragTabRadioTuneMain.this);

                        return;
                    }

                    // Other categories open a links page in its default mode, which fetches
                    // item.url.
                    FragTabRadioTuneLinks frag = new FragTabRadioTuneLinks();
                    frag.setItemText(item.text);
                    frag.setItemUrl(item.url);
                    FragmentSwitcher.addFragment(getActivity(),
                            R.id.vfrag,
                            frag,
                            true);
                    FragmentSwitcher.hideFragment(getActivity(),
                            FragTabRadioTuneMain.this);


                }
            }
        });
    }

    @Override
    public void refreshContent() {
        // loadStations has an empty body, so a refresh does not fetch again; the only fetch is the
        // one started in onActivityCreated.
        loadStations();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The page is marked loaded before the fetch, and the blocking loading dialog stands in
        // for progress until tuneListener dismisses it.
        setPageLoaded(true);

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tunein_Loading____"));
        TuneActions.browse(TuneInConfig.BROWSE_URL, tuneListener);

    }

    private void loadStations() {

    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    /**
     * onResult returns early if the views or adapter are not set up yet, which also leaves the
     * loading dialog showing. The posted runnable ends any pull refresh, fills the adapter, and
     * then dismisses the dialog.
     */
    final TuneActions.TuneInSearchCallback tuneListener = new TuneActions.TuneInSearchCallback() {
        @Override
        public void onResult(String itemKey, final TuneInItem item) {

            if ((FragTabRadioTuneMain.this.handler) == null) {
                return;
            }
            if (listView == null) {
                return;
            }

            if (adapter == null) {
                return;
            }

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Stops the pull-to-refresh indicator if a pull was in progress when the
                    // result arrived.
                    if (listView.isRefreshing())
                        listView.onRefreshComplete();

                    List<TuneInItem> list = new ArrayList<TuneInItem>();
                    list.addAll(item.children);

                    // With no children the list stays hidden and only the "nothing" text is shown.
                    if (list.size() <= 0) {
                        FragTabRadioTuneMain.this.setEmptyText(rootView, SkinStrings.getString("tunein_Nothing"));
                        FragTabRadioTuneMain.this.showEmptyView(true);
                    }
                    else {
                        listView.setVisibility(View.VISIBLE);
                        FragTabRadioTuneMain.this.showEmptyView(false);
                    }

                    adapter.setItems(list);


                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                }
            });

        }

        @Override
        public void onFailure(Throwable error) {

            if ((FragTabRadioTuneMain.this.handler) == null) {
                return;
            }

            handler
                    .post(new Runnable() {
                        @Override
                        public void run() {

                            FragTabRadioTuneMain.this.setEmptyText(rootView, SkinStrings.getString("tunein_Fail"));
                            FragTabRadioTuneMain.this.showEmptyView(true);

                        }
                    });
            // Unlike onResult, this dismisses the dialog directly on the calling thread, before
            // the posted empty-view update runs.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };

    @Override
    public void onSkinChanged() {

    }

    @Override
    protected int getLayoutId() {
        return R.layout.frag_menu_netradio;
    }


}
