package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses the Douban queue (queue name "Douban").
 */
public abstract class d_2 extends BrowseQueue {

    public d_2(Service service) {
        super(service, "Douban");
    }
}
