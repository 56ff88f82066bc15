package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses the Pandora queue (queue name "Pandora").
 */
public abstract class BrowsePandoraQueue extends BrowseQueue {

    public BrowsePandoraQueue(Service service) {
        super(service, "Pandora");
    }
}
