/*
 * Base activity that shows fragment pages in a ViewPager. onCreate sets the layout from
 * getLayoutId and then runs setupTabs, where the subclass's addTabs fills the tab list and returns
 * the starting position; an intent extra named tab can override that position. The adapter builds
 * each page from its TabInfo and writes the fragment it actually shows back into that TabInfo. In
 * the tab-bar layout a title indicator follows scrolling and selection, and a secondary tap on the
 * bottom fragment opens the full play control. Page selection updates shared menu state and casts
 * this activity to MusicContentPagersActivity, so subclasses must be of that type.
 */
package com.galsaza.view.pagesmsccontent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.view.pagesmsccenter.AllPlayControlActivity;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class RUDY_IndicatorFragmentActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    /**
     * Pager position of the selected page, set from addTabs, from the tab extra and in
     * onPageSelected.
     */
    protected int currentTab = 0;
    /**
     * Position the pager last came to rest on, updated when scrolling goes idle.
     */
    protected int lastTab = -1;

    protected ArrayList<TabInfo> tabs = new ArrayList<RUDY_IndicatorFragmentActivity.TabInfo>();

    public static boolean sLocked = false;

    protected TabPagerAdapter adapter = null;
    protected ViewPager pager = null;
    protected RUDY_TitleIndicator indicator = null;
    protected LinearLayout header = null;
    public static boolean sFirstRun = true;

    private FragMenuContentCTBottom bottomFragment = null;

    public RUDY_TitleIndicator getIndicator() {
        return this.indicator;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

    }

    private void initViews() {
        // Must come before setContentView, since window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(getLayoutId());

        // Runs after setContentView because it finds the pager in the layout; the margin calls
        // below need the pager it assigns.
        setupTabs();

        pager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.width_1));
        pager.setPageMarginDrawable(R.color.black);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return super.onCreateView(name, context, attrs);
    }

    abstract protected int addTabs(List<TabInfo> tabs);

    private final void setupTabs() {

        if (tabs == null)
            tabs = new ArrayList<RUDY_IndicatorFragmentActivity.TabInfo>();

        tabs.clear();

        // The subclass both fills the list and returns the starting position.
        currentTab = addTabs(tabs);

        Intent i = getIntent();

        if (i != null) {
            currentTab = i.getIntExtra("tab", currentTab);
        }

        LogHelper.AppLogger.debug("DxFragmentActivity", "mTabs.size() == " + tabs.size() + ", cur: " + currentTab);

        // The adapter is created only once and holds this same tabs list, so the cleared and
        // refilled list is what it shows.
        if (adapter == null) {
            adapter = new TabPagerAdapter(this, getSupportFragmentManager(), tabs);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        // Keeping as many offscreen pages as there are tabs keeps every page alive, e.g. 3 tabs
        // give a limit of 3.
        pager.setOffscreenPageLimit(tabs.size());

        if (AppConfig.useTabBarLayout) {
            // The tab-bar layout must hold the bottom fragment, the indicator and the mini header.
            // setCurrentItem without smooth scrolling then jumps straight to the start page.
            this.bottomFragment = (FragMenuContentCTBottom) this.getSupportFragmentManager().findFragmentById(R.id.ct_btm_content);

            indicator = (RUDY_TitleIndicator) findViewById(R.id.pagerindicator);
            indicator.init(currentTab, tabs, pager);
            header = (LinearLayout) findViewById(R.id.vminiheader);
            pager.setCurrentItem(currentTab, false);
        } else {
            pager.setCurrentItem(currentTab);
        }

        lastTab = currentTab;
        if (AppConfig.useTabBarLayout) {
            // Plain clicks get the default handling, a primary tap does nothing, and a secondary
            // tap opens the full play control sliding in from the bottom.
            bottomFragment.setClickListener(new PlainClickListener() {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                }

                @Override
                public void onPrimaryTap(View v) {
                }

                @Override
                public void onSecondaryTap(View v) {
                    startActivity(new Intent(RUDY_IndicatorFragmentActivity.this, AllPlayControlActivity.class));
                    overridePendingTransition(R.anim.dlg_bottom_in, 0);
                }
            });
        }
    }

    /**
     * header is only looked up in the tab-bar layout, so in the other layout this does nothing.
     */
    public void setHeaderVisible(boolean bVisibile) {
        if (header == null) {
            return;
        }

        if (bVisibile) {
            this.header.setVisibility(View.VISIBLE);
        } else {
            this.header.setVisibility(View.GONE);
        }

    }

    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops the tabs and adapter and detaches the pager's adapter before super.onDestroy.
        if (tabs != null) {
            tabs.clear();
            tabs = null;
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
            adapter = null;
        }

        if (pager != null) {
            pager.setAdapter(null);
            pager = null;
        }

        super.onDestroy();

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            lastTab = currentTab;
        }
    }

    @Override
    public void onPageScrolled(int selectedItem, float selectedItemOffset, int pixelOffset) {
        if (AppConfig.tuneInEnabled) {
            try {
                TuneInTextUtil.apply(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (AppConfig.useTabBarLayout) {
            // The indicator offset is the page index times (page width plus margin) plus the pixel
            // offset, e.g. width 1080 and margin 1 at page 1 with 200 px give 1081 + 200 = 1281.
            int borderWidth = pager.getWidth() + pager.getPageMargin();
            indicator.onScrolled(borderWidth * selectedItem + pixelOffset);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (AppConfig.useTabBarLayout) {
            indicator.onSwitched(position);
        }

        currentTab = position;

        // Page 0 reports the center as empty to MenuSlideManager; any other page reports it as not
        // empty.
        if (currentTab == 0) {
            MenuSlideManager.getInstance().notifyCtEmptyChanged(true);
        } else {
            MenuSlideManager.getInstance().notifyCtEmptyChanged(false);
        }

        // Needs this activity to be a MusicContentPagersActivity, or the cast throws.
        if (currentTab != 1) {
            ((MusicContentPagersActivity) this).refreshCenterContent();
        }


        // Also stores the selected position in a shared static and in the menu slide state.
        WAApplication.pendingCount = currentTab;
        MenuSlideManager.getInstance().getPlmState().setSelectedTab(position);
    }

    /**
     * Maps a tab id to its list position. An unknown id leaves the page unchanged, and with
     * duplicate ids the last match wins.
     */
    public void selectTab(int id) {
        int size = tabs.size();
        for (int i = 0; i < size; i++) {
            TabInfo info = tabs.get(i);
            if (info.getId() == id) {
                pager.setCurrentItem(i);
            }
        }
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        ArrayList<TabInfo> mTabs = null;
        Context context = null;

        public TabPagerAdapter(Context context, FragmentManager fm, ArrayList<TabInfo> list) {
            super(fm);
            mTabs = list;
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            // Out-of-range positions and empty slots give null.
            if (mTabs == null || position >= mTabs.size()) {
                return null;
            }

            TabInfo tabInfo = mTabs.get(position);
            if (tabInfo == null) {
                return null;
            }

            return tabInfo.getFragment();
        }

        @Override
        public int getCount() {
            if (mTabs != null && mTabs.size() > 0)
                return mTabs.size();

            return 0;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may return a fragment the FragmentManager kept from before, not the one
            // getItem would build. Storing it keeps TabInfo.fragment pointing at the page actually
            // shown.
            Fragment f = (Fragment) super.instantiateItem(container, position);
            TabInfo tabInfo = mTabs.get(position);
            tabInfo.fragment = f;
            return f;
        }

        @Override
        public float getPageWidth(int position) {
            // Without the tab bar the first page takes 80% of the width, so part of the next page
            // shows beside it.
            if (position == 0 && !AppConfig.useTabBarLayout) {
                return .8f;
            }
            return super.getPageWidth(position);
        }

        /**
         * POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping them in
         * place.
         */
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }

    public static class TabInfo implements Parcelable {
        private int id;
        private String label = "";
        private int iconRes;

        public boolean selected = false;
        public Fragment fragment = null;
        public boolean restored = false;
        /** Whether the tab shows a mark that something new waits on its page. */
        public boolean hasTips = false;

        public Class fragmentClass = null;

        public TabInfo(int idIn, String labelIn, Class classIn) {
            this(idIn, labelIn, 0, classIn);
        }

        public TabInfo(int idIn, String labelIn, int resIn, Class classIn) {
            label = labelIn;
            id = idIn;
            iconRes = resIn;
            fragmentClass = classIn;
        }

        /**
         * Reads in the same order as writeToParcel writes. The fragment and its class are not
         * carried, so getFragment on a restored TabInfo logs the exception and returns null.
         */
        public TabInfo(Parcel in) {
            id = in.readInt();
            label = in.readString();
            iconRes = in.readInt();
            restored = in.readInt() == 1;
        }


        public int getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public int getIconRes() {
            return iconRes;
        }

        /**
         * The fragment is built lazily through the class's public no-argument constructor. If that
         * fails, the exception is logged, null is returned and the next call tries again.
         */
        public Fragment getFragment() {
            if (this.fragment == null) {
                try {
                    this.fragment = (Fragment) fragmentClass.getConstructor().newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return this.fragment;
        }

        /**
         * createFromParcel and newArray only forward to fromParcel and newTabArray.
         */
        public static final Creator<TabInfo> CREATOR = new Creator() {
            public RUDY_IndicatorFragmentActivity.TabInfo fromParcel(Parcel in) {
                return new RUDY_IndicatorFragmentActivity.TabInfo(in);
            }

            public RUDY_IndicatorFragmentActivity.TabInfo[] newTabArray(int size) {
                return new RUDY_IndicatorFragmentActivity.TabInfo[size];
            }

            @Override
            public Object createFromParcel(Parcel source) {
                return fromParcel(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newTabArray(size);
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(id);
            dest.writeString(label);
            dest.writeInt(iconRes);
            dest.writeInt(restored ? 1 : 0);
        }
    }

    /**
     * Finishes the activity directly instead of the default Back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Whichever layout is returned must contain the pager; the tab-bar layout must also have the
     * indicator, mini header and bottom fragment that setupTabs looks up.
     */
    protected int getLayoutId() {
        if (AppConfig.useTabBarLayout)
            return R.layout.titled_fragment_tab_activity_muzo2;
        else
            return R.layout.titled_fragment_tab_activity;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Puts a fixed non-empty entry into the saved state before super saves the rest.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
                "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }


}
