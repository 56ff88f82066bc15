/*
 * Shows a four-tab chart screen (tracks, albums, artists, playlists) in one shared container, fed
 * by a parent DeezerEntry handed in through setChart. The view tree is built once in onCreateView,
 * and initViews builds the tabs before bindListeners attaches the tab listener, so the first tab's
 * programmatic check never reaches that listener. On each onResume the parent entry's items are
 * sorted by id into per-category entries. The tracks entry is shown at once, while the other three
 * are only handed to their fragments until their tab is chosen. Choosing a tab highlights it,
 * swaps the container's fragment and retitles the header.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

public class FragDeezerCharts extends FragDeezerBase {

    private TextView titleView;


    private Button backButton;
    private Button moreButton;
    private RadioGroup tabGroup;

    View headerView;


    /**
     * Parent entry whose data.items hold the per-category charts; while it is null, onResume does
     * nothing.
     */
    private DeezerEntry chart = null;

    /**
     * Per-category entries picked out of chart by distributeCharts; the tab listener passes them
     * to the matching fragment as they stand, so a tab chosen before distribution passes null.
     */
    private DeezerEntry tracksChart = null;
    private DeezerEntry albumsChart = null;
    private DeezerEntry artistsChart = null;
    private DeezerEntry playlistsChart = null;

    /**
     * Fragments are created on first use and kept, so returning to a tab reuses the same instance;
     * only showTracks replaces the tracks fragment with a new one.
     */
    private FragDeezerRecommandationTracks tracksFragment = null;
    private FragDeezerAlbums albumsFragment = null;
    private FragDeezerArtists artistsFragment = null;
    private FragDeezerPlaylists playlistsFragment = null;

    /**
     * Only stores the reference; its items are read on the next onResume, so a chart set after the
     * fragment has resumed shows up only after it resumes again.
     */
    public void setChart(DeezerEntry dzEntry) {
        chart = dzEntry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // rootView outlives view recreation, so inflating, finding views, building tabs and
        // binding listeners happen once per fragment instance; later calls return the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_deezer_charts, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // The header starts on the tracks title because buildTabs leaves the tracks tab checked.
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Tracks").toUpperCase());

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        this.initPageView(rootView);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        // Must run before bindListeners: the tracks tab checked at the end of buildTabs then fires
        // no tab listener, and the tracks fragment is added by showTracks on resume instead.
        buildTabs();
    }

    @Override
    public void initData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshCharts();
    }

    /**
     * Distribution runs only when the parent entry has at least one item; a missing or empty list
     * leaves the tabs as they are.
     */
    private void refreshCharts() {
        if (chart == null) return;

        if (chart.data != null && chart.data.items != null && chart.data.items.size() > 0) {
            distributeCharts(chart);
        }
    }

    private void distributeCharts(DeezerEntry dzEntry) {
        if (dzEntry == null || dzEntry.data == null || dzEntry.data.items == null || dzEntry.data.items.size() == 0)
            return;

        // The tests run in order on the lower-cased id with substring matching, so "Charts.Tracks"
        // counts as tracks and an id matching none of the four is skipped. Only the tracks entry
        // is displayed here; the other three are just attached to their fragments for later tab
        // selection.
        for (int i = 0; i < dzEntry.data.items.size(); i++) {
            DeezerEntry localDzEntry = dzEntry.data.items.get(i);
            if (localDzEntry == null) continue;

            if (localDzEntry.id.toLowerCase().contains("charts.tracks")) {
                showTracks(localDzEntry);

            } else if (localDzEntry.id.toLowerCase().contains("charts.albums")) {
                albumsChart = localDzEntry;
                if (albumsFragment == null) {
                    albumsFragment = new FragDeezerAlbums();
                }
                albumsFragment.setAlbumEntry(albumsChart);
            } else if (localDzEntry.id.toLowerCase().contains("charts.artists")) {
                artistsChart = localDzEntry;
                if (artistsFragment == null) {
                    artistsFragment = new FragDeezerArtists();
                }
                artistsFragment.setArtistEntry(artistsChart);
            } else if (localDzEntry.id.toLowerCase().contains("charts.playlists")) {
                playlistsChart = localDzEntry;
                if (playlistsFragment == null) {
                    playlistsFragment = new FragDeezerPlaylists();
                }
                playlistsFragment.setEntry(playlistsChart);
                playlistsFragment.setCompact(true);
            }
        }
    }

    /**
     * An entry with the same id as the current tracks chart returns early, so repeated resumes
     * don't add the tracks fragment again; a new id creates a fresh fragment and adds it to the
     * container without touching the checked tab.
     */
    private void showTracks(DeezerEntry dzEntry) {
        if (dzEntry == null) return;

        if (tracksChart != null && tracksChart.id.equals(dzEntry.id))
            return;

        tracksChart = dzEntry;
        tracksFragment = new FragDeezerRecommandationTracks();
        tracksFragment.setCurrentEntry(tracksChart);
        addFragmentWithAnimation(getActivity(), R.id.deezer_charts_container, tracksFragment, false, true);

    }

    /**
     * Sets the flag on every child of the group, here the four tab buttons.
     */
    public void setTabsEnabled(RadioGroup group, boolean enable) {
        int childs = group.getChildCount();
        for (int index = 0; index < childs; ++index) {
            View view = group.getChildAt(index);
            view.setEnabled(enable);
        }
    }

    private View.OnClickListener tabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back pops the fragment back stack, and more opens a new search fragment in the outer
            // vfrag container rather than the tab container.
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragDeezerSearch searchFragment = new FragDeezerSearch();
                addFragment(getActivity(), R.id.vfrag, searchFragment, true);
            }
        }
    };


    @Override
    public void bindListeners() {
        backButton.setOnClickListener(tabClickListener);
        moreButton.setOnClickListener(tabClickListener);
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                //	To prevent double click
                setTabsEnabled(tabGroup, false);
                // The tabs are re-enabled on the handler 500 ms later; until then all four buttons
                // are disabled, so a second quick tap is ignored.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTabsEnabled(tabGroup, true);
                    }
                }, 500);

                // Tabs are matched by position: buildTabs adds tracks, albums, artists and
                // playlists in that order, so children 0 to 3 map to those categories. Each branch
                // highlights the tab, creates the fragment on first use, gives it the latest
                // staged entry, swaps it into the container and sets the matching upper-cased
                // title.
                if (checkedId == tabGroup.getChildAt(0).getId()) {
                    highlightTab(0);

                    if (tracksFragment == null) {
                        tracksFragment = new FragDeezerRecommandationTracks();
                    }
                    tracksFragment.setCurrentEntry(tracksChart);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_charts_container, tracksFragment, false, true);
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Tracks").toUpperCase());

                } else if (checkedId == tabGroup.getChildAt(1).getId()) {
                    highlightTab(1);

                    if (albumsFragment == null) {
                        albumsFragment = new FragDeezerAlbums();
                    }
                    albumsFragment.setAlbumEntry(albumsChart);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_charts_container, albumsFragment, false, true);
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Albums").toUpperCase());

                } else if (checkedId == tabGroup.getChildAt(2).getId()) {
                    highlightTab(2);

                    if (artistsFragment == null) {
                        artistsFragment = new FragDeezerArtists();
                    }
                    artistsFragment.setArtistEntry(artistsChart);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_charts_container, artistsFragment, false, true);
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Artists").toUpperCase());

                } else if (checkedId == tabGroup.getChildAt(3).getId()) {
                    highlightTab(3);

                    if (playlistsFragment == null) {
                        playlistsFragment = new FragDeezerPlaylists();
                    }
                    playlistsFragment.setEntry(playlistsChart);
                    // Compact mode is set here as well as in distributeCharts, so a playlists
                    // fragment first created by this tap is compact too.
                    playlistsFragment.setCompact(true);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_charts_container, playlistsFragment, false, true);
                    titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Playlists").toUpperCase());
                }
            }
        });
    }

    /**
     * Built on the first highlightTab call and reused; the one tinted drawable moves from tab to
     * tab, since only one tab shows it at a time.
     */
    Drawable tabBackground = null;

    private void highlightTab(int activeTab) {

        if (tabBackground == null) {
            // The tab drawable is passed through the skin and then tinted with the accent color,
            // and this happens only once.
            tabBackground = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
            tabBackground = SkinStrings.getSkinDrawable(tabBackground);
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }

        // All four backgrounds are cleared first so only the active tab keeps one; an index
        // outside 0 to 3 leaves every tab plain.
        tabGroup.getChildAt(0).setBackground(null);
        tabGroup.getChildAt(1).setBackground(null);
        tabGroup.getChildAt(2).setBackground(null);
        tabGroup.getChildAt(3).setBackground(null);

        if (tabBackground != null) {
            if (activeTab == 0) {
                tabGroup.getChildAt(0).setBackground(tabBackground);

            } else if (1 == activeTab) {
                tabGroup.getChildAt(1).setBackground(tabBackground);

            } else if (2 == activeTab) {
                tabGroup.getChildAt(2).setBackground(tabBackground);

            } else if (3 == activeTab) {
                tabGroup.getChildAt(3).setBackground(tabBackground);
            }
        }
    }

    private void buildTabs() {
        if (tabGroup == null) return;

        // One LayoutParams object is shared by all four buttons, and weight 1 on each gives them
        // equal shares of the group.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;

        RadioButton radioButton = new RadioButton(getActivity());
        // A null button drawable removes the radio indicator so each tab shows only its text,
        // colored from a state list built from the secondary and primary theme colors.
        radioButton.setButtonDrawable(null);
        radioButton.setChecked(false);
        radioButton.setTextColor(
                SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioButton.setSingleLine(true);
        radioButton.setEllipsize(TextUtils.TruncateAt.END);
        radioButton.setGravity(Gravity.CENTER);
        // The size is given in pixels because getDimensionPixelSize has already converted the
        // font_16 dimension.
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.font_16));
        radioButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks"));
        radioButton.setLayoutParams(params);

        RadioButton radioButton2 = new RadioButton(getActivity());
        radioButton2.setButtonDrawable(null);
        radioButton2.setChecked(false);
        radioButton2.setTextColor(
                SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioButton2.setSingleLine(true);
        radioButton2.setEllipsize(TextUtils.TruncateAt.END);
        radioButton2.setGravity(Gravity.CENTER);
        radioButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.font_16));
        radioButton2.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Albums"));
        radioButton2.setLayoutParams(params);

        RadioButton radioButton3 = new RadioButton(getActivity());
        radioButton3.setButtonDrawable(null);
        radioButton3.setChecked(false);
        radioButton3.setTextColor(
                SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioButton3.setSingleLine(true);
        radioButton3.setEllipsize(TextUtils.TruncateAt.END);
        radioButton3.setGravity(Gravity.CENTER);
        radioButton3.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.font_16));
        radioButton3.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Artists"));
        radioButton3.setLayoutParams(params);

        RadioButton radioButton4 = new RadioButton(getActivity());
        radioButton4.setButtonDrawable(null);
        radioButton4.setChecked(false);
        radioButton4.setTextColor(
                SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        radioButton4.setSingleLine(true);
        radioButton4.setEllipsize(TextUtils.TruncateAt.END);
        radioButton4.setGravity(Gravity.CENTER);
        radioButton4.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                resources.getDimensionPixelSize(R.dimen.font_16));
        radioButton4.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Playlists"));
        radioButton4.setLayoutParams(params);

        // The order of adding fixes the child indices that the tab listener and highlightTab rely
        // on.
        tabGroup.addView(radioButton);
        tabGroup.addView(radioButton2);
        tabGroup.addView(radioButton3);
        tabGroup.addView(radioButton4);
        // Checking after the buttons are added lets the group record the tracks tab as checked; no
        // listener is bound yet, so the highlight has to be applied here by hand.
        radioButton.setChecked(true);
        highlightTab(0);
    }
}
