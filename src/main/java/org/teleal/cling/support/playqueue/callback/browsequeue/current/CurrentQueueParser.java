package org.teleal.cling.support.playqueue.callback.browsequeue.current;

import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseQueueItemSaxHandler;

/**
 * Reads the speaker's current queue (a BrowseQueue or QueueContext answer).
 */
public class CurrentQueueParser {
    public static SourceCurrentQueueItem parse(String xml) {
        return (SourceCurrentQueueItem) new BrowseQueueItemSaxHandler(xml, new SourceCurrentQueueItem()).parse();
    }
}
