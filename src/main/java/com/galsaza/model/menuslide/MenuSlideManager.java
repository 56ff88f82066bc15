/*
 * Builds the slide-out menu for the current speaker and pushes it, along with other UI events, to
 * observers as MessageMenuObject messages. updateUuid drives the flow. A new device marks the menu
 * pending, reloads the play-mode state and rebuilds the service items. That rebuild goes through
 * refreshLocalMusic and refreshServiceItems, which ends in notifyFullMenu. The full menu joins the
 * base items, the service items, extra entries chosen by AppConfig and device status, and the
 * input-source items from getPlmMenuItems. One ReentrantLock guards serviceItems and serialises
 * every notification, so rebuilds and sends running on different threads do not interleave.
 */
package com.galsaza.model.menuslide;

import android.content.Intent;
import android.text.TextUtils;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MenuSlideItem;
import com.galsaza.model.PlayQueueMessage;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.capability.DeviceCapability;
import com.galsaza.model.playmode.PlayModeState;
import com.galsaza.model.local_music.MusicSourceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.mcu.jabees.MCUJabeesCommandStatus;
import com.galsaza.utils.mcu.loogwood.MCUCommandStatus;
import com.galsaza.utils.mcu.youzhuan.MCUYZHCommandStatus;
import com.galsaza.view.pagesmsccontent.FragMenuContentLT;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each notify method calls setChanged before notifyObservers, because java.util.Observable
 * delivers nothing unless its changed flag is set. Observers run on the caller's thread while the
 * lock is held.
 */
public class MenuSlideManager extends Observable {
    /**
     * Holder idiom: the instance is created on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        public static MenuSlideManager instance = new MenuSlideManager();
    }

    public static MenuSlideManager getInstance() {
        return MenuSlideManager.SingletonHolder.instance;
    }

    private MenuSlideManager() {
    }

    /**
     * The device id last passed to updateUuid. previousUuid keeps the id before it, so the two can
     * be compared to tell a device switch from a repeat.
     */
    private String uuid;
    private String previousUuid;
    private String addMoreServicesTitle;
    /**
     * Rebuilt by refreshServiceItems and read by notifyFullMenu and notifyPlmChanged, always while
     * holding lock.
     */
    private List<MenuSlideItem> serviceItems = new ArrayList<MenuSlideItem>();
    /**
     * Reentrant, so refreshServiceItems can call notifyFullMenu while it already holds the lock;
     * the hold count rises to 2 and then falls back.
     */
    private ReentrantLock lock = new ReentrantLock();
    /**
     * Set to true on a device switch and to false on a repeat of the same id. Outside updateUuid
     * it changes only through setPending.
     */
    private boolean pending = false;
    /**
     * Set by requestMenu and cleared by close; read only through isOpened.
     */
    private boolean opened = false;
    /**
     * Play mode of the current device, refreshed by loadPlmState each time the uuid changes.
     */
    PlayModeState plmState = new PlayModeState();

    public PlayModeState getPlmState() {
        return plmState;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    /**
     * First call with uuid A: both ids become A, pending becomes true and the change path runs.
     * Calling again with A sends TYPE_UUID_SAME_DISPLAY and clears pending. Calling then with B
     * sets previousUuid to A and runs the change path. A null first argument leaves uuid null, so
     * the next call takes the first-call branch again.
     */
    public void updateUuid(String uuid) {
        if (this.uuid == null) {
            this.uuid = uuid;
            this.previousUuid = uuid;
            this.setPending(true);
            loadPlmState();
            handleUuidChange();
        } else {
            previousUuid = this.uuid;
            this.uuid = uuid;
            if (previousUuid.equals(this.uuid)) {
                this.setPending(false);
                notifyUuidSame();
            } else {
                this.setPending(true);
                loadPlmState();
                notifyUuidChanged();
            }
        }
        // Runs on every path, so a device change sends TYPE_INTERNET_CHANGED twice, because
        // notifyUuidChanged also sends it.
        notifyInternetChanged();
    }

    /**
     * If no known device matches the new uuid, plmState keeps its previous play mode.
     */
    private void loadPlmState() {
        DeviceItem currentDevice = UpnpDeviceManager.getInstance().findDeviceByUuid(this.uuid);
        if (currentDevice != null) {
            plmState.setPlayMode(CapabilityChecker.parsePlayMedium(currentDevice.devInfoExt.getDlnaPlayMedium()));
        }
    }


    /**
     * Returns a new list on each call, in this order: search, favorites, my music, the Xiaodu
     * item, each gated by its AppConfig flag. A trailing separator is added only when a current
     * device exists.
     */
    public List<MenuSlideItem> getBaseMenuItems() {
        List<MenuSlideItem> list = new ArrayList<MenuSlideItem>();
        String slideMenuTileSearch = SkinStrings.getString("search_Search");
        String slideMenuTileFavourite = SkinStrings.getString("favorite_Favorites");

        String slideMenuTileMymusic = SkinStrings.getString("mymusic_My_Music");


        if (!AppConfig.hideSearch) {
            MenuSlideItem item0 = new MenuSlideItem(R.drawable.select_icon_menu_search, slideMenuTileSearch, "search");
            list.add(item0);
        }

        if (!AppConfig.hideFavorite) {
            MenuSlideItem item1 = new MenuSlideItem(R.drawable.select_icon_menu_favorite, slideMenuTileFavourite, "favorite");
            list.add(item1);
        }
        if (!AppConfig.hideMyMusic) {
            MenuSlideItem item2 = new MenuSlideItem(R.drawable.select_icon_menu_mymusic, slideMenuTileMymusic, "music");
            list.add(item2);
        }

        //添加小度之家
        if (AppConfig.showXiaoduHome) {
            MenuSlideItem item = new MenuSlideItem(R.drawable.select_icon_menu_xiaodu, "小度之家", "BaiduWithXiaodu");
            list.add(item);
        }

        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return list;
        }

        if (AppConfig.showBaseSeparator) {
            MenuSlideItem sepMenuItem = new MenuSlideItem(R.drawable.icon_menu_plm_line, "beautiful_dividing_line", "plm_sperator");
            sepMenuItem.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP);
            list.add(sepMenuItem);
        }

        return list;
    }

    /**
     * Returns null when hidePlmMenu is set, and callers test for that. Returns an empty list when
     * there is no current device. Otherwise it returns a leading separator followed by the
     * supported input-source items, in the order of mListPlmList.
     */
    public List<MenuSlideItem> getPlmMenuItems() {
        if (AppConfig.hidePlmMenu) {
            return null;
        }
        List<String> mListPlmList = new ArrayList<String>();

        List<MenuSlideItem> listResult = new ArrayList<MenuSlideItem>();
        DeviceItem deviceItme = WAApplication.instance.currentDevice;
        if (deviceItme == null) {
            return listResult;
        }
        int streams = deviceItme.devStatus.streams;
        int plm_support = deviceItme.devStatus.plm_support;
        int capability = deviceItme.devStatus.capability;
        int external = deviceItme.devStatus.external;
        DeviceCapability cap = new DeviceCapability(capability, plm_support, streams);

        //add playmode seperator
        MenuSlideItem sepMenuItem = new MenuSlideItem(R.drawable.icon_menu_plm_line, "beautiful_dividing_line", "plm_sperator");
        sepMenuItem.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP);
        listResult.add(sepMenuItem);

        //GET PLM LIST ITEMS
        if (TextUtils.equals("playmode_unconfig", "playmode_unconfig")) {
            // The cloud-play tag joins the base source list only when showWifiPlayMode is set.
            // Line-in, bluetooth, USB and optical are always added here and pruned below.
            if (AppConfig.showWifiPlayMode)
                mListPlmList.add("PLM_CLOUD_PLAY");
            mListPlmList.add("plm_line-in");
            mListPlmList.add("plm_bluetooth");
            mListPlmList.add("plm_ext_usb");
            mListPlmList.add("plm_optical");
        } else {
            if ("playmode_unconfig".contains("wifi"))
                mListPlmList.add("PLM_CLOUD_PLAY");
            if ("playmode_unconfig".contains("bt"))
                mListPlmList.add("plm_bluetooth");
            if ("playmode_unconfig".contains("linein"))
                mListPlmList.add("plm_line-in");
            if ("playmode_unconfig".contains("usb"))
                mListPlmList.add("plm_ext_usb");
            if ("playmode_unconfig".contains("optical"))
                mListPlmList.add("plm_optical");
        }
        // These sources are always appended. Each one then stays only if the checks below keep it.
        mListPlmList.add("plm_line-in2");
        mListPlmList.add("plm_radio");
        mListPlmList.add("plm_udisk");
        mListPlmList.add("plm_tfcard");
        mListPlmList.add("plm_rca");
        mListPlmList.add("plm_coaxial");
        mListPlmList.add("plm_xlr");
        mListPlmList.add("PLM_HDMI");
        mListPlmList.add("PLM_CD");


        // Line-in survives if any of these holds: capability 1 is supported, forceLineIn is set,
        // or the device uuid starts with FF310009. Removing a tag that is not in the list does
        // nothing.
        if (!CapabilityChecker.isPlayModeSupported(cap, 1) && !AppConfig.forceLineIn && !(!TextUtils.isEmpty(deviceItme.devStatus.uuid) && deviceItme.devStatus.uuid.startsWith("FF310009"))) {
            mListPlmList.remove("plm_line-in");
        }
        // Bluetooth needs capability 2, and hideBluetooth removes it even when the capability is
        // supported.
        if (!CapabilityChecker.isPlayModeSupported(cap, 2) || AppConfig.hideBluetooth) {
            mListPlmList.remove("plm_bluetooth");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 8)) {
            mListPlmList.remove("plm_line-in2");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 7)) {
            mListPlmList.remove("plm_radio");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 3)) {
            mListPlmList.remove("plm_ext_usb");
        }
        // The TF card needs both capability 13 and the device's tfMode flag. The udisk item
        // depends only on usbMode.
        if (!CapabilityChecker.isPlayModeSupported(cap, 13)) {
            mListPlmList.remove("plm_tfcard");
        }
        if (!deviceItme.usbMode) {
            mListPlmList.remove("plm_udisk");
        }
        if (!deviceItme.tfMode) {
            mListPlmList.remove("plm_tfcard");
        }
        // forceOptical and forceHdmi keep their source even when the capability check fails.
        if (!CapabilityChecker.isPlayModeSupported(cap, 4) && !AppConfig.forceOptical) {
            mListPlmList.remove("plm_optical");

        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 5)) {
            mListPlmList.remove("plm_rca");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 6)) {
            mListPlmList.remove("plm_coaxial");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 9)) {
            mListPlmList.remove("plm_xlr");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 10) && !AppConfig.forceHdmi) {
            mListPlmList.remove("PLM_HDMI");
        }
        if (!CapabilityChecker.isPlayModeSupported(cap, 11)) {
            mListPlmList.remove("PLM_CD");
        }

        // add wifi slide items
        String slideMenuTileCloudPlay = SkinStrings.getString("Cloud Play");
        if (AppConfig.showWifiPlayMode)
            slideMenuTileCloudPlay = SkinStrings.getString("WIFI");
        MenuSlideItem mPlm_CloudPlay = new MenuSlideItem(R.drawable.select_icon_menu_plm_cloundplay, slideMenuTileCloudPlay, "PLM_CLOUD_PLAY");
        mPlm_CloudPlay.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileLineIn = SkinStrings.getString("devicelist_Line_In");
        MenuSlideItem mPlm_LineIN = new MenuSlideItem(R.drawable.select_icon_menu_plm_interfb, slideMenuTileLineIn, "plm_line-in");
        mPlm_LineIN.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileBluetooth = SkinStrings.getString("content_Bluetooth");
        MenuSlideItem mPlm_BT = new MenuSlideItem(R.drawable.select_icon_menu_plm_bt, slideMenuTileBluetooth, "plm_bluetooth");
        mPlm_BT.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileLineIn2 = SkinStrings.getString("content_Line_In") + "2";
        MenuSlideItem mPlm__LineIn2 = new MenuSlideItem(R.drawable.select_icon_menu_plm_linein2, slideMenuTileLineIn2, "plm_line-in2");
        mPlm__LineIn2.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileRadio = SkinStrings.getString("Radio");
        MenuSlideItem mPlm_Radio = new MenuSlideItem(R.drawable.select_icon_menu_plm_radio, slideMenuTileRadio, "plm_radio");
        mPlm_Radio.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileUSB = SkinStrings.getString("devicelist_USB_Devices");
        // The external USB item and the udisk item share a title and an icon. They differ only in
        // tag, plm_ext_usb versus plm_udisk.
        MenuSlideItem mPlm_USBDisk = new MenuSlideItem(R.drawable.select_icon_menu_plm_usb, slideMenuTileUSB, "plm_ext_usb");
        mPlm_USBDisk.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        slideMenuTileUSB = SkinStrings.getString("devicelist_USB_Devices");
        MenuSlideItem mPlm_UDISK = new MenuSlideItem(R.drawable.select_icon_menu_plm_usb, slideMenuTileUSB, "plm_udisk");
        mPlm_UDISK.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileTfcard = SkinStrings.getString("mymusic_TF_Card");
        MenuSlideItem mPlm_TFCARD = new MenuSlideItem(R.drawable.select_icon_menu_plm_tf, slideMenuTileTfcard, "plm_tfcard");
        mPlm_TFCARD.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileOptical = SkinStrings.getString("devicelist_Optical");
        MenuSlideItem mPlm_Optical = new MenuSlideItem(R.drawable.select_icon_menu_plm_interfa, slideMenuTileOptical, "plm_optical");
        mPlm_Optical.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileRCA = SkinStrings.getString("RCA");
        MenuSlideItem mPlm_RCA = new MenuSlideItem(R.drawable.select_icon_menu_plm_rca, slideMenuTileRCA, "plm_rca");
        mPlm_RCA.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileCoaxial = SkinStrings.getString("CO-AXIAL");
        MenuSlideItem mPlm_Coaxial = new MenuSlideItem(R.drawable.selector_icon_menu_coaxial, slideMenuTileCoaxial, "plm_coaxial");
        mPlm_Coaxial.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileXLR = SkinStrings.getString("XLR");
        MenuSlideItem mPlm_XLR = new MenuSlideItem(R.drawable.selector_icon_menu_xlr, slideMenuTileXLR, "plm_xlr");
        mPlm_XLR.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileLightCtrl = SkinStrings.getString("devicelist_Light_Control");
        MenuSlideItem mLigth_Ctrl = new MenuSlideItem(R.drawable.select_icon_menu_lightctrl, slideMenuTileLightCtrl, "light_ctrl");
        mLigth_Ctrl.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_CONTENT_GROUP);

        String slideMenuTileHDMI = SkinStrings.getString("HDMI");
        MenuSlideItem mPlm_HDMI = new MenuSlideItem(R.drawable.select_icon_menu_hdmi, slideMenuTileHDMI, "PLM_HDMI");
        mPlm_HDMI.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);

        String slideMenuTileCD = SkinStrings.getString("CD");
        MenuSlideItem mPlm_CD = new MenuSlideItem(R.drawable.select_icon_menu_cd, slideMenuTileCD, "PLM_CD");
        mPlm_CD.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_PLM_SWITCHMODE_GROUP);


        //add item according the mPlmList
        boolean ishasplm = false;
        for (int i = 0; i < mListPlmList.size(); i++) {
            String tag = mListPlmList.get(i);
            if (tag.equals("PLM_CLOUD_PLAY")) {
                listResult.add(mPlm_CloudPlay);
            } else if (mListPlmList.get(i).equals("plm_line-in")) {
                listResult.add(mPlm_LineIN);
            } else if (mListPlmList.get(i).equals("plm_bluetooth")) {
                listResult.add(mPlm_BT);
            } else if (mListPlmList.get(i).equals("plm_line-in2")) {
                listResult.add(mPlm__LineIn2);
            } else if (mListPlmList.get(i).equals("plm_radio")) {
                listResult.add(mPlm_Radio);
            } else if (mListPlmList.get(i).equals("plm_ext_usb")) {
                listResult.add(mPlm_USBDisk);
            } else if (mListPlmList.get(i).equals("plm_udisk")) {
                listResult.add(mPlm_UDISK);
            } else if (mListPlmList.get(i).equals("plm_tfcard")) {
                listResult.add(mPlm_TFCARD);
            } else if (mListPlmList.get(i).equals("plm_optical")) {
                listResult.add(mPlm_Optical);
            } else if (mListPlmList.get(i).equals("plm_rca")) {
                listResult.add(mPlm_RCA);
            } else if (mListPlmList.get(i).equals("plm_coaxial")) {
                listResult.add(mPlm_Coaxial);
            } else if (mListPlmList.get(i).equals("plm_xlr")) {
                listResult.add(mPlm_XLR);
            } else if (mListPlmList.get(i).equals("light_ctrl")) {
                listResult.add(mLigth_Ctrl);
            } else if (mListPlmList.get(i).equals("PLM_HDMI")) {
                listResult.add(mPlm_HDMI);
            } else if (mListPlmList.get(i).equals("PLM_CD")) {
                listResult.add(mPlm_CD);
            } else {
                continue;
            }
            ishasplm = true;
        }

        // With no source item left, the leading separator is dropped, so the section never shows
        // as a bare divider.
        if (!ishasplm) {
            listResult.remove(sepMenuItem);
        }
        return listResult;
    }

    /**
     * Without a current device the service list is left as it is and no menu is sent.
     */
    private void loadLocalMusicItems() {
        if (WAApplication.instance.currentDevice == null) {
            return;
        }
        // load local menu items
        List<MenuSlideItem> localItems = MusicSourceManager.getMenuSlideItems(null);
        refreshServiceItems(localItems);
    }

    private void loadAddMoreTitle() {
        addMoreServicesTitle = SkinStrings.getString("content_Add_More_Services");
    }

    /**
     * The rebuilt list order is: local music items, then the voice-assistant item when the device
     * supports it, then the tvs_ver item, then the dueros_ver item. The skills-store item is
     * nested and appears only together with the dueros_ver item. Each of the last three also needs
     * its AppConfig flag.
     */
    private void refreshServiceItems(List<MenuSlideItem> localItems) {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        // Each status read of the current speaker rebuilds the list on its own thread: one at a
        // time, and not while notifyFullMenu copies it.
        lock.lock();
        try {
        if (serviceItems != null) {
            serviceItems.clear();
        }
        //music services,include local music;
        if (localItems != null) {
            serviceItems.addAll(localItems);
        }

        //show amazon alexa to some device
        boolean isSupportAmazon = deviceItem.devStatus.isSupportAmazonAlexa();
        if (isSupportAmazon) {
            String amazonAlexa = SkinStrings.getString("Amazon Alexa");
            MenuSlideItem itemAlexa = new MenuSlideItem(R.drawable.select_icon_menu_amazon, amazonAlexa, "Amazon");
            serviceItems.add(itemAlexa);
        }

        //tvs
        if (!StringUtils.isEmpty(deviceItem.devStatus.tvs_ver)) {
            if (AppConfig.enableTencentTvs) {
                String tencent_tvs = SkinStrings.getString("tvs_tencent_title");
                MenuSlideItem item = new MenuSlideItem(R.drawable.select_icon_menu_tvs, tencent_tvs, "tencent tvs");
                serviceItems.add(item);
            }
        }

        //duer voice
        if (!StringUtils.isEmpty(deviceItem.devStatus.dueros_ver)) {
            if (AppConfig.enableDuerosVoice) {
                String duerVoice = SkinStrings.getString("dueros_voice");
                MenuSlideItem duerVoiceItem = new MenuSlideItem(R.drawable.select_icon_menu_baiduvoice, duerVoice, "baiduvoice");
                serviceItems.add(duerVoiceItem);

                if (AppConfig.enableDuerosSkillsStore) {

                    String mDuerosSkillsStore = SkinStrings.getString("dueros_skills_store_item");
                    MenuSlideItem duerosSkillsStoreItem = new MenuSlideItem(R.drawable.select_icon_menu_dueros_skills, mDuerosSkillsStore, "duerosskillsstore");
                    serviceItems.add(duerosSkillsStoreItem);
                }

            }
        }

        // Sent while the lock is still held, so the menu observers receive is the list just built,
        // not one changed by another thread in between.
        notifyFullMenu();
        } finally {
            lock.unlock();
        }

    }

    /**
     * Broadcasts only when the stored uuid matches a device known to UpnpDeviceManager.
     */
    public void sendPlaceHolderUpdate() {
        DeviceItem deviceItem = UpnpDeviceManager.getInstance().findDeviceByUuid(uuid);
        if (deviceItem == null) {
            return;
        }
        Intent intent = new Intent("update load place holder");
        WAApplication.instance.sendBroadcast(intent);
    }

    public void refreshLocalMusic() {
        loadLocalMusicItems();
    }

    /**
     * Sends the full menu now; the menu page asks for it when it has none, which also marks the
     * menu as open.
     */
    public void requestMenu() {
        opened = true;
        notifyFullMenu();
    }

    /**
     * Rebuilds the service items and sends the full menu; without a current device the menu is
     * sent as it stands.
     */
    public void refreshMenu() {
        if (WAApplication.instance.currentDevice == null) {
            notifyFullMenu();
        } else {
            refreshLocalMusic();
        }
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Marks the menu closed and tells the pages to hide their fragments.
     */
    public void close() {
        opened = false;
        notifyFragmentHide();
    }

    /**
     * Full menu order: base items, service items, the account item, a separator, the Google_Home
     * item, add more services, things to try, help, and then the input sources. Help is the only
     * item here that is added unconditionally.
     */
    private void notifyFullMenu() {
        lock.lock();
        setChanged();
        loadAddMoreTitle();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_SUPPORT_MENU);
        List<MenuSlideItem> listAll = getBaseMenuItems();
        if (serviceItems != null) {
            listAll.addAll(serviceItems);
        }

        DeviceItem deviceItem = WAApplication.instance.currentDevice;


        // The account item needs mqtt_support equal to "1" and enableIotAccount.
        // useAccountSettingTitle swaps its title, and hideIotAccountItem keeps it out of the list
        // entirely.
        if ((deviceItem != null) && !TextUtils.isEmpty(deviceItem.devStatus.mqtt_support) && TextUtils.equals(deviceItem.devStatus.mqtt_support, "1") && AppConfig.enableIotAccount) {
            String iot = SkinStrings.getString("Account login");
            String iot1 = iot;
            if (AppConfig.useAccountSettingTitle) {
                iot1 = SkinStrings.getString("Account Setting");
            }
            MenuSlideItem mLoginIOT = new MenuSlideItem(R.drawable.select_icon_menu_iot, iot1, "IOTAccount");
            if (!AppConfig.hideIotAccountItem) {
                listAll.add(mLoginIOT);

            }
        }

        if (AppConfig.showBaseSeparator) {
            MenuSlideItem sepMenuItem = new MenuSlideItem(R.drawable.icon_menu_plm_line, "beautiful_dividing_line", "plm_sperator");
            sepMenuItem.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP);
            listAll.add(sepMenuItem);
        }
        // add google home
        if (AppConfig.enableGoogleHome && deviceItem != null) {
            String mHardware = deviceItem.devStatus.hardware;
            if (!TextUtils.isEmpty(mHardware)) {
                // The hardware name is upper-cased before comparing, so "a31" is excluded just
                // like "A31"; an empty hardware name also gets no Google_Home item.
                if (!TextUtils.equals(mHardware.toUpperCase(), "A28")
                        && !TextUtils.equals(mHardware.toUpperCase(), "A31")) {
                    MenuSlideItem item1 = new MenuSlideItem(R.drawable.select_icon_menu_google_home, "Google Home", "Google_Home");
                    listAll.add(item1);
                }
            }
        }

        // add more services

        String title = addMoreServicesTitle;
        if (title == null) {
            title = SkinStrings.getString("content_Add_More_Services");
        }

        MenuSlideItem addMoreItem = new MenuSlideItem(R.drawable.select_icon_menu_add_music_service, title, "add_musice_service");
        if (AppConfig.showAddMoreServices) {
            listAll.add(addMoreItem);
        }
        if (AppConfig.showThingsToTry) {
            listAll.add(new MenuSlideItem(R.drawable.select_icon_menu_add_music_service, "Things to try", "things_to_try"));
        }
        listAll.add(new MenuSlideItem(R.drawable.select_icon_menu_local_more, SkinStrings.getString("setting_Help"), "help"));

        List<MenuSlideItem> listPlm = getPlmMenuItems();
        if (listPlm != null) {
            listAll.addAll(listPlm);
        }


        menuObject.setMessage(listAll);
        notifyObservers(menuObject);
        lock.unlock();
    }

    /**
     * Sends a shorter menu than notifyFullMenu: there is no account, Google_Home, things-to-try or
     * help item, and the message type is TYPE_SUPPORT_PLM_CHANGED.
     */
    public void notifyPlmChanged() {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_SUPPORT_PLM_CHANGED);
        List<MenuSlideItem> listAll = getBaseMenuItems();
        if (serviceItems != null) {
            listAll.addAll(serviceItems);
        }

        if (AppConfig.showBaseSeparator) {
            MenuSlideItem sepMenuItem = new MenuSlideItem(R.drawable.icon_menu_plm_line, "beautiful_dividing_line", "plm_sperator");
            sepMenuItem.setSlideGroup(MenuSlideItem.EnumSlideGroup.TYPE_SEPERATOR_GROUP);
            listAll.add(sepMenuItem);
        }

        // add more services

        String title = addMoreServicesTitle;
        if (title == null) {
            title = SkinStrings.getString("content_Add_More_Services");
        }

        MenuSlideItem addMoreItem = new MenuSlideItem(R.drawable.select_icon_menu_add_music_service, title, "add_musice_service");
        if (AppConfig.showAddMoreServices) {
            listAll.add(addMoreItem);
        }

        List<MenuSlideItem> listPlm = getPlmMenuItems();
        if (listPlm != null) {
            listAll.addAll(listPlm);
        }


        menuObject.setMessage(listAll);
        notifyObservers(menuObject);
        lock.unlock();
    }

    private void handleUuidChange() {
        notifyUuidChanged();
    }

    /**
     * Order seen by observers: TYPE_INTERNET_CHANGED, then the full menu (when a current device
     * exists), then TYPE_UUID_CHANGED. refreshLocalMusic runs before this method takes the lock
     * because it locks on its own.
     */
    private void notifyUuidChanged() {
        if (AppConfig.resetMenuSelectable) {
            FragMenuContentLT.sMenuSelectable = true;
        }
        notifyInternetChanged();
        refreshLocalMusic();
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_UUID_CHANGED);
        notifyObservers(menuObject);
        lock.unlock();
    }

    /**
     * Sent when updateUuid receives the same id again. No rebuild happens and no menu is sent.
     */
    private void notifyUuidSame() {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_UUID_SAME_DISPLAY);
        notifyObservers(menuObject);
        lock.unlock();
    }

    public void notifyInternetChanged() {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_INTERNET_CHANGED);
        notifyObservers(menuObject);
        lock.unlock();
    }

    public void notifyFragmentHide() {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_FRAGMENT_HIDE);
        notifyObservers(menuObject);
        lock.unlock();
    }

    public void notifyMdsChanged() {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_MDS_CHANGED);
        notifyObservers(menuObject);
        lock.unlock();
    }

    public void notifyLocMusicBars() {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_LOC_MUSIC_BARS);
        notifyObservers(menuObject);
        lock.unlock();
    }


    /**
     * The MCU status object travels as the message payload, so observers read it from the
     * TYPE_LOOGWOOD_MCU message.
     */
    public void notifyLoogwoodStatus(MCUCommandStatus item) {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_LOOGWOOD_MCU);
        menuObject.setMessage(item);
        notifyObservers(menuObject);
        lock.unlock();
    }


    public void notifyJabeesStatus(MCUJabeesCommandStatus item) {
    }


    public void notifyYouzhuanStatus(MCUYZHCommandStatus item) {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_YOUZHUAN_MCU);
        menuObject.setMessage(item);
        notifyObservers(menuObject);
        lock.unlock();
    }

    /**
     * The play-queue message is passed through unchanged as the payload of TYPE_PLAYQUEUE_CHANGED.
     */
    public void notifyPlayQueue(PlayQueueMessage message) {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_PLAYQUEUE_CHANGED);
        menuObject.setMessage(message);
        notifyObservers(menuObject);
        lock.unlock();
    }

    /**
     * The flag is autoboxed to a Boolean payload on a TYPE_CT_TMPTY_CHANGED message.
     */
    public void notifyCtEmptyChanged(boolean isEmpty) {
        lock.lock();
        setChanged();
        MessageMenuObject menuObject = new MessageMenuObject(MessageMenuType.TYPE_CT_TMPTY_CHANGED);
        menuObject.setMessage(isEmpty);
        notifyObservers(menuObject);
        lock.unlock();
    }

}
