package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses all queues the speaker holds (queue name "TotalQueue").
 */
public abstract class BrowseTotalQueue extends BrowseQueue {

    public BrowseTotalQueue(Service service) {
        super(service, "TotalQueue");
    }
}
