/*
 * Shows a grid of live radio stations grouped by category, with a drop-down popup for switching
 * category. The category list comes from a cache or from an asynchronous load. Once it is present,
 * showSelectedSource builds the name list and selects index 0, and selectSource fetches that
 * category's stations into the grid adapter. Tapping a station cell either hands it to the alarm
 * picker or builds a playback source and starts it. Tapping a cover opens the options dialog,
 * whose primary and secondary actions delete or add the station. sourceNames, sources and
 * selectedIndex are shared by the popup, the loader callbacks and selectSource, and are read with
 * the same index.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRGridView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.adapter.iheartradio.AlbumGridAdapter;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter.AlbumClickCallback;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter.ItemClickCallback;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.CustomRadioSource;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioItem;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.rhapsody.popup.SourcePopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The base class supplies rootView, gridView, itemInfo, alarmMode, deviceUuid, optionsDialog,
 * resources and handler, along with the loading and empty-view helpers; none of these is declared
 * here. This class adds view setup, listeners and the station actions on top of them.
 */
public class IHeartRadioLiveRadio extends IHeartRadioBase {
    private Button backButton = null;
    private Button searchButton = null;
    private TextView titleView = null;

    private RelativeLayout sourceLayout = null;
    private TextView typeText = null;
    private ImageView arrowIcon = null;
    private SourcePopupWindow sourcePopup = null;

    View headerView;
    View overlayView;
    private RelativeLayout contentLayout = null;

    /**
     * sourceNames is derived from sources by toSourceNames and is what the popup lists.
     * selectedIndex indexes both lists. The station callbacks compare each reply against
     * sourceNames.get(selectedIndex) to tell whether it is for the category currently shown.
     */
    private List<String> sourceNames = null;
    private List<CustomRadioSource> sources = null;
    private List<IHeartRadioItem> albums = null;
    private AlbumGridAdapter albumAdapter = null;
    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and wired only once. Later calls return the same rootView, so the
        // grid, the popup and the loaded data are kept when the fragment is shown again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_liveradio, null);
            initViews();
            setListeners();
            initData();
            initPageView(rootView);
        }
        return rootView;
    }

    @Override
    public void initViews() {
        headerView = rootView.findViewById(R.id.vheader);

        backButton = (Button) rootView.findViewById(R.id.vback);

        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Live_Radio").toUpperCase());

        searchButton = (Button) rootView.findViewById(R.id.vmore);
        searchButton.setBackgroundResource(R.drawable.select_icon_navigation_search);
        searchButton.setVisibility(View.VISIBLE);

        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));

        sourceLayout = (RelativeLayout) rootView.findViewById(R.id.pull_down);
        typeText = (TextView) rootView.findViewById(R.id.type);
        typeText.setTextColor(Color.WHITE);
        arrowIcon = (ImageView) rootView.findViewById(R.id.iv_arrow);
        contentLayout = (RelativeLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);

        overlayView = rootView.findViewById(R.id.view_forground);
        overlayView.setVisibility(View.GONE);

        // The adapter is created here, before setListeners runs, because that method attaches the
        // click callbacks to it.
        albumAdapter = new AlbumGridAdapter(this);
        albumAdapter.setAlarmMode(alarmMode);
        gridView.setAdapter(albumAdapter);

        // This must come after typeText is looked up. With a cached category list it calls
        // selectSource straight away, and selectSource writes the category name into typeText.
        loadSources();
    }

    @Override
    public void setListeners() {
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IHeartRadioSearch searchFragment = new IHeartRadioSearch();
                searchFragment.setItemInfo(itemInfo);
                replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), searchFragment, true);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(itemInfo.getFragmentActivity());
            }
        });

        // The listeners are stored in fields and created only on the first call, so later
        // setListeners calls reuse the same instances.
        if (albumActionListener == null) {
            albumActionListener = new AlbumActionListener();
        }
        albumAdapter.setItemClickCallback(albumActionListener);

        if (albumClickListener == null) {
            albumClickListener = new AlbumClickListener();
        }
        albumAdapter.setAlbumClickCallback(albumClickListener);

        sourceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onClick(View v) {
                int popupX = sourceLayout.getLeft();
                int popupHeight = contentLayout.getHeight()*5/6;

                int [] location = new int[2];
                sourceLayout.getLocationOnScreen(location);
                int offsetY = location[1] + sourceLayout.getHeight();

                if (v == sourceLayout) {
                    // The popup is built on the first tap and reused after that. Its dismiss
                    // listener runs however the popup is closed: it restores the header
                    // background, hides the overlay and turns the arrow back.
                    if (sourcePopup == null) {
                        sourcePopup = new SourcePopupWindow(getContext(), sourceLayout.getWidth(), contentLayout.getHeight()*5/6);
                        sourcePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            @Override
                            public void onDismiss() {
                                sourceLayout.setBackgroundResource(R.drawable.icon_libg_f);
                                overlayView.setVisibility(View.GONE);
                                animateArrow(false);
                            }
                        });
                        sourcePopup.setItems(sourceNames);
                        sourcePopup.setSelectedIndex(0);
                        sourcePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The row position is reduced by one before use. A tap at position
                                // 3 therefore means category 2, and a tap at position 0 gives -1,
                                // which fails the range check below and leaves the popup open.
                                position--;

                                // Choosing the category that is already shown only closes the
                                // popup; its stations are not reloaded.
                                if (selectedIndex == position) {
                                    sourcePopup.setSelectedIndex(position);
                                    sourcePopup.dismiss();
                                    return;
                                }

                                if ((position >= 0) && (position < sources.size())) {
                                    selectSource(position);
                                    sourcePopup.setSelectedIndex(position);
                                    sourcePopup.dismiss();
                                }

                            }
                        });
                    }
                    // Each tap toggles the popup. A closed popup is refreshed with the current
                    // names and selection, shown below the header, and the overlay is made
                    // visible. An open popup is dismissed.
                    if (!sourcePopup.isShowing()) {
                        overlayView.setVisibility(View.VISIBLE);
                        sourcePopup.setItems(sourceNames);
                        sourcePopup.setSelectedIndex(selectedIndex);
                        sourcePopup.showAsDropDown(sourceLayout, 0, 0, 0);
                        sourceLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
                        animateArrow(true);
                    } else {
                        overlayView.setVisibility(View.GONE);
                        sourcePopup.dismiss();
                    }
                }
            }
        });
    }

    /**
     * Rotates the arrow about its centre for 100 ms: from 0 to 180 degrees when opening and from
     * 180 to 360 when closing. An open-and-close cycle therefore ends on a full turn, and
     * setFillAfter keeps the end angle after the animation finishes.
     */
    private void animateArrow (boolean shouldRotateUp) {
        RotateAnimation rotateAnimation = shouldRotateUp ?
                new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,  0.5f):
                new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(100);
        rotateAnimation.setFillAfter(true);
        arrowIcon.startAnimation(rotateAnimation);
    }

    @Override
    public void initData() {
        super.initData();
    }

    private StationsCallback stationsCallback = null;
    private StationAlbumsCallback stationAlbumsCallback = null;
    private AlbumActionListener albumActionListener = null;
    /**
     * Handles a tap on a station cell. In alarm mode the station goes to the alarm picker. If the
     * station is already the current one, only the views are hidden. Otherwise a radio source is
     * built from the item and playback starts.
     */
    class AlbumActionListener implements ItemClickCallback<IHeartRadioItem> {
        @Override
        public void onItemClick(int pos, List<IHeartRadioItem> itemList) {
            IHeartRadioItem item = itemList.get(pos);
            if (item == null)
                return;

            if (alarmMode) {
                addToAlarm(item);
                return;
            }

            if (isCurrentStation(item.id)) {
                setViewsVisible(false);
                return;
            }

            SourceItemBase si = new SourceItemBase();
            si.Name = item.name;
            si.Source = "iHeartRadio";
            // The stream URL is the station URL format with the item id filled in.
            si.SearchUrl = String.format(IHeartRadioUrls.getStationUrlFormat(), item.id);
            si.isRadio = true;
            si.Quality = "0";
            si.hasMedia = false;
            NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();

            // The source is marked as logged in, with the user's name, only when the user info has
            // the msg Auto_Define. A null user, a null msg or any other msg plays the station
            // logged out.
            if (userInfo != null && userInfo.msg != null && userInfo.msg.equals("Auto_Define")) {
                si.isLogin = 1;
                si.userID = userInfo.name;
            } else
                si.isLogin = 0;

            // Playback receives a one-entry list holding an empty AlbumInfo and index 0. The
            // station itself is carried in the source item.
            PlaybackService.play(si, Arrays.asList(new AlbumInfo()), 0);
            setViewsVisible(true);
        }
    }

    /**
     * Converts the item to album info, names it by its preset name and passes it to the alarm
     * picker. The cast of the host activity throws ClassCastException unless that activity is
     * AlarmMusicSelectActivity; the only caller here reaches this in alarm mode.
     */
    private void addToAlarm(IHeartRadioItem item) {
        AlbumInfo ai = IHeartRadioAlbumInfo.convert(item);
        AlarmMusicItem alarmItem = new AlarmMusicItem("", ai);
        String channel = ((IHeartRadioAlbumInfo)ai).presetName;
        alarmItem.setName(channel);
        AlarmMusicSelectActivity activity = (AlarmMusicSelectActivity)(itemInfo.getFragmentActivity());
        activity.selectAlbum(alarmItem);
    }

    /**
     * Receives the category list when the cache had none. A null or empty list hides the category
     * header and shows the no-results view. Otherwise the list replaces sources and the first
     * category is selected. A failure changes nothing.
     */
    class StationsCallback implements IHeartDataLoader.ListCallback<CustomRadioSource> {

        @Override
        public void onSuccess(List<CustomRadioSource> items, boolean hasMoreItems) {

            if (items == null || items.size() == 0) {
                sourceLayout.setVisibility(View.GONE);
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                return;
            }

            sourceLayout.setVisibility(View.VISIBLE);
            showEmptyView(rootView, false, null);

            sources = items;
            showSelectedSource();
        }

        @Override
        public void onFailure(Throwable error) {
        }
    }

    /**
     * Receives the stations of one category, keyed by the category name they were requested for. A
     * reply whose name no longer matches the name at selectedIndex belongs to an earlier selection
     * and is dropped.
     */
    class StationAlbumsCallback implements IHeartDataLoader.ItemsCallback<IHeartRadioItem, String> {
        public void onSuccess(String source, List<IHeartRadioItem> items, boolean hasMoreItems) {
            // outdated?
            if (!sourceNames.get(selectedIndex).equals(source))
                return;

            // An empty result clears both the adapter and albums, shows the no-results view and
            // closes the loading dialog. It is handled like a failure, except that no toast is
            // shown.
            if (items == null || items.size() == 0) {
                albumAdapter.setItems((List<IHeartRadioItem>)null);
                albums = null;
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                return;
            }

            albums = items;
            albumAdapter.setItems(albums);
            showEmptyView(rootView, false, null);
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }

        /**
         * Applies the same stale-reply check as onSuccess, then clears the grid and adds a failure
         * toast on top of the no-results view.
         */
        @Override
        public void onFailure(String source, Throwable error) {
            if (!sourceNames.get(selectedIndex).equals(source))
                return;

            albumAdapter.setItems((List<IHeartRadioItem>)null);
            albums = null;
            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    /**
     * Uses the cached category list when it has entries and selects the first category at once.
     * Otherwise it requests the list, and StationsCallback finishes the job when the list arrives.
     */
    private void loadSources() {
        sources = IHeartDataLoader.getCachedLiveCategories();

        if (sources == null || sources.size() == 0) {
            if (stationsCallback == null)
                stationsCallback = new StationsCallback();
            IHeartDataLoader.loadLiveCategories(false, stationsCallback);
            return;
        }

        showSelectedSource();
    }

    /**
     * Both callers reach this only with a non-empty sources list. toSourceNames returns null for
     * an empty list, and get(0) needs at least one entry.
     */
    private void showSelectedSource() {
        sourceNames = toSourceNames(sources);
        typeText.setText(sourceNames.get(0));
        selectSource(0);
    }

    /**
     * Null entries are skipped, so the name list is shorter than sources whenever an entry is
     * null.
     */
    private List<String> toSourceNames(List<CustomRadioSource> sources) {
        if (sources == null || sources.size() == 0)
            return null;

        List<String> result = new ArrayList<String>();
        for (int i=0; i<sources.size(); i++) {
            CustomRadioSource customRadioSource = sources.get(i);
            if (customRadioSource != null)
                result.add(customRadioSource.name);
        }

        return result;
    }

    /**
     * An empty list or an out-of-range index is ignored. The index is stored before the request is
     * made, so the reply check in StationAlbumsCallback compares against this category. For
     * example, selectSource(2) on five categories stores 2, shows name 2 in the header and loads
     * the stations for sources.get(2).name.
     */
    private void selectSource(int i) {
        if (sources == null || sources.size() == 0)
            return;

        if (i < 0 || i >= sources.size())
            return;

        selectedIndex = i;
        typeText.setText(sourceNames.get(selectedIndex));
        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000);
        if (stationAlbumsCallback == null)
            stationAlbumsCallback = new StationAlbumsCallback();
        IHeartDataLoader.loadLiveStations(sources.get(i).name, true, stationAlbumsCallback);
    }

    AlbumClickListener albumClickListener = null;
    /**
     * Handles a tap on a station cover. The whole list is converted to album infos for the options
     * dialog, with pos marking the tapped entry. The add or delete option is then chosen from the
     * cached stations, and the station list is reloaded in the background to refresh that choice.
     */
    class AlbumClickListener implements AlbumClickCallback<IHeartRadioItem> {
        @Override
        public void onAlbumClick(int pos, List<IHeartRadioItem> items) {
            List<AlbumInfo> albumInfoList = new ArrayList<AlbumInfo>();
            for (int i=0; i<items.size(); i++)
                albumInfoList.add(IHeartRadioAlbumInfo.convert(items.get(i)));
            showTrackList(albumInfoList, pos);

            IHeartRadioItem item = items.get(pos);
            updateLiveState(item);

            loadAlbums(item);
            refreshVisibility();
            showOptionsDialog(contentLayout);
        }
    }

    /**
     * Requests up to 999 stations for this device, starting at offset 0. When they arrive, the
     * live state is recomputed and the dialog is shown again, unless the dialog exists and is no
     * longer showing. A failure changes nothing.
     */
    private void loadAlbums(IHeartRadioItem liveItem) {
        // reload the station list of the category, then refresh the live state of the item
        final IHeartRadioItem item = liveItem;
        int offset = 0;
        IHeartDataLoader.loadStations(deviceUuid, 999, offset, false, new IHeartDataLoader.ListCallback() {
            @Override
            public void onSuccess(List items, boolean hasMoreItems) {
                if (optionsDialog != null && !optionsDialog.isShowing())
                    return;

                updateLiveState(item);
                showOptionsDialog(contentLayout);
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    // shows option 0 when the live item is in the cached station list of the category, option 1 otherwise
    private void updateLiveState(IHeartRadioItem liveItem) {
        // With no cached stations the item cannot be among them, so option 1 is shown and option 0
        // is hidden.
        List<IHeartRadioLiveItem> liveData = IHeartDataLoader.getCachedStations(deviceUuid);

        if (liveData == null || liveData.size() == 0) {
            setViewsVisible(false, 0);
            setViewsVisible(true, 1);
            return;
        }

        IHeartRadioItem item = liveItem;
        boolean playing = false;

        // The item counts as present when its type contains LIVE, compared case-insensitively, and
        // some cached station has the same id. For example, an item of type live with id 42
        // matches a cached station whose id is 42.
        for (int i=0; i<liveData.size(); i++) {
            IHeartRadioLiveItem target = liveData.get(i);

            String targetType = item.type.toUpperCase();
            if (targetType.contains("LIVE") && target.type.toUpperCase().contains("") && item.id.equals(target.id)) {
                playing = true;
                break;
            }
        }

        setViewsVisible(playing, 0);
        setViewsVisible(!playing, 1);
    }

    @Override
    public void onSecondaryMenuAction() {
        // Adds the station selected in the options dialog. An item that is not an
        // IHeartRadioAlbumInfo returns before any indicator appears. An item without a live radio
        // item closes the indicator that was just opened.
        if (!isReady()) return;

        AlbumInfo item = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (item == null || !(item instanceof IHeartRadioAlbumInfo)) return;

        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000);
        IHeartRadioAlbumInfo _item = (IHeartRadioAlbumInfo)item;
        if (_item.LiveRadioItem != null) {
            if (addCallback == null)
                addCallback = new AddStationCallback();
            IHeartDataLoader.addStation(_item.LiveRadioItem.id, addCallback);
        } else {
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }
    }

    @Override
    public void onPrimaryMenuAction() {
        // Works like the secondary action but removes the selected station, passing an empty first
        // argument to removeStation.
        if (!isReady()) return;

        AlbumInfo item = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (item == null || !(item instanceof IHeartRadioAlbumInfo)) return;

        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000);
        IHeartRadioAlbumInfo _item = (IHeartRadioAlbumInfo)item;
        if (_item.LiveRadioItem != null) {
            if (deleteCallback == null)
                deleteCallback = new DeleteStationCallback();
            IHeartDataLoader.removeStation("", _item.LiveRadioItem.id, deleteCallback);
        } else {
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            MessageMenuObject obj = (MessageMenuObject) data;

            if (obj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                // The adapter redraw on a fragment-hide message is posted through the handler, so
                // it runs on the handler's thread rather than on the notifier's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (albumAdapter != null)
                            albumAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }
}
