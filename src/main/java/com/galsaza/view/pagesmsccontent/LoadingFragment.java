/*
 * Fragment that places a subclass's content layout inside a progress frame and switches between a
 * loading indicator and that content. onCreateView inflates both layouts only once and keeps
 * rootView; later calls detach it from its old parent and reuse it. Every call then runs
 * initPageView, bindSlots and onRelease, and onRelease reapplies the theme colors. showLoading
 * posts to the main thread, toggles the visibility of the progress and content containers, and
 * restyles backgrounds from ThemeColors and AppConfig flags. Subclasses supply the content layout
 * through getContentLayoutResId and can replace the frame through getLayoutResId.
 */
package com.galsaza.view.pagesmsccontent;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller.SkinChangedEvent;
import com.galsaza.app.WAApplication;

import config.AppConfig;
import config.ThemeColors;

import java.util.Observable;

public class LoadingFragment extends FragTabMoreDlgShower {

    private View progressContainer;
    private TextView progressText;
    private ViewGroup contentContainer;
    protected View contentView3; // 用于显示数据
    private View rootView;
    /**
     * Main-looper handler, so showLoading can be called from worker threads.
     */
    protected Handler handler4 = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // rootView outlives the fragment's view, so a re-created view reuses the same tree. The
        // else branch removes it from its previous parent because a view can have only one parent.
        if (rootView == null) {
            rootView = inflater.inflate(getLayoutResId(), null);
            contentView3 = inflater.inflate(getContentLayoutResId(), null);
            progressContainer = rootView.findViewById(R.id.progress_container);
            progressText = (TextView) rootView.findViewById(R.id.progress_text);
            contentContainer = (ViewGroup) rootView
                    .findViewById(R.id.content_container);
            progressText.setText(SkinStrings.get("playview_Loading____"));
            // Clears any children from the frame layout so the subclass content is the only child
            // and fills the container.
            contentContainer.removeAllViews();
            contentContainer.addView(contentView3, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }
        initPageView();
        bindSlots();
        // Runs on every call, including reuse, so each re-attached view picks up the current
        // ThemeColors values.
        onRelease();
        return rootView;
    }

    @Override
    public void onRelease() {
        loadDeezerOptions();
    }

    /**
     * 应用主题颜色
     */
    private void loadDeezerOptions() {
        // Each view is null-checked, so a call made before onCreateView has found them just skips
        // them.
        if (progressText != null)
            progressText.setTextColor(ThemeColors.colorOverlay);
        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.colorContentBg);
        }
        if (progressContainer != null) {
            progressContainer.setBackgroundColor(ThemeColors.colorContentBg);
        }
    }

    /**
     * Loading提示控制--Start
     */
    protected void showLoading(final boolean show) {
        // The change is posted so visibility and background updates happen on the UI thread; show
        // is final because the Runnable captures it.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                // Hide branch: content is shown and progress is gone. Both branches choose the
                // background the same way. With customLoadingBackground set,
                // plainLoadingBackground selects a solid content color; otherwise the launch image
                // drawable is used. That one Drawable instance is applied to both rootView and
                // contentView3. Without the flag, both views get the plain content color.
                if (!show) {
                    if (contentContainer != null) {
                        contentContainer
                                .setBackgroundColor(ThemeColors.colorContentBg);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                    if (progressContainer != null) {
                        progressContainer
                                .setBackgroundColor(ThemeColors.colorContentBg);
                        progressContainer.setVisibility(View.GONE);
                    }
                    if (AppConfig.customLoadingBackground) {
                        Drawable bg = null;
                        if (AppConfig.plainLoadingBackground)
                            bg = new ColorDrawable(ThemeColors.colorContentBg);
                        else
                            bg = WAApplication.appResources
                                    .getDrawable(R.drawable.launchflow_launchimage_001_an);
                        if (bg != null) {
                            if (rootView != null)
                                rootView.setBackground(bg);
                            if (contentView3 != null)
                                contentView3.setBackground(bg);
                        }
                    } else {
                        if (contentView3 != null)
                            contentView3
                                    .setBackgroundColor(ThemeColors.colorContentBg);
                        if (rootView != null)
                            rootView.setBackgroundColor(ThemeColors.colorContentBg);
                    }

                } else {
                    // Show branch: contentContainer is made visible here and hidden at the end, so
                    // the final state is progress visible and content gone. The progress text
                    // color is refreshed to the current colorOverlay.
                    if (progressContainer != null) {
                        progressContainer
                                .setBackgroundColor(ThemeColors.colorContentBg);
                    }
                    if (contentContainer != null) {
                        contentContainer
                                .setBackgroundColor(ThemeColors.colorContentBg);
                        contentContainer.setVisibility(View.VISIBLE);
                    }
                    if (AppConfig.customLoadingBackground) {
                        Drawable bg = null;
                        if (AppConfig.plainLoadingBackground)
                            bg = new ColorDrawable(ThemeColors.colorContentBg);
                        else
                            bg = WAApplication.appResources
                                    .getDrawable(R.drawable.launchflow_launchimage_001_an);
                        if (bg != null) {
                            if (rootView != null)
                                rootView.setBackground(bg);
                            if (contentView3 != null)
                                contentView3.setBackground(bg);
                        }
                    } else {
                        if (contentView3 != null)
                            contentView3
                                    .setBackgroundColor(ThemeColors.colorContentBg);
                        if (rootView != null)
                            rootView.setBackgroundColor(ThemeColors.colorContentBg);
                    }
                    if (progressText != null) {
                        progressText.setTextColor(ThemeColors.colorOverlay);
                    }
                    if (progressContainer != null) {
                        progressContainer.setVisibility(View.VISIBLE);
                    }
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Loading提示控制--End
     */

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only skin-change events trigger onSkinChanged; any other data is handled only by the
        // superclass call above.
        if (data instanceof SkinChangedEvent) {
            onSkinChanged();
        }
    }

    protected int getLayoutResId() {
        return R.layout.fragment_custom_progress;
    }

    /**
     * Subclasses override this to return the layout that onCreateView inflates into the content
     * container.
     */
    protected int getContentLayoutResId() {
        return 0;
    }

    @Override
    public void initPageView() {

    }

    @Override
    public void bindSlots() {

    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public void onSkinChanged() {

    }
}
