/*
 * Shows one post: a header image with a play button, the post's date, its body text with tappable
 * links, a button to its first playlist or album, and lists of related albums and related posts.
 * The views are built from the post given to setPost. When the entry animation ends, the full post
 * is fetched, and PostDetailCallback then starts separate requests for playlist tracks, for each
 * album and for each related post. The flags postLoaded, albumsLoaded and relatedPostsLoaded
 * record when each branch has finished. refreshVisibility reveals the sections and dismisses the
 * loading dialog only once all three are set.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.zalsabex.SkinStrings;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks.ItemCallback;
import com.galsaza.action.rhapsody.RhapsodyCallbacks.KeyedCallback;
import com.galsaza.action.rhapsody.RhapsodyCallbacks.ListCallback;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.adapter.rhapsody.PostListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.Playlist;
import com.galsaza.model.rhapsody.PostBody;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fields and helpers used here but not declared here, such as rootView, resources, handler,
 * scrollView, rhapsodyMode, userId, loadArtwork and replaceFragment, come from FragRhapsodyBase.
 */
public class FragRhapsodyPostDetail extends FragRhapsodyBase {
	
	private Button backButton = null;
	private TextView titleView = null;
	private Button moreButton = null;
	
	private View imageHeader = null;
	private Button optionButton = null;
	private Button presetButton = null;
	private Button playButton = null;
	private ImageView headerImage = null;
	
	private View playlistsLayout = null;
	private TextView playlistsTitle = null;
	private Button playlistsButton = null;
	private TextView postDateView = null;
	private TextView postContentView = null;

	private View albumsLayout = null;
	private TextView albumsTitleView = null;
	private Button allAlbumsButton = null;
	private ExpendGridView albumsGrid = null;
	private AlbumGridAdapter albumsAdapter = null;

	private View relatedPostsLayout = null;
	private TextView relatedPostsTitleView = null;
	private Button relatedPostsButton = null;
	private ExpendListView relatedPostsList = null;
	private PostListAdapter relatedPostsAdapter = null;
	
	/**
	 * One listener serves every button and tells them apart by identity. relatedPostsButton exists
	 * only after initRelatedPosts inflates its stub, and that method attaches this same listener.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (v == backButton)
				FragmentSwitcher.popBackStack(getActivity());
			else if (v == moreButton) {
				FragRhapsodySearch fRhapsodySearch = new FragRhapsodySearch();
				replaceFragment(getActivity(), R.id.vfrag, fRhapsodySearch, true);
			} else if (v == playButton) {
				togglePlayback();
			} else if (v == playlistsButton) {
				// Playlists take priority over albums, so with both present the first playlist
				// opens. The post's name is copied onto that playlist, and the tracks already
				// fetched are handed over; they may still be null if PlaylistCallback has not
				// answered.
				if (post.playlists != null && post.playlists.size() > 0) {
					FragRhapsodyPlaylistTracks fPlaylistTracks = new FragRhapsodyPlaylistTracks();
					post.playlists.get(0).name = post.name;
					fPlaylistTracks.setPlaylist(post.playlists.get(0));
					fPlaylistTracks.setTracks(playlistTracks);
					replaceFragment(getActivity(), R.id.vfrag, fPlaylistTracks, true);
				} else if (post.albums != null && post.albums.size() > 0) {
					FragRhapsodyAlbumDetail fAlbumDetail = new FragRhapsodyAlbumDetail();
					fAlbumDetail.setAlbum(post.albums.get(0));
					replaceFragment(getActivity(), R.id.vfrag, fAlbumDetail, true);
				}
			} else if (v == relatedPostsButton) {
				// Ignores taps before related posts are collected, or when every related-post
				// fetch failed.
				if (relatedPosts == null || relatedPosts.size() == 0)
					return;
				
				FragRhapsodyRelatedPosts fRelatedPosts = new FragRhapsodyRelatedPosts();
				fRelatedPosts.setPosts(relatedPosts);
				replaceFragment(getActivity(), R.id.vfrag, fRelatedPosts, true);
			}
		}
	};
	
	/**
	 * Set through setPost before display and replaced by the fully fetched post in
	 * PostDetailCallback. The album and related-post callbacks read this field, so they see the
	 * replaced post.
	 */
	private RhapsodyPost post;
	
	PostDetailCallback postDetailCallback = null;
	
	/**
	 * Tracks of the post's first playlist, filled by PlaylistCallback. isPostPlaying checks them
	 * against what the current device reports.
	 */
	private List<RhapsodyTrack> playlistTracks = null;
	PlaylistCallback playlistCallback;
	
	List<RhapsodyAlbum> relatedAlbums = null;
	/**
	 * Per-album fetch results keyed by album id. A failed fetch is stored as null, so its key
	 * still counts as answered in onAlbumsReady.
	 */
	private HashMap<String, RhapsodyAlbum> albumsById = null;
	AlbumCallback albumCallback = null;

	private List<RhapsodyPost> relatedPosts = null;
	/**
	 * Per-related-post fetch results keyed by post id. As with albums, a failure is stored as a
	 * null value so the id still counts as answered.
	 */
	private HashMap<String, RhapsodyPost> relatedPostsById = null;
	private RelatedPostCallback relatedPostCallback = null;

	/**
	 * These flags gate refreshVisibility. Each one is set once its branch ends, whether by
	 * success, by failure or by having nothing to load. postUnavailable keeps the playlist section
	 * hidden when the post itself could not be loaded.
	 */
	private boolean postLoaded = false;
	private boolean postUnavailable = false;
	private boolean albumsLoaded = false;
	private boolean relatedPostsLoaded = false;
	
	View headerView;
	
	
	public void setPost(RhapsodyPost post) {
		this.post = post;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views are built and listeners bound only while rootView is still null, so a fragment
		// coming back from the back stack reuses its existing views.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_rhapsody_post_detail, null);
			
			initViews();
			bindListeners();
			applyTheme();
		}
		
		return rootView;
	}
	
	@Override
	public void initViews() {
		
		headerView = rootView.findViewById(R.id.vheader);
		headerView.setVisibility(View.VISIBLE);
		backButton = (Button)rootView.findViewById(R.id.vback);
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		// Uppercases post.name without a check, so a post passed to setPost needs a non-null name.
		titleView.setText(post == null ? "" : post.name.toUpperCase());
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		
		moreButton = (Button)rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);
		
		initPageView(rootView);
		
		scrollView = (PTRScrollView)rootView.findViewById(R.id.vscroller);
		
		initHeaderViews();
	}
	
	private void initHeaderViews() {
		imageHeader = rootView.findViewById(R.id.image_header);
		// The header takes the width in menuDrawerWidth and a fixed height from the width_150
		// dimension.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, resources.getDimensionPixelOffset(R.dimen.width_150));
		imageHeader.setLayoutParams(lp);
		
		headerImage = (ImageView)rootView.findViewById(R.id.vcontent_header_img);
		
		optionButton = (Button)rootView.findViewById(R.id.voption);
		presetButton = (Button)rootView.findViewById(R.id.vpreset);
		playButton = (Button)rootView.findViewById(R.id.vplay);
		
		// Only the play button is used on this page, so the other two are hidden and the play
		// button is pinned to the parent's right edge.
		optionButton.setVisibility(View.GONE);
		presetButton.setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams)playButton.getLayoutParams();
		lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		playButton.setLayoutParams(lParams);
		
		loadHeaderImage();
		
		playlistsLayout = rootView.findViewById(R.id.layout_view_playlists);
		// Stays invisible until refreshVisibility decides, once every load branch has finished.
		playlistsLayout.setVisibility(View.INVISIBLE);
		playlistsTitle = (TextView)rootView.findViewById(R.id.txt_playlist_or_albums);
		// The raw key text shown here is later replaced by showPlaylists or showAlbums.
		playlistsTitle.setText("napster_View");
		
		playlistsButton = (Button)rootView.findViewById(R.id.btn_playlists_or_albums);
		playlistsButton.setText(SkinStrings.getSkinString(WAApplication.instance, 0,"napster_View") + ">");
		
		postDateView = (TextView)rootView.findViewById(R.id.post_date);
		postDateView.setFocusable(true);
		postDateView.setFocusableInTouchMode(true);
		postContentView = (TextView)rootView.findViewById(R.id.post_content);
		
		// Without a post only the empty views exist, and the date stays blank.
		if (post == null)
			return;
		
		postDateView.setText(formatDate(post.date));
	}
	
	private void loadHeaderImage() {
		if (post == null)
			return;
		
		if (StringUtils.isEmpty(post.imageUrl))
			return;
		
		loadArtwork(headerImage, post.imageUrl);
	}

	/**
	 * Spells the month in English and leaves no space after the comma; the Date comes from epoch
	 * milliseconds in the default time zone.
	 */
	private String formatDate(long time) {
		return new SimpleDateFormat("MMMM d,yyyy", Locale.ENGLISH).format(new Date(time));
	}
	
	@Override
	public void bindListeners() {
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		playButton.setOnClickListener(clickListener);
		playlistsButton.setOnClickListener(clickListener);
	}

	@Override
	public void applyTheme() {
		postDateView.setTextColor(ThemeColors.colorOverlay);
		postContentView.setTextColor(ThemeColors.colorSecondary);
	}

	/**
	 * Runs only in rhapsodyMode. It builds a play-queue entry whose search URL is the
	 * playlist-tracks format filled with the first playlist's id and a fixed second value. It then
	 * hands the entry to the hosting activity, and the cast throws ClassCastException unless that
	 * activity is an AlarmMusicSelectActivity.
	 */
	private void addPostToQueue() {
		if (post == null || post.playlists == null || post.playlists.size() == 0)
			return;

		org.teleal.cling.support.playqueue.callback.model.PlayListInfo item = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
		item.searchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), post.playlists.get(0).id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
		AlarmMusicItem alarmItem = new AlarmMusicItem(getSourceName(), item);
		alarmItem.setName(post.name);
		((AlarmMusicSelectActivity)getActivity()).selectAlbum(alarmItem);
	}
	
	/**
	 * In rhapsodyMode the tap queues the post instead of playing it. Otherwise it either toggles
	 * playback that already belongs to this post or starts the post's first playlist on the
	 * current device; nothing happens when no device is selected.
	 */
	private void togglePlayback() {
		if (rhapsodyMode) {
			addPostToQueue();
			return;
		}
		
		DeviceItem currentDevice = WAApplication.instance.currentDevice;
		if (currentDevice == null)
			return;
		
		DeviceInfoExt devInfoExt = currentDevice.devInfoExt;
		
		// When one of this post's tracks is current, the status cycles STOPPED to play, PLAYING to
		// pause and PAUSED_PLAYBACK to play; any other status leaves the device untouched.
		if (isPostPlaying(playlistTracks)) {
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
			
			// Records the assumed new status on the device info and redraws the button from it at
			// once, without waiting for the device to report.
			devInfoExt.setDlnaPlayStatusByLocal(playStatus);
			updatePlayButton(playStatus);
		} else {
			// Starting new playback is skipped when checkSubscriptionExpired returns true or the
			// post has no playlist.
			if (checkSubscriptionExpired())
				return;
			
			if (post == null || post.playlists == null || post.playlists.size() == 0)
				return;
			
			NapsterSourceItem item = new NapsterSourceItem();
			item.Name = post.name;
			item.Source = getSourceName();
			item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
			item.SearchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), post.playlists.get(0).id, "ZTg0Njg0YmYtZjU0Yi00NTcyLWJjNWYtNzg4MWU5ZGM2NDhi");
			
			RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
			// isLogin is 1 only when the stored user info carries the msg value "Auto_Define";
			// then the username is also sent as userID.
			if (userInfo != null && userInfo.msg != null
				&& userInfo.msg.equals("Auto_Define")) {
				item.isLogin = 1;
				item.userID = userInfo.username;
			} else {
				item.isLogin = 0;
			}
			
			// Plays the source with a single blank AlbumInfo at index 0. The loading indicator
			// stays on until later playback state handling clears it.
			PlaybackService.playSource(item, Arrays.asList(new AlbumInfo()), 0, new Object[0]);
			setLoadingIndicator(true);
		}
	}
	
	/**
	 * Returns true only when the device's track source contains this fragment's source name and
	 * isTrackPlaying accepts one of the given track ids. As a side effect it redraws the play
	 * button: with an empty list it shows the STOPPED state, and on a match it shows the device's
	 * status. When the source differs or no track matches, the button is left as it is.
	 */
	private boolean isPostPlaying(List<RhapsodyTrack> tracks) {
		DeviceItem currentDevice = WAApplication.instance.currentDevice;
		if (currentDevice == null)
			return false;
		
		DeviceInfoExt devInfoExt = currentDevice.devInfoExt;
		
		if (devInfoExt.getDlnaTrackSource().contains(getSourceName())) {
			if (tracks == null || tracks.size() == 0) {
				updatePlayButton("STOPPED");
				return false;
			}

			for (int i = 0; i < tracks.size(); i++) {
				if (isTrackPlaying(tracks.get(i).id)) {
					updatePlayButton(devInfoExt.getDlnaPlayStatus());
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Does nothing in rhapsodyMode. PLAYING shows the play drawable, STOPPED and PAUSED_PLAYBACK
	 * show the pause drawable, and any other status leaves the background unchanged.
	 */
	private void updatePlayButton(final String playStatus) {
		if (rhapsodyMode)
			return;
		
		if (playStatus.equals("STOPPED"))
			playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		else if (playStatus.equals("PLAYING"))
			playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
		else if (playStatus.equals("PAUSED_PLAYBACK"))
			playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * The post fetch starts only after the entry animation, and then after a further 150 ms. The
	 * callback is created once and reused, so its failureCount carries over between fetches.
	 */
	@Override
	protected void onAnimationEnded() {
		super.onAnimationEnded();
		
		if (post == null)
			return;

		showLoading(SkinStrings.getSkinString(WAApplication.instance, 0,"napster_Loading____"), true, 5000L);
		
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (postDetailCallback == null)
					postDetailCallback = new PostDetailCallback();
				
				PlaylistService.getPost(post.id, postDetailCallback, true);
			}
		}, 150L);
	}
	
	/**
	 * Requests the first playlist's tracks. This branch has no flag, so refreshVisibility does not
	 * wait for it.
	 */
	private void showPlaylists(RhapsodyPost post) {
		if (post == null || post.playlists == null || post.playlists.size() == 0)
			return;
		
		playlistsTitle.setText(SkinStrings.getString("napster_View") + " " + SkinStrings.getString("napster_Playlists"));
		if (playlistCallback == null)
			playlistCallback = new PlaylistCallback();
		PlaylistService.getPlaylistTracks(post.playlists.get(0).id, playlistCallback, true);
	}
	
	/**
	 * A post without albums marks the album branch finished at once. Otherwise the map is cleared
	 * so results from an earlier load do not mix in, and one request goes out per album;
	 * AlbumCallback gathers the answers.
	 */
	private void showAlbums(RhapsodyPost post) {
		if (post == null || post.albums == null || post.albums.size() == 0) {
			albumsLoaded = true;
			refreshVisibility();
			return;
		}
		
		// When a post has both playlists and albums, this text replaces the one set by
		// showPlaylists, because PostDetailCallback calls showAlbums second.
		playlistsTitle.setText(SkinStrings.getString("napster_View") + " " + SkinStrings.getString("napster_Albums"));
		
		if (albumCallback == null)
			albumCallback = new AlbumCallback();
		if (albumsById == null)
			albumsById = new HashMap<String, RhapsodyAlbum>();
		else
			albumsById.clear();
		
		for (int i = 0; i < post.albums.size(); i++) {
			RhapsodyAlbum album = post.albums.get(i);
			AppLogger.log("MUZO-UI", "RHAPSODY related album id: " + post.albums.get(i).id);
			PlaylistService.getAlbum(album.id, albumCallback);
		}
	}
	
	/**
	 * Runs after every album response and returns early until each non-null album of the post has
	 * a key in the map. Example: with 3 albums, after 2 answers only 2 keys exist, so it waits;
	 * the third answer, even a failure, lets it continue.
	 */
	private void onAlbumsReady(HashMap<String, RhapsodyAlbum> albumsById,
							   RhapsodyPost post) {
		if (post.albums == null || post.albums.size() == 0)
			return;
		
		if (albumsById == null || albumsById.size() == 0)
			return;
		
		boolean areAllLoaded = true;
		
		for (int i = 0; i < post.albums.size(); i++) {
			final RhapsodyAlbum album = post.albums.get(i);
			
			if (album == null)
				continue;
			
			if (!albumsById.containsKey(album.id)) {
				areAllLoaded = false;
				break;
			}
		}
		
		if (!areAllLoaded)
			return;
		
		// If every fetch failed, the map holds only nulls and this list comes back empty, so the
		// branch finishes without showing an album section.
		relatedAlbums = collectLoadedAlbums(albumsById, post);
		if (relatedAlbums == null || relatedAlbums.size() == 0) {
			albumsLoaded = true;
			refreshVisibility();
			return;
		}
		
		// The album stub can be inflated only once, so the section is built on first use and
		// reused afterwards.
		if (albumsLayout == null)
			initAlbumsSection();
		
		albumsAdapter.setData(relatedAlbums);
		
		albumsLoaded = true;
		refreshVisibility();
	}
	
	/**
	 * Stores each response under its key only when the key matches an album of the current post,
	 * so answers for other ids are dropped. Either way it then checks whether the set is complete.
	 */
	class AlbumCallback implements KeyedCallback<RhapsodyAlbum, String> {
		
		@Override
		public void onSuccess(RhapsodyAlbum data, String key) {
			if (post.albums == null || post.albums.size() == 0)
				return;
			
			for (int i = post.albums.size() - 1; i >= 0; i--) {
				final RhapsodyAlbum album = post.albums.get(i);
				
				if (album == null)
					continue;
				
				if (key.equals(album.id)) {
					albumsById.put(key, data);
				}
			}
			
			onAlbumsReady(albumsById, post);
		}
		
		/**
		 * A failure stores null under the key so that onAlbumsReady can still see every album as
		 * answered.
		 */
		@Override
		public void onFailure(Throwable th, String key) {
			if (post.albums == null || post.albums.size() == 0)
				return;
			
			for (int i = post.albums.size() - 1; i >= 0; i--) {
				final RhapsodyAlbum album = post.albums.get(i);
				
				if (album == null)
					continue;
				
				if (key.equals(album.id)) {
					albumsById.put(key, null);
				}
			}
			
			onAlbumsReady(albumsById, post);
		}
	}
	
	/**
	 * Keeps the post's album order and skips null entries and failed fetches. Example: albums [a,
	 * b, c] with b failed give [a', c'], the fetched versions of a and c.
	 */
	private List<RhapsodyAlbum> collectLoadedAlbums(HashMap<String, RhapsodyAlbum> albumsById, RhapsodyPost post) {
		if (post.albums == null || post.albums.size() == 0)
			return null;
		
		if (albumsById == null || albumsById.size() == 0)
			return null;

		List<RhapsodyAlbum> relatedAlbums = new ArrayList<RhapsodyAlbum>();
		for (int i = 0; i < post.albums.size(); i++) {
			RhapsodyAlbum album = post.albums.get(i);
			if (album == null)
				continue;
			
			RhapsodyAlbum loadedAlbum = albumsById.get(album.id);
			if (loadedAlbum != null)
				relatedAlbums.add(loadedAlbum);
		}
		
		return relatedAlbums;
	}
	
	/**
	 * Inflates the album stub and sets up a two-column grid with 5-unit side padding. Tapping an
	 * item opens the matching album from relatedAlbums, so grid positions must follow that list's
	 * order, as setData gives them.
	 */
	private void initAlbumsSection() {
		ViewStub vstub = (ViewStub)rootView.findViewById(R.id.viewstub_albums);
		vstub.inflate();
		
		albumsLayout = rootView.findViewById(R.id.layout_view_all_albums);
		albumsTitleView = (TextView)rootView.findViewById(R.id.txt_view_albums);
		albumsTitleView.setText(SkinStrings.getSkinString(WAApplication.instance, 0,"napster_Related_Albums"));
		
		allAlbumsButton = (Button)rootView.findViewById(R.id.btn_all_albums);
		allAlbumsButton.setText(SkinStrings.getString("napster_More"));
		allAlbumsButton.setVisibility(View.GONE);
		
		albumsGrid = (ExpendGridView)rootView.findViewById(R.id.vgrid_all_albums);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)albumsGrid.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		albumsGrid.setLayoutParams(lp);
		
		albumsGrid.setNumColumns(2);
		albumsGrid.setPadding((int)resources.getDimension(R.dimen.width_5), 0, (int)resources.getDimension(R.dimen.width_5), 0);
		
		albumsAdapter = new AlbumGridAdapter(this);
		albumsAdapter.setViewType(2);
		albumsGrid.setAdapter(albumsAdapter);
		albumsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (relatedAlbums == null || relatedAlbums.size() == 0)
					return;
				
				if (position < 0 || position >= relatedAlbums.size())
					return;
				
				FragRhapsodyAlbumDetail fAlbumDetail = new FragRhapsodyAlbumDetail();
				fAlbumDetail.setAlbum(relatedAlbums.get(position));
				replaceFragment(getActivity(), R.id.vfrag, fAlbumDetail, true);
			}
		});
	}
	
	/**
	 * Uses the first body whose format contains "WEB" in any case; if none has text, the view
	 * keeps its previous content. Underscores become spaces before display, and text containing
	 * [name](target) links is turned into clickable spans.
	 */
	private void showPostContent(RhapsodyPost post) {
		if (post.bodies == null || post.bodies.size() == 0)
			return;
		
		String content = null;
		for (int i = 0; i < post.bodies.size(); i++) {
			PostBody body = post.bodies.get(i);
			
			if (body.format.toUpperCase().contains("WEB")) {
				content = body.text;
				break;
			}
		}
		
		if (StringUtils.isEmpty(content))
			return;
		
		if (!hasLinks(content)) {
			content = content.replaceAll("_", " ");
			postContentView.setText(content);
			return;
		} else {
			content = content.replaceAll("_", " ");
			
			SpannableString ss = buildLinkedText(content);
			postContentView.setText(ss);
			//激活链接
			postContentView.setMovementMethod(LinkMovementMethod.getInstance());
			return;
		}
	}
	
	/**
	 * Stamps each link, collects the stamped tokens, and swaps every token for its bracketed name
	 * while recording where that name starts. Example: "See [Foo](Art.12)#~7~# now" gives the name
	 * "Foo" at offset 4, the text "See Foo now", and a span over 4 to 7.
	 */
	private SpannableString buildLinkedText(String content) {
		if (linkOffsets == null) {
			linkOffsets = new HashMap<String, Integer>();
		} else
			linkOffsets.clear();
		
		content = stampLinks(content);

		List<String> linkContents = findLinkTokens(content);
		
		for (int i = 0; i < linkContents.size(); i++) {
			String str = linkContents.get(i);

			// indexOf runs on text in which earlier tokens are already replaced, and tokens come
			// in text order. The offset found is therefore the name's final position, because
			// later replacements only change text after it.
			int origIndex = content.indexOf(str);

			String name = extractBracketed(str);
			AppLogger.log("MUZO-UI", "RHAPSODY name: " + name + "       linkContent: " + str + "    length:" + name.length());
			// String.replace swaps every occurrence; the random stamps keep otherwise identical
			// links from being replaced together.
			content = content.replace(str, name);

			linkOffsets.put(str, origIndex);
		}
		
		SpannableString ss = new SpannableString(content);
		for (int i = 0; i < linkContents.size(); i++) {
			String str = linkContents.get(i);
			String name = extractBracketed(str);
			
			// The span covers exactly the inserted name and carries the full stamped token, which
			// LinkSpan parses when tapped.
			int start = linkOffsets.get(str);
			int end = name.length() + start;
			ss.setSpan(new LinkSpan(str), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		return ss;
	}
	
	/**
	 * Chooses its action from the uppercased token, testing ART, ALB, TRA and PP followed by
	 * digits, in that order. A token that matches none of them is treated as a web link.
	 */
	class LinkSpan extends ClickableSpan {
		private String linkText = null;
		
		public LinkSpan(String str) {
			linkText = str;
		}
		
		@Override
		public void onClick(View widget) {
			// Example: "[Foo](Art.12)#~5~#" uppercased contains "ART.12", so the artist page opens
			// for a new artist holding only the id "Art.12" and the name "Foo".
			if (linkText.toUpperCase().matches(".*[A][R][T][.][0-9]*[0-9].*")) {
				String artistId = extractParenthesized(linkText);
				String name = extractBracketed(linkText);
				
				RhapsodyArtist artist = new RhapsodyArtist();
				artist.id = artistId;
				artist.name = name;
				
				FragRhapsodyArtistDetail fArtistDetail = new FragRhapsodyArtistDetail();
				fArtistDetail.setArtist(artist);
				FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fArtistDetail, true);
			} else if (linkText.toUpperCase().matches(".*[A][L][B][.][0-9]*[0-9].*")) {
				String albumId = extractParenthesized(linkText);
				String name = extractBracketed(linkText);
				
				RhapsodyAlbum album = new RhapsodyAlbum();
				album.id = albumId;
				album.name = name;
				
				FragRhapsodyAlbumDetail fAlbumDetail = new FragRhapsodyAlbumDetail();
				fAlbumDetail.setAlbum(album);
				FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag, fAlbumDetail, true);
			} else if (linkText.toUpperCase().matches(".*[T][R][A][.][0-9]*[0-9].*")) {
				// For track links, only the tra.<digits> part inside the parentheses is kept as
				// the id.
				String trackId = extractTrackId(linkText);
				String name = extractBracketed(linkText);
				
				loadAlbumById(trackId);
			} else if (linkText.toUpperCase().matches(".*[P][P][.][0-9]*[0-9].*")) {
				String name = extractBracketed(linkText);
				String playlistId = extractParenthesized(linkText);
				
				Playlist playlist = new Playlist();
				playlist.id = playlistId;
				playlist.name = name;
				
				FragRhapsodyPlaylistTracks fPlaylistTracks = new FragRhapsodyPlaylistTracks();
				fPlaylistTracks.setPlaylist(playlist);
				replaceFragment(getActivity(), R.id.vfrag, fPlaylistTracks, true);
			} else {
				// Any other token is treated as a URL in its parentheses and opened with
				// ACTION_VIEW.
				String hyperLinkContent = extractParenthesized(linkText);
				String linkName = extractBracketed(linkText);
				
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(hyperLinkContent);
				intent.setData(content_url);
				startActivity(intent);
			}
		}
		
		/**
		 * Every link kind currently gets the same primary colour, and all links are underlined.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			if (linkText.toUpperCase().contains("ART.")) {
				ds.setColor(ThemeColors.colorPrimary);
			} else if (linkText.toUpperCase().contains("ALB.")) {
				ds.setColor(ThemeColors.colorPrimary);
			} else if (linkText.toUpperCase().contains("TRA.")) {
				ds.setColor(ThemeColors.colorPrimary);
			} else if (linkText.toUpperCase().contains("PP.")) {
				ds.setColor(ThemeColors.colorPrimary);
			} else {
				ds.setColor(ThemeColors.colorPrimary);
			}
			ds.setUnderlineText(true);
		}
	}
	
	/**
	 * The id passed in is a track id from extractTrackId. The track is fetched, then its album
	 * opens with that track preselected; the loading dialog is dismissed on both success and
	 * failure.
	 */
	private void loadAlbumById(String albumId) {
		if (StringUtils.isEmpty(albumId))
			return;

		showLoading(SkinStrings.getSkinString(WAApplication.instance, 0,"napster_Please_wait"), true, 3000L);
		
		PlaylistService.getTrack(albumId, new ItemCallback<RhapsodyTrack>() {
			
			@Override
			public void onSuccess(RhapsodyTrack track) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				
				FragRhapsodyAlbumDetail fAlbumDetail = new FragRhapsodyAlbumDetail();
				fAlbumDetail.setAlbum(track.album);
				fAlbumDetail.setSelectedTrackId(track.id);
				replaceFragment(getActivity(), R.id.vfrag, fAlbumDetail, true);
			}
			
			@Override
			public void onFailure(Throwable th) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		});
	}
	
	/**
	 * Finds the first tra.<digits> run, in any case, inside the first parenthesized part and
	 * returns it as written. Example: "[Song](x tra.345)" gives "tra.345"; with no parentheses or
	 * no match it returns null.
	 */
	private String extractTrackId(String content) {
		if (content == null || content.length() == 0)
			return null;
		
		String body = extractParenthesized(content);
		if (body == null || body.length() == 0)
			return null;
		
		String rglr = "[tT][rR][aA][.][0-9]*[0-9]";
		Pattern pt = Pattern.compile(rglr);
		
		Matcher mt = pt.matcher(body);
		return mt.find() ? mt.group() : null;
	}
	
	/**
	 * Returns the first shortest "(...)" group with every parenthesis removed, or null when there
	 * is none. Example: "[A](Alb.9)#~1~#" gives "Alb.9".
	 */
	private String extractParenthesized(String content) {
		if (content == null)
			return null;
		
		Pattern pt = null;
		pt = Pattern.compile("\\(.*?\\)");
    	Matcher mt = pt.matcher(content);
    	if (mt.find()) {
    		String group = mt.group();
    		return group.replaceAll("\\(", "").replaceAll("\\)", "");
    	} else
    		return null;
	}
	
	/**
	 * Returns the first shortest "[...]" group with brackets and underscores removed, then
	 * trimmed. Example: "[ Big_Name ](x)" gives "BigName". Tokens from findLinkTokens always begin
	 * with such a group, so buildLinkedText never gets null here.
	 */
	private String extractBracketed(String content) {
		if (content == null)
			return null;

		Pattern pt = null;
		pt = Pattern.compile("\\[.*?\\]");
    	Matcher mt = pt.matcher(content);
    	if (mt.find()) {
    		String group = mt.group();
    		return group.replaceAll("\\[", "").replaceAll("]", "").replaceAll("_", "").trim();
    	} else
    		return null;
	}
	
	/**
	 * Maps each stamped link token to where its name starts in the final text; buildLinkedText
	 * clears and rebuilds it on each call.
	 */
	Map<String, Integer> linkOffsets;

	// Appends a random "#~n~#" stamp to every link so identical links stay distinguishable
	private String stampLinks(String content) {
		// Matches from "[" up to the first ")" after it, the same link shape that hasLinks tests
		// for.
		String regex = "\\[.*?\\)";
		
		AppLogger.log("MUZO-UI", "RHAPSODY original content: " + content);
		StringBuffer sb = new StringBuffer();
		Pattern pt = Pattern.compile(regex);
		Matcher mt = pt.matcher(content);
		
		Random random = new Random();
		
		while (mt.find()) {
			// quoteReplacement keeps any "$" or "\" inside the link text from being read as group
			// references by appendReplacement.
			mt.appendReplacement(sb, Matcher.quoteReplacement(mt.group() + "#~" + random.nextInt(Integer.MAX_VALUE) + "~#"));
		}
		mt.appendTail(sb);
		
		AppLogger.log("MUZO-UI", "RHAPSODY add stamp content:" + sb.toString());
		
		return sb.toString();
	}
	
	/**
	 * Returns only stamped links, in text order; this order is what lets buildLinkedText compute
	 * offsets as it goes.
	 */
	private List<String> findLinkTokens(String content) {
		List<String> tokens = new ArrayList<String>();
		
		String regex = "\\[.*?\\)#~[0-9]+?~#";
		
		Pattern pt = Pattern.compile(regex);
		Matcher mt = pt.matcher(content);
		while (mt.find()) {
			String token = mt.group();
			AppLogger.log("MUZO-UI", "RHAPSODY link: " + token);
			tokens.add(token);
		}
		
		return tokens;
	}
	
	/**
	 * Detects a link by the same unstamped pattern that stampLinks uses.
	 */
	private boolean hasLinks(String content) {
		String rglr = "\\[.*?\\)";
		Pattern pt = Pattern.compile(rglr);
		Matcher mt = pt.matcher(content);
		return mt.find();
	}
	
	/**
	 * Inflates the related-posts stub once, starts it invisible for refreshVisibility, and binds
	 * the shared click listener to its button. Tapping a row opens another instance of this page
	 * for that post.
	 */
	private void initRelatedPosts() {
		ViewStub vstub = (ViewStub)rootView.findViewById(R.id.viewstub_view_related_posts);
		vstub.inflate();
		
		relatedPostsLayout = rootView.findViewById(R.id.layout_view_related_posts);
		relatedPostsLayout.setVisibility(View.INVISIBLE);
		relatedPostsButton = (Button)rootView.findViewById(R.id.btn_related_posts);
		relatedPostsButton.setText(SkinStrings.getSkinString(WAApplication.instance, 0,"napster_More") + " >");
		
		relatedPostsTitleView = (TextView)rootView.findViewById(R.id.tv_relatedposts);
		relatedPostsTitleView.setText(SkinStrings.getSkinString(WAApplication.instance, 0,"napster_Related_Posts"));
		relatedPostsList = (ExpendListView)rootView.findViewById(R.id.vlist_related_post);
		
		relatedPostsList.setFocusable(false);
		relatedPostsList.setDivider(new ColorDrawable(resources.getColor(R.color.transparent)));
		relatedPostsList.setDividerHeight(0);
		relatedPostsAdapter = new PostListAdapter(this);
		relatedPostsAdapter.setViewType(2);
		relatedPostsList.setAdapter(relatedPostsAdapter);
		
		relatedPostsButton.setOnClickListener(clickListener);
		
		relatedPostsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (relatedPosts == null || relatedPosts.size() == 0)
					return;
				
				if (position < 0 || position >= relatedPosts.size())
					return;

				FragRhapsodyPostDetail fPostDetail = new FragRhapsodyPostDetail();
				fPostDetail.setPost(relatedPosts.get(position));
				replaceFragment(getActivity(), R.id.vfrag, fPostDetail, true);
			}
		});
	}
	
	/**
	 * Mirrors showAlbums: with no related posts the branch is finished at once. Otherwise the
	 * result map is cleared and one fetch goes out per related post.
	 */
	private void loadRelatedPosts(RhapsodyPost post) {
		if (post.relatedPosts == null || post.relatedPosts.size() == 0) {
			relatedPostsLoaded = true;
			refreshVisibility();
			return;
		}
		
		if (relatedPostCallback == null)
			relatedPostCallback = new RelatedPostCallback();
		if (relatedPostsById == null)
			relatedPostsById = new HashMap<String, RhapsodyPost>();
		else
			relatedPostsById.clear();
		
		for (int i = 0; i < post.relatedPosts.size(); i++) {
			AppLogger.log("MUZO-UI", "RHAPSODY related post id: " + post.relatedPosts.get(i).id);
			PlaylistService.getPost(post.relatedPosts.get(i).id, relatedPostCallback, true);
		}
	}
	
	/**
	 * Waits until every non-null related post has an answer, whether a post or null. It then shows
	 * the posts that loaded, or finishes the branch with no section when none did.
	 */
	private void onRelatedPostsReady(HashMap<String, RhapsodyPost> relatedPostsById,
			RhapsodyPost post) {
		if (post.relatedPosts == null || post.relatedPosts.size() == 0)
			return;
		
		if (relatedPostsById == null || relatedPostsById.size() == 0)
			return;

		boolean areAllLoaded = true;
		
		for (int i = 0; i < post.relatedPosts.size(); i++) {
			final RhapsodyPost relatedPost = post.relatedPosts.get(i);
			
			if (relatedPost == null)
				continue;
			
			if (!relatedPostsById.containsKey(relatedPost.id)) {
				areAllLoaded = false;
				break;
			}
		}
		
		if (!areAllLoaded)
			return;
		
		relatedPosts = collectLoadedPosts(relatedPostsById, post);
		if (relatedPosts == null || relatedPosts.size() == 0) {
			relatedPostsLoaded = true;
			refreshVisibility();
			return;
		}
		
		// The stub can be inflated only once, so the section is created on first use.
		if (relatedPostsLayout == null)
			initRelatedPosts();
		
		relatedPostsAdapter.setData(relatedPosts);
		
		relatedPostsLoaded = true;
		refreshVisibility();
	}

	/**
	 * Records answers only for ids that appear in the current post's related posts. A failure
	 * stores null so the completeness check can still finish.
	 */
	class RelatedPostCallback implements KeyedCallback<RhapsodyPost, String> {

		@Override
		public void onSuccess(RhapsodyPost data, String key) {
			if (post.relatedPosts == null || post.relatedPosts.size() == 0)
				return;
			
			for (int i = post.relatedPosts.size() - 1; i >= 0; i--) {
				final RhapsodyPost relatedPost = post.relatedPosts.get(i);
				
				if (relatedPost == null)
					continue;
				
				if (key.equals(relatedPost.id)) {
					relatedPostsById.put(key, data);
				}
			}
			
			onRelatedPostsReady(relatedPostsById, post);
		}
		
		@Override
		public void onFailure(Throwable th, String key) {
			if (post.relatedPosts == null || post.relatedPosts.size() == 0)
				return;
			
			for (int i = post.relatedPosts.size() - 1; i >= 0; i--) {
				final RhapsodyPost relatedPost = post.relatedPosts.get(i);
				
				if (relatedPost == null)
					continue;
				
				if (key.equals(relatedPost.id)) {
					relatedPostsById.put(key, null);
				}
			}
			
			onRelatedPostsReady(relatedPostsById, post);
		}
	}
	
	/**
	 * Keeps the order of post.relatedPosts and skips null entries and failed fetches.
	 */
	private List<RhapsodyPost> collectLoadedPosts(HashMap<String, RhapsodyPost> relatedPostsById, RhapsodyPost post) {
		if (post.relatedPosts == null || post.relatedPosts.size() == 0)
			return null;
		
		if (relatedPostsById == null || relatedPostsById.size() == 0)
			return null;

		List<RhapsodyPost> relatedPosts = new ArrayList<RhapsodyPost>();
		for (int i = 0; i < post.relatedPosts.size(); i++) {
			RhapsodyPost relatedPost = post.relatedPosts.get(i);
			if (relatedPost == null)
				continue;
			
			RhapsodyPost loadedPost = relatedPostsById.get(relatedPost.id);
			if (loadedPost != null)
				relatedPosts.add(loadedPost);
		}
		
		return relatedPosts;
	}
	
	/**
	 * Does nothing until the post, album and related-post branches have all finished. The album
	 * and related-post layouts exist only when something in them loaded, so the null checks leave
	 * empty sections hidden.
	 */
	private void refreshVisibility() {
		if (postLoaded && albumsLoaded && relatedPostsLoaded) {
			if (playlistsLayout != null) {
				if (postUnavailable)
					playlistsLayout.setVisibility(View.INVISIBLE);
				else
					playlistsLayout.setVisibility(View.VISIBLE);
			}

			if (albumsLayout != null)
				albumsLayout.setVisibility(View.VISIBLE);

			if (relatedPostsLayout != null) {
				relatedPostsLayout.setVisibility(View.VISIBLE);
			}

			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
		}
	}
	
	/**
	 * When a fragment-hide message arrives, the play button is rechecked on the handler thread
	 * against what the device is playing.
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (!(data instanceof MessageMenuObject))
			return;
		
		MessageMenuObject messageMenuObject = (MessageMenuObject)data;
		if (messageMenuObject.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					isPostPlaying(playlistTracks);
				}
			});
		}
	}
	
	/**
	 * An empty or failed result is ignored, so any tracks already held are kept.
	 */
	class PlaylistCallback implements ListCallback<RhapsodyTrack> {

		@Override
		public void onSuccess(List<RhapsodyTrack> data) {
			if (data == null || data.size() == 0)
				return;
			
			playlistTracks = data;
			
			isPostPlaying(playlistTracks);
		}
		
		@Override
		public void onFailure(Throwable th) {
		}
	}
	
	/**
	 * A null post is handled like a failure: every branch is marked finished and the playlist
	 * section stays hidden.
	 */
	class PostDetailCallback implements KeyedCallback<RhapsodyPost, String> {
		
		private int failureCount = 0;

		@Override
		public void onSuccess(RhapsodyPost data, String key) {
			failureCount = 0;
			if (data == null) {
				postLoaded = true;
				postUnavailable = true;
				albumsLoaded = true;
				relatedPostsLoaded = true;
				refreshVisibility();
				return;
			}
			
			postUnavailable = false;
			
			// The field is replaced before the album and related-post requests start, because
			// their callbacks read post to match keys.
			post = data;
			
			loadHeaderImage();
			showPlaylists(data);
			showAlbums(data);
			showPostContent(data);
			loadRelatedPosts(data);
			
			// Set after the other branches are started; branches with nothing to load have already
			// set their flags, so this refresh can complete the page at once.
			postLoaded = true;
			refreshVisibility();
		}
		
		@Override
		public void onFailure(Throwable th, String key) {
			postLoaded = true;
			postUnavailable = true;
			albumsLoaded = true;
			relatedPostsLoaded = true;
			refreshVisibility();
			
			if (++failureCount >= 3) {
				return;
			}
		}
	}
}
