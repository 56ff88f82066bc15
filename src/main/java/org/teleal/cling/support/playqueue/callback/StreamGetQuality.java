package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class StreamGetQuality extends a {

    public StreamGetQuality(c invocation) {
        super(invocation);
    }

    /**
     * The input name is lowercase "source", unlike the capitalized input names used by the other
     * actions.
     */
    public StreamGetQuality(Service service,String source ) {
        this(new c(service.a("StreamGetQuality")));
        a().a("source", source);
    }

}
