/*
 * Shows the top level of the USB disk. Its entries come from setTrackList, from saved instance
 * state, or, when neither supplied a list, from browseUsbRootQueue on the current DLNA service.
 * onCreateView builds or reuses the view, then runs initViews, bindListeners and setupPage in that
 * order. onActivityCreated then either shows the list it already has or loads it. Tapping a song
 * plays all songs on the page from that one as a custom list, tapping a folder opens
 * FragTabMusicUSBDiskDetails for it, and More saves the listed songs as a preset.
 */
package com.galsaza.view.pagesmsccontent.mymusic.usb;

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
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;
import com.galsaza.utils.ViewUtils;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;
import com.galsaza.view.pagesmsccontent.MusicContentPagersActivity;
import com.galsaza.view.pagesmsccontent.mymusic.FragTabLocBase;
import com.galsaza.view.pagesmsccontent.preset.PubPresetFuc;
import config.ThemeColors;

import java.io.Serializable;
import java.util.List;
import java.util.Observable;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

public class FragTabMusicUSBDiskRoot extends FragTabLocBase {
    View rootView;
    ListView listView;
    USBDiskRootAdapter adapter;
    View header;
    TextView titleView = null;

    private Button backButton;
    private Button moreButton;


    /**
     * Must be called before onActivityCreated to take effect: a non-null list there skips the
     * network load.
     */
    public void setTrackList(List<USBDiskContentItem> list) {
        trackList = list;
    }

    /**
     * Holds the entries shown at the top level, and is null until set, restored or loaded. It
     * drives the More button and is saved with the instance state.
     */
    List<USBDiskContentItem> trackList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The key matches the one in onSaveInstanceState, and the cast is unchecked.
            trackList = (List<USBDiskContentItem>) savedInstanceState.getSerializable("trackList");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. A reused view is detached from its
        // old parent first, because a view attached to two containers would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tab_music_usbdisk_root,
                    null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                viewGroup.removeView(rootView);
            }
        }
        // The order is required: bindListeners uses the adapter and buttons that initViews
        // creates. Each call builds a fresh adapter, which is why onActivityCreated refills it.
        initViews();
        bindListeners();
        setupPage();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A list given by setTrackList or restored from state is shown at once, without loading.
        // Only a null list triggers loadTracks.
        if (trackList != null) {
            adapter.setItems(trackList);
            adapter.notifyDataSetChanged();
        } else {
            loadTracks();
        }
    }


    /**
     * Tied to the looper of the thread that builds the fragment. The timeout and all list updates
     * from the browse listener run there.
     */
    Handler handler = new Handler();

    private final Runnable loadingTimeout = new Runnable() {
        @Override
        public void run() {
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
        }
    };


    private void loadTracks() {
        DlnaServiceProvider service = WAApplication.instance.getCurrentService();
        // Without a current service, no dialog appears and the page stays empty unless trackList
        // was already set.
        if (service == null) {
            return;
        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Loading____"));

        // This hides the dialog after 15000 ms if no result arrived first. It is cancelled when
        // a result arrives, a new load starts, or the page is destroyed.
        handler.removeCallbacks(loadingTimeout);
        handler.postDelayed(loadingTimeout, 15000);


        service.browseUsbRootQueue(new DlnaServiceProvider.UsbListListener() {
            @Override
            public void onSuccess(final List<USBDiskContentItem> items) {
                // Both outcomes cancel the timeout before hiding the dialog, so a late timeout
                // cannot hide a later one.
                handler.removeCallbacks(loadingTimeout);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // A null or empty result changes nothing: trackList and the adapter keep their
                // previous contents.
                if (items == null || items.size() == 0) {
                    return;
                }

                for (USBDiskContentItem item : items) {
                    // Every entry is tagged as USB queue content, so the source type travels with
                    // it into playback or a preset.
                    item.albumInfo.sourceType = "USBDiskQueue";
                }

                // The list, adapter items, redraw and More button update are posted to the
                // handler's thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        trackList = items;
                        adapter.setItems(trackList);
                        updateMoreButton();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                handler.removeCallbacks(loadingTimeout);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                // Shows whatever trackList already held, possibly null, and sets the More button
                // from it.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMoreButton();
                        adapter.setItems(trackList);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    private Resources resources = null;

    @Override
    public void onResume() {
        super.onResume();
        updateMoreButton();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending timeouts are cleared after the superclass teardown.
        handler.removeCallbacks(loadingTimeout);
    }

    private void updateMoreButton() {
        // The button is visible only if some entry is a song; a disk root with folders only has
        // nothing to play or save.
        if (USBDiskContentManager.getInstance().hasMediaItems(trackList)) {
            moreButton.setVisibility(View.VISIBLE);

            Drawable listIcon =
                    WAApplication.appResources.getDrawable(R.drawable.select_icon_msc_preset);
            // The icon is turned single-colour, then tinted with a blend of the theme's overlay
            // and secondary colours. It is applied only if the result is non-null.
            listIcon = SkinStrings.toMonochrome(listIcon);
            listIcon = SkinStrings.tintDrawable(listIcon, SkinStrings.blendColors(
                    ThemeColors.colorOverlay, ThemeColors.colorSecondary));
            if (listIcon != null) {
                moreButton.setBackground(listIcon);
            }
        } else {
            moreButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();

        header = rootView.findViewById(R.id.vheader);
        listView = (ListView) rootView.findViewById(R.id.list_view);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        // Hidden until a list containing songs is known.
        moreButton.setVisibility(View.INVISIBLE);
        adapter = new USBDiskRootAdapter(getActivity());
        listView.setAdapter(adapter);
        titleView = ((TextView) rootView.findViewById(R.id.vtitle));
        // The title is always the fixed USB disk label. Its text, with a suffix, becomes the
        // playback source name and the preset title.
        titleView.setText(SkinStrings.getString("mymusic_USB_Disk"));

        initPageView(rootView);
    }

    @Override
    public void bindListeners() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPresetDialog();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentSwitcher.popBackStack(getActivity());
            }
        });


        adapter.setOnItemClickListener(new USBDiskRootAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int pos, USBDiskContentItem item) {
                // Only songs are queued, in list order, so the row position, which counts folders
                // too, is mapped to a song index. Unlike the folder page, the source is flagged
                // bCustomList. The host must be a MusicContentPagersActivity for the cast below.
                if (item.isMedia) {
                    SourceItemBase source = new SourceItemBase();
                    source.Name = titleView.getText().toString() + "_#~";
                    source.Source = "USBDiskQueue";
                    source.SearchUrl = "";
                    source.isRadio = false;
                    source.bCustomList = true;
                    List<USBDiskContentItem> all = adapter.getItems();
                    PlaybackService.startPlayback(source, USBDiskContentManager.getInstance().getMediaAlbums(all),
                            USBDiskContentManager.getInstance().getMediaIndex(all, pos));

                    ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
                } else {
                    // A folder opens a detail page for that folder, and this page is hidden rather
                    // than removed.
                    FragTabMusicUSBDiskDetails details = new FragTabMusicUSBDiskDetails();
                    details.setContentItem(item);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, details, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTabMusicUSBDiskRoot.this);
                }
            }
        });
    }

    private void showPresetDialog() {
        // The adapter is checked because the listener may fire before initViews runs.
        if (adapter == null) return;

        PresetModeItem pResetModeItem = new PresetModeItem();

        // Collects only the songs on this page, in list order; folders are left out.
        List<AlbumInfo> item = USBDiskContentManager.getInstance().getMediaAlbums(adapter.getItems());

        pResetModeItem.activity = getActivity();
        pResetModeItem.parent = rootView;
        pResetModeItem.search_id = 0;
        pResetModeItem.searchUrl = "";
        pResetModeItem.title = titleView.getText().toString() + "_#~";
        pResetModeItem.search_page = 0;
        pResetModeItem.page_count = 1;
        pResetModeItem.strImgUrl = "";
        pResetModeItem.albumlist = item;

        // The local formatted time is appended to the title, so successive saves of the disk root
        // are told apart.
        pResetModeItem.queueName = titleView.getText().toString() + PresetModeItem.getLocalFormatTime();
        pResetModeItem.sourceType = "USBDiskQueue";
        pResetModeItem.isRadio = false;

        PubPresetFuc pf = new PubPresetFuc();
        pf.addPreset(pResetModeItem);
    }

    @Override
    public void setupPage() {
        ViewUtils.styleLayout((ViewGroup) rootView);
        initExtra();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that onCreate reads. The cast needs the list's class to be
        // Serializable, and a null list is stored as null.
        outState.putSerializable("trackList", (Serializable) trackList);
    }

    @Override
    public void onDataChanged() {
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data != null && data instanceof MessageMenuObject) {
            // When a fragment-hide message arrives, the list is redrawn on the handler's thread.
            if (((MessageMenuObject) data).getType().equals(MessageMenuType.TYPE_FRAGMENT_HIDE) && handler != null) {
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


    private void initExtra() {

    }
}
