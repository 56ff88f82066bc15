/*
 * Builds an invocation of the service's StreamGetQuality action for one source. The class is
 * abstract, so a subclass supplies success and failure.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class StreamGetQuality extends ActionCallback {

    /**
     * Passes a given invocation straight through with no inputs set.
     */
    public StreamGetQuality(ActionInvocation invocation) {
        super(invocation);
    }

    public StreamGetQuality(Service service,String source ) {
        this(new ActionInvocation(service.getAction("StreamGetQuality")));
        getActionInvocation().setInput("source", source);
    }

}
