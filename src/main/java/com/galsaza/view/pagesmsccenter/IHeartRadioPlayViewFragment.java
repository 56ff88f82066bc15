/*
 * Drives a now-playing screen for a speaker that is playing iHeartRadio. It shows the title,
 * artist, cover with a blurred backdrop, progress, volume, play controls and the station's
 * favorite state, all read from the selected device's DeviceInfoExt. Updates come from two places:
 * a BroadcastReceiver, registered in onResume and removed in onPause, and AlbumInfoManager's
 * Observer callbacks, registered in onCreate and removed in onDestroy. Both funnel into
 * updateUIAll or one of the narrower update methods, and view changes are posted to uiHandler.
 * User taps go through clickListener to the DLNA service, and the expected play status is written
 * locally at once. Favorites depend on the iHeartRadio user profile stored per device:
 * syncFavorite fetches it when absent, then refreshFavorites or toggleFavorite query, add or
 * delete the current station.
 */
package com.galsaza.view.pagesmsccenter;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BlurUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DlnaPlayerStatus;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.NIHeartRadioStreamUrlItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.service.delayvolume.DelayedVolumeCallback;
import com.galsaza.service.delayvolume.DelayedVolumeSeekListener;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;
import com.galsaza.view.pagesmsccontent.globalactivity.FragGlobalActivity;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragExplicitContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.DialogHelper;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * Every AlbumInfoManager message handled in update is posted to uiHandler rather than applied in
 * place, so view changes happen on the handler's looper whatever thread notifies the observer.
 */
public class IHeartRadioPlayViewFragment extends BasePlayView implements Observer {
    /**
     * Prefix for the legacy-path log line in updateUIAll.
     */
    private static final String tag = "IHeartRadioPlayView";
    private View rootView;
    /** The cover address last requested; "" after the cover was cleared. */
    private String currentArtUrl = "";
    private RelativeLayout imagesLayout = null;
    private ImageView albumArt = null;
    Resources resources = null;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the fragment. It is used only to post Runnables for view work and the
     * volume-bar auto-hide, never for messages of its own.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private final int tickMessageCode = 1;
    private final int seekMessageCode = 2;
    /**
     * Counts local one-second advances done by tickHandler; the fifth one ends the chain and hands
     * the seek bar back to updateProgress.
     */
    int tickCount = 0;
    /**
     * Fed messages whose obj is a Bundle holding the last tick under "key"; each one advances the
     * shown position locally between device reports.
     */
    Handler tickHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // advances the local tick time by one second, at most five times
            if (msg.what == tickMessageCode) {
                Bundle data = (Bundle) msg.obj;
                int timetick = data.getInt("key", 0);
                LogHelper.AppLogger.log("IHeartRadioPlayViewFragment update local time: " + timetick);
                // Example: a Bundle holding 42 sets the seek bar to 43, stores 43 as both the
                // local and the auto tick time, and shows 43 formatted.
                int advanceTime = timetick + 1;

                // When the device is not PLAYING the chain stops here, before tickCount is
                // incremented and before any message is rescheduled.
                if (!getDeviceInfoExt()
                        .getDlnaPlayStatus().equals("PLAYING")) {
                    return;
                }

                seekTime.setProgress(advanceTime);

                getDeviceInfoExt()
                        .setDlnaTickTimeByLocal(advanceTime);
                getDeviceInfoExt()
                        .setDlnaTickTimeByAuto(advanceTime);
                showTickTime(advanceTime);
                tickCount++;

                // The same Bundle is reused with the new value and sent back to this handler one
                // second later. With tickCount starting at 0, advances one to four reschedule, and
                // the fifth re-enables refreshProgress so device-reported ticks move the bar
                // again.
                if (tickCount < 5) {
                    Message message = new Message();
                    data.putInt("key", advanceTime);
                    message.obj = data;
                    message.what = 1;
                    sendMessageDelayed(message, 1000);
                } else {
                    LogHelper.AppLogger.log("MUZO-UI",
                            "IHeartRadioPlayViewFragment update onStopTrackingTouch refresh UI.");
                    setRefreshProgress(true);
                }
            }
        }
    };

    private TextView titleView;
    private ImageView sourceIcon;
    private TextView sourceTitle;
    private TextView songName;
    private TextView singerName;
    private TextView timeTickText;
    private TextView timeTotalText;
    private Button backButton;
    private Button collapseButton;
    private ImageView shadowView;
    private ImageView shadowPercentView;
    private RelativeLayout timeBox;

    private LinearLayout contentLayout;
    private SeekBar seekTime;
    private ImageView songMode;
    private ImageView prevButton;
    private ImageView nextButton;
    private ImageView playButton;

    /**
     * Shown and hidden by toggleVolumeBar, hideVolumeBar and hideVolumeRunnable; when shown it
     * auto-hides after five seconds unless a drag cancels the timer.
     */
    private LinearLayout volumeBox;
    private ImageView volumeBarButton;
    private SeekBar volumeSeek;
    private ImageView moreButton;

    /**
     * Keeps registerReceiver and unregisterReceiver paired across onResume and onPause; Android
     * throws on unregistering a receiver that is not registered.
     */
    boolean receiverRegistered = false;
    /**
     * The action strings here must match the IntentFilter in onResume exactly, trailing spaces
     * included, or an action falls through to the full refresh branch.
     */
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While the panel is animating, every broadcast is dropped, including the volume-bar
            // hide request.
            if (FragMenuContentCT.panelTransitioning) {
                return;
            }

            // The hide request is handled before the device lookup, so it works even when no
            // device is selected.
            if (action.equals("play controller volume bar hide")) {
                hideVolumeBar();
                return;
            }
            // Registered but intentionally ignored here, so it does not trigger a full refresh.
            if (action.equals("volume button open and update infos")) {
                return;
            }
            if (action.equals("mute update ")) {
                updateEmpty(getDeviceInfoExt());
                return;
            }

            DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
            if (deviceInfoExt == null) {
                return;
            }

            // Tick and volume broadcasts refresh only their own views. Each other registered
            // action (play medium, album info, cover, track source, total time, play status, play
            // mode, alias, all status) rebuilds the whole screen through updateUIAll.
            if (action.equals("tick time update ")) {
                updateProgress(deviceInfoExt);
            } else if (action.equals("volume update ")) {
                updateVolume(deviceInfoExt);
            } else {
                LogHelper.AppLogger.log("MUZO-UI",
                        "IHeartRadioPlayViewFragment BroadcastReceiver updateUIAll");
                updateUIAll("BroadcastReceiver");
            }

        }

    };
    long lastTickTime = 0;

    public IHeartRadioPlayViewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added here and removed in onDestroy, so the observer outlives each view recreation;
        // update checks getActivity before touching anything.
        AlbumInfoManager.getInstance().addObserver(this);
        // Resources come from the application object, so drawables and dimensions can be loaded
        // before the fragment is attached to an activity.
        resources = WAApplication.instance.getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance()
                .deleteObserver(this);

    }

    /**
     * Created lazily in addFavorite and reused for every later add.
     */
    FavoriteAddCallback favoriteAddCallback = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The root view is inflated once and kept. On a later onCreateView it is detached from its
        // old parent first, because a View can have only one parent and adding an attached view
        // throws.
        if (rootView == null) {
            // The layout depends on AppConfig.isMuzo; both must provide the ids used in findViews.
            // Inflating with a null parent means the root's own layout parameters are not applied.
            rootView = inflater.inflate(
                    AppConfig.isMuzo ? R.layout.frag_iheartradio_play_view_muzo2
                            : R.layout.frag_iheartradio_play_view,
                    null);
        } else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // Runs on every view creation, even when rootView is reused, so the view fields and
        // listeners are bound again and a fresh one-shot layout listener is queued each time.
        findViews();
        bindListeners();
        initIcons();

        return rootView;
    }

    /**
     * Used only by tickHandler; zero is shown as a literal "00:00" instead of being formatted by
     * DlnaPlayerStatus.getTimeTick.
     */
    private void showTickTime(long time) {
        if (timeTickText == null) {
            return;
        }
        if (time == 0)
            timeTickText.setText("00:00");
        else
        timeTickText.setText(DlnaPlayerStatus.getTimeTick(time));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on the activity, so broadcasts arrive only while this fragment is
        // resumed; the full refresh below then covers anything missed while paused.
        if (!receiverRegistered) {
            IntentFilter updateFilter = new IntentFilter();
            updateFilter.addAction("play medium update ");
            updateFilter.addAction("volume update ");
            updateFilter.addAction("album info update ");
            updateFilter.addAction("album cover update ");
            updateFilter.addAction("tracksource update ");
            updateFilter.addAction("total time update ");
            updateFilter.addAction("tick time update ");
            updateFilter.addAction("play status update");
            updateFilter.addAction("play mode update ");
            updateFilter.addAction("alias   update");
            updateFilter.addAction("all status   update");
            updateFilter.addAction("mute update ");
            updateFilter.addAction("play controller volume bar hide");
            updateFilter.addAction("volume button open and update infos");
            getActivity().registerReceiver(updateReceiver, updateFilter);
            receiverRegistered = true;
        }
        // Refreshes the whole screen on every resume, whether or not the receiver was registered
        // just now.
        updateUIAll("OnReume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this no broadcast updates arrive; onResume and setUserVisibleHint each rebuild the
        // screen when it returns.
        if (receiverRegistered) {
            getActivity().unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }

    }

    /**
     * Binds every view field from rootView, including favoriteButton and songListButton, which are
     * declared further down the class.
     */
    public void findViews() {
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);
        albumArt = (ImageView) rootView.findViewById(R.id.vihr_img);
        sourceIcon = (ImageView) rootView.findViewById(R.id.vsource);
        sourceTitle = (TextView) rootView.findViewById(R.id.vsource_title);
        timeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);
        shadowView = (ImageView) rootView.findViewById(R.id.vshadow);
        shadowPercentView = (ImageView) rootView.findViewById(R.id.vshadow_percent);
        backButton = (Button) rootView.findViewById(R.id.vbtn_back);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        imagesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_images);

        if (backButton != null) {
            backButton.setText(SkinStrings.getString("app_title"));
            // In the isMuzo build the back button is hidden; leaving the screen is left to the
            // collapse button and the downward swipe on the cover, which both finish the activity
            // there.
            if (AppConfig.isMuzo) {
                backButton.setVisibility(View.GONE);
            }
        }

        timeTickText = (TextView) rootView.findViewById(R.id.vsong_timetick);
        timeTotalText = (TextView) rootView.findViewById(R.id.vsong_timetotal);

        seekTime = (SeekBar) rootView.findViewById(R.id.vseek_time);
        songMode = (ImageView) rootView.findViewById(R.id.vsong_mode);
        prevButton = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playButton = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextButton = (ImageView) rootView.findViewById(R.id.vsong_next);
        moreButton = (ImageView) rootView.findViewById(R.id.vsong_more);

        contentLayout = (LinearLayout) rootView.findViewById(R.id.vcontent);

        singerName = (TextView) rootView.findViewById(R.id.vsinger_name);
        songName = (TextView) rootView.findViewById(R.id.vsong_name);

        volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
        volumeBarButton = (ImageView) rootView.findViewById(R.id.vvolume_bar);
        volumeSeek = (SeekBar) rootView.findViewById(R.id.vseek_vol);

        favoriteButton = (ImageView) rootView.findViewById(R.id.vfavorite);
        songListButton = (ImageView) rootView.findViewById(R.id.vsong_list);
    }

    /**
     * All buttons share clickListener, which tells them apart by comparing the clicked view with
     * each field.
     */
    public void bindListeners() {

        collapseButton.setOnClickListener(clickListener);
        moreButton.setOnClickListener(clickListener);
        nextButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        prevButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);
        songListButton.setOnClickListener(clickListener);
        favoriteButton.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        volumeBarButton.setOnClickListener(clickListener);
        seekTime.setOnSeekBarChangeListener(seekBarListener);

        // Volume drags reach setVolume and the auto-hide timer through volumeDelayListener.
        volumeSeek.setOnSeekBarChangeListener(new DelayedVolumeSeekListener(volumeDelayListener));

        setupAlbumTouchListener();

        // The root consumes every touch, so taps on empty parts of this screen do not reach views
        // behind the fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Stops a scrolling or paging parent from taking over a drag that starts in the volume
        // box; the listener returns false, so the seek bar still gets the event.
        volumeBox.setOnTouchListener(parentTouchListener);

        // Sizing waits for the first layout pass, because rl_images reports a height of 0 before
        // it. The listener removes itself so it runs only once per registration.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        adjustAlbumSize();
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    /**
     * Only the isMuzo build gets the swipe-down gesture; otherwise the cover keeps its default
     * touch handling.
     */
    private void setupAlbumTouchListener() {
        if (!AppConfig.isMuzo) {
            return;
        }
        if (albumArt == null) {
            return;
        }
        // start point of the current touch, used to detect a downward swipe
        final float[] touchStart = new float[2];
        albumArt.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for ACTION_DOWN makes this view the target of the rest of the
                // gesture, so MOVE events keep arriving here.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStart[0] = event.getX();
                        touchStart[1] = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        touchStart[0] = -1;
                        touchStart[1] = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x2 = event.getX();
                        float y2 = event.getY();
                        // A swipe counts when the finger has drifted under 50 px sideways,
                        // travelled over 80 px vertically and ended no higher than it started.
                        // Example: down at (100, 200), move to (120, 290) gives dx 20 and dy 90,
                        // so the activity finishes.
                        if ((Math.abs(x2 - touchStart[0]) < 50 && Math.abs(y2 - touchStart[1]) > 80
                                && y2 >= touchStart[1])) {

                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

    }

    /**
     * Makes the cover a square whose side is 80% of the screen width, or 90% of the container
     * height when the container is not taller than that. Example: width 1080 and height 1000 give
     * 1000 > 864, so the side is 864; height 700 gives 630.
     */
    private void adjustAlbumSize() {
        if (getActivity() == null) {
            return;
        }

        RelativeLayout rlImages = (RelativeLayout) rootView.findViewById(R.id.rl_images);
        int rlHeight = rlImages.getHeight();
        Log.i("BasePlayView", "rlHeight:" + rlHeight);
        int width = getResources().getDisplayMetrics().widthPixels;
        Log.i("BasePlayView", "width:" + width);
        int ivW;
        if (rlHeight > width * 0.8f) {
            ivW = (int) (width * 0.8f);
        } else {
            ivW = (int) (rlHeight * 0.9f);
        }

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) albumArt.getLayoutParams();
        lp.width = ivW;
        lp.height = ivW;
        albumArt.setLayoutParams(lp);
    }

    /**
     * For a group master, each group device gets the new volume locally and a posted
     * DeviceAction.setSlaveVolume call, then the master is set. For any other device the change is
     * skipped while WAApplication.instance.volumeLocked is set; that flag is checked only on this
     * non-master path.
     */
    private void setVolume(int v) {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DlnaServiceProvider dlnaService = WAApplication.instance.getDlnaService();
        int old = deviceItem.devInfoExt.getDlnaCurrentVolume();
        if (deviceItem.pendSlave.equals("master")) {
            final DeviceItem master = deviceItem;
            final int v_ = v;
            for (final DeviceItem deviceItem1 : SlaveDeviceManager.getInstance().getGroupDevices(
                    deviceItem.uuid)) {
                old = deviceItem1.devInfoExt.getDlnaCurrentVolume();
                deviceItem1.devInfoExt.setDlnaCurrentVolumeByLocal(v_);
                // Each slave command is queued on uiHandler, so the commands run one after another
                // after this method returns rather than inline in the loop.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        DeviceAction.setSlaveVolume(master, deviceItem1, v_);

                    }
                });
            }
            deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(v);
            if (dlnaService != null) {
                dlnaService.setVolume(v);
            }
        } else {
            if (!WAApplication.instance.volumeLocked) {
                deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(v);
                if (dlnaService != null) {
                    dlnaService.setVolume(v);
                }
            }
        }
    }

    private void updateUIAll(String from) {
        if (getActivity() == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            return;
        }

        // When the device is not on the new iHeartRadio and the legacy menu is enabled, the legacy
        // FragMenuContentCT control updates the player and none of this fragment's views are
        // touched.
        if (!deviceInfoExt.isNewIHeartRadio() && AppConfig.legacyMenuEnabled) {
            LogHelper.AppLogger.log("BasePlayView",
                    tag + " updateUIAll is not NewIHeartRadio  " + from);
            FragMenuContentCT.updatePlayControl(getActivity(), deviceInfoExt);
            return;
        }

        // The order matters for the seek bar: updateButtonStates enables it, and updateTimeBox
        // runs later, so its disabling for custom radio is the state that holds. updateFavorite
        // runs after updateButtonStates and posts the favorite button's final enabled state.
        updateHeaderTitle();
        updateTrackInfo(deviceInfoExt, "onResume");
        updateProgress(deviceInfoExt);
        updateVolume(deviceInfoExt);
        updateButtonStates(deviceInfoExt);
        updateSourceInfo(deviceInfoExt);
        updatePlayButton(deviceInfoExt);
        updateAlbumArt(deviceInfoExt);
        updatePlayMode(deviceInfoExt);
        updateFavorite(deviceInfoExt);
        updateTimeBox(deviceInfoExt);

    }

    /**
     * The global menu (FragGlobalActivity) is offered only while a speaker is selected, since it
     * shows that speaker's menu.
     */
    private boolean isGlobalMenuAvailable() {
        return getDeviceItem() != null;
    }

    /**
     * Has two modes. With the global header enabled and a device selected, the title becomes an
     * empty skinned button with wrap-content width and the method returns early. Otherwise the
     * title and header get fixed dimension sizes and show the device's group name.
     */
    private void updateHeaderTitle() {
        if (titleView == null) {
            return;
        }

        View headerView = rootView.findViewById(R.id.play_view_header);
        if (AppConfig.globalHeaderEnabled && isGlobalMenuAvailable()) {

            titleView.setText("");
            Drawable bg = SkinStrings.getDrawable(WAApplication.instance, 0,
                    "select_audioplay_playhome_005");
            if (bg != null) {
                titleView.setBackground(bg);
            }

            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleView
                    .getLayoutParams();
            titleLayoutParams.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            titleView.setLayoutParams(titleLayoutParams);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView
                    .getLayoutParams();
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            headerView.setLayoutParams(layoutParams);
            return;
        } else {
            titleView.setBackground(null);

            RelativeLayout.LayoutParams titleLayoutParams = (RelativeLayout.LayoutParams) titleView
                    .getLayoutParams();
            titleLayoutParams.width = resources.getDimensionPixelSize(R.dimen.width_150);
            titleView.setLayoutParams(titleLayoutParams);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) headerView
                    .getLayoutParams();
            layoutParams.height = resources.getDimensionPixelSize(R.dimen.width_40);
            headerView.setLayoutParams(layoutParams);
        }

        // Reached only in the fixed-size mode; without a device the title is blanked.
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            titleView.setText("");
            return;
        }

        String subName = deviceItem.getGroupName();
        titleView.setText(subName);
    }

    private void updateTrackInfo(DeviceInfoExt devInfo, String from) {
        if (getActivity() == null) {
            return;
        }

        // The source icon, favorite and song list buttons are visible when a track source is set,
        // or when the play medium is set and is neither UNKNOWN nor NONE. Example: source "" with
        // medium "NONE" hides them; source "" with "RADIO-NETWORK" shows them. INVISIBLE keeps
        // their layout space.
        if (StringUtils.isEmpty(devInfo.getDlnaTrackSource())) {
            if (StringUtils.isEmpty(devInfo.getDlnaPlayMedium())
                    || devInfo.getDlnaPlayMedium().equals("UNKNOWN")
                    || devInfo.getDlnaPlayMedium().equals("NONE")) {
                sourceIcon.setVisibility(View.INVISIBLE);
                favoriteButton.setVisibility(View.INVISIBLE);
                songListButton.setVisibility(View.INVISIBLE);
            } else {
                sourceIcon.setVisibility(View.VISIBLE);
                favoriteButton.setVisibility(View.VISIBLE);
                songListButton.setVisibility(View.VISIBLE);
            }
        } else {
            sourceIcon.setVisibility(View.VISIBLE);
            favoriteButton.setVisibility(View.VISIBLE);
            songListButton.setVisibility(View.VISIBLE);
        }

        if (songName != null) {
            String title = devInfo.albumInfo.title;
            // A null title is shown as empty text; the artist is passed to setText as it is.
            if (TextUtils.isEmpty(title)) {
                title = "";
            }

            songName.setText(title);
        }

        if (singerName != null) {
            devInfo.getDlnaTrackSource();
            String artist = devInfo.albumInfo.artist;
            singerName.setText(artist);
        }

    }

    /**
     * Every view it touches is checked first, so it returns quietly when called before the views
     * exist.
     */
    private void updateProgress(DeviceInfoExt devInfo) {
        if (devInfo == null) {
            return;
        }

        if (timeTotalText == null) {
            return;
        }
        if (timeTickText == null) {
            return;
        }
        if (seekTime == null) {
            return;
        }

        long timeTick = devInfo.getDlnaTickTime();
        long timeTotal = devInfo.getDlnaTotalTime();

        String timeTickString = timeTickText.getText()
                .toString();
        String timeTotalString = timeTotalText.getText()
                .toString();

        // A tick equal to or past the total resets both to zero. Example: tick 30 with total 0, as
        // for a stream without a length, shows zero for both and sets the seek bar's max to 0.
        if (timeTick == timeTotal) {
            timeTick = 0;
            timeTotal = 0;
        }

        if (timeTick > timeTotal) {
            timeTick = 0;
            timeTotal = 0;
        }

        timeTotalString = DlnaPlayerStatus.getTimeTotal(timeTotal);
        timeTotalText.setText(timeTotalString);

        seekTime.setMax((int) timeTotal);

        timeTickString = DlnaPlayerStatus.getTimeTick(timeTick);
        timeTickText.setText(timeTickString);

        // Skipped while the user drags. Otherwise the bar is moved only when it is not ahead of
        // the device, or is more than 2 seconds ahead. Example: bar 105 and tick 103 give diff 2
        // and the bar is left alone; bar 107 or bar 100 is reset to 103. This leaves room for
        // tickHandler's local advances.
        if (refreshProgress) {
            int diff = (int) (seekTime.getProgress() - timeTick);
            if (diff <= 0 || diff > 2) {
                seekTime.setProgress((int) timeTick);
            }
        }
    }

    private void updateVolume(DeviceInfoExt devInfo) {
        if (volumeSeek != null)
            volumeSeek.setProgress(devInfo.getDlnaCurrentVolume());
    }

    /**
     * For a RADIO-NETWORK or STATION-NETWORK medium whose track source is null or lacks
     * "iHeartRadio", the buttons keep their previous state. Any other medium disables all the
     * transport buttons; the seek bar is still enabled above.
     */
    private void updateButtonStates(DeviceInfoExt devInfo) {
        if (devInfo == null) {
            return;
        }

        String playMedium = devInfo.getDlnaPlayMedium();
        seekTime.setEnabled(true);
        if (playMedium.equals("RADIO-NETWORK")) {
            String trackSource = devInfo.getDlnaTrackSource();
            if (trackSource == null) {
                return;
            }

            if (trackSource.contains("iHeartRadio")) {
                songMode.setEnabled(false);
                prevButton.setEnabled(false);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);

                // Next stays enabled for a LIVE station unless skiplimit equals 3, and is disabled
                // for every non-LIVE station type. An album info that is not an
                // IHeartRadioAlbumInfo leaves next as it was.
                if (devInfo != null && devInfo.albumInfo != null) {
                    if (devInfo.albumInfo instanceof IHeartRadioAlbumInfo) {
                        IHeartRadioAlbumInfo albItem = (IHeartRadioAlbumInfo) devInfo.albumInfo;
                        if (albItem != null) {
                            if (albItem.stationType.toUpperCase()
                                    .equals("LIVE")) {
                                if (albItem.skiplimit == 3) {
                                    nextButton.setEnabled(false);
                                } else {
                                    nextButton.setEnabled(true);
                                }

                            } else {
                                nextButton.setEnabled(false);
                            }
                        }
                    }
                }

                songListButton.setEnabled(true);
                songListButton.setEnabled(false);
            }
        } else if (playMedium.equals("STATION-NETWORK")) {
            String trackSource = devInfo.getDlnaTrackSource();
            if (trackSource == null) {
                return;
            }

            if (trackSource.contains("iHeartRadio")) {
                songMode.setEnabled(false);
                prevButton.setEnabled(false);
                songListButton.setEnabled(true);
                nextButton.setEnabled(true);
                playButton.setEnabled(true);
                favoriteButton.setEnabled(false);
                songListButton.setEnabled(false);
            }
        } else {
            songMode.setEnabled(false);
            prevButton.setEnabled(false);
            nextButton.setEnabled(false);
            playButton.setEnabled(false);
            favoriteButton.setEnabled(false);
            songListButton.setEnabled(false);
        }
    }

    /**
     * For the new iHeartRadio the source title is the album name, with " Radio" appended for
     * custom stations. Example: album "Classic Rock" on a custom station shows "Classic Rock
     * Radio". The icon is chosen from the track source in every case.
     */
    private void updateSourceInfo(DeviceInfoExt devInfo) {
        if (sourceIcon == null) {
            return;
        }

        if (devInfo == null) {
            return;
        }

        if (devInfo.isNewIHeartRadio()) {
            String name = devInfo.albumInfo.album;

            if (devInfo.isIHeartRadioCustom()) {
                name += " Radio";
            }

            sourceTitle.setText(name);
        }

        int sourceIconRes = getSourceIconRes(devInfo);
        setSourceIcon(sourceIconRes);
    }

    /**
     * Non-positive resource ids are ignored. The drawable passes through SkinStrings.wrapDrawable
     * before it is shown.
     */
    private void setSourceIcon(int sourceIconRes) {
        if (sourceIconRes <= 0) {
            return;
        }

        if (sourceIcon == null) {
            return;
        }

        Drawable drawable1 = resources.getDrawable(sourceIconRes);
        if (drawable1 == null) {
            return;
        }
        Drawable drawable = SkinStrings.wrapDrawable(drawable1);
        if (drawable == null) {
            return;
        }
        if (drawable != null) {
            sourceIcon.setImageDrawable(drawable);
        }
    }

    /**
     * The early returns for null state set only the play icon and leave prev and next unchanged.
     * PLAYING shows the play icon, with a separate variant for live stations. TRANSITIONING keeps
     * whatever icon is already shown, and every other status shows the paused icon.
     */
    private void updatePlayButton(DeviceInfoExt devInfo) {

        if (devInfo == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);

            return;
        }
        if (playButton == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);

            return;
        }

        String status = devInfo.getDlnaPlayStatus();
        if (status == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        if (status.length() <= 0) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        if (status.equals("STOPPED")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        } else if (status.equals("PLAYING")) {
            if (devInfo.isIHeartRadioLive()) {
                setPlayIcon(R.drawable.select_icon_playctrl_niheartradio_cvtplay);
            } else {
                setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);
            }

        } else if (status.equals("PAUSED_PLAYBACK")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        } else if (status.equals("TRANSITIONING")) {
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        }

        setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
        updateNextButton(devInfo);

    }

    /**
     * Live stations get their own next-icon variant.
     */
    private void updateNextButton(DeviceInfoExt devInfo) {
        if (devInfo.isIHeartRadioLive()) {
            setNextIcon(R.drawable.select_icon_playctrl_niheartradio_next);
        } else {
            setNextIcon(R.drawable.select_icon_playtrl_cvtnext);
        }
    }

    /**
     * Clears the cover only when title, artist and album are all empty; otherwise it loads
     * albumArtURI, even if that is null or empty, and loadAlbumArt's error path then shows the
     * default cover.
     */
    private void updateAlbumArt(DeviceInfoExt devInfo) {
        if (TextUtils.isEmpty(devInfo.albumInfo.title)
                && TextUtils.isEmpty(devInfo.albumInfo.artist)
                && TextUtils.isEmpty(devInfo.albumInfo.album)) {
            clearAlbumArt();
            onCoverBitmapChanged((Bitmap) null);
        } else {
            loadAlbumArt(devInfo.albumInfo.albumArtURI);
        }
    }

    /**
     * Passes false so the favorite state is only read and displayed; a tap passes true to add or
     * delete instead.
     */
    private void updateFavorite(DeviceInfoExt devInfo) {
        if (devInfo == null) {
            return;
        }

        if (devInfo.isNewIHeartRadio()) {
            syncFavorite(false);
        }
    }

    private void updateEmpty(DeviceInfoExt devInfo) {
    }

    /**
     * Live stations hide the time box but keep its space. Custom stations show the time but
     * disable seeking and make the thumb fully transparent; other stations re-enable seeking with
     * an opaque thumb.
     */
    private void updateTimeBox(DeviceInfoExt devInfo) {
        if (devInfo.isIHeartRadioLive()) {
            timeBox.setVisibility(View.INVISIBLE);
        } else {
            if (devInfo.isIHeartRadioCustom()) {
                timeBox.setVisibility(View.VISIBLE);
                seekTime.setEnabled(false);
                seekTime.getThumb().setAlpha(0);
            } else {
                timeBox.setVisibility(View.VISIBLE);

                seekTime.setEnabled(true);
                seekTime.getThumb().setAlpha(255);
            }
        }

        ViewUtils.applySkin(seekTime);
        ViewUtils.applySkin(collapseButton);
    }

    public void initIcons() {
        applyIcons();
    }

    /**
     * The back and collapse buttons get tinted drawables as their background, built from
     * ThemeColors.colorOverlay and colorSecondary.
     */
    private void applyIcons() {
        applyBackIcon();
        applyCollapseIcon();
    }

    private void applyBackIcon() {
        if (backButton != null) {
            backButton.setText("");
            Drawable icBack1 = resources.getDrawable(R.drawable.play_home_back_select);
            Drawable icBack2 = SkinStrings.wrapDrawable(icBack1);
            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorOverlay,
                    ThemeColors.colorSecondary);
            // Without a ColorStateList the wrapped drawable is used untinted.
            if (csl != null) {
                icBack2 = SkinStrings.tintDrawable(icBack2, csl);
            }
            setBackIconDrawable(icBack2);
        }
    }

    private void applyCollapseIcon() {
        if (collapseButton != null) {
            Drawable icBack1 = resources.getDrawable(R.drawable.select_playcontroll_view_collapse);
            Drawable icBack2 = SkinStrings.wrapDrawable(icBack1);
            ColorStateList csl = SkinStrings.createColorStateList(ThemeColors.colorOverlay,
                    ThemeColors.colorSecondary);
            if (csl != null) {
                icBack2 = SkinStrings.tintDrawable(icBack2, csl);
            }
            setCollapseIconDrawable(icBack2);
        }
    }

    private void setBackIconDrawable(Drawable ic) {
        if (ic == null) {
            return;
        }
        if (backButton == null) {
            return;
        }
        backButton.setBackground(ic);
    }

    private void setCollapseIconDrawable(Drawable ic) {
        if (ic == null) {
            return;
        }
        if (collapseButton == null) {
            return;
        }
        collapseButton.setBackground(ic);
    }

    private void loadAlbumArt(String url) {
        // A repeat of the current address does nothing, but a null address never matches and
        // always starts a new load. Resetting defaultCoverShown lets a later clearAlbumArt run
        // again.
        if (url != null && url.equals(currentArtUrl)) {
            return;
        }
        defaultCoverShown = false;
        currentArtUrl = url;
        String albumUrl = url;
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(R.drawable.global_album_default)
                .setErrorResId(R.drawable.global_album_default)
                .build();
        final ImageView target = albumArt;
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), url, config,
                new BitmapLoadingListener() {

                    @Override
                    public void onError() {
                        // Each callback checks that its address is still the latest request, so a
                        // slow result for an older cover is dropped. Example: load A, then B
                        // before A finishes; A's onSuccess sees currentArtUrl equal to B and does
                        // nothing.
                        if (TextUtils.equals(albumUrl, currentArtUrl)) {
                            setAlbumBitmap(null, target);
                            setBlurBackground((Bitmap) null);
                        }
                    }

                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        if (TextUtils.equals(albumUrl, currentArtUrl)) {

                            setAlbumBitmap(bitmap, target);
                            // Blurring runs on a separate thread; setBlurBackground then posts the
                            // result to uiHandler.
                            new BlurThread(bitmap).start();
                        }
                    }

                });
    }

    /**
     * Holds one decoded cover and blurs it off the callback thread. It does nothing when the cover
     * is null or the fragment has left its activity.
     */
    class BlurThread extends Thread {
        private Bitmap source;

        BlurThread(Bitmap bitmap) {
            source = bitmap;
        }

        @TargetApi(17)
        @Override
        public void run() {
            super.run();
            if (source == null) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            Bitmap bitmap2;
            bitmap2 = BlurUtil.blur(source, getActivity());
            setBlurBackground(bitmap2);
        }
    }

    /**
     * The base-class hook gets the bitmap at once on the calling thread, while the ImageView is
     * changed through uiHandler. A null bitmap loads the default cover resource instead.
     */
    private void setAlbumBitmap(final Bitmap bitmap, final ImageView target) {
        if (target == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }
        onCoverBitmapChanged(bitmap);
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                if (bitmap == null) {
                    BackgroundImageLoader.loadResource(target, getActivity(),
                            R.drawable.global_album_default);
                } else {
                    target.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * The view change is posted to uiHandler, but onBlurBitmapChanged runs on the caller's thread,
     * which is the BlurThread when a blur finishes.
     */
    private void setBlurBackground(final Bitmap bitmap) {
        if (getActivity() == null) {
            return;
        }
        if (uiHandler == null || shadowView == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bitmap == null) {
                    BackgroundImageLoader.loadResource(shadowView, getActivity(),
                            R.drawable.icon_playtrl_i_bg);
                } else {
                    shadowView.setImageBitmap(bitmap);
                }
            }
        });
        onBlurBitmapChanged(bitmap);

    }

    // state update

    private void updatePlayMode(DeviceInfoExt devInfo) {
        if (songMode == null) {
            return;
        }

        // Modes 0, 1 and 2 select the looplist, loopsingle and shuffle icons. Mode 3 is stored
        // back locally as 2 and any other value as 0. Example: a reported mode of 7 becomes 0 and
        // shows the looplist icon.
        switch (devInfo.getDlnaPlayMode()) {
            case 0:
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;
            case 1:
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtloopsingle);
                break;
            case 2:
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;
            case 3:
                devInfo.setDlnaPlayModeByLocal(2);
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtshuffle);
                break;

            default:
                devInfo.setDlnaPlayModeByLocal(0);
                setPlayModeIcon(R.drawable.select_icon_playtrl_cvtlooplist);
                break;
        }
    }

    /**
     * Non-positive ids and null views are ignored, so callers can pass icons unconditionally; each
     * icon passes through SkinStrings.wrapDrawable.
     */
    private void setImageResource(int res, ImageView img) {
        if (res > 0) {
            if (img == null) {
                return;
            }
            Drawable drawable1 = resources.getDrawable(res);
            if (drawable1 == null) {
                return;
            }
            Drawable drawable = SkinStrings.wrapDrawable(drawable1);
            if (drawable == null) {
                return;
            }
            if (drawable != null) {
                img.setImageDrawable(drawable);
            }
        }
    }

    private void setFavoriteIcon(int favoriteIcon, int colorRes) {
        setImageResource(favoriteIcon, favoriteButton);
    }

    private void setMoreIcon(int iconRes) {
        setImageResource(iconRes, moreButton);
    }

    private void setPlayIcon(int iconRes) {
        setImageResource(iconRes, playButton);
    }

    private void setPrevIcon(int iconRes) {
        setImageResource(iconRes, prevButton);
    }

    private void setNextIcon(int iconRes) {
        setImageResource(iconRes, nextButton);
    }

    private void setPlayModeIcon(int iconRes) {
        setImageResource(iconRes, songMode);
    }

    private void setVolumeBarIcon(int iconRes) {
        setImageResource(iconRes, volumeBarButton);
    }

    /**
     * Any track source containing "iHeartRadio" gets the iHeartRadio source icon; null or any
     * other source gets the DLNA icon.
     */
    private int getSourceIconRes(DeviceInfoExt devInfo) {
        String sourceName = devInfo.getDlnaTrackSource();
        int iconRes = R.drawable.icon_source_type_dlna;
        if (sourceName == null) {
            return iconRes;
        }

        if (sourceName.contains("iHeartRadio")) {
            iconRes = R.drawable.sourcemanage_sourcehome_008_selected;

        }

        return iconRes;
    }

    private void clearAlbumArt() {
        // defaultCoverShown makes repeated clears a no-op until a new load resets the flag.
        if (defaultCoverShown) {
            return;
        }
        defaultCoverShown = true;
        // Emptying currentArtUrl means the next loadAlbumArt runs even for the address shown
        // before the clear. Example: cover A is shown, then cleared, then A arrives again; ""
        // differs from A, so A loads.
        currentArtUrl = "";
        final ImageView art = albumArt;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (art != null) {
                    art.setImageResource(R.drawable.global_album_default);
                }

                BackgroundImageLoader.loadResource(shadowView, getActivity(),
                        R.drawable.icon_playtrl_i_bg);
            }
        });
        onBlurBitmapChanged((Bitmap) null);
    }

    /**
     * False while the user drags the seek bar, so updateProgress cannot move the thumb under the
     * finger. onStopTrackingTouch and tickHandler's fifth tick set it back to true.
     */
    private boolean refreshProgress = true;

    private void setRefreshProgress(boolean refresh) {
        refreshProgress = refresh;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the page becomes visible, a full refresh runs after 200 ms. The volume bar is
        // hidden both when the page is shown and when it is hidden.
        if (isVisibleToUser) {

            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LogHelper.AppLogger.debug("MUZO-UI",
                            "IHeartRadioPlayViewFragment setUserVisibleHint updateUIAll");
                    updateUIAll("setUserVisibleHint");
                }
            }, 200);

        }
        hideVolumeBar();
    }

    private ImageView favoriteButton;
    private ImageView songListButton;

    // device function

    private void refreshDeviceInfo() {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt devInfo = deviceItem.devInfoExt;

    }

    // //////////////////////////////////////////////////////////////
    // click action
    // //////////////////////////////////////////////////////////////

    long lastPlaylistClick = 0;

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (getActivity() == null) {
                return;
            }
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem == null) {
                return;
            }
            if (v == null) {
                return;
            }

            DeviceInfoExt devInfo = deviceItem.devInfoExt;

            // Taps inside the previous-track timer's window are dropped; an accepted tap restarts
            // the window. Previous is sent only when the track source is not exactly
            // "iHeartRadio", which is an exact match unlike the substring checks elsewhere.
            if (v == prevButton) {
                if (!deviceItem.devInfoExt.mPreviousDelayedTimer.isValidate()) {
                    return;
                }
                deviceItem.devInfoExt.mPreviousDelayedTimer.updateStartTime();

                String trackSource = devInfo.getDlnaTrackSource();

                if (!"iHeartRadio".equals(trackSource)) {
                    WAApplication.instance.getDlnaService()
                            .previous();
                }
            } else if (v == nextButton) {

                String trackSource = devInfo.getDlnaTrackSource();

                if (devInfo.isNewIHeartRadio() == false) {
                    WAApplication.instance.getDlnaService()
                            .next();
                } else {
                    // Relies on isNewIHeartRadio meaning the album info is an
                    // IHeartRadioAlbumInfo.
                    IHeartRadioAlbumInfo albItem = (IHeartRadioAlbumInfo) devInfo.albumInfo;

                    if (devInfo.isIHeartRadioCustom()) {
                        IHeartDataLoader.fetchStreamUrl(albItem.featuredStationId,
                                "" + (devInfo.albumInfo).song_id, "182",
                                new IHeartDataLoader.StreamCallback() {
                                    @Override
                                    public void onSuccess(Object result) {

                                        // For custom stations the skip goes ahead only when both
                                        // daily and hourly skips remain; otherwise a toast
                                        // explains which limit was hit and nothing is sent. A
                                        // result of another type sends nothing, while a failed
                                        // request skips anyway.
                                        if (result instanceof NIHeartRadioStreamUrlItem) {
                                            NIHeartRadioStreamUrlItem st = (NIHeartRadioStreamUrlItem) result;
                                            if (st.daySkipsRemaining <= 0) {
                                                String msg = SkinStrings.getString(
                                                        "iheartradio_Sorry__you_ve_reached_your_daily_skip_limit__Want_to_know_more__Visit_help_iheartradio_com_");
                                                WAApplication.instance.showToastWithDuration(
                                                        getActivity(), true, msg,
                                                        17);
                                                return;
                                            }

                                            if (st.hourSkipsRemaining <= 0) {
                                                String msg = SkinStrings.getString(
                                                        "iheartradio_Sorry__you_ve_reached_your_skip_limit_for_this_station__Want_to_know_more__Visit_help_iheartradio_co");
                                                WAApplication.instance.showToastWithDuration(
                                                        getActivity(), true, msg,
                                                        17);
                                                return;
                                            }

                                            WAApplication.instance.getDlnaService()
                                                    .next();
                                        }

                                    }

                                    @Override
                                    public void onFailure(Throwable error) {
                                        WAApplication.instance.getDlnaService()
                                                .next();
                                    }
                                });
                    } else {

                        if (devInfo.isIHeartRadioLive()) {

                            // For live stations the current queue is queried first, and next is
                            // sent whether the query succeeds or fails; the result map is not
                            // used.
                            WAApplication.instance.getCurrentDlnaService()
                                    .getQueueItemInfo("CurrentQueue", new ServiceCallback() {

                                        @Override
                                        public void onFailure(Throwable error) {
                                            WAApplication.instance.getDlnaService()
                                                    .next();
                                        }

                                        @Override
                                        public void onSuccess(Map result) {
                                            WAApplication.instance.getDlnaService()
                                                    .next();
                                        }
                                    });

                        } else {
                            WAApplication.instance.getDlnaService()
                                    .next();
                        }
                    }
                }
            } else if (v == moreButton) {
                toggleVolumeBar();
            } else if (v == volumeBarButton) {
                refreshDeviceInfo();
            } else if (v == contentLayout) {
                hideVolumeBar();
            } else if (v == playButton) {
                // Touching the pause/play timer marks the time of this user action on the device
                // state.
                if (deviceItem == null) {
                    return;
                }
                deviceItem.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
                String status = devInfo.getDlnaPlayStatus();
                // Live stations toggle between stop and restarting the current queue from index 0.
                // The local TRANSITIONING status keeps updatePlayButton from changing the icon
                // until the device reports.
                if (devInfo.isIHeartRadioLive()) {
                    if ("PLAYING".equals(status)) {
                        WAApplication.instance.getDlnaService()
                                .stop();
                        status = "STOPPED";
                    } else {
                        WAApplication.instance.getDlnaService()
                                .playQueueAt("CurrentQueue", 0);
                        status = "TRANSITIONING";
                    }
                } else {
                    // When stopped on the new iHeartRadio, a stored user whose customRadio is "0"
                    // gets the explicit-content dialog and nothing is played. "1" restarts the
                    // current queue. A missing user or any other value sends nothing and leaves
                    // the status STOPPED.
                    if ("STOPPED".equals(status)) {
                        if (devInfo.isNewIHeartRadio() && !devInfo.isIHeartRadioLive()) {
                            NIHeartRadioGetUserInfoItem user = deviceItem.iheartradioUser;
                            if (user != null && user.customRadio.equals("0")) {
                                LogHelper.AppLogger.log("MUZO-UI",
                                        "IHEART_NEW 播放时判断Explicit Content的设置");
                                showExplicitDialog(
                                        SkinStrings.getString("iheartradio_Explicit_Content_Restricted"),
                                        SkinStrings.getString(
                                                "iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"),
                                        SkinStrings.getString("playview_Cancel"),
                                        SkinStrings.getString("iheartradio_Options"));
                                return;
                            }
                            if (user != null && user.customRadio.equals("1")) {
                                WAApplication.instance.getDlnaService()
                                        .playQueueAt("CurrentQueue", 0);
                                status = "PLAYING";
                            }
                        } else {
                            WAApplication.instance.getDlnaService()
                                    .play();
                            status = "PLAYING";
                        }
                    } else if ("PLAYING".equals(status)) {
                        WAApplication.instance.getDlnaService()
                                .pause();
                        status = "PAUSED_PLAYBACK";
                    } else if ("PAUSED_PLAYBACK".equals(status)) {
                        // Resuming from pause runs the same explicit-content check as starting
                        // from stop; statuses other than STOPPED, PLAYING and PAUSED_PLAYBACK send
                        // no command.
                        if (devInfo.isNewIHeartRadio() && !devInfo.isIHeartRadioLive()
                                && deviceItem.iheartradioUser != null
                                && deviceItem.iheartradioUser.customRadio.equals("0")) {
                            LogHelper.AppLogger.log("MUZO-UI",
                                    "IHEART_NEW 播放时判断Explicit Content的设置");
                            showExplicitDialog(
                                    SkinStrings.getString("iheartradio_Explicit_Content_Restricted"),
                                    SkinStrings.getString(
                                            "iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"),
                                    SkinStrings.getString("playview_Cancel"),
                                    SkinStrings.getString("iheartradio_Options"));
                            return;
                        }

                        WAApplication.instance.getDlnaService()
                                .play();
                        status = "PLAYING";
                    }
                }

                // The expected status is written locally and shown at once; a later device report
                // can replace it.
                devInfo.setDlnaPlayStatusByLocal(status);
                updatePlayButton(devInfo);

            } else if (v == backButton) {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                }
            } else if (v == songListButton) {
                long currentTime = System.currentTimeMillis();
                // Song-list taps within one second of the last accepted one are ignored. Example:
                // taps at 5000, 5600 and 6100 ms open the list at 5000 and 6100 only.
                if ((currentTime - lastPlaylistClick) > 1000) {
                    lastPlaylistClick = currentTime;
                    Intent intent = new Intent(getActivity(), CurrPlayListActivity.class);
                    startActivity(intent);
                }
            } else if (v == favoriteButton) {
                String trackUri = devInfo.getDlnaTrackURI();
                // Needs a title or a track URI, and an iHeartRadio source, to act. The button is
                // disabled before the sync so repeated taps cannot start a second request;
                // setFavoriteState or the delete dialog's cancel enables it again.
                if (TextUtils.isEmpty(devInfo.albumInfo.title)
                        && TextUtils.isEmpty(trackUri)) {
                    return;
                } else {
                    if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isIHeartRadio(devInfo.getDlnaTrackSource())) {
                        LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW iheartradio收藏....");
                        favoriteButton.setEnabled(false);
                        syncFavorite(true);
                    }

                }

            } else if (v == collapseButton) {

                // In the isMuzo build collapse finishes the activity, matching the swipe-down
                // gesture; otherwise the content panel is switched closed.
                if (AppConfig.isMuzo) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    FragMenuContentCT.switchPanel(getActivity(), false);
                }
            } else if (v == titleView) {
                // With the global header active, the title opens FragGlobalActivity with fragment
                // type 1 and a slide-in animation; otherwise it asks the pager activity to show
                // its device list.
                if (AppConfig.globalHeaderEnabled && isGlobalMenuAvailable()) {
                    if (getActivity() == null) {
                        return;
                    }
                    Intent intent = new Intent(getActivity(), FragGlobalActivity.class);
                    intent.putExtra(FragGlobalActivity.EXTRA_FRAGMENT_TYPE, 1);
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.push_left_in, 0);

                } else {
                    if (getActivity() instanceof MusicContentPagersActivity) {
                        ((MusicContentPagersActivity) getActivity()).showDevices(true);
                    }
                }
            }
        }
    };

    /**
     * Confirm opens the explicit-content settings fragment in R.id.vfrag and hides the center
     * menu, which assumes the host is a MusicContentPagersActivity; both buttons dismiss the
     * dialog through DialogHelper.
     */
    private void showExplicitDialog(String title, String msg, String negativeTitle,
            String positiveTitle) {
        DialogHelper.showDialogWithListener(getActivity(), title, msg, negativeTitle, positiveTitle,
                new MessageDialog.DialogButtonListener() {

                    @Override
                    public void onConfirm() {
                        NFragExplicitContent nfec = new NFragExplicitContent();
                        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, nfec, true);
                        ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(false);
                        DialogHelper.dismissDialog();
                    }

                    @Override
                    public void onCancel() {
                        DialogHelper.dismissDialog();
                    }
                });
    }

    /**
     * Ignores non-positive icon ids.
     */
    private void showFavoriteIcon(int favoriteIcon, int colorRes) {
        if (favoriteIcon <= 0) {
            return;
        }

        setFavoriteIcon(favoriteIcon, colorRes);
    }

    View.OnTouchListener parentTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Asks the parent chain not to intercept the rest of this gesture; returning false
            // still lets the touched view handle the event.
            v.getParent()
                    .requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };

    DelayedVolumeCallback volumeDelayListener = new DelayedVolumeCallback() {

        @Override
        public void onVolumeChanged(int volume) {
            // Each volume value forwarded by the delayed seek listener is applied to the device,
            // and to every group member when this device is a master.
            setVolume(volume);
        }

        @Override
        public void onTrackingStopped() {
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem != null) {
                // Clears the refresh flag that onDragStart set and restarts the volume timer; the
                // broadcast then asks other views to redraw with the new volume.
                deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
            // Re-arms the 5-second auto-hide after a drag. onStart cancels it, so the
            // bar cannot vanish mid-drag.
            uiHandler.postDelayed(hideVolumeRunnable, 5000);
        }

        @Override
        public void onStart() {
            uiHandler.removeCallbacks(hideVolumeRunnable);
        }

        @Override
        public void onDragStart() {
            // Marks the volume timer as dragging and restarts it when a drag begins.
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem != null) {
                deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Releasing at the very end skips to the next track instead of seeking. Example: max
            // 240 released at 240 sends next, and 239 seeks to 239. With max 0 the position 0 is
            // sent as a seek.
            long progress = seekTime.getProgress();
            LogHelper.AppLogger.log("MUZO-UI",
                    "IHeartRadioPlayViewFragment update onStopTrackingTouch: " + progress);
            try {
                DlnaServiceProvider dlnaService = WAApplication.instance.getCurrentDlnaService();
                if (dlnaService != null) {
                    if (progress == seekTime.getMax() && progress != 0) {
                        dlnaService.next();
                    } else {
                        dlnaService.seek((int) progress);
                    }
                    // After the command, the service's tick and status timers are paused, as they
                    // were when the drag began.
                    dlnaService.pauseTickTimer();
                    dlnaService.pauseStatusTimer();
                }
            } catch (Exception e) {
                // a failed seek still refreshes the progress UI below
            } finally {
                // Runs whether or not the command threw: the label shows the dropped position,
                // automatic progress refresh resumes, and the local tick time records the new
                // position.
                timeTickText.setText(DlnaPlayerStatus.getTimeTick(progress));
                DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
                setRefreshProgress(true);
                if (deviceInfoExt != null) {
                    deviceInfoExt.setDlnaTickTimeByLocal(progress);
                    deviceInfoExt.mProgressAutoDelayedTimer.updateStartTime();
                    deviceInfoExt.mProgressAutoDelayedTimer.setRefreshTime(false);
                    deviceInfoExt.mProgressDelayedTimer.setRefreshTime(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Stops updateProgress from moving the thumb and pauses the service timers for the
            // length of the drag.
            setRefreshProgress(false);
            DlnaServiceProvider dlnaService = WAApplication.instance.getCurrentDlnaService();
            if (dlnaService != null) {
                dlnaService.pauseTickTimer();
                dlnaService.pauseStatusTimer();
                DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
                if (deviceInfoExt != null) {
                    deviceInfoExt.mProgressDelayedTimer.setRefreshTime(true);
                    deviceInfoExt.mProgressAutoDelayedTimer.setRefreshTime(true);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }
    };

    /**
     * Any pending auto-hide is cancelled first. A visible bar is hidden; a GONE bar is shown and
     * set to hide again in five seconds; an INVISIBLE bar is left as it is.
     */
    private void toggleVolumeBar() {
        uiHandler.removeCallbacks(hideVolumeRunnable);
        if (volumeBox.getVisibility() == View.VISIBLE) {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);

        } else if (volumeBox.getVisibility() == View.GONE) {

            volumeBox.setVisibility(View.VISIBLE);
            setMoreIcon(R.drawable.audioplay_playhome_016_highlighted_an);
            uiHandler.postDelayed(hideVolumeRunnable, 5000);
        }
    }

    /**
     * Cancels the auto-hide and hides the bar directly, restoring the closed-state icon for
     * moreButton.
     */
    private void hideVolumeBar() {
        uiHandler.removeCallbacks(hideVolumeRunnable);
        volumeBox.setVisibility(View.GONE);
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
    }

    /**
     * The five-second auto-hide posted by toggleVolumeBar and onTrackingStopped.
     */
    Runnable hideVolumeRunnable = new Runnable() {

        @Override
        public void run() {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        }
    };

    private void syncFavorite(boolean refreshStation) {
        final DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }

        if (deviceItem.devInfoExt == null) {
            return;
        }

        // Only iHeartRadio album info has a station id to look up, so every other track returns
        // here.
        if (!(deviceItem.devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo)) {
            return;
        }

        // Without a stored profile and session, the user info is fetched from the device first. On
        // "Auto_Define" it is saved and the sync runs again. After a failure, favorite is shown as
        // off and disabled until the next full update syncs again.
        if (deviceItem.iheartradioUser == null || StringUtils.isEmpty(deviceItem.iheartradioUser.profileId)
                || StringUtils.isEmpty(deviceItem.iheartradioUser.sessionId)) {
            LogHelper.AppLogger.log("MUZO-UI",
                    "IHEART_NEW 1. 没有保存盒子用户信息");

            IHeartRadioAction.getInstance()
                    .getUserInfo(deviceItem, "iHeartRadio", new IHeartRadioAction.IHeartRadioCallback() {

                        @Override
                        public void onSuccess(final NIHeartRadioGetUserInfoItem result) {
                            if (uiHandler == null) {
                                return;
                            }
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // "Auto_Define" stores the user both on the DeviceItem and in
                                    // IHeartRadioUserManager under the device uuid. "not login"
                                    // and "action timeout" only close the loading dialog; any
                                    // other message does nothing.
                                    if (result.msg.equals("Auto_Define")) {
                                        deviceItem.iheartradioUser = result;
                                        saveUserInfo(deviceItem, result);
                                        syncFavorite(refreshStation);
                                    } else if (result.msg.equals("not login")) {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(),
                                                false, null);
                                    } else if (result.msg.equals("action timeout")) {
                                        WAApplication.instance.toggleLoadingDialog(getActivity(),
                                                false, null);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            if (uiHandler == null) {
                                return;
                            }
                            uiHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    setFavoriteState(false, false);
                                }
                            });
                        }
                    });

        } else {
            LogHelper.AppLogger.log("MUZO-UI",
                    "IHEART_NEW 1. 保存了盒子用户信息");
            // A tap (true) adds or removes the station; a screen refresh (false) only reads and
            // shows whether it is a favorite.
            if (refreshStation) {
                toggleFavorite();
            } else {
                refreshFavorites(true, true);
            }
        }
    }

    private void saveUserInfo(DeviceItem deviceItem, NIHeartRadioGetUserInfoItem userInfo) {
        String uuid = deviceItem.uuid;
        IHeartRadioUserManager.getInstance()
                .saveUserInfo(userInfo, uuid);
    }

    private void refreshFavorites(final boolean queryLocal, final boolean useNet) {
        final DeviceInfoExt devInfo = getDeviceInfoExt();
        if (devInfo == null) {
            return;
        }

        if (!(devInfo.albumInfo instanceof IHeartRadioAlbumInfo)) {
            return;
        }
        final IHeartRadioAlbumInfo albumInfo = (IHeartRadioAlbumInfo) devInfo.albumInfo;
        // The cached list gives an immediate answer. The network load (up to 999 stations from
        // offset 0) then sets the state again.
        if (queryLocal) {
            List<IHeartRadioLiveItem> stations = IHeartDataLoader.getFavoriteStations(devInfo.getDeviceUUID());
            boolean isFavorite = containsStation(albumInfo.featuredStationId, stations);
            setFavoriteState(isFavorite, true);
        }

        if (!useNet) {
            return;
        }

        IHeartDataLoader.loadFavoriteStations(devInfo.getDeviceUUID(), 999, 0, false,
                new IHeartDataLoader.ListCallback<IHeartRadioLiveItem>() {

                    @Override
                    public void onSuccess(List<IHeartRadioLiveItem> objs, boolean hasMore) {

                        // The objs argument is not used; the cached list is read again through
                        // getFavoriteStations.
                        List<IHeartRadioLiveItem> stations = IHeartDataLoader
                                .getFavoriteStations(devInfo.getDeviceUUID());
                        boolean inFavorite = containsStation(albumInfo.featuredStationId, stations);

                        setFavoriteState(inFavorite, true);

                    }

                    // On failure the state from the cached-list check, if one ran, stays in place.
                    @Override
                    public void onFailure(Throwable error) {
                    }
                });
    }

    private void toggleFavorite() {
        DeviceInfoExt devInfo = getDeviceInfoExt();
        if (devInfo == null) {
            return;
        }

        if (!(devInfo.albumInfo instanceof IHeartRadioAlbumInfo)) {
            return;
        }
        final IHeartRadioAlbumInfo albumInfo = (IHeartRadioAlbumInfo) devInfo.albumInfo;
        // The decision uses the cached favorites list only: a station already in it goes to the
        // delete confirmation, anything else is added.
        List<IHeartRadioLiveItem> stations = IHeartDataLoader.getFavoriteStations(devInfo.getDeviceUUID());
        boolean inFavorite = containsStation(albumInfo.featuredStationId, stations);
        if (inFavorite) {
            confirmDeleteFavorite(albumInfo);
        } else {
            addFavorite(albumInfo);
        }
    }

    /**
     * Returns false for a null or empty list and skips null entries. The comparison calls equals
     * on stationId, so a station entry with a null id simply does not match.
     */
    private boolean containsStation(String stationId, List<IHeartRadioLiveItem> stations) {
        boolean inFavorite = false;

        if (stations == null || stations.size() == 0) {
            return false;
        } else {
            for (int i = 0; i < stations.size(); i++) {
                IHeartRadioLiveItem station = stations.get(i);
                if (station == null) {
                    continue;
                }
                if (stationId.equals(station.stationId)) {
                    inFavorite = true;
                    break;
                }
            }
        }
        return inFavorite;
    }

    /**
     * Always posted, so callbacks on any thread can call it; enabled true is what re-enables the
     * button after a tap disabled it.
     */
    private void setFavoriteState(final boolean isFavorite, final boolean enabled) {
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                favoriteButton.setEnabled(enabled);

                if (isFavorite) {
                    showFavoriteIcon(R.drawable.select_niheartradio_favorite, 1);
                } else {
                    showFavoriteIcon(R.drawable.select_niheartradio_unfavorite, 0);
                }

            }
        });
    }

    private void confirmDeleteFavorite(final IHeartRadioAlbumInfo albumInfo) {
        // The dialog is shown first and then configured; touching outside does not dismiss it, so
        // one of the two buttons must be pressed.
        final MessageDialog dialog = new MessageDialog(getActivity(),
                R.style.CustomDialog);
        dialog.show();
        dialog.setTitle("");
        dialog.setMessage(SkinStrings.getString("playview_Are_you_sure_you_want_to_delete_this_preset_"));
        dialog.setCancelTextAndColor(SkinStrings.getString("playview_No"), ThemeColors.colorAccent);
        dialog.setOptionTextAndColor(SkinStrings.getString("playview_Yes"), ThemeColors.colorAccent);
        dialog.setTwoButtonMode(true);
        dialog.setCanceledOnTouchOutside(false);

        dialog.setButtonListener(new MessageDialog.DialogButtonListener() {

            @Override
            public void onConfirm() {
                // Checks the cached list again on confirm, so a station that left the favorites
                // while the dialog was open is not deleted a second time. After a delete the
                // button is re-enabled by the refreshFavorites that the delete callbacks run.
                List<IHeartRadioLiveItem> stations = IHeartDataLoader
                        .getFavoriteStations(getDeviceInfoExt().getDeviceUUID());
                boolean inFavorite = containsStation(albumInfo.featuredStationId, stations);
                if (inFavorite) {
                    deleteFavorite(albumInfo);
                }
                dialog.dismiss();
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                favoriteButton.setEnabled(true);
            }
        });
    }

    private void addFavorite(IHeartRadioAlbumInfo albumInfo) {
        if (favoriteAddCallback == null) {
            favoriteAddCallback = new FavoriteAddCallback();
        }

        // The type checks are substring matches in order LIVE, CUSTOM, PODCAST; live stations use
        // their own add call, while custom and podcast pass "CR" and "CT". A type matching none
        // sends no request.
        if (albumInfo.stationType.toUpperCase()
                .contains("LIVE")) {
            IHeartDataLoader.addLiveFavorite(albumInfo.featuredStationId, favoriteAddCallback);
        } else if (albumInfo.stationType.toUpperCase()
                .contains("CUSTOM")) {
            IHeartDataLoader.addFavorite("CR", albumInfo.featuredStationId, favoriteAddCallback);
        } else if (albumInfo.stationType.toUpperCase()
                .contains("PODCAST")) {
            IHeartDataLoader.addFavorite("CT", albumInfo.featuredStationId, favoriteAddCallback);
        }
    }

    /**
     * Both outcomes end in a network-only refresh, so the icon and enabled state follow the
     * server's list. Only success broadcasts the favorites change to other screens.
     */
    class FavoriteAddCallback extends ResultCallback {
        @Override
        public void onSuccess(Object result) {
            WAApplication.instance
                    .showToast(getActivity(), true,
                            SkinStrings.getString("playview_Station_added_to_your_Favorite_Stations"));
            refreshFavorites(false, true);
            WAApplication.instance.sendBroadcast(new Intent("iHeartRadio Favorite changed"));
        }

        @Override
        public void onFailure(Exception e) {
            WAApplication.instance.showToast(getActivity(), true,
                    SkinStrings.getString("playview_Add_fail"));
            refreshFavorites(false, true);
        }

    }

    FavoriteDeleteCallback favoriteDeleteCallback;

    /**
     * The same substring order as addFavorite maps the type to "LR", "CR" or "CT". An unmatched
     * type returns without a request and without creating the callback.
     */
    private void deleteFavorite(IHeartRadioAlbumInfo albumInfo) {
        String stationType = "";
        if (albumInfo.stationType.toUpperCase()
                .contains("LIVE")) {
            stationType = "LR";
        } else if (albumInfo.stationType.toUpperCase()
                .contains("CUSTOM")) {
            stationType = "CR";
        } else if (albumInfo.stationType.toUpperCase()
                .contains("PODCAST")) {
            stationType = "CT";
        }

        if (StringUtils.isEmpty(stationType)) {
            return;
        }

        if (favoriteDeleteCallback == null) {
            favoriteDeleteCallback = new FavoriteDeleteCallback();
        }

        IHeartDataLoader.deleteFavorite(stationType, albumInfo.featuredStationId, favoriteDeleteCallback);
    }

    /**
     * Like FavoriteAddCallback: each outcome shows a toast and refreshes from the network, and
     * only a successful delete broadcasts the change.
     */
    class FavoriteDeleteCallback extends ResultCallback {
        @Override
        public void onSuccess(Object result) {
            WAApplication.instance
                    .showToast(getActivity(), true,
                            SkinStrings.getString("playview_Station_deleted_from_your_Favorite_Stations"));
            refreshFavorites(false, true);
            WAApplication.instance.sendBroadcast(new Intent("iHeartRadio Favorite changed"));
        }

        @Override
        public void onFailure(Exception e) {
            WAApplication.instance
                    .showToast(getActivity(), true, SkinStrings.getString("playview_Delete_fail"));
            refreshFavorites(false, true);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (getActivity() == null) {
            return;
        }
        if (uiHandler == null) {
            return;
        }

        final DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            return;
        }

        // Data that is not an AlbumInfoMessage is ignored. Each known type posts only its own
        // narrow update.
        if (data instanceof AlbumInfoMessage) {
            MessageAlbumType type = ((AlbumInfoMessage) data).getType();
            if (type.equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO)) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateTrackInfo(deviceInfoExt, "from onUpdate");
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_SEEKTIME)) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateProgress(deviceInfoExt);
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updatePlayButton(deviceInfoExt);
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_VOLUME)) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateVolume(deviceInfoExt);
                    }
                });
            }  else if (type.equals(MessageAlbumType.TYPE_UPDATE_ALIAS)) {
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        updateHeaderTitle();
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("ct header alias"));
                            getActivity().sendBroadcast(new Intent("bottom alias"));
                        }
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG)) {

            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_COVER)) {

            } else {
                // Any message type not listed above rebuilds the whole screen.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        LogHelper.AppLogger.log("MUZO-UI",
                                "IHeartRadioPlayViewFragment update updateUIAll");
                        updateUIAll("update");
                    }
                });
            }
        }
    }

}
