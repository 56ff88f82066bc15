/*
 * Shows and drives a playback-control screen for the current network speaker, but only while that
 * device's albumInfo is a SpotifyAlbumInfo. Other cases are handed to FragMenuContentCT. Device
 * changes arrive two ways: broadcast intents, registered from onResume to onPause, and
 * AlbumInfoManager observer messages, registered from onCreate to onDestroy. Both routes lead into
 * the refresh* methods, which read the DeviceInfoExt supplied by BasePlayView. User actions call
 * the DlnaServiceProvider held by WAApplication. They also write the expected value locally
 * through the ByLocal setters and start or flag the delayed timers kept on DeviceInfoExt.
 * onCreateView must run bindViews, bindListeners and initUi in that order, because the later steps
 * use the fields bindViews fills.
 */
package com.galsaza.view.pagesmsccenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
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

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DlnaPlayerStatus;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.spotify.SpotifyAlbumInfo;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.delayvolume.DelayedVolumeCallback;
import com.galsaza.service.delayvolume.DelayedVolumeSeekListener;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.PlayInfoFormatter;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.action.log.LogHelper;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.globalactivity.FragGlobalActivity;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;

import java.util.Observable;
import java.util.Observer;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * Implements Observer so AlbumInfoManager can push album, seek, status, volume and alias changes
 * into update().
 */
public class SpotifyPlayControlFragment extends BasePlayView implements Observer {
    private ImageView coverView = null;
    /**
     * Taken from the application in onCreate. Every icon, drawable and dimension lookup below
     * depends on onCreate having run first.
     */
    Resources resources = null;
    /**
     * No-arg Handler, bound to the looper of the thread that constructs the fragment. It adds no
     * message handling and is only used to post runnables: cover updates, observer refreshes,
     * slave volume commands and the volume-panel auto-hide.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    private SeekBar seekTimeBar, volumeSeekBar;
    private ImageView modeView;
    private ImageView moreView;
    private ImageView prevView;
    private ImageView playView;
    private ImageView nextView;
    private Button backButton;
    private Button collapseButton;
    private RelativeLayout songTimeBox;
    private TextView timeTickView;
    private TextView radioNameView, titleView;
    private TextView totalTimeView;
    private ImageView sourceView;
    private TextView singerNameView, songNameView;
    private ImageView listView;

    private LinearLayout contentLayout;
    private LinearLayout volumeBox;
    private ImageView favoriteView;
    private ImageView volumeBarView;

    /**
     * Inflated once and kept across view re-creation, so the view fields and their state survive
     * when the fragment's view is rebuilt.
     */
    private View rootView;

    /**
     * Observer registration follows the fragment's lifetime, not its view's. update() therefore
     * checks getActivity() before it does any work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AlbumInfoManager.getInstance().addObserver(this);
        resources = WAApplication.instance.getResources();
    }

    /**
     * Matches the addObserver in onCreate, so AlbumInfoManager holds no reference to a destroyed
     * fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    /**
     * Inflates with a null parent and chooses the layout by AppConfig.muzoLayout. The fragment
     * manager attaches the returned view itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(
                    AppConfig.muzoLayout ? R.layout.frag_spotify_play_view_muzo2 : R.layout.frag_spotify_play_view,
                    null);
        } else {
            // A reused rootView can still be attached to its previous container. Adding a view
            // that already has a parent throws IllegalStateException, so it is detached first.
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
        }

        // Runs on every onCreateView, including reuse, so listeners and styles are reapplied to
        // the same views each time.
        bindViews();
        bindListeners();
        initUi();

        return rootView;
    }


    /**
     * Message code that tickHandler acts on. The self-reposted message uses the literal 1, which
     * must stay equal to this value.
     */
    private final int pendingCode = 1;
    private final int secondaryCode = 2;
    /**
     * Counts the one-second local increments applied by tickHandler. When it reaches 5 the repost
     * chain stops and seek-bar updating is switched back on.
     */
    int tickCount = 0;
    /**
     * Bound to the main looper so it may touch views. A pendingCode message carries a Bundle whose
     * "key" holds the last tick. Each delivery adds one, applies the result to the seek bar, the
     * label and both DeviceInfoExt tick fields, then reposts itself after 1000 ms. Example: key 30
     * shows 31 and reposts with 31, then 32, and so on until tickCount reaches 5.
     */
    Handler tickHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == pendingCode) {
                Bundle b = (Bundle) msg.obj;
                int tick = b.getInt("key", 0);
                LogHelper.AppLogger.log("SpotifyPlayControlFragment update local time: " + tick);

                tick = tick + 1;
                // The chain stops as soon as the device is not PLAYING. The incremented tick is
                // then discarded, tickCount does not advance, and seek updating is not re-enabled
                // here.
                if (!getDeviceInfoExt().getDlnaPlayStatus().equals("PLAYING"))
                    return;

                seekTimeBar.setProgress(tick);
                getDeviceInfoExt().setDlnaTickTimeByLocal(tick);
                getDeviceInfoExt().setDlnaTickTimeByAuto(tick);
                updateTickTime(tick);
                tickCount++;
                if (tickCount < 5) {
                    // The same Bundle is reused with the new tick written back, so the next
                    // delivery continues from it.
                    Message mms = new Message();
                    b.putInt("key", tick);
                    mms.obj = b;
                    mms.what = 1;
                    sendMessageDelayed(mms, 1000);
                } else {
                    LogHelper.AppLogger.log("MUZO-UI", "SpotifyPlayControlFragment update onStopTrackingTouch refresh UI.");
                    setSeekTimeUpdating(true);
                }
            }
        }
    };

    /**
     * Returns silently when the label is not bound. A tick of 0 is written literally rather than
     * passed through the formatter.
     */
    private void updateTickTime(long tick) {
        if (timeTickView == null)
            return;
        if (tick == 0) {
            timeTickView.setText("00:00");
        } else {
            timeTickView.setText(DlnaPlayerStatus.getTimeTick(tick));
        }
    }

    /**
     * Guards registerReceiver and unregisterReceiver so neither runs twice for the same activity.
     */
    boolean receiverRegistered = false;
    /**
     * Dispatches on the exact action strings registered in onResume, trailing spaces included. A
     * string that differs by one space never matches. Any registered action not named in the
     * branches falls through to a full refreshUi.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // While a panel transition is in progress, every broadcast is dropped, not deferred.
            // The screen catches up on the next broadcast or the next resume.
            if (FragMenuContentCT.panelTransitioning) {
                return;
            }

            // This action is registered but answered with nothing, which keeps it from reaching
            // the full-refresh branch below.
            if (action.equals("volume button open and update infos")) {
                // Not being used
            } else {
                DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
                if (deviceInfoExt == null) {
                    return;
                }

                // Tick and volume broadcasts refresh only their own controls. Volume and bar-hide
                // actions have an effect only under muzoLayout, where the volume panel is bound.
                if (action.equals("tick time update ")) {
                    refreshSeekTime(deviceInfoExt);
                } else if (action.equals("volume update ")) {
                    if (AppConfig.muzoLayout) {
                        refreshVolume(deviceInfoExt);
                    }
                } else if (action.equals("play controller volume bar hide")) {
                    if (AppConfig.muzoLayout) {
                        hideVolumePanel();
                    }
                } else {
                    LogHelper.AppLogger.log("MUZO-UI", "SpotifyPlayView BroadcastReceiver updateUIAll");
                    refreshUi();
                }
            }
        }
    };

    /**
     * Registers only once per registration cycle, but refreshes the whole screen on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!receiverRegistered) {
            IntentFilter intentfilter = new IntentFilter();
            intentfilter.addAction("play medium update ");
            intentfilter.addAction("volume update ");
            intentfilter.addAction("album info update ");
            intentfilter.addAction("album cover update ");
            intentfilter.addAction("tracksource update ");
            intentfilter.addAction("total time update ");
            intentfilter.addAction("tick time update ");
            intentfilter.addAction("play status update");
            intentfilter.addAction("play mode update ");
            intentfilter.addAction("alias   update");
            intentfilter.addAction("all status   update");
            intentfilter.addAction("mute update ");
            intentfilter.addAction("play controller volume bar hide");

            intentfilter.addAction("volume button open and update infos");

            // Registered on the hosting activity, so onPause must unregister from that same
            // activity.
            getActivity().registerReceiver(receiver, intentfilter);
            receiverRegistered = true;
        }

        refreshUi();
    }

    /**
     * Unregistering on pause means broadcasts sent while the screen is paused are missed.
     * onResume's refreshUi repaints from the current DeviceInfoExt instead.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * When the page becomes visible, a full refresh is posted 200 ms later rather than run inline.
     * refreshUi itself returns if the activity is gone by then.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.AppLogger.debug("MUZO-UI", "SpotifyPlayControlFragment setUserVisibleHint updateUIAll");
                    refreshUi();
                }
            }, 200);
        }
    }

    /**
     * Checks that an activity, a DeviceInfoExt and a SpotifyAlbumInfo are all present, then
     * repaints every part of the screen in a fixed order.
     */
    private void refreshUi() {
        if (getActivity() == null)
            return;

        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll --- deviceInfoExt == null");
            return;
        }

        // With AppConfig.checkSpotifyPlay on, a device not in that play mode is handed to
        // FragMenuContentCT.updatePlayControl and this view draws nothing. Otherwise the albumInfo
        // type check below still applies. refreshSourceControls casts albumInfo to
        // SpotifyAlbumInfo, and it is only reached past this check.
        if (!deviceInfoExt.isSpotifyPlay() && AppConfig.checkSpotifyPlay) {
            LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll --- is not SpotifyPlay");
            FragMenuContentCT.updatePlayControl(getActivity(), deviceInfoExt);
            return;
        } else if (!(deviceInfoExt.albumInfo instanceof SpotifyAlbumInfo)) {
            LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll --- deviceInfoExt.albumInfo is not SpotifyAlbumInfo");
            return;
        }

        if (getActivity() != null) {
            // Asks the shared header and bottom bar to redraw the device alias along with this
            // view.
            getActivity().sendBroadcast(new Intent("ct header alias"));
            getActivity().sendBroadcast(new Intent("bottom alias"));
        }

        // refreshSourceControls sets the visibility of the mode and transport buttons before
        // refreshTrackControls chooses their icons.
        refreshHeader();
        refreshSongInfo(deviceInfoExt, "onResume");
        refreshSeekTime(deviceInfoExt);

        if (AppConfig.muzoLayout) {
            refreshVolume(deviceInfoExt);
        }

        refreshSourceControls(deviceInfoExt);

        refreshPlayStatus(deviceInfoExt);

        refreshSongCover(deviceInfoExt);

        refreshTrackControls(deviceInfoExt);
    }

    /**
     * Switches the title between two styles. With the global entry available it shows only a
     * skinned background drawable at wrap_content size. Otherwise it shows the group name at a
     * fixed width of width_150 inside a header fixed at width_40 high. The casts assume titleView
     * sits in a RelativeLayout and the header in a LinearLayout.
     */
    private void refreshHeader() {
        if (titleView == null)
            return;

        View header = rootView.findViewById(R.id.play_view_header);
        if (AppConfig.globalActivityEnabled && isGlobalEntryAvailable()) {
            titleView.setText("");
            // If the skin supplies no drawable for that name, the previous background is left in
            // place.
            Drawable bg = SkinStrings.getNamedDrawable(WAApplication.instance, 0, "select_audioplay_playhome_005");
            if (bg != null) {
                titleView.setBackground(bg);
            }

            // Use wrap_content for the sizes.
            RelativeLayout.LayoutParams pms = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            pms.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            titleView.setLayoutParams(pms);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            header.setLayoutParams(lp);
        } else {
            titleView.setBackground(null);

            // Use fixed width size.
            RelativeLayout.LayoutParams pms = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            pms.width = resources.getDimensionPixelSize(R.dimen.width_150);
            titleView.setLayoutParams(pms);

            // Use fixed height size.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
            lp.height = resources.getDimensionPixelSize(R.dimen.width_40);
            header.setLayoutParams(lp);

            // With no current device, the fixed-size header is kept but the title is blanked.
            DeviceItem deviceItem = getDeviceItem();
            if (deviceItem == null) {
                titleView.setText("");
                return;
            }

            String customName = deviceItem.getGroupName();
            titleView.setText(customName);
        }
    }

    private void refreshSongInfo(DeviceInfoExt deviceInfoExt, String from) {
        // The source and list icons are hidden only when there is no track source and the play
        // medium is also empty, UNKNOWN or NONE. Example: an empty track source with medium
        // "SPOTIFY" keeps both visible.
        if (StringUtils.isEmpty(deviceInfoExt.getDlnaTrackSource()) &&
                (StringUtils.isEmpty(deviceInfoExt.getDlnaPlayMedium()) ||
                        deviceInfoExt.getDlnaPlayMedium().equals("UNKNOWN") ||
                        deviceInfoExt.getDlnaPlayMedium().equals("NONE"))) {
            sourceView.setVisibility(View.INVISIBLE);
            listView.setVisibility(View.INVISIBLE);
        } else {
            sourceView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
        }

        // Applied after the visibility decision above, so hideSongList always wins for the list
        // icon.
        if (AppConfig.hideSongList) {
            listView.setVisibility(View.INVISIBLE);
        }

        if (songNameView != null) {
            // A null or empty title is normalised to an empty string, so an unchanged title leaves
            // the view's text untouched.
            String name = deviceInfoExt.albumInfo.title;

            if (TextUtils.isEmpty(name)) {
                name = "";
            }

            String oldName = songNameView.getText().toString();
            if (oldName == null || !oldName.equals(name)) {
                songNameView.setText(name);
            }
        }

        if (singerNameView != null) {
            String source = deviceInfoExt.getDlnaTrackSource();
            String artist = deviceInfoExt.albumInfo.artist;

            // When SourceTypeUtils.isTuneIn accepts the track source and the flavour enables it, a
            // skinned label replaces the artist. Otherwise the artist is shown, even if empty.
            String showSource = org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isTuneIn(source) && AppFlavorUtils.isTuneInEnabled() ? SkinStrings.getString("playview_tunein") : artist;
            singerNameView.setText(showSource);
        }

        if (radioNameView != null) {
            // The third text line comes entirely from PlayInfoFormatter, based on the whole
            // DeviceInfoExt.
            String info = PlayInfoFormatter.format(deviceInfoExt);
            radioNameView.setText(info);
        }
    }

    /**
     * Reentrancy flag for refreshSeekTime. A call made while an update is in progress returns at
     * once. The early null returns happen before it is set, so they never leave it stuck at true.
     */
    private boolean refreshingTime = false;

    /**
     * Cleans up the device's tick and total values, then writes the total label and bar maximum.
     * It moves the thumb and tick label only when the user is not dragging and the bar has
     * drifted.
     */
    private void refreshSeekTime(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null || totalTimeView == null || timeTickView == null || seekTimeBar == null)
            return;

        if (refreshingTime)
            return;
        refreshingTime = true;

        // When tick equals total, the text currently shown decides the outcome. If the two labels
        // differ, the shown tick is parsed back and kept when it is at least two below the total.
        // Example: 200/200 reported with "03:10" shown gives 190, and 191 < 200, so 190 is stored
        // back. With "03:19" shown, 199+1 is not below 200, so both become 0. Equal labels also
        // reset both to 0.
        long tickTime = deviceInfoExt.getDlnaTickTime();
        long totalTime = deviceInfoExt.getDlnaTotalTime();
        String tickString = timeTickView.getText().toString();
        String totalString = totalTimeView.getText().toString();

        // TODO: Need to investigate and verify
        if (tickTime == totalTime) {
            if (!tickString.trim().equals(totalString.trim())) {
                tickTime = DlnaPlayerStatus.fromTimeString(tickString);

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

        // TODO: Need to investigate and verify
        if (tickTime > totalTime) {
            // A tick past the total is treated as invalid, leaving the bar at maximum 0 and the
            // total label zeroed.
            tickTime = 0;
            totalTime = 0;
        }

        totalTimeView.setText(DlnaPlayerStatus.getTimeTotal(totalTime));
        // Both values are long. The bar maximum is narrowed to int.
        seekTimeBar.setMax((int) totalTime);

        // seekTimeUpdating is false while the user drags the thumb. Only the total and the maximum
        // change then, so the thumb stays under the finger.
        if (seekTimeUpdating) {
            // diff is the bar's position minus the reported tick. The bar jumps when it is behind
            // or level, or more than 2 ahead. A lead of 1 or 2 is kept. Example: progress 52 with
            // tick 50 gives diff 2, so nothing moves. Progress 50 with tick 51 gives -1, so the
            // bar is set to 51.
            int diff = (int) (seekTimeBar.getProgress() - tickTime);

            // TODO: Need to investigate and verify
            if (diff <= 0 || diff > 2) {
                seekTimeBar.setProgress((int) tickTime);
                timeTickView.setText(DlnaPlayerStatus.getTimeTick(tickTime));
            }
        }

        // Cleared before the ViewUtils calls, so those calls do not run under the reentrancy
        // guard.
        refreshingTime = false;

        ViewUtils.refreshView(seekTimeBar);
        ViewUtils.refreshView(collapseButton);
    }

    /**
     * Starts from every control shown and the seek bar enabled, then restricts by play medium.
     * Medium "SPOTIFY" with a non-zero skiplimit disables seeking, makes the thumb transparent and
     * hides mode, more, prev and next, but keeps play. Any other medium hides all five buttons
     * while leaving the seek bar enabled.
     */
    private void refreshSourceControls(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null)
            return;

        String source = deviceInfoExt.getDlnaPlayMedium();
        seekTimeBar.setEnabled(true);
        seekTimeBar.setThumb(WAApplication.appResources.getDrawable(
                R.drawable.selector_plyctrl_seektime_seekbar_thum));
        modeView.setVisibility(View.VISIBLE);
        moreView.setVisibility(View.VISIBLE);
        prevView.setVisibility(View.VISIBLE);
        playView.setVisibility(View.VISIBLE);
        nextView.setVisibility(View.VISIBLE);

        // Trimmed and upper-cased before comparison, so " spotify " also matches.
        if (source.trim().toUpperCase().equals("SPOTIFY")) {
            SpotifyAlbumInfo spotifyAlbumInfo = (SpotifyAlbumInfo) deviceInfoExt.albumInfo;
            if (spotifyAlbumInfo.skiplimit != 0) {
                seekTimeBar.setEnabled(false);
                seekTimeBar.setThumb(WAApplication.appResources.getDrawable(R.drawable.transparent));
                modeView.setVisibility(View.INVISIBLE);
                moreView.setVisibility(View.INVISIBLE);
                prevView.setVisibility(View.INVISIBLE);
                nextView.setVisibility(View.INVISIBLE);
            }
        } else {
            modeView.setVisibility(View.INVISIBLE);
            moreView.setVisibility(View.INVISIBLE);
            prevView.setVisibility(View.INVISIBLE);
            playView.setVisibility(View.INVISIBLE);
            nextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Maps the DLNA status string to the play icon. PLAYING shows the play-state icon. STOPPED,
     * PAUSED_PLAYBACK, unknown values, an empty or null status, and an unbound view show the
     * paused icon. TRANSITIONING keeps whatever icon is showing. Prev and next icons are reapplied
     * only when a non-empty status arrives.
     */
    private void refreshPlayStatus(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null || playView == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        String status = deviceInfoExt.getDlnaPlayStatus();
        if (status == null || status.length() <= 0) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        if (status.equals("STOPPED")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        } else if (status.equals("PLAYING")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        } else if (status.equals("TRANSITIONING")) {
            // keep the current icon while transitioning
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
        }

        setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
        setNextIcon(R.drawable.select_icon_playtrl_cvtnext_main);
    }


    /**
     * When title, artist and album are all empty, shows the default cover and clears the blurred
     * background. Otherwise it asks loadCover for albumArtURI, which skips a URL it is already
     * showing.
     */
    private void refreshSongCover(DeviceInfoExt deviceInfoExt) {
        LogHelper.AppLogger.log("BasePlayView", "updateSongCover");
        if (TextUtils.isEmpty(deviceInfoExt.albumInfo.title) &&
                TextUtils.isEmpty(deviceInfoExt.albumInfo.artist) &&
                TextUtils.isEmpty(deviceInfoExt.albumInfo.album)) {
            showDefaultCover();
            onBlurBitmapChanged((Bitmap) null);
        } else {
            loadCover(deviceInfoExt.albumInfo.albumArtURI);
        }
    }

    /**
     * Podcast content turns the mode and more buttons into skip-back and skip-forward icons,
     * matching seekBackward and seekForward in the click handler. A track shows shuffle and loop
     * icons from the play mode. Any other content leaves both icons as they were.
     */
    private void refreshTrackControls(DeviceInfoExt deviceInfoExt) {
        if (deviceInfoExt == null)
            return;
        Log.i("BasePlayView","getDlnaTrackSource"+deviceInfoExt.getDlnaTrackSource());
        if (isPodcast()) {
            Log.i("BasePlayView","isSpotifyPodcast"+deviceInfoExt.getDlnaTrackSource());
            setIcon(R.drawable.select_icon_playtrl_fastback, modeView);
            setIcon(R.drawable.select_icon_playtrl_fastforward, moreView);
        } else if (isSpotifyTrack()) {
            refreshPlayMode(deviceInfoExt);
        }
    }


    /**
     * ****************************
     * Theme Style
     * ***************************
     */
    private void applySeekBarStyle() {
        // Builds a three-layer progress drawable: gray background, gray secondary progress, and a
        // ScaleDrawable progress layer. The scale of 1 and -1 makes the progress layer grow in
        // width with the level set by the SeekBar, without scaling its height. The android.R.id
        // layer ids let the SeekBar find each layer.
        if (seekTimeBar != null) {
            ColorDrawable bg = new ColorDrawable(resources.getColor(R.color.gray));
            ColorDrawable second = new ColorDrawable(resources.getColor(R.color.gray));
            ScaleDrawable progress = null;

            // The progress colour is white under the alternate theme and ThemeColors.colorPrimary
            // otherwise.
            if (AppConfig.useAltTheme) {
                progress = new ScaleDrawable(new ColorDrawable(resources.getColor(R.color.white)), Gravity.LEFT, 1, -1);
            } else {
                progress = new ScaleDrawable(new ColorDrawable(ThemeColors.colorPrimary), Gravity.LEFT, 1, -1);
            }

            LayerDrawable seekdrawable = new LayerDrawable(new Drawable[]{bg, second, progress});
            seekdrawable.setId(0, android.R.id.background);
            seekdrawable.setId(1, android.R.id.secondaryProgress);
            seekdrawable.setId(2, android.R.id.progress);

            // A new drawable has empty bounds until the next layout. Copying the old bounds lets
            // it draw at the current size at once.
            Rect curbounds = seekTimeBar.getProgressDrawable().getBounds();

            seekTimeBar.setProgressDrawable(seekdrawable);
            seekTimeBar.getProgressDrawable().setBounds(curbounds);
        }
    }

    /**
     * Same layering as the time bar, but the progress colour is always ThemeColors.colorPrimary.
     * It is only called when volumeSeekBar is bound, which happens under muzoLayout.
     */
    private void applyVolumeBarStyle() {
        if (volumeSeekBar == null)
            return;

        ColorDrawable bg = new ColorDrawable(resources.getColor(R.color.gray));
        ColorDrawable second = new ColorDrawable(resources.getColor(R.color.gray));
        ScaleDrawable progress = new ScaleDrawable(new ColorDrawable(ThemeColors.colorPrimary), Gravity.LEFT, 1, -1);
        LayerDrawable seekdrawable = new LayerDrawable(new Drawable[]{bg, second, progress});
        seekdrawable.setId(0, android.R.id.background);
        seekdrawable.setId(1, android.R.id.secondaryProgress);
        seekdrawable.setId(2, android.R.id.progress);

        Rect curbounds = volumeSeekBar.getProgressDrawable().getBounds();

        volumeSeekBar.setProgressDrawable(seekdrawable);
        volumeSeekBar.getProgressDrawable().setBounds(curbounds);
    }

    /**
     * Looks up every control in rootView. The volume box, favourite icon, volume icon and volume
     * bar are looked up only under muzoLayout and otherwise stay null. The null checks in the
     * volume methods rely on that.
     */
    public void bindViews() {
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);
        coverView = (ImageView) rootView.findViewById(R.id.vihr_img);
        sourceView = (ImageView) rootView.findViewById(R.id.vsource);
        songTimeBox = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);
        backButton = (Button) rootView.findViewById(R.id.vbtn_back);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        radioNameView = (TextView) rootView.findViewById(R.id.vradio_name);

        // Under muzoLayout the back button is removed from the layout. Its skin title is set first
        // regardless.
        if (backButton != null) {
            backButton.setText(SkinStrings.getString("app_title"));
            if (AppConfig.muzoLayout) {
                backButton.setVisibility(View.GONE);
            }
        }

        timeTickView = (TextView) rootView.findViewById(R.id.vsong_timetick);
        totalTimeView = (TextView) rootView.findViewById(R.id.vsong_timetotal);
        seekTimeBar = (SeekBar) rootView.findViewById(R.id.vseek_time);

        modeView = (ImageView) rootView.findViewById(R.id.vsong_mode);
        prevView = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playView = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextView = (ImageView) rootView.findViewById(R.id.vsong_next);
        moreView = (ImageView) rootView.findViewById(R.id.vsong_more);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.vcontent);

        if (AppConfig.muzoLayout) {
            volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
            favoriteView = (ImageView) rootView.findViewById(R.id.vfavorite);
            volumeBarView = (ImageView) rootView.findViewById(R.id.vvolume_bar);
            volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
            if (favoriteView != null) {
                favoriteView.setVisibility(View.VISIBLE);
            }
        }

        singerNameView = (TextView) rootView.findViewById(R.id.vsinger_name);
        songNameView = (TextView) rootView.findViewById(R.id.vsong_name);
        listView = (ImageView) rootView.findViewById(R.id.vsong_list);

        // Must follow the seek bar lookup, since the styling replaces that bar's progress
        // drawable.
        applySeekBarStyle();

        if (AppConfig.muzoLayout) {
            applyVolumeBarStyle();
        }
    }

    /**
     * Every button shares clickListener, which tells them apart by view identity. The views
     * registered here are dereferenced without null checks, so every one of them has to exist in
     * both layouts. The favourite and volume-bar listeners are attached only under muzoLayout.
     */
    public void bindListeners() {
        collapseButton.setOnClickListener(clickListener);
        moreView.setOnClickListener(clickListener);
        modeView.setOnClickListener(clickListener);
        nextView.setOnClickListener(clickListener);
        playView.setOnClickListener(clickListener);
        prevView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);
        listView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        coverView.setOnClickListener(clickListener);

        if (AppConfig.muzoLayout) {
            favoriteView.setOnClickListener(clickListener);
            // DelayedVolumeSeekListener sits between the bar and volumeListener and turns seek-bar
            // events into the onStart, onDragStart, onVolumeChanged and onVolumeReleased
            // callbacks.
            volumeSeekBar.setOnSeekBarChangeListener(new DelayedVolumeSeekListener(volumeListener));
        }

        seekTimeBar.setOnSeekBarChangeListener(seekListener);

        bindSwipeToFinish();

        // Returning true consumes every touch that reaches the root, so touches on empty areas of
        // this screen are not passed to views behind it.
        rootView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // One-shot listener. After the first layout, rl_images has a real height for
        // adjustCoverSize, and the listener removes itself so later layouts do not resize the
        // cover again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustCoverSize();
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Under muzoLayout only, a mostly vertical downward drag on the cover finishes the activity.
     * The start point lives in a final array so the anonymous listener can update it. Example: a
     * down at (100,200) and a move to (120,300) gives dx 20 < 50 and dy 100 > 80 with y
     * increasing, so the activity finishes.
     */
    private void bindSwipeToFinish() {
        if (!AppConfig.muzoLayout)
            return;
        if (coverView == null)
            return;

        final float[] down = new float[2];

        coverView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        down[0] = event.getX();
                        down[1] = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // Resets the stored point after the gesture. The listener always returns
                        // true, so it consumes every cover touch.
                        down[0] = -1;
                        down[1] = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float curx = event.getX();
                        float cury = event.getY();
                        float difx = Math.abs(curx - down[0]);
                        float dify = Math.abs(cury - down[1]);
                        if (difx < 50 && dify > 80 && cury >= down[1]) {
                            if (getActivity() != null) {
                                getActivity().finish();
                            }
                        }

                        break;
                }

                return true;
            }
        });
    }

    long lastVolumeUpdate = 0;

    /**
     * Bridges volume drags to the device. A drag start flags the current device's volume timer for
     * refresh, a release clears that flag, and both restart the timer. Each value change goes to
     * setVolume. Outside muzoLayout, a release schedules the panel to hide after 5000 ms, and
     * onStart cancels any pending hide so the panel cannot close during a new drag.
     */
    DelayedVolumeCallback volumeListener = new DelayedVolumeCallback() {
        @Override
        public void onVolumeChanged(int value) {
            setVolume(value);
        }

        @Override
        public void onVolumeReleased() {
            DeviceItem curr = getDeviceItem();
            if (curr != null) {
                curr.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                curr.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
            // After a release, the broadcast asks other listeners of Action_Update_DragUI_All to
            // redraw.
            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
            if (!AppConfig.muzoLayout) {
                handler.postDelayed(hideVolumeRunnable, 5000);
            }
        }

        @Override
        public void onStart() {
            if (!AppConfig.muzoLayout) {
                handler.removeCallbacks(hideVolumeRunnable);
            }
        }

        @Override
        public void onDragStart() {
            DeviceItem curr = getDeviceItem();
            if (curr != null) {
                curr.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                curr.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
        }
    };

    /**
     * For a group master, every slave in SlaveDeviceManager gets the value locally at once and
     * through a separate DeviceAction.setSlaveVolume call posted to the handler. The master is
     * then set locally and, when a service exists, on the device. A non-master device is only
     * changed when WAApplication reports no network. Otherwise this call does nothing.
     */
    private void setVolume(final int value) {
        final DeviceItem curr = getDeviceItem();
        if (curr == null)
            return;

        DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
        int volume = curr.devInfoExt.getDlnaCurrentVolume();
        if (curr.pendSlave.equals("master")) {
            for (final DeviceItem slave : SlaveDeviceManager.getInstance().getGroupDevices(curr.uuid)) {
                volume = slave.devInfoExt.getDlnaCurrentVolume();
                slave.devInfoExt.setDlnaCurrentVolumeByLocal(value);
                // Each iteration's slave is a separate final variable, so each posted runnable
                // sends the value to its own device, in group order, on the handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceAction.setSlaveVolume(curr, slave, value);
                    }
                });
            }

            curr.devInfoExt.setDlnaCurrentVolumeByLocal(value);
            if (controller != null) {
                controller.setVolume(value);
            }
        } else if (!WAApplication.instance.networkAvailable) {
            curr.devInfoExt.setDlnaCurrentVolumeByLocal(value);
            if (controller != null) {
                controller.setVolume(value);
            }
        }
    }

    /**
     * Hides the volume panel; posted after an idle delay.
     */
    final Runnable hideVolumeRunnable = new Runnable() {
        // Besides hiding the box, it resets the favourite icon to its normal volume image so icon
        // and panel state agree.
        @Override
        public void run() {
            if (volumeBox != null) {
                volumeBox.setVisibility(View.GONE);
            }
            setFavoriteIcon(R.drawable.select_icon_playtrl_cvtmore_vol_main);
        }
    };

    /**
     * Only the volume bar moves. It is bound only under muzoLayout, and every caller also checks
     * that flag.
     */
    private void refreshVolume(DeviceInfoExt deviceInfoExt) {
        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(deviceInfoExt.getDlnaCurrentVolume());
        }
    }

    /**
     * Cancels a pending auto-hide before hiding, so a stale runnable cannot touch the panel later.
     * Does nothing outside muzoLayout.
     */
    private void hideVolumePanel() {
        if (!AppConfig.muzoLayout)
            return;
        if (handler != null) {
            handler.removeCallbacks(hideVolumeRunnable);
        }
        if (volumeBox != null) {
            volumeBox.setVisibility(View.GONE);
        }
        setFavoriteIcon(R.drawable.select_icon_playtrl_cvtmore_vol_main);
    }

    /**
     * Routed through setIcon, so the favourite icon gets the skin tint.
     */
    private void setFavoriteIcon(int resId) {
        setIcon(resId, favoriteView);
    }

    /**
     * A visible panel closes. A GONE panel opens with the highlighted icon and closes itself after
     * 5000 ms. An INVISIBLE panel is left as it is, but its pending hide is still cancelled.
     */
    private void toggleVolumePanel() {
        if (handler != null) {
            handler.removeCallbacks(hideVolumeRunnable);
        }
        if (volumeBox != null) {
            if (volumeBox.getVisibility() == View.VISIBLE) {
                volumeBox.setVisibility(View.GONE);
                setFavoriteIcon(R.drawable.select_icon_playtrl_cvtmore_vol_main);
            } else if (volumeBox.getVisibility() == View.GONE) {
                volumeBox.setVisibility(View.VISIBLE);
                setFavoriteIcon(R.drawable.select_icon_playtrl_cvtmore_vol_highlighted);

                if (handler != null) {
                    handler.postDelayed(hideVolumeRunnable, 5000);
                }
            }
        }
    }

    /**
     * Makes the cover a square: 80% of the screen width when the image area is taller than that,
     * otherwise 90% of the area's height. Example: width 1080 and area height 1000 gives 1000 >
     * 864, so 864. Area height 800 gives 720. The casts assume rl_images is a RelativeLayout and
     * the cover sits inside one.
     */
    private void adjustCoverSize() {
        if (getActivity() == null)
            return;

        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.rl_images);
        int rlHeight = rl.getHeight();
        Log.i("BasePlayView", "rlHeight:" + rlHeight);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        Log.i("BasePlayView", "width:" + width);

        int size = rlHeight > width * 0.8f ? (int) (width * 0.8f) : (int) (rlHeight * 0.9f);

        RelativeLayout.LayoutParams pms = (RelativeLayout.LayoutParams) coverView.getLayoutParams();
        pms.width = size;
        pms.height = size;
        coverView.setLayoutParams(pms);
    }


// OnClickListener ********** start

    private boolean seekTimeUpdating = true;

    /**
     * seekTimeUpdating is shared by the drag listener, refreshSeekTime and tickHandler. When
     * false, device tick updates stop moving the thumb and tick label.
     */
    private void setSeekTimeUpdating(boolean updating) {
        seekTimeUpdating = updating;
    }

    /**
     * Progress changes are ignored while dragging, so the tick label shows the dragged position
     * only after release.
     */
    SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        // Freezes automatic thumb updates for the drag. It also bumps the device service's
        // subscription state and flags both progress timers for refresh while the finger is down.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            setSeekTimeUpdating(false);

            DlnaServiceProvider controller = WAApplication.instance.getCurrentDeviceService();
            if (controller != null) {
                controller.bumpSubscribeCount();
                controller.setSubscribeState();

                DeviceInfoExt curr = getDeviceInfoExt();
                if (curr != null) {
                    curr.mProgressDelayedTimer.setRefreshTime(true);
                    curr.mProgressAutoDelayedTimer.setRefreshTime(true);
                }
            }
        }


        // Releasing at the bar's maximum, when the maximum is not 0, sends next instead of seek.
        // Example: with max 240, releasing at 240 calls next(), and releasing at 239 seeks to 239.
        // The return for a missing controller and any swallowed exception both still run the
        // finally block, so the label, the local tick and the timers are always updated.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long value = seekTimeBar.getProgress();
            LogHelper.AppLogger.log("MUZO-UI", "SpotifyPlayControlFragment update onStopTrackingTouch: " + value);

            try {
                DlnaServiceProvider controller = null;
                controller = WAApplication.instance.getCurrentDeviceService();
                if (controller == null) {
                    return;
                }

                // check seek at the end ... to call next instead
                if (value == seekTimeBar.getMax() && value != 0) {
                    controller.next();
                } else {
                    controller.seek((int) value);
                }

                controller.bumpSubscribeCount();
                controller.setSubscribeState();

            } catch (Exception e) {
                // ignored; the local state is updated below
            } finally {
                timeTickView.setText(DlnaPlayerStatus.getTimeTick(value));
                DeviceInfoExt curr = getDeviceInfoExt();
                // Re-enabled before the null check below, so a missing DeviceInfoExt cannot leave
                // auto updates frozen.
                setSeekTimeUpdating(true);
                if (curr == null)
                    return;
                // Update deviceinfoext
                curr.setDlnaTickTimeByLocal(value);
                curr.mProgressAutoDelayedTimer.updateStartTime();
                curr.mProgressAutoDelayedTimer.setRefreshTime(false);
                curr.mProgressDelayedTimer.setRefreshTime(false);
            }
        }
    };

    long lastUpdate = 0;
    /**
     * Every press first needs a current DeviceItem. The branches then act on the device service
     * and, where they change state, write the local copy and redraw.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            DeviceItem curr = getDeviceItem();
            if (curr == null || view == null)
                return;

            DeviceInfoExt deviceInfoExt = curr.devInfoExt;
            // The mode and more buttons change meaning with the content. Podcasts skip back or
            // forward 15. Tracks cycle shuffle or loop. Other content ignores the press.
            if (view == modeView) {
                if (isPodcast()) {
                    seekBackward();
                } else if (isSpotifyTrack()) {
                    cycleShuffleMode();
                }
            } else if (view == moreView) {
                if (isPodcast()) {
                    seekForward();
                } else if (isSpotifyTrack()) {
                    cycleLoopMode();
                }
            } else if (view == volumeBarView) {
                // no action for the volume bar icon
            } else if (view == favoriteView) {
                if (AppConfig.muzoLayout) {
                    toggleVolumePanel();
                }
            } else if (view == contentLayout) {
                if (AppConfig.muzoLayout) {
                    hideVolumePanel();
                }
            } else if (view == prevView) {
                // A press is dropped while mPreviousDelayedTimer.isValidate() is false. An
                // accepted press restarts that timer before previous is sent. Next has no such
                // check.
                if (!curr.devInfoExt.mPreviousDelayedTimer.isValidate())
                    return;
                curr.devInfoExt.mPreviousDelayedTimer.updateStartTime();

                DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
                controller.previous();
            } else if (view == nextView) {
                DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
                controller.next();
                return;
            } else if (view == playView) {
                if (curr == null)
                    return;

                // The timer is restarted on every press. STOPPED and PAUSED_PLAYBACK send play,
                // PLAYING sends pause. Any other status sends nothing but is still written back
                // locally and redrawn unchanged.
                curr.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
                String status = deviceInfoExt.getDlnaPlayStatus();

                if ("STOPPED".equals(status)) {
                    DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
                    controller.play();
                    status = "PLAYING";
                } else if ("PLAYING".equals(status)) {
                    DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
                    controller.pause();
                    status = "PAUSED_PLAYBACK";
                } else if ("PAUSED_PLAYBACK".equals(status)) {
                    DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
                    controller.play();
                    status = "PLAYING";
                }
                deviceInfoExt.setDlnaPlayStatusByLocal(status);
                refreshPlayStatus(deviceInfoExt);
                return;
            } else if (view == backButton) {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                }
            } else if (view == listView) {
                // Saves the current album as a preset through openSpotifyPreset.
                openSpotifyPreset();
            } else if (view == collapseButton) {
                // Under muzoLayout the whole activity closes. Otherwise FragMenuContentCT folds
                // the play panel away.
                if (AppConfig.muzoLayout) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    FragMenuContentCT.switchPanel(getActivity(), false);
                }
            } else if (view == titleView) {
                // With the global entry available, opens FragGlobalActivity with fragment type 1
                // and a slide-in transition. Otherwise, in MusicContentPagersActivity, switches to
                // the device list.
                if (AppConfig.globalActivityEnabled && isGlobalEntryAvailable()) {
                    Intent intent = new Intent(getActivity(), FragGlobalActivity.class);
                    intent.putExtra(FragGlobalActivity.EXTRA_FRAGMENT_TYPE, 1);
                    startActivityForResult(intent, 0);
                    getActivity().overridePendingTransition(R.anim.push_left_in, 0);
                } else if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).showDevices(true);
                }
            } else if (view == coverView) {
                // Launches the app with the hard-coded package name. PackageManager returns null
                // when no launchable activity is installed for it, and a store details URL is
                // opened through ACTION_VIEW instead.
                Context context = WAApplication.instance.getApplicationContext();
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage("com.spotify.music");
                if (intent != null) {
                    startActivity(intent);
                } else {
                    Intent storeIntent = new Intent();
                    storeIntent.setAction(Intent.ACTION_VIEW);
                    storeIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.spotify.music"));
                    startActivity(storeIntent);
                }
            }
        }
    };
// OnClickListener ********** end


// ***********************************************************************
    /**
     * App Style
     */
    private void setBackButtonBackground(Drawable drawable) {
        // A null drawable or an unbound button leaves the existing background unchanged.
        if (drawable == null) {
            return;
        }

        if (backButton == null) {
            return;
        }

        backButton.setBackground(drawable);
    }

    /**
     * Same guards as the back button: nothing changes without both a drawable and a bound button.
     */
    private void setCollapseBackground(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        if (collapseButton == null) {
            return;
        }

        collapseButton.setBackground(drawable);
    }

    /**
     * Called last in onCreateView, after the views are bound and styled.
     */
    public void initUi() {
        refreshButtons();
    }

    /**
     * Under muzoLayout the favourite icon starts in its normal volume image, matching a closed
     * volume panel.
     */
    private void refreshButtons() {
        applyBackButtonStyle();
        applyCollapseStyle();

        if (AppConfig.muzoLayout) {
            setFavoriteIcon(R.drawable.select_icon_playtrl_cvtmore_vol_main);
        }
    }

    /**
     * Clears the text so only the drawable shows. The drawable is tinted with a pressed/normal
     * colour state list, and the alternate theme swaps in caption and footer colours. If no state
     * list is built, the plain skin-tinted drawable is used.
     */
    private void applyBackButtonStyle() {
        if (backButton != null) {
            backButton.setText("");
            Drawable back_bg = SkinStrings.getTintedDrawable(resources.getDrawable(R.drawable.play_home_back_select));
            int colorNormal = ThemeColors.colorOverlay;
            int colorPressed = ThemeColors.colorSecondary;
            if (AppConfig.useAltTheme) {
                colorNormal = ThemeColors.colorCaption;
                colorPressed = ThemeColors.colorFooter;
            }
            ColorStateList csl = SkinStrings.getColorStateList(colorNormal, colorPressed);
            if (csl != null) {
                back_bg = SkinStrings.applyTint(back_bg, csl);
            }

            setBackButtonBackground(back_bg);
        }
    }


    /**
     * Same tinting scheme as the back button, applied to the collapse drawable.
     */
    private void applyCollapseStyle() {
        if (collapseButton != null) {
            Drawable collapse_bg = SkinStrings.getTintedDrawable(resources.getDrawable(R.drawable.select_playcontroll_view_collapse));
            int colorNormal = ThemeColors.colorOverlay;
            int colorPressed = ThemeColors.colorSecondary;
            if (AppConfig.useAltTheme) {
                colorNormal = ThemeColors.colorCaption;
                colorPressed = ThemeColors.colorFooter;
            }
            ColorStateList csl = SkinStrings.getColorStateList(colorNormal, colorPressed);
            if (csl != null) {
                collapse_bg = SkinStrings.applyTint(collapse_bg, csl);
            }

            setCollapseBackground(collapse_bg);
        }
    }

    /**
     * Skips a non-null URL equal to the one already showing. A null URL is never skipped. coverUrl
     * is updated before the asynchronous load, and each callback compares its own URL with
     * coverUrl, so a late result for an older URL is dropped. defaultCoverShown is cleared so
     * showDefaultCover can run again later.
     */
    private void loadCover(final String url) {
        if (url != null && url.equals(coverUrl)) {
            return;
        }

        defaultCoverShown = false;
        coverUrl = url;

        // The default cover resource serves as placeholder and error image. The memory cache stays
        // on and the disk cache keeps the source image.
        ImageLoadConfig config =
                ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                        .setSkipMemoryCache(false)
                        .setAsBitmap(true)
                        .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                        .setPlaceHolderResId(getDefaultCoverResId())
                        .setErrorResId(getDefaultCoverResId())
                        .build();

        // Uses the activity's application context, so the activity must still be attached at this
        // point.
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), url, config,
                new BitmapLoadingListener() {
                    @Override
                    public void onSuccess(final Bitmap bitmap) {
                        // Avoid the case that another thread has updated albumArtURI.
                        if (TextUtils.equals(url, coverUrl)) {
                            showCover(bitmap, coverView);
                        }
                    }

                    @Override
                    public void onError() {
                        // Avoid the case that another thread has updated albumArtURI.
                        if (TextUtils.equals(url, coverUrl)) {
                            showCover(null, coverView);
                        }
                    }
                });
    }

    /**
     * The blurred background receives the loaded bitmap (null after an error) and the cover-bitmap
     * callback is cleared. The ImageView change itself is posted to the handler. A null bitmap
     * loads the default cover through BackgroundImageLoader.
     */
    private void showCover(final Bitmap bitmap, final ImageView imageView) {
        if (imageView == null || getActivity() == null) {
            return;
        }

        onBlurBitmapChanged(bitmap);
        onCoverBitmapChanged((Bitmap) null);

        handler.post(new Runnable() {
            @Override
            public void run() {
                int coverRes = getDefaultCoverResId();
                if (bitmap == null) {
                    BackgroundImageLoader.loadResource(imageView, getActivity(), coverRes);
                } else {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Applies a skin-tinted version of the drawable. A non-positive id, an unbound view, or a null
     * drawable at either step is ignored, so the previous image stays.
     */
    private void setIcon(int resId, ImageView imageView) {
        if (resId <= 0) {
            return;
        }

        if (imageView == null) {
            return;
        }

        Drawable sd = resources.getDrawable(resId);
        if (sd == null) {
            return;
        }

        Drawable exception_drawable = SkinStrings.getTintedDrawable(sd);
        if (exception_drawable == null) {
            return;
        }

        if (exception_drawable != null) {
            imageView.setImageDrawable(exception_drawable);
        }
    }

    private void setPlayIcon(int resId) {
        setIcon(resId, playView);
    }

    private void setPrevIcon(int resId) {
        setIcon(resId, prevView);
    }

    private void setNextIcon(int resId) {
        setIcon(resId, nextView);
    }

    /**
     * Maps the numeric play mode to a shuffle icon and a loop icon. The _spotify variants are
     * drawn untinted and the plain ones are tinted by the skin. With upnp_version 1005 or higher,
     * modes 0–5 are drawn. Older firmware accepts only 0, 2, 3 and 4. Anything else is reset
     * locally to 0. Example: mode 5 on new firmware shows _spotify shuffle with _spotify
     * loop-single, while mode 1 on old firmware falls to the default.
     */
    private void refreshPlayMode(DeviceInfoExt deviceInfoExt) {
        if (modeView == null || moreView == null) {
            return;
        }

        int mode = deviceInfoExt.getDlnaPlayMode();
        if (deviceInfoExt.upnp_version >= 1005) {
            switch (mode) {
                case 0:
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                            R.drawable.icon_playtrl_cvtlooplist_spotify, true);
                    break;
                case 1:
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                            R.drawable.icon_playtrl_cvtloopsingle_spotify, true);
                    break;
                case 2:
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, true,
                            R.drawable.icon_playtrl_cvtlooplist_spotify, true);
                    break;
                case 3:
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, true,
                            R.drawable.icon_playtrl_cvtlooplist, false);
                    break;
                case 4:
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                            R.drawable.icon_playtrl_cvtlooplist, false);
                    break;
                case 5:
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, true,
                            R.drawable.icon_playtrl_cvtloopsingle_spotify, true);
                    break;
                default:
                    deviceInfoExt.setDlnaPlayModeByLocal(0);
                    setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                            R.drawable.icon_playtrl_cvtlooplist_spotify, true);
                    break;
            }
            return;
        }

        switch (mode) {
            case 0:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                        R.drawable.icon_playtrl_cvtlooplist_spotify, true);
                break;
            case 2:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, true,
                        R.drawable.icon_playtrl_cvtlooplist_spotify, true);
                break;
            case 3:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle_spotify, true,
                        R.drawable.icon_playtrl_cvtlooplist, false);
                break;
            case 4:
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                        R.drawable.icon_playtrl_cvtlooplist, false);
                break;
            default:
                deviceInfoExt.setDlnaPlayModeByLocal(0);
                setModeIcons(R.drawable.icon_playtrl_cvtshuffle, false,
                        R.drawable.icon_playtrl_cvtlooplist_spotify, true);
                break;
        }
    }

    /**
     * Toggles the shuffle icon while keeping the loop icon: 0↔2, 1↔5 and 3↔4 on firmware 1005 or
     * later, and 0↔2 and 3↔4 before that. Any other mode is sent unchanged. The new mode goes to
     * the device, is stored locally and is redrawn. It is synchronized on the fragment.
     */
    synchronized void cycleShuffleMode() {
        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            return;
        }

        deviceInfoExt.mLoopModeDelayedTimer.updateStartTime();

        int mode = deviceInfoExt.getDlnaPlayMode();
        if (deviceInfoExt.upnp_version >= 1005) {
            switch (mode) {
                case 0:
                    mode = 2;
                    break;
                case 1:
                    mode = 5;
                    break;
                case 2:
                    mode = 0;
                    break;
                case 3:
                    mode = 4;
                    break;
                case 4:
                    mode = 3;
                    break;
                case 5:
                    mode = 1;
                    break;
                default:
                    break;
            }
        } else {
            if (mode == 0) {
                mode = 2;
            } else {
                switch (mode) {
                    case 2:
                        mode = 0;
                        break;
                    case 3:
                        mode = 4;
                        break;
                    case 4:
                        mode = 3;
                        break;
                    default:
                        break;
                }
            }
        }

        deviceInfoExt.mLoopModeDelayedTimer.updateStartTime();
        WAApplication.instance.getCurrentService().setLoopMode(mode);
        deviceInfoExt.setDlnaPlayModeByLocal(mode);
        refreshPlayMode(deviceInfoExt);
    }

    /**
     * Steps the loop icon while keeping shuffle. On firmware 1005 or later, shuffle off cycles
     * 0→1→4→0 and shuffle on cycles 2→5→3→2. Older firmware uses 0↔4 and 2↔3. Unlisted modes are
     * sent unchanged. The result is sent, stored locally and redrawn like the shuffle cycle.
     */
    synchronized void cycleLoopMode() {
        DeviceInfoExt deviceInfoExt = getDeviceInfoExt();
        if (deviceInfoExt == null) {
            return;
        }

        deviceInfoExt.mLoopModeDelayedTimer.updateStartTime();

        int mode = deviceInfoExt.getDlnaPlayMode();
        if (deviceInfoExt.upnp_version >= 1005) {
            switch (mode) {
                case 0:
                    mode = 1;
                    break;
                case 1:
                    mode = 4;
                    break;
                case 2:
                    mode = 5;
                    break;
                case 3:
                    mode = 2;
                    break;
                case 4:
                    mode = 0;
                    break;
                case 5:
                    mode = 3;
                    break;
                default:
                    break;
            }
        } else {
            if (mode == 0) {
                mode = 4;
            } else {
                switch (mode) {
                    case 2:
                        mode = 3;
                        break;
                    case 3:
                        mode = 2;
                        break;
                    case 4:
                        mode = 0;
                        break;
                    default:
                        break;
                }
            }
        }

        deviceInfoExt.mLoopModeDelayedTimer.updateStartTime();
        WAApplication.instance.getCurrentService().setLoopMode(mode);
        deviceInfoExt.setDlnaPlayModeByLocal(mode);
        refreshPlayMode(deviceInfoExt);
    }

    /**
     * A true flag draws the raw resource without tinting. A false flag goes through setIcon and
     * gets the skin tint, so the two looks stay visually distinct.
     */
    private void setModeIcons(
            int resnid1, boolean usefirstImage,
            int resnid2, boolean usesecondImage) {
        if (usefirstImage) {
            Drawable drawable = resources.getDrawable(resnid1);
            modeView.setImageDrawable(drawable);
        } else {
            setIcon(resnid1, modeView);
        }

        if (usesecondImage) {
            Drawable drawable = resources.getDrawable(resnid2);
            moreView.setImageDrawable(drawable);
        } else {
            setIcon(resnid2, moreView);
        }
    }

    /**
     * Sends seekForward to the device, then estimates the position as progress + 15 for the label
     * and the local tick. Past the end, the device is still asked but nothing local changes.
     * Example: max 300 and progress 100 shows 115, and the next refreshSeekTime sees diff -15 and
     * moves the bar to 115. Progress 290 gives 305, so nothing local changes.
     */
    private void seekForward() {
        DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
        controller.seekForward();

        int seekIncrement = 15;
        long value = seekTimeBar.getProgress() + seekIncrement;
        if (value < seekTimeBar.getMax() || value == 0) {
            timeTickView.setText(DlnaPlayerStatus.getTimeTick(value));
            DeviceInfoExt curr = getDeviceInfoExt();
            if (curr == null)
                return;
            curr.setDlnaTickTimeByLocal(value);
        }
    }

    /**
     * Mirrors seekForward with progress − 15, applied locally only when the result is not
     * negative. Example: progress 10 gives −5, so only the device command is sent.
     */
    private void seekBackward() {
        DlnaServiceProvider controller = WAApplication.instance.getCurrentService();
        controller.seekBackward();

        int seekIncrement = 15;
        long value = seekTimeBar.getProgress() - seekIncrement;
        if (value >= 0) {
            timeTickView.setText(DlnaPlayerStatus.getTimeTick(value));
            DeviceInfoExt curr = getDeviceInfoExt();
            if (curr == null)
                return;
            curr.setDlnaTickTimeByLocal(value);
        }
    }

    /**
     * Invoked by Observer pattern.
     */
    @Override
    public void update(Observable observable, Object data) {
        // Observer notifications can arrive on any thread, so every view update is posted to the
        // handler. The DeviceInfoExt fetched here is captured and reused by the posted runnable.
        // Cover message types are ignored, non-AlbumInfoMessage payloads are dropped, and unlisted
        // types fall back to refreshUi.
        if (getActivity() == null)
            return;
        if (handler == null)
            return;

        final DeviceInfoExt ext = getDeviceInfoExt();
        if (ext == null)
            return;

        if (!(data instanceof AlbumInfoMessage))
            return;

        MessageAlbumType type = ((AlbumInfoMessage) data).getType();
        if (type.equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshSongInfo(ext, "from onUpdate");
                }
            });
        } else if (type.equals(MessageAlbumType.TYPE_UPDATE_SEEKTIME)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshSeekTime(ext);
                }
            });
        } else if (type.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshPlayStatus(ext);
                }
            });
        } else if (type.equals(MessageAlbumType.TYPE_UPDATE_VOLUME)) {
            if (AppConfig.muzoLayout) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshVolume(ext);
                    }
                });
            }
        } else if (type.equals(MessageAlbumType.TYPE_UPDATE_ALIAS)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshHeader();
                    if (getActivity() != null) {
                        getActivity().sendBroadcast(new Intent("ct header alias"));
                        getActivity().sendBroadcast(new Intent("bottom alias"));
                    }
                }
            });
        } else if (type.equals(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG) ||
                type.equals(MessageAlbumType.TYPE_UPDATE_COVER)) {
                // skip this case in this view
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LogHelper.AppLogger.log("MUZO-UI", "SpotifyPlayControlFragment update updateUIAll");
                    refreshUi();
                }
            });
        }
    }

    /**
     * Runs once until loadCover clears defaultCoverShown. Blanking coverUrl lets any later
     * non-empty URL pass loadCover's duplicate check, even one shown before. The image change is
     * posted, but the cover-bitmap callback is cleared immediately.
     */
    private void showDefaultCover() {
        if (defaultCoverShown)
            return;
        defaultCoverShown = true;
        coverUrl = "";

        LogHelper.AppLogger.log("BasePlayView", "showDefCover");

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (coverView != null) {
                    coverView.setImageResource(getDefaultCoverResId());
                }
            }
        });

        onCoverBitmapChanged((Bitmap) null);
    }

    /**
     * Builds a preset from the current album's subid and art URI. The queue name is the subid
     * followed by PresetModeItem.getLocalFormatTime(), and the search fields are zero or empty.
     * PubPresetFuc then adds it, anchored to this activity and rootView. The device item is
     * dereferenced without a null check, so callers must have a current device.
     */
    private void openSpotifyPreset() {
        if (getActivity() == null)
            return;

        DeviceItem deviceItem = getDeviceItem();
        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;
        item.search_id = 0;
        item.searchUrl = "";
        item.title = deviceItem.devInfoExt.albumInfo.subid;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = deviceItem.devInfoExt.albumInfo.albumArtURI;
        item.albumlist = null;
        item.queueName = deviceItem.devInfoExt.albumInfo.subid + PresetModeItem.getLocalFormatTime();
        item.sourceType = "SPOTIFY";
        item.isRadio = false;

        PubPresetFuc func = new PubPresetFuc();
        func.addPreset(item);
    }

    /**
     * One resource serves as placeholder, error image and default cover across loadCover,
     * showCover and showDefaultCover.
     */
    public int getDefaultCoverResId() {
        return R.drawable.audioplay_playhome_001_spotify;
    }

}
