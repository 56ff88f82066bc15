package com.galsaza.view.pagesmsccontent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import config.ThemeColors;

/**
 * Empty page that holds the content area (vfrag) until a source page replaces it.
 */
public class FragMenuContentPlaceHolder extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(ThemeColors.colorContentBg);
        return view;
    }
}
