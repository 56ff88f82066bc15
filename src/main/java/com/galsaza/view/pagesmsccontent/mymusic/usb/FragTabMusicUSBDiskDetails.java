/*
 * Shows the contents of one USB folder chosen on an earlier page, fetched again from the current
 * DLNA service each time the page's activity is created. onCreateView builds or reuses the view,
 * then runs initViews, bindListeners and setupPage in that order. onActivityCreated then calls
 * loadTracks, whose listener stores the result in trackList, gives it to the adapter and refreshes
 * the More button on the handler's thread. Tapping a song plays every song in the list from that
 * one, tapping a folder stacks a new instance of this page for it, and More saves the listed songs
 * as a preset.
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

public class FragTabMusicUSBDiskDetails extends FragTabLocBase {
    View rootView;
    ListView listView;
    USBDiskDetailAdapter adapter;
    View header;
    /**
     * Its text is used for the folder title, and with a suffix as the playback source name and the
     * preset title.
     */
    TextView titleView = null;

    private Button backButton;
    private Button moreButton;

    /**
     * The folder whose children are listed. It must be set through setContentItem before the page
     * is shown, because initViews and loadTracks both read it.
     */
    private USBDiskContentItem contentItem;

    public void setContentItem(USBDiskContentItem item) {
        contentItem = item;
    }

    /**
     * Holds the last list received or restored, and is null until then. It drives the More button
     * and is saved with the instance state. Because onActivityCreated always reloads, a restored
     * list reaches the adapter only through onFailure.
     */
    List<USBDiskContentItem> trackList = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            // The key matches the one written in onSaveInstanceState, and the cast is unchecked.
            trackList = (List<USBDiskContentItem>) savedInstanceState.getSerializable("trackList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreations. A view can have only one parent, so a
        // reused view is detached from its old container first; adding it again while attached
        // would throw.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.frag_tab_music_usbdisk_details,
                    null);
        } else {
            if (rootView.getParent() != null) {
                ViewGroup viewGroup = (ViewGroup) rootView.getParent();
                viewGroup.removeView(rootView);
            }
        }
        // bindListeners needs the buttons and adapter that initViews creates. Since initViews runs
        // again on reuse, each call replaces the adapter with a new, empty one.
        initViews();
        bindListeners();
        setupPage();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs on every activity creation, including after a restore, so the folder is always
        // fetched again.
        loadTracks();
    }


    /**
     * Bound to the looper of the thread that constructs the fragment. The timeout and every list
     * update from the browse listener go through it.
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
        // With no current service, no dialog is shown and trackList keeps its value.
        if (service == null) {
            return;
        }

        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("mymusic_Loading____"));

        // This is a fallback that hides the loading dialog after 15000 ms (15 s). It is removed
        // when a callback arrives or the fragment is destroyed.
        handler.removeCallbacks(loadingTimeout);
        handler.postDelayed(loadingTimeout, 15000);

        service.browseUsbContent(contentItem, new DlnaServiceProvider.UsbListListener() {
            @Override
            public void onSuccess(final List<USBDiskContentItem> items) {
                // Both outcomes cancel the timeout before hiding the dialog, so it cannot fire
                // later for this request.
                handler.removeCallbacks(loadingTimeout);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);

                // A null or empty result leaves trackList, the adapter and the More button as they
                // were.
                if (items == null || items.size() == 0) {
                    return;
                }

                for (USBDiskContentItem item : items) {
                    // Each entry is tagged as USB queue content, so its album info carries that
                    // source when it is played or saved.
                    item.albumInfo.sourceType = "USBDiskQueue";
                }

                trackList = items;
                // The adapter gets the list here, directly. Only the button update and the redraw
                // are posted.
                adapter.setItems(trackList);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateMoreButton();
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Throwable e) {
                handler.removeCallbacks(loadingTimeout);
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Falls back to whatever trackList already holds, which is the restored
                        // list or null.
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
        handler.removeCallbacks(loadingTimeout);
        super.onDestroy();
    }

    private void updateMoreButton() {
        // The button is visible only when at least one entry is a song, because folders alone
        // cannot be played or saved.
        if (USBDiskContentManager.getInstance().hasMediaItems(trackList)) {
            moreButton.setVisibility(View.VISIBLE);

            Drawable listIcon =
                    WAApplication.appResources.getDrawable(R.drawable.select_icon_msc_preset);
            // The icon is made single-colour, then tinted with a blend of the theme's overlay and
            // secondary colours. A null result leaves the previous background in place.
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
        moreButton.setVisibility(View.INVISIBLE);
        adapter = new USBDiskDetailAdapter(getActivity());
        listView.setAdapter(adapter);
        titleView = ((TextView) rootView.findViewById(R.id.vtitle));

        // Only a folder's name becomes the title; otherwise the layout's own text stays.
        if (contentItem != null && !contentItem.isMedia) {
            titleView.setText(contentItem.name);
        }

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


        adapter.setOnItemClickListener(new USBDiskDetailAdapter.OnItemClickListener2() {
            @Override
            public void onItemClick(int pos, USBDiskContentItem item) {
                // The queue holds only the songs, in list order, so pos, which also counts folder
                // rows, is mapped to the matching song index. The host must be a
                // MusicContentPagersActivity, as the cast after startPlayback requires.
                if (item.isMedia) {
                    SourceItemBase source = new SourceItemBase();
                    // The "_#~" suffix is the same one showPresetDialog appends to the preset
                    // title.
                    source.Name = titleView.getText().toString() + "_#~";
                    source.Source = "USBDiskQueue";
                    source.SearchUrl = "";
                    source.isRadio = false;
                    List<USBDiskContentItem> all = adapter.getItems();
                    PlaybackService.startPlayback(source, USBDiskContentManager.getInstance().getMediaAlbums(all),
                            USBDiskContentManager.getInstance().getMediaIndex(all, pos));

                    ((MusicContentPagersActivity) getActivity()).setCenterMenuVisible(true);
                } else {
                    // A folder opens another instance of this page for that folder, and this page
                    // is hidden rather than removed.
                    FragTabMusicUSBDiskDetails details = new FragTabMusicUSBDiskDetails();
                    details.setContentItem(item);
                    FragmentSwitcher.addFragment(getActivity(), R.id.vfrag, details, true);
                    FragmentSwitcher.hideFragment(getActivity(), FragTabMusicUSBDiskDetails.this);
                }
            }
        });
    }

    private void showPresetDialog() {
        if (adapter == null) return;

        PresetModeItem pResetModeItem = new PresetModeItem();

        // Only songs go into the preset, in list order.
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

        // The local formatted time is appended to the title, so repeated saves of one folder are
        // told apart by time.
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
        // Written under the key that onCreate reads. The cast needs the list's class to be
        // Serializable; a null list is stored as null.
        outState.putSerializable("trackList", (Serializable) trackList);
    }


    @Override
    public void onDataChanged() {
    }

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);
        if (data != null && data instanceof MessageMenuObject) {
            // A fragment-hide message triggers an adapter redraw on the handler's thread.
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
