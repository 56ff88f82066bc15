/*
 * Shows the radio items of one category in two tabs, alphabetical (tab 1) and by country (tab 2),
 * each with its own cached list and page counter. setCategory must run before the view is built,
 * because initViews reads categoryId and title. onCreateView builds the views once, wires the
 * listeners and requests page 1 of the alphabetical tab. Results come back through loadListener,
 * are appended to the tab's list that the adapter holds, and the adapter is then redrawn. The
 * scroll listener keeps a floating letter header in step with the list, the side bar jumps to a
 * letter, and item clicks open a genre or country fragment on top of this one.
 */
package com.galsaza.view.pagesmsccontent.radionet.frag;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.discovery.DiscoveryListAdapter;
import com.galsaza.app.WAApplication;
import config.ThemeColors;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.custom_view.ExpendListView;
import com.galsaza.view.custom_view.SideBar;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.radionet.FragTabRadioNetBase;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.RadioNetConstants;
import com.galsaza.view.pagesmsccontent.radionet.adapter.PodcastAdapter;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FragTypeSeeall extends FragTabRadioNetBase implements Observer {
	FragmentActivity activity;
	RadioDataLoader radioNetModel;
	PodcastAdapter adapter;
	PullableListViewWithControl listView;
	PullToRefreshLayout refreshLayout;
	private LinearLayout headerLayout;
	private TextView catalogTitle;

	private String categoryId;
	private String title = "";

	RadioItem category;
	private RadioGroup tabGroup = null;
	private RadioButton alphaTabButton = null;
	private RadioButton countryTabButton = null;

	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	private Handler handler = new Handler();
	private Resources resources = null;

	private TextView letterLabel = null;
	private TextView searchHint = null;
	private TextView subtitleView = null;
	private TextView hintView = null;
	private TextView countLabel = null;
	private TextView statusView = null;
	private ExpendListView expandListView = null;
	private DiscoveryListAdapter menuAdapter = null;

	/**
	 * Page 1 of each tab comes from loadTab, and onLoadMore increments before it requests, so the
	 * first extra page asked for is 2.
	 */
	int alphaPage = 1;
	int countryPage = 1;
	/**
	 * 1 means the alphabetical tab and 2 the country tab; this value picks the list used for
	 * clicks, load-more and the tab background.
	 */
	int currentTab = 1;
	private SideBar sideBar;
	/**
	 * These list instances are handed to adapter.setItems, so appending to them in onPageSuccess
	 * and then calling notifyDataSetChanged updates the visible rows without resetting the
	 * adapter.
	 */
	private List<RadioItem> alphaItems; // 按字母排序
	private List<RadioItem> countryItems;
	/**
	 * Starts at -1 so the first onScroll call always resets the floating header and sets its text.
	 */
	private int lastFirstVisible = -1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is built only once, so when the fragment is shown again its lists, page
		// counters and current tab are kept.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.frag_radiode_type, null);
			activity = getActivity();
			radioNetModel = new RadioDataLoader();
			// The lists must exist before setListeners runs, because it hands alphaItems to the
			// adapter and checks its size.
			alphaItems = new ArrayList<RadioItem>();
			countryItems = new ArrayList<RadioItem>();

			initViews();
			setListeners();
			initData();
		}
		
		return rootView;
	}

	@Override
	public void initViews() {
		catalogTitle = (TextView) rootView.findViewById(R.id.title_layout_catalog);
		resources = WAApplication.instance.getResources();
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);

		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);

		initPageView(rootView);
		// The title comes from setCategory, so that call must come before the view is created.
		titleView.setText(title.toUpperCase());

		listView = (PullableListViewWithControl) rootView.findViewById(R.id.content_view);
		adapter = new PodcastAdapter(activity, -1);
		listView.setAdapter(adapter);
		refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refresh_view);
		initRefreshView(rootView);
		listView.setCanPullDown(false);

		tabGroup = (RadioGroup) rootView.findViewById(R.id.rg_tab);
		alphaTabButton = (RadioButton) rootView.findViewById(R.id.radio_one);
		countryTabButton = (RadioButton) rootView.findViewById(R.id.radio_two);
		headerLayout = (LinearLayout) rootView.findViewById(R.id.title_layout);
		sideBar = (SideBar) rootView.findViewById(R.id.sidrbar);

		sideBar.setVisibility(View.VISIBLE);

		alphaTabButton.setText(SkinStrings.getString("radionet_A_Z"));
		countryTabButton.setText(SkinStrings.getString("radionet_By_country"));

		// A null categoryId throws here. The tab switch is shown only for the all-categories id;
		// other categories show the alphabetical list alone.
		if (categoryId.equals(RadioNetConstants.ALL_CATEGORY)) {
			tabGroup.setVisibility(View.VISIBLE);
		} else {
			tabGroup.setVisibility(View.GONE);
		}
	}

	@Override
	public void setListeners() {
		
		backButton.setOnClickListener(clickListener);
		moreButton.setOnClickListener(clickListener);

		listView.setCanPullDown(false);
		listView.setCanPullUp(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// arg2 is the clicked row position; the list it indexes follows the current tab.
				if (currentTab == 1) {
					openItem(arg2, alphaItems);
				} else {
					openItem(arg2, countryItems);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				
			}

			@Override
	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	                    // With no rows there are no letters to compare, so the header is left
	                    // unchanged.
	                    if (adapter.getItems() == null || adapter.getItems().size() == 0) {
	                        return;
	                    }
	                    //当前屏幕顶部条目的首字母
	                    int current = getSortLetterAt(firstVisibleItem);
	                    //下一个字母ASCII表的顺序位置
	                    int next_current = getSortLetterAt(firstVisibleItem + 1);
	                    //下一个字母所在分组的首位置
	                    int position = getPositionForLetter(next_current);
	                    
	                    // When the top row changes, the header is reset to its normal place. Its
	                    // text becomes the sort letters of the first item in the top row's letter
	                    // group.
	                    if (firstVisibleItem != lastFirstVisible) {
	                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) headerLayout
	                                .getLayoutParams();
	                        params.topMargin = 0;
	                        headerLayout.setLayoutParams(params);
	                        catalogTitle.setText(
	                                adapter.getItems().get(getPositionForLetter(current)).getSortLetters());
	                    }
	                    //设置悬浮头布局字母的topmargin，以做出推出效果
	                    if (position == firstVisibleItem + 1) {
	                        View childView = view.getChildAt(0);
	                        if (childView != null) {
	                            int headerviewHeight = headerLayout.getHeight();
	                            int bottom = childView.getBottom();

	                            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) headerLayout
	                                    .getLayoutParams();
	                            if (bottom < headerviewHeight) {
	                                //当前删除线下边与scrollview接触时，就将把滚动出去的距离赋值给悬浮头的MarginLayout的topMargin
	                                float pushedDistance = bottom - headerviewHeight;
	                                lp.topMargin = (int) pushedDistance;
	                                headerLayout.setLayoutParams(lp);
	                            } else {
	                                if (lp.topMargin != 0) {
	                                    lp.topMargin = 0;
	                                    headerLayout.setLayoutParams(lp);
	                                }
	                            }
	                        }
	                    }
	                    lastFirstVisible = firstVisibleItem;
			}
		});
		
		tabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Switching tabs points the adapter at that tab's own list. The first page is
				// fetched only while the list is empty; otherwise the cached rows are redrawn.
				if (checkedId == alphaTabButton.getId()) {
					currentTab = 1;
					adapter.setItems(alphaItems);
					if (alphaItems.size() == 0) {
						WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Searching"));
						radioNetModel.loadTab(categoryId, 1, loadListener);
					} else {
						adapter.notifyDataSetChanged();
					}
				} else if (checkedId == countryTabButton.getId()) {
					currentTab = 2;
					adapter.setItems(countryItems);
					if (countryItems.size() == 0) {
						// For the all-categories id, the country tab queries with
						// ALL_CATEGORY_QUERY in place of the category id.
						String cId = categoryId;
						if (categoryId.equals(RadioNetConstants.ALL_CATEGORY)) {
							cId = RadioNetConstants.ALL_CATEGORY_QUERY;
						}
						WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Searching"));
						radioNetModel.loadTab(cId, 2, loadListener);
					} else {
						adapter.notifyDataSetChanged();
					}
				}
				updateTabBackground();
			}
		});
		
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// An empty letter from the side bar is ignored. Otherwise the adapter's own lookup
				// gives the first row for the touched letter, or -1 when no row matches.
				if (StringUtils.isEmpty(s)) {
					return;
				}
	                    //该字母首次出现的位置
					int position = adapter.getPositionForLetter(s.charAt(0));
					if (position != -1) {
					// setSelection jumps the list to the row, then smoothScrollToPosition settles
					// it there.
					listView.setSelection(position);
					listView.smoothScrollToPosition(position);
				}
			}
		});
		
		refreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// 下拉刷新操作
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				// 加载操作
				if (currentTab == 1) {
					alphaPage++;
					WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
					radioNetModel.loadPage(categoryId, category.api_systemEnglish, RadioNetTypes.ALPHABETICAL, "" + alphaPage, 1,
							loadListener);
				} else if (currentTab == 2) {
					String cId = categoryId;
					if (categoryId.equals(RadioNetConstants.ALL_CATEGORY)) {
						cId = RadioNetConstants.ALL_CATEGORY_QUERY;
					}
					countryPage++;
					WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
					radioNetModel.loadPage(cId, category.api_systemEnglish, RadioNetTypes.TYPE_COUNTRIES, "" + countryPage, 2,
							loadListener);
				}
			}
		});

		// On first creation currentTab is 1, so the alphabetical tab is checked and its page 1 is
		// loaded with the loading dialog shown, unless rows are already cached.
		if (currentTab == 1) {
			tabGroup.check(alphaTabButton.getId());
			adapter.setItems(alphaItems);
			if (adapter.getItems().size() == 0) {
				WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("radionet_Loading____"));
				radioNetModel.loadTab(categoryId, 1, loadListener);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Back pops the back stack. The more button adds the search fragment over this one and hides
	 * this one instead of removing it, so its lists stay in memory.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == backButton) {
				FragmentSwitcher.popBackStack(getActivity());
			} else if (v == moreButton) {
				FragSearchMain frag = new FragSearchMain();
				FragmentSwitcher.addFragment(FragTypeSeeall.this.getActivity(), R.id.vfrag, frag, true);
				FragmentSwitcher.hideFragment(FragTypeSeeall.this.getActivity(), FragTypeSeeall.this);
			}
		}
	};
	
	/**
	 * Returns the character code of the item's first sort letter, or -1 for an empty list or an
	 * index outside the list. For example, index == size gives -1, which happens in onScroll when
	 * firstVisibleItem + 1 is past the last row.
	 */
	public int getSortLetterAt(int index) {
	    if (adapter.getItems() == null || adapter.getItems().size() == 0) {
	        return -1;
	    }
	    
	    if (index < 0 || index >= adapter.getItems().size()) {
	        return -1;
	    }
	    
	    RadioItem item = adapter.getItems().get(index);
	
	    char letter = item.getSortLetters().charAt(0);        
	    return letter;
	}
	
	/**
	 * 根据ASCII值的顺序，返回首字母相对应的分组所在位置。
	 *
	 * @param letter 首字母
	 * @return 分组位置，找不到时返回-1
	 */
	public int getPositionForLetter(int letter) {
	    if (adapter.getItems() == null || adapter.getItems().size() == 0) {
	        return -1;
	    }
	
	    // Linear scan that returns the first index whose upper-cased first sort letter equals the
	    // code. For example, 66 ('B') matches the first item starting with 'b' or 'B'. It runs on
	    // each scroll event, so its cost grows with the list size.
	    for (int index = 0; index < adapter.getItems().size(); index++) {
	        RadioItem item = adapter.getItems().get(index);
	        char charAt = item.getSortLetters().toUpperCase().charAt(0);
	        if (charAt == letter) {
	            return index;
	        }
	    }
	    return -1;
	}

	@Override
	public void initData() {
		// The theme is applied after the base initData, once the tab buttons exist.
		super.initData();
		applyTheme();
	}

	private void openItem(int i, List<RadioItem> dataSource) {
		// Tab 1 opens the genre fragment for the clicked item within this category. Tab 2 opens
		// the cities-by-country fragment for the all-categories id, with the item's
		// api_systemEnglish. Both add the new fragment and hide this one.
		if (currentTab == 1) {
			FragGenreType frag = new FragGenreType();
			RadioItem item = dataSource.get(i);
			frag.setGenre(categoryId, item, item.title);
			FragmentSwitcher.addFragment(FragTypeSeeall.this.getActivity(), R.id.vfrag, frag, true);
			FragmentSwitcher.hideFragment(FragTypeSeeall.this.getActivity(), FragTypeSeeall.this);
		} else if (currentTab == 2) {
			FragCitiesByCountry frag = new FragCitiesByCountry();
			// Reads from the adapter's items, which in tab 2 are countryItems, because the tab
			// switch set them.
			RadioItem item = adapter.getItems().get(i);
			String title = item.title;
			frag.setParams(RadioNetConstants.ALL_CATEGORY, item.api_systemEnglish, title);
			FragmentSwitcher.addFragment(FragTypeSeeall.this.getActivity(), R.id.vfrag, frag, true);
			FragmentSwitcher.hideFragment(FragTypeSeeall.this.getActivity(), FragTypeSeeall.this);
		}
	}

	RadioDataLoader.RadioNetCallback loadListener = new RadioDataLoader.RadioNetCallback()

	{

		@Override
		public void onPageSuccess(String url, int position, final int type, final List<RadioItem> data) {
			// The Handler was created with the fragment, so posting runs the list and dialog
			// updates on that thread's looper.
			handler.post(new Runnable() {
				@Override
				public void run() {
					WAApplication.instance.toggleLoadingDialog(FragTypeSeeall.this.getActivity(), false, null);
					// Ends the load-more footer state before the new rows are appended.
					refreshLayout.loadmoreCompleted();
					List<RadioItem> items;
					items = RadioDataLoader.convertItems(data);
					// Converted rows go only to the list matching the request type; any other type
					// adds nothing, but the adapter is still redrawn.
					if (type == 1) {
						alphaItems.addAll(items);
					} else if (type == 2) {
						countryItems.addAll(items);
					}
					adapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public void onFailure(Throwable error) {
			// A failure only hides the loading dialog; the lists and page counters stay as they
			// are.
			WAApplication.instance.toggleLoadingDialog(FragTypeSeeall.this.getActivity(), false, null);
		}

		@Override
		public void onSuccess(String url, int type, List<RadioItem> data) {
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}
	
	/**
	 * Must be called before the view is created; the values are read by initViews and by the load
	 * requests.
	 */
	public void setCategory(String categoryId, RadioItem category, String title) {
		this.categoryId = categoryId;
		this.category = category;
		this.title = title;
	}
	
	/**
	 * Built lazily on first use and then reused for every tab change.
	 */
	Drawable tabBackground = null;

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// Only fragment-hide menu messages are handled; they redraw menuAdapter on the handler
		// when one is set.
		if (data instanceof MessageMenuObject && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {

			if (handler == null) {
				return;
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (menuAdapter != null) {
						menuAdapter.notifyDataSetChanged();
					}
				}
			});
		}
	}

	private void applyTextColors() {
		// Both tabs use the same themed color, so the selected tab is shown only by its
		// background.
		alphaTabButton.setTextColor(SkinStrings.getThemeColor(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
		countryTabButton.setTextColor(SkinStrings.getThemeColor(ThemeColors.colorSecondary, ThemeColors.colorPrimary));
	}

	private void updateTabBackground() {
		if (tabBackground == null) {
			tabBackground = SkinStrings.getSelectorDrawable(WAApplication.instance.getResources().getDrawable(
					R.drawable.select_tabs_radiobtn_color));
			tabBackground = SkinStrings.tintDrawable(tabBackground, ThemeColors.colorAccent);
		}

		// Both backgrounds are cleared first, so only the current tab shows the tinted selector.
		alphaTabButton.setBackground(null);
		countryTabButton.setBackground(null);
		// If the skin gives no drawable, both tabs are left without a background.
		if (tabBackground != null) {
			if (currentTab == 1) {
				alphaTabButton.setBackground(tabBackground);
			} else if (currentTab == 2) {
				countryTabButton.setBackground(tabBackground);
			}
		}
	}

	private void refreshTheme() {
		applyTextColors();
		updateTabBackground();
	}

	/**
	 * Called from initData, so the colors and backgrounds are set on first creation.
	 */
	protected void applyTheme() {
		refreshTheme();
	}

	@Override
	protected void onBack() {
		// Inside the content pager activity, back returns to its browse view; in any other
		// activity, back closes the activity.
		if (getActivity() instanceof MusicContentPagersActivity) {
			((MusicContentPagersActivity) getActivity()).showBrowse(true);
		} else {
			getActivity().finish();
		}
	}
}
