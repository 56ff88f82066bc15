/*
 * Shows a podcast's episodes in a pull-to-refresh list, under a header with the podcast image and
 * a play button, and starts or toggles episode playback on the current device. onCreateView builds
 * the view once: initViews inflates the list, header and adapter, then bindListeners wires the
 * buttons and the track click callback to them. onActivityCreated requests the first 50 episodes,
 * and pulling up from the end requests 50 more from the current list size. Both requests land in
 * PodcastLoadCallback, which replaces or extends the shared tracks list and refreshes the adapter
 * and play button. updatePlayState and isTrackPlaying compare the device's playback info with the
 * episodes to decide whether the play button toggles playback or starts the first episode.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter;
import com.galsaza.adapter.iheartradio.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioTrack;
import com.galsaza.model.newiheartradio.model.PodcastInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class IHeartRadioPodcastDetail extends IHeartRadioBase{
	
	public TextView titleView = null;
	public Button backButton = null;
	public Button moreButton = null;
	
	private View headerContainer = null;
	private Button presetButton = null;
	private Button playButton = null;
	private ImageView headerImage = null;
	
	private PodcastInfo podcastInfo;
	/**
	 * Must be called before the view is created, because initViews, addHeader and
	 * onActivityCreated read podcastInfo. If it is null, the title stays unset, no header is added
	 * and no episodes are requested.
	 */
	public void setPodcastInfo(PodcastInfo info){
		this.podcastInfo = info;
	}
	
	private TrackListAdapter trackAdapter;
	/**
	 * Null when nothing is loaded or the last fresh load was empty. A fresh load replaces it and a
	 * page load appends to it. The adapter, the play button logic and the preset all read this
	 * list.
	 */
	private List<IHeartRadioTrack> tracks = null;
    
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// rootView is kept across calls, so a fragment shown again reuses the existing view and
		// its loaded tracks instead of inflating and wiring everything a second time.
		if(rootView == null){
			rootView = inflater.inflate(R.layout.frag_niheartradio_podcast_detail, null);
			// initViews must run before bindListeners, because bindListeners uses trackAdapter,
			// playButton and presetButton, which initViews creates.
			initViews();
			bindListeners();
			initData();
			initPageView(rootView);
		}
		
		return rootView;
	}

	View headerView ;
	
	@Override
	public void initViews() {
		headerView = rootView.findViewById(R.id.vheader);
		
		listView = (PTRListView)rootView.findViewById(R.id.vlist);
        listView.getRefreshableView().setDividerHeight(0);

        titleView = (TextView)rootView.findViewById(R.id.vtitle);
        backButton = (Button)rootView.findViewById(R.id.vback);
        moreButton = (Button)rootView.findViewById(R.id.vmore);
        moreButton.setBackgroundResource(R.drawable.select_icon_navigation_search);
        moreButton.setVisibility(View.VISIBLE);
        
        if(podcastInfo != null){
        	titleView.setText(podcastInfo.title.toUpperCase());
        }
        
        // The header is added before the adapter is set; older Android versions require header
        // views to be added before setAdapter.
        addHeader();
        
        trackAdapter = new TrackListAdapter();
		listView.setAdapter(trackAdapter);
        
	}

	@Override
	public void bindListeners() {
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				IHeartRadioSearch search = new IHeartRadioSearch();
				
				search.setItemInfo(itemInfo);
				
				replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), search, true);
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(itemInfo.getFragmentActivity());
			}
		});
		
		// Both header buttons stay null when podcastInfo is null, because addHeader then returns
		// before creating them.
		if(playButton != null){
			playButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					togglePlayback();
				}
			});
		}
		
		if(presetButton != null){
			presetButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					playAllPreset();
				}
			});
		}

		// A single callback instance is created and reused on later calls.
		if(trackClickCallback == null){
			trackClickCallback = new TrackClickCallback();
		}
		trackAdapter.setItemClickCallback(trackClickCallback);
		
	}

	@Override
	public void initData() {
		
	}

	// Pulling from the end loads the next page of episodes.
	PullToRefreshBase.OnRefreshListener2 refreshListener = new PullToRefreshBase.OnRefreshListener2() {
		@Override
		public void onPullDownToRefresh(PullToRefreshBase refreshView) {
		}
		@Override
		public void onPullUpToRefresh(PullToRefreshBase refreshView) {
			// With nothing loaded there is no next page. The refresh indicator is still reset,
			// through the handler, so that the pull gesture does not stay in its refreshing state.
			if(tracks == null || tracks.size() == 0){
				handler.post(new Runnable() {
					@Override
					public void run() {
						listView.onRefreshComplete();
					}
				});
				return;
			}
			
			showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 5000); 
			
			if(detailCallback == null){
				detailCallback = new PodcastLoadCallback();
			}
			// Using the current size as the start index pages through the list: after a first page
			// of 50 the next request starts at 50, and after the second at 100.
			int index = tracks == null ? 0 : tracks.size();
			IHeartDataLoader.getPodcastEpisodes(deviceUuid, podcastInfo.id, index, 50, true, detailCallback);
		}
	};
	
	private void addTrackToAlarm(IHeartRadioTrack track){
		if(track == null) return;

		IHeartRadioAlbumInfo albumInfo = new IHeartRadioAlbumInfo();
		albumInfo.presetSearchUrl = String.format(IHeartRadioUrls.getPodcastEpisodeUrl(), track.id); 
		
		AlarmMusicItem musicItem = new AlarmMusicItem("", albumInfo);
		
		musicItem.setTitle(track.title);
		
		// The alarm item is handed over only when the host activity is the alarm music selector;
		// otherwise the tap does nothing.
		if(itemInfo.getFragmentActivity() instanceof AlarmMusicSelectActivity){
			((AlarmMusicSelectActivity)itemInfo.getFragmentActivity()).selectAlbum(musicItem);
		}
	}
	
	private void addHeader(){
		if(podcastInfo == null) return;
		
		headerContainer = LayoutInflater.from(itemInfo.getFragmentActivity()).inflate(R.layout.iheartradio_header_layout, null);
        // The header is as wide as the menu drawer and as tall as the width_150 dimension.
        headerContainer.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, resources.getDimensionPixelOffset(R.dimen.width_150)));
        
        headerImage = (ImageView)headerContainer.findViewById(R.id.vcontent_header_img);
        presetButton = (Button)headerContainer.findViewById(R.id.vpreset);
        playButton = (Button)headerContainer.findViewById(R.id.vplay);
        
        // Hiding the preset button means the listener bound in bindListeners cannot be reached
        // from the screen.
        presetButton.setVisibility(View.GONE);
        
        listView.getRefreshableView().addHeaderView(headerContainer);
        
        loadHeaderImage();
	}
	

	private void loadHeaderImage(){
		String imgUrl = podcastInfo.imageUrl;
		loadImage(headerImage, imgUrl);
	}
	
	private void playAllPreset(){
		if(podcastInfo == null) return;
		// The preset uses the first episode's URL with the podcast title as its title and queue
		// name, so an empty list leaves nothing to save.
		if(tracks == null || tracks.size() == 0) return;
		
		PresetModeItem item = new PresetModeItem();
		item.activity = itemInfo.getFragmentActivity();
		item.parent = rootView;
		item.search_id = 0;
		item.searchUrl = String.format(IHeartRadioUrls.getPodcastEpisodeUrl(), tracks.get(0).id) ;
		item.title = podcastInfo.title;
		item.search_page = 0;
		item.page_count = 0;
		item.strImgUrl = "";
		item.albumlist = null;
		item.queueName = podcastInfo.title;
		item.sourceType = "iHeartRadio";
		item.Url = null;
		item.Metadata = null;
		item.isRadio = false;
		
		PubPresetFuc fuc = new PubPresetFuc();
		fuc.addPreset(item);
	}

	private void togglePlayback(){
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if(deviceItem == null) return;
		DeviceInfoExt devInfo = deviceItem.devInfoExt;
		
		// If a loaded episode is already playing, the device state cycles: STOPPED or
		// PAUSED_PLAYBACK goes to PLAYING, and PLAYING goes to PAUSED_PLAYBACK. Any other status
		// is stored unchanged. The status is written locally so the button reflects the change
		// before the device reports it.
		if(updatePlayState(tracks)){
			String status = devInfo.getDlnaPlayStatus();
			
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
			
			devInfo.setDlnaPlayStatusByLocal(status);
			updatePlayButton(status);
		}else{
			if(tracks == null || tracks.size() == 0) return;
			
			NIHeartRadioGetUserInfoItem item = IHeartRadioUserManager.getInstance().getUserInfo();
			// A customRadio value of "0" shows the explicit content dialog instead of starting
			// playback.
			if(item != null && item.customRadio.equals("0")){
				showExplicitContentDialog();
				return;
			}
			IHeartRadioTrack track = tracks.get(0);
			
			SourceItemBase sourceItem = new SourceItemBase();
			sourceItem.Name = track.artist;
			sourceItem.Source = "iHeartRadio";
			sourceItem.SearchUrl = String.format(IHeartRadioUrls.getPodcastEpisodeUrl(), track.id) ;
			sourceItem.isRadio = false;
			sourceItem.Quality = "0";
			sourceItem.hasMedia = false;
			
			NIHeartRadioGetUserInfoItem loginInfo = IHeartRadioUserManager.getInstance().getUserInfo();
			// A user message of "Auto_Define" marks a signed-in user: isLogin becomes 1 and the
			// user name is sent as userID.
			if(loginInfo != null && loginInfo.msg != null && loginInfo.msg.equals("Auto_Define")){
				sourceItem.isLogin = 1;
				sourceItem.userID = loginInfo.name;
			}else{
				sourceItem.isLogin = 0;
			}
			
			// Playback is started with the episode source and a list holding one empty AlbumInfo
			// at index 0. showBusy then marks the screen busy until the device responds.
			PlaybackService.play(sourceItem, Arrays.asList(new AlbumInfo[]{ new AlbumInfo() }),0, new Object[]{});
			
			showBusy(true);
		}
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(podcastInfo == null){
			return;
		}

		// Episodes are fetched only when none are loaded, so a view reused from the back stack
		// keeps its list without a new request.
		if(tracks == null || tracks.size() == 0){
			showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 5000); 
			
			if(detailCallback == null){
				detailCallback = new PodcastLoadCallback();
			}
			IHeartDataLoader.getPodcastEpisodes(deviceUuid, podcastInfo.id, 0, 50, false, detailCallback);
		}

	}
	
	@Override
	public void onResume() {
        super.onResume();
        listView.setJustScrolling(false);
        // Setting the mode on each resume restores pull-from-end paging after a failed load has
        // switched the list to BOTH.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(refreshListener);
	}



	

	class TrackClickCallback implements IHeartRadioBaseAdapter.ItemClickCallback<IHeartRadioTrack>{
		@Override
		public void onItemClick(int position, List<IHeartRadioTrack> itemList) {
			// In alarm mode a tap chooses the episode for the alarm instead of playing it.
			if(alarmMode){
				addTrackToAlarm(itemList.get(position));
				return;
			}
			
			NIHeartRadioGetUserInfoItem item = IHeartRadioUserManager.getInstance().getUserInfo();
			if(item != null && item.customRadio.equals("0")){
				showExplicitContentDialog();
				return;
			}
			
			IHeartRadioTrack track = itemList.get(position);
			 
			if(track == null) return;
			 
			// Tapping the episode that is already playing does not restart it; the busy state is
			// simply cleared.
			if(isTrackPlaying(track)){
				showBusy(false);
				return;
			}
			
			SourceItemBase sourceItem = new SourceItemBase();
			sourceItem.Name = track.artist;
			sourceItem.Source = "iHeartRadio";
			sourceItem.SearchUrl = String.format(IHeartRadioUrls.getPodcastEpisodeUrl(), track.id) ;
			sourceItem.isRadio = false;
			sourceItem.Quality = "0";
			sourceItem.hasMedia = false;
			
			NIHeartRadioGetUserInfoItem loginInfo = IHeartRadioUserManager.getInstance().getUserInfo();
			if(loginInfo != null && loginInfo.msg != null && loginInfo.msg.equals("Auto_Define")){
				sourceItem.isLogin = 1;
				sourceItem.userID = loginInfo.name;
			}else{
				sourceItem.isLogin = 0;
			}
			
			PlaybackService.play(sourceItem, Arrays.asList(new AlbumInfo[]{ new AlbumInfo() }),0, new Object[]{});
			showBusy(true);
		}
		
	}
	
	protected boolean isTrackPlaying(IHeartRadioTrack track){
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if(deviceItem == null) return false;
		
		DeviceInfoExt devInfo = deviceItem.devInfoExt;
		if(org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isIHeartRadio(devInfo.getDlnaTrackSource())){
			IHeartRadioAlbumInfo info = null;
			if(devInfo.albumInfo instanceof IHeartRadioAlbumInfo){
				info = (IHeartRadioAlbumInfo)devInfo.albumInfo;
			}
			// All four fields must match. For example, a song_id of 12345 matches a track id of
			// "12345" only if the station id, title and artist match too.
			if(info != null && 
					track.stationId.equals(info.StationID) && 
					track.id.equals(""+info.song_id) && track.title.equals(info.title) && track.artist.equals(info.artist)){
				return true;
			}
		}

		return false;
	}
	
	private void updatePlayButton(String status){
		// STOPPED and PAUSED_PLAYBACK show the pause drawable and PLAYING shows the play drawable.
		// Any other status leaves the button as it is.
		if(status.equals("STOPPED")){
    		playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
    	}else if(status.equals("PLAYING")){
    		playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
    	}else if(status.equals("PAUSED_PLAYBACK")){
    		playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
    	}
	}

	TrackClickCallback trackClickCallback = null;
	
	class PodcastLoadCallback implements IHeartDataLoader.ListCallback<IHeartRadioTrack>{
		@Override
		public void onSuccess(List<IHeartRadioTrack> mList, boolean isAppend) {
			// A page load only adds non-empty results. A fresh load either replaces the list and
			// hides the empty view, or clears the list and shows the "no results" text.
			if(isAppend){
				if(mList != null && mList.size() != 0){
					tracks.addAll(mList);
				}
			}else{
				if(mList != null && mList.size() != 0){
					showEmptyView(rootView, false, null);
					tracks = mList;
				}else{
					tracks = null;
					showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
				}
			}
			listView.onRefreshComplete();
			// Whichever branch ran, the adapter gets the current list, the play button is resynced
			// and the progress dialog is closed.
			trackAdapter.setTracks(tracks);
			updatePlayState(tracks);
            
			WAApplication.instance.showProgressDialog(itemInfo.getFragmentActivity(), false, null);
		}

		@Override
		public void onFailure(Throwable t) {
			// Episodes already shown are kept on failure. The list is cleared and the empty view
			// shown only when nothing had loaded, while the failure toast is shown every time.
			if(tracks == null || tracks.size() == 0){
				tracks = null;
				trackAdapter.setTracks((List)null);
				showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
			}
			WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Fail")); 
			listView.onRefreshComplete();
			WAApplication.instance.showProgressDialog(itemInfo.getFragmentActivity(), false, null);
			
			// After a failure the list is switched to both pull directions in scrolling mode.
			// onResume sets it back to pull-from-end paging.
			listView.setMode(PullToRefreshBase.Mode.BOTH);
			listView.setJustScrolling(true);
		}
	}
	PodcastLoadCallback detailCallback = null;

	// Returns true when one of the given tracks is the one now playing, and updates the play button.
	private boolean updatePlayState(List<IHeartRadioTrack> tracks){
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if(deviceItem == null) return false;
		
		DeviceInfoExt devInfo = deviceItem.devInfoExt;
		// This source check matches any track source containing "iHeartRadio". isTrackPlaying
		// separately checks the source with SourceTypeUtils.
		if(!devInfo.getDlnaTrackSource().contains("iHeartRadio")){
			return false;
		}
		
		if(tracks == null || tracks.size() == 0){
			// An empty list forces the stopped look on the button.
			updatePlayButton("STOPPED");
			return false;
		}else{
			for(int i=0; i<tracks.size(); i++){
				IHeartRadioTrack track = tracks.get(i);
				if(isTrackPlaying(track)){
					String dlnaStatus = devInfo.getDlnaPlayStatus();
					updatePlayButton(dlnaStatus);
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public void update(Observable observable, Object data) {
		if(data instanceof MessageMenuObject){
			MessageMenuObject message = (MessageMenuObject)data;
			// When a fragment is hidden, the list is redrawn and the play button resynced on the
			// handler, so rows reflect playback changes made elsewhere.
			if( message.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE){
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(trackAdapter != null){
							trackAdapter.notifyDataSetChanged();
							updatePlayState(tracks);
						}
					}
				});
			}
		}
	}

}
