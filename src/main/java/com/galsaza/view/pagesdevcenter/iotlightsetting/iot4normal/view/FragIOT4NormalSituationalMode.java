/*
 * Builds the light-mode grid in code. A RecyclerView with a three-column grid layout is fed by a
 * GridModeAdapter, which gets the fragment's modes list each time the view is created.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galsaza.view.pagesdevcenter.iotlightsetting.adapter.GridModeAdapter;
import com.galsaza.view.pagesdevcenter.iotlightsetting.adapter.model.ModeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The light's lighting modes, shown as a grid of icons with labels.
 */
public class FragIOT4NormalSituationalMode extends Fragment {
    /**
     * The same list object is handed to each adapter made in onCreateView, so it outlives view
     * recreation.
     */
    private final List<ModeItem> modes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(getActivity());
        // Three columns, so for example 7 modes fill rows of 3, 3 and 1.
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        GridModeAdapter adapter = new GridModeAdapter();
        adapter.setModes(modes);
        grid.setAdapter(adapter);
        return grid;
    }
}
