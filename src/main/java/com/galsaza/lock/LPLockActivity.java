/*
 * Shows a full-screen now-playing panel over the keyguard for the app's current device, with the
 * clock, track title and artist, the device name, and previous, play/pause and next buttons. Taps
 * on the buttons and album-info notifications both go through the one Handler, so playback
 * commands and view refreshes run on that handler's thread. The buttons are enabled from six-entry
 * tables chosen by the device's play medium and track source, and their icons are then tinted by
 * enabled state. Volume keys change the device's volume, and for a group master also its members'
 * volumes. The activity closes only through the slide gesture or a close message from
 * AlbumInfoManager.
 */
package com.galsaza.lock;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.ThemeColors;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils;

public class LPLockActivity extends AppCompatActivity implements SlidingFinishLayout.OnSlidingFinishListener, Observer {
  TextView lockTimeText, lockDateText,audioNameText, artistText, autoHintText, devNameText;
  ImageView audioIcon, previousButton, playPauseButton, nextButton;
  /**
   * Guards onResume so the full refresh runs once per showing; onSlidingFinish clears it before
   * finishing.
   */
  boolean resumed = false;
  /**
   * Counts non-close notifications in update(); only every second one triggers a refresh.
   */
  private int count = 0;

  /** 音量键每次调整的步长 */
  public static int volumeStep = 10;

  SlidingFinishLayout rootLayout;
  /**
   * Message codes 1, 2 and 3 come from the previous, play/pause and next click listeners in
   * setButtonClickListeners, so each tap runs its command through this handler.
   */
  Handler handler = new Handler() {
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1:
          previousTrack();
          break;
        case 2:
          togglePlayPause();
          break;
        case 3:
          skipTrack();
          break;
      }
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Lets the window appear above the lock screen and asks the system to dismiss a non-secure
    // keyguard.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
    // Registered here and removed in onDestroy, so album-info updates reach update() for as long
    // as the activity exists.
    AlbumInfoManager.getInstance().addObserver(this);
    makeStatusBarTransparent(this);
    setContentView(R.layout.lp_lock_activity);
    // The views must be found before the listeners and icons are set; the following calls skip any
    // button that is null.
    initViews();
    setButtonClickListeners();
    initButtonIcons();
  }

  /**
   * On Lollipop and later, the layout extends under a status bar drawn transparent. On KitKat the
   * translucent-status flag is used instead. Older versions are left unchanged.
   */
  public static void makeStatusBarTransparent(Activity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        Window window = activity.getWindow();
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        );
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
      } else {
        Window window = activity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        winParams.flags |= bits;
        window.setAttributes(winParams);
      }
    }
  }

  private void initViews() {
    lockTimeText = findViewById(R.id.lock_time);
    lockDateText = findViewById(R.id.lock_date);

    audioNameText = findViewById(R.id.tv_audio_name);
    audioIcon = findViewById(R.id.iv_audio);
    artistText = findViewById(R.id.tv_audio);
    autoHintText = findViewById(R.id.tv_auto_hint);

    previousButton = findViewById(R.id.iv_previous);
    playPauseButton = findViewById(R.id.iv_play_pause);
    nextButton = findViewById(R.id.iv_next);
    devNameText = findViewById(R.id.tv_dev_name);

    rootLayout = findViewById(R.id.lock_root);
    // Sliding the root layout away calls onSlidingFinish, which is the normal way to leave since
    // back is ignored.
    rootLayout.setOnSlidingFinishListener(this);

    // The '#' is not a pattern letter, so it is copied literally and works as a separator: at
    // 09:05 on a Tuesday, 14 March, the output is "09:05#3 14 Tue" with the day name taken from
    // the locale, and it splits into "09:05" and "3 14 Tue". The text is set only once, at
    // creation.
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm#M dd E", Locale.getDefault()); //获取当前时间
    String[] timeDateStr = sdf.format(new Date()).split("#");
    String timeStr = timeDateStr[0];
    String dateStr = timeDateStr[1];
    if (lockTimeText != null) lockTimeText.setText(timeStr);
    if (lockDateText != null) lockDateText.setText(dateStr);
  }

  private void previousTrack() {
    DeviceItem curDev = WAApplication.instance.currentDevice;
    if (curDev == null) {
      return;
    }
    if (curDev.devInfoExt == null) {
      return;
    }

    // Sends previous only when the device's previous-delay timer reports isValidate(); it then
    // restarts that timer, so a tap made while the timer is not valid is dropped.
    if (!curDev.devInfoExt.mPreviousDelayedTimer.isValidate()) {
      return;
    }

    curDev.devInfoExt.mPreviousDelayedTimer.updateStartTime();

    WAApplication.instance.getCurrentService().previous();
  }

  private void togglePlayPause() {
    DeviceItem curDev = WAApplication.instance.currentDevice;
    if (curDev == null) {
      return;
    }
    DeviceInfoExt deviceInfoExt = curDev.devInfoExt;
    if (deviceInfoExt == null) {
      return;
    }

    // Restarts the device's pause/play timer before any command is sent.
    curDev.devInfoExt.mPausePlayDelayedTimer.updateStartTime();

    String s = deviceInfoExt.getDlnaPlayStatus();
    String playMode = deviceInfoExt.getDlnaTrackSource();

    // The local status is set to the state that is expected after the command. PLAYING sends pause
    // and records PAUSED_PLAYBACK; STOPPED or PAUSED_PLAYBACK sends play and records PLAYING. For
    // a "Prime" source, resuming from a pause sends play but still records PAUSED_PLAYBACK. Any
    // other status sends no command and is stored back unchanged.
    if (s.equals("STOPPED")) {
      WAApplication.instance.getCurrentService().play();
      s = "PLAYING";
    } else if (s.equals("PLAYING")) {
      WAApplication.instance.getCurrentService().pause();
      s = "PAUSED_PLAYBACK";
    } else if (s.equals("PAUSED_PLAYBACK")) {
      WAApplication.instance.getCurrentService().play();
      s = "PLAYING";
      if (playMode.equals("Prime")) {
        s = "PAUSED_PLAYBACK";
      }
    }

    deviceInfoExt.setDlnaPlayStatusByLocal(s);

    // Redraws the icon from the locally stored status.
    updatePlayPauseIcon();
  }

  /**
   * Chooses a six-entry enable table by play medium. Only entries 3, 4 and 5 (previous,
   * play/pause, next) reach the buttons through applyButtonEnabled. The branches are tested in
   * order, so the SourceTypeUtils network checks run before the exact SONGLIST-, RADIO- and
   * STATION-NETWORK names and take precedence over them. An unknown medium disables all three
   * buttons.
   */
  private void updateButtonStates() {
    if (WAApplication.instance.currentDevice == null) {
      return;
    }
    if (WAApplication.instance.currentDevice.devInfoExt == null) {
      return;
    }
    DeviceInfoExt devInfoExt = WAApplication.instance.currentDevice.devInfoExt;
    String playmedium = devInfoExt.getDlnaPlayMedium();
    // getDlnaPlayMedium is compared without a null check, so the medium must be non-null here.
    if (playmedium.equals("AIRPLAY")) {
      // air play prev,play,next
      boolean[] boolList = {false, true, false, true, true, true};
      applyButtonEnabled(boolList);
    } else if (playmedium.equals("SONGLIST-LOCAL")) {
      if (SourceTypeUtils.isRadio(devInfoExt.getDlnaTrackSource())) {
        boolean[] boolList = {false, true, true, true, true, true};
        applyButtonEnabled(boolList);
      } else {
        boolean[] boolList = {true, true, true, true, true, true};
        applyButtonEnabled(boolList);
      }
    } else if (playmedium.equals("SONGLIST-LOCAL_TF")) {
      if (SourceTypeUtils.isRadio(devInfoExt.getDlnaTrackSource())) {
        boolean[] boolList = {false, true, true, true, true, true};
        applyButtonEnabled(boolList);
      } else {
        boolean[] boolList = {true, true, true, true, true, true};
        applyButtonEnabled(boolList);
      }
    } else if (playmedium.equals("THIRD-DLNA")) {
      boolean[] boolList = {false, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (playmedium.equals("LINE-IN")
            || playmedium.equals("BLUETOOTH")
            || playmedium.equals("OPTICAL")
            || playmedium.equals("CO_AXIAL")) {
      String playStatus = devInfoExt.getDlnaPlayStatus();
      if (playStatus.equals("NO_MEDIA_PRESENT")) {
        boolean[] arrayOfBoolean = {false, false, false, false, false, false};
        applyButtonEnabled(arrayOfBoolean);
      } else {
        boolean[] arrayOfBoolean = {false, false, false, false, true, false};
        applyButtonEnabled(arrayOfBoolean);
      }
      // For wired and Bluetooth inputs, play/pause ends up disabled even when the table enabled
      // it, so no transport button is usable.
      playPauseButton.setEnabled(false);
    } else if (playmedium.trim().toUpperCase().equals("SPOTIFY")) {
      boolean[] arrayOfBoolean = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (SourceTypeUtils.isRadioNetwork(playmedium)) {
      boolean[] arrayOfBoolean = {false, true, false, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (SourceTypeUtils.isStationNetwork(playmedium)) {
      boolean[] arrayOfBoolean = {false, true, false, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (playmedium.equals("ALEXA")) {
      boolean[] boolList = {false, false, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (playmedium.equals("ALEXA_PANDORA")) {
      boolean[] boolList = {false, true, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (playmedium.equals("SONGLIST-NETWORK")) {
      updateSongListControls(devInfoExt);
    } else if (playmedium.equals("RADIO-NETWORK")) {
      updateRadioControls(devInfoExt);
    } else if (playmedium.equals("STATION-NETWORK")) {
      updateStationControls(devInfoExt);
    } else {
      boolean[] boolList = {false, false, false, false, false, false};
      applyButtonEnabled(boolList);
    }
  }

  /**
   * Prev and next icons are fetched again by name, but the play/pause drawable is retinted in
   * place, because its shape (play or pause) is chosen by updatePlayPauseIcon from the play
   * status.
   */
  private void refreshButtonIcons() {

    if (playPauseButton != null) {
      Drawable drawable = playPauseButton.getDrawable();
      drawable = SkinStrings.tintDrawable(drawable, playPauseButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
      if (drawable != null) {
        playPauseButton.setImageDrawable(drawable);
      }
    }

    if (previousButton != null) {
      Drawable drawable = SkinStrings.getDrawable("ic_notification_previous", previousButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
      if (drawable != null) {
        previousButton.setImageDrawable(drawable);
      }
    }

    if (nextButton != null) {
      Drawable drawable = SkinStrings.getDrawable("ic_notification_next", nextButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
      if (drawable != null) {
        nextButton.setImageDrawable(drawable);
      }
    }
  }

  // 根据不同的音源控制不同的按键显示
  private void updateStationControls(DeviceInfoExt devInfoExt) {
    if (devInfoExt == null) {
      return;
    }
    String strSource = devInfoExt.getDlnaTrackSource();
    if (StringUtils.isEmpty(strSource)) {
      return;
    }
    if (strSource.contains("Douban")) {
      boolean[] boolList = {true, true, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Pandora")) {
      boolean[] boolList = {false, true, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("iHeartRadio")) {
      boolean[] boolList = {false, false, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("TuneIn")) {
      boolean[] boolList = {true, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Qingtingfm")) {
      boolean[] boolList = {false, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Rhapsody") || strSource.contains("AldiLife")) {
      boolean[] boolList = {false, true, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Qobuz")) {
      boolean[] arrayOfBoolean = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (strSource.contains("Deezer")) {
      boolean arrayOfBoolean[] = {false, false, false, false, true, true};
      applyButtonEnabled(arrayOfBoolean);
    }
  }

  /**
   * Works like updateStationControls, but "RadioNet" must equal the whole source (case ignored)
   * and Napster is detected through SourceTypeUtils. A source matching no branch changes nothing.
   */
  private void updateRadioControls(DeviceInfoExt devInfoExt) {
    if (devInfoExt == null) {
      return;
    }
    String strSource = devInfoExt.getDlnaTrackSource();
    if (StringUtils.isEmpty(strSource)) {
      return;
    }

    if (strSource.contains("Douban")) {
      boolean[] boolList = {true, true, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Pandora")) {
      boolean[] boolList = {false, true, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("TuneIn")) {
      boolean[] boolList = {true, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("vTuner")) {
      boolean[] boolList = {true, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("iHeartRadio")) {
      boolean[] boolList = {false, false, false, false, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.equalsIgnoreCase("RadioNet")) {
      boolean[] boolList = {false, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Qingtingfm")) {
      boolean[] boolList = {false, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (SourceTypeUtils.isNapster(strSource)) {
      boolean[] boolList = {false, true, true, true, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Ximalaya")) {
      boolean[] boolList = {false, true, false, false, true, false};
      applyButtonEnabled(boolList);
    }
  }

  /**
   * Unlike the station and radio versions, a non-empty source that matches no branch falls through
   * to the final else, which enables all three buttons. SourceTypeUtils checks come first, so a
   * source that they accept never reaches the substring tests below.
   */
  private void updateSongListControls(DeviceInfoExt devInfoExt) {
    if (devInfoExt == null) {
      return;
    }
    String strSource = devInfoExt.getDlnaTrackSource();
    if (StringUtils.isEmpty(strSource)) {
      return;
    }
    if (SourceTypeUtils.isTuneIn(strSource)) {
      boolean[] boolList = {true, true, false, false, true, false};
      applyButtonEnabled(boolList);
    } else if (SourceTypeUtils.isTidal(strSource)) {
      boolean[] boolList = {true, true, true, true, true, true};
      applyButtonEnabled(boolList);
    } else if (SourceTypeUtils.isQobuz(strSource)) {
      boolean[] boolList = {true, true, true, true, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Ximalaya")) {
      boolean[] boolList = {true, true, true, true, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Qingtingfm")) {
      boolean[] boolList = {false, true, true, true, true, true};
      applyButtonEnabled(boolList);

    } else if (strSource.contains("Tidal")) {
      boolean[] boolList = {false, true, true, true, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("_RemoteLocal")) {
      boolean[] boolList = {true, true, true, true, true, true};
      applyButtonEnabled(boolList);
    } else if (strSource.contains("Rhapsody") || strSource.contains("AldiLife")) {
      boolean[] arrayOfBoolean = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (strSource.contains("Qobuz")) {
      boolean[] arrayOfBoolean = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (strSource.contains("Deezer")) {
      boolean[] arrayOfBoolean = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
    } else if (strSource.contains("Prime")) {
      boolean[] arrayOfBoolean = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean);
      // The track metadata is cut to the text between the first <upnp:ratingURI> and the last
      // </upnp:ratingURI>. If that text is a URL, previous is disabled. If the opening tag is
      // missing, the start becomes -1 + 16 = 15, and a missing closing tag gives an end of -1.
      // Either can make substring throw; the exception is caught, and the all-enabled table set
      // just above stays in force.
      String trackUri = devInfoExt.getDlnaTrackMetaData();
      try {
        trackUri = trackUri.substring(
                trackUri.indexOf("<upnp:ratingURI>") + "<upnp:ratingURI>".length(),
                trackUri.lastIndexOf("</upnp:ratingURI>")
        );
        if (Patterns.WEB_URL.matcher(trackUri).matches() || URLUtil.isValidUrl(trackUri)) {
          boolean[] arrayOfBoolean3 = {false, true, false, true, true, true};
          applyButtonEnabled(arrayOfBoolean3);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else if (strSource.contains("UPnPServer")) {
      boolean[] arrayOfBoolean3 = {true, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean3);
    } else {
      boolean[] arrayOfBoolean2 = {false, true, true, true, true, true};
      applyButtonEnabled(arrayOfBoolean2);
    }
  }

  /**
   * Index 3 maps to previous, 4 to play/pause and 5 to next. A shorter array updates only the
   * buttons it reaches. The icons are then retinted so that their colour follows the new enabled
   * state.
   */
  private void applyButtonEnabled(boolean[] buttonStates) {
    if (buttonStates == null || buttonStates.length == 0) {
      return;
    }
    for (int i = 0; i < buttonStates.length; i++) {
      if (i == 0 || i == 1 || i == 2) {
        // 0-2 have no matching button on the lock screen
      } else if (i == 3) {
        previousButton.setEnabled(buttonStates[3]);
      } else if (i == 4) {
        playPauseButton.setEnabled(buttonStates[4]);
      } else if (i == 5) {
        nextButton.setEnabled(buttonStates[5]);
      }
    }
    refreshButtonIcons();
  }

  /**
   * The icon is tinted by the button's enabled state, so this runs after updateButtonStates in
   * onResume and refreshAll. Statuses other than STOPPED, PAUSED_PLAYBACK and PLAYING keep the
   * current icon. NO_MEDIA_PRESENT also blanks the title and artist. Nothing changes while the
   * device, its info or its album info is missing.
   */
  private void updatePlayPauseIcon() {
    Drawable drawable;
    if (isPlaybackUnavailable()) {
      return;
    }

    if (WAApplication.instance.currentDevice == null) {
      return;
    }
    if (WAApplication.instance.currentDevice.devInfoExt == null) {
      return;
    }

    DeviceInfoExt deviceInfoExt = WAApplication.instance.currentDevice.devInfoExt;
    String dlnaPlayStatus = deviceInfoExt.getDlnaPlayStatus();
    if (dlnaPlayStatus.equals("NO_MEDIA_PRESENT")) {
      clearTitleTexts();
    }
    switch (dlnaPlayStatus) {
      case "STOPPED":
      case "PAUSED_PLAYBACK":
        if (playPauseButton != null) {
          drawable = SkinStrings.getDrawable("ic_notification_play", playPauseButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
          if (drawable != null) {
            playPauseButton.setImageDrawable(drawable);
          }
        }
        break;
      case "PLAYING":
        if (playPauseButton != null) {
          drawable = SkinStrings.getDrawable("ic_notification_pause", playPauseButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
          if (drawable != null) {
            playPauseButton.setImageDrawable(drawable);
          }
        }
        break;
    }
  }

  private void skipTrack() {
    DeviceItem curDev = WAApplication.instance.currentDevice;
    if (curDev == null) {
      return;
    }
    DeviceInfoExt deviceInfoExt = curDev.devInfoExt;

    if (deviceInfoExt == null) {
      return;
    }
    // For a Deezer station, next is sent only when the album's skiplimit is zero or less, and only
    // when the album info is a DeezerAlbumInfo. Every other source always sends next.
    if (deviceInfoExt.getDlnaTrackSource().equals("Deezer") && deviceInfoExt.getDlnaPlayMedium().equals("STATION-NETWORK")) {
      if (deviceInfoExt.albumInfo instanceof DeezerAlbumInfo) {
        DeezerAlbumInfo mAlbum = (DeezerAlbumInfo) (deviceInfoExt.albumInfo);
        LogHelper.appLogger.info("LOCK-UI", "Deezer skiplimit:" + mAlbum.skiplimit);
        if (mAlbum.skiplimit > 0) {
        } else {
          WAApplication.instance.getCurrentService().next();
        }
      }
    } else {
      WAApplication.instance.getCurrentService().next();
    }
  }

  private void setButtonClickListeners() {
    if (previousButton != null) {
      previousButton.setOnClickListener(
              new View.OnClickListener() {
                public void onClick(View view) {
                  handler.sendEmptyMessage(1);
                }
              }
      );
    }

    if (playPauseButton != null) {
      playPauseButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  handler.sendEmptyMessage(2);
                }
              }
      );
    }

    if (nextButton != null) {
      nextButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  handler.sendEmptyMessage(3);
                }
              }
      );
    }
  }

  /**
   * Sets only previous and next here; the play/pause icon is first set by updatePlayPauseIcon from
   * onResume.
   */
  private void initButtonIcons() {
    if (previousButton != null) {
      Drawable drawable = SkinStrings.getDrawable("ic_notification_previous", previousButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
      if (drawable != null) {
        previousButton.setImageDrawable(drawable);
      }
    }

    if (nextButton != null) {
      Drawable drawable = SkinStrings.getDrawable("ic_notification_next", nextButton.isEnabled() ? ThemeColors.colorActive : ThemeColors.colorSecondary);
      if (drawable != null) {
        nextButton.setImageDrawable(drawable);
      }
    }
  }

  private void clearTitleTexts() {
    if (audioNameText != null) audioNameText.setText("");
    if (artistText != null) artistText.setText("");
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Returns early when the activity resumes again without having been slid away, so the views
    // are not refreshed a second time.
    if (resumed) {
      return;
    }
    resumed = true;
    LogHelper.appLogger.info("LOCK-UI", "onResume");
    updateDeviceName();
    refreshCover();
    updateAlbumTexts();
    updateButtonStates();
    updatePlayPauseIcon();
  }

  /**
   * Returns true when there is no current device, device info or album info. In the last two cases
   * it also blanks the title and artist, which callers depend on to clear stale text.
   */
  private boolean isPlaybackUnavailable() {
    if (WAApplication.instance.currentDevice == null) {
      return true;
    }
    if (WAApplication.instance.currentDevice.devInfoExt == null) {
      clearTitleTexts();
      return true;
    }
    if (WAApplication.instance.currentDevice.devInfoExt.albumInfo == null) {
      clearTitleTexts();
      return true;
    }
    return false;
  }

  private void updateAlbumTexts() {
    if (isPlaybackUnavailable()) {
      return;
    }

    if (WAApplication.instance == null) {
      clearTitleTexts();
      return;
    }

    if (WAApplication.instance.currentDevice == null) {
      clearTitleTexts();
      return;
    }

    if (WAApplication.instance.currentDevice.devInfoExt == null) {
      clearTitleTexts();
      return;
    }

    AlbumInfo albumInfo = WAApplication.instance.currentDevice.devInfoExt.albumInfo;
    if (albumInfo == null) {
      clearTitleTexts();
      return;
    }

    // Title and artist are shown as stored in the album info; the cover is not handled here.
    if (audioNameText != null) audioNameText.setText(albumInfo.title);
    if (artistText != null) artistText.setText(albumInfo.artist);
  }

  private void updateDeviceName() {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    if (WAApplication.instance == null) {
      return;
    }
    if (WAApplication.instance.currentDevice == null) {
      return;
    }
    // Falls back to the device's ssidName when its Name is empty.
    String devName = WAApplication.instance.currentDevice.Name;
    if (StringUtils.isEmpty(devName)) {
      devName = WAApplication.instance.currentDevice.ssidName;
    }
    if (devNameText != null) devNameText.setText(devName);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    AlbumInfoManager.getInstance().deleteObserver(this);
  }

  /**
   * Back is consumed so that the panel cannot be dismissed that way; only the slide gesture or a
   * close message finishes it.
   */
  @Override
  public void onBackPressed() {

  }

  @Override
  public void onSlidingFinish() {
    // Cleared so that a later showing of this instance refreshes again in onResume.
    resumed = false;
    finish();
  }

  /**
   * Does the full refresh for notifications without a dedicated case. Buttons are updated before
   * the play icon so that the tint matches their enabled state.
   */
  private void refreshAll() {
    refreshCover();
    updateAlbumTexts();
    updateButtonStates();
    updatePlayPauseIcon();
    updateDeviceName();
  }

  @Override
  public void update(Observable observable, Object data) {

    // The data is cast without a check, so every notification from AlbumInfoManager must carry an
    // AlbumInfoMessage.
    final AlbumInfoMessage m = (AlbumInfoMessage) data;
    // A close message is handled at once, without the every-second-message counting below; finish
    // is posted to the handler.
    if (m.getType() == MessageAlbumType.TYPE_CLOSE_LPLOCKACTIVITY) {
      LogHelper.appLogger.info("LOCK-UI", "TYPE_CLOSE_LPLOCKACTIVITY ");
      handler.post(
              new Runnable() {
                public void run() {
                  finish();
                }
              }
      );
      return;
    }
    // Only the second of each pair of messages is applied, and its own type picks the refresh. For
    // example, a cover update followed by a play-status update refreshes the cover and the play
    // icon, and the first message is dropped.
    count += 1;
    if (count < 2) {
      return;
    } else {
      count = 0;
      handler.post(
              () -> {
                switch (m.getType()) {
                  case TYPE_UPDATE_COVER:
                    refreshCover();
                    break;
                  case TYPE_UPDATE_PLAYSTATUS:
                    refreshCover();
                    updatePlayPauseIcon();
                    break;
                  default:
                    refreshAll();
                    break;
                }
              }
      );
    }

  }

  private void refreshCover() {

  }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果是音量加键
        DeviceItem mCurrentDev = WAApplication.instance.currentDevice;
        if (mCurrentDev == null || mCurrentDev.devInfoExt == null) {
            return true;
        }
        // The new volume is the device's stored volume plus or minus volumeStep, clamped to
        // 0..100. For example, 95 plus 10 gives 100, and 4 minus 10 gives 0.
        int volume = mCurrentDev.devInfoExt.getDlnaCurrentVolume();

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volume = volume + volumeStep;
            if (volume > 100) {
                volume = 100;
            }
            seekVolume(volume, false);
            return true;
        }
        //如果是音量减键
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volume = volume - volumeStep;
            if (volume < 0) {
                volume = 0;
            }
            seekVolume(volume, true);
            return true;
        }
        // 返回值: 为true表示此键值(如音量加 减键)不进行调整音量,返回值为false则相反的
        return true;
    }

    /**
     * Only "master" and "slave" devices are changed; any other pendSlave value does nothing. The
     * locally stored volume is updated along with the command, and the device's volume timer is
     * restarted.
     */
    private void seekVolume(int volume, boolean isVolumeDown) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null) {
            String UUID = deviceItem.uuid;
            LogHelper.appLogger.debug("LOCK-UI", "seekvol entry:" + deviceItem);

            // For a master, the chosen volume is set on its own service. Each group member is then
            // moved from its own stored volume by MusicContentPagersActivity.mPageLimit in the
            // key's direction, clamped to 0..100. Members are set through DeviceAction when the
            // network is up, and through their own service when it is not.
            if (deviceItem.pendSlave.equals("master")) {
                DlnaServiceProvider mService = ServiceManager.getInstance().getServiceByUuid(UUID);
                if (mService != null) {
                    mService.setVolume(volume);
                    // devInfoExt is used without a null check here; onKeyDown has already
                    // confirmed it for the current device.
                    deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                    List<DeviceItem> devList = SlaveDeviceManager.getInstance().getGroupDevices(UUID);
                    for (int i = 0; i < devList.size(); i++) {
                        DeviceItem temp = devList.get(i);
                        if (temp != null) {
                            // Each non-null member must have a non-null devInfoExt, because it is
                            // read without a check.
                            int reVolume = temp.devInfoExt.getDlnaCurrentVolume();

                            int changeVolume = 0;
                            if (true == isVolumeDown) // 减
                            {
                                if (reVolume - MusicContentPagersActivity.mPageLimit < 0)
                                    changeVolume = 0;
                                else
                                    changeVolume = reVolume - MusicContentPagersActivity.mPageLimit;
                            } else  //加
                            {
                                if (reVolume + MusicContentPagersActivity.mPageLimit > 100)
                                    changeVolume = 100;
                                else
                                    changeVolume = reVolume + MusicContentPagersActivity.mPageLimit;
                            }

                            if (WAApplication.instance.networkAvailable) {
                                temp.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                DeviceAction.setSlaveVolume(deviceItem, temp, changeVolume);
                                temp.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                temp.devInfoExt.setDlnaCurrentVolumeByLocal(changeVolume);
                            } else  //未联网情况
                            {
                                DlnaServiceProvider mMaster = ServiceManager.getInstance().getServiceByUuid(temp.uuid);
                                if (mMaster != null) {
                                    temp.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                    mMaster.setVolume(changeVolume);
                                    temp.devInfoExt.setDlnaCurrentVolumeByLocal(changeVolume);
                                    temp.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                                }
                            }

                        }
                    }
                }

            } else if (deviceItem.pendSlave.equals("slave")) {
                boolean networkAvailable = WAApplication.instance.networkAvailable;
                if (!networkAvailable) {
                    DlnaServiceProvider mSlave = ServiceManager.getInstance().getServiceByUuid(UUID);
                    if (mSlave != null) {
                        mSlave.setVolume(volume);
                        deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();

                        deviceItem.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                        deviceItem.devInfoExt.mVolumeDelayedTimer.updateStartTime();
                    }
                } else {
                    DeviceItem mMaster = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.Router);
                    LogHelper.appLogger.debug("LOCK-UI", "masterDev=" + mMaster);
                    if (mMaster != null) {
                        DeviceAction.setSlaveVolume(mMaster, deviceItem, volume);
                    }
                }

                // After either branch, the copy of this slave held by SlaveDeviceManager gets the
                // new volume locally, so that its stored value matches the one just sent.
                DeviceItem _dev = SlaveDeviceManager.getInstance().getDeviceByUuid(deviceItem.uuid);
                if (_dev != null) {
                    _dev.devInfoExt.mVolumeDelayedTimer.updateStartTime();

                    _dev.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                }
            }
        }
    }


}
