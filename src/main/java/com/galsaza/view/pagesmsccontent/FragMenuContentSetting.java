package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.menu_settings.FragContentSettingDetail;

/**
 * The Settings tab of the tab-bar layout: a container (vfrag_setting) that starts with the list of
 * settings; the pages it opens are added into the same container.
 */
public class FragMenuContentSetting extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout frame = new FrameLayout(inflater.getContext());
        frame.setId(R.id.vfrag_setting);
        return frame;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() != null && getActivity().getSupportFragmentManager()
                .findFragmentById(R.id.vfrag_setting) == null) {
            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag_setting, new FragContentSettingDetail(), false);
        }
    }
}
