/*
 * Shows up to three tabs of discovery playlists or albums in a grid. Each tab is fetched in pages
 * of 50 through SearchApi.requestTracks and keeps its own list, server total and loaded count.
 * setItems must run before the view is built, because initViews labels the tabs from the filtered
 * items; onActivityCreated then loads the first tab. Tab switches, pull-up load-more and the
 * request callback all go through loadTracks, whose loading flag allows one request at a time and
 * whose loadingTab lets the callback drop a page that arrives after the user changed tabs.
 */
package com.galsaza.view.pagesmsccontent.tidal.discovery;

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

public class FragTabDiscoveryGridViewTracks  extends FragTidalBase implements Observer {

	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's Looper; every adapter
	 * update and the dialog timeout go through it.
	 */
	private Handler handler = new Handler();
	private LinearLayout tabhostLayout;
	private RadioGroup radioGroup = null;
	private RadioButton radioOne = null;
	private RadioButton radioTwo = null;
	private RadioButton radioThree = null;
	/**
	 * Number of tab items kept by setItems; it drives tab labels and whether the tab host is
	 * shown, and stays 0 when setItems got no items.
	 */
	public int tabCount = 0;
	/**
	 * Index of the selected radio button, 0 to 2; it picks which of the three per-tab lists and
	 * counters a load or callback works on.
	 */
	private int currentTab = 0;
	private AlbumGridAdapter adapter = null;
	private String title = "";
	private String type = "";
    private List<TiDalMainBaseItem> tabItems = null;
    private Resources resources = null;
    
    private List<TiDalTracksBaseItem> firstTabTracks = null;
    private List<TiDalTracksBaseItem> secondTabTracks = null;
    private List<TiDalTracksBaseItem> thirdTabTracks = null;
    private boolean loading = false;
    /**
     * Tab that was current when the pending request started; onSuccess compares it with currentTab
     * to tell whether the page still belongs to the visible tab.
     */
    private int loadingTab = 0;
    /**
     * Scheduled 20 seconds after each request starts, so the loading dialog is cleared even if the
     * callback never arrives: it calls showDefaultProgDialog when the custom dialog is configured
     * and otherwise toggles the application dialog off.
     */
    private final Runnable dialogTimeout = new Runnable() {
        public void run() {
            if (AppConfig.useCustomProgressDialog)
            {
                showDefaultProgDialog();
            }
            else
            {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }
    };
    /**
     * Per-tab paging state: Total is the count reported by the server and Loaded is the number of
     * items received, which is also the offset of the next page.
     */
    private int firstTabTotal = 0;
    private int firstTabLoaded = 0;
    
    private int secondTabTotal = 0;
    private int secondTabLoaded = 0;
    
    private int thirdTabTotal = 0;
    private int thirdTabLoaded = 0;
    
	/**
	 * Keeps only the items that have content of the requested type, for example only items with
	 * hasPlaylists when type is "playlists". A null or empty list leaves tabItems null and
	 * tabCount 0, which makes onActivityCreated show the empty view.
	 */
	public void setItems(List<TiDalMainBaseItem> list, String text, String type)
	{
		this.title = text;
		this.type = type;
		if (list != null && list.size() > 0)
		{
			int count = list.size();
			tabItems = new ArrayList<>();
			for (int i = 0; i < count; i++)
			{
				TiDalMainBaseItem item = list.get(i);
				if (this.type.equals("playlists") && item.hasPlaylists)
				{
					tabItems.add(item);
				}
				else if (this.type.equals("albums") && item.hasAlbums)
				{
					tabItems.add(item);
				}
			}
			
			tabCount = tabItems.size();
		}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is reused when the fragment comes back. It is detached from its old
		// parent first, because Android throws if a view that already has a parent is added again.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.frag_discovery_gridview_tracks, null);
		}
		else
		{
			if(rootView.getParent()!=null)
				((ViewGroup)rootView.getParent()).removeView(rootView);
		}
		
		// Runs on every view creation, so listeners and a new adapter are bound again each time.
		initViews();
		bindListeners();
		applyTheme();
		
		return rootView;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (this.tabItems != null && this.tabItems.size() > 0)
        {
        	// The first page of tab 0 starts at firstTabLoaded, which is 0 unless earlier pages
        	// were already kept.
        	loadTracks(this.tabItems.get(0).path, this.type, this.firstTabLoaded);
        }
        else
        {
        	setEmptyVisible(rootView, true);
        }
    }
	
	@Override
	public void initViews()
	{
		resources = WAApplication.instance.getResources();
		this.backButton = (Button)rootView.findViewById(R.id.vback);
		this.titleView = (TextView) this.rootView.findViewById(R.id.vtitle);
		this.moreButton = (Button)this.rootView.findViewById(R.id.vmore);
		this.moreButton.setVisibility(View.VISIBLE);
		this.tabhostLayout = (LinearLayout)this.rootView.findViewById(R.id.tabhost_layout);
		this.tabhostLayout.setVisibility(View.VISIBLE);
		this.radioGroup = (RadioGroup)this.rootView.findViewById(R.id.radiogroup);
		this.radioOne = (RadioButton)this.rootView.findViewById(R.id.radio_one);
		this.radioTwo = (RadioButton)this.rootView.findViewById(R.id.radio_two);
		this.radioThree = (RadioButton)this.rootView.findViewById(R.id.radio_three);
		
		// Only the first three items get a button label; any further tab items have no button.
		for (int i = 0; i < this.tabCount; i++)
		{
			String text = this.tabItems.get(i).name;
			if (i == 0)
				{this.radioOne.setText(text);}
			else if (i == 1)
				{this.radioTwo.setText(text);}
			else if (i == 2)
				{this.radioThree.setText(text);}
		}

		this.radioThree.setVisibility(this.tabCount > 2 ? View.VISIBLE : View.GONE);

		// With one tab or none, the tab strip is removed and only the grid remains.
		if (this.tabCount <= 1)
		{
			hideTabHost();
		}
		initPullableViews(rootView);
		titleView.setText(title.toUpperCase());
		initPageView(rootView);
		
		setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
		setEmptyVisible(rootView, false);
		
		// A new adapter is created here, so bindListeners must run after initViews to attach the
		// item click listener to it.
		this.adapter = new AlbumGridAdapter(getActivity(), this.type, -1);
		gridView.setAdapter(this.adapter);
	}
	
	@Override
	public void bindListeners()
	{
		this.moreButton.setOnClickListener(clickListener);
		this.backButton.setOnClickListener(clickListener);
		// Pull-down only ends the refresh animation. Pull-up requests the next page of the current
		// tab, using that tab's loaded count as the offset.
		this.pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullRefreshLayout) {
				cancelLoading();
				pullRefreshLayout.refreshCompleted();
				if (adapter == null)
				{
					return;
				}
					
				adapter.setRefreshing(false);
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
				pullRefreshLayout.loadmoreCompleted();
				// Guards against a selected tab index with no matching tab item.
				if (tabItems == null || currentTab >= tabItems.size())
				{
					return;
				}
				
				if (currentTab == 0)
				{
					loadTracks(tabItems.get(0).path, type, firstTabLoaded);
				}
				else if (currentTab == 1)
				{
					loadTracks(tabItems.get(1).path, type, secondTabLoaded);
				}
				else if (currentTab == 2)
				{
					loadTracks(tabItems.get(2).path, type, thirdTabLoaded);
				}
				
			}
		});
		
		
		this.radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				
				// A tab that already holds tracks is redisplayed from its cached list. Otherwise
				// it is fetched from offset 0. If a request is still running, loadTracks ignores
				// this call, and the callback later loads the new tab through loadCurrentTab.
				if (checkedId == radioOne.getId())
				{
					currentTab = 0;
					if (firstTabTracks != null && firstTabTracks.size() > 0)
					{
						refreshAdapter(firstTabTracks);
					}
					else
					{
						loadTracks(tabItems.get(0).path, type, 0);
					}
				}
				else if (checkedId == radioTwo.getId())
				{
					currentTab = 1;
					if (secondTabTracks != null && secondTabTracks.size() > 0)
					{
						refreshAdapter(secondTabTracks);
					}
					else
					{
						loadTracks(tabItems.get(1).path, type, 0);
					}
				}
				else if (checkedId == radioThree.getId())
				{
					currentTab = 2;
					if (thirdTabTracks != null && thirdTabTracks.size() > 0)
					{
						refreshAdapter(thirdTabTracks);
					}
					else
					{
						loadTracks(tabItems.get(2).path, type, 0);
					}
				}
				// The highlight moves at once, even while the tab's data is still loading.
				selectTab(currentTab);
			}
		});
		
		
		this.adapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
			
			@Override
			public void onItemClick(int position) {
				// The position indexes the cached list of the current tab, which is the list last
				// passed to the adapter. The cached item itself is changed: its song_id is copied
				// into album_id before it goes to the detail fragment.
				if (currentTab == 0)
				{
					FragTabGenresTracksDetail contentFragment = new FragTabGenresTracksDetail();
					TiDalTracksBaseItem item = new TiDalTracksBaseItem();
			    	item = firstTabTracks.get(position);
			    	item.album_id = item.song_id;
			    	contentFragment.setItem(item, type);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, contentFragment, true);
					
				}
				else if (currentTab == 1)
				{
					FragTabGenresTracksDetail contentFragment = new FragTabGenresTracksDetail();
					TiDalTracksBaseItem item = new TiDalTracksBaseItem();
			    	item = secondTabTracks.get(position);
			    	item.album_id = item.song_id;
			    	contentFragment.setItem(item, type);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, contentFragment, true);
					
				}
				else if (currentTab == 2)
				{
					FragTabGenresTracksDetail contentFragment = new FragTabGenresTracksDetail();
					TiDalTracksBaseItem item = new TiDalTracksBaseItem();
			    	item = thirdTabTracks.get(position);
			    	item.album_id = item.song_id;
			    	contentFragment.setItem(item, type);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, contentFragment, true);
					
				}
				// The detail fragment is added on top and this one is hidden, not removed, so its
				// cached tabs survive going back.
				FragmentSwitcher.hideFragment(getActivity(), FragTabDiscoveryGridViewTracks.this);
			}
		});
	}
	
	@Override
	public void applyTheme()
	{
		
		setRefreshModes();
	}
	
	private void setRefreshModes()
	{
		// Tints the tab strip and the three button texts from the theme colors, then highlights
		// the first tab as the initial selection.
		tabhostLayout.setBackgroundColor(ThemeColors.colorContentBg);
		radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
		radioOne.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));;
	    radioTwo.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));;
	    radioThree.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));;
	    
	    selectTab(0);
	}
	
	private Drawable selectedBackground = null;
	/**
	 * The tinted background is built once and reused. All three buttons are cleared first, so only
	 * one holds the shared drawable at a time, and an index outside 0 to 2 leaves none
	 * highlighted.
	 */
	private void selectTab(int index)
	{
		if (selectedBackground == null)
		{
			selectedBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			selectedBackground = SkinStrings.tintDrawable(selectedBackground, ThemeColors.colorAccent);
		}
		radioOne.setBackground(null);
		radioTwo.setBackground(null);
		radioThree.setBackground(null);
		if (selectedBackground != null)
		{
			if (index == 0)
			{
				radioOne.setBackground(selectedBackground);
			}
			else if (1 == index)
			{
				radioTwo.setBackground(selectedBackground);
			}
			else if (2 == index)
			{
				radioThree.setBackground(selectedBackground);
			}
		}
		
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Back pops the fragment stack; the More button opens search over this fragment and
			// hides this one.
			if (v == backButton)
			{
				if (AppConfig.useCustomProgressDialog)
				{
					showDefaultProgDialog();
				}
				FragmentSwitcher.popBackStack(getActivity());
			}
			else if (v == moreButton)
			{
				FragTiDalSearchMain main = new FragTiDalSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, main, true);
				FragmentSwitcher.hideFragment(getActivity(), FragTabDiscoveryGridViewTracks.this);
			}
		}
	};

	private void hideTabHost()
	{
		if (handler == null)
		{
			return;
		}
		// The visibility change is posted through the handler instead of being applied inside
		// initViews.
		handler.post(new Runnable() {
			public void run() {
				tabhostLayout.setVisibility(View.GONE);
			}
		});
        
	}
	
	/**
	 * Starts one page request for the current tab. It returns at once while another request is
	 * pending. It shows the loading dialog, resets the 20-second timeout so only one is pending,
	 * and asks for 50 items at the given offset, with an image size chosen by type.
	 */
	private void loadTracks(String endPoint, String type, int offset)
	{
		if (loading)
		{
			// 优化加载，先让该次加载结束后，在处理
			return;
		}
		
		cancelLoading();
		loading = true;
		// Records which tab this request belongs to, so the callback can recognise a page for a
		// tab that is no longer shown.
		loadingTab = currentTab;
		
		if (AppConfig.useCustomProgressDialog)
		{
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		}
		else
		{
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));
		}
		handler.removeCallbacks(dialogTimeout);
		handler.postDelayed(dialogTimeout, 20000);
		setEmptyVisible(rootView, false);
		String imagesize = "";
		if (type.equals("playlists"))
			imagesize = "320x214";
		else if (type.equals("albums"))
			imagesize = "160x160";
		
		// 加载之前判断数量是否和当前tab的当前数量一样，是的话不加载，显示缓存，否则重新加载
		if (currentTab == 0)
		{
			// Once every reported item has been received, no request is sent. For example, with a
			// total of 120 and pages of 50, the offsets go 0, 50 and 100, the loaded count reaches
			// 120, and the next load-more only clears the loading state.
			if (firstTabTotal == firstTabLoaded && firstTabTotal != 0)
			{
				showCachedTracks();
				return;
			}
			
			com.galsaza.action.tidal.SearchApi.requestTracks("discovery", endPoint, type, imagesize, offset, 50, trackCallback);
		}
		else if (currentTab == 1)
		{
			if (secondTabTotal == secondTabLoaded && secondTabTotal != 0)
			{
				showCachedTracks();
				return;	
			}
			
			com.galsaza.action.tidal.SearchApi.requestTracks("discovery", endPoint, type, imagesize, offset, 50, trackCallback);
		}
		else if (currentTab == 2)
		{
			if (thirdTabTotal == thirdTabLoaded && thirdTabTotal != 0)
			{
				showCachedTracks();
				return;
			}
			
			com.galsaza.action.tidal.SearchApi.requestTracks("discovery", endPoint, type, imagesize, offset, 50, trackCallback);
		}
		
	}
	
	/**
	 * Clears the dialog and the loading flag without a request; the grid keeps the list it already
	 * shows. removeCallbacksAndMessages also drops the pending dialog timeout and any other queued
	 * runnables.
	 */
	private void showCachedTracks()
	{
		if (handler == null)
		{
			if (AppConfig.useCustomProgressDialog)
			{
				showDefaultProgDialog();
			}
			else
			{
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			showDefaultProgDialog();
			return;
		}
		handler.removeCallbacksAndMessages(null);
		handler.post(new Runnable() {
			public void run() {
				if (AppConfig.useCustomProgressDialog)
				{
					showDefaultProgDialog();
				}
				else
				{
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				loading = false;
				showDefaultProgDialog();
			}

		});
	}
	
	private void cancelLoading()
	{
	}
	
	/**
	 * Used after a stale page is dropped. It fetches the now-current tab from offset 0, but only
	 * when that tab exists and holds no tracks yet.
	 */
	private void loadCurrentTab()
	{
		List<TiDalTracksBaseItem> held = currentTab == 0 ? firstTabTracks : (currentTab == 1 ? secondTabTracks : thirdTabTracks);
		if (tabItems == null || currentTab >= tabItems.size() || (held != null && held.size() > 0))
		{
			return;
		}
		loadTracks(tabItems.get(currentTab).path, type, 0);
	}
	
	/**
	 * Shared by all requests. The callback clears the loading flag before anything else, so a
	 * later tab switch or load-more can start a new request.
	 */
	private com.galsaza.action.tidal.SearchApi.TidalTracksCallback trackCallback = new com.galsaza.action.tidal.SearchApi.TidalTracksCallback() {

		@Override
		public void onSuccess(String type, int totalItems, List<TiDalTracksBaseItem> list) {
			
			if (AppConfig.useCustomProgressDialog)
			{
				showDefaultProgDialog();
			}
			else
			{
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			
			loading = false;
			
			showDefaultProgDialog();
			if (handler == null)
			{
				return;
			}
			
			// A page whose tab is no longer current is dropped, and the current tab is loaded
			// if it holds nothing yet.
			if (currentTab != loadingTab)
			{
				handler.post(new Runnable() {
					public void run() {
						loadCurrentTab();
					}
				});
				return;
			}
			if (currentTab == 0)
			{
				// An empty page shows the empty view only when the tab has nothing cached; earlier
				// pages stay visible.
				if (list == null || list.size() <= 0)
				{
					if (firstTabTracks == null || firstTabTracks.size() <= 0)
					{
						setEmptyVisible(rootView, true);
					}
					return;
				}
				
				setEmptyVisible(rootView, false);
				// The first page is stored as it is. Later pages are filtered against the tracks
				// already held, so an item the server returns again on another page is not shown
				// twice.
				firstTabTotal = totalItems;
				// 下拉加載更多的時候用來過濾掉重複的item
				if (firstTabTracks == null)
				{
					firstTabTracks = list;
					firstTabLoaded += list.size();
				}
				else
				{
					// Uses the type reported by the callback rather than this fragment's type
					// field.
					List<TiDalTracksBaseItem> filteredList = filterNewTracks(type, list);
					if (filteredList != null)
					{
						// Every track of the page is counted, so the loaded count follows the
						// server's paging and can be used as the next offset.
						firstTabLoaded += list.size();
						firstTabTracks.addAll(filteredList);
					}
					
				}
				
				refreshAdapter(firstTabTracks);
			}
			else if (currentTab == 1)
			{
				if (list == null || list.size() <= 0)
				{
					if (secondTabTracks == null || secondTabTracks.size() <= 0)
					{
						setEmptyVisible(rootView, true);
					}
					return;
				}
				setEmptyVisible(rootView, false);
				secondTabTotal = totalItems;
				if (secondTabTracks == null)
				{
					secondTabTracks = list;
					secondTabLoaded += list.size();
				}
				else
				{
					List<TiDalTracksBaseItem> filteredList = filterNewTracks(type, list);
					if (filteredList != null)
					{
						secondTabLoaded += list.size();
						secondTabTracks.addAll(filteredList);
					}
				}
				refreshAdapter(secondTabTracks);
			}
			else if (currentTab == 2)
			{
				if (list == null || list.size() <= 0)
				{
					if (thirdTabTracks == null || thirdTabTracks.size() <= 0)
					{
						setEmptyVisible(rootView, true);
					}
					return;
				}
				setEmptyVisible(rootView, false);
				thirdTabTotal = totalItems;
				if (thirdTabTracks == null)
				{
					thirdTabTracks = list;
					thirdTabLoaded += list.size();
				}
				else
				{
					List<TiDalTracksBaseItem> filteredList = filterNewTracks(type, list);
					if (filteredList != null)
					{
						thirdTabLoaded += list.size();
						thirdTabTracks.addAll(filteredList);
					}
				}
				refreshAdapter(thirdTabTracks);
			}
		}

		// Clears the loading flag, then, on the handler thread, dismisses the dialog and shows the
		// empty view only when the adapter holds no data, so earlier pages stay visible after a
		// failed load-more.
		@Override
		public void onFailure(Throwable error) {
			
			loading = false;

			showDefaultProgDialog();
			if (handler == null)
			{
				if (AppConfig.useCustomProgressDialog)
				{
					showDefaultProgDialog();
				}
				else
				{
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				return;
			}

			handler.post(new Runnable() {
				public void run() {
					
					if (AppConfig.useCustomProgressDialog)
					{
						showDefaultProgDialog();
					}
					else
					{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}
					
					if (adapter == null)
					{
						return;
					}
					
					if (adapter.getData() == null || adapter.getData().size() <= 0)
					{
						setEmptyVisible(rootView, true);
					}
					else
					{
						setEmptyVisible(rootView, false);
					}
				}

			});
		}
		
	};
	
	/**
	 * Returns the items of the new page that the current tab does not already hold. Playlists are
	 * matched by uuid, and only against held items that are playlist items. Other types are
	 * matched by comparing song_id with ==. Each new item is checked against the whole held list,
	 * so the cost grows with both sizes. When the tab holds nothing, the page is returned
	 * unchanged.
	 */
	private List<TiDalTracksBaseItem> filterNewTracks(String type, List<TiDalTracksBaseItem> list)
	{
		if (currentTab == 0)
		{
			if (this.firstTabTracks == null || this.firstTabTracks.size() == 0)
			{
				return list;
			}
			else
			{
				List<TiDalTracksBaseItem> filteredList = new ArrayList<TiDalTracksBaseItem>();
				int count = list.size();
				int count2 = 0;
				for (int i = 0; i < count; i++)
				{
					TiDalTracksBaseItem item = list.get(i);
					count2 = this.firstTabTracks.size();
					boolean duplicated = false;
					for (int j = 0; j < count2; j++)
					{
						TiDalTracksBaseItem item2 = this.firstTabTracks.get(j);
						if (type.equals("playlists"))
						{
							if (!(item2 instanceof TiDalPlaylistsTracksItem))
							{
								continue;
							}
							if (((TiDalPlaylistsTracksItem)item2).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid))
							{
								duplicated = true;
								break;
							}
						}
						else
						{
							if (item2.song_id == item.song_id)
							{
								duplicated = true;
								break;
							}
						}
					}
					if (duplicated == false)
					{
						filteredList.add(item);
					}
				}

				return filteredList;
			}
		}
		else if (currentTab == 1)
		{
			if (this.secondTabTracks == null || this.secondTabTracks.size() == 0)
			{
				return list;
			}
			else
			{
				List<TiDalTracksBaseItem> filteredList = new ArrayList<TiDalTracksBaseItem>();
				int count = list.size();
				int count2 = 0;
				for (int i = 0; i < count; i++)
				{
					TiDalTracksBaseItem item = list.get(i);
					count2 = this.secondTabTracks.size();
					boolean duplicated = false;
					for (int j = 0; j < count2; j++)
					{
						TiDalTracksBaseItem item2 = this.secondTabTracks.get(j);
						if (type.equals("playlists"))
						{
							if (!(item2 instanceof TiDalPlaylistsTracksItem))
							{
								continue;
							}
							if (((TiDalPlaylistsTracksItem)item2).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid))
							{
								duplicated = true;
								break;
							}
						}
						else
						{
							if (item2.song_id == item.song_id)
							{
								duplicated = true;
								break;
							}
						}
					}
					if (duplicated == false)
					{
						filteredList.add(item);
					}
				}

				return filteredList;
			}
		}
		else if (currentTab == 2)
		{
			if (this.thirdTabTracks == null || this.thirdTabTracks.size() == 0)
			{
				return list;
			}
			else
			{
				List<TiDalTracksBaseItem> filteredList = new ArrayList<TiDalTracksBaseItem>();
				int count = list.size();
				int count2 = 0;
				for (int i = 0; i < count; i++)
				{
					TiDalTracksBaseItem item = list.get(i);
					count2 = this.thirdTabTracks.size();
					boolean duplicated = false;
					for (int j = 0; j < count2; j++)
					{
						TiDalTracksBaseItem item2 = this.thirdTabTracks.get(j);
						if (type.equals("playlists"))
						{
							if (!(item2 instanceof TiDalPlaylistsTracksItem))
							{
								continue;
							}
							if (((TiDalPlaylistsTracksItem)item2).uuid.equals(((TiDalPlaylistsTracksItem)item).uuid))
							{
								duplicated = true;
								break;
							}
						}
						else
						{
							if (item2.song_id == item.song_id)
							{
								duplicated = true;
								break;
							}
						}
					}
					if (duplicated == false)
					{
						filteredList.add(item);
					}
				}

				return filteredList;
			}
		}
		
		// Reached only when currentTab is outside 0 to 2; no filtering is done.
		return list;
	}
	
	/**
	 * Posts the change through the handler, so setData and notifyDataSetChanged run together on
	 * the handler's thread and not inside the request callback.
	 */
	private void refreshAdapter(final List<TiDalTracksBaseItem> list)
	{
		if (handler == null)
		{
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				adapter.setData(list);
				adapter.notifyDataSetChanged();
			}

		});
		
	}
	
	
	/**
	 * Menu messages are passed to the base class first; a hide message has no further handling in
	 * this fragment.
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject)
		{
			MessageMenuObject object = (MessageMenuObject)data;
			MessageMenuType menuType = object.getType();
			if (menuType == MessageMenuType.TYPE_FRAGMENT_HIDE)
			{
				
			}
		}
	}

}
