/*
 * Feeds a device list view: it builds the ordered row list from the UPnP and slave device
 * managers, picks one of five row layouts per entry, and binds play text, volume, channel,
 * battery, album art and selection to recycled views through ViewHolder. buildDisplayList groups
 * or sorts devices and appends three placeholder rows whose pendSlave is "end release";
 * orderByMode reorders such a list, and setDevices stores it and redraws. Row clicks change shared
 * app state (the WAApplication current and selected device), send device commands through
 * DlnaServiceProvider or DeviceAction, and open grouping, settings and firmware dialogs. Group
 * edits are previewed at once, then confirmed by a timer that polls the device managers every
 * three seconds until about 45 seconds pass.
 */
package com.galsaza.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zentalia.mrm.GroupDeviceHelper;
import com.zentalia.tuneIn.utils.TuneInTextUtil;
import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.views.view.swipelayout.SwipeLayout;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AppFirstTimeSessions;
import com.galsaza.action.DeviceAction;
import com.galsaza.action.DeviceActions;
import com.galsaza.action.WifiConnector;
import com.galsaza.action.firmware.FirmwareCheckListener;
import com.galsaza.action.firmware.FirmwareChecker;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.log.LogHelper;
import com.galsaza.action.version.FirmwareVersionFormatter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.albuminfo.AlbumInfoManager;
import com.galsaza.model.capability.CapabilityChecker;
import com.galsaza.model.capability.DeviceCapability;
import com.galsaza.model.changelog.RootResultItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.rightfrag_obervable.RightFragObservable;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.SlaveDeviceManager;
import com.galsaza.service.UpnpDeviceManager;
import com.galsaza.service.delayvolume.DelayedVolumeCallback;
import com.galsaza.service.delayvolume.DelayedVolumeSeekListener;
import com.galsaza.utils.AppFlavorUtils;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdateState;
import com.galsaza.utils.FirmwareUpdateWithApp.FirmwareUpdater;
import com.galsaza.utils.GroupDeviceUtils;
import com.galsaza.utils.IotResponses.HttpResponse;
import com.galsaza.utils.IotResponses.ResultCallback;
import com.galsaza.utils.PlayInfoFormatter;
import com.galsaza.utils.StringUtils;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.dlg.ActionDialog;
import com.galsaza.view.dlg.AddDeviceDialog;
import com.galsaza.view.dlg.DlgOperateGroupDevice;
import com.galsaza.view.dlg.GroupAddedDlg;
import com.galsaza.view.dlg.GroupEasylinkDlg;
import com.galsaza.view.dlg.MessageDialog;
import com.galsaza.view.dlg.MessageDialogManager;
import com.galsaza.view.dlg.dlg_options.SettingOptionsDialog;
import com.galsaza.view.dlg.msgdlg.MessageDlgItem;
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil;
import com.galsaza.view.pagesdevcenter.DeviceContentActivity;
import com.galsaza.view.pagesdevconfig.AboutDeviceActivity;
import com.galsaza.view.pagesdevconfig.DeviceConnectAPActivity;
import com.galsaza.view.pagesdevconfig.DeviceUpgradeActivity;
import com.galsaza.view.pagesmsccontent.ContainerActivity;
import com.galsaza.view.pagesmsccontent.FragMenuContentCT;
import com.galsaza.view.pagesmsccontent.FragMenuContentRT;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.RUDY_ViewPagerCompat;
import com.galsaza.view.pagesmsccontent.easylink.mz_easylink.fabriq.model.EasylinkEntry;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DeviceListAdapter2 extends BaseDeviceAdapter {
   String[] routeOrder;
   /**
    * Volume icons for a positive and for a zero volume. bindVolumeBar and bindVolumeRow apply them
    * only when non-null, so a null leaves the icon the layout already shows.
    */
   Drawable defaultVolumeDrawable;
   Drawable activeVolumeDrawable;

   public Context context;
   static Handler uiHandler = new Handler();
   public FragMenuContentRT fragment;
   private TextView hinterText;
   /**
    * Static, so the eight-second throttle in reloadRightData is shared by every adapter instance.
    * It starts at class load time, so the first reload broadcast can only go out eight seconds
    * after that.
    */
   public static long lastReloadTime = System.currentTimeMillis();
   /**
    * Holds the upgrade prompt while it is open; showUpgradeDialog checks it so a second prompt is
    * not stacked on the first, and both prompt buttons reset it to null.
    */
   MessageDlgItem upgradeDlgItem;
   private String statusText = "";
   private int pendingCount = 0;
   private boolean firstLoad = true;
   private boolean loading = false;
   /**
    * Set true when slaves are removed and false once a pre-shared key arrives for an added device;
    * the group timer reads it to choose between the single-room and the multi-room success
    * message.
    */
   boolean singleRoomMode = false;
   private int loadCount = 0;

   public DeviceListAdapter2(Context c, FragMenuContentRT frag) {
      this.context = c;
      this.fragment = frag;
   }
   public List<DeviceItem> devices = new ArrayList<>();

   /**
    * Holds the UPnP manager lock for the whole build so master and slave lists are read together;
    * the unlock is in finally so an exception cannot leave the manager locked. Online, masters are
    * followed by their slaves through groupSlaves; offline, sortByRole orders rows by role. Both
    * helpers return a new list, so appending placeholder rows does not touch the managers' lists.
    * Example: two masters with one slave each give four device rows plus three placeholders, seven
    * rows in all.
    */
   public List<DeviceItem> buildDisplayList() {
      List<DeviceItem> ld = new ArrayList<>();

      UpnpDeviceManager.getInstance().lock();
      try {
         List<DeviceItem> oriDevs;
         if (WAApplication.instance.networkAvailable) {
            // The slave list is copied into a new ArrayList because groupSlaves sorts its
            // arguments in place.
            oriDevs = this.groupSlaves(UpnpDeviceManager.getInstance().getMasterDevices(), new ArrayList<>(SlaveDeviceManager.getInstance().getAllDevices()));
         } else {
            oriDevs = this.sortByRole(UpnpDeviceManager.getInstance().getDeviceList());
         }
         ld = oriDevs;

         // placeholder rows closing the list
         DeviceItem firstRealeaseDev = new DeviceItem();
         // The first placeholder carries the uuid that getItemViewType maps to type 3, the
         // add-device row. The pendSlave value "end release" is what the ordering methods test to
         // keep placeholders at the end, and loadAlbumArt skips rows with either placeholder uuid.
         firstRealeaseDev.pendSlave = "end release";
         firstRealeaseDev.Name = "split_region";
         firstRealeaseDev.ssidName = "exit_gp";
         firstRealeaseDev.uuid = "end release first uuid";
         firstRealeaseDev.clear();
         ld.add(firstRealeaseDev);

         // Two more placeholder rows share the "remain" uuid; getItemViewType maps them to type 4,
         // which inflates the remain layout and binds only listeners and background.
         for (int i = 0; i < 2; i++) {
            DeviceItem dd = new DeviceItem();
            dd.pendSlave = "end release";
            dd.Name = "split_region";
            dd.ssidName = "exit_gp";
            dd.uuid = "end release remain uuid";
            dd.clear();
            ld.add(dd);
         }
      } finally {
         UpnpDeviceManager.getInstance().unlock();
      }
      return ld;
   }

   /**
    * Chooses the ordering that matches buildDisplayList: route grouping when the network is
    * available, role-based linear order otherwise. It is used on preview lists during group edits;
    * both paths keep the placeholder rows at the end.
    */
   public List<DeviceItem> orderByMode(List<DeviceItem> ld) {
      if (WAApplication.instance.networkAvailable) {
         return this.orderByRoute(ld);
      } else {
         return this.orderLinear(ld);
      }
   }

   /**
    * Sorts both input lists in place, then emits each master followed by the slaves that belong to
    * it. Membership comes from the group helper when enabled, otherwise from comparing the slave's
    * Router with the master's devStatus uuid or its own uuid, depending on
    * AppConfig.routerByDeviceUuid. A slave matching no master is left out; one matching several is
    * emitted after each. Example: master A with no group and master B with two group devices,
    * slave s routed to B: B sorts first, giving B, s, A.
    */
   public synchronized List<DeviceItem> groupSlaves(List<DeviceItem> ds, List<DeviceItem> ss) {
      Collections.sort(ds, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            DeviceItem dev1 = (DeviceItem)o1;
            DeviceItem dev2 = (DeviceItem)o2;
            return this.compareDevices(dev1, dev2);
         }

         public int compareDevices(DeviceItem device1, DeviceItem device2) {
            List<DeviceItem> group1 = SlaveDeviceManager.getInstance().getGroupDevices(device1.uuid);
            List<DeviceItem> group2 = SlaveDeviceManager.getInstance().getGroupDevices(device2.uuid);
            int size1 = group1 == null ? 0 : group1.size();
            int size2 = group2 == null ? 0 : group2.size();
            // Masters heading larger groups come first: size2 - size1 is negative when device1 has
            // more group devices, for example sizes 3 and 1 return -2. Equal sizes, including both
            // zero, fall through to alphabetical speaker name.
            if (size1 > 0 || size2 > 0) {
               if (size2 != size1) {
                  return size2 - size1;
               }
            }

            return device1.getSpeakerName().compareTo(device2.getSpeakerName());
         }
      });
      // Slaves are ordered by speaker name so each master's slaves appear alphabetically under it
      // in the output.
      Collections.sort(ss, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            DeviceItem dev1 = (DeviceItem)o1;
            DeviceItem dev2 = (DeviceItem)o2;
            return this.compareDevices(dev1, dev2);
         }

         public int compareDevices(DeviceItem device1, DeviceItem device2) {
            return device1.getSpeakerName().compareTo(device2.getSpeakerName());
         }
      });
      List<DeviceItem> glds = new ArrayList<>();

      for (int i = 0; i < ds.size(); i++) {
         DeviceItem d = ds.get(i);
         List<DeviceItem> sgs = new ArrayList<>();
         sgs.add(d);

         for (int j = 0; j < ss.size(); j++) {
            DeviceItem s = ss.get(j);
            if (AppConfig.groupHelperEnabled) {
               if (GroupDeviceHelper.instance.isSameGroup(s, d)) {
                  sgs.add(s);
               }
            } else if (AppConfig.routerByDeviceUuid) {
               if (s.Router.equals(d.devStatus.uuid)) {
                  sgs.add(s);
               }
            } else {
               if (s.Router.equals(d.uuid)) {
                  sgs.add(s);
               }
            }
         }

         glds.addAll(sgs);
      }

      return glds;
   }

   /**
    * Splits devices by pendSlave into masters, unmasked slaves and masked slaves, sorts each
    * group, and concatenates them in that order. Rows whose pendSlave is neither "master" nor
    * "slave" are dropped, including "unkown" rows. Masters are ordered by ascending uuidSortKey,
    * slaves by Name.
    */
   public synchronized List<DeviceItem> sortByRole(List<DeviceItem> dataDevices) {
      List<DeviceItem> masters = new ArrayList<>();
      List<DeviceItem> slaves_unmasked = new ArrayList<>();
      List<DeviceItem> slaves_masked = new ArrayList<>();
      List<DeviceItem> dsts = new ArrayList<>();

      for (int j = 0; j < dataDevices.size(); j++) {
         DeviceItem dd = dataDevices.get(j);
         if (dd.pendSlave.equals("master")) {
            masters.add(dd);
         } else if (dd.pendSlave.equals("slave")) {
            if (dd.pendMask.equals("mask")) {
               slaves_masked.add(dd);
            } else {
               slaves_unmasked.add(dd);
            }
         }
      }

      Collections.sort(masters, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            DeviceItem dev1 = (DeviceItem)o1;
            DeviceItem dev2 = (DeviceItem)o2;
            return this.compareDevices(dev1, dev2);
         }

         public int compareDevices(DeviceItem device1, DeviceItem device2) {
            long k1 = DeviceListAdapter2.this.uuidSortKey(device1.uuid);
            long k2 = DeviceListAdapter2.this.uuidSortKey(device2.uuid);
            // The long difference is narrowed to int; a negative result puts device1 first.
            // Example: keys 99 and 150 return -51, so the device with key 99 comes before the one
            // with 150.
            return (int)(k1 - k2);
         }
      });
      Collections.sort(slaves_masked, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            DeviceItem dev1 = (DeviceItem)o1;
            DeviceItem dev2 = (DeviceItem)o2;
            return this.compareDevices(dev1, dev2);
         }

         public int compareDevices(DeviceItem device1, DeviceItem device2) {
            return device1.Name.compareTo(device2.Name);
         }
      });
      Collections.sort(slaves_unmasked, new Comparator() {
         @Override
         public int compare(Object o1, Object o2) {
            DeviceItem dev1 = (DeviceItem)o1;
            DeviceItem dev2 = (DeviceItem)o2;
            return this.compareDevices(dev1, dev2);
         }

         public int compareDevices(DeviceItem device1, DeviceItem device2) {
            return device1.Name.compareTo(device2.Name);
         }
      });
      dsts.addAll(masters);
      dsts.addAll(slaves_unmasked);
      dsts.addAll(slaves_masked);
      return dsts;
   }

   /**
    * Rebuilds route order from role flags already on the rows: each master is followed by every
    * row whose Router equals its uuid, masters with more such rows come first, and the "end
    * release" placeholders close the list. "unkown" rows are dropped, and a slave whose Router
    * names no master in the list does not appear. Master uuids are also recorded through
    * recordRouter and stored in routeOrder.
    */
   private List<DeviceItem> orderByRoute(List<DeviceItem> ld) {
      List<DeviceItem> masters = new ArrayList<>();
      List<DeviceItem> slaves = new ArrayList<>();
      List<DeviceItem> endreleases = new ArrayList<>();
      List<DeviceItem> dsts = new ArrayList<>();
      StringBuffer info = new StringBuffer();
      Vector<String> routes = new Vector<>();

      for (int j = 0; j < ld.size(); j++) {
         DeviceItem dd = ld.get(j);
         if (dd.pendSlave.equals("master")) {
            masters.add(dd);
         } else if (dd.pendSlave.equals("slave")) {
            slaves.add(dd);
         } else if (dd.pendSlave.equals("unkown")) {
         } else if (dd.pendSlave.equals("end release")) {
            endreleases.add(dd);
         }
      }

      LinkedHashMap<String, List<DeviceItem>> routeDevices = new LinkedHashMap<>();
      LinkedHashMap<String, Integer> routeDeviceCounts = new LinkedHashMap<>();
      LinkedHashMap<String, DeviceItem> mastersMap = new LinkedHashMap<>();

      int i;
      for (i = 0; i < masters.size(); i++) {
         DeviceItem dsm = masters.get(i);
         if (dsm != null) {
            this.recordRouter(dsm.uuid, info, routes);
            List<DeviceItem> ds = new ArrayList<>();

            // Scans the whole input list, so the count covers every row routed to this master, not
            // only rows marked slave.
            for (int k = 0; k < ld.size(); k++) {
               DeviceItem dk = ld.get(k);
               if (dk.Router.equals(dsm.uuid)) {
                  ds.add(dk);
               }
            }

            mastersMap.put(dsm.uuid, dsm);
            routeDevices.put(dsm.uuid, ds);
            routeDeviceCounts.put(dsm.uuid, ds.size());

         }
      }

      // Parallel arrays of master uuid and routed-row count in insertion order; the loop below
      // sorts them together so index i in one still matches index i in the other.
      String[] tmparrs = routeDeviceCounts.keySet().toArray(new String[0]);
      Integer[] tmpArr2 = routeDeviceCounts.values().toArray(new Integer[0]);
      int k;
      String masterUuid;
      String otherMasterUuid;

      // masters with more slaves first, ties by uuid key
      for (i = 0; i < tmpArr2.length; i++) {
         // Exchange sort over positions i and k: a larger count at k is swapped forward together
         // with its uuid; on equal counts the master with the larger uuidSortKey moves forward.
         // Example: uuids X,Y with counts [0,2] become Y,X with [2,0]; equal counts with keys 99
         // and 150 put the 150 master first.
         for (k = i + 1; k < tmpArr2.length; k++) {
            masterUuid = tmparrs[i];
            otherMasterUuid = tmparrs[k];
            if ((int)tmpArr2[i] < (int)tmpArr2[k]) {
               tmparrs[i] = tmparrs[k];
               tmparrs[k] = masterUuid;
               Integer count = tmpArr2[i];
               tmpArr2[i] = tmpArr2[k];
               tmpArr2[k] = count;
            } else if (tmpArr2[i].intValue() == tmpArr2[k].intValue()) {
               long masterKey = this.uuidSortKey(masterUuid);
               long otherMasterKey = this.uuidSortKey(otherMasterUuid);
               if (masterKey < otherMasterKey) {
                  tmparrs[i] = tmparrs[k];
                  tmparrs[k] = masterUuid;
               }
            }
         }
      }

      // Emits each master followed by its routed rows. mastersMap and routeDevices were filled
      // with the same keys as the sorted array, so both lookups find an entry.
      for (int ix = 0; ix <tmparrs.length; ix++) {
         dsts.add(mastersMap.get(tmparrs[ix]));
         dsts.addAll(routeDevices.get(tmparrs[ix]));
      }

      dsts.addAll(endreleases);
      // The routes vector holds master uuids in first-seen input order, not in the sorted order
      // used for the rows.
      this.setRouteOrder(routes.toArray(new String[0]));
      return dsts;
   }

   /**
    * Offline ordering: masters in input order, then unmasked slaves, masked slaves and
    * placeholders, with no grouping by Router. "unkown" rows are collected but not added to the
    * result. Master uuids are recorded into routeOrder in the same pass.
    */
   private List<DeviceItem> orderLinear(List<DeviceItem> ld) {
      List<DeviceItem> masters = new ArrayList<>();
      List<DeviceItem> slaves_unmasked = new ArrayList<>();
      List<DeviceItem> slaves_masked = new ArrayList<>();
      List<DeviceItem> unknown = new ArrayList<>();
      List<DeviceItem> endreleases = new ArrayList<>();
      List<DeviceItem> dsts = new ArrayList<>();
      StringBuffer info = new StringBuffer();
      Vector<String> routes = new Vector<>();

      for (int j = 0; j < ld.size(); j++) {
         DeviceItem dd = ld.get(j);
         if (dd.pendSlave.equals("master")) {
            masters.add(dd);
         } else if (dd.pendSlave.equals("slave")) {
            if (dd.pendMask.equals("mask")) {
               slaves_masked.add(dd);
            } else {
               slaves_unmasked.add(dd);
            }
         } else if (dd.pendSlave.equals("unkown")) {
            unknown.add(dd);
         } else if (dd.pendSlave.equals("end release")) {
            endreleases.add(dd);
         }
      }

      for (DeviceItem m : masters) {
         this.recordRouter(m.uuid, info, routes);
         dsts.add(m);
      }

      dsts.addAll(slaves_unmasked);
      dsts.addAll(slaves_masked);

      dsts.addAll(endreleases);
      this.setRouteOrder(routes.toArray(new String[0]));
      return dsts;
   }

   /**
    * Adds ruuid to routes only when an equal string is not already present, so a repeated master
    * is recorded once; the same uuid is appended to info followed by "==>", building a readable
    * chain of routes.
    */
   private void recordRouter(String ruuid, StringBuffer info, List<String> routes) {
      String s = "";
      boolean bFound = false;

      for (int k = 0; k < routes.size(); k++) {
         s = routes.get(k);
         if (s != null && s.equals(ruuid)) {
            bFound = true;
            break;
         }
      }

      if (!bFound) {
         info.append(ruuid);
         info.append("==>");
         routes.add(ruuid);
      }

   }

   // sum of the characters after the last '-' of the uuid
   private long uuidSortKey(String uuid) {
      // lastIndexOf returns -1 when there is no '-', so substring(0) sums the whole uuid. Example:
      // a uuid ending "-12" gives '1' + '2' = 49 + 50 = 99. Different suffixes can give the same
      // key, so it only yields a coarse order.
      int pos = uuid.lastIndexOf("-");
      String tmps = uuid.substring(pos + 1);
      char[] chars = tmps.toCharArray();
      long c = 0L;

      for (int i = 0; i < chars.length; i++) {
         c += chars[i];
      }

      return c;
   }

   private void setRouteOrder(String[] routeOrder) {
      this.routeOrder = routeOrder;
   }

   /**
    * Copies the rows into the adapter's own list instead of keeping the caller's list object; null
    * leaves the list empty. notifyDataSetChanged redraws the list view, so callers on background
    * threads post this through uiHandler, as the group preview does.
    */
   public void setDevices(List<DeviceItem> list) {
      this.devices.clear();
      if (list != null) {
         this.devices.addAll(list);
      }

      this.notifyDataSetChanged();
   }

   public List<DeviceItem> getDevices() {
      return this.devices;
   }

   public int getCount() {
      return this.devices == null ? 0 : this.devices.size();
   }

   public Object getItem(int arg0) {
      return arg0;
   }

   /**
    * Runs on a new thread at priority 10, THREAD_PRIORITY_BACKGROUND, because it sleeps and polls.
    * When the content panel is expanded outside ct mode it waits 220 ms, broadcasts "expand slide"
    * and waits another 220 ms; then it checks every 100 ms until the panel stops transitioning.
    * Only then are header, play status and album broadcasts posted to uiHandler, followed by the
    * device-switched notification when notifyChange is true. Last, it closes the slide menu if it
    * is open.
    */
   private void refreshContentAsync(DeviceItem dd, final boolean notifyChange) {
      final MusicContentPagersActivity activity = (MusicContentPagersActivity) this.context;
      new Thread(new Runnable() {
         @Override
         public void run() {
            int delay = 10;
            android.os.Process.setThreadPriority(10);
            if (FragMenuContentCT.panelExpanded && !AppConfig.ctMode) {
               try {
                  Thread.sleep(220L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
               activity.sendBroadcast(new Intent("expand slide"));
               try {
                  Thread.sleep(220L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            // wait until the content page is idle
            while (FragMenuContentCT.panelTransitioning) {
               try {
                  Thread.sleep(100L);
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }

            // Example: outside ct mode the broadcasts run 10 ms after posting; in ct mode they run
            // after 1 ms and include the extra tick-time update.
            int postDelay = AppConfig.ctMode ? 1 : delay;
            DeviceListAdapter2.uiHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  activity.sendBroadcast(new Intent("ct header alias"));
                  activity.sendBroadcast(new Intent("play status update"));
                  activity.sendBroadcast(new Intent("album info update "));
                  activity.sendBroadcast(new Intent("album cover update "));
                  if (AppConfig.ctMode) {
                     activity.sendBroadcast(new Intent("tick time update "));
                  }
               }
            }, postDelay);
            DeviceListAdapter2.uiHandler.post(new Runnable() {
               @Override
               public void run() {
                  if (notifyChange) {
                     RightFragObservable.getInstance().notifyDeviceSwitched();
                  }
               }
            });
            if (MenuSlideManager.getInstance().isOpened()) {
               MenuSlideManager.getInstance().close();
            }
         }
      }).start();
   }

   /**
    * Makes dd the app-wide current device. Without a service for its uuid nothing changes.
    * Otherwise the service, current device and last uuid are stored; bindSelectBackground uses the
    * last uuid to highlight the row. A playing or paused device opens the home page when
    * showPlayView and horizontal paging allow; an idle device with showContent opens home and, 80
    * ms later, the browse page. The content refresh runs only when the device has devInfoExt, with
    * showContent as its notify flag.
    */
   public void showDevice(DeviceItem dd, boolean showPlayView, boolean showContent) {
      final MusicContentPagersActivity activity = (MusicContentPagersActivity) this.context;
      // Horizontal paging is turned off in ct mode, and the page switches below also require it,
      // so ct mode shows no page change here.
      if (AppConfig.ctMode) {
         RUDY_ViewPagerCompat.bScrollLeftRight = false;
      } else {
         RUDY_ViewPagerCompat.bScrollLeftRight = true;
      }

      DlnaServiceProvider service = ServiceManager.getInstance().getService(dd.uuid);
      if (service == null) {
         return;
      }

      WAApplication.instance.setDlnaService(service);
      WAApplication.instance.currentDevice = dd;
      WAApplication.instance.lastDeviceUuid = dd.uuid;
      MenuSlideManager.getInstance().updateUuid(dd.uuid);
      DeviceItem currentDevice = WAApplication.instance.currentDevice;
      if (currentDevice != null && currentDevice.devInfoExt != null) {
         if (currentDevice.devInfoExt.isStatusPlayingOrPaused()) {
            if (showPlayView && RUDY_ViewPagerCompat.bScrollLeftRight) {
               activity.showHome(true);
               activity.setCenterMenuVisible(true);
            }
         } else if (showContent && RUDY_ViewPagerCompat.bScrollLeftRight) {
            activity.showHome(true);
            uiHandler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  if (activity != null) {
                     activity.showBrowse(true);
                  }
               }
            }, 80L);
         }

         this.refreshContentAsync(dd, showContent);
      }
   }

   @Override
   public long getItemId(int arg0) {
      return arg0;
   }

   @Override
   public int getViewTypeCount() {
      // Five layouts: 0 master, 1 slave, 2 unknown, 3 first placeholder, 4 remaining placeholder;
      // getItemViewType returns only values from 0 to 4, as the adapter contract requires.
      return 5;
   }

   /**
    * Maps the row's pendSlave to a layout: masters use 0; slaves use 1 online, while offline a
    * masked slave shares the master layout 0; "unkown" gives 2; placeholders give 3 for the first
    * uuid and 4 for others; any other value gives 4. An empty list returns 3.
    */
   public int getItemViewType(int position) {
      if (this.devices != null && this.devices.size() > 0) {
         DeviceItem dd = this.devices.get(position);
         if (dd.pendSlave.equals("master")) {
            return 0;
         } else {
            if (dd.pendSlave.equals("slave")) {
               if (WAApplication.instance.networkAvailable) {
                  return 1;
               } else if (dd.pendMask.equals("mask")) {
                  return 0;
               } else {
                  return 1;
               }
            } else if (dd.pendSlave.equals("unkown")) {
               return 2;
            } else if (dd.pendSlave.equals("end release")) {
               return dd.uuid.equals("end release first uuid") ? 3 : 4;
            } else {
               return 4;
            }
         }
      } else {
         return 3;
      }
   }

   /**
    * Inflates a layout only when there is no view to recycle, caching child lookups in a
    * ViewHolder stored as the view's tag; recycled views reuse that holder, so bind steps must
    * reset state a previous row may have set. nextDevice, the following row or null for the last
    * row, lets bind steps choose start or end backgrounds and detect whether a master has slaves
    * below it.
    */
   public View getView(final int position, View convertView, ViewGroup parent) {
      int itemType = this.getItemViewType(position);
      final DeviceItem device = this.devices.get(position);
      DeviceItem nextDevice = null;
      if (position + 1 < this.getCount()) {
         nextDevice = this.devices.get(position + 1);
      }

      View view = convertView;
      ViewHolder holder = null;
      if (convertView == null) {
         switch(itemType) {
         case 0:
            holder = new ViewHolder();
            // Inflated with a null parent; in multi-room mode a second layout replaces the first,
            // and the first inflation's result is discarded.
            view = LayoutInflater.from(this.context).inflate(R.layout.item_sortview_master_scroller, null);
            if (AppConfig.multiRoomEnabled) {
               view = LayoutInflater.from(this.context).inflate(R.layout.item_sortview_master_scroller_new_devicelist_info, null);
            }

            holder.rootLayout = (RelativeLayout)view;
            holder.songInfoBox = (RelativeLayout)view.findViewById(R.id.vsong_info_rbox);
            holder.titleText = (TextView) view.findViewById(R.id.drag_handle_title);
            holder.channelImage = (ImageView)view.findViewById(R.id.vdevice_select_channel_bar);
            holder.volumeImage = (ImageView)view.findViewById(R.id.vdevice_select_volimg);
            holder.volumeBar = (SeekBar)view.findViewById(R.id.vdevice_select_volseeker);
            holder.albumImage = (ImageView)view.findViewById(R.id.vsong_album);
            holder.songArtist = (TextView)view.findViewById(R.id.vsong_singer);
            holder.songTitle = (TextView)view.findViewById(R.id.vsong_title);
            // The swipe layout id is taken from a different R class than the other views in this
            // layout.
            holder.swipeLayout = (SwipeLayout)view.findViewById(com.jaltalor.platform.R.id.swipe);
            holder.settingText = (TextView)view.findViewById(R.id.vmenu_setting);
            holder.deviceSettingText = (TextView)view.findViewById(R.id.vmenu_setting_device);
            holder.favListImage = (ImageView)view.findViewById(R.id.vdev_fav_list);
            holder.updateImage = (ImageView)view.findViewById(R.id.vdev_update_new);
            holder.lightImage = (ImageView)view.findViewById(R.id.vdev_light);
            holder.settingBgImage = (ImageView)view.findViewById(R.id.vmenu_setting_bgbox);
            holder.settingFgView = view.findViewById(R.id.vmenu_setting_fgbox);
            holder.dragText = (TextView)view.findViewById(R.id.txt_drag);
            if (AppConfig.multiRoomEnabled) {
               holder.deviceInfoLayout = (LinearLayout)view.findViewById(R.id.device_info_layout);
               holder.groupDeviceText = (TextView)view.findViewById(R.id.vmenu_group_device);
               // Bounds are set from the icon's own minimum size because setCompoundDrawables,
               // unlike the WithIntrinsicBounds variant, uses the drawable's existing bounds and
               // draws nothing with empty ones.
               Drawable temp_drawable_dg = SkinStrings.getDrawable("icon_group");
               if (temp_drawable_dg != null) {
                  temp_drawable_dg.setBounds(0, 0, temp_drawable_dg.getMinimumWidth(), temp_drawable_dg.getMinimumHeight());
                  holder.groupDeviceText.setCompoundDrawables(temp_drawable_dg, null, null, null);
               }
            }

            // Battery views are looked up only when their flag is on; left null, they make
            // bindDeviceRow and bindBatteryIcon skip battery drawing. Master rows test
            // batteryV1Enabled while slave rows test batteryEnabled.
            if (AppConfig.batteryV1Enabled) {
               holder.batteryImage = (ImageView)view.findViewById(R.id.vbattery);
               holder.batteryText = (TextView)view.findViewById(R.id.vpercent);
            }

            ViewUtils.applyStyle(holder.volumeBar);
            view.setTag(holder);
            break;
         case 1:
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_sortview_new_slave_scroller, null);
            holder.rootLayout = (RelativeLayout)view;
            holder.songInfoBox = (RelativeLayout)view.findViewById(R.id.vsong_info_rbox);
            holder.titleText = (TextView) view.findViewById(R.id.drag_handle_title);
            holder.channelImage = (ImageView)view.findViewById(R.id.vdevice_select_channel_bar);
            holder.volumeImage = (ImageView)view.findViewById(R.id.vdevice_select_volimg);
            holder.volumeBar = (SeekBar)view.findViewById(R.id.vdevice_select_volseeker);
            holder.swipeLayout = (SwipeLayout)view.findViewById(com.jaltalor.platform.R.id.swipe);
            holder.settingText = (TextView)view.findViewById(R.id.vmenu_setting);
            holder.deviceSettingText = (TextView)view.findViewById(R.id.vmenu_setting_device);

            if (AppConfig.batteryEnabled) {
               holder.batteryImage = (ImageView)view.findViewById(R.id.vbattery);
               holder.batteryText = (TextView)view.findViewById(R.id.vpercent);
            }

            view.setTag(holder);
            break;
         case 2:
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_sortview_unknown_scroller, null);
            holder.rootLayout = (RelativeLayout)view;
            holder.titleText = (TextView) view.findViewById(R.id.vdev_alias);
            holder.swipeLayout = (SwipeLayout)view.findViewById(com.jaltalor.platform.R.id.swipe);
            holder.settingText = (TextView)view.findViewById(R.id.vmenu_setting);
            holder.swipeLayout.setVisibility(View.GONE);
            view.setTag(holder);
            break;
         case 3:
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_sortview_endrelease_first_scroller, null);
            TextView mhinter = (TextView)view.findViewById(R.id.vendrelease_first_hinter);
            if (mhinter != null) {
               mhinter.setText(SkinStrings.getString("adddevice_Add_Device"));
            }

            view.setTag(holder);
            // The add-device tap is debounced: taps within 500 ms of the last accepted tap, or of
            // listener creation, are ignored. The dialog opens only outside solo mode and when
            // masters plus slaves exceed one; with a single device the tap does nothing.
            view.setOnClickListener(new View.OnClickListener() {
               private long lastClickTime = SystemClock.elapsedRealtime();

               public void onClick(View v) {
                  if (SystemClock.elapsedRealtime() - this.lastClickTime < 500L) {
                  } else {
                     this.lastClickTime = SystemClock.elapsedRealtime();
                     int masterCount = UpnpDeviceManager.getInstance().getDeviceCount();
                     int slaveCount = SlaveDeviceManager.getInstance().getDeviceCount();
                     int devCount = masterCount + slaveCount;
                     if (!AppConfig.soloMode && devCount > 1) {
                        AddDeviceDialog addDeviceDialog = new AddDeviceDialog(DeviceListAdapter2.this.context);
                        addDeviceDialog.show();
                     }
                  }
               }
            });
            break;
         case 4:
            holder = new ViewHolder();
            view = LayoutInflater.from(this.context).inflate(R.layout.item_sortview_endrelease_remain_scroller, null);
            view.setTag(holder);
            break;
         default:
            break;
         }
      } else {
         switch(itemType) {
         case 0:
            holder = (ViewHolder)view.getTag();
            break;
         case 1:
            holder = (ViewHolder)view.getTag();
            break;
         case 2:
            holder = (ViewHolder)view.getTag();
            break;
         case 3:
            holder = (ViewHolder)view.getTag();
            break;
         case 4:
            holder = (ViewHolder)view.getTag();
            break;
         default:
            break;
         }
      }

      // Runs for every row type, including placeholders whose holder has no views; bindRowState
      // copes because it null-checks the one view it changes.
      this.bindRowState(holder, device);
      switch(itemType) {
      case 0:
         if (holder.settingText != null) {
            holder.settingText.setText(SkinStrings.getString("adddevice_Settings"));
         }

         if (AppConfig.darkTheme) {
            holder.songTitle.setTextColor(this.context.getResources().getColor(R.color.color_E5000000));
            holder.songArtist.setTextColor(this.context.getResources().getColor(R.color.dark_gray));
            holder.titleText.setTextColor(this.context.getResources().getColor(R.color.color_E5000000));
            if (holder.deviceSettingText != null) {
               Drawable drawable = SkinStrings.getStateDrawable(WAApplication.instance, "icon_dev_setting", this.context.getResources().getColor(R.color.color_E5000000), "icon_dev_setting_pressed", this.context.getResources().getColor(R.color.color_55000000));
               if (drawable != null) {
                  drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                  holder.deviceSettingText.setCompoundDrawables(drawable, null, null, null);
               }
            }
         } else {
            holder.songTitle.setTextColor(this.context.getResources().getColor(R.color.white));
            holder.songArtist.setTextColor(this.context.getResources().getColor(R.color.dark_gray));
            if (holder.titleText != null) {
               holder.titleText.setTextColor(this.context.getResources().getColor(R.color.white));
            }
         }

         holder.uuid = device.uuid;
         holder.settingFgView.setVisibility(View.GONE);
         // Order matters here: bindGroupName runs after bindRoleBackground so its spanned group
         // title replaces the plain name that bindRoleBackground set.
         this.bindClickListeners(holder, device, position);
         this.bindMasterRow(holder, device, position);
         this.bindRoleBackground(holder, device, nextDevice, position);
         this.bindSelectBackground(holder, device, nextDevice);
         if (AppConfig.groupNameEnabled) {
            this.bindGroupName(holder, device, nextDevice);
         }

         if (AppConfig.multiRoomEnabled) {
            GroupDeviceUtils.showGroupDevices(this.context, holder, device, nextDevice, position);
         }

         // Type 0 also serves offline masked slaves; only true masters go on to the drag-handle
         // handling below.
         if (!device.pendSlave.equals("master")) {
            break;
         }

         // a master followed by its slaves can not be dragged
         if (nextDevice != null && nextDevice.pendSlave.equals("slave")) {
            // The handle view is given the id drag_handle_none so lookups by R.id.drag_handle no
            // longer find it, and the root's first child is aligned to its top and bottom
            // (RelativeLayout rule verbs 6 and 8 are ALIGN_TOP and ALIGN_BOTTOM).
            View vDragHandle = view.findViewById(R.id.drag_handle);
            if (vDragHandle != null) {
               vDragHandle.setId(R.id.drag_handle_none);
               View root = ((ViewGroup)view).getChildAt(0);
               android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)root.getLayoutParams();
               params.addRule(6, R.id.drag_handle_none);
               params.addRule(8, R.id.drag_handle_none);
               root.setLayoutParams(params);
            }
         } else {
            // A recycled view may still carry the renamed id from an earlier master-with-slaves
            // row, so the original id is restored when this master has no slave below it.
            View vdh = view.findViewById(R.id.drag_handle_none);
            if (vdh != null) {
               LogHelper.LOGGER.warn("MUZO-UI", "vDragHandle.setId(R.id.drag_handle) " + device.Name);
               vdh.setId(R.id.drag_handle);
            }
         }
         break;
      case 1:
         // In multi-room mode slave rows only hide second_layout; the full slave binding in the
         // else branch runs only outside multi-room mode.
         if (AppConfig.multiRoomEnabled) {
            if (view.findViewById(R.id.second_layout) != null) {
               view.findViewById(R.id.second_layout).setVisibility(View.GONE);
            }
         } else {
            if (holder.settingText != null) {
               holder.settingText.setText(SkinStrings.getString("adddevice_Settings"));
            }
            if (AppConfig.darkTheme) {
               holder.titleText.setTextColor(this.context.getResources().getColor(R.color.color_E5000000));
               if (holder.deviceSettingText != null) {
                  Drawable drawable = SkinStrings.getStateDrawable(WAApplication.instance, "icon_dev_setting", this.context.getResources().getColor(R.color.color_E5000000), "icon_dev_setting_pressed", this.context.getResources().getColor(R.color.color_55000000));
                  if (drawable != null) {
                     drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                     holder.deviceSettingText.setCompoundDrawables(drawable, null, null, null);
                  }
               }
            } else if (holder.titleText != null) {
               holder.titleText.setTextColor(this.context.getResources().getColor(R.color.white));
            }
            holder.uuid = device.uuid;

            this.bindMasterRow(holder, device, position);
            this.bindClickListeners(holder, device, position);
            this.bindSlaveBackground(holder, device, nextDevice, position);
            this.bindSelectBackground(holder, device, nextDevice);
         }
         break;
      case 2:
         this.bindClickListeners(holder, device, position);
         this.bindRoleBackground(holder, device, nextDevice, position);
         break;
      case 3:
         TextView mhinter = (TextView)view.findViewById(R.id.vendrelease_first_hinter);
         if (mhinter != null) {
            mhinter.setText(SkinStrings.getString("adddevice_Add_Device"));
         }
         // Kept so refreshHint can later replace the text on the row most recently bound as the
         // first placeholder.
         hinterText = mhinter;
         // The help hint and separator show unless there is exactly one master and no slave row in
         // the list, or solo mode is on. Example: one master with one slave shows the hint; one
         // master alone shows an empty hint and an invisible separator. The scan over devices is
         // synchronized on that list.
         boolean bSingleMaster_Only = false;
         View vhsa = view.findViewById(R.id.vendrelease_first_sperator_a);
         int masterCount = UpnpDeviceManager.getInstance().getDeviceCount();
         if (masterCount != 0 && masterCount == 1) {
            synchronized(this.devices) {
               boolean isContainsSlave = false;
               Iterator<DeviceItem> iterator = this.devices.iterator();

               while(iterator.hasNext()) {
                  DeviceItem dd = iterator.next();
                  if (dd.pendSlave.equals("slave")) {
                     isContainsSlave = true;
                     break;
                  }
               }

               bSingleMaster_Only = !isContainsSlave;
            }
         }

         if (bSingleMaster_Only) {
            mhinter.setText("");
            vhsa.setVisibility(View.INVISIBLE);
         } else {
            mhinter.setTextColor(ThemeColors.colorOverlay);
            mhinter.setText(SkinStrings.getString("devicelist_How_to_switch_between_solo_and_multi_mode_"));
            vhsa.setVisibility(View.VISIBLE);
            if (AppConfig.soloMode) {
               mhinter.setText("");
               vhsa.setVisibility(View.INVISIBLE);
            }
         }

         this.bindClickListeners(holder, device, position);
         this.bindRoleBackground(holder, device, nextDevice, position);
         break;
      case 4:
         this.bindClickListeners(holder, device, position);
         this.bindRoleBackground(holder, device, nextDevice, position);
      }

      return view;
   }

   /**
    * In multi-room mode hides the channel selector for a master that leads a group and shows it
    * otherwise; setting VISIBLE explicitly resets rows recycled from a group master. A null holder
    * or device does nothing.
    */
   private void bindRowState(ViewHolder holder, DeviceItem dd) {
      if (holder == null) {
      } else if (dd == null) {
      } else {
         ImageView vDeviceSelectVolImg = holder.volumeImage;
         if (AppConfig.multiRoomEnabled && holder.channelImage != null) {
            List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getGroupDevices(dd.uuid);
            if (slaves != null && slaves.size() != 0) {
               holder.channelImage.setVisibility(View.INVISIBLE);
            } else {
               holder.channelImage.setVisibility(View.VISIBLE);
            }
         }

         bindPendingPlaceholder(holder);
      }
   }

   private void bindPendingPlaceholder(ViewHolder holder) {
      ImageView vDeviceFavList = holder.favListImage;
   }

   /**
    * Attaches row listeners that capture dd and holder, so each acts on the device bound at the
    * time it was set; rebinding a recycled row replaces the listeners set unconditionally. Each
    * listener is guarded by a null check on its view, so layouts without that view skip it.
    */
   private void bindClickListeners(final ViewHolder holder, final DeviceItem dd, int position) {
      if (holder.albumImage != null) {
         holder.albumImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               DeviceListAdapter2.this.onItemSelected(dd);
            }
         });
      }

      if (holder.volumeBar != null) {
         // Callbacks from DelayedVolumeSeekListener. onStart turns off
         // FragMenuContentRT.volumeRefreshEnabled and the device timer's refresh, restarting its
         // start time, and broadcasts two volume updates; onTrackingStopped turns both back on,
         // while onVolumeReleased only turns the timer's refresh back on.
         DelayedVolumeCallback volumeCallback = new DelayedVolumeCallback() {
            public void onVolumeChanged(int progress) {
               // For a master with related members in multi-room mode the slider sends no volume;
               // that case goes through the group volume dialog opened by the touch listener
               // below.
               if (AppConfig.multiRoomEnabled) {
                  List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getRelatedDevices(dd.devStatus.uuid);
                  if (slaves == null || slaves.size() == 0) {
                     DeviceListAdapter2.this.seekVolume(dd, progress);
                  }
               } else {
                  DeviceListAdapter2.this.seekVolume(dd, progress);
               }

            }

            public void onStart() {
               FragMenuContentRT.volumeRefreshEnabled = false;
               if (dd != null) {
                  dd.devInfoExt.mVolumeDelayedTimer.setRefreshTime(false);
                  dd.devInfoExt.mVolumeDelayedTimer.updateStartTime();
               }

               WAApplication.instance.sendBroadcast(new Intent("volume update "));
               WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
            }

            public void onTrackingStopped() {
               FragMenuContentRT.volumeRefreshEnabled = true;
               if (dd != null) {
                  dd.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                  dd.devInfoExt.mVolumeDelayedTimer.updateStartTime();
               }

            }

            @Override
            public void onVolumeReleased() {
               if (dd != null) {
                  dd.devInfoExt.mVolumeDelayedTimer.setRefreshTime(true);
                  dd.devInfoExt.mVolumeDelayedTimer.updateStartTime();
               }
            }
         };
         // Only master and slave rows get a seek listener, so unknown and placeholder rows send no
         // volume.
         if (dd != null && (dd.pendSlave.equals("master") || dd.pendSlave.equals("slave"))) {
            holder.volumeBar.setOnSeekBarChangeListener(new DelayedVolumeSeekListener(volumeCallback));
         }

         if (AppConfig.multiRoomEnabled) {
            List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getRelatedDevices(dd.devStatus.uuid);
            if (slaves != null && slaves.size() > 0) {
               // Returning true consumes every touch, so the SeekBar's own handling does not run
               // and the thumb does not move; each ACTION_DOWN instead opens the group volume
               // dialog for this master.
               holder.volumeBar.setOnTouchListener(new View.OnTouchListener() {
                  @Override
                  public boolean onTouch(View view, MotionEvent motionEvent) {
                     if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        DlgOperateGroupDevice dd1 = new DlgOperateGroupDevice(DeviceListAdapter2.this.context);
                        dd1.initDialog().setCancelable(true).setCanceledOnTouchOutside(true).setTitle(SkinStrings.getString("")).setSubTitle(SkinStrings.getString("content_Volume")).setCancelText(SkinStrings.getString("setting_Done")).setDevice(dd).setGroupType(DlgOperateGroupDevice.GROUP_TYPE.VOLUME_GROUP).setDeviceSelectListener(new DlgOperateGroupDevice.DeviceSelectListener() {
                           @Override
                           public void onDeviceSelected(DeviceItem deviceItem) {

                           }
                        }).setOperateCallback(new DlgOperateGroupDevice.OperateCallback() {
                           @Override
                           public void onOperate(String value) {
                           }
                        }).show();

                     }
                     return true;
                  }
               });
            }
         }
      }

      if (holder.channelImage != null) {
         holder.channelImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               String uuid = dd.uuid;
               DeviceItem device = dd;
               if (device != null) {
                  DlnaServiceProvider service = null;
                  // cycle through the three channel modes
                  int dlnaChannel = device.devInfoExt.getDlnaChannel();
                  // Order is 0 → 1 → 2 → 0. A value outside 0 to 2 is sent unchanged, and
                  // bindChannelIcon then leaves the icon as it was.
                  if (dlnaChannel == 0) {
                     dlnaChannel = 1;
                  } else if (dlnaChannel == 1) {
                     dlnaChannel = 2;
                  } else if (dlnaChannel == 2) {
                     dlnaChannel = 0;
                  }

                  // Masters receive the channel through their own service. Offline slaves also
                  // have a service of their own; online slaves are addressed through the master
                  // named by their Router, and the slave manager's copy is updated so other views
                  // read the same channel.
                  if (device.pendSlave.equals("master")) {
                     service = ServiceManager.getInstance().getService(uuid);
                     if (service != null) {
                        service.setChannel(dlnaChannel);
                     }
                  } else if (device.pendSlave.equals("slave")) {
                     if (!WAApplication.instance.networkAvailable) {
                        service = ServiceManager.getInstance().getService(uuid);
                        if (service != null) {
                           service.setChannel(dlnaChannel);
                        }
                     } else {
                        DeviceItem masterDev = UpnpDeviceManager.getInstance().findDeviceByUuid(device.Router);
                        if (masterDev != null) {
                           DeviceAction.setSlaveChannel(masterDev, device, dlnaChannel);
                        }
                     }

                     DeviceItem slaveDevice = SlaveDeviceManager.getInstance().getDeviceByUuid(device.uuid);
                     if (slaveDevice != null) {
                        DeviceInfoExt ext = slaveDevice.devInfoExt;
                        ext.setDlnaChannel(dlnaChannel);
                     }
                  }

                  // The row's own copy is updated last and the icon redrawn from it, so the new
                  // channel shows before the device reports back.
                  device.devInfoExt.setDlnaChannel(dlnaChannel);
                  DeviceListAdapter2.this.bindChannelIcon(holder, device.devInfoExt);
                  WAApplication.instance.sendBroadcast(new Intent("volume button open and update infos"));
               }
            }
         });
      }

      if (holder.favListImage != null) {
         holder.favListImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Stores dd as the app's selected device before starting DeviceContentActivity with
               // the uuid extra; with a null dd the selection is cleared and nothing opens.
               WAApplication.instance.selectedDevice = dd;
               if (dd == null) {
               } else {
                  Intent intent = new Intent(DeviceListAdapter2.this.context, DeviceContentActivity.class);
                  intent.putExtra("uuid", dd.uuid);
                  DeviceListAdapter2.this.context.startActivity(intent);
               }
            }
         });
      }

      if (holder.deviceSettingText != null) {
         holder.deviceSettingText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               WAApplication.instance.selectedDevice = dd;
               if (dd == null) {
               } else {
                  // In multi-room mode a master with members first shows a device picker; choosing
                  // one makes it the selected device and opens its options. Members are looked up
                  // by devStatus uuid when routing is by device uuid, otherwise by the row uuid.
                  if (AppConfig.multiRoomEnabled) {
                     List<DeviceItem> slaves = null;
                     if (AppConfig.routerByDeviceUuid) {
                        slaves = SlaveDeviceManager.getInstance().getRelatedDevices(dd.devStatus.uuid);
                     } else {
                        slaves = SlaveDeviceManager.getInstance().getGroupDevices(dd.uuid);
                     }
                     if (slaves != null && slaves.size() > 0) {
                        DlgOperateGroupDevice dd1 = new DlgOperateGroupDevice(DeviceListAdapter2.this.context);
                        dd1.initDialog().setCancelable(true).setCanceledOnTouchOutside(true).setTitle(SkinStrings.getString("")).setSubTitle(SkinStrings.getString("content_Settings")).setCancelText(SkinStrings.getString("setting_Cancel")).setDevice(dd).setGroupType(DlgOperateGroupDevice.GROUP_TYPE.SETTING_GROUP).setDeviceSelectListener(new DlgOperateGroupDevice.DeviceSelectListener() {
                           @Override
                           public void onDeviceSelected(DeviceItem dd1) {
                              WAApplication.instance.selectedDevice = dd1;
                              DeviceListAdapter2.this.showOptionsDialog(holder, dd1);
                           }
                        }).setOperateCallback(new DlgOperateGroupDevice.OperateCallback() {
                           @Override
                           public void onOperate(String value) {

                           }
                        }).show();
                     } else {
                        DeviceListAdapter2.this.showOptionsDialog(holder, dd);
                     }
                  } else {
                     DeviceListAdapter2.this.showOptionsDialog(holder, dd);
                  }
               }
            }
         });
      }

      if (holder.updateImage != null) {
         // Binding can open the upgrade prompt on its own: when auto-show is configured and still
         // allowed for this session, a row with update flag 1 calls showUpgradeDialog, which
         // refuses to stack a second prompt. Either prompt button turns the session flag off, so
         // later binds stop opening it.
         if (AppConfig.autoShowUpgradeDlg && AppFirstTimeSessions.getAutoShowUpgradeDlg()) {
            int updateFlag = dd.devInfoExt.getVerUpdateFlag();
            if (updateFlag == 1) {
               if (dd.uuid.equals("uuid:FF97F005-B058-ACBA-0670-D10BFF97F005")) {
                  LogHelper.LOGGER.info("FIRMWARE-UPDATE", "show upgrade dialog:" + dd.devInfoExt.getVerUpdateFlag() + "  " + dd.devStatus.hasNewVersion());
               }

               // Version text prefers the new firmware version and falls back to the current one
               // when the formatted value is empty or "0"; the extended version follows the same
               // rule and is appended after a dot. Example: formatted "X" with extended "5" gives
               // "X.5"; with no extended version just "X".
               String hardware_version = FirmwareVersionFormatter.format(dd.devStatus.NewVer);
               if (TextUtils.isEmpty(hardware_version) || hardware_version.equals("0")) {
                  hardware_version = FirmwareVersionFormatter.format(dd.devStatus.firmware);
               }

               String extend_ver = dd.devStatus.mcu_ver_new;
               if (TextUtils.isEmpty(extend_ver) || extend_ver.equals("0")) {
                  extend_ver = dd.devStatus.mcu_ver;
               }

               // No changelog is fetched on this path, so the prompt shows the version with an
               // empty message.
               String updateDate = "";
               this.showUpgradeDialog(dd, hardware_version + (StringUtils.isEmpty(extend_ver) ? "" : "." + extend_ver), updateDate);
            }
         }

         // Tapping the badge re-resolves the device from the UPnP manager; a device in
         // backup-error state gets the recovery dialog instead of the changelog prompt, and a
         // device no longer listed is ignored.
         holder.updateImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               DeviceItem deviceItemInner = UpnpDeviceManager.getInstance().findDeviceByUuid(dd.uuid);
               if (deviceItemInner == null) {
               } else if (DeviceListAdapter2.this.checkFirmwareBackup(deviceItemInner)) {
               } else {
                  DeviceListAdapter2.this.checkOtaUpdate(deviceItemInner);
               }
            }
         });
      }

      // In solo mode the whole row selects the device; otherwise selection goes through the album
      // image listener only.
      if (AppConfig.soloMode && holder.rootLayout != null) {
         holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               DeviceListAdapter2.this.onItemSelected(dd);
            }
         });
      }

      if (holder.groupButton != null) {
         holder.groupButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Disabled for 500 ms to absorb double taps, then re-enabled through uiHandler.
               holder.groupButton.setEnabled(false);
               DeviceListAdapter2.uiHandler.postDelayed(new Runnable() {
                  public void run() {
                     holder.groupButton.setEnabled(true);
                  }
               }, 500L);
               DeviceListAdapter2.this.showGroupDialog(holder.groupButton, dd, position);
            }
         });
      }

      if (holder.playButton != null) {
         holder.playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // nextPlayStatus sends the command and returns the expected status; storing it
               // locally lets the button show the new state before the device reports back.
               WAApplication.instance.selectedDevice = dd;
               DeviceInfoExt ext = dd.devInfoExt;
               String status = DeviceListAdapter2.this.nextPlayStatus(dd);
               ext.setDlnaPlayStatus(status);
               DeviceListAdapter2.this.bindPlayButton(holder, ext);
            }
         });
      }

      if (AppConfig.iotEnabled && holder.lightImage != null) {
         holder.lightImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               WAApplication.instance.selectedDevice = dd;
               Intent intent = new Intent(DeviceListAdapter2.this.context, ContainerActivity.class);
               intent.putExtra("FRAGMENT_TAG", "iot_light_settings");
               DeviceListAdapter2.this.context.startActivity(intent);
            }
         });
      }

      if (holder.volumeImage != null) {
         holder.volumeImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               // Outside multi-room mode, or for a device with no related members, tapping the
               // icon does nothing beyond the log line.
               if (AppConfig.multiRoomEnabled) {
                  LogHelper.LOGGER.info("MUZO-UI", "Click device Change volume");
                  List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getRelatedDevices(dd.devStatus.uuid);
                  if (slaves != null && slaves.size() > 0) {
                     LogHelper.LOGGER.info("MUZO-UI", "Click device Change volume has slave devices");
                     DlgOperateGroupDevice dd1 = new DlgOperateGroupDevice(DeviceListAdapter2.this.context);
                     dd1.initDialog().setCancelable(true).setCanceledOnTouchOutside(true).setTitle(SkinStrings.getString("")).setSubTitle(SkinStrings.getString("content_Volume")).setCancelText(SkinStrings.getString("setting_Done")).setDevice(dd).setGroupType(DlgOperateGroupDevice.GROUP_TYPE.VOLUME_GROUP).setDeviceSelectListener(new DlgOperateGroupDevice.DeviceSelectListener() {
                        @Override
                        public void onDeviceSelected(DeviceItem deviceItem) {
                        }
                     }).setOperateCallback(new DlgOperateGroupDevice.OperateCallback() {
                        @Override
                        public void onOperate(String value) {

                        }
                     }).show();
                  }
               }

            }
         });
      }

   }

   /**
    * Slave rows skip the options dialog and open AboutDeviceActivity. For other rows each option
    * is set from capability data read from WAApplication's selectedDevice, not from dd; both
    * callers set selectedDevice to the device first. Capability bits 21 and 22, tested with
    * CapabilityChecker, drive the PLM and shutdown options. The dialog is finally anchored to the
    * row's root layout.
    */
   private void showOptionsDialog(ViewHolder holder, DeviceItem dd) {
      SettingOptionsDialog optionsDialog = new SettingOptionsDialog(this.context, dd);
      if (dd == null) {
      } else if (dd.pendSlave.equals("slave")) {
         this.context.startActivity(new Intent(this.context, AboutDeviceActivity.class));
      } else {
         int project_mask = WAApplication.instance.selectedDevice.devStatus.streams;
         int plm_support = WAApplication.instance.selectedDevice.devStatus.plm_support;
         int capability = WAApplication.instance.selectedDevice.devStatus.capability;
         int pmask = WAApplication.instance.selectedDevice.devStatus.cap1;
         DeviceCapability dc = new DeviceCapability(capability, plm_support, project_mask);
         if (AppConfig.optionsEnabled) {
            // optionsFallback turns the PLM option on even when the capability bit is absent.
            if (CapabilityChecker.isSupported(dc, 21)) {
               optionsDialog.setPlmOption(true, true);
            } else if (AppConfig.optionsFallback) {
               optionsDialog.setPlmOption(true, true);
            } else {
               optionsDialog.setPlmOption(false, false);
            }
         } else {
            optionsDialog.setPlmOption(false, false);
         }

         if (CapabilityChecker.isSupported(dc, 22)) {
            LogHelper.LOGGER.info("MUZO-UI", "Support Shutdown option: " + dd.IP + dd.ssidName);
            optionsDialog.setShutdownOption(true, true);
         } else {
            optionsDialog.setShutdownOption(false, false);
         }

         if (dd.devStatus.isSupportAmazonAlexa()) {
            optionsDialog.setAlexaOption(true, true);
         } else {
            optionsDialog.setAlexaOption(false, false);
         }

         if (AppConfig.extraOptionEnabled) {
            optionsDialog.setExtraOption(true, true);
         } else {
            optionsDialog.setExtraOption(false, false);
         }

         // Devices whose devStatus uuid starts with this prefix get the hidden option disabled;
         // others keep the dialog's default.
         if (dd.devStatus.uuid.startsWith("FF31F0AC")) {
            optionsDialog.setHiddenOption(false, false);
         }

         optionsDialog.setAnchorView(holder.rootLayout);
      }
   }

   /**
    * Re-reads the device from the UPnP manager because the row may hold a preview clone made
    * during a group edit. Missing or still-loading devices are ignored, and a device in
    * backup-error state gets the recovery dialog instead of being shown.
    */
   private void onItemSelected(DeviceItem dd) {
      DeviceItem deviceItemInner = UpnpDeviceManager.getInstance().findDeviceByUuid(dd.uuid);
      if (deviceItemInner == null) {
      } else if (deviceItemInner.needLoading) {
      } else if (this.checkFirmwareBackup(deviceItemInner)) {
      } else {
         if (AppConfig.ctMode) {
            RUDY_ViewPagerCompat.bScrollLeftRight = false;
         } else {
            RUDY_ViewPagerCompat.bScrollLeftRight = true;
         }

         this.showDevice(deviceItemInner, true, true);
      }
   }

   /**
    * Builds the grouping dialog's entries: the master first, selected and locked; then its current
    * members, selected; then every other master that leads no group, unselected. The size check
    * counts placeholder rows too. Entries are copied into newDatas for the dialog, so oldDatas
    * keeps the starting selection for the comparison in onConfirm.
    */
   private void showGroupDialog(Button vGroup, final DeviceItem dd_master, final int position) {
      List<DeviceItem> devs = UpnpDeviceManager.getInstance().getDeviceList();
      if (this.devices != null && this.devices.size() != 0 && this.devices.size() != 1) {
         final List<EasylinkEntry> oldDatas = new ArrayList<>();
         EasylinkEntry entryDevice = new EasylinkEntry();
         entryDevice.setSelected(true);
         entryDevice.setEditable(false);
         entryDevice.setDevice(dd_master);
         entryDevice.setUuid(dd_master.uuid);
         oldDatas.add(entryDevice);

         List<DeviceItem> tmp_items = SlaveDeviceManager.getInstance().getGroupDevices(dd_master.uuid);
         int k;
         EasylinkEntry dd;
         for (k = 0; k < tmp_items.size(); k++) {
            DeviceItem dds = tmp_items.get(k);
            dd = new EasylinkEntry();
            dd.setUuid(dds.uuid);
            dd.setSelected(true);
            dd.setDevice(dds);
            oldDatas.add(dd);
         }

         for (k = 0; k < devs.size(); k++) {
            DeviceItem dds = devs.get(k);
            if (!dds.uuid.equals(dd_master.uuid)) {
               List<DeviceItem> itemXs = SlaveDeviceManager.getInstance().getGroupDevices(dds.uuid);
               if (itemXs != null && !itemXs.isEmpty()) {
               } else {
                  dd = new EasylinkEntry();
                  dd.setUuid(dds.uuid);
                  dd.setSelected(false);
                  dd.setDevice(dds);
                  oldDatas.add(dd);
               }
            }
         }

         List<EasylinkEntry> newDatas = new ArrayList<>();
         for (k = 0; k < oldDatas.size(); k++) {
            EasylinkEntry et = new EasylinkEntry();
            EasylinkEntry.copyFrom(et, oldDatas.get(k));
            newDatas.add(et);
         }

         final GroupEasylinkDlg dialog = new GroupEasylinkDlg(this.context, newDatas);
         dialog.setCallback(new GroupEasylinkDlg.Callback() {
            public void onConfirm(List<EasylinkEntry> list, final String groupName) {
               dialog.dismiss();
               FragMenuContentRT.groupOperating = true;
               List<DeviceItem> removeItems = new ArrayList<>();
               List<DeviceItem> addItems = new ArrayList<>();

               // Starts at 1 to skip the locked master and compares by index, which relies on the
               // dialog returning entries in the order and number it received. Unselected to
               // selected means add; the reverse means remove.
               for (int i = 1; i < oldDatas.size(); i++) {
                  EasylinkEntry entry1 = oldDatas.get(i);
                  EasylinkEntry entry2 = list.get(i);
                  if (entry1.isSelected() != entry2.isSelected()) {
                     DeviceItem dd = entry2.getDevice();
                     if (entry2.isSelected()) {
                        addItems.add(dd);
                     } else {
                        removeItems.add(dd);
                     }
                  }
               }

               // With no membership change only the group name is sent, behind a loading dialog;
               // on success the name is stored on the master, and the list, album info and album
               // broadcast are refreshed on uiHandler.
               if (removeItems.isEmpty() && addItems.isEmpty()) {
                  String title = SkinStrings.getString("devicelist_Please_wait");
                  WAApplication.instance.toggleLoadingDialog((Activity) DeviceListAdapter2.this.context, true, title);
                  DeviceActions.requestByCommand(dd_master, groupName, new ResultCallback() {
                     public void onSuccess(Object result) {
                        super.onSuccess(result);
                        WAApplication.instance.toggleLoadingDialog((Activity) DeviceListAdapter2.this.context, false, null);
                        dd_master.groupName = groupName;
                        DeviceListAdapter2.uiHandler.post(new Runnable() {
                           public void run() {
                              DeviceListAdapter2.this.notifyDataSetChanged();
                              AlbumInfoManager.getInstance().refresh();
                              WAApplication.instance.sendBroadcast(new Intent("album info update "));
                           }
                        });
                     }

                     public void onFailure(Exception error) {
                        super.onFailure(error);
                        WAApplication.instance.toggleLoadingDialog((Activity) DeviceListAdapter2.this.context, false, null);
                     }
                  });
               } else {
                  // With membership changes the rename is sent without waiting, and its success
                  // only updates the stored name and album info.
                  DeviceActions.requestByCommand(dd_master, groupName, new ResultCallback() {
                     public void onSuccess(Object result) {
                        super.onSuccess(result);
                        dd_master.groupName = groupName;
                        AlbumInfoManager.getInstance().refresh();
                        WAApplication.instance.sendBroadcast(new Intent("album info update "));
                     }

                     public void onFailure(Exception error) {
                        super.onFailure(error);
                     }
                  });
                  // Previews the new grouping on clones of the current rows, leaving the live
                  // DeviceItem objects untouched until the devices report back. A removed device
                  // becomes a master with a synthetic Router built from the current time and the
                  // row position; an added device becomes a slave of dd_master with its Name as
                  // RouterAlias. Example: removing from the row at position 3 gives a Router like
                  // "<millis>pos3".
                  List<DeviceItem> tmpDev = new ArrayList<>();
                  List<DeviceItem> tt = DeviceListAdapter2.this.getDevices();

                  int i;
                  for (i = 0; i < tt.size(); i++) {
                     tmpDev.add(tt.get(i).cloneVal());
                  }

                  // preview the new grouping before the devices report back
                  DeviceItem device;
                  for (i = 0; i < tmpDev.size(); i++) {
                     device = tmpDev.get(i);
                     int j;
                     if (removeItems.size() > 0) {
                        for (j = 0; j < removeItems.size(); j++) {
                           if (device.uuid.equals(removeItems.get(j).uuid)) {
                              device.pendSlave = "master";
                              device.Router = System.currentTimeMillis() + "pos" + position;
                              device.RouterAlias = "RouterAlias" + position;
                              device.ssidName = removeItems.get(j).ssidName;
                           }
                        }
                     }

                     if (addItems.size() > 0) {
                        for (j = 0; j < addItems.size(); j++) {
                           if (device.uuid.equals(addItems.get(j).uuid)) {
                              device.pendSlave = "slave";
                              device.Router = dd_master.uuid;
                              device.RouterAlias = dd_master.Name;
                              device.ssidName = addItems.get(j).ssidName;
                           }
                        }
                     }
                  }

                  // Ordered the same way as a live list and posted to uiHandler because setDevices
                  // redraws the list; applyGroupChanges then sends the real commands.
                  List<DeviceItem> deviceListX = DeviceListAdapter2.this.orderByMode(tmpDev);
                  DeviceListAdapter2.uiHandler.post(new Runnable() {
                     public void run() {
                        DeviceListAdapter2.this.setDevices(deviceListX);
                     }
                  });
                  DeviceListAdapter2.this.applyGroupChanges(dd_master, removeItems, addItems);

               }
            }
         });
         dialog.show();
      }
   }

   /**
    * Sends the membership commands, shows a loading dialog and polls until both lists drain or the
    * timeout passes. Removed slaves are detached through the master by IP. Each added device first
    * needs the master's pre-shared key; when it arrives the device is joined to the master's
    * network, through its current master if it is already a slave, otherwise directly. removeItems
    * and addItems are the lists built in onConfirm and are emptied by the poll.
    */
   private void applyGroupChanges(final DeviceItem dd_master, final List<DeviceItem> removeItems, final List<DeviceItem> addItems) {

      // The group-added dialog follows success only when devices were added. A device log is
      // requested only when nothing is added and the removals match the current member count.
      // Example: a master with two members, both removed, enables the log request.
      boolean showMultiDlg = addItems != null && addItems.size() > 0;
      final List<DeviceItem> currSlaves = SlaveDeviceManager.getInstance().getGroupDevices(dd_master.uuid);
      boolean enableLogRequest = false;
      if (addItems == null || addItems.size() == 0) {
         if (removeItems != null && currSlaves != null) {
            if (removeItems.size() == currSlaves.size()) {
               enableLogRequest = true;
            }
         }
      }

      // singleRoomMode is set before each removal request, so the success message says single-room
      // unless a key callback later resets it.
      if (!removeItems.isEmpty()) {
         for (int i = 0; i < removeItems.size(); i++) {
            this.singleRoomMode = true;
            DeviceAction.removeSlave(dd_master, removeItems.get(i).IP, null);
         }
      }

      int addIndex;
      if (!addItems.isEmpty()) {
         for (addIndex = 0; addIndex < addItems.size(); addIndex++) {
            final DeviceItem target = addItems.get(addIndex);
            // One key request per added device; the callbacks may finish in any order. onError
            // does nothing, so a failed request leaves that device pending until the timeout.
            DeviceAction.fetchPsk(dd_master, new DeviceAction.PskCallback() {
               @Override
               public void onPskReceived(String psk, String json) {
                  dd_master.devStatus.psk = psk;
                  DeviceListAdapter2.this.singleRoomMode = false;
                  if (target.pendSlave.equals("slave")) {
                     DeviceItem masterDev = UpnpDeviceManager.getInstance().findDeviceByUuid(target.Router);
                     if (masterDev != null) {
                        WifiConnector.connectMultiroomAp(target, masterDev, dd_master);
                     }
                  } else {
                     WifiConnector.connectMasterAp(target, dd_master);
                  }

               }

               @Override
               public void onError(Throwable error) {
               }
            });
         }
      }

      // startTime anchors the 45-second timeout; the final copies exist because the TimerTask
      // captures them.
      final long startTime = System.currentTimeMillis();
      final Timer timer = new Timer();
      String title = SkinStrings.getString("devicelist_Please_wait");
      WAApplication.instance.toggleLoadingDialog((Activity) this.context, true, title);
      final boolean isCollectLog = enableLogRequest;
      final boolean showMultiRoomDlg = showMultiDlg;
      // poll until every device has moved or the operation times out
      timer.schedule(new TimerTask() {
         public void run() {
            // Runs on the Timer's own thread every 3 s after a first delay of 3 s. Success is
            // detected on the tick after the last pending item is pruned: if every change is
            // confirmed at the 3 s tick, the success toast appears at 6 s. Past 45 s from the
            // start the operation is reported as timed out and a refresh is requested.
            long currentTime = System.currentTimeMillis();
            if (currentTime - startTime > 45L * 1000) {
               FragMenuContentRT.groupOperating = false;
               WAApplication.instance.toggleLoadingDialog((Activity) DeviceListAdapter2.this.context, false, null);
               String msg = SkinStrings.getString("devicelist_Multi_room_mode_timed_out__refresh_system");
               WAApplication.instance.showToast((Activity) DeviceListAdapter2.this.context, true, msg);
               timer.cancel();
               RightFragObservable.getInstance().notifyRefresh();
            } else if (removeItems.isEmpty() && addItems.isEmpty()) {
               FragMenuContentRT.groupOperating = false;
               WAApplication.instance.toggleLoadingDialog((Activity) DeviceListAdapter2.this.context, false, null);
               String msg;
               // singleRoomMode reflects the last event: removals set it true, while any received
               // pre-shared key sets it false.
               if (DeviceListAdapter2.this.singleRoomMode) {
                  msg = SkinStrings.getString("devicelist_Single_room_mode_successful");
                  WAApplication.instance.showToast((Activity) DeviceListAdapter2.this.context, true, msg);
               } else {
                  msg = SkinStrings.getString("devicelist_Multi_room_mode_successful");
                  WAApplication.instance.showToast((Activity) DeviceListAdapter2.this.context, true, msg);
               }

               timer.cancel();
               RightFragObservable.getInstance().notifyRefresh();
               if (showMultiRoomDlg) {
                  DeviceListAdapter2.uiHandler.post(new Runnable() {
                     public void run() {
                        GroupAddedDlg dlg = new GroupAddedDlg(DeviceListAdapter2.this.context);
                        dlg.show();
                     }
                  });
               }

               if (isCollectLog) {
                  DeviceListAdapter2.uiHandler.post(new Runnable() {
                     public void run() {
                        DeviceActions.requestLog(dd_master, (ResultCallback)null);
                     }
                  });
               }
            } else {
               if (!removeItems.isEmpty()) {
                  // Iterates backwards so remove(i) does not shift entries still to be checked. A
                  // removed device counts as done once the UPnP manager lists it again.
                  for (int i = removeItems.size() - 1; i >= 0; --i) {
                     DeviceItem itemx = UpnpDeviceManager.getInstance().findDeviceByUuid(removeItems.get(i).uuid);
                     if (itemx != null) {
                        removeItems.remove(i);
                     }
                  }
               }

               if (!addItems.isEmpty()) {
                  for (int i = addItems.size() - 1; i >= 0; --i) {
                     // An added device counts as done once the slave manager lists it with a
                     // Router equal to the master's uuid.
                     DeviceItem ddi = SlaveDeviceManager.getInstance().getDeviceByUuid(addItems.get(i).uuid);
                     if (ddi != null && ddi.Router.equals(dd_master.uuid)) {
                        addItems.remove(i);
                     }
                  }
               }

            }
         }
      }, 3000L, 3000L);
   }

   /**
    * Maps channels 0, 1 and 2 to their icons; any other value gives id 0, which bindChannelImage
    * ignores, keeping the current icon. The selector is re-enabled afterwards.
    */
   private void bindChannelIcon(ViewHolder holder, DeviceInfoExt ext) {
      int channel = ext.getDlnaChannel();
      int imgId = 0;
      if (channel == 0) {
         imgId = R.drawable.ic_sortview_channel0;
      } else if (channel == 1) {
         imgId = R.drawable.ic_sortview_channel1;
      } else if (channel == 2) {
         imgId = R.drawable.ic_sortview_channel2;
      }

      this.bindChannelImage(holder, imgId);
      holder.channelImage.setEnabled(true);
   }

   /**
    * Styles the row for its role, sets its title, then hands content to bindDeviceRow. Masters get
    * the master background, tinted grey in dark theme, and a loading overlay. Online slaves pick a
    * start background when the next row is also a slave and an end background otherwise, closing
    * the group. Offline, a masked slave looks like a master and unmasked slaves choose by the next
    * row's mask.
    */
   private void bindRoleBackground(ViewHolder holder, DeviceItem dd, DeviceItem nextDd, int position) {
      if (holder == null) {
      } else if (dd == null) {
      } else {
         holder.uuid = dd.uuid;
         if (holder.rootLayout != null) {
            if (dd.pendSlave.equals("master")) {
               if (AppConfig.darkTheme) {
                  Drawable drawable = SkinStrings.getTintedDrawable("ic_sortview_master_bg", Color.parseColor("#a2a2a2"));
                  if (drawable != null) {
                     holder.rootLayout.getChildAt(0).setBackground(drawable);
                  }
               } else {
                  holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_master_bg);
               }

               ViewGroup rl_loading;
               // Background 0 clears the overlay's own background. The frame animation is started
               // or stopped only when its running state differs from needLoading, so repeated
               // binds do not restart it.
               if ((rl_loading = (ViewGroup)holder.rootLayout.findViewById(R.id.rl_loading)) != null) {
                  rl_loading.setBackgroundResource(0);
                  ImageView iv_loading = (ImageView)rl_loading.findViewById(R.id.iv_loading);
                  AnimationDrawable frameAnimationDrawable = (AnimationDrawable)iv_loading.getBackground();
                  if (dd.needLoading) {
                     rl_loading.setVisibility(View.VISIBLE);
                     if (frameAnimationDrawable != null && !frameAnimationDrawable.isRunning()) {
                        frameAnimationDrawable.start();
                     }
                  } else {
                     rl_loading.setVisibility(View.GONE);
                     if (frameAnimationDrawable != null && frameAnimationDrawable.isRunning()) {
                        frameAnimationDrawable.stop();
                     }
                  }
               }
            } else if (dd.pendSlave.equals("slave")) {
               if (WAApplication.instance.networkAvailable) {
                  if (nextDd != null) {
                     if (nextDd.pendSlave.equals("slave")) {
                        holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_startbg);
                     } else if (nextDd.pendSlave.equals("master")) {
                        holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_endbg);
                     } else {
                        holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_endbg);
                     }
                  } else {
                     holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_endbg);
                  }

                  holder.songInfoBox.setBackgroundResource(R.drawable.ic_sortview_slave_bg);
               } else if (dd.pendMask.equals("mask")) {
                  if (AppConfig.darkTheme) {
                     Drawable drawable = SkinStrings.getTintedDrawable("ic_sortview_master_bg", Color.parseColor("#a2a2a2"));
                     if (drawable != null) {
                        holder.rootLayout.getChildAt(0).setBackground(drawable);
                     }
                  } else {
                     holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_master_bg);
                  }
               } else if (nextDd != null) {
                  if (nextDd.pendMask.equals("mask")) {
                     holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_endbg);
                  } else if (nextDd.pendMask.equals("unmask")) {
                     holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_startbg);
                  }
               } else {
                  holder.rootLayout.setBackgroundResource(R.drawable.ic_sortview_slave_endbg);
               }
            } else if (dd.pendSlave.equals("unkown")) {
               holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_unknown_bg);
            } else if (dd.pendSlave.equals("end release")) {
               holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_unknown_bg);
            }
         }

         // The title falls back to ssidName when Name is empty; slaves show Name directly, while
         // other rows prefer the alias stored in FragMenuContentRT.deviceNameMap.
         if (holder.titleText != null) {
            String name = dd.Name;
            if (StringUtils.isEmpty(name)) {
               name = dd.ssidName;
               holder.titleText.setText(name);
            } else {
               if (dd.pendSlave.equals("slave")) {
                  holder.titleText.setText(name);
               } else {
                  String gname = FragMenuContentRT.deviceNameMap.get(dd.uuid);
                  if (TextUtils.isEmpty(gname)) {
                     holder.titleText.setText(dd.Name);
                  } else {
                     holder.titleText.setText(gname);
                  }
               }
            }
         }

         this.bindDeviceRow(holder, dd, position, true);
      }
   }

   /**
    * Integer mean of the master's volume and its members' volumes. Members come from the related
    * list keyed by devStatus uuid or the group list keyed by uuid, and count only when marked
    * slave with a Router equal to the matching master id; a master in the list ends the scan. The
    * master is counted first, so cnt is at least 1 and there is no division by zero. Example:
    * master 40, members 20 and 31 give 91 / 3 = 30.
    */
   private int averageGroupVolume(DeviceItem mdv) {
      int vol = 0;
      int cnt = 0;
      List<DeviceItem> slaves = new ArrayList<>();
      if (AppConfig.routerByDeviceUuid) {
         slaves.addAll(SlaveDeviceManager.getInstance().getRelatedDevices(mdv.devStatus.uuid));
      } else {
         slaves.addAll(SlaveDeviceManager.getInstance().getGroupDevices(mdv.uuid));
      }

      vol += mdv.devInfoExt.getDlnaCurrentVolume();
      ++cnt;

      for (int k = 0; k < slaves.size(); k++) {
         DeviceItem dd = slaves.get(k);
         String targetRouter = mdv.uuid;
         if (AppConfig.routerByDeviceUuid) {
            targetRouter = mdv.devStatus.uuid;
         }

         if (dd.pendSlave.equals("slave") && dd.Router.equals(targetRouter)) {
            vol = vol + dd.devInfoExt.getDlnaCurrentVolume();
            ++cnt;
         } else if (dd.pendSlave.equals("master")) {
            break;
         }
      }

      return vol / cnt;
   }

   /**
    * Slave-layout counterpart of bindRoleBackground: the same start or end choice by the next row,
    * but with the "_an" drawables on the root's first child, and the masked case styling a child
    * one level deeper. Title rules are the same as in bindRoleBackground.
    */
   private void bindSlaveBackground(ViewHolder holder, DeviceItem dd, DeviceItem nextDd, int position) {
      holder.uuid = dd.uuid;
      if (holder.rootLayout != null && dd.pendSlave.equals("slave")) {
         if (WAApplication.instance.networkAvailable) {
            if (nextDd != null) {
               if (nextDd.pendSlave.equals("slave")) {
                  holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_startbg_an);
               } else if (nextDd.pendSlave.equals("master")) {
                  holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_endbg_an);
               } else {
                  holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_endbg_an);
               }
            } else {
               holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_endbg_an);
            }

            holder.songInfoBox.setBackgroundResource(R.drawable.ic_sortview_slave_bg);
         } else if (dd.pendMask.equals("mask")) {
            if (AppConfig.darkTheme) {
               Drawable drawable = SkinStrings.getTintedDrawable("ic_sortview_master_bg", Color.parseColor("#a2a2a2"));
               if (drawable != null) {
                  ((ViewGroup)holder.rootLayout.getChildAt(0)).getChildAt(0).setBackground(drawable);
               }
            } else {
               ((ViewGroup)holder.rootLayout.getChildAt(0)).getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_master_bg);
            }
         } else if (nextDd != null) {
            if (nextDd.pendMask.equals("mask")) {
               holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_endbg_an);
            } else if (nextDd.pendMask.equals("unmask")) {
               holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_startbg_an);
            }
         } else {
            holder.rootLayout.getChildAt(0).setBackgroundResource(R.drawable.ic_sortview_slave_endbg_an);
         }
      }

      if (holder.titleText != null) {
         String name = dd.Name;
         if (StringUtils.isEmpty(name)) {
            name = dd.ssidName;
            holder.titleText.setText(name);
         } else {
            if (dd.pendSlave.equals("slave")) {
               holder.titleText.setText(name);
            } else {
               String gname = FragMenuContentRT.deviceNameMap.get(dd.uuid);
               if (TextUtils.isEmpty(gname)) {
                  holder.titleText.setText(dd.Name);
               } else {
                  holder.titleText.setText(gname);
               }
            }
         }
      }

      this.bindDeviceRow(holder, dd, position, true);
   }

   /**
    * Binds content shared by master and slave rows. Online it binds the play text and reloads
    * album art only when the title differs from the one cached per uuid in the static
    * AppConfig.albumTitleCache; rows without a title reload on every bind. Offline, masters and
    * masked slaves bind text and load art subject to val, while unmasked slaves bind text from the
    * slave manager's copy. Badge, battery, light icon and volume icon tint follow in both cases.
    */
   public void bindDeviceRow(final ViewHolder holder, final DeviceItem data, int position, boolean val) {
      if (WAApplication.instance.networkAvailable) {
         this.bindPlayMedium(holder, data);
         // reload the album art only when the track title changed
         boolean bLoadAlbumArt = true;
         if (!TextUtils.isEmpty(data.uuid) && data.devInfoExt != null && data.devInfoExt.albumInfo != null && !TextUtils.isEmpty(data.devInfoExt.albumInfo.title)) {
            if (AppConfig.albumTitleCache.containsKey(data.uuid)) {
               if (AppConfig.albumTitleCache.get(data.uuid).equals(data.devInfoExt.albumInfo.title)) {
                  bLoadAlbumArt = false;
               } else {
                  AppConfig.albumTitleCache.put(data.uuid, data.devInfoExt.albumInfo.title);
                  bLoadAlbumArt = true;
               }
            } else {
               AppConfig.albumTitleCache.put(data.uuid, data.devInfoExt.albumInfo.title);
               bLoadAlbumArt = true;
            }
         }

         if (bLoadAlbumArt) {
            this.loadAlbumArt(holder, data, data.devInfoExt, position, true);
         }
      } else {
         if (data.pendSlave.equals("master")) {
            this.bindPlayMedium(holder, data);
            this.loadAlbumArt(holder, data, data.devInfoExt, position, val);
         } else if (data.pendSlave.equals("slave")) {
            if (data.pendMask.equals("mask")) {
               this.bindPlayMedium(holder, data);
               this.loadAlbumArt(holder, data, data.devInfoExt, position, val);
            } else {
               DeviceItem slaveDevice = SlaveDeviceManager.getInstance().getDeviceByUuid(data.uuid);
               if (slaveDevice != null) {
                  this.bindPlayMedium(holder, slaveDevice);
               }
            }
         }

      }

      if (holder.updateImage != null) {
         // A backup error takes precedence over the update badge; both share one image view.
         if (data.devStatus.isBuildBackup()) {
            holder.updateImage.setImageResource(R.drawable.icon_build_backup_error);
            holder.updateImage.setVisibility(View.VISIBLE);
         } else {
            holder.updateImage.setImageResource(R.drawable.icon_dev_update_new);
            if (data.devInfoExt.getVerUpdateFlag() == 1) {
               holder.updateImage.setVisibility(View.VISIBLE);
            } else {
               holder.updateImage.setVisibility(View.GONE);
            }
         }
      }

      if (holder.batteryImage != null && holder.batteryText != null) {
         // Zero or a negative percent hides both battery views; a positive value shows the text,
         // for example "45%", and a freshly drawn icon.
         int batValue = data.devInfoExt.getBatteryPercent();
         if (batValue <= 0) {
            holder.batteryImage.setVisibility(View.GONE);
            holder.batteryText.setVisibility(View.GONE);
         } else {
            holder.batteryImage.setVisibility(View.VISIBLE);
            holder.batteryText.setVisibility(View.VISIBLE);
            holder.batteryText.setText(data.devInfoExt.getBatteryPercent() + "%");
            holder.batteryImage.measure(0, 0);
            holder.batteryImage.setScaleType(ImageView.ScaleType.CENTER);
            Bitmap bm = this.buildBatteryBitmap(data);
            holder.batteryImage.setImageBitmap(bm);
         }
      }

      if (AppConfig.iotEnabled && holder.lightImage != null) {
         if (AppConfig.lbcEnabled && data != null) {
            // The light icon shows only when IoT and LBC are configured and the device's
            // lbc_support is above zero; it is hidden otherwise.
            if (data.devStatus.lbc_support > 0) {
               Drawable dd = SkinStrings.getTintedDrawable("devicemanage_devicehome_012", ThemeColors.colorAccent);
               if (dd != null) {
                  holder.lightImage.setImageDrawable(dd);
               }

               holder.lightImage.setVisibility(View.VISIBLE);
            } else {
               holder.lightImage.setVisibility(View.GONE);
            }
         } else {
            holder.lightImage.setVisibility(View.GONE);
         }
      }

      this.bindDragBackground(holder);
   }

   private void bindDragBackground(ViewHolder holder) {
      if (holder.volumeImage != null && AppConfig.darkTheme) {
         Drawable drawable = SkinStrings.getTintedDrawable("devicemanage_devicelist_008_default_an", this.context.getResources().getColor(R.color.color_E5000000));
         if (drawable != null) {
            holder.volumeImage.setImageDrawable(drawable);
         }
      }

   }

   /**
    * Public volume refresh for one row. Unlike bindVolumeRow, a group average is used only when
    * routing is by devStatus uuid and related members exist, and progress is not written while the
    * bar is pressed. setThumbTintList exists from API level 21, hence the version checks.
    */
   public void bindVolumeBar(ViewHolder holder, DeviceItem data, int position) {
      if (holder.volumeBar == null) {
      } else {
         int progress = data.devInfoExt.getDlnaCurrentVolume();
         if (AppConfig.routerByDeviceUuid) {
            List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getRelatedDevices(data.devStatus.uuid);
            if (slaves != null && slaves.size() > 0) {
               progress = this.averageGroupVolume(data);
            }
         }

         if (holder.volumeImage != null) {
            if (progress > 0) {
               if (Build.VERSION.SDK_INT >= 21) {
                  ColorStateList stateList = this.fragment.createStateColorList(false);
                  if (stateList != null) {
                     holder.volumeBar.setThumbTintList(stateList);
                  }
               }

               if (this.activeVolumeDrawable != null) {
                  holder.volumeImage.setImageDrawable(this.activeVolumeDrawable);
               }
            } else {
               if (Build.VERSION.SDK_INT >= 21) {
                  ColorStateList stateList = this.fragment.createStateColorList(true);
                  if (stateList != null) {
                     holder.volumeBar.setThumbTintList(stateList);
                  }
               }

               holder.volumeBar.invalidate();
               if (this.defaultVolumeDrawable != null) {
                  holder.volumeImage.setImageDrawable(this.defaultVolumeDrawable);
               }
            }
         }

         // do not override the user while dragging
         if (!holder.volumeBar.isPressed()) {
            holder.volumeBar.setProgress(progress);
         }

      }
   }

   /**
    * Only refreshes the channel icon when the row has one; battery views are not touched.
    */
   public void bindBatteryBar(ViewHolder holder, DeviceItem data, int position) {
      if (holder.channelImage != null) {
         this.bindChannelIcon(holder, data.devInfoExt);
      }
   }

   /**
    * Same badge rule as in bindDeviceRow, for callers refreshing just the badge; a null holder or
    * device does nothing.
    */
   public void bindUpdateBadge(ViewHolder holder, DeviceItem data, int position) {
      if (holder != null && data != null) {
         if (holder.updateImage != null) {
            if (data.devStatus.isBuildBackup()) {
               holder.updateImage.setImageResource(R.drawable.icon_build_backup_error);
               holder.updateImage.setVisibility(View.VISIBLE);
            } else {
               holder.updateImage.setImageResource(R.drawable.icon_dev_update_new);
               if (data.devInfoExt.getVerUpdateFlag() == 1) {
                  holder.updateImage.setVisibility(View.VISIBLE);
               } else {
                  holder.updateImage.setVisibility(View.GONE);
               }
            }
         }
      }
   }

   /**
    * Same battery rule as in bindDeviceRow, with null checks on the device info, the holder and
    * both battery views.
    */
   public void bindBatteryIcon(ViewHolder holder, DeviceItem data, int position) {
      if (data != null && data.devInfoExt != null) {
         if (holder != null && holder.batteryImage != null && holder.batteryText != null) {
            int batValue = data.devInfoExt.getBatteryPercent();
            if (batValue <= 0) {
               holder.batteryImage.setVisibility(View.GONE);
               holder.batteryText.setVisibility(View.GONE);
            } else {
               holder.batteryImage.setVisibility(View.VISIBLE);
               holder.batteryText.setVisibility(View.VISIBLE);
               holder.batteryText.setText(data.devInfoExt.getBatteryPercent() + "%");
               holder.batteryImage.measure(0, 0);
               holder.batteryImage.setScaleType(ImageView.ScaleType.CENTER);
               Bitmap bm = this.buildBatteryBitmap(data);
               holder.batteryImage.setImageBitmap(bm);
            }

         }
      }
   }

   /**
    * Draws a battery icon filled in proportion to the percent. Level picks color and base image:
    * 10 or less red (-65536 is opaque 0xFFFF0000), 11 to 29 orange, 30 and above green (-16711936
    * is 0xFF00FF00). The canvas is capped at 500 by 500 pixels while the base image is drawn at
    * its own size, so a larger image is clipped. A charging icon is drawn on top when
    * getBatteryFlag() returns 1.
    */
   private Bitmap buildBatteryBitmap(DeviceItem data) {
      Bitmap bm = null;
      int bv = data.devInfoExt.getBatteryPercent();
      Paint mpPic = new Paint();
      mpPic.setAntiAlias(true);
      Paint mpDrawProgress = new Paint(mpPic);
      mpDrawProgress.setAntiAlias(true);
      mpDrawProgress.setStyle(Paint.Style.FILL);
      int imgid = 0;
      if (bv <= 10) {
         mpDrawProgress.setColor(-65536);
         imgid = R.drawable.icon_red;
      } else if (bv > 10 && bv < 30) {
         mpDrawProgress.setColor(Color.rgb(255, 162, 0));
         imgid = R.drawable.icon_orange;
      } else {
         mpDrawProgress.setColor(-16711936);
         imgid = R.drawable.icon_green;
      }

      Bitmap bmY = BitmapFactory.decodeResource(this.context.getResources(), imgid);
      Bitmap chargeIc = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.icon_charge);
      int wCur = bmY.getWidth();
      int hCur = bmY.getHeight();
      int wCurM = wCur <= 500 ? wCur : 500;
      int hCurM = hCur <= 500 ? hCur : 500;
      bm = Bitmap.createBitmap(wCurM, hCurM, Bitmap.Config.ARGB_8888);
      Canvas mCanvas = new Canvas(bm);
      Rect r = new Rect(0, 0, bmY.getWidth(), bmY.getHeight());
      mCanvas.drawBitmap(bmY, (Rect)null, r, mpDrawProgress);
      if (bv != 0) {
         // fill level proportional to the battery percent
         RectF mRect = new RectF();
         // Leaves a seventh of the width, minus one pixel, unfilled at the right. Example: width
         // 70 gives kindent 70 / 7 - 1 = 9; at 50 percent the fill runs from x = 1 to 1 + (70 - 1
         // - 9) × 0.5 = 31, inset one pixel at top and bottom.
         int kindent = r.width() / 7;
         --kindent;
         mRect.left = (float)r.left + 1.0F;
         mRect.top = (float)r.top + 1.0F;
         float d = 1.0F * (float)bv / 100.0F;
         mRect.right = mRect.left + ((float)r.width() - 1.0F - (float)kindent) * d;
         mRect.bottom = mRect.top + ((float)r.height() - 1.0F - 1.0F);
         mCanvas.drawRect(mRect, mpDrawProgress);
      }

      if (data.devInfoExt.getBatteryFlag() == 1) {
         // The charge icon keeps its width, is centered horizontally and is stretched to the base
         // icon's full height. Example: base 70 wide and icon 20 wide give left 25 and right 45.
         Rect r_charge = new Rect(
            (r.width() - chargeIc.getWidth()) / 2,
            0,
            (r.width() - chargeIc.getWidth()) / 2 + chargeIc.getWidth(),
            bmY.getHeight()
         );
         mCanvas.drawBitmap(chargeIc, (Rect)null, r_charge, mpDrawProgress);
      }

      return bm;
   }

   /**
    * Sends the "right reload data" broadcast at most once per eight seconds, measured across all
    * adapter instances through the static timestamp.
    */
   private void reloadRightData() {
      if (System.currentTimeMillis() - lastReloadTime > 8000L) {
         WAApplication.instance.sendBroadcast(new Intent("right reload data"));
         lastReloadTime = System.currentTimeMillis();
      }

   }

   /**
    * Fills the song text for a row, then refreshes volume, channel, play button and playing
    * animation. Known inputs such as line-in, optical or USB show a localized source name as
    * title; line-in and Bluetooth also request a throttled data reload. Otherwise the title is the
    * album title, written only when it differs, and the artist line depends on the track source.
    */
   private void bindPlayMedium(ViewHolder holder, DeviceItem data) {
      if (data == null) {
      } else {
         if (holder.songTitle != null && holder.songArtist != null) {
            boolean bSpotity = data.devInfoExt != null ? data.devInfoExt.isSpotifyPlay() : false;
            Drawable[] dds = holder.songTitle.getCompoundDrawables();
            // getCompoundDrawables returns left, top, right and bottom; index 2 is the right-hand
            // source icon, added only when missing and removed when the source flag is off.
            boolean bFind = dds == null ? false : dds.length >= 3 && dds[2] != null;
            if (bSpotity) {
               if (!bFind) {
                  Drawable dr = null;
                  dr = WAApplication.appResources.getDrawable(R.drawable.sourcemanage_sourcehome_010_selected);
                  dr.setBounds(0, 0, this.context.getResources().getDimensionPixelSize(R.dimen.width_17), this.context.getResources().getDimensionPixelSize(R.dimen.width_17));
                  holder.songTitle.setCompoundDrawablePadding(this.context.getResources().getDimensionPixelSize(R.dimen.width_5));
                  holder.songTitle.setCompoundDrawables(null, null, dr, null);
               }
            } else {
               holder.songTitle.setCompoundDrawables(null, null, null, null);
            }
         }

         if (holder.deviceName != null) {
            String deviceUUID = data.devInfoExt.getDeviceUUID();
            DeviceItem deviceItem = UpnpDeviceManager.getInstance().findDeviceByUuid(deviceUUID);
            if (deviceItem != null && !StringUtils.isEmpty(deviceItem.Name)) {
               holder.deviceName.setText(deviceItem.Name);
            }
         }

         if (holder.songTitle != null) {
            String playMedium = data.devInfoExt.getDlnaPlayMedium();
            if (playMedium.equalsIgnoreCase("LINE-IN")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("devicelist_Line_In"));
               }

               this.reloadRightData();
            } else if (playMedium.equalsIgnoreCase("SECORD_LINEIN")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("devicelist_Line_In") + "2");
               }
            } else if (playMedium.equalsIgnoreCase("OPTICAL")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("devicelist_Optical"));
               }
            } else if (playMedium.equalsIgnoreCase("BLUETOOTH")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("devicelist_Bluetooth"));
               }

               this.reloadRightData();
            } else if (playMedium.equalsIgnoreCase("EXTERNAL_USB")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("devicelist_USB_Devices"));
               }
            } else if (playMedium.equalsIgnoreCase("EXTERNAL_TFCARD")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("mymusic_TF_Card"));
               }
            } else if (playMedium.equalsIgnoreCase("FM")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("FM"));
               }
            } else if (playMedium.equalsIgnoreCase("CD")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("CD"));
               }
            } else if (playMedium.equalsIgnoreCase("HDMI")) {
               if (holder.songTitle != null) {
                  holder.songTitle.setText(SkinStrings.getString("HDMI"));
               }
            } else {
               String trackTitle = holder.songTitle.getText().toString();
               holder.songTitle.setSelected(true);
               if (trackTitle == null || !trackTitle.equals(data.devInfoExt.albumInfo.title)) {
                  holder.songTitle.setText(data.devInfoExt.albumInfo.title);
               }

               String uri = data.devInfoExt.getDlnaTrackSource();
               String trackArtist = data.devInfoExt.albumInfo.artist;
               // Artist rules: for the first source check the artist becomes a localized label
               // when the app flavor enables it; for the second it is the album subtitle, falling
               // back to that label; when isSpotifyPlay() is true the artist is joined with
               // formatted play info by " - ", and a blank result is cleared. Example: empty
               // artist and empty info give " - ", which trims to "-" and becomes "".
               if (org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isTuneIn(uri)) {
                  if (AppFlavorUtils.isTuneInEnabled()) {
                     trackArtist = SkinStrings.getString("content_TuneIn");
                  }
               } else {
                  boolean reloadLocal = org.teleal.cling.support.playqueue.callback.source.SourceTypeUtils.isNewTuneIn(uri);
                  if (reloadLocal) {
                     trackArtist = data.devInfoExt.albumInfo.subtitle;
                     if (TextUtils.isEmpty(trackArtist)) {
                        trackArtist = SkinStrings.getString("content_TuneIn");
                     }
                  } else if (data.devInfoExt.isSpotifyPlay()) {
                     trackArtist = data.devInfoExt.albumInfo.artist + " - " + PlayInfoFormatter.format(data.devInfoExt);
                     if (trackArtist.trim().equals("-")) {
                        trackArtist = "";
                     }
                  }
               }

               String str_singer = holder.songArtist.getText().toString();
               holder.songArtist.setSelected(true);
               if (str_singer == null || !str_singer.equals(trackArtist)) {
                  if (AppConfig.tuneInTextEnabled) {
                     trackArtist = TuneInTextUtil.formatText(trackArtist);
                  }

                  holder.songArtist.setText(trackArtist);
               }

               // With neither title nor artist the row shows no track: a fixed text in ct mode or
               // blank otherwise, an empty artist line and the default album image.
               if (StringUtils.isEmpty(data.devInfoExt.albumInfo.title) && StringUtils.isEmpty(trackArtist)) {
                  if (AppConfig.ctMode) {
                     holder.songTitle.setText("No Music Select");
                  } else {
                     holder.songTitle.setText("");
                  }

                  holder.songArtist.setText("");
                  String sUUID = data.devInfoExt.getDeviceUUID();
                  UpnpDeviceManager.getInstance().findDeviceByUuid(sUUID);
                  holder.albumImage.setImageResource(R.drawable.global_images);
               }
            }
         }

         this.bindVolumeRow(holder, data);
         if (holder.channelImage != null) {
            this.bindChannelIcon(holder, data.devInfoExt);
         }

         if (holder.playButton != null) {
            this.bindPlayButton(holder, data.devInfoExt);
         }

         this.bindPlayState(holder, data.devInfoExt);
      }
   }

   /**
    * Sets the slider to the device volume, or to the group average in multi-room mode when the
    * device leads a group, then rebuilds the progress drawable and picks thumb tint and icon by
    * whether the volume is above zero. Unlike bindVolumeBar it writes progress even while the bar
    * is pressed.
    */
   private void bindVolumeRow(ViewHolder holder, DeviceItem data) {
      if (data == null) {
      } else if (holder == null) {
      } else if (holder.volumeBar == null) {
      } else {
         int progress = data.devInfoExt.getDlnaCurrentVolume();
         if (AppConfig.multiRoomEnabled) {
            List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getGroupDevices(data.uuid);
            if (slaves != null && slaves.size() > 0) {
               progress = this.averageGroupVolume(data);
            }
         }

         holder.volumeBar.setProgress(progress);
         this.tintVolumeBar(holder);
         if (progress > 0) {
            if (Build.VERSION.SDK_INT >= 21) {
               ColorStateList stateList = this.fragment.createStateColorList(false);
               if (stateList != null) {
                  holder.volumeBar.setThumbTintList(stateList);
               }
            }

            if (this.activeVolumeDrawable != null) {
               holder.volumeImage.setImageDrawable(this.activeVolumeDrawable);
            }
         } else {
            if (Build.VERSION.SDK_INT >= 21) {
               ColorStateList stateList = this.fragment.createStateColorList(true);
               if (stateList != null) {
                  holder.volumeBar.setThumbTintList(stateList);
               }
            }

            if (this.defaultVolumeDrawable != null) {
               holder.volumeImage.setImageDrawable(this.defaultVolumeDrawable);
            }
         }

      }
   }

   /**
    * Builds a three-layer progress drawable: grey background, grey secondary progress, and the
    * theme's primary color in a ScaleDrawable with gravity 3 (Gravity.LEFT), full width scale and
    * -1 for no height scaling, so the SeekBar level grows it from the left. The layer ids bind
    * each layer to its SeekBar role. The old drawable's bounds are copied because a new drawable
    * starts with empty bounds.
    */
   private void tintVolumeBar(ViewHolder holder) {
      if (holder != null && holder.volumeBar != null) {
         Drawable backDraw = new ColorDrawable(WAApplication.appResources.getColor(R.color.gray));
         Drawable secondProgress = new ColorDrawable(WAApplication.appResources.getColor(R.color.gray));
         int clr = ThemeColors.colorPrimary;
         Drawable progress = new ScaleDrawable(new ColorDrawable(clr), 3, 1.0F, -1.0F);
         LayerDrawable ds = new LayerDrawable(new Drawable[]{backDraw, secondProgress, progress});
         ds.setId(0, android.R.id.background);
         ds.setId(1, android.R.id.secondaryProgress);
         ds.setId(2, android.R.id.progress);
         Rect bs = holder.volumeBar.getProgressDrawable().getBounds();
         holder.volumeBar.setProgressDrawable(ds);
         holder.volumeBar.getProgressDrawable().setBounds(bs);
      }
   }

   /**
    * Loads album art for rows that show it: any row when online, offline only masters and masked
    * slaves.
    */
   private void bindMasterRow(ViewHolder holder, DeviceItem dd, int position) {
      if (WAApplication.instance.networkAvailable) {
         this.loadAlbumArt(holder, dd, dd.devInfoExt, position, true);
      } else {
         if (dd.pendSlave.equals("master")) {
            this.loadAlbumArt(holder, dd, dd.devInfoExt, position, true);
         } else if (dd.pendSlave.equals("slave") && dd.pendMask.equals("mask")) {
            this.loadAlbumArt(holder, dd, dd.devInfoExt, position, true);
         }

      }
   }

   /**
    * Requests album art asynchronously and writes it only if the holder still shows the same
    * device, because the row may have been recycled for another device meanwhile. Skips when val
    * is false, the device is null, the row is a placeholder or it has no album view. A missing or
    * unknown URI shows the default image at once; the load still runs, with the same image as
    * placeholder and error result.
    */
   private synchronized void loadAlbumArt(final ViewHolder holder, final DeviceItem device, final DeviceInfoExt data, int position, boolean val) {
      if (!val) {
      } else if (device == null) {
      } else {
         if (device != null && device.uuid != null
               && (device.uuid.equals("end release remain uuid") || device.uuid.equals("end release first uuid"))) {
            return;
         }

         if (holder.albumImage == null) {
         } else {
            if (data.albumInfo.albumArtURI == null || data.albumInfo.albumArtURI.length() <= 0 || data.albumInfo.albumArtURI.equals("un_known") || data.albumInfo.albumArtURI.equals("unknown")) {
               holder.albumImage.setImageResource(R.drawable.global_images);
            }

            int placeHolder = R.drawable.global_images;
            ImageLoadConfig cfg = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true).setPlaceHolderResId(placeHolder).setErrorResId(placeHolder).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
            String url = data.albumInfo.albumArtURI;
            // Three older host names in the art URL are rewritten to a single API host before
            // loading.
            if (url != null && (url.contains("direct.rhapsody.com") || url.contains("direct.napster.com") || url.contains("direct-ns.rhapsody.com"))) {
               url = url.replace("direct.rhapsody.com", "api.napster.com").replace("direct.napster.com", "api.napster.com").replace("direct-ns.rhapsody.com", "api.napster.com");
            }

            GlideMgtUtil.loadBitmap(this.context.getApplicationContext(), url, cfg, new BitmapLoadingListener() {
               // The bitmap is applied through runOnUiThread and dropped when the app has no
               // current device; the uuid check against holder.uuid keeps it off a row recycled
               // for another device.
               public void onSuccess(final Bitmap bitmap) {
                  DeviceItem deviceItemInner = WAApplication.instance.currentDevice;
                  boolean bVeriry = false;
                  if (device != null && deviceItemInner != null) {
                     bVeriry = true;
                  }

                  if (!bVeriry) {
                  } else {
                     Activity activity = (Activity)DeviceListAdapter2.this.context;
                     if (activity == null) {
                     } else {
                        final boolean bGood = bVeriry;
                        activity.runOnUiThread(new Runnable() {
                           public void run() {
                              if (!bGood) {
                              } else if (device.uuid != null && device.uuid.equals(holder.uuid)) {
                                 holder.albumImage.setImageBitmap(bitmap);
                              }
                           }
                        });
                     }
                  }
               }

               // On failure the default image is restored under the same recycled-row check, and
               // only when the app has a current device with a non-empty uuid.
               public void onError() {
                  if (WAApplication.instance.currentDevice == null) {
                  } else if (TextUtils.isEmpty(WAApplication.instance.currentDevice.uuid)) {
                  } else if (TextUtils.isEmpty(device.uuid)) {
                  } else {
                     ((Activity)DeviceListAdapter2.this.context).runOnUiThread(new Runnable() {
                        public void run() {
                           if (device.uuid.equals(holder.uuid)) {
                              holder.albumImage.setImageResource(R.drawable.global_images);
                           }
                        }
                     });
                  }
               }
            });
         }
      }
   }

   /**
    * Highlights the row of WAApplication.lastDeviceUuid, the device last shown, with the
    * accent-tinted selection drawable and the settings background image; other rows get background
    * 0, clearing a highlight left on a recycled view. Layouts without sortview_selectbackground
    * use the root's second child instead.
    */
   private void bindSelectBackground(ViewHolder holder, DeviceItem dd, DeviceItem nextDevice) {
      if (dd == null) {
      } else if (holder.settingFgView == null) {
      } else {
         RelativeLayout flBox = (RelativeLayout)holder.rootLayout.findViewById(R.id.sortview_selectbackground);
         if (flBox == null) {
            this.bindSelectBackgroundFallback(holder, dd, nextDevice);
         } else {
            String lastUuid = WAApplication.instance.lastDeviceUuid;
            if (lastUuid != null && lastUuid.equals(dd.uuid)) {
               holder.settingFgView.setVisibility(View.GONE);
               Drawable d = SkinStrings.getTintedDrawable(WAApplication.instance, WAApplication.appResources.getDrawable(R.drawable.global_012_varo), ThemeColors.colorAccent);
               if (d != null) {
                  flBox.setBackground(d);
               }

               holder.settingBgImage.setVisibility(View.VISIBLE);
            } else {
               flBox.setBackgroundResource(0);
               holder.settingFgView.setVisibility(View.GONE);
               holder.settingBgImage.setVisibility(View.GONE);
            }

         }
      }
   }

   private void bindSelectBackgroundFallback(ViewHolder holder, DeviceItem dd, DeviceItem nextDevice) {
      if (dd == null) {
      } else if (holder.settingFgView == null) {
      } else {
         String lastUuid = WAApplication.instance.lastDeviceUuid;
         if (lastUuid != null && lastUuid.equals(dd.uuid)) {
            holder.settingFgView.setVisibility(View.GONE);
            Drawable d = SkinStrings.getTintedDrawable(WAApplication.instance, WAApplication.appResources.getDrawable(R.drawable.global_012_varo), ThemeColors.colorAccent);
            if (d != null) {
               holder.rootLayout.getChildAt(1).setBackground(d);
            }

            holder.settingBgImage.setVisibility(View.VISIBLE);
         } else {
            holder.rootLayout.getChildAt(1).setBackgroundResource(0);
            holder.settingFgView.setVisibility(View.GONE);
            holder.settingBgImage.setVisibility(View.GONE);
         }

      }
   }

   /**
    * Returns true and shows a recovery prompt when the device reports a backup-build error, so
    * callers stop their normal action; otherwise returns false. On confirm, FirmwareChecker
    * decides: a valid version starts the update, keeps the multicast lock and opens
    * DeviceUpgradeActivity; otherwise DeviceConnectAPActivity opens with FLAG_ACTIVITY_CLEAR_TOP,
    * which clears activities above an existing instance of it.
    */
   public boolean checkFirmwareBackup(final DeviceItem itemInner) {
      if (itemInner != null && itemInner.devStatus.isBuildBackup()) {
         this.pendingCount = 0;
         ActionDialog dialog = new ActionDialog(this.context);
         this.context.getResources();
         String firmware_occurs_error_please_upgrade = SkinStrings.getString("devicelist_Firmware_occurs_error__please_upgrade");
         dialog.setTitle(firmware_occurs_error_please_upgrade);
         dialog.setCancelOnBack(true);
         dialog.setCancelOnOutside(true);
         dialog.setListener(new ActionDialog.ActionDialogListener() {
            public void onConfirm(Dialog dialog1) {
               dialog1.dismiss();
               FirmwareChecker.check(DeviceListAdapter2.this.context, itemInner, new FirmwareCheckListener() {
                  public void onResult(boolean bValidVersion) {
                     if (itemInner != null) {
                        if (bValidVersion) {
                           WAApplication.instance.selectedDevice = itemInner;
                           FirmwareUpdateState.isUpdating = true;
                           FirmwareUpdater.startUpdate(itemInner);
                           WAApplication.keepMulticastLock = true;
                           DeviceListAdapter2.this.context.startActivity(new Intent(DeviceListAdapter2.this.context, DeviceUpgradeActivity.class));
                        } else {
                           WAApplication.instance.selectedDevice = itemInner;
                           Intent it = new Intent(DeviceListAdapter2.this.context, DeviceConnectAPActivity.class);
                           it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                           DeviceListAdapter2.this.context.startActivity(it);
                        }

                     }
                  }
               });
            }

            public void onCancel(Dialog dialog) {
               dialog.dismiss();
            }
         });
         dialog.show();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Only update flag 1 leads to the changelog prompt, after marking the device as selected; other
    * flags return false and show nothing.
    */
   private boolean checkOtaUpdate(DeviceItem dd) {
      int verUpdateFlag = dd.devInfoExt.getVerUpdateFlag();
      if (verUpdateFlag == 1) {
         WAApplication.instance.selectedDevice = dd;
         String url = SkinStrings.getString("audiocast_check_ota_url");
         this.showChangeLog(dd, url);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Fills the URL template with the firmware and extended versions, fetches the changelog and
    * then shows the upgrade prompt. A transport error, a non-HTTP result or an unparsable body
    * still shows the prompt, with an empty message, so the user can upgrade without a changelog.
    */
   private void showChangeLog(final DeviceItem device, String url) {
      String hardware_version = FirmwareVersionFormatter.format(device.devStatus.NewVer);
      if (TextUtils.isEmpty(hardware_version) || hardware_version.equals("0")) {
         hardware_version = FirmwareVersionFormatter.format(device.devStatus.firmware);
      }

      String extend_ver = device.devStatus.mcu_ver_new;
      if (TextUtils.isEmpty(extend_ver) || extend_ver.equals("0")) {
         extend_ver = device.devStatus.mcu_ver;
      }

      // The two values fill the template's format specifiers in order, firmware version first,
      // using the default locale.
      url = String.format(url, hardware_version, extend_ver);
      LogHelper.LOGGER.info("MUZO-UI", "getFWUpdateChangeLog url: " + url);
      final String updateMsg = hardware_version + (StringUtils.isEmpty(extend_ver) ? "" : "." + extend_ver);
      DeviceActions.requestRaw(device, url, new ResultCallback() {
         public void onSuccess(Object result) {
            super.onSuccess(result);
            if (result != null && result instanceof HttpResponse) {
               HttpResponse response = (HttpResponse)result;
               LogHelper.LOGGER.info("MUZO-UI", "getFWUpdateChangeLog success: " + response.body);
               RootResultItem resultItem = GsonUtil.fromJson(response.body, RootResultItem.class);
               if (resultItem == null) {
                  LogHelper.LOGGER.info("MUZO-UI", "getFWUpdateChangeLog failed: resultItem== null");
                  DeviceListAdapter2.this.showUpgradeDialog(device, updateMsg, "");
               } else {
                  String country = Locale.getDefault().getCountry();
                  String language = Locale.getDefault().getLanguage();
                  LogHelper.LOGGER.info("MUZO-UI", "current Country:" + country + ", language: " + language);
                  String lcl = language + "-" + country;
                  String changelog = "";
                  String note_Log = "";
                  // pick the entry matching the language, else the country, else language-country
                  List<Map<String, String>> log = resultItem.getChangelog();
                  // Only the first map in each list is read. For each key the test uses the
                  // language when set, otherwise the country, otherwise the combined tag, and the
                  // first matching key wins. Example: locale fr_FR with keys "en" and "fr_FR"
                  // matches "fr_FR", since "fr_fr" contains "fr". With no match the text stays
                  // empty.
                  if (log != null && log.size() > 0) {
                     Map<String, String> map = log.get(0);
                     for (String k : map.keySet()) {
                        if (!TextUtils.isEmpty(language)) {
                           if (k.toLowerCase().contains(language.toLowerCase())) {
                              changelog = map.get(k);
                              break;
                           }
                        } else if (!TextUtils.isEmpty(country)) {
                           if (k.toLowerCase().contains(country.toLowerCase())) {
                              changelog = map.get(k);
                              break;
                           }
                        } else if (!TextUtils.isEmpty(lcl) && k.toLowerCase().contains(lcl.toLowerCase())) {
                           changelog = map.get(k);
                           break;
                        }
                     }
                  }

                  List<Map<String, String>> log_other = resultItem.getNote();
                  if (log_other != null && log_other.size() > 0) {
                     Map<String, String> map = log_other.get(0);
                     for (String k : map.keySet()) {
                        if (!TextUtils.isEmpty(language)) {
                           if (k.toLowerCase().contains(language.toLowerCase())) {
                              note_Log = map.get(k);
                              break;
                           }
                        } else if (!TextUtils.isEmpty(country)) {
                           if (k.toLowerCase().contains(country.toLowerCase())) {
                              note_Log = map.get(k);
                              break;
                           }
                        } else if (!TextUtils.isEmpty(lcl) && k.toLowerCase().contains(lcl.toLowerCase())) {
                           note_Log = map.get(k);
                           break;
                        }
                     }
                  }

                  // Changelog and notes are joined by a blank line; with both empty the message is
                  // just that separator.
                  String updateDate = changelog + "\r\n\r\n" + note_Log;
                  DeviceListAdapter2.this.showUpgradeDialog(device, updateMsg, updateDate);
               }
            } else {
               LogHelper.LOGGER.info("MUZO-UI", "getFWUpdateChangeLog result other failed");
               DeviceListAdapter2.this.showUpgradeDialog(device, updateMsg, "");
            }

         }

         public void onFailure(Exception error) {
            super.onFailure(error);
            LogHelper.LOGGER.info("MUZO-UI", "getFWUpdateChangeLog request failed: " + error.getLocalizedMessage());
            DeviceListAdapter2.this.showUpgradeDialog(device, updateMsg, "");
         }
      });
   }

   /**
    * Skips when a prompt from this adapter exists and a message dialog is showing, so repeated
    * binds do not stack prompts. Either answer dismisses it, turns off automatic showing through
    * AppFirstTimeSessions and clears upgradeDlgItem. Confirm also sets the device's cancel-click
    * flag, starts the firmware update, keeps the multicast lock and opens DeviceUpgradeActivity.
    */
   private void showUpgradeDialog(final DeviceItem device, String updateMsg, String updateDate) {
      if (this.upgradeDlgItem != null && MessageDialogManager.isDialogShowing()) {
      } else {
         this.upgradeDlgItem = null;
         this.upgradeDlgItem = new MessageDlgItem();
         this.upgradeDlgItem.activity = (MusicContentPagersActivity)this.context;
         this.upgradeDlgItem.title = SkinStrings.getString("devicelist_Find_new_version") + "\n" + updateMsg;
         this.upgradeDlgItem.message = updateDate;
         this.upgradeDlgItem.btnConfimText = SkinStrings.getString("devicelist_Upgrade");
         this.upgradeDlgItem.btnConfimColor = ThemeColors.colorPrimary;
         this.upgradeDlgItem.message_gravity = 3;
         this.upgradeDlgItem.btnCancelColor = ThemeColors.colorPrimary;
         this.upgradeDlgItem.btnCancelText = SkinStrings.getString("devicelist_Not_now");
         MessageDialogManager.showTwoButton(this.upgradeDlgItem, new MessageDialog.DialogButtonListener() {
            public void onCancel() {
               LogHelper.LOGGER.info("MUZO-UI", "showUpgradeCustomDlg cancel");
               MessageDialogManager.dismissDialog();
               AppFirstTimeSessions.saveAutoShowUpgradeDlg(false);
               DeviceListAdapter2.this.upgradeDlgItem = null;
            }

            public void onConfirm() {
               LogHelper.LOGGER.info("MUZO-UI", "showUpgradeCustomDlg confirm");
               device.devStatus.setCancelClick(true);
               FirmwareUpdater.startUpdate(device);
               WAApplication.keepMulticastLock = true;
               DeviceListAdapter2.this.context.startActivity(new Intent(DeviceListAdapter2.this.context, DeviceUpgradeActivity.class));
               MessageDialogManager.dismissDialog();
               AppFirstTimeSessions.saveAutoShowUpgradeDlg(false);
               DeviceListAdapter2.this.upgradeDlgItem = null;
            }
         });
      }
   }

   /**
    * Shows an animated note on the artist line while the status is PLAYING and removes it
    * otherwise. Both branches return early when the icon is already in the wanted state, so
    * rebinding a playing row does not restart the animation. The drawable must be an
    * AnimationDrawable for the cast after it is attached.
    */
   @SuppressLint({"NewApi"})
   private void bindPlayState(ViewHolder holder, DeviceInfoExt ext) {
      if (holder.songArtist == null) {
      } else {
         String playStatus = ext.getDlnaPlayStatus();
         ext.getDlnaPlayMedium();
         boolean bPlaying = playStatus.equals("PLAYING");
         Drawable[] dds = holder.songArtist.getCompoundDrawables();
         Drawable dr;
         AnimationDrawable dr01;
         if (bPlaying) {
            if (dds != null && dds.length >= 4 && dds[2] != null) {
               return;
            }

            dr = WAApplication.appResources.getDrawable(R.drawable.anim_play_beat_note_switch);
            dr.setBounds(0, 0, dr.getMinimumWidth(), dr.getMinimumHeight());
            holder.songArtist.setCompoundDrawablePadding(this.context.getResources().getDimensionPixelSize(R.dimen.width_3));
            holder.songArtist.setCompoundDrawables(null, null, dr, null);
            dds = holder.songArtist.getCompoundDrawables();
            if (dds != null && dds.length >= 4 && dds[2] != null) {
               dr01 = (AnimationDrawable)dds[2];
               dr01.start();
            }
         } else {
            if (dds != null && dds.length >= 4 && dds[2] == null) {
               return;
            }

            holder.songArtist.setCompoundDrawables(null, null, null, null);
         }

      }
   }

   /**
    * Replaces the placeholder hint with the drop-below-this-line text; only the row last bound as
    * type 3 changes, and nothing happens before such a row is bound.
    */
   public void refreshHint() {
      if (this.hinterText != null) {
         String hinter = SkinStrings.getString("devicelist_Drop_device_below_this_line_to_cancel_operation");
         this.hinterText.setText(hinter);
      }

   }

   /**
    * For a master that leads a group, shows "group - speaker" with the group part in the accent
    * color, at font_18 size and without underline; other masters show the speaker label alone.
    * Example: group "Kitchen" and speaker "Left" give "Kitchen - Left". If either part is empty,
    * the title set earlier by bindRoleBackground stays.
    */
   private void bindGroupName(ViewHolder holder, final DeviceItem deviceData, DeviceItem nextItem) {
      if (!deviceData.pendSlave.equals("master")) {
      } else if (holder.titleText == null) {
      } else {
         List<DeviceItem> slaves = SlaveDeviceManager.getInstance().getGroupDevices(deviceData.uuid);
         String valueA;
         String realDeviceName;
         if (slaves != null && slaves.size() > 0) {
            realDeviceName = getGroupLabel(deviceData);
            valueA = getSpeakerLabel(deviceData);
            if (StringUtils.isEmpty(realDeviceName)) {
            } else if (StringUtils.isEmpty(valueA)) {
            } else {
               SpannableString spannableString = new SpannableString(realDeviceName + " - " + valueA);
               spannableString.setSpan(new ClickableSpan() {
                  public void updateDrawState(TextPaint ds) {
                     super.updateDrawState(ds);
                     ds.setColor(ThemeColors.colorAccent);
                     ds.setTextSize(WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.font_18));
                     ds.setUnderlineText(false);
                  }

                  public void onClick(View widget) {
                  }
               }, 0, realDeviceName.length(), 33);
               // The span covers only the group name and its click does nothing;
               // LinkMovementMethod is what lets a ClickableSpan receive touches, and highlight
               // color 0 hides the tap highlight. Span flag 33 is
               // Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
               holder.titleText.setText(spannableString);
               holder.titleText.setHighlightColor(0);
               holder.titleText.setMovementMethod(LinkMovementMethod.getInstance());
            }
         } else {
            realDeviceName = this.getSpeakerLabel(deviceData);
            holder.titleText.setText(realDeviceName);
         }

      }
   }

   /**
    * Sends a slider volume to the device and writes it into the local cache first, so the row
    * shows it at once. Masters and offline slaves use their own service; online slaves go through
    * their master, found by Router, in a task posted to uiHandler. For slaves the slave manager's
    * copy is updated too, and a volume broadcast follows in every case with a device.
    */
   private void seekVolume(final DeviceItem dd, final int volume) {
      String uuid = dd.uuid;
      if (dd != null) {
         LogHelper.LOGGER.debug("MUZO-UI", "seekvol entry:" + dd);
         if (dd.pendSlave.equals("master")) {
            DlnaServiceProvider service = ServiceManager.getInstance().getService(uuid);
            if (service != null) {
               dd.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
               service.setVolume(volume);
            }
         } else if (dd.pendSlave.equals("slave")) {
            if (!WAApplication.instance.networkAvailable) {
               DlnaServiceProvider service = ServiceManager.getInstance().getService(uuid);
               if (service != null) {
                  dd.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                  service.setVolume(volume);
               }
            } else {
               uiHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     DeviceItem masterDev = UpnpDeviceManager.getInstance().findDeviceByUuid(dd.Router);
                     LogHelper.LOGGER.debug("MUZO-UI", "masterDev=" + masterDev);
                     if (masterDev != null) {
                        dd.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
                        DeviceAction.setSlaveVolume(masterDev, dd, volume);
                     }
                  }
               });
            }

            DeviceItem slaveDevice = SlaveDeviceManager.getInstance().getDeviceByUuid(dd.uuid);
            if (slaveDevice != null) {
               slaveDevice.devInfoExt.setDlnaCurrentVolumeByLocal(volume);
            }
         }

         WAApplication.instance.sendBroadcast(new Intent("volume update "));
      }
   }

   /**
    * Non-positive ids are ignored, so an unknown channel keeps the previous icon. In dark theme
    * the drawable is wrapped and tinted with a two-color state list.
    */
   private void bindChannelImage(ViewHolder holder, int resId) {
      if (resId <= 0) {
         return;
      }

      Drawable drawable = WAApplication.appResources.getDrawable(resId);
      if (AppConfig.darkTheme) {
         drawable = SkinStrings.tintDrawable(SkinStrings.wrapDrawable(drawable),
               SkinStrings.createColorList(this.context.getResources().getColor(R.color.color_E5000000),
               this.context.getResources().getColor(R.color.color_55000000)));
      }

      if (holder.channelImage != null && drawable != null) {
         holder.channelImage.setImageDrawable(drawable);
      }
   }

   /**
    * Chooses the play-button image from the status: PLAYING shows the play image, with a separate
    * image for a LIVE station when the track source matches and the album info is the station
    * type; every other status, and a null info, shows the pause image.
    */
   private void bindPlayButton(ViewHolder holder, DeviceInfoExt ext) {
      if (holder.playButton == null) {
         return;
      }

      if (ext == null) {
         holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
         return;
      }

      String playStatus = ext.getDlnaPlayStatus();
      if (playStatus.equals("STOPPED")) {
         holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
      } else if (playStatus.equals("PLAYING")) {
         if (ext.getDlnaTrackSource().equals("iHeartRadio")) {
            if (ext.albumInfo instanceof IHeartRadioAlbumInfo) {
               if (((IHeartRadioAlbumInfo) ext.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                  holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_niheartradio_play);
               } else {
                  holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
               }
            } else {
               holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
            }
         } else {
            holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
         }
      } else if (playStatus.equals("PAUSED_PLAYBACK")) {
         holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
      } else {
         holder.playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
      }
   }

   // toggles playback on the device and returns the expected new status
   private String nextPlayStatus(DeviceItem dd) {
      // Returns PAUSED_PLAYBACK without sending a command when there is no device, no status or no
      // service.
      if (dd == null) {
         return "PAUSED_PLAYBACK";
      }

      DeviceInfoExt ext = dd.devInfoExt;
      String playStatus = ext.getDlnaPlayStatus();
      if (StringUtils.isEmpty(playStatus)) {
         return "PAUSED_PLAYBACK";
      }

      DlnaServiceProvider service = ServiceManager.getInstance().getService(dd.uuid);
      if (service == null) {
         return "PAUSED_PLAYBACK";
      }

      // Station sources: a LIVE station stops when playing and otherwise restarts queue item 0,
      // reporting TRANSITIONING. A non-LIVE station pauses when playing; from STOPPED or
      // PAUSED_PLAYBACK it plays only when the user's customRadio is "1", while "0" shows a toast
      // and keeps the stopped or paused status. Any other state returns unchanged.
      if (ext.getDlnaTrackSource().equals("iHeartRadio") && ext.albumInfo instanceof IHeartRadioAlbumInfo) {
         if (((IHeartRadioAlbumInfo) ext.albumInfo).stationType.toUpperCase().equals("LIVE")) {
            if (playStatus.equals("PLAYING")) {
               service.stop();
               playStatus = "STOPPED";
            } else {
               service.playQueueAt("CurrentQueue", 0);
               playStatus = "TRANSITIONING";
            }
         } else {
            if (playStatus.equals("STOPPED")) {
               if (((IHeartRadioAlbumInfo) ext.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                  return playStatus;
               }

               NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo(dd.uuid);
               if (userInfo != null && userInfo.customRadio.equals("0")) {
                  Toast.makeText(this.context, "Explicit Content Restricted", Toast.LENGTH_SHORT).show();
                  return "STOPPED";
               }

               if (userInfo == null || !userInfo.customRadio.equals("1")) {
                  return playStatus;
               }

               service.playQueueAt("CurrentQueue", 0);
            } else {
               if (playStatus.equals("PLAYING")) {
                  service.pause();
                  return "PAUSED_PLAYBACK";
               }

               if (!playStatus.equals("PAUSED_PLAYBACK")
                     || ((IHeartRadioAlbumInfo) ext.albumInfo).stationType.toUpperCase().equals("LIVE")) {
                  return playStatus;
               }

               NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo(dd.uuid);
               if (userInfo != null && userInfo.customRadio.equals("0")) {
                  Toast.makeText(this.context, "Explicit Content Restricted", Toast.LENGTH_SHORT).show();
                  return "PAUSED_PLAYBACK";
               }

               if (userInfo == null || !userInfo.customRadio.equals("1")) {
                  return playStatus;
               }

               service.play();
            }

            playStatus = "PLAYING";
         }
      } else if (playStatus.equals("STOPPED")) {
         service.play();
         playStatus = "PLAYING";
      } else if (playStatus.equals("PLAYING")) {
         service.pause();
         playStatus = "PAUSED_PLAYBACK";
      } else if (playStatus.equals("PAUSED_PLAYBACK")) {
         service.play();
         playStatus = "PLAYING";
      }

      return playStatus;
   }

   /**
    * Caches a row's child views; fields for views absent from a layout stay null, which the bind
    * steps check. uuid records which device the row currently shows, and the album-art callbacks
    * compare it before writing.
    */
   public final class ViewHolder {
      public String uuid;
      public RelativeLayout rootLayout;
      public RelativeLayout songInfoBox;
      public ImageView albumImage;
      public TextView deviceName;
      public Button groupButton;
      public TextView titleText;
      public TextView songTitle;
      public TextView songArtist;
      public ImageView channelImage;
      public ImageView volumeImage;
      public SeekBar volumeBar;
      public SwipeLayout swipeLayout;
      public TextView settingText;
      public TextView deviceSettingText;
      public ImageView favListImage;
      public ImageView updateImage;
      public ImageView settingBgImage;
      public View settingFgView;
      public ImageView batteryImage;
      public TextView batteryText;
      public ImageView playButton;
      public TextView dragText;
      public ImageView lightImage;
      public LinearLayout deviceInfoLayout;
      public TextView groupDeviceText;
   }

   /**
    * Group label fallback chain: the master's own group name, then FragMenuContentRT.groupNameMap
    * for its uuid, then the speaker label. Empty strings count as missing.
    */
   public String getGroupLabel(DeviceItem dd_master) {
      String str_groupName = dd_master.getGroupName();
      if (str_groupName != null) {
         if (str_groupName.length() != 0) {
            return str_groupName;
         }
      }

      str_groupName = FragMenuContentRT.groupNameMap.get(dd_master.uuid);
      if (str_groupName != null) {
         if (str_groupName.length() > 0) {
            return str_groupName;
         }
      }

      str_groupName = this.getSpeakerLabel(dd_master);
      return str_groupName;
   }

   /**
    * Speaker name with an alias from deviceNameMap taking precedence; when the speaker name is
    * empty the ssid is used and the alias is not consulted.
    */
   private String getSpeakerLabel(DeviceItem deviceData) {
      String str_name = deviceData.getSpeakerName();
      if (StringUtils.isEmpty(str_name)) {
         str_name = deviceData.ssidName;
      } else {
         String grpname = FragMenuContentRT.deviceNameMap.get(deviceData.uuid);
         if (!StringUtils.isEmpty(grpname)) {
            str_name = grpname;
         }
      }

      return str_name;
   }
}
