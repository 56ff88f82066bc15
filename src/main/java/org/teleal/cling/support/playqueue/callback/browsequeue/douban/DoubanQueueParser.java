/*
 * Fills a new SourceItemDouban from the Douban queue XML, so the account fields such as MarkSearch
 * and Login_username are read along with the list fields.
 */
package org.teleal.cling.support.playqueue.callback.browsequeue.douban;

import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseQueueItemSaxHandler;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemDouban;

/**
 * Reads the speaker's Douban queue, with its sign-in state.
 */
public class DoubanQueueParser {
    public static SourceItemDouban parse(String xml) {
        return (SourceItemDouban) new BrowseQueueItemSaxHandler(xml, new SourceItemDouban()).parse();
    }
}
