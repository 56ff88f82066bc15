/*
 * Drives a light-adjustment screen for the selected device: a brightness slider above a two-page
 * pager that holds the recommended and color pages. Slider releases become percentage commands,
 * throttled to one per 200 ms and sent through the PlayerClient of the service found by the device
 * UUID. A light-status command goes out on resume and again on back. BrightnessEvent objects
 * arriving on EventBus flow the other way: they move the slider, track the on/off state, and hand
 * any other type except 3 to the color page. Views are bound in initView, then listeners, then
 * theming, and the later steps rely on the fields the first one fills.
 */
package com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.view;

import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.zentalia.uart.client.PlayerClient;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.PageChangeListener;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.view.custom_view.viewpager.CustomViewPager;
import com.galsaza.view.custom_view.viewpager.PagerSlidingTabStrip;
import com.galsaza.view.custom_view.viewpager.ViewPagerScroller;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.BrightnessEvent;
import com.galsaza.view.pagesdevcenter.iotlightsetting.iot4normal.model.IotLightCommands;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import config.ThemeColors;

public class FragIOT4NormalLightingAdjust extends FragTabBackBase {
    View headerView;
    TextView titleView;
    TextView brightnessLabel;
    Button backButton;
    SeekBar brightnessSeekBar;
    PagerSlidingTabStrip tabStrip;
    CustomViewPager viewPager;
    /**
     * The titles also set the pager size, because getCount returns their length, so any added
     * title needs a matching case in getItem.
     */
    private final String[] pageTitles = {"frag_Recommand", "frag_Color"};
    FragIOT4NormalRecommended recommendedFragment;
    FragIOT4NormalColor colorFragment;
    RadioGroup radioGroup;
    RadioButton radioButton1;
    RadioButton radioButton2;
    /**
     * Taken from WAApplication.selectedDevice the first time initView runs and kept afterwards,
     * even if the selection changes later.
     */
    DeviceItem device = null;
    /**
     * Set from onPageSelected and used only to pick which dot is drawn as active.
     */
    private int currentPage = 0;
    /**
     * Power state from the last type-1 event, true until one arrives; while it is false,
     * brightness events pin the slider to 0.
     */
    boolean lightOn = true;
    /**
     * Epoch-ms time of the last brightness attempt that passed the 200 ms gate; the initial 0 lets
     * the first send through.
     */
    private long lastSendTime = 0;
    private long currentTime = 0;
    /**
     * Dot drawables are looked up once and cached; a lookup that returned null is tried again on
     * the next call.
     */
    Drawable inactiveDot = null;
    Drawable activeDot = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is kept when the view is recreated, but initView still runs every
        // time, rebinding every view field and installing a new pager adapter.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_iot4normal_lighting_adjust, null);
        }

        initView();
        initListeners();
        initTheme();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Register EventBus
        EventBus.getDefault().register(this);
        // The subscriber is registered before the status command is sent, so a BrightnessEvent
        // posted afterwards already finds this fragment.
        sendLightSettings();
    }

    @Override
    public void onPause() {
        // Unregistering here keeps EventBus registration paired with onResume; EventBus throws if
        // an already registered subscriber registers again.
        super.onPause();
        // Unregister EventBus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView() {
        // Get the current device from the application.
        if (device == null) {
            // The device is only filled while it is still null, so a fragment instance keeps the
            // device it first saw.
            device = WAApplication.instance.selectedDevice;
        }

        // Initialize UI components.
        headerView = rootView.findViewById(R.id.vheader);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        brightnessSeekBar = (SeekBar) rootView.findViewById(R.id.vseek_brightness);
        brightnessLabel = (TextView) rootView.findViewById(R.id.tv_brightness);
        radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
        radioButton1 = (RadioButton) rootView.findViewById(R.id.radio_btn_1);
        radioButton2 = (RadioButton) rootView.findViewById(R.id.radio_btn_2);
        String title = SkinStrings.normalize(SkinStrings.getString("iot_Adjustment"));
        titleView.setText(title);
        brightnessLabel.setText(SkinStrings.getString("iot_Brightness"));
        
        // Initialize ViewPager + Tab strip
        tabStrip = (PagerSlidingTabStrip) rootView.findViewById(R.id.tabs);
        viewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        viewPager.setOffscreenPageLimit(0);
        // The adapter uses the child fragment manager, so the two page fragments belong to this
        // fragment rather than to the activity.
        LightingPagerAdapter adapter = new LightingPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        tabStrip.setViewPager(viewPager);

        ViewPagerScroller scroller = new ViewPagerScroller(viewPager.getContext());
        scroller.attach(viewPager);
        
        viewPager.setCurrentItem(0);
        // The dot radio group is hidden and swiping is turned off, so the pager stays on page 0
        // unless setCurrentItem is called; updateDotIndicator still runs to give the hidden dots
        // their drawables.
        radioGroup.setVisibility(View.GONE);
        viewPager.setCanScroll(false);
        updateDotIndicator(1);
    }

    @Override
    public void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The light-status command is sent once more before the fragment is popped from
                // the back stack.
                sendLightSettings();
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        // Page changes are observed through the tab strip that is bound to the pager above; the
        // scroll callbacks only defer to the base listener.
        tabStrip.setOnPageChangeListener(new PageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentPage = position;
                updateDotIndicator(currentPage);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });

        // With a maximum of 100, the progress is already the percentage passed to
        // buildPercentageCommand; a thumb at the midpoint sends 50.
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Only the release of a drag sends a value. The setProgress calls in
                // onEventMessage fire onProgressChanged, not this callback, so values reported by
                // the device are not sent back to it.
                int progress = seekBar.getProgress();
                sendBrightness(progress);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    public void initTheme() {
        applyTheme();
    }

    protected void applyTheme() {
        applyColors();
    }

    /**
     * Sends the light status command to the current device.
     */
    private void sendLightSettings() {
        // If any link is missing (no device, no service for its UUID, or no cancel handler), the
        // call does nothing and reports nothing.
        if (device == null) return;
        DlnaServiceProvider service = ServiceManager.getInstance()
                .getServiceByUuid(device.uuid);
        if (service == null) return;

        PlayerClient cancelHandler = service.getCancelHandler();
        if (cancelHandler != null) {
            cancelHandler.sendCommand(IotLightCommands.buildLightStatusCommand());
        }
    }

    /**
     * Handles light events posted on the EventBus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMessage(BrightnessEvent model) {
        // Type 2 sets the slider to the reported brightness unless the light is off. Type 1
        // records the on/off state and zeroes the slider when off. Type 3 is ignored, and every
        // other type goes to the color page.
        if (model.getType() == 2) {
            // Brightness update
            if (lightOn) {
                brightnessSeekBar.setProgress(model.getBrightness());
            } else {
                // While the light is off, the slider shows 0 whatever brightness is reported.
                brightnessSeekBar.setProgress(0);
            }
        } else {
            if (model.getType() == 1) {
                // Power state changed
                lightOn = model.isOn();
                if (!lightOn) {
                    brightnessSeekBar.setProgress(0);
                }
            } else if (model.getType() != 3) {
                // Forward other events to the color fragment while the second page is shown.
                if (1 == viewPager.getCurrentItem() && colorFragment != null) {
                    // A model is forwarded only when page 1 is current and the adapter has already
                    // created the color fragment; otherwise the event is dropped. Each forwarded
                    // model is followed by setUserVisibleHint(true).
                    colorFragment.setLightSettingModel(model);
                    colorFragment.setUserVisibleHint(true);
                }
            }
        }
    }

    /**
     * Sends the brightness to the current device, at most once per 200 ms.
     */
    private void sendBrightness(int percentage) {
        // Example: a send at 1000 ms sets lastSendTime to 1000. A release at 1150 gives a
        // difference of 150 and is dropped, while one at 1250 gives 250 and goes out. Dropped
        // values are not retried later.
        currentTime = System.currentTimeMillis();
        long timeDiff = currentTime - lastSendTime;

        // Throttle: skip if less than 200ms since last send
        if (timeDiff < 200L) {
            return;
        }

        // The timestamp is stored before the device checks, so an attempt made with no device or
        // service still starts a new 200 ms window.
        lastSendTime = currentTime;

        if (device == null) return;
        DlnaServiceProvider service = ServiceManager.getInstance()
                .getServiceByUuid(device.uuid);
        if (service == null) return;

        PlayerClient cancelHandler = service.getCancelHandler();
        if (cancelHandler != null) {
            cancelHandler.sendCommand(IotLightCommands.buildPercentageCommand(percentage));
        }
    }

    private void applyColors() {
        // Each view is null-checked, so theming does nothing for any view that initView has not
        // bound.
        if (headerView != null) {
            headerView.setBackgroundColor(ThemeColors.colorBackdrop);
        }
        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorTitle);
        }
        if (rootView != null) {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }
        if (brightnessLabel != null) {
            brightnessLabel.setTextColor(ThemeColors.colorBlack);
        }
        Drawable backDrawable = WAApplication.instance.getResources()
                .getDrawable(R.drawable.select_icon_menu_back);
        backDrawable = SkinStrings.applySkin(backDrawable);
        // The skinned back icon is tinted with a color state list built from the title and
        // secondary theme colors.
        backDrawable = SkinStrings.tint(backDrawable,
                SkinStrings.colorState(ThemeColors.colorTitle, ThemeColors.colorSecondary));
        if (backDrawable != null && backButton != null) {
            backButton.setBackground(backDrawable);
        }
        styleBrightnessSeekBar();
    }

    /**
     * Styles the brightness seekbar: gray track, a fill in the theme
     * color scaled from the left, and a round thumb.
     */
    private void styleBrightnessSeekBar() {
        if (brightnessSeekBar == null) return;

        // Track background: gray
        ColorDrawable gray = new ColorDrawable(
                WAApplication.appResources.getColor(R.color.gray));
        // Secondary progress: gray
        ColorDrawable gray2 = new ColorDrawable(
                WAApplication.appResources.getColor(R.color.gray));
        // Primary progress: theme-colored fill scaled from the left
        ScaleDrawable blackFill = new ScaleDrawable(
                new ColorDrawable(ThemeColors.colorPrimary), Gravity.LEFT, 1.0f, -1.0f);

        // The SeekBar finds its track, secondary and main layers by the ids set below. ProgressBar
        // drives the progress layer's level from 0 to 10000. The ScaleDrawable, with width scale
        // 1.0, draws that fraction of the width from the left, and the -1 height scale leaves the
        // height unscaled. For example, progress 40 of 100 gives level 4000 and a fill over 40% of
        // the track.
        LayerDrawable progressDrawable = new LayerDrawable(
                new Drawable[]{gray, gray2, blackFill});
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);

        // The bounds of the current progress drawable are copied onto its replacement, which would
        // otherwise have empty bounds and draw nothing until the next layout pass.
        Rect bounds = brightnessSeekBar.getProgressDrawable().getBounds();
        brightnessSeekBar.setProgressDrawable(progressDrawable);
        brightnessSeekBar.getProgressDrawable().setBounds(bounds);

        // Thumb: circle
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        // Width and height both come from width_12, which gives a circular thumb in the accent
        // color.
        thumb.setSize(
                (int) WAApplication.appResources.getDimension(R.dimen.width_12),
                (int) WAApplication.appResources.getDimension(R.dimen.width_12));
        thumb.setColor(ThemeColors.colorAccent);
        brightnessSeekBar.setThumb(thumb);
    }

    /** Adapter for the Recommended / Color ViewPager. */
    public class LightingPagerAdapter extends FragmentPagerAdapter {
        public LightingPagerAdapter(FragmentManager mgr) {
            super(mgr);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // Each page fragment is created once and kept in an outer field, which lets
                    // onEventMessage reach the color page directly.
                    if (recommendedFragment == null) {
                        recommendedFragment = new FragIOT4NormalRecommended();
                    }
                    return recommendedFragment;
                case 1:
                    if (colorFragment == null) {
                        colorFragment = new FragIOT4NormalColor();
                    }
                    return colorFragment;
            }
            // Only positions 0 and 1 exist because getCount returns 2; any other position yields
            // null.
            return null;
        }
    }

    /** Swap dot indicator drawables on radio buttons. */
    private void updateDotIndicator(int position) {
        // Inactive dot
        if (inactiveDot == null) {
            inactiveDot = SkinStrings.getDrawable("light_adjustment_dot002");
        }
        // Active dot
        if (activeDot == null) {
            activeDot = SkinStrings.getDrawable("light_adjustment_dot001");
        }
        // Both dots are first reset to inactive, then the dot for position 0 or 1 is marked
        // active; any other position leaves both inactive.
        if (inactiveDot != null) {
            radioButton1.setBackground(inactiveDot);
            radioButton2.setBackground(inactiveDot);
        }
        if (activeDot != null) {
            if (position == 0) {
                radioButton1.setBackground(activeDot);
            } else if (1 == position) {
                radioButton2.setBackground(activeDot);
            }
        }
    }
}
