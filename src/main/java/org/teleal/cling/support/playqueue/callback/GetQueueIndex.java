package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

/**
 * Invokes GetQueueIndex with QueueName as its only input. Both callbacks are empty, so neither
 * success nor failure has any effect here.
 */
public class GetQueueIndex extends a {

    public GetQueueIndex(Service service,String queueName ) {
        this(new w(0L), service,queueName);
    }

    public GetQueueIndex(w instanceId, Service service,String queueName) {
        super(new c(service.a("GetQueueIndex")));
        a().a("QueueName", queueName);
    }

    @Override
    public void a(c invocation) {
    }

    @Override
    public void a(c invocation,
                                   UpnpResponse operation,
                                   String defaultMsg) {
    }

}
