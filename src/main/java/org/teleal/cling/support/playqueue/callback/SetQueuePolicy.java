package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class SetQueuePolicy extends a {

    public SetQueuePolicy(c invocation) {
        super(invocation);
    }

    /**
     * Sends QueueName as the only input of SetQueuePolicy.
     */
    public SetQueuePolicy(Service service,String queueName) {
        this(new c(service.a("SetQueuePolicy")));
        a().a("QueueName", queueName);
    }

}
