/*
 * Base for the radio pages. It pauses and resumes the activity's Glide image loads along with the
 * fragment, drops pending delayed work on pause, and dismisses a still-open dialog on destroy. It
 * also offers helpers that subclasses call: theme colours for the pull-to-refresh layout, an
 * empty-state view, and loading dialogs closed by a delayed runnable on handler. A static fragment
 * replacement uses an enter animation that onCreateAnimation turns into an onEnterAnimationEnd
 * call.
 */
package com.galsaza.view.pagesmsccontent.radionet;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;


import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;

import config.ThemeColors;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

public class FragTabRadioNetBase extends FragTabRadioBase {
    protected Resources resources;
    /**
     * The simple name of the runtime subclass, not of this base class.
     */
    protected final String className = getClass().getSimpleName();
    /**
     * Runs the delayed hides posted by showLoading and showTimedLoading; onPause removes
     * everything queued on it.
     */
    protected Handler handler = new Handler();
    /** A dialog the page opened; it is dismissed when the page is destroyed. */
    protected Dialog dialog;

    @Override
    public void initPageView(View parent) {
        super.initPageView(parent);
    }

    /**
     * A nextAnim of 0 means no custom animation, so the default is used. Only an entering fragment
     * animated with frag_anim_left_in gets onEnterAnimationEnd. That is the enter animation
     * replaceFragment sets.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        // The id chosen through setCustomAnimations is loaded here for both entering and leaving
        // fragments.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        if (enter) {
            if (anim != null && nextAnim == R.anim.frag_anim_left_in) {
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        onEnterAnimationEnd();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        }
        return anim;
    }

    /**
     * fragment进入动画播放完毕
     */
    protected void onEnterAnimationEnd() {

    }

    /** Gives the pull-to-refresh layout (R.id.refresh_view) of the view the theme's text colour. */
    protected void initRefreshView(View view) {
        View found = view.findViewById(R.id.refresh_view);
        if (found instanceof PullToRefreshLayout) {
            PullToRefreshLayout layout = (PullToRefreshLayout) found;
            layout.setRefreshStateTextViewColor(ThemeColors.colorSecondary);
            layout.setLoadStateTextViewColor(ThemeColors.colorSecondary);
        }
    }

    protected void showEmptyView(View view, boolean show, String tips) {
        // Returns quietly when the layout has no empty view. The tips text is set only when it is
        // not empty, so empty tips keep the previous text.
        RelativeLayout viewEmpty = (RelativeLayout) view.findViewById(R.id.emtpy_layout);
        if (viewEmpty == null) {
            return;
        }
        viewEmpty.setVisibility(show ? View.VISIBLE : View.GONE);

        TextView tv = (TextView) view.findViewById(R.id.emtpy_textview);
        if (tv != null && !StringUtils.isEmpty(tips)) {
            tv.setText(tips);
        }
    }

    protected void showLoading(String msg, boolean show, long delayMills) {
        if (show) {
            // Shows the dialog now and hides it after delayMills; for example, 3000 keeps it up
            // for three seconds unless onPause removes the hide first.
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, msg);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, delayMills);
        } else {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once from the application and kept for the fragment's life.
        if (resources == null)
            resources = WAApplication.instance.getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    boolean resumed = false;

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume and not cleared by onPause.
        resumed = true;
        // Image loads for the activity resume here and are cancelled in onPause.
        GlideMgtUtil.resumeAllTasks(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Passing null removes every pending runnable and message, including the delayed dialog
        // hides.
        handler.removeCallbacksAndMessages(null);
        GlideMgtUtil.cancelAllTasks(getActivity());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a dialog that is still showing is dismissed.
        if(dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
    
    /**
     * This returns silently when there is no activity or fragment manager. Fragments added here
     * enter with frag_anim_left_in, which triggers onEnterAnimationEnd.
     */
    public static void replaceFragment(FragmentActivity ctx, int target, Fragment fragment, boolean needAddToBackStack) {
        if (ctx == null)
            return;
        FragmentManager fragmentManager = ctx.getSupportFragmentManager();

        if (fragmentManager == null)
            return;

        FragmentTransaction ft = fragmentManager.beginTransaction();
        // The second id is the exit animation for the fragment being replaced.
        ft.setCustomAnimations(R.anim.frag_anim_left_in, R.anim.frag_anim_left_out);
        if (ft == null)
            return;
        // replace removes the fragments in the target container and adds this one in their place.
        ft.replace(target, fragment);

        if (needAddToBackStack)
            ft.addToBackStack((String) null);

        // commitAllowingStateLoss commits even after the activity has saved its state; such a
        // change can be lost if the activity is restored.
        ft.commitAllowingStateLoss();
    }

    protected void showTimedLoading(boolean show) {
        ((MusicContentPagersActivity)getActivity()).setCenterMenuVisible(true);

        // With show true, the dialog closes itself after 4000 ms; with false, nothing is hidden.
        if (show) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            }, 4000L);
        }
    }

}
