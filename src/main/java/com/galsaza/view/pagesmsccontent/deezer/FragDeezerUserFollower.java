/*
 * Lists the entries returned for a Deezer user url, and its callback can append further pages to
 * them. onResume requests entry.url while the adapter is empty. Both the direct return of
 * DeezerApi.request and FollowerCallback results pass through onEntriesLoaded, which replaces or
 * appends adapter data. One callback object per fragment is reused for every load and retries
 * failures before calling loginDeezer. The header back button pops the fragment stack, and the
 * more button opens a search fragment.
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
import com.galsaza.action.log.AppLogger;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;
import java.util.Observable;

/**
 * Lists the users of a Deezer entry. Tapping one opens FragDeezerUserLibrary for that user.
 */
public class FragDeezerUserFollower extends FragDeezerBase {
  private Button backButton;
  private Button moreButton;
  View headerView;
  /**
   * Entry whose url is loaded; each non-null result replaces it, so a later resume with an empty
   * list requests the result's url.
   */
  private DeezerEntry entry = null;
  private ItemListAdapter adapter = null;
  /**
   * Header text, applied to titleView once, when the views are built.
   */
  String title = "";
  private TextView titleView;


  public void setTitle(String title) {
    if (title != null) {
      this.title = title;
    }
  }

  /**
   * No null or duplicate check here; a null entry makes onResume skip loading.
   */
  public void setEntry(DeezerEntry e) {
    entry = e;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Views are built once per instance; later calls reuse rootView together with its adapter
    // data.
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
    adapter = new ItemListAdapter();
    listView.setAdapter(adapter);
  }

  @Override
  public void bindListeners() {
    backButton.setOnClickListener(clickListener);
    moreButton.setOnClickListener(clickListener);
    adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {

      @Override
      public void onItemClick(int position, List<DeezerEntry> datas) {
        DeezerEntry e = datas.get(position);
        if (e == null) {
          return;
        }
        FragDeezerUserLibrary rusers = new FragDeezerUserLibrary();
        rusers.setTitleText(e.name.toUpperCase());
        rusers.setEntry(e);
        addFragment(getActivity(), R.id.vfrag, rusers, true);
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

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (entry == null) {
      return;
    }
    if (adapter.getData() == null || adapter.getData().size() == 0) {
      // A single callback per fragment, so its retry count carries across loads until a success or
      // a give-up resets it.
      if (callback == null) {
        callback = new FollowerCallback();
      }
      showTimedLoading(SkinStrings.getString(WAApplication.instance, 0, "deezer_Loading____"), true, 15000);
      userUrl = entry.url;
      // The direct return is handled with start=true: a null result keeps the loading state for
      // the callback to finish.
      onEntriesLoaded(DeezerApi.request(userUrl, false, callback), false, true);
    }
  }

  private void onEntriesLoaded(DeezerEntry e, boolean append, boolean start) {
    // For a null entry, the loading dialog is hidden only when the call came from a callback.
    if (e == null) {
      if (!start) {
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
      }
      return;
    }
    // Any non-null result becomes the current entry, even one with no items.
    entry = e;
    // True when this page carries at least one item.
    boolean hasMore = e != null
            && e.data != null
            && e.data.items != null && e.data.items.size() > 0;

    // Append mode: an empty page shows a "no more" toast; otherwise its items join the existing
    // list, and they are dropped if the adapter has no list yet.
    if (append) {
      if (!hasMore) {
        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_No_more"));
      } else {
        List<DeezerEntry> list = adapter.getData();
        if (list != null) {
          list.addAll(e.data.items);
          adapter.setData(list);
        }
      }
    } else {
      // Replace mode: items fill the list or, if there are none, the list is cleared and a
      // no-results layout is shown.
      if (hasMore) {
        adapter.setData(e.data.items);

        showEmptyLayout(rootView, false, null);
      } else {
        adapter.setData((List<DeezerEntry>) null);
        showEmptyLayout(rootView, true, SkinStrings.getString("deezer_No_results"));
      }
    }
    WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
  }

  /**
   * Url that the callback retries; onResume sets it from entry.url on each load.
   */
  String userUrl = "";
  FollowerCallback callback = null;

  class FollowerCallback implements DeezerApi.ListCallback<DeezerEntry> {

    private int retryCount = 0;

    @Override
    public void onSuccess(DeezerEntry parsed, boolean append) {
      if (parsed == null) {
        return;
      }
      retryCount = 0;
      finishRefresh();
      onEntriesLoaded(parsed, append, false);
    }

    @Override
    public void onFailure(Throwable error, boolean append) {
      // Failures 1 to 3 resend userUrl with the same append flag; the fourth resets the count to
      // 0, ends the refresh, hides loading, logs and calls loginDeezer.
      retryCount++;
      if(retryCount <= 3) {
        DeezerApi.request(userUrl, append, this);
      } else {
        retryCount = 0;
        listView.onRefreshComplete();
        WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        AppLogger.log("MUZO-UI", "Deezer FragDeezerFollower中获取Entry失败超过3次");
        loginDeezer(null);
      }
    }
  }

  private void finishRefresh() {
    // Refresh completion is posted through handler; the success path runs it before
    // onEntriesLoaded.
    handler.post(new Runnable() {

      @Override
      public void run() {
        listView.onRefreshComplete();
      }
    });
  }

  @Override
  public void update(Observable observable, Object data) {
    super.update(observable, data);
    // On a fragment-hide message, the adapter is redrawn through handler.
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
