package org.teleal.cling.support.playqueue.callback.source;

import com.galsaza.action.playqueue.PlayQueueHelper;

/**
 * Holds the play queue helper the application creates at start-up.
 */
public class PlayQueueHelperHolder {
    public static PlayQueueHelper playQueueHelper;
}
