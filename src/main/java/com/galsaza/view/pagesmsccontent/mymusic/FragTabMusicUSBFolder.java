/*
 * Shows the tracks of a USB disk queue. The list comes from setAlbums, from saved state, or else
 * from the current DLNA service provider. onCreateView reuses one inflated root view and then
 * wires views, listeners and skin. onActivityCreated either fills the adapter directly or calls
 * loadPlayingQueue, whose callbacks post UI work through handler. Tapping a track plays the
 * device's USBDiskQueue from that position, and the more action opens the options dialog for that
 * track.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.adapter.AlbumInfoAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;

public class FragTabMusicUSBFolder extends FragTabLocBase {
	View rootView;
	//标题
	TextView titleView = null;
	View header;
	ListView listView;
	AlbumInfoAdapter adapter;
	List<AlbumInfo> albums = null;
	/**
	 * Bound to the looper of the thread that constructs the fragment; the queue callbacks post
	 * adapter updates and dialog dismissal through it.
	 */
	Handler handler = new Handler();
	private Button backButton;
	private Button moreButton;
	private Resources resources = null;

	public void setAlbums(List<AlbumInfo> albums) {
		this.albums = albums;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// When a list was saved, onActivityCreated shows it and skips the network load.
			albums = (List<AlbumInfo>) savedInstanceState.getSerializable("trackList");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		if (rootView == null) {
			rootView = inflater.inflate(com.galsaza.AudioCast.R.layout.frag_music_folder_playing_details, null);
		}
		// Do not inflate the layout again.
		// The returned View of onCreateView will be added into the fragment.
		// However it is not allowed to be added twice even if the parent is
		// same.
		// So we must remove rootView from the existing parent view group
		// (it will be added back).
		else if (rootView.getParent() != null) {
			((ViewGroup) rootView.getParent()).removeView(rootView);
		}

		// These run on every onCreateView, including when rootView is reused, so a new adapter and
		// new listeners are attached each time.
		initViews();
		bindListeners();
		onRefreshData();
		return rootView;
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (albums != null) {
			adapter.setData(albums);
			adapter.notifyDataSetChanged();
		} else {
			loadPlayingQueue();
		}
	}

	private void loadPlayingQueue() {
		DlnaServiceProvider provider = WAApplication.instance.getCurrentService();
		if (provider == null) {
			return;
		}
		// The loading dialog is hidden once the request completes, whether it succeeds or fails.
		WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Loading____"));
		provider.browseUsbDiskQueue(new DlnaServiceProvider.CurrentQueueListener() {

			@Override
			public void onSuccess(SourceCurrentQueueItem item) {
				// An empty or missing track list only hides the loading dialog and leaves the list
				// unchanged.
				final List<AlbumInfo> albums = item.tracksList;
				if (albums == null || albums.size() == 0) {
					postHideLoading();
					return;
				}
				for (AlbumInfo info : albums) {
					// Tags each track as coming from the USB disk queue.
					info.sourceType = "USBDiskQueue";
				}
				// The data update, redraw and dialog dismissal are posted to the handler.
				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter.setData(albums);
						adapter.notifyDataSetChanged();
						WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
					}
				});

			}

			@Override
			public void onFailure(Throwable error) {
				postHideLoading();
			}
		});
	}

	private void postHideLoading() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a list given through setAlbums or restored from saved state is saved. A fetched
		// list goes straight to the adapter and albums stays null, so recreation fetches again.
		outState.putSerializable("trackList", (Serializable) albums);
	}

	@Override
	public void initViews() {
		resources = WAApplication.instance.getResources();
		header = rootView.findViewById(com.galsaza.AudioCast.R.id.vheader);
		listView = (ListView) rootView.findViewById(com.galsaza.AudioCast.R.id.vlist);
		backButton = (Button) rootView.findViewById(com.galsaza.AudioCast.R.id.vback);
		moreButton = (Button) rootView.findViewById(com.galsaza.AudioCast.R.id.vmore);
		moreButton.setVisibility(View.INVISIBLE);
		adapter = new AlbumInfoAdapter(getActivity());
		adapter.setViewMoreType(AlbumInfoAdapter.ViewMoreType.TYPE_INVISIBLE);
	
		listView.setAdapter(adapter);
		titleView = (TextView) rootView.findViewById(com.galsaza.AudioCast.R.id.vtitle);
		titleView.setText(SkinStrings.getString("mymusic_USB_Disk").toUpperCase());
		initPageView(rootView);
	}
	
	/**
	 * 从列表中删除一个条目.
	 */
	@Override
	public void removeFolderItem() {
		super.removeFolderItem();
		// Removes the entry at the options dialog's selected position from the adapter's backing
		// list, then redraws.
		adapter.getData().remove(optionsDialog.selectedPosition); // 移除对应的对象
		adapter.notifyDataSetChanged();
	}

	@Override
	public void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});
		adapter.setOnMoreClickListener(new AlbumInfoAdapter.OnMoreClickListener() {

			@Override
			public void onMoreClick(int position, List<AlbumInfo> items) {
				showTrackList(items, position);
				setFirstOptionVisible(false);
				refreshAddVisibility();
				setOptionSixVisible(true);
				// Option seven is offered only when the track has a non-blank album name.
				if (items.get(position).album == null || 
						items.get(position).album.trim().length() == 0) {
					setOptionSevenVisible(false);
				}else{
					setOptionSevenVisible(true);
				}
				showOptionsDialog(listView);
			}
		});
		adapter.setOnItemClickListener(new AlbumInfoAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(int position, List<AlbumInfo> items) {
				// The more button is hidden here (TYPE_INVISIBLE), so a tap on the track starts
				// playback of the device's USB queue at the tapped position.
				PlaybackService.playQueue("USBDiskQueue", position);
				showPlayView();
			}
		});
	}

	@Override
	public void onRefreshData() {
		ViewUtils.applySkin((ViewGroup) rootView);
		refreshLayout();
	}

	private void refreshLayout() {
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// A fragment-hide menu event makes the list redraw through handler.
		if(data != null && data instanceof MessageMenuObject && ((MessageMenuObject)data).getType().equals(MessageMenuType.TYPE_FRAGMENT_HIDE)){
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						if(adapter != null){
							adapter.notifyDataSetChanged();
						}
					}
				});

			}
		}
	}
}
