/*
 * Builds the main browse screen for a streaming-music source: a slide menu, four tiles (a
 * top-tracks tile, a rotating featured tile, an album tile and an artist tile) and two genre grids
 * that are both filled from one category request. The layout is built once per fragment instance.
 * After the activity is created, a request goes out for each section whose data is missing. Every
 * callback sets that section's static loaded flag and calls checkAllLoaded, which turns the shared
 * loading dialog off only when all six flags are true. One click listener routes taps to
 * navigation, playback or the logout dialog. Playback hands a NapsterSourceItem either to the
 * alarm picker activity when alarmMode is set, or to PlaybackService. A FeaturedRotator thread
 * changes the featured post every five seconds until onDestroy stops it.
 */
package com.galsaza.view.pagesmsccontent.rhapsody;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRScrollView;
import com.zalsabex.SkinStrings;
import com.galsaza.action.rhapsody.RhapsodyUrls;
import com.galsaza.AudioCast.R;
import com.galsaza.action.rhapsody.PlaylistService;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyAction;
import com.galsaza.action.rhapsody.RhapsodyApi;
import com.galsaza.action.rhapsody.RhapsodyCallbacks;
import com.galsaza.action.rhapsody.RhapsodyGenreAction;
import com.galsaza.adapter.rhapsody.RhapsodyCategoryAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyGenreAdapter;
import com.galsaza.adapter.rhapsody.RhapsodySlideMenuAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.rhapsody.NapsterSourceItem;
import com.galsaza.model.rhapsody.RhapsodyAlbum;
import com.galsaza.model.rhapsody.RhapsodyArtist;
import com.galsaza.model.rhapsody.RhapsodyCategory;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyLogoutResult;
import com.galsaza.model.rhapsody.RhapsodyPost;
import com.galsaza.model.rhapsody.RhapsodyTrack;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.custom_view.ExpendGridView;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Relies on fields inherited from FragRhapsodyBase (rootView, userId, handler, alarmMode,
 * scrollView, resources), so the base class must set them before these lifecycle methods run.
 */
public class FragRhapsodyMainContent extends FragRhapsodyBase {
	
	/**
	 * These are static, so one set is shared by every instance of this fragment for the life of
	 * the process. Each flag is set back to false when its section is requested again.
	 */
	private static boolean newReleasesLoaded;
	private static boolean featuredLoaded;
	private static boolean popularLoaded;
	private static boolean artistsLoaded;
	private static boolean browseGenresLoaded;
	/**
	 * browseGenresLoaded is set by showBrowseGenres, which fills browseGenresMoreGrid, and this
	 * flag is set by showGenresMore, which fills allGenresGrid. Both are cleared together because
	 * a single category request feeds both grids.
	 */
	private static boolean browseGenresMoreLoaded;

	/**
	 * Created in initViews. The slide menu's item listener marks the tapped entry as selected on
	 * it before switching fragments.
	 */
	private RhapsodySlideMenuAdapter slideMenuAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// userInfo starts out null on each new instance, so this lookup runs on the first create.
		// initViews reads userInfo.username without a check, so the lookup has to return an object
		// before onCreateView runs.
		if (userInfo == null) {
			userInfo = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept after its first build, so a fragment coming back from the back stack
		// reuses it and these three setup calls run only once. initViews must come first because
		// bindListeners and initData use the fields it assigns.
		if (rootView == null) {
			// Inflated with no parent; the fragment framework attaches the returned view to the
			// container itself.
			rootView = inflater.inflate(
					R.layout.frag_rhapsody_main, null);
			initViews();
			bindListeners();
			initData();
		}

		return rootView;
	}

	private Button backButton = null;	
	private TextView titleView = null;

	private Button moreButton = null;

	// 侧滑菜单
	private LinearLayout slideMenuLayout = null;
	/**
	 * Package-private, and the only view that initData touches (it gets a background drawable).
	 */
	RelativeLayout slideContentLayout;
	private ListView slideMenuList = null;
	private ImageView slideMenuToggle = null;
	private TextView loginUsernameView = null;
	private TextView headerUsernameView = null;
	private TextView logoutView = null;
	private RelativeLayout listenerNetworkLayout;
	private ImageView listenerNetworkImage;
	private ImageButton listenerNetworkPlay;
	private TextView listenerNetworkLabel;
	private RelativeLayout featuredLayout;
	private ImageView featuredImage;
	private ImageButton featuredPlay;
	private TextView featuredViewMore;
	private TextView featuredTitle;
	private TextView featuredLabel;
	private RelativeLayout newForYouLayout;
	private ImageView newForYouImage;
	private TextView newForYouLabel;
	private RelativeLayout popularLayout;
	private ImageView popularImage;
	private TextView popularLabel;
	private LinearLayout browseGenresMoreLayout;
	private ExpendGridView browseGenresMoreGrid;
	private TextView browseGenresMoreTitle;
	private LinearLayout genresLayout;
	private ExpendGridView allGenresGrid;
	/**
	 * Account info for this source, loaded in onCreate and shown as the username in both the bar
	 * label and the menu header.
	 */
	private RhapsodyGetUserInfoItem userInfo;
	
	
	@Override
	public void initViews() {

		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		// Assigns the scroll view field inherited from the base class.
		scrollView = (PTRScrollView) rootView.findViewById(R.id.main_view);

		slideMenuLayout = (LinearLayout) rootView
				.findViewById(R.id.layout_slide_menu);
		slideContentLayout = (RelativeLayout) rootView.findViewById(R.id.vslidecontent);
		slideMenuList = (ListView) rootView.findViewById(R.id.slide_menu_list);
		slideMenuToggle = (ImageView) rootView.findViewById(R.id.slide_menu);
		
		loginUsernameView = (TextView) rootView
				.findViewById(R.id.login_username);
		loginUsernameView.setFocusable(true);
		loginUsernameView.setFocusableInTouchMode(true);

		listenerNetworkLayout = (RelativeLayout) rootView.findViewById(R.id.listener_network);
		listenerNetworkImage = (ImageView) rootView.findViewById(R.id.listener_network_img);
		listenerNetworkImage.setScaleType(ScaleType.FIT_XY);
		listenerNetworkPlay = (ImageButton) rootView.findViewById(R.id.listener_network_play);
		listenerNetworkLabel = (TextView)rootView.findViewById(R.id.tv_listener_network);
		// On-screen labels are looked up by key through SkinStrings instead of Android string
		// resources.
		listenerNetworkLabel.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_LISTENER_NETWORK"));

		featuredLayout = (RelativeLayout) rootView.findViewById(R.id.featured);
		featuredImage = (ImageView) rootView.findViewById(R.id.featured_img);
		featuredImage.setScaleType(ScaleType.FIT_XY);
		featuredPlay = (ImageButton) rootView.findViewById(R.id.featured_play);
		featuredViewMore = (TextView) rootView.findViewById(R.id.featured_view_more);
		featuredTitle = (TextView) rootView.findViewById(R.id.featured_title);
		featuredLabel = (TextView) rootView.findViewById(R.id.tv_featured);
		featuredLabel.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_Featured").toUpperCase());
		featuredViewMore.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_VIEW_MORE_FEATURED_MUSIC"));
		
		newForYouLayout = (RelativeLayout) rootView.findViewById(R.id.new_for_you);
		newForYouImage = (ImageView) rootView.findViewById(R.id.new_for_you_img);
		newForYouImage.setScaleType(ScaleType.FIT_XY);
		newForYouLabel = (TextView)rootView.findViewById(R.id.tv_newforyou);
		newForYouLabel.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_NEW_FOR_YOU"));

		popularLayout = (RelativeLayout) rootView.findViewById(R.id.popular);
		popularImage = (ImageView) rootView.findViewById(R.id.popular_img);
		popularImage.setScaleType(ScaleType.FIT_XY);
		popularLabel = (TextView)rootView.findViewById(R.id.tv_popular);
		popularLabel.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_POPULAR"));

		// The title text depends on isRhapsody(), one of the branches that switch this screen
		// between the two account types it serves.
		if (isRhapsody()) {
			titleView.setText("Napster".toUpperCase());;
		} else {
			titleView.setText("Aldi Life Musik".toUpperCase());;
		}
		
		
		moreButton.setVisibility(View.VISIBLE);
		// The cast requires the more button's parent to be a RelativeLayout, or it throws
		// ClassCastException. The LinearLayout WRAP_CONTENT constant still works here because it
		// is the shared ViewGroup.LayoutParams value (-2).
		RelativeLayout.LayoutParams rp=(RelativeLayout.LayoutParams) moreButton.getLayoutParams();
		rp.width=LinearLayout.LayoutParams.WRAP_CONTENT;
		rp.height=LinearLayout.LayoutParams.WRAP_CONTENT;
		moreButton.setLayoutParams(rp);
		initPageView(rootView);
		View headerView = View.inflate(getActivity(),
				R.layout.rhapsody_slidemenu_header, null);
		// The header is added as non-selectable, and before setAdapter, because older Android
		// releases reject addHeaderView once an adapter is set. Item positions in the list
		// therefore start after this header.
		slideMenuList.addHeaderView(headerView, null, false);
		
		loginUsernameView.setText(userInfo.username);

		slideMenuAdapter = new RhapsodySlideMenuAdapter();
		slideMenuList.setAdapter(slideMenuAdapter);

		// The header's own views are found inside headerView, since they are not part of rootView.
		headerUsernameView = (TextView) headerView
				.findViewById(R.id.slidemenu_login_username);
		logoutView = (TextView) headerView.findViewById(R.id.logout);
		logoutView.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_Logout").toLowerCase());
		headerUsernameView.setText(userInfo.username);

	}

	@Override
	public void bindListeners() {

		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
		slideMenuToggle.setOnClickListener(clickListener);
		logoutView.setOnClickListener(clickListener);
		slideMenuLayout.setOnClickListener(clickListener);
		slideMenuList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Removes the header offset. With one header, tapping the first menu row gives 1 -
				// 1 = 0 (My Music) and the second row gives 1 (Featured). Tapping the header gives
				// a negative value and is ignored, and rows from 2 onward do nothing.
				position = position - slideMenuList.getHeaderViewsCount();
				if (position < 0) return;

				if (position == 0) {
					slideMenuAdapter.setSelectedItem(SkinStrings.getString(WAApplication.instance, 0,"napster_My_Music"));
					FragRhapsodyMyMusic myMusic = new FragRhapsodyMyMusic();
					replaceFragment(getActivity(),
							R.id.vfrag, myMusic, true);
				} else if (position == 1) {
					slideMenuAdapter.setSelectedItem(SkinStrings.getString(WAApplication.instance, 0,"napster_Featured"));
					FragRhapsodyFeatured featured = new FragRhapsodyFeatured();
					replaceFragment(getActivity(),
							R.id.vfrag, featured, true);
				}
			}
		});
		
		listenerNetworkLayout.setOnClickListener(clickListener);
		listenerNetworkPlay.setOnClickListener(clickListener);
		featuredLayout.setOnClickListener(clickListener);
		featuredPlay.setOnClickListener(clickListener);
		featuredViewMore.setOnClickListener(clickListener);
		featuredTitle.setOnClickListener(clickListener);
		newForYouLayout.setOnClickListener(clickListener);
		popularLayout.setOnClickListener(clickListener);
	}

	@Override
	public void initData() {
		// Data loading does not start here; it starts in onActivityCreated. This only styles the
		// content background.
		enablePullToRefresh();
	}

	/**
	 * 设置侧滑内容区背景
	 */
	private void enablePullToRefresh() {
		// Applies the background drawable only when both the layout and the drawable exist;
		// otherwise it leaves the layout's own background.
		if (slideContentLayout != null) {
			Drawable drawable = resources
					.getDrawable(R.drawable.sourcemanage_iheartregistered_007_1);
			if (drawable != null) {
				slideContentLayout.setBackground(drawable);
			}
		}
	}
	
	/**
	 * Compares the tapped view by identity with the stored fields, and the first match wins. On
	 * the featured tile, the title opens the post detail, the play button plays it, and the tile
	 * body or "view more" opens the full featured list. Views that match nothing are ignored.
	 */
	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {

			if (arg0 == backButton) {
				goBack();
			} else if (arg0 == moreButton) {
				FragRhapsodySearch search = new FragRhapsodySearch();
				replaceFragment(getActivity(), R.id.vfrag, search, true);
			} else if (arg0 == slideMenuToggle) {
				if (slideMenuLayout.getVisibility() == View.VISIBLE) {
					slideMenuLayout.setVisibility(View.GONE);
				} else {
					slideMenuLayout.setVisibility(View.VISIBLE);
				}
			} else if (arg0 == slideMenuLayout) {
				// A tap on the menu's outer layout closes it. Taps on list rows go to the item
				// listener instead.
				slideMenuLayout.setVisibility(View.GONE);
			} else if (arg0 == logoutView) {
				showUpgradeDialog();
			} else if (arg0 == listenerNetworkLayout || arg0 == listenerNetworkPlay) {
				playNewReleases();
			} else if (arg0 == featuredTitle) {
				openFeaturedDetail();
			} else if (arg0 == featuredPlay) {
				playFeatured();
			} else if (arg0 == featuredViewMore || arg0 == featuredLayout) {
				FragRhapsodyFeatured featured = new FragRhapsodyFeatured();
				replaceFragment(getActivity(), R.id.vfrag, featured, true);
			} else if (arg0 == newForYouLayout) {
				FragRhapsodyNewReleases newReleases = new FragRhapsodyNewReleases();
				replaceFragment(getActivity(), R.id.vfrag, newReleases, true);
			} else if (arg0 == popularLayout) {
				FragRhapsodyPopular popularReleases = new FragRhapsodyPopular();
				replaceFragment(getActivity(), R.id.vfrag, popularReleases, true);
			}
		}

	};

	private MessageDialog logoutDialog = null;
	/**
	 * Despite its name, this shows the logout confirmation. Any dialog from an earlier call that
	 * is still showing is dismissed first, so only one confirmation is open at a time.
	 */
	private void showUpgradeDialog() {

		if (logoutDialog != null && logoutDialog.isShowing()) {
			logoutDialog.dismiss();
			logoutDialog = null;
		}

		logoutDialog = new MessageDialog(getActivity(),
				R.style.CustomDialog);

		logoutDialog.show();

		logoutDialog.setTitle(SkinStrings.getString(WAApplication.instance, 0,"napster_Logout"));
		logoutDialog.setMessage(SkinStrings.getString(WAApplication.instance, 0,"napster_Would_you_like_to_log_out_"));
		logoutDialog.setCancelTextAndColor(SkinStrings.getString(WAApplication.instance, 0,"napster_Cancel"), ThemeColors.colorPrimary);
		logoutDialog.setOptionTextAndColor(SkinStrings.getString(WAApplication.instance, 0,"napster_Log_Out"), ThemeColors.colorPrimary);
		logoutDialog.setTwoButtonMode(true);
		logoutDialog.setCanceledOnTouchOutside(false);

		logoutDialog.setButtonListener(new MessageDialog.DialogButtonListener() {

			@Override
			public void onConfirm() {
				// Set before logging out so that dismissPendingDialogs, if the logout triggers it,
				// skips the "account logged out" notice for a logout the user chose.
				RhapsodyApi.logoutRequested = true;
				logout();
				logoutDialog.dismiss();
			}

			@Override
			public void onCancel() {
				logoutDialog.dismiss();
			}

		});
	}

	private void logout() {
		// Calls the account action with the inherited userId and the current source name, and
		// routes its result to the two callbacks below.
		showLoading(SkinStrings.getString(WAApplication.instance, 0,"napster_Logging_out___"), true, 10000);
		RhapsodyAction.getInstance().logout(userId, getSourceName(), new RhapsodyAction.LogoutCallback() {

			@Override
			public void onSuccess(RhapsodyLogoutResult object) {
				// The dialog is turned off directly, while the back-stack change and the switch to
				// the login screen are posted through handler.
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The host activity type depends on alarmMode, and a host of the other
						// type would throw ClassCastException. Clearing the stack first means Back
						// from the login screen cannot return to signed-in pages; the login
						// fragment is also not added to the back stack (false).
						if(alarmMode) {
							((AlarmMusicSelectActivity) getActivity()).clearFragmentStack();
						} else {
							((MusicContentPagersActivity)getActivity()).clearBackStack();
						}
						FragRhapsodyLogin login = new FragRhapsodyLogin();
						FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, login, false);
					}
				});
			}

			@Override
			public void onFailure(Throwable error) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0,"napster_Log_out_failed"));
				// Resetting the flag means a later logout that the user did not start will show
				// the notice again.
				RhapsodyApi.logoutRequested = false;
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Makes the activity's footer visible again whenever this screen's activity is created.
		FragMenuContentCT.setFooterHidden(getActivity(), false);
		
		// Runs 150 ms later, through handler. A section is requested only if its list is still
		// missing, so a reused instance whose lists are filled sends nothing. Each request clears
		// its flag just before it starts, so checkAllLoaded keeps waiting until that callback
		// arrives.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (newReleases == null || newReleases.size() == 0) {
					showLoading(SkinStrings.getString(WAApplication.instance, 0,"napster_Please_wait"), true, 10000);
					newReleasesLoaded = false;
					PlaylistService.requestTracks(1, 0, newReleasesCallback);
				}
				if (featuredList == null || featuredList.size() < 3) {
					showLoading(SkinStrings.getString(WAApplication.instance, 0,"napster_Please_wait"), true, 10000);
					featuredLoaded = false;
					// Asks for 3 posts. That is the minimum featuredCallback accepts and the
					// number FeaturedRotator cycles through.
					PlaylistService.requestPosts(3, 0, featuredCallback);
				}
				if (popularList == null || popularList.size() == 0) {
					showLoading(SkinStrings.getString(WAApplication.instance, 0,"napster_Please_wait"), true, 10000);
					popularLoaded = false;
					PlaylistService.loadAlbums(1, 0, popularCallback);
				}
				if (artistList == null || artistList.size() == 0) {
					showLoading(SkinStrings.getString(WAApplication.instance, 0,"napster_Please_wait"), true, 10000);
					artistsLoaded = false;
					PlaylistService.getArtists(1, 0, artistCallback);
				}
				if (browseGenres == null || browseGenres.size() == 0) {
					showLoading(SkinStrings.getString(WAApplication.instance, 0,"napster_Please_wait"), true, 10000);
					browseGenresLoaded = false;
					browseGenresMoreLoaded = false;
					// One category request serves both genre grids, so both of their flags are
					// cleared.
					PlaylistService.requestCategories(genresCallback);
				}
			}
		}, 150);
	}
	
	List<RhapsodyTrack> newReleases = null;
	RhapsodyCallbacks.ListCallback<RhapsodyTrack> newReleasesCallback = new RhapsodyCallbacks.ListCallback<RhapsodyTrack>() {

		@Override
		public void onSuccess(List<RhapsodyTrack> trackList) {
			// An empty or null result leaves newReleases untouched, so the next onActivityCreated
			// asks again. The flag is still set so the loading dialog can close.
			if (trackList == null || trackList.size() == 0) {
				newReleasesLoaded = true;
				checkAllLoaded();
				return;
			}
			newReleases = trackList;
			loadNewReleaseImage();
			newReleasesLoaded = true;
			checkAllLoaded();
		}

		@Override
		public void onFailure(Throwable error) {
			newReleasesLoaded = true;
			checkAllLoaded();
		}
	};
	
	List<RhapsodyPost> featuredList = null;
	RhapsodyPost currentFeatured = null;
	RhapsodyCallbacks.ListCallback<RhapsodyPost> featuredCallback = new RhapsodyCallbacks.ListCallback<RhapsodyPost>() {

		@Override
		public void onSuccess(List<RhapsodyPost> trackList) {
			// Fewer than 3 posts are ignored. featuredList stays as it was, no rotator starts, and
			// the featured tile keeps whatever the layout showed.
			if (trackList == null || trackList.size() < 3) {
				featuredLoaded = true;
				checkAllLoaded();
				return;
			}
			featuredList = trackList;
			loadFeatured();
			featuredLoaded = true;
			checkAllLoaded();
		}

		@Override
		public void onFailure(Throwable error) {
			featuredLoaded = true;
			checkAllLoaded();
		}
	};
	
	/**
	 * At most one rotator exists per fragment. loadFeatured creates it and onDestroy stops it.
	 */
	FeaturedRotator featuredRotator = null;
	
	List<RhapsodyAlbum> popularList = null;
	RhapsodyCallbacks.ListCallback<RhapsodyAlbum> popularCallback = new RhapsodyCallbacks.ListCallback<RhapsodyAlbum>() {
		@Override
		public void onSuccess(List<RhapsodyAlbum> trackList) {
			// Stores the result even when it is null or empty. loadPopularImage guards against
			// that, and a null or empty list is requested again the next time.
			popularList = trackList;
			loadPopularImage();
			popularLoaded = true;
			checkAllLoaded();
		}
		@Override
		public void onFailure(Throwable error) {
			popularLoaded = true;
			checkAllLoaded();
		}
	};
	
	List<RhapsodyArtist> artistList = null;
	RhapsodyCallbacks.ListCallback<RhapsodyArtist> artistCallback = new RhapsodyCallbacks.ListCallback<RhapsodyArtist>() {
		@Override
		public void onSuccess(List<RhapsodyArtist> trackList) {
			artistList = trackList;
			loadArtistImage();
			artistsLoaded = true;
			checkAllLoaded();
		}
		@Override
		public void onFailure(Throwable error) {
			artistsLoaded = true;
			checkAllLoaded();
		}
	};

	List<RhapsodyCategory> browseGenres = null;
	List<RhapsodyCategory> browseGenresMore = null;
	RhapsodyCallbacks.ListCallback<RhapsodyCategory> genresCallback = new RhapsodyCallbacks.ListCallback<RhapsodyCategory>() {
		@Override
		public void onSuccess(List<RhapsodyCategory> itempList) {
			// On success, the flag setting is left to the two show methods, which set their own
			// flags on every path, including empty input.
			showBrowseGenres(itempList);
			showGenresMore(itempList);
		}
		@Override
		public void onFailure(Throwable error) {
			browseGenresLoaded = true;
			browseGenresMoreLoaded = true;
			checkAllLoaded();
		}
	};

	/**
	 * Only the first track is used. Its album id is formatted into the image-server URL template
	 * at 500x500, and nothing is loaded when there is no track or no album.
	 */
	private void loadNewReleaseImage() {
		if (newReleases == null || newReleases.size() == 0) return;
		RhapsodyTrack firstNewRelease = newReleases.get(0);
		if (firstNewRelease != null && firstNewRelease.album != null) {
			String url = String.format("https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1", firstNewRelease.album.id);
			loadImageResource(listenerNetworkImage, url);
		}
	}
	
	
	/**
	 * Used only in alarm mode, and requires the host to be AlarmMusicSelectActivity. Only the
	 * item's SearchUrl and Name are carried into the AlarmMusicItem passed to selectAlbum.
	 */
	private void playItem(SourceItemBase item) {
		org.teleal.cling.support.playqueue.callback.model.PlayListInfo media = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
		media.searchUrl = item.SearchUrl;
		AlarmMusicItem alarmMusicItem = new AlarmMusicItem(getSourceName(), media);
		alarmMusicItem.setName(item.Name);
		((AlarmMusicSelectActivity) getActivity()).selectAlbum(alarmMusicItem);
	}
	
	private void playNewReleases() {
		// The subscription check is skipped in alarm mode, where the item is only picked, not
		// played.
		if (!alarmMode && checkSubscriptionExpired()) return;
		// At least one loaded, non-null track is required, although the item plays the top-tracks
		// URL rather than that track.
		if (newReleases == null || newReleases.size() == 0) return;
		RhapsodyTrack track = newReleases.get(0);
		if (track == null) return;
		
		NapsterSourceItem item = new NapsterSourceItem();
		item.Name = "rhapsody top tracks";
		item.Source = getSourceName();
		item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;;
		// The URL template is filled with the key and the values 100 and 0.
		item.SearchUrl = String.format(RhapsodyApi.getTopTracksUrl(), "YOUR_NAPSTER_API_KEY", 100, 0);


		if(alarmMode) {
			playItem(item);
		} else {
			// Uses the account lookup that takes only the source name. Accounts whose msg equals
			// "Auto_Define" are sent with isLogin 1 and their username as userID; all other
			// accounts are sent with isLogin 0.
			RhapsodyGetUserInfoItem rGetUserInfoItem = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
			if(rGetUserInfoItem != null && rGetUserInfoItem.msg != null && rGetUserInfoItem.msg.equals("Auto_Define")) {
				item.isLogin = 1;
				item.userID = rGetUserInfoItem.username;
			} else {
				item.isLogin = 0;
			}

			// Sends a single empty AlbumInfo at index 0 and then turns on the loading indicator.
			// The same steps appear in playFeatured and FeaturedPlayCallback.
			PlaybackService.play(item, Arrays.asList(new AlbumInfo()), 0,
					new Object[]{});

			setLoadingIndicator(true);
		}
	}
	
	/**
	 * Starts the rotator once, then prefetches every post with autoPlay off. That fills
	 * featuredCache so a later play tap can start without waiting for a request.
	 */
	private void loadFeatured() {
		if (featuredList == null || featuredList.size() < 3) return;
		if (featuredRotator == null) {
			featuredRotator = new FeaturedRotator();
			featuredRotator.start();
		}
		for (int i = 0; i < featuredList.size(); i++) {
			PlaylistService.getPost(featuredList.get(i).id, new FeaturedPlayCallback(false), true);
		}
	}
	
	private void openFeaturedDetail() {
		// currentFeatured is set by the rotator thread, so taps before its first pass do nothing.
		if (currentFeatured == null) return;
		FragRhapsodyPostDetail detail = new FragRhapsodyPostDetail();
		detail.setPost(currentFeatured);
		FragRhapsodyBase.replaceFragment(getActivity(), R.id.vfrag,
				detail, true);
	}
	
	/**
	 * Three outcomes. On a cache hit with playlists, the first playlist plays at once. On a cache
	 * hit without playlists, or a cache miss, the post is fetched again with autoPlay on, and the
	 * callback plays it when it arrives. For example, a tap made before the prefetch returns takes
	 * the miss path.
	 */
	private void playFeatured() {
		if (currentFeatured == null) return;
		if (!alarmMode && checkSubscriptionExpired()) return;
		
		// Check if this instance already exists
		if (featuredCache.get(currentFeatured.id) != null) {
			RhapsodyPost playlist = featuredCache.get(currentFeatured.id);
			if (playlist.playlists == null || playlist.playlists.size() == 0) {
				PlaylistService.getPost(currentFeatured.id, new FeaturedPlayCallback(true), false);
				return;
			}

			NapsterSourceItem item = new NapsterSourceItem();
			item.Name = playlist.name;
			item.Source = getSourceName();
			item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;;
			item.SearchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), playlist.playlists.get(0).id, "YOUR_NAPSTER_API_KEY");
			

			if(alarmMode) {
				playItem(item);
			} else {

				RhapsodyGetUserInfoItem rGetUserInfoItem = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
				if(rGetUserInfoItem != null && rGetUserInfoItem.msg != null && rGetUserInfoItem.msg.equals("Auto_Define")) {
					item.isLogin = 1;
					item.userID = rGetUserInfoItem.username;
				} else {
					item.isLogin = 0;
				}

				PlaybackService.play(item, Arrays.asList(new AlbumInfo()), 0,
						new Object[]{});

				setLoadingIndicator(true);
			}
		} else {
			PlaylistService.getPost(currentFeatured.id, new FeaturedPlayCallback(true), false);
		}
	}
	
	/**
	 * Handles one post request. Only posts that have playlists are cached, under the callback key.
	 * playFeatured looks entries up by post id, so a cache hit needs that key to be the id.
	 */
	class FeaturedPlayCallback implements RhapsodyCallbacks.KeyedCallback<RhapsodyPost, String> {

		private final boolean autoPlay;
		public FeaturedPlayCallback(boolean autoPlay) {
			this.autoPlay = autoPlay;
		}
		
		@Override
		public void onSuccess(RhapsodyPost object, String key) {
			// Posts without playlists are neither cached nor played. onFailure does nothing, so a
			// later play tap simply requests the post again.
			if (object.playlists == null || object.playlists.size() == 0) return;
			featuredCache.put(key, object);
			if (!autoPlay) return;
			NapsterSourceItem item = new NapsterSourceItem();
			item.Name = object.name;
			item.Source = getSourceName();
			item.loginUserName = RhapsodyAccountManager.getInstance().getUserInfo(userId, getSourceName()).username;;
			item.SearchUrl = String.format(RhapsodyUrls.playlistTracksFormat(), object.playlists.get(0).id, "YOUR_NAPSTER_API_KEY");


			if(alarmMode) {
				playItem(item);
			} else {

				RhapsodyGetUserInfoItem rGetUserInfoItem = RhapsodyAccountManager.getInstance().getUserInfo(getSourceName());
				if(rGetUserInfoItem != null && rGetUserInfoItem.msg != null && rGetUserInfoItem.msg.equals("Auto_Define")) {
					item.isLogin = 1;
					item.userID = rGetUserInfoItem.username;
				} else {
					item.isLogin = 0;
				}

				PlaybackService.play(item, Arrays.asList(new AlbumInfo()), 0,
						new Object[]{});

				setLoadingIndicator(true);
			}
		}
		@Override
		public void onFailure(Throwable error, String key) {
		}
	}
	
	/**
	 * A per-fragment cache of fetched featured posts, filled by FeaturedPlayCallback and read by
	 * playFeatured.
	 */
	private Map<String, RhapsodyPost> featuredCache = new HashMap<String, RhapsodyPost>();
	/**
	 * Each pass takes featuredList.get(index % 3), posts a title-and-image update through handler,
	 * then sleeps 5 seconds. Indexes 0, 1, 2, 3 give posts 0, 1, 2, 0, so only the first three
	 * posts are shown. running is volatile so that setRunning(false) from onDestroy is seen, and
	 * the loop ends after its current sleep.
	 */
	class FeaturedRotator extends Thread {
		private volatile boolean running = true;
		public void setRunning(boolean running) {
			this.running = running;
		}
		
		@Override
		public void run() {
			super.run();
			int index = 0;
			while (running) {
				if (featuredList == null) continue;
				// Written on this thread and read by the click handlers on the UI side through
				// openFeaturedDetail and playFeatured.
				currentFeatured = featuredList.get(index % 3);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Reads currentFeatured at the moment the posted runnable runs, not when
						// it was posted.
						featuredTitle.setText(currentFeatured.name);
						loadImageResource(featuredImage, currentFeatured.imageUrl);
					}
				});
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				index++;
			}
		}
	}
	
	/**
	 * The popular album list fills newForYouImage, and a tap on that tile opens
	 * FragRhapsodyNewReleases. The check requires images to be non-null, but the URL is built from
	 * the album id.
	 */
	private void loadPopularImage() {
		if (popularList == null || popularList.size() == 0) return;
		RhapsodyAlbum firstAlbum = popularList.get(0);
		if (firstAlbum != null && firstAlbum.images != null) {
			String url = String.format("https://api.napster.com/imageserver/v2/albums/%s/images/500x500.png?montage=1x1", firstAlbum.id);
			loadImageResource(newForYouImage, url);
		}
	}
	
	/**
	 * The first artist's id is formatted into the artist image URL at 500x500, and the result is
	 * shown in popularImage.
	 */
	private void loadArtistImage() {
		if (artistList == null || artistList.size() == 0) return;
		RhapsodyArtist firstArtist = artistList.get(0);
		if (firstArtist == null) return;
		String url = String.format("https://api.napster.com/imageserver/v2/artists/%s/images/500x500.png?montage=1x1", firstArtist.id);
		Log.d("MYnapster","url="+url);
		loadImageResource(popularImage, url);
	}
	
	/**
	 * A ViewStub can inflate only once, because inflating replaces it in the hierarchy. Callers
	 * therefore run this only while genresLayout is null. A tap at a grid position opens that
	 * entry of browseGenresMore, the list shown in this grid.
	 */
	private void initGenresView() {
		ViewStub stub = (ViewStub)rootView.findViewById(R.id.viewstub_genres);
		stub.inflate();
		genresLayout = (LinearLayout)rootView.findViewById(R.id.genres);
		allGenresGrid = (ExpendGridView)rootView.findViewById(R.id.all_genres_grid);
		allGenresGrid.setFocusable(false);
		allGenresGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				FragRhapsodyTagDetail tagDetail = new FragRhapsodyTagDetail();
				tagDetail.setTag(browseGenresMore.get(position));;
				replaceFragment(getActivity(), R.id.vfrag, tagDetail, true);
			}
		});
	}
	
	/**
	 * Inflated once, guarded by browseGenresMoreLayout being null. This grid shows browseGenres,
	 * so a tap at a position opens that entry of browseGenres. The title is taken from the first
	 * tv_title found under rootView.
	 */
	private void initGenresMoreView() {
		ViewStub stub = (ViewStub)rootView.findViewById(R.id.viewstub_browse_genres_more);
		stub.inflate();
		browseGenresMoreLayout = (LinearLayout)rootView.findViewById(R.id.browse_genres_more);
		browseGenresMoreGrid = (ExpendGridView)rootView.findViewById(R.id.browse_genres_more_grid);
		browseGenresMoreTitle = (TextView)rootView.findViewById(R.id.tv_title);
		browseGenresMoreGrid.setFocusable(false);
		browseGenresMoreTitle.setTextColor(ThemeColors.colorOverlay);
		browseGenresMoreTitle.setText(SkinStrings.getString(WAApplication.instance, 0,"napster_BROWSE_GENRES___MORE"));

		browseGenresMoreGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				FragRhapsodyTagDetail tagDetail = new FragRhapsodyTagDetail();
				tagDetail.setTag(browseGenres.get(position));;
				replaceFragment(getActivity(), R.id.vfrag, tagDetail, true);
			}
		});
	}
	
	/**
	 * Keeps the first n categories for the upper grid: 8 when isRhapsody(), otherwise 12.
	 * showGenresMore shows the rest. For example, 20 categories with n = 8 give 8 here and 12 in
	 * the other grid.
	 */
	private void showBrowseGenres(List<RhapsodyCategory> itempList) {
		if (itempList == null || itempList.size() == 0) {
			browseGenresLoaded = true;
			checkAllLoaded();
			return;
		}
		
		// Clears the previous list in place before the reference is replaced.
		if (browseGenres != null)
			browseGenres.clear();
		
		int n;
		
		if (isRhapsody()) {
			n = 8;
		} else {
			n = 12;
		}
			
		// A shorter list is used as the same object. Otherwise the first n items are copied. For
		// example, 5 categories with n = 8 are all shown, and showGenresMore then stops early
		// because 5 <= 8.
		if (itempList.size() < n) {
			browseGenres = itempList;
		} else {
			browseGenres = new ArrayList<RhapsodyCategory>(itempList.subList(0, n));
		}
		if (browseGenresMoreLayout == null) {
			initGenresMoreView();
		}

		RhapsodyCategoryAdapter adapter = new RhapsodyCategoryAdapter(browseGenres, -1);
		browseGenresMoreGrid.setAdapter(adapter);
			
		browseGenresLoaded = true;
		checkAllLoaded();
	}
	
	private void showGenresMore(List<RhapsodyCategory> itempList) {
		if (itempList == null || itempList.size() == 0) {
			browseGenresMoreLoaded = true;
			checkAllLoaded();
			return;
		}
		int n;
		
		if (isRhapsody()) {
			n = 8;
		} else {
			n = 12;
		}
		
		int itemCount = itempList.size();
		// Nothing is left beyond the first n, so the lower grid's stub is never inflated. For
		// example, 8 categories with n = 8 end here.
		if (itemCount <= n) {
			browseGenresMoreLoaded = true;
			checkAllLoaded();
			return;
		}
		if (genresLayout == null) {
			initGenresView();
		}
		if (browseGenresMore != null) {
			browseGenresMore.clear();
		}
		// Copies indexes n to the end, so 20 categories with n = 12 give the 8 items at indexes 12
		// to 19. The same list is passed to the RhapsodyGenreAction singleton, which onDestroy
		// clears.
		browseGenresMore = new ArrayList<RhapsodyCategory>(itempList.subList(n, itemCount));
		RhapsodyGenreAction.getInstance().setCategories(browseGenresMore);
		RhapsodyGenreAdapter adapter = new RhapsodyGenreAdapter(this, browseGenresMore);
		allGenresGrid.setAdapter(adapter);
		browseGenresMoreLoaded = true;
		checkAllLoaded();
	}
	
	@Override
	protected void dismissPendingDialogs() {
		if (getActivity() == null) return;
		super.dismissPendingDialogs();
		// 用户主动登出时不再弹出提示
		if (RhapsodyApi.logoutRequested) {
			RhapsodyApi.logoutRequested = false;
			return;
		}
		if (logoutDialog != null && logoutDialog.isShowing()) {
			logoutDialog.dismiss();
			logoutDialog = null;
		}
		showNapsterLogoutDialog();
	}
	
	MessageDialog napsterLogoutDialog = null;
	/**
	 * A single-button notice that cannot be cancelled or dismissed by tapping outside. Its message
	 * depends on isRhapsody(). Confirming it clears the host's back stack and opens the login
	 * screen without adding it to the back stack, as logout() does.
	 */
	private void showNapsterLogoutDialog() {

		if (getActivity() == null) return;
		if (napsterLogoutDialog != null && napsterLogoutDialog.isShowing()) {
			napsterLogoutDialog.dismiss();
			napsterLogoutDialog = null;
		}

		napsterLogoutDialog = new MessageDialog(getActivity(),
				R.style.CustomDialog);

		napsterLogoutDialog.show();

		napsterLogoutDialog.setTitle(null);
		String message = SkinStrings.getStringByKey("napster_Napster_account_has_logout");
		if (!isRhapsody()) {
			message = SkinStrings.getStringByKey("napster_Aldi_Life_account_has_logout");
		}
		napsterLogoutDialog.setMessage(message);
		napsterLogoutDialog.setConfirmText(SkinStrings.getString(WAApplication.instance, 0,"napster_I_got_it"));
		napsterLogoutDialog.setTwoButtonMode(false);
		napsterLogoutDialog.setCanceledOnTouchOutside(false);
		napsterLogoutDialog.setCancelable(false);

		napsterLogoutDialog.setConfirmClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				napsterLogoutDialog.dismiss();
				if (alarmMode) {
					((AlarmMusicSelectActivity) getActivity()).clearFragmentStack();
				} else {
					((MusicContentPagersActivity) getActivity()).clearBackStack();
				}
				FragRhapsodyLogin login = new FragRhapsodyLogin();
				FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, login, false);
			}

		});

	}
	
	@Override
	protected void dismissAllDialogs() {
		if (getActivity() == null) return;
		super.dismissAllDialogs();
		if (logoutDialog != null && logoutDialog.isShowing()) {
			logoutDialog.dismiss();
			logoutDialog = null;
		}
		showInUseDialog();
	}
	
	MessageDialog inUseDialog = null;
	/**
	 * A single-button notice that cannot be cancelled, built the same way as the logout notice,
	 * but confirming it only closes the dialog and leaves the screen where it is.
	 */
	private void showInUseDialog() {

		if (getActivity() == null) return;
		if (inUseDialog != null && inUseDialog.isShowing()) {
			inUseDialog.dismiss();
			inUseDialog = null;
		}

		inUseDialog = new MessageDialog(getActivity(),
				R.style.CustomDialog);

		inUseDialog.show();

		inUseDialog.setTitle(null);
		String message = SkinStrings.getStringByKey("content_Napster_account_is_in_use_in_another_location_");
		if (!isRhapsody()) {
			message = SkinStrings.getStringByKey("napster_Aldi_Life_account_is_in_use_in_another_location_");
		}
		inUseDialog.setMessage(message);
		inUseDialog.setConfirmText(SkinStrings.getString(WAApplication.instance, 0,"napster_Confirm"));
		inUseDialog.setTwoButtonMode(false);
		inUseDialog.setCanceledOnTouchOutside(false);
		inUseDialog.setCancelable(false);

		inUseDialog.setConfirmClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				inUseDialog.dismiss();
			}
		});
	}
	
	/**
	 * The flags are static, so this checks the loading state shared by every instance. For
	 * example, if five sections have reported but genres are still pending, the dialog stays on
	 * until the genre callback sets the last two flags.
	 */
	private void checkAllLoaded() {
		if (newReleasesLoaded && featuredLoaded && popularLoaded && artistsLoaded && browseGenresLoaded && browseGenresMoreLoaded) {
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RhapsodyGenreAction.getInstance().clear();
		if (featuredRotator != null) {
			featuredRotator.setRunning(false);
			featuredRotator = null;
		}
	}
	
}
