/*
 * Hosts a music-source picker for alarms. The launching intent's "MusicSourceType" extra decides
 * which browse or login fragment goes into the R.id.vfrag container, and an intent without that
 * extra closes the activity at once. Some sources depend on account state. For these, a loading
 * dialog is shown, the device or service is queried asynchronously, and the callback then swaps in
 * a home or login fragment after emptying the back stack. The static sourceActive flag stays true
 * from the moment a source is opened until onDestroy. When the user picks an item, selectAlbum
 * hands it to AlbumInfoManager and closes the picker.
 */
package com.galsaza.view.alarm;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zentalia.amazonmusic_library.bean.DeviceTokenBean;
import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.baseui.RootFragment;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.callback.UserInfoCallback;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidalui.page.FragTidalHome;
import com.zentalia.lpmstidalui.page.FragTidalLogin;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.tuneIn.utils.TuneInState;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerLogoutService;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.newtidal.TidalAccountHelper;
import com.galsaza.action.tuneIn.TuneInAccountApi;
import com.galsaza.action.tuneIn.TuneInHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.capability.DeviceCapability;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerBase;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerLogin;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerMainContent;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMusicRemote;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragPrivateMainContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragTabIndexPage;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.IHeartItemInfo;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragQingTingFMMain;
import com.galsaza.view.pagesmsccontent.qqfm.view.FragQQFMMain;
import com.galsaza.view.pagesmsccontent.radiodouban.FragTabDoubanAppChls;
import com.galsaza.view.pagesmsccontent.radiodouban.FragTabDoubanLogin;
import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioTuneMain;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyBase;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyLogin;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyMainContent;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalInit;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewMain;
import com.galsaza.xmlyactivation.XmlyActivation;
import com.zalsabex.SkinStrings;

import config.AppConfig;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;

public class AlarmMusicSelectActivity extends FragmentActivity {
    /**
     * Handler created on the activity's thread. It hides the loading dialog after a timeout (10 s
     * for TIDAL, Ximalaya and new TuneIn, 20 s for Deezer) and posts fragment swaps back to that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Static, so every instance shares it. It is set when an intent with a source type arrives and
     * reset in onDestroy of whichever instance is destroyed.
     */
    public static boolean sourceActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // openMusicSource may call finish(), but onCreate still runs on through the two empty init
        // hooks afterwards.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.frag_alarm_activity);
        openMusicSource();
        initViews();
        initData();
    }

    /**
     * Dispatches on the exact, case-sensitive "MusicSourceType" string. An unmatched string still
     * sets sourceActive but places no fragment, so the container stays empty. Several branches
     * pick a logged-in page or a login page from the "hasLogin" extra, which defaults to false, so
     * in those branches a missing flag leads to the login page.
     */
    public void openMusicSource() {
        Intent intent = getIntent();
        if (intent.hasExtra("MusicSourceType")) {
            sourceActive = true;
            String type = intent.getStringExtra("MusicSourceType");

            if (type.equals("iHeartRadio")) {
                // The same info object, bound to this activity and the vfrag container, is given
                // to whichever iHeartRadio page is chosen below.
                IHeartItemInfo info = new IHeartItemInfo(this, R.id.vfrag, 2);
                if (intent.getBooleanExtra("hasLogin", false)) {
                    NFragPrivateMainContent privateMainContent = new NFragPrivateMainContent();
                    privateMainContent.setItemInfo(info);
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, privateMainContent, false);
                } else {
                    NFragTabIndexPage nFragTabIndex = new NFragTabIndexPage();
                    nFragTabIndex.setItemInfo(info);
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, nFragTabIndex, false);
                }
            } else if (type.equals("Rhapsody")) {
                // The static mode flag is set before either Rhapsody page is created here, so it
                // is already in place when the chosen page is built.
                FragRhapsodyBase.setRhapsodyMode(true);
                if (intent.getBooleanExtra("hasLogin", false)) {
                    FragRhapsodyMainContent frag = new FragRhapsodyMainContent();
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, frag, false);
                } else {
                    FragRhapsodyLogin frag = new FragRhapsodyLogin();
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, frag, false);
                }
            } else if (type.equals("TuneIn")) {
                FragTabRadioTuneMain fragTabRadioTuneMain = new FragTabRadioTuneMain();
                FragmentSwitcher.replaceFragment(this, R.id.vfrag, fragTabRadioTuneMain, false);
            }

            else if (type.equals("newTuneIn")) {
                TuneInState.isFromAlarm = true;// 从闹钟列表进入tunein，设置TuneInState.isFromAlarm = true
                // TuneIn is not opened directly. It first needs both location permissions, and
                // startNewTuneIn then runs either immediately or from onRequestPermissionsResult.
                requestLocationPermission();
            } else if (type.equals("Qingtingfm")) {
                FragQingTingFMMain qingtingFM = new FragQingTingFMMain();
                FragmentSwitcher.replaceFragment(this, R.id.vfrag, qingtingFM, false);
            }

            else if (type.equals("Douban")) {
                if (intent.getBooleanExtra("hasLogin", false)) {
                    // The Douban source item is rebuilt field by field from string extras,
                    // including the login username and password passed by the caller. Any absent
                    // extra leaves its field null.
                    SourceItemDouban item = new SourceItemDouban();
                    item.MarkSearch = intent.getStringExtra("MarkSearch");
                    item.Name = intent.getStringExtra("Name");
                    item.Icon = intent.getStringExtra("Icon");
                    item.Login_username = intent.getStringExtra("Login_username");
                    item.Login_password = intent.getStringExtra("Login_password");

                    FragTabDoubanAppChls doubanAppChlsFragment = new FragTabDoubanAppChls();
                    doubanAppChlsFragment.setSourceItem(item);
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, doubanAppChlsFragment, false);
                } else {
                    FragTabDoubanLogin doubanLoginFragment = new FragTabDoubanLogin();
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, doubanLoginFragment, false);
                }
            } else if (type.equals("Tidal")) {
                // Devices passing isTidal2Device go through the account check in loginTidal. Any
                // other device gets FragTidalInit, with its static reloadPending flag set before
                // the fragment is created.
                if (TidalAccountHelper.isTidal2Device(WAApplication.instance.selectedDevice, true)) {
                    PlaylistContext.isDebug = true;
                    LogDelegate.info("LPMSTidalUI", "click new TIDAL...");
                    loginTidal();
                } else {
                    FragTidalInit.reloadPending = true;
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, new FragTidalInit(), false);
                }

            } else if (type.equals("Ximalaya")) {
                // 调启新的喜马拉雅
                if (AppConfig.xmlyActivationEnabled) {
                    // With activation enabled, a loading dialog is shown and a 10 s delayed post
                    // hides it in case activation never answers. On success the activation object
                    // shows its own music fragment in this activity; on failure only the dialog is
                    // hidden. Any exception thrown while setting this up is printed and swallowed,
                    // and no fragment is placed.
                    try {
                        String strLoading = SkinStrings.getString("setting_Please_wait");
                        WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, true, strLoading);

                        if (handler == null) {
                            return;
                        }
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, null);
                            }
                        }, 10000);

                        XmlyActivation.getInstance().activate(this, new com.galsaza.utils.IotResponses.ResultCallback() {
                            @Override
                            public void onSuccess(Object o) {
                                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
                                XmlyActivation.getInstance().showMusicFragment(AlarmMusicSelectActivity.this);
                            }

                            @Override
                            public void onFailure(Exception e) {
                                e.printStackTrace();
                                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    FragTabXmlyNewMain fragTabXmlyMain = new FragTabXmlyNewMain();
                    FragmentSwitcher.replaceFragment(this, R.id.vfrag, fragTabXmlyMain, false);
                }
            } else if (type.equals("UPnPServer")) {
                FragTabMusicRemote remoteMusicFragment = new FragTabMusicRemote();
                // The remote-music page gets its title from the skin strings before it is placed.
                remoteMusicFragment.setDetailTitle(SkinStrings.getString("mymusic_Home_Music_Share"));
                FragmentSwitcher.replaceFragment(this, R.id.vfrag, remoteMusicFragment, false);
            } else if (type.equals("Deezer")) {
                // Capability id 28 is checked against the current device. If it is unsupported, a
                // toast is shown and the method returns without loading anything, so the picker
                // stays empty.
                boolean flag = checkCapability(28);
                if (!flag) {
                    showFirmwareOutdated();
                    return;
                }
                loginDeezer();
            } else if (type.equals("QQFM")) {
                this.openQqFm();
            }
        } else {
            // Without a source type there is nothing to show, so the picker closes.
            finish();
        }
    }

    /**
     * Returns true when WAApplication has no currentDevice (note: not selectedDevice), so a
     * missing device never blocks a source. Otherwise capability, plm_support and one stream mask
     * are passed to CapabilityChecker. streamAll is used whenever it is not -1, and streams only
     * when streamAll is -1. For example, streamAll = -1 and streams = 5 checks the id against 5.
     */
    public boolean checkCapability(int id) {
        DeviceItem device = WAApplication.instance.currentDevice;
        if (device == null)
            return true;
        int streams = device.devStatus.streams;
        int plm_support = device.devStatus.plm_support;
        int capability = device.devStatus.capability;

        if (device.devStatus.streamAll != -1) {
            DeviceCapability deviceCapability = new DeviceCapability(capability, plm_support, device.devStatus.streamAll);
            boolean flag = CapabilityChecker.isSupported(deviceCapability, id);
            if (flag)
                return true;
            else {
                return false;
            }
        }
        DeviceCapability deviceCapability = new DeviceCapability(capability, plm_support, streams);
        boolean flag = CapabilityChecker.isSupported(deviceCapability, id);
        if (flag)
            return true;
        else {
            return false;
        }
    }

    /**
     * Built on the application context rather than this activity, with the short toast duration.
     */
    public void showFirmwareOutdated() {
        Toast.makeText(WAApplication.instance.getApplicationContext(),
            SkinStrings.getString("content_Current_version_is_out_of_date__Please_upgrade_your_firmware_"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a loading dialog with a 10 s timeout, then asks TidalAccountHelper for the selected
     * device's user info. Both success callbacks hide the dialog and empty FragmentSwitcher's and
     * this activity's stacks. They then store a new RootFragment in the static
     * TidalAccountHelper.loginFragment, holding the home page when user info arrives or the login
     * page with the received URL when a token URL arrives. Both pages run in alarm mode with the
     * header hidden. On error only the dialog is hidden.
     */
    private void loginTidal() {
        String strLoading = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(this, true, strLoading);

        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, null);
            }
        }, 10000);

        TidalAccountHelper.fetchUserInfo(this, WAApplication.instance.selectedDevice, new UserInfoCallback() {
            @Override
            public void onUserInfoReceived(TidalUserInfo tui) {
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
                FragmentSwitcher.clearBackStack(AlarmMusicSelectActivity.this);
                FragmentSwitcher.resetCtMenu(AlarmMusicSelectActivity.this);
                // The old back stack is emptied before the new root is placed, so pressing back
                // cannot return to pages that were shown before it.
                clearFragmentStack();
                TidalAccountHelper.loginFragment = new RootFragment();
                FragTidalHome tidalHomeFrag = new FragTidalHome();
                tidalHomeFrag.setAlarmMode(true);
                TidalAccountHelper.loginFragment.setContentFragment(tidalHomeFrag);
                FragmentNavigator.replaceFragment(AlarmMusicSelectActivity.this, TidalAccountHelper.loginFragment, R.id.vfrag, false);
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onTokenReceived(String url) {
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
                FragmentSwitcher.clearBackStack(AlarmMusicSelectActivity.this);
                FragmentSwitcher.resetCtMenu(AlarmMusicSelectActivity.this);
                clearFragmentStack();
                TidalAccountHelper.loginFragment = new RootFragment();
                FragTidalLogin login = new FragTidalLogin();
                login.setAlarmMode(true);
                login.setLoginUrl(url);
                TidalAccountHelper.loginFragment.setContentFragment(login);
                FragmentNavigator.replaceFragment(AlarmMusicSelectActivity.this, TidalAccountHelper.loginFragment, R.id.vfrag, false);
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                LogHelper.AppLogger.info("MUZO-UI", "get user info error = " + exception.getMessage());
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
            }
        });
    }

    /**
     * The stack is emptied first. The fragment is placed only if the vfrag container exists in the
     * inflated layout; otherwise the new fragment is dropped.
     */
    private void openQqFm() {

        FragQQFMMain frag = new FragQQFMMain();
        this.clearFragmentStack();
        if (this.findViewById(R.id.vfrag) != null) {
            FragmentSwitcher.replaceFragment(this, R.id.vfrag, frag, false);
        }
    }

    /**
     * Follows the same loading pattern as loginTidal but with a 20 s timeout. It asks
     * DeezerLogoutService for the device's "Deezer" account state and picks the page from the
     * reply's msg.
     */
    private void loginDeezer() {
        String strLoading = SkinStrings.getString("playview_Loading____");
        WAApplication.instance.toggleLoadingDialog(this, true, strLoading);

        if (handler == null) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, null);
            }
        }, 20000);

        DeezerLogoutService.getInstance().getUserInfo("Deezer", new DeezerLogoutService.DeezerLogoutCallback() {

            @Override
            public void onSuccess(final DeezerUserInfoItem info) {
                LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, null);

                if (handler == null) {
                    return;
                }

                // The page choice is posted to the activity's handler, so the fragment transaction
                // runs on that thread whichever thread delivered onSuccess.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragDeezerBase frag = null;
                        // "Auto_Define" saves the account and opens the main content, and "not
                        // login" opens the login page. "action timeout" or any other text leaves
                        // frag null, so the current screen is left unchanged.
                        if (info.msg.equals("Auto_Define")) {
                            LogHelper.AppLogger.info("MUZO-UI", "Deezer 盒子已经有Deezer用户登录！！！" + "      msg: " + info.toString());
                            AccountManager.getInstance().saveUserInfo(info);
                            frag = new FragDeezerMainContent();
                        } else if (info.msg.equals("action timeout")) {
                            LogHelper.AppLogger.info("MUZO-UI", "Deezer 用户登录超时！！！");
                        } else if (info.msg.equals("not login")) {
                            LogHelper.AppLogger.info("MUZO-UI", "Deezer 盒子没有Deezer用户登录！！！");
                            frag = new FragDeezerLogin();
                        }

                        if (frag == null)
                            return;
                        // The stack is cleared only once a page is known to replace it.
                        clearFragmentStack();
                        if (AlarmMusicSelectActivity.this.findViewById(R.id.vfrag) != null) {

                            FragmentSwitcher.replaceFragment(AlarmMusicSelectActivity.this, R.id.vfrag, frag, false);

                        }
                    }
                });

            }

            @Override
            public void onFailure(Throwable arg0) {
                LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息失败！！！");
                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, null);
                WAApplication.instance.showToast(AlarmMusicSelectActivity.this, true, SkinStrings.getString("napster_Fail"));
            }

        });
    }

    public void initViews() {}

    public void initData() {}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the static flag so later checks see no source open.
        sourceActive = false;
    }

    /**
     * Hands the chosen item to AlbumInfoManager, the same singleton AlarmSettingMainActivity
     * observes for alarm-context changes, then closes the picker.
     */
    public void selectAlbum(AlarmMusicItem selectedItem) {
        AlbumInfoManager.getInstance().selectAlarmItem(selectedItem);
        finish();
    }

    /**
     * synchronized, so two callers cannot empty the stack at the same time. The first loop runs until
     * getBackStackEntryCount() returns 0 or the call throws; if entries are left, one pop of the whole
     * stack is enqueued. If that throws too, the stack may not be empty afterwards.
     */
    public synchronized void clearFragmentStack() {
        FragmentManager _FragmentManager = getSupportFragmentManager();
        if (_FragmentManager == null)
            return;
        // Each popBackStackImmediate removes one entry synchronously, so the count drops by one
        // per pass. For example, 3 entries take 3 passes.
        while (_FragmentManager != null && _FragmentManager.getBackStackEntryCount() > 0) {
            try {
                _FragmentManager.popBackStackImmediate();
            } catch (Exception e) {
                e.printStackTrace();
                break;
            }
        }

        // Runs only if the loop stopped early.
        if (_FragmentManager != null && _FragmentManager.getBackStackEntryCount() > 0) {
            try {
                _FragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Forwards the activity result to the Ximalaya activation as JSON.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two codes are forwarded; the result Intent is not. For example, requestCode 7
        // and resultCode -1 give { "requestCode":7, "resultCode":-1 }.
        String requestJson = String.format("{ \"requestCode\":%d, \"resultCode\":%d }", requestCode, resultCode);
        XmlyActivation.getInstance().dispatchAction(requestJson);

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes a View so it can serve as a click handler. It only closes the picker.
     */
    public void xmly_home_click(View v) {
        finish();
    }

    /**
     * Shows a loading dialog that hideLoading clears after 10 s and initialises TuneInHelper. It
     * stores the selected device's uuid as the TuneIn key and empties the stack. The login check
     * is posted to the handler instead of being called directly, so it runs after this method
     * returns.
     */
    private void startNewTuneIn() {
        String strLoading = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(this, true, strLoading);
        if (handler == null)
            return;

        handler.postDelayed(this::hideLoading, 10000);

        TuneInHelper.init(this);
        DeviceItem deviceItem = WAApplication.instance.selectedDevice;

        // Without a selected device a failure toast is shown. The dialog stays until the 10 s post
        // hides it.
        if (deviceItem == null) {
            WAApplication.instance.showToast(this, true, SkinStrings.getString("newtuneIn_Fail"));
            return;
        }

        final String tag = deviceItem.devStatus.uuid;
        // TextUtils.isEmpty is true for both null and "", so either case is saved as "unknow".
        // loginTuneIn still receives the raw tag, even when it is empty.
        TuneInTextUtil.saveUuid(this, TextUtils.isEmpty(tag) ? "unknow" : tag);
        clearFragmentStack();

        handler.post(() -> loginTuneIn(deviceItem, tag));
    }

    private void hideLoading() {
        WAApplication.instance.toggleLoadingDialog(this, false, null);
    }

    /**
     * Asks the device for its "newTuneIn" account. When logged in, a returned DeviceTokenBean's
     * token, refresh token and expiry are saved under tag before TuneIn opens. A result of another
     * type fails the cast, is only printed, and TuneIn still opens. When not logged in, stored
     * login data is cleared and finishLogin reopens TuneIn with the key. On error, the dialog is
     * hidden and a failure toast is shown.
     */
    private void loginTuneIn(DeviceItem item, String tag) {
        TuneInAccountApi.getUserInfo(item, "newTuneIn", new TuneInAccountApi.Callback() {

            @Override
            public void onLoggedIn(Object result) {
                LogHelper.AppLogger.debug("LOGIN_TAG", "已登录");
                if (result != null) {
                    try {
                        DeviceTokenBean bean = (DeviceTokenBean)result;
                        TuneInHelper.saveToken(AlarmMusicSelectActivity.this, tag, bean.getToken(), bean.getRefresh_token(), bean.getExpires_in());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                TuneInHelper.openTuneIn(AlarmMusicSelectActivity.this, false, tag, "other");

                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onNotLoggedIn() {

                LogHelper.AppLogger.debug("LOGIN_TAG", "未登录");
                // finishLogin is passed to clearLogin as its callback, so TuneIn opens from there
                // instead of straight away.
                TuneInHelper.clearLogin(AlarmMusicSelectActivity.this, false, () -> this.finishLogin(tag));
            }

            private void finishLogin(String key) {
                TuneInTextUtil.clear(AlarmMusicSelectActivity.this);
                // Saving the uuid after clear means the clear cannot remove this key before TuneIn
                // opens with it.
                TuneInTextUtil.saveUuid(AlarmMusicSelectActivity.this, key);
                TuneInHelper.openTuneIn(AlarmMusicSelectActivity.this, false, key, "other");

                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, "");
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onError(int code, Exception exception) {

                WAApplication.instance.toggleLoadingDialog(AlarmMusicSelectActivity.this, false, null);
                WAApplication.instance.showToast(AlarmMusicSelectActivity.this, true, SkinStrings.getString("newtuneIn_Fail"));
                LogHelper.AppLogger.debug("LOGIN_TAG", "获取登录信息失败");
            }

        });
    }

    private void requestLocationPermission() {
        // Runtime permissions apply only from VERSION_CODES.M (API 23). Below it, TuneIn starts
        // immediately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startNewTuneIn();
        } else {
            int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION");
            int permissionCheck2 = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
            // 0 is PackageManager.PERMISSION_GRANTED, and both coarse and fine location must be
            // granted. Otherwise both are requested with request code 1, which
            // onRequestPermissionsResult matches.
            if (permissionCheck == 0 && permissionCheck2 == 0) {
                startNewTuneIn();
            } else {
                LogHelper.AppLogger.info("Location", "AlarmMusicSelectActivity:requestLocationPermison: notDetermined");
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 1, the fine-location outcome is only logged. startNewTuneIn runs
        // whether it was granted or denied, and an empty results array skips the loop but still
        // starts TuneIn.
        switch (requestCode) {
            case 1: {
                int index;
                for (index = 0; index < permissions.length; index++) {
                    String permission = permissions[index];
                    int grantResult = grantResults[index];
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
                        if (grantResult == PackageManager.PERMISSION_GRANTED) {
                            LogHelper.AppLogger.info("Location", "AlarmMusicSelectActivity:requestLocationPermison: authorized");
                        } else {
                            LogHelper.AppLogger.info("Location", "AlarmMusicSelectActivity:requestLocationPermison: denied");
                        }
                    }
                }
                startNewTuneIn();

                break;
            }
            default:
                break;
        }
    }
}
