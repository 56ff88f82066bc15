/*
 * Shows one Qobuz playlist: a list header with up to four cover images over blurred backgrounds,
 * owner, track count, duration and visibility, followed by the playlist's tracks, loaded 50 at a
 * time as the user pulls at the bottom of the list. setPlaylist must run before the view is
 * created, because initView and bindHeaderInfo read the stored playlist. The play, shuffle and
 * preset buttons hand the playlist to playback or preset code as a source built around a playlist
 * fetch URL. Two option menus share the fields isTrackMode, selectedIndex, isFavorite and the
 * inherited showOptions flag: a per-track menu opened from a row, and a playlist menu opened from
 * the title bar. Each menu first looks up favorites or the user's playlists, then opens the dialog
 * from the network callback. Network callbacks are moved onto the UI thread through uiHandler
 * before they touch views or shared fields.
 */
package com.galsaza.view.pagesmsccontent.qobuz.playlist;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzApi.QobuzAlbumsListener;
import com.galsaza.action.qobuz.QobuzConfig;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.adapter.qobuz.PlaylistDetailAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.SongOptionItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzPlaylistItem;
import com.galsaza.model.qobuz.newrelease.NewReleaseDetailTracks;
import com.galsaza.model.qobuz.newrelease.QobuzNewReleasesItem;
import com.galsaza.model.qobuz.observable.FilterMessage;
import com.galsaza.model.qobuz.observable.MessageCenter;
import com.galsaza.model.qobuz.observable.MessageType;
import com.galsaza.model.qobuz.playlist.PlaylistDetailItem;
import com.galsaza.model.qobuz.search.SearchTracksItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.SsidUtils;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.TimeUtils;
import com.galsaza.view.dlg.ActionDialog;
import com.galsaza.view.dlg.ActionSheetDialog;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.dlg.OptionsDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.TabQobuzMgtActivity;
import com.galsaza.view.pagesmsccontent.qobuz.artist.FragQobuzSeeArtist;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;
import config.ThemeColors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Random;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The fields used here but not declared in this class (rootView, listView, dialogItem,
 * optionsDialog, songOptionItems, queueItem, showOptions, listEnabled) come from FragQobuzBase,
 * and so do the inherited dialog, queue and fragment-switching helpers.
 */
public class FragPlaylistDetail extends FragQobuzBase {
	/**
	 * Created in initView; bindSlots then attaches its play and more listeners, whose positions
	 * index straight into tracks.
	 */
	private PlaylistDetailAdapter adapter;
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
	 * creates the fragment. Every network callback posts through it before touching views or
	 * shared state. It also handles the play-mode message sent by handleClick.
	 */
	private Handler uiHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			Bundle data = msg.getData();
			// The key "play mode" is the one handleClick puts into the Bundle.
			String playMode = data.getString("play mode");
			// Any value other than "mode shuffle", including "mode list", gets the default
			// drawable; only shuffle gets the highlighted one.
			if (!playMode.equals("mode shuffle")) {
				FragPlaylistDetail.this.playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_default);
			} else
				FragPlaylistDetail.this.playModeButton.setBackgroundResource(R.drawable.sourcemanage_qobuz_012_highlighted);
		}
	};
	/**
	 * Set in onCreate and used only for the sheet item colors in showVisibilityDialog.
	 */
	private Resources resources = null;

	private View gridLayout = null;
	private TextView titleText = null;
	private Button backButton = null;
	private Button moreButton = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;

	private ImageView backgroundImage1 = null;
	private ImageView backgroundImage2 = null;
	private ImageView backgroundImage3 = null;
	private ImageView backgroundImage4 = null;

	private ImageView coverImage1 = null;
	private ImageView coverImage2 = null;
	private ImageView coverImage3 = null;
	private ImageView coverImage4 = null;

	private Button playButton = null;
	private Button playModeButton = null;
	private Button presetButton = null;
	private TextView ownerText = null;
	private TextView tracksCountText = null;
	private TextView durationText = null;
	private TextView visibilityText = null;

	/**
	 * The loaded pages in display order. The adapter shows this same list, so adapter positions,
	 * selectedIndex and playTrack positions all index it directly.
	 */
	private List<QobuzBaseItem> tracks = new ArrayList<QobuzBaseItem>();
	/**
	 * The fragment's own playlist object, from setPlaylist. Renames and visibility changes are
	 * written into it after the server accepts them.
	 */
	private QobuzPlaylistItem playlist = null;
	/**
	 * Flipped on each tap of the play-mode button; it chooses between a random start index and
	 * index 0.
	 */
	private boolean shuffleOn = false;
	/**
	 * The row whose more button was tapped last. containsTrack, the favorite toggles and the track
	 * options read it after the asynchronous lookup finishes.
	 */
	private int selectedIndex = 0;
	/**
	 * When true, a successful delete or unfollow sends no message and does not leave the page.
	 */
	private boolean readOnly = false;
	/**
	 * The offset of the next page request. It stays 0 for the first load and is set to the current
	 * track count before each pull-to-load.
	 */
	private int trackOffset = 0;
	/**
	 * True for the per-track menu and false for the playlist menu. It selects which option items
	 * are built, which click handler runs and whether favorites use track or album ids.
	 */
	private boolean isTrackMode = true;
	/**
	 * The result of the latest membership lookup. It decides the favorite and subscribe labels and
	 * whether the toggle adds or removes.
	 */
	private boolean isFavorite = false;

	/**
	 * Stores a playlist produced by serializing the given item to JSON and parsing it back as a
	 * QobuzPlaylistItem. readOnly is kept for the delete and unfollow callbacks.
	 */
	public void setPlaylist(QobuzPlaylistItem playlistItem, boolean readOnly) {
		this.playlist = GsonUtils.fromJson(GsonUtils.toJson3(playlistItem),
				QobuzPlaylistItem.class);
		this.readOnly = readOnly;
	}

	public void onCreate(Bundle savedInstanceState) {
		// The application's Resources are taken before super.onCreate runs.
		this.resources = WAApplication.instance.getResources();
		super.onCreate(savedInstanceState);
		this.listEnabled = false;
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is inflated and wired only on the first call; later calls return the cached
		// rootView, so listeners are not bound twice and the list header is not added a second
		// time.
		if (this.rootView == null) {
			this.rootView = inflater.inflate(R.layout.frag_playlist_detail, null);
			initView();
			bindSlots();
			initUtils();
		}
		return this.rootView;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * fetch data with a short delay
	 */
	@Override
	protected void onSwitchAnimationEnd() {
		// The first page is fetched 100 ms after the switch animation ends, with trackOffset still
		// 0.
		uiHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				fetchTracks();
			}
		}, 100);
	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * init view
	 */
	@Override
	public void initView() {
		// Looks up the title bar views and the list, builds the adapter and header, and fills the
		// header from playlist; playlist must already be set.
		this.titleText = ((TextView) this.rootView.findViewById(R.id.vtitle));
		this.backButton = ((Button) this.rootView.findViewById(R.id.vback));
		this.moreButton = ((Button) this.rootView.findViewById(R.id.vmore));
		this.emptyLayout = ((RelativeLayout) this.rootView.findViewById(R.id.emtpy_layout));
		this.emptyTextView = ((TextView) this.rootView.findViewById(R.id.emtpy_textview));
		this.gridLayout = this.rootView.findViewById(R.id.vgridlayout);
		this.listView = ((PTRListView) this.rootView.findViewById(R.id.vlist));
		// Only a pull at the end of the list fires onRefresh, which bindSlots turns into a request
		// for the next page.
		this.listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		this.listView.getLoadingLayoutProxy().setLoadingTextColor(ColorStateList.valueOf(-1));
		this.listView.getRefreshableView().setScrollingCacheEnabled(false);
		initPageView(this.rootView);
		this.moreButton.setVisibility(View.VISIBLE);
		this.moreButton.setBackgroundResource(R.drawable.select_icon_more);
		// A null playlist name shows as an empty title rather than a null string.
		this.titleText.setText(this.playlist.name == null ? "" : this.playlist.name);
		this.titleText.setEllipsize(TextUtils.TruncateAt.END);
		// The adapter receives this fragment as its second argument.
		this.adapter = new PlaylistDetailAdapter(getActivity(), this);
		this.listView.setAdapter(this.adapter);
		// The header must exist before bindHeaderInfo fills it and before bindSlots attaches
		// listeners to its buttons.
		initHeaderView();
		bindHeaderInfo();
		// INVISIBLE hides the preset button but keeps its space in the header layout.
		if (AppConfig.hidePresetButton) {
			this.presetButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * init header view
	 */
	private void initHeaderView() {
		// Inflated with no parent and added as a list header, so the playlist summary scrolls
		// together with the tracks.
		View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_header_album_tracks2, null);
		this.backgroundImage1 = ((ImageView) headerView.findViewById(R.id.viconbg1));
		this.backgroundImage2 = ((ImageView) headerView.findViewById(R.id.viconbg2));
		this.backgroundImage3 = ((ImageView) headerView.findViewById(R.id.viconbg3));
		this.backgroundImage4 = ((ImageView) headerView.findViewById(R.id.viconbg4));
		this.coverImage1 = ((ImageView) headerView.findViewById(R.id.vicon1));
		this.coverImage2 = ((ImageView) headerView.findViewById(R.id.vicon2));
		this.coverImage3 = ((ImageView) headerView.findViewById(R.id.vicon3));
		this.coverImage4 = ((ImageView) headerView.findViewById(R.id.vicon4));
		this.playButton = ((Button) headerView.findViewById(R.id.vplay));
		this.playModeButton = ((Button) headerView.findViewById(R.id.vplaymode));
		this.presetButton = ((Button) headerView.findViewById(R.id.vpreset));
		this.ownerText = ((TextView) headerView.findViewById(R.id.vtxt1));
		this.tracksCountText = ((TextView) headerView.findViewById(R.id.vtxt2));
		this.durationText = ((TextView) headerView.findViewById(R.id.vtxt3));
		this.visibilityText = ((TextView) headerView.findViewById(R.id.vtxt4));
		// addHeaderView is called on the inner ListView returned by getRefreshableView.
		this.listView.getRefreshableView().addHeaderView(headerView);
	}

	/**
	 * One listener for all title-bar and header buttons; handleClick tells them apart by comparing
	 * view references.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			FragPlaylistDetail.this.handleClick(v);
		}
	};

	@Override
	public void bindSlots() {
		this.backButton.setOnClickListener(this.clickListener);
		this.moreButton.setOnClickListener(this.clickListener);
		this.playButton.setOnClickListener(this.clickListener);
		this.playModeButton.setOnClickListener(this.clickListener);
		this.presetButton.setOnClickListener(this.clickListener);
		// Each pull sets trackOffset to the number of tracks already held, so the next request
		// continues after them. Example: 50 tracks loaded gives offset 50 and a request for the
		// next 50.
		this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				if (FragPlaylistDetail.this.tracks != null) {
					FragPlaylistDetail.this.trackOffset = FragPlaylistDetail.this.tracks.size();
				}
				FragPlaylistDetail.this.fetchTracks();
			}
		});
		this.adapter.setOnPlayClickListener(new PlaylistDetailAdapter.OnPlayClickListener() {
			@Override
			public void onPlayClick(int position) {
				FragPlaylistDetail.this.playTrack(position);
			}
		});
		// selectedIndex is stored before prepareOptions because the favorite lookup and the later
		// option handlers read it asynchronously.
		this.adapter.setOnMoreClickListener(new PlaylistDetailAdapter.OnMoreClickListener() {
			public void onMoreClick(int position) {
				FragPlaylistDetail.this.selectedIndex = position;
				FragPlaylistDetail.this.prepareOptions();
			}
		});
	}

	/**
	 * Handles the title-bar and header buttons: more opens the playlist menu, back leaves the
	 * page, play starts at the first track, play mode toggles shuffle, and preset opens the preset
	 * dialog.
	 */
	private void handleClick(View view) {
		if (view == this.moreButton)
			showOptionsMenu();
		else if (view == this.backButton) {
			// The custom progress dialog is hidden before the back-stack pop so it does not stay
			// on screen over the previous page.
			if (AppConfig.customLoadingDialog) {
				hideProgressDialog();
			}
			FragmentSwitcher.popBackStack(getActivity());
		} else if (view == this.playButton) {
			playTrack(0);
		} else if (view == this.playModeButton) {
			// With no tracks the tap is ignored and shuffleOn is left unchanged; this guard also
			// keeps Random.nextInt away from a bound of 0, which throws.
			int i = 0;
			if (this.tracks != null)
				i = this.tracks.size();
			if (i <= 0)
				return;
			// XOR with true inverts the flag.
			this.shuffleOn = (this.shuffleOn ^ true);
			int startIndex;
			String playMode;
			if (this.shuffleOn) {
				// nextInt(i) yields 0 to i-1. Example: 20 tracks give a start index between 0 and
				// 19.
				startIndex = new Random().nextInt(i);
				playMode = "mode shuffle";
				// The loop mode value set on the current service goes together with the shuffle
				// label.
				WAApplication.instance.getCurrentService().setLoopMode(2);
			} else {
				startIndex = 0;
				playMode = "mode list";
				WAApplication.instance.getCurrentService().setLoopMode(0);
			}
			// Playback starts first; the button image is updated afterwards through a message to
			// uiHandler, which reads the "play mode" key.
			playTrack(startIndex);
			android.os.Message msg = new android.os.Message();
			Bundle data = new Bundle();
			data.putString("play mode", playMode);
			msg.setData(data);
			this.uiHandler.sendMessage(msg);
		} else if (view == this.presetButton) {
			// The preset button opens showLogoutDialog, which builds a preset for the whole
			// playlist.
			showLogoutDialog();
		}
	}

	/**
	 * Builds a PresetModeItem for the whole playlist and passes it to showPresetDialog. Returns
	 * without doing anything when no tracks are loaded.
	 */
	private void showLogoutDialog() {
		AlbumInfo albumInfo;
		if (this.tracks == null || this.tracks.size() <= 0) {
			return;
		}

		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		for (int i = 0; i < this.tracks.size(); i++) {
			QobuzBaseItem trackItem = this.tracks.get(i);
			albumInfo = new AlbumInfo();
			// Entries that are not PlaylistDetailItem get no AlbumInfo, so albums can be shorter
			// than tracks.
			if ((trackItem instanceof PlaylistDetailItem)) {
				albumInfo = ((PlaylistDetailItem) this.tracks.get(i)).convertAlbums(this.tracks
						.get(i));
				// Each converted entry is stamped with the playlist name as its album.
				albumInfo.album = this.playlist.name;
				// album_id is set from the playlist id only when that id is numeric; otherwise it
				// keeps whatever convertAlbums produced.
				if (StringUtils.isNumeric(this.playlist.id)) {
					albumInfo.album_id = Long.parseLong(this.playlist.id);
				}
				albums.add(albumInfo);
			}
		}
		PresetModeItem presetModeItem = new PresetModeItem();
		presetModeItem.activity = getActivity();
		presetModeItem.parent = this.rootView;
		presetModeItem.search_id = 0L;
		presetModeItem.Url = "";
		presetModeItem.search_page = 0;
		presetModeItem.page_count = 0;
		presetModeItem.albumlist = albums;
		presetModeItem.sourceType = "Qobuz";
		presetModeItem.Metadata = null;
		presetModeItem.isRadio = false;
		presetModeItem.title = this.playlist.name;
		// The first large image is the preset artwork, so image_large needs at least one element.
		presetModeItem.strImgUrl = this.playlist.image_large[0];
		presetModeItem.queueName = this.playlist.name;
		// The same playlist URL form as in playTrack and play-next: tracks from offset 0, limit
		// 500, with the user's auth token.
		presetModeItem.searchUrl = String.format(
				QobuzConfig.BASE_URL + "playlist/get?app_id=%s&playlist_id=%s&extra=%s&offset=%d&limit=%d&user_auth_token=%s",
				new Object[] { QobuzConfig.APP_ID, this.playlist.id, "tracks", Integer.valueOf(0), Integer.valueOf(500),
						QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token });
		showPresetDialog(presetModeItem);
	}

	/**
	 * Plays the playlist starting at position. It hands playback a source built around the
	 * playlist URL, plus one placeholder entry per loaded track.
	 */
	private void playTrack(int position) {
		if (this.tracks == null || this.tracks.size() <= 0)
			return;
		QobuzBaseItem playlistDetailItem = this.tracks.get(position);
		// A track whose displayable flag is false is not played; a toast formatted with the track
		// title is shown instead, and nothing is sent to playback.
		if ((playlistDetailItem instanceof PlaylistDetailItem)) {
			PlaylistDetailItem trackItem = (PlaylistDetailItem) playlistDetailItem;
			if (!trackItem.displayable) {
				String message = SkinStrings
						.getString("qobuz_Playing_____n_The_rights_holders_have_not_made_the_streaming_of_this_track_possible_n_The_righ");
				message = String.format(message, trackItem.title);
				WAApplication.instance.showToast(getActivity(), true, message);
				return;
			}
		}

		SourceItemBase sourceItemBase = new SourceItemBase();
		sourceItemBase.Source = "Qobuz";
		sourceItemBase.Name = this.playlist.name;
		sourceItemBase.Quality = ("" + QobuzLocalStore.getInstance().getStreamingQuality());
		// Without user info for the device the auth token part of the URL is empty.
		sourceItemBase.SearchUrl = String.format(
				QobuzConfig.BASE_URL + "playlist/get?app_id=%s&playlist_id=%s&extra=%s&offset=%d&limit=%d&user_auth_token=%s",
				new Object[] { QobuzConfig.APP_ID, this.playlist.id, "tracks", Integer.valueOf(0), Integer.valueOf(500),
						QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? ""
								: QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token });
		// isLogin is 1 only when device user info exists and its msg is exactly "Auto_Define"; in
		// every other case it is 0.
		if (QobuzLocalStore.getInstance().getUserInfoForDevice() != null) {
			sourceItemBase.userID = QobuzLocalStore.getInstance().getUserInfoForDevice().username;
			if ((QobuzLocalStore.getInstance().getUserInfoForDevice().msg != null)
					&& (QobuzLocalStore.getInstance().getUserInfoForDevice().msg.equals("Auto_Define")))
				sourceItemBase.isLogin = 1;
			else
				sourceItemBase.isLogin = 0;
		} else {
			sourceItemBase.isLogin = 0;
		}
		sourceItemBase.sourceVersion = "1.0";
		// The list gets one empty AlbumInfo per loaded track, so its size matches tracks and
		// position indexes it. Example: 30 tracks give 30 placeholders and a start position
		// between 0 and 29.
		List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
		for (int i = 0; i < this.tracks.size(); i++) {
			albums.add(new AlbumInfo());
		}
		PlaybackService.playSourceList(sourceItemBase, albums, position, new Object[0]);
		// The inherited hook runs after the source list has been handed to PlaybackService.
		onPlayStarted();
	}

	/**
	 * Opens the per-track menu: switches to track mode, sets showOptions so the callbacks go
	 * ahead, shows a loading indicator and looks up favorite tracks. The dialog itself opens from
	 * that lookup's callback.
	 */
	private void prepareOptions() {
		this.isTrackMode = true;
		this.showOptions = true;
		if (AppConfig.customLoadingDialog) {
			this.dialogItem.cxt = getActivity();
			this.dialogItem.message = SkinStrings.getString("");
			this.dialogItem.visible = true;
			this.dialogItem.bNavigationBackClick = true;
			this.dialogItem.bAutoDefineDialog = true;
			updateProgressDialog(this.dialogItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true,
					SkinStrings.getString("qobuz_Loading____"));
		}
		loadPlaylistDetail("tracks");
	}

	/**
	 * Opens the playlist menu: switches to playlist mode, shows a loading indicator and fetches
	 * the user's playlists so isFavorite can say whether this playlist is among them.
	 */
	private void showOptionsMenu() {
		this.isTrackMode = false;
		this.showOptions = true;
		if (AppConfig.customLoadingDialog) {
			this.dialogItem.cxt = getActivity();
			this.dialogItem.message = SkinStrings.getString("");
			this.dialogItem.visible = true;
			this.dialogItem.bNavigationBackClick = true;
			this.dialogItem.bAutoDefineDialog = true;
			updateProgressDialog(this.dialogItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true,
					SkinStrings.getString("qobuz_Loading____"));
		}
		loadTrackList();
	}

	/**
	 * Both callbacks return early if showOptions was cleared meanwhile by a dismiss or an option
	 * click. Otherwise they post to uiHandler, set isFavorite, hide the loading indicator and open
	 * the dialog. A failed request counts as not favorite.
	 */
	private void loadTrackList() {
		QobuzApi.getUserPlaylists(false, new QobuzAlbumsListener() {
			public void onSuccess(final List<QobuzBaseItem> items) {
				if (!FragPlaylistDetail.this.showOptions) {
					return;
				}
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						if (FragPlaylistDetail.this.containsPlaylist(items)) {
							FragPlaylistDetail.this.isFavorite = true;
						} else {
							FragPlaylistDetail.this.isFavorite = false;
						}
						if (AppConfig.customLoadingDialog) {
							FragPlaylistDetail.this.hideProgressDialog();
						} else {
							WAApplication.instance.toggleLoadingDialog(FragPlaylistDetail.this.getActivity(), false,
									null);
						}
						FragPlaylistDetail.this.showOptionsDialog(FragPlaylistDetail.this.rootView);
					}
				});
			}

			public void onFailure(Throwable error, int statusCode) {
				if (!FragPlaylistDetail.this.showOptions)
					return;
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						FragPlaylistDetail.this.isFavorite = false;
						if (AppConfig.customLoadingDialog) {
							FragPlaylistDetail.this.hideProgressDialog();
						} else {
							WAApplication.instance.toggleLoadingDialog(FragPlaylistDetail.this.getActivity(), false,
									null);
						}
						FragPlaylistDetail.this.showOptionsDialog(FragPlaylistDetail.this.rootView);
					}
				});
			}
		});
	}

	/**
	 * Builds the per-track items: favorite toggle (type 3), add to playlist (type 4, only when the
	 * user is not the owner), play next (type 5), see artist (type 6) and see album (type 7).
	 * handleOwnedOption reads the type of the clicked item, not its position, so leaving out type
	 * 4 does not shift the others.
	 */
	private void buildPlayOptions() {
		SongOptionItem favoriteItem = new SongOptionItem();
		favoriteItem.bVisible = true;
		favoriteItem.bEnable = true;
		favoriteItem.option_Type = 3;
		// The icon and title show removal when the track is already a favorite and adding when it
		// is not.
		if (this.isFavorite) {
			favoriteItem.icon_ID = R.drawable.icon_option0;
			favoriteItem.strTitle = SkinStrings.getString("qobuz_Delete_from_Favorites");
		} else {
			favoriteItem.icon_ID = R.drawable.icon_option1;
			favoriteItem.strTitle = SkinStrings.getString("qobuz_Add_to_Favorites");
		}
		this.songOptionItems.add(favoriteItem);

		if (!isOwner()) {
			SongOptionItem addToPlaylistItem = new SongOptionItem();
			addToPlaylistItem.bVisible = true;
			addToPlaylistItem.bEnable = true;
			addToPlaylistItem.option_Type = 4;
			addToPlaylistItem.icon_ID = R.drawable.icon_option2;
			addToPlaylistItem.strTitle = SkinStrings.getString("qobuz_Add_to_Playlists");
			this.songOptionItems.add(addToPlaylistItem);
		}
		SongOptionItem playNextItem = new SongOptionItem();
		playNextItem.bVisible = true;
		playNextItem.bEnable = true;
		playNextItem.option_Type = 5;
		playNextItem.icon_ID = R.drawable.icon_option3;
		playNextItem.strTitle = SkinStrings.getString("qobuz_Play_next");

		DeviceItem currentDeviceItem = WAApplication.instance.currentDevice;
		// Play next is enabled only when there is a current device whose DLNA play medium string
		// contains "SONGLIST-NETWORK" or "SONGLIST-LOCAL". With no current device it stays visible
		// but disabled.
		if ((currentDeviceItem != null)
				&& ((currentDeviceItem.devInfoExt.getDlnaPlayMedium().contains("SONGLIST-NETWORK")) || (currentDeviceItem.devInfoExt
						.getDlnaPlayMedium().contains("SONGLIST-LOCAL")))) {
			playNextItem.bEnable = true;
		} else {
			playNextItem.bEnable = false;
		}
		this.songOptionItems.add(playNextItem);

		SongOptionItem seeArtistItem = new SongOptionItem();
		seeArtistItem.bVisible = true;
		seeArtistItem.bEnable = true;
		seeArtistItem.option_Type = 6;
		seeArtistItem.icon_ID = R.drawable.icon_option4_an;
		seeArtistItem.strTitle = SkinStrings.getString("qobuz_See_Artist");
		this.songOptionItems.add(seeArtistItem);

		SongOptionItem seeAlbumItem = new SongOptionItem();
		seeAlbumItem.bVisible = true;
		seeAlbumItem.bEnable = true;
		seeAlbumItem.option_Type = 7;
		seeAlbumItem.icon_ID = R.drawable.icon_option5_an;
		seeAlbumItem.strTitle = SkinStrings.getString("qobuz_See_Album");
		this.songOptionItems.add(seeAlbumItem);
	}

	/**
	 * False when there is no device user info, when its username is empty, or when no playlist is
	 * set. Otherwise true if any of three pairs match: username and owner_name, owner_name and
	 * login, or owner_id and user id. Example: owner_name "abc" with login "abc" counts as owner
	 * even if username differs.
	 */
	private boolean isOwner() {
		if (QobuzLocalStore.getInstance().getUserInfoForDevice() == null)
			return false;
		if (TextUtils.isEmpty(QobuzLocalStore.getInstance().getUserInfoForDevice().username)) {
			return false;
		}
		if (this.playlist == null)
			return false;
		return (QobuzLocalStore.getInstance().getUserInfoForDevice().username.equals(this.playlist.owner_name))
				|| (!TextUtils.isEmpty(this.playlist.owner_name) && this.playlist.owner_name.equals(QobuzLocalStore.getInstance().getUserInfoForDevice().login))
				|| (!TextUtils.isEmpty(this.playlist.owner_id) && this.playlist.owner_id.equals(QobuzLocalStore.getInstance().getUserInfoForDevice().id));
	}

	/**
	 * The owner gets rename (type 3), edit visibility (type 4) and delete (type 5). Anyone else
	 * gets a single type 3 item that reads Subscribe or Unsubscribe according to isFavorite.
	 * handleOtherOption calls isOwner again to read the same type numbers the right way.
	 */
	private void buildSubscribeOptions() {
		if (isOwner()) {
			SongOptionItem editNameItem = new SongOptionItem();
			editNameItem.bVisible = true;
			editNameItem.bEnable = true;
			editNameItem.option_Type = 3;
			editNameItem.icon_ID = R.drawable.sourcemanage_qobue_031_selected;
			editNameItem.strTitle = SkinStrings.getString("qobuz_Edit_name_of_playlist");
			this.songOptionItems.add(editNameItem);

			SongOptionItem visibilityItem = new SongOptionItem();
			visibilityItem.bVisible = true;
			visibilityItem.bEnable = true;
			visibilityItem.option_Type = 4;
			visibilityItem.icon_ID = R.drawable.sourcemanage_qobue_032_selected;
			visibilityItem.strTitle = SkinStrings.getString("qobuz_Edit_confidentiality");
			this.songOptionItems.add(visibilityItem);

			SongOptionItem deleteItem = new SongOptionItem();
			deleteItem.bVisible = true;
			deleteItem.bEnable = true;
			deleteItem.option_Type = 5;
			deleteItem.icon_ID = R.drawable.sourcemanage_qobue_033_selected;
			deleteItem.strTitle = SkinStrings.getString("qobuz_Delete");
			this.songOptionItems.add(deleteItem);
		} else {
			SongOptionItem subscribeItem = new SongOptionItem();
			subscribeItem.bVisible = true;
			subscribeItem.bEnable = true;
			subscribeItem.option_Type = 3;
			if (this.isFavorite) {
				subscribeItem.icon_ID = R.drawable.intercome_intercomhome_007a;
				subscribeItem.strTitle = SkinStrings.getString("qobuz_Unsubscribe");
			} else {
				subscribeItem.icon_ID = R.drawable.intercome_intercomhome_008a;
				subscribeItem.strTitle = SkinStrings.getString("qobuz_Subscribe");
			}
			this.songOptionItems.add(subscribeItem);
		}
	}

	/**
	 * Does nothing unless the inherited isReady check passes. The list is cleared first so items
	 * from an earlier opening do not pile up.
	 */
	public void buildOptionItems() {
		if (!isReady())
			return;
		if (this.songOptionItems != null)
			this.songOptionItems.clear();
		if (this.isTrackMode)
			buildPlayOptions();
		else
			buildSubscribeOptions();
	}

	/**
	 * show options dialog
	 */
	@Override
	protected void showOptionsDialog(View rootView) {
		// Fills the dialog's album list and option items, then shows it and installs its dismiss
		// and click listeners.
		List<AlbumInfo> albumList = new ArrayList<AlbumInfo>();
		if (this.isTrackMode) {
			// In track mode every entry of tracks is cast to PlaylistDetailItem, so this relies on
			// all loaded items having that type.
			for (int k = 0; k < this.tracks.size(); k++) {
				PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(k);
				AlbumInfo albumInfo = trackItem.convertAlbums(this.tracks.get(k));
				albumInfo.title = trackItem.title;
				albumInfo.album = trackItem.album_title;
				if (albumInfo != null)
					albumList.add(albumInfo);
			}
			// The full track list is passed together with selectedIndex.
			setOptionAlbums(albumList, this.selectedIndex);
		} else {
			// In playlist mode the dialog gets a single entry describing the playlist: its name,
			// "By " plus the owner, and the first large image.
			AlbumInfo albumInfo = new AlbumInfo();
			albumInfo.title = this.playlist.name;
			albumInfo.artist = ("By " + this.playlist.owner_name);
			albumInfo.albumArtURI = this.playlist.image_large[0];
			albumList.add(albumInfo);
			setOptionAlbums(albumList, 0);
		}
		// Items are built after the albums are set and right before being handed to the dialog, so
		// they reflect the current isTrackMode and isFavorite.
		buildOptionItems();
		this.optionsDialog.setOptionItems(this.songOptionItems);
		this.optionsDialog.showAtLocation(rootView, 81, 0, 0);
		this.optionsDialog.setOnDialogDismissListener(new OptionsDialog.OnDialogDismissListener() {
			public void onDialogDismiss() {
				// Clearing showOptions on dismiss turns any lookup still in flight into a no-op,
				// so a late reply cannot reopen the menu.
				FragPlaylistDetail.this.showOptions = false;
				FragPlaylistDetail.this.optionsDialog.dismiss();
			}
		});
		this.optionsDialog.setOnDialogOptionClickListener(new OptionsDialog.OnDialogOptionClickListener() {
			public void onOptionClick(int position, List<SongOptionItem> songOptionItems) {
				// The flag is cleared before handling, so an action that starts its own request is
				// not mistaken for a pending menu lookup.
				FragPlaylistDetail.this.showOptions = false;
				if (FragPlaylistDetail.this.isTrackMode)
					FragPlaylistDetail.this.handleOwnedOption(position);
				else {
					FragPlaylistDetail.this.handleOtherOption(position);
				}
				FragPlaylistDetail.this.optionsDialog.dismiss();
			}
		});
	}

	/**
	 * Handles a click in the per-track menu, choosing by the clicked item's option_Type; every
	 * branch except the favorite toggle works on the track at selectedIndex.
	 */
	private void handleOwnedOption(int optionIndex) {
		SongOptionItem selectOptionItem = this.songOptionItems.get(optionIndex);
		if (selectOptionItem.option_Type == 3) {
			// Removes or adds according to isFavorite as found when the menu opened.
			if (this.isFavorite) {
				removeFromFavorites();
			} else {
				addToFavorites();
			}
		} else if (selectOptionItem.option_Type == 4) {
			// Opens TabQobuzMgtActivity with two extras: a release item carrying the track's album
			// artist and title plus the playlist id, and a one-element list holding the selected
			// track's id and title.
			Intent intent = new Intent(getActivity(), TabQobuzMgtActivity.class);
			PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(this.selectedIndex);
			QobuzNewReleasesItem releaseItem = new QobuzNewReleasesItem();
			releaseItem.artist_name = trackItem.album_artist_name;
			releaseItem.title = trackItem.title;
			releaseItem.id = this.playlist.id;
			NewReleaseDetailTracks detailTrack = new NewReleaseDetailTracks();
			detailTrack.id = trackItem.id;
			detailTrack.title = trackItem.title;
			intent.putExtra("TabQobuzMgtActivity_data_item", releaseItem);
			intent.putExtra("TabQobuzMgtActivity_tracks",
					(Serializable) Arrays.asList(new NewReleaseDetailTracks[] { detailTrack }));
			startActivity(intent);
		} else if (selectOptionItem.option_Type == 5) {
			// The inherited queueItem is reset, then filled with the queue name, source, the
			// playlist URL, a non-radio flag and the streaming quality before addToQueue gets the
			// option item.
			this.queueItem.clear(queueItem);
			this.queueItem.Name = "CurrentQueue";
			this.queueItem.Source = "Qobuz";
			this.queueItem.SearchUrl = String.format(
					QobuzConfig.BASE_URL + "playlist/get?app_id=%s&playlist_id=%s&extra=%s&offset=%d&limit=%d&user_auth_token=%s",
					new Object[] { QobuzConfig.APP_ID, this.playlist.id, "tracks", Integer.valueOf(0),
							Integer.valueOf(500), QobuzLocalStore.getInstance().getUserInfoForDevice() == null ? ""
									: QobuzLocalStore.getInstance().getUserInfoForDevice().auth_token });

			this.queueItem.isRadio = false;
			this.queueItem.Quality = ("" + QobuzLocalStore.getInstance().getStreamingQuality());
			addToQueue(selectOptionItem);
		} else if (selectOptionItem.option_Type == 6) {
			// Opens the artist page built from the selected track's album artist name and id.
			PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(this.selectedIndex);
			FragQobuzSeeArtist seeArtistFragment = new FragQobuzSeeArtist();
			QobuzNewReleasesItem artistItem = new QobuzNewReleasesItem();
			artistItem.artist_name = trackItem.album_artist_name;
			artistItem.artist_id = trackItem.album_artist_id;
			seeArtistFragment.setArtistItem(artistItem);
			switchFragment(getActivity(), R.id.vfrag, seeArtistFragment, true);
		} else if (selectOptionItem.option_Type == 7) {
			FragNewReleaseDetail releaseDetailFragment = new FragNewReleaseDetail();
			PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(this.selectedIndex);
			// coverReleaseItem turns the selected track into the release item that the album
			// detail fragment opens.
			releaseDetailFragment.setReleaseItem(trackItem.coverReleaseItem(trackItem));
			switchFragment(getActivity(), R.id.vfrag, releaseDetailFragment, true);
		}
	}

	/**
	 * Handles a click in the playlist menu; the owner's type 3, 4 and 5 mean rename, visibility
	 * and delete.
	 */
	private void handleOtherOption(int i) {
		SongOptionItem selectOptionItem = this.songOptionItems.get(i);

		if (isOwner()) {
			if (selectOptionItem.option_Type == 3) {
				showCreatePlaylistDialog();
			} else if (selectOptionItem.option_Type == 4) {
				showVisibilityDialog();
			} else if (selectOptionItem.option_Type == 5) {
				showDeleteDialog();
			}

		} else if (selectOptionItem.option_Type == 3) {
			if (this.isFavorite) {
				showDeleteDialog();
			} else {
				subscribePlaylist();
			}
		}
	}

	/**
	 * Subscribes to the playlist and shows a toast with the playlist name on success or failure.
	 * isFavorite is not changed here; the next opening of the menu looks it up again.
	 */
	private void subscribePlaylist() {
		QobuzApi.subscribePlaylist(this.playlist.id, new QobuzAlbumsListener() {
			public void onSuccess(List<QobuzBaseItem> items) {
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						WAApplication.instance.showToast(FragPlaylistDetail.this.getActivity(), true,
								FragPlaylistDetail.this.playlist.name + " "
										+ SkinStrings.getString("qobuz_has_been_subscription"));
					}
				});
			}

			public void onFailure(Throwable error, int statusCode) {
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						WAApplication.instance.showToast(FragPlaylistDetail.this.getActivity(), true,
								FragPlaylistDetail.this.playlist.name + " "
										+ SkinStrings.getString("qobuz_Added_failed").toLowerCase());
					}
				});
			}
		});
	}

	/**
	 * Offers three choices, each sent to renamePlaylist with the current name: Private as (false,
	 * false), Public as (true, false) and Collaborative as (false, true) for the public and
	 * collaborative flags.
	 */
	private void showVisibilityDialog() {
		ActionSheetDialog actionDialog = new ActionSheetDialog(getActivity()).builder().setCancelable(true)
				.setTitleColor(this.resources.getColor(R.color.color_44a1dc)).setCanceledOnTouchOutside(true);
		actionDialog.setTitle("");
		actionDialog.setCancelText(SkinStrings.getString("qobuz_Cancel"));
		actionDialog.addSheetItem(SkinStrings.getString("qobuz_Private"), this.resources.getColor(R.color.color_44a1dc),
				new ActionSheetDialog.OnSheetItemClickListener() {
					public void onClick(int which) {
						FragPlaylistDetail.this.renamePlaylist(FragPlaylistDetail.this.playlist.name, false, false);
					}
				});
		actionDialog.addSheetItem(SkinStrings.getString("qobuz_Public"), this.resources.getColor(R.color.color_44a1dc),
				new ActionSheetDialog.OnSheetItemClickListener() {
					public void onClick(int which) {
						FragPlaylistDetail.this.renamePlaylist(FragPlaylistDetail.this.playlist.name, true, false);
					}
				});

		actionDialog.addSheetItem(SkinStrings.getString("qobuz_Collaborative"), this.resources.getColor(R.color.color_44a1dc),
				new ActionSheetDialog.OnSheetItemClickListener() {
					public void onClick(int which) {
						FragPlaylistDetail.this.renamePlaylist(FragPlaylistDetail.this.playlist.name, false, true);
					}
				});

		actionDialog.show();
	}

	/**
	 * Kept in a field so the listener callbacks can dismiss the dialog they belong to.
	 */
	InputDialog inputDialog = null;

	/**
	 * Asks for a new name for the playlist and keeps its current public and collaborative flags.
	 * The dialog is dismissed before the check, so an empty name closes it without any request.
	 */
	private void showCreatePlaylistDialog() {
		this.inputDialog = new InputDialog(getActivity(), R.style.CustomDialog);
		this.inputDialog.setTitle(SkinStrings.getString("qobuz_New_playlist"));
		this.inputDialog.setMessage(SkinStrings.getString("qobuz_Enter_a_name_for_this_playlist"));
		this.inputDialog.setInputText("");
		this.inputDialog.setCancelButton(SkinStrings.getString("qobuz_Cancel"), ThemeColors.colorPrimary);
		this.inputDialog.setConfirmButton(SkinStrings.getString("qobuz_Save"), ThemeColors.colorPrimary);
		this.inputDialog.setCancelVisible(true);
		this.inputDialog.setInputDialogListener(new InputDialog.InputDialogListener() {
			public void onCancel() {
				FragPlaylistDetail.this.inputDialog.dismiss();
			}

			public void onConfirm(String name) {
				FragPlaylistDetail.this.inputDialog.dismiss();
				if (StringUtils.isEmpty(name)) {
					return;
				}
				FragPlaylistDetail.this.renamePlaylist(name, FragPlaylistDetail.this.playlist.is_public,
						FragPlaylistDetail.this.playlist.is_collaborative);
			}
		});
		// The watcher does nothing, so the confirm button stays as the dialog sets it while the
		// user types.
		this.inputDialog.setInputTextWatcher(new InputDialog.InputTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, Button confirmButton) {
			}
		});
		this.inputDialog.show();
	}

	/**
	 * Sends the new name and flags to the server. Local state, the title and the visibility label
	 * change only after success, so a failure leaves the page showing the old values.
	 */
	private void renamePlaylist(final String name, final boolean isPublic, final boolean isCollaborative) {
		QobuzApi.updatePlaylist(this.playlist.id, name, isPublic, isCollaborative, new QobuzAlbumsListener() {
			public void onSuccess(List<QobuzBaseItem> items) {
				if (FragPlaylistDetail.this.uiHandler == null) {
					return;
				}
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						FragPlaylistDetail.this.playlist.name = name;
						FragPlaylistDetail.this.playlist.is_public = isPublic;
						FragPlaylistDetail.this.playlist.is_collaborative = isCollaborative;
						FragPlaylistDetail.this.titleText.setText(FragPlaylistDetail.this.playlist.name);
						// The edit message goes out through MessageCenter so other observers can
						// refresh their copy of the name.
						FilterMessage filterMessage = new FilterMessage(MessageType.Type_Edit_Playlist_Name);
						com.galsaza.model.qobuz.observable.MessageCenter.getInstance().sendMessage(filterMessage);
						// Collaborative wins over public when choosing the label, the same order
						// bindHeaderInfo uses.
						if (isCollaborative) {
							FragPlaylistDetail.this.visibilityText.setText(SkinStrings.getString("qobuz_Collaborative"));
						} else if (isPublic) {
							FragPlaylistDetail.this.visibilityText.setText(SkinStrings.getString("qobuz_Public"));
						} else {
							FragPlaylistDetail.this.visibilityText.setText(SkinStrings.getString("qobuz_Private"));
						}
					}
				});
			}

			public void onFailure(Throwable error, int statusCode) {
			}
		});
	}

	/**
	 * Kept in a field so a second request can dismiss a confirmation that is still open, and so
	 * the button callbacks can close it.
	 */
	MessageDialog confirmDialog = null;

	/**
	 * Confirms removal of the playlist; used both for the owner's delete and a non-owner's
	 * unsubscribe. Any confirmation still showing is dismissed first, so only one is open at a
	 * time.
	 */
	private void showDeleteDialog() {
		if ((this.confirmDialog != null) && (this.confirmDialog.isShowing())) {
			this.confirmDialog.dismiss();
			this.confirmDialog = null;
		}
		int i = ThemeColors.colorPrimary;
		this.confirmDialog = new MessageDialog(getActivity(), R.style.CustomDialog);
		// The dialog is shown before its texts and buttons are set.
		this.confirmDialog.show();
		this.confirmDialog.setTitle(SkinStrings.getString("qobuz_Please_note"));
		this.confirmDialog.setMessage(SkinStrings.getString("qobuz_Are_you_sure_want_to_delete_this_playlist_"));
		this.confirmDialog.setCancelTextAndColor(SkinStrings.getString("qobuz_Cancel"), i);
		this.confirmDialog.setOptionTextAndColor(SkinStrings.getString("qobuz_Delete"), i);
		this.confirmDialog.setTwoButtonMode(true);
		this.confirmDialog.setCanceledOnTouchOutside(false);
		this.confirmDialog.setButtonListener(new MessageDialog.DialogButtonListener() {
			public void onCancel() {
				FragPlaylistDetail.this.confirmDialog.dismiss();
			}

			public void onConfirm() {
				FragPlaylistDetail.this.confirmDialog.dismiss();
				// Ownership is checked again on confirm to choose between deleting and
				// unsubscribing.
				if (FragPlaylistDetail.this.isOwner()) {
					FragPlaylistDetail.this.deletePlaylist();
				} else {
					FragPlaylistDetail.this.unfollowPlaylist();
				}
			}
		});
	}

	/**
	 * On success, unless readOnly, sends a delete message, hides the custom progress dialog and
	 * leaves the page. When readOnly, success leaves the page as it is; failure is ignored.
	 */
	private void deletePlaylist() {
		QobuzApi.deletePlaylist(this.playlist.id, new QobuzAlbumsListener() {
			public void onSuccess(List<QobuzBaseItem> items) {
				if (!FragPlaylistDetail.this.readOnly) {
					FilterMessage filterMessage = new FilterMessage(MessageType.Type_Delete_Playlist);
					MessageCenter.getInstance().sendMessage(filterMessage);
					if (AppConfig.customLoadingDialog) {
						FragPlaylistDetail.this.hideProgressDialog();
					}
					FragmentSwitcher.popBackStack(FragPlaylistDetail.this.getActivity());
				}
			}

			public void onFailure(Throwable error, int statusCode) {
			}
		});
	}

	/**
	 * Success is handled exactly like deletePlaylist, with the same delete message, so listeners
	 * treat an unsubscribe as a removal from the user's list.
	 */
	private void unfollowPlaylist() {
		QobuzApi.unsubscribePlaylist(this.playlist.id, new QobuzAlbumsListener() {
			public void onSuccess(List<QobuzBaseItem> items) {
				if (!FragPlaylistDetail.this.readOnly) {
					FilterMessage filterMessage = new FilterMessage(MessageType.Type_Delete_Playlist);
					MessageCenter.getInstance().sendMessage(filterMessage);
					if (AppConfig.customLoadingDialog) {
						FragPlaylistDetail.this.hideProgressDialog();
					}
					FragmentSwitcher.popBackStack(FragPlaylistDetail.this.getActivity());
				}
			}

			public void onFailure(Throwable error, int statusCode) {
			}
		});
	}

	/**
	 * Fetches the user's favorites of the given type. As in loadTrackList, the callbacks give up
	 * once showOptions is cleared, and a failure counts as not favorite.
	 */
	private void loadPlaylistDetail(String type) {
		QobuzApi.getFavorites(type, new QobuzAlbumsListener() {
			/**
			 * success
			 */
			public void onSuccess(final List<QobuzBaseItem> items) {
				if (!FragPlaylistDetail.this.showOptions) {
					return;
				}
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						boolean isContains = false;
						// Only track mode checks membership; otherwise isContains stays false. The
						// only caller, prepareOptions, always sets track mode first.
						if (FragPlaylistDetail.this.isTrackMode)
							isContains = FragPlaylistDetail.this.containsTrack(items);
						if (isContains) {
							FragPlaylistDetail.this.isFavorite = true;
						} else {
							FragPlaylistDetail.this.isFavorite = false;
						}
						if (AppConfig.customLoadingDialog) {
							FragPlaylistDetail.this.hideProgressDialog();
						} else {
							WAApplication.instance.toggleLoadingDialog(FragPlaylistDetail.this.getActivity(), false,
									null);
						}
						FragPlaylistDetail.this.showOptionsDialog(FragPlaylistDetail.this.rootView);
					}
				});
			}

			/**
			 * failed
			 */
			public void onFailure(Throwable error, int statusCode) {
				if (!FragPlaylistDetail.this.showOptions) {
					return;
				}
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						FragPlaylistDetail.this.isFavorite = false;
						if (AppConfig.customLoadingDialog) {
							FragPlaylistDetail.this.hideProgressDialog();
						} else {
							WAApplication.instance.toggleLoadingDialog(FragPlaylistDetail.this.getActivity(), false,
									null);
						}
						FragPlaylistDetail.this.showOptionsDialog(FragPlaylistDetail.this.rootView);
					}
				});
			}
		});
	}

	/**
	 * check if items contain the current track
	 */
	private boolean containsTrack(List<QobuzBaseItem> items) {
		// Returns false for an empty or null result or when no tracks are loaded. Otherwise
		// compares the id of the track at selectedIndex with each SearchTracksItem's id and skips
		// entries of other types.
		if ((items == null) || (items.size() <= 0)) {
			return false;
		}
		if ((this.tracks == null) || (this.tracks.size() <= 0))
			return false;
		PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(this.selectedIndex);
		int cnt = items.size();
		for (int i = 0; i < cnt; i++) {
			QobuzBaseItem element = items.get(i);
			if (!(element instanceof SearchTracksItem))
				continue;
			SearchTracksItem searchTrack = (SearchTracksItem) element;
			if (trackItem.id.equals(searchTrack.id))
				return true;
		}
		return false;
	}

	/**
	 * check if items contain the current playlist
	 */
	private boolean containsPlaylist(List<QobuzBaseItem> items) {
		// Matches by id among the QobuzPlaylistItem entries only; it returns false for a null or
		// empty list or when no playlist is set.
		if ((items == null) || (items.size() <= 0)) {
			return false;
		}
		if (this.playlist == null)
			return false;
		int cnt = items.size();
		for (int i = 0; i < cnt; i++) {
			QobuzBaseItem element = items.get(i);
			if (!(element instanceof QobuzPlaylistItem))
				continue;
			QobuzPlaylistItem playlistItem = (QobuzPlaylistItem) element;
			if (this.playlist.id.equals(playlistItem.id)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * remove current album/playlist/track from my favorites
	 */
	private void removeFromFavorites() {
		// Track mode removes the selected track under "track_ids"; playlist mode removes the
		// playlist id under "album_ids". Both results are ignored and isFavorite stays as it was
		// until the menu is opened again.
		String key = null;
		String itemId = null;
		if (this.isTrackMode) {
			PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(this.selectedIndex);
			key = "track_ids";
			itemId = trackItem.id;
		} else {
			key = "album_ids";
			itemId = this.playlist.id;
		}
		QobuzApi.deleteFavorite(key, itemId, new QobuzAlbumsListener() {
			public void onFailure(Throwable error, int statusCode) {
			}

			public void onSuccess(List<QobuzBaseItem> items) {
			}
		});
	}

	/**
	 * add current album/playlist/track to my favorites
	 */
	public void addToFavorites() {
		// Chooses the key and id the same way as removeFromFavorites and also captures a title.
		// The captured values are final so the callbacks can build the toast text after the
		// request returns.
		String idsKey;
		final String ids;
		final String title;
		if (this.isTrackMode) {
			PlaylistDetailItem trackItem = (PlaylistDetailItem) this.tracks.get(this.selectedIndex);
			idsKey = "track_ids";
			ids = trackItem.id;
			title = trackItem.title;
		} else {
			idsKey = "album_ids";
			ids = this.playlist.id;
			title = this.playlist.name;
		}
		QobuzApi.addFavorite(idsKey, ids, new QobuzAlbumsListener() {
			public void onSuccess(List<QobuzBaseItem> items) {
				if (FragPlaylistDetail.this.uiHandler == null) {
					return;
				}
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						// Example: title "Road" gives "Road " followed by the lowercased added-to
						// and favorites strings joined by a space.
						String message = title + " "
								+ (SkinStrings.getString("qobuz_added_to") + " " + SkinStrings.getString("qobuz_Favorites")).toLowerCase();
						WAApplication.instance.showToast(FragPlaylistDetail.this.getActivity(), true, message);
					}
				});
			}

			public void onFailure(Throwable error, int statusCode) {
				if (FragPlaylistDetail.this.uiHandler == null) {
					return;
				}
				FragPlaylistDetail.this.uiHandler.post(new Runnable() {
					public void run() {
						String message = title + " " + SkinStrings.getString("qobuz_Added_failed").toLowerCase();
						WAApplication.instance.showToast(FragPlaylistDetail.this.getActivity(), true, message);
					}
				});
			}
		});
	}

	/**
	 * Fills the list header from playlist. Each cover slot is driven by image_large at the same
	 * index; entries past index 3 are ignored, and slots with no entry keep their layout
	 * visibility.
	 */
	private void bindHeaderInfo() {
		String strImgUrl = null;
		for (int i = 0; i < this.playlist.image_large.length; i++) {
			strImgUrl = this.playlist.image_large[i];
			if (i == 0) {
				// An empty URL hides both the cover and its background for that slot.
				if (StringUtils.isEmpty(strImgUrl)) {
					this.coverImage1.setVisibility(View.GONE);
					this.backgroundImage1.setVisibility(View.GONE);
				} else {
					this.coverImage1.setVisibility(View.VISIBLE);
					this.backgroundImage1.setVisibility(View.VISIBLE);
					ImageLoadConfig config = ImageLoadConfig
							.parseBuilder(GlideMgtUtil.defConfig)
							.setSkipMemoryCache(false)
							.setAsBitmap(true)
							.setPlaceHolderResId(R.drawable.global_images)
							.setErrorResId(R.drawable.global_images)
							.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
							.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
											this.coverImage1,strImgUrl,
											config,null);
					// The blurred background is loaded at menuDrawerWidth by the width_150
					// dimension. Its blur radius is 10 for the first slot and drops to 8, 6 and 4
					// for the next ones.
					ImageLoadConfig.OverrideSize mOverrideSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
									(int)getResources().getDimension(com.galsaza.AudioCast.R.dimen.width_150));
					config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
									.setSkipMemoryCache(false)
									.setAsBitmap(true)
									.setPlaceHolderResId(com.galsaza.AudioCast.R.drawable.global_images)
									.setErrorResId(com.galsaza.AudioCast.R.drawable.global_images)
									.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
									.setSize(mOverrideSize)
									.setBlur(true)
									.setRadius(10)
									.build();
					// The same URL is loaded twice: plain for the cover and blurred for the
					// background.
					GlideMgtUtil.loadStringRes(this.getContext(),
								this.backgroundImage1,strImgUrl,
								config,null);

				}
			} else if (i == 1) {
				if (StringUtils.isEmpty(strImgUrl)) {
					this.coverImage2.setVisibility(View.GONE);
					this.backgroundImage2.setVisibility(View.GONE);
				} else {
					this.coverImage2.setVisibility(View.VISIBLE);
					this.backgroundImage2.setVisibility(View.VISIBLE);
					ImageLoadConfig config = ImageLoadConfig
							.parseBuilder(GlideMgtUtil.defConfig)
							.setSkipMemoryCache(false)
							.setAsBitmap(true)
							.setPlaceHolderResId(R.drawable.global_images)
							.setErrorResId(R.drawable.global_images)
							.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
							.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
							this.coverImage2,strImgUrl,
							config,null);

					ImageLoadConfig.OverrideSize mOverrideSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
									(int)getResources().getDimension(com.galsaza.AudioCast.R.dimen.width_150));
					config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
								.setSkipMemoryCache(false)
								.setAsBitmap(true)
								.setPlaceHolderResId(com.galsaza.AudioCast.R.drawable.global_images)
								.setErrorResId(com.galsaza.AudioCast.R.drawable.global_images)
								.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
								.setSize(mOverrideSize)
								.setBlur(true)
								.setRadius(8)
								.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
							this.backgroundImage2,strImgUrl,
							config,null);

				}
			} else if (i == 2) {
				if(StringUtils.isEmpty(strImgUrl)){
					this.coverImage3.setVisibility(View.GONE);
					this.backgroundImage3.setVisibility(View.GONE);
				} else {
					this.coverImage3.setVisibility(View.VISIBLE);
					this.backgroundImage3.setVisibility(View.VISIBLE);
					ImageLoadConfig config = ImageLoadConfig
							.parseBuilder(GlideMgtUtil.defConfig)
							.setSkipMemoryCache(false)
							.setAsBitmap(true)
							.setPlaceHolderResId(R.drawable.global_images)
							.setErrorResId(R.drawable.global_images)
							.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
							.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
							this.coverImage3,strImgUrl,
							config,null);

					ImageLoadConfig.OverrideSize mOverrideSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
							(int)getResources().getDimension(com.galsaza.AudioCast.R.dimen.width_150));
					config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
							.setSkipMemoryCache(false)
							.setAsBitmap(true)
							.setPlaceHolderResId(com.galsaza.AudioCast.R.drawable.global_images)
							.setErrorResId(com.galsaza.AudioCast.R.drawable.global_images)
							.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
							.setSize(mOverrideSize)
							.setBlur(true)
							.setRadius(6)
							.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
							this.backgroundImage3,strImgUrl,
							config,null);

				}
			} else if (i == 3) {
				if (StringUtils.isEmpty(strImgUrl)) {
					this.coverImage4.setVisibility(View.GONE);
					this.backgroundImage4.setVisibility(View.GONE);
				} else {
					this.coverImage4.setVisibility(View.VISIBLE);
					this.backgroundImage4.setVisibility(View.VISIBLE);

					ImageLoadConfig config = ImageLoadConfig
							.parseBuilder(GlideMgtUtil.defConfig)
							.setSkipMemoryCache(false)
							.setAsBitmap(true)
							.setPlaceHolderResId(R.drawable.global_images)
							.setErrorResId(R.drawable.global_images)
							.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
							.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
							this.coverImage4,strImgUrl,
							config,null);

					ImageLoadConfig.OverrideSize mOverrideSize = new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth,
							(int)getResources().getDimension(com.galsaza.AudioCast.R.dimen.width_150));
					config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
							.setSkipMemoryCache(false)
							.setAsBitmap(true)
							.setPlaceHolderResId(com.galsaza.AudioCast.R.drawable.global_images)
							.setErrorResId(com.galsaza.AudioCast.R.drawable.global_images)
							.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
							.setSize(mOverrideSize)
							.setBlur(true)
							.setRadius(4)
							.build();
					GlideMgtUtil.loadStringRes(this.getContext(),
							this.backgroundImage4,strImgUrl,
							config,null);
				}
			}
		}
		// owner info
		this.ownerText.setText("By " + this.playlist.owner_name);
		// getDuration computes the playlist length, which TimeUtils formats for the header.
		long duration = this.playlist.getDuration();
		int tracks_count = 0;
		// The track count is parsed only when it is a non-empty numeric string; otherwise the
		// header shows 0. Example: "25" shows 25 followed by the tracks label.
		if(!StringUtils.isEmpty(this.playlist.tracks_count) && StringUtils.isNumeric(this.playlist.tracks_count)){
			tracks_count = Integer.parseInt(this.playlist.tracks_count);
		}

		this.tracksCountText.setText(tracks_count + " " + SkinStrings.getString("qobuz_Tracks"));
		this.durationText.setText(TimeUtils.formatDuration(duration));
		// Collaborative takes precedence over public; a playlist with neither flag shows as
		// private.
		if (this.playlist.is_collaborative) {
			this.visibilityText.setText(SkinStrings.getString("qobuz_Collaborative"));
		} else if (this.playlist.is_public) {
			this.visibilityText.setText(SkinStrings.getString("qobuz_Public"));
		} else {
			this.visibilityText.setText(SkinStrings.getString("qobuz_Private"));
		}
	}

	/**
	 * fetch the next page of playlist tracks
	 */
	private void fetchTracks() {
		// The empty view is hidden and a loading indicator shown before each request, whether it
		// is the first page or a pull-to-load.
		setEmptyVisible(false);
		if (AppConfig.customLoadingDialog) {
			this.dialogItem.cxt = getActivity();
			this.dialogItem.message = SkinStrings.getString("");
			this.dialogItem.visible = true;
			this.dialogItem.bNavigationBackClick = true;
			this.dialogItem.bAutoDefineDialog = true;
			updateProgressDialog(this.dialogItem);
		} else {
			WAApplication.instance.toggleLoadingDialog(getActivity(), true,
					SkinStrings.getString("qobuz_Loading____"));
		}
		// Requests 50 tracks from trackOffset; the result goes to playlistCallback.
		QobuzApi.getPlaylistDetail("tracks", playlist.id, this.trackOffset, 50, playlistCallback);
	}

	/**
	 * Success hides the loading indicator and passes the page to onTracksLoaded, which does the
	 * list work on uiHandler. Failure keeps whatever is already loaded and shows the empty view
	 * only when nothing is.
	 */
	QobuzApi.QobuzAlbumsListener playlistCallback = new QobuzAlbumsListener() {
		/**
		 * success
		 */
		public void onSuccess(List<QobuzBaseItem> items) {
			if (AppConfig.customLoadingDialog)
				FragPlaylistDetail.this.hideProgressDialog();
			else {
				WAApplication.instance.toggleLoadingDialog(FragPlaylistDetail.this.getActivity(), false, null);
			}
			onTracksLoaded(items);
		}

		/**
		 * failed
		 */
		public void onFailure(Throwable error, int statusCode) {
			FragPlaylistDetail.this.uiHandler.post(new Runnable() {
				public void run() {
					if ((FragPlaylistDetail.this.tracks == null) || (FragPlaylistDetail.this.tracks.size() == 0)) {
						FragPlaylistDetail.this.setEmptyVisible(true);
					} else {
						FragPlaylistDetail.this.setEmptyVisible(false);
						FragPlaylistDetail.this.adapter.setItems(FragPlaylistDetail.this.tracks);
						FragPlaylistDetail.this.adapter.notifyDataSetChanged();
					}
					// Ends the pull indicator so another pull can start a new request.
					FragPlaylistDetail.this.listView.onRefreshComplete();
					if (AppConfig.customLoadingDialog) {
						FragPlaylistDetail.this.hideProgressDialog();
					} else {
						WAApplication.instance.toggleLoadingDialog(FragPlaylistDetail.this.getActivity(), false, null);
					}
				}
			});
		}
	};

	/**
	 * after fetch qobuz Track, call it
	 */
	private void onTracksLoaded(final List<QobuzBaseItem> items) {
		// Merges a fetched page into tracks on the UI thread and refreshes the adapter.
		if (uiHandler == null) {
			return;
		}
		uiHandler.post(new Runnable() {
			public void run() {
				listView.onRefreshComplete();
				// An empty first page shows the empty view. An empty later page hides it and
				// leaves tracks unchanged, because appending nothing adds nothing.
				if (((items == null) || (items.size() <= 0)) && (trackOffset == 0)) {
					setEmptyVisible(true);
				} else {
					setEmptyVisible(false);
					if ((tracks != null) && (tracks.size() > 0)) {
						appendTracks(items);
					} else {
						// When nothing is loaded yet, tracks becomes the returned list object
						// itself, and later pages are appended to that same list.
						tracks = items;
					}
				}
				adapter.setItems(tracks);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Appends only PlaylistDetailItem entries whose id is not already in tracks, in page order.
	 * Example: held ids A and B with a page of B and C adds only C. Each new item is compared with
	 * every held item.
	 */
	private void appendTracks(List<QobuzBaseItem> items) {
		List newItems = new ArrayList();
		int cnt = items.size();
		for (int i = 0; i < cnt; i++) {
			PlaylistDetailItem trackItem;
			QobuzBaseItem itemI = items.get(i);
			if (!(itemI instanceof PlaylistDetailItem))
				continue;
			trackItem = (PlaylistDetailItem) itemI;

			boolean added = false;
			int trackCnt = this.tracks.size();
			for (int j = 0; j < trackCnt; j++) {
				QobuzBaseItem trackJ = this.tracks.get(j);
				if ((trackJ instanceof PlaylistDetailItem)
						&& (((PlaylistDetailItem) trackJ).id.equals(trackItem.id))) {
					added = true;
					break;
				}
			}
			if (!added) {
				newItems.add(itemI);
			}
		}

		this.tracks.addAll(newItems);
	}

	/**
	 * Shows or hides the empty layout; when shown, its text is set from SkinStrings.
	 */
	private void setEmptyVisible(boolean visible) {
		if (visible) {
			this.emptyLayout.setVisibility(View.VISIBLE);
			String emptyText = SkinStrings.getString("");
			this.emptyTextView.setText(emptyText);
		} else {
			this.emptyLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void initUtils() {
	}

	/**
	 * Observer callback. Beyond what the base class does, it reacts only to a MessageMenuObject of
	 * type TYPE_FRAGMENT_HIDE, repainting the list on the UI thread. Nothing more happens before
	 * the adapter exists.
	 */
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (!(data instanceof MessageMenuObject)
				|| (((MessageMenuObject) data).getType() != MessageMenuType.TYPE_FRAGMENT_HIDE)) {
			return;
		}
		if (this.uiHandler == null) {
			return;
		}
		if (this.adapter == null) {
			return;
		}
		this.uiHandler.post(new Runnable() {
			public void run() {
				FragPlaylistDetail.this.adapter.notifyDataSetChanged();
			}
		});
	}
}
