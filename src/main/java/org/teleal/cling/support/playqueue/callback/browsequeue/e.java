package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.model.meta.Service;

/**
 * Browses the Pandora queue (queue name "Pandora").
 */
public abstract class e extends BrowseQueue {

    public e(Service service) {
        super(service, "Pandora");
    }
}
