/*
 * Searches an audio catalogue for albums, people and tracks under three tabs and shows the results
 * in one list, backed by a single SearchResultAdapter whose type is switched per tab. A
 * SearchPopup supplies the keyword. Its listener resets paging and calls searchAlbum, searchPerson
 * or searchVoice for the current tab, and each of these sends one page request to XmlySearchApi
 * with its own callback. The callbacks post back through the shared Handler, clear the shared
 * loading flag, append the page to that tab's stored result list and push it to the adapter. Two
 * copies of the tab bar, one pinned above the list and one added as a list header, are kept in
 * step through currentTab, and pull-up load-more advances the current tab's page before searching
 * again. Item clicks open detail fragments for albums and announcers, or start playback of the
 * track list.
 */
package com.galsaza.view.pagesmsccontent.ximalaya_new.search;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.signing.XmlySearchApi;
import com.galsaza.action.signing.XmlySearchCallback;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.xmly.SearchResultAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListDetailItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListHotItem;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumListItem;
import com.galsaza.model.ximalaya_new.XmlyNewBaseItem;
import com.galsaza.model.ximalaya_new.XmlyNewZhiboStationItemInfo;
import com.galsaza.model.ximalaya_new.XmlyNewZhuboAnnouncersItemInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.NetworkUtils2;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.ximalaya_new.FragTabXmlyNewBase;
import com.galsaza.view.pagesmsccontent.ximalaya_new.fenlei.FragTabXmlyNewAlbumListDetails;
import com.galsaza.view.pagesmsccontent.ximalaya_new.zhubo.FragTabXmlyNewZhuboDetailInfo;

import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * rootView, listView and pullRefreshLayout are inherited fields; initView calls initPageView and
 * initListView before it touches listView, and every later method reads listView through null
 * checks or after initView.
 */
public class FragTabXmlyNewSearchMain extends FragTabXmlyNewBase {
	private Button backButton, moreButton = null;
	private TextView titleView, emptyHintView = null, searchMessageView;
	/**
	 * Set in onCreate and consumed by the first onActivityCreated, so a view recreated later only
	 * shows the list instead of searching again.
	 */
	private boolean initialLoadPending = false;
	private SearchPopup searchDialog;
	/**
	 * One flag for all three tabs: while any request is in flight, every search method returns
	 * early, so switching tab during a load does not start the other tab's request. Only the
	 * callbacks clear it.
	 */
	private boolean loading = false;
	/**
	 * One-based page numbers per tab, with hotPage belonging to the album tab. Load-more
	 * increments the current tab's counter, a new keyword resets that tab's counter to 1, and
	 * resetPagination resets all three.
	 */
	private int hotPage = 1, personPage = 1, voicePage = 1;
	/**
	 * Last keyword sent to the search API. Each search method compares its argument with it to
	 * decide whether this is a new search, and load-more reuses it.
	 */
	private String keyword = "";
	private String defaultErrorText = "";
	private RelativeLayout searchBoxLayout, searchHeaderLayout;
	Button searchButton;
	/**
	 * Page size for album and track searches; the person search passes the same 50 as a literal.
	 */
	private final int pageSize = 50;
	/**
	 * Runs callback results and delayed UI steps on the thread whose looper it was created with;
	 * the null checks before each post return without doing anything.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The popup exists before any view does, so bindListeners can attach its listener on every
		// onCreateView.
		searchDialog = new SearchPopup(getActivity(), "xmly_search");
		initialLoadPending = true;

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view is kept across view recreation. On reuse it is first detached from its
		// previous parent, because a View that still has a parent cannot be added to a new one.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_xmly_new_search_main, null);
			initView();
			listView.setAdapter(createSearchAdapter());
		} else {
			ViewGroup vg = (ViewGroup) rootView.getParent();
			if (vg != null) {
				vg.removeView(rootView);
			}
		}
		// Listeners and skin colours are applied on every call, including when rootView is reused.
		bindListeners();
		initSkin();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// After the first creation this only makes the list visible. The initial search runs at
		// most once per fragment instance, and only when keyword is non-blank.
		if (!initialLoadPending) {
			listView.setVisibility(View.VISIBLE);
		} else {
			if (keyword != null && keyword.trim().length() > 0) {
				hotPage = 1;
				keyword = keyword.trim();
				// The trimmed keyword equals this.keyword, so searchAlbum treats the call as a
				// continuation: it keeps hotPage at the 1 set above and does not clear the
				// adapter.
				searchAlbum(keyword, false);
			}

			initialLoadPending = false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		hideKeyboard();
		// Closes an open search popup when the fragment pauses.
		if (searchDialog != null && searchDialog.isShowing()) {
			searchDialog.dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private Resources resources = null;
	private LinearLayout tabsLayout;
	private View tabHeaderView = null;
	private LinearLayout stickyTabLayout = null;
	private RadioGroup stickyRadioGroup = null;
	private RadioGroup topRadioGroup = null;
	private RadioButton topAlbumRadio = null;
	private RadioButton topPersonRadio = null;
	private RadioButton topVoiceRadio = null;
	private RadioButton stickyAlbumRadio = null;
	private RadioButton stickyPersonRadio = null;
	private RadioButton stickyVoiceRadio = null;

	@Override
	public void initView() {
		resources = WAApplication.instance.getResources();
		defaultErrorText = "";

		moreButton = (Button) rootView.findViewById(R.id.vmore);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		emptyHintView = (TextView) rootView.findViewById(R.id.vemptyHint);
		// The more button is never shown on this screen.
		moreButton.setVisibility(View.GONE);

		initPageView(rootView);
		tabsLayout = (LinearLayout) rootView.findViewById(R.id.tabhost_layout);
		topRadioGroup = (RadioGroup) rootView.findViewById(R.id.radiogroup);
		topAlbumRadio = (RadioButton) rootView.findViewById(R.id.radio_one);
		topPersonRadio = (RadioButton) rootView.findViewById(R.id.radio_two);
		topVoiceRadio = (RadioButton) rootView.findViewById(R.id.radio_three);
		// Top tab bar, pinned above the list and shown only after scrolling. Its three buttons map
		// to currentTab 0, 1 and 2 in child order.
		topAlbumRadio.setText(SkinStrings.getString("ximalaya_Album"));
		topPersonRadio.setText(SkinStrings.getString("ximalaya_Person"));
		topVoiceRadio.setText(SkinStrings.getString("ximalaya_Voice"));
		searchMessageView = (TextView) rootView.findViewById(R.id.vsearch_msg);
		emptyHintView.setText(SkinStrings.getString("ximalaya_No_Results"));
		initListView(rootView);

		WifiManager wifi = (WifiManager) WAApplication.instance.getSystemService(Context.WIFI_SERVICE);
		// Wi-Fi switched on or any connected network (such as mobile data) counts as online.
		if (wifi.isWifiEnabled() || NetworkUtils2.isNetworkConnected()) {
			// Online: the message joins two localized lines around the SSID, with the second line
			// grey through Html.fromHtml, above the available-search icon.
			String ssidString = StringUtils.getSsid();
			String t1 = SkinStrings.getString("ximalaya_Search") + ssidString + SkinStrings.getString("ximalaya_your_favorite_voice_n");
			String t2 = SkinStrings.getString("ximalaya_Search_for") + ssidString + SkinStrings.getString("ximalaya_albums_people_voice");
			searchMessageView.setText(Html.fromHtml(String.format("%s <br> %s", t1, "<font color=#999999>" + t2 + "</font>")));

			Drawable drawable = getResources().getDrawable(R.drawable.icon_available_search);
			// setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
			// first set to the drawable's minimum size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			searchMessageView.setCompoundDrawables(null, drawable, null, null);
		} else {
			searchMessageView.setText(SkinStrings.getString("search_Search_isn_t_available_the_phone_isn_t_connect_to_the_Internet"));
			Drawable drawable = getResources().getDrawable(R.drawable.icon_not_available_search);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			searchMessageView.setCompoundDrawables(null, drawable, null, null);
		}

		// First list header is the search box. Tapping it opens the SearchPopup rather than taking
		// text input, and searchButton only shows the last keyword as its text.
		View headerSearchBoxView = View.inflate(getActivity(), R.layout.item_ttpod_search_box, null);
		searchBoxLayout = (RelativeLayout) headerSearchBoxView.findViewById(R.id.vsearch_box);
		searchHeaderLayout = (RelativeLayout) headerSearchBoxView.findViewById(R.id.relayout1);
		searchButton = (Button) headerSearchBoxView.findViewById(R.id.vearch_btn);
		searchButton.setTextColor(Color.BLACK);
		searchButton.setHintTextColor(WAApplication.instance.getResources().getColor(R.color.gray));
		searchButton.setHint(SkinStrings.getString("search_Search"));

        // Header order matters. The search box is list position 0 and the tab header position 1,
        // and the scroll listener pins the top tabs once position 1 reaches the top.
        listView.addHeaderView(headerSearchBoxView);

		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// Second list header is a tab bar that uses the same radio_one, radio_two and radio_three
		// ids as the top bar, so switchTab can match a checked id from either group against the
		// top buttons' ids.
		tabHeaderView = inflater.inflate(R.layout.item_tab_radiogroup_3_radiobtns, null);
		stickyAlbumRadio = (RadioButton) tabHeaderView.findViewById(R.id.radio_one);
		stickyPersonRadio = (RadioButton) tabHeaderView.findViewById(R.id.radio_two);
		stickyVoiceRadio = (RadioButton) tabHeaderView.findViewById(R.id.radio_three);
		stickyTabLayout = (LinearLayout) tabHeaderView.findViewById(R.id.tabhost_layout);
		stickyRadioGroup = (RadioGroup) tabHeaderView.findViewById(R.id.radiogroup);
		((RadioButton) stickyRadioGroup.getChildAt(0)).setText(SkinStrings.getString("ximalaya_Album"));
		((RadioButton) stickyRadioGroup.getChildAt(1)).setText(SkinStrings.getString("ximalaya_Person"));
		((RadioButton) stickyRadioGroup.getChildAt(2)).setText(SkinStrings.getString("ximalaya_Voice"));
		// Hidden until the first search from the popup makes it visible.
		stickyTabLayout.setVisibility(View.GONE);

		listView.addHeaderView(tabHeaderView);

		// Both the pinned tabs and the empty hint start hidden. The message in searchMessageView
		// stays on screen until a search hides it.
		tabsLayout.setVisibility(View.GONE);
		emptyHintView.setVisibility(View.GONE);
		titleView.setText(SkinStrings.getString("ximalaya_XIMALAYA_SEARCH").toUpperCase());
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});
		// Each group, when checked, switches the tab and then checks the button at the same index
		// in the other group, so both bars show the same tab. Checking a button that is already
		// checked does not fire the listener again, which stops the mirroring from looping.
		stickyRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				hideKeyboard();
				switchTab(checkedId);
				RadioButton radioButton = (RadioButton) topRadioGroup.getChildAt(currentTab);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		});
		topRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switchTab(checkedId);
				RadioButton radioButton = (RadioButton) stickyRadioGroup.getChildAt(currentTab);
				if (radioButton != null) {
					radioButton.setChecked(true);
				}
			}
		});

		// A popup search queries only the current tab. Pages and stored results are reset first,
		// so the other tabs find empty caches and fetch the new keyword when next selected.
		searchDialog.setSearchPopupListener(new SearchPopup.SearchPopupListener() {
			@Override
			public void onSearch(HistoryItem result) {
				hideKeyboard();
				stickyTabLayout.setVisibility(View.VISIBLE);
				resetPagination();
				searchButton.setText(result.searchKey);
				if (currentTab == 0) {
					searchAlbum(result.searchKey, false);
				} else if (1 == currentTab) {
					searchPerson(result.searchKey);
				} else if (2 == currentTab) {
					searchVoice(result.searchKey);
				}
			}
		});
		searchBoxLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchDialog.show(v);
				hideKeyboard();
			}
		});
		// Pull-down refresh only ends the refresh animation; it makes no new request.
		pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.refreshCompleted();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// Load-more advances the page only if the last response for that tab had items;
				// otherwise it requests the same page again. Example: page 1 of albums returned 50
				// items, so hotPage becomes 2 and the next response is appended to albumResults.
				if (handler == null) {
					return;
				}
				handler.post(new Runnable() {

					@Override
					public void run() {
						if (currentTab == 0) {
							if (albumHasMore) {
								hotPage++;
							}
							searchAlbum(keyword, false);
						} else if (1 == currentTab) {
							if (personHasMore) {
								personPage++;
							}
							searchPerson(keyword);
						} else if (2 == currentTab) {
							if (voiceHasMore) {
								voicePage++;
							}
							searchVoice(keyword);
						}
					}
				});
			}
		});
		listView.setOnScrollListener(new ListScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// pinned tab bar appears once the list has scrolled past the search box header
				tabsLayout.setVisibility(firstVisibleItem >= 1 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScrollStopped(AbsListView view, int firstVisibleItem) {

			}
		});
	}

	/**
	 * 0 is album, 1 is person, 2 is voice. The same value serves as the child index into both
	 * radio groups and as the adapter type.
	 */
	private int currentTab = 0;

	/**
	 * Shows the chosen tab's cached list at once and searches only when that cache is null or
	 * empty. showResults runs in both branches so the adapter stops showing the previous tab's
	 * rows before any request returns. An id matching none of the top buttons changes nothing.
	 */
	private void switchTab(int checkedId) {
		if (checkedId == topAlbumRadio.getId()) {
			currentTab = 0;
			if (albumResults != null && albumResults.size() > 0) {
				showResults(currentTab, albumResults);
			} else {
				showResults(currentTab, albumResults);
				searchAlbum(keyword, false);
			}
		} else if (checkedId == topPersonRadio.getId()) {
			currentTab = 1;
			if (personResults != null && personResults.size() > 0) {
				showResults(currentTab, personResults);
			} else {
				showResults(currentTab, personResults);
				searchPerson(keyword);
			}
		} else if (checkedId == topVoiceRadio.getId()) {
			currentTab = 2;
			if (voiceResults != null && voiceResults.size() > 0) {
				showResults(currentTab, voiceResults);
			} else {
				showResults(currentTab, voiceResults);
				searchVoice(keyword);
			}
		}

	}

	@Override
	public void initSkin() {
		applyThemeColors();
	}

	/**
	 * One ColorStateList and three results of tinting the same drawable are shared between
	 * matching buttons of the sticky and top groups, so both bars look the same.
	 */
	private void applyThemeColors() {
		tabsLayout.setBackgroundColor(ThemeColors.colorContentBg);
		searchHeaderLayout.setBackgroundColor(ThemeColors.colorHeaderBg);
		ColorStateList textList = SkinStrings.createColorStateList(ThemeColors.colorSecondary, ThemeColors.colorPrimary);
		stickyAlbumRadio.setTextColor(textList);
		stickyPersonRadio.setTextColor(textList);
		stickyVoiceRadio.setTextColor(textList);

		Drawable drawable = WAApplication.instance.getResources().getDrawable(R.drawable.select_tabs_radiobtn_color);

		Drawable dLeftTab01 = SkinStrings.tintDrawable(drawable, ThemeColors.colorPrimary);
		Drawable dLeftTab02 = SkinStrings.tintDrawable(drawable, ThemeColors.colorPrimary);
		Drawable dLeftTab03 = SkinStrings.tintDrawable(drawable, ThemeColors.colorPrimary);

		stickyAlbumRadio.setBackground(dLeftTab01);
		stickyPersonRadio.setBackground(dLeftTab02);
		stickyVoiceRadio.setBackground(dLeftTab03);

		topAlbumRadio.setTextColor(textList);
		topPersonRadio.setTextColor(textList);
		topVoiceRadio.setTextColor(textList);

		topAlbumRadio.setBackground(dLeftTab01);
		topPersonRadio.setBackground(dLeftTab02);
		topVoiceRadio.setBackground(dLeftTab03);
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof MessageMenuObject) {
			MessageMenuObject request = (MessageMenuObject) data;
			if (request.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				if (handler == null) {
					return;
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listView == null) {
							return;
						}

						if (currentTab != 2) {
							return;
						}
						SearchResultAdapter adapter = getSearchAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				});
			}
		}
	}

	private void hideKeyboard() {
	}

	private void prepareSearch() {
	}

	/**
	 * Results accumulated per tab across pages. Each is null until that tab's first successful
	 * response; after that the callbacks append to the same list.
	 */
	private List<XmlyNewBaseItem> albumResults = null;
	private List<XmlyNewBaseItem> personResults = null;
	private List<XmlyNewBaseItem> voiceResults = null;
	/**
	 * True when that tab's last response returned at least one item; load-more reads it to decide
	 * whether to advance the page.
	 */
	private boolean albumHasMore = false, personHasMore = false, voiceHasMore = false;

	/**
	 * A keyword different from this.keyword counts as a new search: hotPage goes back to 1 and the
	 * adapter's rows are cleared on the handler thread. A blank keyword ends the load-more state
	 * after 100 ms, shows a toast with defaultErrorText and sends nothing. With isManually true,
	 * prepareSearch and the loading dialog are skipped; every call in this class passes false.
	 */
	private void searchAlbum(String keyword, boolean isManually) {
		emptyHintView.setVisibility(View.GONE);
		// The hint is hidden before this check, so even a blocked call hides it.
		if (loading) {
			return;
		}
		if (!isManually) {
			prepareSearch();
		}
		topRadioGroup.setVisibility(View.VISIBLE);
		if (!keyword.equals(this.keyword)) {
			hotPage = 1;
			this.keyword = keyword;

			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView == null) {
						return;
					}
					SearchResultAdapter localAdapter = getSearchAdapter();
					if (localAdapter == null) {
						return;
					}
					if (localAdapter.getItems() != null) {
						localAdapter.getItems().clear();
					}
					// The album path also drops the adapter's list reference; the person and track
					// paths only empty the list.
					localAdapter.setItems(null);
					localAdapter.notifyDataSetChanged();
				}
			});

		}
		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullRefreshLayout.loadmoreCompleted();
				}
			}, 100);
			WAApplication.instance.showToast(getActivity(), true, defaultErrorText);

			return;
		}
		// Set just before the request and cleared only by albumCallback, so every search method is
		// blocked until this response arrives.
		loading = true;
		if (!isManually) {
			listView.setVisibility(View.VISIBLE);
			WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
			searchMessageView.setVisibility(View.GONE);
			// Backstop: the loading dialog is dismissed after 15 seconds even if no callback has
			// come; loading stays true until one does.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				}
			}, 15000);
		}
		// Requests page hotPage of pageSize items; the response arrives in albumCallback.
		XmlySearchApi.searchAlbums(this.keyword, 0, hotPage, pageSize, albumCallback);
	}

	/**
	 * Both paths post to the handler so that list and view changes run on its thread. On success,
	 * the callback clears loading, records whether items came back, calls finishLoading and
	 * appends the page to albumResults; the first page's list itself becomes albumResults.
	 * Example: page 1 returns 50 items and albumResults holds 50; page 2 returns 20 and
	 * albumResults holds 70.
	 */
	final XmlySearchCallback albumCallback = new XmlySearchCallback() {
		@Override
		public void onSuccess(XmlyNewAlbumListItem j, final List<XmlyNewBaseItem> items) {
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading = false;
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					if (items != null && items.size() > 0) {
						albumHasMore = true;
					} else {
						albumHasMore = false;
					}
					finishLoading();

					List<XmlyNewBaseItem> list= albumResults;

					if(list == null){
						list = items;
					}else{
						list.addAll(items);
					}
					// The empty hint follows the accumulated list, so an empty later page keeps
					// earlier results visible.
					if (list != null && list.size() > 0) {
						emptyHintView.setVisibility(View.GONE);
					} else {
						emptyHintView.setVisibility(View.VISIBLE);
					}
					albumResults = list;

					SearchResultAdapter adapter = getSearchAdapter();
					if (adapter == null) {
						return;
					}
					// The album list is written with type 0 only while the album tab is current.
					if (currentTab != 0) {
						return;
					}
					adapter.setType(0);
					adapter.setItems(albumResults);
					adapter.notifyDataSetChanged();
				}
			});
		}

		// A failure keeps earlier pages. The hint is shown only when nothing is stored, and stored
		// results are redrawn only while the album tab is current.
		@Override
		public void onFailure(Throwable throwable) {
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading = false;
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					finishLoading();
					if (albumResults == null || albumResults != null && albumResults.size() == 0) {
						emptyHintView.setVisibility(View.VISIBLE);
					} else if (currentTab == 0) {
						emptyHintView.setVisibility(View.GONE);
						SearchResultAdapter adapter = getSearchAdapter();
						if (adapter == null) {
							return;
						}
						adapter.setType(0);
						adapter.setItems(albumResults);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Same flow as searchAlbum, except that prepareSearch, the visible list and the loading dialog
	 * always apply, and a new keyword resets only personPage.
	 */
	private void searchPerson(String keyword) {
		emptyHintView.setVisibility(View.GONE);
		if (loading) {
			return;
		}
		prepareSearch();
		if (!keyword.equals(this.keyword)) {
			personPage = 1;
			this.keyword = keyword;

			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView == null) {
						return;
					}

					SearchResultAdapter localAdapter = getSearchAdapter();
					if (localAdapter == null) {
						return;
					}
					if (localAdapter.getItems() != null) {
						localAdapter.getItems().clear();
					}
					localAdapter.notifyDataSetChanged();
				}
			});
		}
		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullRefreshLayout.loadmoreCompleted();
				}
			}, 100);
			WAApplication.instance.showToast(getActivity(), true, defaultErrorText);
			return;
		}

		loading = true;
		listView.setVisibility(View.VISIBLE);
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
		searchMessageView.setVisibility(View.GONE);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		}, 15000);
		// Requests page personPage of 50 items; the response arrives in personCallback.
		XmlySearchApi.searchPersons(this.keyword, personPage, 50, personCallback);
	}

	/**
	 * Follows albumCallback for the person tab: pages are appended to personResults and shown with
	 * adapter type 1, and a failure keeps what is already stored.
	 */
	final XmlySearchCallback personCallback = new XmlySearchCallback() {
		@Override
		public void onSuccess(final XmlyNewAlbumListItem j, final List<XmlyNewBaseItem> items) {
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading = false;
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					if (items != null && items.size() > 0) {
						personHasMore = true;
					} else {
						personHasMore = false;
					}
					finishLoading();

					List<XmlyNewBaseItem> list= personResults;
						if(list == null){
							list = items;
						}else{
							list.addAll(items);
						}
					if (list != null && list.size() > 0) {
						emptyHintView.setVisibility(View.GONE);
					} else {
						emptyHintView.setVisibility(View.VISIBLE);
					}
					personResults = list;

					SearchResultAdapter adapter = getSearchAdapter();
					if (adapter == null) {
						return;
					}
					adapter.setType(1);
					adapter.setItems(personResults);
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onFailure(Throwable throwable) {
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading = false;
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					finishLoading();
					if (personResults == null || personResults != null && personResults.size() == 0) {
						emptyHintView.setVisibility(View.VISIBLE);
					} else {
						emptyHintView.setVisibility(View.GONE);
						SearchResultAdapter adapter = getSearchAdapter();
						if (adapter == null) {
							return;
						}
						adapter.setType(1);
						adapter.setItems(personResults);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Track search for the voice tab. It follows searchPerson, resets voicePage on a new keyword
	 * and delivers results to voiceCallback.
	 */
	private void searchVoice(String keyword) {
		emptyHintView.setVisibility(View.GONE);
		if (loading) {
			return;
		}
		prepareSearch();
		if (!keyword.equals(this.keyword)) {
			voicePage = 1;
			this.keyword = keyword;

			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (listView == null) {
						return;
					}

					SearchResultAdapter localAdapter = getSearchAdapter();
					if (localAdapter == null) {
						return;
					}
					if (localAdapter.getItems() != null) {
						localAdapter.getItems().clear();
					}
					localAdapter.notifyDataSetChanged();
				}
			});

		}
		if (this.keyword.trim().length() == 0) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					pullRefreshLayout.loadmoreCompleted();
				}
			}, 100);
			WAApplication.instance.showToast(getActivity(), true, defaultErrorText);
			return;
		}

		loading = true;
		listView.setVisibility(View.VISIBLE);
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));
		searchMessageView.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		}, 15000);
		XmlySearchApi.searchTracks(this.keyword, 0, voicePage, pageSize, voiceCallback);
	}

	/**
	 * Follows personCallback for tracks: pages are appended to voiceResults and shown with adapter
	 * type 2.
	 */
	final XmlySearchCallback voiceCallback = new XmlySearchCallback() {
		@Override
		public void onSuccess(final XmlyNewAlbumListItem j, final List<XmlyNewBaseItem> items) {
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading = false;
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					if (items != null && items.size() > 0) {
						voiceHasMore = true;
					} else {
						voiceHasMore = false;
					}
					finishLoading();
					List<XmlyNewBaseItem> list= voiceResults;

					if(list == null){
						list = items;
					}else{
						list.addAll(items);
					}
					if (list != null && list.size() > 0) {
						emptyHintView.setVisibility(View.GONE);
					} else {
						emptyHintView.setVisibility(View.VISIBLE);
					}
					voiceResults = list;
					SearchResultAdapter adapter = getSearchAdapter();
					if (adapter == null) {
						return;
					}
					adapter.setType(2);
					adapter.setItems(voiceResults);
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onFailure(Throwable throwable) {
			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					loading = false;
					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					finishLoading();
					if (voiceResults == null || voiceResults != null && voiceResults.size() == 0) {
						emptyHintView.setVisibility(View.VISIBLE);
					} else {
						emptyHintView.setVisibility(View.GONE);
						SearchResultAdapter adapter = getSearchAdapter();
						if (adapter == null) {
							return;
						}
						adapter.setType(2);
						adapter.setItems(voiceResults);
						adapter.notifyDataSetChanged();
					}
				}
			});
		}
	};

	/**
	 * Builds the one adapter shared by all three tabs and wires its two click callbacks. Both cast
	 * rows at click time, so the row classes must match the tab being shown.
	 */
	private SearchResultAdapter createSearchAdapter() {
		SearchResultAdapter adapter = new SearchResultAdapter(getActivity());
		adapter.setOnMoreClickListener(new SearchResultAdapter.OnMoreClickListener() {
			@Override
			public void onMoreClick(int position, List<XmlyNewBaseItem> items) {
				// Converts every row to AlbumInfo, skipping nulls and failed conversions, and
				// counts the kept rows before the clicked one, so start is the clicked row's index
				// in the filtered list. Example: five rows, position 3, row 1 null gives a list of
				// rows 0, 2, 3 and 4 and start 2, which is row 3. Each row is cast to
				// XmlyNewAlbumListDetailItem.
				List<AlbumInfo> list = new ArrayList<AlbumInfo>();
				int start = 0;
				int count = items.size();
				for (int i = 0; i < count; i++) {
					XmlyNewAlbumListDetailItem itemInfo = (XmlyNewAlbumListDetailItem) items.get(i);
					if (itemInfo == null)
						continue;
					AlbumInfo albumInfo = XmlyNewAlbumListDetailItem.convert2AlbumInfo(itemInfo);
					if (albumInfo == null)
						continue;
					list.add(albumInfo);
					if (i < position)
						start++;
				}
				// The dialog gets its items and start index before initMoreDialog;
				// refreshMoreDialog then applies the option flags set in between, and the dialog
				// is shown anchored to the list.
				setMoreDialogItems(list, start);
				setShowDeleteOption(false);
				initMoreDialog();
				setShowPlaylistOption(true);
				setShowPresetOption(true);
				setShowAlarmOption(false);
				setShowPlaylistOption(false);
				refreshMoreDialog();
				showMoreDialog(listView);
			}
		});

		adapter.setOnItemClickListener(new SearchResultAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, List<XmlyNewBaseItem> items) {
				// Album and person rows open a detail fragment over R.id.vfrag with the clicked
				// item. The casts require album rows to be XmlyNewAlbumListHotItem and person rows
				// XmlyNewZhuboAnnouncersItemInfo.
				if (currentTab == 0) {
					FragTabXmlyNewAlbumListDetails frag = new FragTabXmlyNewAlbumListDetails();
					frag.setAlbumItem((XmlyNewAlbumListHotItem) items.get(position));
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
				} else if (currentTab == 1) {
					// The person tab holds announcers: a click opens the announcer's albums.
					FragTabXmlyNewZhuboDetailInfo frag = new FragTabXmlyNewZhuboDetailInfo();
					frag.setAnnouncerInfo((XmlyNewZhuboAnnouncersItemInfo) items.get(position));
					FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, frag, true);
				} else if (currentTab == 2) {
					// Voice rows play the whole converted result list as one source, named after
					// the current keyword and marked as not radio, starting from the clicked
					// position; onPlayStarted follows.
					SourceItemBase listSource = new SourceItemBase();
					listSource.Name = keyword;
					listSource.Source = "Ximalaya";
					listSource.SearchUrl = "";
					listSource.isRadio = false;

					List<AlbumInfo> list = new ArrayList<AlbumInfo>();
					int count = items.size();
					for (int i = 0; i < count; i++) {
						XmlyNewAlbumListDetailItem itemInfo = (XmlyNewAlbumListDetailItem) items.get(i);
						if (itemInfo == null)
							continue;
						AlbumInfo albumInfo = XmlyNewAlbumListDetailItem.convert2AlbumInfo(itemInfo);
						if (albumInfo == null)
							continue;
						list.add(albumInfo);
					}

					PlaybackService.play(listSource, list, position);
					onPlayStarted();
				}
			}
		});
		return adapter;

	}

	/**
	 * Plays a single live station: one converted AlbumInfo, a source named after the station's
	 * radio_name and marked as radio, starting at index 0. Returns without playing when the info
	 * or its conversion is null.
	 */
	private void playStation(XmlyNewZhiboStationItemInfo info, int index) {
		if (info == null)
			return;
		AlbumInfo albumInfo = XmlyNewZhiboStationItemInfo.covert2AlbumInfo(info);
		if (albumInfo == null)
			return;
		List<AlbumInfo> list = new ArrayList<AlbumInfo>();
		list.add(albumInfo);
		SourceItemBase listSource = new SourceItemBase();
		listSource.Name = info.radio_name;
		listSource.Source = "Ximalaya";
		listSource.SearchUrl = "";
		listSource.isRadio = true;
		PlaybackService.play(listSource, list, 0);
		onPlayStarted();
	}

	/**
	 * Returns null before the list view exists; otherwise returns the adapter set in onCreateView.
	 */
	private SearchResultAdapter getSearchAdapter() {
		if (listView == null) {
			return null;
		}
		SearchResultAdapter localAdapter = null;
		// addHeaderView makes the ListView wrap its adapter in a HeaderViewListAdapter, so the
		// search adapter has to be unwrapped here. Both headers are added in initView, before
		// setAdapter runs in onCreateView.
		if (listView.getAdapter() instanceof HeaderViewListAdapter) {
			localAdapter = (SearchResultAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
		} else {
			localAdapter = (SearchResultAdapter) listView.getAdapter();
		}
		return localAdapter;
	}

	/**
	 * Posted to the handler. It hides the empty hint, sets the adapter's type and items (the list
	 * may be null or empty) and redraws.
	 */
	private void showResults(final int searchType, final  List<XmlyNewBaseItem> items) {
		if (handler == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				emptyHintView.setVisibility(View.GONE);
				SearchResultAdapter adapter = getSearchAdapter();
				if (adapter == null) {
					return;
				}
				adapter.setType(searchType);
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs before each popup search. The lists are emptied in place rather than set to null, so
	 * the next callback appends to an empty list, and any tab with an empty cache searches again
	 * when switchTab selects it.
	 */
	private void resetPagination() {
		hotPage = 1;
		personPage = 1;
		voicePage = 1;

		albumHasMore = false;
		personHasMore = false;
		voiceHasMore = false;
		if (albumResults != null) {
			albumResults.clear();
		}
		if (personResults != null) {
			personResults.clear();
		}
		if (voiceResults != null) {
			voiceResults.clear();
		}
	}
}
