/*
 * Shows iHeartRadio custom-radio content: a dropdown of radio sources and a grid of radio items
 * for the selected source. onCreateView builds the page once; initViews creates the adapter and
 * calls setPullToRefreshMode, which takes the sources from the loader cache or requests them, and
 * both paths end in selectSource(0). selectSource starts an item load, and RadioItemsCallback
 * drops any reply whose id no longer matches sourceItems[selectedIndex], fills the grid, then adds
 * artist names from the cache and, for network data, one name request per item. Tapping an item
 * plays an artist station or picks alarm music; tapping its album opens an options dialog whose
 * primary and secondary actions delete or create a station.
 */
package com.galsaza.view.pagesmsccontent.newiheartradio.test_newiheartradio;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.galsaza.action.iheartradio.IHeartRadioUserManager;
import com.galsaza.action.iheartradio.api.IHeartDataLoader;
import com.galsaza.action.iheartradio.api.IHeartRadioUrls;
import com.galsaza.adapter.iheartradio.IHeartRadioBaseAdapter;
import com.galsaza.adapter.iheartradio.RadioItemAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.newiheartradio.NIHeartRadioGetUserInfoItem;
import com.galsaza.model.newiheartradio.model.CustomRadioSource;
import com.galsaza.model.newiheartradio.model.IHeartRadioAlbumInfo;
import com.galsaza.model.newiheartradio.model.IHeartRadioLiveItem;
import com.galsaza.model.newiheartradio.model.RadioItem2;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.StringUtils;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.rhapsody.popup.SourcePopupWindow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * Uses inherited state such as rootView, gridView, itemInfo, alarmMode, deviceUuid and
 * optionsDialog, so the init methods run only after the base class has set these.
 */
public class IHeartRadioCustomRadio extends IHeartRadioBase {
    View headerView;
    private Button backButton = null;
    private Button moreButton = null;
    private TextView titleView = null;
    private RelativeLayout pullDownLayout = null;
    private TextView typeView = null;
    private ImageView arrowView = null;

    /**
     * Built on the first tap of the pull-down and kept, so its listeners are attached once and
     * later taps only refresh its items and selection.
     */
    private SourcePopupWindow dropdownWindow = null;

    private RelativeLayout contentLayout = null;
    View foregroundView;

    /**
     * Dropdown labels built from sourceItems by convertToNames; selectedIndex is used to index
     * both lists.
     */
    private List<String> sourceNames = null;
    private List<CustomRadioSource> sourceItems = null;

    /**
     * The loader callbacks are created on first use and reused, so every later load reports to the
     * same instance.
     */
    SourceListCallback sourceListCallback = null;
    RadioItemsCallback radioItemsCallback = null;
    ArtistNameCallback artistNameCallback = null;

    ItemActionHandler itemActionHandler = null;
    SourceItemSelectHandler itemSelectHandler = null;

    private RadioItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates and initializes only once; later calls return the same rootView, so the list,
        // selection and listeners survive being re-attached.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_niheartradio_liveradio, null);
            initViews();
            initListeners();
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
        titleView.setText(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Custom_Radio").toUpperCase());
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setBackgroundResource(R.drawable.select_icon_navigation_search);

        // Side padding and horizontal spacing use the same width_20 dimension, so columns are
        // spaced as far apart as the grid is from the edges.
        gridView = (PTRGridView) rootView.findViewById(R.id.vgrid);
        gridView.setPadding(resources.getDimensionPixelSize(R.dimen.width_20), 0, resources.getDimensionPixelSize(R.dimen.width_20), 0);
        gridView.getRefreshableView().setVerticalSpacing(0);
        gridView.getRefreshableView().setHorizontalSpacing(resources.getDimensionPixelSize(R.dimen.width_20));

        pullDownLayout = (RelativeLayout) rootView.findViewById(R.id.pull_down);
        typeView = (TextView) rootView.findViewById(R.id.type);
        typeView.setTextColor(Color.WHITE);
        arrowView = (ImageView) rootView.findViewById(R.id.iv_arrow);

        // This layout's height sizes the dropdown popup, so it must be laid out before the
        // pull-down is tapped.
        contentLayout = (RelativeLayout) rootView.findViewById(com.jaltalor.platform.R.id.layout_content);

        // Overlay shown only while the dropdown is open and hidden again when it is dismissed.
        foregroundView = rootView.findViewById(R.id.view_forground);
        foregroundView.setVisibility(View.GONE);
        // The adapter must exist before initListeners runs, because that method attaches the click
        // callbacks to it.
        adapter = new RadioItemAdapter(this);
        adapter.setAlarmMode(alarmMode);

        gridView.setAdapter(adapter);

        // Starts loading the source list; with cached sources this already calls selectSource(0)
        // before initListeners has attached the item callbacks.
        setPullToRefreshMode();
    }

    @Override
    public void initListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // The search page receives the same itemInfo, so it opens in the same activity and
                // fragment container.
                IHeartRadioSearch search = new IHeartRadioSearch();
                search.setItemInfo(itemInfo);
                replaceFragment(itemInfo.getFragmentActivity(), itemInfo.getFragId(), search, true);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                FragmentSwitcher.popBackStack(itemInfo.getFragmentActivity());
            }
        });

        // Handlers are kept across calls, so running initListeners again reuses them instead of
        // creating new ones.
        if(itemActionHandler==null){
            itemActionHandler = new ItemActionHandler();
        }
        adapter.setItemClickCallback(itemActionHandler);

        if(itemSelectHandler==null){
            itemSelectHandler = new SourceItemSelectHandler();
        }
        adapter.setAlbumClickCallback(itemSelectHandler);


        pullDownLayout.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onClick(View view) {
                int left = pullDownLayout.getLeft();
                int popupHeight = contentLayout.getHeight() * 5 / 6;
                int[] location = new int[2];
                pullDownLayout.getLocationOnScreen(location);
                int _y = location[1];
                int y = _y + pullDownLayout.getHeight();

                if (view == pullDownLayout) {
                    if (dropdownWindow == null) {
                        // The popup is as wide as the pull-down and five sixths of the content
                        // height; for example, a 1200 px content area gives a 1000 px popup.
                        dropdownWindow = new SourcePopupWindow(itemInfo.getFragmentActivity(), pullDownLayout.getWidth(),
                                contentLayout.getHeight() * 5 / 6);
                        // Closing the popup in any way, whether by selection, an outside tap or a
                        // second tap on the pull-down, restores the collapsed look and turns the
                        // arrow back.
                        dropdownWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                            public void onDismiss() {
                                pullDownLayout.setBackgroundResource(R.drawable.icon_libg_f);
                                foregroundView.setVisibility(View.GONE);
                                animateArrow(false);
                            }
                        });

                        dropdownWindow.setItems(sourceNames);
                        dropdownWindow.setSelectedIndex(0);

                        dropdownWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                // The list position is one higher than the sourceItems index:
                                // position 3 selects source 2, and position 0 becomes -1, which
                                // the bounds check below rejects.
                                position = position - 1;
                                // Picking the source already shown only closes the popup and does
                                // not reload its items.
                                if (selectedIndex == position) {
                                    dropdownWindow.setSelectedIndex(position);
                                    dropdownWindow.dismiss();
                                    return;
                                }

                                if (position < 0 || position >= sourceItems.size())
                                    return;

                                dropdownWindow.setSelectedIndex(position);
                                dropdownWindow.dismiss();

                                selectSource(position);
                            }
                        });
                    }

                    // Each tap toggles the popup; before it opens, the items and the highlighted
                    // row are refreshed from sourceNames and selectedIndex, so it reflects sources
                    // that have loaded since.
                    if (!dropdownWindow.isShowing()) {
                        foregroundView.setVisibility(View.VISIBLE);
                        dropdownWindow.setItems(sourceNames);
                        dropdownWindow.setSelectedIndex(selectedIndex);
                        dropdownWindow.showAsDropDown(pullDownLayout, 0, 0, 0);
                        pullDownLayout.setBackgroundResource(R.drawable.sourcemanage_iheartliveradio_002);
                        animateArrow(true);
                    }
                    else {
                        foregroundView.setVisibility(View.GONE);
                        dropdownWindow.dismiss();
                    }
                }

            }
        });

    }

    /**
     * Opening turns the arrow 0 to 180 degrees about its centre and closing turns it 180 to 360,
     * each in 100 ms; fillAfter keeps the end angle, so the arrow stays flipped while the popup is
     * open.
     */
    private void animateArrow(boolean shouldRotateUp) {
        RotateAnimation anim = null;

        if (shouldRotateUp) {
            anim = new RotateAnimation(0f, 180f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        } else {
            anim = new RotateAnimation(180f, 360f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                    RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        }

        anim.setDuration(100);
        anim.setFillAfter(true);
        arrowView.startAnimation(anim);
    }

    @Override
    public void initData() {
        super.initData();
    }

    /**
     * Handles a tap on a grid item: in alarm mode it hands the item back as alarm music, otherwise
     * it may stop at the explicit-content dialog or at the current-station check, and only artist
     * items reach playback.
     */
    class ItemActionHandler implements IHeartRadioBaseAdapter.ItemClickCallback<RadioItem2>{
        @Override
        public void onItemClick(int position, List<RadioItem2> datas) {
            RadioItem2 item = datas.get(position);
            if (item == null) {
                return;
            }
            if (alarmMode) {
                setAlarmMusic(item);
                return;
            }

            NIHeartRadioGetUserInfoItem userInfo = IHeartRadioUserManager.getInstance().getUserInfo();
            if (userInfo != null) {
                // When the user info's customRadio flag is "0", the explicit-content dialog is
                // shown and nothing is played; with no user info, this check is skipped.
                if (userInfo.customRadio.equals("0")) {
                    showExplicitContentDialog();
                    return;
                }
            }

            // Tapping the station that is already playing only clears the busy state and does not
            // restart playback.
            if (isCurrentStation(item.id)) {
                showBusy(false);
                return;
            }

            // Item types are matched case-insensitively by substring, so any type containing
            // ARTIST plays; other types do nothing here.
            if (item.type.toUpperCase().contains("ARTIST")) {
                SourceItemBase source = new SourceItemBase();
                source.Name = item.name;
                source.Source = "iHeartRadio";
                // The playback URL is the artist-station template from IHeartRadioUrls with the
                // item id filled in by String.format.
                source.SearchUrl = String.format(IHeartRadioUrls.getArtistStationUrl(), item.id);
                source.isRadio = false;
                source.Quality = "0";
                source.hasMedia = false;
                NIHeartRadioGetUserInfoItem ui = IHeartRadioUserManager.getInstance().getUserInfo();
                // The login fields are set only when the user info message is "Auto_Define"; in
                // every other case, including missing user info, isLogin is 0 and no userID is
                // sent.
                if (ui != null && ui.msg != null && ui.msg.equals("Auto_Define")) {
                    source.isLogin = 1;
                    source.userID = ui.name;
                } else {
                    source.isLogin = 0;
                }

                AlbumInfo album = new AlbumInfo();
                // Playback is handed to PlaybackService with one empty AlbumInfo at index 0, and
                // the busy indicator stays on until the station state changes.
                PlaybackService.playSource(source, Arrays.asList(album), 0, new Object[0]);
                showBusy(true);
            }
        }
    }

    /**
     * Uses the cached source list when it is non-empty; otherwise it requests the list with the
     * no-refresh flag and lets SourceListCallback finish setup, so both paths end by selecting
     * source 0.
     */
    private void setPullToRefreshMode() {
        sourceItems = IHeartDataLoader.getCachedCustomRadioSources();
        if (sourceItems == null || sourceItems.size() == 0) {
            if (sourceListCallback == null)
                sourceListCallback = new SourceListCallback();
            IHeartDataLoader.loadCustomRadioSources(false, sourceListCallback);
        } else {
            sourceNames = convertToNames(sourceItems);
            typeView.setText(sourceNames.get(0));
            selectSource(0);
        }
    }

    /**
     * Returns null for a null or empty input and skips null entries, so the result can be shorter
     * than the input.
     */
    private List<String> convertToNames(List<CustomRadioSource> sources) {
        if (sources == null || sources.size() == 0) {
            return null;
        }
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sources.size(); i++) {
            CustomRadioSource source = sources.get(i);
            if (source != null) {
                names.add(source.name);
            }
        }
        return names;
    }

    /**
     * Starts at 0; the item callbacks compare reply ids against sourceItems[selectedIndex] to drop
     * replies for sources that are no longer selected.
     */
    private int selectedIndex;

    /**
     * Ignores missing sources or out-of-range indexes; otherwise it records the selection, updates
     * the label, shows a loading indicator and requests that source's items with the flag set to
     * true.
     */
    private void selectSource(int index) {
        if (sourceItems == null || sourceItems.size() == 0)
            return;

        if (index < 0 || index >= sourceItems.size())
            return;

        selectedIndex = index;
        typeView.setText(sourceNames.get(selectedIndex));
        showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Loading____"), true, 10000);
        if (radioItemsCallback == null) {
            radioItemsCallback = new RadioItemsCallback();
        }
        IHeartDataLoader.loadCustomRadioItems(sourceItems.get(index).id, true, radioItemsCallback);
    }


    /**
     * Empty names are ignored, and a failed lookup changes nothing, so the item keeps its missing
     * artist name.
     */
    class ArtistNameCallback implements IHeartDataLoader.ArtistNameCallbackBase<String> {
        public void onSuccess(String s, String name, boolean cached) {
            if (StringUtils.isEmpty(name))
                return;
            updateArtistName(s, name);
        }

        public void onFailure(Throwable throwable, String s) {

        }
    }

    /**
     * Converts every item to an AlbumInfo so the track list and options dialog see the whole grid
     * at the tapped position, then sets the add or delete state from the cached stations and
     * refreshes those stations.
     */
    class SourceItemSelectHandler implements IHeartRadioBaseAdapter.AlbumClickCallback<RadioItem2> {
        public void onAlbumClick(int position, List<RadioItem2> datas) {
            List<AlbumInfo> items = new ArrayList<>();
            for (int i = 0; i < datas.size(); i++) {
                items.add(IHeartRadioAlbumInfo.convert(datas.get(i)));
            }
            showTrackList(items, position);
            RadioItem2 item = datas.get(position);
            updateAddState(item);
            loadRadioItems(item);
            refreshVisibility();
            showOptionsDialog(contentLayout);
        }
    }

    /**
     * Both paths first check the reply's id against the current selection; for example, if the
     * user switches from source A to B before A's items arrive, A's reply no longer matches and is
     * dropped.
     */
    class RadioItemsCallback implements IHeartDataLoader.ItemsCallback<RadioItem2, String> {
        public void onSuccess(String id, List<RadioItem2> data, boolean fromCache) {
            if (!id.equals(sourceItems.get(selectedIndex).id))
                return;

            // An empty reply clears the grid and albums, shows the no-results view and closes the
            // loading dialog, the same as a failure but with no toast.
            if (data == null || data.size() == 0) {
                adapter.setData((List<RadioItem2>) null);
                albums = null;
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
                return;
            }

            // Cached artist names are filled in before setData, so the first render already shows
            // any names the loader has stored.
            albums = data;
            fetchArtistNames();

            adapter.setData(albums);

            // Per-item name requests are made only for network data, so a reply served from the
            // cache does not start them.
            if (!fromCache)
                fetchArtistInfo();
            showEmptyView(rootView, false, null);
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
        }

        /**
         * A failure clears the list, shows the no-results view, closes the loading dialog and
         * shows a failure toast.
         */
        public void onFailure(String id, Throwable throwable) {
            if (!id.equals(sourceItems.get(selectedIndex).id))
                return;

            adapter.setData((List<RadioItem2>) null);
            albums = null;
            showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
            WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            WAApplication.instance.showToast(itemInfo.getFragmentActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Fail"));
        }
    }

    class SourceListCallback implements IHeartDataLoader.ListCallback<CustomRadioSource> {
        /**
         * With no sources, the pull-down is hidden and only the no-results view is shown;
         * otherwise the pull-down is shown and source 0 is selected.
         */
        public void onSuccess(List<CustomRadioSource> items, boolean fromCache) {
            if (items == null || items.size() == 0) {
                pullDownLayout.setVisibility(View.GONE);
                showEmptyView(rootView, true, SkinStrings.getString(WAApplication.instance, 0, "iheartradio_No_results"));
                return;
            }

            pullDownLayout.setVisibility(View.VISIBLE);
            showEmptyView(rootView, false, null);

            sourceItems = items;
            sourceNames = convertToNames(sourceItems);
            typeView.setText(sourceNames.get(0));
            selectSource(0);
        }

        /**
         * A failed source load leaves the view as it was, with no message or retry.
         */
        public void onFailure(Throwable throwable) {

        }
    }

    /**
     * Items currently shown; the artist-name helpers change entries in place and push them to the
     * adapter, and it is null after an empty or failed load.
     */
    private List<RadioItem2> albums;

    /**
     * Fills in missing names for ARTIST-type items from the loader's artist-name cache only, with
     * no request, and writes each found name back into the same entry.
     */
    private void fetchArtistNames() {
        if (albums == null || albums.size() <= 0) {
            return;
        }

        for (int i = 0; i < albums.size(); i++) {
            RadioItem2 album = albums.get(i);
            if (album.type.toUpperCase().contains("ARTIST")) {
                if ((album.artistName == null) || (album.artistName.length() <= 0)) {
                    String artistName = IHeartDataLoader.getCachedArtistName(album.id);
                    if (!StringUtils.isEmpty(artistName)) {
                        album.artistName = artistName;
                        albums.set(i, album);
                    }
                }
            }
        }
    }

    /**
     * Starts one loadArtistName request for each ARTIST-type item that still has no name; each
     * reply goes through ArtistNameCallback to updateArtistName.
     */
    private void fetchArtistInfo() {
        if (albums == null || albums.size() <= 0) {
            return;
        }

        for (int i = 0; i < albums.size(); i++) {
            RadioItem2 album = albums.get(i);
            if (album.type.toUpperCase().contains("ARTIST")) {
                if ((album.artistName == null) || (album.artistName.length() <= 0)) {
                    if (artistNameCallback == null) {
                        artistNameCallback = new ArtistNameCallback();
                    }
                    IHeartDataLoader.loadArtistName(album.id, false, artistNameCallback);
                }
            }
        }
    }

    /**
     * Sets the name on every item whose id matches, including duplicates, then resets the adapter
     * data once for each reply.
     */
    private void updateArtistName(String artistId, String artistName) {
        if (albums == null || albums.size() == 0)
            return;
        for (int i = 0; i < albums.size(); i++) {
            RadioItem2 album = albums.get(i);
            if (album.id.equals(artistId)) {
                album.artistName = artistName;
                albums.set(i, album);
            }
        }
        adapter.setData(albums);
    }

    /**
     * Relies on IHeartRadioAlbumInfo.convert returning an IHeartRadioAlbumInfo for the presetName
     * cast, and on the host activity being an AlarmMusicSelectActivity.
     */
    private void setAlarmMusic(RadioItem2 media) {
        AlbumInfo album = IHeartRadioAlbumInfo.convert(media);
        AlarmMusicItem item = new AlarmMusicItem("", album);
        item.setName((((IHeartRadioAlbumInfo) album).presetName));
        ((AlarmMusicSelectActivity) itemInfo.getFragmentActivity()).selectAlbum(item);
    }

    /**
     * An artist item counts as added when a cached "my station" of ARTIST type has a contentId
     * equal to its id; view 0 is shown when it is added and view 1 when it is not, and with no
     * cached stations it is treated as not added.
     */
    private void updateAddState(RadioItem2 media) {
        List<IHeartRadioLiveItem> items = IHeartDataLoader.getCachedMyStations(deviceUuid);
        if (items == null || items.size() == 0) {
            setViewsVisible(false, 0);
            setViewsVisible(true, 1);
            return;
        }
        boolean isAdded = false;
        for (int i = 0; i < items.size(); i++) {
            IHeartRadioLiveItem item = items.get(i);
            if (media.type.toUpperCase().contains("ARTIST") && item.type.toUpperCase().contains("ARTIST")) {
                if (media.id.equals(item.contentId)) {
                    isAdded = true;
                    break;
                }
            }
        }
        setViewsVisible(isAdded, 0);
        setViewsVisible(!isAdded, 1);
    }

    private void loadRadioItems(final RadioItem2 item) {
        // Fetches up to 999 stations starting at offset 0; on success, the add or delete state is
        // recomputed and the dialog is shown again if it is still open or was never created.
        IHeartDataLoader.loadMyStations(deviceUuid, 999, 0, false, new IHeartDataLoader.ListCallback() {
            public void onSuccess(List data, boolean fromCache) {
                if (optionsDialog == null || optionsDialog.isShowing()) {
                    updateAddState(item);
                    showOptionsDialog(contentLayout);
                }
            }

            public void onFailure(Throwable throwable) {

            }
        });
    }

    /**
     添加当前选中的自定义电台
     **/
    @Override
    public void onSecondaryMenuAction() {
        // Adds a station for the item selected in the options dialog; without a CustomRadioItem it
        // only closes the loading indicator it just opened.
        if (!isReady()) {
            return;
        }

        // The selected entry is taken from the list the dialog was given in
        // SourceItemSelectHandler, at its selected position.
        AlbumInfo item = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (item != null && item instanceof IHeartRadioAlbumInfo) {
            showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Adding____"), true, 5000);
            IHeartRadioAlbumInfo radioInfo = (IHeartRadioAlbumInfo) item;
            if (radioInfo.CustomRadioItem != null) {
                if (createCallback == null) {
                    createCallback = new CreateStationCallback();
                }
                IHeartDataLoader.createStation(radioInfo.CustomRadioItem.id, null, null, createCallback);
            } else {
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            }
        }
    }

    /**
     删除当前选中的自定义电台
     **/
    @Override
    public void onPrimaryMenuAction() {
        // Deletes the station for the selected item; its station id is looked up from the item's
        // CustomRadioItem id, because the delete call takes a station id, not the content id.
        if (!isReady()) {
            return;
        }

        AlbumInfo item = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (item != null && item instanceof IHeartRadioAlbumInfo) {
            showLoadingIndicator(SkinStrings.getString(WAApplication.instance, 0, "iheartradio_Deleting____"), true, 5000);
            IHeartRadioAlbumInfo radioInfo = (IHeartRadioAlbumInfo) item;
            if (radioInfo.CustomRadioItem != null) {
                String stationId = findArtistStationId(radioInfo.CustomRadioItem.id);
                if (deleteCallback == null) {
                    deleteCallback = new DeleteStationCallback();
                }
                IHeartDataLoader.deleteStation("", stationId, deleteCallback);
            } else {
                WAApplication.instance.toggleLoadingDialog(itemInfo.getFragmentActivity(), false, null);
            }
        }
    }

    /**
     * When a fragment-hide message arrives, the adapter refresh is posted to the handler so it
     * runs after this call returns.
     */
    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data instanceof MessageMenuObject) {
            MessageMenuObject msg = (MessageMenuObject) data;
            if (msg.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }
}
