/*
 * Builds an invocation of the service's UserLogout action for one account source. The class is
 * abstract, so a subclass supplies the result handlers.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;

public abstract class UserLogout extends ActionCallback {

    /**
     * Passes a given invocation through with no input set.
     */
    public UserLogout(ActionInvocation invocation) {
        super(invocation);
    }

    public UserLogout(Service service,String account_source ) {
        this(new ActionInvocation(service.getAction("UserLogout")));
        getActionInvocation().setInput("AccountSource", account_source);
    }

}
