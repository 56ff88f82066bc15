/*
 * Hosts the main content screen. It builds a shared root view with a header, a footer, a loading
 * overlay and a sliding-up panel, and puts a play-control fragment in the vplayctrl container.
 * Views are kept in static fields so that static helpers called from elsewhere can show or hide
 * them and swap the play-control fragment by device type. The class observes three singleton
 * observables and listens for three broadcast actions. Observer callbacks post their view changes
 * through mainHandler. onCreateView must run before any helper that touches the static views, and
 * those helpers return early while a view is still null.
 */
package com.galsaza.view.pagesmsccontent;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.views.view.slideuplayout.SlidingUpPanelLayout;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tuneIn.TuneInPlayControlFragment;
import com.galsaza.app.WAApplication;
import com.galsaza.xmlyactivation.BaiduFragmentFactory;
import com.galsaza.model.CusDialogProgItem;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.FuzzyBackground;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccenter.AlexaPlayControlFragment;
import com.galsaza.view.pagesmsccenter.BasePlayView;
import com.galsaza.view.pagesmsccenter.IHeartRadioPlayViewFragment;
import com.galsaza.view.pagesmsccenter.LPRPlayControlFragment;
import com.galsaza.view.pagesmsccenter.NewPlayControlFragment;
import com.galsaza.view.pagesmsccenter.PlayControlFragment;
import com.galsaza.view.pagesmsccenter.SpotifyPlayControlFragment;

import config.AppConfig;
import config.ThemeColors;

import java.util.Observable;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class FragMenuContentCT extends FragMenuContentCTBottom {

	/**
	 * Shared across fragment instances. Static helpers such as showLoading and clearContentViews
	 * read child views from it.
	 */
	public static View rootView4;
	public static RelativeLayout footerLayout2;
	public static SlidingUpPanelLayout slidingLayout;
	/** True while the play panel is collapsed, as its saved key "isSlidingUpPanelCollapsed" says. */
	public static boolean panelExpanded = true;
	/**
	 * Both panel callbacks clear this flag once a slide ends.
	 */
	public static boolean panelTransitioning;
	private ImageView backgroundView;
	private static RelativeLayout loadingLayout;
	static RelativeLayout headerLayout;

	/**
	 * Tapping it returns to the home page. Its visibility follows TYPE_CT_TMPTY_CHANGED messages
	 * handled in update.
	 */
	private static View emptyClickView;

	/**
	 * Static, so the memory-check thread in onCreate is started at most once per process, even
	 * when the fragment is recreated.
	 */
	public static boolean memoryMonitorStarted = false;
	/**
	 * Tied to the main looper, so work posted from observer callbacks or helper methods touches
	 * views on the UI thread.
	 */
	static Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The null check on headerLayout happens when the posted task runs, so a call made before
	 * initWidget does nothing.
	 */
	public static void setHeaderVisible(final boolean show) {
		if (mainHandler == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (headerLayout != null) {
					headerLayout.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	/**
	 * Not posted, so it must be called on the UI thread. While the overlay is visible, left/right
	 * paging is turned off, and hiding the overlay turns paging back on. rootView4 is non-null
	 * whenever loadingLayout is, because both are set from it in initWidget.
	 */
	public static void showLoading(CusDialogProgItem item) {
		if (item == null) {
			return;
		}
		if (loadingLayout != null) {
			if (item.visible) {
				TextView tv = (TextView) rootView4.findViewById(R.id.tv_loading_title);
				if (tv != null) {
					tv.setText(item.message);
					tv.setTextColor(ThemeColors.colorOverlay);
				}
				RUDY_ViewPagerCompat.bScrollLeftRight = false;
				loadingLayout.setVisibility(View.VISIBLE);
			} else {
				loadingLayout.setVisibility(View.GONE);
				RUDY_ViewPagerCompat.bScrollLeftRight = true;
			}
		}
	}

	// Requests a GC when the process's private Dalvik heap exceeds 85 MB
	private void currentDeviceExt() {
		ActivityManager activityManager = (ActivityManager) WAApplication.instance
				.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			// Get memory info for our process
			android.os.Debug.MemoryInfo[] memInfos = activityManager
					.getProcessMemoryInfo(new int[] { android.os.Process.myPid() });
			// dalvikPrivateDirty is in kB, so dividing by 1024 gives MB. For example, 90000 kB
			// becomes 87, which is over 85 and triggers System.gc().
			long memUsage = memInfos[0].dalvikPrivateDirty / 1024;
			if (memUsage > 85) {
				System.gc();
			}
		}
	}

	/**
	 * Clearing this makes the next updatePlayControl call build a new fragment instead of
	 * returning early because one of the same kind is recorded.
	 */
	public void clearPlayControlFragment() {
		playControlFragment = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// The saved flag uses the collapsed-means-true meaning of panelExpanded.
			panelExpanded = savedInstanceState.getBoolean("isSlidingUpPanelCollapsed");
		}

		FuzzyBackground.getInstance().addObserver(this);
		MenuSlideManager.getInstance().addObserver(this);
		AlbumInfoManager.getInstance().addObserver(this);

		// The flag records that this instance registered ctReceiver with its activity, so
		// onDestroy unregisters it only in that case.
		if (!ctFirstRegister) {
			ctFirstRegister = true;
			IntentFilter itFilter = new IntentFilter();
			itFilter.addAction("expand slide");
			itFilter.addAction("expand slide and navigate middle");
			itFilter.addAction("ct header alias");
			getActivity().registerReceiver(ctReceiver, itFilter);
		}

		// Every 20 seconds, while devices are known, check the memory usage
		if (memoryMonitorStarted == false) {
			memoryMonitorStarted = true;
			new Thread() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					while (true) {
						try {
							// An interruption is only printed. The loop then checks the devices
							// and sleeps again.
							Thread.sleep(20000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						if (UpnpDeviceManager.getInstance() != null
								&& UpnpDeviceManager.getInstance().getMasterDevices() != null
								&& UpnpDeviceManager.getInstance().getMasterDevices().size() > 0) {
							currentDeviceExt();
						}
					}
				}
			}.start();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (getActivity() != null) {
			// Passes the page's visibility down to the fragment in vfrag, so the nested content
			// sees the same hint as this page.
			FragmentManager fm = getActivity().getSupportFragmentManager();
			Fragment fragment = fm.findFragmentById(R.id.vfrag);
			if (fragment != null) {
				fragment.setUserVisibleHint(isVisibleToUser);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isSlidingUpPanelCollapsed", panelExpanded);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// rootView4 is static and reused across instances of the same activity; a new activity
		// (a second main screen opened over the first, say) inflates its own. A View can have only
		// one parent, and adding one that still has a parent throws IllegalStateException, so it
		// is detached first.
		if (rootView4 == null || rootView4.getContext() != getActivity()) {
			if (AppConfig.fixedPlayPanel) {
				rootView4 = inflater.inflate(R.layout.frag_bottom_play_pager_layout_muzo2, null);
			} else {
				rootView4 = inflater.inflate(R.layout.frag_bottom_play_pager_layout, null);
			}
		} else {
			if (rootView4.getParent() != null) {
				ViewGroup parent = (ViewGroup) rootView4.getParent();
				parent.removeView(rootView4);
			}
		}
		// The order matters. initWidget looks up the views and sets up the panel, and bindSlots
		// then attaches listeners, including one on emptyClickView, which initWidget must have
		// set.
		bindViews(rootView4);
		initWidget();
		bindSlots();
		return rootView4;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// registerReceiver2 is also called on every onResume.
		registerReceiver2();
	}

	/**
	 * The last fragment this class put into vplayctrl. The swap methods use it to skip a replace
	 * when the same kind is already shown. initSlidingPanel does not record its default fragment
	 * here, so the first updatePlayControl after creation always commits a replace.
	 */
	private static Fragment playControlFragment = null;

	/**
	 * Picks the play view in priority order: DuerOS when enabled and the device reports
	 * dueros_ver, then iHeartRadio, Alexa/Pandora, Spotify, TuneIn, radio, and finally the new or
	 * classic default. Each branch returns early if the recorded fragment is already of that kind.
	 * For example, a Spotify device with spotifyPlayViewEnabled and a recorded PlayControlFragment
	 * gets a new SpotifyPlayControlFragment. With spotifyPlayViewEnabled false, it falls through
	 * to the TuneIn test. currentDeviceExt is dereferenced in every branch after the DuerOS one.
	 */
	public static void updatePlayControl(FragmentActivity activity, DeviceInfoExt currentDeviceExt) {
		if (activity == null)
			return;
		FrameLayout vplayctrl = (FrameLayout) activity.findViewById(R.id.vplayctrl);
		// Activities whose layout lacks the vplayctrl container are left untouched.
		if (vplayctrl == null) {
			return;
		}

		FragmentManager ft = activity.getSupportFragmentManager();

		Fragment fragmentPlayCtrl = null;
		if (AppConfig.duerosEnabled && WAApplication.instance.currentDevice.devStatus != null
				&& !StringUtils.isEmpty(WAApplication.instance.currentDevice.devStatus.dueros_ver)) {
			if (playControlFragment != null && BaiduFragmentFactory.getInstance().isDuerosPlayFragment(playControlFragment)) {
				return;
			} else {
				fragmentPlayCtrl = BaiduFragmentFactory.getInstance().createDuerosPlayFragment();
			}
		} else if (currentDeviceExt.isNewIHeartRadio() && AppConfig.iHeartRadioPlayViewEnabled) {
			if (playControlFragment != null && playControlFragment instanceof IHeartRadioPlayViewFragment) {
				return;
			} else {
				fragmentPlayCtrl = new IHeartRadioPlayViewFragment();
			}
		} else if (currentDeviceExt.isAlexaOrPandora() && AppConfig.alexaPlayViewEnabled) {
			if (playControlFragment != null && playControlFragment instanceof AlexaPlayControlFragment) {
				return;
			} else {
				fragmentPlayCtrl = new AlexaPlayControlFragment();
			}
		} else if (currentDeviceExt.isSpotifyPlay() && AppConfig.spotifyPlayViewEnabled) {
			if (playControlFragment != null && playControlFragment instanceof SpotifyPlayControlFragment) {
				return;
			} else {
				fragmentPlayCtrl = new SpotifyPlayControlFragment();
			}
		} else if (currentDeviceExt.isTuneInPlay() && AppConfig.tuneInPlayViewEnabled) {
			if (playControlFragment != null && playControlFragment instanceof TuneInPlayControlFragment) {
				return;
			} else {
				fragmentPlayCtrl = new TuneInPlayControlFragment();
			}
		} else if (currentDeviceExt.isZentaliaRadioPlay()) {
			if (playControlFragment != null && playControlFragment instanceof LPRPlayControlFragment) {
				return;
			} else {
				fragmentPlayCtrl = new LPRPlayControlFragment();
			}
		} else if (AppConfig.newPlayControlEnabled) {
			if (playControlFragment != null && playControlFragment instanceof NewPlayControlFragment) {
				return;
			} else {
				fragmentPlayCtrl = new NewPlayControlFragment();
			}
		} else {
			if (playControlFragment != null && playControlFragment instanceof PlayControlFragment) {
				return;
			} else {
				fragmentPlayCtrl = new PlayControlFragment();
			}
		}
		// The "sliding up" tag is what refreshPlayControl and setPlayControlUserVisible look up
		// later.
		ft.beginTransaction().replace(R.id.vplayctrl, fragmentPlayCtrl, "sliding up").commit();
		playControlFragment = fragmentPlayCtrl;
	}

	/**
	 * Adds a default play control only when vplayctrl is empty. In the sliding layout it also adds
	 * a placeholder to vfrag only when vfrag is empty, then sets up the panel for fixed or sliding
	 * mode.
	 */
	private void initSlidingPanel() {
		FragmentManager ft2 = getActivity().getSupportFragmentManager();
		Fragment playCtrl = ft2.findFragmentById(R.id.vplayctrl);
		Fragment frag = ft2.findFragmentById(R.id.vfrag);
		if (playCtrl == null) {
			BasePlayView playView = AppConfig.newPlayControlEnabled ? new NewPlayControlFragment() : new PlayControlFragment();
			ft2.beginTransaction().replace(R.id.vplayctrl, playView, "sliding up").commit();
		}
		if (!AppConfig.fixedPlayPanel) {
			if (frag == null) {
				FragMenuContentPlaceHolder f = new FragMenuContentPlaceHolder();
				// Pushed on the back stack, so a back press pops this transaction.
				ft2.beginTransaction().replace(R.id.vfrag, f).addToBackStack((String) null).commit();
			}
		}
		slidingLayout = (SlidingUpPanelLayout) rootView4.findViewById(R.id.sliding_layout);
		// A height of zero leaves no strip of the panel visible while it is collapsed.
		slidingLayout.setPanelHeight(0);

		if (AppConfig.fixedPlayPanel) {
			slidingLayout.setEnabled(false);
			// Fixed mode turns off dragging and expands at once. switchPanel expands only while
			// the flag still says collapsed.
			switchPanel(getActivity(), true);
		} else {
			slidingLayout.setEnabled(true);
			slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.SimplePanelSlideListener() {

				@Override
				public void onPanelSlide(View panel, float slideOffset) {
					super.onPanelSlide(panel, slideOffset);
				}

				@Override
				public void onPanelCollapsed(View panel) {
					super.onPanelCollapsed(panel);
					// The flag is set to true on collapse, which matches its saved meaning.
					FragMenuContentCT.panelExpanded = true;
					FragMenuContentCT.panelTransitioning = false;
					WAApplication.instance.sendBroadcast(new Intent("play controller volume bar hide"));// 隐藏处理音量滚动条
					MenuSlideManager.getInstance().notifyFragmentHide();
				}

				@Override
				public void onPanelExpanded(View panel) {
					super.onPanelExpanded(panel);
					FragMenuContentCT.panelExpanded = false;
					FragMenuContentCT.panelTransitioning = false;
					// After expansion, the play-control fragment is told it is visible to the
					// user.
					FragMenuContentCT.setPlayControlUserVisible(FragMenuContentCT.this.getActivity(), true);
				}
			});
		}
	}

	@Override
	public void initWidget() {
		footerLayout2 = (RelativeLayout) rootView4.findViewById(R.id.vfooter);
		emptyClickView = rootView4.findViewById(R.id.iv_empty_click);
		backgroundView = (ImageView) rootView4.findViewById(R.id.vshadow);
		headerLayout = (RelativeLayout) rootView4.findViewById(R.id.item_ct_header);
		sourceHomeButton = (ImageView) rootView4.findViewById(R.id.iv_sourcehome);
		deviceNameView = (TextView) rootView4.findViewById(R.id.tv_dev_name);
		deviceHomeButton = (ImageView) rootView4.findViewById(R.id.iv_devicehome);
		loadingLayout = (RelativeLayout) rootView4.findViewById(R.id.loading_layout);

		// vfrag may be absent from the inflated layout, so it is checked before its background is
		// set.
		if (rootView4.findViewById(R.id.vfrag) != null)
			rootView4.findViewById(R.id.vfrag).setBackgroundColor(ThemeColors.colorContentBg);
		rootView4.setBackgroundColor(ThemeColors.colorContentBg);

		initSlidingPanel();
	}

	ImageView sourceHomeButton;

	TextView deviceNameView;

	ImageView deviceHomeButton;

	boolean ctFirstRegister = false;

	private void updateDeviceName() {
		if (deviceNameView == null)
			return;
		// With no current device, the name view is cleared.
		if (WAApplication.instance.currentDevice == null) {
			deviceNameView.setText("");
			return;
		}
		// Fall back to the SSID name when the device has no name
		String name = WAApplication.instance.currentDevice.Name;
		if (StringUtils.isEmpty(name)) {
			name = WAApplication.instance.currentDevice.ssidName;
			if (StringUtils.isEmpty(name)) {
				name = "";
			}
		}
		deviceNameView.setText(name);
	}

	/**
	 * "expand slide" expands only when the flag says collapsed. The navigate variant first
	 * switches the activity to its home page. "ct header alias" reloads the device name.
	 */
	BroadcastReceiver ctReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("expand slide")) {
				if (panelExpanded && slidingLayout != null) {
					slidingLayout.expandPanel();
				}
			} else if (action.equals("expand slide and navigate middle")) {
				if (getActivity() != null && getActivity() instanceof MusicContentPagersActivity) {
					((MusicContentPagersActivity) getActivity()).showHome(true);
				}
				if (panelExpanded && slidingLayout != null) {
					slidingLayout.expandPanel();
				}
			} else if (action.equals("ct header alias")) {
				updateDeviceName();
			}
		}
	};

	@Override
	public void bindSlots() {
		if (sourceHomeButton != null) {
			sourceHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (getActivity() instanceof MusicContentPagersActivity) {
						((MusicContentPagersActivity) getActivity()).showBrowse(true);
					}
				}
			});
		}
		if (deviceHomeButton != null) {
			deviceHomeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (getActivity() instanceof MusicContentPagersActivity) {
						((MusicContentPagersActivity) getActivity()).showDevices(true);
					}
				}
			});
		}

		// A secondary tap on the view handled by the superclass listener expands the play panel. A
		// primary tap does nothing.
		setClickListener(new PlainClickListener() {
			@Override
			public void onPrimaryTap(View viewPlain) {
			}

			@Override
			public void onSecondaryTap(View viewPlain) {
				if (slidingLayout != null) {
					slidingLayout.expandPanel();
				}
			}
		});
		emptyClickView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Home is shown, and the view hidden, only when WAApplication.pendingCount is
				// zero.
				if (WAApplication.pendingCount == 0) {
					((MusicContentPagersActivity) getActivity()).showHome(true);
					emptyClickView.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume as well as from onActivityCreated.
		registerReceiver2();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing the observers stops the singletons from calling update on a destroyed fragment.
		// ctReceiver is unregistered only if this instance registered it.
		unregisterReceiver2();
		FuzzyBackground.getInstance().deleteObserver(this);
		MenuSlideManager.getInstance().deleteObserver(this);
		AlbumInfoManager.getInstance().deleteObserver(this);
		if (ctFirstRegister) {
			ctFirstRegister = false;
			if (ctReceiver != null) {
				getActivity().unregisterReceiver(ctReceiver);
			}
		}
	}

	private void setEmptyClickVisible(boolean visible) {
		if (emptyClickView != null) {
			emptyClickView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public synchronized void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject) {
			MessageMenuObject o = (MessageMenuObject) data;
			if (o.getType().equals(MessageMenuType.TYPE_CT_TMPTY_CHANGED)) {
				boolean isShow = (Boolean) o.getMessage();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						setEmptyClickVisible(isShow);
					}
				});
			}
		} else if (data instanceof FuzzyBackground.BackgroundEvent) {
			final FuzzyBackground.BackgroundEvent e = (FuzzyBackground.BackgroundEvent) data;
			switch (e.type) {
			case FULL_BACKGROUD:
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (e.bitmap == null) {
							BackgroundImageLoader.loadResource(backgroundView, getActivity(), R.drawable.launchflow_launchimage_001_an);
						} else {
							backgroundView.setImageBitmap(e.bitmap);
						}
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Passing true hides the footer, and false shows it. This happens directly, so it must be
	 * called on the UI thread. In fixed-panel mode, the activity's bottom bar is also set to the
	 * opposite state through a posted task.
	 */
	public static void setFooterHidden(FragmentActivity activity, boolean expand) {
		if (footerLayout2 != null) {
			if (expand) {
				footerLayout2.setVisibility(View.GONE);
			} else {
				footerLayout2.setVisibility(View.VISIBLE);
			}
		}
		if (activity == null)
			return;
		if (AppConfig.fixedPlayPanel) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (activity instanceof MusicContentPagersActivity)
						((MusicContentPagersActivity) activity).setBottomBarVisible(!expand);
				}
			});
		}
	}

	/**
	 * Slides only when the flag shows the panel in the opposite state. For example, with expand
	 * true and the flag true (collapsed), expandPanel runs and onPanelExpanded later sets the flag
	 * to false. The play-control visibility hint is updated even when no slide happens.
	 */
	public static void switchPanel(FragmentActivity activity, boolean expand) {
		if (activity == null) {
			return;
		}
		if (expand) {
			if (panelExpanded == true && slidingLayout != null) {
				slidingLayout.expandPanel();
			}
		} else {
			if (panelExpanded == false && slidingLayout != null) {
				slidingLayout.collapsePanel();
			}
		}
		setPlayControlUserVisible(activity, expand);
	}

	public static void showTuneInPlayControl(FragmentActivity activity) {
		FragmentManager ft2 = activity.getSupportFragmentManager();
		if (playControlFragment != null && playControlFragment instanceof TuneInPlayControlFragment) {
			return;
		}
		TuneInPlayControlFragment fTuneInPlay = new TuneInPlayControlFragment();
		// In fixed-panel mode the fragment is recorded without being committed, so a later TuneIn
		// request through the swap methods returns early.
		if (!AppConfig.fixedPlayPanel) {
			ft2.beginTransaction().replace(R.id.vplayctrl, fTuneInPlay, "sliding up").commit();
		}
		playControlFragment = fTuneInPlay;
	}

	/**
	 * Unlike showTuneInPlayControl, this commits the replace regardless of fixedPlayPanel.
	 */
	public static void showRadioPlayControl(FragmentActivity activity) {
		FragmentManager ft2 = activity.getSupportFragmentManager();
		if (playControlFragment != null && playControlFragment instanceof LPRPlayControlFragment) {
			return;
		}
		LPRPlayControlFragment fZentaliaRadioPlay = new LPRPlayControlFragment();
		ft2.beginTransaction().replace(R.id.vplayctrl, fZentaliaRadioPlay, "sliding up").commit();
		playControlFragment = fZentaliaRadioPlay;
	}

	public static void refreshPlayControl(FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		FragmentManager ft = activity.getSupportFragmentManager();
		Fragment f1 = ft.findFragmentByTag("sliding up");
		if (f1 == null) {
			return;
		}
		// Only the two generic play controls are refreshed. Other fragments found under the tag
		// are left as they are.
		if (f1 instanceof PlayControlFragment) {
			((PlayControlFragment) f1).refreshView();
		} else if (f1 instanceof NewPlayControlFragment) {
			((NewPlayControlFragment) f1).refreshView();
		}
	}

	public static void setPlayControlUserVisible(FragmentActivity activity, boolean orIsUserVisible) {
		if (activity == null) {
			return;
		}
		FragmentManager ft = activity.getSupportFragmentManager();
		Fragment f1 = ft.findFragmentByTag("sliding up");
		if (f1 == null) {
			return;
		}
		if (f1 instanceof PlayControlFragment) {
			((PlayControlFragment) f1).setUserVisibleHint(orIsUserVisible);
		} else if (f1 instanceof NewPlayControlFragment) {
			((NewPlayControlFragment) f1).setUserVisibleHint(orIsUserVisible);
		}
	}

	/**
	 * Runs on the UI thread and removes the child views of vfrag directly, without a fragment
	 * transaction.
	 */
	public static void clearContentViews(final FragmentActivity activity) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (rootView4 == null) {
					return;
				}
				ViewGroup vfragGroup = (ViewGroup) rootView4.findViewById(R.id.vfrag);
				if (vfragGroup != null) {
					vfragGroup.removeAllViews();
				}
			}
		});
	}
}
