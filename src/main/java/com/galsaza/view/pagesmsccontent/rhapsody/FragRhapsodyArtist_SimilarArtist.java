/*
 * Lists artists similar to a given artist and opens the detail page of whichever one is tapped.
 * setArtist must be called before the view is created, because initViews builds the
 * SimilarArtistAdapter from that artist. Without an artist the list gets no adapter and stays
 * empty. The list's scroll position is also saved on pause and restored on resume.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pulltorefresh.library.view.PTRListView;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.rhapsody.SimilarArtistAdapter;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyArtist2;

public class FragRhapsodyArtist_SimilarArtist extends FragRhapsodyBase {
    private SimilarArtistAdapter adapter = null;
    private RhapsodyArtist2 artist;

    public void setArtist(RhapsodyArtist2 artist) {
        this.artist = artist;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
        listView.getRefreshableView().setDividerHeight(0);

        initPageView(rootView);

        if (artist == null) {
            return;
        }

        adapter = new SimilarArtistAdapter(this, artist);
        // Row clicks come through the adapter's own listener, which is why bindListeners is empty.
        adapter.setOnArtistClickListener(new SimilarArtistAdapter.SimilarArtistClickListener() {
            @Override
            public void onArtistClick(RhapsodyArtist artist) {
                FragRhapsodyArtistDetail frag = new FragRhapsodyArtistDetail();
                frag.setArtist(artist);
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {

    }

    @Override
    public void initData() {

    }

    /**
     * These two fields hold the scroll position saved in onPause and applied in onResume: the
     * index of the first visible row and that row's pixel offset from the top of the list.
     */
    int firstVisiblePosition = 0;
    int topOffset = 0;

    @Override
    public void onResume() {
        super.onResume();
        // On the first resume both values are still 0, so the list is shown from the top.
        listView.getRefreshableView().setSelectionFromTop(firstVisiblePosition, topOffset);
    }

    @Override
    public void onPause() {
        super.onPause();
        firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
        View v = listView.getRefreshableView().getChildAt(0);
        // getTop is negative when the first row is partly scrolled off, so setSelectionFromTop
        // puts that row back at the same pixel position. An empty list has no child, so the offset
        // falls back to 0.
        topOffset = (v == null) ? 0 : v.getTop();
    }
}
