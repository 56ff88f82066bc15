/*
 * Shows the tracks of one Tidal album or playlist, with a header image, a favorite heart, preset
 * and play buttons, and an optional grid of the artist's other albums. setData must be called
 * before the views are built. onCreateView then builds and themes the views, and onActivityCreated
 * starts the header image load, the track load, the other-albums load (only when showAlbums is
 * set) and the favorites lookup. The track and album callbacks each count themselves through
 * markLoadCompleted, and only the one that brings the count to expectedCount refreshes the views.
 * Network callbacks post their UI work onto handler. Favorite changes post MessageBus messages so
 * the My Music lists can reload.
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
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tidal.SearchApi;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.action.tidal.TidalUrlBuilder;
import com.galsaza.adapter.tidal.AlbumGridAdapter;
import com.galsaza.adapter.tidal.TrackListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.tidal.TiDalGetUserInfoItem;
import com.galsaza.model.tidal.TiDalPlaylistsTracksItem;
import com.galsaza.model.tidal.TiDalTracksBaseItem;
import com.galsaza.model.tidal.obervable.MessageBus;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalBase;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabGenresTracksDetail;
import com.galsaza.view.pagesmsccontent.tidal.genres.FragTabOtherAlbumsMoreInfo;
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
 * Implements Observer so that update receives menu messages. A fragment-hide message re-renders
 * the page from the cached loadedTracks and otherAlbums.
 */
public class FragTabMyMusicTracksDetail extends FragTidalBase implements Observer
{
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private LinearLayout tabhostLayout = null;
	private View headerView = null;
	private ImageView headerImage = null;
	private Button heartButton = null;
	private Button presetButton = null;
	private Button playButton = null;

	private TextView durationView = null;
	private TextView countView = null;
	private ExpendListView tracksListView = null;
	private AlbumGridAdapter albumsAdapter = null;
	private LinearLayout albumsLayout = null;
	private RelativeLayout albumsTitleLayout = null;
	private TextView albumsGroupView = null;
	private TextView albumsMoreView = null;
	private ExpendGridView albumsGridView = null;
	private List<TiDalTracksBaseItem> otherAlbums = null;

	private List<TiDalTracksBaseItem> loadedTracks = null;

	/**
	 * Created with the no-argument constructor, so it posts to the thread that built the fragment.
	 * Callbacks use it to reach the views, and the 15-second loading-dialog timers are scheduled
	 * on it.
	 */
	private Handler handler = new Handler();

	private TrackListAdapter tracksAdapter = null;

	/**
	 * Item whose tracks are shown. Its uuid, album_id or song_id becomes the request id, and
	 * containsCurrent may overwrite its album_id.
	 */
	private TiDalTracksBaseItem currentItem = null;
	/**
	 * Category string. Some checks compare it exactly and others ignore case, so "albums" and
	 * "ALBUMS" take different branches in loadTracks, playTrack and addToPreset.
	 */
	private String listType = "";
	private Resources resources = null;
	/**
	 * Decides whether the first entry of the track options dialog is shown.
	 */
	private boolean canSwitch = false;
	/**
	 * Set from the favorites lookup and flipped by a successful add or remove. The heart click
	 * reads it to choose between adding and removing.
	 */
	private boolean favorited = false;
	/**
	 * Controls both the other-albums request and the number of loads that refreshViews waits for.
	 */
	private boolean showAlbums = false;

	private TiDalGetUserInfoItem userInfo = null;
	/**
	 * Static value, passed in the offset position of the track request and to the album URL and
	 * playlist ETag calls.
	 */
	private static int sourceId = 0;

	// Number of load requests that must finish before the views are refreshed
	private static int expectedCount = 0;
	/**
	 * Reset by setData and raised once by every track or album load, whether it succeeds or fails.
	 * Example: with showAlbums set, expectedCount is 2; the tracks finish first (1 < 2, no
	 * refresh), then the albums finish (2 >= 2) and that callback refreshes the views.
	 */
	private static int completedCount = 0;

	/**
	 * Synchronized because the two load callbacks may finish on different threads, and a lost
	 * increment would keep the count below expectedCount so the views never refresh. It returns
	 * the new count so the caller compares it without a second read.
	 */
	private static synchronized int markLoadCompleted() {
		return ++completedCount;
	}

	/**
	 * initViews reads listType and currentItem, so this must run before the view is created.
	 * Example: showAlbums false gives expectedCount 1, so the track load alone triggers the
	 * refresh.
	 */
	public void setData(TiDalTracksBaseItem item, String type, boolean canSwitch, boolean showAlbums)
	{
		currentItem = item;
		listType = type;
		this.canSwitch = canSwitch;
		this.showAlbums = showAlbums;
		if (this.showAlbums) {
			expectedCount = 2;
		}else {
			expectedCount = 1;
		}
		
		completedCount = 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The inflated view is kept across view re-creation. When reused, it is detached first,
		// because Android throws IllegalStateException when a view that already has a parent is
		// added again.
		if (rootView == null)
			rootView = inflater.inflate(R.layout.frag_tidal_tracks_detail, null);
		else {
			ViewParent parent = rootView.getParent();
			if (parent != null) {
				((ViewGroup) parent).removeView(rootView);
			}
		}
		initViews();
		bindListeners();
		applyTheme();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without an item there is nothing to request, and the header keeps the placeholder set in
		// initViews.
		if (currentItem == null) return;

		// Keeps the memory cache on, decodes to a Bitmap and caches the source download on disk.
		// If the load fails, the header falls back to the default Tidal drawable.
		ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
				.setSkipMemoryCache(false)
				.setAsBitmap(true)
				.setPlaceHolderResId(R.drawable.global_images)
				.setErrorResId(R.drawable.global_images)
				.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
				.build();
		GlideMgtUtil.loadBitmap(getContext(), currentItem.albumArtURI, config, new BitmapLoadingListener() {
			@Override
			public void onSuccess(Bitmap resource) {
				BackgroundImageLoader.setBitmap(headerImage, resource);
			}

			@Override
			public void onError() {
				BackgroundImageLoader.loadResource(headerImage, getActivity(), R.drawable.sourcemanage_tidalhome_017);
			}
		});

		// Only the track and other-albums loads count toward expectedCount. loadContent only
		// affects the heart icon.
		loadTracks();

		if (showAlbums) {
			loadArtistAlbums();
		}

		loadContent();
	}

	/**
	 * Asks for the artist's albums from offset 0, up to 50 of them, with 160x160 art.
	 * albumsCallback then drops the album being shown.
	 */
	private void loadArtistAlbums() {
		SearchApi.getArtistItems("artists", "" + currentItem.Singer_ID, "160x160", "ALBUMS",
				0, 50, albumsCallback);
	}

	@Override
	public void initViews()
	{
		resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.content_header);
		// The header is as wide as the menu drawer and two fifths as tall, e.g. a width of 1000
		// gives a height of 400.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5);
		headerView.setLayoutParams(layoutParams);
		headerImage = (ImageView) rootView.findViewById(R.id.vcontent_header_img);

		heartButton = (Button) rootView.findViewById(R.id.vheart);
		presetButton = (Button) rootView.findViewById(R.id.vpreset);
		playButton = (Button) rootView.findViewById(R.id.vplay);
		// In alarm mode the heart is hidden, and the preset button is hidden in alarm mode or when
		// AppConfig.hidePreset is set.
		heartButton.setVisibility(alarmMode ? View.INVISIBLE : View.VISIBLE);
		headerImage.setImageResource(R.drawable.sourcemanage_tidalhome_017);
		if (alarmMode || AppConfig.hidePreset) {
			if (null != presetButton) {
				presetButton.setVisibility(View.INVISIBLE);
			}
		}
		
		// This runs after the alarmMode check, so hideFavorite hides the heart even outside pick
		// mode.
		if (AppConfig.hideFavorite) {
			heartButton.setVisibility(View.INVISIBLE);
		}
		
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		tabhostLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		// The tab strip is not used on this page, and GONE keeps it from taking space.
		tabhostLayout.setVisibility(View.GONE);

		tracksListView = (ExpendListView) rootView.findViewById(R.id.vtracks);
		albumsLayout = (LinearLayout) rootView.findViewById(R.id.content_albums);
		albumsTitleLayout = (RelativeLayout) rootView.findViewById(R.id.vtitle_albums);
		albumsGroupView = (TextView) rootView.findViewById(R.id.grounp_albums);
		albumsMoreView = (TextView) rootView.findViewById(R.id.vmore_albums);
		albumsGridView = (ExpendGridView) rootView.findViewById(R.id.vgrid_albums);

		albumsAdapter = new AlbumGridAdapter(getActivity(), "ALBUMS", 4);
		albumsGridView.setAdapter(albumsAdapter);

		albumsGroupView.setText(SkinStrings.getString("tidal_OTHER_ALBUMS").toUpperCase());
		// The albums section stays hidden until refreshViews finds at least one other album.
		albumsLayout.setVisibility(View.GONE);
		albumsMoreView.setText(SkinStrings.getString("tidal_More"));

		// If no item has been set, the title keeps the text from the layout.
		if (currentItem != null) titleView.setText(currentItem.title.toUpperCase());
		initPageView(rootView);
		setEmptyText(rootView, SkinStrings.getString("tidal_NO_Result"));
		setEmptyVisible(rootView, false);

		userInfo = TidalAccountManager.getInstance().getUserInfo();
		tracksAdapter = new TrackListAdapter(getActivity(), -1);
		tracksAdapter.setAlarmMode(alarmMode);
		
		// Both sides are upper-cased, so any letter case of albums, EPSANDSINGLES or COMPILATIONS
		// hides per-track artwork. Playlists and every other type show it.
		if (listType.toUpperCase().equals("albums".toUpperCase()) || listType.toUpperCase().equals("EPSANDSINGLES".toUpperCase()) || listType.toUpperCase().equals("COMPILATIONS".toUpperCase()) || listType.toUpperCase().equals("ALBUMS".toUpperCase())) {
			tracksAdapter.setShowArtwork(false);	
		}else {
			tracksAdapter.setShowArtwork(true);
		}
		tracksListView.setAdapter(tracksAdapter);
	}

	@Override
	public void bindListeners()
	{
		moreButton.setOnClickListener(clickListener);
		backButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		presetButton.setOnClickListener(clickListener);
		heartButton.setOnClickListener(clickListener);
		albumsMoreView.setOnClickListener(clickListener);

		// Grid taps pass a position in otherAlbums, which openAlbum uses to open that album.
		albumsAdapter.setOnGridItemClickListener(new AlbumGridAdapter.OnGridItemClickListener() {
			@Override
			public void onItemClick(int index)
			{
				openAlbum(index);
			}
		});

		tracksAdapter.setOnTrackClickListener(new TrackListAdapter.OnTrackClickListener() {
			@Override
			public void onTrackClick(int index)
			{
				playTrack(index);
			}
		});

		// The action value is used directly as the index of the selected track. The whole list is
		// converted to AlbumInfo entries, skipping those that convert to null, and handed to the
		// options dialog before it is shown.
		tracksAdapter.setOnTrackActionListener(new TrackListAdapter.OnTrackActionListener() {
			@Override
			public void onTrackAction(int action, List<TiDalTracksBaseItem> dataList) {

				if (dataList != null && dataList.size() > 0) {
					int indexSel = action;
					int count = dataList.size();
					List<AlbumInfo> albumlist = new ArrayList<>();
					for (int i = 0; i < count; i++) {
						TiDalTracksBaseItem item = dataList.get(i);
						AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(item);
						if (info != null) {
							albumlist.add(info);
						}
					}
					showTrackList(albumlist, indexSel);
					if (canSwitch)
					{
						setFirstOptionVisible(true);
					}
					else {
						setFirstOptionVisible(false);
					}

					// Option visibility is set before showOptionsDialog so the dialog opens with
					// the right entries.
					refreshAddVisibility();
					setOptionVisible(5, true);
					setOptionSevenVisible(true);
					setOptionSixVisible(true);
					refreshPlayNextEnabled();
					showOptionsDialog(tracksListView);
				}
			}
		});
	}

	/**
	 * Shows a deleting indicator, then starts removing the selected track from the playlist. The
	 * 15-second timer below dismisses the indicator whether or not a callback has already done so.
	 */
	@Override
	public void addToFavorites() {

		if (AppConfig.customProgressDialog) {
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Deleting____"));
		}

		// The timer is never cancelled, so it fires 15 seconds later even when the request
		// finished sooner.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			}
		}, 15000);

		// Deleting is two calls. This one fetches the playlist ETag, and removeCallback then
		// deletes the track at optionsDialog.selectedPosition using that result. currentItem must be a
		// TiDalPlaylistsTracksItem, or the cast throws.
		SearchApi.getPlaylistETag("playlists", (((TiDalPlaylistsTracksItem)currentItem).uuid), sourceId, currentItem.track, removeCallback);
	}

	/**
	 * Favorites a playlist by uuid in the "playlists" group. Every other item goes to the "albums"
	 * group under "albumId": an exact "albums" type sends album_id, and all other types send
	 * song_id. Example: type EPSANDSINGLES with song_id 123 sends itemId "123".
	 */
	private void addTidalFavorite() {
		if (AppConfig.customProgressDialog) {
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Please_wait"));
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			}
		}, 15000);

		setEmptyVisible(rootView, false);
		String userId = TidalAccountManager.getInstance().getUserInfo().userId;
		String sessionId = TidalAccountManager.getInstance().getUserInfo().sessionId;
		String itemId = "";
		String group = "";
		String itemKey = "";
		// The instanceof test runs first, so a playlist item is keyed by uuid whatever listType
		// says.
		if (currentItem instanceof TiDalPlaylistsTracksItem) {
			itemId = ((TiDalPlaylistsTracksItem) currentItem).uuid;
			group = "playlists";
			itemKey = "uuid";
		} else if (listType.equals("albums")){
			itemId = "" + currentItem.album_id;
			group = "albums";
			itemKey = "albumId";
		} else if(listType.equals("ALBUMS") || listType.equals("EPSANDSINGLES") || listType.equals("COMPILATIONS") ){
			itemId = "" + currentItem.song_id;
			group = "albums";
			itemKey = "albumId";
		}else {
			itemId = "" + currentItem.song_id;
			group = "albums";
			itemKey = "albumId";
		}
		SearchApi.addFavorite(userId, group, itemKey, itemId, sessionId, favoriteAddCallback);
	}

	/**
	 * Album-like types ignore case here and always send album_id. For EPs and compilations,
	 * containsCurrent has already copied song_id into album_id whenever favorited became true, so
	 * the id matches the favorite. Other types leave group and itemId empty.
	 */
	private void removeFromFavorites() {
		if (AppConfig.customProgressDialog) {
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Deleting____"));
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			}
		}, 15000);

		setEmptyVisible(rootView, false);
		String userId = TidalAccountManager.getInstance().getUserInfo().userId;
		String sessionId = TidalAccountManager.getInstance().getUserInfo().sessionId;
		String itemId = "";
		String group = "";

		if (listType.equalsIgnoreCase("albums") || listType.equalsIgnoreCase("EPSANDSINGLES") || listType.equalsIgnoreCase("COMPILATIONS") ) {
			itemId = "" + currentItem.album_id;
			group = "albums";
		} else if (listType.equalsIgnoreCase("playlists")) {
			itemId = ((TiDalPlaylistsTracksItem) currentItem).uuid;
			group = "playlists";
		}
		SearchApi.deleteFavorite(userId, group, itemId, sessionId, favoriteRemoveCallback);
	}

	/**
	 * Second step of track deletion. On success it dismisses the indicator and shows a toast, then
	 * drops the row locally, tells the playlist views to reload and re-renders the page.
	 */
	private SearchApi.TidalActionCallback deleteTrackCallback = new SearchApi.TidalActionCallback()
	{
		@Override
		public void onSuccess(final String data) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_success"));
				if (tracksAdapter == null) return;
				List<TiDalTracksBaseItem> trackList = tracksAdapter.getTracks();
				// With no list in the adapter there is no row to drop, so the empty-state text is
				// shown instead.
				if (trackList == null) {
					setEmptyVisible(rootView, true);
					return;
				}
				// Removes by position, the same optionsDialog.selectedPosition sent to the server, so the
				// local list and the playlist stay in step.
				trackList.remove(optionsDialog.selectedPosition);
				tracksAdapter.notifyDataSetChanged();
				MessageItem item = new MessageItem(MessageType.Type_My_Music_Playlists);
				MessageBus.getInstance().post(item);
				refreshViews();
			}});
		}

		@Override
		public void onFailure(Throwable err) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_fail"));
			}});
		}
	};

	/**
	 * First step of track deletion. data is the ETag returned by getPlaylistETag and goes with the
	 * selected position and the session to deletePlaylistTrack. This step touches no views, so it
	 * needs no handler post.
	 */
	SearchApi.TidalActionCallback removeCallback = new SearchApi.TidalActionCallback()
	{
		@Override
		public void onSuccess(final String data) {
			String sessionId = TidalAccountManager.getInstance().getUserInfo().sessionId;
			SearchApi.deletePlaylistTrack(((TiDalPlaylistsTracksItem) currentItem).uuid, optionsDialog.selectedPosition, sessionId, data, deleteTrackCallback);
		}

		@Override
		public void onFailure(Throwable err) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_fail"));
			}});
		}
	};

	/**
	 * A single listener serves every button and picks the action by comparing the clicked view
	 * with each field.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (v == backButton) {
				// Back dismisses the custom progress dialog when that mode is on, then pops this
				// page.
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				}
				FragmentSwitcher.popBackStack(getActivity());
			} else if (v == moreButton) {
				// The search page is added on top and this page is only hidden, not removed, so it
				// keeps its views and data.
				FragTiDalSearchMain frag = new FragTiDalSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
				FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicTracksDetail.this);
			}  else if (v == heartButton) {
				// favorited flips only in the success callbacks, so after a failed request the
				// next tap repeats the same action.
				if (favorited) {
					removeFromFavorites();
				} else {
					addTidalFavorite();
				}
			} else if (v == presetButton) {
				addToPreset();
			} else if (v == playButton) {
				togglePlayback();
			} else if (v == albumsMoreView) {
				// Passes the whole otherAlbums list, from which albumsCallback has already removed
				// the current album.
				FragTabOtherAlbumsMoreInfo frag = new FragTabOtherAlbumsMoreInfo();
				frag.setData(otherAlbums, listType);
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
			} 
		}
	};

	/**
	 * On success it tells the other lists to reload, but only while the fragment is attached. It
	 * then marks the heart as selected and shows a toast.
	 */
	private SearchApi.TidalActionCallback favoriteAddCallback = new SearchApi.TidalActionCallback()
	{
		@Override
		public void onSuccess(final String data) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						MessageItem item;
						// An exact "playlists" type sends the playlists message, and every other
						// type sends the album message.
						if (listType.equals("playlists")) {
							item = new MessageItem(MessageType.Type_My_Music_Playlists);
						} else {
							item = new MessageItem(MessageType.Type_My_Music_Album);
						}
						MessageBus.getInstance().post(item);
				}
					// Add is chosen only while favorited is false, so flipping it here gives true.
					favorited = !favorited;
					if (AppConfig.customProgressDialog) {
						showDefaultProgDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}
					heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
					WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_successfully"));
				}
			});

		}

		@Override
		public void onFailure(Throwable err) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Added_failed"));
			}});
		}
	};

	/**
	 * On success it sends the same reload message as an add (only while attached), flips favorited
	 * back to false and restores the default heart.
	 */
	private SearchApi.TidalActionCallback favoriteRemoveCallback = new SearchApi.TidalActionCallback()
	{
		@Override
		public void onSuccess(final String data) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (getActivity() != null) {
					MessageItem item;
					if (listType.equals("playlists")) {
						item = new MessageItem(MessageType.Type_My_Music_Playlists);
					} else {
						item = new MessageItem(MessageType.Type_My_Music_Album);
					}
					MessageBus.getInstance().post(item);
				}

				favorited = !favorited;
				heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}

				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_success"));
			}});
		}

		@Override
		public void onFailure(Throwable err) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}

				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("tidal_Delete_fail"));
			}});
		}
	};

	/**
	 * Entries of the artist-albums list hold the album id in song_id, so it is copied into
	 * album_id before opening. The list element itself, not a copy, is handed to the detail page,
	 * which receives the type "albums" as well.
	 */
	private void openAlbum(final int index) {
		FragTabGenresTracksDetail fragment = new FragTabGenresTracksDetail();

		List<TiDalTracksBaseItem> albums = otherAlbums;
		TiDalTracksBaseItem alubmItem = new TiDalTracksBaseItem();
		alubmItem = albums.get(index);
		alubmItem.album_id = alubmItem.song_id;

		fragment.setItem(alubmItem, "albums");
		FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
	}

	/**
	 * Plays the whole list as a queue starting at index. The source item carries a search URL for
	 * the album or playlist, so the device can fetch the list itself. In alarm mode the pick goes
	 * to the alarm selector, named "track - album", instead of playing.
	 */
	private void playTrack(final int index) {
		List<TiDalTracksBaseItem> datalist = tracksAdapter.getTracks();
		if (datalist != null && datalist.size() > 0) {
			int indexSel = index;
			int count = datalist.size();
			List<AlbumInfo> albumlist = new ArrayList<>();
			for (int i = 0; i < count; i++) {
				AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(datalist.get(i));
				if (info != null) {
					albumlist.add(info);
				}
			}

			// The id is chosen the same way as in loadTracks and addToPreset, so the three must be
			// changed together.
			String itemId = "";
			if (currentItem instanceof TiDalPlaylistsTracksItem) {
				itemId = ((TiDalPlaylistsTracksItem) currentItem).uuid;
			} else if (listType.equals("albums")){
				itemId = "" + currentItem.album_id;
			} else if(listType.equals("ALBUMS") || listType.equals("EPSANDSINGLES") || listType.equals("COMPILATIONS") ){
				itemId = "" + currentItem.song_id;
			} else {
				itemId = "" + currentItem.song_id;
			}

			String searchUrl = "";
			// Playlists build their URL with offset 0 and the item's track count. All other types
			// use the album URL with sourceId.
			if (listType.equals("playlists")) {
				searchUrl = TidalUrlBuilder.buildUrl("playlists", itemId, 0, currentItem.track);
			} else {
				searchUrl = TidalUrlBuilder.buildAlbumUrl(itemId, sourceId, currentItem.track);
			}
			SourceItemBase baseItem = new SourceItemBase();
			baseItem.Name = currentItem.title;
			baseItem.Source = "Tidal";
			baseItem.SearchUrl = searchUrl;
			baseItem.isRadio = false;

			if (alarmMode) {
				baseItem.Name = datalist.get(index).title + " - " + currentItem.title;
				openAlarmMusicSelect(baseItem, albumlist, index);
			}  else {
				TiDalGetUserInfoItem info = TidalAccountManager.getInstance().getUserInfo();
				// A login flag and the user id are attached only when the stored user info has the
				// message "Auto_Define". Otherwise isLogin is 0.
				if (info != null && info.msg != null && info.msg.equals("Auto_Define")) {
					baseItem.isLogin = 1;
					baseItem.userID = info.userId;
				} else {
					baseItem.isLogin = 0;
				}
				PlaybackService.playQueue(baseItem, albumlist, indexSel);
				showPlayView();
			}
		}
	}

	/**
	 * With no current device nothing happens, and alarm mode always starts from the first track.
	 * If the device is playing one of these tracks, the status cycles: STOPPED or PAUSED_PLAYBACK
	 * calls play and becomes PLAYING, and PLAYING calls pause and becomes PAUSED_PLAYBACK.
	 * Otherwise the list starts from track 0.
	 */
	private void togglePlayback() {
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if (deviceItem == null) {
			return;
		}

		if (alarmMode) {
			playTrack(0);
			return;
		}
		DeviceInfoExt devInfoExt = deviceItem.devInfoExt;

		if (isPlayingOnDevice()) {
			String playStatus = devInfoExt.getDlnaPlayStatus();
			if (playStatus.equals("STOPPED")) {
				WAApplication.instance.getCurrentService().play();
				playStatus = "PLAYING";
			} else if (playStatus.equals("PLAYING")) {
				WAApplication.instance.getCurrentService().pause();
				playStatus = "PAUSED_PLAYBACK";
			} else if (playStatus.equals("PAUSED_PLAYBACK")) {
				WAApplication.instance.getCurrentService().play();
				playStatus = "PLAYING";
			}
			// The new status is stored locally right away, so the button changes before the device
			// reports back. An unknown status is written back unchanged.
			devInfoExt.setDlnaPlayStatusByLocal(playStatus);
			updatePlayButton(playStatus);
		} else {
			playTrack(0);
		}
	}

	/**
	 * Returns true when the track the device reports matches any listed track on title, album and
	 * artist together. Each adapter entry is cast to AlbumInfo for the comparison.
	 */
	private boolean isPlayingOnDevice() {
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if (deviceItem == null) {
			return false;
		}

		DeviceInfoExt devInfoExt = deviceItem.devInfoExt;
		boolean playingOnThisDevice = false;
		List<TiDalTracksBaseItem> trackList = tracksAdapter.getTracks();
		for (int i = 0; i < trackList.size(); i++) {
			AlbumInfo info = (AlbumInfo) trackList.get(i);
			if (devInfoExt.albumInfo.title.equals(info.title) &&
				devInfoExt.albumInfo.album.equals(info.album) &&
				devInfoExt.albumInfo.artist.equals(info.artist)) {
				playingOnThisDevice = true;
				break;
			}
		}

		return playingOnThisDevice;
	}

	/**
	 * STOPPED and PAUSED_PLAYBACK show the pause drawable, and PLAYING shows the play drawable.
	 * Any other status leaves the button as it is. The change is posted so callers on any thread
	 * can use it.
	 */
	private void updatePlayButton(final String playStatus) {
		if (alarmMode) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (playStatus.equals("STOPPED")) {
					playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
				} else if (playStatus.equals("PLAYING")) {
					playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
				} else if (playStatus.equals("PAUSED_PLAYBACK")) {
					playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
				}
			}
		});
	}

	/**
	 * Syncs the play button with the device: the device's own status when this list is playing
	 * there, STOPPED otherwise. An empty list skips the button, but the adapter is still told to
	 * redraw.
	 */
	public void setRefreshModes() {
		if (tracksAdapter == null) return;

		if (tracksAdapter.getTracks().size() > 0) {
			DeviceItem deviceItem = WAApplication.instance.currentDevice;
			if (deviceItem == null) return;

			DeviceInfoExt devInfoExt = deviceItem.devInfoExt;

			if (isPlayingOnDevice()) {
				updatePlayButton(devInfoExt.getDlnaPlayStatus());
			} 
			else {
				updatePlayButton("STOPPED");
			}
		}
		tracksAdapter.notifyDataSetChanged();
	}

	/**
	 * Builds a preset from the same search URL that playTrack uses, with the item's art and the
	 * user's name. The queue is named by the title followed by the local formatted time. Nothing
	 * happens for an empty list.
	 */
	private void addToPreset() {
		if (tracksAdapter == null) return;

		List<TiDalTracksBaseItem> datalist = tracksAdapter.getTracks();
		if (datalist != null && datalist.size() > 0) {

			List<AlbumInfo> albumlist = new ArrayList<>();
			int count = datalist.size();
			for (int i = 0; i < count; i++) {
				AlbumInfo info = TiDalTracksBaseItem.covert2AlbumInfo(datalist.get(i));
				if (info != null) {
					albumlist.add(info);
				}
			}

			String itemId = "";
			if (currentItem instanceof TiDalPlaylistsTracksItem) {
				itemId = ((TiDalPlaylistsTracksItem) currentItem).uuid;
			} else if (listType.equals("albums")){
				itemId = "" + currentItem.album_id;
			} else if(listType.equals("ALBUMS") || listType.equals("EPSANDSINGLES") || listType.equals("COMPILATIONS") ){
				itemId = "" + currentItem.song_id;
			} else {
				itemId = "" + currentItem.song_id;
			}

			String searchUrl = "";
			if (listType.equals("playlists")) {
				searchUrl = TidalUrlBuilder.buildUrl("playlists", itemId, 0, currentItem.track);
			} else {
				searchUrl = TidalUrlBuilder.buildAlbumUrl(itemId, sourceId, currentItem.track);
			}
			PresetModeItem presetItem = new PresetModeItem();

			presetItem.activity = getActivity();
			presetItem.parent = tracksListView;
			presetItem.search_id = 0;
			presetItem.searchUrl = searchUrl;
			presetItem.title = currentItem.title;
			presetItem.search_page = 0;
			presetItem.page_count = 0;
			presetItem.strImgUrl = currentItem.albumArtURI;
			presetItem.albumlist = albumlist;
			presetItem.queueName = currentItem.title + PresetModeItem.getLocalFormatTime();
			presetItem.sourceType = "Tidal";
			presetItem.isRadio = false;
			presetItem.loginUserName = TidalAccountManager.getInstance().getUserInfo().username;

			showPresetDialog(presetItem);
		}
	}

	/**
	 * With no albums and no tracks it only dismisses the loading indicator and leaves the views
	 * untouched. Otherwise it posts the update. Example: showAlbums false, 12 tracks and no albums
	 * leaves the albums section GONE and the track list visible with the 12 rows.
	 */
	private void refreshViews() {
		boolean hasNoAlbums = otherAlbums == null || otherAlbums.size() == 0;
		boolean hasNoTracks = loadedTracks == null || loadedTracks.size() == 0;

		if (hasNoAlbums && hasNoTracks) {
			if (AppConfig.customProgressDialog) {
				showDefaultProgDialog();
			} else {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
			return;
		}

		if (handler == null) return;
		final boolean albumsEmpty = hasNoAlbums;
		final boolean tracksEmpty = hasNoTracks;
		handler.post(new Runnable() {
			@Override
			public void run() {

				// The albums section appears only when showAlbums is set and at least one other
				// album is left.
				if (showAlbums) {
					if (albumsEmpty) {
						albumsLayout.setVisibility(View.GONE);
					} else {
						albumsLayout.setVisibility(View.VISIBLE);
						albumsAdapter.setData(otherAlbums);
						albumsAdapter.notifyDataSetChanged();
					}
				} else {
					albumsLayout.setVisibility(View.GONE);
				}
				
				if (tracksEmpty) {
					tracksListView.setVisibility(View.GONE);
				} else {
					tracksListView.setVisibility(View.VISIBLE);
					tracksAdapter.setTracks(loadedTracks);
					tracksAdapter.notifyDataSetChanged();
					// Runs after setTracks, so the play-button check compares the device against
					// the new rows.
					setRefreshModes();
				}
			}
		});
	}

	/**
	 * Fetches the user's whole favorites list for this category (offset 0, up to 9999 entries) to
	 * decide the heart state. Types matching none of the branches make no request, so the heart
	 * keeps its layout look. userInfo comes from initViews.
	 */
	private void loadContent() {
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listType.equalsIgnoreCase("playlists")) {
					SearchApi.getFavorites(userInfo.userId, "playlists", userInfo.sessionId, "320x214", 0, 9999, favoritesLoadCallback);
				} else if (listType.equalsIgnoreCase("albums") || listType.equalsIgnoreCase("EPSANDSINGLES") || listType.equalsIgnoreCase("COMPILATIONS") ) {
					SearchApi.getFavorites(userInfo.userId, "albums", userInfo.sessionId, "160x160", 0, 9999, favoritesLoadCallback);
				} else if (listType.equalsIgnoreCase("artists")) {
					SearchApi.getFavorites(userInfo.userId, "artists", userInfo.sessionId, "320x214", 0, 9999, favoritesLoadCallback);
				}
			}
		});
	}

	/**
	 * Holds the last favorites list passed to containsCurrent, which is the only method that
	 * writes it.
	 */
	private List<TiDalTracksBaseItem> currentList = null;
	/**
	 * Playlists match on uuid, with both items cast to playlist items. "albums" (any case) matches
	 * a non-zero album_id, or song_id against the favorite's album_id. EPs and compilations first
	 * copy song_id into album_id and then compare, and artists match on Singer_ID. Example:
	 * album_id 0, song_id 555 and a favorite with album_id 555 fail the first test, pass the
	 * second, and album_id becomes 555.
	 */
	private boolean containsCurrent(List<TiDalTracksBaseItem> items) {

		currentList = items;
		if (currentList == null) return false;

		int count = currentList.size();
		for (int i = 0; i < count; i++) {
			TiDalTracksBaseItem item = currentList.get(i);
			if (listType.equalsIgnoreCase("playlists")) {
				String favoriteId = ((TiDalPlaylistsTracksItem) currentItem).uuid;
				String followingId = ((TiDalPlaylistsTracksItem) item).uuid;
				if (favoriteId.equals(followingId)) {
					return true;
				}
			} else  if (listType.equalsIgnoreCase("albums") ) {
				long favoriteId = currentItem.album_id;
				long followingId = item.album_id;
				// Zero is excluded so that an item without an album id does not match a favorite
				// whose album id is also 0.
				if (favoriteId == followingId && !(favoriteId == 0)) {
					currentItem.album_id = favoriteId;
					return true;
				}
				favoriteId = currentItem.song_id;
				followingId = item.album_id;
				if (favoriteId == followingId) {
					currentItem.album_id = favoriteId;
					return true;
				}

			} else  if (listType.equalsIgnoreCase("EPSANDSINGLES")) {
				long favoriteId = currentItem.song_id;
				currentItem.album_id = favoriteId;
				long followingId = item.album_id;
				if (currentItem.album_id == followingId) {
					return true;
				}
			} else  if (listType.equalsIgnoreCase("COMPILATIONS") ) {
				long favoriteId = currentItem.song_id;
				currentItem.album_id = favoriteId;
				long followingId = item.album_id;
				if (currentItem.album_id == followingId) {
					return true;
				}
			} else if (listType.equalsIgnoreCase("artists")) {
				long favoriteId = currentItem.Singer_ID;
				long followingId = item.Singer_ID;
				if (favoriteId == followingId) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Redraws the heart from favorited on the handler thread, filled when favorited and outlined
	 * otherwise.
	 */
	private void updateFavoriteIcon() {
		if (handler == null) return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (favorited) {
					heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_selected);
				} else {
					heartButton.setBackgroundResource(R.drawable.sourcemanage_tidal_favorite_016_default);
				}
			}
		});
	}

	/**
	 * containsCurrent runs inside the posted runnable, so favorited and currentItem.album_id are
	 * written on the handler thread. On failure the heart is redrawn from the current favorited
	 * value.
	 */
	SearchApi.TidalTracksCallback favoritesLoadCallback = new SearchApi.TidalTracksCallback()
	{
		@Override
		public void onSuccess(String requestUrl, int flag, final List<TiDalTracksBaseItem> items) {

			if (handler == null) return;
			handler.post(new Runnable() {
				@Override
				public void run() {

				favorited = containsCurrent(items);
				updateFavoriteIcon();
			}});

		}

		@Override
		public void onFailure(Throwable err) {
			updateFavoriteIcon();
		}
	};

	/**
	 * Shows the loading indicator with its 15-second fallback, then requests the tracks. An exact
	 * "playlists" type requests the playlist, and everything else the album. sourceId and the
	 * item's track count fill the positions where loadArtistAlbums passes 0 and 50.
	 */
	private void loadTracks() {
		if (AppConfig.customProgressDialog) {
			dialogProgItem.cxt = getActivity();
			dialogProgItem.message = "";
			dialogProgItem.visible = true;
			dialogProgItem.bNavigationBackClick = true;
			dialogProgItem.bAutoDefineDialog = true;
			showDialogProg(dialogProgItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("tidal_Please_wait"));
		}

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			}
		}, 15000);

		setEmptyVisible(rootView, false);
		String itemId = "";
		// The instanceof test runs first, so playlist items always use uuid.
		if (currentItem instanceof TiDalPlaylistsTracksItem) {
			itemId = ((TiDalPlaylistsTracksItem) currentItem).uuid;
		} else if (listType.equals("albums")){
			itemId = "" + currentItem.album_id;
		} else if(listType.equals("ALBUMS") || listType.equals("EPSANDSINGLES") || listType.equals("COMPILATIONS") ){
			itemId = "" + currentItem.song_id;
		} else {
			itemId = "" + currentItem.song_id;
		}

		if (listType.equals("playlists")) {
			SearchApi.getArtistItems("playlists", itemId, "320x320", "", sourceId, currentItem.track, tracksCallback);
		} else {
			SearchApi.getArtistItems("albums", itemId, "320x320",  "", sourceId, currentItem.track, tracksCallback);
		}
	}

	/**
	 * Stores the tracks and counts this load. Only the callback that reaches expectedCount
	 * dismisses the indicator and refreshes, so the page is drawn once with both results.
	 */
	SearchApi.TidalTracksCallback tracksCallback = new SearchApi.TidalTracksCallback()
	{
		@Override
		public void onSuccess(String requestUrl, int flag, final List<TiDalTracksBaseItem> items) {
			loadedTracks = items;
			final boolean allDone = markLoadCompleted() >= expectedCount;
			if (handler == null) return;
			if (allDone) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (AppConfig.customProgressDialog) {
							showDefaultProgDialog();
						} else {
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
						}

						refreshViews();
					}
				});
			}

		}

		@Override
		public void onFailure(Throwable err) {
			// A failure still counts, so the album load can still trigger the refresh. If this
			// failure is the last load, refreshViews uses whatever loadedTracks holds.
			markLoadCompleted();
			if (handler == null) {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
				if (tracksAdapter == null) return;
				if (completedCount >= expectedCount) {
					if (AppConfig.customProgressDialog) {
						showDefaultProgDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}

					refreshViews();
				}

			}});

		}
	};

	/**
	 * Copies song_id into album_id item by item and removes the first entry equal to the album
	 * being shown, then stops. Entries after the match keep their original album_id, and openAlbum
	 * repeats the copy for the tapped one.
	 */
	SearchApi.TidalTracksCallback albumsCallback = new SearchApi.TidalTracksCallback()
	{
		@Override
		public void onSuccess(String requestUrl, int flag, final List<TiDalTracksBaseItem> items) {
			// With no handler the load is still counted, so a pending track callback can still
			// reach expectedCount.
			if (handler == null) {
				markLoadCompleted();
				return;
			}
			if (items != null) {
				int count = items.size();
				for (int i = 0; i < count; i++) {
					TiDalTracksBaseItem oItem = items.get(i);
					oItem.album_id = oItem.song_id;
					if (oItem.album_id == currentItem.album_id) {
						items.remove(oItem);
						break;
					}
				}
			}
			otherAlbums = items;
			if (markLoadCompleted() >= expectedCount) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (AppConfig.customProgressDialog) {
							showDefaultProgDialog();
						} else {
							WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
						}

						refreshViews();
					}
				});
			}
		}

		@Override
		public void onFailure(Throwable err) {
			// As with the tracks, a failed album load still counts, and a later or concurrent
			// track success does the refresh.
			markLoadCompleted();
			if (handler == null) {
				if (AppConfig.customProgressDialog) {
					showDefaultProgDialog();
				} else {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
				return;
			}

			handler.post(new Runnable() {
				@Override
				public void run() {
				if (tracksAdapter == null) return;
				if (completedCount >= expectedCount) {
					if (AppConfig.customProgressDialog) {
						showDefaultProgDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}

					refreshViews();
				}

			}});

		}
	};

	/**
	 * The base class handles the message first. A fragment-hide message then re-renders from the
	 * cached data without new requests.
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject) {
			if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				refreshViews();
			}
		}
	}

	@Override
	public void applyTheme()
	{
		super.applyTheme();
		applyThemeColors();
	}

	/**
	 * Tints the group icon with the text colour and the "more" arrow with the overlay colour, and
	 * sets both labels to the overlay colour. setBounds is needed because setCompoundDrawables
	 * draws nothing without bounds. It reads resources, which initViews sets before onCreateView
	 * calls applyTheme.
	 */
	private void applyThemeColors()
	{
		int deleteColor = ThemeColors.colorOverlay;
		int normalColor = ThemeColors.colorText;

		Drawable drawable = SkinStrings.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.sourcemanage_tidalhome_009), normalColor);
		if (drawable != null) {
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			albumsGroupView.setCompoundDrawables(drawable, null, null, null);
		}
		albumsGroupView.setTextColor(deleteColor);

		Drawable drawable2 = SkinStrings.tintDrawable(WAApplication.instance, resources.getDrawable(R.drawable.select_icon_menu_local_more), ThemeColors.colorOverlay);
		if (drawable2 != null) {
			drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
			albumsMoreView.setCompoundDrawables(null, null, drawable2, null);
		}
		albumsMoreView.setTextColor(deleteColor);

	}
}
