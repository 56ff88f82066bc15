/*
 * Decides which streaming music sources the app offers and builds the items for the source home
 * screen, the side menu and the alarm picker. A static initializer shapes the comma-separated code
 * list sourceList and a set of default-open flags from the app flavor and AppConfig switches, and
 * its step order decides the final list. The list methods split sourceList, turn each code into a
 * keyed item through createMainItem, drop sources the current device cannot play by checking its
 * capability fields, and read each source's open state from SharedPreferences, falling back to the
 * default flag. saveSourceStates writes user choices back into the same preference file, so later
 * list builds pick them up. All state is static and shared by every caller.
 */
package com.galsaza.model.local_music;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.MenuSlideItem;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.capability.DeviceCapability;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.model.alarm.AlarmMusicItem;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class MusicSourceManager {
	/**
	 * Comma-separated source codes in display order, the same codes getSourceCode returns for
	 * numeric keys; the static block replaces and trims it, and the list builders and the alarm
	 * list all read it.
	 */
	private static String sourceList = "TUN,PD,TI,DB,HR,XM,SP,QT,QQ,TD,VT,NPT,ALM,QBZ,RN,DZ,PM,QQFM";
	private static String openStatusSpName = "music_open_status_sp";
	private static String openStatusSpNameCn = "music_open_status_sp_cn";
	/**
	 * Name of the SharedPreferences file that holds the per-code open flags; the China flavor uses
	 * its own file, so choices saved in one flavor are not read by the other.
	 */
	private static String currentSpName = openStatusSpName;

	/**
	 * Default open state per source, returned by isSourceEnabled and used by isSourceOpen only
	 * when no value is stored under that source's code.
	 */
	private static boolean pandoraEnabled = false;
	private static boolean tuneInEnabled = false;
	private static boolean doubanEnabled = false;
	private static boolean iHeartRadioEnabled = false;
	private static boolean ximalayaEnabled = false;
	private static boolean spotifyEnabled = false;
	private static boolean qingtingEnabled = false;
	private static boolean qqMusicEnabled = false;
	private static boolean tidalEnabled = false;
	private static boolean vTunerEnabled = false;
	private static boolean napsterEnabled = false;
	private static boolean aldiEnabled = false;
	private static boolean qobuzEnabled = false;
	private static boolean radioNetEnabled = false;
	private static boolean deezerEnabled = false;
	private static boolean neteaseEnabled = false;
	private static boolean qqFmEnabled = false;
	private static boolean primeMusicEnabled = false;
	private static boolean tuneInNewEnabled = false;
	private static boolean zentaLiaEnabled = false;

	static {
		if (AppFlavorUtils.isChinaVersion()) {
			currentSpName = openStatusSpNameCn;
		} else {
			currentSpName = openStatusSpName;
			// Douban, Ximalaya, Qingting and QQ Music are closed by default outside China
			setSourcesEnabled(false, 11, 15, 14, 3);
		}

		// Pandora and Douban
		removeSource(21);
		removeSource(11);
		// Aldi Life Musik
		if (!AppConfig.showAldiSource)
			removeSource(31);

		// Sets every default-open flag back to true, which also overrides the flags cleared in the
		// non-China branch above.
		enableAllSources(); // 设置每种音乐源激活状态

		// Assigning a fixed list here discards whatever the earlier removals produced, so the
		// final contents come from this string and the steps that follow.
		sourceList = "HR,PD,VT,SP,QQ,TD,XM,TI,TUN,QT,DZ,NPT,QBZ,PM,QQFM";
		// Defaults for Douban, Ximalaya, Qingting, QQ FM and QQ Music become closed regardless of
		// flavor, unless openAllSources reopens them below; a stored preference still overrides
		// these defaults.
		setSourcesEnabled(false, 11, 15, 14, 24, 3);

		// Douban, Ximalaya, Qingting and QQ Music
		if (AppConfig.removeChinaSources) {
			removeSource(11);
			removeSource(15);
			removeSource(14);
			removeSource(3);
		}

		// radio.net
		removeSource(29);

		// openAllSources and closeAllSources change only the default-open flags, not the list;
		// closeAllSources runs second, so it wins when both are set.
		if (AppConfig.openAllSources)
			enableAllSources();

		if (AppConfig.closeAllSources) {
			disableAllSources();
		}

		if (isSourceUnconfigured()) {
			sourceList = "music_source_unconfiged";
		}

		// Rebuilds the list from the device capability check during class loading; if
		// WAApplication.instance.currentDevice is null at that point, isSourceSupported returns
		// true and all 16 codes are kept in getEnabledSourceList's order. The removals below run
		// after this, so they also trim a rebuilt list.
		if (AppConfig.sourceListFromCapability) {
			sourceList = getEnabledSourceList();
		}

		// 去掉qingtingfm音乐源
		removeSource(14);

		// Amazon Prime Music
		if (AppConfig.primeMusicByRegion) {
			// With region gating on, Prime Music (key 19) is dropped outside the region;
			// showPrimeMusic set to false drops it regardless of region.
			if (!AppFlavorUtils.isPrimeMusicRegion())
				removeSource(19);
		}
		if (!AppConfig.showPrimeMusic)
			removeSource(19);

		// Ximalaya
		removeSource(15);
	}

	/**
	 * Removes one source's code from sourceList; keys of zero or below and an empty list are
	 * ignored. The code is cut out with replaceAll, the doubled comma it leaves is collapsed and a
	 * leading or trailing comma is trimmed: removing key 11 from "TUN,PD,TI,DB,HR" gives
	 * "TUN,PD,TI,,HR" and then "TUN,PD,TI,HR".
	 */
	private static void removeSource(int source) {
		if (source <= 0)
			return;

		String list = sourceList;
		if (TextUtils.isEmpty(list.trim()))
			return;

		// An unmapped key yields an empty code, so nothing is cut and only the comma trimming
		// applies.
		String sourceCode = getSourceCode(source);
		if (!TextUtils.isEmpty(sourceCode))
			list = list.replaceAll(sourceCode, "").replaceAll(",,", ",");
		if (list.startsWith(","))
			list = list.substring(1, list.length());
		if (list.endsWith(","))
			list = list.substring(0, list.length() - 1);

		sourceList = list;
	}

	/**
	 * 根据传递的数组来启动/禁用对应的音乐源
	 * 
	 * @param enabled
	 *            启动or禁用
	 * @param sources
	 *            传递进来的禁用、启动音乐源的code数组
	 */
	private static void setSourcesEnabled(boolean enabled, int... sources) {
		if (null == sources || sources.length == 0)
			return;

		for (int i = 0; i < sources.length; i++) {
			setSourceEnabled(enabled, sources[i]);
		}
	}

	/**
	 * Sets the default-open flag for one numeric key; keys without a case change nothing.
	 */
	private static void setSourceEnabled(boolean enabled, int source) {
		switch (source) {
		case 21:
			pandoraEnabled = enabled;
			break;

		case 16:
			tuneInEnabled = enabled;
			break;
		case 9:
			tuneInNewEnabled = enabled;
			// no break: also sets zentaLiaEnabled
		case 32:
			zentaLiaEnabled = enabled;
			break;
		case 11:
			doubanEnabled = enabled;
			break;

		case 17:
			iHeartRadioEnabled = enabled;
			break;

		case 15:
			ximalayaEnabled = enabled;
			break;

		case 22:
			spotifyEnabled = enabled;
			break;

		case 14:
			qingtingEnabled = enabled;
			break;

		case 3:
			qqMusicEnabled = enabled;
			break;

		case 18:
			tidalEnabled = enabled;
			break;

		case 25:
			vTunerEnabled = enabled;
			break;

		case 27:
			qobuzEnabled = enabled;
			break;

		case 23:
			napsterEnabled = enabled;
			break;

		case 29:
			radioNetEnabled = enabled;
			break;

		case 31:
			aldiEnabled = enabled;
			break;
		case 28:
			deezerEnabled = enabled;
			break;
		case 24:
			qqFmEnabled = enabled;
			break;
		case 19:
			primeMusicEnabled = enabled;
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the source list from the sources the current device supports.
	 */
	private static String getEnabledSourceList() {
		// Walks the fixed key order below, appending each supported source's code plus a comma,
		// then drops the final comma. Keys 9, 19, 30 and 31 are not in this order, so their codes
		// never appear in a rebuilt list; if no key is supported the result is an empty string.
		StringBuffer sb = new StringBuffer("");
		int[] list = new int[] { 21, 16, 11, 17, 15, 22, 14, 3, 18, 25, 23, 27, 29, 28, 24, 32 };
		for (int i = 0; i < list.length; i++) {
			if (isSourceSupported(list[i])) {
				sb.append(getSourceCode(list[i]) + ",");
			}
		}
		String str = sb.toString();
		if (str.endsWith(","))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	/**
	 * Checks a key against the current device; with no current device every source counts as
	 * supported. Otherwise the device's capability and plm_support values and a stream mask are
	 * wrapped in DeviceCapability for CapabilityChecker, with streamAll replacing streams whenever
	 * it is not -1.
	 */
	public static boolean isSourceSupported(int source) {
		DeviceItem dev = WAApplication.instance.currentDevice;
		if (dev == null)
			return true;

		// Aldi Life Musik and Zentalia Radio are always supported
		if (source == 31 || source == 32) {
			return true;
		}

		int streams = dev.devStatus.streams;
		int plm_support = dev.devStatus.plm_support;
		int capability = dev.devStatus.capability;

		if (dev.devStatus.streamAll != -1) {
			if (CapabilityChecker.supportsSource(new DeviceCapability(capability, plm_support, dev.devStatus.streamAll), source)) {
				return true;
			}
			return false;
		}

		if (CapabilityChecker.supportsSource(new DeviceCapability(capability, plm_support, streams), source)) {
			return true;
		}

		return false;
	}

	/**
	 * Same check against a given device instead of the current one; here only key 31 bypasses the
	 * capability test, while key 32 goes through CapabilityChecker.
	 */
	public static boolean isSourceSupported(int source, DeviceItem dev) {
		if (dev == null)
			return true;

		// Aldi Life Musik is always supported
		if (source == 31) {
			return true;
		}

		int streams = dev.devStatus.streams;
		int plm_support = dev.devStatus.plm_support;
		int capability = dev.devStatus.capability;

		if (dev.devStatus.streamAll != -1) {
			if (CapabilityChecker.supportsSource(new DeviceCapability(capability, plm_support, dev.devStatus.streamAll), source)) {
				return true;
			}
			return false;
		}

		if (CapabilityChecker.supportsSource(new DeviceCapability(capability, plm_support, streams), source)) {
			return true;
		}

		return false;
	}

	/**
	 * Reads the open state for a code from the current preference file, using isSourceEnabled's
	 * default when nothing has been saved; an empty code is never open.
	 */
	private static boolean isSourceOpen(Context c, String source) {
		if (TextUtils.isEmpty(source))
			return false;

		SharedPreferences sp = c.getSharedPreferences(currentSpName, Context.MODE_PRIVATE);
		boolean open = sp.getBoolean(source, isSourceEnabled(source));
		return open;
	}

	private static void enableAllSources() {
		pandoraEnabled = true;
		tuneInEnabled = true;
		doubanEnabled = true;
		iHeartRadioEnabled = true;
		ximalayaEnabled = true;
		spotifyEnabled = true;
		qingtingEnabled = true;
		qqMusicEnabled = true;
		tidalEnabled = true;
		vTunerEnabled = true;
		napsterEnabled = true;
		aldiEnabled = true;
		qobuzEnabled = true;
		radioNetEnabled = true;
		deezerEnabled = true;
		qqFmEnabled = true;
		primeMusicEnabled = true;
		tuneInNewEnabled = true;
		zentaLiaEnabled = true;

	}

	private static void disableAllSources() {
		pandoraEnabled = false;
		tuneInEnabled = false;
		doubanEnabled = false;
		iHeartRadioEnabled = false;
		ximalayaEnabled = false;
		spotifyEnabled = false;
		qingtingEnabled = false;
		qqMusicEnabled = false;
		tidalEnabled = false;
		vTunerEnabled = false;
		napsterEnabled = false;
		aldiEnabled = false;
		qobuzEnabled = false;
		radioNetEnabled = false;
		deezerEnabled = false;
		qqFmEnabled = false;
		primeMusicEnabled = false;
		tuneInNewEnabled = false;
		zentaLiaEnabled = false;

	}

	/**
	 * Maps a code to its default-open flag by exact string match; unknown codes give false, so
	 * isSourceOpen treats them as closed unless a saved value says otherwise.
	 */
	private static boolean isSourceEnabled(String source) {
		if (source.equals("PD"))
			return pandoraEnabled;
		if (source.equals("TI"))
			return tuneInEnabled;
		if (source.equals("DB"))
			return doubanEnabled;
		if (source.equals("HR"))
			return iHeartRadioEnabled;
		if (source.equals("XM"))
			return ximalayaEnabled;
		if (source.equals("SP"))
			return spotifyEnabled;
		if (source.equals("QT"))
			return qingtingEnabled;
		if (source.equals("QQ"))
			return qqMusicEnabled;
		if (source.equals("TD"))
			return tidalEnabled;
		if (source.equals("VT"))
			return vTunerEnabled;
		if (source.equals("NPT"))
			return napsterEnabled;
		if (source.equals("ALM"))
			return aldiEnabled;
		if (source.equals("QBZ"))
			return qobuzEnabled;
		if (source.equals("RN"))
			return radioNetEnabled;
		if (source.equals("DZ"))
			return deezerEnabled;
		if (source.equals("NETEASE"))
			return neteaseEnabled;
		if (source.equals("QQFM"))
			return qqFmEnabled;
		if (source.equals("PM"))
			return primeMusicEnabled;
		if (source.equals("TUN"))
			return tuneInNewEnabled;
		if (source.equals("LPR"))
			return zentaLiaEnabled;
		return false;
	}

	/**
	 * Builds the source-home item for a code: display name via SkinStrings, icon resource and
	 * numeric key, the same key getSourceCode maps back to the code. Unknown codes return null,
	 * and so do the China-only keys when the app is not the China version, which is how callers
	 * drop them.
	 */
	private static MainItem createMainItem(Context c, String source) {
		c.getResources();
		String name = "";
		int iconId = 0;
		int key = 0;
		if (source.equals("PD")) {
			name = SkinStrings.getString("Pandora");
			iconId = R.drawable.sourcemanage_sourcehome_005_selected;
			key = 21;
		} else if (source.equals("TI")) {
			name = SkinStrings.getString("content_TuneIn");
			iconId = R.drawable.sourcemanage_sourcehome_006_selected;
			key = 16;
		} else if (source.equals("DB")) {
			name = SkinStrings.getString("content_DOUBAN");
			iconId = R.drawable.sourcemanage_sourcehome_007_selected;
			key = 11;
		} else if (source.equals("HR")) {
			name = SkinStrings.getString("iHeartRadio");
			iconId = R.drawable.sourcemanage_sourcehome_008_selected;
			key = 17;
		} else if (source.equals("XM")) {
			name = SkinStrings.getString("content_XIMALAYA");
			iconId = R.drawable.sourcemanage_sourcehome_009_selected;
			key = 15;
		} else if (source.equals("SP")) {
			name = SkinStrings.getString("Spotify");
			iconId = R.drawable.sourcemanage_sourcehome_010_default;
			key = 22;
		} else if (source.equals("QT")) {
			name = SkinStrings.getString("qingtingfm_QINGTINGFM");
			iconId = R.drawable.sourcemanage_sourcehome_011_selected;
			key = 14;
		} else if (source.equals("QQ")) {
			name = SkinStrings.getString("content_QQMusic");
			iconId = R.drawable.sourcemanage_sourcehome_012_selected;
			key = 3;
		} else if (source.equals("TD")) {
			name = SkinStrings.getString("TIDAL");
			iconId = R.drawable.sourcemanage_sourcehome_013_selected;
			key = 18;
		} else if (source.equals("VT")) {
			name = SkinStrings.getString("content_vTuner");
			iconId = R.drawable.sourcemanage_sourcehome_018_selected;
			key = 25;
		} else if (source.equals("NPT")) {
			name = SkinStrings.getString("Napster");
			iconId = R.drawable.sourcemanage_sourcehome_016_selected;
			key = 23;
		} else if (source.equals("ALM")) {
			name = SkinStrings.getString("Aldi Life Musik");
			iconId = R.drawable.sourcemanage_sourcehome_aldi_selected;
			key = 31;
		} else if (source.equals("QBZ")) {
			name = SkinStrings.getString("content_Qobuz");
			iconId = R.drawable.sourcemanage_sourcehome_022_selected;
			key = 27;
		} else if (source.equals("RN")) {
			name = SkinStrings.getString("radio.net");
			iconId = R.drawable.sourcemanage_sourcehome_025_selected;
			key = 29;
		} else if (source.equals("QQFM")) {
			name = SkinStrings.getString("QQ_FM");
			iconId = R.drawable.sourcemanage_sourcehome_015_selected;
			key = 24;
		} else if (source.equals("DZ")) {
			name = SkinStrings.getString("Deezer");
			iconId = R.drawable.sourcemanage_sourcehome_024_selected;
			key = 28;
		} else if (source.equals("NETEASE")) {
			name = SkinStrings.getString("content_WANGYIYUN");
			iconId = R.drawable.sourcemanage_sourcehome_netease_selected;
			key = 30;
		} else if (source.equals("PM")) {
			name = SkinStrings.getString("primemusic_primemusic_Amazon_Music");
			iconId = R.drawable.prime_music_icon;
			key = 19;
		} else if (source.equals("TUN")) {
			// TUN and TI show the same name; they are told apart only by key 9 versus 16, which
			// the release checks in getVisibleSourceItems use to decide which one stays.
			name = SkinStrings.getString("content_TuneIn");
			iconId = R.drawable.tunein_logo_menu_n;
			key = 9;
		} else if (source.equals("LPR")) {
			name = "Zentalia Radio";
			iconId = R.drawable.sourcemanage_sourcehome_048_selected;
			key = 32;
		} else {
			return null;
		}

		// Ximalaya, Douban, Qingting and QQ Music are only offered in the China version
		boolean isChinaSource = false;
		switch (key) {
		case 15:
		case 11:
		case 14:
		case 3:
			isChinaSource = true;
			break;
		}
		if (!AppFlavorUtils.isChinaVersion() && isChinaSource) {
			return null;
		}

		MainItem item = new MainItem();
		item.Name = name;
		item.Key = key;
		item.icon_ID = iconId;
		return item;
	}

	private static boolean isSourceUnconfigured() {
		String storedSl = "music_source_unconfiged";
		if (storedSl.equals("music_source_unconfiged"))
			return false;
		else
			return !TextUtils.isEmpty(storedSl.trim());
	}

	/**
	 * Builds the side-menu entry from the item's key alone: icon selector, display name and a
	 * third string passed to MenuSlideItem. Unknown keys return null, and getMenuSlideItems skips
	 * them.
	 */
	private static MenuSlideItem createMenuItem(Context c, MainItem mainItem) {
		c.getResources();
		MenuSlideItem item = null;
		String name;
		if (mainItem.Key == 21) {
			name = SkinStrings.getString("Pandora");
			item = new MenuSlideItem(R.drawable.select_icon_menu_pandora, name, "pandora");
		} else if (mainItem.Key == 16) {
			name = SkinStrings.getString("content_TuneIn");
			item = new MenuSlideItem(R.drawable.select_icon_menu_tune, name, "TuneIn");
		} else if (mainItem.Key == 11) {
			name = SkinStrings.getString("content_DOUBAN");
			item = new MenuSlideItem(R.drawable.select_icon_menu_douban, name, "douban");
		} else if (mainItem.Key == 15) {
			name = SkinStrings.getString("content_XIMALAYA");
			item = new MenuSlideItem(R.drawable.select_icon_menu_ximalaya, name, "Ximalaya");
		} else if (mainItem.Key == 3) {
			name = SkinStrings.getString("content_QQMusic");
			item = new MenuSlideItem(R.drawable.select_icon_menu_qqplayer, name, "QQPlayer");
		} else if (mainItem.Key == 17) {
			name = SkinStrings.getString("iheartradio_iHeartRadio");
			item = new MenuSlideItem(R.drawable.select_icon_menu_iheartradio, name, "IHeartRadio");
		} else if (mainItem.Key == 14) {
			name = SkinStrings.getString("qingtingfm_QINGTINGFM");
			item = new MenuSlideItem(R.drawable.select_icon_menu_qingting, name, "Qingtingfm");
		} else if (mainItem.Key == 22) {
			name = SkinStrings.getString("Spotify");
			item = new MenuSlideItem(R.drawable.select_icon_menu_spotify, name, "spotify");
		} else if (mainItem.Key == 18) {
			name = SkinStrings.getString("TIDAL");
			item = new MenuSlideItem(R.drawable.select_icon_menu_tidal, name, "TiDal");
		} else if (mainItem.Key == 25) {
			name = SkinStrings.getString("content_vTuner");
			item = new MenuSlideItem(R.drawable.select_icon_menu_vtuner, name, "vTuner");
		} else if (mainItem.Key == 23) {
			item = new MenuSlideItem(R.drawable.select_icon_menu_rhapsody, "Napster", "Rhapsody");
		} else if (mainItem.Key == 31) {
			name = SkinStrings.getString("Aldi Life Musik");
			item = new MenuSlideItem(R.drawable.select_icon_menu_aldi, name, "Aldi Life Muisk");
		} else if (mainItem.Key == 27) {
			name = SkinStrings.getString("content_Qobuz");
			item = new MenuSlideItem(R.drawable.selector_icon_menu_qobuz, name, "Qobuz");
		} else if (mainItem.Key == 29) {
			name = SkinStrings.getString("radio.net");
			item = new MenuSlideItem(R.drawable.select_icon_menu_radionet, name, "radiode");
		} else if (mainItem.Key == 28) {
			name = SkinStrings.getString("Deezer");
			item = new MenuSlideItem(R.drawable.selector_icon_menu_deezer, name, "deezer");
		} else if (mainItem.Key == 24) {
			name = SkinStrings.getString("QQ_FM");
			item = new MenuSlideItem(R.drawable.selector_icon_menu_qqfm, name, "QQFM");
		} else if (mainItem.Key == 30) {
			name = SkinStrings.getString("content_WANGYIYUN");
			item = new MenuSlideItem(R.drawable.sourcemanage_sourcehome_netease_selected, name, "NetEase");
		} else if (mainItem.Key == 19) {
			name = SkinStrings.getString("primemusic_primemusic_Amazon_Music");
			item = new MenuSlideItem(R.drawable.prime_music_icon, name, "Prime");
		} else if (mainItem.Key == 9) {
			name = SkinStrings.getString("content_TuneIn");
			item = new MenuSlideItem(R.drawable.select_icon_menu_new_tune, name, "newTuneIn");
		} else if (mainItem.Key == 32) {
			name = "Zentalia Radio";
			item = new MenuSlideItem(R.drawable.sourcemanage_sourcehome_048_selected, name, "Zentalia Radio");
		} else {
			return null;
		}
		return item;
	}

	/**
	 * Copies menuItems, leaving out every item whose Key is among sources; with no sources given
	 * the copy keeps every item. A null or empty input returns null rather than an empty list, so
	 * filtering an empty list hands null back to the caller.
	 */
	public static List<MainItem> excludeSources(List<MainItem> menuItems, int... sources) {
		if (null == menuItems || menuItems.size() == 0)
			return null;

		List<MainItem> mis = new ArrayList<MainItem>();
		for (int i = 0; i < menuItems.size(); i++) {
			MainItem item = menuItems.get(i);
			if (!containsSource(item.Key, sources))
				mis.add(item);
		}
		return mis;
	}

	private static boolean containsSource(int source, int... search) {
		if (search == null || search.length == 0)
			return false;

		for (int i = 0; i < search.length; i++) {
			if (search[i] == source)
				return true;
		}
		return false;
	}

	/**
	 * Returns the Ximalaya, Qingting and QQ Music items among the visible
	 * sources, with bOpen taken from the stored open states.
	 * 
	 * @param c
	 * @return
	 */
	public static List<MainItem> getOpenSourceItems(Context c) {
		// Fallback codes, used only when getVisibleSourceItems returns null.
		String strSourceList = "DB,QQFM,XM,QT,QQ";
		List<MainItem> lst = getVisibleSourceItems(c);
		// With a visible list, only Ximalaya (15), Qingting (14) and QQ Music (3) are collected,
		// in visible order; for example visible keys 17, 15, 3 give "XM,QQ,".
		if (lst != null) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < lst.size(); j++) {
				MainItem mt = lst.get(j);
				if (mt.Key == 15) {
					sb.append("XM,");
				} else if (mt.Key == 14) {
					sb.append("QT,");
				} else if (mt.Key == 3) {
					sb.append("QQ,");
				}
			}
			strSourceList = sb.toString();
		}
		// String.split drops trailing empty strings, so "XM,QQ," splits into two codes; an empty
		// builder splits into one empty string, which the isEmpty check skips, leaving an empty
		// list.
		String[] result = strSourceList.split(",");
		lst = new ArrayList<MainItem>();
		for (int i = 0; i < result.length; i++) {
			String s = result[i];
			if (!TextUtils.isEmpty(s)) {
				// createMainItem returns null for DB, XM, QT and QQ outside the China version, so
				// there the fallback codes yield only the QQ FM item.
				MainItem mi = createMainItem(c, s);
				if (null != mi) {
					mi.bOpen = isSourceOpen(c, s);
					mi.bVisible = true;
					mi.bEnable = true;
					lst.add(mi);
				}
			}
		}

		return lst;
	}

	/**
	 * Builds the source-home list: each code in sourceList becomes an item through createMainItem,
	 * is dropped if the current device does not support it, and gets its open state from
	 * preferences. A null context falls back to the application context; the result is null when
	 * there is no context or sourceList is empty, and it can also become null if excludeSources is
	 * handed an empty list below.
	 */
	public static List<MainItem> getVisibleSourceItems(Context c) {
		if (null == c) {
			c = WAApplication.instance.getApplicationContext();
		}
		if (null == c)
			return null;

		if (TextUtils.isEmpty(sourceList))
			return null;

		String[] result = sourceList.split(",");
		if (null == result || result.length == 0)
			return null;

		List<MainItem> lst = new ArrayList<MainItem>();
		for (int i = 0; i < result.length; i++) {
			String s = result[i];
			MainItem mi = createMainItem(c, s);
			if (null == mi)
				continue;
			if (!isSourceSupported(mi.Key))
				continue;
			mi.bOpen = isSourceOpen(c, s);
			mi.bVisible = true;
			mi.bEnable = true;
			lst.add(mi);
		}

		// 如果release小于20190710.不显示primeMusic
		DeviceItem dev = WAApplication.instance.currentDevice;
		if (null != dev) {
			if (null != dev.devStatus) {
				// The release gating runs only with a current device that has a non-empty release
				// string. A release that does not parse as an integer throws
				// NumberFormatException, which is caught after printing, so none of the exclusions
				// below apply and both TuneIn keys and Prime Music stay.
				if (!TextUtils.isEmpty(dev.devStatus.release)) {
					try {
						int rel = Integer.parseInt(dev.devStatus.release);
						if (rel < 20190710) {
							lst = excludeSources(lst, 19);
						}

						// Old TuneIn (16) is removed only when the device supports key 9, its
						// release is at or above the second threshold and sourceList holds TUN; in
						// each other case, including the flag being off, new TuneIn (9) is removed
						// instead.
						if(AppConfig.newTuneInEnabled){
							if (isSourceSupported(9) && rel >= 20191120) {// 当device的release>=20191120的时候，遵循sourceList,否则显示老服务器
								if (sourceList.contains("TUN")) {
									lst = excludeSources(lst, 16);
								}
							}else{
								lst = excludeSources(lst, 9);
							}
						}else{
							lst = excludeSources(lst, 9);
						}

					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return lst;
	}

	/**
	 * Builds the side-menu entries from the visible sources, skipping closed ones, and records in
	 * sourcesAllOpen whether every visible source was open. A null or empty visible list leaves
	 * that flag true and returns an empty list.
	 */
	public static List<MenuSlideItem> getMenuSlideItems(Context c) {
		if (null == c) {
			c = WAApplication.instance.getApplicationContext();
		}
		if (null == c)
			return null;


		List<MainItem> lst = getVisibleSourceItems(c);
		List<MenuSlideItem> items = new ArrayList<MenuSlideItem>();
		boolean open = true;
		if (null != lst) {
			for (int i = 0; i < lst.size(); i++) {
				MainItem mi = lst.get(i);
				if (!mi.bOpen) {
					open = false;
					continue;
				}
				MenuSlideItem menuItem = createMenuItem(c, mi);
				if (null != menuItem)
					items.add(menuItem);
			}
		}

		sourcesAllOpen = open;
		return items;
	}

	/**
	 * Result of the last getMenuSlideItems call: false once any visible source was closed; items
	 * without a menu mapping do not affect it.
	 */
	private static boolean sourcesAllOpen = true;

	/**
	 * Stores each item's bOpen under its source code in the current preference file, where
	 * isSourceOpen then prefers it over the default flag. Items whose key has no code are skipped,
	 * a null or empty list writes nothing, and commit writes synchronously.
	 */
	public static void saveSourceStates(Context c, List<MainItem> items) {
		if (null == items || items.size() == 0)
			return;

		SharedPreferences sp = c.getSharedPreferences(currentSpName, Context.MODE_PRIVATE);
		SharedPreferences.Editor e = sp.edit();

		for (int i = 0; i < items.size(); i++) {
			MainItem mi = items.get(i);
			boolean os = mi.bOpen;

			String sc = getSourceCode(mi.Key);
			if (!TextUtils.isEmpty(sc))
				e.putBoolean(sc, os);
		}

		e.commit();
	}

	/***
	 * Alarm music sources for the given device.
	 * 
	 * @param c
	 * @return 将设备属性亦加入判断逻辑
	 */
	public static List<AlarmMusicItem> getAlarmSources(Context c, DeviceItem dev) {
		c.getResources();
		List<AlarmMusicItem> items = new ArrayList<AlarmMusicItem>();
		// Only the TuneIn choice sits inside the try: if the device's release does not parse, the
		// exception is caught, no TuneIn entry is added and the remaining sources are still
		// checked. With newTuneInEnabled on and no device, no TuneIn entry is added at all.
		try {
			if(AppConfig.newTuneInEnabled){
				if (null != dev) {
					int release = Integer.parseInt(dev.devStatus.release);
					boolean isSupport = isSourceSupported(9, dev);
					// New TuneIn needs key 9 supported, a release at or above the threshold, TUN
					// in the list and a non-empty new_tunein_preset_and_alarm value; failing
					// either of the first two falls back to old TuneIn when TI is listed.
					if (isSupport && release >= 20191120) {
						if (sourceList.contains("TUN")) {
							if (!TextUtils.isEmpty(dev.devStatus.new_tunein_preset_and_alarm))
								items.add(new AlarmMusicItem(SkinStrings.getString("content_TuneIn"), 2, "newTuneIn"));
						}
					}else{
						if (sourceList.contains("TI"))
							items.add(new AlarmMusicItem(SkinStrings.getString("content_TuneIn"), 2, "TuneIn"));
					}
				}
			}else{
				if (sourceList.contains("TI"))
					items.add(new AlarmMusicItem(SkinStrings.getString("content_TuneIn"), 2, "TuneIn"));
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (sourceList.contains("DB"))
			items.add(new AlarmMusicItem(SkinStrings.getString("content_DOUBAN"), 2, "Douban"));

		if (sourceList.contains("HR"))
			items.add(new AlarmMusicItem(SkinStrings.getString("iHeartRadio"), 2, "iHeartRadio"));

		if (sourceList.contains("XM"))
			items.add(new AlarmMusicItem(SkinStrings.getString("content_XIMALAYA"), 2, "Ximalaya"));

		if (sourceList.contains("QT"))
			items.add(new AlarmMusicItem(SkinStrings.getString("qingtingfm_QINGTINGFM"), 2, "Qingtingfm"));

		if (sourceList.contains("NPT"))
			items.add(new AlarmMusicItem(SkinStrings.getString("NAPSTER"), 2, "Rhapsody"));

		if (sourceList.contains("TD"))
			items.add(new AlarmMusicItem(SkinStrings.getString("TIDAL"), 2, "Tidal"));

		// Spotify needs hideSpotifyAlarm off and spotifyAlarmEnabled on, besides SP being listed.
		if (!AppConfig.hideSpotifyAlarm
				&& AppConfig.spotifyAlarmEnabled
				&& sourceList.contains("SP"))
			items.add(new AlarmMusicItem(SkinStrings.getString("Spotify"), 2, "SPOTIFY"));

		if (AppConfig.deezerAlarmEnabled && sourceList.contains("DZ"))
			items.add(new AlarmMusicItem(SkinStrings.getString("Deezer"), 2, "Deezer"));

		// Home Music Share is offered when DeviceModelStore holds at least one device and the
		// entry is not hidden; it uses type 3 and the UPnPServer tag instead of type 2.
		if (DeviceModelStore.getInstance().getDeviceCount() > 0 && !AppConfig.hideHomeMusicShareAlarm)
			items.add(new AlarmMusicItem(SkinStrings.getString("mymusic_Home_Music_Share"), 3, "UPnPServer"));

		return items;
	}

	/**
	 * Maps a source key to its short code in the source list.
	 */
	private static String getSourceCode(int key) {
		// Unknown keys return the empty string, which removeSource and saveSourceStates treat as
		// having no code.
		String source = "";
		switch (key) {
		case 16:
			source = "TI";
			break;
		case 21:
			source = "PD";
			break;
		case 17:
			source = "HR";
			break;
		case 15:
			source = "XM";
			break;
		case 11:
			source = "DB";
			break;
		case 22:
			source = "SP";
			break;
		case 14:
			source = "QT";
			break;
		case 3:
			source = "QQ";
			break;
		case 18:
			source = "TD";
			break;
		case 25:
			source = "VT";
			break;
		case 23:
			source = "NPT";
			break;
		case 31:
			source = "ALM";
			break;
		case 27:
			source = "QBZ";
			break;
		case 29:
			source = "RN";
			break;
		case 24:
			source = "QQFM";
			break;
		case 28:
			source = "DZ";
			break;
		case 32:
			source = "LPR";
			break;
		case 30:
			source = "NETEASE";
			break;
		case 19:
			source = "PM";
			break;
		case 9:
			source = "TUN";
			break;
		}
		return source;
	}

}
