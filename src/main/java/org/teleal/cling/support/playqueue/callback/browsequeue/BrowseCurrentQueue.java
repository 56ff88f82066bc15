package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses the queue the speaker plays now (queue name "CurrentQueue").
 */
public abstract class BrowseCurrentQueue extends BrowseQueue {

    public BrowseCurrentQueue(Service service) {
        super(service, "CurrentQueue");
    }
}
