/*
 * Builds and maintains the My Music menu, a list of bars for phone music, the device's USB disk or
 * TF card, the home network share, recent folders, playlists and recently played tracks, with
 * empty spacer bars between groups. onCreateView wires the views and adapter, and both onResume
 * and TYPE_LOC_MUSIC_BARS messages rebuild the shared musicBarItems list before notifying the
 * adapter. While the fragment lives, two RxJava streams repeat a UPnP control point search when
 * the app is in the foreground on Wi-Fi, and a Wi-Fi network callback restarts that polling or
 * disconnects the current device. When the current device reports USB or TF storage, its queue is
 * browsed with retries to fill that bar's tracks. Bar clicks open detail fragments in R.id.vfrag
 * and hide this one.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.AppUtils;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.LastPlayedDao;
import com.galsaza.action.MusicFolderDao;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.MyMusicBarAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.DeviceModelStore;
import com.galsaza.model.MyMusicBarItem;
import com.galsaza.model.MyMusicBarType;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.utils.FragmentUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic.FragNormalLocalPhoneMusicMain;
import com.galsaza.view.pagesmsccontent.mymusic.usb.FragTabMusicUSBDiskRoot;
import com.galsaza.view.pagesmsccontent.mymusic.usb.USBDiskContentManager;

import config.AppConfig;

import io.reactivex.Flowable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeUnit;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;
import org.lanvalia.mediaserver.LocalMusicQuery;

/**
 * Fragment behind the My Music menu; it is a MenuSlideManager observer from onCreate until
 * onDestroy, and update receives that manager's messages.
 */
public class FragTabMyMusicBar extends FragTabLocBase {
   TextView titleView;
   Button backButton;
   Button moreButton;
   ListView listView;
   View headerView;
   View rootView;

   MyMusicBarAdapter musicBarAdapter = null;

   /**
    * Backing list handed to the adapter in initViews; buildMusicBars clears and refills it in
    * display order, then calls notifyDataChanged.
    */
   List<MyMusicBarItem> musicBarItems = new ArrayList<>();

   private Resources resources = null;

   MusicFolderDao localMusicManager;
   LastPlayedDao historyManager;
   AlbumInfoDao playlistManager;

   /**
    * Created with no looper argument, so it posts to the looper of the thread that first
    * initializes this class; listener callbacks use it to run adapter updates there. Being static,
    * it is shared by every instance.
    */
   static Handler handler = new Handler();

   /**
    * Holds the two polling subscriptions; startPolling clears it and onDestroy disposes it. Once
    * it is disposed, RxJava disposes anything added afterwards, so subscriptions made by a later
    * startPolling call are disposed as soon as they are added.
    */
   CompositeDisposable disposables = new CompositeDisposable();
   /**
    * Registered for the Wi-Fi transport in onCreate and unregistered in onDestroy; its methods run
    * on a ConnectivityManager callback thread.
    */
   final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) {
         // A newly available Wi-Fi network restarts the burst of searches, so devices on it are
         // looked for without waiting for the 15-second timer.
         startPolling();
      }

      @Override
      public void onLost(Network network) {
         // Losing a Wi-Fi network drops the current device through the application object.
         WAApplication.disconnectCurrentDevice();
      }
   };

   public FragTabMyMusicBar() {
      // Requires empty public constructor
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      localMusicManager = new MusicFolderDao();
      historyManager = new LastPlayedDao();
      playlistManager = new AlbumInfoDao();
      // Paired with deleteObserver in onDestroy; from here on update receives menu messages.
      MenuSlideManager.getInstance().addObserver(this);

      // Request code 10 is the one onRequestPermissionsResult checks. Only the read permission is
      // tested, but read and write are requested together.
      if (androidx.core.content.ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
         this.requestPermissions(
                 new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"},
                 10);
      }
      // Polling starts before the network callback is registered; onAvailable may call
      // startPolling again, which clears the current subscriptions first so the streams do not
      // stack.
      startPolling();
      final NetworkRequest request = new NetworkRequest.Builder().
              addTransportType(NetworkCapabilities.TRANSPORT_WIFI).
              build();
      WAApplication.instance.connectivityManager
              .registerNetworkCallback(request, this.networkCallback);

   }

   /**
    * Runs two search streams on the io scheduler, each gated by the same three filters in order:
    * app in foreground, Wi-Fi connected, upnpService present. The last filter keeps the subscriber
    * from being reached while upnpService is null.
    */
   public void startPolling() {
      this.disposables.clear();

      // intervalRange(0, 5, 0, 1, SECONDS) emits 0 to 4 at 0, 1, 2, 3 and 4 seconds, so up to five
      // searches run in the first four seconds, one per tick that passes the filters, and then the
      // stream completes.
      final long period = 5;
      final Disposable pollDisposable = Flowable.intervalRange(0, period, 0, 1, TimeUnit.SECONDS, Schedulers.io())
              .filter(FragTabMyMusicBar::isAppVisibleForPoll)
              .filter(FragTabMyMusicBar::isNetworkConnectedForPoll)
              .filter(FragTabMyMusicBar::hasActiveDeviceForPoll)
              .subscribe(FragTabMyMusicBar::refreshDeviceStatusOnce);

      // The timer stream emits first at 15 seconds and then every 15 seconds, e.g. at 15, 30 and
      // 45 seconds, for as long as it is subscribed.
      final long minimumPollingInterval = 15;

      final Disposable timerDisposable = Flowable.interval(minimumPollingInterval, minimumPollingInterval, TimeUnit.SECONDS, Schedulers.io())
              .filter(FragTabMyMusicBar::isAppVisibleForTimer)
              .filter(FragTabMyMusicBar::isNetworkConnectedForTimer)
              .filter(FragTabMyMusicBar::hasActiveDeviceForTimer)
              .subscribe(FragTabMyMusicBar::refreshDeviceStatusTimer);


      // Both go into the composite so that clear() in the next startPolling and dispose() in
      // onDestroy stop them together.
      this.disposables.add(pollDisposable);
      this.disposables.add(timerDisposable);
   }

   private static boolean isAppVisibleForPoll(Long t) {
      return AppUtils.isAppForeground();
   }

   private static boolean isNetworkConnectedForPoll(Long t) {
      return NetworkUtils.isWifiConnected();
   }

   private static boolean hasActiveDeviceForPoll(Long t) {
      return WAApplication.instance.upnpService != null;
   }

   /**
    * Each tick that passes the filters sends a fresh search through the UPnP control point; the
    * tick value itself is ignored.
    */
   private static void refreshDeviceStatusOnce(Long t) {
      WAApplication.instance.upnpService.getControlPoint().search();
   }

   private static boolean isAppVisibleForTimer(Long t) {
      return AppUtils.isAppForeground();
   }

   private static boolean isNetworkConnectedForTimer(Long t) {
      return NetworkUtils.isWifiConnected();
   }

   private static boolean hasActiveDeviceForTimer(Long t) {
      return WAApplication.instance.upnpService != null;
   }

   /**
    * Same search as refreshDeviceStatusOnce, fed by the 15-second timer instead of the startup
    * burst.
    */
   private static void refreshDeviceStatusTimer(Long t) {
      WAApplication.instance.upnpService.getControlPoint().search();
   }


   @Override
   public void onDestroy() {
      super.onDestroy();
      // Disposing stops both polling streams; the isDisposed check skips a second dispose.
      if (!this.disposables.isDisposed()) {
         this.disposables.dispose();
      }
      // Unregisters the callback registered in onCreate, so Wi-Fi events no longer restart polling
      // or disconnect the device once the fragment is gone.
      final ConnectivityManager manager = WAApplication.instance.connectivityManager;
      manager.unregisterNetworkCallback(this.networkCallback);

      // Undoes the addObserver in onCreate so update is no longer called.
      MenuSlideManager.getInstance().deleteObserver(this);

      FragmentUtils.releaseActivity(this.getActivity());
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflated with a null parent, so no layout params come from container. The three setup
      // calls must run in this order because bindListeners uses the adapter that initViews
      // creates.
      rootView = inflater.inflate(com.galsaza.AudioCast.R.layout.frag_menu_mymusic_bar, null);
      initViews();
      bindListeners();
      setupContent();
      return rootView;
   }

   /**
    * Receives the result of the permission request made in onCreate with code 10.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      // The result arrays are empty when the request was interrupted
      if (requestCode == 10 && grantResults.length > 0) {
         int grantResult = grantResults[0];
      }
   }

   @Override
   public void initViews() {
      resources = WAApplication.instance.getResources();

      headerView = rootView.findViewById(com.galsaza.AudioCast.R.id.vheader);
      listView = (ListView) rootView.findViewById(R.id.vlist);


      titleView = (TextView) rootView.findViewById(R.id.vtitle);
      backButton = (Button) rootView.findViewById(R.id.vback);
      moreButton = (Button) rootView.findViewById(R.id.vmore);

      String mymusic = SkinStrings.get("mymusic_My_Music");
      titleView.setText(mymusic.toUpperCase());
      this.initPageView(rootView);
      moreButton.setText(SkinStrings.get("mymusic_Edit"));
      // The edit button gets its label but stays INVISIBLE, which unlike GONE keeps its space in
      // the header.
      moreButton.setVisibility(View.INVISIBLE);

      // The adapter gets musicBarItems, the list that buildMusicBars later refills; the adapter is
      // created before onResume first builds the bars.
      this.musicBarAdapter = new MyMusicBarAdapter(this.getActivity(), this.musicBarItems);
      listView.setAdapter(this.musicBarAdapter);
   }

   @Override
   public void bindListeners() {
      backButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            goBack();
         }
      });

      // The adapter reports bar clicks to BarItemClickListener.
      musicBarAdapter.setItemClickListener(new BarItemClickListener());
   }

   @Override
   public void setupContent() {
      this.findContentLayout();
   }

   private void findContentLayout() {
      RelativeLayout contentLayout = (RelativeLayout) rootView.findViewById(com.galsaza.AudioCast.R.id.vcontent);
   }

   @Override
   public void onResume() {
      super.onResume();

      // Bars are rebuilt on every resume, which picks up a changed current device and refreshed
      // counts, and may start a new USB load.
      buildMusicBars();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }

   /**
    * Creates every candidate bar first, then adds the chosen ones in display order, sets their
    * counts and may start a USB load. Example with the WLAN bar shown and two recent folders:
    * phone, USB/TF, WLAN, empty, folder 1, folder 2, My Playlists, empty, Recently Played, empty,
    * ten bars in all.
    */
   private void buildMusicBars() {
      String TitleStringFilepOhone = "content_Phone";
      String TitleStringFileUsb = "mymusic_USB_Disk";
      String TitleStringRemote = "mymusic_Home_Music_Share";
      String TitleStringTF = "mymusic_TF_Card";
      String phone = SkinStrings.get(TitleStringFilepOhone);
      MyMusicBarItem phoneItem = new MyMusicBarItem(MyMusicBarType.TYPE_LOCAL_PHONE, phone,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_phone, "icon_mymusic_phone");

      String usb0 = SkinStrings.get(TitleStringFileUsb);
      MyMusicBarItem usbDiskItem = new MyMusicBarItem(MyMusicBarType.TYPE_USB_DISK, usb0,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_usb, "icon_mymusic_usb");

      String remote = SkinStrings.get(TitleStringRemote);
      MyMusicBarItem remoteItem = new MyMusicBarItem(MyMusicBarType.TYPE_WLAN, remote,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_wlan, "icon_mymusic_wlan");

      // Each TYPE_EMPTY bar has an empty title; emptyItem, emptyItem2 and emptyItem3 each fill one
      // spacer slot in the list.
      MyMusicBarItem emptyItem = new MyMusicBarItem(MyMusicBarType.TYPE_EMPTY, "",
              com.galsaza.AudioCast.R.drawable.icon_local_more_n, "icon_local_more_n");
      String mymusicMy_playlis = SkinStrings.get("mymusic_My_Playlists");
      // playlist0 and playlist1 get a skin title here, but if they are added it is replaced by a
      // recent folder name as barName.
      MyMusicBarItem playlist0 = new MyMusicBarItem(MyMusicBarType.TYPE_DEFINED_SONG_LIST, mymusicMy_playlis,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_define_song, "icon_mymusic_define_song");

      String mymusicMy_playlis1 = SkinStrings.get("mymusic_My_Playlists");
      MyMusicBarItem playlist1 = new MyMusicBarItem(MyMusicBarType.TYPE_DEFINED_SONG_LIST, mymusicMy_playlis1,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_define_song, "icon_mymusic_define_song");

      String defined = SkinStrings.get("mymusic_My_Playlists");
      MyMusicBarItem myPlaylists = new MyMusicBarItem(MyMusicBarType.TYPE_DEFINED_ALL, defined,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_define_song, "icon_mymusic_define_song");
      MyMusicBarItem emptyItem2 = new MyMusicBarItem(MyMusicBarType.TYPE_EMPTY, "",
              com.galsaza.AudioCast.R.drawable.icon_local_more_n, "icon_local_more_n");

      String recently = SkinStrings.get(WAApplication.instance, 0, "mymusic_Recently_Played");
      MyMusicBarItem recentlyItem = new MyMusicBarItem(MyMusicBarType.TYPE_LAST_PLAYED, recently,
              com.galsaza.AudioCast.R.drawable.icon_mymusic_lastplayed, "icon_mymusic_lastplayed");
      MyMusicBarItem emptyItem3 = new MyMusicBarItem(MyMusicBarType.TYPE_EMPTY, "",
              com.galsaza.AudioCast.R.drawable.icon_local_more_n, "icon_local_more_n");
      // add bars to view:
      musicBarItems.clear();

      // The phone bar always comes first; its count and validity are set further down, which still
      // reaches it because the list holds this same object.
      musicBarItems.add(phoneItem);


      // Without a current device the default USB bar is added as built, with none of the changes
      // below.
      DeviceItem activeDevice = WAApplication.instance.currentDevice;
      if (activeDevice != null) {
         // has usb, add only one usb bar
         String string_usb = SkinStrings.get(TitleStringFileUsb);
         // With both modes the default bar stays unless a result string matches; the TF check runs
         // second, so when both match the TF card bar wins. Example: usbResult and tfResult both
         // contain their markers, so dualUsb ends as a valid TYPE_TF_CARD bar.
         if (activeDevice.usbMode && activeDevice.tfMode) {
            MyMusicBarItem dualUsb = usbDiskItem;
            if (activeDevice.usbResult.contains("AXX+USB+001")) {
               dualUsb = new MyMusicBarItem(MyMusicBarType.TYPE_USB_DISK, string_usb,
                       com.galsaza.AudioCast.R.drawable.icon_mymusic_usb, "icon_mymusic_usb");
               dualUsb.valid = true;
            }

            if (activeDevice.tfResult.contains("AXX+MMC+001")) {
               String string_tf = SkinStrings.get(TitleStringTF);
               dualUsb = new MyMusicBarItem(MyMusicBarType.TYPE_TF_CARD, string_tf,
                       com.galsaza.AudioCast.R.drawable.icon_mymusic_tf, "icon_mymusic_tf");
               dualUsb.valid = true;
            }

            usbDiskItem = dualUsb;

         } else if (activeDevice.usbMode && !activeDevice.tfMode) {
            // USB mode alone gives a fresh valid USB bar; TF mode alone, below, gives a valid TF
            // bar.
            MyMusicBarItem item = new MyMusicBarItem(MyMusicBarType.TYPE_USB_DISK, string_usb,
                    com.galsaza.AudioCast.R.drawable.icon_mymusic_usb, "icon_mymusic_usb");
            item.valid = true;
            usbDiskItem = item;


         } else if (!activeDevice.usbMode && activeDevice.tfMode) {
            String string_tf = SkinStrings.get(TitleStringTF);
            MyMusicBarItem item = new MyMusicBarItem(MyMusicBarType.TYPE_TF_CARD, string_tf,
                    com.galsaza.AudioCast.R.drawable.icon_mymusic_tf, "icon_mymusic_tf");
            item.valid = true;
            usbDiskItem = item;

         } else {
            // Neither mode: the default USB bar is kept but marked invalid.
            usbDiskItem.valid = false;
         }

         // The play medium overrides the mode result: songlist-local forces a valid USB bar and
         // songlist-local_tf a valid TF bar. The two values differ, so at most one of these two
         // blocks applies.
         if (activeDevice.devInfoExt.getDlnaPlayMedium().equalsIgnoreCase("songlist-local")) {
            String string_usb_01 = SkinStrings.get(TitleStringFileUsb);
            MyMusicBarItem item = new MyMusicBarItem(MyMusicBarType.TYPE_USB_DISK, string_usb_01,
                    com.galsaza.AudioCast.R.drawable.icon_mymusic_usb, "icon_mymusic_usb");
            item.valid = true;
            usbDiskItem = item;
         }

         if (activeDevice.devInfoExt.getDlnaPlayMedium().equalsIgnoreCase("songlist-local_tf")) {
            String string_usb_02 = SkinStrings.get(TitleStringTF);
            MyMusicBarItem item = new MyMusicBarItem(MyMusicBarType.TYPE_TF_CARD, string_usb_02,
                    com.galsaza.AudioCast.R.drawable.icon_mymusic_tf, "icon_mymusic_tf");
            item.valid = true;
            usbDiskItem = item;
         }

         // onUsbClick's folder path opens only when barCapacity > 0, which loadUsbTracks sets to
         // the number of tracks it loads.
         usbDiskItem.barCapacity = -1;
      }
      // Exactly one storage bar is added: whichever candidate was assigned to usbDiskItem last.
      musicBarItems.add(usbDiskItem);

      // The WLAN bar is left out entirely when AppConfig.hideWlanMusic is set; its count is
      // computed further down only under the same flag.
      if (!AppConfig.hideWlanMusic) {
         musicBarItems.add(remoteItem);
      }

      emptyItem.setValid(true);
      musicBarItems.add(emptyItem);


      // Folder bars are added only when getRecentFolderNames returns exactly one or two names;
      // with zero, or three or more, no folder bar appears. Each added bar takes the folder name
      // as barName and that folder's album count as its capacity.
      List<String> folderNames = localMusicManager.getRecentFolderNames();
      if (folderNames.size() == 1) {
         String folderName1 = folderNames.get(0);
         MyMusicBarItem folderItem1 = playlist0;
         folderItem1.barName = folderName1;

         int folderCount1 = playlistManager.countAlbumsByFolder(folderName1);

         folderItem1.setBarCapacity(folderCount1);

         folderItem1.setValid(true);
         musicBarItems.add(folderItem1);
      } else if (folderNames.size() == 2) {
         String folderName1 = folderNames.get(0);
         MyMusicBarItem folderItem1 = playlist0;
         folderItem1.barName = folderName1;

         String folderName2 = folderNames.get(1);
         MyMusicBarItem folderItem2 = playlist1;
         folderItem2.barName = folderName2;

         int folderCount1 = playlistManager.countAlbumsByFolder(folderName1);
         int folderCount2 = playlistManager.countAlbumsByFolder(folderName2);

         folderItem1.setBarCapacity(folderCount1);
         folderItem2.setBarCapacity(folderCount2);

         folderItem1.setValid(true);
         folderItem2.setValid(true);

         musicBarItems.add(folderItem1);
         musicBarItems.add(folderItem2);
      }

      // My Playlists, Recently Played and their spacers are always valid and always added, after
      // any folder bars.
      myPlaylists.setValid(true);
      emptyItem2.setValid(true);

      musicBarItems.add(myPlaylists);
      musicBarItems.add(emptyItem2);

      recentlyItem.setValid(true);
      emptyItem3.setValid(true);

      musicBarItems.add(recentlyItem);
      musicBarItems.add(emptyItem3);
      // Capacities are set after the items are added; the adapter picks them up at
      // notifyDataChanged below. The phone bar shows the local audio track count, and My Playlists
      // the size of getFolderNames, not only the recent folders.
      phoneItem.setBarCapacity(LocalMusicQuery.countAudioTracks());
      phoneItem.setValid(true);

      int number0 = localMusicManager.getFolderNames().size();
      myPlaylists.setBarCapacity(number0);

      // Recently Played shows historyManager's recent count.
      int historyCount = historyManager.countRecent();
      recentlyItem.setBarCapacity(historyCount);

      // The WLAN bar is valid only while the device store holds at least one device; for example,
      // a count of 0 shows 0 and marks the bar invalid.
      if (!AppConfig.hideWlanMusic) {
         int count2 = DeviceModelStore.getInstance().getDeviceCount();
         remoteItem.setBarCapacity(count2);
         if (count2 == 0) {
            remoteItem.setValid(false);
         } else {
            remoteItem.setValid(true);

         }
      }

      // The adapter refresh runs before the USB load, so the storage bar first shows with no
      // tracks, and loadUsbTracks refreshes again when its browse finishes.
      musicBarAdapter.notifyDataChanged();


      // The queue is loaded only when the device reports USB or TF mode and the chosen bar is
      // valid; a bar made valid only by the play medium is not loaded while both mode flags are
      // false.
      if (activeDevice != null) {
         if (activeDevice.usbMode || activeDevice.tfMode) {
            if (usbDiskItem.isValid()) {
               loadUsbTracks(usbDiskItem);
            }
         }
      }
   }

   /**
    * Shared by every loadUsbTracks call of this fragment and reset only on success. After a
    * give-up, the next failure of a later load therefore also ends the chain at once, since the
    * count is already at or above retryLimit.
    */
   private int retryCount = 0;
   private final int retryLimit = 5;

   /**
    * Asks the current DLNA service for the device's USB disk queue and stores the tracks on the
    * given bar. Nothing happens when there is no current service.
    */
   private void loadUsbTracks(final MyMusicBarItem usbDiskItem) {

      final DlnaServiceProvider song = WAApplication.instance.getCurrentService();
      if (null == song) {
         return;
      }

      song.browseUsbDiskQueue(new DlnaServiceProvider.CurrentQueueListener() {
         @Override
         public void onSuccess(SourceCurrentQueueItem result) {
            // A success ends any retry chain and resets the count for the next load.
            retryCount = 0;
            List<AlbumInfo> tracks = result.tracksList;
            // A null track list leaves the bar unchanged; an empty one is stored but does not mark
            // the bar valid, and a non-empty one does.
            if (tracks != null) {
               if (tracks.size() > 0) {
                  usbDiskItem.setValid(true);
               }
               // Tags each track with USBDiskQueue as its source before the list is stored;
               // onUsbClick later passes item.albumInfos on to the USB fragments.
               for (AlbumInfo track : tracks) {
                  track.sourceType = "USBDiskQueue";
               }
               usbDiskItem.setAlbumInfos(tracks);
            }

            // The adapter is refreshed through handler rather than on the listener's thread.
            handler.post(new Runnable() {
               public void run() {
                  musicBarAdapter.notifyDataChanged();
               }
            });
         }

         @Override
         public void onFailure(Throwable error) {

            // Trace with retryLimit 5 from a count of 0: failures one to four each sleep a second
            // and retry, and the fifth sets capacity 0, marks the bar invalid and stops. That is
            // at most five browse attempts and four seconds of waiting.
            retryCount++;

            if (retryCount >= retryLimit) {
               usbDiskItem.setBarCapacity(0);
               usbDiskItem.valid = false;
               handler.post(new Runnable() {
                  public void run() {
                     musicBarAdapter.notifyDataChanged();
                  }
               });

               return;
            }

            // The sleep blocks whichever thread delivers the failure callback for one second
            // before the next browse; an interrupt is only printed, and the retry still happens.
            try {
               // 休眠1秒钟
               Thread.sleep(1000);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // 重新加载
            loadUsbTracks(usbDiskItem);
         }
      });
   }


   /**
    * Shared by onHistoryClick and onRecentClick: opens the history fragment, titled with the
    * Recently Played skin string, in R.id.vfrag and hides this fragment. The activity check comes
    * before any fragment transaction, so a detached fragment does nothing.
    */
   private void openRecentlyPlayed() {
      String recently = SkinStrings.get(WAApplication.instance, 0, "mymusic_Recently_Played");
      FragTabMusicHistory frag = new FragTabMusicHistory();

      if (getActivity() == null) {
         return;
      }

      frag.setTitle(recently);
      FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
      FragmentSwitcher.hideFragment(getActivity(), this);

   }

   /**
    * Only MessageMenuObject messages are acted on; other arguments go only to the superclass.
    * TYPE_MDS_CHANGED updates the WLAN bar in place, while TYPE_LOC_MUSIC_BARS posts a full
    * buildMusicBars to the handler's thread.
    */
   @Override
   public void update(Observable obs, Object arg) {
      super.update(obs, arg);
      if (arg instanceof MessageMenuObject) {
         MessageMenuObject model = (MessageMenuObject) arg;

         if (model.getType() == MessageMenuType.TYPE_MDS_CHANGED) {
            notifyMdsChanged();

         } else if (model.getType() == MessageMenuType.TYPE_LOC_MUSIC_BARS) {
            handler.post(this::buildMusicBars);

         } else if (arg instanceof SkinInstaller.SkinChangedEvent) {
            this.onSkinChanged();
         }
      }
   }

   @Override
   public void onSkinChanged() {

   }

   /**
    * Updates only the first TYPE_WLAN bar in the adapter's items with the device store's count,
    * then posts an adapter refresh and stops looking. With the WLAN bar hidden there is no such
    * bar and nothing changes; any exception is printed and swallowed.
    */
   private void notifyMdsChanged() {

      try {
         if (musicBarAdapter != null) {
            List<MyMusicBarItem> items = musicBarAdapter.getItems();
            for (MyMusicBarItem barItem : items) {
               if (barItem.barType == MyMusicBarType.TYPE_WLAN) {
                  int count = DeviceModelStore.getInstance().getDeviceCount();
                  barItem.setBarCapacity(count);
                  if (!AppConfig.hideWlanMusic) {
                     barItem.setValid(count > 0);
                  }


                  // refresh
                  handler.post(this::refreshAdapter);
                  break;
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      }

   }


   private void refreshAdapter() {

      musicBarAdapter.notifyDataChanged();


   }


   /**
    * Receives bar clicks from the adapter; each handler checks getActivity before touching
    * fragments, adds its target fragment to R.id.vfrag and hides this one.
    */
   private class BarItemClickListener implements MyMusicBarAdapter.ItemClickListener {

      @Override
      public void onLocalPhoneClick(MyMusicBarItem item) {
         FragNormalLocalPhoneMusicMain f = new FragNormalLocalPhoneMusicMain();
         f.setFolderTabVisible(true);
         // The folder tab is shown unless AppConfig.hidePhoneMusicFolderTab is set.
         if (AppConfig.hidePhoneMusicFolderTab) {
            f.setFolderTabVisible(false);
         }

         if (getActivity() == null) {
            return;
         }

         FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
         FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicBar.this);
      }


      @Override
      public void onUsbClick(MyMusicBarItem item) {

         // With AppConfig.useUsbDiskRoot the root fragment opens whatever the barCapacity. It
         // takes the tracks through the USBDiskContentManager singleton, and setTrackList gets
         // null.
         if (AppConfig.useUsbDiskRoot) {
            final FragTabMusicUSBDiskRoot frag = new FragTabMusicUSBDiskRoot();

            if (FragTabMyMusicBar.this.getActivity() == null) {
               return;
            }

            USBDiskContentManager.getInstance().setAlbumList(item.albumInfos);
            frag.setTrackList((List) null);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicBar.this);
            return;
         }


         // Without the root option the folder view opens only for a positive capacity; the -1 from
         // buildMusicBars and the 0 after failed retries both make the click do nothing.
         int barCapacity = item.barCapacity;
         if (barCapacity > 0) {
            FragTabMusicUSBFolder frag = new FragTabMusicUSBFolder();

            if (getActivity() == null) {
               return;
            }

            frag.setAlbums(item.albumInfos);
            FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
            FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicBar.this);
         }
      }

      /**
       * Opens the home network share list, titled with the same skin string as the WLAN bar.
       */
      @Override
      public void onRemoteClick(MyMusicBarItem item) {
         String title = SkinStrings.get("mymusic_Home_Music_Share");

         FragTabMusicRemote frag = new FragTabMusicRemote();

         if (getActivity() == null) {
            return;
         }

         frag.setDetailTitle(title);
         FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);

         FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicBar.this);
      }

      @Override
      public void onFolderListClick(MyMusicBarItem item) {
         // barName serves as the queue name (the source) and the title. Nothing opens when it is null.
         String id = item.barName;
         String title = item.barName;
         String parentId = item.barName;
         if (id == null || parentId == null) {
            return;
         }

         FragTabMusicFolderList frag = new FragTabMusicFolderList();
         if (getActivity() == null) {
            return;
         }

         frag.setQueueName(parentId);
         frag.setDetailTitle(title);
         FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);

         FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicBar.this);
      }


      /**
       * Opens the local playlist folder view, titled with the My Playlists skin string.
       */
      @Override
      public void onLocalPlaylistClick(MyMusicBarItem item) {

         String title = SkinStrings.get("mymusic_My_Playlists");
         FragTabMyLocalFolder frag = new FragTabMyLocalFolder();

         if (getActivity() == null) {
            return;
         }

         frag.setTitle(title);
         FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
         FragmentSwitcher.hideFragment(getActivity(), FragTabMyMusicBar.this);
      }


      /**
       * History and recent clicks both open the same Recently Played view.
       */
      @Override
      public void onHistoryClick(MyMusicBarItem item) {

         openRecentlyPlayed();
      }

      @Override
      public void onRecentClick(MyMusicBarItem item) {

         openRecentlyPlayed();
      }

   }
}
