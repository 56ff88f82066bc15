/*
 * Builds a two-tab page with a header (back button, hidden more button, title) whose tab bodies
 * are swapped into the container view through FragmentSwitcher. onCreateView builds the layout
 * once, then runs initViews, bindListeners and applyTheme in that order, since the later two use
 * views found by initViews. applyTheme also shows a new all-posts tab, so setItems and setTabType
 * must be called before the view is first created to shape it. The radio group listener creates
 * each tab fragment on demand, keeps it in a field for reuse, and marks the chosen tab with one
 * shared skinned background.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.List;

public class FragRhapsodyFeatured extends FragRhapsodyBase {
    // UI components
    private TextView title;
    private Button backButton;
    private Button moreButton;
    
    // Radio group for tabs
    private RadioGroup tabGroup;
    private RadioButton allPostsRadio;
    private RadioButton staffPicksRadio;
    
    // Fragments for each tab
    private FragRhapsodyAllPosts allPostsFragment;
    private FragRhapsodyStaffPicks staffPicksFragment;
    
    // Posts handed to the all-posts tab when tabType is 2
    private List<RhapsodyPost> items = null;
    
    // Mode passed to the all-posts tab, either 1 or 2
    private int tabType = 1;
    
    // Background of the selected tab
    Drawable tabBackground = null;

    // Back button listener
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The listener is attached only to backButton, but the identity check keeps other
            // views from triggering a pop if it is ever reused.
            if (v == backButton) {
                // Leaving the page pops the activity's back stack instead of replacing fragments.
                FragmentSwitcher.popBackStack(getActivity());
            }
        }
    };

    /**
     * Set the posts handed to the all-posts tab
     */
    public void setItems(List<RhapsodyPost> items) {
        this.items = items;
    }
    
    /**
     * Set the mode passed to the all-posts tab
     * @param type 1 or 2, other values are ignored
     */
    public void setTabType(int type) {
        // Any other value keeps the previous mode, so tabType is always 1 or 2; for example
        // setTabType(3) after construction leaves it at 1.
        if (type == 1 || type == 2) {
            this.tabType = type;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation; when it is already set, the built view is returned as
        // is and no setup reruns, so no new all-posts fragment is made.
        if (rootView == null) {
            LogHelper.AppLogger.log("APP-UI", "FragRhapsodyFeatured  onCreateView");
            rootView = inflater.inflate(R.layout.frag_rhapsody_featured, null);
            
            initViews();
            bindListeners();
            applyTheme();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();
        
        // Setup header
        title = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // INVISIBLE rather than GONE keeps its space, so the header layout stays balanced.
        moreButton.setVisibility(View.INVISIBLE);
        
        initPageView(rootView);
        
        // Set title
        title.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Featured").toUpperCase());
        
        // Initialize radio group and radio buttons
        tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
        allPostsRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
        staffPicksRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
        
        // Set tab texts and sizes
        allPostsRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_All_Posts"));
        // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels; passing
        // the unit as SP would scale the size twice.
        allPostsRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_18));
        staffPicksRadio.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimensionPixelSize(R.dimen.font_18));
        staffPicksRadio.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Staff_Picks"));
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        
        // Tab listener
        tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // radio_one maps to tab index 0 and radio_two to index 1 in selectTab.
                if (checkedId == R.id.radio_one) {
                    selectTab(0);
                    
                    // applyTheme normally sets allPostsFragment first, so this branch builds one
                    // only when it is null, using tabType and items as they are at that moment.
                    if (allPostsFragment == null) {
                        allPostsFragment = new FragRhapsodyAllPosts();
                        
                        // Mode 2 hands over the stored posts; mode 1 passes no list, so items is
                        // only used in mode 2.
                        if (tabType == 2) {
                            allPostsFragment.setPosts(items);
                            allPostsFragment.setPostType(2);
                        } else {
                            allPostsFragment.setPostType(1);
                        }
                    }
                    
                    // The same fragment instance is put back into the container on every switch,
                    // so its state is kept between tab changes.
                    FragmentSwitcher.replaceFragment(
                        getActivity(), 
                        R.id.container, 
                        allPostsFragment, 
                        false
                    );
                    
                } else if (checkedId == R.id.radio_two) {
                    selectTab(1);
                    
                    // Created on first selection and reused on later ones.
                    if (staffPicksFragment == null) {
                        staffPicksFragment = new FragRhapsodyStaffPicks();
                    }
                    
                    FragmentSwitcher.replaceFragment(
                        getActivity(), 
                        R.id.container, 
                        staffPicksFragment, 
                        false
                    );
                }
            }
        });
        
        // Back button listener
        backButton.setOnClickListener(backClickListener);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();
        // applyTabColors ends with selectTab(0), which only changes backgrounds and does not check
        // a radio button, so the change listener does not fire here.
        applyTabColors();
        
        // Show the all-posts tab initially, configured by tabType
        allPostsFragment = new FragRhapsodyAllPosts();
        
        if (tabType == 2) {
            allPostsFragment.setPosts(items);
            allPostsFragment.setPostType(2);

        } else {
            allPostsFragment.setPostType(1);

        }
        FragmentSwitcher.replaceFragment(
                    getActivity(), 
                    R.id.container, 
                    allPostsFragment, 
                    false
                );
    }

    private void applyTabColors() {
        // Set text colors
        allPostsRadio.setTextColor(SkinStrings.createStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        staffPicksRadio.setTextColor(SkinStrings.createStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
        
        selectTab(0);
    }

    private void selectTab(int index) {
        // The drawable is built on the first selection only, then cached and shared by both
        // buttons, since only one shows it at a time.
        if(null == tabBackground) {
            tabBackground = SkinStrings.skinDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_rhapsody_tab));
            // The second skinDrawable call tints the skinned drawable with the accent color.
            tabBackground = SkinStrings.skinDrawable(tabBackground, ThemeColors.colorAccent);
        }

        // Clearing both backgrounds first means at most one tab is highlighted; an index other
        // than 0 or 1 leaves both cleared.
        allPostsRadio.setBackground(null);
        staffPicksRadio.setBackground(null);
        
        // If skinning returned null, both tabs simply stay without a background.
        if (null != tabBackground) {
            if (index == 0) {
                allPostsRadio.setBackground(tabBackground);
            } else if (1 == index) {
                staffPicksRadio.setBackground(tabBackground);
            }
        }
    }
}
