package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses all queues the speaker holds (queue name "TotalQueue").
 */
public abstract class f extends BrowseQueue {

    public f(Service service) {
        super(service, "TotalQueue");
    }
}
