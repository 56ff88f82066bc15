/*
 * Shows one TIDAL "featured" category as up to four tabs: playlists, artists, albums and tracks.
 * Each tab is backed by a flat item list rebuilt from pages of 50 fetched through
 * SearchApi.requestTracks. On view creation, initViews picks the first tab the base item offers,
 * creates the adapters and calls refreshAdapter, which inflates a grid or list for the current tab
 * and fetches data when that tab is empty. Tab changes, pull-to-refresh and load-more all go
 * through checkedType and loadData, and results are merged on the main thread. Tapping an item
 * opens a detail fragment or, for tracks, plays the tab's list or hands the choice to the alarm
 * picker.
 */
package com.galsaza.view.pagesmsccontent.tidal.whatnew;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.tidal.TidalListAdapter;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.mymusic.FragTidalArtistDetail;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragTiDalWhatsNewDetail extends FragTidalBase implements Observer
{
	/**
	 * Holds the content for the current tab; refreshAdapter empties it and inflates a new grid or
	 * list layout into it. It is null until initViews runs, which is why refreshAdapter returns
	 * early in that case.
	 */
	private RelativeLayout containerLayout = null;
	
	/**
	 * Bound to the main looper so search results are merged into the lists and adapters on the UI
	 * thread, and so the loading timeouts fire there.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	private TextView titleView;
	private Button backButton;
	private Button moreButton;
	private LinearLayout tabLayout;
	
	private RadioGroup radioGroup = null;
	/**
	 * 播放列表
	 */
	private RadioButton radioPlaylists = null;
	/**
	 * 艺术家
	 */
	private RadioButton radioArtists = null;
	/**
	 * 专辑
	 */
	private RadioButton radioAlbums = null;
	/**
	 * 曲目
	 */
	private RadioButton radioTracks = null;
	
	private Resources resources = null;
	
	private TiDalMainBaseItem baseItem;
	
	/**
	 * Flattened contents shown by the adapters and indexed by click positions. Each is rebuilt
	 * from its page list after a successful load, and its size is the offset of the next request.
	 */
	private List<TiDalTracksBaseItem> playlists = new ArrayList<>();
	private List<TiDalTracksBaseItem> artists = new ArrayList<>();
	private List<TiDalTracksBaseItem> albums = new ArrayList<>();
	private List<TiDalTracksBaseItem> tracks = new ArrayList<>();
	
	/**
	 * One entry per fetched page of 50, at index offset / 50, so a page fetched again replaces its
	 * slot instead of being added twice. Example: with 100 tracks loaded the next request has
	 * offset 100, so page 2 is appended at index 2.
	 */
	private List<List<TiDalTracksBaseItem>> playlistPages = new ArrayList<>();
	private List<List<TiDalTracksBaseItem>> artistPages = new ArrayList<>();
	private List<List<TiDalTracksBaseItem>> albumPages = new ArrayList<>();
	private List<List<TiDalTracksBaseItem>> trackPages = new ArrayList<>();
	
	/**
	 * Artists and albums share albumAdapter; refreshAdapter gives it the matching list each time
	 * the tab changes.
	 */
	private TidalListAdapter playlistAdapter;
	private TidalListAdapter albumAdapter;
	private TidalListAdapter trackAdapter;
	
	/**
	 * 0: playlists, 1: artists, 2: albums, 3:tracks
	 */
	private int checkedType;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated root is kept when the view is recreated; a reused root must be detached
		// from its old parent first, because Android refuses to add a view that already has a
		// parent.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_tidal_mymisic_main, null);
		} else {
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}
		// Runs on every view creation. setListeners needs the adapters that initViews creates, and
		// updateTheme needs the radio buttons it finds.
		initViews();
		setListeners();
		setupTheme();
		return rootView;
	}
	
	/**
	 * Must be called before the view is created: initViews reads it for the title and visible
	 * tabs, and loadData and track playback return early without it.
	 */
	public void setBaseItem(TiDalMainBaseItem baseItem) {
		this.baseItem = baseItem;
	}
	
	@Override
	public void initViews() 
	{
		resources = WAApplication.instance.getResources();
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(rootView);
		tabLayout = (LinearLayout)rootView.findViewById(R.id.tabhost_layout);
		tabLayout.setVisibility(View.VISIBLE);
		containerLayout = (RelativeLayout) rootView.findViewById(R.id.vcontainer);

		radioGroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);

		radioPlaylists = (RadioButton)rootView.findViewById(R.id.radio_one);

		radioArtists = (RadioButton)rootView.findViewById(R.id.radio_two);
		radioAlbums = (RadioButton)rootView.findViewById(R.id.radio_three);

		radioTracks = (RadioButton)rootView.findViewById(R.id.radio_four);

		radioPlaylists.setText(SkinStrings.getString("tidal_Playlists"));
		radioArtists.setText(SkinStrings.getString("tidal_Artists"));
		radioAlbums.setText(SkinStrings.getString("tidal_Albums"));
		radioTracks.setText(SkinStrings.getString("tidal_Tracks"));
		
		// A tab is shown only if the item offers that content. The first available tab, in the
		// order playlists, artists, albums, tracks, becomes the initial selection.
		if(null != baseItem){
			titleView.setText(baseItem.name);
			radioPlaylists.setVisibility(baseItem.hasPlaylists? View.VISIBLE : View.GONE);
			radioArtists.setVisibility(baseItem.hasArtists? View.VISIBLE : View.GONE);
			radioAlbums.setVisibility(baseItem.hasAlbums? View.VISIBLE : View.GONE);
			radioTracks.setVisibility(baseItem.hasTracks? View.VISIBLE : View.GONE);
		
			// If the item offers no content, checked stays 0, which matches none of the buttons,
			// and checkedType keeps its previous value.
			int checked = 0;
			if(baseItem.hasPlaylists){
				checkedType = 0;
				checked = radioPlaylists.getId();
			} else if(baseItem.hasArtists){
				checkedType = 1;
				checked = radioArtists.getId();
			} else if(baseItem.hasAlbums){
				checkedType = 2;
				checked = radioAlbums.getId();
			} else if(baseItem.hasTracks){
				checkedType = 3;
				checked = radioTracks.getId();
			} 
			
			// On first creation the change listener is not attached yet, because setListeners runs
			// after initViews, so this does not rebuild the content; the refreshAdapter call below
			// does.
			radioGroup.check(checked);
		}

		setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
		setEmptyVisible(rootView, false);
		
		// New adapter instances are made on each view creation, and setListeners then attaches
		// click handlers to them.
		playlistAdapter = new TidalListAdapter(getActivity());
		albumAdapter = new TidalListAdapter(getActivity());
		trackAdapter = new TidalListAdapter(getActivity());
		// Shows the selected tab and fetches its first page if that tab's list is still empty.
		refreshAdapter();
		
	}
	
	@Override
	public void setListeners() {
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		// Playlist, album and track clicks all go to openItem, which uses checkedType to choose
		// the list the position indexes. Artist clicks also arrive here, through albumAdapter.
		playlistAdapter.setOnItemClickListener(new TidalListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				openItem(position);
			}
		});
		
		albumAdapter.setOnItemClickListener(new TidalListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				openItem(position);
			}
		});
		trackAdapter.setOnItemClickListener(new TidalListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				openItem(position);
			}
		});
		// Converts the batch to AlbumInfo, dropping items whose conversion returns null, then
		// passes it with total to the base class's track options dialog on the list view. A null
		// or empty batch is ignored.
		trackAdapter.setOnItemsLoadListener(new TidalListAdapter.OnItemsLoadListener() {
			@Override
			public void onItemsLoaded(int total, List<TiDalTracksBaseItem> list) {
				if(null == list || list.size() <= 0)
					return;
				{
					int size = list.size();
					List<AlbumInfo> _list = new ArrayList<>();
					for (int i = 0; i < size; i++) {
						AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(list.get(i));
						if(info != null){
							_list.add(info);
						}
					}
					showTrackList(_list, total);
					
					setFirstOptionVisible(false);
					refreshAddVisibility();
					setOptionVisible(5, true);
					setOptionVisible(5, true);
					setOptionVisible(8, true);
					
					refreshPlayNextEnabled();
					showOptionsDialog(listView);
				}
			}
		});
		// Maps the checked button back to checkedType, restyles the tabs and rebuilds the content.
		// An id that matches no button leaves checkedType unchanged.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == radioPlaylists.getId()) {
					checkedType = 0;
				} else if(checkedId == radioArtists.getId()) {
					checkedType = 1;
				} else if(checkedId == radioAlbums.getId()) {
					checkedType = 2;
				} else if(checkedId == radioTracks.getId()) {
					checkedType = 3;
				} 
				Log.e("FragTiDalWhatsNewDetail", "onCheckedChanged mCurrCheckedType = " + checkedType);
				updateRadioSelection();
				refreshAdapter();
			}
		});
	}

	public void setupTheme() {
		updateTheme();
	}
	
	/**
	 * position indexes the current tab's flat list, and each branch returns silently when it is
	 * past the end. Each detail fragment is added into R.id.vfrag and this fragment is hidden
	 * rather than removed, so it reappears unchanged on back.
	 */
	private void openItem(int position)
	{
		if(checkedType == 0)
		{
			if(playlists.size() > position)
			{
				FragTabGenresTracksDetail mFrag3 = new FragTabGenresTracksDetail();
				TiDalTracksBaseItem item = playlists.get(position);
				mFrag3.setItem(item, "playlists");
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mFrag3, true);
				FragmentSwitcher.hideFragment(getActivity(), this);
			}
		}
		else if(checkedType == 1)
		{
			if(artists.size() > position)
			{
				FragTidalArtistDetail mFrag3 = new FragTidalArtistDetail();
				// The artist detail screen takes a TiDalMainBaseItem, so one is built from the
				// row's artist name and Singer_ID.
				TiDalMainBaseItem item = new TiDalMainBaseItem();
				item.name = artists.get(position).artist;
				item.id = artists.get(position).Singer_ID;
				mFrag3.setArtist(item, "artists");
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mFrag3, true);
				FragmentSwitcher.hideFragment(getActivity(), this);
			}
		}
		else if(checkedType == 2)
		{
			if(albums.size() > position)
			{
				FragTabGenresTracksDetail mFrag3 = new FragTabGenresTracksDetail();
				TiDalTracksBaseItem item = albums.get(position);
				TiDalTracksBaseItem _item = TiDalTracksBaseItem.covert2TracksBaseItem(item);
				// The converted item's song_id is copied into album_id before the item is passed
				// to the detail screen as an album.
				_item.album_id = _item.song_id;
				mFrag3.setItem(_item, "albums");
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mFrag3, true);
				FragmentSwitcher.hideFragment(getActivity(), this);
			}
		}
		else{
			if(tracks.size() < position + 1)
				return;
			// Tapping the track that is already playing only shows the player
			if(!alarmMode && isCurrentAlbum(tracks.get(position)))
			{
				showLoading(false);
				return;
			}
			
			// The whole tab's list becomes the play queue, with the tapped position as the start
			// index.
			List<TiDalTracksBaseItem> list = tracks;
			if(null == list || list.size() <= 0){
				return;
				}
			int size = list.size();
			List<AlbumInfo> _list = new ArrayList<>();
			for (int i = 0; i < size; i++) {
				AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(list.get(i));
				_list.add(info);
			}
			String title = titleView.getText().toString();
			if(baseItem == null) return;
			// The queue's search URL uses offset tracks.size() and page size 50, so it starts
			// after the items already loaded; with 100 tracks the offset is 100.
			String searchUrl = TidalUrlBuilder.buildUrl("featured", baseItem.path, "tracks", tracks.size(), 50);
			SourceItemBase sourceItemBase = new SourceItemBase();
			sourceItemBase.Name = title;
			sourceItemBase.Source = "Tidal";
			sourceItemBase.SearchUrl = searchUrl;
			sourceItemBase.isRadio = false;
			if(!alarmMode)
			{
				// In normal mode playback starts and the loading indicator is shown for up to 3
				// seconds.
				PlaybackService.play(sourceItemBase, _list, position);
				showLoading(true);
			} else {
				// In alarm mode the source is named after the tapped track and given to the alarm
				// picker instead of being played.
				sourceItemBase.Name =  tracks.get(position).title + " - " + SkinStrings.getString("tidal_What_s_New");
				playSourceItem(sourceItemBase, position);
			}
		}
	}

	/**
	 * Compares title, album and artist of the selected device's current album info with the tapped
	 * track. Returns false when no device is selected.
	 */
	private boolean isCurrentAlbum(TiDalTracksBaseItem albumInfo) 
	{
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if(null == deviceItem)
			return false;
		DeviceInfoExt device = deviceItem.devInfoExt;
		return  device.albumInfo.title.equals(albumInfo.title) 
				&& device.albumInfo.album.equals(albumInfo.album) 
				&& device.albumInfo.artist.equals(albumInfo.artist);
	}
	
	/**
	 * Always shows the host's center menu, which requires the host to be a
	 * MusicContentPagersActivity. With fresh set, it also shows a loading indicator that a delayed
	 * task hides after 3 seconds.
	 */
	private void showLoading(boolean fresh)
	{
		((MusicContentPagersActivity)getActivity()).setCenterMenuVisible(true);
		if(fresh)
		{
			// AppConfig.useProgressDialog chooses between the base-class progress dialog and the
			// application-wide loading dialog. The delayed task checks the same flag, so it hides
			// the matching one.
			if(AppConfig.useProgressDialog)
			{
				dialogProgItem.cxt = getActivity();
				dialogProgItem.message = "";
				dialogProgItem.visible = true;
				dialogProgItem.bNavigationBackClick = true;
				dialogProgItem.bAutoDefineDialog = true;
				showDialogProg(dialogProgItem);
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
			}
			
			mainHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useProgressDialog)
					{
						showDefaultProgDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}
				}
			}, 3000);
		}
	}
	
	/**
	 * Builds a play list record from the source's search URL and position + 1; tapping the first
	 * track stores 1. The record goes to the alarm picker, so the host must be an
	 * AlarmMusicSelectActivity.
	 */
	private void playSourceItem(SourceItemBase item, int position) {
		org.teleal.cling.support.playqueue.callback.model.PlayListInfo temp = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
		temp.searchUrl = item.SearchUrl;
		temp.lastPlayIndex = position + 1;
		AlarmMusicItem alarmItem = new AlarmMusicItem("", temp);
		alarmItem.setName(item.Name);
		((AlarmMusicSelectActivity)getActivity()).selectAlbum(alarmItem);
	}
	
	/**
	 * Back first dismisses the progress dialog when that mode is on, then pops the fragment stack.
	 * More opens the search screen on top and hides this fragment.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	if (v == backButton) {
        		if(AppConfig.useProgressDialog)
				{
					showDefaultProgDialog();
				}
        		FragmentSwitcher.popBackStack(getActivity());
			} else if(v == moreButton){
				FragTiDalSearchMain mFrag3 = new FragTiDalSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mFrag3, true);
				FragmentSwitcher.hideFragment(getActivity(), FragTiDalWhatsNewDetail.this);
			}
        }
	};
	
	/**
	 * Applies the theme colors to the empty message, container, tab bar and radio group, then
	 * restyles the tab text and highlight. containerLayout is null-checked, but tabLayout and
	 * radioGroup are not, so initViews must have run first.
	 */
	private void updateTheme() {
		Log.e("FragTiDalWhatsNewDetail", "updateTheme...");
		setEmptyMessageColor(rootView, ThemeColors.colorOverlay);

		if (containerLayout != null) {
            containerLayout.setBackgroundColor(ThemeColors.colorContentBg);
        }
		tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
		radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
		updateTextColors();
		updateRadioSelection();
	}
	

	private void updateTextColors() {
		radioPlaylists
				.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioArtists
				.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioAlbums
				.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioTracks
				.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	}	
	
	/**
	 * Tinted tab highlight, built once on first use and reused for every later selection change.
	 */
	Drawable selectedBackground = null;
	
	private void updateRadioSelection() {
		if (selectedBackground == null) {
			selectedBackground = SkinStrings.toSkinDrawable(
					WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			selectedBackground = SkinStrings.tintDrawable(
					selectedBackground,
					ThemeColors.colorAccent);
		}
		Log.e("FragTiDalWhatsNewDetail", "updateRadioGroup..."+checkedType);
		
		// All four backgrounds are cleared first so that only the tab matching checkedType keeps
		// the highlight. A value outside 0 to 3 leaves no tab highlighted.
		radioPlaylists.setBackground(null);
		radioArtists.setBackground(null);
		radioAlbums.setBackground(null);
		radioTracks.setBackground(null);
		if (selectedBackground != null) {
			switch (checkedType) {
			case 0:
				radioPlaylists.setBackground(selectedBackground);
				break;

			case 1:
				radioArtists.setBackground(selectedBackground);
				break;

			case 2:
				radioAlbums.setBackground(selectedBackground);
				break;
			case 3:
				radioTracks.setBackground(selectedBackground);
				break;
			}
		}
	}

	/**
	 * Tracks (type 3) use a list layout with trackAdapter; the other types use a grid, with
	 * artists and albums sharing albumAdapter. initPullableViews runs after the new layout is
	 * added and before gridView, listView and pullRefreshLayout are used.
	 */
	private void refreshAdapter() 
	{
		if(null == containerLayout){
			return;
		}
		Log.e("FragTiDalWhatsNewDetail", "createAdapter CurrCheckedType = " + checkedType);
		// The previous tab's views are discarded, so each switch inflates a fresh layout and
		// attaches a new refresh listener.
		containerLayout.removeAllViews();
		boolean isEmpty = false;
		if (checkedType != 3) 
		{ 
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_gridview_downrefresh_base, null);
			containerLayout.addView(contentView);
			
			initPullableViews(rootView);
			gridView.setBackgroundColor(ThemeColors.colorContentBg);
			if(checkedType == 0)
			{
				playlistAdapter.setData(playlists, checkedType);
				gridView.setAdapter(playlistAdapter);
				isEmpty = playlists.isEmpty();
			} else if(checkedType == 1) {
				albumAdapter.setData(artists, checkedType);
				gridView.setAdapter(albumAdapter);
				isEmpty = artists.isEmpty();
			} else {
				albumAdapter.setData(albums, checkedType);
				gridView.setAdapter(albumAdapter);
				isEmpty = albums.isEmpty();
			}
		} 
		else {
			View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.frag_xmly_pagesearch_base, null);
			containerLayout.addView(contentView);
			initPullableViews(rootView);
			trackAdapter.setData(tracks, checkedType);
			listView.setAdapter(trackAdapter);
			isEmpty = tracks.isEmpty();
		}
		// Pull-down clears the current tab's items and pages, then reloads from offset 0. Pull-up
		// requests the page after the items already loaded. Both end the gesture at once, before
		// any data arrives.
		pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh(PullToRefreshLayout view) {
				Log.e("FragTiDalWhatsNewDetail", "onRefresh...");
				view.refreshCompleted();
				if(checkedType == 0)
				{
					playlists.clear();
					playlistPages.clear();
				}
				else if(checkedType == 1){
					artists.clear();
					artistPages.clear();
				}
				else if(checkedType == 2){
					albums.clear();
					albumPages.clear();
				}
				else{
					tracks.clear();
					trackPages.clear();
				}
				loadData();
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout view) {
				Log.e("FragTiDalWhatsNewDetail", "onLoadMore...");
				view.loadmoreCompleted();
				loadData();
			}
		});
		
		// Only an empty tab triggers a fetch, so switching back to a loaded tab reuses its items.
		if(isEmpty)
		{
			loadData();
		}
	}
	
	/**
	 * Requests the next page for the current tab, using that tab's item count as the offset.
	 * Example: with 0 items it asks for 50 items from offset 0 into page 0; with 50 items it asks
	 * from offset 50 into page 1. It returns without a request when no base item is set.
	 */
	private void loadData()
	{
		if(null == baseItem)
			return;
		Log.e("FragTiDalWhatsNewDetail", "searching...");
		
		if(AppConfig.useProgressDialog)
		{
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
		}
		
		// Hide the loading indicator if the request takes too long
		mainHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(AppConfig.useProgressDialog)
				{
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			}
		}, 15000);
		
		String searchKey = "";
		String trackType = "";
		int offset = 0;
		if(checkedType == 0)
		{
			trackType = "playlists";
			offset = playlists.size();
		}
		else if(checkedType == 1)
		{
			trackType = "artists";
			offset = artists.size();
		}
		else if(checkedType == 2)
		{
			trackType = "albums";
			offset = albums.size();
		}
		else{
			trackType = "tracks";
			offset = tracks.size();
		}
		// Results are loaded in pages of 50 items
		final int page = offset/50;
		Log.e("FragTiDalWhatsNewDetail", "mCurrCheckedType = " + checkedType + "offset = " + offset);
		// Results are filed under the trackType passed to onSuccess, not under the current
		// checkedType.
		SearchApi.requestTracks("featured", baseItem.path, trackType, searchKey, offset, 50, new SearchApi.TidalTracksCallback() {
			
			@Override
			public synchronized void onSuccess(final String trackType, final int total, final List<TiDalTracksBaseItem> items) {
				
				Log.e("FragTiDalWhatsNewDetail", "search success trackType = " + trackType + " total = " + total);
				
				// The indicator is hidden on success even when no items came back. The 15-second
				// task may still run later and hide it again.
				if(AppConfig.useProgressDialog)
				{
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				
				
				// A null or empty page leaves every list unchanged, so a load-more past the end
				// adds nothing.
				if(null != items)
				{
					if(!items.isEmpty()){
						Log.e("FragTiDalWhatsNewDetail", "list size = " + items.size() + "\n" + items);
						
						// Merging is posted to the main thread because the adapters are notified
						// here. page was fixed when the request was sent and selects the slot to
						// fill.
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
										synchronized (FragTiDalWhatsNewDetail.class)
										{
											switch (trackType) {
											case "playlists":
												Log.e("FragTiDalWhatsNewDetail", "mPlaylists size0 = " + playlists.size() + " page = " + page);
												// Replaces the slot if this page was loaded before,
												// otherwise appends it. The flat list is then
												// rebuilt from all pages in order, skipping null
												// pages.
												if(playlistPages.size() > page)
												{
													playlistPages.set(page, items);
												}
												else {
													playlistPages.add(items);
												}
												playlists.clear();
												for (List<TiDalTracksBaseItem> list : playlistPages) {
													if(null != list)
													{
														playlists.addAll(list);
													}
												}
												Log.e("FragTiDalWhatsNewDetail", "mPlaylists size1 = " + playlists.size());
												playlistAdapter.notifyDataSetChanged();
												break;
											case "artists":
												if(artistPages.size() > page)
												{
													artistPages.set(page, items);
												}
												else {
													artistPages.add(items);
												}
												artists.clear();
												for (List<TiDalTracksBaseItem> list : artistPages) {
													if(null != list)
													{
														artists.addAll(list);
													}
												}
												// Artists are displayed through albumAdapter, so
												// that adapter is the one notified.
												albumAdapter.notifyDataSetChanged();
												break;
											case "albums":
												Log.e("FragTiDalWhatsNewDetail", "mAlbums size0 = " + albums.size() + " page = " + page);
												if(albumPages.size() > page)
												{
													albumPages.set(page, items);
												}
												else {
													albumPages.add(items);
												}
												albums.clear();
												for (List<TiDalTracksBaseItem> list : albumPages) {
													if(null != list)
													{
														albums.addAll(list);
													}
												}
												Log.e("FragTiDalWhatsNewDetail", "mAlbums size1 = " + albums.size());
												albumAdapter.notifyDataSetChanged();
												break;
											case "tracks":
												Log.e("FragTiDalWhatsNewDetail", "mTracks size0 = " + tracks.size() + " page = " + page);
												if(trackPages.size() > page)
												{
													trackPages.set(page, items);
												}
												else {
													trackPages.add(items);
												}
												tracks.clear();
												for (List<TiDalTracksBaseItem> list : trackPages) {
													if(null != list)
													{
														tracks.addAll(list);
													}
												}
												Log.e("FragTiDalWhatsNewDetail", "mTracks size1 = " + tracks.size());
												trackAdapter.notifyDataSetChanged();
												break;

											default:
												break;
											}
										}
									}
								});
					}
				}
			}
			
			// Only hides the indicator and prints the error. The lists stay as they were, so an
			// empty tab fetches again on the next pull-down or when it is shown again.
			@Override
			public void onFailure(Throwable t) {
				if(AppConfig.useProgressDialog)
				{
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				
				t.printStackTrace();
			}
		});
	}
}
