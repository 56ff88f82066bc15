package com.galsaza.view.pagesmsccontent.newiheartradio.utils;

import androidx.fragment.app.FragmentActivity;

/**
 * Where the iHeartRadio pages live: the host activity, the id of the container the pages replace
 * each other in, and where they were opened from (0 the music content pages, 1 the voice alarm
 * pages, 2 the alarm music chooser).
 */
public class IHeartItemInfo {
    private FragmentActivity fragmentActivity;
    private int fragId;
    private int where;

    public IHeartItemInfo() {
    }

    public IHeartItemInfo(FragmentActivity fragmentActivity, int fragId, int where) {
        this.fragmentActivity = fragmentActivity;
        this.fragId = fragId;
        this.where = where;
    }

    public FragmentActivity getFragmentActivity() {
        return fragmentActivity;
    }

    public int getFragId() {
        return fragId;
    }

    public int getWhere() {
        return where;
    }
}
