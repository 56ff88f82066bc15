package org.teleal.cling.support.playqueue.callback.browsequeue.current;

import com.galsaza.model.AlbumInfo;

import java.util.ArrayList;
import java.util.List;

import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemBase;

/**
 * The queue the speaker plays now, with its tracks in queue order.
 */
public class SourceCurrentQueueItem extends SourceItemBase {
    public List<AlbumInfo> tracksList = new ArrayList<AlbumInfo>();
}
