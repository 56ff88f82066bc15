/*
 * Shows the signed-in user's saved favorites in four tabs: playlists, artists, albums and tracks.
 * Choosing a tab sets currentTab. Then resetContentView rebuilds the container with a fresh
 * adapter, a grid for tabs 1 and 2 and a list for tabs 0 and 3. After that the tab either shows
 * its cached list or asks SearchApi.getFavorites for it. Callbacks keep a result only if its tab
 * is still current, store it in that tab's list, and pass it through showItems to
 * updateGridAdapter or updateListAdapter, which find the adapter by scanning the container. Every
 * request first shows a loading dialog, which the result path closes, or a delayed runnable closes
 * later.
 */
package com.galsaza.view.pagesmsccontent.tidal.mymusic;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableGridView;
import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.tidal.TidalMyMusicAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalMainBaseItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.InputDialog;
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
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * The Observer update callback refreshes cached categories when messages arrive and redraws the
 * tracks tab after a fragment-hide menu message.
 */
public class FragTabMyMusicMain   extends FragTidalBase implements Observer {
	
	
	private static int requestCount = 0;
	
	public static List<TiDalTracksBaseItem> cachedTracks;
	public static List<TiDalTracksBaseItem> cachedAlbums;
	
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private ImageView headerImage = null;	
	private Button heartButton = null;
	private Button presetButton = null;
	private Button playButton = null;
	
	private RelativeLayout containerLayout = null;
   private LinearLayout tabLayout;
   
   /**
    * Set by the pull-up load-more gesture on the tracks tab just before loadCategory runs. Cleared
    * by initUtils and at the end of every loadCategory call.
    */
   private boolean loadingMore = false;
	
	
    /**
     * Bound to the looper of the thread that builds the fragment. Network results are posted
     * through it so view changes run on that thread. It also carries the delayed runnables that
     * close the loading dialog after a timeout.
     */
    private Handler handler =  new Handler();
	
	private RadioGroup radioGroup = null;
	private RadioButton playlistsRadio = null;
	private RadioButton artistsRadio = null;
	private RadioButton albumsRadio = null;
	private RadioButton tracksRadio = null;
	
	/**
	 * Tab index: 0 playlists, 1 artists, 2 albums, 3 tracks. resetContentView uses it to pick the
	 * grid or list layout, and tracksCallback uses it to drop results for a tab the user has left.
	 */
	private int currentTab = 0;
	private Resources resources = null;
	
	/**
	 * Holds the result of the first playlists request, taken in playlistCallback. The playlists
	 * tab always shows playlistItems first, then these entries.
	 */
	private List<TiDalTracksBaseItem> userTracks = null;
	/**
	 * Holds the result of the second playlists request, taken in tracksCallback when the category
	 * is "playlists".
	 */
	private List<TiDalTracksBaseItem> playlistItems = null;
	private List<TiDalTracksBaseItem> artistItems = null;
	private List<TiDalTracksBaseItem> albumItems = null;
	private List<TiDalTracksBaseItem> trackItems = null;
	
	/**
	 * May be null. Every request builder except createPlaylist then sends empty strings for user
	 * and session ids.
	 */
	private TiDalGetUserInfoItem userInfo = null;    
	
	@Override
   public void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);        
   }   
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated root is kept across view recreations. If it is reused it must first be
		// detached from its old parent, because a View with a parent cannot be attached again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_tidal_mymisic_main, null);
		}else{
			if(rootView.getParent() != null){
				((ViewGroup)rootView.getParent()).removeView(rootView);
			}
		}
		
    	// initWidget must run first: it looks up the views that bindSlots and applySkin use, and
    	// it builds the first tab page through resetContentView.
    	initWidget();
    	bindSlots();
    	initUtils();
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Clearing both playlist caches makes the playlists load below a full two-step reload, not
		// a replay of stale data.
		userTracks = null;
		playlistItems = null;
		loadMyMusicData("playlists");
	}
	
	@Override
	public void initWidget() {	
		resources = WAApplication.instance.getResources();
		
		backButton = (Button)rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		initPageView(rootView);
		
		tabLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		tabLayout.setVisibility(View.VISIBLE);
		
		containerLayout = (RelativeLayout) rootView.findViewById(R.id.vcontainer);
		radioGroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);
      playlistsRadio = (RadioButton)rootView.findViewById(R.id.radio_one);
      artistsRadio = (RadioButton)rootView.findViewById(R.id.radio_two);
      albumsRadio = (RadioButton)rootView.findViewById(R.id.radio_three);
      tracksRadio = (RadioButton)rootView.findViewById(R.id.radio_four);
      
      playlistsRadio.setText(SkinStrings.getString("tidal_Playlists"));
      artistsRadio.setText(SkinStrings.getString("tidal_Artists"));
      albumsRadio.setText(SkinStrings.getString("tidal_Albums"));
      tracksRadio.setText(SkinStrings.getString("tidal_Tracks"));
      
      titleView.setText(SkinStrings.getString("tidal_My_Music").toUpperCase());
      
    	setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
    	setEmptyVisible(rootView, false); 
    	
    	// userInfo is read before resetContentView so that the click handlers and later requests
    	// see the current account.
    	userInfo = TidalAccountManager.getInstance().getUserInfo();
    	resetContentView();
	}
	
	@Override
	public void bindSlots() {
		moreButton.setOnClickListener(clickListener);	
		backButton.setOnClickListener(clickListener);	       
	
		
		// Each branch sets currentTab before calling resetContentView, so the new page matches the
		// tab. Artists and tracks reuse their cache when it is non-empty. Albums always asks the
		// network again. Playlists reuse the cache only when userTracks is non-empty. They merge
		// into a new list because showItems inserts a "create new playlist" row into the list it
		// gets, and the copy keeps that row out of the caches.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == playlistsRadio.getId()){
					currentTab = 0;
					resetContentView();
					
					if(userTracks != null && userTracks.size() > 0){
						List<TiDalTracksBaseItem> items = new ArrayList<TiDalTracksBaseItem>();
						
						if(playlistItems != null)
							items.addAll(playlistItems);
						if(userTracks != null)
							items.addAll(userTracks);
						
						
						showItems(items);
					}else{
						loadMyMusicData("playlists");
					}								
				}else if(checkedId == artistsRadio.getId()){	
					currentTab = 1;
					resetContentView();
					if(artistItems != null && artistItems.size() > 0){
						showItems(artistItems);	
						
					}else{
				    	loadCategory("artists", "320x214");
					}
				}else if(checkedId == albumsRadio.getId()){
					currentTab = 2;
					resetContentView();
						loadCategory("albums", "160x160");
				}else if(checkedId == tracksRadio.getId()){
					currentTab = 3;
					resetContentView();
					if(trackItems != null && trackItems.size() > 0){
						// The header built for the tracks tab shows the first track's artwork.
						loadAlbumArt(trackItems.get(0).albumArtURI);
						showItems(trackItems);						
					}else{
						loadCategory("tracks", "320x320");
					}
				}
				
				
				// Runs after every branch, so the highlight follows the checked radio even when
				// data is still loading.
				highlightTab(currentTab);
			}
		});
	}
	
	
	@Override
	public void initUtils() {
		loadingMore = false;
		applySkin();
	}
	
	private void applySkin(){
		
	      setPageBackground(rootView, ThemeColors.colorOverlay);
	      if(containerLayout != null){
	         containerLayout.setBackgroundColor(ThemeColors.colorContentBg);
	      }
	      tabLayout.setBackgroundColor(ThemeColors.colorContentBg);
	      radioGroup.setBackgroundColor(ThemeColors.colorContentBg);
	      
	      updateTabTextColors();
	      
	      // On first setup the playlists tab is highlighted, which matches the initial currentTab
	      // of 0.
	      highlightTab(0);
	}
	
	private void updateTabTextColors(){
      playlistsRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
      artistsRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
      albumsRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
      tracksRadio.setTextColor(SkinStrings.getColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	}
	
	/**
	 * Built lazily on first highlight and tinted with the accent color. One Drawable instance is
	 * moved to whichever radio is selected.
	 */
	Drawable tabBackground = null;
		
	private void highlightTab(int index){
		if(tabBackground == null){
			tabBackground = SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color));
			tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
		}
		
		// All four backgrounds are cleared first, so at most one tab shows the highlight
		// afterwards.
		playlistsRadio.setBackground(null);
		artistsRadio.setBackground(null);
		albumsRadio.setBackground(null);
		tracksRadio.setBackground(null);
		
		// If wrapping or tinting yields null, every tab is left unhighlighted.
		if(tabBackground == null)
			return;
		
		
		if(index == 0){
			playlistsRadio.setBackground(tabBackground);
		}else if(1 == index){
			artistsRadio.setBackground(tabBackground);
		}else if(2 == index){
			albumsRadio.setBackground(tabBackground);			
		}else if(3 == index){
			tracksRadio.setBackground(tabBackground);
		}
	}
	
	/**
	 * Turns every track into an AlbumInfo, skipping items whose conversion returns null, and
	 * describes the queue with a SourceItemBase that points at the favorite-tracks URL. Alarm mode
	 * hands the list and index to the alarm picker without playing. Otherwise the queue is played
	 * from index and the play view opens. For example, a track titled "Song" gives the alarm entry
	 * "Song - " followed by the localized My Music label.
	 */
	private void playTrackAt(int index) {
		if (null == trackItems || trackItems.size() <= 0) {
			return;
		}
		
		int length = trackItems.size();
		
		List<AlbumInfo> myalist = new ArrayList<AlbumInfo>();
		for (int i = 0; i < length; i++) {
			AlbumInfo item = TiDalTracksBaseItem.covert2AlbumInfo(trackItems.get(i));
			if (null != item)
				myalist.add(item);
		}
		
		String searchUrl = TidalUrlBuilder.buildFavoriteTracksUrl(userInfo == null ? "" : userInfo.userId);
		String title  ="";
		title = SkinStrings.getString("tidal_My_Music");
		
		SourceItemBase myinfo = new SourceItemBase();
		myinfo.Name = title;
		myinfo.Source = "Tidal";
		myinfo.SearchUrl = searchUrl;
		myinfo.isRadio = false;
	
	
		if (alarmMode) {
			
			myinfo.Name = trackItems.get(index).title + " - " + title;
			
			openAlarmMusicSelect(myinfo, myalist, index); 
			return;
		} else {
			
			myinfo.Name = title;
			
			TiDalGetUserInfoItem info = TidalAccountManager.getInstance().getUserInfo();
			// The user id and a login flag of 1 are sent with the queue only when the account info
			// carries the msg "Auto_Define". Every other case sends isLogin 0.
			if (null != info && null != info.msg && info.msg.equals("Auto_Define")) {
				myinfo.userID = info.userId;
				myinfo.isLogin = 1;
	    		 
			}else {
				myinfo.isLogin = 0;
			}
		    
			PlaybackService.playAlbumList(myinfo, myalist, index) ;
			
			showPlayView(); 
		}
	}
		
	
	  /**
	   * Does nothing without a current device. In alarm mode it always picks the first track. If
	   * the device is already playing this list, the status moves STOPPED to PLAYING, PLAYING to
	   * PAUSED_PLAYBACK and PAUSED_PLAYBACK to PLAYING. Any other status is written back
	   * unchanged. If another list is playing, playback starts from the first track.
	   */
	  private void togglePlayPause() {
			DeviceItem curDev = WAApplication.instance.currentDevice;
			if(curDev == null)
				return;
			
			if (alarmMode) {
				playTrackAt(0);
				return;
			}
			DeviceInfoExt devExt = curDev.devInfoExt;
			
			boolean isTheSame = isCurrentListPlaying();
			
			if(isTheSame){
				String status = devExt.getDlnaPlayStatus();
				
				if(status.equals("STOPPED")){
					WAApplication.instance.getCurrentService().play();
					status = "PLAYING";
				}else if(status.equals("PLAYING")){
					WAApplication.instance.getCurrentService().pause();
					status = "PAUSED_PLAYBACK";
				}else if(status.equals("PAUSED_PLAYBACK")){
					WAApplication.instance.getCurrentService().play();
					status = "PLAYING";
				}
			
				// The new status is stored locally at once, so the button and later toggles see it
				// without waiting for the device to report back.
				curDev.devInfoExt.setDlnaPlayStatusByLocal(status);
				updatePlayButton(status);
			}else{
				playTrackAt(0);
			}
		}
	    
	    /**
	     * Returns true as soon as one entry matches the device's current title, album and artist.
	     * It returns false when there is no device or no track list. Each entry is read as an
	     * AlbumInfo.
	     */
	    private boolean isCurrentListPlaying(){
	    	DeviceItem curDev = WAApplication.instance.currentDevice;
			if(curDev == null)
				return false;
			
			DeviceInfoExt devExt = curDev.devInfoExt;
			List<?> albumList = trackItems;
			if(albumList == null)
				return false;
			boolean isTheSame = false;
			for(int i = 0; i < albumList.size(); i++){
				AlbumInfo info = (AlbumInfo) albumList.get(i);
				if(devExt.albumInfo.title.equals(info.title)
						&& devExt.albumInfo.album.equals(info.album)
						&& devExt.albumInfo.artist.equals(info.artist)){
					isTheSame = true;
					break;
				}
			}
			return isTheSame;
	    }
	    
	    /**
	     * Posted to the handler so the drawable changes on the handler's thread. STOPPED and
	     * PAUSED_PLAYBACK pick select_icon_mymusic_pause, PLAYING picks select_icon_mymusic_play,
	     * and other statuses leave the button as it is. Skipped in alarm mode.
	     */
	    private void updatePlayButton(String status){
	    	if (alarmMode) {
				return;
			}
	    	
			final String state = status;
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(state.equals("STOPPED")){
						playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
					}else if(state.equals("PLAYING")){
						playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
					}else if(state.equals("PAUSED_PLAYBACK")){
						playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);	
					}
					
				}
			});
	    }
	    
	    /**
	     * When tracks exist, the button shows the device status if this list is playing and
	     * STOPPED otherwise. The list adapter is then notified so its rows redraw against the
	     * current playback.
	     */
	    public void refreshPlayState() {
	    	if(trackItems.size() > 0){
		    	DeviceItem curDev = WAApplication.instance.currentDevice;
		    	if(curDev == null)
					return;
		    	
		    	DeviceInfoExt devExt = curDev.devInfoExt;
		    	
		    	boolean isTheSame = isCurrentListPlaying();
		    	if(isTheSame){
					String status = devExt.getDlnaPlayStatus();
					updatePlayButton(status);
				}else{
					updatePlayButton("STOPPED");
				}
	    	}
	    	
	    	TidalMyMusicAdapter adapter = getListAdapter();
			if(adapter == null)
				return;
			
			adapter.notifyDataSetChanged();
		}
	    
	    /**
	     * Returns early when there are no tracks. The preset uses the converted track list, the
	     * first entry's artwork as its image, and a queue name made of the My Music label plus
	     * PresetModeItem.getLocalFormatTime(). Search id, page and page count are all set to 0.
	     */
	    private void showPresetForTracks(View v) {
	    	
	        if(trackItems == null || trackItems.size() <= 0)
	        	return;
	        
	        List<AlbumInfo> myalist = new ArrayList<AlbumInfo>();
	        
	        int length = trackItems.size();
			for (int i = 0; i < length; i++) {
				AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(trackItems.get(i));
				if(info != null)
					myalist.add(info);
			}
			
	        String searchUrl = TidalUrlBuilder.buildFavoriteTracksUrl(userInfo == null ? "" : userInfo.userId);
	        String title  ="";
	    	title = SkinStrings.getString("tidal_My_Music"); 
	    	
	        PresetModeItem item = new PresetModeItem();
	    	item.activity = getActivity();
	    	item.parent = v;
	   		item.search_id = 0;
	   		item.searchUrl = searchUrl;
	   		item.title = title;
	   		item.search_page = 0;
	   		item.page_count = 0;
	   		item.strImgUrl = myalist.get(0).albumArtURI;
	   		item.albumlist = myalist;
	   		item.queueName = title + PresetModeItem.getLocalFormatTime(); 
	   		item.sourceType = "Tidal";
	   		item.isRadio = false;
	   		item.loginUserName = TidalAccountManager.getInstance().getUserInfo().username;
	   		
	   		showPresetDialog(item);
	    }
	    
	
	 /**
	  * Loads the playlists tab in two chained requests, starting with playlistCallback. The
	  * delayed runnable closes the loading dialog after 20 seconds even if no callback does. The
	  * request is posted so it starts after the current main-thread work and fetches up to 999
	  * entries from index 0.
	  */
	 private void loadMyMusicData(final String category) {
			
			if(AppConfig.useCustomProgressDialog){
				 dialogProgItem.cxt = getActivity();
			     dialogProgItem.message = "";
			     dialogProgItem.visible = true;
			     dialogProgItem.bNavigationBackClick = true;
			     dialogProgItem.bAutoDefineDialog = true;
			     showDialogProg(dialogProgItem);
			}else{
				WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));	
			}
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useCustomProgressDialog){
						showDefaultProgDialog();
					}else{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				       }
				}
			}, 20000);
			
			setEmptyVisible(rootView, false);
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					
					String userID = "";
					String sessionID = "";
					if(userInfo != null){
						userID = userInfo.userId;
						sessionID = userInfo.sessionId;
					}
					
					// The category and size passed here come back in playlistCallback.onSuccess,
					// which uses that category for the second request.
					SearchApi.getFavorites(userID, category, sessionID, "320x214", 0, 999, playlistCallback);
				}
			});
	 }
	 
	 /**
	  * Loads one non-playlist category into tracksCallback. The dialog is force-closed after 15
	  * seconds. The image size is chosen by the caller: "320x214" for artists, "160x160" for
	  * albums, "320x320" for tracks.
	  */
	 private void loadCategory(final String category, final String imageSize) {
		    
		    
			
			if(AppConfig.useCustomProgressDialog){
				 dialogProgItem.cxt = getActivity();
			     dialogProgItem.message = "";
			     dialogProgItem.visible = true;
			     dialogProgItem.bNavigationBackClick = true;
			     dialogProgItem.bAutoDefineDialog = true;
			     showDialogProg(dialogProgItem);
			}else{
				WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));	
			}
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useCustomProgressDialog){
						showDefaultProgDialog();
					}else{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				       }
				}
			}, 15000);
		
			setEmptyVisible(rootView, false);
			

			// One request for up to 9999 items from index 0 fetches the whole category, so a
			// load-more pass also reloads the full list.
			int pageSize = 9999;
			int pageIndex = 0;
			if (loadingMore && null != trackItems) {
				trackItems.size();
		    }
			
			String sessionId = userInfo == null ? "" : userInfo.sessionId;
			String userID = userInfo == null ? "" : userInfo.userId;
			SearchApi.getFavorites(userID, category, sessionId, imageSize, pageIndex, pageSize, tracksCallback);
			loadingMore = false;
		
	 }
	 
	 /**
	  * Compares the clicked view by identity. heartButton, presetButton and playButton stay null
	  * until createTracksHeader runs, so their branches match only once the tracks header exists.
	  * Opening search adds the new fragment to the back stack on R.id.vfrag and hides this one.
	  */
	 View.OnClickListener clickListener = new  View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backButton) {

				if (AppConfig.useCustomProgressDialog) {
					showDefaultProgDialog();
				}		
				FragmentSwitcher.popBackStack(getActivity());
			}else if (v == moreButton) {
				FragTiDalSearchMain search = new FragTiDalSearchMain();
	
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, search, true);	
				FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicMain.this);
		
			} else if (v == heartButton) {

			} else if (v == presetButton) {
				showPresetForTracks(v);

			}  else if (v == playButton) {
				togglePlayPause();
			}
		}
	};
	 
	 
	 /**
	  * First step of the playlists load. A result that arrives after the user has left tab 0 is
	  * ignored. The dialog stays open here, and the second step closes it through
	  * updateListAdapter.
	  */
	 SearchApi.TidalTracksCallback playlistCallback = new SearchApi.TidalTracksCallback() {
			@Override
			public void onSuccess(String category, int total, List<TiDalTracksBaseItem> items) {
				if(currentTab == 0){
					userTracks = items;
					String userID = "";
					String sessionId = "";
					if(userInfo != null){
						userID = userInfo.userId;
						sessionId = userInfo.sessionId;
					}
					// the playlists tab shows two result sets; the second one is requested here
					SearchApi.getFavorites(userID, sessionId, category, "320x214", tracksCallback);
				}
			}

			// On failure the playlists tab shows any cached merge, playlistItems then userTracks,
			// and shows the empty view only when userTracks is empty.
			@Override
			public void onFailure(Throwable error) {
				if(currentTab == 0){
					if(handler == null)
						return;
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(AppConfig.useCustomProgressDialog){
								showDefaultProgDialog();
							}else{
								WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
						       }
							
							if(userTracks != null && userTracks.size() > 0){
								List<TiDalTracksBaseItem> items = new ArrayList<TiDalTracksBaseItem>();
								
								if(playlistItems != null)
									items.addAll(playlistItems);
								if(userTracks != null)
									items.addAll(userTracks);
								
								
								showItems(items);
							}else{
								setEmptyVisible(rootView, true);
							}
						}
					});
				}
			}
		};
		
		
		 
		/**
		 * Shared by the second playlists request and every loadCategory request. A result is used
		 * only when both currentTab and the returned category match, so a late reply for a tab the
		 * user has left is dropped.
		 */
		SearchApi.TidalTracksCallback tracksCallback = new SearchApi.TidalTracksCallback() {
			@Override
			public void onSuccess(String category, int total, List<TiDalTracksBaseItem> items) {
				if (currentTab == 0) {
					if (category.equals("playlists")) {
						
						// The empty view appears only when both playlist sets are empty. For
						// example, 2 items here plus 3 userTracks give a 5-entry list, and
						// showItems then adds the create row, making 6 rows.
						if((items == null || items.size() <= 0) && (userTracks == null || userTracks.size() <= 0)){
							setEmptyVisible(rootView, true);
						}else{
							setEmptyVisible(rootView, false);
							playlistItems = items;
							
							List<TiDalTracksBaseItem> items2 = new ArrayList<TiDalTracksBaseItem>();
							
							if(playlistItems != null)
								items2.addAll(playlistItems);
							if(userTracks != null)
								items2.addAll(userTracks);
							
							showItems(items2);	
						}
					
					}
				}else if(currentTab == 1){
					if (category.equals("artists")) {
						
						
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
	
						// A non-empty result replaces the cache. An empty result leaves the
						// earlier cache on screen and shows the empty view only if there was no
						// cache.
						if (items != null && items.size() > 0) {
							setEmptyVisible(rootView, false);
							artistItems = items;
							showItems(artistItems);
						}else {
							if (artistItems == null || artistItems.size() <= 0) {
								setEmptyVisible(rootView, true);
							}
						}
						
						
					}
				}else if(currentTab == 2){
					if (category.equals("albums")) {
						
				
						
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }

						if (items != null && items.size() > 0) {
							setEmptyVisible(rootView, false);
							albumItems = items;
							showItems(albumItems);
						}else{
							if (albumItems == null || albumItems.size() <= 0) {
								setEmptyVisible(rootView, true);
							}
						}
						
						
					}
				}else if(currentTab == 3){
					if (category.equals("tracks")) {
						
						
						
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
						

						if (items != null && items.size() > 0) {
							setEmptyVisible(rootView, false);
							
							// The header artwork follows the first track of the new result.
							trackItems = items;
							if(trackItems != null && trackItems.size() > 0){
								loadAlbumArt(trackItems.get(0).albumArtURI);			
							}
							
							showItems(trackItems);
						} else {
							if (trackItems == null || trackItems.size() <= 0) {
								setEmptyVisible(rootView, true);
							}
						}
						
					}
				}
			}

			// Failure handling for each tab: show the tab's cache if it has entries, otherwise
			// close the dialog and show the empty view. The UI work is posted so it runs on the
			// handler's thread.
			@Override
			public void onFailure(Throwable error) {
				if(currentTab == 0){
					if(handler == null)
						return;
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(AppConfig.useCustomProgressDialog){
								showDefaultProgDialog();
							}else{
								WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
						       }
							
							if(userTracks != null && userTracks.size() > 0){
								List<TiDalTracksBaseItem> items = new ArrayList<TiDalTracksBaseItem>();
								
								if(playlistItems != null)
									items.addAll(playlistItems);
								if(userTracks != null)
									items.addAll(userTracks);
								
								
								showItems(items);
							}else{
								setEmptyVisible(rootView, true);
							}
						}
					});
				}else if(currentTab == 1){
					if(handler == null){
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
						return;
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(artistItems != null && artistItems.size() > 0){
								showItems(artistItems);
							}else{
								if(AppConfig.useCustomProgressDialog){
									showDefaultProgDialog();
								}else{
									WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
							       }
								setEmptyVisible(rootView, true);
							}
						}
					});
				}else if(currentTab == 2){
					if(handler == null){
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
						return;
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(albumItems != null && albumItems.size() > 0){
								showItems(albumItems);
							}else{
								if(AppConfig.useCustomProgressDialog){
									showDefaultProgDialog();
								}else{
									WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
							       }
								setEmptyVisible(rootView, true);
							}
						}
					});
				}else if(currentTab == 3){
					if(handler == null){
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
						return;
					}
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(trackItems != null && trackItems.size() > 0){
								showItems(trackItems);
							}else{
								if(AppConfig.useCustomProgressDialog){
									showDefaultProgDialog();
								}else{
									WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
							       }
								setEmptyVisible(rootView, true);
							}
						}
					});
				}
			}
		};
		
		/**
		 * Posted, so the tab is checked when the runnable runs, not when the call is made. Tab 0
		 * inserts a synthetic "create new playlist" row at index 0 of the list passed in. Callers
		 * therefore pass a new merged list for that tab, and list clicks on tab 0 index the
		 * adapter's items directly.
		 */
		private void showItems(final List<TiDalTracksBaseItem> items) {
			if(handler == null)
				return;
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(currentTab == 1 || currentTab == 2){
						updateGridAdapter(currentTab, items);
					}else if(currentTab == 0 || currentTab == 3){
				        if(currentTab == 0){
				        	TiDalTracksBaseItem createNewPlaylistItem = new TiDalTracksBaseItem();
					        createNewPlaylistItem.bCreateNewPlaylist = true;
					        createNewPlaylistItem.title =   SkinStrings.getString("tidal_Create_New_Playlist"); 
				        	if(items != null)
				        	items.add(0, createNewPlaylistItem);
				        }
				
				        
						updateListAdapter(currentTab, items);
						
					}
				}
			});
		}
		
		
	    /**
	     * Each call makes a new adapter and replaces the container's content. The fields gridView,
	     * listView and pullRefreshLayout are used only after initPullableViews has run on the
	     * newly added page. Tabs 1 and 2 get the grid page, and tabs 0 and 3 get the list page.
	     */
	    private void resetContentView() {
			final TidalMyMusicAdapter adapter = new TidalMyMusicAdapter(getActivity());
			adapter.setAlarmMode(alarmMode);
			
			if(containerLayout != null)
				containerLayout.removeAllViews();
				if(currentTab == 1 || currentTab == 2){
					View gridPage = LayoutInflater.from(getActivity()).inflate(R.layout.frag_gridview_downrefresh_base, null);
					TextView load_txtv = (TextView) gridPage.findViewById(R.id.vptr_hint_loading);
					if(load_txtv != null)
						load_txtv.setText(SkinStrings.getString("tidal_Loading____"));
					
					containerLayout.addView(gridPage);
					initPullableViews(rootView);	
					gridView.setBackgroundColor(ThemeColors.colorContentBg);
					
					gridView.setAdapter(adapter);
					// Grid positions index the cached lists directly, since the grid has no
					// header. An artist opens FragTidalArtistDetail built from the item's name,
					// Singer_ID and artwork. An album opens FragTabMyMusicTracksDetail. Both paths
					// then hide this fragment.
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							if(currentTab == 1){
								if(artistItems == null || artistItems.size() <= 0)
									return;
								
								TiDalTracksBaseItem aInfo = artistItems.get(position);
								if(aInfo == null)
									return;
								
								FragTidalArtistDetail artistDetail = new FragTidalArtistDetail();
								TiDalMainBaseItem item = new TiDalMainBaseItem();
								item.name = aInfo.artist;
								item.id = aInfo.Singer_ID;
								item.imgUrl = aInfo.albumArtURI;
								artistDetail.setArtist(item, "artists");
					
								FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, artistDetail, true);
								
							}else if(currentTab == 2){
								FragTabMyMusicTracksDetail trackDetail = new FragTabMyMusicTracksDetail();
								
								trackDetail.setData(albumItems.get(position), "albums", false,  true);
				
								 FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, trackDetail, true);	
							}
							
							FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicMain.this);							
						}
					});
				
			}else if(currentTab == 0 || currentTab == 3){
				View vPager = LayoutInflater.from(getActivity()).inflate(R.layout.frag_xmly_pagesearch_base, null);
				
				TextView load_txtv = (TextView) vPager.findViewById(R.id.vptr_hint_loading);
				if(load_txtv != null)
					load_txtv.setText(SkinStrings.getString("tidal_Loading____"));
					
				containerLayout.addView(vPager);
				initPullableViews(rootView);			
				
				// Only the tracks tab gets the play/preset header. It is added before setAdapter
				// because older Android versions reject addHeaderView after an adapter is set.
				if(currentTab == 3){
					View header = createTracksHeader();
					listView.addHeaderView(header);
				}
				
				listView.setAdapter(adapter);
				// On tab 0 the position indexes adapter.getItems(), which already holds the create
				// row at 0. Other rows are cast to TiDalPlaylistsTracksItem, and an mtype equal to
				// "USER" in any case marks a user-owned playlist. On tab 3, list position 3 plays
				// trackItems index 2.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						if(currentTab == 0){
							FragTabMyMusicTracksDetail trackDetail = new FragTabMyMusicTracksDetail();
							TiDalTracksBaseItem tItem = adapter.getItems().get(position);
							if(tItem.bCreateNewPlaylist){
							     showCreatePlaylistDialog();
							}else{
								boolean isUser = false;
								isUser = (((TiDalPlaylistsTracksItem) tItem).mtype.toUpperCase().equals("USER".toUpperCase())); 
								
								trackDetail.setData(tItem, "playlists", isUser, false);
								 FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, trackDetail, true);	
								 FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicMain.this);
							}
							
						}else if(currentTab == 3){
							
							// position 0 is the header view
							if(position > 0)
								playTrackAt(position - 1);
						}
						
						
					}
				});
				
				// The row's more button passes the adapter's items and the clicked index to the
				// options dialog. addToFavorites and deleteCallback later read that dialog's
				// albumInfos and selectedPosition.
				adapter.setOnMoreClickListener(new TidalMyMusicAdapter.OnMoreClickListener() {
					
					@Override
					public void onMoreClick(int currentIndex, List<TiDalTracksBaseItem> listItems) {
						if(listItems != null && listItems.size() > 0){
							int length = listItems.size();
							List<AlbumInfo> myalist = new ArrayList<AlbumInfo>();
							for (int i = 0; i < length; i++) {
								AlbumInfo item = TiDalTracksBaseItem.covert2AlbumInfo(listItems.get(i));
								if (null != item)
									myalist.add(item);
							}
							
							showTrackList(myalist, currentIndex);
							setFirstOptionVisible(true);
							refreshAddVisibility();
							setOptionFourVisible(true);
							setOptionSixVisible(true);
							setOptionSevenVisible(true);
							refreshPlayNextEnabled();
							showOptionsDialog(scrollView);
						}
					}

					
				});
			}
			
			// Pull-down refresh finishes at once without reloading. Pull-up on the tracks tab with
			// tracks present sets loadingMore and reloads the whole tracks category.
			pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
						
						@Override
						public void onRefresh(final PullToRefreshLayout pullRefreshLayout) {
							
								pullRefreshLayout.refreshCompleted();
							
						}
						
						@Override
						public void onLoadMore(PullToRefreshLayout pullRefreshLayout) {
							
							pullRefreshLayout.loadmoreCompleted();
							
							if(currentTab == 3){
								if(trackItems != null && trackItems.size() > 0){
								    loadingMore = true;
								   loadCategory("tracks", "320x320");	
								}
								
							}
							
						}
					});
	    }
	    
	    /**
	     * Kept in a field so the listener callbacks can dismiss the same dialog.
	     */
	    InputDialog inputDialog =null;

		private void showCreatePlaylistDialog() {
			inputDialog = new InputDialog(getActivity(), R.style.CustomDialog);
			inputDialog.setTitle(SkinStrings.getString("tidal_Create_New_Playlist"));
			inputDialog.setMessage(SkinStrings.getString("tidal_Enter_a_name_for_the_new_playlist"));
			inputDialog.setCancelButton(SkinStrings.getString("tidal_Cancel"), ThemeColors.colorPrimary);
			inputDialog.setConfirmButton(SkinStrings.getString("tidal_Create"), ThemeColors.colorPrimary);
			inputDialog.setInputVisible(true);
			inputDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
				@Override
				public void onCancel() {
					inputDialog.dismiss();
				}
				
				@Override
				public void onConfirm(String inputText) {
					// The dialog closes first. An empty name, as StringUtils.isEmpty judges it,
					// ends there without a request.
					inputDialog.dismiss();
					if(StringUtils.isEmpty(inputText))
						return;
					
					createPlaylist(inputText);
				}
			});
			
			inputDialog.setInputTextWatcher(new InputDialog.InputTextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, Button btn) {
					
				}
			});
			
			inputDialog.show();
			
		}
	    
	    
	    
	    
	    /**
	     * Needs userInfo to be non-null, since its ids are read without a check. On success it
	     * shows a toast and runs the full two-step playlists reload, so the new playlist appears.
	     */
	    private void createPlaylist(final String name) {
			
			if(AppConfig.useCustomProgressDialog){
				 dialogProgItem.cxt = getActivity();
			     dialogProgItem.message = "";
			     dialogProgItem.visible = true;
			     dialogProgItem.bNavigationBackClick = true;
			     dialogProgItem.bAutoDefineDialog = true;
			     showDialogProg(dialogProgItem);
			}else{
				WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Loading____"));	
			}
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useCustomProgressDialog){
						showDefaultProgDialog();
					}else{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				       }
				}
			}, 15000);
			
			String userID = userInfo.userId;
			String sessionID = userInfo.sessionId;
			SearchApi.createPlaylist(userID, name, sessionID, new SearchApi.TidalActionCallback() {
				
				@Override
				public void onSuccess(String category) {
					if(handler == null)
						return;
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(AppConfig.useCustomProgressDialog){
								showDefaultProgDialog();
							}else{
								WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
						       }
							
							WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Success"));
							
							loadMyMusicData("playlists");
						}
					});
					
				}
				
				@Override
				public void onFailure(Throwable error) {
					if(handler == null)
						return;
					
					handler.post(new Runnable() {
						
						@Override
						public void run() {
							if(AppConfig.useCustomProgressDialog){
								showDefaultProgDialog();
							}else{
								WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
						       }
							
							WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
						}
					});
				}
			});
		}
	    /**
	     * After a track is deleted, the tracks page is rebuilt with a new adapter and header. The
	     * entry at the dialog's selectedPosition is removed from trackItems. For example, deleting
	     * index 2 of 5 tracks leaves 4, and the header art is reloaded from the new first track.
	     */
	    SearchApi.TidalActionCallback deleteCallback = new SearchApi.TidalActionCallback() {
			
			@Override
			public void onSuccess(String category) {
				if(handler == null)
					return;
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
						
						WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_success"));
						resetContentView();
						if(trackItems != null){
							// optionsDialog.selectedPosition is the index of the deleted entry in the
							// more-menu list, and the same index is removed from trackItems.
							trackItems.remove(optionsDialog.selectedPosition);						
						}
						if(trackItems == null || trackItems.isEmpty()){
							setEmptyVisible(rootView, true);
						}else{
							loadAlbumArt(trackItems.get(0).albumArtURI);	
							showItems(trackItems);
						}
					
					
						 
					}
				});
			}
			
			@Override
			public void onFailure(Throwable error) {
				if(handler == null)
					return;
				
				handler.post(new Runnable() {
					
					@Override
					public void run() {
						if(AppConfig.useCustomProgressDialog){
							showDefaultProgDialog();
						}else{
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					       }
						WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_fail"));
					}
				});
				
			}
		};
	    
	   /**
	    * Removes the track selected in the options dialog from the user's favorite tracks by its
	    * song_id, showing the deleting label, with a 20-second dialog timeout. deleteCallback
	    * handles the result. The local userInfo shadows the field and is re-read from the account
	    * manager.
	    */
	   @Override
	   	public void addToFavorites() {
	   		
	   		if(AppConfig.useCustomProgressDialog){
				 dialogProgItem.cxt = getActivity();
			     dialogProgItem.message = "";
			     dialogProgItem.visible = true;
			     dialogProgItem.bNavigationBackClick = true;
			     dialogProgItem.bAutoDefineDialog = true;
			     showDialogProg(dialogProgItem);
			}else{
				WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Deleting____"));	
			}
			
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useCustomProgressDialog){
						showDefaultProgDialog();
					}else{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				       }
				}
			}, 20000);
			
	   		AlbumInfo aInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
	   		TiDalGetUserInfoItem userInfo = TidalAccountManager.getInstance().getUserInfo();
	   		String userID = userInfo != null ? userInfo.userId : "";
	   		String sessionId = TidalAccountManager.getInstance().getUserInfo().sessionId;
	   		SearchApi.deleteFavorite(userID, "tracks", "" + aInfo.song_id, sessionId, deleteCallback);
	   	}
	   
	    /**
	     * The header is as wide as menuDrawerWidth and two fifths as tall: a width of 600 gives a
	     * height of 240. Its buttons are stored in fields so clickListener can match them by
	     * identity. The preset button stays INVISIBLE, keeping its space, in alarm mode or when
	     * config hides it. The heart is always GONE.
	     */
	    private View createTracksHeader(){
			View v = LayoutInflater.from(getActivity()).inflate(R.layout.item_album_header_001, null);
			v.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5));
			
			headerImage = (ImageView) v.findViewById(R.id.vcontent_header_img);
			heartButton = (Button) v.findViewById(R.id.vheart);
			presetButton = (Button) v.findViewById(R.id.vpreset);
			playButton = (Button) v.findViewById(R.id.vplay);
			
			if (alarmMode || AppConfig.hidePresetButton) {
				if (null != presetButton) {
					presetButton.setVisibility(View.INVISIBLE);
				}
			}
			
				headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
				heartButton.setVisibility(View.GONE);
			
			
			heartButton.setOnClickListener(clickListener);
			playButton.setOnClickListener(clickListener);
			presetButton.setOnClickListener(clickListener);
			
			return v;
		}
	    
	    /**
	     * Loads the URL as a bitmap with memory caching on and source-level disk caching, using
	     * global_images as placeholder and error image. On success the bitmap goes into the
	     * current headerImage. On error the default header drawable is restored.
	     */
	    private void loadAlbumArt(String url){
	    	ImageLoadConfig imageConfig = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
				.setSkipMemoryCache(false)
				.setAsBitmap(true)
				.setPlaceHolderResId(R.drawable.global_images)
				.setErrorResId(R.drawable.global_images)
				.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
				.build();
	    	
	    	GlideMgtUtil.loadBitmap(getContext(), url, imageConfig, new BitmapLoadingListener() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						BackgroundImageLoader.setBitmap(headerImage, bitmap);
					}
					
					@Override
					public void onError() {
						BackgroundImageLoader.loadResource(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
					}
				});
	    }
	    
		/**
		 * Returns early when the container holds no list adapter. Otherwise it posts a second step
		 * that closes the loading dialog, gives the adapter the tab index and items, and on the
		 * tracks tab syncs the play button with the device.
		 */
		private void updateListAdapter(final int tabIndex, final List<TiDalTracksBaseItem> items){
			final TidalMyMusicAdapter adapter = getListAdapter();
			if(adapter == null)
				return;
			
			if(handler == null)
				return;
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useCustomProgressDialog){
						showDefaultProgDialog();
					}else{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				       }
					
					adapter.setData(tabIndex, items);
					adapter.notifyDataSetChanged();
					
					 if(currentTab == 3)
					refreshPlayState();
				}
			});
			
		}
		
		private TidalMyMusicAdapter getListAdapter() {
			if(containerLayout == null)
				return null;
			
			TidalMyMusicAdapter adapter = null;
			int count = containerLayout.getChildCount();
			// Every child is scanned, and the adapter from the last child holding a list (the rows
			// of its vptr_list, android.R.id.list) wins. resetContentView leaves only one child.
			for(int i = 0; i < count; i++){
				View child = containerLayout.getChildAt(i);
				ListView childView = (ListView) child.findViewById(android.R.id.list);
				if(childView != null){
					adapter = getListViewAdapter(childView);
				}
			}
			return adapter;
		}

		/**
		 * Same flow as updateListAdapter for the artists and albums grid, with no play-state sync.
		 */
		public void updateGridAdapter(final int tabIndex, final List<TiDalTracksBaseItem> items){
			final TidalMyMusicAdapter adapter = getGridAdapter();
			if(adapter == null)
				return;
			
			if(handler == null)
				return;
			
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					if(AppConfig.useCustomProgressDialog){
						showDefaultProgDialog();
					}else{
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				       }
					
					adapter.setData(tabIndex, items);
					adapter.notifyDataSetChanged();
				}
			});
			
		}
		
		/**
		 * Looks for a GridView with android.R.id.list in each container child and zeroes its
		 * spacing on every lookup. The last match wins.
		 */
		private TidalMyMusicAdapter getGridAdapter() {
			if(containerLayout == null)
				return null;
			
			TidalMyMusicAdapter adapter = null;
			int count = containerLayout.getChildCount();
			for(int i = 0; i < count; i++){
				View child = containerLayout.getChildAt(i);
				GridView childView = (GridView) child.findViewById(android.R.id.list);
				if(childView != null){
					childView.setHorizontalSpacing(0);
					childView.setVerticalSpacing(0);
					adapter = getGridViewAdapter(childView);
				}
			}
			return adapter;
		}
		
		/**
		 * A ListView wraps its adapter in a HeaderViewListAdapter once a header is added, as on
		 * the tracks tab, so the real adapter is unwrapped before the cast to TidalMyMusicAdapter.
		 */
		public TidalMyMusicAdapter getListViewAdapter(ListView mListView){
			
			if(mListView == null)
				return null;
			
			ListAdapter listAdapter = mListView.getAdapter();
			TidalMyMusicAdapter adapter = null;
			
			if(listAdapter instanceof HeaderViewListAdapter)
				adapter = (TidalMyMusicAdapter) ((HeaderViewListAdapter) listAdapter)
					.getWrappedAdapter();
			else
				adapter = (TidalMyMusicAdapter) listAdapter;
			
			return adapter;
		}
		public TidalMyMusicAdapter getGridViewAdapter(GridView mGridView){
			
			if(mGridView == null)
				return null;
			
			ListAdapter listAdapter = mGridView.getAdapter();
			TidalMyMusicAdapter adapter = null;
			
			if(listAdapter instanceof HeaderViewListAdapter)
				adapter = (TidalMyMusicAdapter) ((HeaderViewListAdapter) listAdapter)
					.getWrappedAdapter();
			else
				adapter = (TidalMyMusicAdapter) listAdapter;
			
			return adapter;
		}
	
		/**
		 * The base class handles the message first. A fragment-hide menu message on the tracks tab
		 * re-shows the cached tracks, but only when a list adapter and tracks exist.
		 */
		@Override
		public void update(Observable observable, Object data) {
			super.update(observable, data);
			if(data instanceof MessageMenuObject){
				if(((MessageMenuObject)data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE){
					if(currentTab == 3){
						TidalMyMusicAdapter adapter = getListAdapter();
						if(adapter == null)
							return;
						
						if(trackItems == null || trackItems.size() <= 0)
							return;
						
						showItems(trackItems);
					}
				}
				
			}else if(data instanceof MessageItem){
			     MessageItem item = (MessageItem)data;
			     
			    
			     // Each reload message clears its cache and requests again. tracksCallback drops
			     // results for a tab that is not current, so if the user is on another tab the
			     // cleared cache stays empty and that tab fetches again when next selected.
			     if(item.getType() == MessageType.Type_My_Music_Playlists){
			    	if(userTracks != null)
				    	  userTracks.clear();
				    	if(playlistItems != null)
				    	  playlistItems.clear();
			    	loadMyMusicData("playlists");	
			     }else if(item.getType() == MessageType.Type_My_Music_Artist){
			    	if(artistItems != null)
					  artistItems.clear();
			    	 loadCategory("artists", "320x214");
				 }else if(item.getType() == MessageType.Type_My_Music_Album){
					 if(albumItems != null)
					  albumItems.clear();
				 loadCategory("albums", "160x160");
				 }else if(item.getType() == MessageType.Type_My_Music_Tracks){
					 
				 }
				 
			 }		
		}
}
