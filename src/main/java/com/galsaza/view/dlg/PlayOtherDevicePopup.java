/*
 * Opens a full-screen popup listing master devices from UpnpDeviceManager. When one is tapped, it
 * builds a one-item play queue from the first entry of the given music list and sends it to that
 * device's DLNA service. The constructor inflates the layout, configures the window, then runs
 * initViews, setListeners and loadDevices in that order. The adapter must exist before its click
 * listener is attached, and the list is filled only after both are in place. Dismissal is posted
 * to the main looper rather than called directly.
 */
package com.galsaza.view.dlg;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentalia.lpmdpkit.utils.CipherUtils;
import com.zentalia.lpmdpkit.utils.GsonUtils;
import com.zentalia.lpmdpkit.bean.LPPlayItem;
import com.zentalia.lpmdpkit.bean.LPPlayMusicList;
import com.galsaza.AudioCast.R;
import com.galsaza.adapter.OtherDeviceAdapter;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.DeviceItem;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.ServiceManager;
import com.galsaza.service.UpnpDeviceManager;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.PlayListXmlBuilder;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class PlayOtherDevicePopup extends PopupWindow {

    private View contentView;

    /**
     * Bound to the main looper so dismissSafely always dismisses on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Only the first entry of this list is ever queued.
     */
    private final LPPlayMusicList musicList;
    private View cancelButton;
    private Fragment fragment;
    private RecyclerView deviceList;
    private OtherDeviceAdapter adapter;
    /**
     * The same list object is handed to the adapter, so click positions index into what is
     * displayed.
     */
    private List<DeviceItem> devices;

    public PlayOtherDevicePopup(Fragment fragment, LPPlayMusicList musicList) {
        super(fragment.getContext());
        // Logs the whole list as JSON through a long-log helper when the popup is built.
        CipherUtils.logLong("lpmscommonui", "LPMSMorePopupWindow : current music list = " + GsonUtils.toJson3(musicList));

        this.fragment = fragment;
        this.musicList = musicList;

        contentView = LayoutInflater.from(this.fragment.getContext()).inflate(R.layout.dlg_play_on_another_device, null);

        setContentView(contentView);
        setBackgroundDrawable(null);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Full-size and focusable with outside touch off, so the popup closes through the cancel
        // button, a device tap or the back key.
        setOutsideTouchable(false);
        setFocusable(true);
        setAnimationStyle(R.style.dlg_favorite_anim_style);

        initViews();
        setListeners();
        loadDevices();
    }

    private void initViews() {
        cancelButton = contentView.findViewById(R.id.play_other_device_cancel);

        deviceList = (RecyclerView) contentView.findViewById(R.id.play_other_device_rv);
        deviceList.setLayoutManager(new LinearLayoutManager(fragment.getContext()));
        adapter = new OtherDeviceAdapter(fragment);
        deviceList.setAdapter(adapter);
    }

    private void setListeners() {
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissSafely();
            }
        });

        adapter.setItemClickListener(new OtherDeviceAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int position) {
                // Returns early without dismissing when there is no list or it is smaller than
                // position, and below when no service is registered for the device uuid.
                if (devices == null || devices.size() < position) {
                    return;
                }
                DeviceItem item = devices.get(position);
                DlnaServiceProvider service = ServiceManager.getInstance().getServiceByUuid(item.uuid);
                if (service == null) {
                    return;
                }
                // The source item and the album info carry the same fixed source label and are
                // marked as radio; together they describe one track.
                SourceItemBase base = new SourceItemBase();
                base.Source = "Zentalia Radio";
                base.isRadio = true;
                List<AlbumInfo> albumInfos = new ArrayList<>();
                AlbumInfo info = new AlbumInfo();
                info.sourceType = "Zentalia Radio";

                // With a null or empty list, base.Name and the info fields stay unset, but a queue
                // is still created with that single empty entry.
                if (musicList.getList() != null && !musicList.getList().isEmpty()) {
                    LPPlayItem currentSong = musicList.getList().get(0);
                    if (currentSong != null) {
                        base.Name = currentSong.getTrackName();
                        info.playUri = currentSong.getTrackUrl();
                        info.title = currentSong.getTrackName();
                        // A non-numeric track id such as "abc" aborts the whole tap: nothing is
                        // queued and the popup stays open.
                        try {
                            info.song_id = Long.parseLong(currentSong.getTrackId());
                        } catch (NumberFormatException e) {
                            return;
                        }
                        info.albumArtURI = currentSong.getTrackImage();
                    }
                }

                albumInfos.add(info);
                // The XML holds one album at index 0; the queue is named after the track and
                // starts at index 0, and dismissal happens only after this call.
                service.createQueue(PlayListXmlBuilder.toPlaylistXmlWithIndex(base, albumInfos, 0), "Tidal 2.0", base.Name, 0);
                dismissSafely();
            }
        });
    }

    /**
     * Fetches the master devices once; the list is not refreshed while the popup is open.
     */
    private void loadDevices() {
        devices = UpnpDeviceManager.getInstance().getMasterDevices();
        adapter.setItems(devices);
        adapter.notifyDataSetChanged();
    }

    /**
     * Posting defers the dismiss until the current click handler has returned.
     */
    private void dismissSafely() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }
}
