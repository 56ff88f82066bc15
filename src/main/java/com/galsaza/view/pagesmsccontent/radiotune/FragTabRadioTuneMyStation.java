/*
 * Shows the TuneIn stations stored under one saved folder as a list and lets the user play them or
 * save one as a preset. The list is read from AlbumInfoDao when the activity is created, and again
 * each time a fragment-hide menu message arrives. Each rebuild makes a new AlbumListAdapter and
 * shows or hides the empty label. Tapping a row plays the whole list from that row. A row's preset
 * control opens the preset dialog by way of selectedAlbum, and the more button opens the search
 * page over this one.
 */
package com.galsaza.view.pagesmsccontent.radiotune;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.AlbumInfoDao;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.AlbumListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.utils.AlbumStore;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import config.ThemeColors;

import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.util.XmlTextUtils;
import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;

/**
 * tunein my station
 */
public class FragTabRadioTuneMyStation extends FragTabTuneInBase {
	View headerView;
	ListView listView = null;
	TextView titleText;
	Button backButton, moreButton;
	TextView emptyLabel = null;
	/**
	 * Created in onCreate, which runs before the views exist, so it is ready by the time
	 * createAdapter first reads from it.
	 */
	AlbumInfoDao tuneInLoader = null;
	/**
	 * Written by the adapter's preset callback just before playSelected reads it; null until a
	 * preset control has been tapped.
	 */
	private AlbumInfo selectedAlbum = null;
	/**
	 * A Handler is bound to the looper of the thread that constructs the fragment; update posts
	 * the reload through it so the list views are touched on that thread.
	 */
	Handler handler = new Handler();
	@Override
	protected int getLayoutId() {
		return R.layout.frag_tunein_mystation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tuneInLoader = new AlbumInfoDao();
	}

	private Resources resources = null;

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		emptyLabel = (TextView) rootView.findViewById(R.id.id_lable_empty);
		listView = (ListView) rootView.findViewById(R.id.vlist);
		titleText = (TextView) rootView.findViewById(R.id.vtitle);
		backButton = (Button) rootView.findViewById(R.id.vback);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		moreButton.setVisibility(View.VISIBLE);

		titleText.setText(SkinStrings.getString("tunein_My_Station").toUpperCase());
		initPageView(rootView);
		emptyLabel.setText(SkinStrings.getString("tunein_No_stations"));
		// Hidden at first; createAdapter shows it again only when the folder holds no stations.
		emptyLabel.setVisibility(View.GONE);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// By now initViews has run, so listView is set and the first reloadStations call fills the
		// list instead of returning early.
		setPageLoaded(true);
		reloadStations();
	}

	@Override
	public void bindListeners() {

		moreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The search page is added to the shared container and this page is only hidden,
				// not removed, so its views and list stay in place behind it.
				FragTabRadioTunePageSearchMain fragment = new FragTabRadioTunePageSearchMain();
				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag,
						fragment, true);
				FragmentSwitcher.hideFragment(getActivity(),
						FragTabRadioTuneMyStation.this);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows are read from the adapter that is current at tap time, so a reload between
				// taps is reflected.
				List<AlbumInfo> list = ((AlbumListAdapter) listView.getAdapter())
						.getData();
				String title = list.get(position).title;
				// The display title comes from the original row, while the rewritten list goes to
				// playback; position is passed on unchanged, e.g. tapping the third row passes
				// index 2.
				List<AlbumInfo> listUpnp = AlbumStore.rewriteLocalUris(list);

				// to store search info
				SourceItemBase sib = new SourceItemBase();
				sib.Name = title;
				sib.Source = "TuneIn";
				// Empty because these stations come from a saved folder, not from a search query.
				sib.SearchUrl = "";
				sib.isRadio = true;

				PlaybackService.play(sib, listUpnp, position);
				refreshPlayState();
				showPlayView();
			}
		});
	}

	private AlbumListAdapter createAdapter() {
		// Folder key under which the stations are stored; it is handed to the DAO as it stands.
		String strKey = "@TuneInStation5_@_2_@_0Default";
		List<AlbumInfo> list = tuneInLoader.getAlbumsByFolder(strKey);
		// size() is called directly, so the DAO must return an empty list, not null, when the
		// folder holds nothing.
		if (list.size() == 0) {
			emptyLabel.setText(SkinStrings.getString("tunein_No_stations"));
			emptyLabel.setVisibility(View.VISIBLE);
		} else {
			emptyLabel.setVisibility(View.GONE);
		}
		AlbumListAdapter adapter = new AlbumListAdapter(getActivity());
		adapter.setAlbums(list);
		listView.setAdapter(adapter);
		adapter.setItemListener(new AlbumListAdapter.AlbumListItemListener() {

			@Override
			public void onPresetClick(int position, List<AlbumInfo> list) {
				// Stores the tapped entry for playSelected, which reads it straight away.
				selectedAlbum = list.get(position);
				playSelected();
			}
		});
		return adapter;
	}

	private void playSelected() {
		// album is the same object as selectedAlbum, so every field set below is written into that
		// list entry itself.
		AlbumInfo album = selectedAlbum;
		album.creator = "TuneIn";
		album.artist = album.creator;
		album.playUri = selectedAlbum.playUri;
		album.sourceType = "TuneIn";

		// Metadata is built only after creator, artist, playUri and sourceType are set, so it
		// carries the TuneIn values; building it earlier would miss them.
		String metadata = org.teleal.cling.support.playqueue.callback.util.MetadataBuilder.buildMetadata(album, true);

		PresetModeItem preset = new PresetModeItem();
		preset.activity = getActivity();
		preset.parent = rootView;
		preset.search_id = 0;
		preset.searchUrl = "";
		preset.title = selectedAlbum.title;
		preset.search_page = 0;
		preset.page_count = 0;
		preset.strImgUrl = selectedAlbum.albumArtURI;
		preset.albumlist = null;
		String strSourceName = selectedAlbum.title;
		// The queue name and the play URI are XML-escaped before going into the preset, e.g. an &
		// in a station title becomes an entity.
		preset.queueName = XmlTextUtils.escape(strSourceName);
		preset.sourceType = "TuneIn";
		preset.Url = PlayListXmlBuilder.XmlEscaper.escape(selectedAlbum.playUri);
		preset.Metadata = metadata;
		preset.isRadio = true;

		showPresetDialog(preset);
	}

	@Override
	public void applyTheme() {
		applyTextColor();
	}

	private void applyTextColor() {

		emptyLabel.setTextColor(ThemeColors.colorOverlay);
	}

	public void reloadStations() {
		// Guards calls from update that can arrive before initViews has found the list view.
		if (listView == null)
			return;
		AlbumListAdapter adapter = createAdapter();
		listView.setAdapter(adapter);
	}

	@Override
	public void onSkinChanged() {

	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// A fragment-hide message makes the page rebuild its list from storage; a skin-change
		// event goes to onSkinChanged, which does nothing on this page.
		if (data instanceof MessageMenuObject) {
			if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				handler.post(new Runnable() {

					@Override
					public void run() {
						reloadStations();
					}
				});

			}
		} else if (data instanceof SkinInstaller.SkinChangedEvent) {
			onSkinChanged();
		}
	}
}
