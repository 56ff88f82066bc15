/*
 * Shows the albums returned for one artist name in a list, and lets the user open an options menu
 * for an album or play it. onCreateView inflates or reuses the root view and wires the widgets and
 * listeners. onActivityCreated then installs an AlbumListAdapter, builds the page query from the
 * artist name and starts a worker thread. That thread queries LocalMusicQuery, merges the results,
 * sorts them by track number, caches sort keys in a shared map and posts the list to the adapter
 * through the handler; a second thread then resolves album art URIs and posts the list again.
 * setArtistName has to be called before the view is created, because the title and the query both
 * read it.
 */
package com.galsaza.view.pagesmsccontent.mymusic.normalphonemusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.pulltolist.pulltorefresh.pullableview.PullableListViewWithControl;
import com.zalsabex.SkinStrings;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.ListScrollListener;
import com.galsaza.adapter.localmusic.AlbumListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.database.SortKeyCache;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.sort.SortKeyUtil;
import com.galsaza.view.dlg.LoadingDialog2;
import com.galsaza.view.pagesmsccontent.FragTabPTRBase;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.mymusic.AlbumArtResolver;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.LocalMusicQuery;
import org.lanvalia.mediaserver.MediaServerConfig;
import org.lanvalia.mediaserver.MusicSplitPageItem;

/**
 * 艺术家及其专辑列表
 *
 */
public class FragNormalLocalMusicArtistDetails extends FragTabLocBase{
	private Button backButton = null;
	private Button moreButton = null;
	private TextView titleView = null;
	protected TextView emptyView = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; fetchAlbums and its
	 * art-resolving thread post every adapter and dialog change through it, so those changes run
	 * on that thread.
	 */
	protected Handler handler = new Handler();
	private Resources resources = null;
	/**
	 * Holds the last merged and sorted result of fetchAlbums; both posted UI updates and the
	 * art-resolving loop read this field rather than a local copy.
	 */
	private List<AlbumInfo> albumList = null;
	View headerView;
	/**
	 * Static and synchronized, so every instance shares it and the loading worker threads write to
	 * it; it maps a title, artist or album string to its sort key, sparing repeated lookups in
	 * SortKeyCache.
	 */
	public static final Map<String, String> sortKeyCache = Collections.synchronizedMap(new HashMap<String, String>());

	private String artistName = "";

	/**
	 * Built in onActivityCreated; fetchAlbums advances its page counter after each non-empty
	 * result, and onDestroy clears it.
	 */
	private MusicSplitPageItem pageItem = null;

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The root view is kept when the view is recreated; a reused one is first detached from
		// its old parent, since a view can have only one parent.
		if(rootView == null) {
			rootView = inflater.inflate(R.layout.frag_normal_local_music_artist_details, null);
		}else {
            if (rootView.getParent() != null) {
                ((ViewGroup) rootView.getParent()).removeView(rootView);
            }
		}
		initViews();
		bindListeners();
		// loadData does nothing here; the real load starts from onActivityCreated once the adapter
		// exists.
		loadData();
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((PullableListViewWithControl)listView).setCanPullDown(false);
		((PullableListViewWithControl)listView).setCanPullUp(false);

		// The adapter is set before startLoading because fetchAlbums returns at once when
		// getListAdapter finds no adapter.
		listView.setAdapter(createAdapter());
		// Single quotes in the artist name are doubled, as in an SQL string literal, so O'Neil is
		// passed as O''Neil.
		pageItem = new MusicSplitPageItem(true, 50, 1, 0, artistName.replace("'", "''"), true);
		startLoading();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Drops view and query references once the fragment is destroyed; the posted UI runnable
		// in fetchAlbums checks pullRefreshLayout for null to notice this.
		contentView = null;
		listView = null;
		pageItem = null;
		artistName = null;
		rootView = null;
		resources = null;
		backButton = null;
		moreButton = null;
		titleView = null;
		emptyView = null;

		pullRefreshLayout = null;
		pullRefreshLayout = null;
		listView = null;
		gridView = null;
		contentView = null;
	}

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		headerView = rootView.findViewById(R.id.vheader);
		backButton = (Button) rootView.findViewById(R.id.vback);
		titleView = (TextView) rootView.findViewById(R.id.vtitle);
		moreButton = (Button) rootView.findViewById(R.id.vmore);
		emptyView = (TextView) rootView.findViewById(R.id.emtpy_textview);

		initRefreshLayout(rootView);

		titleView.setText(artistName);
		initPageView(rootView);

		// The empty text is prepared but hidden; fetchAlbums or refreshOnHide sets its visibility
		// once the adapter's item count is known.
		setEmptyText(rootView, SkinStrings.get("search_NO_Result"));
		updateEmptyState(false);
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});

		pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
				// Both callbacks only finish the refresh animation; no data is reloaded.
				pullToRefreshLayout.loadmoreCompleted();
			}

			@Override
			public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
				pullToRefreshLayout.loadmoreCompleted();
			}

		});

		listView.setOnScrollListener(new ListScrollListener() {
			@Override
			public void onScrollBusy(AbsListView view, int scrollState) {
				// Marks the adapter as loading while the list scrolls; fetchAlbums and
				// refreshOnHide clear the flag again.
				AlbumListAdapter mAdapter = getListAdapter();
				if (mAdapter == null) return;
				mAdapter.setLoading(true);
			}

			@Override public void loadItemImage(AbsListView view, int position) {
				AlbumListAdapter mAdapter = getListAdapter();
				if (mAdapter == null) return;
				// Finds the row's icon by tag; if no view is found for that position, nothing is
				// loaded.
				ImageView favicon = FragTabPTRBase.findImageViewByTag(listView, position, R.id.vicon);
				if (favicon == null) return;
				AlbumInfo item = (AlbumInfo)mAdapter.getItem(position);
				if (item == null) return;
				String newUrl = item.albumArtURI.replaceAll("http://##:" + MediaServerConfig.port, "");
				// Images are requested square, at the pixel size of the width_80 dimension, with
				// the adapter's placeholder used for both loading and error.
				int albumSize = WAApplication.instance.getResources().getDimensionPixelSize(R.dimen.width_80);
				ImageLoadConfig.OverrideSize size = new ImageLoadConfig.OverrideSize(albumSize, albumSize);
				ImageLoadConfig config = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig)
						.setSkipMemoryCache(false)
						.setAsBitmap(true)
						.setPlaceHolderResId(mAdapter.getPlaceholderRes())
						.setErrorResId(mAdapter.getPlaceholderRes())
						.setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE)
						.setSize(size).build();
				GlideMgtUtil.loadStringRes(appContext, favicon, newUrl, config, null);

			}

			@Override public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public void loadData() {
		noop();
	}

	private void startLoading() {
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.get("mymusic_Please_wait"));
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetchAlbums();
			}
		}).start();

	}

	private void fetchAlbums() {
		final AlbumListAdapter adapter = getListAdapter();
		if (adapter == null) return;

		// Runs on the worker thread; a null query result counts as no new albums.
		Collection<AlbumInfo> albums = LocalMusicQuery.queryMusicSplitPage(pageItem);
		List<AlbumInfo> fullList  = adapter.getItems();
		// The adapter's existing item list is reused when it has entries, so a later page appends
		// to what is shown; a null or empty list is replaced by a new ArrayList.
		fullList = fullList != null && fullList.size() > 0 ? fullList : new ArrayList<AlbumInfo>();
		if (albums != null) {
			fullList.addAll(albums);
			cacheSortKeys(albums);
		}

		final Comparator<AlbumInfo> trackComparator = getTrackComparator();
		if (trackComparator != null) {
			// The whole merged list is sorted, so albums from earlier pages are re-sorted together
			// with the new ones.
			Collections.sort(fullList, trackComparator);
		}
		albumList = fullList;
		if (albums != null && albums.size() > 0 && pageItem != null) {//有数据，page增加
			pageItem.page ++;
		}

		adapter.setLoading(false);
		handler.post(new Runnable() {
			@Override
			public void run() {

				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
				// After the dialog is dismissed, a null pullRefreshLayout means onDestroy already
				// ran, so the adapter is left alone.
				if (pullRefreshLayout == null) return;
				adapter.setPosition(0);
				adapter.setData(albumList);
				adapter.notifyDataSetChanged();
				adapter.setLoading(false);
				pullRefreshLayout.loadmoreCompleted();
				if (albumList != null && albumList.size() > 0) updateEmptyState(false);
				else  updateEmptyState(true);
			}
		});
		// Art URIs are resolved on a separate thread after the first post, so the list appears
		// first and is pushed to the adapter a second time once every album has its resolved URI.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < albumList.size(); i++) {
					albumList.get(i).albumArtURI = AlbumArtResolver.resolveAlbumArtUri(albumList.get(i));
				}
				handler.post(new Runnable() {
					@Override public void run() {
						adapter.setPosition(0);
						adapter.setData(albumList);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * Orders albums by their track string parsed as an integer, so "3" sorts before "10", unlike a
	 * string comparison. If either track is null or not a number, parseInt throws and the pair is
	 * reported as equal.
	 */
	protected Comparator<AlbumInfo> getTrackComparator() {
		return new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				return compareTracks((AlbumInfo) o1, (AlbumInfo) o2);
			}

			public int compareTracks(AlbumInfo o1, AlbumInfo o2) {
				try {
					if (Integer.parseInt(o1.track) > Integer.parseInt(o2.track))
						return 1;
					else if (Integer.parseInt(o1.track) == Integer.parseInt(o2.track))
						return 0;
					else if (Integer.parseInt(o1.track) < Integer.parseInt(o2.track))
						return -1;
				} catch (Exception e) {
					return 0;
				}
				return 0;
			}
		};
	}

	/**
	 * The string to key is picked by pageItem.classify: 2 uses the title, 0 the artist and 1 the
	 * album; any other value, a null album or a null pageItem skips the entry. A key is looked up
	 * first in the static map, then in SortKeyCache, and is generated by SortKeyUtil only when
	 * both miss, in which case the new key is also stored in SortKeyCache.
	 */
	private void cacheSortKeys(Collection<AlbumInfo> albums) {
		for (AlbumInfo album : albums) {
			if (pageItem == null || album == null) continue;
			String sortItem = null;
			int classify = pageItem.classify;
			if (classify == 2) {
				sortItem = album.title;
			} else if (classify == 0) {
				sortItem = album.artist;
			} else if (classify == 1) {
				sortItem = album.album;
			}

			if (sortItem != null && !sortKeyCache.containsKey(sortItem)) {
				String sortKey = SortKeyCache.getSortKey(sortItem);
				if (sortKey == null) {
					sortKey = SortKeyUtil.generateSortKey(sortItem, "");
					if (sortKey != null) {
						SortKeyCache.putSortKey(sortItem, sortKey);
					}
				}

				// A null key is not cached, so that string is tried again on the next page.
				if (sortKey != null) {
					sortKeyCache.put(sortItem, sortKey);
				}
			}
		}
	}

	/**
	 * Plays the list from index as a local-music source with an empty search URL and the radio
	 * flag off, then shows the activity's centre menu; the host activity must be a
	 * MusicContentPagersActivity or the cast throws.
	 */
	protected void playList(final int index, final List<AlbumInfo> list) {
		SourceItemBase sourceItem = new SourceItemBase();
		sourceItem.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
		sourceItem.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
		sourceItem.SearchUrl = "";
		sourceItem.isRadio = false;
		PlaybackService.play(sourceItem, list, index);
		((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
	}

	public void onItemClick(int position, List<AlbumInfo> dataList) {
		showTrackList(dataList, position);
		setFirstOptionVisible(false);
		refreshAddVisibility();
		// Option six is shown only when the artist is non-null, not blank and not "<UNKNOWN>" in
		// any letter case; option seven applies the same test to the album name.
		AlbumInfo album = dataList.get(position);
		if (album.artist == null || album.artist.toUpperCase().equals("<UNKNOWN>") || album.artist.trim().length() == 0) setOptionSixVisible(false);
		else setOptionSixVisible(true);
		if (album.album == null || album.album.toUpperCase().equals("<UNKNOWN>") || album.album.trim().length() == 0) setOptionSevenVisible(false);
		else setOptionSevenVisible(true);

		showOptionsDialog(listView);
	}

	private AlbumListAdapter createAdapter() {
		AlbumListAdapter adapter = new AlbumListAdapter(getActivity());
		adapter.setOnAlbumClickListener(new AlbumListAdapter.OnAlbumClickListener() {
			@Override
			public void onAlbumClick(int position, List<AlbumInfo> dataList) {
				FragNormalLocalMusicArtistDetails.this.onItemClick(position, dataList);
			}
		});
		adapter.setOnAlbumPlayListener(new AlbumListAdapter.OnAlbumPlayListener() {
			@Override
			public void onAlbumPlay(int index, List<AlbumInfo> dataList) {
				// A LoadingDialog2 is shown before playList hands the list to PlaybackService.
				LoadingDialog2 dialog2 = new LoadingDialog2(getActivity());
				dialog2.show();
				FragNormalLocalMusicArtistDetails.this.playList(index, dataList);
			}
		});
		return adapter;
	}

	private AlbumListAdapter getListAdapter() {
		if (listView == null) return null;
		// When the list has header or footer views, ListView wraps its adapter in a
		// HeaderViewListAdapter, so the AlbumListAdapter is unwrapped from it; otherwise the
		// adapter is cast directly.
		return listView.getAdapter() instanceof HeaderViewListAdapter ? (AlbumListAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter() : (AlbumListAdapter) listView.getAdapter();
	}

	/**
	 * Posted to the handler; it clears the loading flag, redraws the list and shows the empty text
	 * only when the adapter has no items.
	 */
	private void refreshOnHide() {
		if (handler == null) return;
		handler.post(new Runnable() {
			@Override
			public void run() {
				AlbumListAdapter adapter = getListAdapter();
				if (adapter == null) return;
				adapter.setLoading(false);
				adapter.notifyDataSetChanged();
				if (adapter.getItems() != null && adapter.getItems().size() > 0) {
					updateEmptyState(false);
				} else {
					updateEmptyState(true);
				}
			}
		});
	}

	@Override
	public void update(Observable observable, Object data) {
		// A TYPE_FRAGMENT_HIDE menu message triggers refreshOnHide, and a skin-change event calls
		// onSkinChanged, which is empty here; any other data is ignored.
		if (data instanceof MessageMenuObject) {
			MessageMenuObject temp = (MessageMenuObject) data;
			if (temp.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
				refreshOnHide();
			}
		} else if (data instanceof SkinInstaller.SkinChangedEvent) {
			onSkinChanged();
		}
	}


	private void noop() {

	}

	@Override
	public void onSkinChanged() {

	}

}
