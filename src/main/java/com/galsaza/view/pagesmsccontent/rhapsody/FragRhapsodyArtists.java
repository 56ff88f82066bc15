/*
 * Shows a two-column grid of artists: either the general artist list, or, when a category page
 * with genres is set, the artists of that page's first genre. onActivityCreated chooses the source
 * and requests up to 100 artists. The matching callback stores the result in artists and hands it
 * to the adapter, which initViews created empty. When artists already holds data, as when the
 * fragment is shown again, that data is reused and no request is made.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.ArtistAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyCategory;

import java.util.List;

public class FragRhapsodyArtists extends FragRhapsodyBase {
    private List<RhapsodyArtist> artists;
    private ArtistAdapter adapter;
    private RhapsodyCategory artistPage = null;

    public void setArtistPage(RhapsodyCategory artistPage) {
        this.artistPage = artistPage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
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
        adapter = new ArtistAdapter(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        super.bindListeners();
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragRhapsodyArtistDetail frag = new FragRhapsodyArtistDetail();
                // artists is filled only by a successful request or by earlier data. The grid has
                // no header row, so the position indexes it directly.
                frag.setArtist(artists.get(position));
                replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // There are three cases. With no category page, the general list is loaded from offset 0.
        // A page with at least one genre is loaded by its first genre's id. A page whose genres
        // list is null or empty makes no request and leaves the grid empty.
        if (artistPage == null) {
            if (artists == null || artists.size() == 0) {
                showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
                // Each callback is created once and kept in a field, so its failure count carries
                // over across every request made through it.
                if (rawCallback == null)
                    rawCallback = new RawArtistListCallback();
                PlaylistService.getArtists(100, 0, rawCallback);
            } else
                adapter.setArtists(artists);
        } else if (artistPage.genres != null && artistPage.genres.size() > 0) {
            if (artists == null || artists.size() == 0) {
                showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
                if (artistCallback == null)
                    artistCallback = new ArtistListCallback();
                PlaylistService.getArtistsByGenre(artistPage.genres.get(0).id, 100, artistCallback);
            } else
                adapter.setArtists(artists);
        }
    }

    RawArtistListCallback rawCallback = null;

    class RawArtistListCallback implements RhapsodyCallbacks.ListCallback {
        private int failureCount = 0;

        @Override
        public void onSuccess(List list) {
            // The loading dialog is closed on both outcomes, and a success resets failureCount.
            // This callback receives a raw List and casts it to RhapsodyArtist without a check.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount = 0;
            artists = (List<RhapsodyArtist>) list;
            adapter.setArtists(artists);
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // The pre-increment retries after failures 1, 2 and 3. A fourth failure in a row makes
            // no new request, so one load is tried at most four times.
            if (++failureCount <= 3) {
                PlaylistService.getArtists(100, 0, this);
                return;
            }
        }
    }

    ArtistListCallback artistCallback = null;

    class ArtistListCallback implements RhapsodyCallbacks.ListCallback<RhapsodyArtist> {
        private int failureCount = 0;

        @Override
        public void onSuccess(List<RhapsodyArtist> list) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount = 0;
            artists = list;
            adapter.setArtists(artists);
        }

        @Override
        public void onFailure(Throwable e) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (++failureCount <= 3) {
                // The retry uses the same first genre id and limit of 100 as the first request,
                // and it is capped at three retries in the same way.
                PlaylistService.getArtistsByGenre(artistPage.genres.get(0).id, 100, this);
                return;
            }
        }
    }
}
