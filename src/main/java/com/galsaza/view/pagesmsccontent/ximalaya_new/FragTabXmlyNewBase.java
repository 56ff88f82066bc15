package com.galsaza.view.pagesmsccontent.ximalaya_new;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.galsaza.AudioCast.R;
import com.galsaza.model.AlbumInfo;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

import java.util.List;

/**
 * Base of the Ximalaya pages: inflates the page's layout once and runs the page's set-up hooks,
 * finds the pull-to-refresh list, ends its gestures, leaves the page, opens the now-playing panel
 * after a play, and fills the track options menu.
 */
public class FragTabXmlyNewBase extends FragTabBackBase {

    private boolean showDeleteOption = false;
    private boolean showPlaylistOption = true;
    private boolean showPresetOption = true;
    private boolean showAlarmOption = false;

    /** The page's layout; by default the one getLayoutId names. */
    protected int getLayoutResId() {
        return getLayoutId();
    }

    /**
     * Inflates the layout (a cached page keeps its root across re-creation), then finds the
     * views, fills them, binds the listeners and applies the skin.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null || !isCacheEnabled()) {
            rootView = inflater.inflate(getLayoutResId(), null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        initWidget();
        initWidgets();
        initViews();
        initData();
        bindListeners();
        setListeners();
        initListener();
        applySkin();
        return rootView;
    }

    /** Set-up hooks under the names the pages use; see onCreateView for their order. */
    public void initWidgets() {
    }

    public void initListener() {
    }

    public void applySkin() {
    }

    public void initSkin() {
    }

    /** Whether the page keeps its root view when its view is created again. */
    public boolean isCacheEnabled() {
        return true;
    }

    /** Whether the page's list may be pulled down to refresh and up to load more. */
    public boolean isPullEnabled() {
        return true;
    }

    /** Whether the page handles the back key itself. */
    public boolean interceptBackPressed() {
        return false;
    }

    /** Finds the page's pull-to-refresh layout and list, and allows pulling as isPullEnabled says. */
    protected void initListView(View root) {
        initViews(root);
        if (listView instanceof PullableListViewWithControl) {
            ((PullableListViewWithControl) listView).setCanPullDown(isPullEnabled());
            ((PullableListViewWithControl) listView).setCanPullUp(isPullEnabled());
        }
    }

    /** Gives the page and, with withList, its list the theme's content background. */
    protected void applyTheme(boolean withList) {
        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.colorContentBg);
        }
        if (withList && listView != null) {
            listView.setBackgroundColor(ThemeColors.colorContentBg);
        }
    }

    /** Shows or hides the page's title bar. */
    protected void initTitleBar(boolean show) {
        View header = rootView == null ? null : rootView.findViewById(R.id.vheader);
        if (header != null) {
            header.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    protected void initPage(boolean showTitleBar) {
        initTitleBar(showTitleBar);
    }

    /** Shows or hides the page's empty hint. */
    protected void showEmptyView(View root, boolean show) {
        setEmptyVisible(root, show);
    }

    /** Makes the button leave the page. */
    protected void bindBackButton(Button button) {
        if (button == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });
    }

    /** Ends a pull-down refresh. */
    protected void stopRefreshing() {
        if (pullRefreshLayout != null) {
            pullRefreshLayout.refreshCompleted();
        }
    }

    /** Ends both the refresh and the load-more gestures. */
    protected void finishLoading() {
        if (pullRefreshLayout != null) {
            pullRefreshLayout.refreshCompleted();
            pullRefreshLayout.loadmoreCompleted();
        }
    }

    /** Playback was started from this page: the now-playing panel opens (not when picking an alarm). */
    protected void onPlayStarted() {
        if (!alarmMode) {
            FragMenuContentCT.switchPanel(getActivity(), true);
        }
    }

    /** The tracks the options menu acts on, and the one it was opened for. */
    protected void setMoreDialogItems(List<AlbumInfo> list, int position) {
        showTrackList(list, position);
    }

    /** Builds the menu's entries anew. */
    protected void initMoreDialog() {
        loadSongOptions();
    }

    protected void setShowDeleteOption(boolean show) {
        showDeleteOption = show;
    }

    protected void setShowPlaylistOption(boolean show) {
        showPlaylistOption = show;
    }

    protected void setShowPresetOption(boolean show) {
        showPresetOption = show;
    }

    protected void setShowAlarmOption(boolean show) {
        showAlarmOption = show;
    }

    /**
     * Applies the chosen entries to the menu: delete (entry 0), add to playlist (entry 4) and add
     * to preset (entry 8). The menu has no alarm entry, so the alarm choice is only kept.
     */
    protected void refreshMoreDialog() {
        if (songOptionItems == null || songOptionItems.isEmpty()) {
            return;
        }
        setOptionVisible(0, showDeleteOption);
        if (songOptionItems.size() > 4) {
            setOptionFourVisible(showPlaylistOption);
        }
        if (songOptionItems.size() > 8) {
            setOptionVisible(8, showPresetOption);
        }
    }

    /** Opens the options menu at the foot of the screen. */
    protected void showMoreDialog(View anchor) {
        showOptionsDialog(anchor);
    }
}
