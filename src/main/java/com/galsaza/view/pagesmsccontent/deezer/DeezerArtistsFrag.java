/*
 * Shows a short Deezer artist section: a title, a "See all" button opening the full artist list,
 * and a two-column grid whose tapped items open an artist detail fragment in R.id.vfrag. The
 * caller supplies the titles and a DeezerEntry before the view is created. The grid starts empty,
 * so the first onResume with an entry requests its url; the value the request returns and anything
 * the retrying ArtistsLoadCallback delivers later are both passed to showArtists, which shows the
 * section and stores the data only when items are present.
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
import com.galsaza.adapter.deezer.ArtistGridAdapter;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.custom_view.ExpendGridView;

/**
 * 适用于DEEZER的‘FRAG’
 */
public class DeezerArtistsFrag extends FragDeezerBase {
    
    /**
     * Looked up by id and may be missing from the layout, so its text is set only after a null
     * check.
     */
    TextView emptyView;

    private String artistsTitle = "";
    private String artistsSubtitle = "";
    /**
     * Replaced by every non-empty result in showArtists; its url is requested in onResume and on
     * each retry.
     */
    private DeezerEntry artistsEntry = null;

    private LinearLayout genreLayout = null;
    private Button artistsButton = null;
    private ExpendGridView artistsGrid = null;
    private ArtistGridAdapter artistsAdapter = null;
    private TextView titleView = null;

    public void setTitles(String title, String subtitle) {
        artistsTitle = title;
        artistsSubtitle = subtitle;
    }

    public void setArtistsEntry(DeezerEntry entry) {
        artistsEntry = entry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Built once per fragment instance; later calls return the same rootView, so titles set
        // after the first call are not shown.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.deezer_part_artists, null);
            initView();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initView() {
        titleView = (TextView) rootView.findViewById(R.id.txt_artists);
        titleView.setText(artistsTitle);
        
        initPageView(rootView);

        genreLayout = (LinearLayout) rootView.findViewById(R.id.layout_genre_artists);
        genreLayout.setVisibility(View.GONE);
        artistsButton = (Button) rootView.findViewById(R.id.btn_artists);
        // Unlike the subtitle-based captions of the other sections, this caption comes from the
        // "deezer_See_all" skin string plus " >"; artistsSubtitle is stored but not read here.
        artistsButton.setText(SkinStrings.getString("deezer_See_all") + " >");
        emptyView = (TextView) rootView.findViewById(R.id.empty_similar);
        if (emptyView!=null)
        {
            emptyView.setText(SkinStrings.getString("deezer_No_similar_artists_are_available_"));
        }

        artistsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_artists);
        artistsGrid.setNumColumns(2);
        artistsGrid.setHorizontalSpacing(DeezerConfig.gridSpacing);
        artistsGrid.setVerticalSpacing(0);
        artistsGrid.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);

        artistsAdapter = new ArtistGridAdapter(this);
        artistsAdapter.setMaxCount(4);
        // No items are put in the adapter here, so the first onResume with an entry always sends a
        // request.
        artistsGrid.setAdapter(artistsAdapter);
    }

    @Override
    public void bindListeners() {
        artistsButton.setOnClickListener(buttonClickListener);
        artistsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the adapter's current list.
                DeezerEntry entry = artistsAdapter.getData().get(position);
                FragDeezerArtistDetail detailFragment = new FragDeezerArtistDetail();
                detailFragment.setArtist(entry);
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
            if (v == artistsButton) {
                // Opens the full artist list with a header, the title upper-cased (e.g. "Similar
                // artists" becomes "SIMILAR ARTISTS") and the latest stored artistsEntry.
                FragDeezerArtists fragment = new FragDeezerArtists();
                fragment.setHeaderVisible(true);
                fragment.setTitle(artistsTitle.toUpperCase());
                fragment.setArtistEntry(artistsEntry);
                addFragment(getActivity(), R.id.vfrag, fragment, true);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        if (artistsEntry == null)
            return;
        // Data already in the adapter means an earlier result arrived, so the section is only
        // shown again without a new request.
        if (artistsAdapter.getData() != null && artistsAdapter.getData().size() != 0) {
            genreLayout.setVisibility(View.VISIBLE);
            return;
        }
        genreLayout.setVisibility(View.GONE);
        // Shown at once if the returned value has items; the callback may later show a result
        // through showArtists too.
        DeezerEntry rs = DeezerApi.request(artistsEntry.url, new ArtistsLoadCallback());
        showArtists(rs, true);
    }

    class ArtistsLoadCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        /**
         * The same instance is passed to each retry, so the count covers the whole chain: failures
         * 1, 2 and 3 each trigger another request and the fourth logs and calls loginDeezer(null).
         */
        private int failureCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry) {
            // A null result shows nothing and leaves the failure count untouched.
            if (entry == null) {
                return;
            }

            failureCount = 0;
            showArtists(entry, false);
        }

        @Override
        public void onFailure(Throwable error) {
            // 每次调用获取信息失败，递增次数
            failureCount++;
            if (failureCount <= 3) {
                DeezerApi.request(artistsEntry.url, this);
            } else {
                LogHelper.Printer.log("MUZO-UI", "Deezer DeezerPlaylistsFrag中获取playlistEntry失败超过3次");
                loginDeezer(null);
            }
        }
    };

    private void showArtists(DeezerEntry entry, boolean deezerLogged) {
        // Empty or null results hide the section and keep the old entry; otherwise the section is
        // shown and both artistsEntry and the adapter data are replaced.
        if (entry == null || entry.data == null || entry.data.items == null || entry.data.items.size() == 0) {
            genreLayout.setVisibility(View.GONE);
            return;
        }

        genreLayout.setVisibility(View.VISIBLE);
        artistsEntry = entry;
        artistsAdapter.setData(entry.data.items);
    }
}
