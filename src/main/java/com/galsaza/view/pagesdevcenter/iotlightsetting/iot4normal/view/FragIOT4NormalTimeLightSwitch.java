/*
 * Shows a four-row scheduling screen for the selected light device and sends the schedule to that
 * device. The rows are a turn-off toggle, a turn-off time/weekday row, a turn-on toggle and a
 * turn-on time/weekday row, all held in timeLightItems. That list is shared by the adapter, the
 * time picker callbacks, the EventBus subscribers and sendSchedule, and each of them finds rows by
 * their type number. While resumed, the fragment listens on EventBus and asks the device for its
 * light status. Posted weekday or rate items are merged into the rows, and Done turns each
 * toggle/time pair into either a timed command or an end command.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.uart.client.PlayerClient;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.TimePickerDialog;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IotLightCommands;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalEventMessage;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalRateItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalTimeItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalTimeLightSwitchItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalWeekdayItem;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragIOT4NormalTimeLightSwitch extends FragTabBackBase {
    private View headerView;
    private Button doneButton, backButton;
    private TextView titleView;
    private RecyclerView recyclerView;
    private RateAdapter adapter;
    private DeviceItem deviceItem;

    private List<IOT4NormalTimeLightSwitchItem> timeLightItems;
    private Handler handler = new Handler();
    /**
     * True from the moment sendSchedule posts its delayed close until that close runs.
     * onDestroyView checks it to cancel the close and hide the loading dialog if the view goes
     * away first.
     */
    private boolean closePending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is kept across view recreation. A view can have only one parent, so it is
        // detached from its old container before being returned; otherwise adding it again throws
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot4normal_time_light_switch, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }

        initViews();
        initListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause, so registration happens once per resume. EventBus
        // throws if the same subscriber registers twice.
        EventBus.getDefault().register(this);
        // The status query is sent on every resume, not only the first one.
        queryLightSchedule();
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        // The delayed close from sendSchedule has not run yet. It is cancelled so it cannot pop
        // the back stack after the view is gone, and the loading dialog it would have hidden is
        // hidden here.
        if (closePending) {
            closePending = false;
            handler.removeCallbacksAndMessages(null);
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
        super.onDestroyView();
    }


    @Override
    public void initViews() {
        // With no selected device, no views, adapter or rows are set up. initListeners then
        // returns early because doneButton is null, and the theme code skips the null views.
        deviceItem = WAApplication.instance.selectedDevice;
        if (deviceItem == null) {
            return;
        }
        headerView = rootView.findViewById(R.id.vheader);
        doneButton = (Button) rootView.findViewById(R.id.btn_done);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        adapter = new RateAdapter(getActivity());
        // Rows are reset to their defaults each time the view is created, so unsent edits do not
        // survive view recreation.
        adapter.setItems(buildItems());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(adapter);

        String title = SkinStrings.getString("iot_Scheduling");
        titleView.setText(title);
        doneButton.setText(SkinStrings.getString("iot_Done"));
    }


    /**
     * Asks the device for its current light state through the client held by the device's service
     * provider. Nothing is sent if the device, the provider or the client is missing.
     */
    private void queryLightSchedule() {
        if (deviceItem == null) {
            return;
        }
        PlayerClient pc = null;
        DlnaServiceProvider dlnaServiceProvider = ServiceManager.getInstance().getServiceProvider(deviceItem.uuid);
        if (dlnaServiceProvider == null) {
            return;
        }

        pc = dlnaServiceProvider.getCancelHandler();
        if (pc != null)
            pc.sendCommand(IotLightCommands.buildLightStatusCommand());
    }

    // Item types: 0 turn-off switch, 1 turn-off time, 2 turn-on switch, 3 turn-on time
    private List<IOT4NormalTimeLightSwitchItem> buildItems() {
        // The same list object is cleared and refilled rather than replaced, so anything holding
        // the earlier reference sees the new rows.
        if (timeLightItems == null) {
            timeLightItems = new ArrayList<>();
        }
        timeLightItems.clear();

        // Order and types must stay in step with the lookups in sendSchedule, syncRelatedItems and
        // the isTurn*Checked methods. Both toggles start unchecked, so Done sends end commands
        // until a toggle is checked.
        IOT4NormalTimeLightSwitchItem item = new IOT4NormalTimeItem();
        item.setType(0);
        ((IOT4NormalTimeItem) item).setTitle(SkinStrings.getString("iot_Turn_off_at"));
        ((IOT4NormalTimeItem) item).setDescription(SkinStrings.getString("iot_Set_the_time_that_the_light_will_gradually_dim_and_then_shut_off__Tap_the_time_to_set_the_time_of_da"));
        ((IOT4NormalTimeItem) item).setChecked(false);
        timeLightItems.add(item);

        // The default turn-off time is 12:00 AM, which sendTimeCommand encodes as hour "00". The
        // weekday text and mask both come from the first AllWeekday entry.
        item = new IOT4NormalRateItem();
        item.setType(1);
        ((IOT4NormalRateItem) item).setRate(IOT4NormalWeekdayItem.AllWeekday[0][0]);
        ((IOT4NormalRateItem) item).setWeekdayNum(IOT4NormalWeekdayItem.AllWeekday[0][1]);
        ((IOT4NormalRateItem) item).setHour(12);
        ((IOT4NormalRateItem) item).setMintue(0);
        ((IOT4NormalRateItem) item).setApm(SkinStrings.getString("alarm_AM"));
        timeLightItems.add(item);

        item = new IOT4NormalTimeItem();
        item.setType(2);
        ((IOT4NormalTimeItem) item).setTitle(SkinStrings.getString("iot_Turn_on_at"));
        ((IOT4NormalTimeItem) item).setDescription(SkinStrings.getString("iot_Set_the_time_that_the_light_will_turn_on_and_gradually_brighten__Tap_the_time_to_set_the_time_of_day"));
        ((IOT4NormalTimeItem) item).setChecked(false);
        timeLightItems.add(item);

        // The default turn-on time is 7:00 AM, which sendTimeCommand encodes as "0700" before the
        // weekday mask.
        item = new IOT4NormalRateItem();
        item.setType(3);
        ((IOT4NormalRateItem) item).setRate(IOT4NormalWeekdayItem.AllWeekday[0][0]);
        ((IOT4NormalRateItem) item).setWeekdayNum(IOT4NormalWeekdayItem.AllWeekday[0][1]);
        ((IOT4NormalRateItem) item).setHour(7);
        ((IOT4NormalRateItem) item).setMintue(0);
        ((IOT4NormalRateItem) item).setApm(SkinStrings.getString("alarm_AM"));
        timeLightItems.add(item);

        return timeLightItems;
    }

    @Override
    public void initListeners() {
        // doneButton is null only when initViews returned early for a missing device; adapter and
        // backButton are then null too.
        if (doneButton == null) {
            return;
        }
        doneButton.setOnClickListener(v -> onDoneClick(v));
        backButton.setOnClickListener(v -> onBackClick(v));
        adapter.setOnItemCheckListener((isCheck, item) -> setItemChecked(isCheck, item));
        adapter.setOnRateClickListener(new RateAdapter.OnRateClickListener() {
            @Override
            public void onRateClick(IOT4NormalRateItem item) {
                // The rate screen gets the row object itself, not a copy.
                FragIOT4NormalRate frag = new FragIOT4NormalRate();
                frag.setRateItem(item);
                FragmentSwitcher.addFragment(getActivity(), R.id.activity_container, frag, true);
            }

            @Override
            public void onTimeClick(IOT4NormalRateItem item) {

                TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity()).build();

                if (timePickerDialog.isShowing()) {
                    timePickerDialog.dismiss();
                }
                timePickerDialog.setOutsideTouchCancelable(true)
                        .setTimeSelectListener(new TimePickerDialog.TimeSelectListener() {
                            @Override
                            public void onHourSelected(Dialog dialog, String hour) {
                                // Each picker wheel writes straight into the row and refreshes the
                                // list. Integer.parseInt assumes the picker hands back numeric
                                // strings.
                                item.setHour(Integer.parseInt(hour));
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onMinuteSelected(Dialog dialog, String minute) {
                                item.setMintue(Integer.parseInt(minute));
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onAmPmSelected(Dialog dialog, String apm) {
                                item.setApm(apm);
                                adapter.notifyDataSetChanged();
                            }
                        });
                timePickerDialog.show();

                // The picker is preset after show() with the row's current hour, minute and AM/PM
                // label as strings.
                timePickerDialog.setSelectedTime(item.getHour() + "", item.getMintue() + "", item.getApm());
            }
        });
    }

    private void onDoneClick(View v) {
        sendSchedule();
    }

    private void onBackClick(View v) {
        FragmentSwitcher.popBackStack(getActivity());
    }

    /**
     * Updates only the model row; the checked state is read back by isTurnOffChecked and
     * isTurnOnChecked when Done is pressed.
     */
    private static void setItemChecked(boolean isCheck, IOT4NormalTimeItem item) {
        item.setChecked(isCheck);
    }

    @Override
    public void applyTheme() {
        refreshTheme();
    }


    private void refreshTheme() {
        applyThemeColors();
    }

    private void applyThemeColors() {
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorTitle);
        }

        // The back icon is tinted from a colour state list built from the title colour and the
        // secondary colour.
        Drawable backSelector = WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back);
        backSelector = SkinStrings.wrapDrawable(backSelector);
        int colorTitle = ThemeColors.colorTitle;
        int colorSecondary = ThemeColors.colorSecondary;
        backSelector = SkinStrings.tintDrawable(backSelector, SkinStrings.createColorStateList(colorTitle, colorSecondary));
        if (backSelector != null && backButton != null) {
            backButton.setBackground(backSelector);
        }
        applyButtonTheme();
    }

    private void applyButtonTheme() {
        int colorActive = ThemeColors.colorActive;
        int colorSelected = ThemeColors.colorSelected;

        Drawable buttonBg = SkinStrings.getDrawable("shape_iot_login_bg");
        buttonBg = SkinStrings.tintDrawable(buttonBg, SkinStrings.createColorStateList(colorActive, colorSelected));
        if (doneButton != null && buttonBg != null) {
            doneButton.setBackground(buttonBg);
        }
    }

    /**
     * Returns the checked state of the first type-0 toggle row. It returns false when the list is
     * null or empty, or when no such row exists.
     */
    private boolean isTurnOffChecked() {
        if (timeLightItems == null || timeLightItems.size() <= 0) {
            return false;
        }

        for (int i = 0; i < timeLightItems.size(); i++) {
            IOT4NormalTimeLightSwitchItem item = timeLightItems.get(i);
            if (item instanceof IOT4NormalTimeItem && item.getType() == 0) {
                return ((IOT4NormalTimeItem) item).isChecked();
            }
        }
        return false;
    }

    /**
     * Same lookup as isTurnOffChecked, but for the type-2 turn-on toggle.
     */
    private boolean isTurnOnChecked() {
        if (timeLightItems == null || timeLightItems.size() <= 0) {
            return false;
        }

        for (int i = 0; i < timeLightItems.size(); i++) {
            IOT4NormalTimeLightSwitchItem item = timeLightItems.get(i);
            if (item instanceof IOT4NormalTimeItem && item.getType() == 2) {
                return ((IOT4NormalTimeItem) item).isChecked();
            }
        }
        return false;
    }

    private void sendSchedule() {
        // The loading dialog and the 1000 ms close are set up before any command is sent. The
        // screen therefore closes on the timer whether or not the commands reach the device.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
        closePending = true;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                closePending = false;
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                FragmentSwitcher.popBackStack(getActivity());
            }
        }, 1000);
        // With no rows, nothing is sent, but the dialog still closes and the back stack still pops
        // after the delay.
        if (timeLightItems == null || timeLightItems.size() <= 0) {
            return;
        }
        for (int i = 0; i < timeLightItems.size(); i++) {
            IOT4NormalTimeLightSwitchItem item = timeLightItems.get(i);
            // Only time rows trigger sends. Type 1 sends the go-bed time when its toggle is
            // checked, otherwise the go-bed end command. Type 3 does the same with the get-up
            // commands.
            if (item instanceof IOT4NormalRateItem) {
                if (((IOT4NormalRateItem) item).getType() == 1) {
                    if (isTurnOffChecked()) {
                        sendTimeCommand((IOT4NormalRateItem) item);
                    } else {
                        sendPowerCommand(true);
                    }
                } else if (((IOT4NormalRateItem) item).getType() == 3) {
                    if (isTurnOnChecked()) {
                        sendTimeCommand((IOT4NormalRateItem) item);
                    } else {
                        sendPowerCommand(false);
                    }
                }
            }

            try {
                // Pauses 50 ms after every row, toggles included, on the thread that called this,
                // which is the click thread. Four rows block for about 200 ms, while the 1000 ms
                // close timer is already running.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    // Sends HHmm in 24-hour form followed by the weekday mask
    private void sendTimeCommand(IOT4NormalRateItem item) {
        // Like the other senders, this returns silently if the device, provider or client is
        // missing.
        if (deviceItem == null) {
            return;
        }
        PlayerClient pc = null;
        DlnaServiceProvider dlnaServiceProvider = ServiceManager.getInstance().getServiceProvider(deviceItem.uuid);
        if (dlnaServiceProvider == null) {
            return;
        }
        pc = dlnaServiceProvider.getCancelHandler();
        if (pc == null) {
            return;
        }

        StringBuffer strBuffer = new StringBuffer();
        int hour = item.getHour();
        // AM/PM is decided by comparing against the same skin string used when rows are built and
        // in copyRateItem. Any label that does not equal the AM string is treated as PM.
        if (item.getApm().equals(SkinStrings.getString("alarm_AM"))) {
            // Worked example: 7 AM gives "07", 12 AM gives "00" and 11 AM gives "11". For PM, 12
            // is added: 12 PM reaches 24 and is written as "12", while 7 PM becomes "19". So 7:05
            // PM with mask "41" produces "190541".
            if (hour < 10) {
                strBuffer.append("0" + hour);
            } else if (hour == 12) {
                strBuffer.append("00");
            } else {
                strBuffer.append(hour);
            }
        } else {
            hour += 12;
            if (hour == 24) {
                strBuffer.append("12");
            } else {
                strBuffer.append(hour);
            }
        }
        int mintue = item.getMintue();
        if (mintue < 10) {
            strBuffer.append("0" + mintue);
        } else {
            strBuffer.append(mintue);
        }
        strBuffer.append(item.getWeekdayNum());
        // The turn-off row (type 1) uses the go-bed command; any other row passed in uses the
        // get-up command.
        if (item.getType() == 1) {
            pc.sendCommand(IotLightCommands.buildGoBedCommand(strBuffer.toString()));
        } else {
            pc.sendCommand(IotLightCommands.buildGetUpCommand(strBuffer.toString()));
        }

    }

    /**
     * true sends the go-bed end command and false sends the get-up end command.
     */
    private void sendPowerCommand(boolean isTurnOff) {
        if (deviceItem == null) {
            return;
        }
        PlayerClient pc = null;
        DlnaServiceProvider dlnaServiceProvider = ServiceManager.getInstance().getServiceProvider(deviceItem.uuid);
        if (dlnaServiceProvider == null) {
            return;
        }
        pc = dlnaServiceProvider.getCancelHandler();
        if (pc == null) {
            return;
        }
        if (isTurnOff) {
            pc.sendCommand(IotLightCommands.buildGoBedEndCommand());
        } else {
            pc.sendCommand(IotLightCommands.buildGetUpEndCommand());
        }
    }

    /**
     * Builds the row's display text from the abbreviations of the enabled days and its mask by
     * summing their hex weights. A space follows every position except the last, whether or not
     * that day is enabled. A null or empty list, or a row that is not a rate row, leaves the row
     * untouched.
     */
    private void updateWeekdays(IOT4NormalTimeLightSwitchItem item, List<IOT4NormalWeekdayItem> currList) {
        if (!(item instanceof IOT4NormalRateItem)) {
            return;
        }
        if (currList == null || currList.size() <= 0) {
            return;
        }
        StringBuffer strBuffer = new StringBuffer();
        int checkedItemWeightSum = 0;
        for (int i = 0; i < currList.size(); i++) {
            if (currList.get(i).isEnable()) {
                strBuffer.append(currList.get(i).getAbbreviation());
                // Example: enabled days with numbers "01" and "40" sum to 0x41, so the mask
                // becomes "41".
                checkedItemWeightSum += Integer.parseInt(currList.get(i).getNumber(), 16);
            }
            if (i < currList.size() - 1) {
                strBuffer.append(" ");
            }
        }

        ((IOT4NormalRateItem) item).setRate(strBuffer.toString());
        String temStr = Integer.toHexString(checkedItemWeightSum);
        if (StringUtils.isEmpty(temStr)) {
            return;
        }
        // A single hex digit is zero-padded: weight "02" alone gives "2" and then "02". No enabled
        // days gives "00".
        if (temStr.length() == 1) {
            temStr = "0" + temStr;
        }
        ((IOT4NormalRateItem) item).setWeekdayNum(temStr.toUpperCase());

        adapter.notifyDataSetChanged();
    }

    /**
     * Runs on the main thread and applies the weekday list to the first row whose type equals the
     * message type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateEventMessage(IOT4NormalEventMessage weekdayMsg) {
        for (int i = 0; i < timeLightItems.size(); i++) {
            IOT4NormalTimeLightSwitchItem item = timeLightItems.get(i);
            if (weekdayMsg.getType() == item.getType()) {
                updateWeekdays(item, weekdayMsg.getmCurrList());
                break;
            }
        }
    }

    /**
     * Runs on the main thread; a posted rate item is merged into the matching toggle and time
     * rows.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(IOT4NormalRateItem item) {
        syncRelatedItems(item);
    }

    private void syncRelatedItems(IOT4NormalRateItem item) {
        for (int i = 0; i < timeLightItems.size(); i++) {
            IOT4NormalTimeLightSwitchItem _item = timeLightItems.get(i);

            // A type-3 item checks the turn-on toggle and copies into the type-3 row. A type-1
            // item does the same for the turn-off pair. Items of any other type change nothing,
            // though the list is still refreshed.
            if (item.getType() == 3) {

                if (_item.getType() == 2) {
                    if (_item instanceof IOT4NormalTimeItem) {
                        ((IOT4NormalTimeItem) _item).setChecked(true);
                    }
                } else if (_item.getType() == 3) {
                    if (_item instanceof IOT4NormalRateItem) {
                        copyRateItem(item, (IOT4NormalRateItem) _item);
                    }
                }
            } else if (item.getType() == 1) {

                if (_item.getType() == 0) {
                    if (_item instanceof IOT4NormalTimeItem) {
                        ((IOT4NormalTimeItem) _item).setChecked(true);
                    }
                } else if (_item.getType() == 1) {
                    if (_item instanceof IOT4NormalRateItem) {
                        copyRateItem(item, (IOT4NormalRateItem) _item);
                    }
                }
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Copies minute and weekday mask, rebuilds the day text from the mask, and converts a 24-hour
     * hour back to the 12-hour form that sendTimeCommand encodes.
     */
    private void copyRateItem(IOT4NormalRateItem src, IOT4NormalRateItem des) {
        int hour = src.getHour();
        int minute = src.getMintue();
        String weekdayNum = src.getWeekdayNum();
        des.setMintue(minute);
        des.setWeekdayNum(weekdayNum);
        des.setRate(IOT4NormalWeekdayItem.parseWeekday(weekdayNum));
        // 0 becomes 12 AM, 1 to 11 stay AM, 12 becomes 12 PM, and 13 to 23 lose 12 and become PM,
        // so 19 gives 7 PM. An hour outside 0 to 23 leaves the destination's hour and AM/PM
        // unchanged.
        if (hour == 0) {
            des.setHour(12);
            des.setApm(SkinStrings.getString("alarm_AM"));
        } else if (hour > 0 && hour < 12) {
            des.setHour(hour);
            des.setApm(SkinStrings.getString("alarm_AM"));
        } else if (hour == 12) {
            des.setHour(12);
            des.setApm(SkinStrings.getString("alarm_PM"));
        } else if (hour > 12 && hour < 24) {
            des.setHour(hour - 12);
            des.setApm(SkinStrings.getString("alarm_PM"));
        }
    }
}
