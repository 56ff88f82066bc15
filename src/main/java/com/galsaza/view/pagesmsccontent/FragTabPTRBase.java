/*
 * Base fragment for pull-to-refresh pages. A subclass passes its inflated root to initViews, which
 * looks up the refresh layout and content view and paints them with the theme content background.
 * The content view becomes listView or gridView depending on its runtime type, so at most one of
 * the two is non-null. loadMoreDone ends a load-more gesture from any thread, and the remaining
 * public methods are empty hooks for subclasses.
 */
package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableGridView;
import com.pulltolist.pulltorefresh.pullableview.PullableListView;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.model.CusDialogProgItem;

import config.ThemeColors;

import java.util.Observable;
import java.util.Observer;

public class FragTabPTRBase extends Fragment implements Observer {
    protected PullToRefreshLayout pullRefreshLayout = null;
    private RelativeLayout listLayout;
    private RelativeLayout gridLayout;
    FrameLayout listBox;
    protected PullableListView listView = null;
    protected PullableGridView gridView = null;
    protected View contentView = null;
    /**
     * Bound to the main looper so that runnables posted from background loaders touch views only
     * on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppLogger.log("UI","page=" + this.getClass().getSimpleName() + ":onCreate");
    }

    /**
     * Any lookup may return null when the layout lacks that id, and every later use is
     * null-checked, so a layout can hold a list, a grid, or neither.
     */
    protected void initViews(View baseContentView) {
        pullRefreshLayout = (PullToRefreshLayout) baseContentView.findViewById(R.id.refresh_view);
        contentView = baseContentView.findViewById(R.id.content_view);
        listLayout = (RelativeLayout) baseContentView.findViewById(R.id.vlistview_layout);
        gridLayout = (RelativeLayout) baseContentView.findViewById(R.id.vgridview_layout);
        listBox = (FrameLayout) baseContentView.findViewById(R.id.vprt_list_box);
        FragmentSwitcher.styleRefreshLayout(baseContentView);
        //  content view
        if (contentView != null && contentView instanceof AbsListView) {
            AbsListView lv = (AbsListView) contentView;
            lv.setScrollingCacheEnabled(true);
            lv.setSmoothScrollbarEnabled(true);
        }
        // These calls must come after contentView is assigned, because both helpers test its type:
        // a PullableListView gives a listView and a null gridView, and the reverse holds for a
        // grid.
        listView = findListView();
        gridView = findGridView();
        if (pullRefreshLayout != null)
            pullRefreshLayout.setBackgroundColor(ThemeColors.colorContentBg);
        if (listView != null)
            listView.setBackgroundColor(ThemeColors.colorContentBg);
        if (gridView != null)
            gridView.setBackgroundColor(ThemeColors.colorContentBg);
        if (listLayout != null)
            listLayout.setBackgroundColor(ThemeColors.colorContentBg);
        if (gridLayout != null)
            gridLayout.setBackgroundColor(ThemeColors.colorContentBg);
        if (listBox != null)
            listBox.setBackgroundColor(ThemeColors.colorContentBg);
    }

    private PullableListView findListView() {
        if (contentView instanceof PullableListView) {
            return (PullableListView) contentView;
        } else {
            return null;
        }
    }

    private PullableGridView findGridView() {
        if (contentView instanceof PullableGridView) {
            return (PullableGridView) contentView;
        } else {
            return null;
        }
    }

    /**
     * Finds the view carrying the tag, then searches that view's parent for resId, so the image
     * has to sit under the same parent. Returns null when baseView or tag is null, nothing
     * matches, or the match is not an ImageView.
     */
    public static ImageView findImageViewByTag(View baseView, Object tag, int resId) {
        if (baseView == null || tag == null)
            return null;
        View vTag = baseView.findViewWithTag(tag);
        if (vTag == null)
            return null;
        ViewGroup parent = (ViewGroup) vTag.getParent();
        if (parent != null) {
            View img = parent.findViewById(resId);
            if (img != null) {
                if (img instanceof ImageView)
                    return (ImageView) img;
            }
        }
        return null;
    }

    protected void loadMoreDone() {
        // Posted rather than called directly so worker threads can end the load-more state; the
        // null check covers layouts without a refresh view and calls made before initViews.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.loadmoreCompleted();
                }
            }
        });
    }

    public void onRefreshData() {
    }

    public void onProgItemSelected(CusDialogProgItem progItem) {
    }

    public void onSkinChanged() {
    }

    @Override
    public void update(Observable observable, Object data) {
    }
}
