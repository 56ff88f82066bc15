/*
 * The top vTuner page. It builds the parent's list page, which lists the root directory because no
 * item is set, then reveals the layout's search button. That button pushes the search page.
 */
package com.galsaza.view.pagesmsccontent.vtuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galsaza.AudioCast.R;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

/**
 * The vTuner home page: the top directory, with a search button.
 */
public class FragTabVTunerMain extends FragTabVTunerLinks {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds or reuses rootView, so the button is looked up in that same view every
        // time.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Button search = (Button) view.findViewById(R.id.vtuner_links_search);
        search.setVisibility(View.VISIBLE);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, new FragTabVTunerSearchMain(), true);
            }
        });
        return view;
    }
}
