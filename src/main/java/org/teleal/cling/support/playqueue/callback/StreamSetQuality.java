/*
 * Builds an invocation of the service's StreamSetQuality action from a source and a quality
 * string. The class is abstract, so a subclass supplies the handlers.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class StreamSetQuality extends ActionCallback {

        public StreamSetQuality(ActionInvocation invocation) {
            super(invocation);
        }

        public StreamSetQuality(Service service, String source, String quality ) {
            this(new ActionInvocation(service.getAction("StreamSetQuality")));
            // The lowercase input names must match the action's argument names exactly.
            getActionInvocation().setInput("source", source);
            getActionInvocation().setInput("quality", quality);
        }

}
