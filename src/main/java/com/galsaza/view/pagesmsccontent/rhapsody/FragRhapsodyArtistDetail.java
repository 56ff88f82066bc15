/*
 * Builds an artist page with header artwork, name, genre, bio, top tracks, albums and similar
 * artists, plus buttons to play, add a preset or open more detailed pages. The caller sets the
 * artist before the view is built. onCreateView builds and themes the views once. After the enter
 * animation ends, five requests are sent, and their callbacks fill the sections, inflating each
 * list section from its view stub only when data arrives. Six load flags, shared by the callbacks,
 * gate showIfAllLoaded, which reveals the sections and hides the loading dialog once every flag is
 * set. Playback goes through PlaybackService with a source item whose search URL names the
 * artist's top tracks or stations.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyGenreAction;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.adapter.rhapsody.AlbumGridAdapter;
import com.galsaza.adapter.rhapsody.ArtistAdapter;
import com.galsaza.adapter.rhapsody.TrackAdapter;
import com.galsaza.adapter.rhapsody.BaseTrackAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyAlbumInfo;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyArtist2;
import com.galsaza.model.rhapsody.RhapsodyGenre;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ColorUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Uses rootView, scrollView, resources, handler and userId and helpers such as loadArtwork,
 * replaceFragment, showLoading and checkSubscriptionExpired, none of which are declared in this
 * class, so they come from FragRhapsodyBase or its ancestors.
 */
public class FragRhapsodyArtistDetail extends FragRhapsodyBase
{

	private Button btnBack 	= null;
	private TextView tvTitle = null;

	private Button btnMore = null;

	private View imageHeader = null;
    private Button btnOption = null;
    private Button btnPreset = null;
	private Button btnPlayHeader = null;
	private ImageView contentHeaderImg = null;

	private View artistInfoView = null;
	private TextView tvGenreName 	= null;
	private TextView tvArtistName 	= null;
	private TextView tvBio 			= null;
	private String bioText			= "";
	private ImageButton btnPlay 	= null;

	private View layoutTopTracks = null;
	private Button btnTopTracks = null;
	private TextView tvTopTracks = null;
	private ExpendListView listTopTracks = null;
	private TrackAdapter topTracksAdapter = null;
	private List<RhapsodyTrack> topTracks = null;

	private View layoutAllAlbums = null;
	private Button btnAllAlbums = null;
	private TextView txtViewAlbums = null;
	private ExpendGridView gridAllAlbums = null;
	private AlbumGridAdapter albumsAdapter = null;
	private List<RhapsodyAlbum> albums = null;

	private View layoutSimilarArtists = null;
	private Button btnSimilarArtists = null;


	/**
	 * Set through setArtist before the view is created. initViews, the header artwork and
	 * onAnimationEnded all skip their artist-dependent work while it is null, and artistCallback
	 * later replaces it with the fetched record.
	 */
	private RhapsodyArtist artist = null;
	// Member mode (an artist of the user's library) is never set for this page, so it stays off.
	private boolean memberMode = false;
	/**
	 * Must be called before onCreateView, because the title and name text are read from the artist
	 * only when the root view is first built.
	 */
	public void setArtist(RhapsodyArtist artist){
		this.artist = artist;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is kept across calls, so coming back to this page reuses the same views
		// without inflating, binding or theming them again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_rhapsody_artist_detail, null);

			initViews();
			bindListeners();
			applyTheme();
		}

		return rootView;
	}

	// Set by the request callbacks; the content is shown once all of them are set.
	private boolean artistLoaded, bioLoaded, topTracksLoaded, genreLoaded, similarArtistsLoaded, albumsLoaded;

	@Override
	public void initViews() {
		rootView.findViewById(R.id.vheader).setVisibility(View.VISIBLE);

		btnBack = (Button)rootView.findViewById(R.id.vback);

		tvTitle = (TextView)rootView.findViewById(R.id.vtitle);
		tvTitle.setText(this.artist == null ? "" : this.artist.name.toUpperCase());
		tvTitle.setEllipsize(TextUtils.TruncateAt.END);

		btnMore = (Button)rootView.findViewById(R.id.vmore);
		btnMore.setVisibility(View.VISIBLE);

		// initPageView, from the base fragment, runs before the scroll view is looked up, and the
		// header views are looked up in enablePullToRefresh after that.
		initPageView(rootView);

		scrollView = (PTRScrollView) rootView.findViewById(R.id.vscroller);
		// Finds the header image and buttons and the artist info block and sets them up. It needs
		// rootView already inflated and must run before bindListeners, which uses the buttons
		// found here.
		enablePullToRefresh();
	}

	private void enablePullToRefresh()
	{
		imageHeader = rootView.findViewById(R.id.image_header);
		// The header takes the menu drawer width and a fixed height from the width_150 dimension.
		imageHeader.setLayoutParams(new LinearLayout.LayoutParams(WAApplication.instance.menuDrawerWidth, resources.getDimensionPixelOffset(R.dimen.width_150)));

			contentHeaderImg = (ImageView) rootView.findViewById(R.id.vcontent_header_img);

			btnOption = (Button)rootView.findViewById(R.id.voption);
            btnPreset = (Button)rootView.findViewById(R.id.vpreset);
            btnPlayHeader = (Button)rootView.findViewById(R.id.vplay);

			btnOption.setVisibility(View.GONE);

            // The preset button is hidden in demo builds and in member mode, but bindListeners
            // still gives it the click listener.
            if (AppConfig.isDemo || memberMode)
            {
                btnPreset.setVisibility(View.GONE);
            }

			// Loads the artist artwork into the header image, so it must run after
			// contentHeaderImg is found above.
			showUpgradeDialog();

		artistInfoView = rootView.findViewById(R.id.artist_info);
		// INVISIBLE keeps the block's space in the layout while the requests run. showIfAllLoaded
		// makes it visible.
		artistInfoView.setVisibility(View.INVISIBLE);

		tvGenreName = (TextView)rootView.findViewById(R.id.genre_name);
		tvArtistName = (TextView)rootView.findViewById(R.id.artist_name);
		tvArtistName.setFocusable(true);
		tvArtistName.setFocusableInTouchMode(true);

		btnPlay = (ImageButton)rootView.findViewById(R.id.btn_play);
		tvBio = (TextView)rootView.findViewById(R.id.bio);

		// The name is shown right away from the artist that was passed in, before any request
		// returns.
		if(this.artist != null){
			setTextSafe(tvArtistName, this.artist.name);
		}
	}

	private void showUpgradeDialog()
	{
		if(this.artist == null){
			return;
		}

		// The artwork address is built from the artist id at a fixed 500x500 size, and addToPreset
		// builds the same address for the preset image.
		String artwork = String.format("https://api.napster.com/imageserver/v2/artists/%s/images/500x500.png?montage=1x1", this.artist.id);
		loadArtwork(contentHeaderImg, artwork);
	}

	@Override
	public void bindListeners() {
		// The More buttons for top tracks, albums and similar artists are not bound here because
		// they exist only after their view stubs are inflated. The inflate methods bind them to
		// this same listener.
		btnBack.setOnClickListener(clickListener);
		btnMore.setOnClickListener(clickListener);

		artistInfoView.setOnClickListener(clickListener);
		btnPlay.setOnClickListener(clickListener);

		btnPlayHeader.setOnClickListener(clickListener);
        btnPreset.setOnClickListener(clickListener);
	}

	@Override
	public void applyTheme() {
		applySkinColors();
	}

	/**
	 * Colors the name, genre and bio text from the theme. It then asks the skin for a play button
	 * drawable tinted with the text and secondary colors, and the button keeps its layout
	 * background if the skin returns null.
	 */
	private void applySkinColors() {
		if(tvArtistName != null){
			tvArtistName.setTextColor(ThemeColors.colorOverlay);
		}
		if(tvGenreName != null){
			tvGenreName.setTextColor(ThemeColors.colorSecondary);
		}
		if(tvBio != null){
			tvBio.setTextColor(ThemeColors.colorSecondary);
		}

		String defaultUrl = "sourcehome_raphsody_003_default";
        int defaultColor1 = ThemeColors.colorText;

        Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, defaultUrl, defaultColor1, defaultUrl, ThemeColors.colorSecondary);
        if(btnPlay != null && drawable != null){
            btnPlay.setBackgroundDrawable(drawable);
        }
	}

	/**
	 * One listener serves every button on the page and tells them apart by identity. The three
	 * More buttons open the same detail page with the data already loaded here and differ only in
	 * the selected tab: 0 for tracks, 1 for albums, 2 for similar artists. Any of these lists is
	 * still null if its request returned nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			if(v == btnBack){
				FragmentSwitcher.popBackStack(getActivity());

			}else if(v == btnMore){
				FragRhapsodySearch fragment = new FragRhapsodySearch();
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);

			}else if(v == artistInfoView) {
				FragRhapsodyBiosBlurbs fragment = new FragRhapsodyBiosBlurbs();
				// bioText is the raw bio from the response, not the tinted HTML shown in tvBio. It
				// stays empty until the bio request returns a bio field.
				fragment.setArtistAndBio(artist, bioText);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);

			}else if (v == btnPlay) {
				playArtistStations();

			}else if (v == btnPlayHeader) {
				togglePlay();

			}else if (v == btnPreset) {
                addToPreset();

			}else if(v == btnTopTracks){
				FragRhapsodyArtistMore fragment = new FragRhapsodyArtistMore();
				fragment.setArtistInfo(artist);
				fragment.setTracks(topTracks);
				fragment.setAlbums(albums);
				fragment.setSimilarArtist(similarArtistsData);
				fragment.setSelectedTab(0);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}else if(v == btnAllAlbums) {
				FragRhapsodyArtistMore fragment = new FragRhapsodyArtistMore();
				fragment.setArtistInfo(artist);
				fragment.setTracks(topTracks);
				fragment.setAlbums(albums);
				fragment.setSimilarArtist(similarArtistsData);
				fragment.setSelectedTab(1);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}else if(v == btnSimilarArtists) {
				FragRhapsodyArtistMore fragment = new FragRhapsodyArtistMore();
				fragment.setArtistInfo(artist);
				fragment.setTracks(topTracks);
				fragment.setAlbums(albums);
				fragment.setSimilarArtist(similarArtistsData);
				fragment.setSelectedTab(2);
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		}
	};

    /**
     * Saves the artist's top tracks as a preset and does nothing until the top tracks have loaded
     * with at least one entry. Its search URL asks for up to 100 tracks from offset 0, the same
     * request used for playback, so the preset plays the same list.
     */
    private void addToPreset() {
		if (artist == null || topTracks == null || topTracks.size() == 0)
		{
			return;
		}
		PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;
		item.search_id = 0;
		item.searchUrl = String.format(RhapsodyUrls.getTopTracksUrl(), artist.id, "YOUR_NAPSTER_API_KEY", 100, 0);
		item.title = artist.name;
		item.search_page = 0;
		item.page_count = 0;
		item.strImgUrl = String.format("https://api.napster.com/imageserver/v2/artists/%s/images/500x500.png?montage=1x1", artist.id);
		item.albumlist = null;
		// The queue name is the artist name followed by " top tracks", for example "Adele top
		// tracks".
		item.queueName = artist.name+ " top tracks";
		item.sourceType = getSourceName();
		item.Url = null;
		item.Metadata = null;
		item.isRadio = false;
		// The user record for userId is read without a null check, so one must exist when this
		// runs.
		item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
        PubPresetFuc pubFunc = new PubPresetFuc();
        pubFunc.addPreset(item);
    }

	/**
	 * Plays a station for the artist from the stations URL. In member mode the item goes to the
	 * alarm picker instead of the player, which is why the subscription check is skipped on that
	 * path.
	 */
	private void playArtistStations()
	{
		if(artist == null){
			return;
		}

		if(!memberMode && checkSubscriptionExpired()){
			return;
		}

		NapsterSourceItem item = new NapsterSourceItem();
		item.Name = artist.name + " Stations";
		item.Source = getSourceName();
		item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
		item.SearchUrl = String.format(RhapsodyUrls.getStationsUrl(), artist.id);
		item.isRadio = false;

		if(memberMode){
			selectAlarmMusic(item, 0);
			return;
		}

		// A user record whose msg is Auto_Define marks the item as logged in and sends its
		// username as the user id. Any other state, including no record at all, sends isLogin 0.
		RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
		if(userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")){
			item.isLogin = 1;
			item.userID = userInfo.username;
		}else{
			item.isLogin = 0;
		}

		// A single placeholder AlbumInfo with index 0 starts the queue at its first entry, and the
		// loading indicator is then switched on.
		PlaybackService.play(item, Arrays.asList(new AlbumInfo()), 0);
		setLoadingIndicator(true);
	}

	// Hands the chosen source to the alarm music picker; the position is one-based there.
	private void selectAlarmMusic(SourceItemBase item, int position){
		org.teleal.cling.support.playqueue.callback.model.PlayListInfo info = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
		info.searchUrl = item.SearchUrl;
		info.lastPlayIndex = position + 1;
		AlarmMusicItem musicItem = new AlarmMusicItem(getSourceName(), info);
		musicItem.setName(item.Name);
		AlarmMusicSelectActivity parent = (AlarmMusicSelectActivity) getActivity();
		parent.selectAlbum(musicItem);
	}

	/**
	 * The header play button takes one of three paths. In member mode it hands the top tracks to
	 * the alarm picker. If one of these top tracks is already playing on the current device, it
	 * switches between play and pause. Otherwise it starts the top tracks from the first one.
	 */
	private void togglePlay()
	{
		if(memberMode){
			if(topTracks == null || topTracks.size() == 0){
				return;
			}

			SourceItemBase item = new SourceItemBase();
			item.Name = artist.name;
			item.Source = getSourceName();
			item.SearchUrl = String.format(RhapsodyUrls.getTopTracksUrl(), artist.id, "YOUR_NAPSTER_API_KEY", 100, 0);
			selectAlarmMusic(item, 0);
			return;
		}

		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if ( deviceItem == null ) {
			return;
		}

		DeviceInfoExt _deviceInfo = deviceItem.devInfoExt;

		if(isTopTrackPlaying(topTracks))
		{
			// STOPPED and PAUSED_PLAYBACK both resume with play and PLAYING pauses. Any other
			// status leaves the device alone but is still written back unchanged.
			String status = _deviceInfo.getDlnaPlayStatus();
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

			// The expected state is stored locally at once, so the button and later checks reflect
			// it before the device reports its own state.
			_deviceInfo.setDlnaPlayStatusByLocal(status);

			updatePlayButton(status);
		}
		else
		{
			// Starting fresh needs loaded tracks. With none, nothing happens and no subscription
			// check is made.
			if(topTracks == null || topTracks.size() == 0){
				return;
			}

			if(checkSubscriptionExpired()){
				return;
			}

			NapsterSourceItem item = new NapsterSourceItem();
			item.Name = artist.name;
			item.Source = getSourceName();
			item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
			item.SearchUrl = String.format(RhapsodyUrls.getTopTracksUrl(), artist.id, "YOUR_NAPSTER_API_KEY", 100, 0);
			RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
			if(userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")){
				item.isLogin = 1;
				item.userID = userInfo.username;
			}else{
				item.isLogin = 0;
			}

			PlaybackService.play(item, Arrays.asList(new AlbumInfo()), 0);
			setLoadingIndicator(true);
		}
	}

	/**
	 * Returns true only when the device's current track source contains this source's name and one
	 * of the given tracks is the one playing. It also updates the header button: with the device's
	 * play status on a match, with STOPPED for a null or empty list, and not at all when the
	 * source differs or no track matches.
	 */
	private boolean isTopTrackPlaying(List<RhapsodyTrack> tracks)
	{
		DeviceItem deviceItem = WAApplication.instance.currentDevice;
		if ( deviceItem == null ) {
			return false;
		}

		DeviceInfoExt _deviceInfo = deviceItem.devInfoExt;
		String playSource = _deviceInfo.getDlnaTrackSource();
		if (!playSource.contains(getSourceName())) {
			return false;
		}

		if(tracks == null || tracks.size() == 0)
		{
			updatePlayButton("STOPPED");
			return false;
		}

		// A linear scan over at most the 100 requested tracks; the first match sets the icon and
		// ends the loop.
		for (int i = 0; i < tracks.size(); i++) {
			if(isTrackPlaying(tracks.get(i).id)){
				updatePlayButton(_deviceInfo.getDlnaPlayStatus());
				return true;
			}
		}

		return false;
	}

	/**
	 * Maps a play state to the header icon. STOPPED and PAUSED_PLAYBACK share one drawable and
	 * PLAYING uses the other, while an unknown state keeps the current icon.
	 */
	private void updatePlayButton(String status)
	{
		if(memberMode){
			return;
		}

		if(status.equals("STOPPED")){
			btnPlayHeader.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		}else if(status.equals("PLAYING")){
			btnPlayHeader.setBackgroundResource(R.drawable.select_icon_mymusic_play);
		}else if(status.equals("PAUSED_PLAYBACK")){
			btnPlayHeader.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
		}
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
     * Loading starts only after the enter animation ends and only when an artist was set. A
     * loading dialog is shown first, and the requests are posted 150 ms later.
     */
    @Override
    protected void onAnimationEnded()
    {
    	super.onAnimationEnded();

    	if(this.artist == null){
    		return;
    	}

		showLoading(SkinStrings.getString(WAApplication.instance, 0, "napster_Loading____"), true, 5000);

		// All five requests go out together and may complete in any order. Each callback sets its
		// own flag so that showIfAllLoaded can wait for all of them, and the genre flag is set
		// through the artist callback, giving six flags for five requests.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				PlaylistService.fetchBio(artist.id, bioCallback);
				PlaylistService.fetchArtist(artist.id, artistCallback);
				PlaylistService.fetchTopTracks(artist.id, 100, 0, topTracksCallback);
				PlaylistService.fetchAlbums(artist.id, 100, albumsCallback);
				PlaylistService.fetchSimilarArtists(artist.id, similarArtistsCallback);
			}
		}, 150);
    }

	/**
	 * These similar-artist views are created by inflateSimilarArtists only after a response with a
	 * non-empty group arrives, and they stay null until then.
	 */
	private ExpendGridView gridSimilarArtists;
	private ArtistAdapter similarArtistsAdapter;
	private TextView tvSimilarArtists;

	/**
	 * Holds up to four artist groups, of which the grid shows the first non-empty one. The More
	 * page and the grid click handler also read it.
	 */
	private RhapsodyArtist2 similarArtistsData;

	/**
	 * A ViewStub can be inflated only once, so the callback checks layoutSimilarArtists for null
	 * before calling this. The section starts invisible, like the others.
	 */
	private void inflateSimilarArtists()
	{
		((ViewStub)rootView.findViewById(R.id.viewstub_view_similar_artists)).inflate();

		layoutSimilarArtists = rootView.findViewById(R.id.layout_view_similar_artists);
		layoutSimilarArtists.setVisibility(View.INVISIBLE);

		btnSimilarArtists = (Button)rootView.findViewById(R.id.btn_similar_artists);
		btnSimilarArtists.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More") + " >");

		tvSimilarArtists = (TextView)rootView.findViewById(R.id.tv_similarartist);
		tvSimilarArtists.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_View_Similar_Artists"));

		gridSimilarArtists = (ExpendGridView)rootView.findViewById(R.id.vgrid_similar_artists);
		// Two columns with the same spacing and side padding as the albums grid.
		gridSimilarArtists.setNumColumns(2);
		gridSimilarArtists.setFocusable(false);
		gridSimilarArtists.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
		gridSimilarArtists.setVerticalSpacing(0);
		gridSimilarArtists.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);

		similarArtistsAdapter = new ArtistAdapter(this);
		similarArtistsAdapter.setViewType(2);
		gridSimilarArtists.setAdapter(similarArtistsAdapter);

		btnSimilarArtists.setOnClickListener(clickListener);

		gridSimilarArtists.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragRhapsodyArtistDetail fragment = new FragRhapsodyArtistDetail();
				if(similarArtistsData.firstGroup != null && similarArtistsData.firstGroup.size()>0) {
					fragment.setArtist(similarArtistsData.firstGroup.get(position));
				}else if(similarArtistsData.secondGroup != null && similarArtistsData.secondGroup.size()>0) {
					fragment.setArtist(similarArtistsData.secondGroup.get(position));
				}else if(similarArtistsData.thirdGroup != null && similarArtistsData.thirdGroup.size()>0) {
					fragment.setArtist(similarArtistsData.thirdGroup.get(position));
				}else if(similarArtistsData.fourthGroup != null && similarArtistsData.fourthGroup.size()>0) {
					fragment.setArtist(similarArtistsData.fourthGroup.get(position));
				}
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		});
	}

	/**
	 * Called once, from albumsCallback, when the first non-empty album list arrives. It builds a
	 * two-column grid that shows subtitles only and opens the album page on a tap.
	 */
	private void inflateAllAlbums()
	{
		((ViewStub)rootView.findViewById(R.id.viewstub_view_all_albums)).inflate();

		layoutAllAlbums = rootView.findViewById(R.id.layout_view_all_albums);
		layoutAllAlbums.setVisibility(View.INVISIBLE);

		btnAllAlbums = (Button) rootView.findViewById(R.id.btn_all_albums);
		btnAllAlbums.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More")+" >");

		txtViewAlbums = (TextView) rootView.findViewById(R.id.txt_view_albums);
		txtViewAlbums.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_View_All_Albums"));

		gridAllAlbums = (ExpendGridView) rootView.findViewById(R.id.vgrid_all_albums);
		gridAllAlbums.setFocusable(false);
		gridAllAlbums.setNumColumns(2);
		gridAllAlbums.setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));
		gridAllAlbums.setVerticalSpacing(0);
		gridAllAlbums.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);

		albumsAdapter = new AlbumGridAdapter(this);
		albumsAdapter.setShowTitle(false);
		albumsAdapter.setShowSubtitle(true);
		albumsAdapter.setViewType(2);
		gridAllAlbums.setAdapter(albumsAdapter);

		btnAllAlbums.setOnClickListener(clickListener);

		gridAllAlbums.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FragRhapsodyAlbumDetail fragment = new FragRhapsodyAlbumDetail();
				// albums is assigned before the adapter gets its data, so the tapped position maps
				// directly into this list.
				fragment.setAlbum(albums.get(position));
				replaceFragment(getActivity(), R.id.vfrag, fragment, true);
			}
		});
	}

	/**
	 * Called once, from topTracksCallback, when the first non-empty track list arrives. It builds
	 * the expanded track list, its More button and the row tap that starts playback.
	 */
	private void inflateTopTracks()
	{
		((ViewStub)rootView.findViewById(R.id.viewstub_top_tracks)).inflate();

		layoutTopTracks = rootView.findViewById(R.id.layout_top_tracks);
		layoutTopTracks.setVisibility(View.INVISIBLE);

		btnTopTracks = (Button)rootView.findViewById(R.id.btn_top_tracks);
		btnTopTracks.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_More") + " >");

		tvTopTracks = (TextView)rootView.findViewById(R.id.tv_toptracks);
		tvTopTracks.setText(SkinStrings.getString(WAApplication.instance, 0, "napster_Top_Tracks"));

		listTopTracks = (ExpendListView)rootView.findViewById(R.id.vlist_top_tracks);
		listTopTracks.setDivider(new ColorDrawable(resources.getColor(R.color.percent_40_white)));
		listTopTracks.setDividerHeight(0);
		listTopTracks.setFocusable(false);

		topTracksAdapter = new TrackAdapter(this);
		topTracksAdapter.setMemberMode(memberMode);
		topTracksAdapter.setViewType(3);
		// Per-row actions report back through topTracksClickListener, which opens the options for
		// the chosen track.
		topTracksAdapter.setTrackLoadCallback(topTracksClickListener);
		listTopTracks.setAdapter(topTracksAdapter);

		btnTopTracks.setOnClickListener(clickListener);

		listTopTracks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tapped row starts the whole top-track list at that row rather than queueing
				// the single track.
				if(checkSubscriptionExpired()){
					return;
				}

				NapsterSourceItem item = new NapsterSourceItem();
				item.Name = artist.name;
				item.Source = getSourceName();
				item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;
				item.SearchUrl = String.format(RhapsodyUrls.getTopTracksUrl(), artist.id, "YOUR_NAPSTER_API_KEY", 100, 0);

				if(memberMode){
					selectAlarmMusic(item, position);
					return;
				}

				RhapsodyGetUserInfoItem userInfo = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
				if(userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")){
					item.isLogin = 1;
					item.userID = userInfo.username;
				}else{
					item.isLogin = 0;
				}

				// One placeholder AlbumInfo per top track gives the queue as many entries as the
				// list, so position selects the tapped track. For example, tapping the fifth of 20
				// tracks sends 20 entries and index 4.
				List<AlbumInfo> albums = new ArrayList<AlbumInfo>();
				for (int i = 0; i < topTracks.size(); i++) {
					albums.add(new AlbumInfo());
				}

				PlaybackService.play(item, albums, position);
				setLoadingIndicator(true);
			}
		});
	}

	/**
	 * Receives a track list and the index of the chosen track from the adapter. It converts every
	 * track for the options list and shows that list at the index, then sets which options are
	 * shown and loads buttons, favorites and status for the chosen track. index must fall inside
	 * ts.
	 */
	BaseTrackAdapter.TrackLoadCallback topTracksClickListener = new BaseTrackAdapter.TrackLoadCallback() {

        @Override
        public void onTracksLoaded(int index, List<RhapsodyTrack> ts) {
            if(ts == null || ts.size() == 0){
                return;
            }

            List<RhapsodyAlbumInfo> albums = new ArrayList<>();
            for (RhapsodyTrack track : ts) {
                albums.add(RhapsodyAlbumInfo.convert(track, getSourceName()));
            }

			showTrackList((List) albums, index);

            setOptionVisible(2, true);
            refreshTrackButtons(ts.get(index));
            fetchTracks(ts.get(index));
            refreshTrackFavorites(ts.get(index));
            fetchTrackStatus(ts.get(index));

            updatePlaylistMenu();
            setOptionVisible(9, true);
            setOptionVisible(10, true);
            setOptionVisible(13, false);
            setOptionVisible(14, false);

            onCancelClicked(rootView);
        }
    };


	/*
	 * Shows the content and hides the loading dialog once every request has finished.
	 */
	private void showIfAllLoaded()
	{
		// Every callback calls this on success and on error, so the page appears even when some
		// requests fail. Until all six flags are true, each call returns here.
		if(!bioLoaded || !artistLoaded || !topTracksLoaded || !albumsLoaded || !similarArtistsLoaded || !genreLoaded){
			return;
		}

		// A section can still be null because its stub is inflated only for non-empty data, and
		// such a section simply stays out of the page.
		if(artistInfoView != null){
			artistInfoView.setVisibility(View.VISIBLE);
		}

		if(layoutTopTracks != null){
			layoutTopTracks.setVisibility(View.VISIBLE);
		}

		if(layoutAllAlbums != null){
			layoutAllAlbums.setVisibility(View.VISIBLE);
		}

		if(layoutSimilarArtists != null){
			layoutSimilarArtists.setVisibility(View.VISIBLE);
		}

        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
	}

	/**
	 * A null result, or one with all four groups empty, still sets the flag and leaves the section
	 * uninflated. failures is reset on success and grows by one on each error.
	 */
	private RhapsodyCallbacks.ItemCallback<RhapsodyArtist2> similarArtistsCallback = new RhapsodyCallbacks.ItemCallback<RhapsodyArtist2>() {
		private int failures = 0;

		@Override
		public void onLoaded(RhapsodyArtist2 t) {
			failures = 0;

			if(t == null){
				similarArtistsLoaded = true;
				showIfAllLoaded();
				return;
			}

			if((t.firstGroup != null && t.firstGroup.size() != 0) ||
					(t.secondGroup != null && t.secondGroup.size() != 0) ||
					(t.thirdGroup != null && t.thirdGroup.size() != 0) ||
					(t.fourthGroup != null && t.fourthGroup.size() != 0)) {
				if(layoutSimilarArtists == null){
					inflateSimilarArtists();
				}
				// Kept for the grid click handler and for the More page opened from any of the
				// three More buttons.
				similarArtistsData = t;
				if(t.firstGroup != null && t.firstGroup.size() > 0) {
					similarArtistsAdapter.setArtists(t.firstGroup);
				}else if(t.secondGroup != null && t.secondGroup.size() > 0) {
					similarArtistsAdapter.setArtists(t.secondGroup);
				} else if(t.thirdGroup != null && t.thirdGroup.size() > 0) {
					similarArtistsAdapter.setArtists(t.thirdGroup);
				} else if(t.fourthGroup != null && t.fourthGroup.size() > 0) {
					similarArtistsAdapter.setArtists(t.fourthGroup);
				}

				similarArtistsLoaded = true;
				showIfAllLoaded();
				return;
			}

			similarArtistsLoaded = true;
			showIfAllLoaded();
		}

		@Override
		public void onError(Throwable e) {
			failures += 1;

			similarArtistsLoaded = true;
			showIfAllLoaded();

			if(failures >= 3){
				return;
			}
		}
	};

	/**
	 * An empty or null list sets the flag without inflating the albums section, so the page shows
	 * no albums block at all.
	 */
	private RhapsodyCallbacks.ListCallback<RhapsodyAlbum> albumsCallback = new RhapsodyCallbacks.ListCallback<RhapsodyAlbum>() {
		private int failures = 0;

		@Override
		public void onLoaded(List<RhapsodyAlbum> t) {
			failures = 0;

			if(t == null || t.size() == 0){
				albumsLoaded = true;
				showIfAllLoaded();
				return;
			}

			if(layoutAllAlbums == null){
				inflateAllAlbums();
			}

			// The list is kept for the grid click handler and the More page and is replaced on
			// each successful load.
			albums = t;
			albumsAdapter.setData(albums);
			albumsLoaded = true;
			showIfAllLoaded();
		}

		@Override
		public void onError(Throwable e) {
			failures += 1;
			albumsLoaded = true;
			showIfAllLoaded();
			if(failures >= 3){
				return;
			}
		}
	};

	/**
	 * An empty or null list sets the flag without inflating the section, which leaves topTracks
	 * null, so play, preset and row taps find no tracks.
	 */
	private RhapsodyCallbacks.ListCallback<RhapsodyTrack> topTracksCallback = new RhapsodyCallbacks.ListCallback<RhapsodyTrack>() {

		private int failures = 0;

		@Override
		public void onLoaded(List<RhapsodyTrack> t) {
			failures = 0;

			if(t == null || t.size() == 0){
				topTracksLoaded = true;
				showIfAllLoaded();
				return;
			}

			if(layoutTopTracks == null){
				inflateTopTracks();
			}

			// Stored before the play check so that isTopTrackPlaying can set the header icon from
			// the device state for these tracks.
			topTracks = t;
			topTracksAdapter.setTracks(topTracks);
			isTopTrackPlaying(topTracks);

			topTracksLoaded = true;
			showIfAllLoaded();
		}

		@Override
		public void onError(Throwable e) {
			failures += 1;

			topTracksLoaded = true;
			showIfAllLoaded();

			if(failures >= 3){
				return;
			}
		}
	};

	/**
	 * The response is a JSON string, and only its bio field is used.
	 */
	private RhapsodyCallbacks.ItemCallback<String> bioCallback = new RhapsodyCallbacks.ItemCallback<String>() {

		private int failures = 0;

		@Override
		public void onLoaded(String t) {
			failures = 0;

			// The flag is set before parsing, so a malformed response still lets the page appear,
			// with an empty bio.
			bioLoaded = true;
			showIfAllLoaded();

			try {
				JSONObject json = new JSONObject(t);
				if(json.has("bio")){
					bioText = json.getString("bio");
					// Tint the links in the bio with the theme color.
					String bioText2 = bioText.replaceAll("<a", "<font color='"+ColorUtils.toHex(ThemeColors.colorOverlay)+"'><a");
					// Each closing anchor also closes the font tag and gains a space. For example,
					// <a href=x>Name</a> becomes <font color='…'><a href=x>Name</a> </font>.
					String bioText3 = bioText2.replaceAll("/a>", "/a> </font>");
					tvBio.setText(Html.fromHtml(bioText3));
				}else{
					setTextSafe(tvBio, "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				setTextSafe(tvBio, "");
			}
		}

		@Override
		public void onError(Throwable e) {
			bioLoaded = true;
			showIfAllLoaded();

			setTextSafe(tvBio, "");

			failures += 1;
			if(failures >= 3){
				return;
			}
		}
	};

	/**
	 * On error, both the artist and genre flags are set because no genre lookup will follow.
	 */
	private RhapsodyCallbacks.ItemCallback<RhapsodyArtist> artistCallback = new RhapsodyCallbacks.ItemCallback<RhapsodyArtist>() {

		private int failures = 0;

		@Override
		public void onLoaded(RhapsodyArtist t) {
			failures = 0;

			artistLoaded = true;
			showIfAllLoaded();

			// The fetched record replaces the one passed to setArtist, so later plays, presets and
			// pages use it. t is read without a null check.
			FragRhapsodyArtistDetail.this.artist = t;

			// Without a genre, the genre flag is set here so that showIfAllLoaded is not left
			// waiting.
			if(t.genre != null){
				loadGenreName(t);
			}else{
				genreLoaded = true;
				showIfAllLoaded();
			}
		}

		@Override
		public void onError(Throwable e) {
			artistLoaded = true;
			genreLoaded = true;
			showIfAllLoaded();

			failures += 1;
			if(failures >= 3){
				return;
			}
		}
	};

	/**
	 * Used only when the artist's genre is not found in the locally held genre tree.
	 */
	private RhapsodyCallbacks.ItemCallback<RhapsodyGenre> genreCallback = new RhapsodyCallbacks.ItemCallback<RhapsodyGenre>() {

		private int failures = 0;

		@Override
		public void onLoaded(RhapsodyGenre t) {
			failures = 0;

			setTextSafe(tvGenreName, t.genreName);

			genreLoaded = true;
			showIfAllLoaded();
		}

		@Override
		public void onError(Throwable e) {
			genreLoaded = true;
			showIfAllLoaded();

			failures += 1;
			if(failures >= 3){
				return;
			}
		}
	};

	/**
	 * Looks the genre up in the locally held genre tree first and fetches it only when it is
	 * absent. Both paths end with genreLoaded set. It reads the id from the artist field, which
	 * artistCallback has just set to t, so both refer to the same record.
	 */
	private void loadGenreName(RhapsodyArtist t)
	{
		RhapsodyGenre genre = findGenre(artist.genre.id);
		if(genre != null){
			setTextSafe(tvGenreName, genre.genreName);
			genreLoaded = true;
			showIfAllLoaded();

		}else{
			PlaylistService.fetchGenre(t.genre.id, genreCallback);
		}
	}

	/**
	 * Returns null when no genres are held yet, which makes loadGenreName fetch the genre.
	 */
	private RhapsodyGenre findGenre(String id)
	{
		RhapsodyGenreAction gAction = RhapsodyGenreAction.getInstance();
		List<RhapsodyGenre> list = gAction.getGenres();
		if(list == null || list.size() == 0){
			return null;
		}

		return searchGenre(id, list);
	}

	// Depth-first search through the genre tree.
	private RhapsodyGenre searchGenre(String id, List<RhapsodyGenre> list)
	{
		// Each node is checked before its children, and the first match in that order is returned.
		// The method returns null when no node anywhere in the tree matches.
		for (int i = 0; i < list.size(); i++) {
			RhapsodyGenre genre = list.get(i);
			if(genre.genreId.equals(id)){
				return genre;
			}

			if(genre.children != null && genre.children.size()>0) {
				RhapsodyGenre rhapsodyGenre = searchGenre(id, genre.children);
				if(rhapsodyGenre != null) return rhapsodyGenre;
			}
		}

		return null;
	}

	/**
	 * When a message reports that a fragment was hidden, the track list and the header icon are
	 * refreshed in a runnable posted to the handler, since the play state may have changed while
	 * this page was covered.
	 */
	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);

		if (data instanceof MessageMenuObject && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(topTracksAdapter != null){
						topTracksAdapter.notifyDataSetChanged();
					}

					// Runs even when topTracks is null, in which case isTopTrackPlaying sets the
					// icon to STOPPED if this source is the one playing.
					isTopTrackPlaying(topTracks);
				}
			});
		}
	}

	/**
	 * Skips null views and null text, so callbacks can run before the matching view exists, and a
	 * null name leaves the old text in place.
	 */
	private void setTextSafe(TextView view, String text)
	{
		if(view != null && text != null){
			view.setText(text);
		}
	}
}
