package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class StreamSetQuality extends a {

        public StreamSetQuality(c invocation) {
            super(invocation);
        }

        /**
         * Input names "source" and "quality" are lowercase, unlike those of most other actions.
         */
        public StreamSetQuality(Service service, String source, String quality ) {
            this(new c(service.a("StreamSetQuality")));
            a().a("source", source);
            a().a("quality", quality);
        }

}
