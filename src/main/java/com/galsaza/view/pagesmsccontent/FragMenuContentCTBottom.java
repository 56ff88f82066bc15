/*
 * Drives a bottom mini player bar that shows the current device's speaker name, track subtitle,
 * cover art, blurred background, progress and a play/pause button. Updates arrive two ways: the
 * broadcast receiver handles action strings for play status, album info, cover, tick time and
 * placeholder swaps, and the Observer callback handles AlbumInfoManager, MessageBus and optional
 * Prime Music and TuneIn notifications. Observer messages that touch views are posted to the
 * handler, while dialogs for Tidal, Prime and TuneIn errors are shown directly. Taps on the bar
 * run a play-state machine against the current service, store the guessed new status locally, and
 * forward the tap to a PlainClickListener. Most work reads WAApplication.instance.currentDevice
 * fresh on each call, so the bar always reflects whichever device is current at that moment.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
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
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.utils.PrimeMusicNotifier;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.tuneIn.utils.TuneInUpdateCenter;
import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BlurUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.newtidal.TidalAccountHelper;
import com.galsaza.action.newtidal.bean.NewTidalPlayErrorInfo;
import com.galsaza.action.prime.PrimeMusicHelper;
import com.galsaza.action.tuneIn.TuneInDialogHelper;
import com.galsaza.action.tuneIn.bean.TuneInDlgMsgInfo;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.tidal.obervable.MessageBus;
import com.galsaza.model.tidal.obervable.MessageItem;
import com.galsaza.model.tidal.obervable.MessageType;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.PlayInfoFormatter;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.pagesmsccenter.BasePlayView;
import com.galsaza.view.pagesmsccontent.favorites.FragTabFavorite;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMusicFolderList;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragExplicitContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.DialogHelper;
import com.galsaza.xmlyactivation.BaiduFragmentFactory;

import config.AppConfig;
import config.ThemeColors;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

/**
 * Registered as an Observer in onCreate and removed in onDestroy, so notifications reach it for
 * the whole fragment lifetime, even while its views are detached.
 */
public class FragMenuContentCTBottom extends RUDY_BaseFragment implements BaiduFragmentFactory.ActivationCallback, Observer {

    public final String logTag = "FragMenuContentCTBottom ";
    View rootView;
    protected ImageView albumImage;
    protected ImageView playButton;
    protected TextView titleText;
    protected TextView singerText;
    protected TextView deviceNameText;
    protected RelativeLayout footerLayout;
    protected ImageView blurBackground;
    /**
     * The listener last passed to setClickListener; the click handlers themselves use the listener
     * captured at binding time.
     */
    PlainClickListener clickListener;
    protected ProgressBar progressBar;
    Activity activity;
    /**
     * Created when the fragment is constructed, so it posts to that thread's looper;
     * handleAlbumMessage relies on it to move observer work onto the view thread.
     */
    protected Handler handler = new Handler();
    Resources resources = null;
    /**
     * Guards the receiver so the two registration points and the single unregister point stay
     * balanced.
     */
    boolean receiverRegistered = false;

    private final int statusIdle = 0;
    private final int statusActive = 1;
    private final int statusAlternate = 1;
    /**
     * URL of the most recent cover request; loadCoverImage skips a request equal to it, and load
     * callbacks ignore results once it has moved on to another URL.
     */
    protected String coverUrl = "unkown_image";
    /**
     * Set after the default cover is shown so repeated empty-track updates do not reset the image
     * and rebroadcast a null blur each time; a real cover load clears it.
     */
    protected boolean defaultCoverShown = false;

    /**
     * Called from both onActivityCreated and onResume, so the early return prevents a second
     * registration of the same receiver. The action strings, some with trailing spaces, must match
     * the senders' strings exactly or the broadcasts never arrive.
     */
    protected void registerReceiver2() {
        if (receiverRegistered) return;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("play status update");
        intentFilter.addAction("album info update ");
        intentFilter.addAction("album cover update ");
        intentFilter.addAction("update load place holder");
        intentFilter.addAction("bottom alias");
        intentFilter.addAction("tick time update ");
        getActivity().registerReceiver(receiver, intentFilter);
        receiverRegistered = true;
    }

    /**
     * Only onDestroy calls this, so the receiver stays registered while the fragment is paused or
     * stopped.
     */
    protected void unregisterReceiver2() {
        if (receiverRegistered) {
            getActivity().unregisterReceiver(receiver);
            receiverRegistered = false;
        }
    }

    /**
     * Dispatches on the intent action; every branch needs a current device, so broadcasts that
     * arrive with no device selected are dropped.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceItem device = WAApplication.instance.currentDevice;
            if (device == null) return;
            DeviceInfoExt devInfoExt = device.devInfoExt;

            String action = intent.getAction();
            if (action.equals("album info update ")) {
                refreshDevice(device);
            } else if (action.equals("play status update")) {
                // Reads the status from the device model rather than the intent, so the icon
                // follows whatever the model last recorded.
                String status = devInfoExt.getDlnaPlayStatus();
                updatePlayButton(status);
                FragmentActivity frgActivity = getActivity();
                // After updating its own button, it asks the fragment in the content container to
                // refresh its play markers, but only for the two list fragments that support it.
                Fragment f = frgActivity.getSupportFragmentManager().findFragmentById(R.id.vfrag);
                if (f == null) return;

                if (f instanceof FragTabFavorite) ((FragTabFavorite) f).refreshPlayStatus();
                else if (f instanceof FragTabMusicFolderList)
                    ((FragTabMusicFolderList) f).refreshPlayState();

            } else if (action.equals("update load place holder")) {
                // Swapping fragments from a broadcast can fail depending on the activity's state;
                // any Throwable is printed so the receiver does not crash the app.
                try {
                    FragmentActivity activity = getActivity();
                    if (activity != null && activity instanceof MusicContentPagersActivity) {
                        MusicContentPagersActivity mAct = (MusicContentPagersActivity) activity;
                        if (mAct.findViewById(R.id.vfrag) != null) {
                            // The back stack is cleared first so the placeholder replaces
                            // everything, not just the top entry, and the footer is made visible
                            // again afterwards.
                            mAct.clearBackStack();
                            FragmentSwitcher.replaceFragment(mAct, R.id.vfrag, new FragMenuContentPlaceHolder(), false);
                            FragMenuContentCT.setFooterHidden(getActivity(), false);
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (action.equals("bottom alias")) {
                refreshDevice(device);
            } else if (action.equals("album cover update ")) {
                // Cover loading is only meaningful when the mini player layout was inflated;
                // otherwise albumImage is never bound.
                if (AppConfig.showMiniPlayer) {
                    loadAlbumCover();
                }

            } else if (action.equals("tick time update ")) {
                updateProgress(devInfoExt);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (AppConfig.showMiniPlayer) {
            registerReceiver2();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached once here; getActivity can return null later, but this field keeps the first
        // value.
        this.activity = getActivity();
        // Observers are added only for the features enabled in AppConfig, and onDestroy removes
        // the same set, so the two methods must keep matching conditions.
        AlbumInfoManager.getInstance().addObserver(this);

        if (AppConfig.amazonMusicEnabled) {
            PrimeMusicNotifier.getInstance().addObserver(this);
        }
        if (AppConfig.tuneInEnabled) {
            TuneInUpdateCenter.getInstance().addObserver(this);
        }
        MessageBus.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (AppConfig.showMiniPlayer) {
            if (rootView == null) {
                // Inflated with a null parent, so layout params from the container are not applied
                // to the root.
                rootView = inflater.inflate(R.layout.frag_bottom_player_item_layout, null);
            } else {
                if (rootView.getParent() != null) {
                    ((ViewGroup) rootView.getParent()).removeView(rootView);
                }
            }
            bindViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.showMiniPlayer) {
            registerReceiver2();
        }
        if (AppConfig.duerosEnabled) {
            DeviceItem mDevice = WAApplication.instance.currentDevice;
            // This early return also skips the progress refresh at the end, so with dueros enabled
            // a device lacking devStatus keeps its old progress until the next tick broadcast.
            if (mDevice == null || mDevice.devStatus == null) {
                return;
            }
            // Only devices reporting a dueros version hand play/pause over to
            // BaiduFragmentFactory, which needs the activity and this callback set before
            // onPlayPauseClicked is used.
            if (WAApplication.instance.currentDevice.devStatus != null && !StringUtils.isEmpty(mDevice.devStatus.dueros_ver)) {
                BaiduFragmentFactory.getInstance().setActivity(getActivity());
                BaiduFragmentFactory.getInstance().setCallback(this);
            }
        }
        if (WAApplication.instance.currentDevice != null) {
            updateProgress(WAApplication.instance.currentDevice.devInfoExt);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AlbumInfoManager.getInstance().deleteObserver(this);
        if (AppConfig.showMiniPlayer) {
            unregisterReceiver2();
        }
        if (AppConfig.amazonMusicEnabled) {
            PrimeMusicNotifier.getInstance().deleteObserver(this);
        }
        if (AppConfig.tuneInEnabled) {
            TuneInUpdateCenter.getInstance().deleteObserver(this);
        }
        MessageBus.getInstance().deleteObserver(this);
    }

    /**
     * Looks up every view used elsewhere; resources must be set before applyTextSizes and
     * styleProgressBar run, since both read it.
     */
    protected void bindViews(View v) {
        resources = WAApplication.instance.getResources();
        albumImage = (ImageView) v.findViewById(R.id.vsong_album);
        playButton = (ImageView) v.findViewById(R.id.vsong_play);
        titleText = (TextView) v.findViewById(R.id.vsong_title);
        singerText = (TextView) v.findViewById(R.id.vsong_singer);
        deviceNameText = (TextView) v.findViewById(R.id.vdev_name);
        progressBar = (ProgressBar) v.findViewById(R.id.pb_progress);
        footerLayout = (RelativeLayout) v.findViewById(R.id.vfooter);
        blurBackground = (ImageView) v.findViewById(R.id.minibar_bg);
        applyTextSizes();
    }

    private void applyTextSizes() {
        DisplayMetrics dm = resources.getDisplayMetrics();
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 18f * dm.density);
        singerText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 16f * dm.density);
        if (AppConfig.showMiniPlayer) {
            styleProgressBar();
        }
    }

    /**
     * Replaces the bar's progress drawable with three layers whose ids ProgressBar looks up:
     * transparent background and secondary progress, and a fill in the theme accent color. The
     * fill is a ScaleDrawable scaled horizontally from the left, so the level that ProgressBar
     * sets on the progress layer controls its width; the negative height scale leaves the height
     * unscaled.
     */
    private void styleProgressBar() {
        if (progressBar == null) return;
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setEnabled(false);
        progressBar.setClickable(false);
        progressBar.setFocusable(false);

        ColorDrawable transparent = new ColorDrawable(resources.getColor(R.color.transparent));
        ColorDrawable secondaryTransparent = new ColorDrawable(resources.getColor(R.color.transparent));
        ScaleDrawable progressFill = new ScaleDrawable(
                new ColorDrawable(ThemeColors.colorAccent),
                android.view.Gravity.LEFT, 1.0f, -1);
        LayerDrawable layerDrawable = new LayerDrawable(
                new Drawable[]{transparent, secondaryTransparent, progressFill});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);

        // The new drawable starts with empty bounds, so the old bounds are copied over; otherwise
        // nothing would draw until the next layout pass.
        Rect bounds = progressBar.getProgressDrawable().getBounds();
        progressBar.setProgressDrawable(layerDrawable);
        progressBar.getProgressDrawable().setBounds(bounds);
    }

    /**
     * Installs the mini player handlers. The album tap sends a primary tap and then simulates a
     * footer click, which sends a secondary tap, so the listener sees both events from one album
     * tap.
     */
    private void bindClickListeners(PlainClickListener listener) {
        if (albumImage != null) {
            albumImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onPrimaryTap(v);
                        footerLayout.performClick();
                    }
                }
            });
        }
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap rereads the current device. The pause/play timer throttles taps: a
                    // tap while the timer is not yet valid is ignored, and an accepted tap
                    // restarts the timer.
                    DeviceItem device = WAApplication.instance.currentDevice;
                    if (device == null) return;
                    DeviceInfoExt devInfoExt = device.devInfoExt;
                    if (v != playButton) return;

                    DeviceItem mDevice = WAApplication.instance.currentDevice;
                    if (mDevice != null) {
                        if (!mDevice.devInfoExt.mPausePlayDelayedTimer.isValidate()) return;
                        mDevice.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
                    }

                    String status = devInfoExt.getDlnaPlayStatus();
                    boolean isLocalSrc = SourceTypeUtils.isLocalMusic(devInfoExt.getDlnaTrackSource());

                    // dueros
                    if (AppConfig.duerosEnabled && WAApplication.instance.currentDevice.devStatus != null && !StringUtils.isEmpty(mDevice.devStatus.dueros_ver)) {
                        if (!isLocalSrc) {
                            BaiduFragmentFactory.getInstance().onPlayPauseClicked();
                            return;
                        }
                    }

                    // Live iHeartRadio stations toggle between stop and replaying queue item 0
                    // instead of pause and play; for example PLAYING becomes STOPPED, and any
                    // other status becomes TRANSITIONING.
                    if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo &&
                            ((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                        if (status.equals("PLAYING")) {
                            WAApplication.instance.getCurrentService().stop();
                            status = "STOPPED";
                        } else {
                            WAApplication.instance.getCurrentService().playQueueAt("CurrentQueue", 0);
                            status = "TRANSITIONING";
                        }
                    } else if (status.equals("STOPPED")) {
                        // For non-live iHeartRadio content, a customRadio value of "0" blocks
                        // playback with the explicit-content dialog and returns before anything is
                        // stored. With "1" the queue restarts at item 0; with a null user or any
                        // other value no command is sent and the status stays STOPPED.
                        if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && !((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                            NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
                            if (userInfo != null && userInfo.customRadio.equals("0")) {
                                LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 底部播放时判断Explicit Content");
                                showExplicitContentDialog(
                                        SkinStrings.getString("iheartradio_Explicit_Content_Restricted"),
                                        SkinStrings.getString("iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"),
                                        SkinStrings.getString("content_Cancel"),
                                        SkinStrings.getString("iheartradio_Options"));
                                return;
                            } else if (userInfo != null && userInfo.customRadio.equals("1")) {
                                WAApplication.instance.getCurrentService().playQueueAt("CurrentQueue", 0);
                                status = "TRANSITIONING";
                            }
                        } else {
                            WAApplication.instance.getCurrentService().play();
                            status = "PLAYING";
                        }
                    } else if (status.equals("PLAYING")) {
                        WAApplication.instance.getCurrentService().pause();
                        status = "PAUSED_PLAYBACK";
                    } else if (status.equals("PAUSED_PLAYBACK")) {
                        if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && !((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                            NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
                            if (userInfo != null && userInfo.customRadio.equals("0")) {
                                LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 底部播放时判断Explicit Content");
                                showExplicitContentDialog(
                                        SkinStrings.getString("iheartradio_Explicit_Content_Restricted"),
                                        SkinStrings.getString("iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"),
                                        SkinStrings.getString("content_Cancel"),
                                        SkinStrings.getString("iheartradio_Options"));
                                return;
                            }
                        }
                        WAApplication.instance.getCurrentService().play();
                        status = "PLAYING";
                    }
                    // The guessed status is written into the device model before the device
                    // confirms it, so the icon switches at once; a later play status broadcast
                    // overwrites it with the device's value.
                    devInfoExt.setDlnaPlayStatusByLocal(status);
                    updatePlayButton(status);
                    if (listener != null) {
                        listener.onPrimaryTap(v);
                    }
                }
            });
        }
        if (footerLayout != null) {
            footerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A stopped, non-live iHeartRadio item swallows footer taps, so the listener's
                    // secondary action does not run in that state.
                    DeviceItem device = WAApplication.instance.currentDevice;
                    if (device == null) return;
                    DeviceInfoExt devInfoExt = device.devInfoExt;
                    if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && !((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE") && devInfoExt.getDlnaPlayStatus().equals("STOPPED")) {
                        return;
                    }
                    if (listener != null) {
                        listener.onSecondaryTap(v);
                    }
                }
            });
        }
    }

    /**
     * With the mini player enabled the anonymous handlers are installed; otherwise the
     * method-reference handlers below are used, which apply the same play-state rules. Views not
     * yet bound are skipped, so calling this before onCreateView leaves them without handlers.
     */
    public void setClickListener(PlainClickListener listener) {
        clickListener = listener;
        if (AppConfig.showMiniPlayer) {
            bindClickListeners(listener);
            return;
        }
        if (playButton != null) playButton.setOnClickListener(v -> handlePlayClick(listener, v));
        if (albumImage != null) albumImage.setOnClickListener(v -> handleAlbumClick(listener, v));
        if (footerLayout != null) footerLayout.setOnClickListener(v -> handleFooterClick(listener, v));
    }

    /**
     * Same throttle, dueros hand-off and state transitions as the mini player play handler, ending
     * by storing the new status locally, updating the icon and sending a primary tap.
     */
    private void handlePlayClick(PlainClickListener listener, View v) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) return;
        DeviceInfoExt devInfoExt = device.devInfoExt;
        DeviceItem mDevice = WAApplication.instance.currentDevice;
        if (mDevice != null) {
            if (!mDevice.devInfoExt.mPausePlayDelayedTimer.isValidate()) return;
            mDevice.devInfoExt.mPausePlayDelayedTimer.updateStartTime();
        }
        String status = devInfoExt.getDlnaPlayStatus();
        boolean isLocalSrc = SourceTypeUtils.isLocalMusic(devInfoExt.getDlnaTrackSource());
        if (AppConfig.duerosEnabled && WAApplication.instance.currentDevice.devStatus != null && !StringUtils.isEmpty(mDevice.devStatus.dueros_ver) && !isLocalSrc) {
            BaiduFragmentFactory.getInstance().onPlayPauseClicked();
            return;
        }
        if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && ((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
            if (status.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().stop();
                status = "STOPPED";
            } else {
                WAApplication.instance.getCurrentService().playQueueAt("CurrentQueue", 0);
                status = "TRANSITIONING";
            }
        } else if (status.equals("STOPPED")) {
            if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && !((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
                if (userInfo != null && userInfo.customRadio.equals("0")) {
                    LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 底部播放时判断Explicit Content");
                    showExplicitContentDialog(SkinStrings.getString("iheartradio_Explicit_Content_Restricted"), SkinStrings.getString("iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"), SkinStrings.getString("content_Cancel"), SkinStrings.getString("iheartradio_Options"));
                    return;
                } else if (userInfo != null && userInfo.customRadio.equals("1")) {
                    WAApplication.instance.getCurrentService().playQueueAt("CurrentQueue", 0);
                    status = "TRANSITIONING";
                }
            } else {
                WAApplication.instance.getCurrentService().play();
                status = "PLAYING";
            }
        } else if (status.equals("PLAYING")) {
            WAApplication.instance.getCurrentService().pause();
            status = "PAUSED_PLAYBACK";
        } else if (status.equals("PAUSED_PLAYBACK")) {
            if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && !((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
                if (userInfo != null && userInfo.customRadio.equals("0")) {
                    LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 底部播放时判断Explicit Content");
                    showExplicitContentDialog(SkinStrings.getString("iheartradio_Explicit_Content_Restricted"), SkinStrings.getString("iheartradio_Custom_radio_may_contain_explicit_lyrics__You_can_turn_on_explicit_content_in_Options_"), SkinStrings.getString("content_Cancel"), SkinStrings.getString("iheartradio_Options"));
                    return;
                }
            }
            WAApplication.instance.getCurrentService().play();
            status = "PLAYING";
        }
        devInfoExt.setDlnaPlayStatusByLocal(status);
        updatePlayButton(status);
        if (listener != null) {
            listener.onPrimaryTap(v);
        }
    }

    /**
     * Sends a primary tap and then a secondary tap through the footer's own click handler; with no
     * listener nothing happens, not even the footer click.
     */
    private void handleAlbumClick(PlainClickListener listener, View v) {
        if (listener != null) {
            listener.onPrimaryTap(v);
            footerLayout.performClick();
        }
    }

    /**
     * Static because it reads only the global current device and its arguments; it applies the
     * same stopped non-live iHeartRadio block as the mini player footer handler.
     */
    private static void handleFooterClick(PlainClickListener listener, View v) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) return;
        DeviceInfoExt devInfoExt = device.devInfoExt;
        if (devInfoExt.getDlnaTrackSource().equals("iHeartRadio") && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && !((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE") && devInfoExt.getDlnaPlayStatus().equals("STOPPED")) {
            return;
        }
        if (listener != null) {
            listener.onSecondaryTap(v);
        }
    }

    /**
     * Cancel only closes the dialog; confirm opens the explicit content settings fragment in the
     * content container and adds it to the back stack so Back returns to the previous page.
     */
    private void showExplicitContentDialog(String title, String message, String cancel, String ok) {
        DialogHelper.showDialogWithListener(getActivity(), title, message, cancel, ok, new MessageDialog.DialogButtonListener() {
            @Override
            public void onCancel() {
                DialogHelper.dismissDialog();
            }

            @Override
            public void onConfirm() {
                NFragExplicitContent mExplicitContentVra = new NFragExplicitContent();
                FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, mExplicitContentVra, true);
                DialogHelper.dismissDialog();
            }
        });
    }

    /**
     * Updates the bar from the device's tick and total times. When tick equals total, the bar's
     * own progress is used instead: with both at 200 and the bar at 120, tick becomes 120 and is
     * written back to the device because 121 is below 200; with the bar at 199, both values reset
     * to 0.
     */
    private void updateProgress(DeviceInfoExt mDeviceExt) {
        if (mDeviceExt != null && progressBar != null) {
            long tick = mDeviceExt.getDlnaTickTime();
            long total = mDeviceExt.getDlnaTotalTime();
            // tick equal to total: fall back to the bar's own progress
            if (tick == total) {
                tick = progressBar.getProgress();
                if (tick + 1 < total) {
                    mDeviceExt.setDlnaTickTime(tick);
                } else {
                    tick = 0;
                    total = 0;
                }
            }
            // A tick past the total is treated as unknown, so the bar is cleared to an empty 0 of
            // 0.
            if (tick > total) {
                tick = 0;
                total = 0;
            }

            progressBar.setMax((int) total);
            // val is how far the bar is ahead of the reported tick. Progress is only set when the
            // bar is behind or level, or more than 2 ahead; with the bar at 101 and tick 100, val
            // is 1 and the bar keeps its value, so it does not jump back by small steps.
            int val = (int) (progressBar.getProgress() - tick);
            if (val <= 0 || val > 2) {
                progressBar.setProgress((int) tick);
            }
        }
    }

    /**
     * Returns null when no device is selected, which callers use to fall back to defaults.
     */
    private DeviceInfoExt currentDeviceExt() {
        DeviceItem device = WAApplication.instance.currentDevice;
        return device != null ? device.devInfoExt : null;
    }

    /**
     * Only PLAYING gets a play-style drawable, with a separate one for live iHeartRadio stations;
     * empty or null status, a missing device and every other status get the pause drawable.
     */
    private void updatePlayButton(String status) {
        if (playButton == null) return;
        if (status == null || status.length() <= 0) {
            setPlayButtonIcon(R.drawable.select_minibar_pause);
            return;
        }

        DeviceInfoExt devInfoExt = currentDeviceExt();
        if (devInfoExt == null) {
            setPlayButtonIcon(R.drawable.select_minibar_pause);
            return;
        }
        boolean isIHeart = devInfoExt.getDlnaTrackSource().equals("iHeartRadio");

        if (status.equals("STOPPED")) {
            setPlayButtonIcon(R.drawable.select_minibar_pause);
        } else if (status.equals("PLAYING")) {
            if (isIHeart && devInfoExt.albumInfo instanceof IHeartRadioAlbumInfo && ((IHeartRadioAlbumInfo) devInfoExt.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                setPlayButtonIcon(R.drawable.select_icon_mymusic_niheartradio_play);
            } else {
                setPlayButtonIcon(R.drawable.select_minibar_play);
            }
        } else if (status.equals("PAUSED_PLAYBACK")) {
            setPlayButtonIcon(R.drawable.select_minibar_pause);
        } else {
            // also applies when status does not match any known state
            setPlayButtonIcon(R.drawable.select_minibar_pause);
        }
    }

    /**
     * Ids of zero or below are ignored, and nothing is drawn before bindViews has bound the
     * button.
     */
    private void setPlayButtonIcon(int resourceId) {
        if (resourceId <= 0) return;
        Drawable icon = resources.getDrawable(resourceId);
        if (icon != null && playButton != null) {
            playButton.setBackgroundDrawable(icon);
        }
    }

    /**
     * Besides updating the text, notifies MenuSlideManager after every album info or alias
     * broadcast and every album info message.
     */
    private void refreshDevice(DeviceItem device) {
        if (device == null) return;
        updateTitleAndSubtitle(device);
        MenuSlideManager.getInstance().notifyFragmentHide();
    }

    /**
     * The title line shows the speaker name, not the track title, with a Spotify icon drawn at its
     * end while the device is on Spotify. The subtitle is built as title, " - ", then artist; for
     * example title Song and artist Band give "Song - Band".
     */
    private void updateTitleAndSubtitle(DeviceItem device) {
        if (device == null) return;
        boolean isSpotify = (device.devInfoExt != null && device.devInfoExt.isSpotifyPlay());
        if (isSpotify) {
            Drawable spotifyIcon = this.resources.getDrawable(R.drawable.sourcemanage_sourcehome_010_selected);
            int size = this.resources.getDimensionPixelSize(R.dimen.width_20);
            spotifyIcon.setBounds(0, 0, size, size);
            this.titleText.setCompoundDrawables(null, null, spotifyIcon, null);
        } else {
            this.titleText.setCompoundDrawables(null, null, null, null);
        }
        String deviceName = device.getSpeakerName();
        this.titleText.setText(deviceName);
        String subtitle = "";
        DeviceInfoExt devInfoExt = device.devInfoExt;
        if (devInfoExt != null && devInfoExt.albumInfo != null) {
            String albumPrefix = devInfoExt.albumInfo.title == null ? "" : devInfoExt.albumInfo.title + " - ";
            String src = devInfoExt.getDlnaTrackSource();
            String artist = devInfoExt.albumInfo.artist;
            // When SourceTypeUtils.isTuneIn(src) holds under TuneIn branding, the artist becomes the content_TuneIn
            // string. When SourceTypeUtils.isNewTuneIn(src) holds, that string replaces the artist regardless of branding.
            if (SourceTypeUtils.isTuneIn(src) && AppFlavorUtils.isTuneInBranding()) {
                artist = SkinStrings.getString("content_TuneIn");
            }
            subtitle = albumPrefix + (SourceTypeUtils.isNewTuneIn(src) ? SkinStrings.getString("content_TuneIn") : artist);
            // For Spotify, the formatted play info is added as a third part after another " - ".
            if (isSpotify) {
                String liveInfo = PlayInfoFormatter.format(devInfoExt);
                subtitle = subtitle + " - " + liveInfo;
            }
        }
        // An empty title and artist leave only separators: " - " trims to "-", and with an empty
        // Spotify part " -  - " trims to "-  -"; both are cleared to an empty subtitle.
        if (subtitle.trim().equals("-") || subtitle.trim().equals("-  -")) {
            subtitle = "";
        }
        // The text is only set when it differs, so repeated refreshes with the same content leave
        // the view untouched.
        String currentSubtitle = this.singerText.getText().toString();
        if (currentSubtitle == null || !currentSubtitle.equals(subtitle)) {
            this.singerText.setText(subtitle);
        }
    }

    /**
     * Skips work until the fragment is attached and the image view has been laid out with a
     * non-zero width. With the mini player, an item lacking title, artist and album gets the
     * default cover, otherwise its art URI is loaded; without it, the bitmap held in BasePlayView
     * is shown, or a generic image when none is set.
     */
    private void loadAlbumCover() {
        if (getActivity() == null) return;
        if (albumImage == null || albumImage.getWidth() == 0) return;
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null) return;

        if (AppConfig.showMiniPlayer) {
            AlbumInfo albumInfo = device.devInfoExt.albumInfo;
            boolean noTrackInfo = TextUtils.isEmpty(albumInfo.title)
                    && TextUtils.isEmpty(device.devInfoExt.albumInfo.artist)
                    && TextUtils.isEmpty(device.devInfoExt.albumInfo.album);
            if (noTrackInfo) {
                showDefaultCover();
            } else {
                loadCoverImage(device.devInfoExt.albumInfo.albumArtURI);
            }
        } else {
            Bitmap coverBitmap = BasePlayView.coverBitmap;
            if (coverBitmap == null) {
                albumImage.setImageResource(R.drawable.global_images);
            } else {
                albumImage.setImageBitmap(coverBitmap);
            }
        }
    }

    /**
     * Clearing coverUrl ensures the next real cover URL is not mistaken for a repeat, and the null
     * blur passed in a one-element array is the shape updateBlurBackground reads.
     */
    private void showDefaultCover() {
        if (defaultCoverShown) return;
        defaultCoverShown = true;
        coverUrl = "";
        albumImage.setImageResource(getDefaultCoverRes());
        AlbumInfoManager.getInstance().notifyBlurCover(new Object[]{null});
    }

    /**
     * URLs on any of the three listed cover hosts are rewritten to the single API host before
     * comparison, so the same cover from different hosts counts as one request.
     */
    private void loadCoverImage(String url) {
        if (url != null && (url.contains("direct.rhapsody.com") || url.contains("direct.napster.com") || url.contains("direct-ns.rhapsody.com"))) {
            url = url.replace("direct.rhapsody.com", "api.napster.com");
            url = url.replace("direct.napster.com", "api.napster.com");
            url = url.replace("direct-ns.rhapsody.com", "api.napster.com");
        }
        // A repeat of the last requested URL returns early, so the same cover is not reloaded or
        // reblurred on every update.
        if (url != null && url.equals(coverUrl)) return;

        defaultCoverShown = false;
        coverUrl = url;
        LogHelper.AppLogger.log("MUZO-UI", "request Cover url: " + coverUrl);
        // Uses the shared default config with memory caching, bitmap decoding and source disk
        // caching, and the same placeholder drawable while loading and on error.
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setSkipMemoryCache(false)
                .setAsBitmap(true)
                .setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
                .setPlaceHolderResId(getPlaceholderRes())
                .setErrorResId(getPlaceholderRes()).build();
        // requestUrl captures this request's URL. Callbacks compare it with coverUrl, so a slow
        // response for an older cover cannot overwrite a newer one.
        String requestUrl = url;
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), url, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                if (TextUtils.equals(requestUrl, coverUrl)) {
                    albumImage.setImageBitmap(bitmap);
                    // The blurred copy is broadcast through AlbumInfoManager rather than applied
                    // here, so every observer, this fragment included, can update its background.
                    Bitmap blurred = BlurUtil.blur(bitmap, getActivity());
                    AlbumInfoManager.getInstance().notifyBlurCover(new Object[]{blurred});
                }
            }

            @Override
            public void onError() {
                if (TextUtils.equals(requestUrl, coverUrl)) {
                    albumImage.setImageResource(getDefaultCoverRes());
                    AlbumInfoManager.getInstance().notifyBlurCover(new Object[]{null});
                }
            }
        });
    }

    /**
     * Returns -1 when no device is selected; otherwise iHeartRadio sources get their own artwork
     * and all others the generic image.
     */
    private int getDefaultCoverRes() {
        DeviceInfoExt ext = currentDeviceExt();
        if (ext == null) return -1;
        return ext.getDlnaTrackSource().equals("iHeartRadio")
                ? R.drawable.iheart_artwork
                : R.drawable.global_images;
    }

    /**
     * Expects the message data to be an Object array whose first element is a Bitmap or null, as
     * sent by showDefaultCover and loadCoverImage. Spotify playback always gets a solid color
     * background, and null falls back to the common bottom background.
     */
    private void updateBlurBackground(AlbumInfoMessage info) {
        if (albumImage == null || footerLayout == null) return;
        DeviceInfoExt ext = currentDeviceExt();
        if (ext != null && ext.isSpotifyPlay()) {
            blurBackground.setImageDrawable(new ColorDrawable(-16777216));
            return;
        }
        Object[] blurred = (Object[]) info.getData();
        Bitmap bitmap = (Bitmap) blurred[0];
        if (bitmap == null) {
            blurBackground.setImageResource(R.drawable.icon_btm_common_bg);
        } else {
            blurBackground.setImageBitmap(bitmap);
        }
    }

    /**
     * Observer notifications may arrive on other threads, so each view update is posted to the
     * handler. Only album info, blurred background and cover messages are handled; other types are
     * ignored.
     */
    private void handleAlbumMessage(Object msg) {
        AlbumInfoMessage info = (AlbumInfoMessage) msg;
        if (handler == null) return;
        if (info.getType() == MessageAlbumType.TYPE_UPDATE_ALBUMINFO) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshDevice(WAApplication.instance.currentDevice);
                }
            });
        } else if (info.getType() == MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateBlurBackground(info);
                }
            });
        } else if (info.getType() == MessageAlbumType.TYPE_UPDATE_COVER) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadAlbumCover();
                }
            });
        }
    }

    @Override
    public synchronized void update(Observable observable, Object o) {
        String msgInfo = o.toString();
        if (o instanceof MessageItem) {
            MessageItem msgItem = (MessageItem) o;
            if (msgItem.getMessage() != null &&
                    msgItem.getType() == MessageType.Type_New_Tidal_Status) {
                String desc = msgItem.getMessage().userInfo;
                String desc2 = !TextUtils.isEmpty(desc) ? XmlTextUtils.unescape(desc) : desc;
                TidalAccountHelper.showPlayError(getActivity(),
                        GsonUtils.fromJson(desc2, NewTidalPlayErrorInfo.class));
            }
        }

        // Prime messages are matched by substring: a logout marker logs out, messages with an
        // eventType are parsed as JSON after the prefix is stripped, and everything else goes to
        // the generic handler.
        if (msgInfo.contains("PRIMEMUSIC")) {
            if (msgInfo.contains("PRIMEMUSIC_LOGOUT")) {
                PrimeMusicHelper.onLogout();
            } else if (msgInfo.contains("eventType")) {
                msgInfo = msgInfo.replace("PRIMEMUSIC", "");
                try {
                    JSONObject jsonObject = new JSONObject(msgInfo);
                    String eventType = jsonObject.getString("eventType");
                    // For a playError with a result, the id is read from result.result with any
                    // '#' removed and used twice as a key: "#42" reads result["42"]["42"] and
                    // passes that object to showPlayError. A missing key throws JSONException,
                    // which is printed.
                    if (eventType.equals("playError") && msgInfo.contains("result")) {
                        JSONObject jsonObject1 = jsonObject.getJSONObject("result");
                        String currentIdStr = jsonObject1.getString("result");
                        currentIdStr = currentIdStr.replace("#", "");
                        JSONObject jsonObject2 = jsonObject1.getJSONObject(currentIdStr);
                        JSONObject jsonObject3 = jsonObject2.getJSONObject(currentIdStr);
                        PrimeMusicHelper.showPlayError(getActivity(), jsonObject3.toString());
                    } else {
                        PrimeMusicHelper.handleMessage(getActivity(), msgInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                PrimeMusicHelper.handleMessage(getActivity(), msgInfo);
            }
        }

        // Any message text containing both newTuneIn and 207 shows the content-cannot-be-played
        // dialog, with no button listener.
        if (msgInfo.contains("newTuneIn") && msgInfo.contains("207")) {
            TuneInDlgMsgInfo info = new TuneInDlgMsgInfo();
            info.setOption(SkinStrings.getString("newtuneIn_OK"));
            info.setTitle(SkinStrings.getString("newtuneIn_Prompt"));
            info.setMsg(SkinStrings.getString("newtuneIn_This_content_cannot_be_played_"));
            TuneInDialogHelper.showDialog(getActivity(), info, null);
        }
        if (o instanceof AlbumInfoMessage) {
            handleAlbumMessage(o);
        }
    }

    /**
     * The placeholder and error drawable used while covers load or fail to load.
     */
    private int getPlaceholderRes() {
        return R.drawable.global_images;
    }
}
