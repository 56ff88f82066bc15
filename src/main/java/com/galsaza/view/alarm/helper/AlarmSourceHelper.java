package com.galsaza.view.alarm.helper;

import com.galsaza.model.AlbumInfo;
import com.galsaza.model.alarm.AlarmMusicItem;
import com.galsaza.view.alarm.AlarmMusicSelectActivity;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

import java.util.List;

/**
 * Hands a source picked in an online service's pages to the alarm music picker, the way the
 * other services do it: an alarm music item of the source's name, carrying its tracks, with the
 * source's name and search URL.
 */
public class AlarmSourceHelper {

    public static void setAlarmSource(AlarmMusicSelectActivity activity, SourceItemBase source, List<AlbumInfo> tracks) {
        AlarmMusicItem item = new AlarmMusicItem(source.Source, tracks);
        item.setName(source.Name);
        item.setSearchUrl(source.SearchUrl);
        if (activity != null) {
            activity.selectAlbum(item);
        }
    }
}
