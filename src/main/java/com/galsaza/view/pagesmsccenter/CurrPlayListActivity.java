/*
 * Shows the current speaker's queue in a ListView through PlayQueueAdapter, fetched once by
 * PlaybackService.getCurrentQueue during onCreate. The fetched queue's name is kept so that a tap
 * can ask the current DlnaServiceProvider to play that queue from the tapped track. The playing
 * mark is moved locally at once, without waiting for the speaker.
 */
package com.galsaza.view.pagesmsccenter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import com.galsaza.adapter.PlayQueueAdapter;
import com.galsaza.app.WAApplication;
import com.galsaza.model.AlbumInfo;
import com.galsaza.service.DlnaServiceProvider;
import com.galsaza.service.PlaybackService;

import config.ThemeColors;

import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.current.SourceCurrentQueueItem;

/**
 * The current speaker's play queue; the playing track is marked and tapping a track plays the
 * queue from it.
 */
public class CurrPlayListActivity extends Activity {

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private PlayQueueAdapter adapter;
    private String queueName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        listView.setBackgroundColor(ThemeColors.colorContentBg);
        adapter = new PlayQueueAdapter(this);
        listView.setAdapter(adapter);
        setContentView(listView);
        adapter.setItemClickListener(new PlayQueueAdapter.OnQueueItemClickListener() {
            @Override
            public void onItemClick(int position, List<AlbumInfo> albums) {
                DlnaServiceProvider service = WAApplication.instance.getCurrentService();
                // Both playQueueAt and setPlayingPosition get the list position plus one, so the
                // first row (position 0) is sent and marked as 1. With no current service, only
                // the mark moves.
                if (service != null)
                    service.playQueueAt(queueName, position + 1);
                adapter.setPlayingPosition(position + 1);
                adapter.notifyDataSetChanged();
            }
        });
        loadQueue();
    }

    private void loadQueue() {
        PlaybackService.getCurrentQueue(new DlnaServiceProvider.CurrentQueueListener() {
            @Override
            public void onSuccess(final SourceCurrentQueueItem queue) {
                // The answer is applied through the main-thread handler, because the adapter and
                // the list may only be changed on that thread.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        queueName = queue.Name;
                        adapter.setAlbums(queue.tracksList);
                        // indexOfUri plus one gives the same numbering as a tap. When there is no
                        // current device or no playback state, 0 is passed as the playing
                        // position.
                        int playing = 0;
                        if (WAApplication.instance.currentDevice != null
                                && WAApplication.instance.currentDevice.devInfoExt != null)
                            playing = adapter.indexOfUri(WAApplication.instance.currentDevice.devInfoExt.getDlnaTrackURI()) + 1;
                        adapter.setPlayingPosition(playing);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
            }
        });
    }
}
