/*
 * Shows a tabbed grid of featured playlists or albums. There are up to three tabs, taken from the
 * section items given to setData, and each tab pages its own list through SearchApi.requestTracks.
 * setData must run before the view is built, because initViews labels and hides tabs from its
 * filtered list, and onActivityCreated then requests tab one's first page. Each tab keeps its own
 * list, server total and fetched count, and load-more asks for 50 more items starting at that
 * count until count reaches total. A shared loading flag, a request sequence number and a 20
 * second timeout runnable control the loading indicator and drop replies meant for a tab that is
 * no longer selected.
 */
package com.galsaza.view.pagesmsccontent.tidal.whatnew;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.search.FragTiDalSearchMain;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that menu messages reach update, which forwards them to the base
 * fragment.
 */
public class FragTabWhatsNewGridViewTracks extends FragTidalBase implements Observer{
	
	// header views
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private Handler handler = new Handler();
	
	
	private RadioGroup tabGroup = null;
	private RadioButton radioOne = null;
	private RadioButton radioTwo = null;
	private RadioButton radioThree = null;
	private LinearLayout tabLayout;
	/**
	 * Number of sections kept by setData. With 3 or more, all tabs show; with 2, the third radio
	 * is hidden; with 0 or 1, the whole tab bar is hidden.
	 */
	public int itemCount = 0;
	/**
	 * Selected tab index, 0 to 2. It picks the mainItems entry and which list, total and count
	 * loadTracks and the callbacks read and write.
	 */
	private int currentTab = 0;
	private AlbumGridAdapter adapter = null;
	private String title = "";
	private String contentType = "";
	/**
	 * Sections filtered by contentType, where entry i backs tab i and supplies the path requested
	 * for it.
	 */
	private List<TiDalMainBaseItem> mainItems = null;
	private Resources resources = null;
	/**
	 * Null until a tab's first non-empty page arrives. That first page list is kept as is, later
	 * pages are appended to it, and the adapter is handed this same list.
	 */
	private List<TiDalTracksBaseItem> tabOneTracks = null;
	private List<TiDalTracksBaseItem> tabTwoTracks = null;
	private List<TiDalTracksBaseItem> tabThreeTracks = null;
	
	/**
	 * True while a request is pending; loadTracks returns at once while it is set.
	 */
	private boolean loading = false;
	/**
	 * Posted 20 seconds after each request as a fallback that turns the loading indicator off if
	 * no callback has done so yet; the callbacks and finishLoading remove it before doing their
	 * own teardown.
	 */
	private final Runnable loadingTimeout = new Runnable(){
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
	 * Bumped on every tab change and captured by each request. Example: tab one sends with seq 0,
	 * the user taps tab two so seq becomes 1, and tab one's reply sees 0 != 1 and is not applied.
	 */
	private int requestSeq = 0;
	
	/**
	 * Total is the totalCount the server last reported for a tab, and count is how many items have
	 * been appended, which is also the next offset. Example: total 120 with pages of 50, 50 and 20
	 * gives counts 50, 100 and 120, so the next load-more stops. The nonzero test lets an
	 * untouched tab, where 0 == 0, still send its first request.
	 */
	private int tabOneTotal = 0;
	private int tabOneCount = 0;
	private int tabTwoTotal = 0;
	private int tabTwoCount = 0;
	private int tabThreeTotal = 0;
	private int tabThreeCount = 0;
	
	/**
	 * Keeps only sections that have content of the given type. When items is null or empty,
	 * mainItems and itemCount keep their previous values.
	 */
	public void setData(List<TiDalMainBaseItem> items, String title, String contentType) {
		this.title = title;
		this.contentType = contentType;
		if (items != null && items.size() > 0) {
			int count = items.size();
			mainItems = new ArrayList<TiDalMainBaseItem>();
			for (int i = 0; i < count; i++) {
				TiDalMainBaseItem item = items.get(i);
				// A contentType other than "playlists" or "albums" keeps nothing, so itemCount
				// becomes 0 and onActivityCreated shows the empty view.
				if (contentType.equals("playlists")) {
					if (item.hasPlaylists) {
						mainItems.add(item);
					}
				} else if (contentType.equals("albums")) {
					if (item.hasAlbums) {
						mainItems.add(item);
					}
				}
			}
			itemCount = mainItems.size();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated view is kept across view recreation. It is detached from its old parent
		// first, because Android will not add a view that still has a parent to another container.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_tidal_whatsnew_gridview_tracks, null);
		}else{
			if(rootView.getParent() != null){
    			((ViewGroup)rootView.getParent()).removeView(rootView);
    		}
		}
		// Order matters: initViews finds the views and creates the adapter, bindListeners needs
		// that adapter to attach the grid click listener, and setupViews styles the tabs.
		initViews();
		bindListeners();
		setupViews();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mainItems != null && mainItems.size() > 0) {
			// When the fragment comes back with cached tab-one items, those are shown at once and
			// the next page is asked for from tabOneCount. On a fresh fragment the count is 0, so
			// the first page starts at offset 0.
			if (tabOneTracks != null && tabOneTracks.size() > 0) {
				updateAdapter(tabOneTracks);
			}
			loadTracks(mainItems.get(0).path, tabOneCount, contentType);
		} else {
			setEmptyVisible(rootView, true);
		}
	}
	
	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		backButton = (Button)rootView.findViewById(R.id.vback);
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(rootView);
		
		tabLayout = (LinearLayout)rootView.findViewById(R.id.tabhost_layout);
		tabLayout.setVisibility(View.VISIBLE);	
		tabGroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);
		
		radioOne = (RadioButton)rootView.findViewById(R.id.radio_one);
		radioTwo = (RadioButton)rootView.findViewById(R.id.radio_two);
		radioThree = (RadioButton)rootView.findViewById(R.id.radio_three);
		// Only the first three sections get a label; any further ones have no tab.
		for (int i = 0; i < itemCount; i++) {
			String title = SkinStrings.formatText(mainItems.get(i).name);
			if (i == 0) {
				radioOne.setText(title);
			} else if (i == 1) {
				String name = SkinStrings.formatText(mainItems.get(i).name);
				radioTwo.setText(name);
			} else if (i == 2) {
				radioThree.setText(title);
			}
		}
		
		if (itemCount < 3) {
			radioThree.setVisibility(View.GONE);
		}
		
		// The tab bar is hidden through the handler, so the change is applied after the current
		// layout pass has started.
		if (itemCount <= 1) {
			hideTabLayout();
		} 
		
		setEmptyVisible(rootView, false);
		titleView.setText(title.toUpperCase());
		setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
		setEmptyVisible(rootView, false);
		// The adapter begins empty; updateAdapter gives it a tab's list later.
		adapter = new AlbumGridAdapter(getActivity(), contentType, -1);
		gridView.setAdapter(adapter);
	}
	
	@Override
	public void bindListeners() {
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);	
		pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout p) {
				// A pull-down only ends the gesture and clears the adapter's refreshing state;
				// nothing is reloaded.
				if(p != null){
					p.refreshCompleted();
				}
				if(adapter == null) return;			
				adapter.setRefreshing(false);
			}
			
			@Override
			public void onLoadMore(PullToRefreshLayout p) {
				p.loadmoreCompleted();
				// Guards tabs with no matching section. The offset passed below is the tab's
				// count, so each load-more continues where the last appended page ended.
				if (mainItems == null || currentTab >= mainItems.size()) return;
				
				if (currentTab == 0) {
					loadTracks(mainItems.get(0).path, tabOneCount, contentType);
				} else if (currentTab == 1) {
					loadTracks(mainItems.get(1).path, tabTwoCount, contentType);
				} else if (currentTab == 2) {
					loadTracks(mainItems.get(2).path, tabThreeCount, contentType);
				}
			}
		});
		
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Bumping the sequence marks any pending reply as stale. Clearing loading lets the
				// new tab send its own request right away instead of being blocked by the old one.
				requestSeq++;
				loading = false;
				if (checkedId == radioOne.getId()) {
					currentTab = 0;					
					// A tab with cached items is redrawn from memory; an empty tab is fetched from
					// offset 0.
					if (tabOneTracks != null && tabOneTracks.size() > 0) {
						updateAdapter(tabOneTracks);
					} else {
						loadTracks(mainItems.get(0).path, 0, contentType);
					}
				} else if (checkedId == radioTwo.getId()) {
					currentTab = 1;					
					if (tabTwoTracks != null && tabTwoTracks.size() > 0) {
						updateAdapter(tabTwoTracks);
					} else {
						loadTracks(mainItems.get(1).path, 0, contentType);
					}					
				} else if (checkedId == radioThree.getId()) {
					currentTab = 2;					
					if (tabThreeTracks != null && tabThreeTracks.size() > 0) {
						updateAdapter(tabThreeTracks);
					} else {
						loadTracks(mainItems.get(2).path, 0, contentType);
					}					
				}
				selectTab(currentTab);
			}
		});
		
		adapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener(){
			@Override
			public void onItemClick(int position) {
				// position indexes the current tab's list, the same list the adapter was given, so
				// the grid and the list stay aligned.
				if (currentTab == 0) {
					FragTabGenresTracksDetail detail = new FragTabGenresTracksDetail();
					detail.setItem(tabOneTracks.get(position), contentType);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
				} else if (currentTab == 1) {
					FragTabGenresTracksDetail detail = new FragTabGenresTracksDetail();
					detail.setItem(tabTwoTracks.get(position), contentType);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
				} else if (currentTab == 2) {
					FragTabGenresTracksDetail detail = new FragTabGenresTracksDetail();
					detail.setItem(tabThreeTracks.get(position), contentType);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detail, true);
				}
				// The detail fragment is added first and this one is hidden after, so this
				// fragment's state stays in place when the user comes back.
				FragmentSwitcher.hideFragment(getActivity(), FragTabWhatsNewGridViewTracks.this);
			}
		});
	}

	public void setupViews() {
		setRefreshModes();
	}
	
	private void setRefreshModes() {
		tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
		tabGroup.setBackgroundColor(ThemeColors.colorContentBg);
		applyTextColors();
		// Marks tab 0 as selected to match the initial currentTab.
		selectTab(0);
	}
	
	private void applyTextColors() {
		radioOne.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioTwo.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		radioThree.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	}
	
	Drawable selectorDrawable = null;
	
	private void selectTab(int position) {
		// The tinted selector is built once, on the first call, and reused on every later tab
		// change.
		if (selectorDrawable == null) {
			selectorDrawable = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			selectorDrawable = SkinStrings.tintDrawable(selectorDrawable, ThemeColors.colorAccent);
		}
		
		// All backgrounds are cleared before one is set, so at most one radio shows the shared
		// drawable. A position outside 0 to 2 leaves none highlighted.
		radioOne.setBackground(null);
		radioTwo.setBackground(null);
		radioThree.setBackground(null);
		if (selectorDrawable != null) {
			if (0 == position) {
				radioOne.setBackground(selectorDrawable);
			} else if (1 == position) {
				radioTwo.setBackground(selectorDrawable);
			} else if (2 == position) {
				radioThree.setBackground(selectorDrawable);
			}
		}
	}
	
	private void hideTabLayout() {
		if(handler == null) return;
      	handler.post(new Runnable(){
			@Override
			public void run() {
				tabLayout.setVisibility(View.GONE);
			}     		
      	});
	}
	
	/**
	 * Reached only through the per-request wrapper in loadTracks when the sequence still matches,
	 * so currentTab here is the tab that sent the request.
	 */
	SearchApi.TidalTracksCallback trackCallback = new SearchApi.TidalTracksCallback() {

		@Override
		public void onSuccess(String mList, int totalCount, List<TiDalTracksBaseItem> arrayTracks) {
			// The indicator is torn down and the flags reset before any list work, so an empty
			// page still ends the loading state.
			if (AppConfig.useCustomLoading) {
				showDefaultProgDialog();
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			loading = false;
			loadMoreDone();
			if(handler==null)return;
			handler.removeCallbacks(loadingTimeout);
			if (currentTab == 0) {
				// An empty page shows the empty view only when the tab has nothing yet. Earlier
				// pages, the total and the count stay unchanged.
				if (arrayTracks == null || arrayTracks.size() <= 0) {
					if (tabOneTracks == null || tabOneTracks.size() <= 0) {
						setEmptyVisible(rootView, true);
					}
					return;
				} else {
					setEmptyVisible(rootView, false);
				}
				
				tabOneTotal = totalCount;
				// The first page is stored directly. Later pages go through removeDuplicates, and
				// the count grows only by the items kept. Example: 50 arrive, 3 are already
				// present, and tabOneCount rises by 47.
				if (tabOneTracks == null) {
					tabOneCount += arrayTracks.size();
					tabOneTracks = arrayTracks;
				} else {
					List<TiDalTracksBaseItem> items = removeDuplicates(mList, arrayTracks);
					if (items != null) {
						tabOneCount += items.size();
						tabOneTracks.addAll(items);
					}
				}

				updateAdapter(tabOneTracks);
			} else if (currentTab == 1) {
				if (arrayTracks == null || arrayTracks.size() <= 0) {
					if (tabTwoTracks == null || tabTwoTracks.size() <= 0) {
						setEmptyVisible(rootView, true);
					}
					return;
				} else {
					setEmptyVisible(rootView, false);
				}
				
				tabTwoTotal = totalCount;
				if (tabTwoTracks == null) {
					tabTwoCount += arrayTracks.size();
					tabTwoTracks = arrayTracks;
				} else {
					List<TiDalTracksBaseItem> items = removeDuplicates(mList, arrayTracks);
					if (items != null) {
						tabTwoCount += items.size();
						tabTwoTracks.addAll(items);
					}
				}

				updateAdapter(tabTwoTracks);
			} else if (currentTab == 2) {
				if (arrayTracks == null || arrayTracks.size() <= 0) {
					if (tabThreeTracks == null || tabThreeTracks.size() <= 0) {
						setEmptyVisible(rootView, true);
					}
					return;
				} else {
					setEmptyVisible(rootView, false);
				}
				
				tabThreeTotal = totalCount;
				if (tabThreeTracks == null) {
					tabThreeCount += arrayTracks.size();
					tabThreeTracks = arrayTracks;
				} else {
					List<TiDalTracksBaseItem> items = removeDuplicates(mList, arrayTracks);
					if (items != null) {
						tabThreeCount += items.size();
						tabThreeTracks.addAll(items);
					}
				}

				updateAdapter(tabThreeTracks);
			}
		}

		// No list, total or count changes here, so the next load-more sends the same offset again.
		@Override
		public void onFailure(Throwable error) {
			loading = false;
			loadMoreDone();
			if (handler != null) handler.removeCallbacks(loadingTimeout);
			// Without a handler the indicator is torn down at once and the empty view is left as
			// it is.
			if(handler==null) {
				if (AppConfig.useCustomLoading) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				return;
			}
	      	handler.post(new Runnable(){
				@Override
				public void run() {
					if (AppConfig.useCustomLoading) {
						showDefaultProgDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}
					if(adapter == null) return;
					// The empty view is shown only when the grid has no data at all, so a failed
					// later page keeps the items already shown.
					if(adapter.getData() == null ||adapter.getData().size() <=0 ){
						setEmptyVisible(rootView, true);
					}else{
						setEmptyVisible(rootView, false);
					}
				}     		
	      	});
		}
	};

	/**
	 * Starts one page request for the current tab, starting at offset index. The loading flag
	 * drops calls made while a request is pending. The flag is cleared by the callback, by
	 * finishLoading, or by a tab switch.
	 */
	private void loadTracks(String path, final int index, String type) {
    	// Drops overlapping calls, for example repeated load-more gestures while a page is still
    	// on its way.
    	if (loading == true) return;
    	loading = true;
    	
		if(AppConfig.useCustomLoading){
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		}else{
			WAApplication.instance.toggleLoadingDialog(getActivity(), true,SkinStrings.getString("tidal_Loading____"));
		}
		
		// hide the loading dialog after 20 seconds at the latest
		handler.removeCallbacks(loadingTimeout);
		handler.postDelayed(loadingTimeout, 20000);
		
		// Captures the current sequence so the wrapper below can tell whether a tab change
		// happened while this request was pending.
		final int seq = requestSeq;
		SearchApi.TidalTracksCallback callback = new SearchApi.TidalTracksCallback() {
			@Override
			public void onSuccess(String mList, int totalCount, List<TiDalTracksBaseItem> arrayTracks) {
				// A matching reply is applied normally. A stale reply is discarded; it ends the
				// loading state only when no newer request is pending, so a newer request keeps
				// its own indicator.
				if (seq == requestSeq) {
					trackCallback.onSuccess(mList, totalCount, arrayTracks);
				} else if (!loading) {
					finishLoading();
				}
			}

			@Override
			public void onFailure(Throwable error) {
				if (seq == requestSeq) {
					trackCallback.onFailure(error);
				} else if (!loading) {
					finishLoading();
				}
			}
		};
		
		final String formate = "320x214";
    	setEmptyVisible(rootView, false);
    	String res = "";
    	// Playlists ask for 320x214 images and albums for 160x160; any other type sends an empty
    	// string.
    	if (type.equals("playlists")) {
    		res = formate;
    	} else if (type.equals("albums")) {
    		res = "160x160";
    	}
    	
    	// When every item has been fetched, finishLoading ends the loading state without a network
    	// call. Example: tabOneTotal 120 and tabOneCount 120 means finishLoading runs; tabOneTotal
    	// 120 and tabOneCount 100 means a request at offset 100.
    	if (currentTab == 0) {
    		if (tabOneTotal == tabOneCount && tabOneTotal != 0) {
    			finishLoading();
    		} else {
    			// Each request asks the "featured" category for one page of 50 items starting at
    			// index.
    			SearchApi.requestTracks("featured", path, type, res, index, 50, callback);
    		}
    	} else if (currentTab == 1) {
    		if (tabTwoTotal == tabTwoCount && tabTwoTotal != 0) {
    			finishLoading();
    		} else {
    			SearchApi.requestTracks("featured", path, type, res, index, 50, callback);
    		}    		
    	} else if (currentTab == 2) {
    		if (tabThreeTotal == tabThreeCount && tabThreeTotal != 0) {
    			finishLoading();
    		} else {
    			SearchApi.requestTracks("featured", path, type, res, index, 50, callback);
    		}    		
    	}
	}
	
	/**
	 * Ends a loading cycle that sent no request, or whose reply was discarded. Without a handler
	 * it tears down the indicator and ends load-more at once, then returns.
	 */
	private void finishLoading() {
		if(handler==null) {
			if (AppConfig.useCustomLoading) {
				showDefaultProgDialog();
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			loadMoreDone();
			return;
		}
		
		// Only the 20 second fallback is removed, so other pending runnables still run.
		handler.removeCallbacks(loadingTimeout);
      	handler.post(new Runnable(){
			@Override
			public void run() {
				if (AppConfig.useCustomLoading) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				// loading is cleared only when the posted runnable runs, so a loadTracks call made
				// before then is still dropped.
				loading = false;
				loadMoreDone();
			}     		
      	});
	}
	
	/**
	 * Returns the items from a new page that the current tab does not already hold. The type
	 * argument is the list kind the reply reported. The input list itself is returned when the tab
	 * is still empty or currentTab is outside 0 to 2. Example: existing ids {1, 2, 3} and incoming
	 * {3, 4} return {4}.
	 */
	private List<TiDalTracksBaseItem> removeDuplicates(String type, List<TiDalTracksBaseItem> items) {
		List<TiDalTracksBaseItem> newItems = null;
		if (currentTab == 0) {
			if (tabOneTracks == null || tabOneTracks.size() == 0) {
				return items;
			}
		} else {
			if (currentTab == 1) {
				if (tabTwoTracks == null || tabTwoTracks.size() == 0) {
					return items;
				}
			} else if (currentTab == 2) {
				if (tabThreeTracks == null || tabThreeTracks.size() == 0) {
					return items;
				}
			} else {
				return items;
			}
		}
		
		newItems = new ArrayList<TiDalTracksBaseItem>();
		int count = items.size();
		for (int i = 0; i < count; i++) {
			TiDalTracksBaseItem item = items.get(i);
			boolean existed = false;
			if (currentTab == 0) {
				int countOne = tabOneTracks.size();
				for (int j = 0; j < countOne; j++) {
					TiDalTracksBaseItem oldItem = tabOneTracks.get(j);
					if (type.equals("playlists")) {
						// In playlists mode only existing playlist items can match, by uuid. The
						// incoming item is cast without a check, so it must be a
						// TiDalPlaylistsTracksItem.
						if (oldItem instanceof TiDalPlaylistsTracksItem) {
							if (((TiDalPlaylistsTracksItem)oldItem).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid)) {
								existed = true;
								break;
							}
						}
					} else {
						// For any other list kind, song_id alone decides whether an item is
						// already present.
						if (oldItem.song_id == item.song_id) {
							existed = true;
							break;
						}
					}
				}
			} else if (currentTab == 1) {
				int countTwo = tabTwoTracks.size();
				for (int j = 0; j < countTwo; j++) {
					TiDalTracksBaseItem oldItem = tabTwoTracks.get(j);
					if (type.equals("playlists")) {
						if (oldItem instanceof TiDalPlaylistsTracksItem) {
							if (((TiDalPlaylistsTracksItem)oldItem).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid)) {
								existed = true;
								break;
							}
						}
					} else {
						if (oldItem.song_id == item.song_id) {
							existed = true;
							break;
						}
					}
				}
			} else if (currentTab == 2) {
				int countThree = tabThreeTracks.size();
				for (int j = 0; j < countThree; j++) {
					TiDalTracksBaseItem oldItem = tabThreeTracks.get(j);
					if (type.equals("playlists")) {
						if (oldItem instanceof TiDalPlaylistsTracksItem) {
							if (((TiDalPlaylistsTracksItem)oldItem).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid)) {
								existed = true;
								break;
							}
						}
					} else {
						if (oldItem.song_id == item.song_id) {
							existed = true;
							break;
						}
					}
				}
			}
						
			if (existed == false) {
				newItems.add(item);
			}
		}
		return newItems;
	}
	
	/**
	 * The adapter is updated on the handler's looper. Because it receives the live tab list, later
	 * appends show up after the next notifyDataSetChanged.
	 */
	private void updateAdapter(final List<TiDalTracksBaseItem> items) {
    	if(handler==null)return;
    	handler.post(new Runnable(){
			@Override
			public void run() {				
				adapter.setData(items);
				adapter.notifyDataSetChanged();
			}
    	});
	}
	
	View.OnClickListener clickListener =  new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Back pops this fragment off the stack; more opens the search page and hides this
			// one, the same way a grid tap opens a detail page.
			if(v == backButton){	
				if (AppConfig.useCustomLoading) {
					showDefaultProgDialog();
				}
				FragmentSwitcher.popBackStack(getActivity());
			} else if(v == moreButton) {
				FragTiDalSearchMain fragment = new FragTiDalSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
				FragmentSwitcher.hideFragment(getActivity(), FragTabWhatsNewGridViewTracks.this);
			}			
		}
	};
	
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject) {
            MessageMenuObject md = (MessageMenuObject) data;
            MessageMenuType type = md.getType();
            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE) {
			}
		}
	}
}
