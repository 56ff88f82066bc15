/*
 * Shows up to ten tracks for a Deezer entry and, on a tap, either starts playback or picks an
 * alarm source. The host sets the title, button text and selectedItem before the view is built,
 * and onCreateView builds it once and then reuses rootView. onResume requests selectedItem.url
 * through DeezerApi when the adapter is empty. Both the value that call returns and the later
 * TrackEntryCallback result go through showTracks, which fills the adapter and stores the entry as
 * selectedItem. A tap builds a SourceItemBase from selectedItem, and a long press opens an options
 * menu for one track.
 */
package com.galsaza.view.pagesmsccontent.deezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.deezer.AccountManager;
import com.galsaza.action.deezer.DeezerApi;
import com.galsaza.action.log.LogHelper;
import com.galsaza.adapter.base.BaseItemAdapter;
import com.galsaza.adapter.deezer.ItemListAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.deezer.DeezerAlbumInfo;
import com.galsaza.model.deezer.DeezerEntry;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.PlaybackService;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;
import com.galsaza.view.alarm.helper.AlarmSourceHelper;
import com.galsaza.view.custom_view.ExpendListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class DeezerTracksFrag extends FragDeezerBase {
    private String title = "";
    private String buttonText = "";
    private DeezerEntry selectedItem = null;

    /**
     * Call this before onCreateView, because initViews reads title and buttonText only once and a
     * reused rootView is never refreshed.
     */
    public void setTitleAndButton(String title_, String buttonText_) {
        title = title_;
        buttonText = buttonText_;
    }

    /**
     * selectedItem supplies the url fetched in onResume and the name and url of every play source,
     * and onResume does nothing while it is null.
     */
    public void setSelectedItem(DeezerEntry entry) {
        selectedItem = entry;
    }

    private LinearLayout genreLayout = null;
    private Button tracksButton = null;
    private ExpendListView listView3 = null;
    private ItemListAdapter adapter = null;
    private TextView titleView = null;
    TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // The view, its listeners and the adapter are built only on the first call; a later call
        // returns the same rootView with its rows kept.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.deezer_part_tracks, null);
            initViews();
            bindListeners();
            initData();
        }
        return rootView;
    }

    @Override
    public void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.txt_tracks);
        titleView.setText(title);
        initPageView(rootView);
        genreLayout = (LinearLayout) rootView.findViewById(R.id.layout_genre_tracks);
        genreLayout.setVisibility(View.GONE);

        tracksButton = (Button) rootView.findViewById(R.id.btn_tracks);
        // For example, buttonText "Top" gives the label "Top >".
        tracksButton.setText(buttonText + " >");

        emptyView = (TextView) rootView.findViewById(R.id.empty_tracks);
        if (emptyView != null) {
            emptyView.setText(SkinStrings.getString("deezer_No_tracks_are_currently_available_"));
        }

        listView3 = (ExpendListView) rootView.findViewById(R.id.vlist_tracks);
        listView3.setDivider(null);
        adapter = new ItemListAdapter(this);
        // The limit of 10 matches the ten-entry queue built when a row is tapped.
        adapter.setMaxCount(10);
        listView3.setAdapter(adapter);

    }


    private View.OnClickListener buttonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == tracksButton) {
                // Opens the full list in R.id.vfrag, passing the uppercased title and the current
                // selectedItem, which may have been replaced by showTracks or by a long press.
                FragDeezerRecommandationTracks frag = new FragDeezerRecommandationTracks();
                frag.setShowHeader(true);
                frag.setTitle(title.toUpperCase());
                frag.setCurrentEntry(selectedItem);
                addFragment(getActivity(), R.id.vfrag, frag, true);
            }
        }
    };

    @Override
    public void bindListeners() {
        tracksButton.setOnClickListener(buttonClickListener);
        adapter.setOnItemClickListener(new BaseItemAdapter.ItemClickListener<DeezerEntry>() {

            @Override
            public void onItemClick(int position, List<DeezerEntry> datas) {

                // Null rows are ignored. Rows without streamUrl get a toast and are never played.
                if (datas.get(position) == null)
                    return;

                if (datas.get(position).streamUrl == null) {
                    WAApplication.instance.showToast(getActivity(), true, SkinStrings.getString(WAApplication.instance, 0, "deezer_This_track_is_not_available_"));
                    return;
                }

                // The source describes the whole list through selectedItem, not the tapped row;
                // the tapped row is chosen by position.
                SourceItemBase source = new SourceItemBase();
                source.Name = selectedItem.name;
                source.Source = "Deezer";
                source.SearchUrl = selectedItem.url;

                // Placeholder entries for the play queue
                List<AlbumInfo> playList = new ArrayList<AlbumInfo>();
                // The queue always has ten entries, whatever the adapter holds, so a tapped
                // position from 0 to 9 always falls inside it.
                for (int i = 0; i < 10; i++) {
                    playList.add(new AlbumInfo());
                }

                // isLogin is 1 only when user info exists and its msg equals "Auto_Define". Null
                // user info, a null msg or any other msg gives 0.
                if (AccountManager.getInstance().getUserInfo() != null) {
                    source.userID = AccountManager.getInstance().getUserInfo().user_name;
                    if (AccountManager.getInstance().getUserInfo().msg != null && AccountManager.getInstance().getUserInfo().msg.equals("Auto_Define")) {
                        source.isLogin = 1;
                    } else {
                        source.isLogin = 0;
                    }
                } else {
                    source.isLogin = 0;
                }
                source.sourceVersion = "1.0";
                if (alarmMode) {
                    // The alarm source stores a one-based index. Tapping the third row (position
                    // 2) gives "3". Only one empty AlbumInfo goes with it.
                    source.LastPlayIndex = (position + 1) + "";
                    AlarmSourceHelper.setAlarmSource((AlarmMusicSelectActivity) getActivity(), source, Arrays.asList(new AlbumInfo()));
                } else {
                    PlaybackService.play(source, playList, position);
                    showLoading(true);
                }

            }
        });

        adapter.setOnItemLongClickListener(new BaseItemAdapter.ItemLongClickListener<DeezerEntry>() {
            @Override
            public void onItemLongClick(int position, List<DeezerEntry> datas) {
                // Unlike the tap handler, this one also guards against a null list.
                if (datas == null || datas.get(position) == null)
                    return;

                DeezerEntry entry = datas.get(position);

                // The menu works on a one-element list holding only the pressed track, so
                // showTrackList gets index 0.
                AlbumInfo item = DeezerAlbumInfo.convert(entry);
                List<AlbumInfo> list = Arrays.asList(item);
                showTrackList(list, 0);

                // Menu items 6 and 7 are always shown. Item 5 is shown but disabled when the track
                // has no streamUrl; otherwise updateQueueButton decides.
                setItemsVisible(true, MENU_OPEN_ARTIST, MENU_OPEN_ALBUM);
                // A long-press replaces selectedItem with the entry's relatedEntry when it exists.
                // Later item clicks then use that entry's name and url for the play source, and so
                // do fetches in onResume.
                if (entry.relatedEntry != null)
                    setSelectedItem(entry.relatedEntry);
                // This runs after the possible swap of selectedItem, with the original list and
                // position.
                fetchFavoriteStatus(datas, position);

                if (entry.streamUrl == null) {
                    setItemsVisible(true, MENU_QUEUE_NEXT);
                    setItemEnabled(MENU_QUEUE_NEXT, false);

                } else {
                    updateQueueButton();
                }

                showOptionsDialog(rootView);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (selectedItem == null)
            return;

        // The request runs only while the adapter is empty. After that, returning to the page just
        // shows the existing rows.
        if ((adapter.getData() == null) || (adapter.getData().size() == 0)) {
            genreLayout.setVisibility(View.GONE);
            showTracks(DeezerApi.request(selectedItem.url,
                    new TrackEntryCallback()), true);
        } else {
            genreLayout.setVisibility(View.VISIBLE);

        }
    }

    private void showTracks(DeezerEntry entry, boolean flag) {
        // A null or empty result only hides the layout. The adapter and selectedItem keep their
        // earlier values.
        if (entry == null || entry.data == null || (entry.data.items == null) || (entry.data.items.size() == 0)) {
            genreLayout.setVisibility(View.GONE);
            return;
        }

        genreLayout.setVisibility(View.VISIBLE);
        // The fetched entry becomes selectedItem, so later taps, retries and the tracks button use
        // its name and url.
        selectedItem = entry;
        adapter.setData(entry.data.items);
    }

    class TrackEntryCallback implements DeezerApi.DeezerCallback<DeezerEntry> {
        /**
         * Each onResume fetch creates a new callback, so this counter starts at zero for each
         * fetch.
         */
        private int failureCount = 0;

        @Override
        public void onSuccess(DeezerEntry entry) {
            if (entry == null) {
                return;
            }

            failureCount = 0;
            showTracks(entry, false);
        }

        @Override
        public void onFailure(Throwable throwable) {
            failureCount++;
            // Failures 1 to 3 re-request selectedItem.url with this same callback, and the fourth
            // logs and calls loginDeezer(null). The counter is not reset here, so any further
            // failure on this callback goes straight to loginDeezer.
            if (failureCount <= 3) {
                DeezerApi.request(selectedItem.url, this);
            } else {
                LogHelper.log("MUZO-UI", "DeezerTracksFrag中获取trackEntry失败超过3次");
                loginDeezer(null);
            }
        }
    }

    @Override
    public void initData() {
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        // Only fragment-hide menu messages refresh the list, and the refresh is posted through
        // handler.
        if (data instanceof MessageMenuObject) {
            final MessageMenuObject obj = (MessageMenuObject) data;
            if (obj.getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }


}
