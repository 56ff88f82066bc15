/*
 * A Deezer playlist screen: a header with cover image, track-count and duration summary, play and
 * preset buttons, above the playlist's tracks in a pull-to-refresh list. The caller passes the
 * playlist through setPlaylist before the view exists. onCreateView builds the views once, and
 * onResume fetches the playlist detail through DeezerApi whenever the adapter is empty, passing
 * the result to updatePlaylist both at once and from PlaylistDetailCallback. Tapping a track or
 * the play button builds a SourceItemBase for the whole playlist and hands it to PlaybackService,
 * or to AlarmSourceHelper in alarm mode. Long-press and the more button open the inherited options
 * dialog, whose favorite, delete and remove actions call Deezer back through callbacks that retry
 * up to three times before logging and calling loginDeezer.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.AppLogger;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import config.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerPlaylistDetail extends FragDeezerBase
{
	/**
	 * Top bar from the shared list layout; addPlaylistHeader declares a local headerView that
	 * shadows this field.
	 */
	View headerView;
	
	private Button backButton;
	private Button moreButton;
	private Button playButton;
	private Button presetButton;
	private TextView titleView;
    
	private ImageView playlistImage = null;
	private TextView infoText = null;
	private TextView emptyView = null;
	
	private DeezerEntry playlist = null;
	private ItemListAdapter adapter = null;
	
	/**
	 * Dispatches by view identity; the more button opens the playlist's options menu through
	 * playPlaylist rather than starting playback.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{	
		@Override
		public void onClick(View v) 
		{
			if (v == backButton) 
			{
				FragmentSwitcher.popBackStack(getActivity());
			}
			else if (v == moreButton) 
			{	
				playPlaylist(playlist);
			}
			else if (v == playButton) 
			{	
				togglePlayback();
			}
			else if (v == presetButton) 
			{	
				onOptionNineSelected();
			}	
		}
	};
	
	/**
	* set the playlist to show when the fragment created.
	* 创建fragment之前要设置传入的playlist，在onCreateView(...)里面通过initViews()加载数据。
	*/
	public void setPlaylist(DeezerEntry playlist)
	{
		// A null argument keeps whatever playlist was set before.
		if (playlist == null) {
			return;
		}
		
		// The same url keeps the existing object, so data already loaded into it is not replaced
		// by a fresh, possibly empty, entry.
		if (this.playlist != null) {
			if (this.playlist.url.equals(playlist.url)) {
				return;
			}
		}
		
		// save it and load data in onResume()
		this.playlist = playlist;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// rootView survives view recreation, so inflation, listeners and the adapter are set up
		// only the first time.
		if (rootView==null) 
		{
			rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
			initViews();
			setListeners();
			initData();
		}
		
		return rootView;
	}
	
	@Override
	public void initViews() 
	{
		headerView = rootView.findViewById(R.id.vheader);
		
		headerView.setVisibility(View.VISIBLE);
		
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		// Shows an empty title when no playlist was set.
		titleView.setText(playlist==null?"":playlist.title.toUpperCase());
		
		backButton = (Button)rootView.findViewById(R.id.vback);
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(rootView);
		
		moreButton.setBackgroundResource(R.drawable.select_icon_more);
		
		listView = (PTRListView)rootView.findViewById(R.id.vlist);
		listView.getRefreshableView().setDivider(null);
		
		adapter = new ItemListAdapter(this);
		listView.setAdapter(adapter);
		
		// Items already carried by the entry show at once; onResume then skips the fetch because
		// the adapter is not empty.
		if (this.playlist != null && this.playlist.data != null && this.playlist.data.items != null && this.playlist.data.items.size() > 0)
		{
			adapter.setData(playlist.data.items);
		}
		
		// Builds playButton and presetButton, so setListeners must run after initViews.
		addPlaylistHeader(playlist);
	}
	
	private void addPlaylistHeader(DeezerEntry playlist)
	{
		LayoutInflater mInflater = LayoutInflater.from(getActivity());
		View headerView = mInflater.inflate(R.layout.deezer_playlist_header, null);
		View mHeaderLayout = headerView.findViewById(R.id.rl_header);
		// The header is a square whose side is the menu drawer width.
		mHeaderLayout.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth));
		
		playlistImage = (ImageView)headerView.findViewById(R.id.playlist_image);
		infoText = (TextView)headerView.findViewById(R.id.playlist_info);
		playButton = (Button)headerView.findViewById(R.id.vplay);
		presetButton = (Button)headerView.findViewById(R.id.vpreset);
		// The preset button appears only when presets are enabled and not hidden; otherwise it
		// keeps the layout's visibility.
		if(!AppConfig.presetHidden && AppConfig.presetEnabled){
			presetButton.setVisibility(View.VISIBLE);
		}
		emptyView = (TextView)headerView.findViewById(R.id.emtpy_textview);
		emptyView.setText(SkinStrings.getString("Empty"));
		
		listView.getRefreshableView().addHeaderView(headerView);
		
		if (playlist != null)
		{
			loadImage(playlistImage, DeezerEntry.getImageUrl(playlist.picture));
			
			// Without detail data the summary line stays as the layout left it until
			// updatePlaylist fills it.
			if (playlist.data != null) {
				infoText.setText(buildSummary(playlist.data.items));
			}
		}
	}
	
	/**
	 * Counts every entry, nulls included, but sums durations only over non-null ones; for 12
	 * tracks totalling 3725 seconds the result is "12", the localized tracks word, a middle dot
	 * and "01:02:05".
	 */
	private String buildSummary(List<DeezerEntry> entries) 
	{
		if (entries == null || entries.size() == 0) {
			return "";
		}
		
		int numberTracks = entries.size();
		int totalTime = 0;
		
		for (int i=0; i<entries.size(); i++)
		{
			DeezerEntry track = entries.get(i);
			if (track != null) {
				totalTime += track.duration;
			}
		}
		
		String time = FragDeezerPlaylistDetail.formatDuration(totalTime);
		
		String summary = numberTracks + " " + SkinStrings.getString(WAApplication.instance, 0, "deezer_Tracks") + " \u00b7 " + time;
		
		return summary;
	}
	
	/**
	 * Takes seconds; 3725 gives hours 1, mins 2, secs 5 and "01:02:05", 125 gives "00:02:05", and
	 * hours are not capped, so 100 hours prints "100:00:00".
	 */
	public static String formatDuration(long duration)
	{
		long hours = duration / 3600;
		long mins = (duration % 3600) / 60;
		long secs = (duration % 3600) % 60;

		if (hours <= 0)
		{
			return "00:" + (mins<10?"0":"") + mins + ":" + (secs<10?"0":"") + secs;
		}
		else
		{
			return (hours<10?"0":"") + hours + ":" + (mins<10?"0":"") + mins + ":" + (secs<10?"0":"") + secs;
		}
	}

	@Override
	public void setListeners() 
	{
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		
		// These buttons come from the header inflated in addPlaylistHeader.
		if (playButton != null) {
			playButton.setOnClickListener(clickListener);
		}
		
		if (presetButton != null) {
			presetButton.setOnClickListener(clickListener);			
		}
		
		// set on item click listeners
		adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() 
		{
			@Override
			public void onItemClick(int position, List<DeezerEntry> list) 
			{
				// A null entry is ignored, and a track without a streamUrl only shows a toast.
				if (list.get(position) == null) {
					return;
				}
				
				if (list.get(position).streamUrl == null) {
					WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
					return;
				}
				
				if (position >= 0 && position < list.size())
				{
					// The source names the playlist by title and url rather than the tapped track,
					// and albumList holds one blank AlbumInfo per row so that position indexes a
					// list of matching size.
					SourceItemBase source = new SourceItemBase();
					source.Name = playlist.title;
					source.Source = "Deezer";
					source.SearchUrl = playlist.url;
					
					List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
					for (int i=0; i<list.size(); i++) {
						albumList.add(new AlbumInfo());
					}
					
					// isLogin is 1 only when the logged-in user's msg is exactly "Auto_Define"; no
					// user or any other msg gives 0.
					if (AccountManager.getInstance().getUserInfo() != null )
					{
						source.userID = AccountManager.getInstance().getUserInfo().user_name;
						if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
							source.isLogin = 1;
						} else {
							source.isLogin = 0;
						}
					}
					else
					{
						source.isLogin = 0;
					}
					
					source.sourceVersion = "1.0";	
					
					if(alarmMode){
						// LastPlayIndex is one-based, so tapping row 0 stores "1".
						source.LastPlayIndex = (position + 1)+"";
						AlarmSourceHelper.setAlarmSource(
								(AlarmMusicSelectActivity) getActivity(),
								source, Arrays.asList(new AlbumInfo(
										)));
					}else{
						// Playback starts at the tapped position and a loading indicator is shown.
						PlaybackService.playSource(source, albumList, position, new Object[0]);
						showLoading(true);
					}
				}
			}
		});
		
		adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() 
		{
			@Override
			public void onItemLongClick(int position, List<DeezerEntry> list) 
			{
				// Wraps the track as a single DeezerAlbumInfo so the options dialog acts on index
				// 0, with the artist and album items shown.
				if (list == null || list.get(position) == null) {
					return;
				}
				
				DeezerEntry song = list.get(position);
				List<AlbumInfo> msl = Arrays.asList(new AlbumInfo[] { DeezerAlbumInfo.convert(song) });		
				showTrackList(msl, 0);
				
				setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
				updateMenuItems(song.actions);
				
				fetchFavoriteStatus(list, position);
				
				// Queue-next stays visible but disabled for tracks that cannot be streamed.
				if (song.streamUrl == null) {
					setItemsVisible(true, new int[] {MENU_QUEUE_NEXT});
					setItemEnabled(MENU_QUEUE_NEXT, false);
				} else {
					updateQueueButton();
				}
				
				showOptionsDialog(rootView);
			}
		});
	}
	
	@Override
	public void onOptionNineSelected()
	{
		// The base handling runs first, and nothing is saved until isReady passes.
		super.onOptionNineSelected();
		
		if (!isReady()) {
			return;
		}
		
		// add this playlist to the preset list
		PresetModeItem item = new PresetModeItem();
		item.activity = this.getActivity();
		item.parent = this.rootView;
		item.search_id = 0;
		item.searchUrl = playlist.url;
		item.title = playlist.title;
		item.search_page = 0;
		item.page_count = 0;
		item.strImgUrl = DeezerEntry.getImageUrl(playlist.picture);
		// The queue name appends the local time to the title.
		item.queueName = playlist.title + PresetModeItem.getLocalFormatTime();
		item.sourceType = "Deezer";
		item.Url = null;
		item.Metadata = null;
		item.isRadio = false;
		
		DeezerUserInfoItem loginItem =  AccountManager.getInstance().getUserInfo();
		if (loginItem != null)
		{
			item.loginUserName = loginItem.user_name;
		}
		
		// Builds the preset's track list from the adapter's current rows; conversions returning
		// null are skipped and every kept track is tagged with the playlist title as its album, so
		// an empty adapter yields an empty list.
		int count = adapter.getData()==null?0:adapter.getData().size();
        List<AlbumInfo> list = new ArrayList<AlbumInfo>();
        for(int i=0; i<count; i++)
        {
        	DeezerEntry en = adapter.getData().get(i);
        	AlbumInfo el = DeezerAlbumInfo.convert(en);
        	if (el != null) {
        		el.album = playlist.title;
        		list.add(el);
        	}
        }
        item.albumlist = list;

		new PubPresetFuc().addPreset(item);
	}
	
	@Override
	public void initData() 
	{
		
	}

	@Override
	public void onResume() 
	{
		super.onResume();

		if (this.playlist == null) {
			return;
		}
		
		// Fetches only when nothing is shown yet, so returning to a loaded screen does not
		// refetch; the loading indicator times out after 15 seconds.
		if (adapter.getData() == null || adapter.getData().size() == 0)
		{
			showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15 * 1000);
			
			DeezerEntry result = DeezerApi.request(playlist.url, new PlaylistDetailCallback(playlist.url));
			
			// waitCallback is true, so if the immediate result is empty the loading dialog stays
			// up for PlaylistDetailCallback or the timeout.
			updatePlaylist(result, true);
		}
	}
	
	/**
	* update playlist using {@param playlist} parameter.
	*/
	private void updatePlaylist(DeezerEntry playlist, boolean waitCallback)
	{
		// Data counts only when the entry has at least one item.
		boolean available = (playlist != null && playlist.data != null && playlist.data.items != null && playlist.data.items.size() > 0);
		
		if (!available)
		{
			emptyView.setVisibility(View.VISIBLE);
			
			// Called from the callback, waitCallback is false and the dialog is closed here, since
			// no further response is expected.
			if (!waitCallback) {
				// deezer callback will dismiss the loading dialog
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		} 
		else 
		{
			emptyView.setVisibility(View.GONE);
			
			// The fetched entry replaces the stored playlist, so later actions use its url, title,
			// picture and actions.
			this.playlist = playlist;
			
			adapter.setData(playlist.data.items);
			infoText.setText(buildSummary(playlist.data.items));
			
			loadImage(playlistImage, DeezerEntry.getImageUrl(playlist.picture));
			
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			
			// Syncs the play button with the device if one of these tracks is playing.
			isPlayingPlaylist(playlist.data.items);
		}
	}
	
	private void playPlaylist(DeezerEntry playlist)
	{
		// Opens the options menu for the playlist itself; with no actions nothing happens, and
		// track-only items are hidden.
		if (playlist == null || playlist.actions == null || playlist.actions.size() == 0) {
			return;
		}
		
		List<AlbumInfo> msl = Arrays.asList(new AlbumInfo[]{ DeezerAlbumInfo.convert(playlist) });
		showTrackList(msl, 0);
		
        // 更新菜单
		updateMenuItems(playlist.actions);
		setItemsVisible(false, MENU_QUEUE_NEXT, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);

		// Position -1 marks the playlist rather than a row.
		loadFavoriteStatus(playlist, -1);
		
		showOptionsDialog(rootView); // show menu
	}
	
	private void loadFavoriteStatus(final DeezerEntry playlist, final int position)
	{
		if (playlist == null) {
			return;
		}
		
		if (playlist.actions == null || playlist.actions.size() == 0) {
			return;
		}
		
		// 如果menu items中没有包含favorite.insert/favorite.remove直接返回
		boolean found = false;
		// Matches action ids case-insensitively; only entries offering a favorite insert or remove
		// action trigger a status request.
		for (int i=0; i<playlist.actions.size(); i++)
		{
			DeezerEntry menuItem = playlist.actions.get(i);
			if (menuItem.id.toLowerCase().contains("favorite.insert") 
				|| menuItem.id.toLowerCase().contains("favorite.remove"))
			{
				found = true;
			}
		}
		
		if (!found) 
		{
			return;
		}
		
		if (StringUtils.isEmpty(playlist.url)) {
			return;
		}
		
		// Recorded so FavoriteStatusCallback can drop a response meant for another item.
		currentPosition = position;
		
		DeezerApi.request(playlist.url, new FavoriteStatusCallback(playlist, position));
	}
	
	/**
	* Called when fetch get detail response
	*/
	class PlaylistDetailCallback implements DeezerApi.DeezerCallback<DeezerEntry> 
	{
		/**
		 * Holds the url passed to DeezerApi.request, reused for retries.
		 */
		private String playlistId;
		private int retryCount = 0;

		public PlaylistDetailCallback(String playlistId) {
			this.playlistId = playlistId;
		}

		@Override
		public void onSuccess(DeezerEntry result) 
		{
			// A null result is ignored, leaving the loading dialog to its timeout.
			if (result == null) {
				return;
			}
			
			retryCount = 0;
			
			updatePlaylist(result, false);
		}

		@Override
		public void onFailure(Throwable e) 
		{		
			// Failures one to three reissue the same request with this callback so the count
			// carries over; the fourth closes the dialog, logs and calls loginDeezer.
			retryCount++;
			
			if (retryCount <= 3) 
			{
				DeezerApi.request(playlistId, this);
			}
			else 
			{
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				AppLogger.log("APP-UI", "FragDeezerPlaylistDetail中获取playlistDetail失败次数超过3次");
				loginDeezer((LoginCallback)null);
			}
		}
	}
	
	/**
	* Receives deezer callback when fetching status of
	* whether the playlist item is in favorites or not.
	*/
	class FavoriteStatusCallback implements DeezerApi.DeezerCallback<DeezerEntry>
	{
		private int retryCount = 0;
		private DeezerEntry playlist;
		private int position;
		
		public FavoriteStatusCallback(DeezerEntry playlist, int position)
		{
			this.playlist = playlist;
			this.position = position;
		}
		
		@Override
		public void onSuccess(DeezerEntry result)
		{
			if (result == null) {
				return;
			}
			
			retryCount = 0;
			
			if (result.actions == null || result.actions.size() == 0) {
				return;
			}
			
			// 如果当前已经退出了context menu，这个response没用了
			if (optionsDialog != null && !optionsDialog.isShowing()) {
				return;
			}
			
			if (currentPosition != position) {
				return;
			}
			
			// The returned actions overwrite the entry's, so the rebuilt menu shows the current
			// favorite state.
			playlist.actions = result.actions;
			
			List<AlbumInfo> msl = Arrays.asList(new AlbumInfo[] { DeezerAlbumInfo.convert(playlist) });		
			showTrackList(msl, 0);

			updateMenuItems(playlist.actions);
			
			showOptionsDialog(rootView); // show menu
		}

		@Override
		public void onFailure(Throwable e)
		{
			retryCount++;
			
			if (retryCount <= 3) 
			{
				DeezerApi.request(playlist.url, this);
			}
			else 
			{
				AppLogger.log("APP-UI", "FragDeezerPlaylistDetail获取Playlist的Favorite状态失败次数超过3次");
				loginDeezer((LoginCallback)null);
			}
		}
	}
	
	@Override
	protected void removeFromFavorites()
	{
		if (!isReady()) {
			return;
		}
		
		// Works on the item selected in the options dialog; isReady must pass before the dialog is
		// used.
		AlbumInfo albumInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
		
		if (albumInfo == null || !(albumInfo instanceof DeezerAlbumInfo)) {
			return;
		}
		
		DeezerAlbumInfo deezerAlbumInfo = (DeezerAlbumInfo)albumInfo;
		
		if (deezerAlbumInfo.deezerEntry == null 
				|| deezerAlbumInfo.deezerEntry.actions == null 
				|| deezerAlbumInfo.deezerEntry.actions.size() == 0) 
		{
			return;
		}
		
		// Only the first action whose id contains "playlist.delete" is requested, and the dialog
		// is dismissed whether or not one was found.
		for (int i=0; i<deezerAlbumInfo.deezerEntry.actions.size(); i++) 
		{
			DeezerEntry menuItem = deezerAlbumInfo.deezerEntry.actions.get(i);
			if (menuItem.id.contains("playlist.delete"))
			{
				DeezerApi.request(menuItem.url, new DeletePlaylistCallback(menuItem.url));
				break;
			}
		}
		
		// 现在不需要菜单了
		if (optionsDialog != null && optionsDialog.isShowing()) {
			optionsDialog.dismiss();
		}
	}
	
	/**
	* Delete a single playlist from deezer server.
	*/
	class DeletePlaylistCallback implements DeezerApi.DeezerCallback<DeezerEntry>
	{
		private String playlistId;
		private int retryCount = 0;
		
		public DeletePlaylistCallback(String playlistId)
		{
			this.playlistId = playlistId;
		}
		
		@Override
		public void onSuccess(DeezerEntry result)
		{
			if (result == null) {
				return;
			}
			
			retryCount = 0;
			
			WAApplication.instance.showToast(getActivity(), true, result.message);
			
			// When a return target was set, this screen's playlist is removed from that list and
			// the back stack is popped; otherwise the screen stays after the toast.
			if (returnToPlaylists && playlistsFragment != null)
			{
				DeezerEntry playlist = FragDeezerPlaylistDetail.this.playlist;
				playlistsFragment.removeItem(playlist);
				
				// 返回到PlaylistsFragment
				FragmentSwitcher.popBackStack(getActivity());	
			}
		}

		@Override
		public void onFailure(Throwable e)
		{
			retryCount++;
			
			if (retryCount <= 3) 
			{
				DeezerApi.request(playlistId, this);
			}
			else 
			{
				AppLogger.log("APP-UI", "FragDeezerPlaylistDetail中deletePlaylist失败超过3次");
				loginDeezer((LoginCallback)null);
			}
		}
	}
	
	/**
	 * Set through setReturnTarget; the defaults keep the screen open after a delete.
	 */
	private boolean returnToPlaylists = false;
	private FragDeezerPlaylists playlistsFragment = null;
	
	public void setReturnTarget(boolean returnToPlaylists, FragDeezerPlaylists fragment)
	{
		this.returnToPlaylists = returnToPlaylists;
		this.playlistsFragment = fragment;
	}
	
	@Override
	protected void onDeezerRefresh()
	{
		// 当前context menu中应该很有menuId=playlist.remove的菜单
		// 找到它，然后发送，如果成功，需要刷新界面
		if (!isReady()) {
			return;
		}
		
		AlbumInfo albumInfo = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
		
		if (albumInfo == null || !(albumInfo instanceof DeezerAlbumInfo)) {
			return;
		}
		
		DeezerAlbumInfo deezerAlbumInfo = (DeezerAlbumInfo)albumInfo;
		
		if (deezerAlbumInfo.deezerEntry == null 
				|| deezerAlbumInfo.deezerEntry.actions == null 
				|| deezerAlbumInfo.deezerEntry.actions.size() == 0) 
		{
			return;
		}
		
		for (int i=0; i<deezerAlbumInfo.deezerEntry.actions.size(); i++) 
		{
			DeezerEntry menuItem = deezerAlbumInfo.deezerEntry.actions.get(i);
			if (menuItem.id.contains("playlist.remove"))
			{
				// The selected entry goes to the callback so its rows can be removed locally after
				// the server confirms.
				DeezerApi.request(menuItem.url, new RemoveTrackCallback(menuItem.url, deezerAlbumInfo.deezerEntry));
				break;
			}
		}
		
		// 现在不需要菜单了
		if (optionsDialog != null && optionsDialog.isShowing()) {
			optionsDialog.dismiss();
		}
	}
	
	/**
	* Called when remove element from deezer server.
	*/
	class RemoveTrackCallback implements DeezerApi.DeezerCallback<DeezerEntry>
	{
		/**
		 * trackId holds the remove action's url, reused for retries.
		 */
		private int retryCount = 0;
		private String trackId;
		private DeezerEntry playlistEntry;
		
		public RemoveTrackCallback(String trackId, DeezerEntry playlistEntry) 
		{
			this.trackId = trackId;
			this.playlistEntry = playlistEntry;
		}
		
		@Override
		public void onSuccess(DeezerEntry result)
		{
			if (result == null) {
				return;
			}
			
			retryCount = 0;
			
			WAApplication.instance.showToast(getActivity(), true, result.message);
			
			if (playlistEntry != null)
			{
				List<DeezerEntry> list = adapter.getData();
				
				if (list == null || list.size() == 0) {
					return;
				}
				
				// Walks backwards so removals do not shift indices not yet visited, removing every
				// row whose id matches, not just the first.
				for (int i=list.size()-1; i>=0; i--)
				{
					if (list.get(i) != null && list.get(i).id.equals(playlistEntry.id)) {
						list.remove(i);
					}
				}
				
				// The adapter's own list was edited in place, and setData with it refreshes the
				// rows.
				adapter.setData(list);
				
				infoText.setText(buildSummary(adapter.getData()));
				
				// Requests the playlist url again with no callback, so its response is not applied
				// here.
				DeezerApi.request(FragDeezerPlaylistDetail.this.playlist.url, null);
			}
		}

		@Override
		public void onFailure(Throwable e)
		{
			retryCount++;
			
			if (retryCount <= 3) 
			{
				// An empty trackId ends retrying silently, with the count already increased.
				if (!StringUtils.isEmpty(trackId)) {
					DeezerApi.request(trackId, this);
				}
			}
			else 
			{
				AppLogger.log("APP-UI", "FragDeezerPlaylistDetail中optionRemoveFromPlaylist失败超过3次");
				loginDeezer((LoginCallback)null);
			}
		}
	}
	
	@Override
	protected void onDeezerUpdate()
	{
		super.onDeezerUpdate();
	}
	
	/**
	 * STOPPED and PAUSED_PLAYBACK both show the pause drawable and PLAYING the play drawable; any
	 * other status leaves the button as is, and status must not be null.
	 */
	private void updatePlayButton(String status) 
	{
		if (playButton == null) {
			return;
		}
		
		if (status.equals("STOPPED")) {
			playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		} else if (status.equals("PLAYING")) {
			playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
		} else if (status.equals("PAUSED_PLAYBACK")) {
			playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		}
	}
	
	private void togglePlayback() 
	{
		DeviceItem currentDev = WAApplication.instance.currentDevice;
		if (currentDev == null) {
			return;
		}
		
		DeviceInfoExt devInfoExt = currentDev.devInfoExt;
		
		// 检测当前设备设否是播放当前专辑
		// 1. 不是，准备开始播放专辑
		// 2. 是，检测PLAY状态
		// 2.1 STOPPED：开始播放。
		// 2.2 PLAYING: 暂停
		// 2.3 PAUSED_PLAYBACK: 从当前位置播放
		List<DeezerEntry> list = adapter.getData();
		
		if (isPlayingPlaylist(list)) 
		{
			// The new status is stored locally right away, so the button and later toggles reflect
			// it before the device reports back.
			String status = devInfoExt.getDlnaPlayStatus();
			if (status.equals("STOPPED")) {
				WAApplication.instance.getCurrentService().play();
				status = "PLAYING";
			} else if (status.equals("PLAYING")) {
				WAApplication.instance.getCurrentService().pause();
				status = "PAUSED_PLAYBACK";
			} else if (status.equals("PAUSED_PLAYBACK")) {
				WAApplication.instance.getCurrentService().play();
				status = "PLAYING";
			}
			
			devInfoExt.setDlnaPlayStatusByLocal(status);
			
			updatePlayButton(status);
		} 
		else 
		{
			// 没有播放当前playlist，从头开始播放
			if (list == null || list.size() == 0) {
				return;
			}
			
			// Only the first track is checked, because playback starts from index 0.
			if (list.get(0).streamUrl == null) {
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
				return;
			}
			
			SourceItemBase source = new SourceItemBase();
			source.Name = playlist.title;
			source.Source = "Deezer";
			source.SearchUrl = playlist.url;
			
			if (AccountManager.getInstance().getUserInfo() != null )
			{
				source.userID = AccountManager.getInstance().getUserInfo().user_name;
				if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
					source.isLogin = 1;
				} else {
					source.isLogin = 0;
				}
			}
			else
			{
				source.isLogin = 0;
			}
			
			source.sourceVersion = "1.0";	
			
			if(alarmMode){
				// Alarm playback always starts at the first track, stored one-based as "1".
				source.LastPlayIndex = 1+"";
				AlarmSourceHelper.setAlarmSource(
						(AlarmMusicSelectActivity) getActivity(),
						source, Arrays.asList(
								new AlbumInfo()));
				
			}else{
				// A single blank AlbumInfo at index 0 starts the playlist source from the top.
				PlaybackService.playSource(source, 
						Arrays.asList(new AlbumInfo[]{ new AlbumInfo() }), 
						0, new Object[]{});
				showLoading(true);
			}
		}	
	}
	
	/**
	 * Besides answering, this sets the play button: an empty list shows the stopped look, and the
	 * first matching track applies the device's play status.
	 */
	private boolean isPlayingPlaylist(List<DeezerEntry> list) 
	{
		DeviceItem currentDev = WAApplication.instance.currentDevice;
		if (currentDev == null) {
			return false;
		}
		
		DeviceInfoExt devInfoExt = currentDev.devInfoExt;
		
		String currentSource = devInfoExt.getDlnaTrackSource();
		
		// Non-Deezer sources return false without changing the button.
		if (!currentSource.contains("Deezer")) {
			return false;
		}
		
		if (list == null || list.size() == 0)
		{
			updatePlayButton("STOPPED");
			return false;
		}
		
		for (int i=0; i<list.size(); i++)
		{
			if (isCurrentTrack(list.get(i))) {
				updatePlayButton(devInfoExt.getDlnaPlayStatus());
				return true;
			}
		}
		
		return false;
	}
	
	protected boolean isCurrentTrack(DeezerEntry track)
	{
		DeviceItem currentDev = WAApplication.instance.currentDevice;
		if (currentDev == null) {
			return false;
		}
		
		DeviceInfoExt devInfoExt = currentDev.devInfoExt;
		
		String currentSource = devInfoExt.getDlnaTrackSource();
		
		if (currentSource == null || !currentSource.contains("Deezer")) {
			return false;
		}
		
		if (!(devInfoExt.albumInfo instanceof DeezerAlbumInfo)) {
			return false;
		}
		
		DeezerAlbumInfo playingTrack = (DeezerAlbumInfo)devInfoExt.albumInfo;
		
		// Requires the entry id to contain the playing song_id as text, an exact title match, and
		// an artist whose name equals the playing artist; song_id 12345 passes the first test for
		// any id containing "12345".
		return (track.id.contains(playingTrack.song_id + "")) && track.title.equals(playingTrack.title) && track.artist != null && track.artist.name.equals(playingTrack.artist);
	}
	
	@Override
	public void update(Observable arg0, Object arg1) 
	{
		super.update(arg0, arg1);
		
		// When the fragment-hide message arrives, the rows are redrawn and the play button
		// resynced through the handler.
		if (arg1 instanceof MessageMenuObject && ((MessageMenuObject)arg1).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE)
		{
			handler.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					if (adapter != null) {
						adapter.notifyDataSetChanged();
						isPlayingPlaylist(adapter.getData());
					}
				}
			});
		}
	}
}
