/*
 * Lets the user choose the weekdays a rate item applies to. The rate passed in through setRateItem
 * is expanded into an "Every day" row plus seven day rows, shown in a RecyclerView. Row clicks
 * become Handler messages (what 1 for a single day, 2 for "Every day"), and the handler keeps the
 * "Every day" row in step with the day rows. Pressing back posts an IOT4NormalEventMessage on
 * EventBus, carrying the rate type and the chosen rows, and then pops the fragment. setRateItem
 * must be called before the view is created, because building the rows reads the rate.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalEventMessage;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalRateItem;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IOT4NormalWeekdayItem;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import config.ThemeColors;

/**
 * Fragment for selecting the weekdays of a rate.
 */
public class FragIOT4NormalRate extends FragTabBackBase {
    View headerView;
    TextView titleView;
    Button backButton;
    RecyclerView recyclerView;
    WeekdayAdapter rateAdapter;
    /**
     * Built by buildWeekdayItems and handed to the adapter: row 0 is "Every day", and rows 1 to 7
     * run from Sunday to Saturday. The handler and submitRate both work on this list.
     */
    List<IOT4NormalWeekdayItem> weekdayItems;
    DeviceItem device;
    /**
     * Supplies the type and the stored rate; it must be set before onCreateView runs.
     */
    private IOT4NormalRateItem rateItem;

    public void setRateItem(IOT4NormalRateItem rateItem) {
        this.rateItem = rateItem;
    }

    /**
     * The handler runs on the looper of the thread that built the fragment, so each click is
     * handled after its listener callback has returned.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            int what = msg.what;
            Bundle bundle = msg.getData();

            // For what 1, one day row is flipped and written back at its index, then "Every day"
            // is set to match. For example, enabling Saturday while the other six days are on
            // turns "Every day" on, and disabling any day turns it off.
            if (what == 1) {
                int position = bundle.getInt("index");
                IOT4NormalWeekdayItem item = (IOT4NormalWeekdayItem) bundle.getSerializable("item");
                item.setEnable(!item.isEnable());
                weekdayItems.set(position, item);
                rateAdapter.notifyItemChanged(position);

                // Check if all days are selected; if so, select "Every day" automatically
                if (allDaysEnabled()) {
                    setEverydayChecked(true);
                } else {
                    setEverydayChecked(false);
                }
            } else if (what == 2) {
                // "Every day" clicked
                IOT4NormalWeekdayItem item = (IOT4NormalWeekdayItem) bundle.getSerializable("item");
                // For what 2, the current state of "Every day" decides the result: if it was on,
                // every row including it is cleared, and if it was off, every row is set.
                if (item.isEnable()) {
                    setAllDaysEnabled(false);
                } else {
                    setAllDaysEnabled(true);
                }
            }
        }
    };

    /**
     * Check if all individual weekdays are enabled.
     */
    private boolean allDaysEnabled() {
        // The row titled iot_Everyday is skipped and every other row must be enabled. An empty
        // list returns true.
        for (int i = 0; i < weekdayItems.size(); i++) {
            IOT4NormalWeekdayItem model = weekdayItems.get(i);
            // Rows are told apart by their localized title, so the "Every day" row must carry
            // exactly the iot_Everyday string.
            if (!model.getTitle().equals(SkinStrings.getString("iot_Everyday"))) {
                if (!model.isEnable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Set the "Every day" checkbox state.
     */
    private void setEverydayChecked(boolean checked) {
        // Only the first row with the "Every day" title is changed; if no such row exists, nothing
        // happens.
        for (int i = 0; i < weekdayItems.size(); i++) {
            IOT4NormalWeekdayItem model = weekdayItems.get(i);
            if (model.getTitle().equals(SkinStrings.getString("iot_Everyday"))) {
                model.setEnable(checked);
                rateAdapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Set all items, "Every day" included, to the given enabled state.
     */
    private void setAllDaysEnabled(boolean enabled) {
        for (int i = 0; i < weekdayItems.size(); i++) {
            IOT4NormalWeekdayItem model = weekdayItems.get(i);
            model.setEnable(enabled);
        }
        // Every row may have changed, so a full refresh is used instead of per-item notifications.
        rateAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A reused root view is first removed from its old parent, if it still has one. A View can
        // have only one parent, and adding it again would throw IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot4normal_rate, null);
        } else if (rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        initView();
        initListeners();
        initTheme();
        return rootView;
    }

    @Override
    public void initView() {
        // Without a selected device the method returns before binding any views and leaves those
        // fields null; initListeners checks the same condition, and applyColors null-checks each
        // view.
        device = WAApplication.instance.selectedDevice;
        if (device == null) return;

        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        rateAdapter = new WeekdayAdapter(getActivity());
        // buildWeekdayItems dereferences rateItem, so setRateItem must have been called by this
        // point.
        rateAdapter.setWeekdays(buildWeekdayItems());
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), RecyclerView.VERTICAL));
        recyclerView.setAdapter(rateAdapter);

        titleView.setText(SkinStrings.getString("Rate").toUpperCase());
    }

    @Override
    public void initListeners() {
        if (device == null) return;
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitRate();
            }
        });

        rateAdapter.setOnWeekdayClickListener(new WeekdayAdapter.OnWeekdayClickListener() {
            @Override
            public void onWeekdayClick(IOT4NormalWeekdayItem weekdayItem, int position) {
                // The clicked row and its position travel in the message's data Bundle under the
                // keys item and index.
                Message message = Message.obtain();
                Bundle bundle = new Bundle();
                if (weekdayItem.getTitle().equals(SkinStrings.getString("iot_Everyday"))) {
                    message.what = 2;
                } else {
                    message.what = 1;
                }
                bundle.putInt("index", position);
                bundle.putSerializable("item", weekdayItem);
                message.setData(bundle);
                messageHandler.sendMessage(message);
            }
        });
    }

    public void initTheme() {
        applyTheme();
    }

    /**
     * Submit selected rate and return to previous fragment.
     * Posts an IOT4NormalEventMessage on the EventBus.
     */
    public void submitRate() {
        // The event carries the rate item's type and the chosen rows, and it is posted before the
        // fragment is popped.
        IOT4NormalEventMessage event = new IOT4NormalEventMessage();
        event.setType(rateItem.getType());
        List<IOT4NormalWeekdayItem> list = new ArrayList<>();
        // When every day row is on, only the "Every day" row is sent in place of the seven days.
        // Otherwise each enabled row is sent, so Monday and Friday on gives a two-row list; with
        // nothing enabled, the list is empty.
        if (allDaysEnabled()) {
            // Add only "Every day" to the list
            for (int i = 0; i < weekdayItems.size(); i++) {
                if (weekdayItems.get(i).getTitle().equals(SkinStrings.getString("iot_Everyday"))) {
                    list.add(weekdayItems.get(i));
                    break;
                }
            }
        } else {
            // Add all selected days
            for (int j = 0; j < weekdayItems.size(); j++) {
                if (weekdayItems.get(j).isEnable()) {
                    list.add(weekdayItems.get(j));
                }
            }
        }
        event.setmCurrList(list);
        EventBus.getDefault().post(event);

        FragmentSwitcher.popBackStack(getActivity());
    }

    protected void applyTheme() {
        applyColors();
    }

    private void applyColors() {
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorTitle);
        }
        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }
        Drawable backDrawable = WAApplication.instance.getResources()
                .getDrawable(R.drawable.select_icon_menu_back);
        backDrawable = SkinStrings.applySkin(backDrawable);
        backDrawable = SkinStrings.tint(backDrawable,
                SkinStrings.colorState(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if (backDrawable != null && backButton != null) {
            backButton.setBackground(backDrawable);
        }
    }

    /**
     * Rebuilds the shared list in place: it is cleared, then filled with eight rows, each taking
     * its abbreviation and number from the matching row of IOT4NormalWeekdayItem.AllWeekday.
     */
    private List<IOT4NormalWeekdayItem> buildWeekdayItems() {
        if (weekdayItems == null) {
            weekdayItems = new ArrayList<>();
        }
        weekdayItems.clear();

        boolean hasEveryday = false;

        // "Every day"
        IOT4NormalWeekdayItem everyday = new IOT4NormalWeekdayItem();
        everyday.setTitle(SkinStrings.getString("iot_Everyday"));
        everyday.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[0][0]);
        everyday.setNumber(IOT4NormalWeekdayItem.AllWeekday[0][1]);
        // If the stored rate contains the "Every day" abbreviation, every day row below is enabled
        // regardless of its own abbreviation.
        if (rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[0][0])) {
            everyday.setEnable(true);
            hasEveryday = true;
        } else {
            everyday.setEnable(false);
        }
        weekdayItems.add(everyday);

        // Individual weekdays
        IOT4NormalWeekdayItem itemSun = new IOT4NormalWeekdayItem();
        itemSun.setTitle(SkinStrings.getString("iot_Sunday"));
        itemSun.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[1][0]);
        itemSun.setNumber(IOT4NormalWeekdayItem.AllWeekday[1][1]);
        // A day is enabled when "Every day" was found or the rate contains that day's
        // abbreviation; the same test repeats for each later day with the next AllWeekday row.
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[1][0])) {
            itemSun.setEnable(false);
        } else {
            itemSun.setEnable(true);
        }
        weekdayItems.add(itemSun);

        IOT4NormalWeekdayItem itemMon = new IOT4NormalWeekdayItem();
        itemMon.setTitle(SkinStrings.getString("iot_Monday"));
        itemMon.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[2][0]);
        itemMon.setNumber(IOT4NormalWeekdayItem.AllWeekday[2][1]);
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[2][0])) {
            itemMon.setEnable(false);
        } else {
            itemMon.setEnable(true);
        }
        weekdayItems.add(itemMon);

        IOT4NormalWeekdayItem itemTue = new IOT4NormalWeekdayItem();
        itemTue.setTitle(SkinStrings.getString("iot_Tuesday"));
        itemTue.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[3][0]);
        itemTue.setNumber(IOT4NormalWeekdayItem.AllWeekday[3][1]);
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[3][0])) {
            itemTue.setEnable(false);
        } else {
            itemTue.setEnable(true);
        }
        weekdayItems.add(itemTue);

        IOT4NormalWeekdayItem itemWed = new IOT4NormalWeekdayItem();
        itemWed.setTitle(SkinStrings.getString("iot_Wednesday"));
        itemWed.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[4][0]);
        itemWed.setNumber(IOT4NormalWeekdayItem.AllWeekday[4][1]);
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[4][0])) {
            itemWed.setEnable(false);
        } else {
            itemWed.setEnable(true);
        }
        weekdayItems.add(itemWed);

        IOT4NormalWeekdayItem itemThu = new IOT4NormalWeekdayItem();
        itemThu.setTitle(SkinStrings.getString("iot_Thursday"));
        itemThu.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[5][0]);
        itemThu.setNumber(IOT4NormalWeekdayItem.AllWeekday[5][1]);
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[5][0])) {
            itemThu.setEnable(false);
        } else {
            itemThu.setEnable(true);
        }
        weekdayItems.add(itemThu);

        IOT4NormalWeekdayItem itemFri = new IOT4NormalWeekdayItem();
        itemFri.setTitle(SkinStrings.getString("iot_Friday"));
        itemFri.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[6][0]);
        itemFri.setNumber(IOT4NormalWeekdayItem.AllWeekday[6][1]);
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[6][0])) {
            itemFri.setEnable(false);
        } else {
            itemFri.setEnable(true);
        }
        weekdayItems.add(itemFri);

        IOT4NormalWeekdayItem itemSat = new IOT4NormalWeekdayItem();
        itemSat.setTitle(SkinStrings.getString("iot_Saturday"));
        itemSat.setAbbreviation(IOT4NormalWeekdayItem.AllWeekday[7][0]);
        itemSat.setNumber(IOT4NormalWeekdayItem.AllWeekday[7][1]);
        if (!hasEveryday && !rateItem.getRate().contains(IOT4NormalWeekdayItem.AllWeekday[7][0])) {
            itemSat.setEnable(false);
        } else {
            itemSat.setEnable(true);
        }
        weekdayItems.add(itemSat);

        return weekdayItems;
    }
}
