/*
 * Lists the shows of one album chosen through setAlbumBean, under a header with the cover image, a
 * play/pause button and a preset button. Each page of shows comes from QQFMApi.getShowList, is
 * turned into AlbumInfo entries, and is appended to the albums field. That list reaches
 * AlbumShowListAdapter through the handler, and pulling up for more repeats the request. The play
 * button's icon comes from comparing the device's current track with the adapter's items. A row
 * tap hands a selection to AlarmMusicSelectActivity in alarm mode or starts playback through
 * PlaybackService. The page also observes AlbumInfoManager and refreshes when it receives a
 * fragment-hide message.
 */
package com.galsaza.view.pagesmsccontent.qqfm.view;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.pulltolist.pulltorefresh.PullToRefreshLayout;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceInfoExt;
import com.galsaza.model.DeviceItem;
import com.galsaza.model.MusicSourceContent;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.model.ximalaya_new.XmlyNewAlbumInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import com.galsaza.view.pagesmsccontent.qqfm.adapter.AlbumShowListAdapter;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMApi;
import com.galsaza.view.pagesmsccontent.qqfm.api.QQFMCallback;
import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.AlbumShowListResult;
import com.galsaza.view.pagesmsccontent.qqfm.model.QQFMBaseItem;

import config.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragQQFMAlbumShowList extends FragQQFMBase {
    View rootView;
    Button backButton;
    Button moreButton;
    AlbumShowListAdapter adapter;
    TextView titleView = null;
    private TextView emptyLabel = null;
    /**
     * The handler is bound to the thread that constructs the fragment. Every UI change made from a
     * network callback is posted through it.
     */
    Handler handler = new Handler();
    private Button presetButton;
    private Button playButton;
    private ImageView headerImage;
    /**
     * Set after each page arrives: true when the last response yielded at least one playable show.
     */
    private boolean hasMore = false;
    /**
     * Advanced by load-more while hasMore holds. It is passed as the page in the show-list URLs
     * built for presets and playback.
     */
    private int page = 0;
    /**
     * Collects every converted show across pages. This same list instance is handed to the adapter
     * on each update.
     */
    private List<AlbumInfo> albums = new ArrayList<>();
    /**
     * Must be set through setAlbumBean before the view is created, because initViews and
     * loadAlbums read it without a null check.
     */
    private AlbumListResult.AlbumListBean albumBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers with AlbumInfoManager so that update receives menu messages from then on.
        setObserverEnabled(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_frag_qqfm_albumshow, null);
        initViews();
        initListeners();
        loadAlbums();

        return rootView;
    }

    @Override
    public void initViews() {
        backButton = rootView.findViewById(R.id.vback);
        moreButton = rootView.findViewById(R.id.vmore);
        titleView = rootView.findViewById(R.id.vtitle);
        moreButton.setVisibility(View.INVISIBLE);

        FragmentActivity context = getActivity();

        View header = LayoutInflater.from(context).inflate(R.layout.frag_menu_content_ttpod_viewheader, null);
        // The header spans the drawer width at a 5:2 ratio, so a 1000 px drawer width gives a 1000
        // by 400 px header.
        header.setLayoutParams(new AbsListView.LayoutParams(WAApplication.instance.menuDrawerWidth, WAApplication.instance.menuDrawerWidth * 2 / 5));
        headerImage = header.findViewById(R.id.vcontent_header_img);
        presetButton = header.findViewById(R.id.vpreset);
        playButton = header.findViewById(R.id.vplay);

        // In alarm mode the page picks a track instead of playing, so the play button is hidden.
        // The preset button is hidden in alarm mode and also when AppConfig.hidePreset is set.
        if (alarmMode) {
            playButton.setVisibility(View.GONE);
        } else {
            playButton.setVisibility(View.VISIBLE);
        }

        if (AppConfig.hidePreset || alarmMode) {
            presetButton.setVisibility(View.GONE);
        } else {
            presetButton.setVisibility(View.VISIBLE);
        }

        emptyLabel = rootView.findViewById(R.id.id_emptylable);

        initPageView(rootView);
        titleView.setText(albumBean.getAlbum_name().toUpperCase());

        // listView and pullRefreshLayout are inherited rather than assigned in this class. They
        // must be ready here, because addHeaderView below and initListeners use them.
        initViews(rootView);


        adapter = new AlbumShowListAdapter(context);

        // The header is added before setAdapter, so it sits above the show rows as the first list
        // position.
        listView.addHeaderView(header);
        listView.setAdapter(adapter);

        emptyLabel.setText(SkinStrings.getString("qqfm_No_Results"));
        emptyLabel.setVisibility(View.GONE);

        // Glide loads the album cover into the header image asynchronously, so the header can
        // appear before its picture.
        Glide.with(context)
                .load(albumBean.getAlbum_cover())
                .into(headerImage);

    }

    private void loadAlbums() {
        // The loading dialog appears for every request, including each load-more.
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("ximalaya_Loading____"));

        // Asks for 30 shows starting at the adapter's current row count, so each load-more
        // continues after the rows already shown.
        QQFMApi.getShowList(albumBean.getAlbum_id(), adapter.getCount(), 30, new QQFMCallback() {
            @Override
            public void onSuccess(List<? extends QQFMBaseItem> items) {
                // The dialog is hidden and the pull-up animation ended before appending.
                // refreshPlayStatus is posted after the adapter update that appendAlbums posts,
                // and handler messages run in order, so the match sees the new rows.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loadMoreDone();
                appendAlbums(items);
                refreshPlayStatus();
            }

            @Override
            public void onFailure(Throwable ex) {
                // On failure the rows gathered so far are shown again, which brings up the empty
                // label when nothing has loaded yet.
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                loadMoreDone();
                showAlbums(albums);
            }
        });
    }


    private void refreshPlayStatus() {
        if (handler == null) {
            return;
        }
        handler.post(this::updatePlayStatus);
    }

    private void updatePlayStatus() {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if (dev == null) {
            return;
        }
        DeviceInfoExt info = dev.devInfoExt;
        // The device's reported status is used only when its track belongs to this album.
        // Otherwise the icon is set to the stopped look.
        boolean finded = isCurrentAlbumPlaying();

        if (finded) {
            postPlayStatus(info.getDlnaPlayStatus());

        } else {
            postPlayStatus("STOPPED");
        }
    }

    // True when the device's current track is one of this album's tracks.
    private boolean isCurrentAlbumPlaying() {
        DeviceItem dev = WAApplication.instance.currentDevice;
        if (dev == null) {
            return false;
        }
        DeviceInfoExt info = dev.devInfoExt;
        boolean finded = false;

        List<AlbumInfo> source = adapter.getItems();
        if (source != null && source.size() > 0) {
            for (int i = 0; i < source.size(); i++) {
                AlbumInfo s = source.get(i);
                // A match needs title, album and artist all equal. toAlbumInfo sets both album and
                // artist to the album name, so among this album's rows the show title decides the
                // match.
                if (info.albumInfo.title.equals(s.title)
                        && info.albumInfo.album.equals(s.album)
                        && info.albumInfo.artist.equals(s.artist)) {
                    finded = true;
                    break;
                }
            }
        }
        return finded;
    }

    private void postPlayStatus(final String playStatus) {
        if (handler == null) {
            return;
        }
        // Posting keeps icon changes on the handler's thread even when togglePlay calls this
        // directly.
        handler.post(() -> applyPlayStatusIcon(playStatus));
    }

    private void applyPlayStatusIcon(String playStatus) {
        // PLAYING shows the play drawable, while STOPPED and PAUSED_PLAYBACK share the pause
        // drawable. Any other status leaves the icon unchanged.
        switch (playStatus) {
            case "PLAYING": {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_play);
                break;
            }
            case "STOPPED": {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                break;
            }
            case "PAUSED_PLAYBACK": {
                playButton.setBackgroundResource(R.drawable.select_icon_mymusic_pause);
                break;
            }
            default:
                break;
        }
    }

    private void appendAlbums(List<? extends QQFMBaseItem> items) {
        List<AlbumInfo> source = new ArrayList<>();

        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                QQFMBaseItem item = items.get(i);
                // Every item is cast to ShowListBean, so this request's callback must deliver show
                // beans only.
                AlbumInfo albumInfo = toAlbumInfo((AlbumShowListResult.ShowListBean) item);
                if (albumInfo != null) {
                    source.add(albumInfo);
                }
            }
        }

        // A page that yields no entries, because it was empty or none of its shows had a play URL,
        // turns hasMore off. Later pull-ups then stop advancing page.
        hasMore = source.size() != 0;

        if (source.size() > 0) {
            albums.addAll(source);
        }

        // The whole accumulated list is shown, not just the new page.
        showAlbums(albums);
    }

    private void showAlbums(List<AlbumInfo> albumInfos) {
        if (handler == null || adapter == null) {
            return;
        }
        handler.post(() -> updateAdapter(albumInfos));
    }

    private void updateAdapter(List<AlbumInfo> items) {
        // A non-empty list only hides the empty label. An empty list also disables the play and
        // preset buttons.
        if (items != null && items.size() > 0) {
            emptyLabel.setVisibility(View.GONE);
        } else {
            playButton.setEnabled(false);
            presetButton.setEnabled(false);
            emptyLabel.setVisibility(View.VISIBLE);
        }

        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    private AlbumInfo toAlbumInfo(AlbumShowListResult.ShowListBean bean) {
        AlbumInfo albumInfo = null;

        // A show without a play URL yields null and appendAlbums drops it. Each entry takes its
        // title and the getMedium() URL from the show, and its album name and cover from
        // albumBean. The inherited albumName is refreshed from the bean as a side effect.
        if (bean.getPlay_url() != null) {
            albumInfo = new XmlyNewAlbumInfo();
            albumName = albumBean.getAlbum_name();
            albumInfo.title = bean.getShow_name();
            albumInfo.creator = albumName;
            albumInfo.artist = albumName;
            albumInfo.Singer_ID = 0;
            albumInfo.album = albumName;
            albumInfo.sourceType = "";
            albumInfo.pick_count = 0;
            albumInfo.albumArtURI = albumBean.getAlbum_cover();
            albumInfo.playUri = bean.getPlay_url().getMedium();
        }


        return albumInfo;
    }

    @Override
    public void initListeners() {
        super.initListeners();


        backButton.setOnClickListener(this::onBackClick);

        adapter.setOnItemClickListener(this::onItemClick);

        // Pull-down refresh only ends its animation and reloads nothing. Pull-up advances page
        // while hasMore holds, and issues another request either way.
        pullRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                pullToRefreshLayout.refreshCompleted();
                adapter.setRefreshing(false);
            }

            @Override
            public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                if(hasMore) {
                    page += 1;
                }

                loadAlbums();
            }
        });

        presetButton.setOnClickListener(this::onPresetClick);
        playButton.setOnClickListener(this::onPlayClick);
    }

    private void onBackClick(View view) {
        goBack();
    }

    private void onItemClick(int i, List albumInfos) {
        // In alarm mode the tapped row becomes the alarm selection. Otherwise the album plays
        // starting from that row.
        if (alarmMode) {
            playFromIndex(i);
        } else {
            playFromIndexDlna(i);
        }
    }

    private void onPresetClick(View view) {
        presetAlbums();
    }

    private void onPlayClick(View view) {
        togglePlay();
    }

    private void presetAlbums() {
        if (adapter == null) {
            return;
        }

        List<AlbumInfo> source = adapter.getItems();

        // With no rows loaded, no preset is created.
        if (source == null || source.size() <= 0) {
            return;
        }

        PresetModeItem modeItem = new PresetModeItem();
        String searchUrl = QQFMApi.getShowListUrl(albumId, page, 30);
        modeItem.activity = getActivity();
        modeItem.parent = rootView;
        modeItem.search_id = 0;
        modeItem.searchUrl = searchUrl;
        modeItem.title = albumName;
        modeItem.search_page = page;
        // The preset covers the rows loaded so far, with page_count fixed at 1. Its queue name is
        // the album name followed by a local time string.
        modeItem.page_count = 1;
        modeItem.strImgUrl = albumBean.getAlbum_cover();
        modeItem.albumlist = source;
        modeItem.queueName = albumName + PresetModeItem.getLocalFormatTime();
        modeItem.sourceType = "";
        modeItem.isRadio = false;

        PubPresetFuc mPubPresetFuc = new PubPresetFuc();
        mPubPresetFuc.addPreset(modeItem);
    }

    private void togglePlay() {

        List<AlbumInfo> source = adapter.getItems();

        if (source == null || source.size() <= 0) {
            return;
        }

        DeviceItem dev = WAApplication.instance.currentDevice;
        if (dev == null) {
            return;
        }
        DeviceInfoExt info = dev.devInfoExt;

        // When this album is playing, STOPPED and PAUSED_PLAYBACK become PLAYING and PLAYING
        // becomes PAUSED_PLAYBACK. When it is not playing, the album starts from its first row.
        if (isCurrentAlbumPlaying()) {
            String playStatus = info.getDlnaPlayStatus();
            if (playStatus.equals("STOPPED")) {
                WAApplication.instance.getCurrentService().play();
                playStatus = "PLAYING";

            } else if (playStatus.equals("PLAYING")) {
                WAApplication.instance.getCurrentService().pause();
                playStatus = "PAUSED_PLAYBACK";

            } else if (playStatus.equals("PAUSED_PLAYBACK")) {
                WAApplication.instance.getCurrentService().play();
                playStatus = "PLAYING";
            }

            // The new status is stored on the device info so that later checks see it at once. A
            // status outside the three handled ones is stored and posted unchanged.
            info.setDlnaPlayStatusByLocal(playStatus);
            postPlayStatus(playStatus);

        } else {
            playFromIndexDlna(0);
        }

    }

    private void playFromIndex(int index) {
        if (adapter == null) {
            return;
        }
        List<AlbumInfo> albums = adapter.getItems();
        if (albums == null || albums.size() <= 0) {
            return;
        }

        SourceItemBase albumInfoItem = new SourceItemBase();
        // The name joins the show title and the album name, so show A in album B becomes "A-B".
        albumInfoItem.Name = albums.get(index).title + "-" + albumName;
        albumInfoItem.Source = "";
        albumInfoItem.SearchUrl = "";
        albumInfoItem.isRadio = false;

        String searchUrl = QQFMApi.getShowListUrl(albumId, page, 30);
        albumInfoItem.SearchUrl = searchUrl;
        // LastPlayIndex is one-based: tapping the first row, index 0, stores "1".
        albumInfoItem.LastPlayIndex = "" + (index + 1);

        // The selection goes to the host activity, which in alarm mode must be an
        // AlarmMusicSelectActivity or the cast fails.
        MusicSourceContent musicSourceContent = new MusicSourceContent(albumInfoItem, albums);
        AlarmMusicItem alarmMusicItem = new AlarmMusicItem("", musicSourceContent);
        alarmMusicItem.setName(albumInfoItem.Name);
        ((AlarmMusicSelectActivity) Objects.requireNonNull(getActivity())).selectAlbum(alarmMusicItem);
    }


    private void playFromIndexDlna(int index) {
        if (adapter == null) {
            return;
        }
        List<AlbumInfo> albums = adapter.getItems();
        if (albums == null || albums.size() <= 0) {
            return;
        }

        SourceItemBase albumInfoItem = new SourceItemBase();
        albumInfoItem.Name = albumName;
        albumInfoItem.Source = "";
        albumInfoItem.SearchUrl = "";
        albumInfoItem.isRadio = false;

        String searchUrl = QQFMApi.getShowListUrl(albumId, page, 30);
        albumInfoItem.SearchUrl = searchUrl;

        // PlaybackService receives the full loaded list and the tapped index, so playback can
        // continue past the tapped row. onPlayStarted from the base class runs afterwards.
        PlaybackService.playAlbums(
                albumInfoItem,
                albums,
                index,
                new Object[0]);

        onPlayStarted();
    }

    private void refreshAdapter() {
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only a TYPE_FRAGMENT_HIDE menu message triggers a refresh, posted to the handler. Any
        // other data goes only to the superclass.
        if (data instanceof MessageMenuObject
                && ((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
            if (handler == null) {
                return;
            }
            handler.post(FragQQFMAlbumShowList.this::refreshAll);
        }
    }

    private void refreshAll() {
        refreshAdapter();
        refreshPlayStatus();
    }


    public void setAlbumBean(AlbumListResult.AlbumListBean bean) {
        this.albumBean = bean;
        // Copies the album name and id into the base fields used for the title and the show-list
        // URLs. A null bean leaves those fields at their previous values.
        if (albumBean != null) {
            albumName = albumBean.getAlbum_name();
            albumId = albumBean.getAlbum_id();
        }
    }
}
