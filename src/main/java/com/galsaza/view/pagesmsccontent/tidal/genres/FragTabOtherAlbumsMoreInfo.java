/*
 * Shows a two-column pull-to-refresh grid of albums supplied by the caller, under a "Similar
 * Albums" title; nothing is fetched here. Callers must call setData before the view is created,
 * because initViews hands tracks and sourceName straight to a new AlbumGridAdapter; without it,
 * the grid starts with an empty list and an empty source name. Tapping a cell opens an album
 * detail fragment, and the header buttons either pop the back stack or open search.
 */
package com.galsaza.view.pagesmsccontent.tidal.genres;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class FragTabOtherAlbumsMoreInfo extends FragTidalBase implements Observer {
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private Handler handler = new Handler();
    private Resources resources = null;

    private AlbumGridAdapter adapter = null;
    /**
     * The adapter displays this list and clicks index into it; setData replaces the reference
     * rather than copying its contents.
     */
    private List<TiDalTracksBaseItem> tracks = new ArrayList<TiDalTracksBaseItem>();

    private String sourceName = "";

    public void setData(List<TiDalTracksBaseItem> tracks, String sourceName) {
        this.tracks = tracks;
        this.sourceName = sourceName;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Resources are read before super.onCreate so they are ready for initViews and onResume,
        // which use them for spacing, padding and the loading text color.
        resources = WAApplication.instance.getResources();
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tidal_otheralbums_info, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        initViews();
        setListeners();
        initData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so gridView is already set; only pulling from the end
        // of the grid is enabled.
        gridView.setJustScrolling(false);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        gridView.getLoadingLayoutProxy().setLoadingTextColor(resources.getColorStateList(R.color.gray_light));
    }

    @Override
    public void initViews() {
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        moreButton.setVisibility(View.VISIBLE);
        initPageView(rootView);
        titleView.setText(SkinStrings.getString("tidal_Similar_Albums").toUpperCase());
        setEmptyVisible(rootView, false);


        // PullToRefresh Grid View
        gridView = (PTRGridView) rootView
                .findViewById(R.id.vgrid);
        // Column spacing, row spacing and all four paddings use the same width_20 dimension,
        // converted to pixels for the current screen.
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
        gridView.getRefreshableView().setVerticalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20),
                resources.getDimensionPixelSize(R.dimen.width_20),
                resources.getDimensionPixelSize(R.dimen.width_20),
                resources.getDimensionPixelSize(R.dimen.width_20));

        adapter = new AlbumGridAdapter(getActivity(), sourceName, -1);
        adapter.setData(tracks);
        gridView.setAdapter(adapter);
    }


    @Override
    public void setListeners() {
        moreButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);

        // The tapped item's song_id is copied into its album_id, which changes the shared list
        // entry itself, before the item is passed with the type "albums" to the detail fragment;
        // this page is not hidden when the detail is added.
        adapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
            @Override
            public void onItemClick(int Position) {
                FragTabGenresTracksDetail frag = new FragTabGenresTracksDetail();
                TiDalTracksBaseItem track = tracks.get(Position);
                track.album_id = track.song_id;
                frag.setItem(track, "albums");
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            }
        });
    }


    @Override
    public void initData() {
        super.initData();
    }


    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == backButton) {
                if (AppConfig.useDefaultProgDialog)
                    showDefaultProgDialog();
                FragmentSwitcher.popBackStack(getActivity());

            } else if (v == moreButton) {
                // Search is added on top and this page is not hidden, unlike the More action on
                // the genres page.
                FragTiDalSearchMain frag = new FragTiDalSearchMain();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);

            }
        }
    };


}
