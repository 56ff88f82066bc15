/*
 * Shows a short Deezer playlist section: a title, a button captioned with the subtitle that opens
 * the full playlist list, and a two-column grid whose tapped items open a playlist detail fragment
 * in R.id.vfrag. Titles and a DeezerEntry are set by the caller before the view is built. On each
 * resume with an entry but an empty adapter, the entry's url is requested and results reach
 * showPlaylists both from the request's return value and from the retrying PlaylistsLoadCallback.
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

import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.DeezerConfig;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.deezer.PlaylistAdapter;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.view.custom_view.ExpendGridView;

/**
 * 适用于DEEZER的‘FRAG’
 */
public class DeezerPlaylistsFrag extends FragDeezerBase  {
	
	private String playlistsTitle = "";
	private String playlistsSubtitle = "";
	/**
	 * Replaced by each non-empty result in showPlaylists; onResume and every retry request its
	 * url.
	 */
	private DeezerEntry playlistsEntry = null;

	private LinearLayout genreLayout = null;
	private Button playlistsButton = null;
	private ExpendGridView playlistsGrid = null;
	private PlaylistAdapter playlistsAdapter = null;
	private TextView titleView = null;

	public void setTitles(String title, String subtitle) {
		playlistsTitle = title;
		playlistsSubtitle = subtitle;
	}

	public void setPlaylistsEntry(DeezerEntry entry) {
		playlistsEntry = entry;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated and set up only on the first call; setTitles has to come before it
		// for the titles to appear.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.deezer_part_playlists, null);
			initView();
			bindListeners();
			initData();
		}
		return rootView;
	}

	@Override
	public void initView() {
		titleView = (TextView) rootView.findViewById(R.id.txt_playlists);
		titleView.setText(playlistsTitle);
        
        initPageView(rootView);
		
		genreLayout = (LinearLayout) rootView.findViewById(R.id.layout_genre_playlists);
		genreLayout.setVisibility(View.GONE);
		playlistsButton = (Button) rootView.findViewById(R.id.btn_playlists);
		// The caption is the subtitle plus " >", e.g. "Charts" becomes "Charts >".
		playlistsButton.setText(playlistsSubtitle + " >");

		playlistsGrid = (ExpendGridView) rootView.findViewById(R.id.vgrid_playlists);
		playlistsGrid.setNumColumns(2);
		playlistsGrid.setHorizontalSpacing(DeezerConfig.gridSpacing);
		playlistsGrid.setVerticalSpacing(0);
		playlistsGrid.setPadding(DeezerConfig.gridPadding, 0, DeezerConfig.gridPadding, 0);

		playlistsAdapter = new PlaylistAdapter(this);
		playlistsAdapter.setMaxCount(4);
		// The grid starts empty, so the first onResume with an entry always sends a request.
		playlistsGrid.setAdapter(playlistsAdapter);
	}

	@Override
	public void bindListeners() {
		playlistsButton.setOnClickListener(buttonClickListener);
		playlistsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's current list, the one the grid shows.
				DeezerEntry entry = playlistsAdapter.getData().get(
						position);
				FragDeezerPlaylistDetail detailFragment = new FragDeezerPlaylistDetail();
				detailFragment.setPlaylist(entry);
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
			if (v == playlistsButton) {
				FragDeezerPlaylists fragment = new FragDeezerPlaylists();
				// The full list gets the latest stored playlistsEntry, a header, and the title in
				// upper case, e.g. "Playlists" becomes "PLAYLISTS".
				fragment.setEntry(playlistsEntry);
				fragment.setShowHeader(true);
				fragment.setTitle(playlistsTitle.toUpperCase());
				addFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (playlistsEntry == null)
			return;
		// Data already in the adapter means a result has arrived before, so the section is just
		// shown again.
		if (playlistsAdapter.getData() != null && playlistsAdapter.getData().size() != 0) {
			genreLayout.setVisibility(View.VISIBLE);
			return;
		}
        genreLayout.setVisibility(View.GONE);
        // Shown immediately if the returned value has items; a later callback result also goes
        // through showPlaylists.
        DeezerEntry rs = DeezerApi.request(playlistsEntry.url, new PlaylistsLoadCallback());
        showPlaylists(rs, true);
    }

    class PlaylistsLoadCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

        /**
         * Counted on this one instance, which each retry reuses, so failures 1 to 3 each send
         * another request and the fourth logs and calls loginDeezer(null): at most four requests
         * per onResume.
         */
        private int failureCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry) {
            // A null result is ignored and does not reset the failure count.
            if (entry == null) {
                return;
            }

            failureCount = 0;
            showPlaylists(entry, false);
        }

        @Override
        public void onFailure(Throwable error) {
            // 每次调用获取信息失败，递增次数
            failureCount++;
            if (failureCount <= 3) {
                DeezerApi.request(playlistsEntry.url, this);
            } else {
                LogHelper.Printer.log("MUZO-UI", "Deezer DeezerPlaylistsFrag中获取playlistEntry失败超过3次");
                loginDeezer(null);
            }
        }
    };

    private void showPlaylists(DeezerEntry entry, boolean deezerLogged) {
        // A null or empty result hides the section and keeps the old entry; a non-empty one shows
        // it and replaces both playlistsEntry and the adapter data.
        if (entry == null || entry.data == null || entry.data.items == null || entry.data.items.size() == 0) {
            genreLayout.setVisibility(View.GONE);
            return;
        }

        genreLayout.setVisibility(View.VISIBLE);
        playlistsEntry = entry;
        playlistsAdapter.setData(entry.data.items);
    }
}
