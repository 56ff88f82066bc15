/*
 * Lets the user pick an alarm time on three scrolling pickers (AM/PM, hour 1 to 12, minute 00 to
 * 59) and sends that time to the selected device. Each picker's select listener writes its choice
 * into an AlarmTimeEncoder. saveAlarm later reads the encoder back, builds a Calendar on today's
 * date from it and formats that as a date-time string. onCreate must run initViews, setListeners
 * and initData in that order: the listeners need the pickers, and the encoder they write to is
 * created in initData. Cancel closes the page; Done shows a loading dialog and closes the page
 * only after the device reports success.
 */
package com.galsaza.view.alarm;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.action.log.LogHelper;
import com.galsaza.view.alarm.helper.AlarmTimeFormatter;
import com.galsaza.view.alarm.bean.ItemPicker;
import com.galsaza.view.alarm.bean.AlarmTimeEncoder;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

//设置闹钟时间页面
public class AlarmSettingTimeActivity extends FragmentActivity{
	private TextView titleView;
	private PickerScrollView periodPicker;
	private PickerScrollView hourPicker;
	private PickerScrollView minutePicker;
	private List<ItemPicker> periodItems;
	private List<ItemPicker> hourItems;
	private List<ItemPicker> minuteItems;
	/**
	 * Holds the current picker choices as strings; it is created in initData and read by
	 * saveAlarm.
	 */
	private AlarmTimeEncoder alarmTime;
	
	private Button backButton;
	private Button moreButton;
	
	private String amText = null;
	private String pmText = null;
	
	RelativeLayout headerLayout, pickerLayout;
	
	Resources resources;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_time);
		initViews();
		setListeners();
		initData();
		refreshTheme();
	}

	public void initViews() {
		resources = WAApplication.instance.getResources();
		amText = "AM";
		pmText = "PM";
		titleView = (TextView) findViewById(R.id.vtitle);
		periodPicker = (PickerScrollView) findViewById(R.id.pickerscrlllview);
		hourPicker = (PickerScrollView) findViewById(R.id.pickerscrlllview1);
		minutePicker = (PickerScrollView) findViewById(R.id.pickerscrlllview2);
		headerLayout = (RelativeLayout) findViewById(R.id.vheader);
		pickerLayout = (RelativeLayout) findViewById(R.id.picker_rel);
		
		periodPicker.setVisibility(View.VISIBLE);
		{
			periodPicker.setmMaxTextSize(resources.getDimension(R.dimen.font_20));
			periodPicker.setmMinTextSize(resources.getDimension(R.dimen.font_14));
			
			hourPicker.setmMaxTextSize(resources.getDimension(R.dimen.font_20));
			hourPicker.setmMinTextSize(resources.getDimension(R.dimen.font_14));
			
			minutePicker.setmMaxTextSize(resources.getDimension(R.dimen.font_20));
			minutePicker.setmMinTextSize(resources.getDimension(R.dimen.font_14));
		}
		
		backButton = (Button) findViewById(R.id.vback);
		moreButton = (Button) findViewById(R.id.vmore);
		
		titleView.setText(SkinStrings.getString("devicelist_Setting_Time"));
		backButton.setText(SkinStrings.getString("alarm_Cancel"));
		moreButton.setText(SkinStrings.getString("alarm_Done"));
		backButton.setBackground(null);
		moreButton.setBackground(null);
		moreButton.setVisibility(View.VISIBLE);
	}

	private void setListeners() {
		periodPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {
			@Override
			public void onSelect(ItemPicker pickers, int selectPos) {
				// The shown text is compared with amText, so any item other than the AM label,
				// i.e. PM, clears the AM flag.
				if (pickers.getShowContent().equals(amText)) {
					alarmTime.setAm(true);
				} else {
					alarmTime.setAm(false);
				}
			}
		});

		hourPicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

			@Override
			public void onSelect(ItemPicker pickers, int selectPos) {
				// Hour items are unpadded "1".."12", so single digits get a leading zero:
				// selecting "7" stores "07", while "10" is stored as is.
				if (pickers.getShowContent().length() == 2) {
					alarmTime.setHour(pickers.getShowContent());
				} else {
					alarmTime.setHour("0" + pickers.getShowContent());
				}
			}
		});

		minutePicker.setOnSelectListener(new PickerScrollView.OnSelectListener() {

			@Override
			public void onSelect(ItemPicker pickers, int selectPos) {
				// Minute items are already two digits ("00".."59"), so no padding is needed here.
				alarmTime.setMinute(pickers.getShowContent());
			}
		});
		
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			// One listener serves both buttons, so they are told apart by identity.
			if(v == backButton)
			{
				finish();
			}
			else if(v == moreButton)
			{
				saveAlarm();
			}
		}
	};


    private void initData() 
    {
		periodItems = new ArrayList<ItemPicker>();
		hourItems = new ArrayList<ItemPicker>();
		minuteItems = new ArrayList<ItemPicker>();
	
		alarmTime = new AlarmTimeEncoder();
		
		// Index i-1 holds hour i, so index 0 is "1" and index 11 is "12"; setCurrentTime relies on
		// this layout.
		for (int i = 1; i <= 12; i++) {
			hourItems.add(new ItemPicker(String.valueOf(i)));
		}
		
		for (int i = 0; i < 60; i++) {
			// Values below 10 get a leading zero, e.g. 5 becomes "05", so each minute's list index
			// equals its value.
			if(i<10 && i>=0)
				minuteItems.add(new ItemPicker("0"+String.valueOf(i)));
			else
				minuteItems.add(new ItemPicker(i + ""));
		}		
		
		// AM sits at index 0 and PM at index 1, matching Calendar's AM_PM values, so
		// setCurrentTime can use that field directly as an index.
		periodItems.add(new ItemPicker(amText));
		periodItems.add(new ItemPicker(pmText));
	
		
		periodPicker.setData(periodItems);
		hourPicker.setData(hourItems);
		minutePicker.setData(minuteItems);
	
		// These middle selections (PM, "7", "30") are only a starting point; setCurrentTime
		// replaces them with the present time right after.
		periodPicker.setSelected(periodItems.size() / 2);
		hourPicker.setSelected(hourItems.size() / 2);
		minutePicker.setSelected(minuteItems.size() / 2);
	
		setCurrentTime();
    }
    
	private void setCurrentTime() 
	{
		Calendar ca = Calendar.getInstance();
		// Calendar.HOUR runs 0..11, where 0 means twelve o'clock.
		int h = ca.get(Calendar.HOUR);
		int m = ca.get(Calendar.MINUTE);
		int am = ca.get(Calendar.AM_PM);
		periodPicker.setSelected(am);
		// Shifts the hour to its list index: hour 3 selects index 2 ("3"), and hour 0 selects
		// index 11 ("12").
		hourPicker.setSelected(h == 0 ? 11 : h - 1);
		minutePicker.setSelected(m);
	}

	private void applyTheme()
	{
		if(headerLayout != null)
		{
			headerLayout.setBackgroundColor(ThemeColors.colorBackdrop);
		}
		
		if(pickerLayout != null)
		{
			pickerLayout.setBackgroundColor(ThemeColors.colorSubtitle);
		}
		
		if(titleView != null)
		{
			titleView.setTextColor(ThemeColors.colorTitle);
		}
		
		
		ColorStateList textColor = SkinStrings.createColorStateList(ThemeColors.colorOverlay, ThemeColors.colorSecondary);
		// The buttons are recolored only if the color list and both buttons exist.
		if(textColor != null && backButton != null && moreButton != null)
		{
			backButton.setTextColor(textColor);
			moreButton.setTextColor(textColor);
		}

	}

	private void refreshTheme()
	{
		applyTheme();
	}
    
	private void saveAlarm() 
	{
		// 获取AM/PM
		boolean bIsAm = alarmTime.isAm();
		// Converts the flag to the Calendar AM_PM value: 0 for AM, 1 for PM.
		int am = !bIsAm ? 1 : 0;
		// 获取时间
		int h = 0;
		String sHour = alarmTime.getHour();
		// A missing or non-numeric hour or minute falls back to 0 instead of reaching parseInt.
		if(StringUtils.isNumeric(sHour))
		{
			h = Integer.parseInt(sHour);
		}
		int m = 0;
		String sMin = alarmTime.getMinute();
		if(StringUtils.isNumeric(sMin))
		{
			m = Integer.parseInt(sMin);
		}
		// The year, month and day come from the current date; only the time fields set below are
		// replaced.
		Calendar ca = Calendar.getInstance();
		LogHelper.AppLogger.log("MUZO-UI", "ALARM YEAR: " + ca.get(Calendar.YEAR) + " MONTH: " + ca.get(Calendar.MONTH));
		
		ca.set(Calendar.AM_PM, am);
		// The picker offers 12 but Calendar.HOUR takes 0..11, so 12 maps to 0: "12" with AM gives
		// 00:xx and with PM gives 12:xx, while "07" stays 7.
		ca.set(Calendar.HOUR, h % 12);
		ca.set(Calendar.MINUTE, m);
		// 秒暂定所在时间数组的秒
		ca.set(Calendar.SECOND, ca.get(Calendar.SECOND));
		String s = AlarmTimeFormatter.formatDateTime(ca.getTime());
		LogHelper.AppLogger.log("MUZO-UI", "ALARM date: " + s);
		DeviceItem deviceItem = WAApplication.instance.selectedDevice;
		
		String title = SkinStrings.getString("alarm_Setting____");
		// The failure callback hides this dialog again; the success path closes the page instead.
		WAApplication.instance.toggleLoadingDialog(this, true, title);
		
		DeviceActions.requestByOption(WAApplication.instance.selectedDevice, s, new ResultCallback()
		{
			@Override
			public void onSuccess(Object result) {
				super.onSuccess(result);
				// A success with no result is routed to onFailure, so the user sees the failure
				// toast and the dialog is hidden.
				if(result == null)
				{
					onFailure(new Exception("error"));
					return;
				}
				{
					// Only a non-null result counts as a saved alarm; the page then closes.
					WAApplication.instance.showToast(AlarmSettingTimeActivity.this, true, SkinStrings.getString("alarm_Successfully_Set"));
					AlarmSettingTimeActivity.this.finish();
				}
			}
			
			@Override
			public void onFailure(Exception e) {
				super.onFailure(e);
				LogHelper.AppLogger.log("MUZO-UI", "ALARM 修改失败！");
				WAApplication.instance.toggleLoadingDialog(AlarmSettingTimeActivity.this, false, title);
				WAApplication.instance.showToast(AlarmSettingTimeActivity.this, true, SkinStrings.getString("alarm_Set_fail"));
			}
		});
	}

}
