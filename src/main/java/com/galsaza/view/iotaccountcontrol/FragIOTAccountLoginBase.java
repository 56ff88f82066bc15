/*
 * Shared parent of the account-flow fragments. It supplies empty hooks for wifi changes, the back
 * action and the header's more button, plus helpers that work on a common header with back, title
 * and more views. Subclasses call bindClickListeners to route clicks on vback and vmore to
 * onBackAction and onMoreAction. They call applyTheme to color the header and title, style the
 * back button and set the root background. Each helper looks its view up inside the view passed
 * in, so it must receive the inflated root.
 */
package com.galsaza.view.iotaccountcontrol;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;

import config.AppConfig;
import config.ThemeColors;

public class FragIOTAccountLoginBase extends Fragment {

    /**
     * Empty by default. AccountLoginActivity calls these on the shown fragment when its wifi
     * broadcasts arrive, and subclasses override what they need.
     */
    public void onWifiConnected() {

    }

    public void onWifiDisconnected() {

    }


    /**
     * Also called by the back key in AccountLoginActivity. Because it is empty here, a subclass
     * that does not override it makes back do nothing while that subclass is on the back stack.
     */
    public void onBackAction() {

    }

    public void onMoreAction() {

    }

    public void setButtonText(View view, String text) {
        Button btn = view.findViewById(R.id.vmore);
        btn.setText(text);
    }

    public void setButtonTextColor(View view, ColorStateList color) {
        Button btn = view.findViewById(R.id.vmore);
        if (btn == null || color == null)
            return;

        btn.setTextColor(color);
    }

    /**
     * A null drawable clears the background instead of keeping the old one.
     */
    public void setButtonBackground(View view, Drawable bg) {
        Button btn = view.findViewById(R.id.vmore);
        if (btn == null) return;
        if (bg != null) {
            btn.setBackground(bg);
        } else {
            btn.setBackground(null);
        }
    }

    public void setTitleText(View view, String text) {

        TextView txt = view.findViewById(R.id.vtitle);
        if (txt != null) {
            txt.setText(text);
        }
    }

    public void bindClickListeners(View view) {

        View backView = view.findViewById(R.id.vback);
        if (backView != null) {
            backView.setOnClickListener(this::onBackClicked);
        }

        View moreView = view.findViewById(R.id.vmore);
        if (moreView != null) {
            moreView.setOnClickListener(this::onMoreClicked);
        }
    }

    private void onBackClicked(View view) {

        onBackAction();
    }

    private void onMoreClicked(View view) {

        onMoreAction();
    }

    /**
     * setCompoundDrawables draws with the drawable's own bounds, so the bounds are set to its
     * minimum size first. Without them the icon would not appear.
     */
    private void styleBackButton(View view) {

        Button backBtn = view.findViewById(R.id.vback);
        if (backBtn == null)
            return;

        String normal_name = "global_back_default_an";
        String selected_name = "global_back_highlighted_an";
        Drawable stateList = SkinStrings.createStateDrawable(WAApplication.instance, normal_name, ThemeColors.colorIndicator, selected_name, ThemeColors.colorTrack);

        if (stateList != null) {
            int w = stateList.getMinimumWidth();
            int h = stateList.getMinimumHeight();
            stateList.setBounds(0, 0, w, h);
            backBtn.setCompoundDrawables(stateList, null, null, null);
        }
    }

    public void applyTheme(View rootView) {

        View headerView = rootView.findViewById(R.id.vheader);
        TextView titleView = rootView.findViewById(R.id.vtitle);

        // header
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorTitle);
        }

        styleBackButton(rootView);

        // root bg
        Drawable d = null;
        // useColorBackground chooses a flat colorDeep fill instead of the launch image.
        if (AppConfig.useColorBackground) {
            d = new ColorDrawable(ThemeColors.colorDeep);
        } else {
            d = WAApplication.instance.getResources().getDrawable(R.drawable.launchflow_launchimage_001_an);
        }
        if (d != null) {
            rootView.setBackground(d);
        }
    }

    public void setButtonVisible(View view, boolean visible) {
        setViewVisible(view.findViewById(R.id.vmore), visible);
    }

    public void setBackVisible(View view, boolean visible) {
        setViewVisible(view.findViewById(R.id.vback), visible);
    }

    /**
     * Hidden views become INVISIBLE, not GONE, so they keep their space and the header does not
     * shift.
     */
    private void setViewVisible(View view, boolean visible) {

        if (view == null)
            return;
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Does nothing for a null field or when no input method is active. HIDE_NOT_ALWAYS leaves the
     * keyboard up if the user opened it explicitly. The fragment must be attached, because
     * getActivity is used.
     */
    protected void hideKeyboard(EditText edit) {
        if (edit == null)
            return;
        InputMethodManager imm = (InputMethodManager) (getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
        if (imm == null)
            return;
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(edit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
