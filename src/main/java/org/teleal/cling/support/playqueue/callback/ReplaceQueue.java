package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class ReplaceQueue extends a {

    public ReplaceQueue(c invocation) {
        super(invocation);
    }

    /**
     * Sends the queue context string as the single QueueContext input.
     */
    public ReplaceQueue(Service service,String queue_context) {
        this(new c(service.a("ReplaceQueue")));
        a().a("QueueContext", queue_context);
    }

}
