/*
 * Shows staff-picked albums in a two-column grid and opens an album's detail page when one is
 * tapped. onActivityCreated requests the list through PlaylistService.fetchStaffPicks unless
 * albums are already held, in which case it binds them again. StaffPicksCallback stores each
 * result in the albums field and hands it to the grid adapter. On error it requests again, and
 * after three failures in a row it shows the empty layout with a no-result text.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyAlbum;

import java.util.List;

public class FragRhapsodyStaffPicks extends FragRhapsodyBase {
    private List<RhapsodyAlbum> albums = null;
    private AlbumGridAdapter adapter = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyTextView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is kept, so the grid and its adapter are created only once per fragment
        // instance.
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
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        initPageView(rootView);
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        // Two columns, with the same width_20 dimension used for the gap between columns and for
        // the left and right padding. Rows have no vertical gap.
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);
        adapter = new AlbumGridAdapter(this);
        adapter.setSelectable(false);
        adapter.setHeaderEnabled(true);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragRhapsodyAlbumDetail frag = new FragRhapsodyAlbumDetail();
                // The grid position is used directly as the index into albums, with no header
                // offset or bounds check.
                frag.setAlbum(albums.get(position));
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When albums are already loaded, such as on return from a detail page, they are bound
        // again without a network call.
        if (albums == null ||
                albums.size() == 0) {
            // Load staff picks
            showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
            if (callback == null) {
                callback = new StaffPicksCallback();
            }
            PlaylistService.fetchStaffPicks(100, 0, callback);
        } else {
            adapter.setData(albums);
        }
    }

    @Override
    public void initData() {}

    StaffPicksCallback callback = null;

    class StaffPicksCallback implements RhapsodyCallbacks.ListCallback<RhapsodyAlbum> {
        /**
         * Counts consecutive errors. A success resets it to 0.
         */
        private int failureCount = 0;
        @Override
        public void onSuccess(List<RhapsodyAlbum> albums) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            failureCount = 0;
            FragRhapsodyStaffPicks.this.albums = albums;
            adapter.setData(FragRhapsodyStaffPicks.this.albums);
        }

        @Override
        public void onError(Throwable th) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // Retry
            failureCount ++;
            // The first error raises the count to 1 and requests again, and the second raises it
            // to 2 and requests again. The third raises it to 3 and shows the empty message, so
            // there are at most three requests in a row.
            if (failureCount >= 3) {
                showEmpty(true, SkinStrings.getString(WAApplication.instance, 0, "napster_NO_Result"));
                return;
            }
            // The callback field already holds this same instance, so the retry reuses it and the
            // failure count keeps growing across retries.
            if (callback == null) {
                callback = new StaffPicksCallback();
            }
            PlaylistService.fetchStaffPicks(100, 0, callback);
        }
    }

    /**
     * The text is changed only when showing. Hiding leaves the last text in place.
     */
    private void showEmpty(boolean show, String text) {
        if (show) {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyTextView.setText(text);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }
}
