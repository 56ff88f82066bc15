/*
 * Shows a two-column grid of newly released albums under a header with back and more buttons. The
 * layout is inflated and wired only the first time a view is requested. After the activity is
 * created, albums already given through setAlbums are shown directly. Otherwise a load starts, for
 * general new releases when no category is set, or for the category's first item when one is. The
 * shared callback stores the result in albums, and item clicks read that same list to open an
 * album's detail page.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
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
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;

/**
 * Rhapsody New Releases
 */
public class FragRhapsodyNewReleases extends FragRhapsodyBase {
    /**
     * When set, only the id of its first item is used, so a category with no items would fail at
     * the load call.
     */
    private RhapsodyCategory category;
    /**
     * Holds the list that both the adapter and the item-click lookup use; each successful load
     * replaces it.
     */
    private List<RhapsodyAlbum> albums = null;
    private AlbumGridAdapter albumAdapter = null;
    private RelativeLayout emptyLayout = null;
    private TextView emptyText = null;

    View header;

    private Button backButton = null;
    private TextView titleText = null;
    private Button moreButton = null;

    public void setCategory(RhapsodyCategory category) {
        this.category = category;
    }

    public void setAlbums(List<RhapsodyAlbum> albums) { this.albums = albums; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first inflated view is kept, so after that first call any later call returns the
        // same tree without binding or loading again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_rhapsody_gridview, null);
            initViews();
            initListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
        emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);

        header = rootView.findViewById(R.id.vheader);
        header.setVisibility(View.VISIBLE);

        backButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);

        // The title is a skin string, upper-cased before it is shown.
        titleText.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_New_Releases").toUpperCase());
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        // Two columns, with horizontal spacing and left and right padding all taken from the
        // width_20 dimension, and no vertical spacing.
        gridView.getRefreshableView().setNumColumns(2);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setPadding(
                resources.getDimensionPixelSize(R.dimen.width_20), 0,
                resources.getDimensionPixelSize(R.dimen.width_20), 0);

        albumAdapter = new AlbumGridAdapter(this);
        albumAdapter.setShowTitle(true);
        albumAdapter.setShowSubtitle(true);
        gridView.setAdapter(albumAdapter);
    }

    @Override
    public void initListeners() {
        backButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FragRhapsodyAlbumDetail f = new FragRhapsodyAlbumDetail();
                // The clicked position is used directly as an index into albums, which holds
                // because the adapter was given this same list.
                f.setAlbum(albums.get(position));
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, f, true);
            }
        });
    }

    /**
     * Built when the field is initialised, so it already exists when initListeners attaches it; it
     * tells the two buttons apart by reference.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == backButton) {
                FragmentSwitcher.popBackStack(getActivity());
            } else if(v == moreButton) {
                FragRhapsodySearch f = new FragRhapsodySearch();
                FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, f, true);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A null or empty list starts a request, while a non-empty list passed in earlier is shown
        // with no network call.
        if(albums == null || albums.size() == 0) {
            // The loading dialog is shown with a 5000 ms argument and is closed by either callback
            // method.
            showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000L);
            // The callback is kept across calls, so its error count carries over when the page is
            // shown again.
            if(callback == null) {
                callback = new NewReleasesCallback();
            }

            if(category == null) {
                // The general request passes 20 and 0, while the genre request below passes 100.
                PlaylistService.getNewReleases(20, 0, callback);
            } else {
                PlaylistService.loadGenreNewReleases(category.items.get(0).id, 100, callback);
            }

        } else {
            albumAdapter.setData(albums);
        }

    }

    /**
     * A true value shows the empty layout with the given text; a false value hides it and ignores
     * the text.
     */
    private void showEmptyState(boolean setting, String info){
        if(setting){
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(info);
        }else{
            emptyLayout.setVisibility(View.GONE);
        }
    }

    NewReleasesCallback callback = null;

    class NewReleasesCallback implements RhapsodyCallbacks.ListCallback<RhapsodyAlbum> {
        /**
         * Counts failed loads since the last success; for example, two failures and then a success
         * bring it back to 0.
         */
        private int errorCount = 0;

        @Override
        public void onSuccess(List<RhapsodyAlbum> object) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            errorCount = 0;
            showEmptyState(false, null);
            albums = object;
            albumAdapter.setData(albums);
        }

        @Override
        public void onError(Throwable error) {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // onError starts no retry itself, so the count only grows when another load runs
            // through this same callback.
            errorCount ++;
            // show the empty state after three failed loads
            if(errorCount >= 3) {
                showEmptyState(true, SkinStrings.getString(WAApplication.instance, 0, "napster_NO_Result"));
                return;
            }
        }
    }

    @Override
    public void initData() {

    }
}
