/*
 * Shows the device list screen and turns drag-and-drop between rows into multiroom grouping and
 * ungrouping. The fragment observes playback, right-fragment and album-info observables and
 * EventBus events; most of them end in refreshDevices, which rebuilds the DeviceListAdapter2 rows
 * on uiHandler. A drag begins in the controller's startDrag, which clones the adapter's devices
 * into deviceSnapshot and sets draggedItem. handleGroupDrag (when networkAvailable is true) or
 * handleSlaveDrag (otherwise) then index that snapshot by row position, drawing hints while moving
 * and sending device commands on drop. Each command is followed by a Timer poll that waits until
 * the device lists reflect the change or a timeout passes. Static flags (groupOperating,
 * onlineFromUpnp, removeFromSlaveList, masterGroupUuid, slaveGroupUuid) and the instance flags
 * groupActionPending and isChecking suppress refreshes, OTA prompts and overlapping polls while an
 * operation runs.
 */
package com.galsaza.view.pagesmsccontent;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zalsabex.SkinStrings;
import com.views.view.dslv.DragLineView;
import com.views.view.dslv.DragSortListView;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.GroupManager;
import com.galsaza.action.PrivacyPolicyStatus;
import com.galsaza.action.WifiConnector;
import com.galsaza.action.amazon.AmazonActions;
import com.galsaza.action.log.DeviceLogger;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.DeviceListAdapter2;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.DeviceProperty;
import com.galsaza.model.MultiDeviceEventItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.alexa.AlexaAccountEvent;
import com.galsaza.model.amazon.AlexaAuthCode;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.playstate.PlaybackStateEvent;
import com.galsaza.model.playstate.PlaybackStateManager;
import com.galsaza.model.rightfrag_obervable.MessageDataItem;
import com.galsaza.model.rightfrag_obervable.MessageMenuRightFragObject;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.model.rightfrag_obervable.RightFragType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.AppFlags;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateState;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.upgrade.FirmwareChecker;
import com.galsaza.utils.upgrade.FirmwareUpgradeEvent;
import com.galsaza.view.dlg.InputDialog;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.view.ForceUpdateActivity;
import com.galsaza.view.pagesdevconfig.devicesForceOTA.view.UpdateTipsDialog;
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面右边
 */
@SuppressLint("NewApi")
public class FragMenuContentRT extends FragTabBackBase implements Observer {
    /**
     * Kept across onCreateView calls, so the same inflated tree and its listeners are reused when
     * the fragment's view is recreated.
     */
    View rootView;
    /**
     * Prepended to DeviceLogger messages so entries from this screen can be told apart.
     */
    private static String logPrefix = "FragMenuContentRT ";

    /* 设备名键值对(UUID, DeviceName) */
    public static Map<String, String> deviceNameMap = new HashMap<String, String>();
    /* 组名键值对(UUID, GroupName) */
    public static Map<String, String> groupNameMap = new HashMap<String, String>();
    public static boolean groupFlagPrimary = false, groupFlagSecondary = false;
    /**
     * 解组过程中
     */
    public static boolean groupOperating = false;
    /**
     * 从从库中移除设备
     */
    public static boolean removeFromSlaveList = false;
    /**
     * 从UPNP中获取设备上线
     */
    public static boolean onlineFromUpnp = false;
    /**
     * 主设备UUID
     */
    public static String masterGroupUuid = "";

    /**
     * 子设备UUID
     */
    public static String slaveGroupUuid = "";

    /**
     * False while the user drags a speaker's volume bar in the device list, true otherwise.
     */
    public static boolean volumeRefreshEnabled = true;

    /**
     * Created lazily on the first createOtaDialog call and reused afterwards; only its version
     * text changes between shows.
     */
    private UpdateTipsDialog forceUpdateDialog;
    /**
     * Set before the update check and cleared by onConfirm or dismissOtaDialog, so at most one OTA
     * dialog request is in progress at a time.
     */
    private boolean otaDialogShowing = false;
    /**
     * Used only for the debounced OTA check; scheduleOtaCheck clears every pending callback on it
     * before posting a new one.
     */
    Handler delayHandler = new Handler();

    /**
     * Bound to the looper of the thread that constructs the fragment. Besides posted Runnables, it
     * receives the row-update messages that update() builds for the Action_Update_DragUI_*
     * actions.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            Bundle data = message.getData();
            if (data == null) {
                return;
            }
            // Only messages carrying an "ActionType" key are row updates. Their "MessageData"
            // entry is the MessageDataItem that handleDragUiAction matches against the visible
            // rows.
            if (data.containsKey("ActionType")) {
                String actionType = data.getString("ActionType");
                handleDragUiAction((MessageDataItem) data.getSerializable("MessageData"), actionType);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.frag_menu_content_right;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because applyThemeColors and createStateColorList read colors and drawables
        // from it later, possibly before the fragment is attached.
        resources = WAApplication.instance.getResources();

        // The hint texts are kept as fields because updateDragLinePoints and the showItemStatus
        // methods choose their branch by comparing a hint with these exact strings.
        // releaseSyncHint is also used as a format string that receives the target device name.
        dragCancelHint = SkinStrings.getString("devicelist_Drag_and_drop_to_cancel");
        releaseSyncHint = SkinStrings.getString("devicelist_Release_to_synchronous_play_with");
        singleModeHint = SkinStrings.getString("devicelist_Drag_and_drop_to_enter_single_mode");
        incompatibleHint = "Not compatible device";

        // Each addObserver here is matched by a deleteObserver in onDestroy. Notifications from
        // all three arrive in update().
        PlaybackStateManager.getInstance().addObserver(this);
        RightFragObservable.getInstance().addObserver(this);
        AlbumInfoManager.getInstance().addObserver(this);

        // Registration enables the @Subscribe methods appForceUpgrade and onAlexaAccountStatus. It
        // is undone in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        /**
         * 一级界面右边的页面
         */
        if (rootView == null) {
            // Inflated without a parent; the caller attaches the returned view to the container.
            rootView = inflater.inflate(getLayoutId(), null);
        } else {
            // A reused rootView may still be attached to the previous container. A view can have
            // only one parent, and adding it again would throw IllegalStateException, so it is
            // detached first.
            if (rootView.getParent() != null) {
                ViewGroup vg = (ViewGroup) (rootView.getParent());
                vg.removeView(rootView);
            }
        }
        // The order matters: bindListeners uses the buttons and list that initViews looks up, and
        // applyTheme styles those same views.
        initViews();
        bindListeners();
        applyTheme();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The label is the inverse of the current state: when every device is playing, the button
        // offers "Pause All", which is why the flag is negated.
        boolean flag = MenuSlideManager.getInstance().getPlmState().isAllPlaying();
        updatePlayAllText(!flag);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When WAApplication reports isInitialized on resume, the activity is finished and the
        // application exits instead of refreshing. Otherwise the device list is rebuilt on every
        // resume.
        if (WAApplication.instance.isInitialized) {
            if (getActivity() != null) getActivity().finish();
            WAApplication.instance.release();
            WAApplication.instance.exitApp();
        } else {
            refreshDevices();
        }
    }

    @Override
    public void onDestroy() {
        // Clears the first-run flag so the first-start overlay chosen by updateFirstStartControls
        // is not shown on the next launch.
        AppFirstTimeSessions.saveAppRunFirstStatus(false);

        // Removing the observers stops the singletons from calling update() on a destroyed
        // fragment and from keeping it reachable.
        PlaybackStateManager.getInstance().deleteObserver(this);
        RightFragObservable.getInstance().deleteObserver(this);
        AlbumInfoManager.getInstance().deleteObserver(this);

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Debounces OTA checks: each call removes pending callbacks, so only the last call within 1200
     * ms runs checkOtaStatus. Nothing is scheduled while the fragment is paused, a group operation
     * or group action is pending, or a row is being dragged.
     */
    private void scheduleOtaCheck() {
        if (!isResumed()) return;

        if (groupOperating) return;
        if (groupActionPending || isDragging) return;

        delayHandler.removeCallbacksAndMessages(null);
        delayHandler.postDelayed(this::checkOtaStatus, 1200);
    }

    /**
     * Asks OtaUtil whether an update exists and, if so, moves on to the dialog gate; otherwise it
     * does nothing.
     */
    private void checkOtaStatus() {
        OtaUtil instance = OtaUtil.INSTANCE;
        if (instance.hasUpdateAvailable()) {
            showOtaDialogIfNeeded();
        }
    }

    /**
     * Synchronized with dismissOtaDialog so the showing flag is read and written by one caller at
     * a time. The same guards as scheduleOtaCheck are repeated because the check runs 1200 ms
     * later, when the state may have changed.
     */
    private synchronized void showOtaDialogIfNeeded() {
        if (!isResumed()) return;

        if (groupOperating) return;
        if (groupActionPending || isDragging) return;

        if (otaDialogShowing) return;
        // The flag is claimed before shouldShowUpdate is asked, so a second caller returns early.
        // It is released again if no dialog will be shown.
        otaDialogShowing = true;

        OtaUtil instance = OtaUtil.INSTANCE;
        if (!instance.shouldShowUpdate()) {
            otaDialogShowing = false;
            return;
        }

        DeviceLogger.INSTANCE.logEvent("OTA", "FragMenuContentRT:showUpdateView: show update dialog");

        // The dialog is built on uiHandler's thread rather than on the caller's.
        uiHandler.post(this::createOtaDialog);
    }

    /**
     * Returns without showing when the fragment has no activity. Otherwise it fills in the update
     * file name and shows the reused dialog.
     */
    private void createOtaDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        if (forceUpdateDialog == null) {
            forceUpdateDialog = new UpdateTipsDialog(
                    activity,
                    new UpdateTipsDialog.Listener() {
                        @Override
                        public void onConfirm() {

                            // Confirming opens ForceUpdateActivity and releases the showing flag,
                            // so a later check can prompt again.
                            Intent intent = new Intent(activity, ForceUpdateActivity.class);
                            startActivity(intent);

                            otaDialogShowing = false;
                        }
                    }
            );
        }

        OtaUtil instance = OtaUtil.INSTANCE;
        String fileName = instance.getUpdateFileName();

        forceUpdateDialog.setVersionText(fileName);
        forceUpdateDialog.show(activity);
    }

    /**
     * Releases the flag before dismissing, so the next resume or version event can schedule a
     * fresh prompt.
     */
    private synchronized void dismissOtaDialog() {
        otaDialogShowing = false;
        if (forceUpdateDialog != null) {
            forceUpdateDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hiding the OTA dialog on pause keeps it from staying over other screens.
        // showOtaDialogIfNeeded is blocked by isResumed until the next resume.
        dismissOtaDialog();
    }

    private void checkPrivacyPolicy() {
        // PrivacyPolicyActivity opens each time initViews runs while the stored policy status is
        // false.
        if (!PrivacyPolicyStatus.getPrivacyPolicyStatus()) {
            startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class));
        }
    }

    /**
     * Chooses between the first-start overlay and the normal list. The overlay is used only when
     * the stored first-run flag is set and none of lightTheme, disableDrag or useSingleRoomMode is
     * on. In overlay mode the header buttons are disabled, only the "know" button is enabled,
     * pager swiping is blocked and the list is hidden. The else branch reverses all of this.
     */
    private void updateFirstStartControls() {
        boolean isAppRunFirst = AppFirstTimeSessions.getAppRunFirstStatus()
                && !AppConfig.lightTheme
                && !AppConfig.disableDrag
                && !AppConfig.useSingleRoomMode;
        if (isAppRunFirst) {
            if (backButton != null) backButton.setEnabled(false);
            if (moreButton != null) moreButton.setEnabled(false);
            if (addButton != null) addButton.setEnabled(false);
            if (playAllButton != null) playAllButton.setEnabled(false);
            if (knowTextView != null) knowTextView.setEnabled(true);

            // This static pager flag is also checked by the back button, which refuses to navigate
            // while it is false.
            RUDY_ViewPagerCompat.bScrollLeftRight = false;
            if (dragSortListView != null) dragSortListView.setVisibility(View.GONE);
            if (firstStartLayout != null) firstStartLayout.setVisibility(View.VISIBLE);
        } else {
            if (backButton != null) backButton.setEnabled(true);
            if (moreButton != null) moreButton.setEnabled(true);
            if (addButton != null) addButton.setEnabled(true);
            if (playAllButton != null) playAllButton.setEnabled(true);
            if (knowTextView != null) knowTextView.setEnabled(false);

            // With playAllOnTop the back button acts as the play-all control, so swiping between
            // pages stays blocked even after the overlay is gone.
            if (AppConfig.playAllOnTop) {
                RUDY_ViewPagerCompat.bScrollLeftRight = false;
            } else {
                RUDY_ViewPagerCompat.bScrollLeftRight = true;
            }
            if (dragSortListView != null) dragSortListView.setVisibility(View.VISIBLE);
            if (firstStartLayout != null) firstStartLayout.setVisibility(View.GONE);
        }
    }

    /**
     * flag true shows "Play All" and false shows "Pause All". The text goes on the back button
     * when playAllOnTop is set and on playAllButton otherwise. The change is posted, so callers on
     * observer threads only queue it.
     */
    private void updatePlayAllText(boolean flag) {
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (flag == true) {
                    if (AppConfig.playAllOnTop) {
                        backButton.setText(SkinStrings.getString("devicelist_Play_All"));
                    } else {
                        playAllButton.setText(SkinStrings.getString("devicelist_Play_All"));
                    }
                } else {
                    if (AppConfig.playAllOnTop) {
                        backButton.setText(SkinStrings.getString("devicelist_Pause_All"));
                    } else {
                        playAllButton.setText(SkinStrings.getString("devicelist_Pause_All"));
                    }
                }
            }
        });
    }

    /**
     * Set by startDrag and by every drop that starts a group change, and cleared when the change
     * succeeds, fails or times out. While it is true, device added/removed notifications skip
     * refreshing, onDestroyFloatView leaves the list alone and OTA checks are skipped.
     */
    private boolean groupActionPending = false;

    @Override
    public void applyTheme() {
        applyThemeColors();
    }

    /**
     * 主题色值
     */
    private void applyThemeColors() {
        // A single two-color state list colors the header buttons' text and tints their skinned
        // drawables.
        ColorStateList csl = SkinStrings.colorStateList(ThemeColors.colorIcon, ThemeColors.colorSecondary);

        if (backButton != null) {
            // With playAllOnTop the back button shows the play-all text, so its icon background is
            // removed. The text color is still applied in both cases.
            Drawable db = SkinStrings.skinDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_menu_back));
            if (db != null) {
                backButton.setTextColor(csl);
                db = SkinStrings.tintDrawable(db, csl);

                if (AppConfig.playAllOnTop) {
                    backButton.setBackground(null);
                } else {
                    backButton.setBackground(db);
                }
            }
        }

        if (moreButton != null) {
            // The "more" button icon is the refresh icon; its click starts a device search.
            Drawable db = SkinStrings.skinDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_refresh_dev));
            if (db != null) {
                db = SkinStrings.tintDrawable(db, csl);
                moreButton.setTextColor(csl);
                moreButton.setBackground(db);
            }
        }

        if (addButton != null) {
            Drawable db = SkinStrings.skinDrawable(WAApplication.instance.getResources().getDrawable(R.drawable.select_icon_link_add));
            if (db != null) {
                db = SkinStrings.tintDrawable(db, csl);
                addButton.setTextColor(csl);
                addButton.setBackground(db);
            }
        }

        if (titleView != null) {
            titleView.setTextColor(ThemeColors.colorIcon);
        }

        if (headerView != null) {
            // The header color follows the theme. Only the light theme also shows the divider line
            // under the header.
            if (AppConfig.useDarkTheme) {
                headerView.setBackgroundColor(ThemeColors.colorHeaderBg);
            } else if (AppConfig.lightTheme) {
                headerView.setBackgroundColor(ThemeColors.colorHeaderBg);
                View lineView = rootView.findViewById(R.id.vline);
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
            } else {
                headerView.setBackgroundColor(ThemeColors.colorDark);
            }
        }

        // The page background is a flat theme color, white in the light theme, or the launch image
        // drawable otherwise.
        Drawable bg = null;
        if (AppConfig.useDarkTheme) {
            bg = new ColorDrawable(ThemeColors.colorContentBg);
        } else if (AppConfig.lightTheme) {
            bg = new ColorDrawable(Color.parseColor("#FFFFFF"));
        } else {
            bg = resources.getDrawable(R.drawable.launchflow_launchimage_001_an);
        }
        if (bg != null) {
            rootView.setBackground(bg);
        }

        if (playAllButton != null) {
            playAllButton.setBackgroundColor(ThemeColors.colorAccent);
            playAllButton.setTextColor(ThemeColors.colorSurface);
        }

        // The light theme has no play-all control. The same theme also disables the first-start
        // overlay in updateFirstStartControls.
        if (AppConfig.lightTheme) {
            playAllButton.setVisibility(View.GONE);
        }

        boolean flagsEnabled = AppFlags.enabled;
    }

    @Override
    public void onSkinChanged() {
    }

    View headerView;
    TextView titleView;
    Button backButton, moreButton, addButton;
    TextView playAllButton;
    DeviceListAdapter2 deviceListAdapter;
    DeviceItem draggedItem;
    String dragCancelHint;
    String releaseSyncHint;
    String singleModeHint;

    GroupManager groupManager;

    String incompatibleHint;
    private TextView knowTextView = null;
    private RelativeLayout firstStartLayout = null;
    private RelativeLayout newUpdateLayout = null;

    @Override
    public void initViews() {
        // Looks up the header and list views, configures the play-all control for the layout mode,
        // then sets up the draggable list and its adapter. Most lookups are used without null
        // checks afterwards, so the layout must contain these ids.
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        headerView = rootView.findViewById(R.id.vheader);
        newUpdateLayout = (RelativeLayout) rootView.findViewById(R.id.new_update);
        if (newUpdateLayout != null) {
            newUpdateLayout.setVisibility(View.GONE);
        }
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        addButton = (Button) rootView.findViewById(R.id.vadd);
        playAllButton = (TextView) rootView.findViewById(R.id.vpauseall);
        knowTextView = (TextView) rootView.findViewById(R.id.vimg_know);
        firstStartLayout = (RelativeLayout) rootView.findViewById(R.id.vfirst_start_layout);

        // With playAllOnTop the back button carries the "Play All" label and the separate play-all
        // button is hidden; otherwise the separate button shows it.
        if (AppConfig.playAllOnTop) {
            backButton.setText(SkinStrings.getString("devicelist_Play_All"));
            playAllButton.setVisibility(View.GONE);
        } else {
            playAllButton.setText(SkinStrings.getString("devicelist_Play_All"));
            playAllButton.setVisibility(View.VISIBLE);
        }

        playAllButton.setBackgroundColor(ThemeColors.colorAccent);
        String title = SkinStrings.toUpperCase(SkinStrings.getString("devicelist_DEVICE_LIST"));
        titleView.setText(title);

        moreButton.setVisibility(View.VISIBLE);

        // initDragList must run before the adapter is set because it assigns dragSortListView.
        initDragList();
        deviceListAdapter = new DeviceListAdapter2(getActivity(), this);
        dragSortListView.setAdapter(deviceListAdapter);

        // The first-start state depends on the buttons and list found above. groupManager is
        // created here and again lazily by the methods that use it.
        updateFirstStartControls();
        checkPrivacyPolicy();

        groupManager = new GroupManager();
    }

    @Override
    public void bindListeners() {
        // "Know" ends the first-start overlay for good by clearing the stored flag, then restores
        // the normal list and buttons.
        knowTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AppFirstTimeSessions.saveAppRunFirstStatus(false);
                updateFirstStartControls();
            }
        });

        // The back button has two roles. With playAllOnTop it plays or pauses all devices.
        // Otherwise it leaves the list for the current device's page.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.playAllOnTop) {
                    boolean flag = MenuSlideManager.getInstance().getPlmState().isAllPlaying();
                    // networkAvailable chooses the device set: master devices only when true, the
                    // full device list otherwise.
                    boolean usingMaster = WAApplication.instance.networkAvailable;
                    DeviceItem[] list = null;

                    if (usingMaster) {
                        list = UpnpDeviceManager.getInstance().getMasterDevices().toArray(new DeviceItem[0]);
                    } else {
                        list = UpnpDeviceManager.getInstance().getDeviceList().toArray(new DeviceItem[0]);
                    }

                    if (list != null && list.length > 0) {
                        for (DeviceItem deviceItem : list) {
                            // A device is acted on when it has no extended info or its DLNA status
                            // is PLAYING, STOPPED or PAUSED_PLAYBACK. Devices without a registered
                            // DlnaServiceProvider are skipped.
                            if (deviceItem != null && (deviceItem.devInfoExt == null || deviceItem.devInfoExt.getDlnaPlayStatus().equals("PLAYING") || deviceItem.devInfoExt.getDlnaPlayStatus().equals("STOPPED") || deviceItem.devInfoExt.getDlnaPlayStatus().equals("PAUSED_PLAYBACK"))) {
                                String id = deviceItem.uuid;
                                DlnaServiceProvider dlnaService = ServiceManager.getInstance().getService(id);
                                if (dlnaService != null) {
                                    // The local status is written right after the command so the
                                    // list shows the new state before the device reports back.
                                    if (flag == true) {
                                        dlnaService.pause();
                                        deviceItem.devInfoExt.setDlnaPlayStatusByLocal("PAUSED_PLAYBACK");
                                    } else {
                                        dlnaService.play();
                                        deviceItem.devInfoExt.setDlnaPlayStatusByLocal("PLAYING");
                                    }
                                }
                            }
                        }
                    }
                    // Example: all playing (flag true) → every device is paused, the label becomes
                    // "Play All" via updatePlayAllText(true), and the stored state becomes
                    // not-all-playing.
                    updatePlayAllText(flag);
                    MenuSlideManager.getInstance().getPlmState().setAllPlaying(!flag);
                } else {
                    DeviceItem master = WAApplication.instance.currentDevice;
                    if (master == null) {
                        return;
                    }

                    // Navigation is refused while pager swiping is blocked, which is the case
                    // during the first-start overlay or with playAllOnTop.
                    if (!RUDY_ViewPagerCompat.bScrollLeftRight) {
                        return;
                    }

                    MusicContentPagersActivity activity = (MusicContentPagersActivity) getActivity();
                    // A device that is playing or paused opens the home page with the center menu;
                    // any other state opens the browse page.
                    if (master.devInfoExt.isStatusPlayingOrPaused()) {
                        activity.showHome(true);
                        activity.setCenterMenuVisible(true);
                    } else {
                        activity.showBrowse(true);
                    }
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays disabled for the whole 5000 ms search window, so repeated taps
                // cannot start overlapping searches. Debug mode is on only during that window.
                moreButton.setEnabled(false);
                WAApplication.instance.showLoadingDialogTimed(getActivity(), true, SkinStrings.getString("devicelist_Please_wait"), 5000L);
                WAApplication.isDebugMode = true;
                WAApplication.instance.serviceController.search();

                // After the same 5000 ms used by the loading dialog, shared strings are cleared,
                // debug mode is turned off, and the list is rebuilt from what the search found.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.sharedStrings.clear();
                        WAApplication.isDebugMode = false;
                        refreshDevices();
                        moreButton.setEnabled(true);
                    }
                }
                        , 5000L);
            }
        });

        if (addButton != null) {
            addButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // When EasyLink or Alexa linking is configured, a connect-device flag is set
                    // before the add-device screen opens.
                    if (AppConfig.hasEasyLink || AppConfig.hasAlexaLink) {
                        AppFirstTimeSessions.setConnectDevice(true);
                    }

                    Intent n = new Intent(getActivity(),
                            LinkDeviceAddActivity.class);
                    startActivity(n);
                }
            });
        }

        // Same logic as the back button's play-all branch: it picks the device set by
        // networkAvailable, pauses or plays each eligible device, then flips the label and the
        // stored all-playing state.
        playAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean flag = MenuSlideManager.getInstance().getPlmState().isAllPlaying();
                boolean usingMaster = WAApplication.instance.networkAvailable;
                DeviceItem list[] = null;

                if (usingMaster) {
                    list = UpnpDeviceManager.getInstance().getMasterDevices().toArray(new DeviceItem[0]);
                } else {
                    list = UpnpDeviceManager.getInstance().getDeviceList().toArray(new DeviceItem[0]);
                }

                if (list != null && list.length > 0) {
                    for (DeviceItem deviceItem : list) {
                        if (deviceItem != null && (deviceItem.devInfoExt == null || deviceItem.devInfoExt.getDlnaPlayStatus().equals("PLAYING") || deviceItem.devInfoExt.getDlnaPlayStatus().equals("STOPPED") || deviceItem.devInfoExt.getDlnaPlayStatus().equals("PAUSED_PLAYBACK"))) {
                            String id = deviceItem.uuid;
                            DlnaServiceProvider dlnaService = ServiceManager.getInstance().getService(id);
                            if (dlnaService != null) {
                                if (flag == true) {
                                    dlnaService.pause();
                                    deviceItem.devInfoExt.setDlnaPlayStatusByLocal("PAUSED_PLAYBACK");
                                } else {
                                    dlnaService.play();
                                    deviceItem.devInfoExt.setDlnaPlayStatusByLocal("PLAYING");
                                }
                            }
                        }
                    }
                }
                updatePlayAllText(flag);
                MenuSlideManager.getInstance().getPlmState().setAllPlaying(!flag);
            }
        });

        // Called repeatedly while a row moves, with isDrop false, so only hints and the connecting
        // line are drawn. The drop listener below calls the same handler with isDrop true to
        // perform the change.
        dragSortListView.setDragListener(new DragSortListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                isDragging = true;
                if (WAApplication.instance.networkAvailable) {
                    handleGroupDrag(from, to, false);
                } else {
                    handleSlaveDrag(from, to, false);
                }
            }
        });
        // Ends the drag state that blocks OTA prompts, then lets the handler act on the final
        // position.
        dragSortListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                isDragging = false;
                if (WAApplication.instance.networkAvailable) {
                    handleGroupDrag(from, to, true);
                } else {
                    handleSlaveDrag(from, to, true);
                }
            }
        });
    }

    /**
     * Cloned copy of the adapter's devices, taken by startDrag. Drag positions index into it, and
     * finishGrouping and waitForMaskState edit it and push it back to the adapter in the new
     * order.
     */
    DeviceItem[] deviceSnapshot = null;

    /**
     * Decides from the dragged row and the target row what a drop would do. Slave onto a slave of
     * another master, or onto another master: join that master. Master onto another master or
     * another master's slave: move the master and its group. Any row onto an "end release" row:
     * ungroup. Dropping on its own row or its own group cancels. Example: a slave with Router A
     * over a slave with Router B gives releaseSyncHint with B's name; dropping there calls
     * joinGroup or joinSlaveGroup.
     */
    private synchronized void handleGroupDrag(int from, int to,
                                              boolean isDrop) {

        try {
            if (draggedItem == null) return;

            String hint = "";
            String destName = "";
            String destUuid = "";

            String draggedRouter = draggedItem.Router;
            String MasterUuid = draggedItem.uuid;

            // An invalid target index or missing field throws here and is handled by the catch at
            // the end, so no hint or action happens for that call.
            String destItemUuid = deviceSnapshot[to].uuid;
            String destItemRouter = deviceSnapshot[to].Router;

            if (to == from) {
                hint = dragCancelHint;
                groupActionPending = false;
            } else if (draggedItem.pendSlave.equals("slave")) {
                if (deviceSnapshot[to].pendSlave.equals("slave")) {
                    if (destItemRouter.equals(draggedRouter)) {
                        hint = dragCancelHint;
                        groupActionPending = false;
                    } else {
                        DeviceItem destItemRouterItem = UpnpDeviceManager.getInstance().findDeviceByUuid(destItemRouter);
                        hint = releaseSyncHint;
                        destName = destItemRouterItem != null ? destItemRouterItem.Name : "";
                        destUuid = destItemRouterItem != null ? destItemRouterItem.uuid : "";

                        // 置入新的组
                        if (isDrop && destItemRouterItem == null) {
                            groupActionPending = false;
                        } else if (isDrop) {
                            DeviceItem routerItem = UpnpDeviceManager.getInstance().findDeviceByUuid(draggedRouter);

                            groupActionPending = true;

                            // useSingleRoomMode chooses the GroupManager path (joinGroup) over the
                            // path that fetches a PSK and reconnects the Wi-Fi access point.
                            if (AppConfig.useSingleRoomMode) {
                                joinGroup(draggedItem, destItemRouterItem);
                            } else {
                                joinSlaveGroup(draggedItem, routerItem, destItemRouterItem);
                            }
                        }
                    }
                } else if (deviceSnapshot[to].pendSlave.equals("master")) {
                    // A slave dropped on its own master is a cancel.
                    if (destItemUuid.equals(draggedRouter)) {
                        hint = dragCancelHint;
                        groupActionPending = false;
                    } else {
                        hint = releaseSyncHint;
                        destName = deviceSnapshot[to].Name;
                        destUuid = deviceSnapshot[to].uuid;

                        // 置入从主关系
                        if (isDrop) {

                            DeviceItem router = UpnpDeviceManager.getInstance().findDeviceByUuid(draggedRouter);

                            groupActionPending = true;

                            if (AppConfig.useSingleRoomMode) {
                                joinGroup(draggedItem, deviceSnapshot[to]);
                            } else {
                                joinSlaveGroup(draggedItem, router, deviceSnapshot[to]);
                            }
                        }
                    }
                } else if (deviceSnapshot[to].pendSlave.equals("end release")) {
                    // 解绑
                    DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + "解组");
                    hint = singleModeHint;
                    if (isDrop) {
                        DeviceItem router = UpnpDeviceManager.getInstance().findDeviceByUuid(draggedRouter);
                        // A slave is released only when its current master is still known;
                        // otherwise the drop is ignored and groupActionPending stays as startDrag
                        // left it.
                        if (router != null) {
                            groupActionPending = true;
                            if (AppConfig.useSingleRoomMode) {
                                exitGroupViaManager(false, draggedItem, router);
                            } else {
                                exitGroup(false, draggedItem, router);
                            }
                        }
                    }
                }
            } else if (draggedItem.pendSlave.equals("master")) {
                if (deviceSnapshot[to].pendSlave.equals("slave")) {
                    // A master dropped on one of its own slaves is a cancel.
                    if (destItemRouter.equals(MasterUuid)) {
                        hint = dragCancelHint;
                        groupActionPending = false;
                    } else {
                        DeviceItem destItemRouterItem = UpnpDeviceManager.getInstance().findDeviceByUuid(destItemRouter);
                        hint = releaseSyncHint;
                        destName = destItemRouterItem != null ? destItemRouterItem.Name : "";
                        destUuid = destItemRouterItem != null ? destItemRouterItem.uuid : "";

                        // 加入从关系
                        if (isDrop) {
                            if (destItemRouterItem != null) {
                                groupActionPending = true;

                                if (AppConfig.useSingleRoomMode) {
                                    joinGroup(draggedItem, destItemRouterItem);
                                } else {
                                    // connectAndJoinMaster first releases the dragged master's own
                                    // slaves, then joins it under the target's master.
                                    connectAndJoinMaster(draggedItem, destItemRouterItem);
                                }
                            } else {
                                groupActionPending = false;
                            }
                        }
                    }
                } else if (deviceSnapshot[to].pendSlave.equals("master")) {
                    if (destItemUuid.equals(MasterUuid)) {
                        hint = dragCancelHint;
                        groupActionPending = false;
                    } else {
                        hint = releaseSyncHint;
                        destName = deviceSnapshot[to].Name;
                        destUuid = deviceSnapshot[to].uuid;

                        if (isDrop) {
                            groupActionPending = true;

                            if (AppConfig.useSingleRoomMode) {
                                joinGroup(draggedItem, deviceSnapshot[to]);
                            } else {
                                connectAndJoinMaster(draggedItem, deviceSnapshot[to]);
                            }
                        }
                    }
                } else if (deviceSnapshot[to].pendSlave.equals("end release")) {
                    // Dropping a master on the release row releases all of its slaves. The router
                    // argument is null because the master is its own group owner.
                    hint = singleModeHint;
                    if (isDrop) {

                        groupActionPending = true;

                        if (AppConfig.useSingleRoomMode) {
                            exitGroupViaManager(true, draggedItem, null);
                        } else {
                            exitGroup(true, draggedItem, null);
                        }

                    }
                }
            }

            // Hints and the connecting line are drawn only while the row is still moving. After a
            // drop, onDestroyFloatView clears the line.
            if (!isDrop) {

                // showToastStatus selects the variant that also hides the row's selection
                // background.
                if (AppConfig.showToastStatus) {
                    showItemStatusWithBackground(hint, destName);
                } else {
                    showItemStatus(hint, destName);
                }

                updateDragLinePoints(to, hint, destName, destUuid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the hint into the dragged row's status text. releaseSyncHint is formatted with the
     * target name first. Master and masked rows keep the item view at child 0 and hide child 1.
     * Other slave rows nest the item view and the volume/status view inside child 0 and hide the
     * second of them. Nothing is drawn when the dragged row is scrolled off screen.
     */
    private void showItemStatus(String hint, String destName) {
        try {
            if (hint.equals(releaseSyncHint)) {
                hint = String.format(hint, destName);
            }

            if (draggedItem != null) {
                ViewGroup contentView = this.findItemViewByUuid(draggedItem.uuid);

                if (contentView == null) {
                    return;
                }

                if (draggedItem.pendSlave.equals("master") || draggedItem.pendMask.equals("mask")) {
                    View item = contentView.getChildAt(0);

                    View t = contentView.getChildAt(1);
                    t.setVisibility(View.INVISIBLE);

                    // 显示状态
                    TextView tvStatus = (TextView) item.findViewById(R.id.vmenu_setting);
                    tvStatus.setText(hint);
                    tvStatus.setVisibility(View.VISIBLE);
                } else {
                    // 获取第一个view
                    ViewGroup layoutSlavePhase = (ViewGroup) contentView.getChildAt(0);
                    View viewItemVolume = layoutSlavePhase.getChildAt(0);
                    View groupStatusVolume = layoutSlavePhase.getChildAt(1);

                    groupStatusVolume.setVisibility(View.INVISIBLE);

                    TextView tvStatus = (TextView) viewItemVolume.findViewById(R.id.vmenu_setting);
                    tvStatus.setText(hint);
                    tvStatus.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showItemStatus, but also hides the row's sortview_selectbackground so the status
     * text stands out.
     */
    private void showItemStatusWithBackground(String hint, String destName) {
        try {
            if (hint.equals(releaseSyncHint)) {
                hint = String.format(hint, destName);
            }

            if (draggedItem != null) {
                ViewGroup contentView = this.findItemViewByUuid(draggedItem.uuid);

                if (contentView == null) {
                    return;
                }

                if (draggedItem.pendSlave.equals("master") || draggedItem.pendMask.equals("mask")) {
                    View item = contentView.getChildAt(0);

                    View t = contentView.getChildAt(1);
                    t.setVisibility(View.INVISIBLE);

                    RelativeLayout selector = (RelativeLayout) contentView.findViewById(R.id.sortview_selectbackground);
                    if (selector != null) {
                        selector.setVisibility(View.INVISIBLE);
                    }

                    // 显示状态
                    TextView tvStatus = (TextView) item.findViewById(R.id.vmenu_setting);
                    tvStatus.setText(hint);
                    tvStatus.setVisibility(View.VISIBLE);
                } else {
                    // 获取第一个view
                    ViewGroup layoutSlavePhase = (ViewGroup) contentView.getChildAt(0);
                    View viewItemVolume = layoutSlavePhase.getChildAt(0);
                    View groupStatusVolume = layoutSlavePhase.getChildAt(1);

                    groupStatusVolume.setVisibility(View.INVISIBLE);

                    RelativeLayout selector = (RelativeLayout) contentView.findViewById(R.id.sortview_selectbackground);
                    if (selector != null) {
                        selector.setVisibility(View.INVISIBLE);
                    }

                    TextView tvStatus = (TextView) viewItemVolume.findViewById(R.id.vmenu_setting);
                    tvStatus.setText(hint);
                    tvStatus.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the two Y ends of the line joining the floating row and the target row; the line is
     * shown only for releaseSyncHint. Example: float Y 400 and height 100 give B = 450. A visible
     * target at window Y 200 with measured height 80 gives A = 200 − 80/4 = 180. If the target is
     * off screen, A stays 0 and the line starts at the top.
     */
    private void updateDragLinePoints(int position, String hint, String destName, String destUuid) {
        try {
            if (dragSortListView.getmFloatView() != null) {
                float pointLineA = 0.0f;
                float pointLineB = 0.0f;

                if (hint.equals(singleModeHint)) {
                    dragLineView.setPointYs(0.0f, 0.0f);
                } else if (hint.equals(dragCancelHint)) {
                    dragLineView.setPointYs(0.0f, 0.0f);
                } else if (hint.equals(releaseSyncHint)) {

                    View view = findItemViewByUuid(destUuid);
                    float pointLineB1 = dragSortListView.getmFloatLoc().y;

                    if (view == null) {
                        pointLineB = pointLineB1 + dragSortListView.getmFloatViewHeight() / 2;
                    } else {
                        int[] outLocal = new int[2];
                        // getLocationInWindow puts the row's window X in index 0 and Y in index 1;
                        // only Y is used.
                        view.getLocationInWindow(outLocal);

                        pointLineA = (float) outLocal[1] - view.getMeasuredHeight() / 4;
                        pointLineB = dragSortListView.getmFloatViewHeight() / 2 + pointLineB1;
                        // The ends are swapped when the target is below the floating row, so
                        // setPointYs always gets the smaller Y first.
                        if (pointLineA > pointLineB) {
                            float temp = pointLineA;
                            pointLineA = pointLineB;
                            pointLineB = temp;
                        }
                    }
                    dragLineView.setPointYs(pointLineA, pointLineB);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * 解组
     *
     * @param isMaster 是否从主设备解组
     * @param dev      拖动的设备
     * @param router   主设备
     */
    private void exitGroup(boolean isMaster, DeviceItem dev, DeviceItem router) {
        // For a master with no slaves it only clears the pending flag and refreshes. Otherwise
        // groupOperating is set, and it stays set until startGroupSearch ends; meanwhile
        // refreshDevices and ensureDevicesLoaded return early.
        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doExitGroup start, fromMaster:" + isMaster + ", fromItem:" + (dev == null ? "null" : dev.ssidName) + ", masterItem:" + (router == null ? "null" : router.ssidName));
        if (isMaster && SlaveDeviceManager.getInstance().getGroupDevices(dev.uuid).size() == 0) {
            DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doExitGroup 没有子设备，无需进行解组操作");
            groupActionPending = false;
            refreshDevices();
            return;
        }
        groupOperating = true;

        // 获取子设备
        List<DeviceItem> slaves = new ArrayList<>();
        // Devices being released: all of the master's group when a master is released, or just the
        // dragged slave when its master is known.
        if (isMaster) {
            slaves.addAll(SlaveDeviceManager.getInstance().getGroupDevices(dev.uuid));
        } else {
            if (router != null) {
                slaves.addAll(Arrays.asList(dev));
            }
        }

        // 更新列表中的值，切换为单独设备
        List<DeviceItem> d = new ArrayList<>();
        // Each released device in a cloned list is marked as a master with a Router value unique
        // to its position. Example at index 3 and time T: Router becomes T + "pos3" and
        // RouterAlias "RouterAlias3", so no two released rows share a Router.
        for (int i = 0; i < deviceSnapshot.length; i++) {
            d.add(deviceSnapshot[i].cloneVal());
        }
        for (int i = 0; i < slaves.size(); i++) {
            for (int j = 0; j < d.size(); j++) {
                DeviceItem mDev = d.get(j);
                if (mDev.uuid.equals(slaves.get(i).uuid)) {
                    mDev.pendSlave = "master";
                    mDev.Router = System.currentTimeMillis() + "pos" + j;
                    mDev.RouterAlias = "RouterAlias" + j;
                }
            }
        }

        // The list is ordered here and shown on uiHandler. ensureDevicesLoaded in that runnable
        // returns early because groupOperating is already set.
        final List<DeviceItem> rebuilt = deviceListAdapter.orderByMode(d);
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DeviceItem> displayDevices = deviceListAdapter.buildDisplayList();
                dragSortListView.removeAllViewsInLayout();
                recordGroupNames(displayDevices);
                deviceListAdapter.setDevices(rebuilt);
                ensureDevicesLoaded();
            }
        });

        // 删除服务
        WAApplication.instance.hasNetwork = false;
        // For a master, each slave gets a removeSlave command and is dropped from the service map
        // and both UPnP device stores, so the search that follows can rediscover it as a
        // standalone device.
        if (isMaster) {
            List<DeviceItem> deviceItems = SlaveDeviceManager.getInstance().getGroupDevices(dev.uuid);
            for (DeviceItem slave : deviceItems) {
                DeviceAction.removeSlave(dev, slave.IP, null);
                ServiceManager.getInstance().removeService(slave.uuid);
                UpnpDeviceManager.getInstance().removeDevice(slave.uuid);
                com.galsaza.service.UpnpDeviceManager.getInstance().removeDeviceFully(slave.uuid);
            }

            startGroupSearch(deviceItems, true, router);
        } else {
            // masterGroupUuid and slaveGroupUuid record the pair for startGroupSearch, whose slave
            // branch looks the slave up by that uuid on each tick.
            if (router != null) {
                DeviceAction.removeSlave(router, dev.IP, null);

                masterGroupUuid = router.uuid;
                slaveGroupUuid = dev.uuid;
                DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doExitGroup 子设备退组, masterGroupUUID:" + masterGroupUuid + ", slaveGroupUUID:" + slaveGroupUuid);

                startGroupSearch(Arrays.asList(dev), false, router);
            }
        }
    }

    /**
     * 解组 (使用GroupManager)
     *
     * @param isMaster 是否从主设备解组
     * @param dev      拖动的设备
     * @param router   主设备
     */
    private void exitGroupViaManager(boolean isMaster, DeviceItem dev, DeviceItem router) {
        // Ungroups through GroupManager instead of device commands and polling. On success the
        // device is reset locally to a standalone master with empty Router and master_uuid,
        // removed from SlaveDeviceManager if it was a slave, and put back into UpnpDeviceManager.
        // Success and failure both run on uiHandler, clear groupOperating, onlineFromUpnp and
        // groupActionPending, set hasNetwork back to true and refresh.
        if (groupManager == null) {
            groupManager = new GroupManager();
        }

        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);

        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup 正在重新搜索");
        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", "from: " + dev.Name);
        groupManager.leaveGroup(dev, new GroupManager.GroupCallback() {
            @Override
            public void onSuccess() {
                DeviceLogger.INSTANCE.log("DEVICE-OPRATION", dev.Name + " 解组成功");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        groupOperating = false;
                        onlineFromUpnp = false;

                        if (dev.pendSlave.equals("slave")) {
                            SlaveDeviceManager.getInstance().removeDevice(dev.uuid);
                        }

                        dev.devStatus.group = 0;
                        dev.Router = "";
                        dev.devStatus.master_uuid = "";
                        dev.pendSlave = "master";
                        UpnpDeviceManager.getInstance().addDeviceByUuid(dev.uuid, dev);

                        refreshDevices();

                        groupActionPending = false;
                        WAApplication.instance.hasNetwork = true;
                        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup 单独播放成功 size:" + UpnpDeviceManager.getInstance().getDeviceList().size());

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Single_room_mode_successful"));
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                DeviceLogger.INSTANCE.log("DEVICE-OPRATION", dev.Name + " 解组失败" + (e != null ? e.getLocalizedMessage() : ""));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        groupOperating = false;
                        onlineFromUpnp = false;
                        refreshDevices();

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Single_room_mode_timed_out__refresh_system"));
                        groupActionPending = false;
                        WAApplication.instance.hasNetwork = true;
                        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup 等待已超时");
                    }
                });
            }
        });
    }

    /**
     * 加组 (使用GroupManager)
     *
     * @param slave 子设备
     * @param master 主设备
     */
    private void joinGroup(DeviceItem slave, DeviceItem master) {
        // Joins through GroupManager. hasNetwork is false until the callback returns. On success
        // the slave's status is rewritten locally: group 1, master_uuid and Router from the
        // master's status uuid, pendSlave "slave". It is then moved from the UPnP device list into
        // SlaveDeviceManager. Failure is handled on uiHandler and shows the multiroom timeout
        // message.
        if (groupManager == null) {
            groupManager = new GroupManager();
        }

        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);

        WAApplication.instance.hasNetwork = false;

        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", "from: " + slave.Name + ", to: " + master.Name);
        groupManager.joinGroup(slave, master, new GroupManager.GroupCallback() {
            @Override
            public void onSuccess() {
                DeviceLogger.INSTANCE.log("DEVICE-OPRATION", slave.Name + " 加组成功");

                String masterUuid = master.devStatus.uuid;

                // Only a device that was a master is removed from UpnpDeviceManager's list,
                // because a slave is tracked in SlaveDeviceManager instead.
                if (slave.pendSlave.equals("master")) {
                    UpnpDeviceManager.getInstance().removeDevice(slave.uuid);
                }

                slave.devStatus.group = 1;
                slave.devStatus.master_uuid = masterUuid;
                slave.Router = slave.devStatus.master_uuid;
                slave.pendSlave = "slave";

                SlaveDeviceManager.getInstance().addDevice(slave.uuid, slave);

                refreshDevices();

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_successful"));
                groupActionPending = false;
                WAApplication.instance.hasNetwork = true;

                // With showGroupNames set, a successful join asks the user to name the master's
                // group.
                if (AppConfig.showGroupNames) {
                    showGroupNameDialog(master);
                }
            }

            @Override
            public void onFailure(Exception e) {
                DeviceLogger.INSTANCE.log("DEVICE-OPRATION", slave.Name + " 加组失败 " + (e != null ? e.getLocalizedMessage() : ""));
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // isChecking is cleared so a later poll in finishGrouping or
                        // waitForMaskState can start.
                        isChecking = false;
                        refreshDevices();

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                        groupActionPending = false;
                        WAApplication.instance.hasNetwork = true;
                    }
                });
            }
        });
    }

    /**
     * 加组
     *
     * @param source 拖动的主设备
     * @param target 目标主设备
     */
    private void connectAndJoinMaster(DeviceItem source, DeviceItem target) {
        // Joins the dragged master under another master. exitGroup(true, ...) first releases the
        // source's own slaves, or only refreshes when it has none. The target's PSK is then
        // fetched and the access-point connection made, and finishGrouping polls for the result.
        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);

        exitGroup(true, source, null);

        DeviceAction.fetchPsk(target, new DeviceAction.PskCallback() {
            @Override
            public void onPskReceived(String psk, String ssid) {
                target.devStatus.psk = psk;

                DeviceLogger.INSTANCE.log("MUZO-UI", "wlanConnectAp WifiChannel: " + target.devStatus.WifiChannel);

                // When the target reports WifiChannel "0", its full property set is fetched and
                // replaces devStatus before connecting. Any other value connects with the status
                // already held.
                if (target.devStatus.WifiChannel.equals("0")) {
                    DeviceActions.getDeviceProperty(target, new DeviceActions.PropertyCallback() {
                        @Override
                        public void onSuccess(String ip, DeviceProperty status) {
                            target.devStatus = status;
                            DeviceLogger.INSTANCE.log("MUZO-UI", "主音箱加组1");
                            WifiConnector.connectMasterAp(source, target);
                            finishGrouping(source, target);
                        }

                        // Every failure path clears isChecking and groupActionPending, restores
                        // hasNetwork and shows the multiroom timeout message.
                        @Override
                        public void onFailure(Throwable e) {
                            isChecking = false;
                            refreshDevices();

                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                            groupActionPending = false;
                            WAApplication.instance.hasNetwork = true;
                        }
                    });
                } else {
                    DeviceLogger.INSTANCE.log("MUZO-UI", "主音箱加组2");
                    WifiConnector.connectMasterAp(source, target);
                    finishGrouping(source, target);
                }
            }

            @Override
            public void onError(Throwable error) {
                isChecking = false;
                refreshDevices();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                groupActionPending = false;
                WAApplication.instance.hasNetwork = true;
            }
        });
    }

    /**
     * 加组
     *
     * @param draggedItem 子设备
     * @param master      子设备当前的主设备
     * @param router      目标主设备
     */
    private void joinSlaveGroup(DeviceItem draggedItem, DeviceItem master, DeviceItem router) {
        // Moves a slave from its current master to another master: gets the new master's PSK,
        // connects the slave to it through WifiConnector, then polls through finishGrouping.
        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);

        DeviceAction.fetchPsk(router, new DeviceAction.PskCallback() {
            @Override
            public void onPskReceived(String psk, String ssid) {
                router.devStatus.psk = psk;

                DeviceLogger.INSTANCE.log("MUZO-UI", "子音箱加组");
                WifiConnector.connectMultiroomAp(draggedItem, master, router);
                finishGrouping(draggedItem, router);
            }

            @Override
            public void onError(Throwable error) {
                isChecking = false;
                refreshDevices();
                WAApplication.instance.toggleLoadingDialog(FragMenuContentRT.this.getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                groupActionPending = false;
                WAApplication.instance.hasNetwork = true;
            }
        });
    }

    /**
     * Marks the dragged device in deviceSnapshot as a slave of router, copying identity and
     * version fields, stores it in SlaveDeviceManager, and shows the reordered snapshot. A Timer
     * then polls router's slave list until the dragged uuid appears or the time runs out.
     */
    private void finishGrouping(DeviceItem draggedItem, DeviceItem router) {
        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);

        WAApplication.instance.hasNetwork = false;

        for (int i = 0; i < deviceSnapshot.length; i++) {
            if (deviceSnapshot[i].uuid.equals(draggedItem.uuid)) {
                deviceSnapshot[i].pendSlave = "slave";
                deviceSnapshot[i].Router = router.uuid;
                deviceSnapshot[i].RouterAlias = router.Name;
                deviceSnapshot[i].devStatus.essid = router.ssidName;
                deviceSnapshot[i].devStatus.upnp_uuid = draggedItem.uuid;
                deviceSnapshot[i].devStatus.firmware = draggedItem.Version;
                deviceSnapshot[i].devStatus.mcu_ver = draggedItem.devStatus.mcu_ver;
                deviceSnapshot[i].devStatus.uuid = draggedItem.uuid;
                deviceSnapshot[i].devStatus.build = draggedItem.devStatus.release;
                if (deviceSnapshot[i] == null) return;

                deviceSnapshot[i].devInfoExt.setDeviceUUID(deviceSnapshot[i].uuid);
                SlaveDeviceManager.getInstance().addDevice(deviceSnapshot[i].uuid, deviceSnapshot[i]);

                break;
            }
        }

        final List<DeviceItem> rebuilt = deviceListAdapter.orderByMode(Arrays.asList(deviceSnapshot));
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DeviceItem> displayDevices = deviceListAdapter.buildDisplayList();
                dragSortListView.removeAllViewsInLayout();
                recordGroupNames(displayDevices);
                deviceListAdapter.setDevices(rebuilt);
                ensureDevicesLoaded();
            }
        });

        final Timer timer = new Timer();
        final long currentTimeMillis = System.currentTimeMillis();
        // Ticks start after 3000 ms and repeat every 5000 ms, each posted to uiHandler. Ticks fall
        // near 3, 8, 13, 18, 23, 28, 33 and 38 s; the one near 38 s is past 35000 ms and times
        // out, so there are at most seven list fetches. isChecking lets only one fetch run at a
        // time.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long currentTime = System.currentTimeMillis();
                        boolean timedOut = currentTime - currentTimeMillis >= 35000;

                        if (timedOut) {
                            timer.cancel();
                            isChecking = false;
                            refreshDevices();
                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                            groupActionPending = false;
                            WAApplication.instance.hasNetwork = true;
                            return;
                        }

                        if (isChecking) return;
                        isChecking = true;

                        DeviceAction.fetchSlaveList(router, new DeviceAction.DeviceListCallback() {
                            @Override
                            public void onList(List<DeviceItem> list) {
                                boolean exists = false;
                                DeviceItem joined = null;
                                for (int i = 0; i < list.size(); i++) {
                                    joined = list.get(i);
                                    if (joined.uuid.equals(draggedItem.uuid)) {
                                        exists = true;
                                        break;
                                    }
                                }
                                // The device is confirmed once router's slave list contains the
                                // dragged uuid. The timer stops, and the entry from that list
                                // replaces the local one in SlaveDeviceManager.
                                if (exists) {
                                    timer.cancel();
                                    // With syncVolumeOnGroup, the joined slave takes the master's
                                    // current volume locally and through setSlaveVolume.
                                    boolean isSync = AppConfig.syncVolumeOnGroup;

                                    SlaveDeviceManager.getInstance().addDevice(joined.uuid, joined);

                                    if (isSync) joined.devInfoExt.setDlnaCurrentVolume(router.devInfoExt.getDlnaCurrentVolume());

                                    // 更新UPNP中的数据
                                    WAApplication.upnpDeviceManager.updateDlnaDevice(joined);
                                    // After the UPnP entry is updated, the device is removed fully
                                    // from the UPnP manager while SlaveDeviceManager holds it.
                                    com.galsaza.service.UpnpDeviceManager.getInstance().removeDeviceFully(joined.uuid);

                                    if (isSync) syncSlaveVolume(router, joined);

                                    refreshDevices();

                                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_successful"));
                                    groupActionPending = false;
                                    WAApplication.instance.hasNetwork = true;
                                    if (AppConfig.showGroupNames) {
                                        showGroupNameDialog(router);
                                    }
                                }

                                // Cleared on every reply, found or not, so the next tick can fetch
                                // again.
                                isChecking = false;
                            }

                            @Override
                            public void onError(Throwable e) {
                                // A failed fetch refreshes the list and leaves the timer running;
                                // the next tick retries until the timeout.
                                refreshDevices();
                                isChecking = false;
                            }
                        });
                    }
                });
            }
        }, 3000, 5000);

    }

    /**
     * Polls after an ungroup on a Timer thread: first tick after 3000 ms, then every 2000 ms, with
     * a 50000 ms timeout. Each tick sends a UPnP search. Once release is detected, a single
     * cleanup is posted 10000 ms later; it clears the flags, stops the timer, refreshes and
     * reports success. Ticks keep searching until that cleanup cancels the timer.
     */
    private void startGroupSearch(List<DeviceItem> deviceItems, boolean isMaster, DeviceItem master) {
        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup start" + ", isMaster:" + isMaster + ", deviceItems.size():" + (deviceItems == null ? "null" : deviceItems.size()) + ", masterItem:" + (master == null ? "null" : master.ssidName));

        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);
        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup 正在重新搜索");

        // Shared across calls so only one cleanup is posted per search; reset here for this run.
        singleCheckDone = false;
        final long currentTimeMillis = System.currentTimeMillis();
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                boolean timedOut = currentTime - currentTimeMillis >= 50000;

                if (timedOut) {
                    timer.cancel();

                    groupOperating = false;
                    onlineFromUpnp = false;

                    refreshDevices();

                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Single_room_mode_timed_out__refresh_system"));
                    groupActionPending = false;
                    WAApplication.instance.hasNetwork = true;
                    DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup 等待已超时");
                    return;
                }

                boolean tag = false;
                // A released master group counts as done as soon as any one of its former slaves
                // is back in the UPnP device list.
                if (isMaster) {
                    for (DeviceItem deviceItem : deviceItems) {
                        if (UpnpDeviceManager.getInstance().findDeviceByUuid(deviceItem.uuid) != null) {
                            tag = true;
                            break;
                        }
                    }
                } else {
                    DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup removeFromSlaveList:" + removeFromSlaveList + ", onlineFromUPNP:" + onlineFromUpnp);

                    // removeFromSlaveList and onlineFromUpnp are static flags that are not set in
                    // this file; when both are set, the slave is taken out of the slave store and,
                    // if UPnP does not list it yet, rebuilt as a master from deviceCache.
                    if (removeFromSlaveList && onlineFromUpnp) {

                        SlaveDeviceManager.getInstance().removeDevice(slaveGroupUuid);

                        // The UPnP manager is locked for the lookup and update so its lists are
                        // not changed in between.
                        UpnpDeviceManager.getInstance().lock();
                        DeviceItem e = UpnpDeviceManager.getInstance().findDeviceByUuid(slaveGroupUuid);
                        if (e == null) {
                            // The released slave is the only item passed by exitGroup, so index 0
                            // is that device.
                            DeviceItem m = deviceItems.get(0);

                            DeviceItem d = UpnpDeviceManager.deviceCache.get(m.uuid);
                            if (d != null) {
                                m.IP = d.IP;

                                m.pendSlave = "master";
                                m.Router = "";
                                m.RouterAlias = "";
                                m.devStatus.setInternet(1);
                                m.IP = d.devStatus.apcli0;
                                m.devStatus.ssid = m.ssidName;

                                // 加入UPNP中
                                WAApplication.upnpDeviceManager.updateDlnaDevice(m);
                            }
                        }

                        UpnpDeviceManager.getInstance().unlock();
                        tag = true;
                    } else {
                        // Without both flags, release counts as done once more than 5000 ms have
                        // passed. Example: ticks at 3 s and 5 s do not qualify (5000 is not more
                        // than 5000), the tick at 7 s does, and the cleanup runs near 17 s.
                        if (System.currentTimeMillis() - currentTimeMillis > 5000) {
                            tag = true;
                        }

                        // 处理本地
                        DeviceItem slaveDevice = SlaveDeviceManager.getInstance().getDeviceByUuid(slaveGroupUuid);
                        if (slaveDevice != null) {
                            DeviceLogger.INSTANCE.log("DEVICE-OPRATION", "本地解组，找到子设备，本地更改为主设备");

                            slaveDevice.pendSlave = "master";
                            slaveDevice.Router = "";
                            slaveDevice.RouterAlias = "";
                            slaveDevice.devStatus.setInternet(1);
                            slaveDevice.devStatus.ssid = slaveDevice.ssidName;

                            // 加入到UPNP
                            WAApplication.upnpDeviceManager.updateDlnaDevice(slaveDevice);

                            // 删除从库
                            SlaveDeviceManager.getInstance().removeDevice(slaveGroupUuid);
                        }
                    }
                }
                // Only the first tick that detects release posts the cleanup; later ticks just
                // keep searching.
                if (tag && !singleCheckDone) {
                    singleCheckDone = true;

                    uiHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            groupOperating = false;
                            onlineFromUpnp = false;
                            timer.cancel();

                            refreshDevices();

                            groupActionPending = false;
                            WAApplication.instance.hasNetwork = true;
                            DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup 单独播放成功 size:" + UpnpDeviceManager.getInstance().getDeviceList().size());

                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Single_room_mode_successful"));

                            // After a slave leaves, a requestLog command is sent to the master
                            // only if it has no slaves left.
                            if (!isMaster) {
                                if (master == null) return;
                                List<DeviceItem> deviceItemsNow = SlaveDeviceManager.getInstance().getGroupDevices(master.uuid);
                                if (deviceItemsNow == null || deviceItemsNow.size() == 0) {
                                    DeviceActions.requestLog(master, null);
                                    DeviceLogger.INSTANCE.log("DEVICE-OPRATION", logPrefix + " doCheckingGroup ,发送DeviceDebugAction.setUnGroup");
                                }
                            }
                        }
                    }, 10000);
                }

                // Each tick starts a search and prints how long the tick took, measured from its
                // start.
                WAApplication.instance.serviceController.search();
                long currentTimeMillis1 = System.currentTimeMillis();
                System.out.println("实际耗时(ms) " + (currentTimeMillis1 - currentTime));
            }
        }, 3000, 2000);
    }

    /**
     * Sends the master's current DLNA volume to the slave through the master.
     */
    private void syncSlaveVolume(DeviceItem master, DeviceItem slave) {
        DeviceAction.setSlaveVolume(master, slave, master.devInfoExt.getDlnaCurrentVolume());
    }

    /**
     * Drag handling when networkAvailable is false, which uses mask and unmask states instead of
     * joining masters. The pending flag is cleared on every call and set again only by a drop that
     * starts a change. A non-slave row at the fixed IP literal checked below is ignored.
     */
    private void handleSlaveDrag(int from, int to, boolean isDrop) {
        groupActionPending = false;

        try {

            if (draggedItem == null) return;
            if (draggedItem.pendSlave.equals("slave") == false && draggedItem.IP.equals("10.10.10.254") == true) {

            } else {
                String draggedRouter = draggedItem.Router;
                // A row with no Router takes its master uuid from ipByUuid: the first uuid mapped
                // to that same fixed IP literal.
                if (TextUtils.isEmpty(draggedRouter)) {
                    for (Map.Entry<String, String> row : UpnpDeviceManager.ipByUuid.entrySet()) {
                        if (row.getValue() != null && row.getValue().equals("10.10.10.254")) {
                            draggedRouter = row.getKey();
                            break;
                        }
                    }
                }

                DeviceItem target = deviceSnapshot[to];
                DeviceItem router = UpnpDeviceManager.getInstance().findDeviceByUuid(draggedRouter);
                // The hint defaults to cancel, and the name and uuid always come from the dragged
                // row's master rather than from the target row.
                String hint = dragCancelHint;
                String destName = router.Name;
                String destUuid = router.uuid;

                // A masked row dropped on a master, or on an unmasked slave, is masked under the
                // master through maskSlave. An unmasked row dropped on the release row is released
                // through removeSlaveRouter. Every other pair only shows the cancel hint.
                if (draggedItem.pendMask.equals("mask")) {
                    if (target.pendSlave.equals("master")) {
                        hint = releaseSyncHint;

                        if (isDrop) { // 构建关系
                            groupActionPending = true;
                            maskSlave(draggedItem, router);
                        }
                    } else if (target.pendSlave.equals("slave")) {
                        if (target.pendMask.equals("unmask")) {
                            hint = releaseSyncHint;
                            if (isDrop) { // 构建关系
                                groupActionPending = true;
                                maskSlave(draggedItem, router);
                            }
                        }
                    }
                } else if (draggedItem.pendMask.equals("unmask")) {
                    if (target.pendSlave.equals("end release")) {
                        hint = singleModeHint;
                        if (isDrop) {
                            groupActionPending = true;
                            removeSlaveRouter(draggedItem, router);
                        }
                    }
                }
                if (!isDrop) {
                    if (AppConfig.showToastStatus) {
                        showItemStatusWithBackground(hint, destName);
                    } else {
                        showItemStatus(hint, destName);
                    }
                    updateDragLinePoints(to, hint, destName, destUuid);
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends bindMaster for the slave's IP through its master, then waits until the master reports
     * the slave as "mask".
     */
    private void removeSlaveRouter(DeviceItem slaveRouter, DeviceItem masterRouter) {
        String masterIP = masterRouter.IP;

        DeviceAction.bindMaster(masterRouter, slaveRouter.IP, null);

        waitForMaskState(slaveRouter, masterRouter, true);
    }

    /**
     * Sends setMasterIp for the slave's IP through the master, then waits until the master reports
     * the slave as "unmask".
     */
    private void maskSlave(DeviceItem slaveRouter, DeviceItem masterRouter) {
        String masterIP = masterRouter.IP;
        String slaveIP = slaveRouter.IP;

        DeviceAction.setMasterIp(masterRouter, slaveIP, (DeviceAction.OperationCallback) null);

        waitForMaskState(slaveRouter, masterRouter, false);
    }

    /**
     * Shows the change at once: the snapshot row becomes a slave with its pendMask flipped ("mask"
     * ↔ "unmask"). The master's slave list is then polled until it reports that flipped value for
     * the dragged uuid: "mask" when isSingle, "unmask" otherwise.
     */
    private void waitForMaskState(DeviceItem draggedItem, DeviceItem router, boolean isSingle) {

        String title = SkinStrings.getString("devicelist_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, title);
        WAApplication.instance.hasNetwork = false;

        for (int i = 0; i < deviceSnapshot.length; i++) {
            if (deviceSnapshot[i].uuid.equals(draggedItem.uuid)) {
                deviceSnapshot[i].pendSlave = "slave";
                String pendingMask = draggedItem.pendMask.equals("mask") ? "unmask" : "mask";
                deviceSnapshot[i].pendMask = pendingMask;

                break;
            }
        }
        final List<DeviceItem> rebuilt = deviceListAdapter.orderByMode(Arrays.asList(deviceSnapshot));
        if (uiHandler == null) return;
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                List<DeviceItem> displayDevices = deviceListAdapter.buildDisplayList();
                dragSortListView.removeAllViewsInLayout();
                recordGroupNames(displayDevices);
                deviceListAdapter.setDevices(rebuilt);
                ensureDevicesLoaded();
            }
        });

        final Timer timer = new Timer();
        final long currentTimeMillis = System.currentTimeMillis();
        // First tick after 1000 ms, then every 3000 ms. Fetches happen near 1, 4, 7, 10 and 13 s,
        // and the tick near 16 s is past 15000 ms and times out, so there are at most five
        // fetches. The timeout message depends on isSingle.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        long currentTime = System.currentTimeMillis();
                        boolean timedOut = currentTime - currentTimeMillis >= 15000;

                        if (timedOut) {
                            timer.cancel();
                            isChecking = false;
                            refreshDevices();

                            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                            if (isSingle) {
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Single_room_mode_timed_out__refresh_system"));
                            } else {
                                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system"));
                            }

                            groupActionPending = false;
                            WAApplication.instance.hasNetwork = true;
                            return;
                        }

                        if (isChecking) return;
                        isChecking = true;

                        DeviceAction.fetchSlaveList(router, new DeviceAction.DeviceListCallback() {
                            @Override
                            public void onList(List<DeviceItem> list) {
                                boolean exists = false;
                                DeviceItem joined = null;
                                for (int i = 0; i < list.size(); i++) {
                                    DeviceItem es = list.get(i);
                                    if (isSingle) {
                                        if (es.uuid.equals(draggedItem.uuid)) {
                                            if (es.pendMask.equals("mask")) {
                                                exists = true;
                                                joined = es;
                                                break;
                                            }
                                        }
                                    } else {
                                        if (es.uuid.equals(draggedItem.uuid)) {
                                            if (es.pendMask.equals("unmask")) {
                                                exists = true;
                                                joined = es;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (exists) {

                                    // The confirmed entry is tied to the master by uuid and name,
                                    // then copied into SlaveDeviceManager, and its mask state is
                                    // mirrored onto the UPnP copy.
                                    joined.Router = router.uuid;
                                    joined.RouterAlias = router.Name;
                                    timer.cancel();

                                    // 更新当前SlaveDeviceManager中的值
                                    SlaveDeviceManager.getInstance().addDevice(joined.uuid, joined);

                                    // 更新当前UpnpDeviceManager中的值
                                    DeviceItem deviceFromUPnP = UpnpDeviceManager.getInstance().findDeviceByUuid(joined.uuid);
                                    if (deviceFromUPnP != null) {
                                        deviceFromUPnP.pendMask = joined.pendMask;
                                    }

                                    // Clearing the current device lets ensureDevicesLoaded pick
                                    // and show a master again after the refresh.
                                    WAApplication.instance.currentDevice = null;

                                    refreshDevices();
                                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                                    if (isSingle) {
                                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Single_room_mode_successful"));
                                    } else {
                                        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Multi_room_mode_successful"));
                                    }

                                    groupActionPending = false;
                                    WAApplication.instance.hasNetwork = true;
                                }

                                isChecking = false;
                            }

                            @Override
                            public void onError(Throwable e) {
                                // Only the gate is cleared; the next tick retries until the
                                // timeout.
                                isChecking = false;
                            }
                        });
                    }
                });
            }
        }, 1000, 3000);
    }

    /**
     * Gate shared by the finishGrouping and waitForMaskState polls, so only one slave-list fetch
     * is in flight at a time; the join failure paths also clear it.
     */
    boolean isChecking = false;
    boolean singleCheckDone = false;

    FirmwareChecker firmwareChecker = null;

    /**
     * Rebuilds the list on uiHandler and, depending on AppConfig, schedules an OTA check and a
     * firmware check. Returns without doing anything when detached, in the background, idle too
     * long, while UpnpDeviceManager.initialized is set, or while groupOperating is set.
     */
    public void refreshDevices() {
        if (getActivity() == null) return;

        if (!com.blankj.utilcode.util.AppUtils.isAppForeground()) return;
        if (WAApplication.isIdleTooLong) return;

        // Check static flags first
        if (UpnpDeviceManager.initialized) return;
        if (groupOperating) return;

        if (uiHandler == null) return;

        uiHandler.post(() -> applyDeviceList());

        if (AppConfig.checkOtaOnResume) {
            scheduleOtaCheck();
        }

        if (AppConfig.checkFirmwareOnResume) {
            checkFirmwareUpgrade();
        }
    }

    /**
     * Builds the display list from the adapter, clears the list's laid-out children, records
     * device and group names, hands the list back to the adapter, then ensures a device is shown
     * or the add-device flow starts.
     */
    private void applyDeviceList() {
        List<DeviceItem> displayDevices = deviceListAdapter.buildDisplayList();
        dragSortListView.removeAllViewsInLayout();
        recordGroupNames(displayDevices);
        deviceListAdapter.setDevices(displayDevices);
        ensureDevicesLoaded();

        if (AppConfig.logDeviceIds) {
            if (displayDevices != null && displayDevices.size() > 0) {
                String[] list = new String[displayDevices.size()];
                for (int i = 0; i < displayDevices.size(); i++) {
                    if (displayDevices.get(i) != null) {
                        list[i] = displayDevices.get(i).uuid;
                    }
                }
            }
        }
    }

    long lastUpgradeCheck = 0;
    /**
     * Throttled to one run per 5000 ms. Example: after a check at time t, a call at t + 5000 is
     * skipped and one at t + 5001 runs. The FirmwareChecker is created only when there are devices
     * to check.
     */
    private void checkFirmwareUpgrade() {
        long currentTimeMillis = System.currentTimeMillis();
        boolean canCheckUpgrade = currentTimeMillis - lastUpgradeCheck > 5000;
        if (!canCheckUpgrade) return;

        lastUpgradeCheck = System.currentTimeMillis();

        List<DeviceItem> itemList = UpnpDeviceManager.getInstance().getDeviceList();
        if (itemList != null && itemList.size() > 0) {
            if (firmwareChecker == null) {
                firmwareChecker = new FirmwareChecker();
            }
            firmwareChecker.check(getActivity(), itemList);
        }
    }

    /**
     * Acts only on forced events with a non-negative code and a non-empty url. It also needs a
     * FirmwareChecker, which exists only after checkFirmwareUpgrade has seen devices.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void appForceUpgrade(FirmwareUpgradeEvent event) {
        if (event == null) return;
        if (event.code < 0 || event.forced == false) return;
        if (!TextUtils.isEmpty(event.url) && firmwareChecker != null) {
            firmwareChecker.checkForcedUpgrade(getActivity(), event.url);
        }
    }

    /**
     * Static, so it is shared by every instance. It is true from the first drag callback until the
     * drop and blocks OTA prompts in between.
     */
    private static boolean isDragging = false;

    /**
     * With no devices, a background thread sleeps 1 s up to four times (checkTimes 1 to 4). On any
     * pass where Wi-Fi is connected and not in AP mode, it opens LinkDeviceAddActivity at once;
     * otherwise it stops if a master appears. After four empty passes, the add screen opens unless
     * a firmware update runs, the settings step is active, the music activity is paused, or the
     * app is in the background.
     */
    public void ensureDevicesLoaded() {
        if (groupOperating) {
            return;
        }
        if (!isResumed()) return; // Don't prompt when not on home screen
        if (UpnpDeviceManager.getInstance().hasDevices() == false) {
            MenuSlideManager.getInstance().updateUuid((String) null);

            new Thread() {
                @Override
                public void run() {
                    int checkTimes = 0;
                    while (checkTimes <= 3) {
                        checkTimes++;
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        int listSize = UpnpDeviceManager.getInstance().getMasterDevices().size();
                        if (NetworkUtils2.isWifiConnected() && !NetworkUtils2.isApMode()) {
                            if (getActivity() == null) return;
                            Intent i = new Intent(getActivity(), LinkDeviceAddActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            i.putExtra("LinkLoader", "home oncreated");
                            startActivity(i);
                            return;
                        } else {
                            if (listSize > 0) {
                                return;
                            }
                        }
                    }
                    if (!(FirmwareUpdateState.isUpdating || LinkDeviceAddActivity.isSettingsStep) && !MusicContentPagersActivity.sPaused) {
                        if (getActivity() == null) return;
                        WAApplication app = (WAApplication) getActivity().getApplication();
                        if (!app.isAppForeground()) return;
                        DeviceLogger.INSTANCE.log("DEVICE-OPRATION", "No devices");
                        Intent i = new Intent(getActivity(), LinkDeviceAddActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("LinkLoader", "home oncreated");
                        startActivity(i);
                    }
                }
            }.start();
        } else {
            // With devices but no current device, the first master row that is also known to
            // UpnpDeviceManager, DeviceModelStore and ServiceManager, and is not a backup build,
            // is shown through the adapter.
            if (WAApplication.instance.currentDevice == null && UpnpDeviceManager.getInstance().hasDevices()) {
                List<DeviceItem> devs = deviceListAdapter.getDevices();
                if (devs != null && devs.size() > 0) {
                    for (DeviceItem device : devs) {
                        if (!device.pendSlave.equals("master")) {
                            continue;
                        }
                        DeviceItem upnpDevice = UpnpDeviceManager.getInstance().findDeviceByUuid(device.uuid);
                        if (upnpDevice != null && upnpDevice.uuid != null
                                && DeviceModelStore.getInstance().getDevice(upnpDevice.uuid) != null
                                && ServiceManager.getInstance().getService(upnpDevice.uuid) != null
                                && !device.devStatus.isBuildBackup()) {
                            deviceListAdapter.showDevice(upnpDevice, false, false);
                            return;
                        }
                    }
                    return;
                }
            }
        }
    }

    private Resources resources = null;

    /**
     * Builds the list's drag controller. startDrag prepares deviceSnapshot and draggedItem and may
     * veto the drag, onCreateFloatView draws the floating row from a bitmap copy of the item, and
     * onDestroyFloatView tears the drag state down.
     */
    public com.views.view.dslv.DragSortController createDragController(final DragSortListView list) {
        com.views.view.dslv.DragSortController dc = new com.views.view.dslv.DragSortController(list) {
            private ImageView floatImage;
            private FrameLayout floatFrame;
            private ImageView floatBackground;
            private TextView floatLabel;
            private Bitmap dragBitmap;

            // Replaced by setBackgroundColor and applied to the float views each time one is
            // created.
            private int dragColor = 0xff000000;
            private int dragShadowColor = 0xaa000000;

            @Override
            public void setBackgroundColor(int color) {
                dragColor = color;
            }

            @Override
            public View onCreateFloatView(int position) {
                // Converts the adapter position to a visible child index. Example: position 5 with
                // one header and first visible position 3 gives child 3. A row not on screen
                // yields no float view.
                int pos = position + list.getHeaderViewsCount() - list.getFirstVisiblePosition();
                View item = list.getChildAt(pos);
                if (item == null) {
                    return null;
                }

                item.setPressed(false);

                item.setDrawingCacheEnabled(true);
                // The drawing cache is copied into a new bitmap before the cache is disabled, so
                // the float image does not depend on the row's cache.
                dragBitmap = Bitmap.createBitmap(item.getDrawingCache());
                item.setDrawingCacheEnabled(false);

                // The frame and its two image views are created once per controller and reused for
                // later drags.
                if (floatFrame == null) {
                    floatFrame = new FrameLayout(list.getContext());
                    floatImage = new ImageView(FragMenuContentRT.this.getActivity());
                    floatBackground = new ImageView(FragMenuContentRT.this.getActivity());

                    floatFrame.addView(floatBackground);
                    floatFrame.addView(floatImage);

                    floatBackground.setBackgroundResource(R.drawable.ic_sortview_unknown_bg_black);
                    floatFrame.setBackgroundResource(R.drawable.ic_sortview_unknown_bg_black);
                }

                floatImage.setBackgroundColor(dragColor);
                floatImage.setPadding(0, 0, 0, 0);
                floatImage.setImageBitmap(dragBitmap);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(item.getWidth(), item.getHeight());
                params.gravity = Gravity.CENTER;

                floatImage.setLayoutParams(params);
                floatImage.setBackgroundColor(FragMenuContentRT.this.getResources().getColor(R.color.percente_30_white));
                floatBackground.setLayoutParams(params);
                floatFrame.setBackgroundColor(dragColor);

                floatFrame.setPadding(0, 0, 0, 0);
                floatFrame.setLayoutParams(new ViewGroup.LayoutParams(item.getWidth(), item.getHeight()));

                return floatImage;
            }

            @Override
            public void onDestroyFloatView(View floatView) {
                if (floatView instanceof FrameLayout) {
                    ((FrameLayout) floatView).setBackgroundDrawable(null);
                }

                // The bitmap made in onCreateFloatView is recycled here, which requires that each
                // destroy follows a create.
                dragBitmap.recycle();
                dragBitmap = null;

                FragMenuContentRT.this.draggedItem = null;

                FragMenuContentRT.this.dragLineView.clearPoints();

                // Refreshes only when no drop started a group change; otherwise the operation's
                // own completion refreshes the list and restores hasNetwork.
                if (!groupActionPending) {
                    WAApplication.instance.hasNetwork = true;
                    refreshDevices();
                }
            }

            // Takes a cloned snapshot of the adapter's devices before the drag, so later updates
            // to the adapter do not move rows under the positions the drag handlers use. The drag
            // is cancelled when there is only one real device or the dragged device is a backup
            // build.
            @Override
            public boolean startDrag(int position, int deltaX, int deltaY) {
                DeviceItem[] list = deviceListAdapter.getDevices().toArray(new DeviceItem[0]);
                deviceSnapshot = new DeviceItem[list.length];
                for (int i = 0; i < list.length; i++) {
                    deviceSnapshot[i] = list[i].cloneVal();
                }

                FragMenuContentRT.this.draggedItem = deviceSnapshot[position];

                int internetCount = 0;
                for (DeviceItem device : deviceListAdapter.getDevices()) {
                    // The two release rows are not counted. Counting stops at 2 because only the
                    // single-device case matters. Example: one device plus a release row → count 1
                    // → the drag is cancelled.
                    if (device.uuid.equals("end release first uuid") || device.uuid.equals("end release remain uuid")) {

                    } else {
                        internetCount++;
                        if (internetCount >= 2) break;
                    }
                }

                if (internetCount == 1) {
                    dragSortListView.cancelDrag();
                    return true;
                }

                if (FragMenuContentRT.this.draggedItem != null) {

                    // A backup-build device cannot be dragged; the adapter's backup check runs
                    // instead.
                    if (FragMenuContentRT.this.draggedItem.devStatus.isBuildBackup()) {
                        dragSortListView.cancelDrag();
                        deviceListAdapter.checkFirmwareBackup(FragMenuContentRT.this.draggedItem);

                        return true;
                    }
                }

                deviceListAdapter.refreshHint();
                dragPosition = position;
                // From here until the drop completes, refreshes from notifications are suppressed
                // and hasNetwork is false.
                groupActionPending = true;
                WAApplication.instance.hasNetwork = false;
                return super.startDrag(position, deltaX, deltaY);
            }
        };

        // Only the drag_handle view in a row starts a drag. Fling handling is tied to a separate
        // id, and the remaining options come from the public fields below.
        dc.setFlingHandleId(R.id.drag_handle_none);
        dc.setDragHandleId(R.id.drag_handle);
        dc.setClickRemoveId(R.id.click_remove);
        dc.setRemoveEnabled(clickRemoveMode);
        dc.setSortEnabled(sortEnabled);
        dc.setDragInitMode(dragStartMode);
        dc.setRemoveMode(dragSlope);
        dc.setBackgroundColor(0xff000000);
        // A single tap on a row is forwarded as a click on its vsong_album view. The position is
        // converted to a child index by subtracting the first visible position.
        dc.setOnTapListener(new com.views.view.dslv.DragSortController.OnTapListener() {
            @Override
            public void onSingleTapUp(int pos) {
                int first = dragSortListView.getFirstVisiblePosition();
                View v = dragSortListView.getChildAt(pos - first);
                DeviceLogger.INSTANCE.log("DEVICE-OPRATION", "onSingleTapUp pos..." + pos + " view: " + v);
                if (v != null) {
                    View target = v.findViewById(R.id.vsong_album);
                    if (target != null) target.performClick();
                }
            }

            @Override
            public void onLongPress(int position) {
            }
        });

        return dc;
    }

    /**
     * These values are passed straight to the controller in createDragController, so changes made
     * after initViews have no effect on it.
     */
    public int dragStartMode = 2;
    public boolean clickRemoveMode = false;
    public int dragSlope = 1;
    public boolean sortEnabled = true;
    public boolean dragEnabled = true;
    /**
     * Adapter position of the row that started the current drag, set in startDrag.
     */
    int dragPosition = -1;

    private DragSortListView dragSortListView;
    private DragLineView dragLineView;
    private com.views.view.dslv.DragSortController dragController;

    /**
     * Loaded once each by initBatteryDrawables from skin resources.
     */
    Drawable fabriqIconNormal, fabriqIconAlt;

    /**
     * Scans the visible rows from bottom to top and returns the content view (child 0 of the row)
     * whose ViewHolder tag has this uuid. Rows with an unexpected structure or tag are skipped
     * through the catch. Returns null when the device's row is not on screen.
     */
    private ViewGroup findItemViewByUuid(String uuid) {
        int firstVisiblePosition = dragSortListView.getFirstVisiblePosition();

        for (int i = dragSortListView.getLastVisiblePosition(); i >= firstVisiblePosition; --i) {
            try {
                ViewGroup parentView = (ViewGroup) dragSortListView.getChildAt(i - firstVisiblePosition);

                if (parentView == null) {
                    continue;
                }

                ViewGroup contentView = (ViewGroup) parentView.getChildAt(0);

                if (contentView == null) {
                    continue;
                }

                DeviceListAdapter2.ViewHolder holder = (DeviceListAdapter2.ViewHolder) contentView.getTag();

                if (holder.uuid.equals(uuid)) {
                    return contentView;
                }
            } catch (Exception e) {
                continue;
            }
        }
        return null;
    }

    /**
     * With disableDrag set, no controller is installed and dragging is turned off. Otherwise the
     * same controller serves as float-view manager and touch listener.
     */
    private void initDragList() {
        dragLineView = (DragLineView) rootView.findViewById(R.id.vdslv_lines);
        dragSortListView = (DragSortListView) rootView.findViewById(R.id.vdslv);

        if (AppConfig.disableDrag) {
            dragSortListView.setDragEnabled(false);
        } else {
            dragController = createDragController(dragSortListView);
            dragSortListView.setFloatViewManager(dragController);
            dragSortListView.setOnTouchListener(dragController);
            dragSortListView.setDragEnabled(dragEnabled);
        }

        // Item positions are not swapped while dragging, so the drop listener reports the target
        // position without the list reordering itself.
        dragSortListView.setSwitchItemNow(false);
        dragSortListView.setPadding(10, 10, 10, 10);
    }

    /**
     * Routes each observable notification by its type. Album-cover updates refresh the list,
     * playback events flip the play-all label, and right-fragment messages refresh the list,
     * redraw rows, or forward per-row updates to uiHandler.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data == null) return;

        if (data instanceof AlbumInfoMessage) {
            AlbumInfoMessage message = (AlbumInfoMessage) data;

            MessageAlbumType msgType = message.getType();
            if (msgType == MessageAlbumType.TYPE_UPDATE_COVER_COMMON_BLURBG) {
                refreshDevices();
            }
            return;
        }

        if (data instanceof PlaybackStateEvent) {
            PlaybackStateEvent event = (PlaybackStateEvent) data;
            // A playing event offers "Pause All" (false) and a stopped one offers "Play All"
            // (true).
            if (event.isPlaying()) {
                updatePlayAllText(false);
            } else {
                updatePlayAllText(true);
            }
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }

        if (data instanceof MessageMenuRightFragObject) {
            MessageMenuRightFragObject msg = (MessageMenuRightFragObject) data;
            RightFragType type = msg.getType();
            String strAction = type.action;

            // Device and slave add/remove notifications refresh the list only when no group change
            // is pending, so a rebuild does not overwrite the rows being edited by a drop.
            if (strAction.equals("Action_Slave_Added")) {
                if (groupActionPending == true) return;
                refreshDevices();
            } else if (strAction.equals("Action_Device_Added")) {
                if (groupActionPending == true) return;
                refreshDevices();
            } else if (strAction.equals("Action_Slave_Removed")) {
                if (groupActionPending == true) return;
                refreshDevices();
            } else if (strAction.equals("Action_Device_Removed")) {
                if (groupActionPending == true) return;
                refreshDevices();
            } else if (strAction.equals("Update_Firmware_Fabriq")) {
            } else if (strAction.equals("hide_group_devices_status")) {
            } else if (strAction.equalsIgnoreCase("Action_Update_DragUI_Group_Volume")) {
            } else if (strAction.equals("Action_Device__Update_Status")) {
                // A status update redraws every row without rebuilding the list.
                if (uiHandler == null) return;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (deviceListAdapter != null) deviceListAdapter.notifyDataSetChanged();
                    }
                });

            } else if (strAction.equals("Action_Update_DragUI_All")
                    || strAction.equals("Action_Update_DragUI_Volume")
                    || strAction.equals("Action_Update_DragUI_Version")
                    || strAction.equals("Action_Update_DragUI_Battery")
                    || strAction.equals("Action_Update_DragUI_AlbumInfo")
                    || strAction.equals("Action_Update_DragUI_Channel")) {

                // A firmware version change also queues an OTA check when OTA checks on resume are
                // enabled.
                if (strAction.equals("Action_Update_DragUI_Version")) {
                    if (AppConfig.checkOtaOnResume) {
                        uiHandler.post(this::scheduleOtaCheck);
                    }
                }

                // Per-row updates go through uiHandler as a message, so the matching and rebinding
                // in handleDragUiAction run on its thread.
                Message drawMess = Message.obtain();
                Bundle bundle = new Bundle();
                bundle.putString("ActionType", strAction);
                bundle.putSerializable("MessageData", (MessageDataItem) msg.getMessage());
                drawMess.setData(bundle);
                uiHandler.sendMessage(drawMess);

                // With sendMultiDeviceEvents, volume and channel changes are also announced on
                // EventBus as typed MultiDeviceEventItem events.
                if (AppConfig.sendMultiDeviceEvents == true) {
                    if (strAction.equals("Action_Update_DragUI_Volume")) {
                        MultiDeviceEventItem event = new MultiDeviceEventItem();
                        event.setType("volume type");
                        EventBus.getDefault().post(event);
                    } else if (strAction.equals("Action_Update_DragUI_Channel")) {
                        MultiDeviceEventItem event = new MultiDeviceEventItem();
                        event.setType("channel type");
                        EventBus.getDefault().post(event);
                    }
                }
            }
        }
    }

    /**
     * Finds the visible row whose ViewHolder uuid equals the message's device uuid and rebinds it.
     * The device is looked up in UpnpDeviceManager first, then SlaveDeviceManager. A null child or
     * a child without a first view ends the scan, and only the first matching row is updated.
     */
    private void handleDragUiAction(MessageDataItem dataItem, String strAction) {
        if (dataItem == null) return;
        String strDevUUID = dataItem.strDevUUID;
        if (!(strDevUUID != null && strDevUUID.length() > 0)) return;

        int first = dragSortListView.getFirstVisiblePosition();
        // Number of visible rows minus one. Example: first 2 and last 6 give 4, so children 0 to 4
        // are checked.
        int listViewSize = dragSortListView.getLastVisiblePosition() - first;

        for (int pos = 0; pos <= listViewSize; pos++) {
            try {
                ViewGroup contentView = (ViewGroup) dragSortListView.getChildAt(pos);
                if (contentView == null) return;
                View v = contentView.getChildAt(0);
                if (v == null) return;
                Object tagObj = v.getTag();

                if (tagObj instanceof DeviceListAdapter2.ViewHolder) {
                    DeviceListAdapter2.ViewHolder holder = (DeviceListAdapter2.ViewHolder) tagObj;
                    if (holder != null && holder.uuid.equals(strDevUUID)) {
                        DeviceItem item = UpnpDeviceManager.getInstance().findDeviceByUuid(strDevUUID);
                        if (item == null) {
                            item = SlaveDeviceManager.getInstance().getDeviceByUuid(strDevUUID);
                        }
                        if (item != null)
                            dispatchDragUiUpdate(dataItem, strAction, pos, holder, item);
                        return;
                    }
                }
            } catch (Exception e) {

            }
        }
    }

    /**
     * Maps each action to the adapter binder for that part of the row. Full and album-info updates
     * rebind the whole row, differing only in the flag. Volume uses the adapter when
     * networkAvailable is true, and otherwise the integer carried in dataItem.obj. Unknown actions
     * rebind the whole row as album-info does.
     */
    public void dispatchDragUiUpdate(MessageDataItem dataItem, String strAction, int position, DeviceListAdapter2.ViewHolder holder, DeviceItem item) {
        if (deviceListAdapter == null) return;

        if (strAction.equals("Action_Update_DragUI_All")) {

            deviceListAdapter.bindDeviceRow(holder, item, position, false);
        } else if (strAction.equals("Action_Update_DragUI_AlbumInfo")) {

            deviceListAdapter.bindDeviceRow(holder, item, position, true);
        } else if (strAction.equals("Action_Update_DragUI_Volume")) {
            if (WAApplication.instance.networkAvailable) {
                deviceListAdapter.bindVolumeBar(holder, item, position);
            } else {
                setVolumeProgress(holder, ((Integer) dataItem.obj).intValue());
            }
        } else if (strAction.equals("Action_Update_DragUI_Version")) {

            deviceListAdapter.bindUpdateBadge(holder, item, position);
        } else if (strAction.equals("Action_Update_DragUI_Battery")) {

            deviceListAdapter.bindBatteryIcon(holder, item, position);
        } else if (strAction.equals("Action_Update_DragUI_Channel")) {

            deviceListAdapter.bindBatteryBar(holder, item, position);
        } else {

            deviceListAdapter.bindDeviceRow(holder, item, position, true);
        }
    }

    /**
     * Each drawable is loaded from skin resources only while its field is still null.
     */
    private void initBatteryDrawables() {
        if (fabriqIconNormal == null) fabriqIconNormal = SkinStrings.loadDrawable(WAApplication.instance, 0, "devicemanage_devicelist_fabriq_002");
        if (fabriqIconAlt == null) fabriqIconAlt = SkinStrings.loadDrawable(WAApplication.instance, 0, "devicemanage_devicelist_fabr002");
    }

    /**
     * The pressed state takes the first color and every other state the second. Disabled is gray
     * in both states; enabled is gray when pressed and white otherwise.
     */
    public ColorStateList createStateColorList(boolean disabled) {
        int colorDefault = 0;
        int colorLink = 0;

        if (disabled) {
            colorDefault = resources.getColor(R.color.gray);
            colorLink = resources.getColor(R.color.gray);
        } else {
            colorDefault = resources.getColor(R.color.gray);
            colorLink = resources.getColor(R.color.white);
        }

        int[] colors = new int[]{colorDefault, colorLink};

        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};

        ColorStateList list = new ColorStateList(states, colors);
        return list;
    }


    /**
     * The thumb tint depends on whether the volume is above zero and is applied only on Lollipop
     * and later, where setThumbTintList exists. The progress is not written while the user is
     * pressing the bar, so an incoming value does not jump the thumb during a drag.
     */
    public void setVolumeProgress(DeviceListAdapter2.ViewHolder viewHolder, int progress) {
        if (viewHolder.volumeBar != null) {
            initBatteryDrawables();

            if (viewHolder.volumeImage != null) {
                if (progress > 0) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ColorStateList colorStateList = createStateColorList(false);

                        if (colorStateList != null) {
                            viewHolder.volumeBar.setThumbTintList(colorStateList);
                        }
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ColorStateList colorStateList = createStateColorList(true);

                        if (colorStateList != null) {
                            viewHolder.volumeBar.setThumbTintList(colorStateList);
                        }
                    }
                }
            }

            if (viewHolder.volumeBar.isPressed())
                return;
            viewHolder.volumeBar.setProgress(progress);
        }
    }

    /**
     * Records names for master rows only, skipping the two release rows, into the static maps
     * keyed by uuid. Group names are recorded only with showGroupNames. Entries are added or
     * overwritten here and never removed.
     */
    public void recordGroupNames(List<DeviceItem> devices) {
        if (devices == null || devices.size() <= 0) return;

        int size = devices.size();
        for (int i = 0; i < size; i++) {
            DeviceItem deviceItem = devices.get(i);

            if (deviceItem != null) {
                if (deviceItem.uuid != null) {
                    if (deviceItem.uuid.equals("end release remain uuid") || deviceItem.uuid.equals("end release first uuid")) continue;
                    if (deviceItem.pendSlave.equals("master") == false) continue;
                    deviceNameMap.put(deviceItem.uuid, deviceItem.Name);
                    if (AppConfig.showGroupNames) {
                        groupNameMap.put(deviceItem.uuid, deviceItem.getGroupName());
                    }
                }
            }
        }
    }

    /**
     * Shows an input dialog prefilled with the adapter's current group label, with the cursor
     * placed at the end. An empty entry only closes the dialog. A non-empty one is sent with
     * requestByName; when the device answers, the UPnP copy's groupName is updated and the list is
     * refreshed on uiHandler.
     */
    private void showGroupNameDialog(DeviceItem device) {
        InputDialog dlg = new InputDialog(getActivity(), R.style.CustomDialog);
        dlg.show();

        String groupName = deviceListAdapter.getGroupLabel(device);
        if (!StringUtils.isEmpty(groupName)) {
            dlg.inputText.setText(groupName);
            dlg.inputText.setSelection(groupName.length());
        }

        dlg.hintView.setVisibility(View.INVISIBLE);

        dlg.titleView.setTextColor(ThemeColors.colorAccent);
        dlg.confirmView.setTextColor(ThemeColors.colorAccent);

        dlg.setTitle(SkinStrings.getString("audiopro_Please_enter_the_group_name"));
        dlg.setCancelText(SkinStrings.getString("devicelist_Cancel"));
        dlg.setConfirmText(SkinStrings.getString("OK"));

        dlg.setInputDialogListener(new InputDialog.InputDialogListener() {
            @Override
            public void onCancel() {
                dlg.dismiss();
            }

            @Override
            public void onConfirm(String text) {
                dlg.dismiss();

                if (!text.isEmpty()) {
                    DeviceActions.requestByName(device, text, new ResultCallback() {
                        @Override
                        public void onResult(Object result) {
                            super.onResult(result);

                            DeviceItem it = UpnpDeviceManager.getInstance().findDeviceByUuid(device.uuid);
                            if (it != null) {
                                it.groupName = text;
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshDevices();
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Exception e) {
                            super.onFailure(e);

                        }
                    });
                }
            }
        });
    }

    /**
     * Runs only for a known device with an Alexa version while alexaEnabled is set. The login
     * screen opens only when status is exactly "not login".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlexaAccountStatus(AlexaAccountEvent event) {
        if (event == null) {
            return;
        }
        DeviceItem device = UpnpDeviceManager.getInstance().findDeviceByUuid(event.deviceUuid);
        if (device == null) {
            return;
        }
        if (!StringUtils.isEmpty(device.devStatus.alexa_ver) && AppConfig.alexaEnabled) {
            // The loading dialog is shown for the status request and hidden in both callbacks.
            WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("devicelist_Please_wait"));
            AmazonActions.getAccountStatus(device, "ALEXA", new AmazonActions.AmazonCallback() {
                @Override
                public void onSuccess(AlexaAuthCode status) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                    // The device is recorded as the Alexa device on every successful reply,
                    // whether or not the login screen opens.
                    WAApplication.instance.alexaDevice = device;
                    if (!status.status.equals("login") && status.status.equals("not login")) {
                        Intent intent = new Intent(getActivity(), LinkDeviceAddActivity.class);
                        intent.putExtra("ALEXA_ACCOUNT_STATUS", false);
                        startActivity(intent);
                    }
                }

                @Override
                public void onFailure(int code, Exception e) {
                    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                }
            });
        }
    }
}
