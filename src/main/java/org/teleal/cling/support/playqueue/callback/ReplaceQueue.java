/*
 * Builds an invocation of the service's ReplaceQueue action from a queue context string. The class
 * is abstract, so a subclass supplies the result handlers.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class ReplaceQueue extends ActionCallback {

    /**
     * Uses the given invocation unchanged and sets no input.
     */
    public ReplaceQueue(ActionInvocation invocation) {
        super(invocation);
    }

    public ReplaceQueue(Service service,String queue_context) {
        this(new ActionInvocation(service.getAction("ReplaceQueue")));
        getActionInvocation().setInput("QueueContext", queue_context);
    }

}
