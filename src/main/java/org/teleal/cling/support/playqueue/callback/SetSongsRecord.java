/*
 * Builds an invocation of the service's SetSongsRecord action from a queue name, a song ID and an
 * action string. The class is abstract, so a subclass supplies the result handlers.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class SetSongsRecord extends ActionCallback {


        /**
         * Accepts a prepared invocation and sets nothing on it.
         */
        public SetSongsRecord(ActionInvocation invocation) {
            super(invocation);
        }

        public SetSongsRecord(Service service, String queue_name,String songs_id,String action  ) {
            this(new ActionInvocation(service.getAction("SetSongsRecord")));
            getActionInvocation().setInput("QueueName", queue_name);
            getActionInvocation().setInput("SongID", songs_id);
            getActionInvocation().setInput("Action", action);
        }

}
