/*
 * Shows the now-playing screen for the current device while its album info is an AlexaAlbumInfo,
 * and sends the user's transport, seek, volume and mute actions back to the device. Updates arrive
 * by two routes. Broadcasts are received only between onResume and onPause, and AlbumInfoManager
 * notifications are received between onCreate and onDestroy. Both routes end in updateUI or in one
 * of the narrower update methods, always on the main thread. User actions go to the DLNA service
 * and also write the expected state into DeviceInfoExt, so the screen reacts before the device
 * reports back. Cover art is loaded through Glide, then blurred on a worker thread and posted back
 * as the background image.
 */
package com.galsaza.view.pagesmsccenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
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
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.views.view.CircleImageView;
import com.views.view.images.BlurUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DlnaPlayerStatus;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.alexa.AlexaAlbumInfo;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.delayvolume.DelayedVolumeCallback;
import com.galsaza.service.delayvolume.DelayedVolumeSeekListener;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.utils.navbar.NavBarHelper;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.globalactivity.FragGlobalActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.Observable;
import java.util.Observer;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

public class AlexaPlayControlFragment extends BasePlayView implements Observer {
    private ImageView subSourceView;
    private RelativeLayout timeBoxLayout;

    private ImageView shadowView;
    private ImageView shadowPercentView;
    private Button backButton;
    private Button collapseButton;
    private TextView titleView;
    private RelativeLayout imagesLayout = null;

    private CircleImageView rotateCover = null;
    private CircleImageView circleCover = null;
    private ImageView ihrImageView = null;
    private TextView totalTimeView;
    private TextView tickTimeView;
    private TextView singerNameView;
    private TextView songNameView;
    private TextView radioNameView = null;
    private SeekBar timeSeekBar;
    private SeekBar volumeSeekBar;
    private ImageView playModeView;
    private ImageView prevView;
    private ImageView playView;
    private ImageView nextView;
    private ImageView moreView;
    private ImageView favoriteView;
    private ImageView playListView;
    private View rootView;
    private LinearLayout contentLayout;
    private LinearLayout volumeBox;
    private ImageView volumeBarView;
    /**
     * Taken from the application rather than the activity and filled in onCreate. Every method
     * that reads dimensions, colors or drawables through it must therefore run after onCreate.
     */
    Resources resources = null;
    /**
     * Binds to the looper of the thread that constructs the fragment, which is normally the main
     * thread. All view changes coming from observer callbacks, worker threads and delayed tasks
     * are posted through it.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by deleteObserver in onDestroy. Without that, the singleton manager would keep
        // notifying, and keep a reference to, a destroyed fragment.
        AlbumInfoManager.getInstance().addObserver(this);
        resources = WAApplication.instance.getResources();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view re-creation, so the fragment keeps its widgets and
        // their state when its view is rebuilt.
        if (rootView == null) {
            rootView = inflater.inflate(AppConfig.standalonePlayer ? R.layout.frag_alexa_play_view_muzo2 : R.layout.frag_alexa_play_view, null);
        } else {
            // A reused view may still be attached to its previous container. Adding a view that
            // already has a parent throws IllegalStateException, so it is detached first.
            ViewParent vp = rootView.getParent();
            if (vp != null) {
                ViewGroup vg = (ViewGroup) rootView.getParent();
                vg.removeView(rootView);
            }
        }

        // Order matters: initViews fills the widget fields, bindListeners dereferences them, and
        // initCovers configures the two circle covers found by initViews.
        initViews();
        bindListeners();
        initCovers();

        return rootView;
    }

    /**
     * Tracks registration so that onResume does not register twice and onPause does not unregister
     * a receiver that is not registered, which would throw.
     */
    boolean receiverRegistered = false;
    BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the hosting pager activity reports itself paused.
            if (MusicContentPagersActivity.sPaused) {
                return;
            }

            if (action.equals("alexa pandora skip limit")) {
                DeviceItem itemDev = WAApplication.instance.currentDevice;
                String hint = intent.getStringExtra("skip_limit_hint");
                String uuid = intent.getStringExtra("uuid");
                //仅仅更新正在播放的设备
                if (uuid != null && itemDev != null && uuid.equals(itemDev.uuid) && hint != null) {
                    WAApplication.instance.showToast(getActivity(), true, hint);
                }
            } else if (action.equals("play controller volume bar hide")) {
                hideVolumeBox();
                return;
            } else if (action.equals("volume button open and update infos")) {
                return;
            } else if (action.equals("mute update ")) {
                updateNothing(getDeviceInfoExt());
                return;
            }
            // The skip-limit branch does not return, so after the toast it falls through to a full
            // updateUI like any other unlisted action.
            DeviceInfoExt dExt = getDeviceInfoExt();
            if (dExt == null)
                return;

            // Tick and volume broadcasts refresh only their own widget. They arrive often, and a
            // full updateUI would also reload the cover and re-send the alias broadcasts.
            if (action.equals("tick time update ")) {
                updateProgress(dExt);
            } else if (action.equals("volume update ")) {
                updateVolume(dExt);
            } else {
                LogHelper.AppLogger.log("MUZO-UI", "AlexaPlayControl BroadcastReceiver updateUIAll");
                updateUI("BroadcastReceiver");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        if (!receiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            // The action strings must match the senders byte for byte, including the trailing and
            // doubled spaces; a string with different spacing is a different action and would
            // never match.
            intentFilter.addAction("play medium update ");
            intentFilter.addAction("volume update ");
            intentFilter.addAction("album info update ");
            intentFilter.addAction("album cover update ");
            intentFilter.addAction("tracksource update ");
            intentFilter.addAction("total time update ");

            intentFilter.addAction("tick time update ");
            intentFilter.addAction("play status update");
            intentFilter.addAction("play mode update ");
            intentFilter.addAction("alias   update");
            intentFilter.addAction("all status   update");
            intentFilter.addAction("mute update ");
            intentFilter.addAction("play controller volume bar hide");
            intentFilter.addAction("volume button open and update infos");
            intentFilter.addAction("alexa pandora skip limit");
            getActivity().registerReceiver(updateReceiver, intentFilter);

            receiverRegistered = true;
        }
        updateUI("OnReume");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (receiverRegistered) {
            getActivity().unregisterReceiver(updateReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Cancels any pending auto-hide first, so that an earlier timer cannot close a box the user
     * has just reopened. The box toggles only between VISIBLE and GONE; any other visibility is
     * left alone.
     */
    private void toggleVolumeBox() {
        uiHandler.removeCallbacks(hideVolumeRunnable);
        if (volumeBox.getVisibility() == View.VISIBLE) {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        } else if (volumeBox.getVisibility() == View.GONE) {
            volumeBox.setVisibility(View.VISIBLE);
            setMoreIcon(R.drawable.audioplay_playhome_016_highlighted_an);
            // The box closes itself after 5000 ms unless it is toggled, or a volume drag cancels
            // the timer.
            uiHandler.postDelayed(hideVolumeRunnable, 5000);
        }
    }

    private void hideVolumeBox() {
        // In standalone mode the volume box stays as laid out and is never hidden here.
        if (AppConfig.standalonePlayer) {
            return;
        }

        uiHandler.removeCallbacks(hideVolumeRunnable);
        volumeBox.setVisibility(View.GONE);
        setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {//当该fragment被用户可见或不可见的时候该函数会被回调

        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The refresh is delayed by 200 ms rather than run inline, so it happens after the
            // pager has finished making the page visible.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LogHelper.AppLogger.debug("MUZO-UI", "AlexaPlayControlFragment setUserVisibleHint updateUIAll");
                    updateUI("setUserVisibleHint");
                }
            }, 200);


        }
        // The volume box is closed on every visibility change, whether the page is shown or
        // hidden.
        hideVolumeBox();
    }


    /**
     * Full refresh of the screen. The from argument only labels the log line.
     */
    private void updateUI(String from) {
        if (getActivity() == null)
            return;
        LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll " + from);
        DeviceInfoExt dExt = getDeviceInfoExt();

        if (dExt == null) {
            LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll --- deviceInfoExt == null");
            return;
        }
        // When the device is no longer on an Alexa or Pandora source and auto-switching is
        // enabled, control passes to the content controller, which chooses another play view.
        // Nothing here is updated.
        if (!dExt.isAlexaOrPandora() && AppConfig.autoSwitchPlayView) {
            LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll --- is not AlexaOrPandora");
            FragMenuContentCT.updatePlayControl(getActivity(), dExt);
            return;
        }
        if (!(dExt.albumInfo instanceof AlexaAlbumInfo)) {
            LogHelper.AppLogger.log("BasePlayView", logTag + " updateUIAll --- deviceInfoExt.albumInfo is not AlexaAlbumInfo");
            return;
        }
        // Asks the header and bottom bar to refresh the device alias along with this view.
        if (getActivity() != null) {
            getActivity().sendBroadcast(new Intent("ct header alias"));
            getActivity().sendBroadcast(new Intent("bottom alias"));
        }

        // The DuerOS and TVS flags must be computed before updateControls and updateSourceIcon,
        // which read them. Each flag needs both a non-empty version on the device and the matching
        // AppConfig switch.
        DeviceItem item = getDeviceItem();
        if (item != null) {
            isDuerosVersion = !TextUtils.isEmpty(item.devStatus.dueros_ver) && AppConfig.duerosEnabled;
            isTvsVersion = !TextUtils.isEmpty(item.devStatus.tvs_ver) && AppConfig.tvsEnabled;
        }

        updateHeader();
        updateAlbumInfo(dExt, "onResume");
        updateProgress(dExt);
        updateVolume(dExt);
        updateControls(dExt);
        updateSourceLogo(dExt);
        updatePlayStatus(dExt);
        // Sets coverState before the cover is loaded, because loadCover uses coverState to pick
        // the ImageView that receives the bitmap.
        resetCoverState();
        updateSongCover(dExt);
        refreshDevice(dExt.getDeviceUUID());
    }

    /**
     * Two header layouts. With the global entry enabled and available, the title becomes a skinned
     * icon at wrap_content width. Otherwise it shows the group name at a fixed width, and the
     * header gets a fixed height.
     */
    private void updateHeader() {
        if (titleView == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }
        View header = rootView.findViewById(R.id.play_view_header);
        if (AppConfig.showGlobalEntry && isGlobalEntryAvailable()) {
            titleView.setText("");
            Drawable drawable = SkinStrings.getDrawable(WAApplication.instance, 0, "select_audioplay_playhome_005");
            if (drawable != null) {
                titleView.setBackground(drawable);
            }
            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            rParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            titleView.setLayoutParams(rParams);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            header.setLayoutParams(lp);
        } else {
            titleView.setBackground(null);

            RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) titleView.getLayoutParams();
            rParams.width = resources.getDimensionPixelSize(R.dimen.width_150);
            titleView.setLayoutParams(rParams);

            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) header.getLayoutParams();
            lp.height = resources.getDimensionPixelSize(R.dimen.width_40);
            header.setLayoutParams(lp);
            DeviceItem item = getDeviceItem();
            if (item == null) {
                titleView.setText("");
            } else {
                String name = item.getGroupName();
                titleView.setText(name);
            }
        }

    }

    /**
     * Fills the song, artist and radio or album lines. It returns early when the activity is gone
     * or the album info is not Alexa specific.
     */
    private void updateAlbumInfo(DeviceInfoExt dExt, String from) {
        if (getActivity() == null) {
            return;
        }

        if (!(dExt.albumInfo instanceof AlexaAlbumInfo)) {
            return;
        }

        // With no track source, and a play medium that is empty, UNKNOWN or NONE, nothing is
        // playing. The sub-source logo, favorite and playlist buttons are made INVISIBLE rather
        // than GONE, so the layout keeps its spacing.
        if (StringUtils.isEmpty(dExt.getDlnaTrackSource()) && (StringUtils.isEmpty(dExt.getDlnaPlayMedium()) || dExt.getDlnaPlayMedium().equals("UNKNOWN") || dExt.getDlnaPlayMedium().equals("NONE"))) {
            subSourceView.setVisibility(View.INVISIBLE);
            favoriteView.setVisibility(View.INVISIBLE);
            playListView.setVisibility(View.INVISIBLE);
        } else {
            subSourceView.setVisibility(View.VISIBLE);
            favoriteView.setVisibility(View.VISIBLE);
            playListView.setVisibility(View.VISIBLE);
        }

        // An empty title that shouldSkipUpdate rejects leaves the previous text in place, so a
        // transient blank update does not wipe the screen. Audible is exempt, which lets a blank
        // Audible title clear the text.
        if (dExt.albumInfo.title.isEmpty() && shouldSkipUpdate(dExt) && (!dExt.getDlnaPlayMedium().trim().toUpperCase().equals("ALEXA_AUDIBLE"))) {
            return;
        }


        if (songNameView != null) {
            String songname = dExt.albumInfo.title;
            // Either placeholder value is shown as an empty line.
            if (songname.equalsIgnoreCase("unknown") || songname.equalsIgnoreCase("un_known")) {
                songname = "";
            }

            songNameView.setText(songname);
        }

        if (singerNameView != null) {
            String singer = dExt.albumInfo.artist;

            String source = dExt.getDlnaTrackSource();
            // For SiriusXM sources the artist line is always blank, whatever the album info holds.
            if (source.toUpperCase().contains("SIRIUSXM"))
                singer = "";
            singerNameView.setText(singer);
        }

        if (radioNameView != null) {
            AlexaAlbumInfo aaInfo = (AlexaAlbumInfo) dExt.albumInfo;
            // Prefers the radio name and falls back to the album. For example, radioname
            // "un_known" with album "Hits" shows "Hits"; if both are placeholders the line is
            // empty.
            String album = aaInfo.radioname;
            if (album.equalsIgnoreCase("unknown") || album.equalsIgnoreCase("un_known")) {
                album = "";
            }
            if (album.isEmpty()) {
                album = dExt.albumInfo.album;
                if (album.equalsIgnoreCase("unknown") || album.equalsIgnoreCase("un_known")) {
                    album = "";
                }
            }

            // Rendered as HTML, so entities such as &amp; in the album text are displayed as
            // characters.
            radioNameView.setText(Html.fromHtml(album));
        }
    }

    /**
     * Every widget is checked for null first, because this runs from broadcasts and observer posts
     * that can arrive while the view is not built.
     */
    private void updateProgress(DeviceInfoExt dext) {
        if (dext == null) {
            return;
        }
        if (totalTimeView == null) {
            return;
        }
        if (tickTimeView == null) {
            return;
        }
        if (timeSeekBar == null) {
            return;
        }
        if (getActivity() == null) {
            return;
        }

        String source = dext.getDlnaTrackSource();
        // Kindle Books sources hide the time row, using INVISIBLE so the row still takes up its
        // space.
        if (source.toUpperCase().contains("Kindle Books".toUpperCase())) {
            timeBoxLayout.setVisibility(View.INVISIBLE);
        } else {
            timeBoxLayout.setVisibility(View.VISIBLE);
        }

        long tickTime = dext.getDlnaTickTime();
        long totalTime = dext.getDlnaTotalTime();

        String tickTimeSrc = tickTimeView.getText().toString();
        String totalTimeSrc = totalTimeView.getText().toString();

        // Inconsistent times are shown as 0/0. For example, tick 30 with total 30, or tick 45 with
        // total 30, both become 0 and 0.
        if (tickTime == totalTime) {
            tickTime = 0;
            totalTime = 0;
        }
        if (tickTime > totalTime) {
            tickTime = 0;
            totalTime = 0;
        }
        totalTimeView.setText(DlnaPlayerStatus.getTimeTotal(totalTime));
        timeSeekBar.setMax((int) totalTime);
        tickTimeView.setText(DlnaPlayerStatus.getTimeTick(tickTime));

        // While the user is not dragging, the bar is moved only when the device position is ahead,
        // equal, or more than 2 seconds behind. For example, bar at 100 and tick 99 gives diff 1
        // and nothing changes; tick 101 gives diff -1 and the bar moves. This stops small backward
        // jitter.
        if (autoRefreshProgress) {
            int diff = (int) (timeSeekBar.getProgress() - tickTime);
            if (diff <= 0 || diff > 2) {
                timeSeekBar.setProgress((int) tickTime);
                showTickTime(tickTime);
            }
        }
    }

    /**
     * Volume progress comes straight from the device info; the volume seek listener applies its
     * own delay to changes.
     */
    private void updateVolume(DeviceInfoExt dext) {
        if (getActivity() == null) {
            return;
        }

        if (volumeSeekBar != null) {
            volumeSeekBar.setProgress(dext.getDlnaCurrentVolume());
        }
    }

    /**
     * Starts from a locked state, with seeking, favorite and playlist disabled, and then enables
     * controls according to the play medium. Favorite and playlist are never re-enabled here.
     */
    private void updateControls(DeviceInfoExt dext) {
        if (dext == null) {
            return;
        }

        timeSeekBar.setEnabled(false);
        favoriteView.setEnabled(false);
        playListView.setEnabled(false);

        String playmedium = dext.getDlnaPlayMedium();
        if ((playmedium.equals("ALEXA") || playmedium.equals("ALEXA_AUDIBLE") || playmedium.equals("ALEXA_PANDORA"))
                && dext.albumInfo instanceof AlexaAlbumInfo) {
            // DuerOS and TVS devices get play, previous and next unconditionally, and return
            // before the control mask and seek rules are applied.
            if (isDuerosVersion || isTvsVersion) {
                playView.setEnabled(true);
                prevView.setEnabled(true);
                nextView.setEnabled(true);
                return;
            }
            AlexaAlbumInfo aInfo = (AlexaAlbumInfo) dext.albumInfo;
            int nControls = aInfo.controls;

            LogHelper.AppLogger.log("BasePlayView", "controls: " + nControls);
            // 无数据时，色块，不可用
            if (nControls >= 0) {
                // The control mask uses bit 0 for play, bit 2 for previous and bit 4 for next. For
                // example, controls 21 (binary 10101) enables all three, while 5 (binary 101)
                // enables play and previous but not next.
                playView.setEnabled(isBitSet(nControls, 0));
                prevView.setEnabled(isBitSet(nControls, 2));
                nextView.setEnabled(isBitSet(nControls, 4));
            } else {
                playView.setEnabled(false);
                prevView.setEnabled(false);
                nextView.setEnabled(false);
            }
            // Audible
            if (playmedium.equals("ALEXA_AUDIBLE") || dext.getDlnaTrackSource().toUpperCase().contains("Kindle Books".toUpperCase())
                    || playmedium.equals("ALEXA")) {
                String source = dext.getDlnaTrackSource();
                if (source.toUpperCase().contains("Kindle Books".toUpperCase())
                        || source.toUpperCase().contains("Amazon Music".toUpperCase())
                        || playmedium.equals("ALEXA_AUDIBLE")) {
                    timeSeekBar.setEnabled(true);
                }
                playView.setEnabled(true);
            }
        }

        // Play type "4" overrides everything above and disables all transport controls, including
        // play mode.
        if (TextUtils.equals(dext.playType, "4")) {
            playView.setEnabled(false);
            nextView.setEnabled(false);
            prevView.setEnabled(false);
            playModeView.setEnabled(false);
        }
    }

    /**
     * The sub-source image shows the service logo chosen by getSourceIcon, and the vsource image
     * shows the skinned main source icon.
     */
    private void updateSourceLogo(DeviceInfoExt dext) {
        if (subSourceView == null) {
            return;
        }
        if (dext == null) {
            return;
        }

        int resSource = getSourceIcon(dext);
        setSourceBackground(resSource, dext);

        updateSourceIcon(dext);
    }

    /**
     * The skin drawable is chosen by priority: DuerOS, then TVS, then a blue variant for Deezer,
     * otherwise the default. If the skin has no drawable under that name, the current background
     * is kept.
     */
    private void updateSourceIcon(DeviceInfoExt dext) {
        ImageView imgView = (ImageView) rootView.findViewById(R.id.vsource);
        String source = dext.getDlnaTrackSource();
        if (imgView != null) {
            Drawable resS = null;
            String draStr = "sourcemanage_sourcehome_023_selected";

            if (isDuerosVersion) {
                draStr = "sourcemanage_sourcehome_034";
            } else if (isTvsVersion) {
                draStr = "sourcemanage_sourcehome_030_selected";
            } else {
                if (source != null && source.toUpperCase().contains("Deezer".toUpperCase())) {
                    draStr = "sourcemanage_sourcehome_023_selected_blue";
                }
            }


            resS = SkinStrings.getDrawable(WAApplication.instance, 0, draStr);
            if (resS != null) {
                imgView.setBackground(resS);
            }
        }
    }

    /**
     * Every missing input (no device info, no play button, null or empty status) falls back to the
     * paused icon without touching the rotation.
     */
    private void updatePlayStatus(DeviceInfoExt dext) {
        if (dext == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        if (playView == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        String status = dext.getDlnaPlayStatus();
        if (status == null) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }
        if (status.length() <= 0) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);
            return;
        }

        // rotation states: 1 run, 2 pause, 3 cancel, 4 restart
        if (status.equals("STOPPED")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);

            if (AppConfig.coverRotationEnabled) {
                updateRotateState(3);
            }
        } else if (status.equals("PLAYING")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtplay);

            if (AppConfig.coverRotationEnabled) {
                updateRotateState(1);
            }
        } else if (status.equals("PAUSED_PLAYBACK")) {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);

            if (AppConfig.coverRotationEnabled) {
                updateRotateState(2);
            }
        } else if (status.equals("TRANSITIONING")) {
        } else {
            setPlayIcon(R.drawable.select_icon_playtrl_cvtpaused);

            if (AppConfig.coverRotationEnabled) {
                updateRotateState(4);
            }
        }
        // Restores the previous-button icon after every status update that gets this far.
        setPrevIcon(R.drawable.select_icon_playtrl_cvtprev);
    }

    /**
     * Always switches to the square cover display (coverState 1), both in standalone and in normal
     * mode.
     */
    private void resetCoverState() {
        showIhrCover();

        if (AppConfig.standalonePlayer) {
            showIhrCover();
        }
    }

    /**
     * Non-Alexa devices get no download. The cover is cleared only when title, artist and album
     * are all empty.
     */
    private void updateSongCover(DeviceInfoExt dext) {
        LogHelper.AppLogger.log("BasePlayView", "updateSongCover");
        if (dext.isAlexaOrPandora()) {
            LogHelper.AppLogger.log("BasePlayView", "updateSongCover --- isAlexaOrPandora : [" + dext.albumInfo.albumArtURI + "]");
            loadCover(dext);
        } else {
            if (TextUtils.isEmpty(dext.albumInfo.title) && TextUtils.isEmpty(dext.albumInfo.artist) && TextUtils.isEmpty(dext.albumInfo.album)) {
                onCoverBitmapChanged((Bitmap) null);
            }
        }
    }

    /**
     * Replaces the seek bars' progress drawables with flat color layers: gray background, gray
     * secondary progress, and a primary-colored progress layer.
     */
    private void updateSeekBarStyle() {
        // seek time bar
        if (timeSeekBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(resources.getColor((R.color.gray)));
            ColorDrawable etcolorDrawable = new ColorDrawable(resources.getColor(R.color.gray));
            ScaleDrawable etsDrawable = null;
            if (AppConfig.lightControls) {
                // A ScaleDrawable with scaleWidth 1 and scaleHeight -1 scales only horizontally.
                // SeekBar drives its level, so the colored fill grows from the left edge with
                // progress. Light controls use a white fill on the time bar only.
                etsDrawable = new ScaleDrawable(new ColorDrawable(resources.getColor(R.color.white)), Gravity.LEFT, 1f, -1);
            } else {
                etsDrawable = new ScaleDrawable(new ColorDrawable(ThemeColors.colorPrimary), Gravity.LEFT, 1f, -1);
            }
            Drawable[] drawables = new Drawable[3];
            drawables[0] = colorDrawable;
            drawables[1] = etcolorDrawable;
            drawables[2] = etsDrawable;
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            // SeekBar finds its layers by these ids. Without them the fill would not follow
            // progress.
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);

            // A newly set drawable has empty bounds until the next layout, so the old bounds are
            // copied to make it draw right away.
            Rect OldBounds = timeSeekBar.getProgressDrawable().getBounds();
            timeSeekBar.setProgressDrawable(layerDrawable);
            timeSeekBar.getProgressDrawable().setBounds(OldBounds);
        }

        if (volumeSeekBar != null) {
            ColorDrawable colorDrawable = new ColorDrawable(resources.getColor((R.color.gray)));
            ColorDrawable etcolorDrawable = new ColorDrawable(resources.getColor(R.color.gray));
            ScaleDrawable etsDrawable = new ScaleDrawable(new ColorDrawable(ThemeColors.colorPrimary), Gravity.LEFT, 1f, -1);

            Drawable[] drawables = new Drawable[3];
            drawables[0] = colorDrawable;
            drawables[1] = etcolorDrawable;
            drawables[2] = etsDrawable;
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            layerDrawable.setId(0, android.R.id.background);
            layerDrawable.setId(1, android.R.id.secondaryProgress);
            layerDrawable.setId(2, android.R.id.progress);

            Rect oldBounds = volumeSeekBar.getProgressDrawable().getBounds();
            volumeSeekBar.setProgressDrawable(layerDrawable);
            volumeSeekBar.getProgressDrawable().setBounds(oldBounds);
        }
        ViewUtils.applyTint(timeSeekBar);
        ViewUtils.applyTint(collapseButton);
    }

    /**
     * Set by updateUI from the current device and read by updateControls and updateSourceIcon.
     * They keep their last value when no device item is available.
     */
    private boolean isDuerosVersion;
    private boolean isTvsVersion;

    /**
     * Looks up every widget in rootView. Widgets absent from the chosen layout stay null, and
     * several update methods check for that.
     */
    public void initViews() {
        collapseButton = (Button) rootView.findViewById(R.id.vcollapse);
        circleCover = (CircleImageView) rootView.findViewById(R.id.vcircle_img);
        rotateCover = (CircleImageView) rootView.findViewById(R.id.vrotate_cover);
        ihrImageView = (ImageView) rootView.findViewById(R.id.vihr_img);
        subSourceView = (ImageView) rootView.findViewById(R.id.vsubsource);

        radioNameView = (TextView) rootView.findViewById(R.id.vradio_name);

        timeBoxLayout = (RelativeLayout) rootView.findViewById(R.id.vsong_timebox);

        shadowView = (ImageView) rootView.findViewById(R.id.vshadow);
        shadowPercentView = (ImageView) rootView.findViewById(R.id.vshadow_percent);

        backButton = (Button) rootView.findViewById(R.id.vbtn_back);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        imagesLayout = (RelativeLayout) rootView.findViewById(R.id.rl_images);
        if (backButton != null) {
            backButton.setText(SkinStrings.getString("app_title"));
            if (AppConfig.standalonePlayer) {
                backButton.setVisibility(View.GONE);
            }
        }

        tickTimeView = (TextView) rootView.findViewById(R.id.vsong_timetick);
        totalTimeView = (TextView) rootView.findViewById(R.id.vsong_timetotal);
        timeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_time);
        playModeView = (ImageView) rootView.findViewById(R.id.vsong_mode);
        // The play-mode control is always hidden on this screen.
        playModeView.setVisibility(View.INVISIBLE);
        prevView = (ImageView) rootView.findViewById(R.id.vsong_prev);
        playView = (ImageView) rootView.findViewById(R.id.vsong_play);
        nextView = (ImageView) rootView.findViewById(R.id.vsong_next);
        moreView = (ImageView) rootView.findViewById(R.id.vsong_more);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.vcontent);

        if (AppConfig.standalonePlayer) {
            moreView.setVisibility(View.INVISIBLE);
        }

        singerNameView = (TextView) rootView.findViewById(R.id.vsinger_name);
        songNameView = (TextView) rootView.findViewById(R.id.vsong_name);
        volumeBox = (LinearLayout) rootView.findViewById(R.id.vvolbox);
        volumeBarView = (ImageView) rootView.findViewById(R.id.vvolume_bar);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_vol);
        favoriteView = (ImageView) rootView.findViewById(R.id.vfavorite);
        playListView = (ImageView) rootView.findViewById(R.id.vsong_list);

        // Styling runs last because it needs both seek bars already found.
        updateSeekBarStyle();
    }

    /**
     * Expects initViews to have run. The buttons bound here are dereferenced without null checks.
     */
    public void bindListeners() {
        collapseButton.setOnClickListener(clickListener);
        moreView.setOnClickListener(clickListener);
        nextView.setOnClickListener(clickListener);
        playView.setOnClickListener(clickListener);
        prevView.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        contentLayout.setOnClickListener(clickListener);
        playListView.setOnClickListener(clickListener);
        favoriteView.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);
        volumeBarView.setOnClickListener(clickListener);

        timeSeekBar.setOnSeekBarChangeListener(seekBarListener);


        // Volume changes go through DelayedVolumeSeekListener, which reports to
        // volumeDelayCallback instead of setting the volume on every progress step.
        volumeSeekBar.setOnSeekBarChangeListener(new DelayedVolumeSeekListener(volumeDelayCallback));

        bindImageTouch();

        // Consumes every touch that reaches the root, so touches on empty areas do not pass
        // through to views under this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Stops ancestors from intercepting drags that start in the volume box, so the volume bar
        // keeps its gesture.
        volumeBox.setOnTouchListener(parentTouchListener);
        // lastHeight belongs to each listener instance, so each listener resizes the covers only
        // on its first layout pass, once the time row has a real height.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            int lastHeight = -1;

            @Override
            public void onGlobalLayout() {
                if (lastHeight == -1) {
                    lastHeight = timeBoxLayout.getHeight();
                    updateCoverSize(lastHeight);
                }

            }
        });
    }

    /**
     * Standalone mode only: a mostly vertical downward drag on the square cover closes the player.
     */
    private void bindImageTouch() {
        if (!AppConfig.standalonePlayer) {
            return;
        }

        if (ihrImageView == null) {
            return;
        }

        // Keeps the touch-down point between events. It is reset to -1 on release.
        final float[] down = new float[2];
        ihrImageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        down[0] = event.getX();
                        down[1] = event.getY();
                        break;
                    case MotionEvent.ACTION_UP:
                        down[0] = -1;
                        down[1] = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // a downward swipe closes the player
                        float x = event.getX();
                        float y = event.getY();
                        float dx = Math.abs(x - down[0]);
                        float dy = Math.abs(y - down[1]);
                        // It needs less than 50 px of horizontal movement and more than 80 px of
                        // vertical movement, going down. For example, down at (100, 200) and a
                        // move to (120, 300) gives dx 20 and dy 100, which finishes the activity.
                        if (dx < 50f && dy > 80f) {
                            if (y >= down[1]) {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                    return true;
                                }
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
     * The circle cover is 65% of the cover, and the cover is about 96.7% of the computed size. For
     * example, a computed size of 600 gives a cover of 580 and a circle of 377.
     */
    private void updateCoverSize(int timeBoxHeight) {
        if (getActivity() == null) {
            return;
        }

        int iSize = computeCoverSize();
        int coverSize = (int) (iSize * 0.9666667f);
        int circleSize = (int) (coverSize * 0.65f);

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) rotateCover.getLayoutParams();
        lParams.height = coverSize;
        lParams.width = lParams.height;
        rotateCover.setLayoutParams(lParams);

        lParams = (RelativeLayout.LayoutParams) ihrImageView.getLayoutParams();
        lParams.height = coverSize;
        lParams.width = lParams.height;
        ihrImageView.setLayoutParams(lParams);

        lParams = (RelativeLayout.LayoutParams) circleCover.getLayoutParams();
        lParams.height = circleSize;
        lParams.width = lParams.height;
        circleCover.setLayoutParams(lParams);
    }

    /**
     * Starts from the full screen height and subtracts every row laid out above and below the
     * cover, a fixed margin and the navigation bar. What is left is the largest square that fits.
     */
    private int computeCoverSize() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int height = dm.heightPixels;
        int width = dm.widthPixels;
        // header
        View header = rootView.findViewById(R.id.play_view_header);
        if (header != null) {
            height -= header.getHeight();
        }
        // subsource
        View subSource = rootView.findViewById(R.id.rl_source);
        if (subSource != null) {
            height -= subSource.getHeight();
        }
        // radioname
        View radioName = rootView.findViewById(R.id.rl_option);
        if (radioName != null) {
            height -= radioName.getHeight();
        }
        // time
        if (timeBoxLayout != null) {
            height -= timeBoxLayout.getHeight();
        }
        // player controls
        View playerControls = rootView.findViewById(R.id.rl_play_control);
        if (playerControls != null) {
            height -= playerControls.getHeight();
        }
        // volume bar height
        if (volumeBarView != null) {
            // measure(0, 0) measures with UNSPECIFIED specs, which gives the bar's natural height
            // even when it has not been laid out.
            volumeBarView.measure(0, 0);
            height -= volumeBarView.getMeasuredHeight();
        }

        height -= resources.getDimensionPixelSize(R.dimen.width_80);

        // as nav height
        NavBarHelper helper = new NavBarHelper((Activity) rootView.getContext());
        NavBarHelper.NavBarInfo info = helper.getNavBarInfo();
        if (info != null) {
            int navHeight = info.getHeight();
            int pos = info.getPosition();
            height -= navHeight;
        }


        // On tall screens the width is the limit, and a width_40 margin is left beside the cover.
        if (height > width) {

            return width - resources.getDimensionPixelSize(R.dimen.width_40);
        }
        return height;
    }

    /**
     * Closes the volume box and restores the "more" icon, the same as the closing branch of
     * toggleVolumeBox.
     */
    Runnable hideVolumeRunnable = new Runnable() {

        @Override
        public void run() {
            volumeBox.setVisibility(View.GONE);
            setMoreIcon(R.drawable.select_icon_playtrl_cvtmore_vol);
        }
    };

    /**
     * Applies a volume chosen by the user. It writes the local value first so the UI shows it at
     * once, then sends the command.
     */
    private void setVolume(int volume) {
        DeviceItem item = getDeviceItem();
        if (item == null) {
            return;
        }

        DlnaServiceProvider dlnaS = WAApplication.instance.getDlnaService();
        DeviceInfoExt devInfo = item.devInfoExt;
        devInfo.getDlnaCurrentVolume();
        //master
        if (item.pendSlave.equals("master")) {
            for (final DeviceItem slave : SlaveDeviceManager.getInstance().getGroupDevices(item.uuid)) {
                slave.devInfoExt.getDlnaCurrentVolume();
                slave.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceAction.setSlaveVolume(item, slave, volume);
                    }
                });
            }

            devInfo.setDlnaCurrentVolumeByLocal(volume);
            if (dlnaS != null) {
                dlnaS.setVolume(volume);
            }
        }
        //slave
        else {
            // For a device that is not a master, the volume is applied only while the application
            // reports the network as unavailable.
            if (!WAApplication.instance.networkAvailable) {
                devInfo.setDlnaCurrentVolumeByLocal(volume);
                if (dlnaS != null) {
                    dlnaS.setVolume(volume);
                }
            }
        }
    }

    private void setAutoRefresh(boolean auto) {
        this.autoRefreshProgress = auto;
    }

    /**
     * False while the user drags the time bar, so device progress updates do not move the thumb
     * under the finger.
     */
    private boolean autoRefreshProgress = true;

    /**
     * Seeks when the user releases the time bar and stops automatic progress updates while
     * dragging.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            long tick = timeSeekBar.getProgress();
            LogHelper.AppLogger.log("MUZO-UI", "AlexaPlayControlFragment update onStopTrackingTouch: " + tick);
            try {
                DlnaServiceProvider dlnaS = WAApplication.instance.getCurrentDlnaService();
                if (dlnaS != null) {
                    // Releasing at the very end skips to the next track instead of seeking. For
                    // example, with max 240 a release at 240 calls next, while a release at 0 with
                    // max 0 seeks to 0.
                    if (tick == (long) timeSeekBar.getMax() && tick != 0) {
                        dlnaS.next();
                    } else {
                        dlnaS.seek((int) tick);
                    }
                    dlnaS.refreshPlaybackInfo(null);
                    dlnaS.refreshTrackInfo();
                }
            } catch (Exception e) {

            } finally {
                // Runs even when the service call throws. It shows the chosen time, restores auto
                // refresh, stores the tick locally and restarts the progress timer, so device
                // reports do not snap the bar back right away.
                tickTimeView.setText(DlnaPlayerStatus.getTimeTick(tick));
                DeviceInfoExt diext = getDeviceInfoExt();
                setAutoRefresh(true);

                if (diext != null) {
                    diext.setDlnaTickTimeByLocal(tick);
                    diext.mProgressAutoDelayedTimer.updateStartTime();
                    diext.mProgressAutoDelayedTimer.setRefreshTime(false);
                    diext.mProgressDelayedTimer.setRefreshTime(false);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Auto refresh is switched off before anything else, so progress reports arriving
            // during the drag are ignored.
            setAutoRefresh(false);

            DlnaServiceProvider dlnaS = WAApplication.instance.getCurrentDlnaService();
            if (dlnaS != null) {
                dlnaS.refreshPlaybackInfo(null);
                dlnaS.refreshTrackInfo();

                DeviceInfoExt dext = getDeviceInfoExt();
                if (dext != null) {
                    dext.mProgressDelayedTimer.setRefreshTime(true);
                    dext.mProgressAutoDelayedTimer.setRefreshTime(true);
                }
            }
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {
        }

    };


    DelayedVolumeCallback volumeDelayCallback = new DelayedVolumeCallback() {
        @Override
        public void onVolumeChanged(int volume) {
            // Called by DelayedVolumeSeekListener with the volume to apply.
            setVolume(volume);
        }

        @Override
        public void onTrackingStopped() {
            // Clears the volume timer's refresh flag and restarts it when the drag ends. Outside
            // standalone mode it schedules the volume box to close after 5000 ms.
            DeviceItem item = getDeviceItem();
            if (item != null) {
                item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
            WAApplication.instance.sendBroadcast(new Intent("Action_Update_DragUI_All"));
            if (!AppConfig.standalonePlayer) {
                uiHandler.postDelayed(hideVolumeRunnable, 5000);
            }
        }

        @Override
        public void onStart() {
            if (!AppConfig.standalonePlayer) {
                uiHandler.removeCallbacks(hideVolumeRunnable);
            }
        }

        @Override
        public void onDragStart() {
            // Sets the volume timer's refresh flag and restarts it when a drag begins.
            DeviceItem item = getDeviceItem();
            if (item != null) {
                item.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                item.devInfoExt.mVolumeDelayedTimer.updateStartTime();
            }
        }
    };


    /**
     * Mute is toggled only in standalone mode. Elsewhere the volume bar icon does nothing.
     */
    private void toggleMute() {
        DeviceItem item = getDeviceItem();
        if (item == null) {
            return;
        }

        DeviceInfoExt devInfo = item.devInfoExt;
        if (!AppConfig.standalonePlayer) {
            return;
        }

        // Any desired-mute value other than "1" counts as unmuted, so the toggle mutes. Muting
        // also sets the local volume to 0 so the bar drops straight away.
        boolean desiredMute = !devInfo.getDlnaDesireMute().equals("1");

        WAApplication.instance.getCurrentDlnaService().setMute(desiredMute);
        devInfo.setDlnaDesireMute(desiredMute ? "1" : "0");
        if (desiredMute) {
            devInfo.setDlnaDesireMute("1");
            devInfo.setDlnaCurrentVolumeByLocal(0);
        } else {
            devInfo.setDlnaDesireMute("0");
        }
    }


    /**
     * Selects which cover is shown and receives bitmaps: -1 before setup, 0 for the round cover
     * (the only state in which rotation runs), 1 or 2 for the square image.
     */
    private int coverState = -1;

    public void initCovers() {
        // Both round covers use the same smoothness, 20.
        rotateCover.setSmoothness(20);
        circleCover.setSmoothness(20);

        initButtonStyles();
    }

    private void initButtonStyles() {
        setBackButtonStyle();
        setCollapseStyle();
    }

    /**
     * Removes the label and uses a skinned back icon. The icon is tinted with a color state list
     * of overlay and secondary colors, or caption and footer colors when light controls are on.
     */
    private void setBackButtonStyle() {
        if (this.backButton != null) {
            backButton.setText("");
            Drawable drawable = resources.getDrawable(R.drawable.play_home_back_select);
            drawable = SkinStrings.wrap(drawable);

            int primaryColorResId = ThemeColors.colorOverlay;
            int secondaryColorResId = ThemeColors.colorSecondary;

            if (AppConfig.lightControls) {
                primaryColorResId = ThemeColors.colorCaption;
                secondaryColorResId = ThemeColors.colorFooter;
            }

            ColorStateList ccsl = SkinStrings.createColorStateList(primaryColorResId, secondaryColorResId);
            if (ccsl != null) {
                drawable = SkinStrings.tint(drawable, ccsl);
            }
            setBackButtonBackground(drawable);
        }
    }

    /**
     * Same tinting rules as the back button, applied to the collapse icon.
     */
    private void setCollapseStyle() {
        if (collapseButton != null) {
            Drawable drawable = resources.getDrawable(R.drawable.select_playcontroll_view_collapse);
            drawable = SkinStrings.wrap(drawable);

            int primaryColorResId = ThemeColors.colorOverlay;
            int secondaryColorResId = ThemeColors.colorSecondary;

            if (AppConfig.lightControls) {
                primaryColorResId = ThemeColors.colorCaption;
                secondaryColorResId = ThemeColors.colorFooter;
            }

            ColorStateList ccsl = SkinStrings.createColorStateList(primaryColorResId, secondaryColorResId);
            if (ccsl != null) {
                drawable = SkinStrings.tint(drawable, ccsl);
            }
            setCollapseBackground(drawable);
        }
    }

    private void setBackButtonBackground(Drawable drawable) {
        if (drawable == null) {
            return;
        }

        if (backButton == null) {
            return;
        }

        backButton.setBackground(drawable);
    }

    /**
     * Fetches the album art as a bitmap, using Glide's memory cache and source disk cache. On
     * error it uses the default cover, then shows it and starts the blur.
     */
    private void loadCover(DeviceInfoExt dext) {
        String albumArtURI = dext.albumInfo.albumArtURI;
        if (albumArtURI.equals("un_known") && shouldSkipUpdate(dext) && (!dext.getDlnaPlayMedium().trim().toUpperCase().equals("ALEXA_AUDIBLE"))) {
            return;
        }

        ImageView imgView = null;
        // Chooses the target view from coverState. With coverState -1 the view is null, and
        // showCover then returns without changing anything.
        if (coverState == 0) {
            imgView = circleCover;
        } else if (coverState == 1 || coverState == 2) {
            imgView = ihrImageView;
        }

        final String uri = albumArtURI;
        final ImageView view = imgView;
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false)
                .setAsBitmap(true).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).setErrorResId(getDefaultCoverResId()).build();

        // getActivity must not be null here. This is only reached through updateUI, which checks
        // it first.
        Context context = getActivity().getApplicationContext();
        GlideMgtUtil.loadBitmap(context, uri, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                LogHelper.AppLogger.log("BasePlayView", "下载封面 成功 " + uri + ", curr " + coverUrl);
                // The cover is redrawn only when the URI differs from coverUrl, which is updated
                // when a blurred background is posted. This avoids redrawing the same art on every
                // update.
                if (uri == null || (uri != null && !uri.equals(coverUrl))) {
                    LogHelper.AppLogger.log("BasePlayView", "刷新封面 ");
                    showCover(bitmap, view);
                    new BlurCoverThread(bitmap, uri).start();
                }
            }

            @Override
            public void onError() {
                // Marks coverUrl with the placeholder and shows the default cover and default
                // background, so a later success for any real URI counts as new.
                LogHelper.AppLogger.log("BasePlayView", "下载封面 失败");
                coverUrl = "unkown_image";
                showCover(null, view);
                showBlurredCover((Bitmap) null, "unkown_image");
            }
        });
    }

    /**
     * The listener hook runs right away on the calling thread. The ImageView change is posted to
     * the main thread, using the default cover when the bitmap is null.
     */
    private void showCover(final Bitmap bitmap, final ImageView view) {
        if (view == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        onCoverBitmapChanged(bitmap);

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int resId = getDefaultCoverResId();
                if (bitmap == null) {
                    BackgroundImageLoader.loadResource(view, getActivity(), resId);
                } else {
                    view.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * Called from BlurCoverThread, off the main thread. The view change and the coverUrl
     * update are posted to uiHandler. onBlurBitmapChanged runs immediately on the calling thread.
     */
    private void showBlurredCover(final Bitmap bitmap, final String uri) {
        if (getActivity() == null) {
            return;
        }

        if (uiHandler == null || shadowView == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                int resId = getDefaultBackgroundResId();
                if (bitmap == null) {
                    BackgroundImageLoader.loadResource(shadowView, getActivity(), resId);
                    coverUrl = "unkown_image";
                } else {
                    shadowView.setImageBitmap(bitmap);
                    coverUrl = uri;
                }
            }
        });

        onBlurBitmapChanged(bitmap);
    }

    /**
     * Ignores ids that are zero or negative and missing drawables. Otherwise the wrapped drawable
     * becomes the sub-source background.
     */
    @SuppressWarnings("deprecation")
    private void setSourceBackground(int drawableId, DeviceInfoExt dext) {
        if (drawableId <= 0) {
            return;
        }

        if (subSourceView == null) {
            return;
        }

        Drawable dd = resources.getDrawable(drawableId);
        if (dd == null) {
            return;
        }

        dd = SkinStrings.wrap(dd);
        if (dd == null) {
            return;
        }

        if (dd != null) {
            subSourceView.setBackground(dd);
        }
    }

    /**
     * The same checks as setSourceBackground, for any view. The set*Icon helpers below all go
     * through it.
     */
    private void setViewBackground(int drawableId, View view) {
        if (drawableId <= 0) {
            return;
        }

        if (view == null) {
            return;
        }

        Drawable dd = resources.getDrawable(drawableId);
        if (dd == null) {
            return;
        }

        dd = SkinStrings.wrap(dd);
        if (dd == null) {
            return;
        }

        if (dd != null) {
            view.setBackground(dd);
        }
    }

    private void setMoreIcon(int resId) {
        setViewBackground(resId, moreView);
    }

    private void setPlayIcon(int resId) {
        setViewBackground(resId, playView);
    }

    private void setPrevIcon(int resId) {
        setViewBackground(resId, prevView);
    }

    private void setVolumeIcon(int resId) {
        setViewBackground(resId, volumeBarView);
    }

    @Override
    public void update(Observable observable, Object data) {
        if (getActivity() == null) {
            return;
        }

        if (uiHandler == null) {
            return;
        }


        // The device info is read once, when the notification arrives, and the posted task uses
        // that object.
        final DeviceInfoExt dext = getDeviceInfoExt();
        if (dext == null) {
            return;
        }

        if (data instanceof AlbumInfoMessage) {
            MessageAlbumType ma = ((AlbumInfoMessage) data).getType();
            if (ma.equals(MessageAlbumType.TYPE_UPDATE_ALBUMINFO)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAlbumInfo(dext, "from onUpdate");
                    }
                });
            } else if (ma.equals(MessageAlbumType.TYPE_UPDATE_SEEKTIME)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateProgress(dext);
                    }
                });
            } else if (ma.equals(MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updatePlayStatus(dext);
                    }
                });
            } else if (ma.equals(MessageAlbumType.TYPE_UPDATE_VOLUME)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateVolume(dext);
                    }
                });
            } else if (ma.equals(MessageAlbumType.TYPE_UPDATE_ALIAS)) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateHeader();
                        if (getActivity() != null) {
                            getActivity().sendBroadcast(new Intent("ct header alias"));
                            getActivity().sendBroadcast(new Intent("bottom alias"));
                        }
                    }
                });
            } else if (ma.equals(MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG) || ma.equals(MessageAlbumType.TYPE_UPDATE_COVER)) {
            } else {
                // A type not handled above triggers a full refresh.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogHelper.AppLogger.log("MUZO-UI", "AlexaPlayControlFragment update updateUIAll");
                        updateUI("update");
                    }
                });
            }
        }
    }

    /**
     * Blurs a cover on its own thread so the main thread is not blocked. It does nothing for a
     * null bitmap or once the fragment is detached.
     */
    class BlurCoverThread extends Thread {
        private Bitmap bitmap;
        private String coverUri;

        BlurCoverThread(Bitmap bitmap, String coverUri) {
            this.bitmap = bitmap;
            this.coverUri = coverUri;
        }

        @Override
        public void run() {
            super.run();

            if (bitmap == null) {
                return;
            }

            if (getActivity() == null) {
                return;
            }

            Bitmap blurredCover = BlurUtil.blur(bitmap, getActivity());
            showBlurredCover(blurredCover, coverUri);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////

    private int getSourceIcon(DeviceInfoExt dext) {
        // Maps the play medium and track source to a logo, with transparent as the default.
        // Pandora and Audible are compared in upper case; ALEXA is compared exactly. Source checks
        // run in order and the first match wins, so a source naming both TuneIn and Deezer gets
        // the TuneIn logo. The iHeartRadio check is case-sensitive.
        String playmedium = dext.getDlnaPlayMedium();
        int resSource = R.drawable.transparent;

        if (playmedium.toUpperCase().equals("ALEXA_PANDORA")) {
            resSource = R.drawable.sourcemanage_sourcehome_pandora_026;
        } else if (playmedium.toUpperCase().equals("ALEXA_AUDIBLE")) {
            resSource = R.drawable.sourcemanage_sourcehome_audible;
        }
        // online
        else if (playmedium.toString().equals("ALEXA")) {
            String sources = dext.getDlnaTrackSource();
            if (sources.contains("iHeartRadio")) {
                resSource = R.drawable.sourcemanage_sourcehome_iheartradio;
            } else if (sources.toUpperCase().contains("SIRIUSXM")) {
                resSource = R.drawable.sourcemanage_sourcehome_siriusxm;
            } else if (sources.toUpperCase().contains("TuneIn".toUpperCase())) {
                resSource = R.drawable.sourcemanage_sourcehome_006_selected;
            }
            // Amazon Music
            else if (sources.toUpperCase().contains("Amazon Music".toUpperCase())) {
                resSource = R.drawable.sourcemanage_sourcehome_031_selected;
            } else if (sources.toUpperCase().contains("Kindle Books".toUpperCase())) {
                resSource = R.drawable.sourcemanage_sourcehome_032;
            } else if (sources.toUpperCase().contains("SAAVN".toUpperCase())) {
                resSource = R.drawable.sourcemanage_sourcehome_033;
            } else if (sources.toUpperCase().contains("Deezer".toUpperCase())) {
                resSource = R.drawable.deezer_logo;
            }
        }

        return resSource;
    }

    private boolean isBitSet(int iCon, int pos) {
        // Only bits 0 to 5 are looked at; higher positions always return false. For example,
        // isBitSet(21, 4) checks mask 16, and 21 & 16 is 16, so it returns true.
        if (pos >= 6) {
            return false;
        }

        int iRet = (1 << pos);
        return ((iCon & iRet) == iRet);
    }
    // ///////////////////////////////////////////////////////////////////////////////////

    private void showIhrCover() {
        // State 1: the square image and both shadow layers are shown, and both round covers are
        // hidden.
        coverState = 1;

        shadowView.setVisibility(View.VISIBLE);
        shadowPercentView.setVisibility(View.VISIBLE);
        rotateCover.setVisibility(View.GONE);
        circleCover.setVisibility(View.GONE);
        ihrImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Standalone iHeartRadio playback on Alexa uses a separate default album image; every other
     * case, including missing device info, uses the standard one.
     */
    public int getDefaultCoverResId() {

        DeviceInfoExt dext = getDeviceInfoExt();
        if (dext == null) {
            return R.drawable.audioplay_playhome_001;
        }

        if (AppConfig.standalonePlayer && TextUtils.equals(dext.getDlnaPlayMedium(), "ALEXA") &&
                dext.getDlnaTrackSource().contains("iHeartRadio")) {
            return R.drawable.global_album_default;
        }

        return R.drawable.audioplay_playhome_001;
    }

    private void updateNothing(DeviceInfoExt devInfo) {
    }

    private void updateRotateState(final int state) {
        // Acts only when the round cover is showing (coverState 0). States 1 to 4 start, pause,
        // cancel and reset the rotation of both round covers on the main thread. Any other value
        // does nothing.
        if (coverState != 0) {
            return;
        }

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    switch (state) {
                        case 1:
                            if (circleCover != null) {
                                circleCover.roatateStart();
                            }
                            if (rotateCover != null) {
                                rotateCover.roatateStart();
                            }
                            break;
                        case 2:
                            if (circleCover != null) {
                                circleCover.roatatePause();
                            }
                            if (rotateCover != null) {
                                rotateCover.roatatePause();
                            }
                            break;
                        case 3:
                            if (circleCover != null) {
                                circleCover.roatateCancel();
                            }
                            if (rotateCover != null) {
                                rotateCover.roatateCancel();
                            }
                            break;
                        case 4:
                            if (circleCover != null) {
                                circleCover.resetRoatate();
                            }
                            if (rotateCover != null) {
                                rotateCover.resetRoatate();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Ignores a null drawable or a missing collapse button.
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
     * Background shown behind the cover when no blurred cover is available.
     */
    public int getDefaultBackgroundResId() {
        return R.drawable.launchflow_launchimage_001_an;
    }

    private void showTickTime(long tick) {
        // A tick of 0 is written out as 00:00 here; any other value is formatted by
        // DlnaPlayerStatus.
        if (tickTimeView == null)
            return;
        if (tick == 0) {
            tickTimeView.setText("00:00");
        } else {
            tickTimeView.setText(DlnaPlayerStatus.getTimeTick(tick));
        }
    }

    /**
     * One listener for every clickable widget, which decides what to do by the identity of the
     * view. Nothing happens while there is no current device item.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            DeviceItem item = getDeviceItem();
            if (item == null || v == null) {
                return;
            }
            DeviceInfoExt devInfo = item.devInfoExt;

            if (v == prevView) {
                // Previous is ignored until mPreviousDelayedTimer reports it valid again. The
                // timer is restarted before the command is sent.
                if (!item.devInfoExt.mPreviousDelayedTimer.isValidate()) {
                    return;
                }
                item.devInfoExt.mPreviousDelayedTimer.updateStartTime();
                WAApplication.instance.getDlnaService().previous();
            } else if (v == nextView) {
                WAApplication.instance.getDlnaService().next();
            } else if (v == moreView) {
                toggleVolumeBox();
            } else if (v == volumeBarView) {
                toggleMute();
            } else if (v == contentLayout) {
                hideVolumeBox();
            } else if (v == playView) {


                if (item == null) {
                    return;
                }

                item.devInfoExt.mPausePlayDelayedTimer.updateStartTime();

                // The next status is set locally straight away: STOPPED or PAUSED_PLAYBACK sends
                // play and expects PLAYING, and PLAYING sends pause. Any other status sends no
                // command, but the current status is still written back and redrawn.
                String status = devInfo.getDlnaPlayStatus();
                if (status.equals("STOPPED")) {
                    WAApplication.instance.getDlnaService().play();// start

                    status = "PLAYING";
                } else if (status.equals("PLAYING")) {
                    WAApplication.instance.getDlnaService().pause();// pause
                    status = "PAUSED_PLAYBACK";
                } else if (status.equals("PAUSED_PLAYBACK")) {
                    WAApplication.instance.getDlnaService().play();// play
                    status = "PLAYING";
                }
                devInfo.setDlnaPlayStatusByLocal(status);
                updatePlayStatus(devInfo);
            } else if (v == backButton) {
                if (getActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getActivity()).showBrowse(true);
                }
            } else if (v == playListView) {
                // Opens the playlist at most once per second. For example, clicks at 0 ms and 800
                // ms open it once, and a click at 1200 ms opens it again. Only an accepted click
                // resets the time.
                long clickTime = System.currentTimeMillis();
                long disTime = clickTime - lastPlaylistClickTime;
                if (disTime > 1000) {
                    lastPlaylistClickTime = clickTime;
                    Intent intent = new Intent(getActivity(), CurrPlayListActivity.class);
                    startActivity(intent);
                }
            } else if (v == favoriteView) {
            } else if (v == collapseButton) {
                // In standalone mode the player is its own activity and is finished; otherwise the
                // content panel is collapsed.
                if (AppConfig.standalonePlayer) {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                } else {
                    FragMenuContentCT.switchPanel(getActivity(), false);
                }
            } else if (v == titleView) {

                // Opens the global activity page with a slide-in animation when the global entry
                // is enabled and available. Otherwise it asks the pager activity to show the
                // device list, which assumes the host is a MusicContentPagersActivity.
                if (AppConfig.showGlobalEntry && isGlobalEntryAvailable()) {
                    if (getActivity() == null) {
                        return;
                    }
                    Intent mIntent = new Intent(getActivity(), FragGlobalActivity.class);
                    mIntent.putExtra(FragGlobalActivity.EXTRA_FRAGMENT_TYPE, 1);
                    startActivityForResult(mIntent, 0);
                    getActivity().overridePendingTransition(R.anim.push_left_in, 0);
                } else {
                    ((MusicContentPagersActivity) getActivity()).showDevices(true);
                }
            }
        }
    };
    long lastActionTime = 0;
    long lastPlaylistClickTime = 0;
    private final int stateCodeOne = 1;
    private final int stateCodeTwo = 2;
    /**
     * Returns false, so the touched view still handles the event; its only effect is stopping the
     * parent from taking over the gesture.
     */
    View.OnTouchListener parentTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            v.getParent().requestDisallowInterceptTouchEvent(true);
            return false;
        }
    };
    /**
     * Counts the one-second local ticks sent by tickHandler.
     */
    int tickCount = 0;
    /**
     * Moves the time bar forward locally once a second while playing. Each message carries the
     * last tick in its Bundle under "key". The handler shows tick + 1, stores it as both the local
     * and the auto tick, and schedules the next message with the same Bundle.
     */
    Handler tickHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == stateCodeOne) {
                Bundle b = (Bundle) msg.obj;
                int tick = b.getInt("key", 0);
                LogHelper.AppLogger.log("AlexaPlayControlFragment update local time: " + tick);
                int nextTick = tick + 1;
                // When playback is not PLAYING the handler returns without scheduling another
                // message and without turning auto refresh back on.
                boolean isPlaying = getDeviceInfoExt().getDlnaPlayStatus().equals("PLAYING");
                if (!isPlaying)
                    return;
                timeSeekBar.setProgress(nextTick);
                // 保存
                getDeviceInfoExt().setDlnaTickTimeByLocal(nextTick);
                getDeviceInfoExt().setDlnaTickTimeByAuto(nextTick);
                showTickTime(nextTick);
                tickCount++;
                // After 5 counted ticks it stops scheduling and turns auto refresh back on, so
                // device reports drive the bar again. For example, a message starting at key 10
                // shows 11 and then counts on from there.
                if (tickCount < 5) {
                    Message m = new Message();

                    b.putInt("key", nextTick);
                    m.obj = b;
                    m.what = stateCodeOne;
                    sendMessageDelayed(m, 1000);
                } else {
                    LogHelper.AppLogger.log("MUZO-UI", "AlexaPlayControlFragment update onStopTrackingTouch refresh UI.");
                    setAutoRefresh(true);
                }
            }
        }
    };

}
