/*
 * Lists one folder of a UPnP media server, opens subfolders by stacking a new instance of the same
 * fragment, and plays the listed folder when a song is tapped. Callers must set the device, folder
 * item and title through the setters before the view is built, because initViews passes them
 * straight to loadContent. A null item means the server root. Browse results arrive in a callback,
 * are filtered, then posted through the shared Handler so the adapter and empty view are updated
 * on the thread that created the fragment.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.DeviceServerDetailsAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ContentItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.zalsabex.SkinStrings;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.android.AndroidUpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.container.Container;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.lanvalia.mediaserver.utils.DIDLContentScanner;

public class FragTabMusicRemoteDetailsMulti extends FragTabLocBase {

	ListView listView;
	DeviceServerDetailsAdapter adapter;
	Button moreButton;
	Button backButton;
	View headerView;
	Device device;

	String title = "";
	private ImageView selectLine = null;
	TextView titleView = null;
	/**
	 * Set only in onCreate, so initViews writes the title only after onCreate has run.
	 */
	private boolean titleReady = false;
	/**
	 * Shared by the browse callback and updateEmptyState to move adapter and empty-view changes
	 * off the callback thread.
	 */
	Handler handler = new Handler();
	/**
	 * Folder whose children are listed; null makes loadContent browse the root container built by
	 * createContainer.
	 */
	private ContentItem selectedItem = null;	
	private Resources resources = null;

	public void setSelectedItem(ContentItem item) {
		selectedItem = item;
	}

	public void setDevice(Device d) {
		this.device = d;
	}

	private boolean isDeviceNull() {
		if (this.device == null) {
			return true;
		}
		return false;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.frag_music_folder_playing_details;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		titleReady = true;
		if (savedInstanceState != null) {
			// Falls back to the title already set when the bundle has no "detailTitle" entry.
			title = savedInstanceState.getString("detailTitle", title);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void updateTitle(boolean animated) {
		// The animated flag is ignored; the stored title is simply shown in upper case.
		titleView.setText(title.toUpperCase());
	}
	
    @Override
    public void initViews() {
    	resources	=	WAApplication.instance.getResources();
    	
    	rootView.findViewById(R.id.vTabLayout).setVisibility(View.GONE);
    	selectLine = (ImageView) rootView.findViewById(R.id.tv_select_line);
		listView	=	(ListView) rootView.findViewById(R.id.vlist);
		headerView	=	rootView.findViewById(R.id.vheader);
		backButton	=	(Button) rootView.findViewById(R.id.vback);
		titleView	=	(TextView) rootView.findViewById(R.id.vtitle);
		ImageView emptyView = (ImageView) rootView.findViewById(com.galsaza.AudioCast.R.id.img_empty);
		if (emptyView != null) {
			emptyView.setVisibility(View.GONE);
		}
		moreButton	=	(Button) rootView.findViewById(R.id.vmore);
		// INVISIBLE rather than GONE keeps the button's space in the header.
		moreButton.setVisibility(View.INVISIBLE);

		ViewUtils.applyStyle((ViewGroup) rootView);
		if (titleReady) {
			updateTitle(true);
		}
		initPageView(rootView);
		selectLine.setVisibility(View.VISIBLE);
		// The adapter must exist before loadContent, since the posted result runnable clears and
		// fills it.
		adapter = new DeviceServerDetailsAdapter(getActivity(), android.R.layout.simple_list_item_1);			
		listView.setAdapter(adapter);
		setEmptyText(rootView, SkinStrings.getString("mymusic_NO_Songs"));
		// Runs last because it needs rootView, the adapter and the empty view to be set up.
		loadContent(selectedItem);
	}
    
    @Override
    public void bindListeners() {
		listView.setLongClickable(false);
		registerListView(listView);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentSwitcher.popBackStack(getActivity());
			}
		});
		listView.setOnItemClickListener(itemClickListener);		
	}

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
			ContentItem item = adapter.getItem(pos);

			// A folder opens a new instance sharing this device. The current instance is hidden
			// rather than removed, so its list stays loaded when the back button pops the stack.
			if (item.isContainer()) { // is folder
				FragTabMusicRemoteDetailsMulti detailFragment = new FragTabMusicRemoteDetailsMulti();
				detailFragment.setSelectedItem(item);
				detailFragment.setDevice(device);
				detailFragment.setTitle(item.getContainer().getTitle());

				FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, detailFragment, true);
				FragmentSwitcher.hideFragment(getActivity(), FragTabMusicRemoteDetailsMulti.this);
			} else {
				item.getItem();// is item

				// add all listed items to playlist
				List<ContentItem> songList = new ArrayList<ContentItem>();
				// Every row, folders included, goes into the play list, so pos lines up with the
				// list. Tapping the third row gives pos 2, and playback starts at entry 2 of the
				// whole folder.
				int cnt = adapter.getCount();
				for (int i = 0; i < cnt; i++) {
					songList.add(adapter.getItem(i));
				}
				// With no device the tap does nothing, not even showing the play view.
				if (device != null) {
					String serverName = device.getDetails().getFriendlyName();
					// launch playing UI component
					SourceItemBase sourceItem = new SourceItemBase();
					sourceItem.Name = serverName;
					sourceItem.Source = "UPnPServer";
					sourceItem.SearchUrl = "";
					sourceItem.isRadio = false;

					PlaybackService.play(sourceItem, toAlbumInfos(songList), pos);
					showPlayView();
				}
			}
		}
	};

	private void loadContent(ContentItem itemIn) {
		if (isDeviceNull()) {
			return;
		}

		// Null when the device has no ContentDirectory service; createContainer then returns null
		// for the root case.
		Service cds = device.findService(new UDAServiceType("ContentDirectory"));
		AndroidUpnpService upnpService = WAApplication.instance.upnpService;
		if (upnpService == null) {
			return;
		}
		Container parentContainer = null;
		if (itemIn == null) {
			parentContainer = createContainer(cds);
		} else {
			parentContainer = itemIn.getContainer();
		}
		// Without a container there is nothing to browse, so loading is marked done and the empty
		// view is shown at once.
		if (parentContainer == null) {
			setLoadComplete(true);
			setEmptyVisibility(rootView, true);
			return;
		} 

		// else do load
		setLoadComplete(false);
		org.teleal.cling.support.contentdirectory.callback.ContentBrowseActionCallback br = new org.teleal.cling.support.contentdirectory.callback.ContentBrowseActionCallback(cds, parentContainer) {

			@Override
			public void receivedItems(ArrayList<ContentItem> contentItems) {
				// Non-containers are always kept. A container is kept if isAudioContainer accepts it, or if
				// neither isImageContainer nor isVideoContainer does; containers with a null getContainer() are dropped.
				List<ContentItem> filteredList = new ArrayList<ContentItem>();
				for (ContentItem contentItem : contentItems) {
					if (contentItem.isContainer()) {// folder
						Container itemContainer = contentItem.getContainer();
						if (itemContainer != null) {
							if (DIDLContentScanner.isAudioContainer(itemContainer)) {
								filteredList.add(contentItem);
							} else if (!DIDLContentScanner.isImageContainer(itemContainer)
									&& !DIDLContentScanner.isVideoContainer(itemContainer)) {
								filteredList.add(contentItem);
							}
						}
					} else {
						filteredList.add(contentItem);
					}
				}
				// The callback does not run on the handler's thread, so the adapter is changed in
				// a posted runnable. Clearing before addAll makes each result replace the previous
				// list.
				handler.post(new Runnable() {

					@Override
					public void run() {
						adapter.clear();
						adapter.addAll(filteredList);
						adapter.notifyDataSetChanged();
						setLoadComplete(true);
						// Posts another runnable that runs after this one, so the empty check sees
						// the new count.
						updateEmptyState();
					}
				});
			};

			@Override
			public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
				super.failure(invocation, operation, defaultMsg);
				// On failure the adapter keeps its earlier contents, so on a first load the empty
				// view is shown.
				setLoadComplete(true);
				updateEmptyState();
			}
		};
		upnpService.getControlPoint().execute(br);
	}

	protected Container createContainer(Service cds) {
		Container c = new Container();
		// "0" is the root object id that the UPnP ContentDirectory service defines.
		c.setId("0");
		if (cds == null || cds.getDevice() == null) {
			return null;
		}
		c.setTitle("Content Directory on " + cds.getDevice().getDisplayString());
		return c;
	}

	@Override
	public void onRefreshData() {
		// Refresh only recolours the empty message; it does not browse the server again.
		showEmptyMessage();
	}

	private void showEmptyMessage() {
		setEmptyColor(rootView, ThemeColors.colorOverlay);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private void updateEmptyState() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (adapter != null) {
					// The empty view tracks the adapter count, including entries kept by the
					// folder filter.
					boolean empty = adapter.getCount() == 0;
					setEmptyVisibility(rootView, empty);
				}
			}
		});
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		// Skin-change events are passed to onSkinChanged, which is empty here.
		if (data instanceof SkinInstaller.SkinChangedEvent) {
			onSkinChanged();
		}
	}

	@Override
	public void onSkinChanged() {
	}
}
