/*
 * Builds an invocation of the service's PlayQueueWithIndex action, naming a queue and an index in
 * it. Although success and failure are empty overrides, the class is abstract, so callers still
 * create it through a subclass, which can override them.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class PlayQueueWithIndex extends ActionCallback {


        public PlayQueueWithIndex(Service service,String queue_name, UnsignedIntegerFourBytes index ) {
            // Adds instance 0 and delegates with the same queue name and index.
            this(new UnsignedIntegerFourBytes(0L), service,queue_name,index);
        }

        public PlayQueueWithIndex(UnsignedIntegerFourBytes instanceId, Service service,String queue_name, UnsignedIntegerFourBytes index) {
            super(new ActionInvocation(service.getAction("PlayQueueWithIndex")));
            getActionInvocation().setInput("QueueName", queue_name);
            // The index goes out as an unsigned four-byte value, so it cannot be negative.
            getActionInvocation().setInput("Index", index);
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
