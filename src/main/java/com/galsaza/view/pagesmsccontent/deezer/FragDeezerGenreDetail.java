/*
 * Shows a genre's detail page: a header with the genre title and a cover image above up to five
 * sections (selection, albums, playlists, artists, tracks), each filled by its own child fragment.
 * The genre entry comes from setChart. On resume, if that entry has no items, the genre is
 * requested from DeezerApi behind a timed loading indicator, and both the value returned at once
 * and the callback's result pass through renderCharts. renderCharts sorts the children by id
 * pattern and hands each to a show method. Each show method ignores a repeat of the id it already
 * holds and adds its fragment after a short delay.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

public class FragDeezerGenreDetail extends FragDeezerBase {

    private TextView titleView;

    private Button backButton;
    private Button moreButton;

    View headerView;


    /**
     * Genre being shown; it starts as the entry from setChart and is replaced by the loaded entry
     * once renderCharts gets items.
     */
    private DeezerEntry genreChart = null;
    private ImageView coverImage = null;

    /**
     * Null is ignored, and an entry with the current id keeps the existing one, so a genre already
     * loaded with its items is not swapped for a bare entry of the same genre.
     */
    public void setChart(DeezerEntry dzEntry) {
        if (dzEntry == null) return;
        if (genreChart != null && genreChart.id.equals(dzEntry.id))
            return;
        genreChart = dzEntry;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Built once per instance, and the title and cover are read from genreChart only here, so
        // setChart has to be called before the view is created.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_deezer_genre_detail, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);

        scrollView = (PTRScrollView) rootView.findViewById(R.id.main_view);
        rootView.findViewById(R.id.vheader).setVisibility(View.VISIBLE);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        // Uses an empty title when no genre has been set yet.
        titleView.setText((genreChart == null ? "" : genreChart.title).toUpperCase());

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        this.initPageView(rootView);

        coverImage = (ImageView) rootView.findViewById(R.id.vimg);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
        // The cover's height is set to the application's menuDrawerWidth value.
        params.height = WAApplication.instance.menuDrawerWidth;
        coverImage.setLayoutParams(params);
        if (genreChart != null) {
            this.loadImage(coverImage, DeezerEntry.getImageUrl(genreChart.picture));
        }
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                FragDeezerSearch searchFragment = new FragDeezerSearch();
                addFragment(getActivity(), R.id.vfrag, searchFragment, true);
            }
        }
    };

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
    }

    @Override
    public void initData() {
    }

    @Override
    public void onResume() {
        super.onResume();

        if (genreChart == null) return;

        // Only a genre without items is fetched; once renderCharts stores a loaded entry in
        // genreChart, later resumes skip the request.
        if (genreChart.data == null || genreChart.data.items == null || genreChart.data.items.size() == 0) {
            // One callback is kept for the fragment's life. Its retry count therefore carries over
            // between resumes until a non-null success or giving up resets it.
            if (loadCallback == null) {
                loadCallback = new GenreCallback();
            }
            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"),
                    true, 15000L);
            // Whatever requestGenre returns at once is rendered with forceHide true, so a null or
            // empty return leaves the loading indicator up for the callback or the 15000 ms timed
            // loading to end.
            DeezerEntry entry = DeezerApi.requestGenre(genreChart.id, loadCallback);
            renderCharts(entry, true);
        }


    }

    GenreCallback loadCallback = null;

    /**
     * Trace of the retry counter: failures 1, 2 and 3 each request the same genre again with this
     * callback. The fourth failure in a row resets the count, hides the loading dialog, logs and
     * calls loginDeezer without a callback, so one cycle sends at most four requests.
     */
    class GenreCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry) {
            // A null success returns before resetting the count or hiding the dialog, leaving both
            // to a later callback or the timed loading.
            if (entry == null) return;
            retryCount = 0;
            // Passes forceHide false, so even an empty loaded entry hides the loading dialog.
            renderCharts(entry, false);
        }

        @Override
        public void onFailure(Throwable t) {
            retryCount++;
            if (retryCount <= 3) {
                DeezerApi.requestGenre(genreChart.id, this);
            } else {
                retryCount = 0;
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                LogHelper.appLogger.log("MUZO-UI", "FragDeezerGenreDetail中获取genreEntry失败超过3次");
                loginDeezer((LoginCallback) null);
            }
        }
    }

    /**
     * Each section keeps the entry it last displayed, which its show method compares ids against,
     * and the fragment created for that entry.
     */
    private DeezerEntry selectionChart = null;
    private DeezerAlbumsFrag selectionFragment = null;

    private DeezerEntry albumsChart = null;
    private DeezerAlbumsFrag albumsFragment = null;

    private DeezerEntry playlistsChart = null;
    private DeezerPlaylistsFrag playlistsFragment = null;

    private DeezerEntry artistsChart = null;
    private DeezerArtistsFrag artistsFragment = null;

    private DeezerEntry tracksChart = null;
    private DeezerTracksFrag tracksFragment = null;

    private void renderCharts(DeezerEntry entry, boolean forceHide) {

        // For null or empty input the dialog is hidden only when forceHide is false, so the early
        // render in onResume does not close the loading indicator.
        if (entry == null || entry.data == null || entry.data.items == null || entry.data.items.size() == 0) {
            if (!forceHide) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
            return;
        }

        // Storing the loaded entry gives genreChart items, which stops onResume from fetching
        // again.
        this.genreChart = entry;
        List<DeezerEntry> children = entry.data.items;

        for (int i = 0; i < children.size(); i++) {
            DeezerEntry item = children.get(i);
            if (item == null) continue;

            // Each pattern matches anywhere in the lower-cased id: "genre.", one or more digits,
            // ".", then the section word, so "genre.132.albums" goes to showAlbums. The tests run
            // in order, the first match wins, and unmatched ids are skipped.
            if (item.id.toLowerCase().matches(".*[g][e][n][r][e][.][0-9]+[.][s][e][l][e][c][t][i][o][n].*")) {
                showSelection(item);
            } else if (item.id.toLowerCase().matches(".*[g][e][n][r][e][.][0-9]+[.][a][l][b][u][m][s].*")) {
                showAlbums(item);
            } else if (item.id.toLowerCase().matches(".*[g][e][n][r][e][.][0-9]+[.][p][l][a][y][l][i][s][t][s].*")) {
                showPlaylists(item);
            } else if (item.id.toLowerCase().matches(".*[g][e][n][r][e][.][0-9]+[.][a][r][t][i][s][t][s].*")) {
                showArtists(item);
            } else if (item.id.toLowerCase().matches(".*[g][e][n][r][e][.][0-9]+[.][t][r][a][c][k][s].*")) {
                showTracks(item);
            }
        }

        // The dialog is hidden right after the loop, while the section fragments are still waiting
        // on their delayed posts.
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    private void showSelection(final DeezerEntry entry) {
        if (entry == null) return;

        // The entry is recorded before posting, so a second render with the same id during the
        // delay is dropped instead of posting a duplicate fragment.
        if (selectionChart != null && selectionChart.id.equals(entry.id))
            return;

        this.selectionChart = entry;
        // Selection reuses the album list fragment with its own title and a see-all label; its 250
        // ms delay is shorter than the 500 ms of the other sections.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectionFragment = new DeezerAlbumsFrag();
                selectionFragment.setTitles(SkinStrings.getString(WAApplication.instance, 0, "deezer_Selection"), SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all"));
                selectionFragment.setAlbumsEntry(entry);
                addFragmentWithAnimation(getActivity(), R.id.deezer_genre_selection, selectionFragment, false, true);
            }
        }, 250);
    }

    private void showAlbums(final DeezerEntry entry) {
        if (entry == null) return;

        // Same rule as the selection: a repeat of the held id is ignored, and a new id creates a
        // new fragment that is added to the albums container after 500 ms.
        if (albumsChart != null && albumsChart.id.equals(entry.id))
            return;

        this.albumsChart = entry;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                albumsFragment = new DeezerAlbumsFrag();
                albumsFragment.setTitles(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Albums"), SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all"));
                albumsFragment.setAlbumsEntry(entry);
                addFragmentWithAnimation(getActivity(), R.id.deezer_genre_albums, albumsFragment, false, true);
            }
        }, 500);

    }

    private void showPlaylists(final DeezerEntry entry) {
        if (entry == null) return;

        // A repeat of the held id is ignored; a new id gets a new playlists fragment added to its
        // container after 500 ms.
        if (playlistsChart != null && playlistsChart.id.equals(entry.id))
            return;

        this.playlistsChart = entry;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playlistsFragment = new DeezerPlaylistsFrag();
                playlistsFragment.setTitles(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Playlists"), SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all"));
                playlistsFragment.setPlaylistsEntry(entry);
                addFragmentWithAnimation(getActivity(), R.id.deezer_genre_playlists, playlistsFragment, false, true);
            }
        }, 500);

    }

    private void showArtists(final DeezerEntry entry) {
        if (entry == null) return;

        // A repeat of the held id is ignored; a new id gets a new artists fragment added to its
        // container after 500 ms.
        if (artistsChart != null && artistsChart.id.equals(entry.id))
            return;

        this.artistsChart = entry;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                artistsFragment = new DeezerArtistsFrag();
                artistsFragment.setTitles(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Artists"), SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all"));
                artistsFragment.setArtistsEntry(entry);
                addFragmentWithAnimation(getActivity(), R.id.deezer_genre_artists, artistsFragment, false, true);
            }
        }, 500);
    }

    private void showTracks(final DeezerEntry entry) {
        if (entry == null) return;

        // A repeat of the held id is ignored; a new id gets a new tracks fragment after 500 ms,
        // set up through setTitleAndButton and setSelectedItem instead of the setters the other
        // sections use.
        if (tracksChart != null && tracksChart.id.equals(entry.id))
            return;

        this.tracksChart = entry;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tracksFragment = new DeezerTracksFrag();
                tracksFragment.setTitleAndButton(SkinStrings.getString(WAApplication.instance, 0, "deezer_Top_Tracks"), SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all"));
                tracksFragment.setSelectedItem(entry);
                addFragmentWithAnimation(getActivity(), R.id.deezer_genre_tracks, tracksFragment, false, true);
            }
        }, 500);

    }


}
