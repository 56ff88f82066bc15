/*
 * Hosts the app's main paged screen. It registers with the app manager and two observables at
 * creation, and it builds the tab list that the base pager activity shows. Back presses go, in
 * turn, to closing the center panel, popping the fragment back stack, switching tabs or a
 * double-press exit. Observer messages switch to the device tab or open the forced firmware
 * upgrade screen, and the static handler toggles a content view for other classes. Each resume
 * rechecks the location permission and, after a long idle, restarts the device search and clears
 * per-device loading flags; destroying it removes the observers and exits the whole app.
 */
package com.galsaza.view.pagesmsccontent;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.AppManager;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.action.log.LogHelper;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.rightfrag_obervable.MessageMenuRightFragObject;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateState;
import com.galsaza.utils.PermissionDialogHelper;
import com.galsaza.view.pagesdevcenter.local.FAQFragment;
import com.galsaza.view.pagesdevcenter.local.FragSendDebugLogH5;
import com.galsaza.view.pagesdevcenter.local.LogoFragment;
import com.galsaza.view.pagesdevcenter.local.SendDebugLogFragment;
import com.galsaza.view.pagesdevconfig.DeviceForceUpgradeActivity;
import com.galsaza.view.pagesmsccenter.NewPlayControlFragment;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalPhoneMusicMain;
import com.galsaza.xmlyactivation.DeviceConfigManager;
import com.galsaza.xmlyactivation.XmlyActivation;

import config.AppConfig;
import config.ThemeColors;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MusicContentPagersActivity extends DeviceLoserFragmentActivity implements Observer {
    /**
     * Points at the most recently created instance; onCreate sets it and nothing shown here clears
     * it.
     */
    public static MusicContentPagersActivity sInstance;
    /**
     * True between onPause and the next onResume, for other classes to read.
     */
    public static boolean sPaused;
    /**
     * Once the first firmware-update message sets it, later such messages are ignored while it
     * stays true; nothing shown here resets it.
     */
    public static boolean sUpdateShown;
    // arg1 1001 shows the TuneIn content view, 1000 hides it
    public static Handler sHandler = new Handler() {
        // msg.obj must be a FragmentActivity; any arg1 other than the two handled values is
        // ignored.
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1001) {
                MusicContentPagersActivity.setContentVisible((FragmentActivity) msg.obj, true);
            } else if (msg.arg1 == 1000) {
                MusicContentPagersActivity.setContentVisible((FragmentActivity) msg.obj, false);
            }
        }
    };
    /**
     * These four are filled in addTabs only in the tab-bar layout and stay null otherwise, which
     * is why showBrowse and refreshAlexaState check for null.
     */
    FragMenuContentLT leftFragment = null;
    FragMenuContentCT centerFragment = null;
    FragMenuContentRT rightFragment = null;
    FragMenuContentSetting settingsFragment = null;
    /**
     * Time of the first Back press of an exit pair. Zero means no press is pending, so a first
     * press always falls outside the two-second window.
     */
    long lastBackPressTime = 0;
    /**
     * Passed to handlePagedKey in onKeyDown as the page limit.
     */
    public static int mPageLimit = 6;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sInstance = this;
        WAApplication.isTestMode = true;
        // initBackground reads the inherited pager field, so it can only run after super.onCreate.
        this.initBackground();
        AppManager.getInstance().register(this);
        // Album messages switch to the device tab and right-menu messages can open the firmware
        // upgrade; onDestroy removes both observers.
        AlbumInfoManager.getInstance().addObserver(this);
        RightFragObservable.getInstance().addObserver(this);
        Intent intent = this.getIntent();
        // When launched with this extra, its text is toasted and a loading dialog is shown and
        // then closed from the handler after 1000 ms.
        if (intent != null && intent.hasExtra("FROM_GBMAIN_MUSIC")) {
            WAApplication.instance.showToast(this, true, intent.getStringExtra("FROM_GBMAIN_MUSIC"));
            WAApplication.instance.toggleLoadingDialog(this, true, SkinStrings.getString("content_Please_wait"));
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    WAApplication.instance.toggleLoadingDialog(MusicContentPagersActivity.this, false, "");
                }
            }, 1000);
            return;
        }
    }

    /**
     * Looks the view up in the activity the message carries, not necessarily this one. A null
     * activity or a layout without tunein_main_content makes it a no-op.
     */
    private static void setContentVisible(FragmentActivity activity, boolean bFlag) {
        if (activity != null) {
            View v = activity.findViewById(R.id.tunein_main_content);
            if (v != null) {
                if (bFlag) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    protected void onResume() {
        super.onResume();
        sPaused = false;
        LinkDeviceAddActivity.isSettingsStep = false;
        WAApplication app = (WAApplication) getApplication();
        app.acquireMulticastLock();
        // Set elsewhere after a long idle; resetDeviceState clears it again 500 ms later.
        if (WAApplication.isIdleTooLong) {
            this.resetDeviceState();
        }
        // Posting with a 1 ms delay lets onResume return before the permission check runs from the
        // message queue.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                requestLocationPermission();
            }
        },1);
    }

    /**
     * Shows the permission dialog only while fine location is missing and no dialog is already up;
     * once the permission is granted, any dialog still open is dismissed.
     */
    private void requestLocationPermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (PermissionDialogHelper.isPermissionDialogShowing()) {
                return;
            }
            LogHelper.AppLogger.log("MUZO-UI","locationPermission ++++");
            PermissionDialogHelper.showPermissionDialog(this);
        } else {
            PermissionDialogHelper.dismissPermissionDialog();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        sPaused = true;
        // Closes the dialog while the permission is still missing, so it is not left open behind
        // the paused screen; the next onResume shows it again.
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            LogHelper.AppLogger.log("MUZO-UI","MusicContentPagersActivity onPause locationPermission ----");
            PermissionDialogHelper.dismissPermissionDialog();
        }
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Called by the base class's onPageSelected whenever a page other than position 1 is selected.
     */
    public void refreshCenterContent() {
        FragMenuContentCT.refreshPlayControl(this);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Observers are removed before the app is released and exited, so neither observable keeps
        // calling into a destroyed activity.
        AlbumInfoManager.getInstance().deleteObserver(this);
        RightFragObservable.getInstance().deleteObserver(this);
        WAApplication.instance.release();
        WAApplication.instance.exitApp();
    }

    /**
     * Fills the list that the base setupTabs passes in and returns the starting pager position,
     * which an intent extra named tab can still override. In the tab-bar layout the three default
     * pages are replaced by Browse, Device and Settings, and position 1 (Device) is returned.
     * Otherwise the left, middle and right pages stay and position 2 (right page) is returned.
     */
    protected int addTabs(List<TabInfo> list) {
        list.add(new TabInfo(0, "left_page", FragMenuContentLT.class));
        list.add(new TabInfo(1, "middle_page", FragMenuContentCT.class));
        list.add(new TabInfo(2, "right_page", FragMenuContentRT.class));
        // In both layouts tab ids equal list positions, and selectTab relies on this to map an id
        // to a page.
        if (AppConfig.useTabBarLayout) {
            if (list != null) {
                list.clear();
            }
            // Each fragment instance is created once and reused on later calls; the tabs only take
            // their classes.
            if (this.centerFragment == null) {
                this.centerFragment = new FragMenuContentCT();
            }

            if (this.leftFragment == null) {
                this.leftFragment = new FragMenuContentLT();
            }

            if (this.rightFragment == null) {
                this.rightFragment = new FragMenuContentRT();
            }

            if (this.settingsFragment == null) {
                this.settingsFragment = new FragMenuContentSetting();
            }

            list.add(new TabInfo(0, "Browse", R.drawable.select_btn_tab_source, this.leftFragment.getClass()));
            list.add(new TabInfo(1, "Device", R.drawable.select_btn_tab_dev, this.rightFragment.getClass()));
            list.add(new TabInfo(2, "Settings", R.drawable.select_btn_tab_setting, this.settingsFragment.getClass()));
            return 1;
        } else {
            return 2;
        }
    }

    public void initBackground() {
        this.pager.setBackgroundColor(ThemeColors.colorContentBg);
        // Starts the phone music sort-key cache on its own thread, so screen set-up does not wait
        // for it.
        this.loadPhoneMusicCache();
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // handlePagedKey gets the first chance at every key; only an unconsumed Back press reaches
        // the branches below.
        boolean retConsumed = this.handlePagedKey(keyCode, mPageLimit, event);
        if (retConsumed) {
            return retConsumed;
        } else {
            // Every other unconsumed key returns false.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                boolean bExpanded = FragMenuContentCT.panelExpanded;
                // This branch runs when the center panel is collapsed and the play control is
                // visible: it closes the center menu if fragments are stacked, and otherwise exits
                // or moves to the right page.
                if (!FragMenuContentCT.panelExpanded && NewPlayControlFragment.isVisible) {
                    if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        // Here Back collapses the center menu instead of popping the back stack.
                        this.setCenterMenuVisible(false);
                        return false;
                    } else if (AppConfig.useTabBarLayout || this.currentTab == 2) {
                        // a second Back press within two seconds exits the app
                        long time2Back = System.currentTimeMillis();
                        // Example: a press at 10000 ms stores 10000 and shows the toast; a press
                        // at 11500 ms gives 1500 <= 2000, so the app exits and the stored time
                        // resets to 0.
                        if (time2Back - this.lastBackPressTime <= 2000L) {
                            this.lastBackPressTime = 0L;
                            WAApplication.instance.release();
                            WAApplication.instance.exitApp();
                            return true;
                        } else {
                            this.lastBackPressTime = time2Back;
                            String strPress = SkinStrings.getString("content_Exit_application__please_press_Back_Key_again");
                            WAApplication.instance.showToast(this, true, strPress);
                            return true;
                        }
                    } else {
                        // Outside the tab-bar layout and off page 2, Back first moves to the right
                        // page instead of exiting.
                        this.selectTab(2);
                        return false;
                    }
                } else if (this.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // With the panel expanded or the play control hidden, a stacked fragment is
                    // popped. In the tab-bar layout the fragment in the settings container first
                    // restores the header or content it replaced.
                    if (AppConfig.useTabBarLayout) {
                        Fragment frag = this.getSupportFragmentManager().findFragmentById(R.id.vfrag_setting);
                        if (frag != null) {
                            if (frag instanceof LogoFragment) {
                                ((LogoFragment) frag).restoreHeader();
                            } else if (frag instanceof SendDebugLogFragment) {
                                ((SendDebugLogFragment) frag).restoreMainContent();
                            } else if (frag instanceof FragSendDebugLogH5) {
                                ((FragSendDebugLogH5) frag).updateParentHeader();
                            }  else if (frag instanceof FAQFragment) {
                                ((FAQFragment) frag).restoreHeader();
                            }
                        }
                    }

                    // popBackStack is asynchronous, so the restore calls above run while the
                    // fragment is still in place.
                    this.getSupportFragmentManager().popBackStack();
                    return false;
                } else if (AppConfig.useTabBarLayout || this.currentTab == 2) {
                    // Same two-second double-press exit as in the branch above.
                    long time2Back = System.currentTimeMillis();
                    if (time2Back - this.lastBackPressTime <= 2000L) {
                        this.lastBackPressTime = 0L;
                        WAApplication.instance.release();
                        WAApplication.instance.exitApp();
                        return true;
                    } else {
                        this.lastBackPressTime = time2Back;
                        String strPress = SkinStrings.getString("content_Exit_application__please_press_Back_Key_again");
                        WAApplication.instance.showToast(this, true, strPress);
                        return true;
                    }
                } else {
                    this.selectTab(2);
                    return false;
                }
            } else {
                return retConsumed;
            }
        }
    }

    /**
     * Goes to tab id 0. In the tab-bar layout it also re-enables menu selection, rebuilds the menu
     * list and shows the mini header.
     */
    public void showBrowse(boolean show) {
        this.selectTab(0);
        if (AppConfig.useTabBarLayout) {
            if (this.leftFragment != null) {
                FragMenuContentLT.sMenuSelectable = true;
                this.leftFragment.setupMenuList();
            }

            this.setHeaderVisible(true);
        }

    }

    /**
     * Home is tab id 0 (Browse) in the tab-bar layout and the middle page (id 1) otherwise.
     */
    public void showHome(boolean show) {
        if (AppConfig.useTabBarLayout) {
            this.selectTab(0);
        } else {
            this.selectTab(1);
        }

    }

    /**
     * The device list is tab id 1 (Device) in the tab-bar layout and the right page (id 2)
     * otherwise.
     */
    public void showDevices(boolean show) {
        if (AppConfig.useTabBarLayout) {
            this.selectTab(1);
            this.getIndicator().mMenuSelectedCount = 1;
        } else {
            this.selectTab(2);
        }

    }

    public void setCenterMenuVisible(boolean bVisible) {
        FragMenuContentCT.switchPanel(this, bVisible);
    }


    /**
     * Switches to the device list when no device is selected, or when the selected device is gone
     * and no devices are known at all. If other devices remain, the current page stays.
     */
    protected void checkCurrentDevice() {
        super.checkCurrentDevice();
        DeviceItem currentItem = WAApplication.instance.selectedDevice;
        if (currentItem == null) {
            this.showDevices(true);
        } else if (UpnpDeviceManager.getInstance().containsDevice(currentItem)) {
            return;
        } else if (UpnpDeviceManager.getInstance().getDeviceCount() > 0) {
            return;
        } else {
            this.showDevices(true);
        }
    }

    /**
     * Starts a device search at once. After 500 ms it clears the loading flags and the shared
     * strings map, clears the idle flag and resets the right-menu observable.
     */
    private void resetDeviceState() {
        WAApplication.isDebugMode = true;
        WAApplication app = (WAApplication) getApplication();
        if (app.serviceController != null) {
            app.serviceController.search();
        }

        this.handler.postDelayed(new Runnable() {
            public void run() {
                // Must run before sharedStrings.clear(), because it walks that map's keys.
                MusicContentPagersActivity.this.clearLoadingFlags();
                WAApplication.isDebugMode = false;
                WAApplication.sharedStrings.clear();
                WAApplication.isIdleTooLong = false;
                RightFragObservable.getInstance().reset();
            }
        }, 500L);
    }

    /**
     * Treats each key of sharedStrings as a device uuid; uuids with no matching device are
     * skipped.
     */
    private void clearLoadingFlags() {
        Set<String> uuids = WAApplication.sharedStrings.keySet();
        Iterator iterator = uuids.iterator();

        while (iterator.hasNext()) {
            String uuid = (String) iterator.next();
            DeviceItem findItem = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
            if (findItem != null) {
                findItem.needLoading = false;
            }
        }

    }

    public void showMenuContent() {
        this.setCenterMenuVisible(true);
    }

    /**
     * One-shot check 8000 ms after the call, run on the Timer's own thread. It returns silently if
     * there is no selected device, extended info or album info, and shows a load-failure toast
     * only when the source type does not contain the text TuneIn.
     */
    public void scheduleLoadTimeout() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            public void run() {
                // Cancelling inside the task ends the timer thread after this single run.
                timer.cancel();
                DeviceItem devItem = WAApplication.instance.selectedDevice;
                if (devItem == null) {
                    return;
                }

                if (devItem.devInfoExt == null) {
                    return;
                }

                if (devItem.devInfoExt.albumInfo == null) {
                    return;
                }

                if (!devItem.devInfoExt.albumInfo.getSourceType().contains("TuneIn")) {
                    String strFailed = SkinStrings.getString("playview_Load_fail");
                    WAApplication.instance.showToastWithDuration(MusicContentPagersActivity.this, true, strFailed, 17);
                }
            }
        };
        timer.schedule(task, 8000L);
    }

    /**
     * First pops every entry with popBackStackImmediate, logging any exception. If entries still
     * remain, an inclusive pop of everything is queued as a second attempt. It is synchronized so
     * that two callers never pop at the same time.
     */
    public synchronized void clearBackStack() {
        FragmentManager fm = this.getSupportFragmentManager();
        if (fm == null) {
            return;
        }

        try {
            while (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            if (fm != null && fm.getBackStackEntryCount() > 0) {
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Extends the shared sort-key cache on a new thread, passing the current size and 300 more as
     * the range, e.g. size 0 gives build(0, 300); the result is merged in with putAll.
     */
    private void loadPhoneMusicCache() {
        (new Thread() {
            public void run() {
                int count = FragNormalLocalPhoneMusicMain.sortKeyCache.size();
                Map<String, String> data = SortKeyCache.build(count, count + 300);
                FragNormalLocalPhoneMusicMain.sortKeyCache.putAll(data);
            }
        }).start();
    }

    /**
     * Observer callback for both registered observables. The tab switch is posted to the handler,
     * since notifications may arrive off the main thread.
     */
    public void update(Observable observable, Object data) {
        if (data instanceof AlbumInfoMessage) {
            if (((AlbumInfoMessage) data).getType() == MessageAlbumType.TYPE_SLIDE_TO_DEVICELIST) {
                this.handler.post(new Runnable() {
                    public void run() {
                        if (AppConfig.useTabBarLayout) {
                            MusicContentPagersActivity.this.selectTab(1);
                        } else {
                            MusicContentPagersActivity.this.selectTab(2);
                        }
                    }
                });
            }
        } else if (data instanceof MessageMenuRightFragObject) {
            MessageMenuRightFragObject msgObj = (MessageMenuRightFragObject) data;
            String strName = msgObj.getType().name;
            // The message type's name is matched ignoring case; other right-menu messages are
            // ignored here.
            if (strName.equalsIgnoreCase("Update Firmware")) {
                // Skipped while an update is running, or once the upgrade screen has already been
                // opened.
                if (FirmwareUpdateState.isUpdating) {
                    return;
                }

                if (sUpdateShown) {
                    return;
                }

                sUpdateShown = true;
                if (this.handler == null) {
                    return;
                }


                // The payload must be a DeviceItem. It is left on the application for the upgrade
                // activity to use, and the extra from is set to music.
                DeviceItem item = (DeviceItem) msgObj.getMessage();
                WAApplication.instance.forceUpgradeDevice = item;
                Intent intent = new Intent(this, DeviceForceUpgradeActivity.class);
                intent.putExtra("from", "music");
                this.startActivity(intent);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result is first forwarded as JSON text, e.g. requestCode 5 and resultCode -1 give
        // { "requestCode":5, "resultCode":-1 }. If DeviceConfigManager then reports the result
        // handled, super is skipped.
        String msg = String.format("{ \"requestCode\":%d, \"resultCode\":%d }", requestCode, resultCode);
        XmlyActivation.getInstance().dispatchAction(msg);
        if (DeviceConfigManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Whether the user chose to skip the Alexa set-up.
     */
    public boolean alexaSkipped = false;

    public void setAlexaSkipped(boolean skipped) {
        this.alexaSkipped = skipped;
    }

    /**
     * Whether the pages can be swiped again, e.g. after a content page that blocked it closes.
     */
    public void setSlideBack(boolean enabled) {
        RUDY_ViewPagerCompat.bScrollLeftRight = enabled;
    }

    /**
     * Rebuilds the source menu, whose Alexa entry follows the sign-in state.
     */
    public void refreshAlexaState() {
        if (this.leftFragment != null) {
            this.leftFragment.setupMenuList();
        }
    }

    /**
     * Shows or hides the bottom bar (the mini player under the pages).
     */
    public void setBottomBarVisible(boolean visible) {
        View bar = findViewById(R.id.ct_btm_content);
        if (bar != null) {
            bar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Public with a single View parameter, the signature a layout's android:onClick attribute
     * needs.
     */
    public void xmly_home_click(View view) {
        showBrowse(true);
    }
}
