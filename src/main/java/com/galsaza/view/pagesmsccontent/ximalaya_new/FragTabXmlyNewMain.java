/*
 * Shows a three-tab content home page whose single list switches between a category list, a zhibo
 * list and a zhubo list, chosen by currentTab (1, 2 or 3). On first activity creation it shows a
 * loading dialog and calls XmlySearchApi.loadInitData, and only after that succeeds does it load
 * the categories. Each tab's list is cached in its own field; switching tabs shows the cache if it
 * is non-empty and otherwise loads that tab. Results reach the adapter through showItems, which
 * posts to the main handler, and tapping an item opens a detail fragment for the current tab's
 * item at that position.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlyTagCallback;
import com.galsaza.adapter.xmly.XmlyNewMainAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewCategoriesListItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboItemInfo;
import com.galsaza.utils.ActivityUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei.FragTabXmlyNewTagList;
import com.galsaza.view.pagesmsccontent.ximalaya_new.search.FragTabXmlyNewSearchMain;
import com.galsaza.view.pagesmsccontent.ximalaya_new.zhibo.FragTabXmlyNewZhiboStation;
import com.galsaza.view.pagesmsccontent.ximalaya_new.zhubo.FragTabXmlyNewZhuboDetail;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;

public class FragTabXmlyNewMain extends FragTabXmlyNewBase {
	
	private TextView titleView = null;
	private Button backButton = null;
	private Button moreButton = null;
	
	private TextView emptyLabel = null;
	private Resources resources = null;
	
	private XmlyNewMainAdapter adapter = null;
	Handler handler = new Handler();
	/**
	 * Set only after loadInitData succeeds; while it stays false, each onActivityCreated starts
	 * the initial load again.
	 */
	private boolean loaded = false;
	
	private RadioGroup radioGroup = null;
	private RadioButton categoryRadio = null;
	private RadioButton zhiboRadio = null;
	private RadioButton zhuboRadio = null;
	
	
	/**
	 * Per-tab caches; a callback may replace one with the returned list, which can be null, so
	 * readers check for null before size.
	 */
	private List<XmlyNewBaseItem> categories = new ArrayList<XmlyNewBaseItem>();
	private List<XmlyNewBaseItem> zhiboItems = new ArrayList<XmlyNewBaseItem>();
	private List<XmlyNewBaseItem> zhuboItems = new ArrayList<XmlyNewBaseItem>();
	
	/**
	 * 1 = categories, 2 = zhibo, 3 = zhubo; callbacks compare against it to decide whether a
	 * result is still on screen.
	 */
	private int currentTab = 1;

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleanup runs after the fragment's own destroy handling.
		ActivityUtils.cleanUp(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Each activity creation resets the tab index to the category tab.
		currentTab = 1;
		if (!loaded) {
			loadInitial();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		emptyLabel = (TextView) rootView.findViewById(R.id.id_emptylable);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		// The more button opens the search page (see setListeners).
		moreButton.setVisibility(View.VISIBLE);

		initPageView(rootView);
		radioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		categoryRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
		zhiboRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
		zhuboRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
		
		categoryRadio.setText(SkinStrings.getString("fenlei"));
		zhiboRadio.setText(SkinStrings.getString("zhibo"));
		zhuboRadio.setText(SkinStrings.getString("zhubo"));
		
		emptyLabel.setText(SkinStrings.getString("search_No_search_result"));
		titleView.setText(SkinStrings.getString("ximalaya_XIMALAYA").toUpperCase());
		emptyLabel.setVisibility(View.GONE);

		initListView(rootView);
		((PullableListViewWithControl) listView).setCanPullDown(false);
		((PullableListViewWithControl) listView).setCanPullUp(false);
		adapter = new XmlyNewMainAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	@Override
	public void setListeners() {
		bindBackButton(backButton);

		pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.refreshCompleted();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.loadmoreCompleted();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(position);
			}
		});
		
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragTabXmlyNewSearchMain fragment = new FragTabXmlyNewSearchMain();
				FragmentSwitcher.addFragment(FragTabXmlyNewMain.this.getActivity(), R.id.vfrag, fragment, true);
			}
		});

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switchTab(checkedId);
			}
		});
	}
	
	/**
	 * position indexes the list cached for currentTab, and each branch casts that item to the type
	 * its detail fragment expects.
	 */
	private void openItem(int position) {
		if (currentTab == 1) {
			FragTabXmlyNewTagList fragment = new FragTabXmlyNewTagList();
			fragment.setTitle(((XmlyNewCategoriesListItem)categories.get(position)).category_name);
			fragment.setCategoryItem(categories.get(position));
			FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
		} else if (currentTab == 2) {
			FragTabXmlyNewZhiboStation fragment = new FragTabXmlyNewZhiboStation();
			fragment.setZhiboItem((XmlyNewZhiboItemInfo)zhiboItems.get(position));
			FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
		} else if (currentTab == 3) {
			FragTabXmlyNewZhuboDetail fragment = new FragTabXmlyNewZhuboDetail();
			fragment.setZhuboInfo((XmlyNewZhuboItemInfo)zhuboItems.get(position));
			FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
		}
	}
	
	/**
	 * Maps the checked radio id to a tab number; a tab with a non-empty cache is redrawn without
	 * any request.
	 */
	private void switchTab(int tabId) {
		if (tabId == categoryRadio.getId()) {
			currentTab = 1;
			if (categories != null && categories.size() > 0) {
				showItems(categories);
			} else {
				loadCurrentTab();
			}
		} else if (tabId == zhiboRadio.getId()) {
			currentTab = 2;
			if (zhiboItems != null && zhiboItems.size() > 0) {
				showItems(zhiboItems);
			} else {
				loadCurrentTab();
			}
		} else if (tabId == zhuboRadio.getId()) {
			currentTab = 3;
			if (zhuboItems != null && zhuboItems.size() > 0) {
				showItems(zhuboItems);
			} else {
				loadCurrentTab();
			}
		}
	}

	@Override
	public void initData() {
		applyTheme(true);
		applyTabColors();
	}

/**
 * Each radio gets text colors built from colorSecondary and colorPrimary, and a background from
 * the same drawable tinted with colorPrimary.
 */
private void applyTabColors() {
	categoryRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	zhiboRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	zhuboRadio.setTextColor(SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary));

	Resources resources = WAApplication.instance.getResources();
	Drawable checkedDrawable = resources.getDrawable(R.drawable.select_tabs_radiobtn_color);

	Drawable categoryBackground = SkinStrings.tintDrawable(checkedDrawable, ThemeColors.colorPrimary);
	Drawable zhiboBackground = SkinStrings.tintDrawable(checkedDrawable, ThemeColors.colorPrimary);
	Drawable zhuboBackground = SkinStrings.tintDrawable(checkedDrawable, ThemeColors.colorPrimary);

		categoryRadio.setBackground(categoryBackground);
		zhiboRadio.setBackground(zhiboBackground);
		zhuboRadio.setBackground(zhuboBackground);
}

	@Override
	public boolean isPullEnabled() {
		// Turns off pull gestures for this page; the refresh listener also completes any gesture
		// at once.
		return false;
	}

	/**
	 * Shows the loading dialog; initCallback hides it only on failure, and on success the dialog
	 * stays up until the category load finishes.
	 */
	private void loadInitial() {
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
		XmlySearchApi.loadInitData(initCallback);
	}
	
	/**
	 * Category loads reuse contentCallback, while the other tabs get a new callback bound to their
	 * tab number.
	 */
	private void loadCurrentTab() {
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
		if (currentTab == 1) {
			XmlySearchApi.loadCategories(contentCallback);
		} else if (currentTab == 2) {
			XmlySearchApi.loadZhiboList(newContentCallback(2));
		} else if (currentTab == 3) {
			XmlySearchApi.loadZhuboList(newContentCallback(3));
		}
	}
	
	/**
	 * contentCallback is read only when onSuccess runs, after construction, so it being declared
	 * further down makes no difference.
	 */
	XmlyTagCallback initCallback = new XmlyTagCallback() {
		@Override
		public void onSuccess(List<XmlyNewBaseItem> lst) {
			loaded = true;
			// The categories are loaded only after the init call succeeds, and their result is
			// handled as tab 1.
			XmlySearchApi.loadCategories(contentCallback);
		}
		
		@Override
		public void onFailure(Throwable throwable) {
			// A failed init leaves the list empty and shows the empty label.
			loaded = false;
			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			emptyLabel.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * The result is stored under the tab that made the request, and shown only if that tab is
	 * still the current one.
	 */
	XmlyTagCallback contentCallback = newContentCallback(1);

	/**
	 * tab is fixed when the callback is made; for example, a zhibo reply that arrives after the
	 * user moved to tab 3 fills zhiboItems but does not redraw the list.
	 */
	private XmlyTagCallback newContentCallback(final int tab) {
		return new XmlyTagCallback() {
			@Override
			public void onSuccess(List<XmlyNewBaseItem> lst) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				if (tab == 1) {
					categories = lst;
					if (tab == currentTab) showItems(categories);
				} else if (tab == 2) {
					zhiboItems = lst;
					if (tab == currentTab) showItems(zhiboItems);
				} else if (tab == 3) {
					zhuboItems = lst;
					if (tab == currentTab) showItems(zhuboItems);
				}
			}

			@Override
			public void onFailure(Throwable throwable) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				// A failure for a tab that is no longer shown changes nothing; for the shown tab
				// its cached list is redrawn, which may show the empty label.
				if (tab != currentTab) {
					return;
				}
				if (tab == 1) {
					showItems(categories);
				} else if (tab == 2) {
					showItems(zhiboItems);
				} else if (tab == 3) {
					showItems(zhuboItems);
				}
			}
		};
	}

	/**
	 * The runnable checks adapter and list when it runs on the main thread, not when it is posted.
	 */
	private void showItems(final List<XmlyNewBaseItem> list) {
		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				if (adapter == null) {
					return;
				}
				if (list != null && list.size() > 0) {
					emptyLabel.setVisibility(View.GONE);
				} else {
					emptyLabel.setVisibility(View.VISIBLE);
				}
				// The adapter takes currentTab as it is when the runnable runs, which tells it
				// which kind of item the list holds.
				adapter.setTabType(currentTab);
				adapter.setItems(list);
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected int getLayoutId() {
		// Supplies the layout resource for this page.
		return R.layout.frag_xmly_new_main;
	}
}
