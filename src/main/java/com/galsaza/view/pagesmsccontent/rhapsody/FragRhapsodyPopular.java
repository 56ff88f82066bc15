/*
 * Shows a three-tab screen of tracks, albums and artists, optionally scoped to a category, with
 * one child fragment at a time placed in R.id.container. Callers set the category and albums
 * before the view is created. onCreateView inflates the layout once and runs initViews,
 * bindListeners and initData in that order, because the listeners and the initial tab need the
 * looked-up views. Switching tabs creates each child fragment on first selection, updates the
 * title and moves the highlight. Back pops the stack and more opens the search fragment over
 * R.id.vfrag.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.List;

public class FragRhapsodyPopular extends FragRhapsodyBase {
    private RadioGroup tabGroup;

    private RadioButton tracksRadio;
    private RadioButton albumsRadio;
    private RadioButton artistsRadio;

    private Button backButton;
    private TextView title;
    private Button moreButton;
    private TextView tagName;

    private FragRhapsodyTracks tracksFragment;
    private FragRhapsodyAlbums albumsFragment;
    private FragRhapsodyArtists artistsFragment;

    /**
     * When null, the tag label is not shown and no child fragment receives a category.
     */
    private RhapsodyCategory category = null;
    private List<RhapsodyAlbum> albums = null;

    /**
     * Must be called before onCreateView, since initViews reads it once and each child copies it
     * only when that child is first created.
     */
    public void setCategory(RhapsodyCategory category) {
        this.category = category;
    }

    /**
     * Reaches only the albums child, and only if set before the albums tab is first selected.
     */
    public void setAlbums(List<RhapsodyAlbum> albums) {
        this.albums = albums;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again on later calls, so views, listeners and the
        // tracks child are set up only once per instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_popular, null);

            initViews();
            bindListeners();
            initData();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        tagName = (TextView) rootView.findViewById(R.id.vtxt_tag_name);

        title = (TextView) rootView.findViewById(R.id.vtitle);
        // The title starts as the tracks label because initData opens the tracks tab first.
        title.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        this.initPageView(rootView);

        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        artistsRadio = (RadioButton) rootView.findViewById(R.id.radio_three);

        tracksRadio.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Tracks"));
        albumsRadio.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Albums"));
        artistsRadio.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Artists"));

        // Without a category the tag label keeps whatever visibility the layout gives it.
        if (category != null) {
            tagName.setVisibility(View.VISIBLE);
            tagName.setText(category.name);
        }
    }

    @Override
    public void bindListeners() {
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Each branch highlights its tab, sets the uppercased title, builds its child on
                // first use and passes it to FragmentSwitcher.replaceFragment with false.
                if (checkedId == R.id.radio_one) {
                    highlightTab(0);
                    title.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Tracks").toUpperCase());

                    // Later selections reuse the same instance, so a category set after creation
                    // never reaches an existing child.
                    if (tracksFragment == null) {
                        tracksFragment = new FragRhapsodyTracks();
                        if (category != null) tracksFragment.setCategory(category);
                    }

                    FragmentSwitcher.replaceFragment(getActivity(), R.id.container, tracksFragment, false);
                } else if (checkedId == R.id.radio_two) {
                    highlightTab(1);
                    title.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Albums").toUpperCase());

                    if (albumsFragment == null) {
                        albumsFragment = new FragRhapsodyAlbums();
                        if (category != null) albumsFragment.setCategory(category);
                        if (albums != null) albumsFragment.setAlbums(albums);
                    }

                    FragmentSwitcher.replaceFragment(getActivity(), R.id.container, albumsFragment, false);
                } else if (checkedId == R.id.radio_three) {
                    highlightTab(2);
                    title.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Artists").toUpperCase());

                    if (artistsFragment == null) {
                        artistsFragment = new FragRhapsodyArtists();
                        // The artists child takes the category through setArtistPage rather than
                        // setCategory.
                        if (category != null) artistsFragment.setArtistPage(category);
                    }

                    FragmentSwitcher.replaceFragment(getActivity(), R.id.container, artistsFragment, false);
                }
            }
        });
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    @Override
    public void initData() {
        enablePullToRefresh();

        // This instance is stored in the field, so selecting the tracks tab later reuses it
        // instead of building another.
        tracksFragment = new FragRhapsodyTracks();
        if (category != null) tracksFragment.setCategory(category);
        FragmentSwitcher.replaceFragment(getActivity(), R.id.container, tracksFragment, false);
    }

    /**
     * Sets the tab text colors, then highlights tab 0 to match the tracks child shown by initData.
     */
    private void enablePullToRefresh() {
        showUpgradeDialog();
        highlightTab(0);
    }

    private void showUpgradeDialog() {
        // All three tabs get the same color state list built from the secondary and primary theme
        // colors.
        tracksRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors
                .colorPrimary));
        albumsRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors
                .colorPrimary));
        artistsRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors
                .colorPrimary));
    }

    /**
     * One listener serves both buttons and tells them apart by comparing view references.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragRhapsodySearch frag = new FragRhapsodySearch();
                // Unlike the tab switches, this passes true and targets R.id.vfrag instead of
                // R.id.container.
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        }
    };

    /**
     * Built and tinted with the accent color on the first highlightTab call, then reused for every
     * later call.
     */
    Drawable tabBackground = null;

    /**
     * For example, highlightTab(1) clears all three backgrounds and then gives only the albums tab
     * the drawable; an index other than 0, 1 or 2 leaves every tab cleared.
     */
    private void highlightTab(int index) {
        if (tabBackground == null) {
            tabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_rhapsody_tab));
            tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
        }

        // The backgrounds are cleared first so the single shared drawable is only ever set on one
        // tab.
        tracksRadio.setBackground(null);
        albumsRadio.setBackground(null);
        artistsRadio.setBackground(null);

        // If wrapping or tinting returned null, every tab stays without a background.
        if (tabBackground != null) {
            if (index == 0) tracksRadio.setBackground(tabBackground);
            else if (1 == index) albumsRadio.setBackground(tabBackground);
            else if (2 == index) artistsRadio.setBackground(tabBackground);
        }
    }
}
