/*
 * Shows albums in a two-column grid. The albums come from a list handed in through setAlbums, from
 * a general album load, or from the popular-albums load for a category's first entry. onCreateView
 * builds the view once and keeps it. onActivityCreated then picks the data source. On success, the
 * load callbacks store the list and hand it to the adapter. On error, they retry a bounded number
 * of times. Tapping a cell opens the detail page for that album.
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
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyCategory;

import java.util.List;

public class FragRhapsodyAlbums extends FragRhapsodyBase {

	
	
	private AlbumGridAdapter albumAdapter;
	
	private List<RhapsodyAlbum> albums = null;
	
	private RhapsodyCategory category = null;
	
	public void setAlbums(List<RhapsodyAlbum> albums){
		this.albums = albums;
	}
	
	public void setCategory(RhapsodyCategory category){
		this.category = category;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and returned on later calls, so setup and listener binding
		// happen only for the first view creation of this instance.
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
		gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
		
		// Two columns are separated by the width_20 dimension, and the same dimension pads the
		// grid's left and right edges with no vertical gap.
		gridView.getRefreshableView().setNumColumns(2);
		gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
		gridView.getRefreshableView().setVerticalSpacing(0);
		gridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);
		
		initPageView(rootView);
		
		albumAdapter = new AlbumGridAdapter(this);
		albumAdapter.setViewType(2);
		gridView.setAdapter(albumAdapter);
	}

	@Override
	public void bindListeners() {
		super.bindListeners();
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				FragRhapsodyAlbumDetail f = new FragRhapsodyAlbumDetail();
				// The grid position indexes the albums field directly, because the adapter was
				// given this same list in onActivityCreated or a load callback.
				f.setAlbum(albums.get(position));
				replaceFragment(getActivity(), R.id.vfrag, f, true);
			}
		});
	}
	
	@Override
	public void applyTheme() {
		super.applyTheme();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// With no category, albums handed in are shown as is. Otherwise the general album list is
		// fetched. A category instead selects the genre-popular load.
		if(category == null){
			if(albums == null || albums.size() == 0){
				showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				// The callback is created once and reused, so its failure counter carries over
				// between loads.
				if(albumsCallback == null)
					albumsCallback = new AlbumsLoadCallback();
				PlaylistService.loadAlbums(100, 0, albumsCallback);
			}
			else
				albumAdapter.setData(albums);
		}
		else{
			// A category with no entries has no id to query, so the grid is left empty and nothing
			// is loaded.
			if(category.entries == null || category.entries.size() <= 0){
				return;
			}
			
			if(albums == null || albums.size() == 0){
				showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				if(categoryCallback == null)
					categoryCallback = new CategoryLoadCallback();
				// Only the first entry's id is queried, with a limit of 100.
				PlaylistService.loadGenrePopular(category.entries.get(0).id, 100, categoryCallback);
			}
			else
				albumAdapter.setData(albums);
		}
	}

	
	/**
	 * Handles the genre-popular load. Success clears the failure count and shows the list. Storing
	 * the list in the outer field means a later onActivityCreated on the same view shows it
	 * without reloading.
	 */
	class CategoryLoadCallback implements RhapsodyCallbacks.ListCallback<RhapsodyAlbum>{

		private int loadFailures;
		
		@Override
		public void onSuccess(List albums) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			loadFailures = 0;
			FragRhapsodyAlbums.this.albums = (List<RhapsodyAlbum>)albums;
			FragRhapsodyAlbums.this.albumAdapter.setData(FragRhapsodyAlbums.this.albums);
		}

		@Override
		public void onError(Throwable error) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			++loadFailures;
			// Retries on the first and second error. The third error stops and resets the counter
			// to 0, so a later load starts fresh with three attempts in total.
			if(loadFailures < 3){
				showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				PlaylistService.loadGenrePopular(category.entries.get(0).id, 100, this);
			}
			else{
				loadFailures = 0;
				
			}
		}
		
	}

	CategoryLoadCallback categoryCallback = null;
	
	
	/**
	 * Same success and retry behaviour as CategoryLoadCallback, but for the general album load.
	 */
	class AlbumsLoadCallback implements RhapsodyCallbacks.ListCallback<RhapsodyAlbum>{

		private int loadFailures;
		
		@Override
		public void onSuccess(List albums) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			loadFailures = 0;
			FragRhapsodyAlbums.this.albums = (List<RhapsodyAlbum>)albums;
			FragRhapsodyAlbums.this.albumAdapter.setData(FragRhapsodyAlbums.this.albums);
		}

		@Override
		public void onError(Throwable error) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			++loadFailures;
			// Failure count 1 or 2 reissues the same album request with this callback. Count 3
			// ends the retries and resets to 0.
			if(loadFailures < 3){
				showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);
				PlaylistService.loadAlbums(100, 0, this);
			}
			else{
				loadFailures = 0;
				
			}
		}
		
	}

	AlbumsLoadCallback albumsCallback;
}
