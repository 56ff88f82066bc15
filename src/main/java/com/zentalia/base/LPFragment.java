/*
 * Base fragment with helpers for a translated, styled title and for navigation through the host
 * activity's fragment manager. showFragment replaces a container's content with slide animations,
 * and the pop methods unwind the activity back stack either by one step or back to a named entry.
 */
package com.zentalia.base;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zalsabex.SkinStrings;
import com.zalsabex.font.LPFontUtils;
import com.galsaza.AudioCast.R;

public class LPFragment extends Fragment {

    protected void setTitleText(View view, String text){
        if( view == null) return;
        TextView tv = view.findViewById(R.id.tv_title);
        if( tv != null ){
            // The text goes through SkinStrings.translate before display, so callers pass the
            // untranslated string.
            tv.setText(SkinStrings.translate(text));
        }
        LPFontUtils.getInstance().applyTextStyle(tv, LPFontUtils.LP_Enum_Text_Type.Text_Title);
    }

    protected void showFragment(Fragment fragment, int container_id, boolean addToBackStack, String backstackName) {
        if( fragment == null || getActivity() == null) return;

        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager == null) return;

        FragmentTransaction transaction = manager.beginTransaction();
        if (transaction == null) return;

        // Unlike LPActivity.showFragment, the animations are applied every time here, even when no
        // fragment has been shown yet.
        transaction.setCustomAnimations(R.anim.frag_anim_left_in, R.anim.frag_anim_left_out, R.anim.frag_anim_right_in, R.anim.frag_anim_right_out);

        transaction.replace(container_id, fragment);
        if (addToBackStack) transaction.addToBackStack(backstackName);
        transaction.commitAllowingStateLoss();
    }

    protected void popBackStack() {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager == null) return;
        manager.popBackStack();
    }
    protected void popBackStackTo(String backstackName) {
        FragmentManager manager = getActivity().getSupportFragmentManager();
        if (manager == null) return;
        // Flags 0 pops the entries above the one named backstackName and leaves that entry itself
        // on the stack; the pop is asynchronous.
        manager.popBackStack(backstackName,0);
    }
}
