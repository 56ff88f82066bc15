/*
 * Builds an invocation of the service's SetQueuePolicy action for a named queue. The class is
 * abstract, so a subclass supplies the success and failure handlers.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class SetQueuePolicy extends ActionCallback {

    /**
     * Wraps a given invocation without adding inputs.
     */
    public SetQueuePolicy(ActionInvocation invocation) {
        super(invocation);
    }

    public SetQueuePolicy(Service service,String queueName) {
        this(new ActionInvocation(service.getAction("SetQueuePolicy")));
        getActionInvocation().setInput("QueueName", queueName);
    }

}
