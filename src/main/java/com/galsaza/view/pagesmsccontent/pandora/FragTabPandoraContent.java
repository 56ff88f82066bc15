/*
 * Lists the Pandora entries of the play queue and keeps reloading them while any entry still has a
 * blank picture URL. onResume shows a loading dialog that is hidden after 25 seconds at the
 * latest, creates a PandoraLoader and starts PollingThread, which requests a load every 3 seconds.
 * loadCallback decides whether polling goes on, cancels the delayed hide and posts the new items
 * and the session name to the UI through the Handler. onPause stops and interrupts the thread. An
 * adapter item click opens a preset dialog, a list row click plays that queue, and the more button
 * opens the login page.
 */
package com.galsaza.view.pagesmsccontent.pandora;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pulltorefresh.library.view.PTRListView;
import com.zalsabex.SkinStrings;
import com.galsaza.AudioCast.R;
import com.galsaza.action.pandora.PandoraListAdapter;
import com.galsaza.action.pandora.PandoraLoader;
import com.galsaza.action.pandora.PandoraLoginSessions;
import com.galsaza.action.skin.SkinInstaller;
import com.galsaza.app.WAApplication;
import com.galsaza.model.PresetModeItem;
import com.galsaza.model.menuslide.MessageMenuObject;
import com.galsaza.model.menuslide.MessageMenuType;
import com.galsaza.view.pagesmsccontent.FragmentSwitcher;

import java.util.List;
import java.util.Observable;

import config.ThemeColors;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;

public class FragTabPandoraContent extends FragTabPandoraBase {

    RelativeLayout contentLayout;

    PTRListView listView;
    TextView titleView;
    Button backButton, moreButton;
    PandoraListAdapter adapter;

    PandoraLoader pandoraLoader = null;
    SourceItemBase selectedItem = null;
    /**
     * Bound to the Looper of the thread that creates the fragment; it runs list updates from
     * loadCallback on that thread and times the loading-dialog fallback.
     */
    Handler handler = new Handler();
    /**
     * Loop condition of PollingThread, set by loadCallback: true while a loaded item still has a
     * blank PicUrl.
     */
    private boolean keepPolling = true;
    private PollingThread pollingThread = null;
    private Resources resources = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews finds its views in this root, so it has to run before bindListeners and
        // setupStyle, which use those views.
        rootView = inflater.inflate(R.layout.frag_menu_netradio1, null);
        initViews();
        bindListeners();
        setupStyle();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (pollingThread != null) {
            pollingThread.stopPolling();
            // The interrupt wakes the thread from its 3-second sleep; running is already false, so
            // run returns without starting another load.
            pollingThread.interrupt();
            pollingThread = null;
        }
    }

    @Override
    public void initViews() {
        resources = WAApplication.instance.getResources();
        listView = (PTRListView) rootView.findViewById(R.id.vlist);
        titleView = (TextView) rootView.findViewById(R.id.vtitle);
        backButton = (Button) rootView.findViewById(R.id.vback);
        moreButton = (Button) rootView.findViewById(R.id.vmore);
        contentLayout = (RelativeLayout) rootView.findViewById(R.id.vcontent);

        titleView.setText(SkinStrings.getString("Pandora").toUpperCase());

        moreButton.setPadding(10, 10, 10, 10);
        moreButton.setBackgroundDrawable(null);
        moreButton.setSingleLine(true);
        moreButton.setEllipsize(TextUtils.TruncateAt.END);
        moreButton.setMaxWidth(200);
        moreButton.setTextColor(ThemeColors.colorIcon);
        moreButton.setVisibility(View.VISIBLE);

        initPageView(rootView);

        adapter = new PandoraListAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    @Override
    public void bindListeners() {
        bindBackButton(backButton);
        
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragTabPandoraLogin frag = new FragTabPandoraLogin();
                // Once the fragment is detached getActivity is null, and the click does nothing.
                if (getActivity() == null)
                    return;
                FragmentSwitcher.replaceFragment(getActivity(), R.id.vfrag, frag, false);
            }
        });

        adapter.setItemClickListener(new PandoraListAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int pos, List<SourceItemBase> items) {

                selectedItem = items.get(pos);
                playSelectedItem();

            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions are one ahead of the adapter's items, so position 1 plays item 0;
                // the queue is started by its Name at index 0.
                com.galsaza.service.PlaybackService.playQueue(adapter.getItems().get(position - 1).Name, 0);
                showPlayView();

            }
        });
    }

    /**
     * selectedItem must already be set by the adapter click; its name, used as both title and
     * queue name, and its picture go into a radio preset with empty search, paging, URL and
     * metadata.
     */
    private void playSelectedItem() {
        PresetModeItem _item = new PresetModeItem();
        _item.activity = getActivity();
        _item.parent = rootView;
        _item.search_id = 0;
        _item.searchUrl = "";
        _item.title = selectedItem.Name;
        _item.search_page = 0;
        _item.page_count = 0;
        _item.strImgUrl = selectedItem.PicUrl;
        _item.albumlist = null;
        _item.queueName = selectedItem.Name;
        _item.sourceType = "Pandora";
        _item.Url = "";
        _item.Metadata = "";
        _item.isRadio = true;
        showPresetDialog(_item);
    }

    public void setupStyle() {
        applyBackgroundColor();
    }

    private void applyBackgroundColor() {
        if (contentLayout != null) {
            contentLayout.setBackgroundColor(ThemeColors.colorContentBg);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        WAApplication.instance.toggleLoadingDialog(getActivity(), true, SkinStrings.getString("content_Please_wait"));
        // Hides the loading dialog after 25 seconds unless a load result has already removed this
        // callback from the handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            }
        }, 25000);

        // Reset so the new thread loops until a load returns items that all have a picture.
        keepPolling = true;

        pandoraLoader = new PandoraLoader();

        pollingThread = new PollingThread();
        pollingThread.start();
    }

    private void fetchSessions() {
        pandoraLoader.load(loadCallback);
    }

    // Reloads the list every 3 seconds while some items still lack a picture
    private class PollingThread extends Thread {
        private volatile boolean running = true;

        public void stopPolling() {
            running = false;
        }

        @Override
        public void run() {
            super.run();
            // The loop ends once a load has set keepPolling to false; each pass requests a load
            // and then sleeps 3 seconds.
            while (keepPolling) {
                fetchSessions();
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // running is checked only after the sleep, so stopPolling during a sleep ends the
                // thread before the next load.
                if (!running) {
                    return;
                }
            }
            stopPolling();
        }
    }

    PandoraLoader.LoadCallback loadCallback = new PandoraLoader.LoadCallback() {

        @Override
        public void onSuccess(String host, final org.teleal.cling.support.playqueue.callback.browsequeue.total.TotalQueue container) {
            final List<SourceItemBase> items = container.getItemsBySource("Pandora");
            for (SourceItemBase item : items) {
                // The first blank PicUrl sets true and stops the scan, so for pictures [set,
                // blank, set] the result is true. An empty list leaves keepPolling unchanged.
                if (((SourceItemPandora) item).PicUrl.trim().length() == 0) {
                    keepPolling = true;
                    break;
                } else {
                    keepPolling = false;
                }
            }
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            // This clears the 25-second fallback and any pending posts before the list update is
            // posted, so the update itself is kept.
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
            if (handler != null)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        moreButton.setText(PandoraLoginSessions.Name);
                        adapter.setItems(items);
                        adapter.notifyDataSetChanged();
                    }
                });
        }

        @Override
        public void onFailure(Throwable error) {
            // On failure the list and keepPolling stay as they were, so polling continues if it
            // was running.
            WAApplication.instance.toggleLoadingDialog(getActivity(), false, null);
            if (handler != null)
                handler.removeCallbacksAndMessages(null);
        }
    };

    @Override
    public void update(Observable observable, Object data) {
        super.update(observable, data);

        if (data instanceof MessageMenuObject) {
            // When the fragment is hidden, the adapter is notified again on the handler's thread
            // so the rows redraw from the current items.
            if (((MessageMenuObject) data).getType() == MessageMenuType.TYPE_FRAGMENT_HIDE) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listView != null && adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        } else if (data instanceof SkinInstaller.SkinChangedEvent) {
            refreshSkin();
        }
    }

    public void refreshSkin() {}
}
