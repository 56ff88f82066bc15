/*
 * Lists the music sources an alarm can play from and sends a tapped entry to the matching picker
 * screen. onCreateView reuses one inflated root, then initViews builds the list from an optional
 * preset entry plus the sources reported for the selected device. bindListeners wires the back
 * button and row clicks, and onLayoutReady sets the background. A row click dispatches on the
 * item's source name, and some sources must first pass a capability check against the selected
 * device. Three sources ask the device for its login state behind a loading dialog before opening
 * AlarmMusicSelectActivity with a hasLogin extra.
 */
package com.galsaza.view.alarm;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.douban.DoubanAction;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyAction;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.capability.DeviceCapability;
import com.galsaza.model.local_music.MusicSourceManager;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.service.DlnaServiceProvider.DoubanQueueListener;
import com.galsaza.view.alarm.adapter.AlarmSourceAdapter;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.view.pagesdevcenter.DeviceContentActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;

/**
 * Extends FragTabAlarmBase, whose initPageView is called from initViews; the view fields are
 * looked up again on every initViews call.
 */
public class FragAlarmMusicChooser extends FragTabAlarmBase {
    private View rootView;
    private View headerView;
    private Button backButton, moreButton;
    private ListView sourceListView;
    TextView titleView;

    /**
     * Holds the list buildSourceList returned; the click handler reads rows back from it by list
     * position.
     */
    private AlarmSourceAdapter sourceAdapter;

    private String searchText = "";
    private String loginText = "";

    /**
     * A Handler created with no Looper argument binds to the thread that constructs the fragment,
     * normally the main thread, so the 20-second loading-dialog timeouts posted through it run
     * there.
     */
    private Handler handler = new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only once per fragment instance; when the view is rebuilt, the
        // cached root is detached from its previous parent first, because adding a view that still
        // has a parent throws IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_alarm_music_menu, container, false);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup parent = (ViewGroup) rootView.getParent();
                parent.removeView(rootView);
            }
        }

        // These run on every onCreateView, so views, adapter and listeners are resolved again and
        // the source list is rebuilt from the currently selected device each time.
        initViews();
        bindListeners();
        onLayoutReady();
        return rootView;
    }

    @Override
    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        headerView = rootView.findViewById(R.id.vheader);

        // The header's right button has no action on this page; INVISIBLE hides it but keeps its
        // space in the layout.
        moreButton.setVisibility(View.INVISIBLE);
        titleView.setText(SkinStrings.getString("alarm_Music"));

        sourceListView = (ListView) rootView.findViewById(R.id.frg_ttmusic_listview);
        boolean newFlag = AppConfig.newSourceMenu;
        // Uses the device selected when the view is created; a later device change shows up only
        // when the view is created again.
        ArrayList<AlarmMusicItem> sources = buildSourceList(WAApplication.instance.selectedDevice);
        sourceAdapter = new AlarmSourceAdapter(getActivity(), sources);
        sourceListView.setAdapter(sourceAdapter);
        initPageView(rootView);
    }

    /**
     * Puts the preset entry first, with source name PresetSongs and item type 1, followed by
     * whatever getAlarmSources returns for the device, in that order. When hidePresetContent is
     * set, the preset entry is removed again. For example, two reported sources give three rows,
     * or two rows when presets are hidden.
     */
    private ArrayList<AlarmMusicItem> buildSourceList(DeviceItem dev) {
        ArrayList<AlarmMusicItem> mdata = new ArrayList<>();
        String newSourceItem = SkinStrings.getString("alarm_Preset_Content");
        AlarmMusicItem item0 = new AlarmMusicItem();
        item0.setTitle(newSourceItem);
        item0.setSourceName("PresetSongs");
        item0.setItemType(1);
        mdata.add(item0);

        if (AppConfig.hidePresetContent)
            mdata.remove(item0);

        List<AlarmMusicItem> mMusicSources = MusicSourceManager.getAlarmSources(getActivity(), dev);
        mdata.addAll(mMusicSources);
        return mdata;
    }

    @Override
    public void bindListeners() {
        // Returning true consumes every touch that no child handles, so it stops at this root
        // instead of reaching views drawn underneath.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back through FragmentSwitcher instead of finishing the activity.
                FragmentSwitcher.popBackStack(getActivity());
            }
        });

        sourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position maps straight to the adapter index because no header rows are added to
                // the list.
                final AlarmMusicItem item = (AlarmMusicItem) sourceAdapter.getItem(position);

                // The source name drives the dispatch below. Every comparison ignores case, so
                // "tunein" takes the TuneIn branch, and a name that matches no branch does
                // nothing.
                String type = item.getSourceName();

                if (type.equalsIgnoreCase("PresetSongs")) {
                    // presetsInDeviceContent chooses between DeviceContentActivity flagged with
                    // fromAlarm and FragAlarmPresetsChooser added into the vfrag container.
                    if (AppConfig.presetsInDeviceContent) {
                        startActivity(new Intent(getActivity(), DeviceContentActivity.class).putExtra("fromAlarm", true));
                    } else {
                        FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, new FragAlarmPresetsChooser(), true);
                    }
                } else if (type.equalsIgnoreCase("TuneIn")) {
                    // Sources without a login or capability step go straight to
                    // AlarmMusicSelectActivity, and the MusicSourceType extra carries the source
                    // key.
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "TuneIn");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("Douban")) {
                    // The number is the source id passed through to CapabilityChecker. On a device
                    // that lacks it, the upgrade toast shows and nothing opens.
                    boolean supported = isSourceSupported(11, WAApplication.instance.selectedDevice);
                    if (!supported) {
                        showUpgradeToast();
                        return;
                    }
                    openDouban();
                } else if (type.equalsIgnoreCase("iHeartRadio")) {
                    boolean supported = isSourceSupported(17, WAApplication.instance.selectedDevice);
                    if (!supported) {
                        showUpgradeToast();
                        return;
                    }
                    openIHeartRadio();
                } else if (type.equalsIgnoreCase("Ximalaya")) {
                    // Same gate as above with its own source id; the picker opens only after the
                    // check passes.
                    boolean supported = isSourceSupported(15, WAApplication.instance.selectedDevice);
                    if (!supported) {
                        showUpgradeToast();
                        return;
                    }
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Ximalaya");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("Qingtingfm")) {
                    boolean supported = isSourceSupported(14, WAApplication.instance.selectedDevice);
                    if (!supported) {
                        showUpgradeToast();
                        return;
                    }
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Qingtingfm");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("Rhapsody")) {
                    boolean supported = isSourceSupported(23, WAApplication.instance.selectedDevice);
                    if (!supported) {
                        showUpgradeToast();
                        return;
                    }
                    openRhapsody();
                } else if (type.equalsIgnoreCase("Tidal")) {
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Tidal");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("MyFavouriteQueue")) {
                    // nothing to open for this source
                } else if (type.equalsIgnoreCase(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
                    // nothing to open for this source
                } else if (type.equalsIgnoreCase("UPnPServer")) {
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "UPnPServer");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("SPOTIFY")) {
                    // Opens the same target, with the same fromAlarm flag, that the preset entry
                    // uses when presetsInDeviceContent is set.
                    startActivity(new Intent(getActivity(), DeviceContentActivity.class).putExtra("fromAlarm", true));
                } else if (type.equalsIgnoreCase("newTuneIn")) {
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "newTuneIn");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("Deezer")) {
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Deezer");
                    startActivity(myIntent);
                } else if (type.equalsIgnoreCase("QQFM")) {
                    Intent myIntent = new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "QQFM");
                    startActivity(myIntent);
                }
            }

        });
    }

    /**
     * Reports whether the device can play the given source id, and with no device the answer is
     * true. The stream mask given to CapabilityChecker is streamAll unless that field is -1, in
     * which case streams is used, and capability and plm_support go along in both cases. For
     * example, streamAll 5 sends 5 whatever streams holds, while streamAll -1 sends streams. Being
     * static, it needs no fragment instance.
     */
    public static boolean isSourceSupported(int source, DeviceItem dev) {
        if (null == dev) {
            return true;
        }
        int stream = dev.devStatus.streams;
        int plm_support = dev.devStatus.plm_support;
        int capa = dev.devStatus.capability;

        int streamAll = dev.devStatus.streamAll;

        if (streamAll != -1) {
            DeviceCapability dc = new DeviceCapability(capa, plm_support, streamAll);
            boolean supported = CapabilityChecker.isSupported(dc, source);
            if (supported)
                return true;
            else
                return false;
        }

        DeviceCapability dc = new DeviceCapability(capa, plm_support, stream);
        boolean supported = CapabilityChecker.isSupported(dc, source);
        if (supported)
            return true;
        else
            return false;
    }

    /**
     * Called last in onCreateView, after views and listeners exist.
     */
    public void onLayoutReady() {
        applyBackground();
    }

    /**
     * There are three outcomes. When both flags are on, a ColorDrawable of colorContentBg is used.
     * When only the custom flag is on, the launch image drawable is used. When the custom flag is
     * off, or the drawable lookup returns null, colorSubtitle is used.
     */
    private void applyBackground() {
        if (AppConfig.useCustomBackground) {
            Drawable drawable;
            if (AppConfig.useColorBackground) {
                drawable = new ColorDrawable(ThemeColors.colorContentBg);
            } else {
                drawable = WAApplication.appResources.getDrawable(R.drawable.launchflow_launchimage_001_an);
            }
            if (null != drawable) {
                rootView.setBackground(drawable);
            } else {
                rootView.setBackgroundColor(ThemeColors.colorSubtitle);
            }
        } else {
            rootView.setBackgroundColor(ThemeColors.colorSubtitle);
        }
    }

    /**
     * Uses the application context, so it does not depend on getActivity() being non-null.
     */
    public void showUpgradeToast() {
        Toast.makeText(WAApplication.instance.getApplicationContext(),
                SkinStrings.getString("content_Current_version_is_out_of_date__Please_upgrade_your_firmware_"),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Asks the selected device for its iHeartRadio user info while a loading dialog shows. It
     * returns early, with no dialog, when the device has no extended info. A reply of Auto_Define
     * saves that user under the device UUID and opens the picker with hasLogin true, and a failure
     * shows the alarm_Fail toast and opens nothing.
     */
    private void openIHeartRadio() {
        final DeviceInfoExt ext = WAApplication.instance.selectedDevice.devInfoExt;
        if (null == ext)
            return;

        String fmt_loading_music = SkinStrings.getString("alarm_Loading____");

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, fmt_loading_music);
        // Hides the dialog after 20 * 1000 ms = 20 s even if no callback ever arrives. It is not
        // removed when a reply comes, so it still runs 20 s later.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20 * 1000);

        IHeartRadioAction.getInstance().getUserInfo(WAApplication.instance.selectedDevice, "iHeartRadio", new IHeartRadioAction.IHeartRadioCallback() {
            @Override
            public void onSuccess(NIHeartRadioGetUserInfoItem nIHeartRadioGetUserInfoItem) {
                LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // Stays false for every msg except Auto_Define, including values not listed below.
                boolean hasLogin = false;

                if (nIHeartRadioGetUserInfoItem.msg.equals("Auto_Define")) { // 盒子已经有iHeartRadio用户登录
                    hasLogin = true;
                    LogHelper.AppLogger.log("MUZO-UI",
                            "IHEART_NEW 盒子已经有iHeartRadio用户登录！！！" + "      msg: " + nIHeartRadioGetUserInfoItem.msg + "  customRadio: " + nIHeartRadioGetUserInfoItem.customRadio + ", name: " + nIHeartRadioGetUserInfoItem.name + ", sessionId: "
                                    + nIHeartRadioGetUserInfoItem.sessionId + ", profileId: " + nIHeartRadioGetUserInfoItem.profileId);
                    IHeartRadioUserManager.getInstance().saveUserInfo(nIHeartRadioGetUserInfoItem, ext.getDeviceUUID());

                } else if (nIHeartRadioGetUserInfoItem.msg.equals("not login")) { // 盒子没有iHeartRadio用户登录
                    LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 盒子没有iHeartRadio用户登录！！！");

                } else if (nIHeartRadioGetUserInfoItem.msg.equals("action timeout")) { // 用户登录超时
                    LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 用户登录超时！！！");
                }

                // Every success reply opens the picker, including "not login" and "action
                // timeout". Those only differ in what gets logged. A page the user has left opens
                // nothing.
                if (getActivity() == null)
                    return;
                startActivity(new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "iHeartRadio").putExtra("hasLogin", hasLogin));
            }

            @Override
            public void onFailure(Throwable throwable) {
                LogHelper.AppLogger.log("MUZO-UI", "IHEART_NEW 从盒子获取用户信息失败！！！");

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alarm_Fail"));
            }
        });
    }

    /**
     * Queries the device's Douban login state behind the same loading dialog and 20-second
     * timeout. When isLoginOK holds, the stored search mark, name, icon, username and password go
     * into the intent and hasLogin is true; otherwise only the source key and hasLogin false are
     * sent. Unlike the other two login sources, a failed query still opens the picker, with
     * hasLogin false.
     */
    private void openDouban() {
        String fmt_loading_music = SkinStrings.getString("alarm_Loading____");

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, fmt_loading_music);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20 * 1000);

        DoubanAction action = new DoubanAction();
        action.getLoginState(WAApplication.instance.selectedDevice, new DoubanQueueListener() {
            @Override
            public void onSuccess(SourceItemDouban result) {
                // The dialog is hidden before the getActivity() check, so it is dismissed whether
                // or not a picker opens.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (getActivity() == null)
                    return;
                boolean hasLogin = false;
                Intent intent = new Intent(getActivity(), AlarmMusicSelectActivity.class);
                if (result.isLoginOK()) {
                    hasLogin = true;
                    intent.putExtra("MarkSearch", result.MarkSearch);
                    intent.putExtra("Name", result.Name);
                    intent.putExtra("Icon", result.Icon);
                    intent.putExtra("Login_username", result.Login_username);
                    intent.putExtra("Login_password", result.Login_password);
                }
                intent.putExtra("MusicSourceType", "Douban").putExtra("hasLogin", hasLogin);
                startActivity(intent);
            }

            @Override
            public void onFailure(Throwable error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (getActivity() == null)
                    return;
                startActivity(new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Douban").putExtra("hasLogin", false));
            }
        });
    }

    /**
     * Follows the iHeartRadio flow but is keyed by the device uuid. Auto_Define sets hasLogin and
     * saves the account under that uuid with the Rhapsody key, any other msg opens the picker with
     * hasLogin false, and a failure shows the alarm_Fail toast.
     */
    private void openRhapsody() {
        String fmt_loading_music = SkinStrings.getString("alarm_Loading____");

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, fmt_loading_music);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20 * 1000);

        RhapsodyAction.getInstance().getUserInfo(WAApplication.instance.selectedDevice.uuid, "Rhapsody", new RhapsodyAction.RhapsodyCallback() {
            @Override
            public void onSuccess(RhapsodyGetUserInfoItem rhapsodyGetUserInfoItem) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                boolean hasLogin = false;

                if (rhapsodyGetUserInfoItem.msg.equals("Auto_Define")) { // 盒子已经有Rhapsody用户登录
                    hasLogin = true;
                    RhapsodyAccountManager.getInstance().saveUserInfo(rhapsodyGetUserInfoItem, WAApplication.instance.selectedDevice.uuid, "Rhapsody");

                } else if (rhapsodyGetUserInfoItem.msg.equals("not login")) { // 盒子没有Rhapsody用户登录

                } else if (rhapsodyGetUserInfoItem.msg.equals("action timeout")) { // 用户登录超时
                }

                // A reply that arrives after the fragment has detached opens nothing, because
                // getActivity() is null then.
                if (getActivity() == null)
                    return;
                startActivity(new Intent(getActivity(), AlarmMusicSelectActivity.class).putExtra("MusicSourceType", "Rhapsody").putExtra("hasLogin", hasLogin));
            }

            @Override
            public void onFailure(Throwable throwable) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alarm_Fail"));
            }
        });
    }
}
