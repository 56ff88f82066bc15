/*
 * Drives a screen for creating or editing a device alarm. Three scroll wheels give the time, a
 * seek bar gives the volume, and two rows open sub-screens for music and repeat days, whose
 * choices come back through the AlbumInfoManager observer. When the view is created, the widgets
 * are bound, listeners attached, the wheels filled and then overwritten from the activity's
 * current AlarmInfo. Done stores the picked time in 24-hour form, reads the device's date and
 * time, and saveAlarm turns the chosen music source into a play-queue XML and a context key.
 * submitAlarm then either sends the alarm directly or first backs up the XML, and sendAlarm builds
 * the AlarmInfo, sharing state through fields and a 12-second loading-dialog timeout.
 */
package com.galsaza.view.alarm;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.tidal.TidalAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.alarm.bean.AlarmDaysBean;
import com.galsaza.view.alarm.bean.AlarmTimeEncoder;
import com.galsaza.view.alarm.bean.ItemPicker;
import com.galsaza.view.dlg.PlayQueueHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

public class FragAlarmSetting extends FragTabAlarmBase implements View.OnClickListener, Observer {
    /**
     * Section labels. Any of them may be missing from the layout, so every use checks for null.
     */
    TextView musicLabel;
    TextView rateLabel;
    TextView volumeLabel;
    private RelativeLayout pickerLayout;
    private RelativeLayout headerLayout;
    private View rootView;
    private PickerScrollView amPmPicker;
    private PickerScrollView hourPicker;
    private PickerScrollView minutePicker;
    private RelativeLayout musicLayout;
    private RelativeLayout rateLayout;
    private ImageView volumeIcon;
    private TextView volumeValueText;
    private SeekBar volumeSeekBar;
    private TextView musicText;
    private TextView rateText;
    private Button doneButton;
    private TextView titleText;
    private Button cancelButton;
    /**
     * The alarm context with the leading clock_N removed and the underscore after it kept.
     * applyAlarmInfo also publishes it as WAApplication.appLabel, the key under which the fetched
     * queue contents are cached.
     */
    private  String queueName;
    /**
     * Created in initData and filled by saveAlarmTime with the 24-hour hour and minute. sendAlarm
     * converts those to UTC using the device's own date and time.
     */
    private AlarmTimeEncoder alarmTimeEncoder;
    
    /**
     * Created with the fragment, so it posts to the thread that constructed it. It carries the
     * loading-dialog timeouts and the UI updates posted from device callbacks.
     */
    Handler handler = new Handler();
    /**
     * The last item picked on each wheel, set by the select listeners or by the set*Picker
     * helpers. saveAlarmTime parses their shown text.
     */
    private ItemPicker selectedAmPm;
    private ItemPicker selectedHour;
    private ItemPicker selectedMinute;
    private List<ItemPicker> amPmItems;
    private List<ItemPicker> hourItems;
    private List<ItemPicker> minuteItems;
    /**
     * Localized AM and PM labels, loaded in initViews. createAmPmItems runs later in initData and
     * needs them, and saveAlarmTime compares the picked text with amLabel.
     */
    private String amLabel = null;
    private String pmLabel = null;
    /**
     * XML for the queue to back up before the alarm is set. When it is null, submitAlarm sends the
     * alarm directly with queueKey as the context.
     */
    String playQueueXml = null;
    /**
     * The device's date and time joined by a space. It is filled from the property query when Done
     * is pressed and passed to the encoder's UTC conversion.
     */
    private String deviceDateTime = "";
    /**
     * Must be set before onCreateView. initViews reads it to show the AM/PM wheel, and
     * createHourItems reads it to choose between the 0-23 and 1-12 hour lists.
     */
    private boolean is24Hour = false;
    public void setIs24Hour(boolean is24Hour) {
        this.is24Hour = is24Hour;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers for album-info messages. onDestroy removes the registration so the manager
        // stops calling this fragment once it is destroyed.
        AlbumInfoManager.getInstance().addObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        // The inflated view is kept across onCreateView calls. When it is reused, it is first
        // detached from its old parent, because Android will not add a view that already has a
        // parent.
        if (rootView == null) {
            if (AppConfig.useNewAlarmLayout) {
                rootView = inflater.inflate(R.layout.frag_alarm_picker_layout_new, null);
            } else {
                rootView = inflater.inflate(R.layout.frag_alarm_picker_layout_new, null);
            }
        } else {
            if (rootView.getParent() != null)
                ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        // Order matters. Listeners and data need the views bound by initViews, and initData also
        // loads the existing alarm into the widgets.
        initViews();
        initListeners();
        initData();
        applyTheme();
        return rootView;
    }
    /**
     * Decides the title in initViews, how saveAlarm builds the queue key, and whether
     * applyAlarmInfo looks up a preset name. Set it before the view is created so the title
     * matches.
     */
    private boolean editMode = false; 
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }
    private boolean isEditMode() {
        return this.editMode ;
    }

    @Override
    public void onDestroy() {
        AlbumInfoManager.getInstance().deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Binds the widgets from rootView and sets the localized texts. The title and the AM/PM
     * wheel's visibility depend on editMode and is24Hour as they stand when this runs.
     */
    @Override
    public void initViews() {
        amLabel = SkinStrings.getString("alarm_AM");
        pmLabel = SkinStrings.getString("alarm_PM");
        musicLabel = (TextView) rootView.findViewById(R.id.textView11);
        if (musicLabel != null) {
            musicLabel.setText(SkinStrings.getString("alarm_Music"));
        }
        rateLabel = (TextView) rootView.findViewById(R.id.alarm_rate_text);
        if (rateLabel != null) {
            rateLabel.setText(SkinStrings.getString("alarm_Rate"));
        }
        volumeLabel = (TextView) rootView.findViewById(R.id.vtxt_volume);
        if (volumeLabel != null) {
            volumeLabel.setText(SkinStrings.getString("alarm_Volume"));
        }

        volumeIcon = (ImageView) rootView.findViewById(R.id.vdevice_select_volimg1);
        amPmPicker = (PickerScrollView) rootView.findViewById(R.id.pickerscrlllview);
        // The AM/PM wheel is not clickable. Its value is recorded by its select listener or set by
        // setAmPmPicker.
        amPmPicker.setClickable(false);
        hourPicker = (PickerScrollView) rootView.findViewById(R.id.pickerscrlllview1);
        minutePicker = (PickerScrollView) rootView.findViewById(R.id.pickerscrlllview2);
        doneButton = (Button) rootView.findViewById(R.id.vmore);
        cancelButton = (Button) rootView.findViewById(R.id.vback);
        titleText = (TextView) rootView.findViewById(R.id.vtitle);
        
        cancelButton.setText(SkinStrings.getString("alarm_Cancel"));
        doneButton.setText(SkinStrings.getString("alarm_Done"));
        doneButton.setVisibility(View.VISIBLE);
        if (!this.editMode) {
            titleText.setText(SkinStrings.getString("alarm_New_Clock").toUpperCase());
        } else {
            titleText.setText(SkinStrings.getString("alarm_Edit_clock").toUpperCase());
        }
        initPageView(this.rootView);
        

        cancelButton.setBackground(null);
        doneButton.setBackground(null);
        
        musicLayout = (RelativeLayout) rootView.findViewById(R.id.relative_music);
        rateLayout = (RelativeLayout) rootView.findViewById(R.id.relative_pinglu);
        volumeValueText = (TextView) rootView.findViewById(R.id.alarm_volume_text);
        volumeSeekBar = (SeekBar) rootView.findViewById(R.id.vdevice_select_volseeker1);
        rateText = (TextView) rootView.findViewById(R.id.choos_music_text1);
        musicText = (TextView) rootView.findViewById(R.id.choos_music_text);
        
        // The AM/PM wheel is made visible only in 12-hour mode. In 24-hour mode it keeps whatever
        // visibility the layout gives it.
        if (!is24Hour) {
            amPmPicker.setVisibility(View.VISIBLE);
        }
        // Each wheel's text size ranges between the font_20 dimension as the maximum and the
        // font_14 dimension as the minimum.
        amPmPicker.setmMaxTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_20));
        amPmPicker.setmMinTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_14));
        hourPicker.setmMaxTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_20));
        hourPicker.setmMinTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_14));
        minutePicker.setmMaxTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_20));
        minutePicker.setmMinTextSize(WAApplication.instance.getResources().getDimension(R.dimen.font_14));
        headerLayout = (RelativeLayout)rootView.findViewById(R.id.vheader);
        pickerLayout = (RelativeLayout)rootView.findViewById(R.id.picker_rel);

    }

    @Override
    public void initListeners() {
        doneButton.setOnClickListener(this);
        musicLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        // Consuming every touch on the root keeps taps from reaching whatever view lies behind
        // this fragment.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The three wheel listeners only record the picked item. Nothing goes to the device until
        // Done is pressed.
        amPmPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {
            @Override
            public void onSelect(ItemPicker pickers, int position) {
                selectedAmPm = pickers;
            }
        });
        hourPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {
            @Override
            public void onSelect(ItemPicker pickers, int position) {
                selectedHour = pickers;
            }
        });
        minutePicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {
            @Override
            public void onSelect(ItemPicker pickers, int position) {
                selectedMinute = pickers;
            }
        });
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The percentage text changes only when the user releases the thumb. Code that
                // calls setProgress must set the text itself, as applyAlarmInfo does.
                volumeValueText.setText(seekBar.getProgress() + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel asks the activity to reset its alarm state and then pops this fragment;
                // nothing is sent to the device.
                AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();

                act.resetAlarmState();
                FragmentSwitcher.popBackStack(act);
            }
        });
    }

    /**
     * Builds the three lists, hands them to the wheels and creates the encoder. It reads the
     * activity's alarm, so the fragment must be attached to an AlarmSettingMainActivity when it
     * runs.
     */
    @Override
    public void initData() {
        amPmItems = createAmPmItems();
        hourItems = createHourItems();
        minuteItems = createMinuteItems();
        alarmTimeEncoder = new AlarmTimeEncoder();
        amPmPicker.setData(amPmItems);
        hourPicker.setData(hourItems);
        minutePicker.setData(minuteItems);

        // Each wheel starts at the middle of its list. That is index 1 (PM) on AM/PM, index 6
        // ("7") of the 12-hour list or index 12 ("12") of the 24-hour list, and index 30 ("30")
        // for minutes.
        amPmPicker.setSelected(amPmItems.size() / 2);
        hourPicker.setSelected(hourItems.size() / 2);
        minutePicker.setSelected(minuteItems.size() / 2);

        AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();
        // The activity's current alarm is loaded over the defaults, so an existing alarm shows its
        // own values.
        applyAlarmInfo(act.getAlarmInfo());
    }

    /**
     * In 24-hour mode the entries are zero-padded, e.g. 5 formats as " 5" and then becomes "05",
     * so the index equals the hour. In 12-hour mode they run "1" to "12" unpadded, so the index is
     * the hour minus one, which hourToPickerIndex relies on.
     */
    private List<ItemPicker> createHourItems() {
        List<ItemPicker> hourItems = new ArrayList<ItemPicker>();
        if (is24Hour) {
            for (int i = 0; i < 24; i++) {
                String hour = String.format("%2s", i);
                hour = hour.replace(" ", "0");
                hourItems.add(new ItemPicker(hour));
            }
        } else {
            for (int i = 1; i <= 12; i++) {
                hourItems.add(new ItemPicker(String.valueOf(i)));
            }
        }
        return hourItems;
    }

    /**
     * Sixty entries from "00" to "59", so an entry's index equals its minute value, which
     * setMinutePicker relies on.
     */
    private List<ItemPicker> createMinuteItems() {
        List<ItemPicker> items = new ArrayList<ItemPicker>();
        for (int i = 0; i < 60; i++) {
            if (i < 10 && i >= 0) {
                items.add(new ItemPicker("0" + i));
            } else {
                items.add(new ItemPicker("" + i));
            }
        }
        return items;
    }

    /**
     * AM sits at index 0 and PM at index 1; setAmPmPicker and setHourPicker rely on this order.
     */
    private List<ItemPicker> createAmPmItems() {
        List<ItemPicker> items = new ArrayList<ItemPicker>();
        items.add(new ItemPicker(amLabel));
        items.add(new ItemPicker(pmLabel));
        return items;
    }

    /**
     * Tints the volume icon with the accent color, colors the labels black and styles the seek
     * bar. When AppConfig.useOverlayTextColor is on, the wheels and labels are recolored with the
     * overlay color, replacing the black.
     */
    protected void applyTheme() {

        Drawable volumeImage = SkinStrings.tint(SkinStrings.wrap(WAApplication.instance.getResources().getDrawable(R.drawable.devicemanage_alarmsetting_002_an)),
                SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorAccent));

        if (volumeIcon != null && volumeImage != null) {
            volumeIcon.setImageDrawable(volumeImage);
        }

        if (musicLabel != null) {
            musicLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (rateLabel != null) {
            rateLabel.setTextColor(ThemeColors.colorBlack);
        }
        if (volumeLabel != null) {
            volumeLabel.setTextColor(ThemeColors.colorBlack);
        }
        applyVolumeSeekBarStyle();

        View vEmpty = rootView.findViewById(R.id.v_empty_1);
        if (vEmpty != null)
            vEmpty.setBackgroundColor(Color.TRANSPARENT);

        if (AppConfig.useOverlayTextColor) {

            if (hourPicker != null) {
                hourPicker.setTextColor(ThemeColors.colorOverlay);
            }
            if (minutePicker != null) {
                minutePicker.setTextColor(ThemeColors.colorOverlay);
            }
            if (amPmPicker != null) {
                amPmPicker.setTextColor(ThemeColors.colorOverlay);
            }
            if (musicLabel != null) {
                musicLabel.setTextColor(ThemeColors.colorOverlay);
            }
            if (rateLabel != null) {
                rateLabel.setTextColor(ThemeColors.colorOverlay);
            }
            if (volumeLabel != null) {
                volumeLabel.setTextColor(ThemeColors.colorOverlay);
            }
        }
    }

    /**
     * Replaces the seek bar track with a flat layered drawable: gray background and
     * secondary-progress layers under a primary-colored progress layer.
     */
    private void applyVolumeSeekBarStyle() {
        if (volumeSeekBar == null)
            return;

        Drawable bg = new ColorDrawable(WAApplication.appResources.getColor(R.color.gray));
        Drawable secondaryProgress = new ColorDrawable(WAApplication.appResources.getColor(R.color.gray));
        Drawable progress = new ColorDrawable(ThemeColors.colorPrimary);

        // The SeekBar sets the level of the layer whose id is progress from its value. A
        // left-anchored ScaleDrawable with width scale 1 draws that fraction of the width from the
        // left, and a height scale of -1 leaves the height unscaled.
        ScaleDrawable progressClip = new ScaleDrawable(progress, Gravity.LEFT, 1, -1);
        Drawable[] layers = { bg, secondaryProgress, progressClip };
        LayerDrawable progressDrawable = new LayerDrawable(layers);
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);

        // The new drawable starts with empty bounds. Copying the old drawable's bounds gives it
        // the track's current size.
        Rect bounds = volumeSeekBar.getProgressDrawable().getBounds();
        volumeSeekBar.setProgressDrawable(progressDrawable);
        volumeSeekBar.getProgressDrawable().setBounds(bounds);
    }

    @Override
    public void onClick(View v) {
        // The host must be an AlarmSettingMainActivity, or this cast throws.
        AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();
        // Done first stores the picked time, then asks the device for its date and time. The alarm
        // is saved only inside that reply, because the UTC conversion needs it. With no selected
        // device, nothing is sent.
        if (v == doneButton) {
            saveAlarmTime();
            DeviceItem selDev = WAApplication.instance.selectedDevice;
            if (selDev == null)
                return;
            DeviceActions.getDeviceProperty(selDev, new DeviceActions.PropertyCallback() {
                @Override
                public void onSuccess(String path, DeviceProperty result) {
                    deviceDateTime = result.date + " " + result.time;
                    saveAlarm();
                }

                @Override
                public void onFailure(Throwable error) {
                    // If the device time cannot be read, the alarm is not saved and the screen
                    // stays open.
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alarm_Set_fail"));
                }
            });
        } else if (v == musicLayout) {
            FragmentSwitcher.addFragment(act, R.id.vfrag, new FragAlarmMusicChooser(), true);
        } else if (v == rateLayout) {
            // The repeat chooser is seeded with the activity's current day selection before it is
            // shown.
            FragAlarmRateChooser f1 = new FragAlarmRateChooser();

            f1.applyRateSettings(act.getAlarmData());
            FragmentSwitcher.addFragment(act, R.id.vfrag, f1, true);
        }
    }

    /**
     * Reads the wheels and writes a 24-hour time to the encoder. In 12-hour mode: 12 AM gives 0, 7
     * AM gives 7, 12 PM gives 12 and 7 PM gives 19. A minute of "05" parses to 5, so the encoder
     * gets unpadded strings such as "7" and "5".
     */
    private void saveAlarmTime() {
        int hour = Integer.valueOf(selectedHour.getShowContent());
        int minute = Integer.valueOf(selectedMinute.getShowContent());
        // Convert the 12-hour picker values to a 24-hour value
        if (!is24Hour) {
            // Any picked text other than amLabel is treated as PM.
            if (selectedAmPm.getShowContent().equals(amLabel)) {
                if (hour == 12) {
                    hour = 0;
                }
            } else {
                if (hour == 12) {
                    hour = 12;
                } else {
                    hour = hour + 12;
                }
            }
        }
        AppLogger.log("MUZO-UI", String.format("ALARM hour: %d  minute:%d", hour, minute));
        alarmTimeEncoder.setHour(String.valueOf(hour));
        alarmTimeEncoder.setMinute(String.valueOf(minute));

      
    }

  
    /**
     * Fills the widgets from an existing alarm: repeat text, volume, music name, queue name and
     * the time wheels. The first exception inside the try skips the remaining steps and shows a
     * failure toast. The preset lookup below runs either way.
     */
    private void applyAlarmInfo(AlarmInfo info) {
        try {
            AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();

            rateText.setText(describeRepeat(act.getAlarmData()));
            int vol = getAlarmVolume(info);
            volumeValueText.setText(vol + "%");
            volumeSeekBar.setProgress(vol);
            // The alarm context holds the queue name behind a "clock_N" prefix
            String context = info.getContext().replaceAll("clock_\\d[_]?", "");
            musicText.setText(context);
           // For a context of "clock_1_MyList", the displayed text drops "clock_1_" and shows
           // "MyList", while queueName drops only "clock_1" and keeps "_MyList".
           queueName=info.getContext().replaceAll("clock_\\d", "");
           WAApplication.appLabel =queueName;
           AppLogger.log("MUZO-UI","current queueName= "+queueName);
           // The queue's current contents are fetched and cached in stringCache under queueName.
           // sendAlarm reads them back through appLabel and backs them up again after the alarm is
           // set.
           PlaybackService.browseQueue(WAApplication.instance.selectedDevice, queueName,
                   new PlaybackService.QueueContextCallback() {
                       @Override
                       public void  onSuccess(String queueContext) {
                           WAApplication.stringCache.put(queueName,queueContext);
                           AppLogger.log("MUZO-UI","save queueName   queueContext = "+queueName+"    ");
                       }

                       @Override
                       public void onFailure(Throwable arg0) {
                             arg0.printStackTrace();
                           	AppLogger.log("MUZO-UI","queueName_queueContext browseQueue   onFailed  "+arg0.getMessage());
                       }
                   });
            // The local time is expected as a date, a space, then hours:minutes. For example, a
            // time part of "07:30:00" sets the hour wheel from "07" and the minute wheel from
            // "30". A value with no space or no colon leaves the wheels at their defaults.
            String locTime = info.getLocalTime();
            AppLogger.log("MUZO-UI",String.format("ALARM locTime: %s",locTime));
            String spaceStr = String.valueOf(' ');
            if (locTime != null && locTime.contains(spaceStr) && locTime.contains(":")) {
                String timePart = locTime.split(spaceStr)[1];
                setHourPicker(timePart.split(":")[0]);
                setMinutePicker(timePart.split(":")[1]);
            }
    
        } catch (Exception e) {
            e.printStackTrace();
            WAApplication.instance.showToast(null, true, SkinStrings.getString("alarm_Fail"));
        }
        // A context of at most two characters is a preset number
        if (editMode) { 
            // This check runs only in edit mode, and it also runs after a failure above because it
            // sits outside the try.
            if (info.getContext() != null && info.getContext().length() <= 2) {
                fetchQueueItem(info);
            }
        }
    }

    /**
     * Shows the loading dialog and fetches the device's preset list to turn a preset-number
     * context into a display name. A posted 10-second runnable hides the dialog if no reply comes.
     * Either reply hides the dialog and clears every pending handler callback, including that
     * timeout.
     */
    private void fetchQueueItem(final AlarmInfo info) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);
        PlaybackService.browsePresets(WAApplication.instance.selectedDevice, new PlaybackService.PresetListCallback() {

            @Override
            public void onSuccess(final List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> playList) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (handler == null)
                    return;
                handler.removeCallbacksAndMessages(null);

                // The name is applied through the handler, so the text view is updated on the
                // handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        DeviceItem dev = WAApplication.instance.selectedDevice;

                        // The preset list is cut to the device's preset key count, which is capped
                        // at AppConfig.maxPresetCount.
                        int preset = dev.devStatus.preset_key;
                        if (preset > AppConfig.maxPresetCount)
                            preset = AppConfig.maxPresetCount;
                        List<org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem> playList1 = PlayQueueHelper.limitPresets(playList, preset);
                        try {
                            // Presets are numbered from 1, so context "3" selects index 2 and "0"
                            // is clamped to index 0. A non-numeric context or an index past the
                            // end throws and is ignored, leaving the music text as applyAlarmInfo
                            // set it.
                            int preset_key = Integer.parseInt(info.getContext()) - 1;
                            if (preset_key < 0)
                                preset_key = 0;
                            org.teleal.cling.support.playqueue.callback.keymapping.KeyMappingItem playItem = playList1.get(preset_key);
                            musicText.setText(PlayQueueHelper.getPresetName(playItem.name));
                        } catch (Exception e) {
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable arg0) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                handler.removeCallbacksAndMessages(null);
            }
        });
    }


    /**
     * Starts from the selected device's current DLNA volume, or 0 when no device is selected. The
     * alarm's own volume replaces it when that parses as an integer: "35" gives 35, while a null
     * or "abc" volume keeps the starting value.
     */
    private int getAlarmVolume(AlarmInfo info) {
        int vol = 0;
        DeviceItem item = WAApplication.instance.selectedDevice;
        if (item != null)
            vol = item.devInfoExt.getDlnaCurrentVolume();
        try {
            vol = Integer.parseInt(info.getVolume());
        } catch (Exception e) {

        }
        return vol;
    }

    /**
     * Builds the repeat text: Once, Everyday, or a comma-separated list of day names. Day index i
     * uses weeks[i+1] for i below 6 and weeks[0] for i = 6, and each entry is itself looked up as
     * a string key. For example, days 0 and 6 give getString(weeks[1]) + "," +
     * getString(weeks[0]). The trailing comma is then removed.
     */
    public static String describeRepeat(AlarmDaysBean alarmDays) {
        StringBuffer sb = new StringBuffer();
        if (alarmDays.isOnce()) {
            sb.append(SkinStrings.getString("alarm_Once"));
        } else if (alarmDays.isEveryday()) {
            sb.append(SkinStrings.getString("alarm_Everyday"));
        } else {
            String[] weeks = SkinStrings.getStringArray("alarm_Rate_Weeks");
            for (int i = 0; i < weeks.length; i++) {
                if (alarmDays.isDaySelected(i)) {
                    if (i < 6) {
                        sb.append(SkinStrings.getString(weeks[i + 1]) + ",");
                    } else {
                        sb.append(SkinStrings.getString(weeks[0]) + ",");
                    }
                }
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }
    /**
     * The alarm name, the context key sent to the device, and the queue list name, all filled by
     * saveAlarm and read by submitAlarm. queueId keeps the first key even when a source branch
     * changes queueKey.
     */
    String contextName = null;
    String queueKey = null;
    String queueId = null;
    /**
     * The failure toast text, loaded at the start of each save and passed down to the callbacks.
     */
    String setFailMessage;
    /**
     * Hides the loading dialog. submitAlarm posts it with a 12-second delay as a timeout, and each
     * finishing path removes it.
     */
    private Runnable dismissRunnable = new Runnable() {

        @Override
        public void run() {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };

    /**
     * Works out the alarm context key and, for each music source, the play-queue XML, then calls
     * submitAlarm. In edit mode without new music, the existing context is reused; a new alarm
     * without music shows a toast and stops. A source name not handled below, or data of another
     * type, reaches no submitAlarm call, so nothing is sent and no dialog appears.
     */
    private void saveAlarm() {
        // Clears a timeout left from an earlier attempt before a new one is posted.
        handler.removeCallbacks( dismissRunnable);
        setFailMessage = SkinStrings.getString("alarm_Set_fail");
        AlarmSettingMainActivity actAlarm = (AlarmSettingMainActivity) getActivity();
        AlarmMusicItem musicItem = actAlarm.getSelectedItem();
        contextName = actAlarm.getAlarmName();
        boolean keyMap = false;
 
        if (isEditMode()) {
            if (musicItem != null) {
                // The key is the alarm name, an underscore and the music name. For example, name
                // clock_1 with music Jazz gives clock_1_Jazz, which applyAlarmInfo later shows as
                // Jazz.
                queueKey = contextName + "_" + musicItem.getName();
            } else {
                queueKey = actAlarm.getAlarmInfo().getContext();
            }
        } else {
            if (musicItem == null) {
               
                String content = SkinStrings.getString("alarm_Content_is_empty__please_choose_a_valid_music");
                WAApplication.instance.showToast(getActivity(), true, content);

                return;
            }
            queueKey = contextName + "_" + musicItem.getName();
        }
        // queueId keeps this key as the XML list name, because the preset and Douban branches
        // overwrite queueKey with a different context.
        queueId = queueKey;

        String srcName = null;
        if (musicItem != null) {
            srcName = musicItem.getSource();
        }
        if (srcName != null) {

            // Local music: the item carries a list of albums and a search URL. Without data,
            // nothing is submitted.
            if (srcName.equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.MY_MUSIC)) { 
                String idurl = musicItem.getSearchUrl();
                List<AlbumInfo> alist;
                if (musicItem.getData() != null) {
                    alist = (List<AlbumInfo>) musicItem.getData();

                    playQueueXml = PlayListXmlBuilder.modelPlaylistXml(new org.teleal.cling.support.playqueue.callback.model.PlayListInfo(queueId, srcName, idurl), alist);
                    submitAlarm(false);
                }
                
                
            } else if (srcName.equals("MyFavouriteQueue")) {
                // Favourites: a single album goes into a custom playlist, with its playUri as the
                // list URL.
                if (musicItem.getData() instanceof AlbumInfo) {
                    AlbumInfo album = (AlbumInfo) musicItem.getData();
                    List<AlbumInfo> alist = new ArrayList<AlbumInfo>();
                    alist.add(album);
                    playQueueXml = PlayListXmlBuilder.modelCustomPlaylistXml(new org.teleal.cling.support.playqueue.callback.model.PlayListInfo(queueId, srcName, album.playUri), alist);
                    submitAlarm(false);
                }

            } else if (srcName.equals("PresetSongs")) {
                // No queue is built. The alarm plays a device preset, using the item's index as
                // the context and the key-map method.
                playQueueXml = null;
                keyMap = true;
                queueKey = String.valueOf(musicItem.getIndex());
                submitAlarm(keyMap);

            } else if (srcName.equals("iHeartRadio")) {
                // Only the preset search URL and the selected device's logged-in user go into the
                // XML; no track list is sent.
                if (musicItem.getData() instanceof IHeartRadioAlbumInfo) {
                    IHeartRadioAlbumInfo radio = (IHeartRadioAlbumInfo) musicItem.getData();
                    org.teleal.cling.support.playqueue.callback.model.PlayListInfo queueInfo = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo(queueId, srcName, radio.presetSearchUrl);
                    queueInfo.loginUsername = IHeartRadioUserManager.getInstance().getUser(WAApplication.instance.selectedDevice.uuid).name;
                    playQueueXml = PlayListXmlBuilder.modelLoginPlaylistXml(queueInfo, null);
                    submitAlarm(keyMap);
                }

            } else if (srcName.equals("TuneIn")) {
                // The TuneIn list is wrapped as a custom radio source named after queueKey, with
                // playback starting at index 0. The newTuneIn branch below does the same under its
                // own source name.
                if (musicItem.getData() != null) {
                    if (musicItem.getData() instanceof ArrayList<?>) {
                        List alist = (List) musicItem.getData();
                        SourceItemBase base = new SourceItemBase();
                        base.Name = queueKey;
                        base.Source = "TuneIn";
                        base.SearchUrl = musicItem.getSearchUrl();
                        base.isRadio = true;
                        base.bCustomList = true;
                        playQueueXml = PlayListXmlBuilder.toPlaylistXmlWithIndex(base, alist, 0);
                        keyMap = false;
                        submitAlarm(keyMap);
                    }
                }

            } else if (srcName.equals("newTuneIn")) {
                if (musicItem.getData() != null) {
                    if (musicItem.getData() instanceof ArrayList<?>) {
                        List alist = (List) musicItem.getData();
                        SourceItemBase base = new SourceItemBase();
                        base.Name = queueKey;
                        base.Source = "newTuneIn";
                        base.SearchUrl = musicItem.getSearchUrl();
                        base.isRadio = true;
                        base.bCustomList = true;
                        playQueueXml = PlayListXmlBuilder.toPlaylistXmlWithIndex(base, alist, 0);
                        keyMap = false;
                        submitAlarm(keyMap);
                    }
                }

            } else if (srcName.equals("Qingtingfm")) {
                if (musicItem.getData() != null) {
                    if (musicItem.getData() instanceof MusicSourceContent) {
                        // The content's own source object is renamed to queueKey and marked as a
                        // custom list in place, so the chosen item itself is modified.
                        MusicSourceContent msc = (MusicSourceContent) musicItem.getData();
                        SourceItemBase base = msc.source;
                        base.Name = queueKey;
                        base.bCustomList = true;
                        playQueueXml = PlayListXmlBuilder.toPlaylistXmlWithIndex(base, msc.items, 0);
                        keyMap = false;
                        submitAlarm(keyMap);
                    }
                }

            }else if (srcName.equals("Douban")) {
                // No XML is built. The music name alone becomes the context, and the alarm plays
                // it with the queue method.
                playQueueXml = null;
                queueKey = musicItem.getName();
                keyMap = false;
                submitAlarm(keyMap);

            } else if (srcName.equals("Rhapsody")) {
                if (musicItem.getData() != null) {
                    if (musicItem.getData() instanceof org.teleal.cling.support.playqueue.callback.model.PlayListInfo) {
                        // The item's PlayListInfo is modified in place to carry the queue name,
                        // the source name and the selected device's account user.
                        org.teleal.cling.support.playqueue.callback.model.PlayListInfo alist =(org.teleal.cling.support.playqueue.callback.model.PlayListInfo) musicItem.getData();
                        alist.listName = queueId;
                        alist.sourceName = "Rhapsody";
                        alist.loginUsername = RhapsodyAccountManager.getInstance().getUserInfo(WAApplication.instance.selectedDevice.uuid, "Rhapsody").username;
                        playQueueXml = PlayListXmlBuilder.modelLoginPlaylistXml(alist, null);
                        keyMap = false;
                        submitAlarm(keyMap);
                    }
                }

            } else  if (srcName.equalsIgnoreCase("Tidal")) {
                if (musicItem.getData() != null) {
                    // Tidal accepts either a PlayListInfo, reused as in the Rhapsody branch, or a
                    // MusicSourceContent. From the latter, a new PlayListInfo is built with the
                    // source's search URL and the item list.
                    if (musicItem.getData() instanceof org.teleal.cling.support.playqueue.callback.model.PlayListInfo) {
                        org.teleal.cling.support.playqueue.callback.model.PlayListInfo alist =(org.teleal.cling.support.playqueue.callback.model.PlayListInfo) musicItem.getData();
                        alist.listName = queueId;
                        alist.sourceName = "Tidal";
                        alist.loginUsername = TidalAccountManager.getInstance().getUserInfo(WAApplication.instance.selectedDevice.uuid).username;

                        playQueueXml = PlayListXmlBuilder.modelLoginPlaylistXml(alist, null);
                        keyMap = false;
                        submitAlarm(keyMap);
                    } else if (musicItem.getData() instanceof MusicSourceContent) {
                    	
                        MusicSourceContent item = ((MusicSourceContent) musicItem.getData());
                        SourceItemBase source = item.source;
                        org.teleal.cling.support.playqueue.callback.model.PlayListInfo playListItem = new org.teleal.cling.support.playqueue.callback.model.PlayListInfo();
                        playListItem.searchUrl = source.SearchUrl;
                        playListItem.listName = queueId;
                        playListItem.sourceName = "Tidal";
                        playListItem.loginUsername = TidalAccountManager.getInstance().getUserInfo(WAApplication.instance.selectedDevice.uuid).username;

                        playQueueXml = PlayListXmlBuilder.modelLoginPlaylistXml(playListItem, item.items);
                        
                        keyMap = false;

                        submitAlarm(keyMap);

                    }
                }

            }  else  if (srcName.equalsIgnoreCase("Ximalaya") ||srcName.equalsIgnoreCase("QQFM")) {
                     if (musicItem.getData() != null) {
                        if (musicItem.getData() instanceof MusicSourceContent) {
                        	
                            // Same pattern as Qingtingfm: the shared source object is renamed and
                            // marked as custom, and the items start at index 0.
                            MusicSourceContent item = ((MusicSourceContent) musicItem.getData());
                            SourceItemBase source = item.source;
                            source.Name=queueKey;
                            source.bCustomList = true;
                            playQueueXml = PlayListXmlBuilder.toPlaylistXmlWithIndex(source, item.items, 0);
                            keyMap = false;
                            submitAlarm(keyMap);

                        }
                    }

            }  else  if (srcName.equalsIgnoreCase("Deezer")) {

                if (musicItem.getData() != null) {
                    if (musicItem.getData() instanceof MusicSourceContent) {

                        // Only an empty playlist for the source is sent, and it is not marked as a
                        // custom list.
                        MusicSourceContent item = ((MusicSourceContent) musicItem.getData());
                        SourceItemBase source = item.source;
                        source.Name = queueKey;
                        source.bCustomList = false;
                        playQueueXml = PlayListXmlBuilder.toEmptyPlaylistXml(source);
                        keyMap = false;
                        submitAlarm(keyMap);

                    }
                }

            } else if (srcName.equalsIgnoreCase("UPnPServer")) {
                if (musicItem.getData() != null) {
                    if (musicItem.getData() instanceof MusicSourceContent) {
                        // The source name gets the alarm name as a prefix, and both LastPlayIndex
                        // and the start index come from the item's index, so playback begins at
                        // the chosen track. queueKey stays the alarm name plus the music name.
                        MusicSourceContent item = ((MusicSourceContent) musicItem.getData());
                        SourceItemBase source = item.source;
                        source.Name = contextName + "_" + source.Name ;
                        source.bCustomList = true;
                        source.LastPlayIndex = String.valueOf(musicItem.getIndex());
                        playQueueXml = PlayListXmlBuilder.toPlaylistXmlWithIndex(source, item.items, musicItem.getIndex());
                        keyMap = false;
                        submitAlarm(keyMap);
                    }

                }
            } 

        } else {
            // Reached when there is no source. In edit mode without new music, queueKey is the
            // existing context. A key of one or two characters is treated as a preset number and
            // played by key map; any other key, including null, uses the queue method.
            keyMap = queueKey != null && queueKey.length() <= 2 ? true : false;
            submitAlarm(keyMap);
        }
    }

    /**
     * Posts the 12-second timeout and shows the loading dialog. It then sends the alarm directly
     * when there is no XML, or backs up the XML first. An exception while starting the request
     * shows the failure toast, hides the dialog, leaves the screen and resets the album manager.
     */
    private void submitAlarm(final boolean keyMap) {
        final DlnaServiceProvider service = AlarmSettingMainActivity.getDeviceService();
        handler.postDelayed(dismissRunnable, 12000);
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);

        try {
            if (playQueueXml == null) {
                sendAlarm(service, contextName, queueKey, keyMap, setFailMessage);
            } else {
                prepareAndSend(service, playQueueXml, contextName, queueKey, setFailMessage);

            }
        } catch (Exception e) {
            WAApplication.instance.showToast(getActivity(), true, setFailMessage);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            FragmentSwitcher.popBackStack(getActivity());
            AlbumInfoManager.getInstance().reset();
        }
    }

    /**
     * The queue XML is uploaded first, and the alarm is set only after the upload succeeds, with
     * the queue method. On failure the alarm is not sent and the screen stays open.
     */
    private void prepareAndSend(final DlnaServiceProvider service, String playQueueXml, final String contextName, final String queueKey,final String setFailMessage) {
        service. backUpQueue(playQueueXml, new ServiceCallback() {
            @Override
            public void onSuccess(Map response) {
                sendAlarm(service, contextName, queueKey, false, setFailMessage);
            }

            @Override
            public void onFailure(Throwable error) {
               WAApplication.instance.showToast(null, true, setFailMessage);
               handler.removeCallbacks( dismissRunnable);
                WAApplication.instance .toggleLoadingDialog(getActivity(), false, null);
            }
        });
    }


    /**
     * Sends the given queue contents for backup and only logs the result; callers do not wait for
     * it.
     */
    private void createBackupQueue(final DlnaServiceProvider service, String contextName ,String k) {

        service. backUpQueue(contextName, new ServiceCallback() {
            @Override
            public void onSuccess(Map response) {
                	AppLogger.log("MUZO-UI","makeDlnaBackUpQueue success ");
            }

            @Override
            public void onFailure(Throwable error) {
            	AppLogger.log("MUZO-UI","makeDlnaBackUpQueue failure ");
            }
        });
    }

    /**
     * Builds the AlarmInfo from this screen and the activity, then sets it on the device service.
     * The method is PlayKeyMap for a preset key and PlayQueue otherwise.
     */
    private void sendAlarm(DlnaServiceProvider service, String contextName, String k, boolean keyMap, final String setFailMessage) {
        final AlarmSettingMainActivity actAlarm = (AlarmSettingMainActivity) getActivity();
        final DlnaServiceProvider provider = service;
        AlarmInfo alarm = new AlarmInfo();
        alarm.setName(contextName);
        if (keyMap) {
            alarm.setMethod(AlarmInfo.AlarmMethod.PlayKeyMap);
        } else {
            alarm.setMethod(AlarmInfo.AlarmMethod.PlayQueue);
        }
        int progress = volumeSeekBar.getProgress();
        AppLogger.log("MUZO-UI",String.format("ALARM Progress: %d",progress));
        // A volume of 0 is sent as 50. For example, progress 0 sends 50 and progress 35 sends 35.
        alarm.setVolume(progress == 0 ? 50 : progress);
        alarm.setEnable(AlarmInfo.AlarmEnable.Enable);
        alarm.setContext(k);
        AlarmDaysBean daysOfWeek = actAlarm.getAlarmData();
        // Any day selection other than once is sent with the EveryDay trigger. The chosen day set
        // goes in separately through setDaysSpecial.
        if (daysOfWeek.isOnce()) {
            alarm.setTrigger(AlarmInfo.AlarmTrigger.Once);
        } else {
            alarm.setTrigger(AlarmInfo.AlarmTrigger.EveryDay);
        }
        alarm.setDaysSpecial(daysOfWeek.getDaysSpecial());
        // The encoder converts the hour and minute stored on Done to UTC using the device's date
        // and time read at that moment.
        String sendTime = alarmTimeEncoder.toUtcTime(WAApplication.instance, deviceDateTime);
        AppLogger.log("MUZO-UI",String.format("ALARM sendTime: %s",sendTime));
        alarm.setUTCTime(sendTime);
        if (provider != null) {
            // Both replies remove the timeout, back up the queue contents cached under appLabel,
            // hide the dialog, show a toast and leave the screen. Only the success path resets the
            // album manager.
            provider.setAlarm(alarm, new ServiceCallback() {
                @Override
                public void onSuccess(Map response) {
                 
                 
                  handler.removeCallbacks( dismissRunnable);
                  
                    // This local variable shadows the field and holds the cached queue contents,
                    // not the alarm name.
                    String contextName=WAApplication.stringCache.get(WAApplication.appLabel);
                    AppLogger.log("MUZO-UI","Alarm save "+WAApplication.appLabel);
                    

                    createBackupQueue(provider, contextName,"");
                  
                    WAApplication.instance. toggleLoadingDialog(getActivity(), false, null);
                    

        			String cont = SkinStrings.getString("alarm_Successfully_Set");
 
        			WAApplication.instance.showToast(getActivity(), true, cont);
        			
        			
                    FragmentSwitcher.popBackStack(getActivity());
                    AlbumInfoManager.getInstance().reset();
                }

                @Override
                public void onFailure(Throwable error) {
                    error.printStackTrace();

                    String contextName=WAApplication.stringCache.get(WAApplication.appLabel);
                    
                    createBackupQueue(provider,contextName,"");
                    
                    handler.removeCallbacks( dismissRunnable);
                    WAApplication.instance.showToast(getActivity(), true, setFailMessage);
                    WAApplication.instance. toggleLoadingDialog(getActivity(), false, null);
                    FragmentSwitcher.popBackStack(getActivity());
                }
            });
        } else {
            // Without a device service, the failure toast is shown, the dialog is hidden and the
            // screen stays open.
            handler.removeCallbacks( dismissRunnable);
            WAApplication.instance.showToast(getActivity(), true, setFailMessage);
            WAApplication.instance. toggleLoadingDialog(getActivity(), false, null);
        }
    }

    /**
     * Only AlbumInfoMessage payloads are handled; other notifications are ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (data instanceof AlbumInfoMessage) {
            final AlbumInfoMessage msg = (AlbumInfoMessage) data;
            handleAlbumMessage(msg);
        }
    }

    /**
     * Reflects choices made on the sub-screens. A null rootView means the view was never built, so
     * there is nothing to update. Repeat changes re-read the days from the activity rather than
     * the message and set the text on the calling thread; music changes are posted through the
     * handler.
     */
    private void handleAlbumMessage(final AlbumInfoMessage msg) {

        if (rootView == null)
            return;
        if (msg.getType() == MessageAlbumType.TYPE_ALARM_CONTEXT_CHANGED) {
            final Object senderObject = msg.getData();
            if (senderObject == null) {
                return;
            }
            if (senderObject instanceof AlarmDaysBean) {
                if (rateText != null) {
                    AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();
                    rateText.setText(describeRepeat(act.getAlarmData()));
                }
            } else if (senderObject instanceof AlarmMusicItem) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        AlarmMusicItem musicItem = (AlarmMusicItem) senderObject;
                        musicText.setText(PlayQueueHelper.getPresetName(musicItem.getName()));
                    }
                });

            }
        }
    }

    /**
     * Positions the hour wheel from a 24-hour string and updates the selected items. In 12-hour
     * mode: "07" gives index 6, item "7", AM; "19" gives index 6, item "7", PM; "00" gives index
     * 11, item "12", AM; "12" gives index 11, item "12", PM. In 24-hour mode the item keeps the
     * raw string.
     */
    private void setHourPicker(String hour) {
        int selectedHour = Integer.valueOf(hour);
        int pickIndex = hourToPickerIndex(selectedHour);
        this.hourPicker.setSelected(pickIndex);
        if (is24Hour) {
            this.selectedHour = new ItemPicker(String.valueOf(hour));
        } else {
            this.selectedHour = hourToPickerItem(selectedHour);
            if (selectedHour >= 12) {
                setAmPmPicker(1);
            } else {
                setAmPmPicker(0);
            }
        }
    }

    /**
     * Maps a 24-hour value to its position in the hour list. For example, 13 maps to 0 ("1"), 23
     * to 10 ("11") and 1 to 0.
     */
    private int hourToPickerIndex(int hour) {
        if (is24Hour) {
            return hour;
        }
        if (hour >= 12) {
            if (hour == 12) {
                return 11;
            }
            return hour - 12 - 1;
        } else {
            if (hour == 0) {
                return 11;
            }
            return hour - 1;
        }
    }

    /**
     * Maps a 24-hour value to its 12-hour label: 0 and 12 both become "12", and 13 to 23 become
     * "1" to "11".
     */
    private ItemPicker hourToPickerItem(int hour) {
        String hourStr;
        if (hour >= 12) {
            if (hour == 12) {
                hourStr = "12";
            } else {
                hourStr = String.valueOf(hour - 12);
            }
        } else {
            if (hour == 0) {
                hourStr = "12";
            } else {
                hourStr = String.valueOf(hour);
            }
        }
        return new ItemPicker(hourStr);
    }

    /**
     * The minute value is used directly as the index. The stored item is zero-padded to match the
     * list, so "5" becomes " 5" and then "05".
     */
    private void setMinutePicker(String minute) {
        int selectedMinute = Integer.valueOf(minute);
        this.minutePicker.setSelected(selectedMinute);
        minute = String.format("%2s", minute);

        minute = minute.replace(" ", "0");
        this.selectedMinute = new ItemPicker(minute);
    }

    /**
     * Index 0 means AM and index 1 means PM, matching the order in createAmPmItems.
     */
    private void setAmPmPicker(int pickIndex) {
        this.amPmPicker.setSelected(pickIndex);
        String amPmStr;
        if(pickIndex == 0){
            amPmStr = amLabel;
        }else{
            amPmStr = pmLabel;
        }
        this.selectedAmPm = new ItemPicker(amPmStr);
    }

}
