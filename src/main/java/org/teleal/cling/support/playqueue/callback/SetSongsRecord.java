package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class SetSongsRecord extends a {


        public SetSongsRecord(c invocation) {
            super(invocation);
        }

        /**
         * Sends QueueName, SongID and Action in that order; songs_id becomes the SongID input.
         */
        public SetSongsRecord(Service service, String queue_name,String songs_id,String action  ) {
            this(new c(service.a("SetSongsRecord")));
            a().a("QueueName", queue_name);
            a().a("SongID", songs_id);
            a().a("Action", action);
        }

}
