/*
 * Runs the TuneIn keyword search and turns its results into navigation or playback. Tapping the
 * search box shows a SearchPopup and hides this page. A chosen keyword goes through searchKeyword,
 * which builds the query URL, shows a loading dialog and calls TuneActions.search. searchCallback
 * posts the result's children into browseAdapter on the handler's thread. A tapped row is
 * dispatched by its type: links open a links page, audio items are resolved and either played or
 * handed to the alarm picker when alarmMode is set, and anything else opens a sections page. A
 * row's more control resolves the item and opens the preset dialog.
 */
package com.galsaza.view.pagesmsccontent.radiotune;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.tune.TuneActions;
import com.galsaza.action.tune.model.TuneBrowseAdapter;
import com.galsaza.action.tune.model.TuneInConfig;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.HistoryItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.tunein.TuneInItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.dlg.SearchPopup;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

public class FragTabRadioTunePageSearchMain extends FragTabTuneInBase {
	View contentView;
	Button backButton = null, moreButton = null;
	TextView titleText = null;
	View searchBox = null;
	TextView emptyHint = null;
	PTRListView listView = null;
	RelativeLayout headerLayout;
	TuneBrowseAdapter browseAdapter;
	Button searchButton;
	LinearLayout searchHeaderBox;
	ImageView searchIcon;
	RelativeLayout hintLayout;
	SearchPopup searchPopup;
	/**
	 * Held for the page's lifetime but not read after initViews assigns it.
	 */
	private Resources resources = null;
    /**
     * Bound to the looper of the thread that constructs the fragment; searchCallback posts list
     * updates through it.
     */
    Handler handler = new Handler();

	

	private TextView searchMessage;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
				// The inflated view is kept across view recreations; a view can have only one
				// parent, so it is detached from its old one before being returned again.
				if (contentView == null) {
					contentView = inflater.inflate(R.layout.frag_menu_radiotune_search, container, false);
		        } else {
		            if (contentView.getParent() != null) {
		                ((ViewGroup) contentView.getParent()).removeView(contentView);
		            }
		        }
		        
		// Listeners and theme depend on the views found in initViews, so this order must hold.
		initViews();
		bindListeners();
		applyTheme();
		return contentView;
	}

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();

		headerLayout = (RelativeLayout) contentView.findViewById(R.id.vheader);
		searchHeaderBox = (LinearLayout) contentView.findViewById(R.id.vsearch_headerbox);
		backButton = (Button) contentView.findViewById(R.id.vback);
		searchBox = contentView.findViewById(R.id.vsearch_box);
		searchIcon = (ImageView) contentView.findViewById(R.id.iv_search_icon);
		hintLayout = (RelativeLayout) contentView.findViewById(R.id.relayout_hint);
		titleText = (TextView) contentView.findViewById(R.id.vtitle);
		SkinStrings.styleTitle(titleText);
		emptyHint = (TextView) contentView.findViewById(R.id.vemptyHint);
		emptyHint.setVisibility(View.GONE);
		emptyHint.setText(SkinStrings.getString("tunein_NO_Result"));
		moreButton = (Button) contentView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		searchButton = (Button) contentView.findViewById(R.id.vearch_btn);
		searchButton.setText(SkinStrings.formatButtonText(SkinStrings.getString("content_Search")));
		titleText.setText((SkinStrings.getString("tunein_tunein")+SkinStrings.getString("tunein__search")).toUpperCase());
		initPageView(contentView);
		searchPopup = new SearchPopup(getActivity(),
				"tunein_search");

		listView = (PTRListView) contentView.findViewById(R.id.vlist);
		listView.setVisibility(View.GONE);

		searchMessage = (TextView) contentView.findViewById(R.id.vsearch_msg);
		searchMessage.setText(SkinStrings.getString("tunein_Find_") + SkinStrings.getString("tunein__your_favorite_station_n"));

		
		browseAdapter = new TuneBrowseAdapter(getActivity());
		// In alarm mode the row's more control is hidden, so presets can't be made while choosing
		// alarm music.
		browseAdapter.setMoreHidden(alarmMode);
		browseAdapter.setAdapterType(TuneBrowseAdapter.TuneBroweAdapterType.TYPE_TUNE_SEARCH);
		listView.setAdapter(browseAdapter);
	}

	private void openLinks(TuneInItem argItem) {
		FragTabRadioTuneLinks fragment = new FragTabRadioTuneLinks();
		fragment.setItemText(argItem.text);
		fragment.setItemUrl(argItem.url);
		FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
	}

	private void openSections(TuneInItem argItem) {

		String itemOfSearch = argItem.url;
		String strListRootUrl = argItem.url;
		// The sections page's root URL falls back to the item's text when the URL is null or
		// empty, e.g. url "" with text "Genres" passes "Genres".
		if (itemOfSearch != null && itemOfSearch.length() != 0) {
			strListRootUrl = itemOfSearch;
		} else {
			strListRootUrl = argItem.text;
		}

		FragTabRadioTuneLinks fragment = new FragTabRadioTuneLinks();
		fragment.setDisplayType("show sections");

		java.util.List<TuneInItem> list = new ArrayList<TuneInItem>();
		// Children are copied into a fresh list, so the sections page doesn't hold the item's own
		// list.
		list.addAll(argItem.children);
		fragment.setSectionItems(list);
		fragment.setItemText(argItem.text);
		fragment.setItemUrl(strListRootUrl);
		FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, fragment, true);
	}

	private void resolveAndPlay(final TuneInItem item) {
		TuneActions.resolveItem(item, new TuneActions.TuneInResolveCallback() {

			@Override
			public void onFailure(Throwable throwable) {

			}

			@Override
			public void onResolved(String strUrl, AlbumInfo album) {
				List<AlbumInfo> list = new ArrayList<AlbumInfo>();

				album.sourceType = "TuneIn";

				// trim() makes a whitespace-only artist count as blank, e.g. artist " " becomes
				// "TuneIn", and creator is filled in with it.
				if(album.artist.trim().length() == 0) {
					album.artist = "TuneIn";
					album.creator = "TuneIn";
				}

				list.add(album);

				SourceItemBase sib = new SourceItemBase();
				sib.Name = album.title;
				sib.Source = "TuneIn";
				// The item's URL is kept as the search URL of this playback source.
				sib.SearchUrl = item.url;
				sib.isRadio = true;

				if(alarmMode) {
					sendToAlarmSelect(sib, list);
				} else {
					// A single-item list is played from index 0.
					PlaybackService.play(sib, list, 0);
					refreshPlayState();
					showPlayView();
				}
			}
		});

	}

	private void sendToAlarmSelect(SourceItemBase sib, List<AlbumInfo> list) {
		AlarmMusicItem musicItem = new AlarmMusicItem("",list);
		musicItem.setName(sib.Name);
		musicItem.setSearchUrl(sib.SearchUrl);

		// The cast requires that in alarm mode the host activity is an AlarmMusicSelectActivity;
		// any other host throws ClassCastException.
		AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity)getActivity();
		activity.selectAlbum(musicItem);
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});
		searchBox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				searchPopup.show(v);
				// The page is hidden while the popup is open; the popup's dismiss listener below
				// clears the current-fragment record.
				FragmentSwitcher.hideFragment(getActivity(),
						FragTabRadioTunePageSearchMain.this);
			}
		});
		searchPopup.setSearchPopupListener(new SearchPopup.SearchPopupListener() {

			@Override
			public void onSearch(HistoryItem item) {
				// Only the history item's searchKey is used; searchKeyword ignores empty keys.
				searchKeyword(item.searchKey);
			}
		});

		searchPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				FragmentSwitcher.clearCurrentFragment(getActivity());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list has a pull-to-refresh header at position 0
				TuneInItem argItem = browseAdapter.getItems().get(position-1);
				// A null type is treated like any type other than link or audio and opens the
				// sections page.
				if (argItem.type != null) {
					if (argItem.type.equals("link")) {
						openLinks(argItem);

					} else if (argItem.type.equals("audio")) {
						resolveAndPlay(argItem);
					} else {
						openSections(argItem);
					}

				} else {
					openSections(argItem);
				}
			}
		});

		browseAdapter.setMoreListener(new TuneBrowseAdapter.MoreClickListener() {

			@Override
			public void onMoreClick(int position, java.util.List<TuneInItem> list) {
				// Here position indexes the list the adapter passes in, so no header offset is
				// subtracted.
				TuneInItem item = list.get(position);
				playWithMetadata(item);
			}
		});
	}

	private void playWithMetadata(final TuneInItem item) {
		TuneActions.resolveItem(item, new TuneActions.TuneInResolveCallback() {

			@Override
			public void onFailure(Throwable arg0) {
				// On failure the loading dialog is hidden and a preset-failure toast is shown, so
				// the user is not left waiting.
				WAApplication.instance.toggleLoadingDialog(getActivity(),
						false, null);
				WAApplication.instance.showToast(getActivity(), true,
						SkinStrings.getString("preset_Fail"));
			}

			@Override
			public void onResolved(String arg0, AlbumInfo album) {

				// The preset entry is built from the search item and takes only its play URI from
				// the resolved album; creator, artist and album are all set to "TuneIn".
				AlbumInfo tuneinInfoElement = com.galsaza.action.tune.TuneActions
						.toAlbumInfo(item);

				tuneinInfoElement.creator = "TuneIn";
				tuneinInfoElement.artist = tuneinInfoElement.creator;
				tuneinInfoElement.album = tuneinInfoElement.artist;
				tuneinInfoElement.playUri = album.playUri;
				tuneinInfoElement.sourceType = "TuneIn";

				// Metadata is built after those fields are set, so it carries them.
				String metadata = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(tuneinInfoElement, true);

				PresetModeItem preset = new PresetModeItem();
				preset.activity = getActivity();
				preset.parent = contentView;
				preset.search_id = 0;
				preset.searchUrl = "";
				preset.title = item.text;
				preset.search_page = 0;
				preset.page_count = 0;
				// Album art comes from the resolved album, while the title and queue name come
				// from the search item's text.
				preset.strImgUrl = album.albumArtURI;
				preset.albumlist = null;
				preset.queueName = XmlTextUtils.escape(item.text);
				preset.sourceType = "TuneIn";
				preset.Url = PlayListXmlBuilder.XmlEscaper.escape(album.playUri);
				preset.Metadata = metadata;
				preset.isRadio = true;


				
				showPresetDialog(preset);
			}
		});
	}

	@Override
	public void applyTheme() {
		applySearchStyle();
	}

	private void applySearchStyle() {
		searchHeaderBox.setBackgroundColor(ThemeColors.colorHeaderBg);
		emptyHint.setTextColor(ThemeColors.colorOverlay);
		searchMessage.setTextColor(ThemeColors.colorOverlay);

		// Loads the search icon and tints it with the secondary theme colour. The null check skips
		// the icon when no drawable comes back, and the bounds are set to its minimum size.
		Drawable drawable = SkinStrings.loadDrawable(WAApplication.instance, 0, 
        		"icon_available_search_an");
        int w = ThemeColors.colorSecondary;
        drawable = SkinStrings.tintDrawable(WAApplication.instance, drawable, w);
        if (drawable != null) {
        	drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        	searchIcon.setImageDrawable(drawable);
        }


	}

	@Override
	public void onPause() {
		if (searchPopup != null) {
			// Dismisses the popup when the page pauses, so it doesn't stay open over another
			// screen.
			searchPopup.dismiss();
		}
		super.onPause();
	}




	void searchKeyword(String keyword) {
		// A null or empty keyword returns before anything changes, so the popup stays open.
		if(TextUtils.isEmpty(keyword)) return;
		// URLEncoder's single-argument form encodes with the platform default charset, e.g. "jazz
		// fm" becomes "jazz+fm" before the partner id is appended.
		String url = TuneInConfig.searchUrl + URLEncoder.encode(keyword) + "&partnerId="
				+ TuneInConfig.partnerId;

		// The hint is swapped for the list and the loading dialog is shown before the request
		// starts; the callback closes the dialog.
		searchPopup.dismiss();
		hintLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);

		WAApplication.instance.toggleLoadingDialog(getActivity(), true,
				SkinStrings.getString("tunein_Loading____"));
		TuneActions.search(url, searchCallback);
	}

	final TuneActions.TuneInSearchCallback searchCallback = new TuneActions.TuneInSearchCallback() {

		@Override
		public void onResult(final String message, final TuneInItem result) {
    		if (handler != null) {
    			// Results are applied inside a Runnable posted to handler, so the list views are
    			// touched on the handler's thread.
    			handler.post(new Runnable() {
    				
    				@Override
    				public void run() {
    					// Ends a pull-to-refresh that may be in progress, so its spinner stops
    					// along with the new data.
    					if (listView.isRefreshing()) {
    						listView.onRefreshComplete();
    					}
    					List<TuneInItem> list = new ArrayList<TuneInItem>();
    					list.addAll(result.children);

    					// An empty result shows the no-result hint and hides the list; any result
    					// does the reverse.
    					if (list.size() > 0) {
    						emptyHint.setVisibility(View.GONE);
    						listView.setVisibility(View.VISIBLE);
    					} else {
    						emptyHint.setVisibility(View.VISIBLE);
    						listView.setVisibility(View.GONE);
    					}
    					browseAdapter.setItems(list);
    					WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
    				}
    			});
    		}
		}

		@Override
		public void onFailure(Throwable error) {
			// On failure the no-result hint replaces the list, and the loading dialog is closed.
			emptyHint.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);

			WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
		}
	};

	@Override
	public void onSkinChanged() {

	}
}
