/*
 * Builds an invocation of the service's GetUserInfo action for an account source, optionally with
 * a Version input. The class is abstract, so a subclass supplies success and failure.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class GetUserInfo extends ActionCallback {

        /**
         * Takes an already built invocation as it is and sets no inputs.
         */
        public GetUserInfo(ActionInvocation invocation) {
            super(invocation);
        }

        public GetUserInfo(Service service,String account_source ) {
            this(new ActionInvocation(service.getAction("GetUserInfo")));
            getActionInvocation().setInput("AccountSource", account_source);
        }

        /**
         * Same as the two-argument form, but also sends Version; the other constructors leave
         * Version unset.
         */
        public GetUserInfo(Service service,String account_source,String _version ) {
        this(new ActionInvocation(service.getAction("GetUserInfo")));
        getActionInvocation().setInput("AccountSource", account_source);
            getActionInvocation().setInput("Version", _version);
    }

}
