/*
 * Drives a search screen for a music catalogue: each keystroke in the input sends four category
 * searches (artists, tracks, albums, playlists) through PlaylistService and shows a "searching"
 * banner. SearchResultCallback receives each category's answer on its own, drops it if the input
 * has changed since, and fills that category's adapter and section. The four has* flags are shared
 * between runSearch, which clears them, and the callbacks, which set them; together they decide
 * whether the empty view is shown. Row clicks and "More" buttons move to detail or full-list
 * fragments through replaceFragment.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.adapter.rhapsody.RhapsodyAlbumAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyArtistAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyPlaylistAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyTrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.custom_view.ObserveScrollView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;
import java.util.Observable;

/**
 * Search fragment built on FragRhapsodyBase; the base class supplies rootView, resources, handler,
 * showEmptyView and replaceFragment used below.
 */
public class FragRhapsodySearch extends FragRhapsodyBase
{
   

	// ui
	private EditText searchInput = null;
	private Button clearButton = null;
	private TextView cancelText = null;

	/**
	 * Panel shown before anything is typed; hidden for good on the first text change, since
	 * nothing in this class makes it visible again.
	 */
	private RelativeLayout searchHintLayout = null;
	TextView hintText;
	TextView searchIconLabel;
	
	/**
	 * Banner with a looping animation and a "Searching 'text'" label, visible while a non-empty
	 * query is pending.
	 */
	private RelativeLayout searchingLayout = null;
	private ImageView loadingIcon = null;
	private TextView loadingText = null;

	/**
	 * Container for the four category sections; hidden at the start of each search and shown again
	 * by the first callback, success or error, that reaches it.
	 */
	private RelativeLayout searchResultLayout = null;
	private View artistsResultLayout = null;
	private TextView artistsTitle;
	private Button moreArtistsButton = null;
	private ExpendListView artistsList = null;
	private RhapsodyArtistAdapter artistsAdapter = null;
	private View tracksResultLayout = null;
	private Button moreTracksButton = null;
	private TextView tracksTitle;
	private ExpendListView tracksList = null;
	private RhapsodyTrackAdapter tracksAdapter = null;
	private View albumsResultLayout = null;
	private Button moreAlbumsButton = null;
	private TextView albumsTitle;
	private ExpendListView albumsList = null;
	private RhapsodyAlbumAdapter albumsAdapter = null;
	private View playlistsResultLayout = null;
	private Button morePlaylistsButton = null;
	private TextView playlistsTitle;
	private ExpendListView playlistsList = null;
	private RhapsodyPlaylistAdapter playlistsAdapter = null;
	private ObserveScrollView mainScrollView = null;
	
	// data
	boolean hasArtists = false;
	/**
	 * Set by the callbacks when a category returned at least one item; runSearch clears all four
	 * before sending new requests, so the empty view reflects only the current round.
	 */
	boolean hasTracks = false;
	boolean hasAlbums = false;
	boolean hasPlaylists = false;
	/**
	 * Created lazily on the first non-empty search and reused for all later searches and
	 * categories.
	 */
	SearchResultCallback searchCallback;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views are inflated and wired only the first time; later calls return the cached
		// rootView, so listeners are never bound twice and typed text and results survive while
		// the fragment is re-attached.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_rhapsody_search, null);
			
			initViews();
			bindListeners();
			applyTheme();
		}
		
		return rootView;
	}

	@Override
	public void initViews() {

		// Runs before the lookups below so the base class can set up its own views on rootView
		// first.
		super.initViews();

		searchInput = (EditText) rootView.findViewById(R.id.et_search);
		clearButton = (Button) rootView.findViewById(R.id.search_delete);
		cancelText = (TextView) rootView.findViewById(R.id.search_cancel);
		
		initPageView(rootView);
		
		searchHintLayout = (RelativeLayout)rootView.findViewById(R.id.layout_search_hint);
		hintText = (TextView)rootView.findViewById(R.id.vtxt1);
		hintText.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Search_for_artists__albums__tracks__and_even_playlists"));
		searchIconLabel = (TextView)rootView.findViewById(R.id.tv_search_icon);
		String labelStr = SkinStrings.getString("napster_Find_") + SkinStrings.getString("napster_your_favorite_music_n");
		searchIconLabel.setText(labelStr);
		
		searchingLayout = (RelativeLayout)rootView.findViewById(R.id.layout_searching);
		loadingIcon = (ImageView)rootView.findViewById(R.id.iv_loading);
		loadingText = (TextView)rootView.findViewById(R.id.tv_loading);

		searchResultLayout = (RelativeLayout)rootView.findViewById(R.id.layout_search_result);
		artistsResultLayout = rootView.findViewById(R.id.layout_artists_search_result);
		artistsTitle = (TextView)rootView.findViewById(R.id.tv_artist_title);
		artistsTitle.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Artists"));
		moreArtistsButton = (Button)rootView.findViewById(R.id.btn_search_more_artists);
		moreArtistsButton.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_More") + " >");
		artistsList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_artists);
		// Each of the four result lists gets the same 40%-white divider, one width_1 dimension
		// tall, and an adapter that receives this fragment.
		artistsList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
		artistsList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
		artistsAdapter = new RhapsodyArtistAdapter(this);
		artistsList.setAdapter(artistsAdapter);
		tracksResultLayout = rootView.findViewById(R.id.layout_tracks_search_result);
		tracksTitle = (TextView)rootView.findViewById(R.id.tv_tracks_title);
		tracksTitle.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Tracks"));
		moreTracksButton = (Button)rootView.findViewById(R.id.btn_search_more_tracks);
		moreTracksButton.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_More") + " >");
		tracksList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_tracks);
		tracksList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
		tracksList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
		tracksAdapter = new RhapsodyTrackAdapter(this);
		tracksList.setAdapter(tracksAdapter);
		albumsResultLayout = rootView.findViewById(R.id.layout_albums_search_result);
		albumsTitle = (TextView)rootView.findViewById(R.id.tv_albums_title);
		albumsTitle.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Albums"));
		moreAlbumsButton = (Button)rootView.findViewById(R.id.btn_search_more_albums);
		moreAlbumsButton.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_More") + " >");
		albumsList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_albums);
		albumsList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
		albumsList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
		albumsAdapter = new RhapsodyAlbumAdapter(this);
		albumsList.setAdapter(albumsAdapter);
		playlistsResultLayout = rootView.findViewById(R.id.layout_playlists_search_result);
		playlistsTitle = (TextView)rootView.findViewById(R.id.tv_playlists_title);
		playlistsTitle.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Playlists"));
		morePlaylistsButton = (Button)rootView.findViewById(R.id.btn_search_more_playlists);
		morePlaylistsButton.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_More") + " >");
		playlistsList = (ExpendListView)rootView.findViewById(R.id.vlist_search_result_playlists);
		playlistsList.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
		playlistsList.setDividerHeight(resources.getDimensionPixelSize(R.dimen.width_1));
		playlistsAdapter = new RhapsodyPlaylistAdapter(this);
		playlistsList.setAdapter(playlistsAdapter);
		
		mainScrollView = (ObserveScrollView)rootView.findViewById(R.id.main_view);

		searchInput.setHint(SkinStrings.getString("napster_Search"));
		// Focus goes to the input and the soft keyboard is toggled so the user can type at once.
		searchInput.requestFocus();
		cancelText.setText(SkinStrings.getString("napster_Cancel"));
		
		// Show the keyboard
		InputMethodManager imm = (InputMethodManager)searchInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.toggleSoftInput(0,  InputMethodManager.HIDE_NOT_ALWAYS);
		
		// Start the loading animation
		AnimationDrawable drawable = (AnimationDrawable)loadingIcon.getBackground();
		// The loading icon's background must be an AnimationDrawable or this cast throws;
		// setOneShot(false) makes it loop, and it keeps running whether or not the banner is
		// visible.
		drawable.setOneShot(false);
		drawable.start();
	}

	@Override
	public void bindListeners() {

		super.bindListeners();

		cancelText.setOnClickListener(clickListener);
		clearButton.setOnClickListener(clickListener);
		
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER:
						// Enter does not start a search, since searches already run on every
						// change; it only hides the keyboard, and returning false lets the
						// EditText still handle the key.
						enablePullToRefresh();
						break;
				}
				
				return false;
			}
		});
		
		searchInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String text = s.toString();
				
				// Order matters: the banner is shown and the empty view hidden before runSearch
				// sends requests, so a fast callback later replaces both rather than being
				// overwritten.
				updateClearButton(text);
				hideSearchHint(text);
				updateSearchingState(text);
				showEmptyView(rootView, false, null);
				runSearch(text);
			}
		});

		rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A touch on the background drops focus and hides the keyboard; false is returned
				// so the touch still reaches other handlers.
				if (rootView.hasFocus()) {
					rootView.clearFocus();
					enablePullToRefresh();
				}

				return false;
			}
		});
		
		// One listener class serves all four lists; the category string chooses which adapter and
		// target fragment it uses, and must match one of the four strings it checks for.
		artistsList.setOnItemClickListener(new FragRhapsodySearch.SearchItemClickListener("artist"));
		tracksList.setOnItemClickListener(new FragRhapsodySearch.SearchItemClickListener("track"));
		albumsList.setOnItemClickListener(new FragRhapsodySearch.SearchItemClickListener("album"));
		playlistsList.setOnItemClickListener(new FragRhapsodySearch.SearchItemClickListener("playlist"));
		
		moreArtistsButton.setOnClickListener(clickListener);
		moreTracksButton.setOnClickListener(clickListener);
		moreAlbumsButton.setOnClickListener(clickListener);
		morePlaylistsButton.setOnClickListener(clickListener);
		
		mainScrollView.setScrollListener(new ObserveScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(int x, int y, int oldX, int oldY) {
				enablePullToRefresh();
			}
		});
	}
	
	private void updateClearButton(String text) {
		// Clear button is shown only while there is text; clicking it sets the text to "", which
		// fires onTextChanged again and resets the screen through the same path.
		if (StringUtils.isEmpty(text)) {
			clearButton.setVisibility(View.GONE);
		} else {
			clearButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideSearchHint(String text) {
		searchHintLayout.setVisibility(View.GONE);
	}
	
	private void updateSearchingState(String text) {
		if (StringUtils.isEmpty(text)) {
			searchingLayout.setVisibility(View.GONE);
		} else {
			// Builds the banner label by putting the raw typed text in quotes after the skin
			// string.
			loadingText.setText(SkinStrings.getSkinString(WAApplication.instance, 0, "napster_Searching") + "'" + text + "'");
			searchingLayout.setVisibility(View.VISIBLE);
		}
	}
	
	private void runSearch(String text) {
		// Results are hidden up front so the previous query's sections do not stay visible while
		// the new answers are pending.
		searchResultLayout.setVisibility(View.GONE);
		
		if (StringUtils.isEmpty(text)) {
			// Empty text clears all four adapters and sends no request; the flags keep their last
			// values, but no section is visible.
			artistsAdapter.setList(null);
			albumsAdapter.setList(null);
			tracksAdapter.setList(null);
			playlistsAdapter.setList(null);

			return;
		}
		
		if (searchCallback == null) {
			searchCallback = new SearchResultCallback();
		}
		
		// The text is URL-encoded before sending; the callback decodes it again to compare it with
		// the input.
		String query = URLEncoder.encode(text);
		hasArtists = false;
		hasTracks = false;
		hasAlbums = false;
		hasPlaylists = false;
		// Four independent requests share one callback; they can complete in any order, and each
		// one updates only its own category section.
		PlaylistService.search(3, query, "artist", searchCallback);
		PlaylistService.search(3, query, "track", searchCallback);
		PlaylistService.search(3, query, "album", searchCallback);
		PlaylistService.search(3, query, "playlist", searchCallback);
	}

	@Override
	public void applyTheme() {
		super.applyTheme();
		
		int colorMoreText = ThemeColors.colorText;
		int colorArtistsTitle = ThemeColors.colorText;
		
		Drawable drawable = SkinStrings.getSkinDrawable(WAApplication.instance, 0, "icon_available_search_an");
		
		if (drawable != null) {
			int colorSearch = ThemeColors.colorSecondary;
			drawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, colorSearch);
			
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				searchIconLabel.setCompoundDrawables(null, drawable, null, null);
				searchIconLabel.setTextColor(ThemeColors.colorOverlay);
			}
		}
		
		hintText.setTextColor(ThemeColors.colorSecondary);
		
		if (moreArtistsButton != null && artistsTitle != null) {
			moreArtistsButton.setTextColor(colorMoreText);
			artistsTitle.setTextColor(colorArtistsTitle);
		}
		
		if (moreTracksButton != null && tracksTitle != null) {
			moreTracksButton.setTextColor(colorMoreText);
			tracksTitle.setTextColor(colorArtistsTitle);
		}
		
		if (moreAlbumsButton != null && albumsTitle != null) {
			moreAlbumsButton.setTextColor(colorMoreText);
			albumsTitle.setTextColor(colorArtistsTitle);
		}
		
		if (morePlaylistsButton != null && playlistsTitle != null) {
			morePlaylistsButton.setTextColor(colorMoreText);
			playlistsTitle.setTextColor(colorArtistsTitle);
		}
	}

	class SearchResultCallback implements RhapsodyCallbacks.SearchResultCallback {
		@Override
		public void onSearchResult(List list, String category, String query) {
			// Stale-result check: if the user typed "ab" and then "abc", answers tagged "ab" no
			// longer equal the input and are dropped, so only the latest query's results appear.
			query = URLDecoder.decode(query);
			// Ignore results of a query that no longer matches the input
			if (!query.equals(searchInput.getText().toString())) {
				return;
			}
			
			// Any accepted result ends the searching state, even if the other three categories
			// have not answered yet.
			searchingLayout.setVisibility(View.GONE);
			searchResultLayout.setVisibility(View.VISIBLE);
			
			// An empty or null list counts as no result and hides that category's section.
			boolean hasResult = list != null && list.size() > 0;
			if (category.equals("artist")) {
				hasArtists = hasResult;
				artistsResultLayout.setVisibility(hasArtists ? View.VISIBLE : View.GONE);
				// "More" is kept visible when the list has at least 3 items and is otherwise made
				// INVISIBLE (not GONE), so it still takes its space in the section header.
				moreArtistsButton.setVisibility(list == null || list.size() >= 3 ? View.VISIBLE : View.INVISIBLE);
				artistsAdapter.setList(list);
			} else if (category.equals("track")) {
				hasTracks = hasResult;
				tracksResultLayout.setVisibility(hasTracks ? View.VISIBLE : View.GONE);
				moreTracksButton.setVisibility(list == null || list.size() >= 3 ? View.VISIBLE : View.INVISIBLE);
				tracksAdapter.setList(list);
			} else if (category.equals("album")) {
				hasAlbums = hasResult;
				albumsResultLayout.setVisibility(hasResult ? View.VISIBLE : View.GONE);
				moreAlbumsButton.setVisibility(list == null || list.size() >= 3 ? View.VISIBLE : View.INVISIBLE);
				albumsAdapter.setList(list);
			} else if (category.equals("playlist")) {
				hasPlaylists = hasResult;
				playlistsResultLayout.setVisibility(hasPlaylists ? View.VISIBLE : View.GONE);
				morePlaylistsButton.setVisibility(list == null || list.size() >= 3 ? View.VISIBLE : View.INVISIBLE);
				playlistsAdapter.setList(list);
			}
			
			// Evaluated after every single callback; for example, if artists come back empty first
			// while the other three are still pending (flags false from runSearch), "no result"
			// shows briefly until a later category returns items.
			if (!hasArtists && !hasTracks && !hasAlbums && !hasPlaylists) {
				showEmptyView(rootView, true, SkinStrings.getSkinString(WAApplication.instance, 0, "napster_NO_Result"));
			} else {
				showEmptyView(rootView, false, null);
			}
		}
		
		@Override
		public void onSearchError(Throwable error, String category) {
			// Unlike onSearchResult, errors are not checked against the current query, so a
			// failure for an older query still hides that category and clears its adapter.
			searchingLayout.setVisibility(View.GONE);
			searchResultLayout.setVisibility(View.VISIBLE);
			
			// A failed category is treated like an empty one: its flag is cleared, its section is
			// hidden and its adapter is emptied.
			if (category.equals("artist")) {
				hasArtists = false;
				artistsResultLayout.setVisibility(View.GONE);
				artistsAdapter.setList(null);
			} else if (category.equals("track")) {
				hasTracks = false;
				tracksResultLayout.setVisibility(View.GONE);
				tracksAdapter.setList(null);
			} else if (category.equals("album")) {
				hasAlbums = false;
				albumsResultLayout.setVisibility(View.GONE);
				albumsAdapter.setList(null);
			} else if (category.equals("playlist")) {
				hasPlaylists = false;
				playlistsResultLayout.setVisibility(View.GONE);
				playlistsAdapter.setList(null);
			}
			
			// Same aggregate check as for results: the empty view appears only when none of the
			// four categories currently holds items.
			if (!hasArtists && !hasTracks && !hasAlbums && !hasPlaylists) {
				showEmptyView(rootView, true, SkinStrings.getSkinString(WAApplication.instance, 0, "napster_NO_Result"));
			} else {
				showEmptyView(rootView, false, null);
			}
		}
	}
	
	private void openMoreList(int type) {
		String keyword = searchInput.getText().toString();
		// Nothing opens for an empty keyword; the "More" fragment gets the raw (not URL-encoded)
		// text and the type code chosen in clickListener.
		if (StringUtils.isEmpty(keyword)) {
			return;
		}
		
		// The new fragment replaces this one in R.id.vfrag with true passed as the last argument,
		// and the cancel button returns with FragmentSwitcher.popBackStack.
		FragRhapsodySearchMore fragment = new FragRhapsodySearchMore();
		fragment.setKeyword(keyword);
		fragment.setType(type);
		replaceFragment(getActivity(), R.id.vfrag, fragment, true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hides the soft keyboard as the fragment goes away, so it does not stay open over the
		// next screen.
		enablePullToRefresh();
	}

	public void enablePullToRefresh() {
		// Despite its name, this only hides the soft keyboard for the search input's window; it
		// needs getActivity() to be non-null, so it is only safe while the fragment is attached.
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		
		if (data instanceof MessageMenuObject) {
			MessageMenuObject info = (MessageMenuObject)data;
			
			// When a fragment-hide message arrives, the track list is refreshed through the
			// handler, so the redraw runs after the current call returns instead of inside it.
			if (info.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (tracksAdapter != null) {
							tracksAdapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}
	
	private class SearchItemClickListener implements AdapterView.OnItemClickListener {
		private String category;
		
		public SearchItemClickListener(String category) {
			this.category = category;
		}
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (category.equals("artist")) {
				// Each branch guards against a null or empty adapter list and an out-of-range
				// position before get(), because clicks can arrive after a new query has cleared
				// or replaced the list.
				if (artistsAdapter.getList() == null || artistsAdapter.getList().size() == 0) {
					return;
				}

				if (position < 0 || position >= artistsAdapter.getList().size()) {
					return;
				}

				RhapsodyArtist artist = artistsAdapter.getList().get(position);
				FragRhapsodyArtistDetail fragment = new FragRhapsodyArtistDetail();
				fragment.setArtist(artist);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			} else if (category.equals("track")) {
				if (tracksAdapter.getList() == null || tracksAdapter.getList().size() == 0) {
					return;
				}

				if (position < 0 || position >= tracksAdapter.getList().size()) {
					return;
				}

				RhapsodyTrack track = tracksAdapter.getList().get(position);
				// A track with no album is ignored, since the track click opens that album's
				// detail page with the track marked as selected by its id.
				if (track.album == null)
					return;

				FragRhapsodyAlbumDetail fragment = new FragRhapsodyAlbumDetail();
				fragment.setSelectedTrackId(track.id);
				fragment.setAlbum(track.album);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			} else if (category.equals("album")) {
				if (albumsAdapter.getList() == null || albumsAdapter.getList().size() == 0) {
					return;
				}

				if (position < 0 || position >= albumsAdapter.getList().size()) {
					return;
				}

				RhapsodyAlbum album = albumsAdapter.getList().get(position);
				FragRhapsodyAlbumDetail fragment = new FragRhapsodyAlbumDetail();
				fragment.setAlbum(album);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			} else if (category.equals("playlist")) {
				if (playlistsAdapter.getList() == null || playlistsAdapter.getList().size() == 0) {
					return;
				}

				if (position < 0 || position >= playlistsAdapter.getList().size()) {
					return;
				}

				Playlist list = playlistsAdapter.getList().get(position);
				FragRhapsodyPlaylistTracks fragment = new FragRhapsodyPlaylistTracks();
				fragment.setPlaylist(list);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Views are told apart by identity against the fields; the type codes sent to
			// openMoreList are 0 artists, 1 tracks, 2 albums and 3 playlists.
			if (v == cancelText) {
				FragmentSwitcher.popBackStack(getActivity());
			} else if (v == clearButton) {
				searchInput.setText("");
			} else if (v == moreArtistsButton) {
				openMoreList(0);
			} else if (v == moreTracksButton) {
				openMoreList(1);
			} else if (v == moreAlbumsButton) {
				openMoreList(2);
			} else if (v == morePlaylistsButton) {
				openMoreList(3);
			}
		}
	};
}
