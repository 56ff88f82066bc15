/*
 * Shows Tidal tracks in a fragment with up to three tabs, where each tab keeps its own cached
 * track list and paging counters. setListData supplies the tab descriptors before the view is
 * built. onCreateView labels the tabs and creates the adapter, and onActivityCreated loads the
 * first page of tab 0. A pull at the end of the list or a switch to an uncached tab calls
 * loadTracks, whose tracksCallback merges the page into that tab's list and hands it to the
 * adapter through refreshList. One loading flag lets only one request run at a time, and
 * loadingTab records which tab that request belongs to.
 */
package com.galsaza.view.pagesmsccontent.tidal.mymusic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.SearchApi.TidalTracksCallback;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Also receives MessageMenuObject notifications through update, after the base class has handled
 * them.
 */
public class FragTabMyMusicListViewTracks extends FragTidalBase implements Observer {
	private Button btnBack = null;
	private Button btnMore = null;
	private TextView tvTitle = null;
	/**
	 * Created with the fragment and never reassigned here; every adapter update, dialog dismissal
	 * after a load and the 20 s timeout is posted through it.
	 */
	private Handler uiHandler = new Handler();
	
	private RadioGroup radioGroup = null;
	private RadioButton radioOne = null;
	private RadioButton radioTwo = null;
	private RadioButton radioThree = null;
	
	/**
	 * Number of tab descriptors stored by setListData; stays 0 if that was never called or got an
	 * empty list, which hides the whole tab bar.
	 */
	public int itemCount = 0;
	
	/**
	 * Index 0 to 2 into mainItems; it also picks which tracksTab list and which pair of counters a
	 * load or a callback uses.
	 */
	private int selectedTab = 0;
	
	private TrackListAdapter tracksAdapter = null;

	private String	title = "";
	private String	categoryId = "";
	private List<TiDalMainBaseItem>	mainItems = null;
	
	private Resources resources = null;
	
	/**
	 * Each is null until its tab gets its first non-empty page; that page's list object becomes
	 * the tab's list and later pages are added to it in place.
	 */
	private List<TiDalTracksBaseItem> tracksTab0 = null;
	private List<TiDalTracksBaseItem> tracksTab1 = null;
	private List<TiDalTracksBaseItem> tracksTab2 = null;
	
	/**
	 * Set by loadTracks and cleared by the callback or finishLoading; while it is true, further
	 * loadTracks calls return at once.
	 */
	private boolean loading = false;
	
	/**
	 * totalCount is the server total from the latest page and loadedCount is the sum of received
	 * page sizes, used as the next offset; equal and non-zero means the tab is complete.
	 */
	private int totalCount0 = 0;
	private int loadedCount0 = 0;
	
	private int totalCount1 = 0;
	private int loadedCount1 = 0;
	
	private int totalCount2 = 0;
	private int loadedCount2 = 0;
	
	private LinearLayout        tabsLayout;
	
	/**
	 * Must run before onCreateView, because initViews reads itemCount and mainItems to label the
	 * tabs. With a null or empty list the title and category are still stored, but mainItems and
	 * itemCount keep their earlier values.
	 */
	public void setListData(List<TiDalMainBaseItem> list, String title, String categoryId) {
		this.title = title;
		this.categoryId = categoryId;
		
		if (list == null || list.size() <= 0) {
			return;
		}
		
		int size = list.size();
		// Copies the entries into a new list, so later changes to the caller's list do not change
		// the tabs.
		mainItems = new ArrayList<TiDalMainBaseItem>();
		for (int i = 0; i < size; i++) {
			TiDalMainBaseItem item = list.get(i);
			mainItems.add(item);
		}
		
		itemCount = mainItems.size();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		
		if (null == rootView)
		{
			rootView = inflater.inflate(R.layout.frag_tidal_mymusic_listview_tracks, null);    	
		}
		else
		{
			if (rootView.getParent() != null)
			{
				((ViewGroup)rootView.getParent()).removeView(rootView);
			}
		}
		// These run on every view creation, so each time a new TrackListAdapter replaces the old
		// one and starts empty until refreshList fills it.
		initViews();
		bindListeners();
		applyTheme();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// On first creation loadedCount0 is 0, so tab 0 starts from offset 0; without tab data
		// only the empty placeholder is shown.
		if (mainItems != null && mainItems.size() > 0) {
			loadTracks(mainItems.get(0).path, categoryId, loadedCount0);
		} else {
			setEmptyVisible(rootView, true);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Re-applies the pull mode and loading text color; it relies on resources, which initViews
		// sets.
		if (listView != null) {
			listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
			listView.getLoadingLayoutProxy().setLoadingTextColor(resources.getColorStateList(R.color.gray_light));
			listView.setJustScrolling(false);
		}
	}
	
	@Override
	public void onDestroy() {
		// Drops a pending timeout so it cannot run its dialog handling after the fragment is
		// destroyed.
		uiHandler.removeCallbacks(loadTimeout);
		super.onDestroy();
	}

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		
		btnBack = (Button)rootView.findViewById(R.id.vback);
		tvTitle = (TextView)rootView.findViewById(R.id.vtitle);
		btnMore = (Button)rootView.findViewById(R.id.vmore);
		btnMore.setVisibility(View.VISIBLE);
		
		initPageView(rootView);

        tabsLayout = (LinearLayout)rootView.findViewById(R.id.tabhost_layout);
		tabsLayout.setVisibility(View.VISIBLE);

		radioGroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);
		radioOne = (RadioButton)rootView.findViewById(R.id.radio_one);
		radioTwo = (RadioButton)rootView.findViewById(R.id.radio_two);
		radioThree = (RadioButton)rootView.findViewById(R.id.radio_three);
		
		// Only the first three descriptors get a radio button; later ones are ignored. Example:
		// itemCount 2 labels radios one and two and hides radio three, and itemCount 1 also hides
		// the whole tab bar.
		for (int i = 0; i < itemCount; i++) {
			TiDalMainBaseItem mainTempItem = mainItems.get(i);
			String tabText = mainTempItem.name;
			
			if (i == 0) {
				radioOne.setText(tabText);
			} else if (i == 1) {
				radioTwo.setText(tabText);
			} else if (i == 2) {
				radioThree.setText(tabText);
			}
		}
		if (itemCount < 3) {
			radioThree.setVisibility(View.GONE);
		}
		
		if (itemCount <= 1) {
			hideTabs();
		}
		
		listView = (PTRListView)rootView.findViewById(R.id.vlist);
		// Pulling at the bottom of the list calls onRefresh, which loads the next page of the
		// selected tab.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getLoadingLayoutProxy().setLoadingTextColor(resources.getColorStateList(R.color.gray_light));
		
		listView.getRefreshableView().setScrollingCacheEnabled(false);
		
		tvTitle.setText(title);
		
		setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
		setEmptyVisible(rootView, false);
		
		tracksAdapter = new TrackListAdapter(getActivity(), -1);
		tracksAdapter.setAlarmMode(alarmMode);
		tracksAdapter.setShowMoreButton(true);
		
		listView.setAdapter(tracksAdapter);
	}

	@Override
	public void bindListeners() {
		btnMore.setOnClickListener(clickListener);
		btnBack.setOnClickListener(clickListener);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// Without tab data nothing can be requested, so only the pull animation is ended.
				if (mainItems == null) {
					loadMoreDone();
					return;
				}
				// Each tab continues at its own loadedCount. Example: tab 1 holding 100 tracks
				// asks for offset 100.
				if (selectedTab == 0) {
					loadTracks(mainItems.get(0).path, categoryId, loadedCount0);
				} else if (selectedTab == 1) {
					loadTracks(mainItems.get(1).path, categoryId, loadedCount1);
				} else if (selectedTab == 2) {
					loadTracks(mainItems.get(2).path, categoryId, loadedCount2);
				}
			}
			
		});
		
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				// A tab with cached tracks is shown without a request; otherwise offset 0 is
				// loaded. If a load is already running, loadTracks returns, and the running
				// request's callback later sees that loadingTab differs and loads the selected
				// tab.
				if (id == radioOne.getId()) {
					selectedTab = 0;
					
					if (tracksTab0 != null && tracksTab0.size() > 0) {
						refreshList(tracksTab0);
					} else {
						loadTracks(mainItems.get(0).path, categoryId, 0);
					}
				} else if (id == radioTwo.getId()) {
					selectedTab = 1;
					
					if (tracksTab1 != null && tracksTab1.size() > 0) {
						refreshList(tracksTab1);
					} else {
						loadTracks(mainItems.get(1).path, categoryId, 0);
					}
				} else if (id == radioThree.getId()) {
					selectedTab = 2;
					
					if (tracksTab2 != null && tracksTab2.size() > 0) {
						refreshList(tracksTab2);
					} else {
						loadTracks(mainItems.get(2).path, categoryId, 0);
					}
				}
				highlightTab(selectedTab);
			}
		});
		
		tracksAdapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {

			@Override
			public void onTrackClick(int position) {
				// Builds the play queue from the adapter's current list, leaving out tracks whose
				// conversion gives null.
				List<TiDalTracksBaseItem> list = tracksAdapter.getTracks();
				if (list == null || list.size() <= 0) {
					return;
				}
				
				int size = list.size();
				List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
				for (int i = 0; i < size; i++) {
					TiDalTracksBaseItem tTempItem = list.get(i);
					
					AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(tTempItem);
					if (info != null) {
						albums.add(info);
					}
				}
				
				// Describes the queue's source with page size 50. Tab 0 uses the artist id and
				// loadedCount0; tabs 1 and 2 use genres with the tab's path, categoryId and
				// loadedCount. Example: tab 2 with loadedCount2 50 gives buildUrl("genres", path,
				// categoryId, 50, 50).
				String url = TidalUrlBuilder.buildUrl("artists", mainItems.get(0).id + "", 
						loadedCount0, 50);
				if (selectedTab == 1) {
					url = TidalUrlBuilder.buildUrl("genres", mainItems.get(1).path, categoryId, loadedCount1, 50);
				} else if (selectedTab == 2) {
					url = TidalUrlBuilder.buildUrl("genres", mainItems.get(2).path, categoryId, loadedCount2, 50);
				}
				
				SourceItemBase source = new SourceItemBase();
				source.Name = title;
				source.Source = "Tidal";
				source.SearchUrl = url;
				source.isRadio = false;
				
				// In alarm mode the track is handed to alarm selection instead of starting
				// playback.
				if (alarmMode) {
					openAlarmMusicSelect(source, albums, position);
				} else {
					TiDalGetUserInfoItem gItem = TidalAccountManager.getInstance().getUserInfo();
					// A user info message equal to "Auto_Define" marks the source as logged in and
					// carries the user id; any other case, including no user info, sends isLogin
					// 0.
					if (gItem != null && gItem.msg != null && gItem.msg.equals("Auto_Define")) {
						source.isLogin = 1;
						source.userID = gItem.userId;
					} else {
						source.isLogin = 0;
					}
					
					PlaybackService.play(source, albums, position, new Object[0]);
					
					showPlayView();
				}
			}
			
		});
		
		// The adapter passes its list; it is converted the same way as for a click, stored with
		// showTrackList, and the options dialog is set up before it is shown over the list.
		tracksAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {

			@Override
			public void onTrackAction(int position, List<TiDalTracksBaseItem> list) {
				if (list == null || list.size() <= 0) {
					return;
				}
				int size = list.size();
				List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
				for (int i = 0; i < size; i++) {
					TiDalTracksBaseItem tTempItem = list.get(i);
					
					AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(tTempItem);
					if (info != null) {
						albums.add(info);
					}
				}
				showTrackList(albums, position);

				setFirstOptionVisible(false);
				refreshAddVisibility();
				setOptionVisible(5, true);
				setOptionSixVisible(true);
				setOptionSevenVisible(true);
				showOptionsDialog(listView);
			}
			
		});
	}

	@Override
	public void applyTheme() {
		setRefreshModes();
	}
	
	/**
	 * Colors the tab bar and radio group from the theme, then puts the highlight on the selected
	 * tab, which keeps the highlight after the view is recreated.
	 */
	private void setRefreshModes() {

		tabsLayout.setBackgroundColor(ThemeColors.colorContentBg);

		radioGroup.setBackgroundColor(ThemeColors.colorContentBg);

		applyTabTextColor();

		// The selected tab is highlighted on each view creation.
		highlightTab(selectedTab);
    }

	/**
	 * Each of the three radios gets its own state list built from the same two theme colors.
	 */
	private void applyTabTextColor() {
		radioOne.setTextColor(SkinStrings.createColorStateList(
				ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioTwo.setTextColor(SkinStrings.createColorStateList(
				ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioThree.setTextColor(SkinStrings.createColorStateList(
				ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	}

	/**
	 * Built on first use and then reused, so its tint is ThemeColors.colorAccent as it was at that
	 * first call.
	 */
	Drawable tabBackground = null;
    private void highlightTab(int selection) {
    	
    	if (null == tabBackground) {
    		tabBackground = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);
    		tabBackground =  SkinStrings.wrapDrawable(tabBackground);
    		tabBackground = SkinStrings.tintDrawable(tabBackground,
    				ThemeColors.colorAccent);
    	}
    	
    	// All three are cleared first, so only the selected radio carries the one shared drawable;
    	// a selection outside 0 to 2 leaves every tab plain.
    	radioOne.setBackground(null);
		radioTwo.setBackground(null);
		radioThree.setBackground(null);

		if (tabBackground != null) {
			if (selection == 0) {
				radioOne.setBackground(tabBackground);
			} else if (1 == selection) {
				radioTwo.setBackground(tabBackground);
			} else if (2 == selection) {
				radioThree.setBackground(tabBackground);
			}
		}
    }
    
	/**
	 * The change is posted to the handler rather than applied at once.
	 */
	private void hideTabs() {
		if (uiHandler == null) {
			return;
		}
		
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
					tabsLayout.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Tab that the running request was issued for; the callbacks compare it with selectedTab to
	 * spot a tab switch during the load.
	 */
	private int loadingTab = 0;
	
	/**
	 * Runs 20 s after a load starts if nothing cancelled it. It only hides the dialog and leaves
	 * loading as it is.
	 */
	private final Runnable loadTimeout = new Runnable() {
		
		@Override
		public void run() {
			if (AppConfig.useCustomLoading) {
				showDefaultProgDialog();
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		}
	};
	
	/**
	 * Loads offset 0 for the selected tab only when that tab has nothing cached; a cached tab was
	 * already shown by the tab listener.
	 */
	private void loadSelectedTab() {
		if (selectedTab == 0 && (tracksTab0 == null || tracksTab0.size() <= 0)) {
			loadTracks(mainItems.get(0).path, categoryId, 0);
		} else if (selectedTab == 1 && (tracksTab1 == null || tracksTab1.size() <= 0)) {
			loadTracks(mainItems.get(1).path, categoryId, 0);
		} else if (selectedTab == 2 && (tracksTab2 == null || tracksTab2.size() <= 0)) {
			loadTracks(mainItems.get(2).path, categoryId, 0);
		}
	}
	
	/**
	 * type is the tab's path and is used only for tabs 1 and 2; tab 0 requests artist items by
	 * mainItems.get(0).id. All requests ask for 50 items.
	 */
	private void loadTracks(String type, String categoryId, int offset) {
		
		if (loading) {
			return;
		}
		beforeLoad();
		loading = true;
		// Recorded before the request so the callback can tell whether the page still belongs to
		// the shown tab.
		loadingTab = selectedTab;
		
		if (AppConfig.useCustomLoading) {
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
		}
		
		// Hide the loading dialog after 20 s at the latest
		uiHandler.removeCallbacks(loadTimeout);
		uiHandler.postDelayed(loadTimeout, 20000);

		setEmptyVisible(rootView, false);

		if (selectedTab == 0) {
			// Before the first response the total is 0, so the first request always goes out.
			// Example: a total of 120 reached by pages of 50, 50 and 20 makes the next pull end
			// without a request.
			if ((totalCount0 == loadedCount0) && (totalCount0 != 0)) {
				finishLoading();
			} else {
				SearchApi.getArtistItems("artists", "" + mainItems.get(0).id, 
						"320x320", "Tracks",
						offset, 50, tracksCallback);
			}
		} else if (selectedTab == 1) {
			if ((totalCount1 == loadedCount1) && (totalCount1 != 0)) {
				finishLoading();
			} else {
				SearchApi.requestTracks("genres", type, categoryId, 
						"320x320", offset, 50, tracksCallback);
			}
		} else if (selectedTab == 2) {
			if ((totalCount2 == loadedCount2) && (totalCount2 != 0)) {
				finishLoading();
			} else {
				SearchApi.requestTracks("genres", type, categoryId, 
						"320x320", offset, 50, tracksCallback);
			}
		}

		
	}
	
	/**
	 * removeCallbacksAndMessages(null) also drops the timeout and any queued list updates. loading
	 * stays true until the posted runnable runs.
	 */
	private void finishLoading() {
		if (uiHandler == null) {
			if (AppConfig.useCustomLoading) {
				showDefaultProgDialog();
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			loadMoreDone();
			return;
		}
		uiHandler.removeCallbacksAndMessages(null);
		
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				if (AppConfig.useCustomLoading) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				loading = false;
				loadMoreDone();
			}
		});
	}
	
	Button.OnClickListener clickListener = new Button.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Back pops the back stack; More adds the search fragment into R.id.vfrag and hides
			// this one.
			if (v == btnBack) {
				if (AppConfig.useCustomLoading) {
					showDefaultProgDialog();
				}
				FragmentSwitcher.popBackStack(getActivity());
			} else if (v == btnMore) {
				FragTiDalSearchMain frag = new FragTiDalSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
				FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicListViewTracks.this);
			}
		}
		
	};
	
	TidalTracksCallback tracksCallback = new TidalTracksCallback() {
		
		@Override
		public void onSuccess(final String type, final int totalCount, final List<TiDalTracksBaseItem> lists) {
			// Dismisses the dialog and clears loading before anything is checked, so even a
			// dropped page ends the load.
			if (AppConfig.useCustomLoading) {
				showDefaultProgDialog();
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			loading = false;
			loadMoreDone();
			
			if (uiHandler == null) {
				return;
			}
			
			// The page goes to the tab it was requested for. If another tab is selected now, the
			// page is dropped and the selected tab is loaded.
			if (loadingTab != selectedTab) {
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						loadSelectedTab();
					}
				});
				return;
			}
			if (selectedTab == 0) {
				// An empty page leaves the counters unchanged and shows the placeholder only if
				// the tab has no tracks yet.
				if (lists == null || lists.size() <= 0) {
					if (tracksTab0 == null || tracksTab0.size() <= 0) {
						setEmptyVisible(rootView, true);
					}
					return;
				}
				setEmptyVisible(rootView, false);
				
				// Replaced with each page's reported total, not accumulated.
				totalCount0 = totalCount;
				
				// Tab 0 filters repeats by song_id through appendTracks; tabs 1 and 2 use
				// filterNewTracks, which takes the response type into account.
				if (tracksTab0 == null) {
					tracksTab0 = lists;
					loadedCount0 += lists.size();
				} else {
					appendTracks(lists);
				}
				
				refreshList(tracksTab0);
				
			} else if (selectedTab == 1) {
				if (lists == null || lists.size() <= 0) {
					if (tracksTab1 == null || tracksTab1.size() <= 0) {
						setEmptyVisible(rootView, true);
					}
					return;
				}
				setEmptyVisible(rootView, false);
				
				totalCount1 = totalCount;
				
				if (tracksTab1 == null) {
					tracksTab1 = lists;
					loadedCount1 += lists.size();
				} else {
					// Only tracks the tab does not already hold are added; loadedCount counts
					// the whole page, so it follows the server's offset.
					List<TiDalTracksBaseItem> lists1 = filterNewTracks(type, lists);
					if (lists1 != null) {
						loadedCount1 += lists.size();
						tracksTab1.addAll(lists1);
					}
				}
				
				refreshList(tracksTab1);
			} else if (selectedTab == 2) {
				if (lists == null || lists.size() <= 0) {
					if (tracksTab2 == null || tracksTab2.size() <= 0) {
						setEmptyVisible(rootView, true);
					}
					return;
				}
				setEmptyVisible(rootView, false);
				
				totalCount2 = totalCount;
				
				if (tracksTab2 == null) {
					tracksTab2 = lists;
					loadedCount2 += lists.size();
				} else {
					List<TiDalTracksBaseItem> lists2 = filterNewTracks(type, lists);
					if (lists2 != null) {
						loadedCount2 += lists.size();
						tracksTab2.addAll(lists2);
					}
				}
				
				refreshList(tracksTab2);
			}
		}

		@Override
		public void onFailure(Throwable error) {
			loading = false;
			loadMoreDone();
			
			if (uiHandler == null) {
				if (AppConfig.useCustomLoading) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				return;
			}
			uiHandler.post(new Runnable() {

				@Override
				public void run() {
					if (AppConfig.useCustomLoading) {
						showDefaultProgDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}
					// A tab switch during the failed load triggers a load for the selected tab
					// when it has no cache.
					if (loadingTab != selectedTab) {
						loadSelectedTab();
					}
					if (tracksAdapter == null) {
						return;
					}
					
					// The placeholder follows what the adapter holds, not the failed tab's list.
					List<TiDalTracksBaseItem> list = tracksAdapter.getTracks();
					if (list != null && list.size() > 0) {
						setEmptyVisible(rootView, false);
					} else {
						setEmptyVisible(rootView, true);
					}
				}
				
			});
		}
	};
	
	// Returns the tracks of the new page that the selected tab does not hold yet
	private List<TiDalTracksBaseItem> filterNewTracks(String type, List<TiDalTracksBaseItem> pageTracks) {
		// When the selected tab holds no tracks, the page list itself is returned; otherwise a new
		// list is built.
		List<TiDalTracksBaseItem> list = pageTracks;
		
		if (selectedTab == 0) {
			if (tracksTab0 == null || tracksTab0.size() == 0) {
				list = pageTracks;
				return list;
			} else {
				list = new ArrayList<TiDalTracksBaseItem>();
				
				int sizeOfTemp = pageTracks.size();
				
				for (int i = 0; i < sizeOfTemp; i++) {
					TiDalTracksBaseItem tTempItem = pageTracks.get(i);
					
					int sizeOfTracks = tracksTab0.size();
					
					boolean exist = false;
					
					for (int j = 0; j < sizeOfTracks; j++) {
						TiDalTracksBaseItem track = tracksTab0.get(j);

						// For the "playlists" type, tracks are matched by uuid; for any other
						// type, by song_id. Example: a tab holding song_ids 1, 2, 3 and a page of
						// 3, 4 gives [4].
						if (type.equals("playlists")) {
							if (track instanceof TiDalPlaylistsTracksItem && ((TiDalPlaylistsTracksItem)track).uuid.equals(((TiDalPlaylistsTracksItem)tTempItem).uuid)) {
								exist = true;
								break;
							}
						} else {
							if (track.song_id == tTempItem.song_id) {
								exist = true;
								break;
							}
						}
					}
					
					// Items are added to the result, not to the tab, so a song_id repeated inside
					// the page itself passes twice.
					if (exist == false) {
						list.add(tTempItem);
					}
				}
			}
		} else if (selectedTab == 1) {
			if (tracksTab1 == null || tracksTab1.size() == 0) {
				list = pageTracks;
				return list;
			} else {
				list = new ArrayList<TiDalTracksBaseItem>();
				
				int sizeOfTemp = pageTracks.size();
				
				for (int i = 0; i < sizeOfTemp; i++) {
					TiDalTracksBaseItem tTempItem = pageTracks.get(i);
					
					int sizeOfTracks = tracksTab1.size();
					
					boolean exist = false;
					
					for (int j = 0; j < sizeOfTracks; j++) {
						TiDalTracksBaseItem track = tracksTab1.get(j);

						if (type.equals("playlists")) {
							if (track instanceof TiDalPlaylistsTracksItem && ((TiDalPlaylistsTracksItem)track).uuid.equals(((TiDalPlaylistsTracksItem)tTempItem).uuid)) {
								exist = true;
								break;
							}
						} else {
							if (track.song_id == tTempItem.song_id) {
								exist = true;
								break;
							}
						}
					}
					
					if (exist == false) {
						list.add(tTempItem);
					}
				}
			}
		} else if (selectedTab == 2) {
			if (tracksTab2 == null || tracksTab2.size() == 0) {
				list = pageTracks;
				return list;
			} else {
				list = new ArrayList<TiDalTracksBaseItem>();
				
				int sizeOfTemp = pageTracks.size();
				
				for (int i = 0; i < sizeOfTemp; i++) {
					TiDalTracksBaseItem tTempItem = pageTracks.get(i);
					
					int sizeOfTracks = tracksTab2.size();
					
					boolean exist = false;
					
					for (int j = 0; j < sizeOfTracks; j++) {
						TiDalTracksBaseItem track = tracksTab2.get(j);

						if (type.equals("playlists")) {
							if (track instanceof TiDalPlaylistsTracksItem && ((TiDalPlaylistsTracksItem)track).uuid.equals(((TiDalPlaylistsTracksItem)tTempItem).uuid)) {
								exist = true;
								break;
							}
						} else {
							if (track.song_id == tTempItem.song_id) {
								exist = true;
								break;
							}
						}
					}
					
					if (exist == false) {
						list.add(tTempItem);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Adds new tracks to the first tab, skipping song_ids it already holds. loadedCount0 counts
	 * the whole page. Example: a second page of 50 with 2 repeats raises loadedCount0 from 50
	 * to 100, and 100 becomes the next offset.
	 */
	private void appendTracks(List<TiDalTracksBaseItem> lists) {
		int sizeOfTemp = lists.size();
		loadedCount0 += sizeOfTemp;
		
		for (int i = 0; i < sizeOfTemp; i++) {
			TiDalTracksBaseItem tTempItem = lists.get(i);
			
			// The size is read again for each page item, so an item added earlier from the same
			// page also counts as present; a page with song_id 7 twice adds it once.
			int sizeOfTracks = tracksTab0.size();
			
			boolean exist = false;
			
			for (int j = 0; j < sizeOfTracks; j++) {
				TiDalTracksBaseItem track = tracksTab0.get(j);
				
				if (track.song_id == tTempItem.song_id) {
					exist = true;
					break;
				}
			}
			
			if (exist == false) {
				tracksTab0.add(tTempItem);
			}
		}
	}

	/**
	 * Posted to the handler, so the adapter is changed where the handler runs; the pull animation
	 * is ended in the same step.
	 */
	private void refreshList(final List<TiDalTracksBaseItem> list) {
		if (uiHandler == null) {
			return;
		}
		uiHandler.post(new Runnable() {
			
			@Override
			public void run() {
				listView.onRefreshComplete();
				// The adapter gets the tab's list object itself, so later in-place additions show
				// once the adapter is notified again.
				tracksAdapter.setTracks(list);
				tracksAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject) {
			if (((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				if (tracksAdapter == null) {
					return;
				}
				
				List<TiDalTracksBaseItem> list = tracksAdapter.getTracks();
				if (list == null || list.size() <= 0) {
					return;
				}
				
				refreshList(list);
			}
		}
	}

	/**
	 * Called at the start of each loadTracks that is not blocked; its body is empty here.
	 */
	private void beforeLoad() {}
}
