/*
 * Hosts a three-tab Deezer recommendation page for tracks, albums and playlists, and swaps a child
 * fragment into R.id.deezer_recommendation_container. The parent entry arrives through setData,
 * and each onResume runs applyData, which sorts the child entries by id. The tracks entry is shown
 * at once, while album and playlist entries are stored on lazily created fragments. Tapping a tab
 * attaches that tab's cached fragment and retitles the header. The tab code reads children by
 * position 0, 1 and 2, so createTabs must keep adding them in tracks, albums, playlists order.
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

public class FragDeezerRecommendation extends FragDeezerBase {
    private View header;
    private Button backButton, moreButton;
    private RadioGroup tabGroup;
    private DeezerEntry data = null;

    private DeezerEntry tracksItem = null, albumsItem = null, playlistsItem = null;

    private FragDeezerRecommandationTracks tracksFragment = null;
    private FragDeezerAlbums albumsFragment = null;
    private FragDeezerPlaylists playlistsFragment = null;

    private TextView title;

    /**
     * Only stores the entry; nothing is shown until onResume, so it must be set before the
     * fragment resumes, and a later call takes effect on the next resume.
     */
    public void setData(DeezerEntry data) {
        this.data = data;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and wires the view once per fragment instance; when the view is requested
        // again, as on returning through the back stack, the same rootView and listeners are
        // reused instead of rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_deezer_recommendation, null);
            initView();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initView() {
        header = rootView.findViewById(R.id.vheader);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        // The header starts on the tracks title because createTabs checks tab 0 first.
        title.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks").toUpperCase());
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        // Tabs are built here, before bindListeners sets the check listener, so checking the first
        // tab during creation triggers no fragment switch; the tracks child is attached later by
        // showTracks.
        createTabs();
    }

    /**
     * Tinted tab highlight, built once on first use and then moved to whichever tab is selected.
     */
    Drawable tabBackground = null;

    /**
     * Clears the background of all three tabs, then gives the shared tinted drawable only to the
     * tab at index; an index outside 0 to 2 leaves no tab highlighted.
     */
    private void highlightTab(int index) {
        if (null == tabBackground) {
            tabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources()
                    .getDrawable(R.drawable.select_tabs_radiobtn_color));
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }

        tabGroup.getChildAt(0).setBackground(null);
        tabGroup.getChildAt(1).setBackground(null);
        tabGroup.getChildAt(2).setBackground(null);

        if (null == tabBackground)
            return;
        if (0 == index) {
            tabGroup.getChildAt(0).setBackground(tabBackground);
        } else if (1 == index) {
            tabGroup.getChildAt(1).setBackground(tabBackground);
        } else if (2 == index) {
            tabGroup.getChildAt(2).setBackground(tabBackground);
        }
    }

    private void createTabs() {
        if (tabGroup == null)
            return;
        // One params object is shared by all three buttons; with MATCH_PARENT and weight 1 each
        // button gets an equal share of the group's width.
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        RadioButton rb1 = new RadioButton(getActivity());
        // Removing the radio circle leaves a text-only tab whose selection shows only through
        // highlightTab's background.
        rb1.setButtonDrawable(null);
        rb1.setChecked(false);
        rb1.setTextColor(SkinStrings.blendColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        rb1.setSingleLine(true);
        rb1.setEllipsize(TextUtils.TruncateAt.END);
        rb1.setGravity(Gravity.CENTER);
        rb1.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_16));
        rb1.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks"));
        rb1.setLayoutParams(params);

        RadioButton rb2 = new RadioButton(getActivity());
        rb2.setButtonDrawable(null);
        rb2.setChecked(false);
        rb2.setTextColor(SkinStrings.blendColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        rb2.setSingleLine(true);
        rb2.setEllipsize(TextUtils.TruncateAt.END);
        rb2.setGravity(Gravity.CENTER);
        rb2.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_16));
        rb2.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Albums"));
        rb2.setLayoutParams(params);

        RadioButton rb3 = new RadioButton(getActivity());
        rb3.setButtonDrawable(null);
        rb3.setChecked(false);
        rb3.setTextColor(SkinStrings.blendColors(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        rb3.setSingleLine(true);
        rb3.setEllipsize(TextUtils.TruncateAt.END);
        rb3.setGravity(Gravity.CENTER);
        rb3.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_16));
        rb3.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Playlists"));
        rb3.setLayoutParams(params);

        tabGroup.addView(rb1);
        tabGroup.addView(rb2);
        tabGroup.addView(rb3);

        // Selects and highlights the tracks tab so the tabs match the title set in initView.
        rb1.setChecked(true);
        highlightTab(0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the child entries are re-sorted each time; showTracks skips
        // re-adding when the tracks URL is unchanged.
        applyData();
    }

    private void applyData() {
        if (data == null)
            return;
        if (data.data != null && data.data.items != null && data.data.items.size() > 0) {
            distributeItems(data);
        }
    }

    /**
     * Matches each child by a case-insensitive substring of its id. Only a tracks match attaches a
     * fragment immediately; album and playlist entries are just handed to their fragments and
     * appear when their tab is tapped. Example: an id containing "listen.albums" sets albumsItem
     * and the albums fragment's entry while the container keeps showing tracks. If several
     * children match albums or playlists, the last one in the list is kept.
     */
    private void distributeItems(DeezerEntry data) {
        if (null == data || null == data.data || null == data.data.items || data.data.items.size() == 0)
            return;

        for (int i = 0; i < data.data.items.size(); i++) {
            DeezerEntry item = data.data.items.get(i);
            if (item == null)
                continue;
            if (item.id.toLowerCase().contains("listen.tracks")) {
                showTracks(item);
            } else if (item.id.toLowerCase().contains("listen.albums")) {
                albumsItem = item;
                if (null == albumsFragment) {
                    albumsFragment = new FragDeezerAlbums();
                }
                albumsFragment.setAlbumEntry(albumsItem);
            } else if (item.id.toLowerCase().contains("listen.playlists")) {
                playlistsItem = item;
                if (null == playlistsFragment) {
                    playlistsFragment = new FragDeezerPlaylists();
                }
                playlistsFragment.setEntry(playlistsItem);
                playlistsFragment.setCompact(true);
            }
        }
    }

    private void showTracks(DeezerEntry item) {
        if (item == null)
            return;
        // Returning for an unchanged URL keeps repeated resumes from adding the same tracks page
        // again; a different URL gets a new fragment instance.
        if (this.tracksItem != null && this.tracksItem.url.equals(item.url))
            return;

        tracksItem = item;
        tracksFragment = new FragDeezerRecommandationTracks();
        tracksFragment.setCurrentEntry(tracksItem);
        addFragmentWithAnimation(getActivity(), R.id.deezer_recommendation_container, tracksFragment, false, true);
    }

    /**
     * Shared by the back and more buttons: back pops the back stack, more opens the search page in
     * the main R.id.vfrag container.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragDeezerSearch searchFragment = new FragDeezerSearch();
                addFragment(getActivity(), R.id.vfrag, searchFragment, true);
            }
        }
    };

    /**
     * Enables or disables every child of the given group; the check listener uses it to lock the
     * tabs during a switch.
     */
    public void setTabsEnabled(RadioGroup radiogroup, boolean enabled) {
        for (int i = 0; i < radiogroup.getChildCount(); i++) {
            radiogroup.getChildAt(i).setEnabled(enabled);
        }
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Briefly lock the tabs so quick taps don't stack fragment switches
                setTabsEnabled(tabGroup, false);
                // After 500 ms the tabs are re-enabled through the handler, whichever branch below
                // runs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setTabsEnabled(tabGroup, true);
                    }
                }, 500);
                // Compares against each tab button's view id; each branch reuses its cached
                // fragment, refreshes its entry (still null if applyData found none), attaches it
                // and retitles the header.
                if (checkedId == tabGroup.getChildAt(0).getId()) {
                    highlightTab(0);
                    if (tracksFragment == null) {
                        tracksFragment = new FragDeezerRecommandationTracks();
                    }
                    tracksFragment.setCurrentEntry(tracksItem);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_recommendation_container, tracksFragment, false, true);
                    title.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks").toUpperCase());
                } else if (checkedId == tabGroup.getChildAt(1).getId()) {
                    highlightTab(1);
                    if (null == albumsFragment) {
                        albumsFragment = new FragDeezerAlbums();
                    }
                    albumsFragment.setAlbumEntry(albumsItem);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_recommendation_container, albumsFragment, false, true);
                    title.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Albums").toUpperCase());
                } else if (checkedId == tabGroup.getChildAt(2).getId()) {
                    highlightTab(2);
                    if (null == playlistsFragment) {
                        playlistsFragment = new FragDeezerPlaylists();
                    }
                    playlistsFragment.setEntry(playlistsItem);
                    // Compact mode is set here as well as in distributeItems, because this path
                    // can create the playlists fragment before any entry has arrived.
                    playlistsFragment.setCompact(true);
                    addFragmentWithAnimation(getActivity(), R.id.deezer_recommendation_container, playlistsFragment, false, true);
                    title.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Playlists").toUpperCase());
                }
            }
        });
    }

    @Override
    public void initData() {
    }

}
