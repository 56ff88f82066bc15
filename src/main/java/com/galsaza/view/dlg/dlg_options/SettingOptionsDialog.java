package com.galsaza.view.dlg.dlg_options;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.action.DeviceActions;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.alarm.AlarmSettingMainActivity;
import com.galsaza.view.pagesdevcenter.AliasSettingActivity;
import com.galsaza.view.pagesdevcenter.BassTrebleActivity;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.amazon.AlexaSettingsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Popup of a speaker's options (its pages: alarms, EQ, bass and treble, rename; then sleep timer,
 * PLM source, Alexa, extra and hidden entries), listed by SettingOptionsAdapter. Each set*Option call says whether the entry is shown and whether it is on;
 * setAnchorView shows the popup under that view. The sleep timer row's switch and bar set the
 * speaker's timer (minutes, sent in seconds; 0 cancels) and its text shows the time set.
 */
public class SettingOptionsDialog extends PopupWindow {

    /**
     * Told when the user changes an option: its type and the new value.
     */
    public interface OptionChangeListener {
        void onOptionChanged(String type, int value);
    }

    private final Context context;
    private final DeviceItem device;
    private final ListView listView;
    private final SettingOptionsAdapter adapter;
    private final List<DlgPopupOptionsItemBase> items = new ArrayList<DlgPopupOptionsItemBase>();
    /** The sleep timer bar's ticks, in minutes. */
    private static final int[] SLEEP_MINUTES = {10, 20, 30, 60, 90, 120};

    public SettingOptionsDialog(Context context, DeviceItem device) {
        super(context);
        this.context = context;
        this.device = device;
        listView = new ListView(context);
        adapter = new SettingOptionsAdapter(context, listView);
        adapter.setItems(items);
        HashMap<Integer, String> ticks = new HashMap<Integer, String>();
        for (int i = 0; i < SLEEP_MINUTES.length; i++)
            ticks.put(i, timeWords(SLEEP_MINUTES[i]));
        adapter.setBarTexts(ticks);
        adapter.setRangeBarListener((bar, index) -> setSleepTimer(SLEEP_MINUTES[index]));
        setOptionListener((type, value) -> {
            if ("sleep_timer".equals(type))
                setSleepTimer(value);
        });
        listView.setAdapter(adapter);
        setContentView(listView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        listView.setOnItemClickListener((parent, row, position, id) -> openPage(items.get(position).type));
        setOption("alarm", "alarm_Alarm_Clock", true, true);
        setOption("speaker_eq", "EQ", true, true);
        setOption("bass_treble", "devicelist_Bass___Treble", true, true);
        setOption("rename", "adddevice_Name_Device", true, true);
    }

    /**
     * Opens the speaker's page of a page option (alarms, EQ, bass and treble, rename, Alexa); the
     * other options change through their own row.
     */
    private void openPage(String type) {
        Class<?> page = "alarm".equals(type) ? AlarmSettingMainActivity.class
                : "alexa".equals(type) ? AlexaSettingsActivity.class
                : "bass_treble".equals(type) ? BassTrebleActivity.class
                : "rename".equals(type) ? AliasSettingActivity.class
                : "speaker_eq".equals(type) ? ContainerActivity.class : null;
        if (page == null)
            return;
        dismiss();
        if (page == AlexaSettingsActivity.class)
            AlexaSettingsActivity.setCurrentDevice(device);
        context.startActivity(new Intent(context, page).putExtra(ContainerActivity.EXTRA_FRAGMENT_TAG, type).putExtra("fromOption", true));
    }

    /** A time in minutes as the bar's ticks and the row's text show it, e.g. "10 min". */
    private static String timeWords(int minutes) {
        return String.format(SkinStrings.getString("devicelist_Sleep_timer_minutes"), minutes);
    }

    /** Sets the speaker's sleep timer to these minutes (0 cancels it); the row then shows the time. */
    private void setSleepTimer(final int minutes) {
        DeviceActions.shutDown(device, minutes * 60, new DeviceActions.StringCallback() {
            @Override
            public void onSuccess(String responseBody) {
                TextView shown = adapter.getShutdownTextView();
                if (shown != null)
                    shown.setText(minutes > 0 ? timeWords(minutes) : "");
            }

            @Override
            public void onFailure(Throwable error) {
                // Not set: the row keeps the time it showed.
            }
        });
    }

    public DeviceItem getDevice() {
        return device;
    }

    public void setOptionListener(OptionChangeListener listener) {
        adapter.setOptionListener(listener);
    }

    /**
     * Adds, updates or removes the entry of this type.
     */
    private void setOption(String type, String nameKey, boolean visible, boolean enabled) {
        DlgPopupOptionsItemBase found = null;
        for (DlgPopupOptionsItemBase item : items) {
            if (type.equals(item.type))
                found = item;
        }
        if (!visible) {
            if (found != null)
                items.remove(found);
        } else {
            if (found == null) {
                found = new DlgPopupOptionsItemBase();
                found.type = type;
                found.name = SkinStrings.getString(nameKey);
                items.add(found);
            }
            found.status = enabled ? 1 : 2;
        }
        adapter.notifyDataSetChanged();
    }

    public void setPlmOption(boolean visible, boolean enabled) {
        setOption("plm_source", "devicelist_Input_source", visible, enabled);
    }

    public void setShutdownOption(boolean visible, boolean enabled) {
        setOption("sleep_timer", "devicelist_Sleep_timer", visible, enabled);
    }

    public void setAlexaOption(boolean visible, boolean enabled) {
        setOption("alexa", "devicelist_Amazon_Alexa", visible, enabled);
    }

    public void setExtraOption(boolean visible, boolean enabled) {
        setOption("beep_setting", "devicelist_Prompt_tone", visible, enabled);
    }

    public void setHiddenOption(boolean visible, boolean enabled) {
        setOption("hidden", "devicelist_Hidden", visible, enabled);
    }

    /**
     * Shows the popup below the anchor.
     */
    public void setAnchorView(View anchor) {
        if (anchor == null)
            return;
        showAsDropDown(anchor, 0, 0, Gravity.START);
    }
}
