/*
 * Shows a two-column grid of the entries inside one genre, which must be given through setGenre
 * before the fragment resumes or nothing is loaded. onCreateView builds the views, listeners and
 * adapter once and keeps rootView. onResume requests the genre from DeezerApi only while the
 * adapter is empty. handleGenres feeds both the value requestGenre returns at once and the later
 * GenreCallback result into the adapter. Tapping an entry opens its detail page, and the more
 * button opens search; after three failed retries the fragment falls back to loginDeezer.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.log.AppLogger;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.DeezerGenreAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

public class FragDeezerGenres extends FragDeezerBase {
    private DeezerEntry genre = null;
    private DeezerGenreAdapter adapter = null;

    private Button backButton;
    private Button moreButton;
    private TextView title;
    View header;

    /**
     * Null and an entry with the current id are ignored, so setting the same genre again keeps the
     * fuller entry that handleGenres may already have stored.
     */
    public void setGenre(DeezerEntry genre) {
        if (genre == null) {
            return;
        }

        if (this.genre != null && this.genre.id.equals(genre.id)) {
            return;
        }

        this.genre = genre;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is reused when the view is created again, so the views, listeners and adapter,
        // with any data already loaded, are built only on the first call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);

            initViews();
            bindListeners();
            applyTheme();
        }

        return rootView;
    }

    @Override
    public void initViews() {
        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);
        title = (TextView) rootView.findViewById(R.id.vtitle);
        title.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Genres").toUpperCase());

        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        // Two columns with DeezerConfig horizontal spacing and side padding, and no vertical
        // spacing between rows.
        gridView.getRefreshableView().setHorizontalSpacing(DeezerConfig.gridSpacing);
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setNumColumns(2);
        gridView.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);
        adapter = new DeezerGenreAdapter(this);
        gridView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);

        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
            @Override
            public void onItemClick(int position, List<DeezerEntry> data) {
                // data is the adapter's list, and position indexes into it; a null entry at that
                // position opens nothing.
                DeezerEntry chart = data.get(position);
                if (chart == null) {
                    return;
                }

                // The detail fragment gets the tapped entry and is added over this one in the
                // vfrag container.
                FragDeezerGenreDetail frag = new FragDeezerGenreDetail();
                frag.setChart(chart);
                addFragment(getActivity(),R.id.vfrag, frag, true);
            }
        });
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if (v == moreButton) {
                // open search fragment
                FragDeezerSearch frag = new FragDeezerSearch();
                addFragment(getActivity(),R.id.vfrag, frag, true);
            }
        }
    };

    @Override
    public void applyTheme() {
    }

    /**
     * Created lazily and then reused, so its retryCount carries across the retries of one fetch.
     */
    GenreCallback callback = null;

    @Override
    public void onResume() {
        super.onResume();

        // Without a genre there is no id to request.
        if (genre == null) {
            return;
        }

        // The fetch happens only while the adapter is empty, so returning from a detail or search
        // page does not reload the grid.
        if (adapter.getData() == null || adapter.getData().size() == 0) {
            if (callback == null) {
                callback = new GenreCallback();
            }

            // The loading dialog closes by itself after 15000 ms if nothing else closes it first.
            showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000);
            // What requestGenre returns right away goes through handleGenres with isLoadMore true.
            // If that value is empty, the dialog stays open for the callback's result.
            handleGenres(DeezerApi.requestGenre(genre.id, callback), true);
        }
    }

    class GenreCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        private int retryCount = 0;

        @Override
        public void onSuccess(DeezerEntry genre) {
            // A null result does nothing, so the dialog stays until its 15000 ms timeout.
            if (genre == null) {
                return;
            }

            // Resetting here gives a later fetch its full three retries.
            retryCount = 0;
            handleGenres(genre, false);
        }

        @Override
        public void onFailure(Throwable error) {
            retryCount++;
            // Failures 1, 2 and 3 each send the request again. The 4th resets the count, logs,
            // closes the dialog and calls loginDeezer(null).
            if (retryCount <= 3) {
                // Uses the outer fragment's genre id, because the callback keeps no id of its own.
                DeezerApi.requestGenre(FragDeezerGenres.this.genre.id, this);
            } else {
                retryCount = 0;
                AppLogger.log("PLAYER-UI", "Deezer FragDeezerGenres中获取GenreEntry失败超过3次");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loginDeezer(null);
            }
        }
    }

    private void handleGenres(DeezerEntry genre, boolean isLoadMore) {
        // Success needs a non-null entry whose data.items list has at least one element.
        boolean ok = genre != null && genre.data != null && genre.data.items != null && genre.data.items.size() > 0;
        if (!ok) {
            // On the callback path (false) a failure closes the dialog. On the immediate path it
            // stays open so the callback can still deliver.
            if (!isLoadMore) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        } else {
            // The loaded entry replaces the stored one, so later setGenre calls compare against
            // its id.
            this.genre = genre;

            adapter.setData(genre.data.items);

            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    }

}
