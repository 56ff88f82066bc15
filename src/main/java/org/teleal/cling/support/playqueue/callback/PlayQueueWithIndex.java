package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

public abstract class PlayQueueWithIndex extends a {


        /**
         * Sends QueueName and Index to PlayQueueWithIndex. The shorter constructor supplies
         * InstanceID 0. Both callbacks are empty, so the outcome is ignored.
         */
        public PlayQueueWithIndex(Service service,String queue_name,w index ) {
            this(new w(0L), service,queue_name,index);
        }

        public PlayQueueWithIndex(w instanceId, Service service,String queue_name,w index) {
            super(new c(service.a("PlayQueueWithIndex")));
            a().a("QueueName", queue_name);
            a().a("Index", index);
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
