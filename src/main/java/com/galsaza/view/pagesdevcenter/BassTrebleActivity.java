/*
 * Lets the user set bass, treble, virtual surround, subwoofer and a midnight-mode switch on the
 * selected speaker. Each change is sent as a short MCU+PAS text command through the device's DLNA
 * provider, and the controls are kept in step with values stored on the selected DeviceItem.
 * Sliders send only when released and the switch sends on every change; each send first writes the
 * new value onto the device object. A StatusPoller thread started in onResume sends a GET query
 * every three seconds, then copies the device values back into the controls. Row visibility
 * changes are routed through messageHandler.
 */
package com.galsaza.view.pagesdevcenter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;

import config.ThemeColors;

import java.util.Locale;

public class BassTrebleActivity  extends Activity {
      private TextView titleView;
      private Button backButton;
      private SeekBar bassBar;
      private SeekBar trebleBar;
      private SeekBar virtualBar;
      private SeekBar subwooferBar;
      TextView trebleLabel;
      TextView bassLabel;
      private Resources resources;
      /**
       * Started in onResume and stopped and nulled in onDestroy. While it is non-null, onResume
       * does not start a second poller.
       */
      StatusPoller statusThread;
      private TextView midnightLabel;
      private Switch onOffSwitch;
      private LinearLayout subwooferLayout;
      private TextView subwooferLabel;

      /**
       * Codes 2 to 5 drive row visibility. They must stay distinct from 0 and 1, which
       * updateFromDevice uses for the switch state.
       */
      private final int msgHideVirtual =2;
      private final int msgShowVirtual =3;
      private final int msgHideSubwoofer =4;
      private final int msgShowSubwoofer =5;

      @Override
      protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          setContentView(R.layout.layout_bass_treble);
          resources = WAApplication.instance.getResources();
          initViews();
          bindListeners();
          initState();
      }

      /**
       * Copies the device's stored values into the controls. It returns early when no device is
       * selected or bass_trebleResult is empty, leaving the controls as they were.
       */
      private void updateFromDevice() {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            if (device.bass_trebleResult == null || device.bass_trebleResult.length() == 0) {
                  return;
            }

            // On A26 and A36 models the virtual row is shown only when the play medium is HDMI,
            // and the subwoofer row is always shown. Every other model hides both rows.
            if (DeviceProperty.A2xModels.isA26(device.project)
                    || DeviceProperty.A2xModels.isA36(device.project)) {

                  if (device.devInfoExt.getDlnaPlayMedium().equalsIgnoreCase("HDMI")) {
                        messageHandler.sendEmptyMessage(msgShowVirtual);
                  } else {
                        messageHandler.sendEmptyMessage(msgHideVirtual);
                  }

                  messageHandler.sendEmptyMessage(msgShowSubwoofer);
            } else {
                  messageHandler.sendEmptyMessage(msgHideVirtual);
                  messageHandler.sendEmptyMessage(msgHideSubwoofer);
            }

            int bassValue = device.bassValue;
            int trebleValue = device.trebleVlue;
            int virtualValue = device.vsValue;
            int mValue = device.mValue;
            int subwooferValue = device.subwooferValue;

            LogHelper.AppLogger.log("SOUND-UI", "bassValue: " + bassValue + "   trebleValue: " + trebleValue + "   virtualValue: " + virtualValue + "   mValue: " + mValue + "   subwooferValue: " + subwooferValue);
            // Bass, treble and subwoofer sliders run 0 to 10 for device values -5 to +5, so a
            // bassValue of -2 becomes progress 3. The virtual value is used unshifted. setProgress
            // sends nothing because the listeners act only in onStopTrackingTouch.
            bassBar.setProgress(bassValue + 5);
            trebleBar.setProgress(trebleValue + 5);
            virtualBar.setProgress(virtualValue);
            if (subwooferBar != null) {
                  subwooferBar.setProgress(subwooferValue + 5);
            }

            // An mValue of 0 unchecks the switch and any other value checks it. When this changes
            // the switch state, its listener fires and sends the matching M command back to the
            // device.
            if (mValue == 0) {
                  messageHandler.sendEmptyMessage(0);
            } else {
                  messageHandler.sendEmptyMessage(1);
            }
      }

      /**
       * Built as a field while the activity is constructed on the main thread, so its messages are
       * handled there. This lets calls made from the poller thread change view visibility. Codes 0
       * and 1 and codes 2 to 5 are checked in two separate chains.
       */
      Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                  super.handleMessage(msg);
                  if (msg.what == 0) {
                        if (onOffSwitch != null) {
                              onOffSwitch.setChecked(false);
                        }
                  } else if (msg.what == 1) {
                        if (onOffSwitch != null) {
                              onOffSwitch.setChecked(true);
                        }
                  }

                  if (msg.what == msgHideVirtual) {
                        findViewById(R.id.ll_vs).setVisibility(View.GONE);
                  } else if (msg.what == msgShowVirtual) {
                        findViewById(R.id.ll_vs).setVisibility(View.VISIBLE);
                  } else if (msg.what == msgHideSubwoofer) {
                        if (subwooferLayout != null) {
                              subwooferLayout.setVisibility(View.GONE);
                        }
                  } else if (msg.what == msgShowSubwoofer) {
                        if (subwooferLayout != null) {
                              subwooferLayout.setVisibility(View.VISIBLE);
                        }
                  }
            }
      };

      /**
       * Finds the views, sets the skinned labels and slider ranges, then applies the
       * model-dependent layout. The subwoofer views are optional and are touched only when
       * present.
       */
      public void initViews() {
          backButton = (Button) findViewById(R.id.vback);
            titleView = (TextView) findViewById(R.id.vtitle);
            bassBar = (SeekBar) findViewById(R.id.sb_bass);
            trebleBar = (SeekBar) findViewById(R.id.sb_treble);
            virtualBar = (SeekBar) findViewById(R.id.sb_vs);
            trebleLabel = (TextView) findViewById(R.id.treble);
            bassLabel = (TextView) findViewById(R.id.bass);

            midnightLabel = (TextView) findViewById(R.id.tv_mid_night);
            onOffSwitch = (Switch) findViewById(R.id.switch_onOff);

            subwooferLayout = (LinearLayout) findViewById(R.id.rl_subwoofer);
            subwooferLabel = (TextView) findViewById(R.id.subwoofer);
            subwooferBar = (SeekBar) findViewById(R.id.sb_subwoofer);

            if (trebleLabel != null) {
                  trebleLabel.setText(SkinStrings.getString("audiopro_setting_Bass"));
            }

            if (bassLabel != null) {
                  bassLabel.setText(SkinStrings.getString("audiopro_setting_Treble"));
            }

            if (subwooferLabel != null) {
                  subwooferLabel.setText(SkinStrings.getString("Subwoofer output"));
            }

            titleView.setText(SkinStrings.getString("devicelist_Bass___Treble").toUpperCase());
            // A maximum of 10 combined with the offset of 5 gives the symmetric -5 to +5 device
            // range; the virtual slider covers 0 to 3.
            bassBar.setMax(10);
            trebleBar.setMax(10);
            virtualBar.setMax(3);
            if (subwooferBar != null) {
                  subwooferBar.setMax(10);
            }

            applyModeLayout();
      }

      /**
       * Shows the subwoofer row on A26 and A36 models even before any sound data exists. Once data
       * is present, a non-HDMI medium hides the midnight label and switch. With HDMI on A26 or
       * A36, the label is set and the switch is restyled; HDMI on other models leaves both
       * untouched.
       */
      private void applyModeLayout() {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            if (DeviceProperty.A2xModels.isA26(device.project) || DeviceProperty.A2xModels.isA36(device.project)) {
                  messageHandler.sendEmptyMessage(msgShowSubwoofer);
            } else {
                  messageHandler.sendEmptyMessage(msgHideSubwoofer);
            }

            if (device.bass_trebleResult == null || device.bass_trebleResult.length() == 0) {
                  return;
            }

            String key = device.devInfoExt.getDlnaPlayMedium();
            if (!key.equalsIgnoreCase("HDMI")) {

                  midnightLabel.setVisibility(View.GONE);

                  onOffSwitch.setVisibility(View.GONE);
            } else {

                  if (DeviceProperty.A2xModels.isA26(device.project) || DeviceProperty.A2xModels.isA36(device.project)) {
                        if (midnightLabel != null) {
                              midnightLabel.setText(SkinStrings.getString("Midnight Mode(ARC)"));
                        }

                        // The switch is restyled only on Lollipop or later: the background is
                        // removed, the thumb is set, and the track is replaced by the skinned
                        // track drawable.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                              if (onOffSwitch != null) {
                                    onOffSwitch.setBackground(null);
                                    int color = ThemeColors.colorAccent;
                                    onOffSwitch.setThumbResource(R.drawable.global_switch_thumb);
                                    Drawable trackDrawable = SkinStrings.getDrawable(WAApplication.instance, 0, "global_switch_track");
                                    // The colour list is built from the secondary and accent theme
                                    // colours. If it comes back null the track keeps its untinted
                                    // drawable, and a null drawable leaves the default track in
                                    // place.
                                    ColorStateList colorStateList = SkinStrings.getColorStateList(ThemeColors.colorSecondary, color);
                                    if (colorStateList != null) {
                                          trackDrawable = SkinStrings.tintDrawable(trackDrawable, colorStateList);
                                    }
                                    if (trackDrawable != null) {
                                          onOffSwitch.setTrackDrawable(trackDrawable);
                                    }
                              }

                        }
                  }
            }
      }

      public void bindListeners() {
            backButton.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View arg0) {
                        finish();
                  }
            });

            // Sends the raw progress when the user lets go, so progress 2 becomes "MCU+PAS+V02&".
            virtualBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                  @Override
                  public void onStopTrackingTouch(SeekBar arg0) {
                        int vs = arg0.getProgress();
                        sendVirtualCommand(vs);
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar arg0) {

                  }

                  @Override
                  public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

                  }
            });

            bassBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                  @Override
                  public void onStopTrackingTouch(SeekBar arg0) {
                        int bass = arg0.getProgress();
                        // Removes the offset before sending: progress 8 gives bass 3, sent as
                        // "MCU+PAS+B03&", and progress 0 gives -5.
                        sendBassCommand(bass - 5);
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar arg0) {

                  }

                  @Override
                  public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

                  }
            });

            trebleBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                  @Override
                  public void onStopTrackingTouch(SeekBar arg0) {
                        int treble = arg0.getProgress();
                        // Uses the same -5 shift as bass: progress 5 sends 0 as "MCU+PAS+T00&".
                        sendTrebleCommand(treble - 5);
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar arg0) {

                  }

                  @Override
                  public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

                  }
            });

            if (onOffSwitch != null) {
                  onOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                              // Checked sends 1 and unchecked sends 0. This also happens when
                              // updateFromDevice changes the switch through the handler.
                              if (isChecked) {
                                    sendModeCommand(1);
                              } else {
                                    sendModeCommand(0);
                              }
                        }
                  });
            }

            if (subwooferBar != null) {
                  subwooferBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar arg0) {
                              int subwoofer = arg0.getProgress();
                              // Uses the same offset: progress 10 sends 5 as "MCU+PAS+S05&".
                              sendSubwoofer(subwoofer - 5);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar arg0) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

                        }
                  });
            }
      }

      /**
       * All five send methods work the same way. Each records the value on the selected device,
       * formats and logs the command, looks up the provider by the device uuid and sends through
       * its cancel handler. A missing provider or handler drops the command silently, but the
       * value stored on the device stays.
       */
      private void sendSubwoofer(int subwoofer) {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            WAApplication.instance.selectedDevice.subwooferValue = subwoofer;
            // Under Locale.US, %02d pads to two ASCII digits: 4 becomes "S04", while -3 already
            // fills the width and becomes "S-3".
            String command = String.format(Locale.US, "MCU+PAS+S%02d&",subwoofer);

            LogHelper.AppLogger.log("SOUND-UI", "SubWoofer  command: " + command);
            DlnaServiceProvider providerImpl = ServiceManager.getInstance().getProvider(device.uuid);
            if (providerImpl == null) {
                  return;
            }
            if(providerImpl.getCancelHandler() == null) {
                  return;
            }
            providerImpl.getCancelHandler().sendCommand(command);
      }

      private void sendModeCommand(int value) {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            WAApplication.instance.selectedDevice.mValue = value;
            // The switch passes only 0 or 1, giving "MCU+PAS+M00&" or "MCU+PAS+M01&".
            String command = String.format(Locale.US, "MCU+PAS+M%02d&", value);
            LogHelper.AppLogger.log("SOUND-UI", "MValue  command: " + command);
            DlnaServiceProvider providerImpl = ServiceManager.getInstance().getProvider(device.uuid);
            if (providerImpl == null) {
                  return;
            }
            if(providerImpl.getCancelHandler() == null) {
                  return;
            }
            providerImpl.getCancelHandler().sendCommand(command);
      }

      private void sendVirtualCommand(int value) {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            WAApplication.instance.selectedDevice.vsValue = value;
            // The value comes straight from the slider, 0 to 3, so it is always two digits, such
            // as "V03".
            String command = String.format(Locale.US, "MCU+PAS+V%02d&", value);

            LogHelper.AppLogger.log("SOUND-UI", "VIRTUAL  command: " + command);

            DlnaServiceProvider providerImpl = ServiceManager.getInstance().getProvider(device.uuid);
            if (providerImpl == null) {
                  return;
            }
            if(providerImpl.getCancelHandler() == null) {
                  return;
            }
            providerImpl.getCancelHandler().sendCommand(command);
      }

      private void sendBassCommand(int bass) {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            WAApplication.instance.selectedDevice.bassValue = bass;
            // Receives the already shifted value from -5 to +5, so 5 is formatted as "B05".
            String command = String.format(Locale.US, "MCU+PAS+B%02d&", bass);

            LogHelper.AppLogger.log("SOUND-UI", "BASS  command: " + command);

            DlnaServiceProvider providerImpl = ServiceManager.getInstance().getProvider(device.uuid);
            if (providerImpl == null) {
                  return;
            }
            if(providerImpl.getCancelHandler() == null) {
                  return;
            }
            providerImpl.getCancelHandler().sendCommand(command);
      }

      private void sendTrebleCommand(int treble) {
            DeviceItem device = WAApplication.instance.selectedDevice;
            if (device == null) {
                  return;
            }

            WAApplication.instance.selectedDevice.trebleVlue = treble;
            // The device field name trebleVlue is kept as spelled, and updateFromDevice reads the
            // same field.
            String command = String.format(Locale.US, "MCU+PAS+T%02d&", treble);

            LogHelper.AppLogger.log("SOUND-UI", "TREBLE command: " + command);
            DlnaServiceProvider providerImpl = ServiceManager.getInstance().getProvider(device.uuid);
            if (providerImpl == null) {
                  return;
            }
            if(providerImpl.getCancelHandler() == null) {
                  return;
            }
            providerImpl.getCancelHandler().sendCommand(command);
      }

      /**
       * Fills the controls once at creation from whatever the device already holds, before the
       * poller has sent any query.
       */
      public void initState() {
            updateFromDevice();
      }

      @Override
      protected void onResume() {
            super.onResume();
            // Since only onDestroy clears the field, a poller that ended early through a failed
            // lookup is not restarted on later resumes.
            if (statusThread == null) {
                  statusThread = new StatusPoller();
                  statusThread.start();
            }
      }

      @Override
      protected void onDestroy() {
            super.onDestroy();
            if (statusThread != null) {
                  // Clearing the flag lets the loop end after its current sleep and update. The
                  // thread is not interrupted.
                  statusThread.setRunning(false);
                  statusThread = null;
            }
      }

      /**
       * Polls the speaker on a background thread using the shared selected device. It stops on its
       * own when the device, provider or cancel handler cannot be found.
       */
      class StatusPoller extends Thread {
            private boolean running = true;
            private final String queryCommand = "MCU+PAS+GET&";

            public void setRunning(boolean running) {
                  this.running = running;
            }

            public void run() {
                  // Each pass sends the GET query, waits three seconds, then refreshes the
                  // controls. An exception from sending or sleeping is printed and the loop goes
                  // on, but a failed lookup returns and skips the refresh.
                  while (running) {
                        try {
                              DeviceItem device = WAApplication.instance.selectedDevice;
                              if (device == null) {
                                    return;
                              }
                              DlnaServiceProvider providerImpl = ServiceManager.getInstance().getProvider(device.uuid);
                              if (providerImpl == null) {
                                    return;
                              }
                              if(providerImpl.getCancelHandler() == null) {
                                    return;
                              }
                              providerImpl.getCancelHandler().sendCommand(queryCommand);
                              Thread.sleep(3000);
                        } catch (Exception e) {
                              e.printStackTrace();
                        }
                        // Runs on this background thread; only the visibility and switch changes
                        // go through messageHandler.
                        updateFromDevice();
                  }
            }
      }
}
