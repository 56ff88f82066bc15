/*
 * List adapter for an options dialog that maps each item's type string to one of six row kinds and
 * builds a different row for each. Plain option rows and the home-network light and fan rows reuse
 * recycled views through ViewHolder tags. Timer rows are inflated fresh each time and are found
 * again later by string tags through the shared ListView. Light and fan switches read cached
 * status per device uuid and send on/off commands on a background thread. The sleep timer and beep
 * switches report changes through optionListener, and the sleep timer also shifts the ListView
 * vertically by a height it measures at first layout.
 */
package com.galsaza.view.dlg.dlg_options;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.zentalia.uart.client.PlayerClient;
import com.zalsabex.SkinStrings;
import com.views.view.seekbar.rbalarm.AlarmRangeBar;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.view.pagesdevcenter.iotlightsetting.homenetwerks.HomeNetworksResponse;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IotLightCommands;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The Class SettingOptionsAdapter.
 */
public class SettingOptionsAdapter extends BaseAdapter {

    /**
     * The context.
     */
    private Context context = null;

    /**
     * The items.
     */
    private List<DlgPopupOptionsItemBase> items = new ArrayList<DlgPopupOptionsItemBase>();

    /**
     * Attached to brightness seek bars only when non-null, so it must be set before those rows are
     * bound.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    /**
     * Height of the timer row below its top section, measured in the first global layout of a
     * timer row; it stays 0 until then.
     */
    private int shutdownViewHeight = 0;
    /**
     * Shared with every sleep timer range bar created after it is set; setBarTexts swaps the whole
     * map reference.
     */
    HashMap<Integer, String> barTexts = new HashMap<Integer, String>();

    int viewTypeDefault = 0;
    int viewTypeToggle = 1;
    int viewTypeVifa = 2;
    int viewTypeMicrophone = 3;
    /**
     * ListView requires every value returned by getItemViewType to lie in 0..count-1; the types
     * used run 0 to 5, so the count is 6.
     */
    int viewTypeCount = 6;

    int viewTypeHomeLight = 4;
    int viewTypeHomeFan = 5;

    /**
     * Root of the sleep timer row; the three tags below are looked up inside the view carrying
     * this tag.
     */
    private final String tagShutdownView = "getShutdownView";

    private final String tagShutdownViewDisplayer = "getShutdownViewDisplayer";

    private final String tagShutdownCheckBoxDisplayer = "getShutdownCheckBoxDisplayer";

    private final String tagShutdownRangeBarDisplayer = "getShutdownRangeBarDisplayer";

    private final String tagIotControlItemView = "getIOTControlItemView";

    /**
     * While true, switch events pass through; when false, one event is swallowed and the flag is
     * set back to true.
     */
    private boolean skipNextCheck = true;
    /**
     * 接受listview
     **/
    private ListView listView;

    /**
     * Read when each timer row is built, so only rows created after setRangeBarListener get the
     * new listener.
     */
    AlarmRangeBar.RangeBarChangeListener rangeBarListener = null;

    SettingOptionsDialog.OptionChangeListener optionListener;

    public void setBarTexts(HashMap<Integer, String> texts) {
        barTexts = texts;
    }

    public HashMap<Integer, String> getBarTexts() {
        return barTexts;
    }

    /**
     * Keeps the caller's list reference without copying and does not notify, so rows only change
     * on the next notifyDataSetChanged or relayout.
     */
    public void setItems(List<DlgPopupOptionsItemBase> iTems) {
        this.items = iTems;

    }

    public List<DlgPopupOptionsItemBase> getItems() {
        return items;
    }

    /**
     * Instantiates a new settings adapter.
     *
     * @param context the context
     */
    public SettingOptionsAdapter(Context context, ListView listView) {
        super();
        this.context = context;
        this.listView = listView;
    }

    @Override
    public int getCount() {

        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {

        // Returns the position itself rather than the option item; callers must look the item up
        // through getItems.
        return position;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Type strings are matched exactly; any unmatched string, including an empty one, falls to
        // the default option row. Both "sleep_timer" and "beep_setting" share the toggle row.
        DlgPopupOptionsItemBase item = items.get(position);
        if (item.type.equals("sleep_timer")) {
            return viewTypeToggle;
        } else if (item.type.equals("vifa_light_control")) {
            return viewTypeVifa;
        } else if (item.type.equals("Microphone_Status")) {
            return viewTypeMicrophone;
        } else if ("homenetwerks_light_control".equals(item.type)) {
            return viewTypeHomeLight;
        } else if ("homenetwerks_fan_control".equals(item.type)) {
            return viewTypeHomeFan;
        } else if (item.type.equals("beep_setting")) {
            return viewTypeToggle;
        } else
            return viewTypeDefault;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each row kind has its own builder; light and fan share one builder that branches on
        // mask.
        int mask = getItemViewType(position);
        if (mask == viewTypeDefault) {
            return getOptionView(position, convertView, parent);
        } else if (mask == viewTypeToggle) {
            return createTimerView(position, convertView, parent);
        } else if (mask == viewTypeVifa) {
            return getBrightnessView(position, convertView, parent);
        } else if (mask == viewTypeHomeLight) {
            return getHomeNetworksView(position, convertView, mask);
        } else if (mask == viewTypeHomeFan) {
            return getHomeNetworksView(position, convertView, mask);
        } else if (mask == viewTypeMicrophone) {

        }
        return null;
    }

    private View getHomeNetworksView(int position, View convertView, int mask) {
        // The holder is only valid for views inflated by this method, which ListView guarantees by
        // recycling views per view type.
        ViewHolder vh = null;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_settings_option_homenetwerks, null);
            vh = new ViewHolder();
            vh.title = (TextView) convertView.findViewById(R.id.vtitle);
            vh.icon = (ImageView) convertView.findViewById(R.id.vicon);
            vh.toggle = (Switch) convertView.findViewById(R.id.switch_onOff);
            vh.toggle.setChecked(false);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        ImageView ivIcon = vh.icon;
        TextView tvTitle = vh.title;
        Switch toggle = vh.toggle;
        DlgPopupOptionsItemBase item = items.get(position);
        // The icon is tinted with the accent color in both states of the color list, so it looks
        // the same pressed or not.
        Drawable dIcon = SkinStrings.loadDrawable(WAApplication.instance, 0, item.icon);
        tvTitle.setText(item.name);
        tvTitle.setTextColor(context.getResources().getColor(R.color.black));
        dIcon = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(dIcon),
                SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorAccent));
        ivIcon.setImageDrawable(dIcon);
        // Switch thumb and track styling uses calls that are only applied from Lollipop on; older
        // versions keep the default look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (toggle != null) {
                toggle.setBackground(null);
                int clrAccent = ThemeColors.colorAccent;
                toggle.setThumbResource(R.drawable.global_switch_thumb);
                Drawable dTrack = SkinStrings.loadDrawable(WAApplication.instance, 0, "global_switch_track");
                ColorStateList colors = SkinStrings.createSwitchColorStateList(ThemeColors.colorSecondary, clrAccent);
                if (colors != null)
                    dTrack = SkinStrings.tintDrawable(dTrack, colors);
                if (dTrack != null)
                    toggle.setTrackDrawable(dTrack);
            }
        }
        // Clearing the listener before setChecked keeps the state restored from cached status, or
        // left from a recycled row, from sending a command to the device.
        toggle.setOnCheckedChangeListener(null);
        final DeviceItem viewDevice = WAApplication.instance.selectedDevice;
        if (viewDevice != null) {
            if (mask == viewTypeHomeLight) {
                boolean powerOn = false;
                String cmd = "light_power_type";
                // Cached response is looked up by device uuid and a command key; when none is
                // cached the light row keeps its previous checked state but gets the closed track.
                HomeNetworksResponse hnr = HomeNetworksResponse.getResponseItem(viewDevice.uuid, cmd);
                if (hnr != null) {
                    boolean power = hnr.light_power.equals("ON");
                    if (power) {
                        toggle.setChecked(power);
                        powerOn = true;
                    } else
                        toggle.setChecked(power);
                }
                // Track image follows the power state: "ON" gives the open track in accent color,
                // anything else the closed track in the secondary color.
                if (powerOn) {
                    Drawable dTrack = SkinStrings.loadTintedDrawable("global_open_001", ThemeColors.colorAccent);
                    if (dTrack != null)
                        toggle.setTrackDrawable(dTrack);
                } else {
                    Drawable dTrack = SkinStrings.loadTintedDrawable("global_close_001", ThemeColors.colorSecondary);
                    if (dTrack != null)
                        toggle.setTrackDrawable(dTrack);
                }


            } else if (mask == viewTypeHomeFan) {
                String cmd = "fan_power_type";
                // Unlike the light branch, when no fan response is cached the checked state and
                // track are both left as they were.
                HomeNetworksResponse hnr = HomeNetworksResponse.getResponseItem(viewDevice.uuid, cmd);
                if (hnr != null) {
                    boolean power = hnr.fan_power.equals("ON");
                    toggle.setChecked(power);
                    if (power) {
                        Drawable dTrack = SkinStrings.loadTintedDrawable("global_open_001", ThemeColors.colorAccent);
                        if (dTrack != null)
                            toggle.setTrackDrawable(dTrack);
                    } else {
                        Drawable dTrack = SkinStrings.loadTintedDrawable("global_close_001", ThemeColors.colorSecondary);
                        if (dTrack != null)
                            toggle.setTrackDrawable(dTrack);
                    }
                }
            }
            // The listener captures viewDevice and mask, so a recycled row sends commands for the
            // device selected when it was last bound.
            toggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // ignore programmatic changes on non-clickable switches
                if (!buttonView.isClickable()) {
                    return;
                }
                // Sending runs on a new thread so the device call stays off the UI thread; it
                // stops silently if no provider or handler exists for the uuid.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ServiceManager dlnaManager = ServiceManager.getInstance();
                        DlnaServiceProvider dlnaServiceProvider = dlnaManager.getProvider(viewDevice.uuid);
                        if (dlnaServiceProvider == null) {
                            return;
                        }
                        PlayerClient handler = dlnaServiceProvider.getCancelHandler();
                        if (handler == null) {
                            return;
                        }
                        if (mask == viewTypeHomeLight) {
                            // isChecked maps straight to on (true) or off (false) in the built
                            // command.
                            handler.sendCommand(IotLightCommands.buildLightOnOffCommand(isChecked));
                        } else if (mask == viewTypeHomeFan) {
                            handler.sendCommand(IotLightCommands.buildFanOnOffCommand(isChecked));
                        }
                    }
                }).start();
            });
        }
        return convertView;
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener l) {
        seekBarListener = l;
    }

    private View getBrightnessView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated without a ViewHolder; the seek bar is found by id on every bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_settings_option_homenetwerks, null);
        }
        SeekBar seek_brightness = (SeekBar) convertView.findViewById(R.id.vseek_brightness);
        styleSeekBar(seek_brightness);
        // Progress range is 0..1000, so a parsed item name of 450 shows the bar at 45%.
        seek_brightness.setMax(1000);
        DlgPopupOptionsItemBase item = items.get(position);
        int value = 0;
        // The item's name holds the brightness number; a name that does not parse, such as "abc",
        // leaves the progress at 0.
        try {
            value = Integer.parseInt(item.name);
        } catch (Exception e) {

        }
        seek_brightness.setProgress(value);
        if (seekBarListener != null) {
            seek_brightness.setOnSeekBarChangeListener(seekBarListener);
        }
        return convertView;
    }

    private void styleSeekBar(SeekBar seekBar) {
        if (seekBar == null)
            return;
        ColorDrawable background = new ColorDrawable(WAApplication.appResources.getColor(R.color.gray));
        ColorDrawable secondaryProgress = new ColorDrawable(WAApplication.appResources.getColor(R.color.gray));
        ColorDrawable dProcess = new ColorDrawable(ThemeColors.colorPrimary);
        // Scale width 1.0 with height -1 means the progress layer is cut horizontally by its level
        // and not scaled vertically, so it fills from the left.
        ScaleDrawable progress = new ScaleDrawable(dProcess, Gravity.LEFT, 1.0f, -1.0f);

        Drawable[] layers = {background, secondaryProgress, progress};
        LayerDrawable dProgress = new LayerDrawable(layers);
        // The ids tell SeekBar which layer is background, secondary progress and progress; without
        // them the level would not drive the progress layer.
        dProgress.setId(0, android.R.id.background);
        dProgress.setId(1, android.R.id.secondaryProgress);
        dProgress.setId(2, android.R.id.progress);
        // Bounds of the old drawable are copied onto the new one so it draws at the right size
        // before the next layout pass.
        Rect bounds = seekBar.getProgressDrawable().getBounds();
        seekBar.setProgressDrawable(dProgress);
        seekBar.getProgressDrawable().setBounds(bounds);
        // Thumb is an oval sized width_12 by width_12 in the accent color.
        Drawable thumbDrawable = new GradientDrawable();
        ((GradientDrawable) thumbDrawable).setShape(GradientDrawable.OVAL);
        ((GradientDrawable) thumbDrawable).setSize((int) WAApplication.appResources.getDimension(R.dimen.width_12),
                (int) WAApplication.appResources.getDimension(R.dimen.width_12));
        ((GradientDrawable) thumbDrawable).setColor(ThemeColors.colorAccent);
        seekBar.setThumb(thumbDrawable);
    }

    private View getOptionView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = null;
        if (convertView == null) {
            vh = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.item_settings_option_2, null);
            vh.icon = (ImageView) convertView.findViewById(R.id.vicon);
            vh.title = (TextView) convertView.findViewById(R.id.vtitle);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        DlgPopupOptionsItemBase item = items.get(position);
        vh.title.setText(item.name);
        // Status 2 shows black text and a half-transparent icon (alpha 125 of 255); status 1 shows
        // a fully opaque icon with white text in dark mode and black otherwise. Any other status
        // leaves the colors and alpha of the recycled row as they were.
        if (item.status == 2) {
            vh.title.setTextColor(context.getResources().getColor(R.color.black));
        } else if (item.status == 1) {
            if (AppConfig.isDarkMode) {
                vh.title.setTextColor(Color.WHITE);
            } else {
                vh.title.setTextColor(context.getResources().getColor(R.color.black));
            }
        }
        Drawable dIcon = SkinStrings.loadDrawable(WAApplication.instance, 0, item.icon);
        dIcon = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(dIcon),
                SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorAccent));
        vh.icon.setImageDrawable(dIcon);
        if (vh.icon.getDrawable() != null) {
            if (item.status == 2) {
                vh.icon.getDrawable().setAlpha(125);
            } else if (item.status == 1) {
                vh.icon.getDrawable().setAlpha(255);
            }
        }
        // When enabled, the more icon is drawn at the right of the title; its bounds must be set
        // before setCompoundDrawables or it would not be drawn.
        if (AppConfig.showMoreIcon) {
            Drawable moreDrawable = SkinStrings.loadTintedDrawable("devicelist_settings_more_default", ThemeColors.colorLabel);
            if (moreDrawable != null) {
                moreDrawable.setBounds(0, 0, moreDrawable.getMinimumWidth(), moreDrawable.getMinimumHeight());
                vh.title.setCompoundDrawables(null, null, moreDrawable, null);
            }
        }
        return convertView;
    }

    /**
     * findViewWithTag searches only attached children, so this returns null while the timer row is
     * off screen. Only the sleep timer row carries tagShutdownView.
     */
    public TextView getShutdownTextView() {
        View shutdownView = listView.findViewWithTag(tagShutdownView);
        if (shutdownView != null) {
            View temp = shutdownView.findViewWithTag(tagShutdownViewDisplayer);
            if (temp != null && temp instanceof TextView) {
                return (TextView) temp;
            }
        }
        return null;


    }

    /**
     * Like getShutdownTextView, returns null while the sleep timer row is not attached, even
     * though beep rows also tag their switch.
     */
    public Switch getShutdownSwitch() {

        View shutdownSwitch = listView.findViewWithTag(tagShutdownView);
        if (shutdownSwitch != null) {
            View temp = shutdownSwitch.findViewWithTag(tagShutdownCheckBoxDisplayer);
            if (temp != null && temp instanceof Switch) {
                return (Switch) temp;
            }
        }
        return null;
    }

    /**
     * Only the sleep timer row tags its range bar, so this is null for beep rows and while the
     * timer row is detached.
     */
    public AlarmRangeBar getShutdownRangeBar() {
        View shutdownRangeBar = listView.findViewWithTag(tagShutdownView);
        if (shutdownRangeBar != null) {

            View temp = shutdownRangeBar.findViewWithTag(tagShutdownRangeBarDisplayer);
            if (temp != null && temp instanceof AlarmRangeBar) {
                return (AlarmRangeBar) temp;
            }
        }
        return null;

    }

    /**
     * A new view is always inflated and convertView ignored, so each bind starts from unchecked
     * defaults and attaches new listeners and a new layout observer.
     */
    private View createTimerView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View root = inflater.inflate(R.layout.dlg_timer_shutdown_layout_new, null);
        final View shutdownRelative = root.findViewById(R.id.dlg_shutdown_relative);
        final AlarmRangeBar rangeBar = (AlarmRangeBar) root.findViewById(R.id.alarm_rangebar);
        final TextView timerText = (TextView) root.findViewById(R.id.valarm_timedown);
        final Switch checkBox = (Switch) root.findViewById(R.id.cb_sleep_time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (checkBox != null) {
                checkBox.setBackground(null);
                int clrAccent = ThemeColors.colorAccent;
                checkBox.setThumbResource(R.drawable.global_switch_thumb);
                Drawable dTrack = SkinStrings.loadDrawable(WAApplication.instance, 0, "global_switch_track");
                ColorStateList colors = SkinStrings.createSwitchColorStateList(ThemeColors.colorSecondary, clrAccent);
                if (colors != null)
                    dTrack = SkinStrings.tintDrawable(dTrack, colors);
                if (dTrack != null)
                    checkBox.setTrackDrawable(dTrack);
            }
        }

        ImageView iIcon = (ImageView) root.findViewById(R.id.vicon_image);

        final DlgPopupOptionsItemBase item = items.get(position);

        // Only the sleep timer root is tagged, so the getShutdown lookups never find a beep row
        // even though its text and switch carry the same tags.
        if (item.type.equals("sleep_timer"))
            root.setTag(tagShutdownView);
        timerText.setTag(tagShutdownViewDisplayer);

        TextView AlarmText = null;
        // AlarmText is set in both branches, and getItemViewType sends only these two types to
        // this row, so it is non-null below.
        if (item.type.equals("sleep_timer")) {
            // Only the sleep timer row tags its range bar.
            rangeBar.setTag(tagShutdownRangeBarDisplayer);
            AlarmText = (TextView) root.findViewById(R.id.id_sleeptime);
            AlarmText.setText(SkinStrings.getSkinString("devicelist_Sleep_Timer"));
            rangeBar.setBarTexts(barTexts);
        } else if (item.type.equals("beep_setting")) {
            AlarmText = (TextView) root.findViewById(R.id.id_sleeptime);
            AlarmText.setText(SkinStrings.getSkinString(item.name));
        }

        // The white colors here are overridden further down, so the accent color and the dark-mode
        // choice decide the final colors.
        timerText.setTextColor(context.getResources().getColor(R.color.white));
        AlarmText.setTextColor(context.getResources().getColor(R.color.white));


        Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, item.icon);

        drawable = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(drawable),
                SkinStrings.createColorStateList(ThemeColors.colorAccent, ThemeColors.colorAccent));

        iIcon.setImageDrawable(drawable);
        rangeBar.setBarColor(ThemeColors.colorPrimary);
        timerText.setTextColor(ThemeColors.colorAccent);

        if (AppConfig.isDarkMode) {
            AlarmText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            AlarmText.setTextColor(context.getResources().getColor(R.color.black));
        }

        // Checked state is set before the listener is attached, so restoring the device's prompt
        // status sends no change.
        if (item.type.equals("beep_setting")) {
            if (WAApplication.instance.selectedDevice.devStatus.prompt_status == 1) {
                checkBox.setChecked(true);
            } else {
                checkBox.setChecked(false);
            }
        }

        checkBox.setVisibility(View.VISIBLE);

        checkBox.setTag(tagShutdownCheckBoxDisplayer);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton switchBtn, boolean isChecked) {
                // When the flag has been cleared, this event is dropped and the flag restored, so
                // the next event is handled.
                if (!skipNextCheck) {
                    skipNextCheck = true;
                    return;
                }
                if (!switchBtn.isClickable()) {
                    return;
                }
                if (item.type.equals("sleep_timer")) {
                    if (isChecked) {
                        // Turning on with no countdown text asks for the value 10; with text
                        // already shown no value is sent and only the range bar is revealed.
                        if (TextUtils.isEmpty(timerText.getText().toString())) {
                            if (optionListener != null)
                                optionListener.onOptionChanged(item.type, 10);
                        }
                        rangeBar.setVisibility(View.VISIBLE);
                        listView.setTranslationY(0.0F);

                    } else {
                        // Turning off sends 0, clears the countdown and hides the range bar;
                        // without the more icon the list moves down by shutdownViewHeight,
                        // matching the layout listener.
                        if (optionListener != null)
                            optionListener.onOptionChanged(item.type, 0);
                        timerText.setText("");
                        if (AppConfig.showMoreIcon) {
                            listView.setTranslationY(0.0F);
                        } else {
                            listView.setTranslationY(shutdownViewHeight);
                        }
                        rangeBar.setVisibility(View.GONE);
                    }
                } else if (item.type.equals("beep_setting")) {
                    // The null check covers the whole if/else: 1 means on, -1 means off.
                    if (optionListener != null)
                        if (isChecked) {
                            optionListener.onOptionChanged(item.type, 1);
                        } else {
                            optionListener.onOptionChanged(item.type, -1);
                        }

                }
            }
        });
        rangeBar.setOnRangeBarChangeListener(rangeBarListener);


        shutdownRelative.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {


            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                // Removed on first call so the measuring and hiding run once per row view rather
                // than on every layout pass.
                shutdownRelative.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Measured while the range bar is still visible, so for a 300 px root and a 120 px
                // top section the height is 180 and the list moves down 180 px.
                shutdownViewHeight = root.getHeight() - shutdownRelative.getHeight();
                // The range bar starts hidden after measuring, whatever the switch state; it only
                // shows again when the switch is turned on.
                rangeBar.setVisibility(View.GONE);
                if (AppConfig.showMoreIcon) {
                    listView.setTranslationY(0.0F);
                } else {
                    listView.setTranslationY(shutdownViewHeight);
                }

            }
        });

        return root;
    }

    public void setRangeBarListener(AlarmRangeBar.RangeBarChangeListener l) {
        rangeBarListener = l;
    }

    public void setOptionListener(SettingOptionsDialog.OptionChangeListener l) {
        optionListener = l;
    }

    /**
     * toggle is only filled for home-network rows; plain option rows leave it null.
     */
    static class ViewHolder {
        private ImageView icon;
        private TextView title;
        private Switch toggle;
    }

}
