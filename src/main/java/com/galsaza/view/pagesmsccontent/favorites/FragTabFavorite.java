/*
 * Shows the favourite albums in a ListView under a header that holds a cover image, a play/pause
 * toggle and a preset button. Each time, the favourites are read again from
 * actionHelper.getAlbumsByFolder with one fixed folder key. reloadList calls refreshListState to
 * switch between the list and an empty view, set the header play icon and load the header image,
 * then installs a fresh adapter. A tapped row or the header button plays the favourites by
 * building a SourceItemBase and passing the rewritten album list to PlaybackService.playQueue.
 * Observer messages trigger reloads or skin changes.
 */
package com.galsaza.view.pagesmsccontent.favorites;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsabex.SkinStrings;
import com.utils.glide.BitmapLoadingListener;
import com.utils.glide.GlideMgtUtil;
import com.utils.glide.ImageLoadConfig;
import com.galsaza.AudioCast.R;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.AlbumInfoAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ActivityUtils;
import com.galsaza.utils.AlbumStore;
import com.galsaza.utils.ColorUtils;
import com.galsaza.view.pagesmsccontent.FragTabFavoriteBase;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;

import config.AppConfig;
import config.ThemeColors;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import com.galsaza.view.pagesmsccontent.coverloader.BackgroundImageLoader;

/**
 * The view setup in onCreateView must run before onActivityCreated calls reloadList, because every
 * list method uses the views that initViews finds.
 */
public class FragTabFavorite extends FragTabFavoriteBase {
    Button backButton;
    View emptyLayout;
    ListView listView;
    Button moreButton;
    TextView titleView;
    TextView emptyLabel = null;
    View headerView = null;
    ImageView headerBackground = null;
    ImageView playButton = null;
    ImageView presetButton = null;
    /**
     * Set from a skin string in initViews, shown upper-cased in the title bar and reused as the
     * preset title in openPresetMode.
     */
    String title = "";
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; update uses it to run reloadList there.
     */
    Handler handler = new Handler();
    private Resources resources = null;
    TextView emptyTextView = null;
    ImageView emptyImage = null;
    TextView emptyTip2 = null;
    TextView emptyTip3 = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ActivityUtils.cleanUp(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, so its root layout params are not resolved
        // against a container. initViews runs first because bindListeners and updateControls use
        // the views it looks up.
        this.rootView = inflater.inflate(R.layout.frag_menu_favorite, (ViewGroup) null);
        initViews();
        bindListeners();
        updateControls();
        return this.rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // List data loads only here, after onCreateView has set listView; until then reloadList
        // returns at once.
        reloadList();
    }

    @Override
    public void initViews() {
        this.resources = WAApplication.instance.getResources();
        this.listView = (ListView) this.rootView.findViewById(R.id.vlist);
        this.titleView = (TextView) this.rootView.findViewById(R.id.vtitle);
        this.backButton = (Button) this.rootView.findViewById(R.id.vback);
        this.moreButton = (Button) this.rootView.findViewById(R.id.vmore);
        this.emptyLayout = this.rootView.findViewById(R.id.emtpy_layout);
        this.emptyTextView = (TextView) this.rootView.findViewById(R.id.emtpy_textview);
        this.emptyLabel = (TextView) this.rootView.findViewById(R.id.id_lable_empty);
        this.emptyImage = (ImageView) this.rootView.findViewById(R.id.img_empty);
        this.title = SkinStrings.getString("favorite_Favorites");
        this.titleView.setText(this.title.toUpperCase());
        this.moreButton.setVisibility(View.INVISIBLE);
        initPageView(this.rootView);
        this.headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_favorite_head_layout, (ViewGroup) null);
        // The header spans the drawer width and is two fifths as tall: a menuDrawerWidth of 1000
        // gives a 1000 by 400 header.
        this.headerView.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, (WAApplication.instance.menuDrawerWidth * 2) / 5));
        this.headerBackground = (ImageView) this.headerView.findViewById(R.id.vhead_favorite_bg);
        this.playButton = (ImageView) this.headerView.findViewById(R.id.vplay);
        this.presetButton = (ImageView) this.headerView.findViewById(R.id.vpreset);
        this.emptyTip2 = (TextView) this.rootView.findViewById(R.id.emtpy_textview_tip2);
        // Both tips are rendered from HTML with an image getter, so images referenced in the tip
        // markup are drawn inline.
        this.emptyTip2.setText(Html.fromHtml(ColorUtils.getSecondTipHtml(), ColorUtils.getImageGetter(getActivity()), null));
        this.emptyTip3 = (TextView) this.rootView.findViewById(R.id.emtpy_textview_tip3);
        this.emptyTip3.setText(Html.fromHtml(ColorUtils.getThirdTipHtml(), ColorUtils.getImageGetter(getActivity()), null));
        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragTabFavorite.this.togglePlayback();
            }
        });
        this.presetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragTabFavorite.this.openPresetMode();
            }
        });
        // With a header in place, the ListView wraps any adapter set later in a
        // HeaderViewListAdapter, which is why the click and delete handlers unwrap it before
        // casting.
        this.listView.addHeaderView(this.headerView);
        // The empty message goes either to the shared empty layout or to the plain label, chosen
        // by AppConfig.useEmptyLayout; every empty-state update in this class makes the same
        // switch.
        if (AppConfig.useEmptyLayout) {
            setEmptyText(this.rootView, SkinStrings.getString("favorite_Favorites_is_empty_"));
        } else {
            this.emptyLabel.setText(SkinStrings.getString("favorite_Favorites_is_empty_"));
        }
    }

    @Override
    public void bindListeners() {
        this.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        initBackButton(this.backButton);
    }

    @Override
    public void updateControls() {
        // INVISIBLE keeps the preset button's space when the play button is centred, and GONE
        // removes it otherwise; presetEnabled then forces it to VISIBLE whichever branch ran.
        if (AppConfig.centerPlayButton) {
            this.presetButton.setVisibility(View.INVISIBLE);
        } else {
            this.presetButton.setVisibility(View.GONE);
        }
        if (AppConfig.presetEnabled) {
            this.presetButton.setVisibility(View.VISIBLE);
        }
        if (AppConfig.centerPlayButton && this.playButton != null) {
            // Centre the play button in the header
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) this.playButton.getLayoutParams();
            // A rule added with anchor 0 is cleared, so the two calls after the centring rule
            // remove any positioning the existing layout params carried.
            param.addRule(13);
            param.addRule(12, 0);
            param.addRule(0, 0);
            this.playButton.setLayoutParams(param);
        }
        // updateTheme reads rootView and emptyLabel, so it needs initViews to have run first.
        updateTheme();
    }

    private void updateTheme() {
        RelativeLayout topRoot = (RelativeLayout) this.rootView.findViewById(R.id.vcontent);
        topRoot.setBackgroundColor(ThemeColors.colorContentBg);
        this.emptyLabel.setTextColor(ThemeColors.colorOverlay);
        if (this.emptyLayout != null) {
            this.emptyLayout.setBackgroundColor(ThemeColors.colorContentBg);
        }
        if (this.emptyTextView != null) {
            this.emptyTextView.setTextColor(ThemeColors.colorOverlay);
        }
        int color = ThemeColors.colorSecondary;
        // The empty-state icon is the favourite drawable tinted with the theme's secondary colour.
        Drawable icon = SkinStrings.tintDrawable(WAApplication.instance, SkinStrings.loadDrawable(WAApplication.instance, 0, "sourcemanage_favourite_001_an"), color);
        if (this.emptyImage != null) {
            this.emptyImage.setImageDrawable(icon);
        }
    }

    private AlbumInfoAdapter createAdapter() {
        // Reads the favourites afresh; the empty-state switch below repeats the one in
        // refreshListState, which reloadList calls just before this.
        List<AlbumInfo> listInfos = actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default");
        if (listInfos.size() == 0) {
            if (AppConfig.useEmptyLayout) {
                setEmptyVisible(this.rootView, true);
            } else {
                this.emptyLabel.setVisibility(View.VISIBLE);
            }
        } else if (AppConfig.useEmptyLayout) {
            setEmptyVisible(this.rootView, false);
        } else {
            this.emptyLabel.setVisibility(View.GONE);
        }
        AlbumInfoAdapter albumAdapter = new AlbumInfoAdapter(getActivity());
        albumAdapter.setDisplayType(AlbumInfoAdapter.ViewDisplayType.TYPE_THIRD);
        albumAdapter.setData(listInfos);
        // The more menu is given the list and position so that a later delete can remove the
        // chosen entry. Entries whose source type contains Ximalaya hide the add-to-playlist and
        // add-to-preset options.
        albumAdapter.setOnMoreClickListener(new AlbumInfoAdapter.OnMoreClickListener() {
            @Override
            public void onMoreClick(int position, List<AlbumInfo> data) {
                FragTabFavorite.this.setMoreMenuData(data, position);
                FragTabFavorite.this.setDeleteOptionVisible(true);
                FragTabFavorite.this.prepareMoreMenu();
                if (data.get(position).getSourceType().contains("Ximalaya")) {
                    FragTabFavorite.this.setAddToPlaylistVisible(false);
                    FragTabFavorite.this.setAddToPresetVisible(false);
                } else {
                    FragTabFavorite.this.setAddToPlaylistVisible(true);
                    FragTabFavorite.this.setAddToPresetVisible(true);
                }
                FragTabFavorite.this.showMoreMenu(FragTabFavorite.this.listView);
            }
        });
        albumAdapter.setOnItemClickListener(new AlbumInfoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> data) {
                AlbumInfoAdapter adapter;
                // Because of the header, the ListView returns a HeaderViewListAdapter, and the
                // AlbumInfoAdapter is taken from getWrappedAdapter; the else branch covers a list
                // without headers.
                if (FragTabFavorite.this.listView.getAdapter() instanceof HeaderViewListAdapter) {
                    adapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) FragTabFavorite.this.listView.getAdapter()).getWrappedAdapter();
                } else {
                    adapter = (AlbumInfoAdapter) FragTabFavorite.this.listView.getAdapter();
                }
                List<AlbumInfo> lsTemp = adapter.getData();
                List<AlbumInfo> lsModified = AlbumStore.rewriteLocalUris(lsTemp);
                SourceItemBase sb = new SourceItemBase();
                // The adapter's whole list is queued, and position chooses the starting track; the
                // name is MyFavouriteQueue followed by the current local formatted time.
                sb.Name = "MyFavouriteQueue" + PresetModeItem.getLocalFormatTime();
                sb.Source = "MyFavouriteQueue";
                sb.SearchUrl = "";
                sb.isRadio = false;
                PlaybackService.playQueue(sb, lsModified, position, new Object[0]);
                FragTabFavorite.this.showPlayView();
            }
        });
        return albumAdapter;
    }

    @Override
    protected void setEmptyVisible(View rootView, boolean isShow) {
        View empty;
        // Returns quietly when there is no root view or the layout has no empty view, so callers
        // need no null checks of their own.
        if (rootView == null || (empty = rootView.findViewById(R.id.emtpy_layout)) == null) {
            return;
        }
        if (isShow) {
            empty.setVisibility(View.VISIBLE);
        } else {
            empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemDeleted() {
        super.onItemDeleted();
        AlbumInfoAdapter adapter;
        // The adapter is unwrapped from the header wrapper the same way the item click handler
        // does it.
        if (this.listView.getAdapter() instanceof HeaderViewListAdapter) {
            adapter = (AlbumInfoAdapter) ((HeaderViewListAdapter) this.listView.getAdapter()).getWrappedAdapter();
        } else {
            adapter = (AlbumInfoAdapter) this.listView.getAdapter();
        }
        // Drop the deleted entry from the menu's list before refreshing
        moreMenuData.albumList.remove(moreMenuData.albumInfo);
        // refreshListState reads the favourites again to update the empty state, header icon and
        // image; notifyDataSetChanged then redraws the adapter's rows.
        refreshListState();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only a TYPE_FRAGMENT_HIDE menu message reloads the list, and a skin-changed event calls
        // onSkinChanged; any other data is ignored.
        if (data instanceof MessageMenuObject) {
            MessageMenuType type = ((MessageMenuObject) data).getType();
            if (type == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (this.handler == null) {
                    return;
                }
                // The reload is posted so it runs on the handler's thread rather than on the
                // notifying thread.
                this.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragTabFavorite.this.reloadList();
                    }
                });
            }
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    /**
     * Matches the current track to a favourite by playUri, whereas isCurrentInFavorites compares
     * artist, album and title. On a match the header shows the device's DLNA status; with no match
     * or an empty list it shows STOPPED, and with no current device nothing changes. The
     * favourites are fetched again for every loop test and comparison.
     */
    public void refreshPlayStatus() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        boolean isCurrentInFavorites = false;
        int n = 0;
        while (true) {
            if (n >= actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default").size()) {
                break;
            } else if (!deviceInfoExt.albumInfo.playUri.equals(actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default").get(n).playUri)) {
                n++;
            } else {
                isCurrentInFavorites = true;
                break;
            }
        }
        if (isCurrentInFavorites) {
            String sps = deviceInfoExt.getDlnaPlayStatus();
            showPlayStatus(sps);
            return;
        }
        showPlayStatus("STOPPED");
    }

    public void reloadList() {
        // Returns early when the fragment is detached from an activity, or before onCreateView has
        // found listView.
        if (getActivity() == null) {
            return;
        }
        if (this.listView == null) {
            return;
        }
        // The empty state and header are refreshed first; then a new adapter, which reads the
        // favourites again, replaces the old one.
        refreshListState();
        AlbumInfoAdapter adapter = createAdapter();
        this.listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        this.listView.postInvalidate();
    }

    private void showPlayStatus(String status) {
        if (this.headerView == null) {
            return;
        }
        // STOPPED and PAUSED_PLAYBACK both show the pause drawable, and PLAYING shows the play
        // drawable; any other status leaves the icon as it was.
        if (status.equals("STOPPED")) {
            this.playButton.setImageResource(R.drawable.select_icon_mymusic_pause);
        } else if (status.equals("PLAYING")) {
            this.playButton.setImageResource(R.drawable.select_icon_mymusic_play);
        } else if (status.equals("PAUSED_PLAYBACK")) {
            this.playButton.setImageResource(R.drawable.select_icon_mymusic_pause);
        }
    }

    private void refreshListState() {
        List<AlbumInfo> listInfos = actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default");
        if (listInfos.size() == 0) {
            if (AppConfig.useEmptyLayout) {
                setEmptyVisible(this.rootView, true);
            } else {
                this.emptyLabel.setVisibility(View.VISIBLE);
            }
        } else if (AppConfig.useEmptyLayout) {
            setEmptyVisible(this.rootView, false);
        } else {
            this.emptyLabel.setVisibility(View.GONE);
        }
        // For a non-empty list with no current device, the method returns before making the list
        // visible or loading the header image.
        if (listInfos.size() > 0) {
            DeviceItem deviceItem = WAApplication.instance.currentDevice;
            if (deviceItem == null) {
                return;
            }
            DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
            this.listView.setVisibility(View.VISIBLE);
            if (isCurrentInFavorites()) {
                showPlayStatus(deviceInfoExt.getDlnaPlayStatus());
            } else {
                showPlayStatus("STOPPED");
            }
            // loadHeaderImage reads element 0, which exists in this branch because the list is
            // non-empty.
            loadHeaderImage();
            return;
        }
        // In the empty case the list and its header are hidden, and the empty text is set before
        // the empty view is shown.
        if (this.headerView != null) {
            this.listView.setVisibility(View.GONE);
        }
        if (AppConfig.useEmptyLayout) {
            setEmptyText(this.rootView, SkinStrings.getString("favorite_Favorites_is_empty_"));
            setEmptyVisible(this.rootView, true);
            return;
        }
        this.emptyLabel.setText(SkinStrings.getString("favorite_Favorites_is_empty_"));
        this.emptyLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Counts the current track as a favourite when some favourite's artist, album and title all
     * equal the device's, and stops at the first match. Returns false with no device or device
     * info. Because the device's values call equals, a null field in a favourite simply fails to
     * match.
     */
    private boolean isCurrentInFavorites() {
        DeviceInfoExt deviceInfoExt;
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null || (deviceInfoExt = deviceItem.devInfoExt) == null) {
            return false;
        }
        String artist = deviceInfoExt.albumInfo.artist;
        String album = deviceInfoExt.albumInfo.album;
        String name = deviceInfoExt.albumInfo.title;
        boolean isCurrentInFavorites = false;
        int n = 0;
        while (true) {
            if (n >= actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default").size()) {
                break;
            }
            AlbumInfo info = actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default").get(n);
            if (!artist.equals(info.artist) || !album.equals(info.album) || !name.equals(info.title)) {
                n++;
            } else {
                isCurrentInFavorites = true;
                break;
            }
        }
        return isCurrentInFavorites;
    }

    @Override
    public void onSkinChanged() {
    }

    /**
     * Builds the preset list: entries with a blank playUri (empty or whitespace only) are dropped.
     * Entries of source type LocalSourceNames.LOCAL_MUSIC are kept only when presets are enabled; otherwise the whole
     * action is abandoned with a toast, even for entries already collected.
     */
    private void openPresetMode() {
        List<AlbumInfo> listInfos = actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default");
        List<AlbumInfo> lstSafe = new ArrayList<>();
        boolean reject = false;
        Iterator<AlbumInfo> it = listInfos.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            AlbumInfo info = it.next();
            if (info.playUri.trim().length() <= 0) {
                continue;
            } else if (info.getSourceType().equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
                if (!AppConfig.presetEnabled) {
                    reject = true;
                    break;
                } else {
                    lstSafe.add(info);
                }
            } else {
                lstSafe.add(info);
            }
        }
        if (reject) {
            Toast.makeText(getActivity(), SkinStrings.getString("idea_home_toast_001"), Toast.LENGTH_LONG).show();
            return;
        }
        // The preset is built only from the filtered list, with empty search fields and zero
        // paging, under the MyFavouriteQueue name, and is handed to PubPresetFuc.addPreset.
        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = this.rootView;
        item.search_id = 0L;
        item.searchUrl = "";
        item.title = this.title;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = "";
        item.albumlist = lstSafe;
        item.queueName = "MyFavouriteQueue";
        item.sourceType = "MyFavouriteQueue";
        item.isRadio = false;
        new PubPresetFuc().addPreset(item);
    }

    /**
     * When the current track is a favourite, the button switches the device between playing and
     * paused; otherwise it starts the whole favourites list from index 0 as a new queue.
     */
    private void togglePlayback() {
        DeviceItem deviceItem = WAApplication.instance.currentDevice;
        if (deviceItem == null) {
            return;
        }
        DeviceInfoExt deviceInfoExt = deviceItem.devInfoExt;
        if (isCurrentInFavorites()) {
            String sps = deviceInfoExt.getDlnaPlayStatus();
            // STOPPED or PAUSED_PLAYBACK sends play and PLAYING sends pause; any other status
            // sends nothing and is stored unchanged.
            if (sps.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                sps = "PLAYING";
            } else if (sps.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                sps = "PAUSED_PLAYBACK";
            } else if (sps.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                sps = "PLAYING";
            }
            // The expected status is stored locally and shown at once, so the icon changes without
            // waiting for the device to report.
            deviceInfoExt.setDlnaPlayStatusByLocal(sps);
            showPlayStatus(sps);
            return;
        }
        List<AlbumInfo> listInfos = actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default");
        List<AlbumInfo> lsModified = AlbumStore.rewriteLocalUris(listInfos);
        SourceItemBase sb = new SourceItemBase();
        sb.Name = "MyFavouriteQueue" + PresetModeItem.getLocalFormatTime();
        sb.Source = "MyFavouriteQueue";
        sb.SearchUrl = "";
        sb.isRadio = false;
        PlaybackService.playQueue(sb, lsModified, 0, new Object[0]);
        showPlayView();
    }

    private void loadHeaderImage() {
        // Uses the first favourite's album art, so callers must make sure the list is not empty;
        // get(0) on an empty list throws.
        String cover = actionHelper.getAlbumsByFolder("@Favorite5_@_2_@_0Default").get(0).albumArtURI;
        new ImageLoadConfig.OverrideSize(WAApplication.instance.menuDrawerWidth, (int) WAApplication.instance.getResources().getDimension(R.dimen.width_150));
        // The memory cache stays on, the result is decoded as a bitmap, the global banner serves
        // as both placeholder and error image, and the source is cached on disk.
        ImageLoadConfig config2 = ImageLoadConfig.parseBuilder(GlideMgtUtil.defConfig).setSkipMemoryCache(false).setAsBitmap(true).setPlaceHolderResId(R.drawable.global_banner).setErrorResId(R.drawable.global_banner).setDiskCacheStrategy(ImageLoadConfig.DiskCache.SOURCE).build();
        BitmapLoadingListener bitmapListerner = new BitmapLoadingListener() {
            @Override
            public void onSuccess(final Bitmap result) {
                // The callback can arrive after the fragment has left its activity; this check
                // then drops the result.
                if (FragTabFavorite.this.getActivity() == null) {
                    return;
                }
                BackgroundImageLoader.setBitmap(FragTabFavorite.this.headerBackground, result, ImageView.ScaleType.FIT_XY);
            }

            @Override
            public void onError() {
                if (FragTabFavorite.this.getActivity() == null) {
                    return;
                }
                // On failure the header falls back to the global banner drawable.
                BackgroundImageLoader.loadResource(FragTabFavorite.this.headerBackground, FragTabFavorite.this.getActivity(), R.drawable.global_banner);
            }
        };
        GlideMgtUtil.loadBitmap(getContext(), cover, config2, bitmapListerner);
    }
}
