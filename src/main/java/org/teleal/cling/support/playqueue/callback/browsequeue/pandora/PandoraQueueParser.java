/*
 * Fills a new SourceItemPandora from the Pandora queue XML, so the account fields such as
 * MarkSearch and Login_username are read along with the list fields.
 */
package org.teleal.cling.support.playqueue.callback.browsequeue.pandora;

import org.teleal.cling.support.playqueue.callback.browsequeue.BrowseQueueItemSaxHandler;
import org.teleal.cling.support.playqueue.callback.browsequeue.total.SourceItemPandora;

/**
 * Reads the speaker's Pandora queue, with its sign-in state.
 */
public class PandoraQueueParser {
    public static SourceItemPandora parse(String xml) {
        return (SourceItemPandora) new BrowseQueueItemSaxHandler(xml, new SourceItemPandora()).parse();
    }
}
