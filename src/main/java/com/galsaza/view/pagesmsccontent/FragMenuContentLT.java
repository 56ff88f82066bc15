/*
 * Builds and drives a source menu for the music content pager. It inflates a cached layout and
 * fills a ListView through MenuSlideAdapter from item lists that MenuSlideManager pushes. Each tap
 * becomes one of three things: a content page placed in R.id.vfrag, an external Activity, or a
 * device input-mode switch. Messages arrive through the Observer registration made in onCreate and
 * removed in onDestroy, and list changes are applied on the main thread through mainHandler.
 * Account-backed entries show a loading dialog, query the device or an account helper
 * asynchronously, then post a page choice based on the reply's login state.
 */
package com.galsaza.view.pagesmsccontent;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.zentalia.amazonmusic_library.bean.AMTokenBean;
import com.zentalia.amazonmusic_library.bean.DeviceTokenBean;
import com.zentalia.amazonmusic_library.login.token.TokenLoginHelper;
import com.zentalia.amazonmusic_library.utils.FragmentUtils;
import com.zentalia.amazonmusic_library.utils.LogUtils;
import com.zentalia.amazonmusic_library.view.account.AMLogin;
import com.zentalia.amazonmusic_library.view.index.PrimeIndex;
import com.zentalia.baseui.FragmentNavigator;
import com.zentalia.baseui.RootFragment;
import com.zentalia.linkplayradioui.page.FragZentaliaRadioIndex;
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidal.callback.UserInfoCallback;
import com.zentalia.lpmstidalui.page.FragTidalHome;
import com.zentalia.lpmstidalui.page.FragTidalLogin;
import com.zentalia.uart.client.PlayerClient;
import com.zentalia.playlist.PlaylistContext;
import com.galsaza.action.tune.model.TuneInConfig;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.pulltorefresh.library.view.PTRScrollView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerLogoutService;
import com.galsaza.action.douban.DoubanAction;
import com.galsaza.action.douban.DoubanSession;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.newtidal.TidalAccountHelper;
import com.galsaza.action.pandora.PandoraAction;
import com.galsaza.action.pandora.PandoraLoginSessions;
import com.galsaza.action.prime.PrimeAccountApi;
import com.galsaza.action.prime.PrimeSession;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyAction;
import com.galsaza.action.rhapsody.RhapsodyConfig;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.action.tuneIn.TuneInAccountApi;
import com.galsaza.action.tuneIn.TuneInHelper;
import com.galsaza.adapter.MenuSlideAdapter;
import com.galsaza.adapter.rhapsody.RhapsodyMode;
import com.galsaza.amazon.account.AmazonAccountCallback;
import com.galsaza.amazon.account.AmazonAccountManager;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MenuSlideItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.albuminfo.AlbumInfoMessage;
import com.galsaza.model.albuminfo.MessageAlbumType;
import com.galsaza.model.amazon.AlexaProfileInfo;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.capability.DeviceCapability;
import com.galsaza.model.deezer.DeezerUserInfoItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.qobuz.QobuzGetUserInfoItem;
import com.galsaza.model.rhapsody.RhapsodyGetUserInfoItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity;
import com.galsaza.view.pagesdevcenter.AddMoreServicesActivity;
import com.galsaza.view.pagesdevcenter.local.LocalSettingActivity;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaReadyInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonLogout;
import com.galsaza.view.pagesmsccontent.baiduvoice.api.DuerosAccountApi;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosDataInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.model.DuerosLoginInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.view.FragDuerosReadyInfo;
import com.galsaza.view.pagesmsccontent.baiduvoice.view.FragDuerosSkillWebView;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerBase;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerLogin;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerMainContent;
import com.galsaza.view.pagesmsccontent.favorites.FragTabFavorite;
import com.galsaza.view.pagesmsccontent.help.HelpMainActivity;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMusicHistory;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMyMusicBar;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNewNormalLocalPhoneMusicMainSearch;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalPhoneMusicMainSearch;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragPrivateMainContent;
import com.galsaza.view.pagesmsccontent.newiheartradio.NFragTabIndexPage;
import com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio.IHeartRadioBase;
import com.galsaza.view.pagesmsccontent.newiheartradio.utils.IHeartItemInfo;
import com.galsaza.view.pagesmsccontent.pandora.FragTabPandoraContent;
import com.galsaza.view.pagesmsccontent.pandora.FragTabPandoraLogin;
import com.galsaza.view.pagesmsccontent.qingtingfm.FragQingTingFMMain;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzBase;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzLogin;
import com.galsaza.view.pagesmsccontent.qobuz.FragQobuzMainContent;
import com.galsaza.view.pagesmsccontent.qqfm.view.FragQQFMMain;
import com.galsaza.view.pagesmsccontent.radiodouban.FragTabDoubanAppChls;
import com.galsaza.view.pagesmsccontent.radiodouban.FragTabDoubanLogin;
import com.galsaza.view.pagesmsccontent.radionet.FragMain;
import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioTuneMain;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyBase;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyLogin;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyMainContent;
import com.galsaza.view.pagesmsccontent.thingstotry.FragThingsToTry;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalInit;
import com.galsaza.view.pagesmsccontent.vtuner.FragTabVTunerMain;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewMain;
import com.galsaza.xmlyactivation.BaiduFragmentFactory;
import com.galsaza.xmlyactivation.DeviceConfigManager;
import com.galsaza.xmlyactivation.XmlyActivation;

import config.AppConfig;
import config.ThemeColors;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;

/**
 * Implements Observer so that MenuSlideManager and, when AppConfig.albumInfoEnabled is set,
 * AlbumInfoManager can push messages; update() is the single entry point for both.
 */
public class FragMenuContentLT extends RUDY_BaseFragment implements Observer {
    /**
     * True when the current device reported internet access at the last check in findListView or
     * on a TYPE_INTERNET_CHANGED message. It starts false, so with no current device the menu
     * types that test this flag do nothing on click.
     */
    private boolean internetAccessed;

    ListView menuListView;
    Button settingsButton;
    TextView internetTipView;
    LinearLayout headerBox;
    PTRScrollView scrollView = null;
    View rootView;
    /**
     * Items currently shown. createMenuAdapter sets them, and the click listener in setupMenuList
     * reads them to resolve a tapped position.
     */
    List<MenuSlideItem> menuItems;
    MenuSlideAdapter menuAdapter;
    /**
     * Container shown in place of the list once a source page opens. It is looked up only when
     * AppConfig.sourceFrameLayout is set and stays null otherwise, so setLoadingVisible is only
     * reached under that flag.
     */
    private FrameLayout sourceFrame = null;
    private DoubanAction doubanService = null;
    Activity activity;
    Resources resources = null;
    /**
     * Bound to the main looper, so runnables posted from device or network callbacks touch views
     * on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created in onCreate. After a page switch it is posted with zero delay, so the host shows
     * home and hides its center menu on a later loop turn, after the switching work in the current
     * message has finished.
     */
    Runnable hideLoadingRunnable = null;

    /**
     * Index of the highlighted menu row, or -1 for none. It is kept here as well as in the adapter
     * so that a rebuilt adapter can restore the highlight.
     */
    int selectedPosition = -1;

    public static boolean sMenuEnabled = true;
    /**
     * Cleared on every tap when AppConfig.sourceFrameLayout is on. While it is false,
     * handleMenuMessage ignores TYPE_SUPPORT_MENU, so a freshly pushed list does not replace the
     * source page that is showing.
     */
    public static boolean sMenuSelectable = true;

    /**
     * Created lazily on the first openPandora call and reused for later taps.
     */
    PandoraAction pandoraService;

    /**
     * Returns the Activity stored in onAttach, cast to FragmentActivity. It is null before the
     * fragment is attached, which is why the async flows check it before replacing pages.
     */
    public FragmentActivity getHostActivity() {
        return (FragmentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration is undone in onDestroy. The AlbumInfoManager pair uses the same flag
        // check on both sides, so each add has a matching delete.
        MenuSlideManager.getInstance().addObserver(this);
        if (AppConfig.albumInfoEnabled) {
            AlbumInfoManager.getInstance().addObserver(this);
        }

        // return to menu
        hideLoadingRunnable = new Runnable() {
            @Override
            public void run() {
                // The instanceof test keeps the runnable from failing when the fragment is hosted
                // by another activity; in that case it does nothing.
                if (getHostActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getHostActivity()).showHome(true);
                    ((MusicContentPagersActivity) getHostActivity()).setCenterMenuVisible(false);
                }
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used by checkLocationThenTuneIn, so returning from the
        // location permission dialog continues into openTuneInNewPreset.
        if (requestCode == 1) {
            openTuneInNewPreset();
        }
        if (grantResults != null && grantResults.length > 0) {
            return;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MenuSlideManager.getInstance().deleteObserver(this);
        if (AppConfig.albumInfoEnabled) {
            AlbumInfoManager.getInstance().deleteObserver(this);
        }
    }

    /**
     * Keeps the host Activity for getHostActivity, which the async callbacks use to reach the host
     * after the request returns.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is cached across onCreateView calls. AppConfig.sourceFrameLayout picks
        // the layout variant; only that variant's rootView is searched for vsource_frame later.
        if (rootView == null) {
            if (AppConfig.sourceFrameLayout) {
                rootView = inflater.inflate(
                        R.layout.frag_menu_content_left_muzo2, null);
            } else {
                rootView = inflater.inflate(R.layout.frag_menu_content_left,
                        null);
            }
        } else {
            // A reused view may still belong to the previous container. Android rejects adding a
            // View that already has a parent, so the view is detached first.
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        // findListView binds the views and reads internetAccessed. It has to run before
        // findGridView and onRelease, because those use settingsButton and rootView.
        findListView();
        findGridView();
        onRelease();

        // In sourceFrameLayout mode the list is wired here through setupMenuList; otherwise
        // onActivityCreated builds it with createMenuAdapter.
        if (AppConfig.sourceFrameLayout) {
            setupMenuList();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!AppConfig.sourceFrameLayout) {
            // Items kept from an earlier view are reused. With none, a refresh is requested
            // instead, and the list is built when a TYPE_SUPPORT_MENU message reaches
            // handleMenuMessage.
            if (menuItems != null && menuItems.size() > 0) {
                menuAdapter = createMenuAdapter(menuItems);
            } else {
                MenuSlideManager.getInstance().refreshLocalMusic();
            }
        }
    }

    /**
     * Builds the sourceFrameLayout variant of the list. Unlike createMenuAdapter, it uses the
     * ListView's own item-click listener. It shows the list and hides sourceFrame, so the menu
     * comes back when the view is recreated. With no items it only requests a refresh and returns.
     */
    public void setupMenuList() {
        if (menuItems == null || menuItems.size() == 0) {
            MenuSlideManager.getInstance().refreshLocalMusic();
            return;
        }
        menuListView.setVisibility(View.VISIBLE);
        sourceFrame.setVisibility(View.GONE);
        menuAdapter = new MenuSlideAdapter(getHostActivity());
        menuAdapter.setItems(menuItems);
        menuListView.setAdapter(menuAdapter);
        menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // menuItems is read at click time, so a later list swap through createMenuAdapter
                // changes which item a position maps to.
                onMenuItemClicked(position, menuListView, menuItems.get(position));
            }
        });

        // Restores a highlight chosen before this adapter existed, for example selectedPosition 2
        // set by a tap before the view was rebuilt.
        if (selectedPosition != -1) {
            menuAdapter.setSelectedPosition(selectedPosition);
            menuAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Answers whether the current device's firmware supports a numbered feature by building a
     * DeviceCapability from the device status and asking CapabilityChecker. With no current device
     * it returns true, so taps are not blocked before a device is chosen.
     */
    public boolean isFeatureSupported(int feature) {
        DeviceItem device = WAApplication.instance.currentDevice;

        if (device == null) {
            return true;
        }

        int streams = device.devStatus.streams;
        int plm_support = device.devStatus.plm_support;
        int capability = device.devStatus.capability;
        // When streamAll is not -1, it replaces streams as the third capability input. For
        // example, streamAll -1 with streams 5 checks against 5, while streamAll 7 checks against
        // 7 whatever streams holds.
        if(device.devStatus.streamAll != -1){
            DeviceCapability dc = new DeviceCapability(capability, plm_support, device.devStatus.streamAll);

            if (CapabilityChecker.isSupported(dc, feature)) {
                return true;
            } else {
                return false;
            }

        } else {
            DeviceCapability dc = new DeviceCapability(capability, plm_support, streams);

            if (CapabilityChecker.isSupported(dc, feature)) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Dispatches a tapped menu item by its type string. A branch either returns after starting its
     * own flow, or sets fragment for the shared page switch at the end, or leaves it null. A null
     * fragment falls into the mode-select block, where a type that matches no plm_ entry ends with
     * mode null and returns.
     */
    private void onMenuItemClicked(int position, ListView listView, MenuSlideItem menuItem) {
        // Hides the content header before any branch runs, including branches that return early.
        FragMenuContentCT.setHeaderVisible(false);

        if (AppConfig.sourceFrameLayout) {
            // From here on, TYPE_SUPPORT_MENU rebuilds are skipped; see handleMenuMessage.
            sMenuSelectable = false;
        }
        final String type = menuItem.type;
        LogHelper.AppLogger.log("FragMenuContentLT onclick:" + type);

        Fragment fragment = null;

        // Types that need the network match only when internetAccessed is true. When it is false
        // they fall through every branch, reach the mode-select block with a null fragment, match
        // no plm_ entry and end there without action.
        if (internetAccessed) {
            if (type.equals("Amazon")) {
                openAmazonAlexa(menuItem, position);
                return;
            }
        }

        // This branch has no internet check. It hands off to openDlnaLogin and returns before the
        // shared page switch.
        if (type.equals("tencent tvs")) {
            openDlnaLogin(position);
            return;
        }

        if (internetAccessed) {
            if (type.equals("baiduvoice")) {//百度语音
                openDuerosLogin(position);
                return;
            }
        }
        if (internetAccessed) {
            if (type.equals("duerosskillsstore")) {
                openDuerosSkillWebView(position);
                return;
            }
        }

        if (internetAccessed) {
            if (type.equals("things_to_try")) {
                openThingsToTry(position);
                return;
            }
        }

        // A fragment is created only when BaiduFragmentFactory reports a login and the device has
        // a non-empty dueros_ver. A logged-in user on a device with an empty version gets no page
        // and no toast, and the tap ends in the mode-select block.
        if (internetAccessed && type.equals("BaiduWithXiaodu")) {//百度小度
            if (BaiduFragmentFactory.getInstance().isLoggedIn()) {
                if (WAApplication.instance.currentDevice != null
                        && !StringUtils.isEmpty(WAApplication.instance.currentDevice.devStatus.dueros_ver)) {
                    setSelectedPosition(position);
                    fragment = BaiduFragmentFactory.getInstance().createFragment();
                }
            } else {
                // 未登录
                WAApplication.instance.showToast(getActivity(), true, "Not logged in");
            }
        } else if (type.equals("favorite")) {
            // The favorite, music, help, Settings, IOTAccount, add-service and about entries do
            // not test internetAccessed, so they work while the device is offline.
            fragment = new FragTabFavorite();

        } else if (type.equals("music")) {
            DeviceItem device = WAApplication.instance.currentDevice;
            if (device == null) {
                return;
            }

            // Before the music page opens, a fixed command string is sent to the device's
            // PlayerClient when the service and client exist. A missing service or client skips
            // the send but still opens the page; a missing device returns before either.
            DlnaServiceProvider service = ServiceManager.getInstance().getService(device.uuid);
            if (service != null) {
                PlayerClient producer = service.getCancelHandler();
                if (producer != null) {
                    producer.sendCommand("MCU+USB+GET&MCU+MMC+GET&");
                }
            }

            fragment = new FragTabMyMusicBar();
        } else if (internetAccessed && type.equals("recentPlay")) {
            fragment = new FragTabMusicHistory();
            String title = SkinStrings.getString("mymusic_Recently_Played");
            ((FragTabMusicHistory) fragment).setTitle(title);
            ((FragTabMusicHistory) fragment).setInPager(true);
        } else if (internetAccessed && type.equals("HymShop")) {
            // HymShop and HymMusic open a URL from skin strings in whatever app handles
            // ACTION_VIEW. fragment stays null, so control then reaches the mode-select block and
            // stops there.
            Intent action = new Intent();
            action.setAction(Intent.ACTION_VIEW);
            String url = SkinStrings.getString("hym_shop_url");
            action.setData(Uri.parse(url));
            startActivity(action);
        } else if (internetAccessed && type.equals("HymMusic")) {
            Intent action = new Intent();
            action.setAction(Intent.ACTION_VIEW);
            String url = SkinStrings.getString("hym_music_url");
            action.setData(Uri.parse(url));
            startActivity(action);
        } else if (internetAccessed && type.equals("search")) {

            // AppConfig.newLocalMusicSearch picks between the two search pages, and each page gets
            // its own pager flag setter before the shared switch.
            if (AppConfig.newLocalMusicSearch) {
                fragment = new FragNewNormalLocalPhoneMusicMainSearch();
                ((FragNewNormalLocalPhoneMusicMainSearch) fragment).setFromMusicPager(true);
            } else {
                fragment = new FragNormalLocalPhoneMusicMainSearch();
                ((FragNormalLocalPhoneMusicMainSearch) fragment).setInPager(true);
            }
        } else if (internetAccessed && type.equals("douban")) {
            // A firmware-gated type calls isFeatureSupported with its own feature number. On false
            // it shows showFirmwareOutdated and returns before any highlight or page change.
            if (!isFeatureSupported(11)) {
                showFirmwareOutdated();
                return;
            }
            // openDouban switches pages itself, so the highlight is set here rather than by the
            // shared page switch below.
            setSelectedPosition(position);
            openDouban();
        } else if (internetAccessed && type.equals("pandora")) {
            if (!isFeatureSupported(21)) {
                showFirmwareOutdated();
                return;
            }
            setSelectedPosition(position);
            openPandora();
        } else if (internetAccessed && type.equals("TuneIn")) {
            if (!isFeatureSupported(16)) {
                showFirmwareOutdated();
                return;
            }
            fragment = new FragTabRadioTuneMain();
        } else if (internetAccessed && type.equals("newTuneIn")) {
            // Resets TuneInConfig.openedFromPreset before the flow starts. The location check then
            // leads to openTuneInNewPreset, either directly or through onRequestPermissionsResult.
            TuneInConfig.openedFromPreset = false;
            checkLocationThenTuneIn(position);
        } else if (internetAccessed && type.equals("Zentalia Radio")) {
            openZentaliaRadio(position);
        } else if (internetAccessed && type.equals("Ximalaya")) {
            // Without AppConfig.ximalayaActivation, the page is built locally after a firmware
            // check. With it, openXimalaya runs an activation step, and any exception it throws is
            // printed and swallowed so the tap just ends.
            if (!AppConfig.ximalayaActivation) {
                if (!isFeatureSupported(15)) {
                    showFirmwareOutdated();
                    return;
                }
                fragment = new FragTabXmlyNewMain();
            } else {
                try {
                    openXimalaya(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (internetAccessed && type.equals("spotify")) {
            if (!isFeatureSupported(22)) {
                showFirmwareOutdated();
                return;
            }
            openSpotify(position);
            return;
        } else if (type.equals("light_ctrl")) {
            // Returns at once, skipping both the page switch and the mode-select block.
            return;
        } else if (internetAccessed && type.equals("IHeartRadio")) {
            if (!isFeatureSupported(17)) {
                showFirmwareOutdated();
                return;
            }
            openIHeartRadio(position);
            return;
        } else if (internetAccessed && type.equals("Qingtingfm")) {
            if (!isFeatureSupported(14)) {
                showFirmwareOutdated();
                return;
            }
            fragment = new FragQingTingFMMain();
        } else if (type.equals("tfcard") || type.equals("downloaded")) {
            // no page, handled as a mode below
        } else if (internetAccessed && type.equals("QQPlayer")) {
            if (!isFeatureSupported(3)) {
                showFirmwareOutdated();
                return;
            }
            // The launch-intent branches open another installed app by its package name. A null
            // intent means no launch entry exists: this branch answers with a toast, and the next
            // branch opens a store page instead.
            PackageManager pm = WAApplication.instance.getApplicationContext().getPackageManager();
            Intent action = new Intent();
            final String pkgName = "com.tencent.qqmusic";
            action = pm.getLaunchIntentForPackage(pkgName);
            if (action == null) {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("content_Find_no_QQMusic__would_like_to_download_"));
                return;
            }
            startActivity(action);
        } else if (internetAccessed && "NetEase".equals(type)) {
            PackageManager packageManager = WAApplication.instance.getApplicationContext().getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.netease.cloudmusic");
            if (intent == null) {
                Intent intentSecond = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.netease.cloudmusic"));
                startActivity(intentSecond);
            } else {
                startActivity(intent);
            }
        } else if (internetAccessed && type.equals("TiDal")) {
            if (!isFeatureSupported(18)) {
                showFirmwareOutdated();
                LogDelegate.info("LPMSTidalUI", "device not support tidal...");
                return;
            }
            // isTidal2Device chooses the flow. Devices it rejects get the local FragTidalInit page
            // with reloadPending set and go through the shared switch; the others go through
            // openTidal's account query.
            if (!TidalAccountHelper.isTidal2Device(WAApplication.instance.currentDevice, true)) {
                fragment = new FragTidalInit();
                FragTidalInit.reloadPending = true;
            } else {
                PlaylistContext.isDebug = false;
                LogDelegate.info("LPMSTidalUI", "click new TIDAL...");
                openTidal(position);
            }
        } else if (internetAccessed && type.equals("radiode")) {
            fragment = new FragMain();
        } else if (type.equals("add_musice_service")) {
            // These two Activity launches return immediately, so they change neither the highlight
            // nor the device mode.
            getActivity().startActivity(new Intent(getActivity(), AddMoreServicesActivity.class));
            return;
        } else if (type.equals("about_us")) {
            getActivity().startActivity(new Intent(getActivity(), LocalSettingActivity.class));
            return;
        } else if (internetAccessed && type.equals("vTuner")) {
            fragment = new FragTabVTunerMain();
        } else if (internetAccessed && type.equals("Rhapsody")) {
            if (!isFeatureSupported(23)) {
                showFirmwareOutdated();
                return;
            }
            // catalogParam and the two mode flags are static state set before openRhapsody. This
            // branch clears the catalog and enables the mode; the branch below sets a catalog
            // string and disables it. Whichever of the two was tapped last decides their values.
            RhapsodyConfig.catalogParam = "";
            FragRhapsodyBase.setRhapsodyMode(true);
            RhapsodyMode.setEnabled(true);
            openRhapsody(position, "Rhapsody");
            return;
        } else if (type.equals("QQFM")) {
            if (!isFeatureSupported(24)) {
                showFirmwareOutdated();
                return;
            }

            // openQqFm switches pages itself, so the highlight is set here.
            setSelectedPosition(position);

            openQqFm();
        } else if (internetAccessed && type.equals("Aldi Life Muisk")) {
            isFeatureSupported(31);

            RhapsodyConfig.catalogParam = "&catalog=DE_ALDI_BOLT";
            FragRhapsodyBase.setRhapsodyMode(false);
            RhapsodyMode.setEnabled(false);
            openRhapsody(position, "AldiLife");
            return;
        } else if (internetAccessed && type.equals("deezer")) {
            if (!isFeatureSupported(28)) {
                showFirmwareOutdated();
                return;
            }

            openDeezer(position);
            return;
        } else if (internetAccessed && (type.equals("deezer") || type.equals("Rhapsody"))) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("title_coming_soon_disabled"));
            return;
        } else if (internetAccessed && type.equals("Qobuz")) {
            if (!isFeatureSupported(27)) {
                showFirmwareOutdated();
                return;
            }

            openQobuz(position);
            return;
        } else if (type.equals("help")) {
            startActivity(new Intent(getHostActivity(), HelpMainActivity.class));
        } else if (type.equals("Settings")) {
            startActivity(new Intent(getActivity(), LocalSettingActivity.class));
            return;
        } else if (type.equals("IOTAccount")) {
            // The FRAGMENT_TAG extra chooses the start screen. AppConfig.iotSettingDirect wins;
            // otherwise an empty stored username selects SIGN IN and a non-empty one selects
            // SWITCH ACCOUNT.
            Intent iotAccout = new Intent(getActivity(), AccountLoginActivity.class);
            iotAccout.putExtra("IOT_FROM_LOCAL_SETTING", true);
            iotAccout.putExtra("IOT_CURRENT_DEVICE", WAApplication.instance.currentDevice);
            if (AppConfig.iotSettingDirect) {
                iotAccout.putExtra("FRAGMENT_TAG", "IOT SETTING");
            } else if (StringUtils.isEmpty(IOTLocalPreference.Companion.getUsername())) {
                iotAccout.putExtra("FRAGMENT_TAG", "SIGN IN");
            } else {
                iotAccout.putExtra("FRAGMENT_TAG", "SWITCH ACCOUNT");
            }
            startActivity(iotAccout);
        } else if (!type.equals("SourceControl") && internetAccessed && type.equals("Prime")) {
            // This gate shows its own toast message instead of showFirmwareOutdated before
            // returning.
            if (!isFeatureSupported(19)) {
                Toast.makeText(WAApplication.instance.getApplicationContext(), SkinStrings.getString("primemusic_primemusic_Sorry__Amazon_Music_can_t_use"), Toast.LENGTH_SHORT).show();
                return;
            }
            openPrime(position);
        }

        // Shared page switch for branches that set a fragment. It highlights the row, swaps the
        // list for sourceFrame in that layout, queues hideLoadingRunnable, resets the host's
        // stacks and center menu, then replaces R.id.vfrag.
        if (fragment != null) {
            setSelectedPosition(position);

            if (AppConfig.sourceFrameLayout) {
                setLoadingVisible(true);
            }

            // Posted before the replace but run after it, on a later main-loop turn, because even
            // a zero delay waits for the current message to finish.
            mainHandler.postDelayed(hideLoadingRunnable, 0);
            FragmentSwitcher.reservedHookA();
            FragmentSwitcher.clearBackStack(getActivity());
            FragmentSwitcher.resetCtMenu(getActivity());
            hideLoading();
            // The replace is skipped if the host is gone or has no R.id.vfrag view. The highlight
            // and list swap above have already happened by then.
            if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragment, false);
            }
            // After the replace, the footer is unhidden unless the type is one of the four listed
            // here.
            if (!type.equals("IHeartRadio")
                    && !type.equals("Rhapsody")
                    && !type.equals("Amazon")
                    && !type.equals("SourceControl"))
                FragMenuContentCT.setFooterHidden(getHostActivity(), false);
        }
        // mode select
        else {
            // Mode select: with no page to open, a plm_ type switches the device input. The first
            // string goes to DeviceActions.switchMode; the second, uppercased, is stored locally
            // as the play medium before the list is redrawn.
            final DeviceItem device = WAApplication.instance.currentDevice;
            if (device == null) {
                return;
            }
            LogHelper.AppLogger.info("MUZO-UI", "click mode: " + type);
            String mode = null;
            // The separator row sets no mode, so it ends at the null check below.
            if (type.equals("plm_sperator")) {
            } else if (type.equals("plm_line-in")) {
                DeviceActions.switchMode(device, "line-in");
                mode = "line-in";
            } else if (type.equals("plm_line-in2")) {
                DeviceActions.switchMode(device, "line-in2");
                // Command and stored medium differ for some types. plm_line-in2 sends "line-in2"
                // and stores "SECORD_LINEIN"; PLM_CD sends "cd" and stores "CD"; PLM_CLOUD_PLAY
                // sends "wifi" and stores "NONE".
                mode = "secord_linein";
            } else if (type.equals("plm_radio")) {
                DeviceActions.switchMode(device, "FM");
                mode = "fm";
            } else if (type.equals("plm_bluetooth")) {
                mode = "bluetooth";
                DeviceActions.switchMode(device, "bluetooth");
            } else if (type.equals("plm_udisk")) {
                // If getDlnaPlayMedium already equals songlist-local (case ignored), the tap
                // returns without resending the switch. The plm_tfcard branch checks
                // songlist-local_tf the same way.
                if ((device.devInfoExt.getDlnaPlayMedium()).equalsIgnoreCase("songlist-local")) {
                    return;
                }
                DeviceActions.switchMode(device, "udisk");
                mode = "songlist-local";
                // Schedules the delayed tfResult update for the storage source that was not
                // chosen; see updateUsbTfMode.
                updateUsbTfMode(true, false);
            } else if (type.equals("plm_tfcard")) {
                if (device.devInfoExt.getDlnaPlayMedium().equalsIgnoreCase("songlist-local_tf")) {
                    return;
                }
                DeviceActions.switchMode(device, "TFcard");
                mode = "songlist-local_tf";
                updateUsbTfMode(false, true);
            } else if (type.equals("plm_optical")) {
                DeviceActions.switchMode(device, "optical");
                mode = "optical";
            } else if (type.equals("plm_rca")) {
                DeviceActions.switchMode(device, "RCA");
                mode = "RCA";
            } else if (type.equals("plm_ext_usb")) {
                mode = "external_usb";
                DeviceActions.switchMode(device, "external_usb");
            } else if (type.equals("plm_coaxial")) {
                DeviceActions.switchMode(device, "co-axial");
                mode = "CO_AXIAL";
            } else if (type.equals("plm_xlr")) {
                DeviceActions.switchMode(device, "XLR");
                mode = "XLR";
            } else if (type.equals("PLM_HDMI")) {
                DeviceActions.switchMode(device, "HDMI");
                mode = "HDMI";
            } else if (type.equals("PLM_CLOUD_PLAY")) {
                DeviceActions.switchMode(device, "wifi");
                mode = "none";
            } else if (type.equals("PLM_CD")) {
                DeviceActions.switchMode(device, "CD".toLowerCase());
                mode = "CD";
            }

            if (mode == null) {
                return;
            }

            if (null != device.devInfoExt) {
                // The mode is uppercased before it is stored, so "bluetooth" is saved as
                // "BLUETOOTH" and "fm" as "FM".
                device.devInfoExt.setDlnaPlayMediumByLocal(mode.toUpperCase());
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the QQFM main page synchronously. It clears the host's stacks and center menu, shows a
     * wait dialog, replaces R.id.vfrag, and finally swaps the list for sourceFrame in that layout.
     * The caller has already set the highlight.
     */
    private void openQqFm() {
        hideLoading();
        FragMenuContentCT.setFooterHidden(getHostActivity(), false);
        mainHandler.postDelayed(hideLoadingRunnable, 0);
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getHostActivity(), true, strTip);
        FragmentSwitcher.reservedHookA();
        FragmentSwitcher.clearBackStack(getActivity());
        FragmentSwitcher.resetCtMenu(getActivity());
        hideLoading();
        FragQQFMMain frag = new FragQQFMMain();
        FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, frag, false);
        if (AppConfig.sourceFrameLayout) {
            setLoadingVisible(true);
        }
    }

    /**
     * Starts ContainerActivity with a FRAGMENT_TAG extra naming its instructions page. It returns
     * without highlighting when the fragment is detached.
     */
    private void openSpotify(int position) {
        if (getActivity() == null) {
            return;
        }
        setSelectedPosition(position);
        startActivity(new Intent(getHostActivity(), ContainerActivity.class)
                .putExtra("FRAGMENT_TAG", "spotify_instructions"));
    }

    /**
     * One second after a USB or TF card switch, writes a fixed status string into the device's
     * tfResult for the source that was not chosen, then asks MenuSlideManager to refresh the local
     * music bars. For the udisk call (true, false) only the tfMode test can fire and writes the
     * second string; for the TF card call (false, true) only the usbMode test can fire.
     */
    private void updateUsbTfMode(final boolean updateUsb, final boolean updateTf) {
        mainHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                DeviceItem curDevice = WAApplication.instance.currentDevice;
                if (curDevice != null) {
                    if (curDevice.usbMode && !updateUsb) {
                        curDevice.tfResult = "AXX+USB+FFF";
                    }

                    if (curDevice.tfMode && !updateTf) {
                        curDevice.tfResult = "AXX+MMC+FFF";
                    }
                }
                MenuSlideManager.getInstance().notifyLocMusicBars();
            }
        }, 1000);
    }

    /**
     * Uses the application context, so the toast can be shown even when this fragment is not
     * attached to an Activity.
     */
    public void showFirmwareOutdated() {
        String strMessage = SkinStrings.getString("content_Current_version_is_out_of_date__Please_upgrade_your_firmware_");
        Toast.makeText(WAApplication.instance.getApplicationContext(), strMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the host activity's back stack; the cast requires the host to be
     * MusicContentPagersActivity. It returns quietly when detached. Most flows call it right
     * before replacing R.id.vfrag, so the new page starts on an empty stack.
     */
    private synchronized void hideLoading() {
        Activity activity = getActivity();
        if (activity == null)
            return;

        ((MusicContentPagersActivity) getActivity()).clearBackStack();
    }

    /**
     * Binds the views of the cached rootView, applies skin texts and reads internetAccessed from
     * the current device. It runs on every onCreateView, so the flag is refreshed each time the
     * view is shown.
     */
    @Override
    public void findListView() {
        resources = WAApplication.instance.getResources();
        scrollView = (PTRScrollView) rootView.findViewById(R.id.scrollview_content);
        scrollView.setJustScrolling(true);
        // Pull-to-refresh is turned off, so the wrapper only scrolls.
        scrollView.setMode(PullToRefreshBase.Mode.DISABLED);

        headerBox = (LinearLayout) rootView.findViewById(R.id.vmenu_headerbox);
        menuListView = (ListView) rootView.findViewById(R.id.vlist);

        settingsButton = (Button) rootView.findViewById(R.id.vset_local);
        internetTipView = (TextView) rootView.findViewById(R.id.vmenu_internet);

        if (AppConfig.sourceFrameLayout) {
            sourceFrame = (FrameLayout) rootView.findViewById(R.id.vsource_frame);
        }

        settingsButton.setText(SkinStrings.getString("content_Settings"));
        internetTipView.setText(SkinStrings.getString("setting_Please_make_sure_you_are_connected_to_the_internet"));
        DeviceItem device = WAApplication.instance.currentDevice;
        // With no current device, internetAccessed keeps its previous value, which is false on
        // first creation.
        if (device != null) {
            internetAccessed = device.devStatus.isInternetAccessed();
            if (internetAccessed) {
                headerBox.setVisibility(View.GONE);
            } else {
                headerBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wires the settings button to LocalSettingActivity. It depends on findListView having bound
     * settingsButton first.
     */
    @Override
    public void findGridView() {
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), LocalSettingActivity.class));
            }
        });
    }

    /**
     * Reapplies the settings bar styling each time the view is created.
     */
    @Override
    public void onRelease() {
        applySettingsBar();
    }

    /**
     * When skinSettingsButton is on, styles the settings button: the drawable is wrapped and
     * tinted with a state list built from the active and selected theme colors. Under
     * sourceFrameLayout, the whole settings bar is hidden if the layout contains one.
     */
    private void applySettingsBar() // 应用皮肤设置栏.
    {
        if (AppConfig.skinSettingsButton) {
            Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.selector_sourcemanage_setting);
            drawable = SkinStrings.wrapDrawable(drawable);
            drawable = SkinStrings.tintDrawable(drawable,
                    SkinStrings.createColorStateList(ThemeColors.colorActive, ThemeColors.colorSelected));
            // setCompoundDrawables draws a drawable only within bounds already set on it, so the
            // bounds are set from its minimum size first.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                    drawable.getMinimumHeight());
            settingsButton.setCompoundDrawables(drawable, null, null, null);
            settingsButton.setText(SkinStrings.getString("setting_Settings"));
            settingsButton.setTextColor(Color.GRAY);
        }

        if (AppConfig.sourceFrameLayout) {
            RelativeLayout relative_setting = (RelativeLayout) rootView.findViewById(R.id.vsettings_bar);
            if (relative_setting != null) {
                relative_setting.setVisibility(View.GONE);
            }
        }
    }

    // 进入qobuz的页面
    private void openQobuz(final int position) {
        // Asks the device through QobuzApi.getUserInfo whether an account is logged in. A "not
        // login" reply opens the login page; any other reply opens the main content and is saved
        // as the device's user info. With no current device the method returns before the dialog
        // shows.
        if (mainHandler == null) {
            return;
        }
        if (getCurrentDeviceInfo() == null) {
            return;
        }

        // Closes the wait dialog 20000 ms later, so it goes away even if neither callback arrives.
        // The callbacks also close it when they run.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        DlnaServiceProvider provider = WAApplication.instance.getCurrentService();
        // dismiss current dialog
        if (provider == null) {
            WAApplication.instance.toggleLoadingDialog(getHostActivity(), false, null);
        }
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getHostActivity(), true, strTip);
        // get user info
        QobuzApi.getUserInfo(provider, "Qobuz", new QobuzApi.UserInfoCallback() {
            @Override
            public void onSuccess(final QobuzGetUserInfoItem item) {
                WAApplication.instance.toggleLoadingDialog(getHostActivity(), false, null);
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragQobuzBase fragContent;
                        // Any msg other than exactly "not login" counts as logged in. For example,
                        // an empty msg opens FragQobuzMainContent and saves the item.
                        if (item.msg.equals("not login")) {
                            fragContent = new FragQobuzLogin();
                        } else {
                            fragContent = new FragQobuzMainContent();
                            QobuzLocalStore.getInstance().saveUserInfoForDevice(item);
                        }
                        if (AppConfig.sourceFrameLayout) {
                            setLoadingVisible(true);
                        }
                        setSelectedPosition(position);

                        // hideLoadingRunnable is queued here but runs only after this runnable
                        // finishes, so the host returns home after the new page has been placed.
                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        FragmentSwitcher.reservedHookA();
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hideLoading();
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragContent, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.AppLogger.info("MUZO-UI", "getUserInfo: " + error.getMessage());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToastWithDuration(getActivity(), true, SkinStrings.getString("content_Fail"), 0x11);
                    }
                });
                // dismiss current dialog
                WAApplication.instance.toggleLoadingDialog(getHostActivity(), false, null);
            }
        });
    }

    // Pandora
    private void openPandora() {
        // Queries the login state through the lazily created PandoraAction. A reply with isLoginOK
        // saves its session fields and opens FragTabPandoraContent. A reply without it logs out
        // and opens the login page, and a failure also opens the login page.
        if (pandoraService == null) {
            pandoraService = new PandoraAction();
        }
        // hideLoadingRunnable is queued before the query, so the host returns home while the reply
        // is still awaited.
        mainHandler.postDelayed(hideLoadingRunnable, 0);

        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getHostActivity(), true, strTip);

        pandoraService.getLoginState(new DlnaServiceProvider.PandoraQueueListener() {

            @Override
            public void onSuccess(final SourceItemPandora item) {
                // The page switch is posted, and the dialog is dismissed right after the post, so
                // the dialog closes before the posted switch runs.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        FragmentSwitcher.reservedHookA();
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hideLoading();

                        if (item.isLoginOK()) {

                            // save login info
                            PandoraLoginSessions.saveLoginInfo(
                                    item.Login_username, item.Login_password,
                                    item.Http_proxy);

                            FragTabPandoraContent frag = new FragTabPandoraContent();
                            // Detachment is checked only after the stack reset above. With no
                            // host, the page is not replaced.
                            if (getHostActivity() == null)
                                return;
                            FragmentSwitcher.replaceFragment(getHostActivity(),
                                    R.id.vfrag, frag, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        } else {
                            PandoraLoginSessions.logout();
                            FragTabPandoraLogin frag = new FragTabPandoraLogin();
                            if (getHostActivity() == null)
                                return;
                            FragmentSwitcher.replaceFragment(getHostActivity(),
                                    R.id.vfrag, frag, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });

                // dismiss current dialog
                WAApplication.instance.toggleLoadingDialog(getHostActivity(),
                        false, null);
            }

            @Override
            public void onFailure(Throwable error) {
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        hideLoading();
                        FragTabPandoraLogin frag = new FragTabPandoraLogin();
                        if (getHostActivity() == null)
                            return;
                        FragmentSwitcher.replaceFragment(getHostActivity(),
                                R.id.vfrag, frag, false);
                        if (AppConfig.sourceFrameLayout) {
                            setLoadingVisible(true);
                        }
                    }
                });

                // dismiss current dialog
                WAApplication.instance.toggleLoadingDialog(getHostActivity(),
                        false, null);
            }

        });
    }

    /**
     * Same shape as openPandora, using DoubanAction. A login-OK reply opens the channels page with
     * the reply attached. Any other reply, or a failure, opens the login page, and a failure also
     * clears DoubanSession. Before the query it clears the host stack, unhides the footer and
     * queues hideLoadingRunnable.
     */
    private void openDouban() {
        if (doubanService == null) {
            doubanService = new DoubanAction();
        }

        hideLoading();
        FragMenuContentCT.setFooterHidden(getHostActivity(), false);
        mainHandler.postDelayed(hideLoadingRunnable, 0);

        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getHostActivity(), true, strTip);

        doubanService.getLoginState(WAApplication.instance.currentDevice,
                new DlnaServiceProvider.DoubanQueueListener() {

                    @Override
                    public void onSuccess(final SourceItemDouban item) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                FragmentSwitcher.reservedHookA();
                                FragmentSwitcher.clearBackStack(getActivity());
                                FragmentSwitcher.resetCtMenu(getActivity());
                                hideLoading();

                                if (item.isLoginOK()) {
                                    FragTabDoubanAppChls frag = new FragTabDoubanAppChls();
                                    // The channels page receives the whole reply item, so it
                                    // starts from the state the device returned.
                                    frag.setSourceItem(item);
                                    FragmentSwitcher.replaceFragment(getHostActivity(),
                                            R.id.vfrag, frag, false);
                                    if (AppConfig.sourceFrameLayout) {
                                        setLoadingVisible(true);
                                    }
                                } else {
                                    FragTabDoubanLogin frag = new FragTabDoubanLogin();
                                    if (getActivity() == null) {
                                        return;
                                    }

                                    FragmentSwitcher.replaceFragment(getActivity(),
                                            R.id.vfrag, frag, false);
                                    if (AppConfig.sourceFrameLayout) {
                                        setLoadingVisible(true);
                                    }
                                }
                            }
                        });

                        // dismiss current dialog
                        WAApplication.instance.toggleLoadingDialog(
                                getHostActivity(), false, null);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        FragmentSwitcher.reservedHookA();
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hideLoading();
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                DoubanSession.clear();

                                FragTabDoubanLogin frag = new FragTabDoubanLogin();
                                if (getActivity() == null) {
                                    return;
                                }

                                FragmentSwitcher.replaceFragment(getActivity(),
                                        R.id.vfrag, frag, false);
                                if (AppConfig.sourceFrameLayout) {
                                    setLoadingVisible(true);
                                }
                            }
                        });

                        // dismiss current dialog
                        WAApplication.instance.toggleLoadingDialog(
                                getHostActivity(), false, null);
                    }
                });
    }

    /**
     * Observer entry point. Menu messages are posted to the main thread, album messages are
     * handled on the calling thread, and a skin change calls onSkinChanged, which does nothing in
     * this class.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (mainHandler == null) {
            return;
        }
        if (data instanceof MessageMenuObject) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // handleMenuMessage posts again for most message types, so those changes land
                    // one more loop turn later.
                    handleMenuMessage((MessageMenuObject) data);
                }
            });
        } else if (data instanceof AlbumInfoMessage) {
            handleAlbumMessage((AlbumInfoMessage) data);
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    /**
     * Builds a MenuSlideAdapter for items, records them in menuItems and installs the adapter on
     * menuListView. It uses the adapter's slide-click listener rather than the ListView's, and
     * drops taps with a negative position or a null item. In sourceFrameLayout mode it also shows
     * the list and hides sourceFrame. Callers assign the returned adapter to menuAdapter.
     */
    private MenuSlideAdapter createMenuAdapter(List<MenuSlideItem> items) {
        this.menuItems = items;

        if (AppConfig.sourceFrameLayout) {
            if (menuListView != null) {
                menuListView.setVisibility(View.VISIBLE);
            }
            if (sourceFrame != null) {
                sourceFrame.setVisibility(View.GONE);
            }
        }

        MenuSlideAdapter adapter = new MenuSlideAdapter(getHostActivity());
        adapter.setItems(items);
        adapter.setOnItemClickListener(new MenuSlideAdapter.OnSlideClickListener() {
            @Override
            public void onSlideClick(int position, MenuSlideItem menuItem) {
                if (position < 0) {
                    return;
                }
                if (null == menuItem) {
                    return;
                }

                onMenuItemClicked(position, menuListView, menuItem);
            }
        });
        menuListView.setAdapter(adapter);

        // Reapplies selectedPosition. Callers reset it to -1 before passing a new list, so no
        // stale row stays highlighted.
        if (selectedPosition != -1) {
            adapter.setSelectedPosition(selectedPosition);
            adapter.notifyDataSetChanged();
        }

        return adapter;
    }

    /**
     * Applies a menu message from MenuSlideManager. A new list rebuilds the adapter with no
     * highlight, and a uuid change clears the highlight. A play-mode list change swaps items but
     * keeps the highlighted index. An internet change refreshes internetAccessed before updating
     * the header.
     */
    private void handleMenuMessage(final MessageMenuObject menuObject) {
        if (menuObject.getType() == MessageMenuType.TYPE_SUPPORT_MENU) {
            // A rebuild is skipped while a page opened from this menu is showing in
            // sourceFrameLayout mode; see sMenuSelectable.
            if (AppConfig.sourceFrameLayout && !sMenuSelectable) {
                return;
            }

            if (mainHandler == null) {
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Unchecked cast: for this type, the message payload is taken to be the list
                    // of menu items.
                    List<MenuSlideItem> menuItemList = (List<MenuSlideItem>) menuObject.getMessage();
                    selectedPosition = -1;
                    menuAdapter = createMenuAdapter(menuItemList);
                }
            });
        } else if (menuObject.getType() == MessageMenuType.TYPE_UUID_CHANGED) {
            if (mainHandler == null) {
                return;
            }

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (menuAdapter != null) {
                        selectedPosition = -1;
                        menuAdapter.setSelectedPosition(selectedPosition);
                        menuAdapter.notifyDataSetChanged();
                    }
                }
            });
        } else if (menuObject.getType() == MessageMenuType.TYPE_SUPPORT_PLM_CHANGED) {
            if (menuAdapter != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The index is kept, not the item. If the highlight was at 3 and the new
                        // list moves that item to 4, row 3 stays highlighted.
                        selectedPosition = menuAdapter.getSelectedPosition();
                        List<MenuSlideItem> menuItemList = (List<MenuSlideItem>) menuObject.getMessage();
                        menuAdapter.setItems(menuItemList);
                        menuAdapter.setSelectedPosition(selectedPosition);
                        menuAdapter.notifyDataSetChanged();
                    }
                });
            } else {
                // Without an adapter yet, the message is handled like a new list: it is built with
                // no highlight.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<MenuSlideItem> menuItemList = (List<MenuSlideItem>) menuObject.getMessage();
                        selectedPosition = -1;
                        menuAdapter = createMenuAdapter(menuItemList);
                    }
                });
            }
        } else if (menuObject.getType() == MessageMenuType.TYPE_INTERNET_CHANGED) {
            if (mainHandler == null) {
                return;
            }
            DeviceItem device = WAApplication.instance.currentDevice;
            if (device == null) {
                return;
            }
            // The flag is read on the calling thread; only the header change is posted.
            internetAccessed = device.devStatus.isInternetAccessed();

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (internetAccessed) {
                        headerBox.setVisibility(View.GONE);
                    } else {
                        headerBox.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Records the highlight even without an adapter, so createMenuAdapter or setupMenuList can
     * apply it later. With an adapter, the list redraws at once.
     */
    private void setSelectedPosition(int position) {
        selectedPosition = position;
        if (menuAdapter == null) {
            return;
        }
        menuAdapter.setSelectedPosition(position);
        menuAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the host back stack when an album search message arrives. When
     * AppConfig.albumInfoEnabled is off, album messages are ignored, matching the observer
     * registration in onCreate.
     */
    private void handleAlbumMessage(AlbumInfoMessage albumInfoMessage) {
        if (!AppConfig.albumInfoEnabled) {
            return;
        }

        if (albumInfoMessage.getType() == MessageAlbumType.TYPE_SEARCH_DOSSTINGBA_MUSICS) {
            hideLoading();
        }
    }

    /**
     * Returns the current device's devInfoExt, or null when no device is selected.
     */
    private DeviceInfoExt getCurrentDeviceInfo() {
        DeviceItem item = WAApplication.instance.currentDevice;
        return item != null ? item.devInfoExt : null;
    }

    /**
     * Asks IHeartRadioAction for the device's user info and picks a page from the reply msg.
     * "Auto_Define" saves the user under the device UUID and opens NFragPrivateMainContent; "not
     * login" and "action timeout" open NFragTabIndexPage. Any other msg leaves the page unchanged
     * after the dialog closes. Both pages receive an IHeartItemInfo that names R.id.vfrag as their
     * frame.
     */
    private void openIHeartRadio(final int position) {
        final DeviceInfoExt device = getCurrentDeviceInfo();
        if (device == null) {
            return;
        }

        String strTip = SkinStrings.getString("content_Loading____");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        // Closes the loading dialog 20000 ms later as a fallback for when no callback arrives.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        IHeartRadioAction.getInstance().getUserInfo(WAApplication.instance.currentDevice, "iHeartRadio", new IHeartRadioAction.IHeartRadioCallback() {
            @Override
            public void onSuccess(final NIHeartRadioGetUserInfoItem item) {
                LogHelper.AppLogger.info("MUZO-UI", "IHEART_NEW 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        IHeartRadioBase fragContent = null;
                        IHeartItemInfo iTem = new IHeartItemInfo(getHostActivity(), R.id.vfrag, 0);
                        // msg is compared exactly, so a reply such as "NOT LOGIN" matches no
                        // branch and no page opens.
                        if (item.msg.equals("Auto_Define")) {
                            LogHelper.AppLogger.info("MUZO-UI", "IHEART_NEW 盒子已经有iHeartRadio用户登录！！！      msg: " + item.msg
                                    + "  customRadio: " + item.customRadio + ", name: " + item.name + ", sessionId: "
                                    + item.sessionId + ", profileId: " + item.profileId);
                            String deviceID = device.getDeviceUUID();
                            IHeartRadioUserManager.getInstance().saveUserInfo(item, deviceID);

                            fragContent = new NFragPrivateMainContent();
                            ((NFragPrivateMainContent) fragContent).setItemInfo(iTem);
                        } else if (item.msg.equals("not login")) {
                            LogHelper.AppLogger.info("MUZO-UI", "IHEART_NEW 盒子没有iHeartRadio用户登录！！！");
                            fragContent = new NFragTabIndexPage();
                            ((NFragTabIndexPage) fragContent).setItemInfo(iTem);
                        } else if (item.msg.equals("action timeout")) {
                            LogHelper.AppLogger.info("MUZO-UI", "IHEART_NEW 用户登录超时！！！");
                            fragContent = new NFragTabIndexPage();
                            ((NFragTabIndexPage) fragContent).setItemInfo(iTem);
                        }
                        if (fragContent == null) {
                            return;
                        }
                        setSelectedPosition(position);

                        // Queued before hideLoading and the replace but run after them, since this
                        // runnable already occupies the main thread.
                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        FragmentSwitcher.reservedHookA();
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hideLoading();
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragContent, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.AppLogger.info("MUZO-UI", "IHEART_NEW 从盒子获取用户信息失败！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("iheartradio_Fail"));
            }
        });
    }

    /**
     * Same pattern as openIHeartRadio, using RhapsodyAction, keyed by the current device uuid and
     * the service name from the caller. "Auto_Define" saves the account for that uuid and service
     * and opens FragRhapsodyMainContent; "action timeout" and "not login" open FragRhapsodyLogin.
     * Unlike most flows, it does not reset the host's stacks or center menu before the replace.
     */
    private void openRhapsody(final int position, final String service) {
        String strTip = SkinStrings.getString("content_Loading____");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        RhapsodyAction.getInstance().getUserInfo(WAApplication.instance.currentDevice.uuid, service, new RhapsodyAction.RhapsodyCallback() {
            @Override
            public void onSuccess(final RhapsodyGetUserInfoItem item) {
                LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragRhapsodyBase fragContent = null;
                        if (item.msg.equals("Auto_Define")) {
                            LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 盒子已经有RHAPSODY用户登录！！！      msg: " + item.toString());
                            // The account is saved per device uuid and per service name, so the
                            // two menu entries that share this method keep separate records.
                            RhapsodyAccountManager.getInstance().saveUserInfo(item, WAApplication.instance.currentDevice.uuid, service);
                            fragContent = new FragRhapsodyMainContent();
                        } else if (item.msg.equals("action timeout")) {
                            LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 用户登录超时！！！");
                            fragContent = new FragRhapsodyLogin();
                        } else if (item.msg.equals("not login")) {
                            LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 盒子没有RHAPSODY用户登录！！！");
                            fragContent = new FragRhapsodyLogin();
                        }
                        if (fragContent == null) {
                            return;
                        }
                        setSelectedPosition(position);
                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        hideLoading();
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragContent, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息失败！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("napster_Fail"));
            }
        });
    }

    /**
     * Asks DeezerLogoutService for account info. "Auto_Define" saves the reply and opens
     * FragDeezerMainContent, and "not login" opens FragDeezerLogin. An "action timeout" reply,
     * like any other msg, leaves the page as it is after the dialog closes.
     */
    private void openDeezer(final int position) {
        String strTip = SkinStrings.getString("playview_Loading____");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        DeezerLogoutService.getInstance().getUserInfo("Deezer", new DeezerLogoutService.DeezerLogoutCallback() {
            @Override
            public void onSuccess(final DeezerUserInfoItem item) {
                LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragDeezerBase fragContent = null;
                        if (item.msg.equals("Auto_Define")) {
                            LogHelper.AppLogger.info("MUZO-UI", "Deezer 盒子已经有Deezer用户登录！！！      msg: " + item.toString());
                            AccountManager.getInstance().saveUserInfo(item);
                            fragContent = new FragDeezerMainContent();
                        } else if (item.msg.equals("action timeout")) {
                            LogHelper.AppLogger.info("MUZO-UI", "Deezer 用户登录超时！！！");
                        } else if (item.msg.equals("not login")) {
                            LogHelper.AppLogger.info("MUZO-UI", "Deezer 盒子没有Deezer用户登录！！！");
                            fragContent = new FragDeezerLogin();
                        }
                        if (fragContent == null) {
                            return;
                        }
                        setSelectedPosition(position);
                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        hideLoading();
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragContent, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }

                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                LogHelper.AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息失败！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("napster_Fail"));
            }
        });
    }

    /**
     * Asks DuerosAccountApi for the device's login info and opens FragDuerosReadyInfo, telling it
     * whether msg equals "login". The footer is hidden and the header kept hidden for this page. A
     * failure closes the dialog and shows a toast.
     */
    private void openDuerosLogin(final int position) {//百度语音
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        DuerosAccountApi.getLoginInfo(WAApplication.instance.currentDevice, "ALEXA", new DuerosAccountApi.DuerosLoginCallback() {
            @Override
            public void onSuccess(final DuerosLoginInfo info) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        FragDuerosReadyInfo fragDuerosReadyInfo = new FragDuerosReadyInfo();

                        // DuerosDataInfo carries the current device and the frame id the page is
                        // placed in.
                        DuerosDataInfo dataInfo = new DuerosDataInfo(0);
                        dataInfo.deviceItem = WAApplication.instance.currentDevice;
                        dataInfo.frameId = R.id.vfrag;
                        fragDuerosReadyInfo.setDataInfo(dataInfo);

                        // Only the exact msg "login" counts as logged in; any other reply shows
                        // the page in its logged-out state.
                        boolean isLogOK = info.msg.equals("login");
                        fragDuerosReadyInfo.setLoggedIn(isLogOK);

                        setSelectedPosition(position);

                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        hideLoading();
                        FragMenuContentCT.setFooterHidden(getHostActivity(), true);
                        FragMenuContentCT.setHeaderVisible(false);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragDuerosReadyInfo, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("dueros_Fail"));
            }
        });
    }

    /**
     * Runs the same query as openDuerosLogin, but hands the login flag to FragDuerosSkillWebView
     * through setLoadingFlag.
     */
    private void openDuerosSkillWebView(final int position) {//百度技能
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        DuerosAccountApi.getLoginInfo(WAApplication.instance.currentDevice, "ALEXA", new DuerosAccountApi.DuerosLoginCallback() {
            @Override
            public void onSuccess(final DuerosLoginInfo info) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (mainHandler == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragDuerosSkillWebView fragDuerosSkillWebView = new FragDuerosSkillWebView();
                        DuerosDataInfo dataInfo = new DuerosDataInfo(0);
                        dataInfo.deviceItem = WAApplication.instance.currentDevice;
                        dataInfo.frameId = R.id.vfrag;
                        fragDuerosSkillWebView.setDataInfo(dataInfo);
                        boolean isLogOK = info.msg.equals("login");
                        fragDuerosSkillWebView.setLoadingFlag(isLogOK);


                        setSelectedPosition(position);

                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        hideLoading();
                        FragMenuContentCT.setFooterHidden(getHostActivity(), true);
                        FragMenuContentCT.setHeaderVisible(false);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, fragDuerosSkillWebView, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onFailure(int errorCode, Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("dueros_Fail"));
            }
        });
    }

    /**
     * Shows the wait dialog with the 20000 ms auto-dismiss and hands control to
     * DeviceConfigManager.login. This method neither highlights the row nor switches pages itself.
     */
    private void openDlnaLogin(final int position) {
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        mainHandler.postDelayed(() -> {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }, 20000);

        DeviceConfigManager.getInstance().login(getActivity(), new DeviceConfigManager.Callback() {
        });
    }

    /**
     * Four outcomes: onNotLinked opens the ready page, onProfileLoaded opens the splash page with the
     * profile, onLinked opens the logout page, and onError shows a toast.
     */
    private void openAmazonAlexa(final MenuSlideItem menuItem, final int position) {
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        // onNotLinked and onLinked post their page work to mainHandler. onProfileLoaded builds its
        // page directly on the calling thread, and after closing the dialog it drops a null
        // profile without opening anything.
        AmazonAccountManager.linkAccount(WAApplication.instance.currentDevice, new AmazonAccountCallback() {
            @Override
            public void onNotLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragAmazonAlexaReadyInfo frg = new FragAmazonAlexaReadyInfo();

                        // DataInfo passes the current device and R.id.vfrag to the page.
                        DataInfo dataInfo = new DataInfo();
                        dataInfo.deviceItem = WAApplication.instance.currentDevice;
                        dataInfo.frameId = R.id.vfrag;
                        frg.setDataInfo(dataInfo);

                        setSelectedPosition(position);

                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        hideLoading();
                        FragMenuContentCT.setFooterHidden(getHostActivity(), true);
                        FragMenuContentCT.setHeaderVisible(false);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, frg, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onProfileLoaded(AlexaProfileInfo info) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (info == null) {
                    return;
                }
                FragAlexaSplash frg = new FragAlexaSplash();

                DataInfo dataInfo = new DataInfo();
                dataInfo.deviceItem = WAApplication.instance.currentDevice;
                dataInfo.frameId = R.id.vfrag;
                frg.setDataInfo(dataInfo);
                frg.setProfileInfo(info);
                setSelectedPosition(position);

                mainHandler.postDelayed(hideLoadingRunnable, 0);
                hideLoading();
                FragMenuContentCT.setFooterHidden(getHostActivity(), true);
                FragMenuContentCT.setHeaderVisible(false);
                if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                    FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, frg, false);
                    if (AppConfig.sourceFrameLayout) {
                        setLoadingVisible(true);
                    }
                }
            }

            @Override
            public void onLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragAmazonLogout frg = new FragAmazonLogout();

                        DataInfo dataInfo = new DataInfo();
                        dataInfo.deviceItem = WAApplication.instance.currentDevice;
                        dataInfo.frameId = R.id.vfrag;
                        frg.setDataInfo(dataInfo);

                        setSelectedPosition(position);

                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        hideLoading();
                        FragMenuContentCT.setFooterHidden(getHostActivity(), true);
                        FragMenuContentCT.setHeaderVisible(false);
                        if (getHostActivity() != null && getHostActivity().findViewById(R.id.vfrag) != null) {
                            FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, frg, false);
                            if (AppConfig.sourceFrameLayout) {
                                setLoadingVisible(true);
                            }
                        }
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("alexa_Fail"));
            }
        });
    }

    /**
     * Opens FragThingsToTry synchronously, with no account query, after highlighting the row and
     * clearing the host stack.
     */
    private void openThingsToTry(int position) {
        setSelectedPosition(position);
        mainHandler.postDelayed(hideLoadingRunnable, 0);
        hideLoading();
        FragThingsToTry frg = new FragThingsToTry();
        FragmentSwitcher.replaceFragment(getHostActivity(), R.id.vfrag, frg, false);
        if (AppConfig.sourceFrameLayout) {
            setLoadingVisible(true);
        }
    }

    /**
     * Target of the 10000 ms fallback in openTuneInNewPreset; it closes the wait dialog.
     */
    private void dismissTuneInLoading() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * Prepares and starts the TuneIn flow. It shows a wait dialog with a 10000 ms auto-dismiss,
     * initialises TuneInHelper, records whether the device supports presets and alarms, saves a
     * device id, then posts openTuneInLogin. It is reached from the menu after the location check,
     * or from onRequestPermissionsResult.
     */
    private void openTuneInNewPreset() {
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(() -> dismissTuneInLoading(), 10000);

        // TuneInHelper.init runs before the device check, so it happens even when the flow stops
        // with the failure toast.
        TuneInHelper.init(getHostActivity());
        if (WAApplication.instance.currentDevice == null) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("newtuneIn_Fail"));
            return;
        }
        String uuid = WAApplication.instance.currentDevice.devStatus.uuid;

        // Support is off when the config disables it or the device reports an empty
        // new_tunein_preset_and_alarm value; any non-empty value turns it on.
        if (AppConfig.disableTuneInPresetAlarm || TextUtils.isEmpty(WAApplication.instance.currentDevice.devStatus.new_tunein_preset_and_alarm)) {
            TuneInConfig.supportPresetAndAlarm = false;
        } else {
            TuneInConfig.supportPresetAndAlarm = true;
        }
        // An empty uuid is saved as "unknow", while openTuneInLogin below still receives the raw
        // uuid, which is "" in that case.
        String deviceId = TextUtils.isEmpty(uuid) ? "unknow" : uuid;

        TuneInTextUtil.saveUuid(getHostActivity(), deviceId);
        hideLoading();
        // Posted, so openTuneInLogin starts after hideLoading and this method have returned.
        mainHandler.post(() -> openTuneInLogin(uuid));
    }

    /**
     * Asks TuneInAccountApi for the device's account. A logged-in reply saves its tokens under
     * uuid and opens TuneIn. A not-logged-in reply clears the stored login state and then opens
     * TuneIn bound to uuid. An error shows a toast.
     */
    private void openTuneInLogin(String uuid) {
        TuneInAccountApi.getUserInfo(WAApplication.instance.currentDevice, "newTuneIn", new TuneInAccountApi.Callback() {
            @Override
            public void onLoggedIn(Object item) {
                LogHelper.AppLogger.debug("LOGIN_TAG", "已登录");
                if (item != null) {
                    // The item is cast to DeviceTokenBean. A failed cast or save is printed and
                    // ignored, so TuneIn still opens.
                    try {
                        DeviceTokenBean userinfo = (DeviceTokenBean) item;
                        TuneInHelper.saveToken(getActivity(), uuid, userinfo.getToken(), userinfo.getRefresh_token(), userinfo.getExpires_in());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                TuneInHelper.openTuneIn(getHostActivity(), false, uuid, "other");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                mainHandler.postDelayed(hideLoadingRunnable, 0);
                // In sourceFrameLayout mode, the host stack is cleared, the footer shown and the
                // list swapped for sourceFrame; the header is hidden in both modes.
                if (AppConfig.sourceFrameLayout) {
                    hideLoading();
                    FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                    setLoadingVisible(true);
                }
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onNotLoggedIn() {
                LogHelper.AppLogger.debug("LOGIN_TAG", "未登录");
                TuneInTextUtil.resetToken(getHostActivity(), "");
                // bindUuidAndOpen is passed to clearLogin as its completion step, so the uuid is
                // written as part of the clear.
                TuneInHelper.clearLogin(getHostActivity(), false, () -> bindUuidAndOpen(uuid));
            }


            // Wipes TuneInTextUtil storage, saves uuid again and opens TuneIn, then runs the same
            // follow-up steps as onLoggedIn.
            private void bindUuidAndOpen(String uuid) {
                TuneInTextUtil.clear(getHostActivity());
                TuneInTextUtil.saveUuid(getHostActivity(), uuid);
                TuneInHelper.openTuneIn(getHostActivity(), false, uuid, "other");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                mainHandler.postDelayed(hideLoadingRunnable, 0);
                if (AppConfig.sourceFrameLayout) {
                    hideLoading();
                    FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                    setLoadingVisible(true);
                }
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onError(int errorCode, Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("newtuneIn_Fail"));
                LogHelper.AppLogger.debug("LOGIN_TAG", "获取登录信息失败");
            }
        });
    }

    /**
     * Highlights the row, then opens TuneIn directly when both location permissions are granted or
     * the platform is below API 23, which has no runtime permissions. Otherwise it requests both
     * permissions with code 1 and continues in onRequestPermissionsResult.
     */
    private void checkLocationThenTuneIn(int position) {
        setSelectedPosition(position);
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                LogHelper.AppLogger.info("Location", "FragMenuContentLT:requestLocationPermison: authorized");
                openTuneInNewPreset();
            } else {
                LogHelper.AppLogger.info("Location", "FragMenuContentLT:requestLocationPermison: notDetermined");
                requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.ACCESS_FINE_LOCATION"}, 1);
            }
        } else {
            openTuneInNewPreset();
        }
    }

    /**
     * Checks the device's account through PrimeAccountApi and opens either PrimeIndex with
     * restored tokens or the AMLogin page. A logged-in reply is accepted only when its username
     * equals the locally stored login username; otherwise stored tokens are cleared. A
     * not-logged-in reply falls back to a locally saved token bean.
     */
    private void openPrime(final int position) {
        PrimeSession.loginChecked = false;
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        // A 10000 ms fallback close for the wait dialog; both reply paths also close it when they
        // finish.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);


        PrimeAccountApi.getUserInfo(WAApplication.instance.currentDevice, "Prime", new PrimeAccountApi.UserInfoCallback() {
            @Override
            public void onLoggedIn(Object item) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedPosition(position);
                        String uuid = "";
                        if (WAApplication.instance.currentDevice != null && WAApplication.instance.currentDevice.devStatus != null) {
                            // devStatus is null-checked, so without a device uuid stays "" and the
                            // length check below rejects it.
                            uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                        }

                        // Both reply paths need a uuid of at least 16 characters, because its
                        // first 16 characters serve as the decryption key. A shorter or empty uuid
                        // goes to onError with code 4, which closes the dialog and shows the
                        // failure toast.
                        if (TextUtils.isEmpty(uuid) || uuid.length() < 16) {
                            onError(4, new Exception("uuid error"));
                            return;
                        }
                        FragmentSwitcher.clearBackStack(getActivity());
                        if (AppConfig.sourceFrameLayout) {
                            FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                        }
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hideLoading();
                        if (item != null) {
                            DeviceTokenBean userinfo = (DeviceTokenBean) item;
                            String loginusername = LogUtils.getLoginUsername(getActivity());
                            LogHelper.AppLogger.info("PRIMELOGIN", "getUserInfo  loginusername: " + loginusername);
                            LogHelper.AppLogger.info("PRIMELOGIN", "getUserInfo  getUsername: " + userinfo.getUsername());

                            // Three cases reach AMLogin with tokens cleared: a null item, a null
                            // username, or a username that differs from the stored one.
                            if (userinfo.getUsername() != null) {
                                if (userinfo.getUsername().equals(loginusername)) {
                                    AMTokenBean token = new AMTokenBean();
                                    // substring(0, 16) cannot throw here, because shorter uuids
                                    // returned above. A 20-character uuid, for example, gives its
                                    // first 16 characters as the key.
                                    String key = uuid.substring(0, 16);
                                    String rtoken = LogUtils.decrypt(userinfo.getRefresh_token(), key, getContext());
                                    String atoken = LogUtils.decrypt(userinfo.getToken(), key, getContext());
                                    token.setExpires_in(userinfo.getExpires_in());
                                    token.setRefresh_token(rtoken);
                                    token.setAccess_token(atoken);
                                    LogHelper.AppLogger.info("PRIMELOGIN", "getUserInfo  access_token: " + (TextUtils.isEmpty(atoken) ? "empty" : "***"));
                                    if (AppConfig.sourceFrameLayout) {
                                        FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                                    }
                                    LogUtils.saveTokenBean(getActivity(), token);
                                    PrimeIndex frag = new PrimeIndex();
                                    frag.setNodeId(uuid);
                                    frag.setTabIndex(R.id.vfrag);
                                    FragmentUtils.replace(getHostActivity(), R.id.vfrag, frag, false);
                                } else {
                                    LogUtils.clearToken();
                                    AMLogin login = new AMLogin();
                                    login.setFrameId(R.id.vfrag);
                                    login.setUuid(uuid);
                                    FragmentUtils.replace(getHostActivity(), R.id.vfrag, login, false);
                                }
                            } else {
                                LogUtils.clearToken();
                                AMLogin login = new AMLogin();
                                login.setFrameId(R.id.vfrag);
                                login.setUuid(uuid);
                                FragmentUtils.replace(getHostActivity(), R.id.vfrag, login, false);
                            }
                        } else {
                            LogUtils.clearToken();
                            AMLogin login = new AMLogin();
                            login.setFrameId(R.id.vfrag);
                            login.setUuid(uuid);
                            FragmentUtils.replace(getHostActivity(), R.id.vfrag, login, false);
                        }

                        if (AppConfig.sourceFrameLayout) {
                            setLoadingVisible(true);
                        }
                        FragMenuContentCT.setHeaderVisible(false);
                        mainHandler.postDelayed(hideLoadingRunnable, 0);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                        return;
                    }
                });
            }

            @Override
            public void onNotLoggedIn() {
                mainHandler.post(() -> {
                    openWithSavedToken(position);
                });
            }

            // Path for a not-logged-in reply. With a saved AMTokenBean, TokenLoginHelper logs in
            // with it into R.id.vfrag; without one, tokens are cleared and AMLogin is shown. The
            // uuid check and follow-up steps match onLoggedIn.
            private void openWithSavedToken(int position) {
                setSelectedPosition(position);
                String uuid = "";
                if (WAApplication.instance.currentDevice != null && WAApplication.instance.currentDevice.devStatus != null) {
                    uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                }

                if (TextUtils.isEmpty(uuid) || uuid.length() < 16) {
                    onError(4, new Exception("uuid error"));
                    return;
                }

                FragmentSwitcher.clearBackStack(getActivity());
                if (AppConfig.sourceFrameLayout) {
                    FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                }
                FragmentSwitcher.resetCtMenu(getActivity());
                hideLoading();

                AMTokenBean token= LogUtils.getTokenBean(getHostActivity());

                    if(token!= null)
                    {
                        new TokenLoginHelper().login(getHostActivity(),R.id.vfrag, uuid, token);
                    }
                    else{
                        LogUtils.clearToken();
                        AMLogin login=new AMLogin();
                        login.setFrameId(R.id.vfrag);
                        login.setUuid(uuid);
                        FragmentUtils.replace(getHostActivity(),R.id.vfrag,login,false);
                    }

                if (AppConfig.sourceFrameLayout) {
                    setLoadingVisible(true);
                }
                FragMenuContentCT.setHeaderVisible(false);
                mainHandler.postDelayed(hideLoadingRunnable, 0);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                return;
            }

            @Override
            public void onError(int errorCode, Exception error) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("primemusic_primemusic_Fail"));
            }
        });
    }

    /**
     * true hides the menu list and shows sourceFrame; false does the reverse. The change is
     * posted, so it happens after the caller's current work. sourceFrame is non-null only in
     * sourceFrameLayout mode, which is why callers guard this call with that flag.
     */
    private void setLoadingVisible(final boolean visible) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (visible) {
                    menuListView.setVisibility(View.GONE);
                    sourceFrame.setVisibility(View.VISIBLE);
                } else {
                    menuListView.setVisibility(View.VISIBLE);
                    sourceFrame.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Wraps the radio page in a new RootFragment kept in the static
     * TidalAccountHelper.authFragment, which replaces any earlier one.
     */
    private void openZentaliaRadio(final int position) {
        // All page work is posted, and hideLoadingRunnable is queued after it, so the host returns
        // home after the new page is placed.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                setSelectedPosition(position);

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                FragmentSwitcher.clearBackStack(getActivity());
                if (AppConfig.sourceFrameLayout) {
                    FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                }
                FragmentSwitcher.resetCtMenu(getActivity());
                hideLoading();
                TidalAccountHelper.authFragment = new RootFragment();
                FragZentaliaRadioIndex frag = new FragZentaliaRadioIndex();
                frag.setFromMenu(true);
                TidalAccountHelper.authFragment.setContentFragment(frag);
                FragmentNavigator.replaceFragment(getActivity(),
                        TidalAccountHelper.authFragment, R.id.vfrag, false);
                if (AppConfig.sourceFrameLayout) {
                    setLoadingVisible(true);
                }
                FragMenuContentCT.setHeaderVisible(false);
            }
        });
        mainHandler.postDelayed(hideLoadingRunnable, 0);
    }

    /**
     * Queries TidalAccountHelper.fetchUserInfo. onUserInfoReceived opens FragTidalHome, and
     * onTokenReceived opens FragTidalLogin with the received URL. Each page is wrapped in a new
     * RootFragment stored in TidalAccountHelper.authFragment and placed through FragmentNavigator.
     * onError only logs and closes the dialog, with no page or toast.
     */
    private void openTidal(final int position) {

        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);


        TidalAccountHelper.fetchUserInfo(getContext(), WAApplication.instance.currentDevice, new UserInfoCallback() {
            @Override
            public void onUserInfoReceived(TidalUserInfo info) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedPosition(position);

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                        FragmentSwitcher.clearBackStack(getActivity());
                        if (AppConfig.sourceFrameLayout) {
                            FragMenuContentCT.setFooterHidden(getHostActivity(), false);
                        }
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hideLoading();

                        // In sourceFrameLayout mode, the list is swapped for sourceFrame before
                        // reservedHookA runs and the page is placed.
                        if (AppConfig.sourceFrameLayout) {
                            setLoadingVisible(true);
                            FragmentSwitcher.reservedHookA();
                        }
                        TidalAccountHelper.authFragment = new RootFragment();
                        FragTidalHome frag = new FragTidalHome();
                        frag.setFromMenu(true);
                        TidalAccountHelper.authFragment.setContentFragment(frag);
                        FragmentNavigator.replaceFragment(getActivity(),
                                TidalAccountHelper.authFragment, R.id.vfrag, false);

                        FragMenuContentCT.setHeaderVisible(false);
                    }
                });

                // Queued after the posted page switch, so it runs once the page is in place.
                mainHandler.postDelayed(hideLoadingRunnable, 0);
            }

            @Override
            public void onTokenReceived(String loginUrl) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedPosition(position);

                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        // The login page keeps the footer hidden, while the home page above
                        // unhides it.
                        if (AppConfig.sourceFrameLayout) {
                            FragMenuContentCT.setFooterHidden(getHostActivity(), true);
                        }
                        hideLoading();

                        if (AppConfig.sourceFrameLayout) {
                            setLoadingVisible(true);
                            FragmentSwitcher.reservedHookA();
                        }
                        TidalAccountHelper.authFragment = new RootFragment();
                        FragTidalLogin frag = new FragTidalLogin();
                        frag.setFromMenu(true);
                        frag.setLoginUrl(loginUrl);
                        TidalAccountHelper.authFragment.setContentFragment(frag);
                        FragmentNavigator.replaceFragment(getActivity(),
                                TidalAccountHelper.authFragment, R.id.vfrag, false);

                        FragMenuContentCT.setHeaderVisible(false);
                    }
                });

                mainHandler.postDelayed(hideLoadingRunnable, 0);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                LogHelper.AppLogger.info("MUZO-UI", "get user info error = " + e.getMessage());
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
            }
        });
    }

    /**
     * Resets the host state and highlights the row before activation, then shows a wait dialog
     * with a 10000 ms auto-dismiss. XmlyActivation.activate then reports success, after which
     * showMusicFragment places the page, or failure, which only closes the dialog.
     */
    private void openXimalaya(int position) {
        setSelectedPosition(position);
        mainHandler.postDelayed(hideLoadingRunnable, 0);
        FragmentSwitcher.clearBackStack(getActivity());
        FragmentSwitcher.resetCtMenu(getActivity());
        if (AppConfig.sourceFrameLayout) {
            FragMenuContentCT.setFooterHidden(getHostActivity(), true);
        }
        hideLoading();
        String strTip = SkinStrings.getString("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strTip);
        if (mainHandler == null) {
            return;
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);

        XmlyActivation.getInstance().activate(getActivity(), new ResultCallback() {
            @Override
            public void onSuccess(Object item) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                XmlyActivation.getInstance().showMusicFragment(getActivity());
            }

            @Override
            public void onFailure(Exception exception) {
                exception.printStackTrace();
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
            }
        });
    }

    /**
     * Called from update() for skin change events; it does nothing in this class.
     */
    @Override
    public void onSkinChanged() {

    }
}
