/*
 * Builds the Qobuz favorites screen: a three-way radio tab bar (albums, tracks, artists) that
 * swaps a child fragment into favorites_container, a more button that opens QobuzGenresActivity, a
 * back button, and a badge counting checked genres. onCreateView runs initViews, then
 * bindListeners, then applyTheme, and the later two depend on the views initViews looks up. The
 * static selectedTab and checkedItems are shared with any code using this class. Theming flows
 * applyTheme → refreshStyle → applyStyles → text colors plus tinted tab backgrounds, and the
 * backgrounds are reapplied after every tab switch.
 */
package com.galsaza.view.pagesmsccontent.qobuz.options.favorites;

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

public class FragQobuzFavorites extends FragQobuzBase
{
    /**
     * Current tab as 1 = albums, 2 = tracks, 3 = artists, written only by showTab; the initial 1
     * matches the albums fragment that initViews shows first.
     */
    public static int selectedTab = 1;
    /**
     * Static, so one list is shared by every instance and by outside code; updateRefreshMode casts
     * each element to GenresItem, so anything else placed here fails the cast.
     */
    public static List<QobuzBaseItem> checkedItems = new ArrayList<QobuzBaseItem>();
    private Resources resources = null;
    private TextView titleView = null;
    private TextView genreCountView = null;
    private Button backButton = null;
    private Button moreButton = null;
    private RadioGroup tabGroup = null;
    private RadioButton albumsRadio = null;
    private RadioButton tracksRadio = null;
    private RadioButton artistsRadio = null;
    private Fragment albumsFragment = null;
    private Fragment tracksFragment = null;
    private Fragment artistsFragment = null;

    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // rootView is kept across calls, so inflation, view lookup, listener binding and theming
        // happen once per fragment instance and a recreated view reuses them.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.frag_qobuz_main_favorites,
                    null);
            initViews();
            bindListeners();
            applyTheme();
        }

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Recomputes the badge on every resume, so it reflects whatever checkedItems holds at that
        // moment.
        updateRefreshMode();
    }

    // Shows the number of checked genres only when some, but not all, are checked.
    private void updateRefreshMode()
    {
        if (checkedItems != null && checkedItems.size() > 0)
        {
            int selectedCount = 0;
            for (int i=0;i<checkedItems.size();i++)
            {
                // Precondition: every element must be a GenresItem; only its bChecked flag is
                // read.
                GenresItem genres = (GenresItem) checkedItems.get(i);
                if (genres.bChecked) {
                    selectedCount++;
                }
            }

            // Example with 5 items: 2 checked shows "2"; 0 or all 5 checked hides the badge.
            // INVISIBLE keeps its layout space.
            if (selectedCount > 0 && selectedCount < checkedItems.size())
            {
                genreCountView.setText(selectedCount+"");
                genreCountView.setVisibility(View.VISIBLE);
            } else {
                genreCountView.setText("");
                genreCountView.setVisibility(View.INVISIBLE);
            }
        } else {
            genreCountView.setText("");
            genreCountView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initViews()
    {
        resources = WAApplication.instance.getResources();
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        genreCountView = (TextView) rootView.findViewById(R.id.vgenre_count);
        tabGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        albumsRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        tracksRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        artistsRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
        albumsRadio.setText(SkinStrings.getString("qobuz_Albums"));
        tracksRadio.setText(SkinStrings.getString("qobuz_Tracks"));
        artistsRadio.setText(SkinStrings.getString("qobuz_Artists"));
        // Initial untinted backgrounds; applyTheme replaces them with the tinted ones from
        // applyBackgrounds.
        albumsRadio.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_qobuz_radiobtn_leftbg));
        tracksRadio.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_qobuz_radiobtn_midbg));
        artistsRadio.setBackgroundDrawable(resources.getDrawable(R.drawable.selector_qobuz_radiobtn_rightbg));
        // Initial text colors; applyTheme overwrites them through showLogoutDialog with
        // colorSecondary and colorOverlay.
        albumsRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        tracksRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        artistsRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

        titleView.setText(SkinStrings.getString("qobuz_Favorites").toUpperCase());

        // Empties the shared list when this instance first builds its view, so the badge starts
        // hidden until items are added again.
        if (checkedItems != null)
        {
            checkedItems.clear();
        }

        initPageView(rootView);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.selector_icon_qobuz_more);

        // Albums is shown directly here rather than through a radio check change, so showTab is
        // not called for the first page.
        if (albumsFragment == null) {
            albumsFragment = new FragFavoriteAlbums();
        }

        FragmentSwitcher.replaceFragment(getActivity(), R.id.favorites_container, albumsFragment, false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void bindListeners()
    {
        moreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), QobuzGenresActivity.class);

                // Passes genre type 1 under this exact key string; the receiving activity must
                // read the same key.
                intent.putExtra("QobuzGenresActivity genre type", 1);

                ((MusicContentPagersActivity)getActivity()).startActivity(intent);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // When the flag is set, navigateBack runs first and the back stack is still popped
                // afterwards.
                if (AppConfig.useCustomBackHandling) {
                    navigateBack();
                }

                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        // Every checked change goes to showTab with the id of the newly checked radio button.
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int id) {
                showTab(id);
            }
        });
    }

    /**
     * Gives all three tab labels colorSecondary and colorOverlay, replacing the colors set in
     * initViews; reached only through applyStyles.
     */
    private void showLogoutDialog() {
        int color1 = ThemeColors.colorSecondary;
        int color2 = ThemeColors.colorOverlay;
        albumsRadio.setTextColor(SkinStrings.createColorStateList(color1, color2));
        tracksRadio.setTextColor(SkinStrings.createColorStateList(color1, color2));
        artistsRadio.setTextColor(SkinStrings.createColorStateList(color1, color2));
    }

    /**
     * Tinted tab backgrounds built lazily on the first applyBackgrounds call and then reused for
     * the rest of the fragment's life.
     */
    Drawable leftBackground = null;
    Drawable midBackground = null;
    Drawable rightBackground = null;
    private void applyBackgrounds() {
        // Both arguments are the same accent color, so the tint list holds one color.
        int color1 = ThemeColors.colorAccent;
        int color2 = ThemeColors.colorAccent;
        ColorStateList csl = SkinStrings.createColorStateList(color1, color2);

        if (leftBackground == null) {
            // Wraps the drawable before tinting so the tint is applied to the wrapper returned by
            // wrapDrawable.
            leftBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.selector_qobuz_radiobtn_leftbg));
            leftBackground = SkinStrings.tintDrawable(leftBackground, csl);
        }

        if (midBackground == null) {
            midBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.selector_qobuz_radiobtn_midbg));
            midBackground = SkinStrings.tintDrawable(midBackground, csl);
        }

        if (rightBackground == null) {
            rightBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.selector_qobuz_radiobtn_rightbg));
            rightBackground = SkinStrings.tintDrawable(rightBackground, csl);
        }

        // Clears each background first; if a cached drawable were null, that radio would be left
        // with no background rather than the old one.
        albumsRadio.setBackground(null);
        tracksRadio.setBackground(null);
        artistsRadio.setBackground(null);

        if (null != leftBackground) {
            albumsRadio.setBackground(leftBackground);
        }

        if (null != midBackground) {
            tracksRadio.setBackground(midBackground);
        }

        if (null != rightBackground) {
            artistsRadio.setBackground(rightBackground);
        }
    }

    private void applyStyles() {
        showLogoutDialog();
        applyBackgrounds();
    }

    private void refreshStyle() {
        applyStyles();
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // The genre count badge takes the accent color, matching the tab backgrounds.
        genreCountView.setTextColor(ThemeColors.colorAccent);

        refreshStyle();
    }

    /**
     * Maps the checked radio id to a tab number and child fragment; each child is created on first
     * use and the same instance is reused on later switches. An id matching none of the three
     * changes nothing but the backgrounds.
     */
    private void showTab(int id)
    {
        if (albumsRadio.getId() == id)
        {
            selectedTab = 1;
            if (albumsFragment == null) {
                albumsFragment = new FragFavoriteAlbums();
            }

            FragmentSwitcher.replaceFragment(getActivity(), R.id.favorites_container, albumsFragment, false);
        } else if (tracksRadio.getId() == id)  {
            selectedTab = 2;
            if (tracksFragment == null) {
                tracksFragment = new FragFavoriteTracks();
            }

            FragmentSwitcher.replaceFragment(getActivity(), R.id.favorites_container, tracksFragment, false);
        } else if (artistsRadio.getId() == id) {
            selectedTab = 3;
            if (artistsFragment == null) {
                artistsFragment = new FragFavoriteArtists();
            }

            FragmentSwitcher.replaceFragment(getActivity(), R.id.favorites_container, artistsFragment, false);
        }

        // Reapplies the cached backgrounds after every switch, including when no tab matched.
        applyBackgrounds();
    }

}
