/*
 * Drives a playback control page for the current speaker: it reads the device's DeviceInfoExt and
 * draws the title, song text, seek bar, transport buttons, favorite icon, cover art and a blurred
 * backdrop from it. Refreshes come in three ways. A BroadcastReceiver is registered between
 * onResume and onPause. Observer callbacks from AlbumInfoManager and TuneInUpdateCenter are posted
 * to the main looper. A delayed refresh runs when the page becomes visible. Most of these paths
 * end in updateUIAll. Taps and drags send commands through DlnaServiceProvider and write the
 * expected state back with the DeviceInfoExt "ByLocal" setters before redrawing. Cover images load
 * through GlideMgtUtil, with currentCoverUrl used to drop stale results, and a worker thread blurs
 * each loaded cover for the backdrop.
 */
package com.galsaza.action.tuneIn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.Toast;

import com.zentalia.tuneIn.presenter.TuneInFavoritePresenter;
import com.zentalia.tuneIn.utils.TuneInSearchLauncher;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.zentalia.tuneIn.utils.TuneInUpdateCenter;
import com.zentalia.tuneIn.view.page.browse.PageControl;
import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BlurUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DlnaPlayerStatus;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.delayvolume.DelayedTimer;
import com.galsaza.service.delayvolume.DelayedVolumeCallback;
import com.galsaza.service.delayvolume.DelayedVolumeSeekListener;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccenter.BasePlayView;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.globalactivity.FragGlobalActivity;
import config.AppConfig;
import config.ThemeColors;

import java.util.List;
import java.util.Observable;
import java.util.Observer;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * Also serves as a PageControl, whose four callbacks show favorite add and remove results. As an
 * Observer it receives album-info messages and favorite-state strings.
 */
public class TuneInPlayControlFragment extends BasePlayView implements PageControl, Observer {

    private static final String TAG = "TuneInPlayControlFragment";
    /** The cover address last asked for; a load whose address is no longer this one is dropped. */
    private String currentCoverUrl = "";
    private RelativeLayout timeBox;
    private ImageView shadowImage;
    private ImageView shadowPercentImage;
    private ImageView backImage; //退出播放
    private TextView titleText; //当前播放设备
    private ImageView menuImage; //打开菜单
    private ImageView deviceListImage;
    private TextView songNameText;
    private TextView singerNameText;
    private LinearLayout volumeBox;
    private ImageView volumeBarImage;
    private SeekBar volumeSeekBar;
    private Button stopButton;
    private TextView timeTickText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private Button backwardButton;
    private ImageView playImage;
    private Button forwardButton;
    private ImageView favoriteImage;

    private View rootView;

    private ImageView albumArtImage = null;
    /**
     * Set from the application in onCreate. It is read by setupProgressDrawable, setDrawableTo and
     * setFavoriteIcon, which all run after onCreate.
     */
    Resources resources = null;

    private static String logTag = "TuneInPlayControlFragment";

    /**
     * Written by updateBackForwardState from albumInfo.isLive equal to "1". It is read when a
     * seek-bar drag ends, so that a live item is never seeked.
     */
    private boolean isLive;
    /**
     * While true, each successful cover load also starts a BlurCoverThread for the background
     * image.
     */
    private boolean blurEnabled = true;

    private static String shadowTag = "shadow_tag";

    private AlbumInfoDao playActionHelper;

    /**
     * Bound to the main looper. Observer callbacks, cover-load callbacks and the blur thread post
     * their view changes here, so the views are touched on the UI thread whichever thread calls.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts at -1 and becomes 1 once setCoverVisibility has run.
     */
    private int coverState = -1;

    public TuneInPlayControlFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subscribing here and unsubscribing in onDestroy keeps the fragment listening across view
        // re-creation. For that reason update() first checks getActivity().
        AlbumInfoManager.getInstance().addObserver(this);
        playActionHelper = new AlbumInfoDao();

        resources = WAApplication.instance.getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
        TuneInUpdateCenter.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root view is inflated once with no parent and then reused. On later calls it is
        // detached from its old parent, because Android refuses to add a View that already has
        // one. Views and listeners are rebound on every call. The repeated
        // TuneInUpdateCenter.addObserver in bindViews is harmless, because java.util.Observable
        // does not add an observer that is already present.
        if (rootView == null) {
            rootView = inflater.inflate(AppConfig.isMuzo ? R.layout.frag_tunein_play_view_muzo2
                            : R.layout.frag_tunein_play_view,
                    null);
        } else {
            ViewGroup vp = (ViewGroup) rootView.getParent();
            if (null != vp) {
                vp.removeView(rootView);
            }
        }
        bindViews();
        bindListeners();
        afterBindViews();
        return rootView;
    }

    /**
     * Pairs the registerReceiver in onResume with the unregisterReceiver in onPause, so the
     * receiver is never registered twice or unregistered while not registered.
     */
    private boolean receiverRegistered = false;

    /**
     * Receives the actions registered in onResume. Nothing happens while
     * MusicContentPagersActivity.sPaused is set or when there is no DeviceInfoExt. Otherwise the
     * two tick actions move only the seek bar, and the other actions redraw the whole page.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MusicContentPagersActivity.sPaused) {
                return;
            }
            // The skip-limit hint is toasted only when the intent's uuid matches the current
            // device. Processing then continues, so this action also ends in a full refresh.
            if (action.equals("alexa pandora skip limit")) {
                DeviceItem currentDevice = WAApplication.instance.currentDevice;
                String skipLimitHint = intent.getStringExtra("skip_limit_hint");
                String uuid = intent.getStringExtra("uuid");
                if (uuid != null && currentDevice != null && uuid.equals(currentDevice.uuid) && skipLimitHint != null) {
                    WAApplication.instance.showToast(getActivity(), true, skipLimitHint);
                }
            } else if (action.equals("volume button open and update infos")) {
                return;
            }
            DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
            if (deviceInfoExt == null) {
                return;
            }
            // Action names must match the filter strings exactly, trailing spaces included. This
            // action moves the seek bar at once. Because it is not the "tick time update " action,
            // it then also reaches the else branch below and triggers updateUIAll.
            if (action.equals("local tick time update ")) {
                updateSeekBar(deviceInfoExt);
            }
            // A device tick moves the seek bar only while device_delayedTimer.isValidate() is
            // true. Every action other than the two tick actions falls to the full refresh.
            if (action.equals("tick time update ")) {
                if (deviceInfoExt.device_delayedTimer.isValidate()) {
                    updateSeekBar(deviceInfoExt);
                }
            } else {
                updateUIAll();
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Each action string must equal the sender's string character for character, including the
        // trailing and doubled spaces. A mismatch means the broadcast is silently never delivered.
        if (!receiverRegistered) {
            IntentFilter f = new IntentFilter();

            f.addAction("play medium update ");
            f.addAction("volume update ");
            f.addAction("album info update ");
            f.addAction("album cover update ");
            f.addAction("tracksource update ");
            f.addAction("total time update ");
            f.addAction("tick time update ");
            f.addAction("local tick time update ");
            f.addAction("play status update");
            f.addAction("play mode update ");
            f.addAction("alias   update");
            f.addAction("all status   update");
            f.addAction("mute update ");
            f.addAction("play controller volume bar hide");
            f.addAction("volume button open and update infos");

            f.addAction("alexa pandora skip limit");
            getActivity().registerReceiver(receiver, f);
            receiverRegistered = true;
        }

        // Runs on every resume, even when the receiver was already registered, so the page catches
        // up on state that changed while it was paused.
        updateUIAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {

            // When the page becomes visible it waits 200 before refreshing. The runnable still
            // runs if the hint turns false in the meantime, and updateUIAll guards itself against
            // a missing activity.
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    LogHelper.logger.trace("MUZO-UI", logTag + " setUserVisibleHint updateUIAll");
                    updateUIAll();
                }
            }, 200);
        }
    }

    /**
     * Full redraw of the page from the current DeviceInfoExt. It first decides whether this page
     * handles the item at all. If it does, it refreshes the title, text, seek bar, transport
     * buttons, cover and favorite icon in that order.
     */
    private void updateUIAll() {
        if (getActivity() == null) {
            return;
        }

        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            LogHelper.logger.info("MUZO-UI", logTag + " updateUIAll --- deviceInfoExt == null");
            return;
        }
        LogHelper.logger.info("FAVORITES_TAG", " tuneIn_songid=" + deviceInfoExt.albumInfo.tuneIn_songid);

        LogHelper.logger.info("BasePlayView", TAG + " deviceInfoExt.getDlnaTrackSource() --- " + deviceInfoExt.getDlnaTrackSource());
        // A non-empty track source that is not this player's kind, or a disabled
        // AppConfig.tuneInNew, hands the update to FragMenuContentCT and stops. An empty track
        // source also notifies FragMenuContentCT but still draws this page.
        if (!StringUtils.isEmpty(deviceInfoExt.getDlnaTrackSource())) {
            LogHelper.logger.info("BasePlayView", TAG + " updateUIAll --- deviceInfoExt.isTuneInPlay()=" + deviceInfoExt.isTuneInPlay());
            LogHelper.logger.info("BasePlayView", TAG + " updateUIAll --- GlobalConstant.bTuneInNew=" + AppConfig.tuneInNew);
            if (!deviceInfoExt.isTuneInPlay() || !AppConfig.tuneInNew) {
                LogHelper.logger.info("BasePlayView", TAG + " updateUIAll --- is't tuneInPlay");
                FragMenuContentCT.updatePlayControl(getActivity(), deviceInfoExt);
                return;
            }
        } else {
            FragMenuContentCT.updatePlayControl(getActivity(), deviceInfoExt);
        }
        if (getActivity() != null) {
            // Tells the header and bottom bar to refresh their device alias. The same pair is sent
            // from update() on an alias message.
            getActivity().sendBroadcast(new Intent("ct header alias"));
            getActivity().sendBroadcast(new Intent("bottom alias"));
        }
        updateTitle();
        updateAlbumText(deviceInfoExt, "onResume");
        // The seek bar is only redrawn while the device's delayed timer reports valid, which
        // matches the gating used by the tick broadcast and the seek-time message.
        if (deviceInfoExt.device_delayedTimer.isValidate()) {
            updateSeekBar(deviceInfoExt);
        }
        updateBackForwardState(deviceInfoExt);
        updatePlayButton(deviceInfoExt);
        refreshCoverState(deviceInfoExt);
        refreshFavorite(deviceInfoExt);
        refreshAlbumInfo(deviceInfoExt);
    }

    /**
     * Shows the device name. If the name is blank after trimming, it shows the SSID name instead,
     * and "" when that is empty too. A missing device also clears the title.
     */
    private void updateTitle() {
        if (this.titleText == null) {
            return;
        }
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            this.titleText.setText("");
        } else {
            String albumNameText = deviceItem.Name;
            if (albumNameText.trim().length() == 0) {
                albumNameText = deviceItem.ssidName;
                if (StringUtils.isEmpty(albumNameText)) {
                    albumNameText = "";
                }
            }
            this.titleText.setText(albumNameText);
        }
    }

    private void updateAlbumText(DeviceInfoExt deviceInfoExt, String tag) {
        if (this.songNameText != null) {
            // Null or empty title and subtitle become "", so the text views never show "null". The
            // subtitle also passes through TuneInTextUtil.formatText.
            String songName = deviceInfoExt.albumInfo.title;
            songName = TextUtils.isEmpty(songName) ? "" : songName;
            songNameText.setVisibility(View.VISIBLE);
            songNameText.setText(songName);
        }
        if (this.singerNameText != null) {
            String singerName = deviceInfoExt.albumInfo.subtitle;
            singerName = TextUtils.isEmpty(singerName) ? "" : singerName;
            singerName = TuneInTextUtil.formatText(singerName);
            singerNameText.setVisibility(View.VISIBLE);
            singerNameText.setText(singerName);
        }
    }

    /**
     * Syncs the seek bar and the two time labels with the device's tick and total times. It
     * returns early when any of the three views is missing. The bar is disabled when the device is
     * STOPPED or the tick reaches 360000 or more, and a disabled bar shows 00:00 and Live at
     * progress 0.
     */
    private void updateSeekBar(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null) {
            return;
        }

        if (this.timeTotalText == null) {
            return;
        }

        if (this.timeTickText == null) {
            return;
        }

        if (seekBar == null) {
            return;
        }

        if (deviceInfoExt.getDlnaPlayStatus().equals("STOPPED")) {
            seekBar.setEnabled(false);
        } else {
            seekBar.setEnabled(true);
        }

        long tickTime = deviceInfoExt.getDlnaTickTime();
        // Checked after the STOPPED test, so this can disable a bar the line above just enabled,
        // but never enables one.
        if (tickTime >= 360000L) {
            seekBar.setEnabled(false);
        }

        long totalTime = deviceInfoExt.getDlnaTotalTime();
        String timeTickTextStr = timeTickText.getText().toString();
        String timeTotalTextStr = timeTotalText.getText().toString();

        // When tick equals total, the tick is re-read from the text already on screen. If the
        // labels differ and the parsed value plus one is still below the total, that value is
        // stored back into the device. Otherwise both times collapse to 0. For example, with total
        // 120 and a parsed 70, 71 < 120 and 70 is kept. With a parsed 119, 120 is not < 120, so
        // both become 0 and the total label reads Live.
        if (tickTime == totalTime) {
            if (!timeTickTextStr.trim().equals(timeTotalTextStr.trim())) {

                tickTime = DlnaPlayerStatus.fromTimeString(timeTickTextStr);
                if (tickTime + 1 < totalTime) {
                    deviceInfoExt.setDlnaTickTime(tickTime);
                } else {
                    tickTime = 0;
                    totalTime = 0;
                }
            } else {
                tickTime = 0;
                totalTime = 0;
            }
        }

        // A disabled bar is zeroed and stops here, so setMax and setProgress below only run for an
        // enabled bar.
        if (!seekBar.isEnabled()) {
            setTickTimeText(0);
            setTotalTimeText(0);
            seekBar.setProgress(0);
            return;
        } else {
            setTotalTimeText(totalTime);
            seekBar.setMax((int) totalTime);
        }

        // False while the user drags, so device ticks never fight the thumb. The delta test lets
        // the thumb run up to 2 ahead of the device without snapping back. With progress 51 and
        // tick 50 the delta is 1, so nothing moves. With progress 60 and tick 50 the delta is 10
        // and the bar snaps to 50. With progress 50 and tick 52 the delta is -2 and the bar moves
        // forward to 52.
        if (seekUpdateEnabled) {
            int seekDelta = (int) (seekBar.getProgress() - tickTime);
            if (seekDelta <= 0 || seekDelta > 2) {
                seekBar.setProgress((int) tickTime);
                setTickTimeText(tickTime);
            }
        }
    }

    private void setTotalTimeText(long millis) {
        if (this.timeTotalText == null) {
            return;
        }

        // A zero total is shown as "Live" rather than as a formatted time. updateSeekBar passes 0
        // when the times collapse or the bar is disabled.
        if (millis == 0) {
            timeTotalText.setText("Live");
        } else {
            timeTotalText.setText(DlnaPlayerStatus.getTimeTotal(millis));
        }
    }

    private void setTickTimeText(long millis) {
        if (this.timeTickText == null) {
            return;
        }

        // A zero tick is written as a fixed "00:00". Other values go through DlnaServiceProvider's
        // neighbor DlnaPlayerStatus.getTimeTick.
        if (millis == 0) {
            timeTickText.setText("00:00");
        } else {
            timeTickText.setText(DlnaPlayerStatus.getTimeTick(millis));
        }
    }

    /**
     * Back and forward are disabled when the device is STOPPED or the item is live
     * (albumInfo.isLive equal to "1"). They are enabled otherwise. isLive is only recomputed when
     * the device is not stopped.
     */
    private void updateBackForwardState(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null) {
            return;
        }
        if (deviceInfoExt.getDlnaPlayStatus().equals("STOPPED")) {
            setBackForwardEnabled(new boolean[]{false, false});
        } else {
            this.isLive = (deviceInfoExt.albumInfo.isLive != null && (deviceInfoExt.albumInfo.isLive.equals("1")));
            LogHelper.logger.debug("BasePlayView", "deviceInfoExt.albumInfo.isLive=" + deviceInfoExt.albumInfo.isLive);
            if (isLive) {
                setBackForwardEnabled(new boolean[]{false, false});
            } else {
                setBackForwardEnabled(new boolean[]{true, true});
            }
        }
    }

    /**
     * Index 0 drives the backward button and index 1 the forward button, and extra entries are
     * ignored. A disabled button is drawn at 0.4 alpha, an enabled one at full alpha. The method
     * assumes both buttons were bound.
     */
    private void setBackForwardEnabled(boolean[] backForwardEnabled) {
        if (backForwardEnabled == null || backForwardEnabled.length == 0) {
            return;
        }
        int i = 0, count = backForwardEnabled.length;
        for (i = 0; i < count; i++) {
            if (i == 0) {
                backwardButton.setEnabled(backForwardEnabled[0]);
                backwardButton.setAlpha(backForwardEnabled[0] ? 1.0f : 0.4f);
            } else if (i == 1) {
                forwardButton.setEnabled(backForwardEnabled[1]);
                forwardButton.setAlpha(backForwardEnabled[1] ? 1.0f : 0.4f);
            }
        }
    }

    /**
     * Maps the device play status to the play icon and to the enabled state of play, stop and
     * seek. A missing DeviceInfoExt, a missing play view or an empty status only resets the icon
     * to the play image.
     */
    private void updatePlayButton(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null || playImage == null) {
            setPlayIcon(R.drawable.tunein_music_play_n);
            return;
        }

        String status = deviceInfoExt.getDlnaPlayStatus();
        if (status == null || status.length() <= 0) {
            setPlayIcon(R.drawable.tunein_music_play_n);
            return;
        }

        LogHelper.logger.info("BasePlayView", "playStatus=" + status);
        // When stopped, play stays tappable only if the album info still has a play URI. That is
        // what togglePlayPause needs, since from STOPPED it opens a search instead of resuming.
        if (status.equals("STOPPED")) {
            seekBar.setEnabled(false);
            if (TextUtils.isEmpty(deviceInfoExt.getAlbumInfo().getPlayUri())) {
                playImage.setEnabled(false);
            } else {
                playImage.setEnabled(true);
            }
            setPlayIcon(R.drawable.tunein_music_play_n);
            setStopEnabled(false);
        } else if (status.equals("PLAYING")) {
            setPlayIcon(R.drawable.tunein_music_play_d);
            setStopEnabled(true);
            playImage.setEnabled(true);
            seekBar.setEnabled(true);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            setPlayIcon(R.drawable.tunein_music_play_n);
            setStopEnabled(true);
            playImage.setEnabled(true);
            seekBar.setEnabled(true);
        } else if (status.equals("TRANSITIONING")) {
            setStopEnabled(true);
            playImage.setEnabled(true);
            seekBar.setEnabled(true);
        } else {
            setPlayIcon(R.drawable.tunein_music_play_n);
            setStopEnabled(true);
            playImage.setEnabled(true);
            seekBar.setEnabled(true);
        }
        setBackwardIcon(R.drawable.select_icon_playtrl_backward);
        setForwardIcon(R.drawable.select_icon_playtrl_forward);
    }

    /**
     * Disabling stop also disables back and forward, so a stopped device shows all three dimmed.
     * Enabling stop does not re-enable them; updateBackForwardState decides that.
     */
    private void setStopEnabled(boolean isEnable) {
        Log.d("TuneInPlayControl", "isEnable="+isEnable);
        stopButton.setEnabled(isEnable);
        if (isEnable) {
            stopButton.setAlpha(1.0f);
        } else {
            setBackForwardEnabled(new boolean[]{false, false});
            stopButton.setAlpha(0.4f);
        }
    }

    /**
     * Named for the cover state, and only forwards to setCoverVisibility.
     */
    private void refreshCoverState(DeviceInfoExt deviceInfoExt) {
        setCoverVisibility(deviceInfoExt);
    }

    /**
     * Despite its name, this method handles the cover art. When title, artist and album are all
     * empty it shows the default cover and clears the cover bitmap. Otherwise a non-empty art URI
     * is loaded. In the remaining case, with text present but no URI, the current image is left in
     * place.
     */
    private void refreshFavorite(DeviceInfoExt deviceInfoExt) {
        if (TextUtils.isEmpty(deviceInfoExt.albumInfo.title)
                && TextUtils.isEmpty(deviceInfoExt.albumInfo.artist)
                && TextUtils.isEmpty(deviceInfoExt.albumInfo.album)) {

            showDefaultCover();
            onCoverBitmapChanged(null);
        } else if (!TextUtils.isEmpty(deviceInfoExt.albumInfo.albumArtURI)) {
            loadCoverImage(deviceInfoExt.albumInfo.albumArtURI);
        }
    }

    /**
     * Updates the favorite icon only while toastTimer.isValidate() is true. The PageControl result
     * callbacks restart that timer.
     */
    private void refreshAlbumInfo(final DeviceInfoExt deviceInfoExt) {
        if (!this.toastTimer.isValidate()) {
            return;
        }
        if (deviceInfoExt == null) {
            return;
        }
        updateFavoriteButton(deviceInfoExt);
    }

    /**
     * Replaces the seek bar's progress drawable with a layer list: two gray layers for the
     * background and secondary progress, and a theme-colored ScaleDrawable for the progress. Each
     * layer is tagged with the ids the platform's progress bar looks up.
     */
    private void setupProgressDrawable() {
        if (seekBar == null) {
            return;
        }
        ColorDrawable colorDrawable01 = new ColorDrawable(resources.getColor(R.color.gray));
        ColorDrawable colorDrawable02 = new ColorDrawable(resources.getColor(R.color.gray));

        Drawable tempDrawable = new ColorDrawable(ThemeColors.colorPrimary);
        // A width scale of 1.0 lets the ProgressBar's level set how much of the layer's width is
        // drawn, and -1 leaves the height unscaled.
        ScaleDrawable scaleDrawable = new ScaleDrawable(tempDrawable, Gravity.LEFT, 1.0f, -1f);

        LayerDrawable progressLayerDrawable = new LayerDrawable(new Drawable[]{colorDrawable01, colorDrawable02, scaleDrawable});
        progressLayerDrawable.setId(0, android.R.id.background);
        progressLayerDrawable.setId(1, android.R.id.secondaryProgress);
        progressLayerDrawable.setId(2, android.R.id.progress);
        // The old drawable's bounds are copied onto the new one, so the bar draws at the right
        // size before the next layout pass sets them.
        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(progressLayerDrawable);
        seekBar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Must run after rootView is set. The volume views are looked up only when AppConfig.isMuzo is
     * set and stay null otherwise, while bindListeners dereferences the other views without null
     * checks.
     */
    public void bindViews() {

        TuneInUpdateCenter.getInstance().addObserver(this);

        // A new presenter is made on each view creation. It receives this fragment, whose
        // PageControl callbacks show the result toasts.
        favoritePresenter = new TuneInFavoritePresenter(getActivity(), this);
        backImage = (ImageView) rootView.findViewById(R.id.tunein_palycontrol_back);
        albumArtImage = (ImageView) rootView.findViewById(R.id.vihr_img);
        timeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);
        shadowImage = (ImageView) rootView.findViewById(R.id.vshadow);
        shadowPercentImage = (ImageView) rootView.findViewById(R.id.vshadow_percent);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        menuImage = (ImageView) rootView.findViewById(R.id.tunein_playcontrol_menu);
        deviceListImage = (ImageView) rootView.findViewById(R.id.tunein_devicelist_btn);
        stopButton = (Button) rootView.findViewById(R.id.vsong_stop);
        timeTickText = (TextView) rootView.findViewById(R.id.vsong_timetick);
        timeTotalText = (TextView) rootView.findViewById(R.id.vsong_timetotal);
        seekBar = (SeekBar) rootView.findViewById(R.id.vseek_time);
        backwardButton = (Button) rootView.findViewById(R.id.vsong_backward);
        playImage = (ImageView) rootView.findViewById(R.id.vsong_play);
        forwardButton = (Button) rootView.findViewById(R.id.vsong_forward);
        if (AppConfig.isMuzo) {
            volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
            volumeBarImage = (ImageView) rootView.findViewById(R.id.vvolume_bar);
            volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
        }
        singerNameText = (TextView) rootView.findViewById(R.id.vsinger_name);
        songNameText = (TextView) rootView.findViewById(R.id.vsong_name);
        favoriteImage = (ImageView) rootView.findViewById(R.id.vfavorite);

        setupProgressDrawable();
        // In the isMuzo layout the browse-menu button is hidden, while its click listener from
        // bindListeners stays attached.
        if (AppConfig.isMuzo) {
            if (menuImage != null) {
                menuImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires every control to the shared clickListener and seekBarListener. The volume slider is
     * wrapped in DelayedVolumeSeekListener around volumeListener.
     */
    public void bindListeners() {
        backImage.setOnClickListener(clickListener);
        forwardButton.setOnClickListener(clickListener);
        playImage.setOnClickListener(clickListener);
        backwardButton.setOnClickListener(clickListener);
        favoriteImage.setOnClickListener(clickListener);
        titleText.setOnClickListener(clickListener);
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        if (AppConfig.isMuzo) {
            if (volumeBarImage != null) {
                volumeBarImage.setOnClickListener(clickListener);
            }
            if (volumeSeekBar != null) {
                volumeSeekBar.setOnSeekBarChangeListener(new DelayedVolumeSeekListener(volumeListener));
            }
        }
        stopButton.setOnClickListener(clickListener);

        setupVihrTouch();

        // Returning true consumes touches that reach the root, so they do not pass through to
        // views behind this page.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

        };
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                onGlobalLayoutListener);

        // Browse and device-list buttons act only when hosted by MusicContentPagersActivity. Under
        // any other activity they do nothing.
        menuImage.setOnClickListener(v -> {
            if (getActivity() instanceof MusicContentPagersActivity) {
                ((MusicContentPagersActivity) getActivity()).showBrowse(true);
            }
        });

        deviceListImage.setOnClickListener(v -> {
            if (getActivity() instanceof MusicContentPagersActivity) {
                ((MusicContentPagersActivity) getActivity()).showDevices(true);
            }
        });
    }

    public void afterBindViews() {
    }

    /**
     * Receives volume values from DelayedVolumeSeekListener. The drag start and end toggle the
     * device's mVolumeDelayedTimer refresh flag and restart its start time.
     */
    DelayedVolumeCallback volumeListener = new DelayedVolumeCallback() {

        @Override
        public void onVolumeChanged(int vol) {
            setVolume(vol);
        }

        @Override
        public void onDragStart() {
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem != null) {
                deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
        }

        @Override
        public void onTrackingStopped() {
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem != null) {
                deviceItem.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
            // After a volume drag ends, it broadcasts so that other screens can redraw with the
            // new volume.
            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
        }

        public void onDragCancel() {

        }
    };

    /**
     * Applies a volume from the slider. A group master writes the value locally for each group
     * member and posts a per-member slave command, then sets its own volume through the current
     * service. A lone device is only updated while WAApplication reports the network as available.
     */
    private void setVolume(final int volume) {
        final DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        DlnaServiceProvider dmr = WAApplication.instance.getCurrentService();
        int deviceV = deviceInfoExt.getDlnaCurrentVolume();
        if (deviceItem.pendSlave.equals("master")) {
            List<DeviceItem> devlist = SlaveDeviceManager.getInstance()
                    .getGroupDevices(deviceItem.uuid);
            for (final DeviceItem item : devlist) {
                deviceInfoExt = item.devInfoExt;
                deviceV = deviceInfoExt.getDlnaCurrentVolume();
                deviceInfoExt.setDlnaCurrentVolumeByLocal(volume);
                // Each member's command is posted to the UI handler, so the loop returns before
                // any command runs. The runnables capture their own item and the same volume.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceAction.setSlaveVolume(deviceItem, item, volume);
                    }
                });
            }
            // deviceInfoExt was reassigned inside the loop, so it is pointed back at the master
            // before the master's own volume is set.
            deviceInfoExt = deviceItem.devInfoExt;
            deviceInfoExt.setDlnaCurrentVolumeByLocal(volume);
            if (dmr != null) {
                dmr.setVolume(volume);
            }
        } else if (WAApplication.instance.networkAvailable) {
            deviceInfoExt.setDlnaCurrentVolumeByLocal(volume);
            if (dmr != null) {
                dmr.setVolume(volume);
            }
        }
    }

    /**
     * Only the isMuzo layout gets the swipe gesture, and it needs the album art view to exist.
     */
    private void setupVihrTouch() {
        if (!AppConfig.isMuzo) {
            return;
        }
        if (albumArtImage == null) {
            return;
        }
        // Horizontal drift must stay under 50 and the downward travel must exceed 80, in the
        // event's coordinates. touchUp holds the ACTION_DOWN point.
        final float width = 50;
        final float height = 80;
        final float[] touchUp = new float[2];

        // a downward swipe on the cover closes the page
        albumArtImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchUp[0] = event.getX();
                        touchUp[1] = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float moveX = event.getX();
                        float moveY = event.getY();
                        float moveXU = Math.abs(moveX - touchUp[0]);
                        float moveYU = Math.abs(moveY - touchUp[1]);
                        // For example, a down at (100, 100) and a move to (120, 190) gives dx 20 <
                        // 50 and dy 90 > 80 going down, so the activity finishes. A move to (170,
                        // 190) gives dx 70 and is ignored.
                        if (moveXU < width && moveYU > height && moveY >= touchUp[1]) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The reset to -1 marks that no gesture is active.
                        touchUp[0] = -1;
                        touchUp[1] = -1;
                        break;
                }
                // Every event is consumed, so the cover never passes taps on to other handlers.
                return true;
            }
        });
    }


    /**
     * Read by updateSeekBar before it moves the thumb. It is false only between the start and end
     * of a user drag.
     */
    private boolean seekUpdateEnabled = true;

    private void setSeekUpdateEnabled(boolean enabled) {
        seekUpdateEnabled = enabled;
    }

    /**
     * During a drag, device-driven thumb moves are paused and the progress timers are flagged to
     * refresh. On release the chosen position is sent as a seek, or as next when the thumb is at
     * the end.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // The subscription bump and state call are made only when a device service is present.
            // The progress timers are flagged only in that case as well.
            setSeekUpdateEnabled(false);
            DlnaServiceProvider dmr = WAApplication.instance.getCurrentDeviceService();
            if (dmr != null) {
                dmr.bumpSubscribeCount();
                dmr.setSubscribeState();
                DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
                if (deviceInfoExt != null) {
                    deviceInfoExt.mProgressDelayedTimer.setRefreshTime(true);
                    deviceInfoExt.mProgressAutoDelayedTimer.setRefreshTime(true);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A live item is never seeked. The release only re-enables updates and clears the
            // refresh flags, so the next device tick puts the thumb back.
            if (isLive) {
                setSeekUpdateEnabled(true);
                DeviceInfoExt liveInfo = getDeviceInfoExt();
                if (liveInfo != null) {
                    liveInfo.mProgressAutoDelayedTimer.setRefreshTime(false);
                    liveInfo.mProgressDelayedTimer.setRefreshTime(false);
                }
                return;
            }
            long progressL = TuneInPlayControlFragment.this.seekBar.getProgress();
            try {
                DlnaServiceProvider dmr = WAApplication.instance.getCurrentDeviceService();
                if (dmr != null) {
                    // Releasing at the very end with a nonzero max skips to the next item instead
                    // of seeking to the end. For example, with max 240 a release at 240 calls
                    // next().
                    if (progressL == TuneInPlayControlFragment.this.seekBar.getMax() && progressL != 0) {
                        dmr.next();
                    } else {
                        dmr.seek((int) progressL);
                    }
                    dmr.bumpSubscribeCount();
                    dmr.setSubscribeState();
                }

            } catch (Exception e) {

            } finally {

                // Runs even when the service call throws. The tick label and the local tick take
                // the released position, and the device and auto-progress timers restart their
                // start times.
                setTickTimeText(progressL);
                DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
                setSeekUpdateEnabled(true);
                if (deviceInfoExt != null) {
                    deviceInfoExt.device_delayedTimer.updateStartTime();
                    deviceInfoExt.setDlnaTickTimeByLocalnew(progressL);
                    deviceInfoExt.mProgressAutoDelayedTimer.updateStartTime();
                    deviceInfoExt.mProgressAutoDelayedTimer.setRefreshTime(false);
                    deviceInfoExt.mProgressDelayedTimer.setRefreshTime(false);
                }
            }
        }

    };

    /**
     * Dispatches by the tapped view. Nothing happens without a current DeviceItem. Since v is
     * non-null past the guard, the volume branch cannot match while volumeBarImage is null outside
     * isMuzo.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem == null || v == null) {
                return;
            }
            DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;

            if (v == backwardButton) {
                seekBackward();
            } else if (v == forwardButton) {
                LogHelper.logger.debug("BasePlayView", "devInfoExt.getDlnaPlayStatus()=" + deviceInfoExt.getDlnaPlayStatus());
                seekForward();
            } else if (v == playImage) {
                togglePlayPause();
            } else if (v == favoriteImage) {
                toggleFavorite();
            } else if (v == volumeBarImage) {
                toggleMute();
            } else if (v == backImage) {
                // isMuzo closes the hosting activity, while other builds switch the content panel
                // instead.
                if (AppConfig.isMuzo) {
                    getActivity().finish();
                } else {
                    FragMenuContentCT.switchPanel(getActivity(), false);
                }
            } else if (v == titleText) {
                // Opens the device page in FragGlobalActivity when the config allows it and
                // canOpenGlobalPage holds. Otherwise it asks the host to show the device list,
                // which assumes the host is a MusicContentPagersActivity.
                if (AppConfig.globalActivityEnabled && canOpenGlobalPage()) {
                    Intent intent = new Intent(getActivity(), FragGlobalActivity.class);
                    intent.putExtra(FragGlobalActivity.EXTRA_FRAGMENT_TYPE, 1);
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.push_left_in, 0);
                } else {
                    ((MusicContentPagersActivity) getActivity()).showDevices(true);
                }
            } else if (v == stopButton) {
                stopPlayback();
            }
        }
    };

    /**
     * Outside isMuzo this does nothing. Otherwise it flips mute relative to the stored desired
     * mute ("1" means muted) and sends it to the current device service. Muting also writes a
     * local volume of 0.
     */
    private void toggleMute() {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (!AppConfig.isMuzo) {
            return;
        }
        boolean isMute = deviceInfoExt.getDlnaDesireMute().equals("1") ? false : true;
        WAApplication.instance.getCurrentDeviceService().setMute(isMute);
        deviceInfoExt.setDlnaDesireMute(isMute ? "1" : "0");
        if (isMute) {
            deviceInfoExt.setDlnaDesireMute("1");
            deviceInfoExt.setDlnaCurrentVolumeByLocal(0);
        } else {
            deviceInfoExt.setDlnaDesireMute("0");
        }
    }

    /**
     * Needs a device, its info and a non-null song id. A following value of "1" removes the
     * favorite; any other value, null included, adds it. The icon changes later, through the
     * update() string message.
     */
    private void toggleFavorite() {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            LogHelper.logger.info("FAVORITES_TAG", "没有获取到当前设备");
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (deviceInfoExt == null) {
            LogHelper.logger.info("FAVORITES_TAG", "没有获取到当前播放信息");
            return;
        }
        if(deviceInfoExt.albumInfo.tuneIn_songid == null) {
            return;
        }
        boolean isCollected;
        isCollected = (deviceInfoExt.albumInfo.isFollowing != null && (deviceInfoExt.albumInfo.isFollowing.equals("1")));
        LogHelper.logger.info("FAVORITES_TAGss", "isfollowing=" + isCollected);

        if (isCollected) {
            favoritePresenter.removeFavorite(deviceInfoExt.albumInfo.tuneIn_songid);
        } else {
            favoritePresenter.addFavorite(deviceInfoExt.albumInfo.tuneIn_songid);
        }
    }

    /**
     * Passed to DelayedTimer. seekBackward reads the timer to decide whether a jump may go through
     * while the device is TRANSITIONING.
     */
    private static final long backwardTimeDelta = 4000;
    private DelayedTimer backwardTimer = new DelayedTimer(backwardTimeDelta);

    private void seekBackward() {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (deviceInfoExt == null) {
            return;
        }
        // Restarting these timers and clearing their refresh flags happens before the gate, so
        // even an ignored tap resets them.
        deviceInfoExt.device_delayedTimer.updateStartTime();
        deviceInfoExt.mProgressAutoDelayedTimer.updateStartTime();
        deviceInfoExt.mProgressAutoDelayedTimer.setRefreshTime(false);
        deviceInfoExt.mProgressDelayedTimer.updateStartTime();
        deviceInfoExt.mProgressDelayedTimer.setRefreshTime(false);
        // A jump is allowed unless the device is TRANSITIONING and backwardTimer reports not
        // valid. This matches the early return in seekForward.
        if (backwardTimer.isValidate() || !deviceInfoExt.getDlnaPlayStatus().equals("TRANSITIONING")) {
            backwardTimer.updateStartTime();
            int pos = seekBar.getProgress();
            // Jumps back 30 in seek-bar units, clamped at 0. For example, 45 becomes 15 and 20
            // becomes 0.
            if (pos > 30) {
                pos -= 30;
            } else {
                pos = 0;
            }
            try {
                DlnaServiceProvider dmr = WAApplication.instance.getCurrentDeviceService();
                if (dmr != null) {
                    // Reaching the end here is only possible when max is already at or below the
                    // new position. Such a jump is sent as next(), like the other seek paths.
                    if (pos == seekBar.getMax() && pos != 0) {
                        dmr.next();
                    } else {
                        dmr.seek(pos);
                    }

                    dmr.bumpSubscribeCount();
                    dmr.setSubscribeState();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                setSeekUpdateEnabled(true);
                setTickTimeText(pos);
                deviceInfoExt.setDlnaTickTimeByLocalnew(pos);
            }
        }
    }

    /**
     * Same role as backwardTimer, but for seekForward's TRANSITIONING gate.
     */
    private static final long forwardTimeDelta = 4000;
    private DelayedTimer forwardTimer = new DelayedTimer(forwardTimeDelta);

    private void seekForward() {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (deviceInfoExt == null) {
            return;
        }
        // While the device is TRANSITIONING and forwardTimer reports not valid, the tap is dropped
        // before any timer changes.
        if (deviceInfoExt.getDlnaPlayStatus().equals("TRANSITIONING")
                && !forwardTimer.isValidate()) {
            return;
        }
        deviceInfoExt.device_delayedTimer.updateStartTime();
        deviceInfoExt.mProgressAutoDelayedTimer.updateStartTime();
        deviceInfoExt.mProgressAutoDelayedTimer.setRefreshTime(false);

        deviceInfoExt.mProgressDelayedTimer.updateStartTime();
        deviceInfoExt.mProgressDelayedTimer.setRefreshTime(false);

        forwardTimer.updateStartTime();
        // Jumps forward 30, clamped to max. For example, with max 200 and progress 180, 210
        // becomes 200, which then sends next() instead of a seek.
        int pos = seekBar.getProgress();
        pos += 30;
        if (pos > seekBar.getMax()) {
            pos = seekBar.getMax();
        }
        try {
            DlnaServiceProvider dmr = WAApplication.instance.getCurrentDeviceService();
            if (dmr != null) {
                if (pos >= seekBar.getMax() && pos != 0) {
                    dmr.next();
                } else {

                    dmr.seek(pos);
                }
                dmr.bumpSubscribeCount();
                dmr.setSubscribeState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setSeekUpdateEnabled(true);
            setTickTimeText(pos);
            deviceInfoExt.setDlnaTickTimeByLocalnew(pos);
        }
    }

    /**
     * 停止播放
     */
    private void stopPlayback() {
        // Cleared first, so that the next refresh reloads the cover even when the URL is
        // unchanged.
        currentCoverUrl = "";
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (deviceInfoExt == null) {
            return;
        }
        String status = deviceInfoExt.getDlnaPlayStatus();
        // Only a non-stopped device gets a stop command. Either way the local status is written as
        // STOPPED and the buttons are redrawn at once.
        if (!status.equals("STOPPED")) {
            WAApplication.instance.getCurrentService().stop();
            status = "STOPPED";
        }
        deviceInfoExt.setDlnaPlayStatusByLocal(status);
        updatePlayButton(deviceInfoExt);
    }

    /**
     * Toggles playback according to the status the app last recorded and writes the expected
     * status locally, so the button flips before the device reports back. mPausePlayDelayedTimer
     * is restarted on each tap.
     */
    private void togglePlayPause() {
        DeviceItem deviceItem = getDeviceItem();
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (deviceInfoExt == null) {
            return;
        }
        deviceItem.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
        String status = deviceInfoExt.getDlnaPlayStatus();
        String trackSource = deviceInfoExt.getDlnaTrackSource();
        // From STOPPED nothing is resumed. The album's search URL is opened instead, and the
        // status is still written as PLAYING.
        if (status.equals("STOPPED")) {
            openSearch(deviceInfoExt);
            status = "PLAYING";
        } else if (status.equals("PLAYING")) {
            WAApplication.instance.getCurrentService().pause();
            status = "PAUSED_PLAYBACK";
        } else if (status.equals("PAUSED_PLAYBACK")) {
            WAApplication.instance.getCurrentService().play();
            // After play from a pause, the status is set to PLAYING unless the track source equals
            // the literal in this check. In that case it stays PAUSED_PLAYBACK until the device
            // reports otherwise.
            if (!trackSource.equals("Prime")) {
                status = "PLAYING";
            }
        }
        // TRANSITIONING and unknown statuses pass through unchanged, so they are only re-written
        // and redrawn.
        deviceInfoExt.setDlnaPlayStatusByLocal(status);
        updatePlayButton(deviceInfoExt);
    }

    /**
     * Launches the album info's search URL, after TuneInTextUtil.formatText, with its title and
     * id. Nothing happens without an activity or with an empty URL.
     */
    private void openSearch(DeviceInfoExt deviceInfoExt) {
        if (getActivity() != null) {
            String url = deviceInfoExt.getAlbumInfo().searchUrl;
            if (!TextUtils.isEmpty(url)) {
                url = TuneInTextUtil.formatText(url);
                TuneInSearchLauncher.instance.launch(getActivity(), url, deviceInfoExt.getAlbumInfo().getTitle(),
                        deviceInfoExt.getAlbumInfo().id);
            }
        }
    }

    /**
     * A zero or negative resource id is ignored instead of being passed on to setFavoriteIcon.
     */
    private void setFavoriteIconIfValid(int strMoreFavorite, int colorState) {
        if (strMoreFavorite <= 0) {
            return;
        }
        setFavoriteIcon(strMoreFavorite, colorState);
    }

    /**
     * Loads a cover bitmap through GlideMgtUtil with the default cover as placeholder and error
     * image. The callbacks compare their URL with currentCoverUrl, so a result that arrives after
     * a newer request, or after stopPlayback or showDefaultCover cleared the field, is dropped.
     */
    private void loadCoverImage(final String t) {
        // A repeated request for the URL already current is skipped. Clearing currentCoverUrl
        // elsewhere forces a reload.
        if (t != null && t.equals(currentCoverUrl)) {
            return;
        }

        // Cleared so that a later showDefaultCover is allowed to draw the default again.
        defaultCoverShown = false;
        currentCoverUrl = t;

        ImageView iv = this.albumArtImage;
        // Keeps the memory cache on and caches source data on disk. The result is requested as a
        // Bitmap, which the listener and the blur thread need.
        ImageLoadConfig build = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(getDefaultCoverRes())
                .setErrorResId(getDefaultCoverRes())
                .build();
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), t, build, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bm) {
                // Only the current URL's bitmap is drawn and blurred. Blurring runs on its own
                // thread, because BlurUtil.blur is called outside the UI thread.
                if (t.equals(currentCoverUrl)) {
                    showCover(bm, iv);

                    if (blurEnabled) {
                        new BlurCoverThread(bm).start();
                    }
                }
            }

            @Override
            public void onError() {
                // The blur placeholder is applied even for a stale URL. Only the cover itself is
                // gated on currentCoverUrl.
                showBlurBackground(null);
                if (t.equals(currentCoverUrl)) {
                    showCover(null, iv);
                }
            }
        });
    }

    /**
     * Notifies onCoverBitmapChanged right away and posts the image change to the UI thread. A null
     * bitmap draws the default cover resource through BackgroundImageLoader.
     */
    private void showCover(final Bitmap bm, final ImageView iv) {
        if (iv == null || getActivity() == null) {
            return;
        }

        onCoverBitmapChanged(bm);
        uiHandler.post(new Runnable() {
            public void run() {
                int coverBackgroundRes = getDefaultCoverRes();
                if (bm == null) {
                    BackgroundImageLoader.loadResource(iv, getActivity(), coverBackgroundRes);
                } else {
                    iv.setImageBitmap(bm);
                }
            }
        });
    }

    /**
     * Posts the blurred image, or the placeholder when the bitmap is null, to the shadow view. It
     * then reports the bitmap through onBlurBitmapChanged. It is called from the cover callback
     * and from BlurCoverThread, so it may run off the UI thread.
     */
    private void showBlurBackground(final Bitmap bm) {
        if (getActivity() == null) {
            return;
        }

        if (uiHandler != null && shadowImage != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    int blurPlaceHolder = getBlurPlaceholder();
                    LogHelper.logger.debug(shadowTag, "bmblur=" + bm);
                    if (bm == null) {
                        BackgroundImageLoader.loadResource(shadowImage, getActivity(), blurPlaceHolder);
                    } else {
                        shadowImage.setImageBitmap(bm);
                    }
                }
            });
            onBlurBitmapChanged(bm);
        }
    }

    /**
     * Holds one loaded cover, blurs it with BlurUtil off the UI thread and hands the result to
     * showBlurBackground, which posts it back to the main looper.
     */
    class BlurCoverThread extends Thread {
        private Bitmap sourceBitmap;

        BlurCoverThread(Bitmap data) {
            sourceBitmap = data;
        }

        @Override
        public void run() {
            super.run();
            if (sourceBitmap == null) {
                return;
            }
            // The activity is checked because BlurUtil.blur needs a context and the fragment may
            // have detached while the image was loading.
            if (getActivity() == null) {
                return;
            }
            Bitmap blur = BlurUtil.blur(sourceBitmap, getActivity());
            showBlurBackground(blur);
        }
    }

    /**
     * Sets a skinned drawable on an image. The alpha follows the view's enabled state at the
     * moment of the call: 1.0 when enabled, 0.4 when not. For that reason setEnabled has to come
     * before this call for the dimming to match.
     */
    private void setDrawableTo(int drawableId, ImageView img) {
        if (drawableId <= 0) {
            return;
        }
        if (img == null) {
            return;
        }

        Drawable drawable = resources.getDrawable(drawableId);
        if (drawable == null) {
            return;
        }
        drawable = SkinStrings.applySkin(drawable);
        if (drawable == null) {
            return;
        }
        if (drawable != null) {
            img.setImageDrawable(drawable);
            if (img.isEnabled()) {
                img.setAlpha(1.0f);
            } else {
                img.setAlpha(0.4f);
            }
        }
    }

    /**
     * Sets the skinned favorite drawable. A colorState of -1 dims it to 0.4 and any other value
     * shows it at full alpha.
     */
    private void setFavoriteIcon(int drawableId, int colorState) {
        if (drawableId <= 0) {
            return;
        }
        Drawable drawable = resources.getDrawable(drawableId);
        if (drawable == null) {
            return;
        }
        drawable = SkinStrings.applySkin(drawable);
        if (drawable == null) {
            return;
        }
        if (drawable != null) {
            favoriteImage.setImageDrawable(drawable);
            if (colorState == -1) {
                favoriteImage.setAlpha(0.4f);
            } else {
                favoriteImage.setAlpha(1.0f);
            }
        }
    }

    private void setPlayIcon(int drawableId) {
        setDrawableTo(drawableId, playImage);
    }

    private void setForwardIcon(int drawableId) {
    }

    private void setBackwardIcon(int drawableId) {
    }

    /**
     * A null info disables the icon. A missing album info or song id leaves the icon as it is.
     * Otherwise the icon is disabled when the play URI is empty and the device is STOPPED, and
     * then drawn as followed, not followed or disabled.
     */
    private void updateFavoriteButton(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null) {
            favoriteImage.setEnabled(false);
        } else {
            if (deviceInfoExt.albumInfo != null) {
                LogHelper.logger.info("BasePlayView", "tuneIn_songid=" + deviceInfoExt.albumInfo.tuneIn_songid);
            }

            if (deviceInfoExt.albumInfo == null || deviceInfoExt.albumInfo.tuneIn_songid == null) {
                return;
            }

            if (TextUtils.isEmpty(deviceInfoExt.albumInfo.playUri) && deviceInfoExt.getDlnaPlayStatus().equals("STOPPED")) {
                favoriteImage.setEnabled(false);
            } else {
                favoriteImage.setEnabled(true);
            }
            LogHelper.logger.info("BasePlayView", "deviceInfoExt.albumInfo.isFollowing=" + deviceInfoExt.albumInfo.isFollowing);
            boolean isCollected = (deviceInfoExt.albumInfo.isFollowing != null && (deviceInfoExt.albumInfo.isFollowing.equals("1")));
            LogHelper.logger.info("FAVORITES_TAG", "isCollected=" + isCollected);

            LogHelper.logger.info("FAVORITES_TAG", "vfavorite.isEnabled()=" + favoriteImage.isEnabled());

            // The enabled state set just above decides the icon. An enabled icon shows followed
            // (1) or not (0), and a disabled one shows the dimmed state (-1).
            if (favoriteImage.isEnabled()) {
                if (isCollected) {
                    setFavoriteState(1);
                } else {
                    setFavoriteState(0);
                }
            } else {
                setFavoriteState(-1);
            }
        }
    }

    /**
     * -1 and 0 use the same drawable, with -1 dimmed. 1 uses the followed drawable. Any other
     * value leaves the icon untouched.
     */
    public void setFavoriteState(int state) {
        switch (state) {
            case -1:
                setFavoriteIconIfValid(R.drawable.tunein_music_more_n, -1);
                break;
            case 0:
                setFavoriteIconIfValid(R.drawable.tunein_music_more_n, 0);
                break;
            case 1:
                setFavoriteIconIfValid(R.drawable.tunein_music_more_d, 1);
                break;
        }
    }

    /**
     * Handles both observed sources. Each reaction is posted to uiHandler, so views change on the
     * UI thread whichever thread notifies. Nothing is done without an activity or a DeviceInfoExt.
     */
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
        // Album messages pick a narrow refresh by type. The two cover types do nothing, and any
        // other type redraws the whole page.
        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage message = (AlbumInfoMessage) data;
            MessageAlbumType type = message.getType();
            if (type.equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAlbumText(deviceInfoExt, "from onUpdate");
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_SEEKTIME)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceInfoExt.device_delayedTimer.isValidate()) {
                            updateSeekBar(deviceInfoExt);
                        }
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayButton(deviceInfoExt);
                    }
                });
            } else if (type.equals(MessageAlbumType.TYPE_UPDATE_ALIAS)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateTitle();
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("ct header alias"));
                            getActivity().sendBroadcast(new Intent("bottom alias"));
                        }
                    }
                });
            } else if (!type.equals(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG)
                    && !type.equals(MessageAlbumType.TYPE_UPDATE_COVER)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.logger.info("MUZO-UI", logTag + " update updateUIAll");
                        updateUIAll();
                    }
                });
            }
        } else {

            // Non-album data is read as text. A message containing the favorite-state marker
            // carries its value after the first colon.
            String message = data.toString();
            if (!TextUtils.isEmpty(message) && message.contains("TUNEIN_UPDATE_FAVORITE_STATE:")) {
                // For example, "TUNEIN_UPDATE_FAVORITE_STATE:1" yields "1". A message ending at
                // the colon yields "", which is ignored.
                final String value = message.substring(message.indexOf(":") + 1);
                if (!TextUtils.isEmpty(value)) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // "1" in any case is stored as following "1", and any other value as
                            // "0". Then the icon is redrawn without waiting for toastTimer.
                            deviceInfoExt.albumInfo.isFollowing = "1".equalsIgnoreCase(value) ? "1" : "0";
                            updateFavoriteButton(deviceInfoExt);
                        }
                    });
                }
            }
        }
    }

    /**
     * The cover view is always shown. Both shadow views are hidden when there is no info or no art
     * URI, and shown otherwise.
     */
    private void setCoverVisibility(DeviceInfoExt deviceInfoExt) {
        coverState = 1;
        LogHelper.logger.info("BasePlayView", "deviceInfoExt=" + deviceInfoExt);
        if (deviceInfoExt != null) {
            LogHelper.logger.info("BasePlayView", "deviceInfoExt.albumInfo.albumArtURI=" + deviceInfoExt.albumInfo.albumArtURI);
        }
        if (deviceInfoExt == null || StringUtils.isEmpty(deviceInfoExt.albumInfo.albumArtURI)) {
            shadowImage.setVisibility(View.GONE);
            shadowPercentImage.setVisibility(View.GONE);
        } else {
            shadowImage.setVisibility(View.VISIBLE);
            shadowPercentImage.setVisibility(View.VISIBLE);
        }
        albumArtImage.setVisibility(View.VISIBLE);
    }

    /**
     * Draws the default cover at most once until loadCoverImage clears the flag, so repeated empty
     * refreshes do not keep redrawing it. The blurred background is also reset to none.
     */
    private void showDefaultCover() {
        if (defaultCoverShown) {
            return;
        }
        defaultCoverShown = true;
        // Clearing the URL ensures that the next real cover is not skipped as a duplicate by
        // loadCoverImage.
        currentCoverUrl = "";

        shadowImage.setVisibility(View.GONE);
        LogHelper.logger.info("BasePlayView", "showDefCover");

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (albumArtImage != null) {
                    albumArtImage.setImageResource(getDefaultCoverRes());
                }
            }
        });
        onBlurBitmapChanged(null);
    }

    /**
     * Resource drawn in the shadow view when no blurred bitmap is available.
     */
    public int getBlurPlaceholder() {
        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            return R.drawable.launchflow_launchimage_001_an;
        }
        return R.drawable.launchflow_launchimage_001_an;
    }

    /**
     * Resource used as the cover placeholder, the load-error image and the default cover.
     */
    public int getDefaultCoverRes() {
        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            return R.drawable.tunein_music_playnew;
        }
        return R.drawable.tunein_music_playnew;
    }

    /**
     * Shows the favorite-added toast and restarts toastTimer, which refreshAlbumInfo checks before
     * touching the favorite icon.
     */
    @Override
    public void onPageShow() {
        this.toastTimer.updateStartTime();
        LogHelper.logger.info("FAVORITES_TAG", " addFavoriteSuc");
        Toast.makeText(getActivity(), SkinStrings.getString("newtuneIn_Favorites_Success"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the favorite-add failure toast and restarts toastTimer.
     */
    @Override
    public void onPageHide() {
        this.toastTimer.updateStartTime();
        LogHelper.logger.info("FAVORITES_TAG", " addFavoriteEro");
        Toast.makeText(getActivity(), SkinStrings.getString("newtuneIn_Favorites_Fail"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the favorite-removed toast and restarts toastTimer.
     */
    @Override
    public void onPageRefresh() {
        this.toastTimer.updateStartTime();
        LogHelper.logger.info("FAVORITES_TAG", " deleteFavoriteSuc");
        Toast.makeText(getActivity(), SkinStrings.getString("newtuneIn_Removed_Favorite_Successfully"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the favorite-removal failure toast. Unlike the other three callbacks, it does not
     * restart toastTimer.
     */
    @Override
    public void onPageDestroy() {
        LogHelper.logger.info("FAVORITES_TAG", " deleteFavoriteEro");
        Toast.makeText(getActivity(), SkinStrings.getString("newtuneIn_Removed_Favorite_Fail"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Passed to DelayedTimer. Restarted by three of the PageControl callbacks, and read by
     * refreshAlbumInfo.
     */
    private static final long toastTimeDelta = 5000;
    private DelayedTimer toastTimer = new DelayedTimer(toastTimeDelta);
    /**
     * Created in bindViews with this fragment. toggleFavorite calls its add and remove methods.
     */
    private TuneInFavoritePresenter favoritePresenter;

    /** The device page opens only while the page is attached and a speaker is chosen. */
    private boolean canOpenGlobalPage() {
        return getActivity() != null && getDeviceItem() != null;
    }
}
