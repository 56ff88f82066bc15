package org.teleal.cling.support.playqueue.callback.d;

import com.galsaza.action.playqueue.PlayQueueHelper;

/**
 * Holds the play queue helper the application creates at start-up.
 */
public class c {
    public static PlayQueueHelper a;
}
