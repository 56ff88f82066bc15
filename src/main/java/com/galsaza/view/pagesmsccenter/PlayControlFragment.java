/*
 * Builds the now-playing panel in code and keeps it in step with the current speaker's
 * DeviceInfoExt. AlbumInfoManager notifies it as an Observer. update posts each message to the
 * main thread, where only the part named by the message type is redrawn, while refreshView redraws
 * every part when the view is made or the panel becomes visible. Play, seek, volume and loop
 * controls call updateStartTime on the matching delayed timer, send the command, store the
 * expected value through a ByLocal setter and redraw that part. The panel can be handed to another
 * play page through FragMenuContentCT, and the hand-over is put off to onResume while the state is
 * saved.
 */
package com.galsaza.view.pagesmsccenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.images.BlurUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;

import config.ThemeColors;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

/**
 * Now-playing panel of the current speaker: cover, title, artist and album, the position with a
 * seek bar, play/pause, previous and next, the loop mode, mute, the volume and the queue. It follows
 * the speaker through AlbumInfoManager's messages, shows it whole each time the panel is shown,
 * and sends each control to the speaker's DlnaServiceProvider, showing the change at once.
 */
public class PlayControlFragment extends BasePlayView implements Observer {

    /** Loop modes as the speaker numbers them: list, single, no loop; with shuffle 2, 5 and 3. */
    static final int MODE_LIST = 0;
    static final int MODE_SINGLE = 1;
    /**
     * Plain no-loop is 4, not 3; 3 is shuffle without loop, so the numbers do not follow the order
     * in which cycleLoopMode steps.
     */
    static final int MODE_OFF = 4;
    static final int MODE_SHUFFLE_LIST = 2;
    static final int MODE_SHUFFLE_SINGLE = 5;
    static final int MODE_SHUFFLE_OFF = 3;

    /**
     * Runs observer messages and visibility refreshes on the main thread. onDestroy drops whatever
     * is still queued.
     */
    protected final Handler uiHandler = new Handler(Looper.getMainLooper());
    protected View rootView;
    protected ImageView coverImage;
    protected TextView titleText;
    protected TextView artistText;
    protected TextView albumText;
    protected TextView positionText;
    protected TextView durationText;
    protected SeekBar progressSeekBar;
    protected SeekBar volumeSeekBar;
    protected Button playButton;
    protected Button previousButton;
    protected Button nextButton;
    protected Button loopButton;
    protected Button muteButton;
    protected Button queueButton;
    /**
     * Time in milliseconds of the last queue tap that opened the queue page, used by the
     * one-second guard.
     */
    private long lastQueueClick = 0;
    /**
     * The URL of the cover last requested by loadCover; it is null after the default cover is
     * shown. This field belongs to this class and is separate from BasePlayView.coverUrl.
     */
    private String coverUrl = null;
    /**
     * True while the user drags the position bar, so refreshProgress leaves the thumb and labels
     * alone.
     */
    private boolean userSeeking = false;

    /** Whether the panel was to change hands while the screen's state was saved; it then does on resume. */
    private boolean handOverOnResume = false;

    /** A speaker chosen (DeviceListAdapter2.showDevice) whose source has a play page of its own gets that page. */
    private final BroadcastReceiver speakerChosen = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered in onCreate for the exact action string given there. Without playback
            // state there is nothing to hand over.
            if (getDeviceInfoExt() != null)
                handOver(getDeviceInfoExt());
        }
    };

    /** Gives the panel to the play page that ext's source picks, on resume if the screen's state is saved. */
    private void handOver(DeviceInfoExt ext) {
        // isStateSaved is true after the activity's state has been saved, when fragment
        // transactions can no longer be committed normally. The hand-over then waits for onResume,
        // which calls handOver again; isStateSaved is false by then, so the flag clears.
        handOverOnResume = isStateSaved();
        if (!handOverOnResume)
            FragMenuContentCT.updatePlayControl(getActivity(), ext);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Observation starts here, before onCreateView, so messages can arrive before any view
        // exists; update and refreshView check rootView for that.
        AlbumInfoManager.getInstance().addObserver(this);
        // The receiver is registered on the activity, so onDestroy must unregister it from the
        // same activity.
        getActivity().registerReceiver(speakerChosen, new IntentFilter("album info update "));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views must exist before listeners are bound, and refreshView draws nothing until
        // rootView is set, so this order matters.
        rootView = buildViews();
        bindListeners();
        refreshView();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs a hand-over that was put off while the state was saved.
        if (handOverOnResume && getDeviceInfoExt() != null)
            handOver(getDeviceInfoExt());
    }

    @Override
    public void onDestroy() {
        AlbumInfoManager.getInstance().deleteObserver(this);
        getActivity().unregisterReceiver(speakerChosen);
        // Dropping queued runnables keeps posted refreshes from touching views after the fragment
        // is destroyed.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The six control buttons share one row by weight, so the minimum widths and side padding are
     * cleared to let them all fit.
     */
    private Button newButton(String text) {
        Button b = new Button(getActivity());
        b.setText(text);
        b.setAllCaps(false);
        b.setMinWidth(0);
        b.setMinimumWidth(0);
        b.setPadding(0, b.getPaddingTop(), 0, b.getPaddingBottom());
        return b;
    }

    protected View buildViews() {
        LinearLayout box = new LinearLayout(getActivity());
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setBackgroundColor(ThemeColors.colorContentBg);
        coverImage = new ImageView(getActivity());
        coverImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // 240 dp converted to pixels; at density 2.0 the cover is 480 by 480 px.
        int coverSize = (int) (240 * getResources().getDisplayMetrics().density);
        box.addView(coverImage, new LinearLayout.LayoutParams(coverSize, coverSize));
        titleText = new TextView(getActivity());
        artistText = new TextView(getActivity());
        albumText = new TextView(getActivity());
        for (TextView t : new TextView[]{titleText, artistText, albumText}) {
            t.setGravity(Gravity.CENTER);
            t.setSingleLine(true);
            t.setTextColor(ThemeColors.colorText);
            box.addView(t);
        }
        LinearLayout progressRow = new LinearLayout(getActivity());
        positionText = new TextView(getActivity());
        durationText = new TextView(getActivity());
        progressSeekBar = new SeekBar(getActivity());
        positionText.setTextColor(ThemeColors.colorText);
        durationText.setTextColor(ThemeColors.colorText);
        progressRow.addView(positionText);
        progressRow.addView(progressSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        progressRow.addView(durationText);
        box.addView(progressRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout controls = new LinearLayout(getActivity());
        controls.setGravity(Gravity.CENTER);
        loopButton = newButton("Loop");
        previousButton = newButton("Prev");
        playButton = newButton("Play");
        nextButton = newButton("Next");
        muteButton = newButton("Mute");
        queueButton = newButton("Queue");
        queueButton.setId(R.id.vsong_list);
        for (Button b : new Button[]{loopButton, previousButton, playButton, nextButton, muteButton, queueButton})
            controls.addView(b, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        box.addView(controls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        volumeSeekBar = new SeekBar(getActivity());
        // Volume runs from 0 to 100, and the bar's value is sent to setVolume unchanged.
        volumeSeekBar.setMax(100);
        box.addView(volumeSeekBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return box;
    }

    protected void bindListeners() {
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlay();
            }
        });
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlnaServiceProvider service = WAApplication.instance.getCurrentService();
                if (service != null)
                    service.previous();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DlnaServiceProvider service = WAApplication.instance.getCurrentService();
                if (service != null)
                    service.next();
            }
        });
        loopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cycleLoopMode();
            }
        });
        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute();
            }
        });
        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap within a second opens no second queue.
                if (System.currentTimeMillis() - lastQueueClick > 1000) {
                    lastQueueClick = System.currentTimeMillis();
                    startActivity(new Intent(getActivity(), CurrPlayListActivity.class));
                }
            }
        });
        progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the user's drag updates the position label here; refreshProgress sets the
                // label itself when it moves the bar.
                if (fromUser)
                    positionText.setText(formatTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                userSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The flag is cleared first so that later progress messages can move the thumb
                // again, even when the method returns early.
                userSeeking = false;
                DeviceInfoExt ext = getDeviceInfoExt();
                DlnaServiceProvider service = WAApplication.instance.getCurrentService();
                if (ext == null || service == null)
                    return;
                // The bar holds values in the unit of getDlnaTotalTime and getDlnaTickTime, which
                // formatTime shows as seconds, so the seek and the local tick use the same number.
                ext.mProgressDelayedTimer.updateStartTime();
                // The expected position is stored at once, so a redraw before the speaker answers
                // already shows the new place.
                ext.setDlnaTickTimeByLocal(seekBar.getProgress());
                service.seek(seekBar.getProgress());
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Volume is sent only when the drag ends, so each drag produces one command
                // instead of one per step.
                DeviceInfoExt ext = getDeviceInfoExt();
                DlnaServiceProvider service = WAApplication.instance.getCurrentService();
                if (ext == null || service == null)
                    return;
                ext.mVolumeDelayedTimer.updateStartTime();
                service.setVolume(seekBar.getProgress());
                ext.setDlnaCurrentVolumeByLocal(seekBar.getProgress());
            }
        });
    }

    /**
     * Pauses while playing, plays otherwise; the button shows the new state at once.
     */
    protected void togglePlay() {
        DeviceInfoExt ext = getDeviceInfoExt();
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (ext == null || service == null)
            return;
        ext.mPausePlayDelayedTimer.updateStartTime();
        // Any other status, including null, leads to play.
        if ("PLAYING".equals(ext.getDlnaPlayStatus())) {
            service.pause();
            ext.setDlnaPlayStatusByLocal("PAUSED_PLAYBACK");
        } else {
            service.play();
            ext.setDlnaPlayStatusByLocal("PLAYING");
        }
        refreshPlayStatus(ext);
    }

    protected void toggleMute() {
        DeviceInfoExt ext = getDeviceInfoExt();
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (ext == null || service == null)
            return;
        // The stored desired mute is flipped: "1" becomes "0", and anything else, including null,
        // becomes "1". Unlike the other controls, mute uses no delayed timer.
        boolean mute = !"1".equals(ext.getDlnaDesireMute());
        service.setMute(mute);
        ext.setDlnaDesireMute(mute ? "1" : "0");
        refreshVolume(ext);
    }

    /**
     * Steps the loop setting and keeps shuffle: list, single, off; with shuffle 2, 5, 3.
     */
    protected void cycleLoopMode() {
        DeviceInfoExt ext = getDeviceInfoExt();
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        if (ext == null || service == null)
            return;
        int mode;
        // For example, shuffle with single repeat (5) steps to shuffle off (3) and then to shuffle
        // list (2). Plain off (4) has no case, so it falls to default and becomes list (0), which
        // closes the cycle 0, 1, 4, 0.
        switch (ext.getDlnaPlayMode()) {
            case MODE_LIST:
                mode = MODE_SINGLE;
                break;
            case MODE_SINGLE:
                mode = MODE_OFF;
                break;
            case MODE_SHUFFLE_LIST:
                mode = MODE_SHUFFLE_SINGLE;
                break;
            case MODE_SHUFFLE_SINGLE:
                mode = MODE_SHUFFLE_OFF;
                break;
            case MODE_SHUFFLE_OFF:
                mode = MODE_SHUFFLE_LIST;
                break;
            default:
                mode = MODE_LIST;
                break;
        }
        ext.mLoopModeDelayedTimer.updateStartTime();
        service.setLoopMode(mode);
        ext.setDlnaPlayModeByLocal(mode);
        refreshPlayMode(ext);
    }

    /**
     * Shown again (the picked speaker may have changed): shows its whole state.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The refresh is posted rather than run at once, and refreshView returns immediately if
        // the view has not been made yet.
        if (isVisibleToUser)
            uiHandler.post(this::refreshView);
    }

    /**
     * Shows the whole state of the current speaker.
     */
    public void refreshView() {
        // rootView stays null until onCreateView, and posted refreshes can arrive earlier.
        if (rootView == null)
            return;
        DeviceInfoExt ext = getDeviceInfoExt();
        // Without playback state the texts are cleared and the default cover is shown, while the
        // buttons and bars keep what they last showed.
        if (ext == null) {
            titleText.setText("");
            artistText.setText("");
            albumText.setText("");
            showDefaultCover();
            return;
        }
        refreshAlbumInfo(ext);
        refreshPlayStatus(ext);
        refreshProgress(ext);
        refreshVolume(ext);
        refreshPlayMode(ext);
    }

    protected void refreshAlbumInfo(DeviceInfoExt ext) {
        AlbumInfo info = ext.getAlbumInfo();
        titleText.setText(info == null || info.title == null ? "" : info.title);
        artistText.setText(info == null || info.artist == null ? "" : info.artist);
        albumText.setText(info == null || info.album == null ? "" : info.album);
        if (info == null || TextUtils.isEmpty(info.albumArtURI))
            showDefaultCover();
        else
            loadCover(info.albumArtURI);
    }

    protected void refreshPlayStatus(DeviceInfoExt ext) {
        playButton.setText("PLAYING".equals(ext.getDlnaPlayStatus()) ? "Pause" : "Play");
    }

    protected void refreshProgress(DeviceInfoExt ext) {
        if (userSeeking)
            return;
        int total = (int) ext.getDlnaTotalTime();
        int tick = (int) ext.getDlnaTickTime();
        // A negative total gives a max of 0, and the tick is clamped into 0..total. With total 200
        // and tick 250, the thumb sits at 200 while the label shows 4:10 from the raw tick.
        progressSeekBar.setMax(Math.max(total, 0));
        progressSeekBar.setProgress(Math.max(0, Math.min(tick, total)));
        positionText.setText(formatTime(tick));
        durationText.setText(formatTime(total));
    }

    protected void refreshVolume(DeviceInfoExt ext) {
        // Unlike progress, volume is redrawn even while the user is dragging it.
        volumeSeekBar.setProgress(ext.getDlnaCurrentVolume());
        muteButton.setText("1".equals(ext.getDlnaDesireMute()) ? "Unmute" : "Mute");
    }

    protected void refreshPlayMode(DeviceInfoExt ext) {
        // Shuffle is not shown: the shuffle and plain forms of a loop setting get the same label,
        // and any unlisted value reads as Repeat all.
        switch (ext.getDlnaPlayMode()) {
            case MODE_SINGLE:
            case MODE_SHUFFLE_SINGLE:
                loopButton.setText("Repeat one");
                break;
            case MODE_OFF:
            case MODE_SHUFFLE_OFF:
                loopButton.setText("No repeat");
                break;
            default:
                loopButton.setText("Repeat all");
                break;
        }
    }

    /**
     * Seconds as m:ss.
     */
    static String formatTime(long seconds) {
        // Negative values show as 0:00. Minutes have no cap, so 3725 seconds gives 62:05, and
        // Locale.US keeps the digits ASCII.
        if (seconds < 0)
            seconds = 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    protected void showDefaultCover() {
        // The flag stops repeated calls from resetting the image and notifying AlbumInfoManager
        // again on every message without a cover; loadCover clears it.
        if (defaultCoverShown)
            return;
        defaultCoverShown = true;
        coverUrl = null;
        coverImage.setImageResource(R.drawable.global_images);
        onCoverBitmapChanged(null);
        onBlurBitmapChanged(null);
    }

    /**
     * Loads the cover unless it is the one already shown; an answer for an older track is dropped.
     */
    protected void loadCover(final String url) {
        // url must not be null; refreshAlbumInfo passes only non-empty URLs. A request for the URL
        // already requested returns here even while it is still loading. After an error,
        // showDefaultCover clears coverUrl, so the same URL is tried again next time.
        if (url.equals(coverUrl))
            return;
        // coverUrl is set before loading so that the callbacks can tell whether their URL is still
        // the latest one.
        coverUrl = url;
        defaultCoverShown = false;
        ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
                .setAsBitmap(true)
                .setPlaceHolderResId(R.drawable.global_images)
                .setErrorResId(R.drawable.global_images).build();
        GlideMgtUtil.loadBitmap(getActivity().getApplicationContext(), url, config, new BitmapLoadingListener() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                // A bitmap for a URL that has since been replaced, or one that arrives after the
                // fragment has left its activity, is dropped.
                if (!url.equals(coverUrl) || coverImage == null || getActivity() == null)
                    return;
                coverImage.setImageBitmap(bitmap);
                onCoverBitmapChanged(bitmap);
                onBlurBitmapChanged(BlurUtil.blur(bitmap, getActivity()));
            }

            @Override
            public void onError() {
                // An error for a URL that has since been replaced is ignored, so it cannot blank
                // the newer cover.
                if (url.equals(coverUrl))
                    showDefaultCover();
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications from AlbumInfoManager that are not AlbumInfoMessage are ignored.
        if (!(data instanceof AlbumInfoMessage))
            return;
        final MessageAlbumType type = ((AlbumInfoMessage) data).getType();
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The state is read when the runnable runs, not when the message arrived, so it
                // shows the newest values.
                DeviceInfoExt ext = getDeviceInfoExt();
                if (rootView == null || ext == null)
                    return;
                // A source with a play page of its own (iHeartRadio, Spotify, ...) takes the panel over.
                if (type == MessageAlbumType.TYPE_UPDATE_ALBUMINFO)
                    handOver(ext);
                // Album info and cover messages both reload the texts and the cover, while seek
                // time, status and volume messages each redraw only their own part. Other types
                // change nothing here, and the loop label is redrawn only by refreshView or a loop
                // tap.
                if (type == MessageAlbumType.TYPE_UPDATE_ALBUMINFO || type == MessageAlbumType.TYPE_UPDATE_COVER)
                    refreshAlbumInfo(ext);
                else if (type == MessageAlbumType.TYPE_UPDATE_SEEKTIME)
                    refreshProgress(ext);
                else if (type == MessageAlbumType.TYPE_UPDATE_PLAYSTATUS)
                    refreshPlayStatus(ext);
                else if (type == MessageAlbumType.TYPE_UPDATE_VOLUME)
                    refreshVolume(ext);
            }
        });
    }
}
