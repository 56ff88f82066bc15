/*
 * Shows a short Deezer album section: a title, a button leading to the full album list, and a
 * two-column grid whose tapped items open an album detail fragment in R.id.vfrag. The caller sets
 * the titles and a DeezerEntry before the view is built, and initView fills the grid from that
 * entry's items when it has any. On resume the section either shows data already in the adapter or
 * requests the entry's url; both the returned value and what the retrying AlbumsLoadCallback later
 * delivers go through showAlbums, which hides the section on empty results.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.deezer.AlbumGridAdapter;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.custom_view.ExpendGridView;

/**
 * 适用于DEEZER的‘FRAG’
 */
public class DeezerAlbumsFrag extends FragDeezerBase {
    
    /**
     * May be absent from the layout, hence the null check before its text is set.
     */
    TextView emptyView;

    private String albumsTitle = "";
    private String albumsSubtitle = "";
    /**
     * Set by the caller and replaced by each non-empty result in showAlbums; its url is what
     * onResume and each retry request.
     */
    private DeezerEntry albumsEntry = null;

    private LinearLayout genreLayout = null;
    private Button albumsButton = null;
    private ExpendGridView albumsGrid = null;
    private AlbumGridAdapter albumsAdapter = null;
    private TextView titleView = null;

    public void setTitles(String title, String subtitle) {
        albumsTitle = title;
        albumsSubtitle = subtitle;
    }

    public void setAlbumsEntry(DeezerEntry entry) {
        albumsEntry = entry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once per fragment instance and reused afterwards, so setTitles only
        // takes effect if called before the first onCreateView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.deezer_part_albums, null);
            initView();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initView() {
        titleView = (TextView) rootView.findViewById(R.id.txt_albums);
        titleView.setText(albumsTitle);

        initPageView(rootView);

        genreLayout = (LinearLayout) rootView.findViewById(R.id.layout_genre_albums);
        genreLayout.setVisibility(View.GONE);
        albumsButton = (Button) rootView.findViewById(R.id.btn_albums);
        emptyView = (TextView) rootView.findViewById(R.id.empty_albums);
        if (emptyView!=null)
        {
            emptyView.setText(SkinStrings.getString("deezer_No_albums_are_currently_available_"));
        }

        // The caption is the subtitle with " >" appended, e.g. "New releases" becomes "New
        // releases >".
        albumsButton.setText(albumsSubtitle + " >");

        albumsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);
        albumsGrid.setNumColumns(2);
        albumsGrid.setHorizontalSpacing(DeezerConfig.gridSpacing);
        albumsGrid.setVerticalSpacing(0);
        albumsGrid.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);

        albumsAdapter = new AlbumGridAdapter(this);
        albumsAdapter.setMaxCount(4);
        albumsGrid.setAdapter(albumsAdapter);
        // Preloaded items fill the grid now, so onResume finds adapter data and just shows the
        // section instead of requesting again.
        if (albumsEntry != null && albumsEntry.data != null && albumsEntry.data.items != null
                && albumsEntry.data.items.size() > 0) {
            albumsAdapter.setData(albumsEntry.data.items);
        }
    }

    @Override
    public void bindListeners() {
        albumsButton.setOnClickListener(buttonClickListener);
        albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the adapter's own list, the one the grid is showing.
                DeezerEntry entry = albumsAdapter.getData().get(position);
                FragDeezerAlbumDetail detailFragment = new FragDeezerAlbumDetail();
                detailFragment.setAlbum(entry);
                addFragment(getActivity(), R.id.vfrag, detailFragment, true);
            }
        });
    }

    @Override
    public void initData() {
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == albumsButton) {
                // Opens the full album list with a header and the title in upper case, e.g. "Top
                // albums" becomes "TOP ALBUMS", passing the current albumsEntry, which may already
                // be a refreshed result.
                FragDeezerAlbums fragment = new FragDeezerAlbums();
                fragment.setHeaderVisible(true);
                fragment.setTitle(albumsTitle.toUpperCase());
                fragment.setAlbumEntry(albumsEntry);
                addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // With no entry there is nothing to request, and the section keeps its current visibility,
        // GONE after initView.
        if (albumsEntry == null)
            return;
        if (albumsAdapter.getData() != null && albumsAdapter.getData().size() != 0) {
            genreLayout.setVisibility(View.VISIBLE);
            return;
        }
        // Hidden until a non-empty result arrives; the value returned by request is shown at once,
        // and the callback can show a later result through showAlbums.
        genreLayout.setVisibility(View.GONE);
        DeezerEntry rs = DeezerApi.request(albumsEntry.url, new AlbumsLoadCallback());
        showAlbums(rs, true);
    }

    class AlbumsLoadCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        /**
         * Counted per callback instance, and retries reuse this instance, so the count spans the
         * whole chain: failures 1 to 3 each send a new request, the fourth logs and calls
         * loginDeezer(null), giving at most four requests per onResume.
         */
        private int failureCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry) {
            // A null result shows nothing and leaves the failure count as it was.
            if (entry == null) {
                return;
            }

            failureCount = 0;
            showAlbums(entry, false);
        }

        @Override
        public void onFailure(Throwable error) {
            // 每次调用获取信息失败，递增次数
            failureCount++;
            if (failureCount <= 3) {
                DeezerApi.request(albumsEntry.url, this);
            } else {
                LogHelper.Printer.log("MUZO-UI", "Deezer DeezerAlbumsFrag中获取albumsEntry失败超过3次");
                loginDeezer(null);
            }
        }
    };

    private void showAlbums(DeezerEntry entry, boolean deezerLogged) {
        // A null or empty result hides the section and keeps the previous albumsEntry; a non-empty
        // one shows the section and replaces both the entry and the adapter data.
        if (entry == null || entry.data == null || entry.data.items == null || entry.data.items.size() == 0) {
            genreLayout.setVisibility(View.GONE);
            return;
        }

        genreLayout.setVisibility(View.VISIBLE);
        albumsEntry = entry;
        albumsAdapter.setData(entry.data.items);
    }
}
