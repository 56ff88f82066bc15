package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses the queue the speaker plays now (queue name "CurrentQueue").
 */
public abstract class c_2 extends BrowseQueue {

    public c_2(Service service) {
        super(service, "CurrentQueue");
    }
}
