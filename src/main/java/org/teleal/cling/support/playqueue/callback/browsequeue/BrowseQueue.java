package org.teleal.cling.support.playqueue.callback.browsequeue;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionArgumentValue;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

/**
 * Invokes the PlayQueue service's BrowseQueue for one queue name and hands the QueueContext it
 * returns to received(queueName, result). Failures go to failure(...), which callers implement.
 */
public abstract class BrowseQueue extends ActionCallback {

    private final String queueName;

    protected BrowseQueue(Service service, String queueName) {
        super(new ActionInvocation(service.getAction("BrowseQueue")));
        this.queueName = queueName;
        getActionInvocation().setInput("QueueName", queueName);
    }

    @Override
    public void success(ActionInvocation invocation) {
        ActionArgumentValue result = invocation.getOutput("QueueContext");
        received(queueName, result == null ? null : result.getValue());
    }

    /**
     * Receives the QueueContext XML of the queue.
     */
    public abstract void received(String queueName, Object result);
}
