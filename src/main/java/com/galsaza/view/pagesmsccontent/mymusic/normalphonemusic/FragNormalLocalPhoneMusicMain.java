/*
 * Shows the phone's local music in four tabs (songs, artists, albums and folders) and lets the
 * user play a song or open a detail page for an artist, album or folder. onCreateView inflates or
 * reuses the root view, then runs initViews, bindListeners and loadData in that order;
 * onActivityCreated attaches the single LocalPhoneMusicAdapter and starts the first song load.
 * Each tab loads on a worker thread through LocalMusicQuery, stores its result in its own list
 * field, caches sort keys in the shared static map and posts the display step to uiHandler.
 * switchTab reuses a tab's list when it is non-empty and otherwise starts that tab's loader. Album
 * art is resolved afterwards on a second thread, which refreshes the adapter only if the same tab
 * is still selected.
 */
package com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.localmusic.LocalPhoneMusicAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.localmusic.LocalMusicAlbumInfo;
import com.galsaza.model.localmusic.LocalPhoneMusicMainItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.utils.sort.StringCompareUtil;
import com.galsaza.view.custom_view.SideBar;
import com.galsaza.view.dlg.LoadingDialog2;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.AlbumArtResolver;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;
import com.galsaza.view.pagesmsccontent.mymusic.phonemusic.FragLocalMusicFolderDetail;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter;
import com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.PinyinComparator;

import config.AppConfig;
import config.ThemeColors;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.LocalMusicQuery;
import org.lanvalia.mediaserver.MusicSplitPageItem;

public class FragNormalLocalPhoneMusicMain extends FragTabLocBase {
	/**
	 * Maps a title, artist or album string to its sort key. It is static, so every instance of
	 * this fragment shares it. It is wrapped as synchronized because cacheSortKeys fills it on
	 * worker threads while the comparators read it during sorting.
	 */
	public static final Map<String,String> sortKeyCache = Collections.synchronizedMap(new HashMap<String,String>());
	/**
	 * Index of the tab last chosen: 0 song, 1 artist, 2 album, 3 folder. It is public and static,
	 * so it outlives any single instance; onStop and loadData reset it to 0.
	 */
	public static int activeTab = 0;
	/**
	 * Read only by initViews, so it must be set before the view is created for the folder radio
	 * button to appear.
	 */
	private boolean folderTabVisible = false;

	
	public void setFolderTabVisible( boolean b ) {
		folderTabVisible = b;
	}
	
	@Override
	public void onStop() {
		// Puts the shared tab index back to the song tab whenever this fragment stops.
		activeTab = 0;
		super.onStop();
	}
	
	private CharacterSorter characterSorter; 
	private PinyinComparator pinyinSorter;
	View headerView;
	View groupBox;
	View listViewLayout;
	private SideBar sideBar;
	private TextView sideBarDialogText; 
	private View sideBarLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		characterSorter = com.galsaza.view.pagesmsccontent.mymusic.sortcharacters.CharacterSorter.getInstance();
		pinyinSorter = new PinyinComparator();
		
	}

    /**
     * Paging descriptors for LocalMusicQuery.queryMusicSplitPage. Each loader advances page by one
     * only after a non-empty result, so an empty page is asked for again on the next load.
     */
    private MusicSplitPageItem songPageItem;
    private MusicSplitPageItem artistPageItem;
    private MusicSplitPageItem albumPageItem;

    private Button backButton = null;
	private Button moreButton = null;
	private TextView titleText = null;
	protected TextView emptyText = null;
	protected Handler uiHandler = new Handler();
	private Resources resources = null;
	private LinearLayout tabHostLayout;
	private RadioGroup tabRadioGroup = null;
	private RadioButton songRadio = null;
	private RadioButton artistRadio = null;
	private RadioButton albumRadio = null;
	private RadioButton folderRadio = null;
	
	public int currentMode = 0;

    /**
     * The tab whose data the adapter currently shows. The UI-thread posts read it when they set
     * the adapter's tab index, and assignSortLetters reads it to choose which field gives the
     * section letter.
     */
    private int selectedTab = 0;
    /**
     * Per-tab result caches. They stay null until the first load. switchTab treats an empty list
     * the same as null, so a tab with no results queries again each time it is selected.
     */
    private List<AlbumInfo> songList = null;
    private List<AlbumInfo> artistList = null;
    private List<AlbumInfo> albumList = null;
    private List<AlbumInfo> folderList = null;
    
    /**
     * Every folder-tab track accepted so far, with no repeated filePath across batches. The
     * getFileIdsBy helpers scan it to collect the file ids under one folder.
     */
    private List<AlbumInfo> loadedItems = new ArrayList<AlbumInfo>(); // music items that been loaded
    private List<Object> pendingItems = new ArrayList<Object>();
    
    /**
     * Paging state for the folder query. loadFoldersInBackground creates a new one on each load,
     * and showFoldersByName advances its currPage after a non-empty result.
     */
    LocalPhoneMusicMainItem localItem = null;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Views are released here but the data lists are kept. Because rootView becomes null, the
		// next onCreateView inflates a fresh layout.
		listView = null;
		rootView = null;
		resources = null;
		backButton = null;
		moreButton = null;
		titleText = null;
		emptyText = null;
		pullRefreshLayout = null;
		pullRefreshLayout = null;
		listView = null;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A kept rootView may still be attached to the container from an earlier showing. A view
		// can have only one parent, so it is detached first; otherwise the framework would throw
		// when it attaches the returned view again.
		if (rootView == null)
		{
			rootView = inflater.inflate(
					R.layout.frag_normal_local_music_folder_detail, null);
		} else {
			if (rootView.getParent() != null)
			{
				ViewGroup parent = (ViewGroup) rootView.getParent();
				parent.removeView(rootView);
			}
		}
		
		((FragTabLocBase)this).initViews();
		// initViews must run first, because bindListeners and loadData (through applyTheme) use
		// the buttons and radio buttons that initViews looks up.
		this.bindListeners();
		((FragTabLocBase)this).loadData();

		return rootView;
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The adapter is attached here, after the views exist. Until this point getListAdapter
		// returns null and every loader would return without doing anything.
		super.onActivityCreated(savedInstanceState);
		((PullableListViewWithControl) listView).setCanPullDown(false);
		((PullableListViewWithControl) listView).setCanPullUp(false);
		listView.setAdapter(createAdapter());
		// last argument is the classify: 2 title, 0 artist, 1 album
		songPageItem = new MusicSplitPageItem(true, LocalMusicQuery.countAudioTracks(), 1, 2);
		artistPageItem = new MusicSplitPageItem(true, 50, 1, 0);
		albumPageItem = new MusicSplitPageItem(true, 50, 1, 1);
		// Matches the song radio button, which is the tab shown first and the one whose data is
		// loaded below.
		selectedTab = 0;
		loadSongsInBackground();
	}

	@Override
	public void initViews() {
		// Looks up and labels every child view. It must run before any method that touches tabs,
		// buttons or the side bar.
		resources = WAApplication.instance.getResources();

		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleText = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);

		listViewLayout  = rootView.findViewById(R.id.vlistview_layout);
		initRefreshLayout(rootView);

		emptyText = (TextView) rootView.findViewById(R.id.emtpy_textview);

		groupBox = rootView.findViewById(R.id.vgroupbox);

		tabHostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		tabHostLayout.setVisibility(View.VISIBLE);
		tabRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		songRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
		artistRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
		albumRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
		folderRadio = (RadioButton) rootView.findViewById(R.id.radio_four);

		songRadio.setText(SkinStrings.get("search_Song"));
		artistRadio.setText(SkinStrings.get("search_Artist"));
		albumRadio.setText(SkinStrings.get("search_Album"));
		folderRadio.setText(SkinStrings.get("search_Folder"));

        // The folder tab appears only when enabled through setFolderTabVisible. The root-path
        // label exists only in folder-tree mode, and it starts visible only if the folder tab is
        // already selected when the view is rebuilt.
        if (folderTabVisible == true)
        {
        	folderRadio.setVisibility(View.VISIBLE);

			if (AppConfig.folderTreeEnabled) {
				folderRootText = (TextView) rootView.findViewById(R.id.tv_folder_root);
				if (folderRootText != null) {
					folderRootText.setText(File.separator + SkinStrings.get("storage"));
					if (selectedTab == 3) {
						folderRootText.setVisibility(View.VISIBLE);
					} else {
						folderRootText.setVisibility(View.GONE);
					}
				}
			}
        }
        else
        {
        	folderRadio.setVisibility(View.GONE);
        }
        
        ViewUtils.styleViews((ViewGroup) rootView);
        
        titleText.setText(SkinStrings.get("content_Phone").toUpperCase());
		

		initPageView(rootView);
		// Starts with a blank, hidden empty message; each loader calls updateEmptyState after its
		// result arrives.
		setEmptyText(rootView, "");

		updateEmptyState(false);

		// 加載右邊側邊欄
		sideBarLayout = rootView.findViewById(R.id.rl_sidebar);
		// The letter index is shown by default because the song tab comes first. switchTab hides
		// it (INVISIBLE) for every other tab.
		sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);
		sideBarDialogText = (TextView) rootView.findViewById(R.id.dialog);
		sideBarLayout.setVisibility(View.VISIBLE);
		sideBar.setSideTextColor(resources.getColor(R.color.white));
		sideBar.setTextView(sideBarDialogText);
		sideBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());

			}

		});

		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

                // Both branches add the search fragment into R.id.vfrag and hide this one instead
                // of replacing it, so this fragment's lists and adapter are still there when the
                // user comes back.
                if (AppConfig.useNewSearch) {
                    FragNewNormalLocalPhoneMusicMainSearch frag = new FragNewNormalLocalPhoneMusicMainSearch();
                    frag.setSearchOpened(true);

                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMain.this);
                }
                else {
                    FragNormalLocalPhoneMusicMainSearch frag = new FragNormalLocalPhoneMusicMainSearch();
                    frag.setInPager(false);

                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMain.this);
                }

			}

		});

		// Pulling is turned off in onActivityCreated, so these callbacks only close any refresh or
		// load-more state at once.
		if (pullRefreshLayout != null) {
			pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
					pullToRefreshLayout.refreshCompleted();
				}

				@Override
				public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
					pullToRefreshLayout.loadmoreCompleted();
				}

			});
		}

		// Every tab change comes through here. Checking a radio button, by the user or from code,
		// calls switchTab with that button's view id.
		tabRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switchTab(checkedId);
					}

				});
	}
	
	

	@Override
    public void loadData() {
		
		// Only resets the shared tab index and applies colors. The actual data loading starts from
		// onActivityCreated.
		activeTab = 0;
		
		// 皮肤适配
		applyTheme();

	}

	/**
	 * Sets the color state lists for the tab text and the content backgrounds from ThemeColors. It
	 * then highlights the song tab, whatever selectedTab holds; switchTab moves the highlight when
	 * the tab changes.
	 */
	protected void applyTheme()
	{
		// 皮肤适配
				songRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));
				artistRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));
				albumRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));
				folderRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary,ThemeColors.colorPrimary));
				
				if (groupBox != null)
				{
					groupBox.setBackgroundColor(ThemeColors.colorContentBg);
				}
				
				if (listViewLayout != null)
				{
					listViewLayout.setBackgroundColor(ThemeColors.colorContentBg);
				}

				// 处理tab背景颜色
				this.applyTabBackground(0);
				
				sideBar.setSideTextColor(ThemeColors.colorOverlay);
				/**
				 * 改变文件夹根目录字体颜色
				 */
				if (folderRootText != null) {
					folderRootText.setTextColor(ThemeColors.colorOverlay);
				}
	}

	/**
	 * Builds the tinted tab drawable once and reuses it. All four backgrounds are cleared first,
	 * so exactly one button carries the drawable. An index outside 0 to 3 leaves all four cleared.
	 */
	private void applyTabBackground(int indext)
	{
		// 换背景颜色
		if (tabDrawable == null)
		{
			tabDrawable =  SkinStrings.toSkinDrawable( WAApplication.instance.getResources()
					.getDrawable(R.drawable.select_tabs_radiobtn_color));
			tabDrawable = SkinStrings.tintDrawable(tabDrawable,  ThemeColors.colorAccent);
		}
		
		songRadio.setBackground(null);
		artistRadio.setBackground(null);
		albumRadio.setBackground(null);
		folderRadio.setBackground(null);
		
		if (tabDrawable != null)
		{
			if (0 == indext)
			{
				songRadio.setBackground(tabDrawable);
			}
			else if( 1 == indext)
			{
				artistRadio.setBackground(tabDrawable);
			}
			else if( 2 == indext)
			{
				albumRadio.setBackground(tabDrawable);
			}
			else if( 3 == indext)
			{
				folderRadio.setBackground(tabDrawable);
			}
		}
	}
	
	/**
	 * Maps a checked radio id to a tab index. The folder root label is hidden first and shown
	 * again only for the folder tab. An id that matches no button leaves selectedTab and activeTab
	 * as they were and only reapplies the current highlight.
	 */
	private void switchTab(int tabId) {
		
		if (folderRootText != null) {
			folderRootText.setVisibility(View.GONE);
		}
		
		if (tabId == songRadio.getId()) {

			sideBar.setVisibility(View.VISIBLE);

            selectedTab = 0; // song tab.
			
            activeTab = 0;

            // A cached, non-empty list is shown again without a query; otherwise a background load
            // starts, which also shows the loading dialog.
            if (songList != null && songList.size() > 0) {
                updateListView(selectedTab, songList);
			} else {
				loadSongsInBackground();
			}
		}else if (tabId == artistRadio.getId()){
			sideBar.setVisibility(View.INVISIBLE);

			selectedTab = 1; // artist tab.

			activeTab = 1;
			
            if (artistList != null && artistList.size() > 0) {
                updateListView(selectedTab, artistList);
			} else {
				loadArtistsInBackground();
			}
		}else if (tabId == albumRadio.getId()){
			sideBar.setVisibility(View.INVISIBLE);

			selectedTab = 2; // album tab.

			activeTab = 2;
			
            if (albumList != null && albumList.size() > 0) {
                updateListView(selectedTab, albumList);
			} else {
				loadAlbumsInBackground();
			}
		}else if (tabId == folderRadio.getId()){
			sideBar.setVisibility(View.INVISIBLE);
			
			if (folderRootText != null) {
				folderRootText.setVisibility(View.VISIBLE);
			}

			selectedTab = 3; // folder tab.

			activeTab = 3;
			
            if (folderList != null && folderList.size() > 0) {
                updateListView(selectedTab, folderList);
			} else {
				loadFoldersInBackground();
			}
		}
		
		applyTabBackground(activeTab);
	}

    /**
     * Shows the loading dialog on the calling (UI) thread, then runs the query and sort on a new
     * thread.
     */
    private void loadArtistsInBackground() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
			public void run() {
            	loadArtistsPage();
            }

        }).start();
    }

    /**
     * Runs on a worker thread. It fetches the next artist page, merges it into artistList, sorts
     * by cached sort key and posts the display step. For example, on the first call artistList is
     * null, so 50 results go into a new list and the page advances by one; a later call that
     * returns nothing leaves the list unchanged and the page where it was.
     */
    private void loadArtistsPage() {

        final LocalPhoneMusicAdapter adapter = getListAdapter();
        if (adapter == null) {
            return;
        }

        Collection<AlbumInfo> res = LocalMusicQuery.queryMusicSplitPage(artistPageItem);

        List<AlbumInfo> arrItems = new ArrayList<AlbumInfo>();
        // When artistList already holds items, arrItems is that same list object, so addAll below
        // grows the cached list in place.
        if (artistList != null && artistList.size() > 0) {
            arrItems = artistList;
        }
        if (res != null) {
            arrItems.addAll(res);
            // Sort keys must be in sortKeyCache before sorting, or the comparator falls back to
            // raw-string comparison for these entries.
            cacheSortKeys(artistPageItem, res);
        }

        // Any exception thrown while sorting is swallowed, so the display step below is still
        // posted.
        try {
            Comparator<AlbumInfo> cp = getArtistComparator();
            if (cp != null) {
                Collections.sort(arrItems, cp);
            }
        } catch (Exception e) {
        }

        artistList = arrItems;

        if (res != null && res.size() > 0) {
            artistPageItem.page++;
        }

        adapter.setScrolling(false);
        // The dialog is dismissed only when the fragment is still attached to an activity. The
        // adapter gets a copy of artistList with section letters set, and the empty message
        // follows the list size.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }

                List<AlbumInfo> dataList = artistList;
                adapter.setTabIndex(selectedTab);
                adapter.setData(assignSortLetters(dataList));
                adapter.notifyDataSetChanged();
                adapter.setScrolling(false);
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.loadmoreCompleted();
                }
                if (dataList != null && dataList.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }
            }
        });


        // Album art is filled into the same objects the adapter already holds. The list is
        // therefore first drawn without art, and it is refreshed only if the artist tab is still
        // selected when resolving finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < artistList.size(); i++) {
                    artistList.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(artistList.get(i));
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (1 == selectedTab) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        }).start();

    }
    
    /**
     * A new LocalPhoneMusicMainItem is created on each folder load, so the query starts from the
     * same initial paging state every time.
     */
    private void loadFoldersInBackground() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
            public void run() {
            	localItem = new LocalPhoneMusicMainItem(true, 0, 1);
                loadFolders();
            }

        }).start();
    }
    
    /**
     * Runs on a worker thread. It fetches the tracks, hides the dialog, and then groups the tracks
     * either by first path segment (folder-tree mode) or by folder name.
     */
    private void loadFolders() {
    	
    	Collection<AlbumInfo> dataList = LocalMusicQuery.queryLocalPhoneMusic(localItem);
    	
		WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    	
		if (AppConfig.folderTreeEnabled) {
			showFoldersByDir(dataList);
		} else {
			showFoldersByName(dataList);
		}
    }
    
    /**
     * 根据文件夹路径显示相关信息
     */
    private void showFoldersByDir(final Collection<AlbumInfo> dataList) {
    	final List<AlbumInfo> newList = this.groupByFirstDir(dataList);
		if (newList == null ) {
			if (null == uiHandler) {
				return;
			}
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (folderList != null && folderList.size() > 0) {
						updateEmptyState(false);
					} else {
						updateEmptyState(true);
					}
					
					LocalPhoneMusicAdapter adapter = getListAdapter();
					if (adapter ==null) {
						return;
					}
					adapter.setTabIndex(selectedTab);
		            adapter.setData(null);
		            adapter.notifyDataSetChanged();
					
				}
			});
			
			return;
		}
		// folderList now holds the grouped entries, including any from earlier loads, because
		// groupByFirstDir appends to the existing list.
		folderList = newList;
		// With no handler there is no way to reach the UI thread, so the result stays cached but
		// is not shown.
		if (null == uiHandler) {
			return;
		}
    	uiHandler.post(new Runnable() {
			
			public void run() {
				LocalPhoneMusicAdapter adapter = getListAdapter();
				if (adapter ==null) {
					return;
				}
				if (pullRefreshLayout != null) {
					pullRefreshLayout.loadmoreCompleted();
				}
				adapter.setScrolling(false);
				// Update music items.
				adapter.setTabIndex(selectedTab);
	            adapter.setData(folderList);
	            // Re-fresh list.
	            adapter.notifyDataSetChanged();
	            
	            if (folderList != null && folderList.size() > 0) {
					updateEmptyState(false);
				} else {
					updateEmptyState(true);
				}
			}
		});
    }
    
    /**
     * Groups the tracks by firDir under display names made unique. If the query returned anything,
     * the folder paging state advances by one.
     */
    private void showFoldersByName(Collection<AlbumInfo> dataList) {
    	final List<AlbumInfo> newList = groupByFolderName(dataList);
		if (newList == null ) {
			if (null == uiHandler) {
				return;
			}
			uiHandler.post(new Runnable() {
				
				@Override
				public void run() {
					if (folderList != null && folderList.size() > 0) {
						updateEmptyState(false);
					} else {
						updateEmptyState(true);
					}
					
					LocalPhoneMusicAdapter adapter = getListAdapter();
					if (adapter ==null) {
						return;
					}
					adapter.setTabIndex(selectedTab);
		            adapter.setData(null);
		            adapter.notifyDataSetChanged();
					
				}
			});
			
			return;
		}
		folderList = newList;
		if (dataList.size() > 0) {
			localItem.currPage++;
		}
		if (null == uiHandler) {
			return;
		}
    	uiHandler.post(new Runnable() {
			
			public void run() {
				LocalPhoneMusicAdapter adapter = getListAdapter();
				if (adapter ==null) {
					return;
				}
				
				if (pullRefreshLayout != null) {
					pullRefreshLayout.loadmoreCompleted();
				}
				adapter.setScrolling(false);
				// Update music items.
				adapter.setTabIndex(selectedTab);
	            adapter.setData(folderList);
	            // Re-fresh list.
	            adapter.notifyDataSetChanged();
	            
	            if (folderList != null && folderList.size() > 0) {
					updateEmptyState(false);
				} else {
					updateEmptyState(true);
				}
			}
		});
    }
    
    /**
     * 返回增添元素
     */
    private List<AlbumInfo> filterNewItems(Collection<AlbumInfo> currItems) {
		if (null == currItems) {
			return null;
		}
		List<AlbumInfo> arrItems = new ArrayList<AlbumInfo>(currItems);
		List<AlbumInfo> newItems = new ArrayList<AlbumInfo>();
		AlbumInfo currItem = null;
		for (int i = 0; i < arrItems.size(); i++) {
			currItem = arrItems.get(i);
			boolean isNew = true;
			for (int j = 0, max = loadedItems.size(); j < max; j++) {
				AlbumInfo item = loadedItems.get(j);
				if (null != item) {
					if (((LocalMusicAlbumInfo)currItem).filePath.equals(((LocalMusicAlbumInfo)item).filePath)) {
						isNew = false;
						break;
					}
				}
			}
			if (isNew) {
				newItems.add(currItem);
			}
		}
		loadedItems.addAll(newItems);
		return newItems;
	} 
    
    /**
     * 按第一个文件夹路径分组
     */
    private List<AlbumInfo> groupByFirstDir(Collection<AlbumInfo> dataList) {
    	
    	List<AlbumInfo> items = this.filterNewItems(dataList);
    	
    	List<AlbumInfo> newList = new ArrayList<AlbumInfo>();
    	// A non-empty folderList is reused as the result list, so new entries and counts build on
    	// earlier loads in place.
    	if (folderList != null && folderList.size() > 0) {
    		newList = folderList;
		}
        if (items != null && items.size() > 0) {
	        for (int i = 0; i < items.size(); i++) {
	        	AlbumInfo item = items.get(i);
	        	if (null == item) {
					continue;
				}
	        	LocalMusicAlbumInfo info = (LocalMusicAlbumInfo)item;
	        	if (null == info.currDirArr || info.currDirArr.length <= 0) {
					continue;
				}
	        	String currDir = info.currDirArr[0];
	        	boolean isExist = false;// 是否已有
	        	for (int j = 0; j < newList.size(); j++) {
	        		AlbumInfo dir = newList.get(j);
	        		if(null == dir) {
	        			continue;
	        		}
	        		LocalMusicAlbumInfo currInfo = (LocalMusicAlbumInfo)dir;
	        		if (null == currInfo .currDirArr || currInfo .currDirArr.length <= 0) {
	        			continue;
	        		}
	        		if (TextUtils.equals(currDir, currInfo.currDirArr[0])) {
	        			isExist = true;
	        			currInfo.songNum ++;
	        			break;
	        		}
	        	}
	        	if (!isExist) {
	        		info.songNum ++;
	        		newList.add(info);
				}
	        }
    	}
        
        return newList;
    }
    
    /**
     * One entry per firDir. When a new firDir's folderName matches another entry's name, the name
     * gets a numeric suffix and the scan restarts. For example, with "Music" and "Music1" already
     * present, a new folder "Music" from a different firDir is tried as "Music1", then "Music2",
     * and added as "Music2".
     */
    private List<AlbumInfo> groupByFolderName(Collection<AlbumInfo> dataList) {
    	List<AlbumInfo> items = this.filterNewItems(dataList);
    	List<AlbumInfo> newList = new ArrayList<AlbumInfo>();
    	if (folderList != null && folderList.size() > 0) {
    		newList = folderList;
		}
        if (items != null && items.size() > 0) {
	        for (int i = 0; i < items.size(); i++) {
	        	AlbumInfo item = items.get(i);
	        	if (null == item) {
					continue;
				}
	        	LocalMusicAlbumInfo info = (LocalMusicAlbumInfo)item;
	        	String folderName = info.folderName;
	        	int num = 0;
	        	boolean isDone = false;
	        	while (!isDone) {
	        		boolean isExist = false;// 是否已有
	        		boolean isRenamed = false;
	        		for (int j = 0; j < newList.size(); j++) {
		        		AlbumInfo dir = newList.get(j);
		        		if(null == dir) {
		        			continue;
		        		}
		        		LocalMusicAlbumInfo currInfo = (LocalMusicAlbumInfo)dir;
		        		// The firDir match is tested before the name clash for each entry, so a
		        		// track whose directory is already listed is counted under that entry,
		        		// whatever name the entry carries.
		        		if (info.firDir.equals(currInfo.firDir)) {
		        			isExist = true;
		        			currInfo.songNum ++;
		        			break;
		        		}
		        		if (folderName.equals(currInfo.folderName)) {
		        			num ++;
		        			// The suffix is always added to the original folderName, not to the
		        			// last tried name, so the candidates run Music1, Music2 and so on
		        			// rather than Music12.
		        			folderName = info.folderName + num ;
		        			isRenamed = true;
		        			break;
		        		}
		        	}
	        		if (isRenamed) {
	        			// 类别有重: scan again with the new name
	        			continue;
					}
	        		if (!isExist) {
	        			info.songNum ++;
	        			info.folderName = folderName;
	        			newList.add(info);
					}
	        		isDone = true;
	        	}
	        }
    	}
        
        return newList;
    }
    
    private void loadAlbumsInBackground() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("mymusic_Please_wait"));
        new Thread(new Runnable() {

            @Override
            public void run() {
                loadAlbumsPage();
            }

        }).start();
    }

    /**
     * Same merge, sort and page flow as loadArtistsPage, using albumList, albumPageItem and the
     * album comparator.
     */
    private void loadAlbumsPage() {

        final LocalPhoneMusicAdapter adapter = getListAdapter();
        if (adapter == null) {
            return;
        }

        Collection<AlbumInfo> res = LocalMusicQuery.queryMusicSplitPage(albumPageItem);

        List<AlbumInfo> arrItems = new ArrayList<AlbumInfo>();
        if (albumList != null && albumList.size() > 0) {
            arrItems = albumList;
        }
        if (res != null) {
            arrItems.addAll(res);
            cacheSortKeys(albumPageItem, res);
        }

        try {
            Comparator<AlbumInfo> cp = getAlbumComparator();
            if (cp != null) {
                Collections.sort(arrItems, cp);
            }
        } catch (Exception e) {
        }

        albumList = arrItems;

        if (res != null && res.size() > 0) {
            albumPageItem.page++;
        }

        adapter.setScrolling(false);
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                List<AlbumInfo> dataList = albumList;
                adapter.setTabIndex(selectedTab);
                adapter.setData(assignSortLetters(dataList));
                adapter.notifyDataSetChanged();
                adapter.setScrolling(false);

                if (pullRefreshLayout != null) {
                    pullRefreshLayout.loadmoreCompleted();
                }
                if (dataList != null && dataList.size() > 0) {
                    updateEmptyState(false);
                } else {
                    updateEmptyState(true);
                }

            }
        });

        // Resolves art for every album entry after the list is shown, and refreshes only while the
        // album tab (2) is selected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < albumList.size(); i++) {
                    albumList.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(albumList.get(i));
                }
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (2 == selectedTab) {
                            adapter.notifyDataSetChanged();
                        }

                    }
                });
            }
        }).start();
    }

    /**
     * Hands the whole list and the tapped index to PlaybackService as a local-music source with an
     * empty search URL. The host activity must be a MusicContentPagersActivity, because of the
     * cast below.
     */
    protected void playSongs(int pos, List<AlbumInfo> dataList) {
		SourceItemBase source = new SourceItemBase();
		source.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
		source.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
		source.SearchUrl = "";
		source.isRadio = false;
		
		PlaybackService.play(source, dataList, pos);
		((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
	}

    /**
     * Opens the options dialog for one item. Options six and seven appear only when artist and
     * album are set: non-null, not blank, and not "<UNKNOWN>" in any letter case. For example, an
     * artist of "<unknown>" upper-cases to "<UNKNOWN>" and hides option six.
     */
    public void onItemClicked(int position, List<AlbumInfo> dataList) {
        showTrackList(dataList, position);
        setFirstOptionVisible(false);
        refreshAddVisibility();

        AlbumInfo item = dataList.get(position);
        if (item.artist == null
                || item.artist.toUpperCase().equals("<UNKNOWN>")
                || item.artist.trim().length() == 0) {
            setOptionSixVisible(false);
        } else {
            setOptionSixVisible(true);
        }

        if (item.album == null
                || item.album.toUpperCase().equals("<UNKNOWN>")
                || item.album.trim().length() == 0) {
            setOptionSevenVisible(false);
        } else {
            setOptionSevenVisible(true);
        }

        showOptionsDialog(listView);
    }

    /**
     * The more button on a row opens the options dialog, and a tap on the row itself acts
     * according to selectedTab: play songs, or open the artist, album or folder detail fragment.
     */
    private LocalPhoneMusicAdapter createAdapter() {

        final LocalPhoneMusicAdapter adapter = new LocalPhoneMusicAdapter(getActivity());

        adapter.setOnMoreClickListener(new LocalPhoneMusicAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position, List<AlbumInfo> dataList) {
                onItemClicked(position, dataList);
            }
        });

        adapter.setOnItemClickListener(new LocalPhoneMusicAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> dataList) {

                if (selectedTab == 0) {
                    activeTab = 0;
                    // The loading dialog is shown here, before playback starts; nothing shown in
                    // this fragment dismisses it.
                    new LoadingDialog2(getActivity()).show();
                    playSongs(position, dataList);
                } else if (selectedTab == 1) {
                    activeTab = 1;
                    FragNormalLocalMusicArtistDetails frag = new FragNormalLocalMusicArtistDetails();
                    frag.setArtistName(dataList.get(position).artist);
                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMain.this);
                } else if (selectedTab == 2) {
                    activeTab = 2;
                    FragNormalLocalMusicAlbumDetails frag = new FragNormalLocalMusicAlbumDetails();
                    frag.setAlbumKey(dataList.get(position).album);
                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMain.this);
                } else if (selectedTab == 3) {
                	activeTab = 3;
                	if (getActivity() == null) {
						return;
					}
                	AlbumInfo item = dataList.get(position);
                	FragLocalMusicFolderDetail frag = new FragLocalMusicFolderDetail();
                	// Folder-tree mode opens level 1 and collects the ids by first path segment;
                	// otherwise it collects them by exact firDir. Both look only at tracks already
                	// in loadedItems.
                	if (AppConfig.folderTreeEnabled) {
                		frag.setFolderLevel(1);
                		frag.setFolderInfo(item, getFileIdsByFolderDir(((LocalMusicAlbumInfo)item).currDirArr));
                	} else {
                		frag.setFolderInfo(item, getFileIdsByFirstDir(((LocalMusicAlbumInfo)item).firDir));
                	}
                    FragmentSwitcher.addFragment(getActivity(),R.id.vfrag, frag, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragNormalLocalPhoneMusicMain.this);
				}

            }
        });

        return adapter;
    }
    
    /**
     * Returns, as strings, the fileId of every loaded track whose currDirArr[0] equals dir[0]; any
     * later path segments are ignored. It returns an empty list when nothing has been loaded or
     * when dir is null or empty.
     */
    private List<String> getFileIdsByFolderDir(String[] dir) {
    	List<String> rtnList = new ArrayList<String>();
    	if (null == loadedItems || loadedItems.size() <= 0) {
			return rtnList;
		}
    	if (null == dir || dir.length == 0) {
			return rtnList;
		}
    	for (int i = 0; i < loadedItems.size(); i ++) {
    		LocalMusicAlbumInfo info = (LocalMusicAlbumInfo)loadedItems.get(i);
    		String[] currDir = info.currDirArr;
    		if (null == currDir || currDir.length == 0) {
    			continue;
			}
    		if (currDir[0].equals(dir[0])) {
    			rtnList.add("" + info.fileId);
			}
    	}
		return rtnList;
    }
    
    /**
     * Returns, as strings, the fileId of every loaded track whose firDir equals firstDir exactly.
     * It returns an empty list when nothing has been loaded.
     */
    private List<String> getFileIdsByFirstDir(String firstDir) {
    	List<String> rtnList = new ArrayList<String>();
    	if (null == loadedItems || loadedItems.size() <= 0) {
			return rtnList;
		}
    	for (int i = 0; i < loadedItems.size(); i ++) {
    		LocalMusicAlbumInfo info = (LocalMusicAlbumInfo)loadedItems.get(i);
    		if (info.firDir.equals(firstDir)) {
        		rtnList.add("" + info.fileId);
    		}
    	}
    	return rtnList;
    	
    }
    
    /**
     * A ListView with header or footer views wraps its adapter in a HeaderViewListAdapter, so that
     * wrapper is unwrapped first. A null return, once the views are gone, tells the loaders to
     * stop.
     */
    private LocalPhoneMusicAdapter getListAdapter() {
        if (listView == null) {
            return null;
        }

        if (listView.getAdapter() instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
            return (LocalPhoneMusicAdapter) adapter.getWrappedAdapter();
        }

        return (LocalPhoneMusicAdapter) listView.getAdapter();

    }

    /**
     * Shows a list that is already loaded, from a UI-thread post. It also closes any loading
     * dialog still open and binds the side bar to this adapter.
     */
    private void updateListView(final int tab, final List<AlbumInfo> dataList) {
        if (null == uiHandler) {
            return;
        }
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                final LocalPhoneMusicAdapter adapter = getListAdapter();
                if (adapter == null) {
                    return;
                }

                if (dataList != null && dataList.size() > 0) {
                    emptyText.setVisibility(View.GONE);
                } else {
                    emptyText.setVisibility(View.VISIBLE);
                }
                adapter.setTabIndex(tab);

                sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

                    @Override
                    public void onTouchingLetterChanged(String s) {
                        if (StringUtils.isBlank(s)) {
                            return;
                        }

                        // The first character of the touched letter picks the section. -1 means no
                        // item has that letter, so the list stays where it is; otherwise it jumps
                        // to the position and then scrolls smoothly to it.
                        int key = adapter.getPositionForSection(s.charAt(0));
                        if (key != -1) {
                            listView.setSelection(key);
                            listView.smoothScrollToPosition(key);
                        }
                    }

                });

                adapter.setData(assignSortLetters(dataList));
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Orders songs by title. If neither title has a cached key, the raw titles are compared with
     * StringCompareUtil; a title without a key sorts before one with a key; two keys are compared
     * ignoring case. For example, "Zebra" with no key sorts before "apple" with key "apple".
     */
    protected Comparator<AlbumInfo> getNameComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo arg0, AlbumInfo arg1) {
                return compareByTitle(arg0, arg1);
            }

            public int compareByTitle(AlbumInfo arg0, AlbumInfo arg1) {

                String key1 = sortKeyCache.get(arg0.title);
                String key2 = sortKeyCache.get(arg1.title);

                if (key1 == null && key2 == null) {
                    return StringCompareUtil.compare(arg0.title, arg1.title);
                }

                if (key1 == null && key2 != null) {
                    return -1;
                }
                if (key1 != null && key2 == null) {
                    return 1;
                }
                return key1.compareToIgnoreCase(key2);
            }

        };
    }

    /**
     * Same three-case ordering as the title comparator, applied to the album field.
     */
    protected Comparator<AlbumInfo> getAlbumComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo arg0, AlbumInfo arg1) {
                return compareByAlbum(arg0, arg1);
            }

            public int compareByAlbum(AlbumInfo arg0, AlbumInfo arg1) {
                String key1 = sortKeyCache.get(arg0.album);
                String key2 = sortKeyCache.get(arg1.album);
                if (key1 == null && key2 == null) {
                    return StringCompareUtil.compare(arg0.album, arg1.album);
                }
                if (key1 == null && key2 != null) {
                    return -1;
                }
                if (key1 != null && key2 == null) {
                    return 1;
                }
                return key1.compareToIgnoreCase(key2);
            }
        };
    }

    /**
     * Same three-case ordering as the title comparator, applied to the artist field.
     */
    protected Comparator<AlbumInfo> getArtistComparator() {
        return new Comparator<AlbumInfo>() {
            @Override
            public int compare(AlbumInfo arg0, AlbumInfo arg1) {
                return compareByArtist(arg0, arg1);
            }

            public int compareByArtist(AlbumInfo arg0, AlbumInfo arg1) {
                String key1 = sortKeyCache.get(arg0.artist);
                String key2 = sortKeyCache.get(arg1.artist);
                if (key1 == null && key2 == null) {
                    return StringCompareUtil.compare(arg0.artist, arg1.artist);
                }
                if (key1 == null && key2 != null) {
                    return -1;
                }
                if (key1 != null && key2 == null) {
                    return 1;
                }
                return key1.compareToIgnoreCase(key2);
            }
        };
    }

    /**
     * Fills sortKeyCache for one page of results, picking the field by the page's classify value
     * (2 title, 0 artist, 1 album). It checks the static map first, then the persistent
     * SortKeyCache, and otherwise builds the key and stores it in both. Null fields, null entries
     * and values already cached are skipped.
     */
    private void cacheSortKeys(MusicSplitPageItem item, Collection<AlbumInfo> infoList) {
        for (AlbumInfo info : infoList) {
            if (info == null || item == null) {
                continue;
            }

            // classify: 2 title, 0 artist, 1 album
            String value = null;
            int classify = item.classify;
            if (classify == 2) {
                value = info.title;
            } else if (classify == 0) {
                value = info.artist;
            } else if (classify == 1) {
                value = info.album;
            }

            if (value == null || sortKeyCache.containsKey(value)) {
                continue;
            }

            String sortKey = SortKeyCache.get(value);
            if (sortKey == null) {
                sortKey = SortKeyUtil.buildSortKey(value, "");
                if (sortKey != null) {
                    SortKeyCache.put(value, sortKey);
                }
            }
            if (sortKey != null) {
                sortKeyCache.put(value, sortKey);
            }
        }
    }

    private void loadSongsInBackground() {
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("mymusic_Please_wait"));
		// The query and sort run off the UI thread; the dialog shown here is closed in showSongs.
		new Thread(() -> loadSongsPage()).start();
	}

    /**
     * Unlike the artist and album loaders, it copies the results into a new list, which becomes
     * songList on the first load and is appended to it afterwards. It then sorts by title key,
     * advances the page only after a non-empty result, and posts the display step.
     */
    private void loadSongsPage() {

		final LocalPhoneMusicAdapter adapter = getListAdapter();
		if (adapter == null) {
		    return;
		}

        Collection<AlbumInfo> res = LocalMusicQuery.queryMusicSplitPage(songPageItem);

        if (res != null) {
            List<AlbumInfo> arrItems = new ArrayList<>();
            arrItems.addAll(res);
            if (songList == null) {
                songList = arrItems;
            } else {
                songList.addAll(arrItems);
            }
            cacheSortKeys(songPageItem, res);
        }

        try {
            Comparator<AlbumInfo> cp = getNameComparator();
            if (cp != null) {
                Collections.sort(songList, cp);
            }
        } catch (Exception e) {
        }

        if (res != null && res.size() > 0) {
            songPageItem.page++;
        }

        uiHandler.post(() -> showSongs(adapter));

        // The art thread starts right after the post and may finish before or after showSongs
        // runs; in either case it updates the same item objects.
        new Thread(() -> loadAlbumArt(adapter)).start();
	}

	/**
	 * songList is replaced by the list from assignSortLetters, which holds the same item objects
	 * with section letters set, so later lookups use that list.
	 */
	private void showSongs(final LocalPhoneMusicAdapter adapter) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

        if (pullRefreshLayout != null) {
            pullRefreshLayout.loadmoreCompleted();
        }

        List<AlbumInfo> newItems = songList;

        if (newItems != null && newItems.size() > 0) {
            updateEmptyState(false);
        } else {
            updateEmptyState(true);
        }

        adapter.setTabIndex(selectedTab);

        songList = assignSortLetters(newItems);

        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

            @Override
            public void onTouchingLetterChanged(String s) {
                if (StringUtils.isBlank(s)) {
                    return;
                }

                int key = adapter.getPositionForSection(s.charAt(0));
                if (key != -1) {
                    listView.setSelection(key);
                    listView.smoothScrollToPosition(key);
                }
            }

        });

        adapter.setData(songList);
        adapter.setScrolling(false);
        adapter.notifyDataSetChanged();
	}

	/**
	 * Runs on a worker thread and writes albumArtURI into the shared song objects. The UI refresh
	 * happens only if the song tab is still selected.
	 */
	private void loadAlbumArt(final LocalPhoneMusicAdapter adapter) {
        for (int i = 0; i < songList.size(); i++) {
            AlbumInfo item = songList.get(i);
            if (item != null) {
                item.albumArtURI = AlbumArtResolver.resolveAlbumArtUri(item);
            }
        }
        uiHandler.post(() -> notifySongsChanged(adapter));
	}

	private void notifySongsChanged(final LocalPhoneMusicAdapter adapter) {
        if (selectedTab == 0) {
            adapter.notifyDataSetChanged();
        }
	}


	/**
	 * Returns a new list holding the same objects, each with its name set to its title and a
	 * section letter taken from the field of the current tab. The letter is the first character of
	 * the sort key in upper case, kept only if it is A to Z; anything else becomes "#". For
	 * example, key "beatles" gives "B", while "123" or a blank key gives "#". Null input returns
	 * null.
	 */
	private List<AlbumInfo> assignSortLetters(List<AlbumInfo> items) {
		if (null == items) {
			return null;
		}
		List<AlbumInfo> newItems = new ArrayList<AlbumInfo>();
		int max = items.size();
		for (int i = 0; i < max; i++) {
			AlbumInfo item = items.get(i);
			item.setName(items.get(i).getTitle());
			String sortKey = "";
			switch (selectedTab) {
				case 0:// Title
					sortKey = SortKeyUtil.toSortKey(items.get(i).getTitle());
					break;
				case 1:// Artist
					sortKey = SortKeyUtil.toSortKey(items.get(i).getArtist());
					break;
				case 2:// Album
					sortKey = SortKeyUtil.toSortKey(items.get(i).getAlbum());
					break;
				case 3:// Folder
					sortKey = SortKeyUtil.toSortKey(((LocalMusicAlbumInfo)items.get(i)).folderName);
					break;
				default:
					break;
			}
            String key = "";
			if (!StringUtils.isBlank(sortKey)) {
				key = sortKey.substring(0, 1).toUpperCase();
			}

			// A blank sort key leaves key empty, which does not match the pattern and so falls
			// into the "#" section.
			if (key.matches("[A-Z]")) {
				item.setSortLatters(key.toUpperCase());
			} else {
				item.setSortLatters("#");
			}
			newItems.add(item);
		}

		return newItems;
	}

	/**
	 * Runs when a hide message arrives. The song list is put back into the adapter only if the
	 * song tab is selected and the adapter already holds data; the empty state follows the
	 * adapter's current data.
	 */
	private void refreshAdapter() {
		if (null == uiHandler) {
			return;
		}
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				LocalPhoneMusicAdapter adapter = getListAdapter();
				if (adapter == null) {
					return;
				}

				if (adapter.getData() != null && adapter.getData().size() > 0) {
					if (selectedTab == 0) {
						adapter.setScrolling(false);
						adapter.setData(songList);
						adapter.notifyDataSetChanged();
					}

					updateEmptyState(false);
				} else {
					updateEmptyState(true);
				}
			}
		});
	}

	
	/**
	 * Observer callback. Fragment-hide messages refresh the adapter, skin-change events go to
	 * onSkinChanged, and any other data is ignored.
	 */
	@Override
	public void update(Observable observable, Object data) {

		if (data instanceof MessageMenuObject) {
			MessageMenuObject msg = (MessageMenuObject) data;
			if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				refreshAdapter();
			}
		}
		else if (data instanceof SkinInstaller.SkinChangedEvent) {
			onSkinChanged();
		}
	}

	@Override
	public void onSkinChanged()
	{
	}

	/**
     * 文件夹根目录
     */
	private TextView folderRootText;

	/**
	 * Written by scrollListener. lastVisibleItem is one past the last visible row: first 10 with 8
	 * visible gives 18.
	 */
	private int firstVisibleItem;
	private int lastVisibleItem;
	
	/**
	 * Sets the adapter's scrolling flag to true on every scroll-state change, the idle state
	 * included; the loaders set it back to false when they bind new data.
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            getListAdapter().scrolling = true;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            FragNormalLocalPhoneMusicMain.this.firstVisibleItem = firstVisibleItem;
            lastVisibleItem = firstVisibleItem + visibleItemCount;
        }
    };

    /**
     * Built and tinted once by applyTabBackground, then moved to whichever tab is highlighted.
     */
    Drawable tabDrawable=null;

}
