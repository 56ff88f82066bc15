/*
 * Runs a vTuner station search page: the header search box opens a SearchPopup, and each query
 * starts a paged VTunerApi search whose results collect in items and are pushed to the adapter
 * through the main handler. A new query resets page, hasMore and items, while each load-more
 * gesture asks for the next 50-result window of the stored keyword as long as hasMore is set.
 * Tapping a "Dir" item opens FragTabVTunerLinks, tapping a "Station" plays it as a one-item radio
 * queue, and the preset button saves a station through PubPresetFuc. The root view is inflated
 * once and reused on later onCreateView calls.
 */
package com.galsaza.view.pagesmsccontent.vtuner;

import com.galsaza.view.pagesmsccontent.radiotune.FragTabRadioBase;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.vtuner.VTunerApi;
import com.galsaza.action.vtuner.VTunerSearchCallback;
import com.galsaza.adapter.vtuner.VTunerListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.vtuner.VTunerBaseItem;
import com.galsaza.model.vtuner.VTunerStationItem;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragTabBackBase;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.service.PlaybackService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;

public class FragTabVTunerSearchMain extends FragTabRadioBase {
	Button backBtn = null;
	Button moreBtn = null;
	TextView titleView = null;
	TextView emptyHint = null;
	/**
	 * Results collected across pages; set to null when a new query starts, so the first page's
	 * callback adopts its returned list instead of appending to old results.
	 */
	private List<VTunerBaseItem> items = new ArrayList<VTunerBaseItem>();
	private Resources resources = null;
	VTunerListAdapter adapter;
	Handler handler = new Handler();
	/**
	 * 1-based page number that search turns into a start and end index.
	 */
	private int page = 1;
	/**
	 * Last key sent to search, reused by load-more so later pages belong to the same query.
	 */
	private String keyword = "";
	SearchPopup searchDialog;
	Button searchBtn;
	private RelativeLayout searchBox;
	private TextView searchMsg;
	/**
	 * Set by the callback whenever a page comes back non-empty, so a short last page still allows
	 * one more request, which returns empty and clears it.
	 */
	private boolean hasMore = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Views, listeners and data are set up only on the first call; later calls return the same
		// tree with its list and adapter state kept.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_tab_vtuner_search_main, container, false);
			initViews();
			setListeners();
			initData();
		} else {
			// A reused view may still be attached to its old container, and adding it to a new one
			// without detaching would fail.
			if (rootView.getParent() != null) {
				((ViewGroup) rootView.getParent()).removeView(rootView);
			}
		}

		return rootView;
	}

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		backBtn = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		emptyHint = (TextView) rootView.findViewById(R.id.vemptyHint);
		emptyHint.setVisibility(View.GONE);
		emptyHint.setText(SkinStrings.getString("vtuner_NO_Result"));
		moreBtn = (Button) rootView.findViewById(R.id.vmore);
		moreBtn.setVisibility(View.GONE);
		searchDialog = new SearchPopup(getActivity(), "vtuner_search");

		titleView.setText((SkinStrings.getString("vtuner_vTuner") + SkinStrings.getString("vtuner__search")).toUpperCase());
		initViews(rootView);

		View v = View.inflate(getActivity(), R.layout.item_ttpod_search_box, null);
		searchBox = (RelativeLayout) v.findViewById(R.id.vsearch_box);
		searchBtn = (Button) v.findViewById(R.id.vearch_btn);
		searchBtn.setText(SkinStrings.getString("search_Search"));
		// The search box is a list header, so it scrolls with the results.
		listView.addHeaderView(v);
		searchMsg = (TextView) rootView.findViewById(R.id.vsearch_msg);
		searchMsg.setText(SkinStrings.getString("vtuner_Find_") + SkinStrings.getString("vtuner__your_favorite_station_n"));

		adapter = new VTunerListAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	@Override
	public void setListeners() {
		searchBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog.show(v);
			}
		});

		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});
		searchDialog.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
			@Override
			public void onSearch(HistoryItem item) {
				page = 1;
				hasMore = false;
				if (items != null) {
					items.clear();
					// Nulling the list, not only clearing it, makes the next onSuccess take the
					// returned list as the new contents.
					items = null;
				}

				search(item.searchKey);
			}
		});

		pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.refreshCompleted();

			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {

				// Without more results the gesture is ended right away through loadMoreDone, so no
				// request is sent.
				if (hasMore) {
					page++;
					search(keyword);
				} else {
					loadMoreDone();
				}
			}
		});

		adapter.setOnItemClickListener(new VTunerListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, VTunerBaseItem item) {
				if (item.ItemType.equals("Dir")) {
					FragTabVTunerLinks f = new FragTabVTunerLinks();
					f.setVTunerItem(item);
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, f, true);
				} else if (item.ItemType.equals("Station")) {
					playStation(item);
				}
			}

		});

		adapter.setOnPresetClickListener(new VTunerListAdapter.OnPresetClickListener() {
			@Override
			public void onPresetClick(int p, VTunerBaseItem vtitem) {
				addToPreset(vtitem);
			}

		});

	}

	@Override
	public void initData() {
		// emptyHook does nothing, so the page stays empty with only the search prompt until the
		// user searches.
		emptyHook();
	}

	/**
	 * Plays the single station as a one-item radio queue starting at index 0. If the conversion
	 * returns null, nothing is queued, but onPlayStarted has already run.
	 */
	private void playStation(VTunerBaseItem vtitem) {
		onPlayStarted();

		List<AlbumInfo> items = new ArrayList<AlbumInfo>();
		// The cast assumes a station item; the item click listener only calls this for ItemType
		// "Station".
		AlbumInfo AlbumInfo = VTunerStationItem.covert2AlbumInfo((VTunerStationItem) vtitem);
		if (AlbumInfo == null)
			return;
		items.add(AlbumInfo);

		// The queue source is marked as a radio source, and its name is the station title.
		SourceItemBase source = new SourceItemBase();
		source.Name = AlbumInfo.title;
		source.Source = "vTuner";
		source.SearchUrl = "";
		source.isRadio = true;

		PlaybackService.playList(source, items, 0);
	}

	private void addToPreset(VTunerBaseItem vtitem) {
		/**
		 * preset entry
		 */
		AlbumInfo AlbumInfo = VTunerStationItem.covert2AlbumInfo((VTunerStationItem) vtitem);
		if (AlbumInfo == null)
			return;
		String metaStr = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(AlbumInfo, true);

		PresetModeItem item = new PresetModeItem();
		item.activity = getActivity();
		item.parent = rootView;
		item.search_id = 0;
		item.searchUrl = "";
		item.title = AlbumInfo.title;
		item.search_page = 0;
		item.page_count = 0;
		item.strImgUrl = AlbumInfo.albumArtURI;
		item.albumlist = null;

		// Only the queue name is XML-escaped; title keeps the raw text.
		item.queueName = XmlTextUtils.escape(AlbumInfo.title);
		item.sourceType = "vTuner";
		item.Url = AlbumInfo.playUri;
		item.Metadata = metaStr;
		item.isRadio = true;

		PubPresetFuc vtunerPreset = new PubPresetFuc();
		vtunerPreset.addPreset(item);
	}

	@Override
	public void onPause() {
		// Closes the popup so it does not remain open over a paused page.
		if (searchDialog != null) {
			searchDialog.dismiss();
		}
		super.onPause();
	}

	void search(String key) {
		// Empty or null keys are ignored, so no request or loading dialog starts.
		if (TextUtils.isEmpty(key))
			return;
		searchDialog.dismiss();
		searchMsg.setVisibility(View.GONE);

		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("vtuner_Loading____"));

		try {
			// The stored keyword lets load-more repeat this query; for page 3 the call asks for
			// items 101 to 150.
			keyword = key;
			// 50 results per page, 1-based start and end index
			VTunerApi.search(key, (page - 1) * 50 + 1, (page) * 50, searchCallback);
		} catch (UnsupportedEncodingException e) {

			e.printStackTrace();
		}
	}

	final VTunerSearchCallback searchCallback = new VTunerSearchCallback() {
		@Override
		public void onSuccess(List<VTunerBaseItem> lst) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					pullRefreshLayout.loadmoreCompleted();
				}
			});

			// A null list counts as no more pages, the same as an empty one.
			if (lst != null) {
				if (lst.size() > 0) {
					hasMore = true;
				} else {
					hasMore = false;
				}
			} else {
				hasMore = false;
			}

			// With items null after a new query, items becomes lst itself, so a null lst leaves
			// items null and the list shows the empty hint.
			if (items == null) {
				items = lst;
			} else if (lst != null) {
				items.addAll(lst);
			}
			updateList(items);
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
		}

		@Override
		public void onFailure(Throwable e) {
			// A failed request redraws the current items and leaves hasMore as it was, so
			// load-more can try the same page again.
			updateList(items);
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
		}
	};

	private void updateList(final List<VTunerBaseItem> list) {
		// UI work is posted to the handler because the callbacks that call this may run off the
		// main thread.
		if (handler == null) {
			return;
		}
		if (adapter == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				// Ends a load-more gesture, also when it failed.
				pullRefreshLayout.loadmoreCompleted();
				if (list != null && list.size() > 0) {
					emptyHint.setVisibility(View.GONE);
				} else {
					emptyHint.setVisibility(View.VISIBLE);
				}
				adapter.setItems(list);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void emptyHook() {
	}
}
