package com.galsaza.view.pagesmsccontent.radionet.adapter;

import android.content.Context;

import com.galsaza.model.AlbumInfo;
import com.galsaza.service.PlaybackService;
import com.galsaza.service.callback.ServiceCallback;
import com.galsaza.view.pagesmsccontent.radionet.RadioDataLoader;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioItem;
import com.galsaza.view.pagesmsccontent.radionet.model.RadioNetLoginState;
import com.galsaza.view.pagesmsccontent.radionet.util.RadioNetLoginUtil;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays radio.net items on the current speaker: the list becomes the speaker's queue under the
 * source "RadioNet" (marked signed in when the user is), starting at the given position.
 */
public class RadioDataManager {
    private static RadioDataManager instance;
    private final Context context;

    private RadioDataManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RadioDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new RadioDataManager(context);
        }
        return instance;
    }

    /** Queues items on the speaker and plays the one at position; callback is told the outcome. */
    public void play(List<RadioItem> items, int position, ServiceCallback callback) {
        if (items == null || items.isEmpty()) {
            return;
        }
        int index = Math.max(0, Math.min(position, items.size() - 1));
        List<AlbumInfo> tracks = new ArrayList<AlbumInfo>();
        for (RadioItem item : items) {
            tracks.add(RadioItem.covert2AlbumInfo(item));
        }
        RadioItem current = items.get(index);
        SourceItemBase source = new SourceItemBase();
        source.Name = current.title;
        source.Source = "RadioNet";
        source.SearchUrl = current.playUri;
        source.isRadio = true;
        if (RadioNetLoginState.LOGGED_IN.equals(RadioNetLoginUtil.getLoginState(context))) {
            source.isLogin = 1;
            source.userID = RadioNetLoginUtil.getAccount(context).get("username");
        } else {
            source.isLogin = 0;
        }
        PlaybackService.playQueue(source, tracks, index, callback);
        RadioDataLoader.recordPlay(context, current, null);
    }
}
