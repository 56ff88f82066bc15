/*
 * Hosts the purchases screen as a two-tab page that swaps an albums list fragment and a tracks
 * list fragment inside the purchases container. onCreateView inflates the layout once and then
 * runs initViews, setListeners and initData in that order, because the listeners and theming use
 * the views that initViews looks up. The public static selectedTab and selectedGenres hold state
 * that outlives one instance: selectedTab records the tab last shown, and selectedGenres is
 * cleared when the views are built and read on each resume to drive the genre count badge. The
 * more button opens QobuzGenresActivity with genre type 2.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.purchases;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.playlist.GenresItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.QobuzGenresActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragQobuzPurchases extends FragQobuzBase {
    /**
     * Set by showTab to 1 for albums or 2 for tracks. It starts at 1, which matches the albums
     * fragment that initViews shows first.
     */
    public static int selectedTab = 1;
    /**
     * Read by updateRefreshMode, which casts every element to GenresItem, so anything added here
     * must be a GenresItem.
     */
    public static List<QobuzBaseItem> selectedGenres = new ArrayList<QobuzBaseItem>();

    private Resources resources = null;
    private TextView genreCountView = null;
    private TextView titleView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RadioGroup tabGroup = null;
    private RadioButton albumsRadio = null;
    private RadioButton tracksRadio = null;
    private Fragment albumsFragment = null;
    private Fragment tracksFragment = null;
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and setup run only while rootView is null. Later calls return the same view,
        // so the tab fragments and listeners are not built twice.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_qobuz_main_purchases, null);
            initViews();
            setListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes the badge each time the fragment returns to the foreground, for example after
        // the activity started by the more button closes.
        updateRefreshMode();
    }

    // The count badge is shown only when some, but not all, genres are checked.
    private void updateRefreshMode() {
        // A null or empty genre list clears and hides the badge without counting anything.
        if (selectedGenres == null || selectedGenres.size() <= 0) {
            genreCountView.setText("");
            genreCountView.setVisibility(View.INVISIBLE);
            return;
        }

        int selGenCount = 0;
        for (int i = 0; i < selectedGenres.size(); i++) {
            if (((GenresItem) selectedGenres.get(i)).bChecked)
                selGenCount++;
        }

        // Example: with 5 genres and 2 checked, the badge shows "2". With 0 or 5 checked it is
        // cleared and hidden.
        if (selGenCount <= 0 || selGenCount >= selectedGenres.size()) {
            genreCountView.setText("");
            genreCountView.setVisibility(View.INVISIBLE);
        } else {
            genreCountView.setText("" + selGenCount);
            genreCountView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        genreCountView = (TextView) rootView.findViewById(R.id.vgenre_count);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        String sAlbums = SkinStrings.getString("qobuz_Albums");
        String sTracks = SkinStrings.getString("qobuz_Tracks");
        albumsRadio.setText(sAlbums);
        tracksRadio.setText(sTracks);
        // Both tabs start with the same middle background. When initData applies the theme,
        // applyTabBackgrounds replaces these with tinted left and right backgrounds.
        Drawable ebgleft = resources.getDrawable(R.drawable.selector_qobuz_radiobtn_midbg);
        Drawable ebgright = resources.getDrawable(R.drawable.selector_qobuz_radiobtn_midbg);
        albumsRadio.setBackgroundDrawable(ebgleft);
        tracksRadio.setBackgroundDrawable(ebgright);
        // This colour pair is overwritten by showLogoutDialog during initData, so the colours that
        // end up visible are set there.
        ColorStateList item = SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary);
        albumsRadio.setTextColor(item);
        tracksRadio.setTextColor(item);

        String purchases = SkinStrings.getString("qobuz_Purchases");
        purchases = purchases.toUpperCase();
        titleView.setText(purchases);

        initPageView(rootView);

        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.selector_icon_qobuz_more);

        // Empties the shared genre selection whenever the views are built, so a fresh view starts
        // with the badge hidden.
        if (selectedGenres != null) {
            selectedGenres.clear();
        }

        if (albumsFragment == null) {
            albumsFragment = new FragPurchasesAlbums();
        }
        // Shows albums first to match the default selectedTab of 1. The fragment is created only
        // if this instance has none yet.
        FragmentSwitcher.replaceFragment(getActivity(), R.id.purchases_container, albumsFragment, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), QobuzGenresActivity.class);
                // The extra key string must match the key the genres activity reads, or it will
                // not receive type 2.
                i.putExtra("QobuzGenresActivity genre type", 2);
                ((MusicContentPagersActivity) getActivity()).startActivity(i);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In custom-dialog mode any progress dialog is hidden before leaving, so it does
                // not stay over the previous screen.
                if (AppConfig.useCustomDialog) {
                    hideProgressDialog();
                }
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        // Every tab check goes through showTab, which swaps the child fragment and reapplies the
        // tab backgrounds.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });

    }

    /**
     * Only recolours both tab labels, using the secondary and overlay theme colours. It does not
     * touch the backgrounds.
     */
    private void showLogoutDialog() {
        {
            int sub = ThemeColors.colorSecondary;
            int over = ThemeColors.colorOverlay;
            ColorStateList item = SkinStrings.createColorStateList((sub), (over));
            albumsRadio.setTextColor(item);
            tracksRadio.setTextColor(item);

        }
    }

    /**
     * Tinted tab backgrounds built on first use and reused on every later tab switch for the life
     * of this instance.
     */
    Drawable leftBackground = null;
    Drawable rightBackground = null;

    /**
     * Both colours passed in are the accent colour, so the tint is the same in every drawable
     * state. Each background is wrapped before it is tinted.
     */
    private void applyTabBackgrounds() {
        int color = ThemeColors.colorAccent;
        ColorStateList item = SkinStrings.createColorStateList((color), (color));
        if (leftBackground == null) {
            leftBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.selector_qobuz_radiobtn_leftbg));
            leftBackground = SkinStrings.tintDrawable(leftBackground, item);
        }
        if (rightBackground == null) {
            rightBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.selector_qobuz_radiobtn_rightbg));
            rightBackground = SkinStrings.tintDrawable(rightBackground, item);
        }

        // Backgrounds are cleared first. If wrapping or tinting yields null, the tab is left with
        // no background rather than the old one.
        albumsRadio.setBackground(null);
        tracksRadio.setBackground(null);
        if (leftBackground != null)
            albumsRadio.setBackground(leftBackground);
        if (rightBackground != null)
            tracksRadio.setBackground(rightBackground);

    }

    /**
     * Applies label colours first and then backgrounds. Both rely on the radio buttons found in
     * initViews.
     */
    private void refreshTheme() {
        showLogoutDialog();
        applyTabBackgrounds();

    }

    protected void applyTheme() {
        refreshTheme();
    }

    @Override
    public void initData() {
        // The base class data setup runs first. After that, the badge text takes the accent colour
        // and the theme is applied.
        super.initData();
        genreCountView.setTextColor(ThemeColors.colorAccent);
        applyTheme();
    }

    /**
     * Maps the checked radio id to a tab and creates each child fragment lazily, once per
     * instance, so switching back reuses the existing fragment.
     */
    private void showTab(int checkId) {
        if (albumsRadio.getId() == checkId) {
            selectedTab = 1;
            if (albumsFragment == null) {
                albumsFragment = new FragPurchasesAlbums();
            }

            FragmentSwitcher.replaceFragment(getActivity(), R.id.purchases_container, albumsFragment, false);
        } else if (tracksRadio.getId() == checkId) {
            selectedTab = 2;
            if (tracksFragment == null) {
                tracksFragment = new FragPurchasesTracks();
            }

            FragmentSwitcher.replaceFragment(getActivity(), R.id.purchases_container, tracksFragment, false);
        }

        // Runs even when checkId matches neither radio. In that case only the backgrounds are
        // reapplied and the tab stays as it was.
        applyTabBackgrounds();
    }

}
