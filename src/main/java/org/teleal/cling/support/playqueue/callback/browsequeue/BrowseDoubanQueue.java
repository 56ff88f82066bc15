package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses the Douban queue (queue name "Douban").
 */
public abstract class BrowseDoubanQueue extends BrowseQueue {

    public BrowseDoubanQueue(Service service) {
        super(service, "Douban");
    }
}
