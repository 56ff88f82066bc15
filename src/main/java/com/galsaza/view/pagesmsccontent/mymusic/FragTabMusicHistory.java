/*
 * Shows the recently played list from AlbumStore, lets the user play an entry, open per-entry
 * options, remove an entry from history, or open a popup with manage and preset actions.
 * onCreateView keeps one inflated root view and then runs initViews, bindListeners and
 * refreshIcons in that order. initViews fills a fresh adapter, bindListeners attaches callbacks to
 * that adapter, and refreshIcons needs the resources that initViews loads. The fragment observes
 * the MenuSlideManager singleton from onCreate to onDestroy, and it reloads the list on the
 * handler's thread when a fragment-hide message arrives. Removal deletes the entry through
 * LastPlayedDao, drops it from the adapter and notifies MenuSlideManager.
 */
package com.galsaza.view.pagesmsccontent.mymusic;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.LastPlayedDao;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.adapter.MusicHistoryAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MenuSlideManager;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.AlbumStore;
import com.galsaza.view.dlg.MoreMenuDialog;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;

import config.AppConfig;
import config.ThemeColors;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragTabMusicHistory extends FragTabLocBase implements Observer {
    View headerView;
    private View rootView = null;
    private ListView listView = null;
    private Button backButton = null;
    private TextView titleView = null;
    private Button moreButton = null;
    private String title = "";
    private MusicHistoryAdapter adapter = null;
    MoreMenuDialog popupMenu = null;
    Handler handler = new Handler();
    TextView emptyTextView;
    private Resources resources = null;
    /**
     * Chooses what the back button does: false pops the fragment back stack, true asks a hosting
     * MusicContentPagersActivity to show its browse page.
     */
    private boolean inPager = false;

    public void setInPager(boolean inPager) {
        this.inPager = inPager;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with deleteObserver in onDestroy; without that removal the singleton would keep a
        // reference to this fragment and keep calling update after it is destroyed.
        MenuSlideManager.getInstance().addObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MenuSlideManager.getInstance().deleteObserver(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and reused when the view is recreated; if it is still
        // attached to an old parent it must be detached first, because a view with a parent cannot
        // be added again (Android throws IllegalStateException).
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_music_playing_history, null);
        } else if (rootView.getParent() != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            parent.removeView(rootView);
        }

        // initViews builds a new adapter on every call, so bindListeners must run after it to
        // attach the album click and play callbacks to that new adapter.
        initViews();
        bindListeners();
        refreshIcons();
        return rootView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void initViews() {

        resources = WAApplication.instance.getResources();

        headerView = rootView.findViewById(R.id.vheader);
        listView = (ListView) rootView.findViewById(R.id.vlist);
        backButton = (Button) rootView.findViewById(R.id.vback);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        emptyTextView = (TextView) rootView.findViewById(R.id.emtpy_textview);

        moreButton.setVisibility(View.VISIBLE);
        String emptyContent = SkinStrings.getString("mymusic_No_song");
        // Sets the empty-list message; updateEmptyState below decides whether it is shown.
        setEmptyText(rootView, emptyContent);


        List<AlbumInfo> albums = AlbumStore.getAlbums();
        adapter = new MusicHistoryAdapter(getActivity());
        adapter.setAlbums(albums);
        listView.setAdapter(adapter);

        titleView.setText(title);
        initPageView(rootView);
        // The empty state is judged from AlbumStore's list, not from the adapter, so it reflects
        // the stored history at this moment.
        updateEmptyState();

    }

    @Override
    public void bindListeners() {
        registerListView(listView);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!inPager) {
                    FragmentSwitcher.popBackStack(getActivity());
                    return;
                }
                Activity activity = FragTabMusicHistory.this.getActivity();
                if (activity instanceof MusicContentPagersActivity) {
                    ((MusicContentPagersActivity) activity).showBrowse(true);
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // True when at least one entry passes the filter in hasPlayableItems; it is passed
                // to MoreMenuDialog as its icon flag.
                boolean hasIcon = hasPlayableItems();
                int[] viewLocation = new int[2];
                headerView.getLocationOnScreen(viewLocation);
                int checkPopX = viewLocation[0];
                // Places the popup just below the header: a header whose top is at screen y 120
                // with minimum height 56 gives y 176, while x is passed as 0.
                int checkPopY = viewLocation[1] + headerView.getMinimumHeight();
                String ManageTxt = SkinStrings.getString("mymusic_Manage");
                String PresetTxt = SkinStrings.getString("mymusic_Preset");
                popupMenu = new MoreMenuDialog(getActivity(), 0, checkPopY, true, hasIcon);
                popupMenu.setOnMoreClickListener(popupListener);
                popupMenu.showAtPosition();
                popupMenu.setMusicText(ManageTxt);
                popupMenu.setPresetText(PresetTxt);
            }
        });

        adapter.setOnAlbumClickListener(new MusicHistoryAdapter.OnAlbumClickListener() {

            @Override
            public void onAlbumClick(int position, List<AlbumInfo> albums) {
                // Prepares the options dialog for the tapped entry: option one is hidden, option
                // six is shown, and option seven appears only when the album name is non-null and
                // not blank after trimming.
                showTrackList(albums, position);
                setFirstOptionVisible(false);
                refreshAddVisibility();
                setOptionSixVisible(true);
                if (albums.get(position).album == null || albums.get(position).album.trim().length() == 0) {
                    setOptionSevenVisible(false);
                } else {
                    setOptionSevenVisible(true);
                }
                showOptionsDialog(listView);
            }
        });

        adapter.setOnAlbumPlayListener(new MusicHistoryAdapter.OnAlbumPlayListener() {
            public void onAlbumPlay(int position, List<AlbumInfo> albums) {
                // Local URIs are rewritten before playback, and the queue is tagged as the local
                // music source, not radio, with an empty search URL, starting at the tapped
                // position.
                albums = AlbumStore.rewriteLocalUris(albums);
                SourceItemBase item = new SourceItemBase();
                item.Name = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
                item.Source = org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC;
                item.SearchUrl = "";
                item.isRadio = false;
                PlaybackService.playList(item, albums, position);
                showPlayView();
            }
        });
    }

    /**
     * Skips entries with a blank playUri, always counts entries whose source is not local music,
     * and counts local music only when AppConfig.enableRecent is set. For example, a blank-URI
     * entry plus a local entry with enableRecent false gives false, while adding one non-local
     * entry with a URI gives true.
     */
    private boolean hasPlayableItems() {
        List<AlbumInfo> albums = AlbumStore.getAlbums();
        List<AlbumInfo> specialLists = new ArrayList<AlbumInfo>();
        for (AlbumInfo album : albums) {
            if (album.playUri.trim().length() <= 0) {
                continue;
            } else if (!album.getSourceType().equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
                specialLists.add(album);
                continue;
            } else {
                if (AppConfig.enableRecent) {
                    specialLists.add(album);
                }
            }
        }
        if (specialLists.size() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public void addToFavorites() {
        //removehistory
        AlbumInfo album = optionsDialog.albumInfos.get(optionsDialog.selectedPosition);
        if (album == null) {
            return;
        }
        LastPlayedDao mHelper = new LastPlayedDao();
        // Deletes the persisted record first, so the entry is gone from the stored history as well
        // as from the visible list.
        mHelper.deleteRecent(album);

        // Removal by the same index assumes the adapter's list and optionsDialog.albumInfos hold
        // the entries in the same order.
        adapter.getAlbums().remove(optionsDialog.selectedPosition);
        adapter.notifyDataSetChanged();
        WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString("devicelist_Delete_success"));
        if (optionsDialog != null) {
            optionsDialog.dismiss();
        }

        // Tells other MenuSlideManager observers that the local music data changed, so they can
        // refresh their views.
        MenuSlideManager.getInstance().notifyLocMusicBars();

    }

    public void setTitle(String title) {
        this.title = title;
    }

    private void updateEmptyState() {
        List<AlbumInfo> albumList = AlbumStore.getAlbums();
        if (albumList.size() == 0) {
            setEmptyVisibility(rootView, true);
        } else {
            setEmptyVisibility(rootView, false);
        }
    }

    /**
     * Each action hides the popup before opening the next screen.
     */
    MoreMenuDialog.MoreMenuListener popupListener = new MoreMenuDialog.MoreMenuListener() {

        @Override
        public void onMusicMgtClick() {
            popupMenu.hideIfShowing();
            openManageActivity();
        }

        @Override
        public void onPresetMgtClick() {
            popupMenu.hideIfShowing();
            openPresetMode();

        }
    };

    /**
     * Returns when the fragment is detached. The history goes to the manage screen as a
     * Serializable extra with recently_key 0; the cast throws ClassCastException if AlbumStore's
     * list type is not Serializable.
     */
    void openManageActivity() {
        if (getActivity() == null) {
            return;
        }
        Intent intent = new Intent(getActivity(), TabMusicRecentlyMgtActivity.class);
        intent.putExtra("recently_key", 0);
        intent.putExtra("recently_list", (Serializable) AlbumStore.getAlbums());
        startActivity(intent);
    }

    private void openPresetMode() {
        List<AlbumInfo> albumlist = AlbumStore.getAlbums();
        List<AlbumInfo> tmpList = new ArrayList<AlbumInfo>();
        // Collects the same entries as hasPlayableItems.
        for (AlbumInfo info : albumlist) {
            if (info.playUri.trim().length() <= 0) {
                continue;
            } else if (!info.getSourceType().equals(org.teleal.cling.support.playqueue.callback.source.LocalSourceNames.LOCAL_MUSIC)) {
                tmpList.add(info);
                continue;
            } else {
                if (!AppConfig.enableRecent) {
                    continue;
                } else {
                    tmpList.add(info);
                }
            }
        }

        // Builds a preset whose album list is the filtered entries, with queue name and source
        // type "RecentlyQueue", empty image and search URLs, zero paging values and this
        // fragment's title.
        PresetModeItem item = new PresetModeItem();
        item.activity = getActivity();
        item.parent = rootView;
        item.search_id = 0;
        item.searchUrl = "";
        item.title = title;
        item.search_page = 0;
        item.page_count = 0;
        item.strImgUrl = "";
        item.albumlist = tmpList;
        item.queueName = "RecentlyQueue";
        item.sourceType = "RecentlyQueue";
        item.isRadio = false;
        new PubPresetFuc().addPreset(item);
    }

    @Override
    public void refreshIcons() {
        updateMoreIcon();
    }

    /**
     * Uses resources, which initViews sets, so this must not run before initViews. The drawable is
     * wrapped and then tinted with a colour state list built from the indicator and secondary
     * theme colours.
     */
    private void updateMoreIcon() {
        Drawable icon = resources.getDrawable(R.drawable.select_icon_more);
        icon = SkinStrings.wrapDrawable(icon);
        icon = SkinStrings.tintDrawable(icon, SkinStrings.createColorStateList(ThemeColors.colorIndicator, ThemeColors.colorSecondary));
        moreButton.setBackground(icon);
    }

    /**
     * Null data is ignored. A fragment-hide message reloads AlbumStore's list into the adapter,
     * resets it on the list view and recomputes the empty state; the work is posted to the handler
     * so the view changes run on the thread that created this fragment. A skin change event calls
     * onSkinChanged, which does nothing here.
     */
    @Override
    public void update(Observable observable, final Object data) {
        if (data == null) {
            return;
        }
        if (data instanceof MessageMenuObject) {
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                if (handler == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        List<AlbumInfo> albumList = AlbumStore.getAlbums();
                        adapter.setAlbums(albumList);
                        listView.setAdapter(adapter);
                        updateEmptyState();
                    }
                });
            }
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            onSkinChanged();
        }
    }

    @Override
    public void onSkinChanged() {}

}
