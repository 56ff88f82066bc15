/*
 * Pages a download chart from QobuzApi fifty items at a time into a list that loads more when
 * pulled from its end, and opens a release detail page when an item is tapped. Each onResume
 * clears the loaded items and offset and requests the first page. Each pull sets offset to the
 * number of items held and requests the next page. chartsCallback posts its work to handler5,
 * where the first page replaces items and later pages are merged without duplicate ids. The empty
 * layout appears only when there is nothing to show.
 */
package com.galsaza.view.pagesmsccontent.qobuz;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.pulltorefresh.library.view.PullToRefreshBase;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.qobuz.QobuzApi;
import com.galsaza.adapter.qobuz.DownloadChartsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.qobuz.QobuzBaseItem;
import com.galsaza.model.qobuz.QobuzDownloadChartsItem;
import com.galsaza.view.pagesmsccontent.qobuz.newrelease.FragNewReleaseDetail;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class FragDownloadCharts extends FragQobuzBase {

	private Handler handler5 = new Handler();
	private RelativeLayout container = null;
	private RelativeLayout emptyLayout = null;
	private TextView emptyTextView = null;
	private List<QobuzBaseItem> items = null;
	private DownloadChartsAdapter adapter = null;
	private int offset = 0;
	private int pageSize = 50;

	private Resources resources2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With listEnabled false the base onResume leaves listView alone, so the PULL_FROM_END
		// mode set in bindViews is kept instead of being switched to BOTH.
		listEnabled = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached in rootView, so when the view is recreated the old one is
		// returned and bindViews, setListeners and initData do not run again.
		if (rootView == null) {
			rootView = inflater.inflate(
					R.layout.frag_qobuz_downloadcharts, null);

			bindViews();
			setListeners();
			initData();
		}
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after the base onResume; clearing first makes every return to this page reload from
		// offset 0.
		resetState();
		requestCharts();

	}

	public void bindViews() {
		resources2 = WAApplication.instance.getResources();

		container = (RelativeLayout) rootView.findViewById(R.id.container);
		emptyLayout = (RelativeLayout) rootView.findViewById(R.id.emtpy_layout);
		emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);
		listView = (PTRListView) rootView.findViewById(R.id.vlist);
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		listView.getLoadingLayoutProxy().setLoadingTextColor(
				ColorStateList.valueOf(Color.WHITE));
		listView.getRefreshableView().setScrollingCacheEnabled(false);

		setEmptyVisible(false);
		this.initPageView(rootView);

		adapter = new DownloadChartsAdapter(getActivity(), this);
		listView.setAdapter(adapter);
	}

	@Override
	public void setListeners() {
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				// The next page starts where the held list ends: with 50 items held, offset
				// becomes 50. With items null, offset stays as it is, which is 0 after resetState.
				if (items != null) {
					offset = items.size();
				}

				requestCharts();
			}
		});

		adapter.setOnItemClickListener(new DownloadChartsAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				FragNewReleaseDetail frag = new FragNewReleaseDetail();

				// position indexes items directly, and the cast expects every entry there to be a
				// chart item.
				QobuzDownloadChartsItem item = (QobuzDownloadChartsItem) items
						.get(position);

				frag.setReleaseItem(item.coverReleaseItem(item));
				// The detail page is added to the back stack, so going back returns to this list.
				switchFragment(getActivity(), R.id.vfrag, frag, true);
			}
		});
	}

	@Override
	public void initData() {
		super.initData();

	}

	private void requestCharts() {
		setEmptyVisible(false);

		// The loading indicator shown here is hidden again in either callback, with the same
		// branch on useCustomProgressDialog.
		if (AppConfig.useCustomProgressDialog) {
			dialogItem.cxt = getActivity();
			dialogItem.message = SkinStrings.getString("");
			dialogItem.visible = true;
			dialogItem.bNavigationBackClick = true;
			dialogItem.bAutoDefineDialog = true;
			updateProgressDialog(dialogItem);
		} else 
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("qobuz_Loading____"));
		QobuzApi.getDownloadCharts(offset, pageSize,
				chartsCallback);
	}

	QobuzApi.QobuzAlbumsListener chartsCallback = new QobuzApi.QobuzAlbumsListener() {
		@Override
		public void onSuccess(final List<QobuzBaseItem> list) {
			if (AppConfig.useCustomProgressDialog) {
				hideProgressDialog();
			} else 
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

			if (handler5 == null) {
				return;
			}

			if (adapter == null) {
				return;
			}
			// handler5 runs its posts on the looper of the thread that built this fragment, and
			// the list and its views are updated there.
			handler5.post(new Runnable() {
				public void run() {
					listView.onRefreshComplete();

					// An empty page counts as empty only on the first request. With offset 0 and
					// no items, the empty layout shows. An empty later page at offset 50 leaves
					// the list as it is.
					if ((list != null && list.size() != 0) || offset != 0) {
						setEmptyVisible(false);

						// On the first page the returned list object itself becomes items, and
						// later pages are merged into it.
						if (items == null || items.size() <= 0) {
							items = list;
						} else {
							mergeItems(list);
						}
					} else {
						setEmptyVisible(true);
					}

					adapter.setData(items);
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onFailure(Throwable error, int code) {
			handler5.post(new Runnable() {
				public void run() {
					// A failure keeps what is already loaded on screen; the empty layout shows
					// only when nothing is loaded.
					if (items != null && items.size() != 0) {
						setEmptyVisible(false);

						adapter.setData(items);
						adapter.notifyDataSetChanged();
					} else {
						setEmptyVisible(true);
					}

					listView.onRefreshComplete();
				
					if (AppConfig.useCustomProgressDialog) {
						hideProgressDialog();
					} else 
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			});
		}
	};

	// Appends only the chart items whose id is not already in the list
	private void mergeItems(List<QobuzBaseItem> list) {
		// New items are gathered separately and appended at the end, so they are compared only
		// with items held before this page, not with each other. Entries that are not chart items
		// are dropped. Example: with held ids a and b and a page with b and c, only c is appended.
		List<QobuzBaseItem> items2 = new ArrayList<QobuzBaseItem>();

		for (int i = 0, isize = list.size(); i < isize; i++) {
			QobuzBaseItem item = list.get(i);
			if (item instanceof QobuzDownloadChartsItem) {
				boolean bExist = false;

				for (int j = 0, jsize = items.size(); j < jsize; j++) {
					QobuzBaseItem item2 = items.get(j);
					if (item2 instanceof QobuzDownloadChartsItem) {
						QobuzDownloadChartsItem chartsItem = (QobuzDownloadChartsItem) item;
						QobuzDownloadChartsItem chartsItem2 = (QobuzDownloadChartsItem) item2;
						if (chartsItem2.id.equals(chartsItem.id)) {
							bExist = true;
							break;
						}
					}
				}

				if (!bExist) {
					items2.add(item);
				}
			}
		}

		items.addAll(items2);
	}

	private void setEmptyVisible(boolean vis) {
		if (vis) {
			emptyLayout.setVisibility(View.VISIBLE);
			// The empty layout always shows the content_Fail text, whether the first page was
			// empty or the request failed.
			String des = SkinStrings.getString("content_Fail");
			emptyTextView.setText(des);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Clearing and dropping items makes the next successful response replace the list instead of
	 * merging into it.
	 */
	private void resetState() {
		if (items != null) {
			items.clear();
			items = null;
		}
		offset = 0;
	}
}
