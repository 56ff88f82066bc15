/*
 * Builds an invocation of the service's GetQueueIndex action that names the queue to look up. Both
 * handlers are empty overrides, so a caller overrides success to read outputs from the invocation.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class GetQueueIndex extends ActionCallback {

    public GetQueueIndex(Service service,String queueName ) {
        // Passes instance 0 and the same queue name on to the full constructor.
        this(new UnsignedIntegerFourBytes(0L), service,queueName);
    }

    public GetQueueIndex(UnsignedIntegerFourBytes instanceId, Service service,String queueName) {
        super(new ActionInvocation(service.getAction("GetQueueIndex")));
        // The queue name is set after super, because the invocation is only reachable once the
        // superclass has stored it.
        getActionInvocation().setInput("QueueName", queueName);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }

    @Override
    public void failure(ActionInvocation invocation,
                                   UpnpResponse operation,
                                   String defaultMsg) {
    }

}
