/*
 * Builds a side menu for the music content pager from MenuSlideManager data: a grid of content and
 * service entries, and a list of device input sources. From onCreate to onDestroy the fragment
 * observes MenuSlideManager, and also AlbumInfoManager when AppConfig.albumInfoEnabled is set.
 * update() posts menu messages to handler2, where they are de-duplicated by type, split into
 * content and source groups, and bound to the two adapters. A click goes through onMenuItemClick.
 * It either switches the device input, opens a page in the R.id.vfrag container, or asks the
 * device for a service's account state and picks a logged-in or login page from the reply. These
 * paths share selectedPosition, handler2 and hideLoadingTask, and most of them show a loading
 * dialog that the reply or a delayed runnable later closes.
 */
package com.galsaza.view.pagesmsccontent;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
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
import com.zentalia.lpmdpkit.utils.LogDelegate;
import com.zentalia.lpmstidal.callback.UserInfoCallback;
import com.zentalia.lpmstidal.bean.TidalUserInfo;
import com.zentalia.lpmstidalui.page.FragTidalHome;
import com.zentalia.lpmstidalui.page.FragTidalLogin;
import com.zentalia.playlist.PlaylistContext;
import com.zentalia.tuneIn.utils.TuneInFlags;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerLogoutService;
import com.galsaza.action.douban.DoubanAction;
import com.galsaza.action.douban.DoubanSession;
import com.galsaza.action.iheartradio.IHeartRadioAction;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.log.LogHelper.AppLogger;
import com.galsaza.action.rhapsody.RhapsodyAccountManager;
import com.galsaza.action.rhapsody.RhapsodyAction;
import com.galsaza.action.rhapsody.RhapsodyConfig;
import com.galsaza.action.newtidal.TidalAccountHelper;
import com.galsaza.action.pandora.PandoraAction;
import com.galsaza.action.pandora.PandoraLoginSessions;
import com.galsaza.action.prime.PrimeSession;
import com.galsaza.action.prime.PrimeAccountApi;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.action.qobuz.QobuzLocalStore;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.action.tuneIn.TuneInHelper;
import com.galsaza.action.tuneIn.TuneInAccountApi;
import com.galsaza.adapter.GridMenuAdapter;
import com.galsaza.adapter.ListMenuAdapter;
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
import com.galsaza.view.pagesdevcenter.AddMoreServicesActivity;
import com.galsaza.view.pagesmsccontent.amazon.DataInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAlexaSplash;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonAlexaReadyInfo;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonLogout;
import com.galsaza.view.pagesmsccontent.amazon.FragAmazonVoice;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerBase;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerLogin;
import com.galsaza.view.pagesmsccontent.deezer.FragDeezerMainContent;
import com.galsaza.view.pagesmsccontent.favorites.FragTabFavorite;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMusicHistory;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabMyMusicBar;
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
import com.galsaza.view.pagesmsccontent.radiodouban.FragTabDoubanAppChls;
import com.galsaza.view.pagesmsccontent.radiodouban.FragTabDoubanLogin;
import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioTuneMain;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyBase;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyLogin;
import com.galsaza.view.pagesmsccontent.rhapsody.FragRhapsodyMainContent;
import com.galsaza.view.pagesmsccontent.tidal.FragTidalInit;
import com.galsaza.view.pagesmsccontent.vtuner.FragTabVTunerMain;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewMain;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;

/**
 * Acts as the Observer of the two singleton managers, and update() is the only way their messages
 * come in. All other work starts from item clicks, permission results or lifecycle callbacks.
 */
public class FragMenuContentAudioproLT extends RUDY_BaseFragment implements Observer {
    /**
     * Root view inflated on the first onCreateView and kept in this field. When the view is
     * recreated the same widgets, adapters and listeners are reused instead of being built again.
     */
    View contentView2;
    ListView listView2;
    GridView gridView2;
    TextView internetTipView, selectTipView;
    Button localSetButton;

    /**
     * Set only in showMenu, always together. Until the first menu is shown both are null, which is
     * why setSelectedPosition and the message handlers check them before use.
     */
    GridMenuAdapter gridAdapter;
    ListMenuAdapter listAdapter;

    /**
     * De-duplicated menu cache. Every non-empty call to filterUniqueItems overwrites it, and
     * onActivityCreated reuses it to redraw without asking the manager again.
     */
    List<MenuSlideItem> menuItems;
    com.galsaza.action.pandora.PandoraAction pandoraManager;
    /**
     * Assigned in onAttach and never cleared here. getFragmentActivity therefore keeps returning
     * the last host even after getActivity() has become null, which is why the async callbacks
     * that use it still get a value after detach.
     */
    Activity hostActivity;

    /**
     * Casts the stored host without checking it. The host must be a FragmentActivity, or this line
     * throws ClassCastException.
     */
    public FragmentActivity getFragmentActivity() {

        return (FragmentActivity) hostActivity;
    }

    /*
     * 流媒体管理
     */
    private DoubanAction doubanManager = null;

    /**
     * Registers as an observer before any view exists, so menu messages that arrive early still
     * reach update(). onDestroy undoes the registration behind the same AppConfig.albumInfoEnabled
     * check, which keeps every add paired with a delete.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MenuSlideManager.getInstance().addObserver(this);
        if (AppConfig.albumInfoEnabled) {
            AlbumInfoManager.getInstance().addObserver(this);
        }
        pandoraManager = new PandoraAction();
        doubanManager = new DoubanAction();

        // Shared runnable that every service path posts after choosing a page. It acts only when
        // the host is a MusicContentPagersActivity: it shows the home view and hides the center
        // menu, so the newly opened page is not covered by the menu.
        hideLoadingTask = new Runnable() {
            @Override
            public void run() {

                if (getFragmentActivity() instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) getFragmentActivity()).showHome(true);
                    ((MusicContentPagersActivity) getFragmentActivity()).setCenterMenuVisible(false);
                }
            }
        };
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The managers are process-wide singletons. A destroyed fragment left registered would
        // stay reachable from them and go on handling messages against views that are no longer
        // shown.
        MenuSlideManager.getInstance().deleteObserver(this);
        if (AppConfig.albumInfoEnabled) {
            AlbumInfoManager.getInstance().deleteObserver(this);
        }
    }

    /**
     * Stores the activity for getFragmentActivity. Several reply callbacks use that getter instead
     * of getActivity().
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostActivity = activity;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout only on the first call. Later calls first detach the cached root
        // from its old parent, because a view that still has a parent throws when the framework
        // adds it to the new container.
        if (contentView2 == null) {
            contentView2 = inflater.inflate(R.layout.frag_menu_content_left_audiopro, null);
        } else {
            if (contentView2.getParent() != null) {
                ViewGroup parent = (ViewGroup) contentView2.getParent();
                parent.removeView(contentView2);
            }
        }
        // The lookups and the button listener are redone on every call. This also refreshes the
        // internet tip from the current device state each time the view is shown.
        findListView();
        findGridView();
        onRelease();

        return contentView2;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A cached menu is drawn at once. Otherwise requestMenu asks the manager, whose answer
        // arrives later through update() as a TYPE_SUPPORT_MENU message.
        if (menuItems != null && menuItems.size() > 0) {
            showMenu(menuItems);
        } else {
            MenuSlideManager.getInstance().requestMenu();
        }
    }

    /**
     * Tests a service ID against the current device's capability fields, and the decision itself
     * is made by CapabilityChecker.isSupported. With no current device every ID counts as
     * supported, so entries stay clickable before a device is chosen. When devStatus.streamAll is
     * not -1 it replaces streams as the third constructor argument. For example, streams 5 with
     * streamAll 9 builds DeviceCapability(capability, plm_support, 9), while streamAll -1 builds
     * it with 5.
     */
    public boolean isServiceSupported(int serviceID) {
        DeviceItem info = WAApplication.instance.currentDevice;
        if (info == null) {
            return true;
        }

        int capa_a = info.devStatus.streams;
        int capa_b = info.devStatus.plm_support;
        int capa_c = info.devStatus.capability;

        DeviceCapability capability;
        if (info.devStatus.streamAll != -1) {
            capability = new DeviceCapability(capa_c, capa_b, info.devStatus.streamAll);
            if (CapabilityChecker.isSupported(capability, serviceID)) {
                return true;
            }
            return false;
        }
        capability = new DeviceCapability(capa_c, capa_b, capa_a);
        if (CapabilityChecker.isSupported(capability, serviceID)) {
            return true;
        }
        return false;
    }

    /**
     * Dispatches a click by the item's type string, compared case-sensitively. Entries that need
     * the device's login state call a login helper and return. Entries with a fixed page set
     * fragment and fall through to the shared switch at the end. Types with no fragment go to the
     * input-source branch. Most service entries call isServiceSupported first and show
     * showFirmwareOutdatedToast when it fails.
     */
    private void onMenuItemClick(final int selectedItem, ListView listview, MenuSlideItem itemData) {

        // itemData.type must not be null, because every branch below calls equals on it.
        String albumItemState = itemData.type;

        AppLogger.info("FragMenuContentLT onclick:" + albumItemState);
        // This entry is handled before any fragment is prepared and makes no capability check.
        // loginAmazon decides the page from the account link state.
        if (albumItemState.equals("Amazon")) {
            loginAmazon(itemData, selectedItem);
            return;
        }

        // Stays null for every branch that returns early and for types not listed. Only a non-null
        // value reaches the page switch below; null sends the click to the input-source branch.
        FragTabBackBase fragment = null;
        // These four local pages need no device capability check and go straight to the shared
        // switch. The history and search pages are flagged as shown inside the pager before they
        // are attached.
        if (albumItemState.equals("favorite")) {
            fragment = new FragTabFavorite();
        } else if (albumItemState.equals("music")) {
            fragment = new FragTabMyMusicBar();
        } else if (albumItemState.equals("recentPlay")) {
            fragment = new FragTabMusicHistory();
            String title = SkinStrings.get("mymusic_Recently_Played");
            ((FragTabMusicHistory) fragment).setTitle(title);
            ((FragTabMusicHistory) fragment).setInPager(true);
        } else if (albumItemState.equals("search")) {
            fragment = new FragNormalLocalPhoneMusicMainSearch();
            ((FragNormalLocalPhoneMusicMainSearch) fragment).setInPager(true);
        } else if (albumItemState.equals("douban")) {
            if (!isServiceSupported(11)) {
                showFirmwareOutdatedToast();
                return;
            }
            // The selection is marked before the asynchronous login check, so the grid highlights
            // the entry while the device is still answering.
            setSelectedPosition(selectedItem);
            loginDouban();
            return;
        } else if (albumItemState.equals("pandora")) {
            if (!isServiceSupported(21)) {
                showFirmwareOutdatedToast();
                return;
            }
            setSelectedPosition(selectedItem);
            loginPandora();
            return;
        } else if ((albumItemState.equals("TuneIn"))) {
            if (!isServiceSupported(16)) {
                showFirmwareOutdatedToast();
                return;
            }
            fragment = new FragTabRadioTuneMain();
        } else if (albumItemState.equals("newTuneIn")) {
            // Clears TuneInFlags.newTuneInMode before the permission step. loginTuneIn later sets
            // TuneInFlags.preferNewTuneIn from the device state on its own.
            TuneInFlags.newTuneInMode = false;
            requestLocationThenTuneIn(selectedItem);
            return;
        } else if (albumItemState.equals("Ximalaya")) {
            if (!isServiceSupported(15)) {
                showFirmwareOutdatedToast();
                return;
            }

            // Build.VERSION.SDK holds the API level as a string, and the empty-string
            // concatenation only turns it into a String for parseInt. Below level 14 the click
            // does nothing and nothing is highlighted.
            if (Integer.parseInt("" + Build.VERSION.SDK) < 14) {
                return;
            }
            fragment = new FragTabXmlyNewMain();
        } else if (albumItemState.equals("spotify")) {
            if (!isServiceSupported(22)) {
                showFirmwareOutdatedToast();
                return;
            }

            // This entry and Google_Home start another activity, which needs a live host, so a
            // detached fragment ignores the click before the selection is marked.
            if (getActivity() == null) {
                return;
            }

            setSelectedPosition(selectedItem);
            openSpotifyInstructions();
            return;
        } else if (albumItemState.equals("Google_Home")) {

            if (getActivity() == null) {
                return;
            }

            setSelectedPosition(selectedItem);
            openChromecastApp();
            return;
        } else if (albumItemState.equals("light_ctrl")) {
            return;
        } else if (albumItemState.equals("IHeartRadio")) {
            if (!isServiceSupported(17)) {
                showFirmwareOutdatedToast();
                return;
            }
            loginIHeartRadio(selectedItem);
            return;
        } else if (albumItemState.equals("Qingtingfm")) {
            if (!isServiceSupported(14)) {
                showFirmwareOutdatedToast();
                return;
            }
            fragment = new FragQingTingFMMain();
        } else if (albumItemState.equals("tfcard") || albumItemState.equals("downloaded")) {
            return;
        } else if (albumItemState.equals("QQPlayer")) {
            if (!isServiceSupported(3)) {
                showFirmwareOutdatedToast();
                return;
            }

            // Launches the installed app through its package launch intent.
            // getLaunchIntentForPackage returns null when the package is missing or has no
            // launcher activity, and in that case only a toast is shown.
            PackageManager packManager = WAApplication.instance.getApplicationContext().getPackageManager();
            Intent in_qq2 = new Intent();
            Intent in_qq = packManager.getLaunchIntentForPackage("com.tencent.qqmusic");
            if (in_qq != null) {
                startActivity(in_qq);
            } else {
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("content_Find_no_QQMusic__would_like_to_download_"));
            }
            return;
        } else if (albumItemState.equals("TiDal")) {
            if (!isServiceSupported(18)) {
                LogDelegate.info("LPMSTidalUI", "device not support tidal...");
                showFirmwareOutdatedToast();
                return;
            }

            // When TidalAccountHelper.isTidal2Device is false, the device gets FragTidalInit
            // through the shared switch, with its static fromMenu flag set first. Otherwise the
            // click goes to loginTidal, which asks for the account before choosing a page.
            if (!TidalAccountHelper.isTidal2Device(WAApplication.instance.currentDevice, true)) {
                fragment = new FragTidalInit();
                FragTidalInit.fromMenu = true;
            } else {
                PlaylistContext.isDebug = false;
                LogDelegate.info("LPMSTidalUI", "click new TIDAL...");
                loginTidal(selectedItem);
                return;
            }
        } else if (albumItemState.equals("add_musice_service")) {

            // Opens AddMoreServicesActivity, the same screen that localSetButton opens in
            // findGridView.
            getActivity().startActivity(new Intent(getActivity(), AddMoreServicesActivity.class));
            return;

        } else if (albumItemState.equals("vTuner")) {
            // No capability check for this entry; its page opens through the shared switch.
            fragment = new FragTabVTunerMain();
        } else if (albumItemState.equals("Rhapsody")) {
            if (!isServiceSupported(23)) {
                showFirmwareOutdatedToast();
                return;
            }
            // RhapsodyConfig.catalogParam and the two mode flags are static and shared with the
            // next entry. Each entry therefore sets all three before calling openRhapsody; leaving
            // one out would carry the previous entry's catalog or mode into this one.
            RhapsodyConfig.catalogParam = "";
            FragRhapsodyBase.setRhapsodyMode(true);
            RhapsodyMode.setEnabled(true);
            openRhapsody(selectedItem, "Rhapsody");
            return;
        } else if (albumItemState.equals("Aldi Life Muisk")) {
            isServiceSupported(31);
            // Sets the same three statics, with a catalog query parameter and both modes off. It
            // passes a different service name, which openRhapsody forwards to the device query and
            // to saveUserInfo.
            RhapsodyConfig.catalogParam = "&catalog=DE_ALDI_BOLT";
            FragRhapsodyBase.setRhapsodyMode(false);
            RhapsodyMode.setEnabled(false);
            openRhapsody(selectedItem, "AldiLife");
            return;
        } else if (albumItemState.equals("deezer")) {
            // This entry and the next hand off to their login helpers after the capability check.
            // The helpers choose the page from the device reply.
            if (!isServiceSupported(28)) {
                showFirmwareOutdatedToast();
                return;
            }
            loginDeezer(selectedItem);
            return;
        } else if (albumItemState.equals("Qobuz")) {
            if (!isServiceSupported(27)) {
                showFirmwareOutdatedToast();
                return;
            }
            loginQobuz(selectedItem);
            return;
        } else if (albumItemState.equals("deezer") || albumItemState.equals("Rhapsody")) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("To be released soon"));
            return;
        } else if (albumItemState.equals("Prime")) {
            // When the check fails this entry shows its own toast text instead of
            // showFirmwareOutdatedToast.
            if (!isServiceSupported(19)) {
                Toast.makeText(WAApplication.instance.getApplicationContext(), SkinStrings.get("primemusic_primemusic_Sorry__Amazon_Music_can_t_use"), Toast.LENGTH_SHORT).show();
                return;
            }
            loginPrime(selectedItem);
            return;
        }

        // Shared page switch for entries that chose a fragment. It marks the selection, queues
        // hideLoadingTask, clears the back stack and the center menu, then replaces R.id.vfrag
        // without adding to the back stack. The replace is skipped when the host is gone or has no
        // such container, but the selection has already been marked.
        if (fragment != null) {
            setSelectedPosition(selectedItem);
            handler2.postDelayed(hideLoadingTask, 0);
            FragmentSwitcher.reservedHookA();
            FragmentSwitcher.clearBackStack(getActivity());
            FragmentSwitcher.resetCtMenu(getActivity());
            hidePagerLoading();
            if (getFragmentActivity() != null) {
                if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                    FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, fragment, false);
            }
            // Shows the footer again for pages opened here, because the loginAmazon paths hide it
            // with setFooterHidden(true).
            if (!(albumItemState.equals("IHeartRadio") || albumItemState.equals("Rhapsody") || albumItemState.equals("Amazon")))
                FragMenuContentCT.setFooterHidden(getFragmentActivity(), false);

        } else {
            // Source switching entries of the device
            DeviceItem deviceItem = WAApplication.instance.currentDevice;
            // Input-source switching. Each plm_ type maps to a mode string sent through
            // DeviceActions.switchMode, plus a source name stored on devInfoExt so the list can
            // show the new source right away. plm_sperator and any unknown type leave source null,
            // so clicking them changes nothing.
            if (deviceItem != null) {
                String source = null;
                if (albumItemState.equals("plm_sperator")) {
                } else if (albumItemState.equals("plm_line-in")) {
                    DeviceActions.switchMode(deviceItem, "line-in");
                    source = "line-in";
                } else if (albumItemState.equals("plm_bluetooth")) {
                    DeviceActions.switchMode(deviceItem, "bluetooth");
                    source = "bluetooth";
                } else if (albumItemState.equals("plm_udisk")) {
                    // A second click on the USB source is ignored while the play medium is already
                    // songlist-local (compared case-insensitively), so the device is not switched
                    // again into the mode it is already in. The TF card entry below makes the same
                    // check with its own medium name.
                    if (deviceItem.devInfoExt.getDlnaPlayMedium().equalsIgnoreCase("songlist-local")) {
                        return;
                    }
                    DeviceActions.switchMode(deviceItem, "udisk");
                    source = "songlist-local";
                    // Schedules a menu refresh one second after the switch. The usb flag is true
                    // here, so only the TF placeholder can be written.
                    updateStorageResult(true, false);
                } else if (albumItemState.equals("plm_tfcard")) {

                    if (deviceItem.devInfoExt.getDlnaPlayMedium().equalsIgnoreCase("songlist-local_tf")) {
                        return;
                    }

                    DeviceActions.switchMode(deviceItem, "TFcard");
                    source = "songlist-local_tf";
                    updateStorageResult(false, true);
                } else if (albumItemState.equals("plm_rca")) {
                    DeviceActions.switchMode(deviceItem, "RCA");
                    source = "RCA";
                    updateStorageResult(false, true);
                } else if (albumItemState.equals("plm_optical")) {
                    DeviceActions.switchMode(deviceItem, "optical");
                    source = "optical";
                } else if (albumItemState.equals("plm_coaxial")) {
                    DeviceActions.switchMode(deviceItem, "co-axial");
                    // The mode string sent and the stored source name differ here. Only the stored
                    // name is upper-cased below.
                    source = "CO_AXIAL";
                } else if (albumItemState.equals("plm_xlr")) {
                    DeviceActions.switchMode(deviceItem, "XLR");
                    source = "XLR";
                } else if (albumItemState.equals("PLM_HDMI")) {
                    DeviceActions.switchMode(deviceItem, "HDMI");
                    source = "HDMI";
                } else if (albumItemState.equals("PLM_CLOUD_PLAY")) {
                    // Switching to wifi stores "NONE" once upper-cased, so no input source is
                    // marked in the list.
                    DeviceActions.switchMode(deviceItem, "wifi");
                    source = "none";
                }
                // Stores the upper-cased name, for example songlist-local becomes SONGLIST-LOCAL,
                // then calls notifyDataSetChanged on the list adapter so the list redraws with it.
                // A device with no devInfoExt gets the mode switch but no local update.
                if (source != null) {
                    if (deviceItem.devInfoExt != null) {
                        deviceItem.devInfoExt.setDlnaPlayMediumByLocal(source.toUpperCase());
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * After one second, writes a placeholder tfResult for each storage mode that is on but was not
     * the one chosen, then asks MenuSlideManager to rebuild the menu. For example, choosing the TF
     * card passes usb=false and tf=true. With usbMode set the USB placeholder is written, and the
     * TF result is left alone even if tfMode is set.
     */
    private void updateStorageResult(final boolean usb, final boolean tf) {

        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                DeviceItem deviceItem = WAApplication.instance.currentDevice;
                if (deviceItem != null) {
                    if (deviceItem.usbMode && !usb) {
                        deviceItem.tfResult = "AXX+USB+FFF";
                    }
                    if (deviceItem.tfMode && !tf) {
                        deviceItem.tfResult = "AXX+MMC+FFF";
                    }
                }
                MenuSlideManager.getInstance().refreshMenu();
            }
        }, 1000);
    }

    public void showFirmwareOutdatedToast() {
        Toast.makeText(WAApplication.instance.getApplicationContext(), SkinStrings.get("content_Current_version_is_out_of_date__Please_upgrade_your_firmware_"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the pager activity's back stack through MusicContentPagersActivity.clearBackStack. It
     * returns quietly when the fragment is detached, and it casts getActivity(), so the host must
     * be that activity.
     */
    private synchronized void hidePagerLoading() {

        if (getActivity() == null)
            return;

        ((MusicContentPagersActivity) this.getActivity()).clearBackStack();
    }

    /**
     * Binds the widgets from the cached root and sets their texts from SkinStrings, so
     * contentView2 must already be inflated. The internet tip is updated only when a current
     * device exists; otherwise it keeps the visibility it had.
     */
    @Override
    public void findListView() {
        resources = WAApplication.instance.getResources();
        listView2 = (ListView) contentView2.findViewById(R.id.vlist);
        gridView2 = (GridView) contentView2.findViewById(R.id.gview);
        localSetButton = (Button) contentView2.findViewById(R.id.vset_local);
        internetTipView = (TextView) contentView2.findViewById(R.id.vmenu_internet);
        selectTipView = (TextView) contentView2.findViewById(R.id.select_tip);

        selectTipView.setText(SkinStrings.get("content_Select_source_on_speaker"));
        internetTipView.setText(SkinStrings.get("setting_Please_make_sure_you_are_connected_to_the_internet"));

        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null) {
            if (deviceItem.devStatus.isInternetAccessed()) {
                internetTipView.setVisibility(View.GONE);
            } else {
                internetTipView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only wires localSetButton. It reads the field assigned in findListView, so findListView must
     * run first, as onCreateView does.
     */
    @Override
    public void findGridView() {
        localSetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), AddMoreServicesActivity.class));
            }
        });
    }

    /**
     * A Handler created without a Looper binds to the thread that constructs the fragment, so
     * every posted runnable runs there. Most reply callbacks go through it before they touch views
     * or fragments.
     */
    Handler handler2 = new Handler();
    Runnable hideLoadingTask = null;

    /**
     * Index of the highlighted grid entry, or -1 for none. It is kept in a field so showMenu can
     * apply it again after the grid adapter is rebuilt.
     */
    int selectedPosition = -1;
    Resources resources = null;

    /**
     * Called at the end of every onCreateView; here it does nothing.
     */
    @Override
    public void onRelease() {
        noop();
    }

    /**
     * Asks the device for its login state. A reply with isLoginOK saves the returned login details
     * and shows the content page; any other reply or a failure shows the login page. Page changes
     * are posted to handler2, while the loading dialog is closed directly inside the callback.
     */
    private void loginPandora() {
        handler2.postDelayed(hideLoadingTask, 0);
        String strLoading = SkinStrings.get("content_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), true, strLoading);
        pandoraManager.getLoginState(new DlnaServiceProvider.PandoraQueueListener() {
            @Override
            public void onSuccess(final SourceItemPandora result) {

                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        hidePagerLoading();
                        if (result.isLoginOK()) {
                            PandoraLoginSessions.saveLoginInfo(result.Login_username, result.Login_password, result.Http_proxy);
                            FragTabPandoraContent pandoraContentFragment = new FragTabPandoraContent();
                            if (getFragmentActivity() == null)
                                return;
                            FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, pandoraContentFragment, false);
                        } else {
                            PandoraLoginSessions.logout();
                            FragTabPandoraLogin pandoraLoginFragment = new FragTabPandoraLogin();
                            if (getFragmentActivity() == null)
                                return;
                            FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, pandoraLoginFragment, false);
                        }
                    }
                });
                // The dialog is closed right after posting, so it is already gone when the page
                // change runs on the handler.
                WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
            }

            @Override
            public void onFailure(Throwable error) {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        hidePagerLoading();
                        FragTabPandoraLogin pandoraLoginFragment = new FragTabPandoraLogin();
                        if (getFragmentActivity() == null)
                            return;
                        FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, pandoraLoginFragment, false);
                    }
                });

                WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
            }
        });
    }

    /**
     * Shows a loading dialog with a 10-second fallback dismissal, then asks TidalAccountHelper
     * about the account on the current device. User info means a signed-in account and opens the
     * home page. A token alone opens the login page with the token as its login URL. An error only
     * closes the dialog. Each page is wrapped in a new RootFragment stored in
     * TidalAccountHelper.authFragment, replacing the earlier one.
     */
    private void loginTidal(final int selectedItem) {
        String strLoading = SkinStrings.get("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null)
            return;
        // Fallback dismissal for the case where no callback arrives. It is not cancelled when a
        // reply comes, so it always runs ten seconds later.
        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);
        TidalAccountHelper.fetchUserInfo(this.getContext(), WAApplication.instance.currentDevice, new UserInfoCallback() {
            @Override
            public void onUserInfoReceived(final TidalUserInfo info) {
                // 有用户信息了，进入Main页面
                handler2.post(new Runnable() {

                    @Override
                    public void run() {
                        // The selection is marked only once the device answers, unlike loginPrime,
                        // which marks it before sending the request.
                        setSelectedPosition(selectedItem);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hidePagerLoading();
                        TidalAccountHelper.authFragment = new RootFragment();
                        FragTidalHome fragTidalHome = new FragTidalHome();
                        fragTidalHome.setFromMenu(true);
                        TidalAccountHelper.authFragment.setContentFragment(fragTidalHome);
                        // 替换
                        FragmentNavigator.replaceFragment(getActivity(),
                                TidalAccountHelper.authFragment, R.id.vfrag, false);
                        FragMenuContentCT.setHeaderVisible(false);
                    }
                });
                // hideLoadingTask is posted right after the page runnable with zero delay. On the
                // same handler it therefore runs after the page has been replaced.
                handler2.postDelayed(hideLoadingTask, 0);

            }

            @Override
            public void onTokenReceived(final String token) {
                // 没有用户信息，进入LoginPage页面
                handler2.post(new Runnable() {

                    @Override
                    public void run() {
                        setSelectedPosition(selectedItem);
                        WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hidePagerLoading();
                        TidalAccountHelper.authFragment = new RootFragment();
                        FragTidalLogin fragTidalLogin = new FragTidalLogin();
                        fragTidalLogin.setFromMenu(true);
                        fragTidalLogin.setLoginUrl(token);
                        TidalAccountHelper.authFragment.setContentFragment(fragTidalLogin);
                        // 替换
                        FragmentNavigator.replaceFragment(getActivity(),
                                TidalAccountHelper.authFragment, R.id.vfrag, false);
                        FragMenuContentCT.setHeaderVisible(false);

                    }
                });
                handler2.postDelayed(hideLoadingTask, 0);

            }

            @Override
            public void onError(Exception error) {
                // Only logs and closes the dialog. No toast is shown and no selection is marked,
                // so the menu stays as it was.
                error.printStackTrace();
                AppLogger.info("MUZO-UI", "get user info error = " + error.getMessage());
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
            }
        });
    }

    /**
     * Resets PrimeSession.loginChecked, shows the loading dialog with a 10-second fallback, marks
     * the selection early, then asks the device for stored account data under the "Prime" name.
     * The reply leads to one of three pages: the index page with restored tokens, a token login
     * through TokenLoginHelper, or the login page.
     */
    private void loginPrime(final int selectedItem) {
        PrimeSession.loginChecked = false;
        String strLoading = SkinStrings.get("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null) {
            return;
        }

        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 10000);

        setSelectedPosition(selectedItem);
        PrimeAccountApi.getUserInfo(WAApplication.instance.currentDevice, "Prime", new PrimeAccountApi.UserInfoCallback() {
            @Override
            public void onLoggedIn(Object obj) {
                // A uuid shorter than 16 characters is reported through this callback's own
                // onError with code 4, because the first 16 characters are needed below to decrypt
                // the tokens.
                String uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                if (TextUtils.isEmpty(uuid) || uuid.length() < 16) {
                    onError(4, new Exception("uuid error"));
                    return;
                }
                if (obj != null) {
                    DeviceTokenBean deviceTokenBean = (DeviceTokenBean) obj;
                    String loginusername = LogUtils.getLoginUsername(getActivity());
                    AppLogger.info("PRIMELOGIN", "getUserInfo  loginusername: " + loginusername);
                    AppLogger.info("PRIMELOGIN", "getUserInfo  getUsername: " + deviceTokenBean.getUsername());
                    // Tokens from the device are restored only when its username equals the one
                    // saved on the phone. A different or missing username, or no token object at
                    // all, clears the local token and opens the login page for the device uuid, so
                    // one account's tokens are never reused for another account.
                    if (deviceTokenBean.getUsername() != null) {
                        if (deviceTokenBean.getUsername().equals(loginusername)) {
                            AMTokenBean amToken = new AMTokenBean();

                            // The first 16 characters of the device uuid are the key of the stored tokens
                            String sn16 = uuid.substring(0, 16);
                            String refresh_token = LogUtils.decrypt(deviceTokenBean.getRefresh_token(), sn16, getContext());
                            String access_token = LogUtils.decrypt(deviceTokenBean.getToken(), sn16, getContext());

                            amToken.setExpires_in(deviceTokenBean.getExpires_in());
                            amToken.setRefresh_token(refresh_token);
                            amToken.setAccess_token(access_token);

                            // The decrypted tokens are saved together with the device's expiry
                            // value before PrimeIndex is created and placed in R.id.vfrag.
                            LogUtils.saveTokenBean(getActivity(), amToken);
                            PrimeIndex myPrimeFrag = new PrimeIndex();
                            myPrimeFrag.setNodeId(uuid);
                            myPrimeFrag.setTabIndex(R.id.vfrag);
                            FragmentUtils.replace(getFragmentActivity(), R.id.vfrag, myPrimeFrag, false);
                        } else {
                            LogUtils.clearToken();
                            AMLogin amLogin = new AMLogin();
                            amLogin.setFrameId(R.id.vfrag);
                            amLogin.setUuid(uuid);
                            FragmentUtils.replace(getFragmentActivity(), R.id.vfrag, amLogin, false);
                        }
                    } else {
                        LogUtils.clearToken();
                        AMLogin amLogin = new AMLogin();
                        amLogin.setFrameId(R.id.vfrag);
                        amLogin.setUuid(uuid);
                        FragmentUtils.replace(getFragmentActivity(), R.id.vfrag, amLogin, false);
                    }
                } else {
                    LogUtils.clearToken();
                    AMLogin amLogin = new AMLogin();
                    amLogin.setFrameId(R.id.vfrag);
                    amLogin.setUuid(uuid);
                    FragmentUtils.replace(getFragmentActivity(), R.id.vfrag, amLogin, false);
                }
                // Cleanup shared by every branch above: close the dialog, queue hideLoadingTask,
                // clear the pager back stack and hide the header.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                handler2.postDelayed(hideLoadingTask, 0);
                hidePagerLoading();
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onNotLoggedIn() {
                AppLogger.info("PRIMELOGIN", "getUserInfo  未登录 ");
                // With no account on the device, a token saved on the phone is tried through
                // TokenLoginHelper with the device uuid. With none saved, the stored token is
                // cleared and the login page opens.
                AMTokenBean amToken = LogUtils.getTokenBean(getFragmentActivity());
                if (amToken != null) {
                    String uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                    new TokenLoginHelper().login(getFragmentActivity(), R.id.vfrag, uuid, amToken);
                } else {
                    String uuid = WAApplication.instance.currentDevice.devStatus.uuid;
                    LogUtils.clearToken();
                    AMLogin amLogin = new AMLogin();
                    amLogin.setFrameId(R.id.vfrag);
                    amLogin.setUuid(uuid);
                    FragmentUtils.replace(getFragmentActivity(), R.id.vfrag, amLogin, false);
                }
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                handler2.postDelayed(hideLoadingTask, 0);
                hidePagerLoading();
                FragMenuContentCT.setHeaderVisible(false);

            }

            // Also receives the code 4 uuid failure from onLoggedIn. It only closes the dialog and
            // shows a failure toast, leaving the selection that was marked before the request.
            @Override
            public void onError(int ret, Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("primemusic_primemusic_Fail"));

            }
        });
    }

    /**
     * Same shape as loginPandora. The device's reply chooses between the channel page, which
     * receives the reply item, and the login page; a failure clears DoubanSession before showing
     * the login page. Unlike loginPandora, hidePagerLoading runs before the request rather than
     * inside the reply.
     */
    private void loginDouban() {
        hidePagerLoading();
        handler2.postDelayed(hideLoadingTask, 0);
        String strLoading = SkinStrings.get("content_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), true, strLoading);
        doubanManager.getLoginState(WAApplication.instance.currentDevice, new DlnaServiceProvider.DoubanQueueListener() {
            @Override
            public void onSuccess(final SourceItemDouban result) {

                handler2.post(new Runnable() {
                    @Override
                    public void run() {

                        if (result.isLoginOK()) {
                            FragTabDoubanAppChls fragTabDoubanAppChls = new FragTabDoubanAppChls();
                            // The channel page gets the whole reply item, so it can use the login
                            // details the device returned.
                            fragTabDoubanAppChls.setSourceItem(result);
                            FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, fragTabDoubanAppChls, false);
                        } else {
                            FragTabDoubanLogin doubanLoginFragment = new FragTabDoubanLogin();
                            if (getActivity() == null)
                                return;
                            FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, doubanLoginFragment, false);
                        }
                    }
                });

                WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
            }

            @Override
            public void onFailure(Throwable error) {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        DoubanSession.clear();
                        FragTabDoubanLogin doubanLoginFragment = new FragTabDoubanLogin();
                        if (getActivity() == null)
                            return;
                        FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, doubanLoginFragment, false);
                    }
                });

                WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
            }
        });
    }

    /**
     * Called on whichever thread notifies the managers. Menu messages are posted to handler2.
     * Album messages are handled inline on the notifying thread. Skin events call onSkinChanged,
     * which does nothing here. Any other data is ignored.
     */
    @Override
    public void update(Observable observable, Object data) {
        if (handler2 == null)
            return;

        if (data instanceof MessageMenuObject) {
            handler2.post(new Runnable() {

                @Override
                public void run() {
                    handleMenuMessage((MessageMenuObject) data);
                }
            });
        } else if (data instanceof AlbumInfoMessage) {
            handleAlbumInfo((AlbumInfoMessage) data);
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    /**
     * Rebuilds both adapters from the menuItems field rather than from the items argument. For a
     * non-empty message list they are the same list, because filterUniqueItems stores its result
     * there. The grid gets the content-group entries and the list gets the input-source entries.
     * Each click is mapped back through the final filtered list by position, and a stored
     * selectedPosition is applied to the new grid adapter.
     */
    private void showMenu(final List<MenuSlideItem> items) {
        GridMenuAdapter gridAdapter = new GridMenuAdapter(getFragmentActivity());
        // Filtering runs again on the cached list. filterUniqueItems returns the same entries for
        // an already unique list, so calling it twice is harmless.
        List<MenuSlideItem> listGrid = filterUniqueItems(menuItems);
        listGrid = filterContentGroup(listGrid);
        gridAdapter.setItems(listGrid);
        gridView2.setAdapter(gridAdapter);
        final List<MenuSlideItem> finalGridItems = listGrid;
        gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The click position indexes the filtered grid list, not menuItems. The grid and
                // the list can therefore both report position 0 for different entries.
                onMenuItemClick(position, null, finalGridItems.get(position));
            }
        });
        this.gridAdapter = gridAdapter;

        ListMenuAdapter listAdapter = new ListMenuAdapter(getFragmentActivity());
        List<MenuSlideItem> listSource = filterUniqueItems(menuItems);
        listSource = filterPlmSwitchGroup(listSource);
        // The select-source hint is hidden when the device offers no input source to pick.
        if (listSource.size() == 0){
            selectTipView.setVisibility(View.GONE);
        }else {
            selectTipView.setVisibility(View.VISIBLE);
        }
        listAdapter.setItems(listSource);
        listView2.setAdapter(listAdapter);
        final List<MenuSlideItem> finalListSource = listSource;
        listView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                onMenuItemClick(position, listView2, finalListSource.get(position));
            }
        });
        this.listAdapter = listAdapter;

        // Only the grid gets its highlight restored after a rebuild. A click on a list entry never
        // sets selectedPosition through the input-source branch.
        if (selectedPosition != -1) {
            gridAdapter.setSelectedIndex(selectedPosition);
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Reacts to four message types. TYPE_SUPPORT_MENU rebuilds everything and drops the highlight.
     * TYPE_UUID_CHANGED only drops the grid highlight. TYPE_SUPPORT_PLM_CHANGED rebuilds only the
     * source list and keeps the grid highlight. TYPE_INTERNET_CHANGED toggles the internet tip.
     * Any other type is ignored.
     */
    private void handleMenuMessage(final MessageMenuObject message) {

        if (message == null) {
            return;
        }

        if (message.getType() == MessageMenuType.TYPE_SUPPORT_MENU) {
            if (handler2 == null) {
                return;
            }
            // Posted again even though update() already runs this on handler2, so the rebuild
            // happens one message later on the same thread.
            handler2.post(new Runnable() {

                @Override
                public void run() {
                    List<MenuSlideItem> items = (List) message.getMessage();
                    items = filterUniqueItems(items);
                    selectedPosition = -1;
                    showMenu(items);
                }
            });
        } else if (message.getType() == MessageMenuType.TYPE_UUID_CHANGED) {
            // A device change clears the highlight without rebuilding the menu. The new device's
            // menu is expected to arrive as a separate TYPE_SUPPORT_MENU message.
            if (gridAdapter != null) {
                selectedPosition = -1;
                gridAdapter.setSelectedIndex(selectedPosition);
                gridAdapter.notifyDataSetChanged();
            }
        } else if (message.getType() == MessageMenuType.TYPE_SUPPORT_PLM_CHANGED) {
            if (listAdapter != null) {
                // Copies the current grid highlight into the field before the list is rebuilt, so
                // a later showMenu restores it. showMenu sets gridAdapter together with
                // listAdapter, so it is non-null here.
                this.selectedPosition = gridAdapter.getSelectedIndex();
                List<MenuSlideItem> items = (List) message.getMessage();
                items = filterUniqueItems(items);
                final List<MenuSlideItem> finalListSource = filterPlmSwitchGroup(items);
                listAdapter.setItems(finalListSource);
                // The click listener must be replaced as well. The old one captured the previous
                // filtered list, and positions would otherwise map to stale entries.
                listView2.setOnItemClickListener((parent, view, position, id) ->
                        onMenuItemClick(position, listView2, finalListSource.get(position)));
                listAdapter.setSelectedIndex(-1);
                listAdapter.notifyDataSetChanged();
            }
        } else if (message.getType() == MessageMenuType.TYPE_INTERNET_CHANGED) {
            if (handler2 == null) {
                return;
            }

            DeviceItem deviceItem = WAApplication.instance.currentDevice;
            if (deviceItem == null) {
                return;
            }

            // The internet state is read now, on the calling thread; only the view change is
            // posted to the handler.
            final boolean isInternetAccessed = deviceItem.devStatus.isInternetAccessed();
            handler2.post(new Runnable() {

                @Override
                public void run() {
                    if (isInternetAccessed) {
                        internetTipView.setVisibility(View.GONE);
                    } else {
                        internetTipView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void noop() {
    }

    @Override
    public void onSkinChanged() {
    }

    /**
     * Records the index even when no grid adapter exists yet, so showMenu can apply it later. The
     * index is applied to the grid adapter whichever view was clicked.
     */
    private void setSelectedPosition(int position) {
        this.selectedPosition = position;
        if (gridAdapter == null) {
            return;
        }
        gridAdapter.setSelectedIndex(position);
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Only the search message type has an effect, and it clears the pager back stack. The flag
     * check repeats the one that guards registration in onCreate.
     */
    private void handleAlbumInfo(AlbumInfoMessage message) {
        if (!AppConfig.albumInfoEnabled) {
            return;
        }

        if (message.getType() == MessageAlbumType.TYPE_SEARCH_DOSSTINGBA_MUSICS) {
            hidePagerLoading();
        }
    }

    /**
     * Returns null when no device is current. loginIHeartRadio and loginQobuz stop at that point
     * without showing anything.
     */
    private DeviceInfoExt getCurrentDeviceInfoExt() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem != null) {
            return deviceItem.devInfoExt;
        }
        return null;
    }

    /**
     * Keeps the first item of each type in the original order and skips null items; for example
     * types [a, b, a, null, c] give [a, b, c]. TextUtils.equals treats two null types as equal.
     * The result is also stored in menuItems, and showMenu relies on that. A null or empty input
     * is returned unchanged and leaves menuItems as it was. The nested scan is quadratic in the
     * list size.
     */
    private List<MenuSlideItem> filterUniqueItems(List<MenuSlideItem> menuItems) {

        if (menuItems != null && menuItems.size() > 0) {
            List<MenuSlideItem> items = new ArrayList<MenuSlideItem>();
            int size = menuItems.size();
            for (int i = 0; i < size; i++) {
                MenuSlideItem item = menuItems.get(i);
                if (item == null) {
                    continue;
                }

                // 查询是否已存在，若已存在则不做处理
                boolean isExisted = false;
                // Linear search over the items kept so far. The first occurrence of a type wins,
                // so later duplicates with other fields are dropped.
                for (int j = 0; j < items.size(); j++) {
                    MenuSlideItem existItem = items.get(j);
                    if (existItem != null && TextUtils.equals(item.type, existItem.type)) {
                        isExisted = true;
                        break;
                    }
                }

                if (!isExisted) {
                    items.add(item);
                }
            }

            this.menuItems = items;
            return items;
        }
        return menuItems;
    }

    /**
     * Keeps only TYPE_CONTENT_GROUP items, in order, and returns a null or empty input as it is.
     * It reads slideGroup on every item without a null check, so it must run after
     * filterUniqueItems, which removes null items.
     */
    private List<MenuSlideItem> filterContentGroup(List<MenuSlideItem> menuItems) {

        if (menuItems != null && menuItems.size() > 0) {
            List<MenuSlideItem> items = new ArrayList<MenuSlideItem>();
            int size = menuItems.size();
            for (int i = 0; i < size; i++) {
                MenuSlideItem item = menuItems.get(i);
                if (item.slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_CONTENT_GROUP) {
                    items.add(item);
                }
            }

            return items;
        }
        return menuItems;
    }

    /**
     * Same rule as filterContentGroup, for TYPE_PLM_SWITCHMODE_GROUP items. Its result feeds the
     * source list and decides whether the select hint is visible.
     */
    private List<MenuSlideItem> filterPlmSwitchGroup(List<MenuSlideItem> menuItems) {

        if (menuItems != null && menuItems.size() > 0) {
            List<MenuSlideItem> items = new ArrayList<MenuSlideItem>();
            int size = menuItems.size();
            for (int i = 0; i < size; i++) {
                MenuSlideItem item = menuItems.get(i);
                if (item.slideGroup == MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP) {
                    items.add(item);
                }
            }

            return items;
        }
        return menuItems;
    }

    // //////// IHeartRadio直接登录 /////////////////
    private void loginIHeartRadio(final int selectedItem) {
        // The device info is read first because its uuid is needed to save the user. With no
        // current device nothing happens and no dialog is shown. The device's reply message
        // chooses the page: Auto_Define saves the user and opens the private main page, while not
        // login and action timeout open the index page. Any other message leaves the page
        // unchanged. The fallback dismissal here is 20 seconds.
        DeviceInfoExt info = getCurrentDeviceInfoExt();

        final DeviceInfoExt finalinFo = info;

        if (finalinFo == null)
            return;

        String strLoading = SkinStrings.get("content_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null) {
            return;
        }
        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        IHeartRadioAction.getInstance().getUserInfo(WAApplication.instance.currentDevice, "iHeartRadio", new IHeartRadioAction.IHeartRadioCallback() {
            @Override
            public void onSuccess(final NIHeartRadioGetUserInfoItem item) {
                AppLogger.info("MUZO-UI", "IHEART_NEW 从盒子获取用户信息成功！！！");

                // The dialog is closed before the page runnable is posted, and it is closed even
                // when the message matches no branch.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                if (handler2 == null) {
                    return;
                }

                handler2.post(new Runnable() {
                    @Override
                    public void run() {

                        IHeartRadioBase needNext = null;

                        IHeartItemInfo itemInfo = new IHeartItemInfo(getFragmentActivity(), R.id.vfrag, 0);

                        if (item.msg.equals("Auto_Define")) {
                            AppLogger.info("MUZO-UI", "IHEART_NEW " + "盒子已经有iHeartRadio用户登录！！！"
                                    + "      msg: " + item.msg + "  customRadio: " + item.customRadio + ", name: " + item.name + ", profileId: " + item.profileId);
                            needNext = new NFragPrivateMainContent();
                            String ipUuid = finalinFo.getDeviceUUID();

                            IHeartRadioUserManager.getInstance().saveUserInfo(item, ipUuid);

                            // 给Fragment传递数据
                            ((NFragPrivateMainContent) needNext).setItemInfo(itemInfo);
                        } else if (item.msg.equals("not login")) {
                            AppLogger.info("MUZO-UI", "IHEART_NEW " + "盒子没有iHeartRadio用户登录！！！");
                            needNext = new NFragTabIndexPage();

                            ((NFragTabIndexPage) needNext).setItemInfo(itemInfo);

                        } else if (item.msg.equals("action timeout")) {
                            AppLogger.info("MUZO-UI", "IHEART_NEW " + "用户登录超时！！！");
                            needNext = new NFragTabIndexPage();

                            ((NFragTabIndexPage) needNext).setItemInfo(itemInfo);
                        }

                        if (needNext == null)
                            return;

                        // Same sequence as the shared switch in onMenuItemClick, so the page is
                        // opened with a cleared back stack and reset center menu.
                        setSelectedPosition(selectedItem);
                        handler2.postDelayed(hideLoadingTask, 0);
                        FragmentSwitcher.reservedHookA();
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hidePagerLoading();
                        if (getFragmentActivity() != null) {
                            if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                                FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, needNext, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                AppLogger.info("MUZO-UI", "IHEART_NEW 从盒子获取用户信息失败！！！");

                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // A failure shows a toast, and the selection and current page stay unchanged.
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("iheartradio_Fail"));
                return;
            }
        });
    }

    /**
     * Shared by the two catalog entries. serviceName goes to the device query and, with the device
     * uuid, to saveUserInfo. Auto_Define saves the user and opens the main page; action timeout
     * and not login open the login page. Before replacing the page it only calls hidePagerLoading
     * and does not call FragmentSwitcher.clearBackStack or resetCtMenu.
     */
    private void openRhapsody(final int selectedItem, final String serviceName) {
        String strLoading = SkinStrings.get("content_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null)
            return;
        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);
        RhapsodyAction.getInstance().getUserInfo(WAApplication.instance.currentDevice.uuid, serviceName, new RhapsodyAction.RhapsodyCallback() {
            @Override
            public void onSuccess(final RhapsodyGetUserInfoItem item) {
                AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (handler2 == null) {
                    return;
                }
                handler2.post(new Runnable() {
                    @Override
                    public void run() {

                        FragRhapsodyBase needNext = null;

                        // Any other message leaves needNext null, so the runnable returns without
                        // changing the page or the selection.
                        if (item.msg.equals("Auto_Define")) {
                            AppLogger.info("MUZO-UI", "RHAPSODY " + "盒子已经有RHAPSODY用户登录！！！"
                                    + "      msg: " + item.toString());
                            RhapsodyAccountManager.getInstance().saveUserInfo(item, WAApplication.instance.currentDevice.uuid, serviceName);
                            needNext = new FragRhapsodyMainContent();
                        } else if (item.msg.equals("action timeout")) {
                            AppLogger.info("MUZO-UI", "RHAPSODY " + "用户登录超时！！！");
                            needNext = new FragRhapsodyLogin();
                        } else if (item.msg.equals("not login")) {
                            AppLogger.info("MUZO-UI", "RHAPSODY " + "盒子没有RHAPSODY用户登录！！！");
                            needNext = new FragRhapsodyLogin();
                        }

                        if (needNext == null)
                            return;

                        setSelectedPosition(selectedItem);
                        handler2.postDelayed(hideLoadingTask, 0);
                        hidePagerLoading();
                        if (getFragmentActivity() != null) {
                            if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                                FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, needNext, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息失败！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("napster_Fail"));
                return;
            }
        });
    }

    /**
     * Same dialog and 20-second fallback as openRhapsody, but with no device check before the
     * query. Auto_Define saves the account and opens the main page, and not login opens the login
     * page. Action timeout leaves needNext null, so only the dialog closes.
     */
    private void loginDeezer(final int selectedItem) {

        String strLoading = SkinStrings.get("playview_Loading____");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null)
            return;
        handler2.postDelayed(new Runnable() {

            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        DeezerLogoutService.getInstance().getUserInfo("Deezer", new DeezerLogoutService.DeezerLogoutCallback() {
            @Override
            public void onSuccess(final DeezerUserInfoItem item) {
                AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息成功！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (handler2 == null) {
                    return;
                }

                handler2.post(new Runnable() {
                    @Override
                    public void run() {

                        FragDeezerBase needNext = null;

                        if (item.msg.equals("Auto_Define")) {
                            AppLogger.info("MUZO-UI", "Deezer " + "盒子已经有Deezer用户登录！！！"
                                    + "      msg: " + item.toString());
                            AccountManager.getInstance().saveUserInfo(item);
                            needNext = new FragDeezerMainContent();
                        } else if (item.msg.equals("action timeout")) {
                            AppLogger.info("MUZO-UI", "Deezer " + "用户登录超时！！！");
                            needNext = null;
                        } else if (item.msg.equals("not login")) {
                            AppLogger.info("MUZO-UI", "Deezer " + "盒子没有Deezer用户登录！！！");
                            needNext = new FragDeezerLogin();
                        }

                        if (needNext == null)
                            return;

                        setSelectedPosition(selectedItem);
                        handler2.postDelayed(hideLoadingTask, 0);
                        hidePagerLoading();
                        if (getFragmentActivity() != null) {
                            if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                                FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, needNext, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                AppLogger.info("MUZO-UI", "RHAPSODY 从盒子获取用户信息失败！！！");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("napster_Fail"));
                return;
            }
        });
    }

    /**
     * Returns without any dialog when there is no handler or no current device. Any reply other
     * than not login counts as logged in and saves the user for the device. The page switch then
     * follows the same steps as the shared path in onMenuItemClick.
     */
    private void loginQobuz(final int selectedItem) {
        if (handler2 == null) {
            return;
        }
        final DeviceInfoExt finalInfo = getCurrentDeviceInfoExt();
        if (finalInfo == null) {
            return;
        }

        // The fallback dismissal is queued before the dialog is shown a few lines below; both
        // happen synchronously, so the fallback still comes 20 seconds after the dialog appears.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        DlnaServiceProvider dlna = WAApplication.instance.getCurrentService();

        if (dlna == null) {
            WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
        }

        String strLoading = SkinStrings.get("content_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), true, strLoading);
        QobuzApi.getUserInfo(dlna, "Qobuz", new QobuzApi.UserInfoCallback() {
            @Override
            public void onSuccess(final QobuzGetUserInfoItem item) {
                WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
                if (handler2 == null) {
                    return;
                }
                handler2.post(new Runnable() {
                    @Override
                    public void run() {

                        FragQobuzBase fragment;
                        // Only the exact message not login leads to the login page. Every other
                        // message, timeouts included, opens the main content page.
                        if (item.msg.equals("not login")) {
                            fragment = new FragQobuzLogin();
                        } else {
                            fragment = new FragQobuzMainContent();
                            QobuzLocalStore.getInstance().saveUserInfoForDevice(item);
                        }

                        setSelectedPosition(selectedItem);
                        handler2.postDelayed(hideLoadingTask, 0);
                        FragmentSwitcher.reservedHookA();
                        FragmentSwitcher.clearBackStack(getActivity());
                        FragmentSwitcher.resetCtMenu(getActivity());
                        hidePagerLoading();
                        if (getFragmentActivity() != null) {
                            if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                                FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, fragment, false);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                // A failure logs the message and posts a centered toast; the dialog is closed
                // directly from the callback.
                AppLogger.info("MUZO-UI", "getUserInfo: " + error.getMessage());
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        WAApplication.instance.showToastWithDuration(getActivity(), true, SkinStrings.get("content_Fail"), Gravity.CENTER);
                    }
                });
                WAApplication.instance.toggleLoadingDialog(getFragmentActivity(), false, null);
            }
        });


    }

    //////////////////////////////////////////spotify调出方法//////////////////////////////////////////////////
    private void openSpotifyInstructions() {
        if (getActivity() == null)
            return;

        // Opens ContainerActivity with the page tag in the FRAGMENT_TAG extra. The menu stays as
        // it is underneath.
        final Intent intent = new Intent(getFragmentActivity(), ContainerActivity.class);
        intent.putExtra("FRAGMENT_TAG", "spotify_instructions");
        startActivity(intent);
    }

    //////////////////////////////////////////Chromecast调出方法//////////////////////////////////////////////////
    private Intent getChromecastIntent() {
        // Returns null when the companion app is not installed or has no launchable activity.
        // openChromecastApp uses that to choose between launching the app and opening a web page
        // for it.
        WAApplication app = WAApplication.instance;
        PackageManager pm = app.getApplicationContext().getPackageManager();

        return pm.getLaunchIntentForPackage("com.google.android.apps.chromecast.app");
    }

    private void openChromecastApp() {
        Intent intent = getChromecastIntent();
        if (intent != null) {
            startActivity(intent);
            // The host activity is finished after the other app is launched. The web-page path
            // does not finish it.
            getActivity().finish();
        } else {
            String url = "https://play.google.com/store/apps/details?id=com.google.android.apps.chromecast.app";
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            startActivity(i);
        }
    }
    //////////////////////////////////////////Amazon调出方法//////////////////////////////////////////////////

    private void loginAmazon(final MenuSlideItem selectItem, final int selectedItem) {
        // Asks AmazonAccountManager about the device's account link, with the usual loading dialog
        // and 20-second fallback. Not linked opens a ready-info page; a loaded profile opens a
        // splash page carrying that profile; linked goes to showAmazonPage. Each of these hides
        // the footer, which the shared path in onMenuItemClick shows again. A null profile only
        // closes the dialog.
        final DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null)
            return;

        String strLoading = SkinStrings.get("content_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null) {
            return;
        }

        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 20000);

        AmazonAccountManager.linkAccount(deviceItem, new AmazonAccountCallback() {
            @Override
            public void onNotLinked() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                FragAmazonAlexaReadyInfo fragMenuAlexa = new FragAmazonAlexaReadyInfo();
                DataInfo info = new DataInfo();
                info.deviceItem = WAApplication.instance.currentDevice;
                info.frameId = R.id.vfrag;
                fragMenuAlexa.setDataInfo(info);


                // hideLoadingTask is posted before the page runnable, so here it runs first, which
                // is the reverse of the order used in loginTidal and loginPrime.
                handler2.post(hideLoadingTask);

                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedPosition(selectedItem);
                        hidePagerLoading();
                        FragMenuContentCT.setFooterHidden(getFragmentActivity(), true);
                        if (getFragmentActivity() != null) {
                            if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                                FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, fragMenuAlexa, false);
                        }
                    }
                });
            }

            @Override
            public void onProfileLoaded(AlexaProfileInfo profileInfo) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                if (profileInfo == null) {
                    return;
                }

                FragAlexaSplash fragAlexaSplash = new FragAlexaSplash();
                DataInfo info = new DataInfo();
                info.deviceItem = WAApplication.instance.currentDevice;
                info.frameId = R.id.vfrag;
                fragAlexaSplash.setDataInfo(info);
                fragAlexaSplash.setProfileInfo(profileInfo);
                handler2.post(hideLoadingTask);

                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        setSelectedPosition(selectedItem);
                        hidePagerLoading();
                        FragMenuContentCT.setFooterHidden(getFragmentActivity(), true);
                        FragMenuContentCT.setHeaderVisible(false);
                        if (getFragmentActivity() != null) {
                            if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                                FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, fragAlexaSplash, false);
                        }
                    }
                });

            }

            @Override
            public void onLinked() {
                // The DataInfo is filled in the callback, but the page is created only inside the
                // posted runnable, on the handler's thread.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                DataInfo info = new DataInfo();
                info.deviceItem = WAApplication.instance.currentDevice;
                info.frameId = R.id.vfrag;
                handler2.post(hideLoadingTask);

                handler2.post(() -> {
                    showAmazonPage(deviceItem, info, selectedItem);
                });
            }

            private void showAmazonPage(DeviceItem deviceItem, DataInfo info, int selectedItem){
                Fragment fragment = null;
                // Devices whose project name starts with AudioPro_C5_Alexa get the logout page,
                // and all others get the voice page. Both pages receive the same DataInfo.
                if (deviceItem.project.startsWith("AudioPro_C5_Alexa")) {
                    fragment = new FragAmazonLogout();
                    ((FragAmazonLogout) fragment).setDataInfo(info);

                } else {
                    fragment = new FragAmazonVoice();
                    ((FragAmazonVoice) fragment).setDataInfo(info);
                }

                setSelectedPosition(selectedItem);
                hidePagerLoading();
                FragMenuContentCT.setFooterHidden(getFragmentActivity(), true);
                if (getFragmentActivity() != null) {
                    if (getFragmentActivity().findViewById(R.id.vfrag) != null)
                        FragmentSwitcher.replaceFragment(getFragmentActivity(), R.id.vfrag, fragment, false);
                }
            }

            @Override
            public void onError(Exception e) {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("alexa_Fail"));
                return;
            }
        });

    }

    //////////////////////////////////////////tunein调出方法//////////////////////////////////////////////////
    private void loginTuneIn() {
        // Shows the dialog with a 10-second fallback, sets TuneInFlags.preferNewTuneIn,
        // initialises TuneInHelper, saves the device uuid, then posts the account query. This
        // order matters: the helper is initialised and the uuid saved before loginTuneInService
        // runs.
        String strLoading = SkinStrings.get("setting_Please_wait");
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, strLoading);
        if (handler2 == null)
            return;

        handler2.postDelayed(() -> {
            dismissLoading();
        }, 10000);

        DeviceItem device = WAApplication.instance.currentDevice;

        // preferNewTuneIn is true when AppConfig.newTuneInDisabled is off and there is no device,
        // no devStatus, or a non-empty new_tunein_preset_and_alarm. For example, with the flag off
        // a value of "1" gives true and an empty value gives false. With the flag on it is always
        // false.
        if (!AppConfig.newTuneInDisabled && (device == null || device.devStatus == null
                || !TextUtils.isEmpty(device.devStatus.new_tunein_preset_and_alarm))) {
            TuneInFlags.preferNewTuneIn = true;
        } else {
            TuneInFlags.preferNewTuneIn = false;
        }

        TuneInHelper.init(getFragmentActivity());

        String uuid = "";
        // With no device the toast is shown, but the loading dialog stays until the 10-second
        // fallback hides it.
        if (device == null) {
            WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("newtuneIn_Fail"));
            return;
        } else {
            uuid = device.devStatus.uuid;
            // An empty uuid is saved as "unknow", but the original, possibly empty, value is what
            // the posted query and the saved tokens receive.
            String savedUuid = TextUtils.isEmpty(uuid) ? "unknow" : uuid;

            TuneInTextUtil.saveUuid(getFragmentActivity(), savedUuid);
        }

        hidePagerLoading();
        DeviceItem finalDevice = device;
        String finalUuid = uuid;
        handler2.post(() -> {
            loginTuneInService(finalDevice, finalUuid);
        });
    }

    private void dismissLoading() {
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }

    /**
     * Asks the device for the account under the newTuneIn name. If logged in, any token object in
     * the reply is saved under the uuid, with cast or save errors only printed, and the page
     * opens. If not logged in, the local token is reset and the login cleared, and showTuneInHome
     * runs from the clearLogin callback.
     */
    private void loginTuneInService(DeviceItem device, String uuid) {
        TuneInAccountApi.getUserInfo(device, "newTuneIn", new TuneInAccountApi.Callback() {

            @Override
            public void onLoggedIn(Object obj) {
                AppLogger.debug("LOGIN_TAG", "已登录");
                DeviceTokenBean deviceToken = null;
                if (obj != null) {
                    try {
                        deviceToken = (DeviceTokenBean) obj;
                        TuneInHelper.saveToken(getActivity(), uuid, deviceToken.getToken(), deviceToken.getRefresh_token(), deviceToken.getExpires_in());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                TuneInHelper.openTuneIn(getFragmentActivity(), false, uuid, "other");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                handler2.postDelayed(hideLoadingTask, 0);
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onNotLoggedIn() {
                AppLogger.debug("LOGIN_TAG", "未登录");
                TuneInTextUtil.resetToken(getFragmentActivity(), "");
                // The page opens only after clearLogin calls back, so the stored TuneIn text is
                // cleared and the uuid written again after the login state is gone.
                TuneInHelper.clearLogin(getFragmentActivity(), false, () -> {
                    showTuneInHome(uuid);
                });
            }

            private void showTuneInHome(String uuid) {
                TuneInTextUtil.clear(getFragmentActivity());
                TuneInTextUtil.saveUuid(getFragmentActivity(), uuid);
                TuneInHelper.openTuneIn(getFragmentActivity(), false, uuid, "other");
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, "");
                handler2.postDelayed(hideLoadingTask, 0);
                FragMenuContentCT.setHeaderVisible(false);
            }

            @Override
            public void onError(int nErrorCode, Exception exception) {
                // An error closes the dialog and shows a toast. The selection marked in
                // requestLocationThenTuneIn stays.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                WAApplication.instance.showToast(getActivity(), true, SkinStrings.get("newtuneIn_Fail"));
                AppLogger.debug("LOGIN_TAG", "获取登录信息失败");
            }
        });
    }

    /**
     * Marks the selection first, whatever happens next. On API 23 and later, both coarse and fine
     * location must already be granted to go straight to loginTuneIn; otherwise both are requested
     * with request code 1 and onRequestPermissionsResult continues. Older levels grant permissions
     * at install time, so they go straight on.
     */
    private void requestLocationThenTuneIn(int selectedItem) {
        setSelectedPosition(selectedItem);

        if (android.os.Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                AppLogger.info("Location", "FragMenuAudioproLT:requestLocationPermison: authorized");
                loginTuneIn();
            } else {
                AppLogger.info("Location", "FragMenuAudioproLT:requestLocationPermison: notDetermined");

                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        } else {
            loginTuneIn();
        }
    }

    /**
     * Request code 1 is the one requestLocationThenTuneIn uses. For that code loginTuneIn runs
     * whether or not the user granted the permissions, and the grantResults check after it does
     * not change that path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {
            loginTuneIn();
        }

        if (grantResults == null || grantResults.length <= 0) {
            return;
        }
    }
}
