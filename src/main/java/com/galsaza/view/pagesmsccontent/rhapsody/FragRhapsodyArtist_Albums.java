/*
 * Shows an artist's albums in a two-column pull-to-refresh grid, and opens the album's detail page
 * in place of the current content when one is tapped. The album list must be passed in through
 * setAlbums before the view is created. initViews reads it once while building the grid and
 * nothing reloads it later, so a null or empty list leaves the grid without an adapter.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRGridView;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.model.rhapsody.RhapsodyAlbum;

import java.util.List;

public class FragRhapsodyArtist_Albums extends FragRhapsodyBase {
    private List<RhapsodyAlbum> albums = null;
    private AlbumGridAdapter adapter = null;

    public void setAlbums(List<RhapsodyAlbum> albums) {
        this.albums = albums;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in rootView. When the view is created again, such as on return
        // from the back stack, the existing layout is returned and the setup steps do not run a
        // second time.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);

        initPageView(rootView);
        if (albums != null && albums.size() > 0) {
            adapter = new AlbumGridAdapter(this);
            adapter.setData(albums);
            adapter.setShowTitle(true);
            adapter.setShowSubtitle(true);
            gridView.setAdapter(adapter);
        }
    }

    @Override
    public void bindListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragRhapsodyAlbumDetail frag = new FragRhapsodyAlbumDetail();
                // The grid has no header row, so the grid position is used directly as the list
                // index: tapping the fourth cell, position 3, opens albums.get(3).
                frag.setAlbum(albums.get(position));
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    @Override
    public void initData() {

    }
}
