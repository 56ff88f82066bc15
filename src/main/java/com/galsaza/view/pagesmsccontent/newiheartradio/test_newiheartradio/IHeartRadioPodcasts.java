/*
 * Shows a grid of podcasts for one source at a time, where the source is picked from a drop-down
 * popup under the header. onCreateView inflates the layout once and then runs initViews,
 * bindListeners and applyTheme in that order. initViews ends by taking the cached source list or
 * requesting it, and either path leads to updateSourceNames and then selectSource, which loads
 * podcasts for the chosen source id. The popup, the source callbacks and PodcastsCallback all
 * share sources, sourceNames and selectedIndex. PodcastsCallback drops any reply whose query is no
 * longer the selected source's id.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter;
import com.galsaza.adapter.iheartradio.PodcastListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.newiheartradio.model.CustomRadioSource;
import com.galsaza.model.newiheartradio.model.PodcastInfo;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.rhapsody.popup.SourcePopupWindow;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class IHeartRadioPodcasts extends IHeartRadioBase {

    View headerView;

    private Button backButton = null;
    private Button moreButton = null;

    private TextView titleView = null;
    private RelativeLayout pullDownLayout = null;

    private TextView typeView = null;
    private ImageView arrowView = null;

    private SourcePopupWindow sourcePopup = null;

    private RelativeLayout contentLayout = null;
    View foregroundView;

    private List<String> sourceNames = null;

    private List<CustomRadioSource> sources = null;

    private List<PodcastInfo> podcasts = null;
    private PodcastListAdapter podcastAdapter = null;

    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built and wired only on the first call; later calls return the same
        // view with its loaded state intact.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_liveradio, null);

            // initViews must run first because bindListeners and applyTheme use the views and
            // adapter it assigns.
            initViews();
            bindListeners();
            applyTheme();

            initPageView(rootView);
        }

        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);

        backButton = (Button) rootView.findViewById(R.id.vback);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // The title comes from the skin string table and is shown in upper case.
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Podcasts").toUpperCase());

        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_navigation_search);

        // gridView is declared outside this file; the 20-unit side padding matches the horizontal
        // spacing so columns keep even gaps.
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        gridView.setPadding(
                resources.getDimensionPixelSize(R.dimen.width_20),
                0,
                resources.getDimensionPixelSize(R.dimen.width_20),
                0
        );
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));

        pullDownLayout = (RelativeLayout) rootView.findViewById(R.id.pull_down);
        typeView = (TextView) rootView.findViewById(R.id.type);
        typeView.setTextColor(Color.WHITE);
        arrowView = (ImageView) rootView.findViewById(R.id.iv_arrow);
        // This id comes from a different R class; its height later sets the popup height.
        contentLayout = (RelativeLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);

        foregroundView = rootView.findViewById(R.id.view_forground);
        // This overlay stays hidden except while the source popup is open.
        foregroundView.setVisibility(View.GONE);

        // The adapter must exist before sources load, because the podcast callback writes into it.
        podcastAdapter = new PodcastListAdapter(this);
        gridView.setAdapter(podcastAdapter);

        // Called last, because a cache hit calls selectSource at once, and that writes to
        // typeView.
        setPullToRefreshMode();
    }

    @Override
    public void bindListeners() {
        // Search opens as a new fragment carrying the same itemInfo, so it replaces content in the
        // same activity and container.
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IHeartRadioSearch fragment = new IHeartRadioSearch();

                fragment.setItemInfo(itemInfo);

                IHeartRadioBase.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), fragment, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(itemInfo.getFragmentActivity());
            }
        });

        // The click listener is created once and handed to the adapter, which calls it with the
        // clicked position and its item list.
        if (itemClickListener == null) {
            itemClickListener = new PodcastClickListener();
        }

        podcastAdapter.setItemClickCallback(itemClickListener);

        pullDownLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onClick(View v) {
                int layoutX = pullDownLayout.getLeft();
                int layoutY = contentLayout.getHeight() * 5 / 6;

                int[] location = new int[2];
                pullDownLayout.getLocationOnScreen(location);
                int y = location[1];

                int height = pullDownLayout.getHeight();

                if (v == pullDownLayout) {
                    if  ( sourcePopup == null ) {
                        // The popup is built on the first tap and reused afterwards; for example,
                        // a 600 px content area gives a 500 px tall popup as wide as the pull-down
                        // bar.
                        sourcePopup = new SourcePopupWindow(
                                itemInfo.getFragmentActivity(),
                                pullDownLayout.getWidth(),
                                contentLayout.getHeight() * 5 / 6
                        );
                        // Called whenever the popup is dismissed, whether by a selection or the
                        // toggle branch below. It restores the bar background, hides the overlay
                        // and turns the arrow back.
                        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
                                foregroundView.setVisibility(View.GONE);
                                animateArrow(false);
                            }
                        });
                        sourcePopup.setItems(sourceNames);
                        sourcePopup.setSelectedIndex(0);
                        sourcePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // List positions are shifted by one: position 0 becomes -1 and is
                                // ignored, and position 3 selects source 2.
                                int index = position - 1;

                                if (index >= 0 && index < sources.size()) {
                                    selectSource(index);
                                    sourcePopup.setSelectedIndex(index);
                                    sourcePopup.dismiss();
                                }

                            }
                        });
                    }

                    // Each tap toggles the popup. Items and selection are reset before showing so
                    // the list reflects the current sourceNames and selectedIndex.
                    if ( !sourcePopup.isShowing() ) {
                        foregroundView.setVisibility(View.VISIBLE);
                        sourcePopup.setItems(sourceNames);
                        sourcePopup.setSelectedIndex(selectedIndex);
                        // This four-argument showAsDropDown overload with a gravity argument needs
                        // API 19, which is why onClick carries the KITKAT target annotation.
                        sourcePopup.showAsDropDown(pullDownLayout, 0, 0, 0);
                        pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
                        animateArrow(true);
                    } else {
                        foregroundView.setVisibility(View.GONE);
                        sourcePopup.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Opening turns the arrow from 0 to 180 degrees and closing turns it from 180 to 360. The
     * arrow keeps turning the same way and ends where it started. fillAfter keeps the final angle
     * after the 100 ms run.
     */
    private void animateArrow(boolean up) {
        RotateAnimation animation;

        if (up) {
            animation = new RotateAnimation(0f, 180f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
        } else {
            animation = new RotateAnimation(180f, 360f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);
        }

        animation.setDuration(100);
        animation.setFillAfter(true);

        arrowView.startAnimation(animation);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // The arrow drawable is tinted with the theme overlay color. If tinting returns null, the
        // image from the layout stays. The text color set here replaces the white set in
        // initViews.
        Drawable drawable = resources.getDrawable(R.drawable.sourcemanage_iheartliveradio_001_default);
        drawable = SkinStrings.getSkinDrawable(
                WAApplication.instance,
                drawable,
                ThemeColors.colorOverlay
        );
        if (drawable != null) {
            arrowView.setImageDrawable(drawable);
        }

        typeView.setTextColor(ThemeColors.colorOverlay);
    }

    private void setPullToRefreshMode() {
        // A non-empty cached list is used right away. Otherwise sources are fetched asynchronously
        // and SourcesCallback continues the flow.
        sources = IHeartDataLoader.getCachedSources();

        if (sources == null || sources.size() == 0) {
            if (sourcesCallback == null) {
                sourcesCallback = new SourcesCallback();
            }

            IHeartDataLoader.loadSources(this.deviceUuid, false, sourcesCallback);
        } else {
            updateSourceNames();
        }
    }

    /**
     * Builds the names, shows the first one and selects source 0, which starts the podcast load.
     * Any exception is printed and the page stays without podcasts.
     */
    private void updateSourceNames() {
        try {
            sourceNames = extractNames(sources);
            if (sourceNames != null && sourceNames.size() > 0) {
                typeView.setText(sourceNames.get(0));
            }

            selectSource(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null or empty list; null sources are skipped.
     */
    private List<String> extractNames(List<CustomRadioSource> sources) {
        if (sources == null || sources.size() == 0) {
            return null;
        }

        List<String> result = new ArrayList<String>();

        for (int i = 0; i < sources.size(); ++i) {
            CustomRadioSource source = sources.get(i);
            if (source != null) {
                result.add(source.name);
            }
        }

        return result;
    }

    /**
     * Out-of-range indexes and an empty source list are ignored, so no load starts and
     * selectedIndex keeps its old value.
     */
    private void selectSource(int index) {
        if (sources == null || sources.size() == 0) {
            return;
        }

        if (index < 0 || index >= sources.size()) {
            return;
        }

        selectedIndex = index;
        typeView.setText(sourceNames.get(selectedIndex));

        // The loading indicator is shown before the request so it stays up until PodcastsCallback
        // closes the dialog.
        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000);

        if (podcastsCallback == null) {
            podcastsCallback = new PodcastsCallback();
        }

        // The source id is sent as the query, and PodcastsCallback compares it against the current
        // selection.
        IHeartDataLoader.loadPodcasts(
                deviceUuid,
                sources.get(index).id,
                true,
                podcastsCallback
        );
    }

    /**
     * These callbacks are created lazily and reused for every request.
     */
    IHeartRadioPodcasts.SourcesCallback sourcesCallback = null;
    IHeartRadioPodcasts.PodcastsCallback podcastsCallback = null;

    IHeartRadioPodcasts.PodcastClickListener itemClickListener = null;

    class SourcesCallback implements IHeartDataLoader.ListCallback<CustomRadioSource> {

        @Override
        public void onSuccess(List<CustomRadioSource> sources, boolean useCache) {
            // With no sources, the drop-down bar is hidden and the empty view is shown instead of
            // a grid.
            if (sources == null || sources.size() == 0) {
                pullDownLayout.setVisibility(View.GONE);
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                return;
            }

            pullDownLayout.setVisibility(View.VISIBLE);
            showEmptyView(rootView, false, null);

            // The received list replaces the empty or null value so that selectSource and the
            // popup can index into it.
            IHeartRadioPodcasts.this.sources = sources;
            updateSourceNames();
        }

        @Override
        public void onFailure(Throwable error) {
            // On failure the pull-down bar keeps its current visibility; only the empty view and a
            // failure toast appear.
            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }

    }

    class PodcastsCallback implements IHeartDataLoader.ItemsCallback<PodcastInfo, String> {

        @Override
        public void onSuccess(String query, List<PodcastInfo> items, boolean useCache) {
            // Drops stale replies: if the user switched from source A to B before A's result
            // arrived, A's id no longer matches and the reply is ignored.
            if (query.equals(sources.get(selectedIndex).id) == false) {
                return;
            }

            if (items == null || items.size() == 0) {
                // The cast picks the List overload of setData, which clears the grid.
                podcastAdapter.setData((List<PodcastInfo>) null);

                podcasts = null;

                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                // The loading dialog is closed on both the empty and the filled path.
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                return;
            }

            podcasts = items;
            podcastAdapter.setData(podcasts);

            showEmptyView(rootView, false, null);
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }

        @Override
        public void onFailure(String query, Throwable error) {
            // Uses the same stale-reply check as onSuccess, so a late failure for an old source
            // cannot clear the current grid.
            if (query.equals(sources.get(selectedIndex).id) == false) {
                return;
            }

            podcastAdapter.setData((List<PodcastInfo>) null);

            podcasts = null;

            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }

    }

    class PodcastClickListener implements IHeartRadioBaseAdapter.ItemClickCallback<PodcastInfo> {

        @Override
        public void onItemClick(int position, List<PodcastInfo> items) {
            // A null entry at the clicked position is ignored. Otherwise a detail fragment
            // receives the podcast and the same itemInfo.
            PodcastInfo selectedItem = items.get(position);
            if (selectedItem == null) {
                return;
            }

            IHeartRadioPodcastDetail fragment = new IHeartRadioPodcastDetail();
            fragment.setPodcastInfo(selectedItem);
            fragment.setItemInfo(itemInfo);

            IHeartRadioBase.replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), fragment, true);
        }

    }

}
