/*
 * Shows the alarms stored on the selected device in a list and is the entry point for adding or
 * editing one. Alarms are fetched through the device service held by AlarmSettingMainActivity.
 * They are fetched again whenever AlbumInfoManager broadcasts an alarm-changed message, which the
 * fragment observes between onCreate and onDestroy. Adding and tapping an item both reset and fill
 * the shared alarm state on AlarmSettingMainActivity, then push a FragAlarmSetting into the vfrag
 * container. At most four alarms are allowed, matching the four default names, and the add button
 * is disabled once that count is reached.
 */
package com.galsaza.view.alarm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.utils.ColorUtils;
import com.galsaza.view.alarm.adapter.AlarmListAdapter;
import com.galsaza.view.alarm.bean.AlarmDaysBean;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.renderingcontrol.callback.alarm.AlarmInfo;

public class FragAlarmLists extends FragTabAlarmBase implements Observer
{
	private View rootView;
	private ListView alarmListView;
	private Button backButton;
	private Button addButton;
	private TextView noAlarmText;
	private ImageView alarmIcon;
	private AlarmListAdapter alarmAdapter;
	private List<AlarmInfo> alarmList;
	/**
	 * Default alarm names; findFreeAlarmName hands out the first unused one, and their count
	 * matches the four-alarm limit.
	 */
	private String[] clockNames = new String[]
	{
		"clock_1", "clock_2", "clock_3", "clock_4"
	};
	
	/**
	 * Created with no looper argument, so it posts to the thread that constructed the fragment;
	 * list updates from the service callback go through it.
	 */
	Handler handler = new Handler();
	
	/**
	 * Refreshed from the system setting in onResume and passed to each FragAlarmSetting opened
	 * from here.
	 */
	private boolean is24Hour = false;
	LinearLayout emptyLayout;
	TextView emptyText;
	
	RelativeLayout headerLayout, alarmLayout;
	private TextView titleView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Registered here and removed in onDestroy, so alarm-changed messages refresh the list for
		// the whole fragment lifetime.
		AlbumInfoManager.getInstance().addObserver(this);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// The inflated view is kept across view recreation; a reused view must first leave its old
		// parent, because Android refuses to add a view that already has one.
		if (rootView == null)
		{
			rootView = inflater.inflate(R.layout.set_alarm_main, null);
		}
		else
		{
			ViewGroup parent = (ViewGroup) rootView.getParent();
			if (parent != null)
			{
				parent.removeView(rootView);
			}
		}
		
		// These run on every view creation, so a new empty adapter is built and the alarms are
		// fetched again each time.
		initViews();
		setListeners();
		loadData();
		
		return rootView;
	}

	@Override
	public void initViews()
	{
		titleView = (TextView)rootView.findViewById(R.id.vtitle);
		noAlarmText = (TextView) rootView.findViewById(R.id.tv_alarm_none);
		alarmListView = (ListView) rootView
				.findViewById(R.id.listview_all_alarm);
		backButton = (Button) rootView.findViewById(R.id.vback);
		addButton = (Button) rootView.findViewById(R.id.vmore);
		alarmIcon = (ImageView) rootView.findViewById(R.id.iv_alarm);
		
		addButton.setVisibility(View.VISIBLE);
		
		// Starts with an empty list; the real alarms arrive asynchronously in refreshAlarms.
		alarmList = new ArrayList<AlarmInfo>();
		alarmAdapter = new AlarmListAdapter(getActivity(), handler);
		alarmAdapter.setAlarms(alarmList);
		alarmListView.setAdapter(alarmAdapter);
		
        emptyLayout = (LinearLayout)rootView.findViewById(R.id.line_empty);
		
		emptyText = (TextView)rootView.findViewById(R.id.tv_alarm_empty);
		emptyText.setText(Html.fromHtml(ColorUtils.getEmptyAlarmHtml(), ColorUtils.getImageGetter(getActivity()), null));
		noAlarmText.setText(SkinStrings.getString("alarm_You_haven_t_set_up_any_alarms_yet"));
		titleView.setText(SkinStrings.getString("alarm_Alarm_Clock").toUpperCase());
		initPageView(rootView);
		
		headerLayout = (RelativeLayout) rootView.findViewById(R.id.vheader);
		alarmLayout = (RelativeLayout)rootView.findViewById(R.id.set_alarm_linerlayout);

		// The list shows emptyLayout on its own while the adapter is empty.
		alarmListView.setEmptyView(emptyLayout);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		super.setUserVisibleHint(isVisibleToUser);
		
		// This can be called before the view and adapter exist, hence the null check.
		if(isVisibleToUser == false && alarmAdapter != null)
		{
			alarmAdapter.exitEditMode();
		}
	}
	
	@Override
	public void onPause()
	{
		if(alarmAdapter != null)
		{
			alarmAdapter.exitEditMode();
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy()
	{
		AlbumInfoManager.getInstance().deleteObserver(this);
		
		super.onDestroy();
	}

	@Override
	public void setListeners()
	{
		//触摸其他地方，退出修改状态
		rootView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Returning true consumes touches on the background, so tapping outside the list
				// only leaves edit mode.
				alarmAdapter.exitEditMode();
				return true;
			}
		});
		//添加闹钟
		addButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				alarmAdapter.exitEditMode();
				
				//闹钟数目大于等于4时，不允许添加
				if (alarmAdapter.getCount() >= 4)
					return;
				
				FragAlarmSetting alarmSetting = new FragAlarmSetting();
				alarmSetting.setEditMode(false);
				alarmSetting.setIs24Hour(is24Hour);
				//初始化一个默认的闹钟
				AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();
				// Clears state left from an earlier alarm before the new defaults are set.
				act.resetAlarmState();
				DeviceItem devItem = WAApplication.instance.selectedDevice;
				// Without a selected device the new alarm's volume defaults to 50; otherwise it
				// copies the device's current volume.
				int volume = 50;
				if(devItem != null)
				{
					volume = devItem.devInfoExt.getDlnaCurrentVolume();
				}
				act.getAlarmInfo().setVolume(volume);
				// Names are checked against the adapter's current list, e.g. with clock_1 and
				// clock_3 present the new alarm is named clock_2.
				act.setAlarmName(findFreeAlarmName(alarmAdapter.getAlarms()));
				FragmentSwitcher.addFragment(act, R.id.vfrag,
						alarmSetting, true);
			}
		});
		//设置listview监听，退出修改状态
		alarmListView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				alarmAdapter.exitEditMode();
				// Returning false lets the list still scroll and deliver item clicks after edit
				// mode is cleared.
				return false;
			}
		});
		//闹钟列表中列表项的点击事件
		alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// While edit mode is on, a tap only leaves it and opens nothing.
				boolean isEditState = alarmAdapter.isEditMode();
				//如果是编辑态
				if (isEditState)
				{
					alarmAdapter.exitEditMode();
					return;
				} 
				else//如果是操作态
				{
					AlarmInfo item = alarmAdapter.getAlarms()
							.get(position);
					AlarmSettingMainActivity act = (AlarmSettingMainActivity) getActivity();
					// Music picked for an earlier alarm must not replace this one's.
					act.resetAlarmState();
					
					// The setting screen edits a copy, so unsaved changes never alter the list's
					// own AlarmInfo.
					AlarmInfo mItemCopy = item.deepCopy();
					//将数据设置进AlarmInfo对象中
					act.setAlarmInfo(mItemCopy);
					AlarmDaysBean data = new AlarmDaysBean();
					// The repeat days are taken from the original item and wrapped for the setting
					// screen.
					data.setDaysSpecial(item.getDaysSpecial());
					act.setAlarmData(data);
					act.setAlarmName(mItemCopy.getName());
					
					//跳转到设置闹钟界面
					FragAlarmSetting alarmSetting = new FragAlarmSetting();
					alarmSetting.setEditMode(true);
					alarmSetting.setIs24Hour(is24Hour);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, alarmSetting, true);
				}
			}
		});
		
		//返回按钮点击事件的监听
		backButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				getActivity().finish();
			}
		});	
	}

	public void loadData()
	{
		applyColors();
		//显示加载状态
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, null);
		refreshAlarms();
	}
	
	private void applyColors()
	{
		Drawable drAdd = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_mymusic_edit_add)), SkinStrings.createColorStateList(ThemeColors.colorTitle, ThemeColors.colorSecondary));
		if(drAdd != null && addButton != null)
		{
			addButton.setBackground(drAdd);
		}
		
		{
			int color = ThemeColors.colorSecondary;
			// The alternate theme tints the icon with the accent color and, below, switches the
			// empty-text color to the overlay color.
			if(AppConfig.alternateTheme)
			{
				color = ThemeColors.colorAccent;
			}
			
			Drawable draw = WAApplication.instance.getResources().getDrawable(R.drawable.devicemanage_alarmsetting_001_an);
			Drawable drArrow = SkinStrings.tintWithColor(WAApplication.instance, draw, color);
			if(alarmIcon != null && drArrow != null)
			{
				alarmIcon.setImageDrawable(drArrow);
			}
		}
		
		if(noAlarmText != null)
		{
			noAlarmText.setTextColor(ThemeColors.colorBlack);
		}
		if(AppConfig.alternateTheme && noAlarmText != null)
		{
			noAlarmText.setTextColor(ThemeColors.colorOverlay);
		}
	}
	
	private void refreshAlarms()
	{
		//DeviceService为空时，直接关闭弹出的对话框
		DlnaServiceProvider ds = AlarmSettingMainActivity.getDeviceService();
		// Without a device service there is nothing to fetch, so the dialog is just closed.
		if(ds != null )
		{
			ds.requestAlarmList(new ServiceCallback() 
			{
				@Override
				public void onSuccess(Map map)
				{
					try 
					{
						// The list comes under the "AlarmContext" key; a bad cast or map error is
						// caught below, and the dialog is still closed.
						final List<AlarmInfo> lists = (List<AlarmInfo>) map.get("AlarmContext");
						// The callback may arrive off the UI thread, so the view updates are
						// posted to the handler.
						handler.post(new Runnable()
						{
							@Override
							public void run() 
							{
								alarmAdapter.setAlarms(lists);
								// A null or empty result shows the empty layout.
								if(lists != null && lists.size() != 0)
								{
									emptyLayout.setVisibility(View.GONE);
								}
								else
								{
									emptyLayout.setVisibility(View.VISIBLE);
								}
								// Adding stays possible only below four alarms: with three alarms
								// the button is enabled, and with four it is disabled and its icon
								// tinted with the secondary color.
								boolean enable = alarmAdapter.getCount() >= 4 ? false : true;
								addButton.setEnabled(enable);
								
								int color = ThemeColors.colorTitle;
								if(enable == false)
								{
									color = ThemeColors.colorSecondary;
								}
								Drawable drAdd = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_mymusic_edit_add)), SkinStrings.createColorStateList(color, ThemeColors.colorSecondary));
								if(drAdd != null && addButton != null)
								{
									addButton.setBackground(drAdd);
								}
								
							}
						});
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					hideLoading();
				}

				@Override
				public void onFailure(Throwable error) 
				{
					hideLoading();
				}
			});
		} else {
			hideLoading();
		}
	}
	
	private void hideLoading() 
	{
		// Closes the dialog after 500 ms on the handler's thread rather than straight from the
		// service callback.
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		}, 500);
	}
	
	//自动获取一个空闲的名字，设置闹钟的名字
	private String findFreeAlarmName(List<AlarmInfo> alarmList)
	{
		// Falls back to clock_1 when all four names are taken.
		String name = clockNames[0];
		// Walks the names in order and keeps the first one that no alarm uses; the inner loop
		// stops at the first match.
		for(String s : clockNames)
		{
			boolean bIsExist = false;
			for(AlarmInfo info : alarmList)
			{
				String sName = info.getName();
				if(sName.equals(s))
				{
					bIsExist = true;
					break;
				}
			}
			
			if(!bIsExist)
			{
				name = s;
				break;
			}
		}
		
		return name;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Other notification payloads are ignored.
		if(data instanceof AlbumInfoMessage)
		{
			onAlbumMessage((AlbumInfoMessage)data);
		}
	}
	
	private void onAlbumMessage(AlbumInfoMessage msg)
	{
		if(msg.getType() == MessageAlbumType.TYPE_ALARM_MAIN_CHANGED)
		{
			refreshAlarms();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// The system 12/24-hour setting can change while the fragment is away, so it is read again
		// on each resume and the list is redrawn.
		is24Hour = is24HourFormat();
		if(alarmAdapter != null)
		{
			alarmAdapter.set24HourFormat(is24Hour);
			alarmAdapter.notifyDataSetChanged();
		}
	}
	
	private boolean is24HourFormat()
	{
		boolean bIs24 = DateFormat.is24HourFormat(getActivity());
		return bIs24;
	}


}
