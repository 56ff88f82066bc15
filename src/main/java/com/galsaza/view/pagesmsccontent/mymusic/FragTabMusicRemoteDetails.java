/*
 * Browses a UPnP ContentDirectory on the device given through setDevice, which must be set before
 * the view is created or nothing loads. Each view creation browses root container "0" and lists
 * its children under a root row placed first. Tapping an unopened container browses it, puts the
 * tapped row first as a header, and caches that list under the container id. Tapping a header row
 * shows the cached list of its parent id again. Browse results are applied through the handler so
 * adapter changes run on the thread that created the fragment.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsaza.AudioCast.R;
import com.galsaza.adapter.DeviceServerDetailsAdapter;
import com.galsaza.action.log.LogHelper;
import com.galsaza.app.WAApplication;
import com.galsaza.model.ContentItem;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.teleal.cling.android.AndroidUpnpService;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UDAServiceType;
import org.jupnp.support.model.container.Container;
import org.lanvalia.mediaserver.utils.DIDLContentScanner;

public class FragTabMusicRemoteDetails extends FragTabLocBase {

    Device device;
    private View rootView;
    ListView listView;
    String title = "";
    DeviceServerDetailsAdapter adapter;
    private ImageView selectLine = null;
    Button moreButton;
    Button backButton;
    TextView titleView = null;
    View headerView;
    Handler handler = new Handler();
    private boolean titlePending;
    /**
     * Maps a container id to the list last shown for it, whose first element is that container's
     * header row; root is stored under "0", and browsing the same container again overwrites its
     * entry.
     */
    LinkedHashMap<String, List<ContentItem>> childrenCache = new LinkedHashMap<String, List<ContentItem>>();
    private Resources resources = null;

    public void setDevice(Device device) {
        this.device = device;
    }

    private boolean hasNoDevice() {
        return device == null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set to true here and never cleared in this class, so initViews writes the title on every
        // view creation.
        titlePending = true;
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("detailTitle");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is reused across view recreation and detached from any old parent, because
        // a view that already has a parent cannot be attached again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_music_folder_playing_details, null);
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        initViews();
        bindListeners();

        loadData();

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("detailTitle", title);
    }

    private void updateTitle(boolean first) {
        titleView.setText(title.toUpperCase());
    }

    @Override
    public void initViews() {

        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        selectLine = (ImageView) rootView.findViewById(R.id.tv_select_line);

        listView = (ListView) rootView.findViewById(R.id.vlist);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);

        ViewUtils.styleViews((ViewGroup) rootView);

        if (titlePending) {
            updateTitle(true);
        }
        initPageView(rootView);

        selectLine.setVisibility(View.VISIBLE);

        adapter = new DeviceServerDetailsAdapter(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);

        // Called from initViews, so each view creation browses the root again and replaces the "0"
        // cache entry.
        loadRootContent();
    }

    @Override
    public void bindListeners() {
        listView.setLongClickable(false);
        registerListView(listView);

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(FragTabMusicRemoteDetails.this.getActivity());
            }
        });

        listView.setOnItemClickListener(itemClickListener);
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final ContentItem item = adapter.getItem(position);
            // A non-null container marks a header row opened at the setContainer call below. For
            // example, opening A (id "5", parent "0") caches [A, children...] under "5"; tapping A
            // again shows the list cached under "0".
            Container cr = item.getContainer();
            if (cr != null) {
                List<ContentItem> items = childrenCache.get(cr.getParentID());
                // Clearing the marker lets the row act as an ordinary container again in the
                // parent list, so a later tap browses it anew.
                item.setContainer(null);
                adapter.clear();
                adapter.addAll(items);
                adapter.notifyDataSetChanged();
            } else if (item.isContainerItem()) {
                final Container c = item.getItem();
                // Id "0" is skipped, so the root row is never browsed again from here.
                if (!c.getId().equals("0")) {
                    // The row is marked as a header before the service checks, so the mark stays
                    // even when the browse returns early.
                    item.setContainer(c);
                    AndroidUpnpService upnpService = WAApplication.instance.upnpService;
                    if (upnpService == null) {
                        LogHelper.appLogger.log("MUZO-UI", "Line:262 Music Remote upnpService Null.");
                        return;
                    }
                    final Service service = item.getService();
                    if (service == null) {
                        LogHelper.appLogger.log("MUZO-UI", "Line:270 Music Remote service Null.");
                        return;
                    }
                    upnpService.getControlPoint().execute(new org.teleal.cling.support.contentdirectory.callback.ContentBrowseActionCallback(service, c) {

                        @Override
                        public void receivedItems(final ArrayList<ContentItem> list) {
                            for (ContentItem ci : list) {
                                DIDLContentScanner.getAlbumArtUri(ci.getItem());
                            }
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    adapter.clear();
                                    // The tapped row goes to index 0 as the header, and the same
                                    // list, header included, is cached under the container's id.
                                    list.add(0, item);
                                    adapter.addAll(list);
                                    adapter.notifyDataSetChanged();
                                    childrenCache.put(c.getId(), list);
                                }
                            });

                        }
                    });
                }
            }
        }
    };

    private void loadRootContent() {
        if (hasNoDevice()) {
            LogHelper.appLogger.log("MUZO-UI", "Music Remote Media Server Null.");
            return;
        }
        // Looks up the device's ContentDirectory service by its UDA service type; without it there
        // is nothing to browse.
        final Service service = device.findService(new UDAServiceType("ContentDirectory"));
        if (service == null) {
            LogHelper.appLogger.log("MUZO-UI", "Music Remote ContentDirectory service Null.");
            return;
        }
        AndroidUpnpService upnpService = WAApplication.instance.upnpService;
        if (upnpService == null) {
            LogHelper.appLogger.log("MUZO-UI", "Music Remote UpnpServer Null.");
            return;
        }

        final Container rootContainer = createRootContainer(service);
        if (rootContainer == null) {
            LogHelper.appLogger.log("MUZO-UI", "Music Remote RootContainer Null.");
            return;
        }
        upnpService.getControlPoint().execute(new org.teleal.cling.support.contentdirectory.callback.ContentBrowseActionCallback(service, rootContainer) {

            @Override
            public void receivedItems(final ArrayList<ContentItem> list) {
                for (ContentItem ci : list) {
                    DIDLContentScanner.getAlbumArtUri(ci.getItem());
                }
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        adapter.clear();
                        // A new root row is put first and the list is cached under "0", so headers
                        // of direct children (parent id "0") lead back to this list.
                        list.add(0, new ContentItem(rootContainer, service, true));
                        adapter.addAll(list);
                        adapter.notifyDataSetChanged();
                        childrenCache.put("0", list);
                    }
                });
            }
        });

    }

    /**
     * Creates the root container ("0") used to browse the given service.
     *
     * @param service The service that will be used to browse the root container.
     * @return The root container.
     */
    protected Container createRootContainer(Service service) {
        Container rootContainer = new Container();
        rootContainer.setId("0");
        rootContainer.setTitle("Content Directory on " + service.getDevice().getDisplayString()); // A hint of the service name
        return rootContainer;
    }

    @Override
    public void loadData() {
        // Loading happens in initViews through loadRootContent; this only calls onDataLoaded,
        // which is empty.
        onDataLoaded();
    }

    private void onDataLoaded() {

    }

}
