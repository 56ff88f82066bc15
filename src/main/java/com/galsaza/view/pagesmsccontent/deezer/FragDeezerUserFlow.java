/*
 * Shows the tracks behind one Deezer entry. A tapped track is played, or stored as the alarm
 * source in alarm mode, and a long press opens an options menu that can remove the track from
 * favorites. onResume requests the entry url while the adapter is empty. Both the value
 * DeezerApi.request returns directly and later TrackEntryCallback results go through
 * onEntryLoaded, which fills the adapter or shows the empty layout. The callback retries failed
 * loads before calling loginDeezer, and onPause saves the scroll position that onResume restores.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.log.AppLogger;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragDeezerUserFlow extends FragDeezerBase {
  private Button backButton;
  private Button moreButton;
  /**
   * Entry whose url is loaded; onEntryLoaded replaces it with the loaded result, and its name and
   * url describe the source sent to playback.
   */
  private DeezerEntry entry = null;
  private ItemListAdapter adapter = null;
  /**
   * Header text, copied into titleView only when the views are first built, so a setTitle call
   * after that does not change the header.
   */
  String title = "";
  private TextView titleView;
  private View headerView;

  String errorMessage = "";

  /**
   * Ignores null and any entry with the same url as the current one, so the current object,
   * possibly already the loaded result, stays in place.
   */
  public void setEntry(DeezerEntry e) {
    if (e == null) {
      return;
    } else {
      if (entry != null && entry.url.equals(e.url)) {
        return;
      }
    }
    entry = e;
  }

  public void setTitle(String title) {
    if (title != null) {
      this.title = title;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are built once per fragment instance; later calls return the cached rootView with its
    // listeners and list data intact.
    if (rootView == null) {
      rootView = inflater.inflate(R.layout.frag_rhapsody_listview, null);
      initViews();
      bindListeners();
      initData();
    }
    return rootView;
  }

  @Override
  public void initViews() {
    headerView = rootView.findViewById(R.id.vheader);
    headerView.setVisibility(View.VISIBLE);
    titleView = (TextView) rootView.findViewById(R.id.vtitle);
    titleView.setText(title);
    backButton = (Button) rootView.findViewById(R.id.vback);
    moreButton = (Button) rootView.findViewById(R.id.vmore);
    moreButton.setVisibility(View.VISIBLE);
    initPageView(rootView);
    listView = (PTRListView) rootView.findViewById(R.id.vlist);
    listView.getRefreshableView().setDivider(null);
    adapter = new ItemListAdapter(this);
    listView.setAdapter(adapter);
  }

  @Override
  public void bindListeners() {
    backButton.setOnClickListener(clickListener);
    moreButton.setOnClickListener(clickListener);
    adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {

      @Override
      public void onItemClick(int position, List<DeezerEntry> datas) {
        if (datas.get(position) == null) {
          return;
        }
        // Items without a streamUrl cannot be played, so a toast is shown and nothing is sent.
        if (datas.get(position).streamUrl == null) {

          WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
          return;
        }

        // Describes the whole list as a playback source: name and url come from the fragment's
        // entry, not the tapped track, and position picks the track.
        SourceItemBase item = new SourceItemBase();
        item.Name = entry.name;
        item.Source = "Deezer";
        item.SearchUrl = entry.url;
        // Ten blank AlbumInfo objects go to playback as the track list together with position,
        // e.g. a tap on row 3 plays with index 3.
        List<AlbumInfo> infos = new ArrayList<AlbumInfo>();
        for (int i = 0; i < 10; i++)
        {
          infos.add(new AlbumInfo());
        }
        // isLogin is 1 only when user info exists and its msg equals "Auto_Define"; a missing
        // account or any other msg gives 0.
        if (AccountManager.getInstance().getUserInfo() != null)
        {
          item.userID = AccountManager.getInstance().getUserInfo().user_name;
          if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define"))
          {
            item.isLogin = 1;
          }
          else
          {
            item.isLogin = 0;
          }
        }
        else {
          item.isLogin = 0;
        }
        // Concatenating the double 1.0 with an empty string yields the string "1.0".
        item.sourceVersion = "" + 1.0;

        // In alarm mode the source is saved as the alarm with a 1-based index instead of being
        // played, e.g. position 0 becomes "1".
        if (alarmMode) {
          item.LastPlayIndex = "" + (position + 1);
          AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), item, Arrays.asList(new AlbumInfo()));
        } else {
          PlaybackService.play(item, infos, position, new Object[0]);
          showLoading(true);
        }

      }

    });
    adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {

      @Override
      public void onItemLongClick(int position, List<DeezerEntry> datas) {
        if(datas == null || datas.get(position) == null) {
          return;
        }
        DeezerEntry e = datas.get(position);
        // The long-pressed entry is wrapped as a one-element AlbumInfo list, so the options dialog
        // acts on index 0.
        AlbumInfo info = DeezerAlbumInfo.convert(e);
        showTrackList(Arrays.asList(info), 0);
        setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);

        updateMenuItems(e.actions);
        fetchFavoriteStatus(datas, position);
        // Without a streamUrl, item 5 is shown but disabled; otherwise the queue button state is
        // refreshed.
        if (e.streamUrl == null) {
          setItemsVisible(true, MENU_QUEUE_NEXT);
          setItemEnabled(MENU_QUEUE_NEXT, false);
        } else {
          updateQueueButton();
        }
        showOptionsDialog(rootView);
      }

    });
  }

  @Override
  public void initData() {
  }
  private View.OnClickListener clickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {
      if (v == backButton) {
        FragmentSwitcher.popBackStack(getActivity());
      }
      else if (v == moreButton) {
        FragDeezerSearch f = new FragDeezerSearch();
        addFragment(getActivity(), R.id.vfrag, f, true);
      }
    }
  };

  int firstVisiblePosition = 0;
  int topOffset = 0;

  @Override
  public void onResume() {
    super.onResume();
    // Nothing loads until setEntry has supplied an entry.
    if (entry == null) {
      return;
    }
    // Loads only while the list is empty, so returning to a filled list keeps its items.
    if (adapter.getData() == null || adapter.getData().size() == 0) {
      String entryUrl = entry.url;
      // A new callback is created with the current url on each load, so its retry count starts
      // at zero.
      trackEntryCallback = new TrackEntryCallback(entryUrl);
      showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000);
      // The direct return of request is handled with start=true: a usable entry fills the list at
      // once, while null or an empty entry leaves the loading state for the callback to settle.
      onEntryLoaded(DeezerApi.request(entryUrl, trackEntryCallback), true);
    }
    // Restore the scroll position saved in onPause
    listView.getRefreshableView().setSelectionFromTop(firstVisiblePosition, topOffset);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saves the first visible row and its pixel offset; when no row is laid out, the offset falls
    // back to 0.
    firstVisiblePosition = listView.getRefreshableView().getFirstVisiblePosition();
    View firstView = listView.getRefreshableView().getChildAt(0);
    topOffset = (firstView == null) ? 0 : firstView.getTop();
  }

  private void onEntryLoaded(DeezerEntry e, boolean start) {
    // An entry without items counts as empty. With start=true nothing changes; from a callback,
    // the list is cleared, the empty layout is shown and loading is hidden.
    if (e == null || e.data == null || e.data.items == null || e.data.items.size() == 0) {
      if (!start) {
        adapter.setData((List<DeezerEntry>) null);
        showEmptyLayout(rootView, true, errorMessage);
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
      }
    } else {
      // The loaded entry replaces the requested one, so later playback and setEntry comparisons
      // use its name and url.
      entry = e;
      adapter.setData(entry.data.items);
      showEmptyLayout(rootView, false, null);
      WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    }
  }
  private void finishRefresh() {
    // Ends the pull-to-refresh state by posting to handler; the success callback runs it before
    // onEntryLoaded.
    handler.post(new Runnable() {

      @Override
      public void run() {
        listView.onRefreshComplete();
      }
    });
  }

  TrackEntryCallback trackEntryCallback = null;

  class TrackEntryCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

    String entryUrl;
    /**
     * Failures since the last non-null success for this url.
     */
    private int retryCount = 0;

    TrackEntryCallback(String entry) {
      this.entryUrl = entry;
    }

    @Override
    public void onSuccess(DeezerEntry parsed) {
      // A null result is ignored, leaving the loading state and the retry count unchanged.
      if (parsed == null) {
        return;
      }
      retryCount = 0;
      finishRefresh();
      onEntryLoaded(parsed, false);
    }

    @Override
    public void onFailure(Throwable error) {
      // Failures 1 to 3 each resend the same url; the fourth ends the refresh, hides loading, logs
      // and calls loginDeezer, giving four attempts in all.
      retryCount++;
      if(retryCount<= 3) {
        DeezerApi.request(entryUrl, this);
      } else {
        listView.onRefreshComplete();
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        AppLogger.log("MUZO-UI", "Deezer FragDeezerUserFlow获取trackEntry失败超过3次");
        loginDeezer(null);
      }
    }
  }

  @Override
  protected void removeFromFavorites() {
    // Works on the album info selected in optionsDialog, which the long-press handler filled with
    // a single DeezerAlbumInfo.
    if (!isReady()) {
      return;
    }
    AlbumInfo info = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
    if (info == null || !(info instanceof DeezerAlbumInfo)) {
      return;
    }
    DeezerAlbumInfo dai = (DeezerAlbumInfo) info;
    if (dai.deezerEntry == null) {
      return;
    }
    final DeezerEntry e = dai.deezerEntry;
    if(e.actions == null || e.actions.size() == 0) {
      return;
    }
    // The child action whose URL removes the entry from favorites
    for(int i=0; i < e.actions.size(); i++) {
      DeezerEntry action = e.actions.get(i);
      // Only the first action whose id contains "favorite.remove" is requested; if none matches,
      // no request is sent, but the dialog below still closes.
      if(action.id.contains("favorite.remove")) {
        DeezerApi.request(action.url, new RemoveFromFavoriteCallback(dai.deezerEntry, action.url));
        break;
      }
    }

    if (optionsDialog != null && optionsDialog.isShowing()) {
      optionsDialog.dismiss();
    }
  }

  class RemoveFromFavoriteCallback implements DeezerApi.DeezerCallback<DeezerEntry> {

    private int retryCount = 0;
    /**
     * The entry being removed; a retry needs it to be non-null and url to be non-empty.
     */
    private DeezerEntry entry = null;
    private String url;

    public RemoveFromFavoriteCallback(DeezerEntry e, String u) {
      entry = e;
      url = u;
    }

    @Override
    public void onSuccess(DeezerEntry returnedEntry) {
      if (returnedEntry == null) {
        return;
      }
      retryCount = 0;
      // Shows the message text carried by the returned entry.
      WAApplication.instance.showToast(getActivity(), true, returnedEntry.message);
    }

    @Override
    public void onFailure(Throwable error) {
      // Up to three resends of the same url, each skipped when url is empty or entry is null; the
      // fourth failure logs and calls loginDeezer.
      retryCount++;
      if(retryCount<= 3) {
        if(StringUtils.isNotEmpty(url) && entry != null) {
          DeezerApi.request(url, this);
        }
      } else {
        AppLogger.log("MUZO-UI", "Deezer FragDeezerUserFlow RemoveFromFavorite失败超过3次");
        loginDeezer(null);
      }
    }
  }

  @Override
  public void update(Observable observable, Object data) {
    super.update(observable, data);
    // On a fragment-hide message, the list is redrawn through handler so that visible rows are
    // rebound.
    if (data instanceof MessageMenuObject) {
      if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
        handler.post(new Runnable() {

          @Override
          public void run() {
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        });
      }
    }
  }
}
