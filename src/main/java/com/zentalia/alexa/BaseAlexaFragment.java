/*
 * Base for the Alexa flow fragments: it holds the cached root view, places child fragments in
 * rl_alexa_container through the inherited showFragment, and closes the host only when it is an
 * AlexaActivity.
 */
package com.zentalia.alexa;

import android.view.View;

import androidx.fragment.app.Fragment;

import com.zentalia.base.LPFragment;
import com.galsaza.AudioCast.R;

public class BaseAlexaFragment extends LPFragment {
    protected View rootView;

    protected void addFragment(Fragment fragment, boolean withBackStack) {
        addFragmentWithTag(fragment, withBackStack, null);
    }

    protected void addFragmentWithTag(Fragment fragment, boolean withBackStack, String tag) {
        showFragment(fragment, R.id.rl_alexa_container, withBackStack, tag);
    }

    protected void finishAlexaFlow() {
        if (getActivity() == null) return;
        if (getActivity() instanceof AlexaActivity) {
            ((AlexaActivity) getActivity()).close();
        }
    }
}
