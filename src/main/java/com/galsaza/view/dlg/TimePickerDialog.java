/*
 * Wraps a bottom-anchored Dialog with three scroll pickers for hour (1 to 12), minute (00 to 59)
 * and AM/PM, reporting each wheel's selection to a TimeSelectListener as it changes. Callers
 * construct it and call build, which inflates the layout, sizes the window to the menu drawer
 * width and fills the pickers. Only after build should they call setOutsideTouchCancelable,
 * setSelectedTime, show or dismiss. Hours and minutes are reported as two-digit strings;
 * setSelectedTime takes the same form and strips a leading zero to find the hour. The listener is
 * read at selection time, so it may be set before or after build.
 */
package com.galsaza.view.dlg;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.PickerScrollView;
import com.galsaza.view.alarm.bean.ItemPicker;

import java.util.ArrayList;
import java.util.List;

import config.ThemeColors;

public class TimePickerDialog
{

    /**
     * Null until build runs; isShowing, show and dismiss check for that, setOutsideTouchCancelable
     * does not.
     */
    Context context = null;
    Dialog dialog = null;

    PickerScrollView amPmPicker;
    PickerScrollView hourPicker;
    PickerScrollView minutePicker;


    /**
     * Filled in populateData; the index in each list equals the picker position that setSelected
     * uses.
     */
    List<ItemPicker> amPmItems;
    List<ItemPicker> hourItems;
    List<ItemPicker> minuteItems;

    TimeSelectListener listener;

    public interface TimeSelectListener {
        void onHourSelected(Dialog dialog, String selected);
        void onMinuteSelected(Dialog dialog, String selected);
        void onAmPmSelected(Dialog dialog, String selected);
    }

    public TimePickerDialog(Context context)
    {
        this.context = context;
    }

    /**
     * Returns this for chaining, for example new
     * TimePickerDialog(ctx).build().setOutsideTouchCancelable(true).show().
     */
    public TimePickerDialog build()
    {
        View v = LayoutInflater.from(context).inflate(R.layout.dlg_picker_scroll_time, null);

        // The menu drawer width is used both as the view's minimum width and below as the window
        // width, so content and window match.
        v.setMinimumWidth(WAApplication.instance.menuDrawerWidth);

        hourPicker = (PickerScrollView) v.findViewById(R.id.pickerscrlllview1);
        minutePicker = (PickerScrollView) v.findViewById(R.id.pickerscrlllview2);
        amPmPicker = (PickerScrollView) v.findViewById(R.id.pickerscrlllview3);

        dialog = new Dialog(context, R.style.ActionTimeDialogStyle);
        dialog.setContentView(v);

        Window dialogWindow = dialog.getWindow();
        // Bottom-centered with zero offsets and zero horizontal margin, so the picker sits flush
        // against the bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.horizontalMargin = 0f;
        lp.width = WAApplication.instance.menuDrawerWidth;
        // The window background takes the theme's subtitle color rather than a layout drawable.
        dialogWindow.setBackgroundDrawable(new ColorDrawable(ThemeColors.colorSubtitle));
        dialogWindow.setAttributes(lp);

        populateData();

        return this;
    }

    private void populateData()
    {
        amPmItems = new ArrayList<ItemPicker>();
        hourItems = new ArrayList<ItemPicker>();
        minuteItems = new ArrayList<ItemPicker>();

        //Data source
        for (int i = 1; i <= 12; i++) {
            // Hour labels are unpadded "1" to "12", so position i holds hour i + 1.
            hourItems.add(new ItemPicker(String.valueOf(i)));
        }
        for (int i = 0; i < 60; i++) {
            // Minutes below 10 get a leading zero, so position i shows i as two digits; position 5
            // is "05".
            if(i<10 && i>=0)
            {
                minuteItems.add(new ItemPicker("0"+i));
            }
           else
                minuteItems.add(new ItemPicker(""+i));
        }


        //Text size
        amPmPicker.setmMaxTextSize(WAApplication.appResources.getDimension(R.dimen.font_20));
        amPmPicker.setmMinTextSize(WAApplication.appResources.getDimension(R.dimen.font_15));
        // All three wheels share the same range of text sizes, 20 at most and 15 at least.
        hourPicker.setmMaxTextSize(WAApplication.appResources.getDimension(R.dimen.font_20));
        hourPicker.setmMinTextSize(WAApplication.appResources.getDimension(R.dimen.font_15));
        minutePicker.setmMaxTextSize(WAApplication.appResources.getDimension(R.dimen.font_20));
        minutePicker.setmMinTextSize(WAApplication.appResources.getDimension(R.dimen.font_15));;

        //Set up data source
        amPmItems.add(new ItemPicker(SkinStrings.getString("alarm_AM")));
        // AM is position 0 and PM position 1; setSelectedTime relies on this order.
        amPmItems.add(new ItemPicker(SkinStrings.getString("alarm_PM")));
        amPmPicker.setData(amPmItems);
        hourPicker.setData(hourItems);
        minutePicker.setData(minuteItems);

        //List selection callback event
        hourPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

            @Override
            public void onSelect(ItemPicker pickers, int position) {
                String result = "";
                // Pads single-digit hours: "7" becomes "07" and "12" stays "12".
                if (pickers.getShowContent().length() == 2) {
                    result = pickers.getShowContent();
                } else {
                    result = "0" + pickers.getShowContent();
                }

                if (listener != null)
                    listener.onHourSelected(dialog, result);
            }
        });

        minutePicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

            @Override
            public void onSelect(ItemPicker pickers, int position) {
                String result = "";
                // Minute labels are already two digits, so the padding branch is not reached for
                // the list built above.
                if (pickers.getShowContent().length() == 2) {
                    result = pickers.getShowContent();
                } else {
                    result = "0" + pickers.getShowContent();
                }
                if (listener != null)
                    listener.onMinuteSelected(dialog, result);
            }
        });

        amPmPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

            @Override
            public void onSelect(ItemPicker pickers, int position) {
                if (listener != null)
                    listener.onAmPmSelected(dialog, pickers.getShowContent());

            }
        });

        // The dismiss listener is registered but its body does nothing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface arg0) {

            }
        });

    }


    public TimePickerDialog setOutsideTouchCancelable(boolean cancelable)
    {
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /**
     * Empty hour returns before anything is set, so minute and amPm are ignored too. For "07",
     * "05" and the PM string, hour becomes "7" and selects position 6, minute selects position 5,
     * and PM selects position 1.
     */
    public void setSelectedTime(String hour, String minute, String amPm) {
        if (StringUtils.isEmpty(hour)) {
            return;
        }
        // Only one leading zero is removed, so "00" becomes "0", which matches no hour and leaves
        // the hour wheel unchanged.
        if (hour.startsWith("0")) {
            hour = hour.substring(1);
        }

        for (int i = 0; i < 12; i++) {
            if (hour.equals(hourItems.get(i).getShowContent())) {
                hourPicker.setSelected(i);
                break;
            }
        }


        // Minute must be given as two digits: "5" matches no label, while "05" matches position 5.
        for (int i = 0; i < 60; i++) {
            if (minuteItems.get(i).getShowContent().equals(minute)) {
                minutePicker.setSelected(i);
                break;
            }
        }

        // Any amPm other than the AM string, including null, selects PM.
        if (SkinStrings.getString("alarm_AM").equals(amPm)) {
            amPmPicker.setSelected(0);
        } else {
            amPmPicker.setSelected(1);
        }
    }

    /**
     * Returns false before build has created the dialog.
     */
    public boolean isShowing() {
        if (dialog == null)
            return false;
        else
            return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void show() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void setTimeSelectListener(TimeSelectListener listener) {
        this.listener = listener;
    }
}
