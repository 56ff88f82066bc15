/*
 * Runs a Deezer catalogue search and shows its results in four sections: artists, albums, tracks
 * and playlists. Tapping the search bar opens a SearchPopup, and its onSearch builds a query URL
 * from the static deezerConfig and sends it through DeezerApi with SearchCallback. That response
 * lists one entry per category, and each category URL is then fetched separately. Each category
 * fills its own adapter, stores its entry for the "see all" screen and sets a has-flag, and
 * updateResultsVisibility reads those flags to choose between the result list and the empty
 * message. The shared keyword field lets late responses from an older query be dropped.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Search page built on FragDeezerBase, whose rootView, resources, handler, alarmMode, menu
 * constants and option-dialog helpers it uses directly.
 */
public class FragDeezerSearch extends FragDeezerBase {

	private Button backButton = null;
	private TextView titleView = null;
	
	private View searchHead = null;
	private TextView searchText = null;
	
	private RelativeLayout searchHintLayout = null;
	private RelativeLayout searchingLayout = null;
	private ImageView loadingIcon = null;
	private TextView loadingText = null;
	
	private TextView searchHintText = null;
	
	/**
	 * Current search term, empty until the first search. onSearch sets it, the category callbacks
	 * compare against it to drop stale responses, and the no-results message and play source use
	 * it.
	 */
	private String keyword = "";
	
	private RelativeLayout searchResultLayout = null;
	private LinearLayout artistsLayout = null;
	private Button artistsMoreButton = null;
	private ExpendListView artistsList = null;
	private ItemListAdapter artistsAdapter = null;
	/**
	 * Last entry passed to showArtists, which may be null or hold no items; the artists see-all
	 * button does nothing while it is null.
	 */
	private DeezerEntry artistsData = null;
	private LinearLayout tracksLayout = null;
	private Button tracksMoreButton = null;
	private ExpendListView tracksList = null;
	private ItemListAdapter tracksAdapter = null;
	/**
	 * Track category entry; a track click needs it for the play source's SearchUrl and ignores the
	 * tap while it is null.
	 */
	private DeezerEntry tracksData = null;
	private LinearLayout albumsLayout = null;
	private Button albumsMoreButton = null;
	private ExpendListView albumsList = null;
	private ItemListAdapter albumsAdapter = null;
	private DeezerEntry albumsData = null;
	private LinearLayout playlistsLayout = null;
	private Button playlistsMoreButton = null;
	private ExpendListView playlistsList = null;
	private ItemListAdapter playlistsAdapter = null;
	private DeezerEntry playlistsData = null;
	
	/**
	 * Views, listeners and data are set up only on the first call; later calls return the cached
	 * rootView so listeners are not bound twice. initViews must come before bindListeners, which
	 * uses searchDialog and the adapters created there.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.frag_deezer_search, null);

			initViews();
			bindListeners();
			initData();					
		}
		return rootView;
	}

	@Override
	public void initViews() {
		super.initViews();
		
		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView
				.findViewById(R.id.vmore);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Deezer_Search").toUpperCase());
		
		searchHead = rootView.findViewById(R.id.search_head);
		// This id is taken from the R class of com.jaltalor.platform, not the app's own R.
		searchText = (TextView) rootView.findViewById(com.jaltalor.platform.R.id.text);
		
		searchHintLayout = (RelativeLayout) rootView.findViewById(R.id.layout_search_hint);
		searchingLayout = (RelativeLayout) rootView.findViewById(R.id.layout_searching);
		loadingIcon = (ImageView) rootView.findViewById(R.id.iv_loading);
		loadingText = (TextView) rootView.findViewById(R.id.tv_loading);
		
		searchHintText = (TextView) rootView.findViewById(R.id.tv_search_hint);
		searchHintText.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Search_the_entire_Deezer_catalogue_for_albums__tracks__artists_and_playlists_"));
		
		scrollView = (PTRScrollView) rootView.findViewById(R.id.main_view);
		moreButton.setVisibility(View.INVISIBLE);
		
		searchText.setText(SkinStrings.getSkinText("content_Search"));
		
		initPageView(rootView);
		
		// The loading icon's background must be an AnimationDrawable, or this cast throws. It is
		// set to loop and started once here, so it is already moving whenever searchingLayout is
		// shown.
		AnimationDrawable animationDrawable = (AnimationDrawable) loadingIcon.getBackground();
		animationDrawable.setOneShot(false);
		animationDrawable.start();
		
		// The popup is created here so bindListeners can attach its SearchPopupListener
		// afterwards.
		initSearchPopup();
		
		searchResultLayout = (RelativeLayout) rootView.findViewById(R.id.layout_search_result);
		artistsLayout = (LinearLayout) rootView.findViewById(R.id.layout_artists);
		artistsMoreButton = (Button) rootView.findViewById(R.id.btn_artists);
		artistsMoreButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all_artists") + " >");
		artistsTitle = (TextView) rootView.findViewById(R.id.txt_artists);
		artistsTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Artists"));
		artistsList = (ExpendListView) rootView.findViewById(R.id.vlist_artists);
		artistsList.setDivider(null);
		artistsAdapter = new ItemListAdapter(this);
		// The 3 given here matches the size() > 3 test in showArtists and the other show methods,
		// which reveals the see-all button only when a category has more items than this.
		artistsAdapter.setMaxCount(3);
		artistsList.setAdapter(artistsAdapter);

		tracksLayout = (LinearLayout) rootView.findViewById(R.id.layout_tracks);
		tracksMoreButton = (Button) rootView.findViewById(R.id.btn_tracks);
		tracksMoreButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all_tracks") + " >");
		tracksTitle = (TextView) rootView.findViewById(R.id.txt_tracks);
		tracksTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks"));
		tracksList = (ExpendListView) rootView.findViewById(R.id.vlist_tracks);
		tracksList.setDivider(null);
		tracksAdapter = new ItemListAdapter(this);
		tracksAdapter.setMaxCount(3);
		tracksList.setAdapter(tracksAdapter);
		
		albumsLayout = (LinearLayout) rootView.findViewById(R.id.layout_albums);
		albumsMoreButton = (Button) rootView.findViewById(R.id.btn_albums);
		albumsMoreButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all_albums") + " >");
		albumsTitle = (TextView) rootView.findViewById(R.id.txt_albums);
		albumsTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Albums"));
		albumsList = (ExpendListView) rootView.findViewById(R.id.vlist_albums);
		albumsList.setDivider(null);
		albumsAdapter = new ItemListAdapter(this);
		albumsAdapter.setMaxCount(3);
		albumsList.setAdapter(albumsAdapter);
		
		playlistsLayout = (LinearLayout) rootView.findViewById(R.id.layout_playlists);
		playlistsMoreButton = (Button) rootView.findViewById(R.id.btn_playlists);
		playlistsMoreButton.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_See_all_playlists") + " >");
		playlistsTitle = (TextView) rootView.findViewById(R.id.txt_playlists);
		playlistsTitle.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Playlists"));
		playlistsList = (ExpendListView) rootView.findViewById(R.id.vlist_playlists);
		playlistsList.setDivider(null);
		playlistsAdapter = new ItemListAdapter(this);
		playlistsAdapter.setMaxCount(3);
		playlistsList.setAdapter(playlistsAdapter);
	}

	private SearchPopup searchDialog;
	
	/**
	 * The popup starts with an empty keyword; clickListener pushes the current keyword each time
	 * it is opened.
	 */
	private void initSearchPopup() {
		searchDialog = new SearchPopup(getActivity(), "deezer_search");
		searchDialog.setKeyword("");
	}
	
	/**
	 * Nothing is loaded when the page opens; content appears only after the user runs a search.
	 */
	@Override
	public void initData() {

	}

	private TextView artistsTitle;
	private TextView tracksTitle;
	private TextView albumsTitle;
	private TextView playlistsTitle;
	
	View headerView;
	private Button moreButton;

	@Override
	public void bindListeners() {
		super.bindListeners();
		
		searchHead.setOnClickListener(clickListener);
		searchText.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		
		// Runs for every search the popup submits. It updates the search bar, shows the spinner,
		// clears old sections and sends the top-level request that SearchCallback handles.
		searchDialog.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
			
			@Override
			public void onSearch(HistoryItem selHistoryItem) {
				// deezerConfig is static and shared by all instances. Until it holds an entry,
				// searches are ignored without any feedback.
				if (deezerConfig == null) return;
				
				keyword = selHistoryItem.searchKey;
				
				// The bar is switched to its active look: full width, black text, a search icon on
				// the left and a delete icon on the right.
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) searchText.getLayoutParams();
				lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
				searchText.setTextColor(resources.getColor(R.color.black));
				
				Drawable leftImg = resources.getDrawable(R.drawable.icon_search_make_f);
				// setCompoundDrawables draws a drawable only within bounds already set on it, so
				// each icon gets its minimum size as bounds first.
				leftImg.setBounds(0, 0, leftImg.getMinimumWidth(), leftImg.getMinimumHeight());
				Drawable rightImg = resources.getDrawable(R.drawable.icon_search_del_f);
				rightImg.setBounds(0, 0, rightImg.getMinimumWidth(), rightImg.getMinimumHeight());
				
				searchText.setCompoundDrawables(leftImg, null, rightImg, null);
				searchText.setText(keyword);
				
				showSearching(true, keyword);
				
				// One callback is reused across searches. Resetting retryCount gives each new
				// search its full set of retries.
				if (searchCallback == null) {
					searchCallback = new SearchCallback();
				}
				searchCallback.retryCount = 0;
				
				// The single-argument URLEncoder.encode uses the platform default charset. For
				// keyword "daft punk" and a config url B, the request becomes B?t=all&q=daft+punk.
				String format = deezerConfig.url + "?t=all&q=%s";
				String searchWord = URLEncoder.encode(keyword);
				searchUrl = String.format(format, searchWord);
				
				// Hides and empties the four sections before the request goes out. The has-flags
				// and the stored category entries keep their old values until each show method
				// runs again.
				clearResults();
				
				DeezerApi.request(searchUrl, searchCallback);
			}
		});
		
		albumsMoreButton.setOnClickListener(clickListener);
		artistsMoreButton.setOnClickListener(clickListener);
		tracksMoreButton.setOnClickListener(clickListener);
		playlistsMoreButton.setOnClickListener(clickListener);
		
		artistsAdapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
			
			@Override
			public void onItemClick(int position, List<DeezerEntry> dataList) {
				// Opens the artist detail screen for the tapped entry; a null entry at that
				// position is ignored.
				DeezerEntry artist = dataList.get(position);
				if (artist == null) return;
				
				FragDeezerArtistDetail fDetail = new FragDeezerArtistDetail();
				fDetail.setArtist(artist);
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fDetail, true);
			}
		});
		artistsAdapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
			
			@Override
			public void onItemLongClick(int position, List<DeezerEntry> dataList) {
				// Wraps the entry as a one-item album list for the options dialog and hides the
				// listed menu items. It then loads the favorite state before the dialog opens.
				DeezerEntry entry = dataList.get(position);
				if (entry == null) return;
				
				List<AlbumInfo> albums = Arrays.asList(DeezerAlbumInfo.convert(entry)); 
				FragDeezerSearch.this.showTrackList(albums, 0);
				showArtists(entry.artist);
				setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
				fetchFavoriteStatus(dataList, position);
				showOptionsDialog(rootView);
			}
		});
		
		tracksAdapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
			
			@Override
			public void onItemClick(int position, List<DeezerEntry> dataList) {
				// The tap is ignored when the position is out of range for dataList or no track
				// category entry has arrived yet.
				if (position < 0 || position >= dataList.size()) return;
				if (tracksData == null) return;
				SourceItemBase currSource = new SourceItemBase();
				// The play source describes the whole search rather than the tapped track. Name is
				// the keyword and SearchUrl is the track category's URL.
				currSource.Name = keyword;
				currSource.Source = "Deezer";
				currSource.SearchUrl = tracksData.url;
				
				// qu holds three newly made AlbumInfo objects with default fields, and the tapped
				// track reaches playQueue only as position together with currSource.
				List<AlbumInfo> qu = new ArrayList<AlbumInfo>();
				{
					for (int i = 0; i < 3; i ++) {
						AlbumInfo info = new AlbumInfo();
						qu.add(info);
					}
				}
				// isLogin is 1 only when user info exists and its msg equals "Auto_Define"; in
				// every other case, including when there is no user info, it is 0. userID is set
				// only when user info exists.
				if (AccountManager.getInstance().getUserInfo() != null) {
					currSource.userID = AccountManager.getInstance().getUserInfo().user_name;
					if (AccountManager.getInstance().getUserInfo().msg != null && (AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) ) {
						currSource.isLogin = 1;
					}else {
						currSource.isLogin = 0;
					}
				}else {
					currSource.isLogin = 0;
				}
				currSource.sourceVersion = "1.0";
				if (alarmMode) {// 设置Alarm处使用
					// LastPlayIndex is one-based, so the first row (position 0) is stored as "1".
					// The source goes to the alarm helper with one empty AlbumInfo, and the method
					// returns before any playback starts.
					currSource.LastPlayIndex = (position + 1) + "";
					AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), currSource, Arrays.asList(new AlbumInfo()));
					return;
				}
				// Outside alarm mode the queue starts at the tapped position and the loading
				// indicator is shown.
				PlaybackService.playQueue(currSource, qu, position);
				
				showLoading(true);
			}
		});
		tracksAdapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
			
			@Override
			public void onItemLongClick(int position, List<DeezerEntry> dataList) {
				// Unlike the other long-click handlers, this one makes open-artist and open-album
				// visible and refreshes the queue button before the dialog opens.
				DeezerEntry entry = dataList.get(position);
				if (entry == null) return;
				
				List<AlbumInfo> albums = Arrays.asList(DeezerAlbumInfo.convert(entry)); 
				FragDeezerSearch.this.showTrackList(albums, 0);
				setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
				showArtists(entry.artist);
				fetchFavoriteStatus(dataList, position);
				updateQueueButton();
				showOptionsDialog(rootView);
			}
		});
		
		albumsAdapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
			
			@Override
			public void onItemClick(int position, List<DeezerEntry> dataList) {
				// Opens the album detail screen for the tapped entry; a null entry is ignored.
				DeezerEntry album = dataList.get(position);
				if (album == null) return;
				
				FragDeezerAlbumDetail fDetail = new FragDeezerAlbumDetail();
				fDetail.setAlbum(album);
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fDetail, true);
			}
		});
		albumsAdapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
			
			@Override
			public void onItemLongClick(int position, List<DeezerEntry> dataList) {
				DeezerEntry entry = dataList.get(position);
				if (entry == null) return;
				
				List<AlbumInfo> albums = Arrays.asList(DeezerAlbumInfo.convert(entry)); 
				FragDeezerSearch.this.showTrackList(albums, 0);
				showArtists(entry.artist);
				setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
				fetchFavoriteStatus(dataList, position);
				showOptionsDialog(rootView);
			}
		});
		
		playlistsAdapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {
			
			@Override
			public void onItemClick(int position, List<DeezerEntry> dataList) {
				// Opens the playlist detail screen for the tapped entry; a null entry is ignored.
				DeezerEntry playlist = dataList.get(position);
				if (playlist == null) return;
				
				FragDeezerPlaylistDetail fDetail = new FragDeezerPlaylistDetail();
				fDetail.setPlaylist(playlist);
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fDetail, true);
			}
		});
		playlistsAdapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
			
			@Override
			public void onItemLongClick(int position, List<DeezerEntry> dataList) {
				DeezerEntry entry = dataList.get(position);
				if (entry == null) return;
				
				List<AlbumInfo> albums = Arrays.asList(DeezerAlbumInfo.convert(entry)); 
				FragDeezerSearch.this.showTrackList(albums, 0);
				showArtists(entry.artist);
				setItemsVisible(false, MENU_ADD_TO_PLAYLIST, MENU_REMOVE_FROM_SONGLIST, MENU_DELETE_PLAYLIST, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
				fetchFavoriteStatus(dataList, position);
				showOptionsDialog(rootView);
			}
		});

	}
	
	/**
	 * Only the four section layouts and adapters are reset here. searchResultLayout, the has-flags
	 * and the stored entries are left as they are.
	 */
	private void clearResults() {
		artistsLayout.setVisibility(View.GONE);
		artistsAdapter.setData(null);
		
		albumsLayout.setVisibility(View.GONE);
		albumsAdapter.setData(null);
		
		tracksLayout.setVisibility(View.GONE);
		tracksAdapter.setData(null);
		
		playlistsLayout.setVisibility(View.GONE);
		playlistsAdapter.setData(null);
	}
	
	/**
	 * Static, so one value serves every instance. onSearch reads its url as the base of each
	 * search request.
	 */
	public static DeezerEntry deezerConfig;
	/**
	 * One listener for the search bar, the back button and the four see-all buttons, dispatched by
	 * view identity. Opening the popup also pre-fills it with the current keyword. Each see-all
	 * button opens FragDeezerSearchResult for its stored category entry, whose title must be
	 * non-null because it is upper-cased for the heading.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == searchHead || v == searchText) {
				searchDialog.show(v);
				searchDialog.setKeyword(keyword);
			} else if (v == backButton) {
				FragmentSwitcher.popBackStack(getActivity());
			} else if (v == albumsMoreButton) {
				if (albumsData == null) return;
				FragDeezerSearchResult fSearchResult = new FragDeezerSearchResult();
				fSearchResult.setItem(albumsData);
				fSearchResult.setTitleText(albumsData.title.toUpperCase());
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fSearchResult, true);
			} else if (v == artistsMoreButton) {
				if (artistsData == null) return;
				FragDeezerSearchResult fSearchResult = new FragDeezerSearchResult();
				fSearchResult.setItem(artistsData);
				fSearchResult.setTitleText(artistsData.title.toUpperCase());
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fSearchResult, true);
			} else if (v == tracksMoreButton) {
				if (tracksData == null) return;
				FragDeezerSearchResult fSearchResult = new FragDeezerSearchResult();
				fSearchResult.setItem(tracksData);
				fSearchResult.setTitleText(tracksData.title.toUpperCase());
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fSearchResult, true);
			} else if (v == playlistsMoreButton) {
				if (playlistsData == null) return;
				FragDeezerSearchResult fSearchResult = new FragDeezerSearchResult();
				fSearchResult.setItem(playlistsData);
				fSearchResult.setTitleText(playlistsData.title.toUpperCase());
				FragDeezerBase.addFragment(getActivity(), R.id.vfrag, fSearchResult, true);
			}
		}
	};

	/**
	 * Kept in a field so SearchCallback.onFailure can resend the request. A retry uses whatever
	 * URL is stored at that moment.
	 */
	String searchUrl = "";
	SearchCallback searchCallback = null;
	
	@Override
	public void onPause() {
		super.onPause();
		
		// A popup still open when the fragment pauses is dismissed here.
		if (searchDialog != null && searchDialog.isShowing()) {
			searchDialog.dismiss();
		}
	}
	
	/**
	 * Handles the top-level search response, which holds the category entries, and resends the
	 * request on failure using its own retryCount.
	 */
	class SearchCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
		
		private int retryCount = 0;
		
		@Override
		public void onSuccess(DeezerEntry result) {
			// A null result stops the spinner and shows nothing else: showSearching also hides the
			// empty layout, and clearResults has already hidden the sections.
			if (result == null) {
				showSearching(false, null);
				return;
			}
			
			// The count is reset on a non-null result. searchCallback is reused for every
			// search, so each new search also resets the count before its first request.
			retryCount = 0;
			
			// A response whose title lacks the current keyword is dropped and the spinner stays
			// up. For example, a late reply for "queen" arriving after the user searched "abba" is
			// ignored. The check is case-sensitive and needs a non-null title.
			if (!result.title.contains(keyword)) return;
			
			showSearching(false, null);
			
			showSearchResults(result, keyword);
		}
		
		@Override
		public void onFailure(Throwable t) {
			// Failures 1, 2 and 3 each resend searchUrl. The fourth hides the spinner, logs the
			// failure and calls loginDeezer(null), so at most four requests are made per search.
			retryCount++;
			
			// retry the search up to three times before giving up
			if (retryCount <= 3) {
				DeezerApi.request(searchUrl, this);				
			} else {
				LogHelper.AppLogger.log("MUZO-UI", "Deezer FragDeezerSearch中搜索失败超过3次");
				showSearching(false, null);
				
				loginDeezer(null);
			}
		}
	}

	/**
	 * Always hides the hint and the empty layout. The spinner's visibility follows searching, and
	 * the loading text changes only when query is non-null, e.g. "Searching 'abba'...". Calls with
	 * null keep the earlier text.
	 */
	private void showSearching(boolean searching, String query) {
		searchHintLayout.setVisibility(View.GONE);
		showEmptyLayout(rootView, false, null);
		
		searchingLayout.setVisibility(searching ? View.VISIBLE : View.GONE);
		if (query != null) {
			loadingText.setText(SkinStrings.getString(WAApplication.instance, 0, "deezer_Searching") + " '" + query + "'...");
		}
	}
	
	private void showSearchResults(DeezerEntry result, String query) {
		// With no items, all four show methods get null. This hides every section and, through
		// updateResultsVisibility, shows the no-matching-results message.
		boolean success = result != null && result.data != null && result.data.items != null && result.data.items.size() > 0;
		
		if (!success) {
			showAlbums(null);
			showArtists(null);
			showTracks(null);
			showPlaylists(null);
			return;
		}
		
		List<DeezerEntry> entryList = result.data.items;
		// Each category entry is found by its id, logged with its URL, and then loaded by its own
		// request; all four requests run independently.
		DeezerEntry artistEntry = findResultByKey(entryList, "search.artist");
		LogHelper.AppLogger.log("MUZO-UI", "Deezer search artists: " + (artistEntry != null ? artistEntry.url : null));
		loadArtists(artistEntry, query);
		
		DeezerEntry albumEntry = findResultByKey(entryList, "search.album");
		LogHelper.AppLogger.log("MUZO-UI", "Deezer search albums: " + (albumEntry != null ? albumEntry.url : null));
		loadAlbums(albumEntry, query);
		
		DeezerEntry trackEntry = findResultByKey(entryList, "search.track");
		LogHelper.AppLogger.log("MUZO-UI", "Deezer search tracks: " + (trackEntry != null ? trackEntry.url : null));
		loadTracks(trackEntry, query);
		
		DeezerEntry playlistEntry = findResultByKey(entryList, "search.playlist");
		LogHelper.AppLogger.log("MUZO-UI", "Deezer search playlists: " + (playlistEntry != null ? playlistEntry.url : null));
		loadPlaylists(playlistEntry, query);
	}

	/**
	 * Linear scan by substring match on id, e.g. an id ending in "search.album" matches the key
	 * "search.album". When several ids match, the last one wins; it returns null when none match.
	 * Every non-null entry must have a non-null id.
	 */
	private DeezerEntry findResultByKey(List<DeezerEntry> entryList, String key) {
		DeezerEntry result = null;
		
		for (int i = 0; i < entryList.size() ; i++) {
			DeezerEntry entry = entryList.get(i);
			if (entry != null && entry.id.contains(key)) {
				result = entry;
			}
		}
		
		return result;
	}
	
	private void loadArtists(DeezerEntry argEntry, final String query) {
		// A missing category hides its section without a request. It does not call showArtists, so
		// hasArtists and artistsData keep their previous values.
		if (argEntry == null) {
			artistsLayout.setVisibility(View.GONE);
			artistsAdapter.setData(null);
			return;
		}
		
		// Each category request gets its own callback and retry count. query is captured here so
		// the reply can be checked against the keyword current when it arrives.
		DeezerApi.request(argEntry.url, new DeezerApi.DeezerCallback<DeezerEntry>(){
			private int retryCount = 0;
			
			@Override
			public void onSuccess(DeezerEntry result) {
				retryCount = 0;
				
				// Drops the reply if the user has searched for something else since this request
				// was sent.
				if (!keyword.equals(query)) return;
				
				showArtists(result);		
			}
					
			@Override
			public void onFailure(Throwable t) {
				retryCount++;
				
				// As with the main search, failures 1 to 3 resend the request. The fourth clears
				// the section through showArtists(null).
				if (retryCount <= 3 ) {					
					DeezerApi.request(argEntry.url, this);
				} else {
					showArtists(null);
				}
			}
			
		});
		
	}
	
	/**
	 * Same request, stale-check and retry pattern as loadArtists, applied to the album section.
	 */
	private void loadAlbums(DeezerEntry argEntry, final String query) {
		if (argEntry == null) {
			albumsLayout.setVisibility(View.GONE);
			albumsAdapter.setData(null);
			return;
		}
		
		DeezerApi.request(argEntry.url, new DeezerApi.DeezerCallback<DeezerEntry>(){
			private int retryCount = 0;
			
			@Override
			public void onSuccess(DeezerEntry result) {
				retryCount = 0;
				
				if (!keyword.equals(query)) return;
				
				showAlbums(result);		
			}
					
			@Override
			public void onFailure(Throwable t) {
				retryCount++;
				
				if (retryCount <= 3 ) {					
					DeezerApi.request(argEntry.url, this);
				} else {
					showAlbums(null);
				}
			}
			
		});
		
	}
	
	/**
	 * Same request, stale-check and retry pattern as loadArtists, applied to the track section.
	 */
	private void loadTracks(DeezerEntry argEntry, final String query) {
		if (argEntry == null) {
			tracksLayout.setVisibility(View.GONE);
			tracksAdapter.setData(null);
			return;
		}
		
		DeezerApi.request(argEntry.url, new DeezerApi.DeezerCallback<DeezerEntry>(){
			private int retryCount = 0;
			
			@Override
			public void onSuccess(DeezerEntry result) {
				retryCount = 0;
			
				if (!keyword.equals(query)) return;
				
				showTracks(result);
			}
					
			@Override
			public void onFailure(Throwable t) {
				retryCount++;
				
				if (retryCount <= 3 ) {					
					DeezerApi.request(argEntry.url, this);
				} else {
					showTracks(null);
				}
			}
			
		});
		
	}
	
	/**
	 * Same request, stale-check and retry pattern as loadArtists, applied to the playlist section.
	 */
	private void loadPlaylists(DeezerEntry argEntry, final String query) {
		if (argEntry == null) {
			playlistsLayout.setVisibility(View.GONE);
			playlistsAdapter.setData(null);
			return;
		}
		
		DeezerApi.request(argEntry.url, new DeezerApi.DeezerCallback<DeezerEntry>(){
			private int retryCount = 0;
			
			@Override
			public void onSuccess(DeezerEntry result) {
				retryCount = 0;
				
				if (!keyword.equals(query)) return;
				
				showPlaylists(result);		
			}
					
			@Override
			public void onFailure(Throwable t) {
				retryCount++;
				
				if (retryCount <= 3 ) {					
					DeezerApi.request(argEntry.url, this);
				} else {
					showPlaylists(null);
				}
			}
			
		});
		
	}
	
	/**
	 * One flag per category, set by its show method and read together by updateResultsVisibility.
	 * A category counts as present only when its entry has at least one item.
	 */
	private boolean hasArtists = false;
	private boolean hasAlbums = false;
	private boolean hasTracks = false;
	private boolean hasPlaylists = false;
	
	/**
	 * Stores the entry even when it is null or empty, because the see-all button reads
	 * artistsData. With 5 items the button is VISIBLE; with 3 or fewer it is INVISIBLE and keeps
	 * its space.
	 */
	private void showArtists(DeezerEntry result) {
		boolean hasResult = result != null && result.data != null && result.data.items != null && result.data.items.size() > 0;
		this.artistsData = result;
		if (hasResult) {
			artistsLayout.setVisibility(View.VISIBLE);
			artistsAdapter.setData(result.data.items);
			artistsMoreButton.setVisibility(result.data.items.size() > 3 ? View.VISIBLE : View.INVISIBLE);
		} else {
			artistsLayout.setVisibility(View.GONE);
			artistsAdapter.setData(null);
		}
		
		hasArtists = hasResult;
		updateResultsVisibility();
	}
	
	/**
	 * Same rules as showArtists for the album section, albumsData and hasAlbums.
	 */
	private void showAlbums(DeezerEntry result) {
		boolean hasResult = result != null && result.data != null && result.data.items != null && result.data.items.size() > 0;
		this.albumsData = result;
		if (hasResult) {
			albumsLayout.setVisibility(View.VISIBLE);
			albumsAdapter.setData(result.data.items);
			albumsMoreButton.setVisibility(result.data.items.size() > 3 ? View.VISIBLE : View.INVISIBLE);
		} else {
			albumsLayout.setVisibility(View.GONE);
			albumsAdapter.setData(null);
		}
		
		hasAlbums = hasResult;
		updateResultsVisibility();
	}
	
	/**
	 * Same rules as showArtists for the track section, tracksData and hasTracks; the track click
	 * reads tracksData.
	 */
	private void showTracks(DeezerEntry result) {
		boolean hasResult = result != null && result.data != null && result.data.items != null && result.data.items.size() > 0;
		this.tracksData = result;
		if (hasResult) {
			tracksLayout.setVisibility(View.VISIBLE);
			tracksAdapter.setData(result.data.items);
			tracksMoreButton.setVisibility(result.data.items.size() > 3 ? View.VISIBLE : View.INVISIBLE);
		} else {
			tracksLayout.setVisibility(View.GONE);
			tracksAdapter.setData(null);
		}
		
		hasTracks = hasResult;
		updateResultsVisibility();
	}
	
	/**
	 * Same rules as showArtists for the playlist section, playlistsData and hasPlaylists.
	 */
	private void showPlaylists(DeezerEntry result) {
		boolean hasResult = result != null && result.data != null && result.data.items != null && result.data.items.size() > 0;
		this.playlistsData = result;
		if (hasResult) {
			playlistsLayout.setVisibility(View.VISIBLE);
			playlistsAdapter.setData(result.data.items);
			playlistsMoreButton.setVisibility(result.data.items.size() > 3 ? View.VISIBLE : View.INVISIBLE);
		} else {
			playlistsLayout.setVisibility(View.GONE);
			playlistsAdapter.setData(null);
		}
		
		hasPlaylists = hasResult;
		updateResultsVisibility();
	}
	
	/**
	 * Runs after each category reports, so the page can switch between the empty message and the
	 * results as replies arrive. The message is the formatted skin string with the keyword
	 * inserted.
	 */
	private void updateResultsVisibility() {
		if (hasAlbums || hasArtists || hasTracks || hasPlaylists) {
			showEmptyLayout(rootView, false, null);
			searchResultLayout.setVisibility(View.VISIBLE);
		} else {
			showEmptyLayout(rootView, true, String.format(SkinStrings.getString(WAApplication.instance, 0, "deezer_No_matching_results_for_______"), keyword));
			searchResultLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject) {
			MessageMenuObject messMenuO = (MessageMenuObject)data;
			MessageMenuType menuType = messMenuO.getType();
			if (menuType == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (tracksAdapter != null)
							tracksAdapter.notifyDataSetChanged();
					}
				});
			}
		}
	}
}
