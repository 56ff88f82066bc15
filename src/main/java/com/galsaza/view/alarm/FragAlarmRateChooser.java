/*
 * Lets the user pick the weekdays an alarm repeats on, or "once" when no day is picked. The user
 * edits a local AlarmDaysBean, and its days are written into the activity's alarm data on Back or
 * Done. initViews builds one row per name in alarm_Rate_Weeks and marks rows from rateSettings.
 * The click listeners toggle days using the same row-to-day mapping, in which row 0 is day 6 and
 * row p is day p-1. The once icon tracks whether any day is set, and the separate everyDayRow
 * click clears every day.
 */
package com.galsaza.view.alarm;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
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
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.view.alarm.adapter.RateAdapter;
import com.galsaza.view.alarm.bean.AlarmDaysBean;
import com.galsaza.view.alarm.bean.RateItem;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import config.ThemeColors;

public class FragAlarmRateChooser extends FragTabAlarmBase {

    private View rootView;
    private ListView rateList;

    private RelativeLayout headerView;
    private RelativeLayout everyDayRow;
    LinearLayout rootLayout;
    TextView tv_once;
    private ImageView onceIcon;
    private Button backButton;
    TextView titleView;
    /**
     * Refilled on every initViews call and indexed by list position in the click listener.
     */
    private List<RateItem> rateItems = new ArrayList<>();
    RateAdapter rateAdapter;

    private String[] weekNames = null;
    private Button doneButton = null;

    /**
     * Local working copy of the day set, written into the activity's data only by saveAndExit.
     */
    AlarmDaysBean rateSettings = new AlarmDaysBean();

    /**
     * initViews reads rateSettings each time the view is built, so days applied here appear as
     * marked rows on the next build.
     */
    public void applyRateSettings(AlarmDaysBean another) {
        rateSettings.setDays(another.getDays());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_rate, null);
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        initViews();
        bindListeners();
        loadData();
        return rootView;
    }

    @Override
    public void initViews() {
        rateList = (ListView) rootView.findViewById(R.id.frg_rate_listview);
        everyDayRow = (RelativeLayout) rootView.findViewById(R.id.relative_rate_0);
        onceIcon = (ImageView) rootView.findViewById(R.id.alarm_rate_once);

        backButton = (Button) rootView.findViewById(R.id.vback);
        doneButton = (Button) rootView.findViewById(R.id.vmore);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);

        weekNames = SkinStrings.getStringArray("alarm_Rate_Weeks");
        titleView.setText(SkinStrings.getString("alarm_Rate"));

        doneButton.setVisibility(View.VISIBLE);
        doneButton.setText(SkinStrings.getString("alarm_Done"));
        initPageView(rootView);
        doneButton.setBackground(null);


        // Cleared first so that rebuilding the view does not add a second set of rows.
        rateItems.clear();
        for (int i = 0; i < weekNames.length; i++) {
            RateItem item = new RateItem();
            item.label = SkinStrings.getString(weekNames[i]);
            rateItems.add(item);
        }

        rateAdapter = new RateAdapter(getActivity());
        rateList.setAdapter(rateAdapter);
        rateAdapter.setData(rateItems);

        // In once mode no day rows are marked and only the once icon shows.
        if (rateSettings.isOnce()) {
            onceIcon.setVisibility(View.VISIBLE);
        } else {
            onceIcon.setVisibility(View.GONE);
            // Row 0 shows day 6, rows 1 to 6 show days 0 to 5
            for (int i = 0; i < weekNames.length; i++) {
                // With seven names, day 2 marks row 3 and day 6 marks row 0.
                if (i < 6) {
                    boolean e = rateSettings.containsDay(i);
                    if (e) {
                        rateItems.get(i + 1).selectState = 1;
                    }
                } else {
                    boolean e = rateSettings.containsDay(i);
                    if (e) {
                        rateItems.get(0).selectState = 1;
                    }
                }
            }
        }

        rateAdapter.notifyDataSetChanged();

        headerView = (RelativeLayout) rootView.findViewById(R.id.vheader);
        rootLayout = (LinearLayout) rootView.findViewById(R.id.line_container);
        tv_once = (TextView) rootView.findViewById(R.id.tv_once);
        tv_once.setText(SkinStrings.getString("alarm_Once"));
        tv_once.setTextColor(ThemeColors.colorBlack);
    }

    @Override
    public void bindListeners() {
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        rateList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row is mapped to a day as follows: row 0 is day 6 and row p is day p-1, so
                // tapping row 3 toggles day 2.
                RateItem tmp = rateItems.get(position);
                if (position != 0) {
                    if (tmp.selectState == 0) {
                        tmp.selectState = 1;
                        rateSettings.addDay(position - 1);
                    } else {
                        tmp.selectState = 0;
                        rateSettings.removeDay(position - 1);
                    }
                } else {
                    if (tmp.selectState == 0) {
                        tmp.selectState = 1;
                        rateSettings.addDay(6);
                    } else {
                        tmp.selectState = 0;
                        rateSettings.removeDay(6);
                    }
                }

                rateAdapter.notifyDataSetChanged();
                // After each toggle the once flag is set to the opposite of whether any day
                // remains, and the once icon follows it.
                if (rateSettings.hasDays()) {
                    onceIcon.setVisibility(View.GONE);
                    rateSettings.setOnce(false);
                } else {
                    onceIcon.setVisibility(View.VISIBLE);
                    rateSettings.setOnce(true);
                }
            }
        });
        everyDayRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This acts only when some day is set. The loop removes day i for every row index,
                // which with seven rows covers days 0 to 6.
                if (rateSettings.hasDays()) {
                    onceIcon.setVisibility(View.VISIBLE);
                    for (int i = 0; i < rateItems.size(); i++) {
                        rateItems.get(i).selectState = 0;
                        rateSettings.removeDay(i);
                    }
                    rateAdapter.notifyDataSetChanged();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndExit();
            }
        });
    }

    /**
     * Back and Done both commit, so leaving by either button keeps the edited days. Only the day
     * set is copied into the activity's alarm data before listeners are notified and the fragment
     * is popped.
     */
    private void saveAndExit() {
        AlarmSettingMainActivity activity = (AlarmSettingMainActivity) getActivity();
        AlarmDaysBean rateSource = activity.getAlarmData();
        rateSource.setDays(rateSettings.getDays());
        AlbumInfoManager.getInstance().notifyDataChanged(rateSource);
        FragmentSwitcher.popBackStack(activity);
    }

    public void loadData() {
        // Runs after initViews in onCreateView, so onceIcon and tv_once already exist when they
        // are styled.
        applyTheme();

    }

    protected void applyTheme() {
        // The check icon is tinted with colorAccent for both states and is left unchanged if any
        // step returns null.
        Drawable icon = WAApplication.instance.getResources().getDrawable(R.drawable.global_choice_an);
        icon = SkinStrings.wrapDrawable(icon);
        icon = SkinStrings.tintDrawable(icon, SkinStrings.createCheckedColorStateList(ThemeColors.colorAccent, ThemeColors.colorAccent));
        if (onceIcon != null && icon != null) {
            onceIcon.setImageDrawable(icon);
        }

        // Because this runs after initViews, the overlay colour replaces the black text set there
        // whenever the skin theme is enabled.
        if (AppConfig.skinThemeEnabled) {
            if (tv_once != null) {
                tv_once.setTextColor(ThemeColors.colorOverlay);
            }
        }
    }
}
