/*
 * Builds an invocation of the service's UserLogin action from an account source, a user name, a
 * password, a code and a proxy. The class is abstract, so a subclass supplies success and failure.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class UserLogin extends ActionCallback {

        /**
         * Wraps a prepared invocation and sets no inputs.
         */
        public UserLogin(ActionInvocation invocation) {
            super(invocation);
        }

        public UserLogin(Service service, String account_source, String user_name, String pass_word, String code, String proxy ) {
            this(new ActionInvocation(service.getAction("UserLogin")));
            getActionInvocation().setInput("AccountSource", account_source);
            getActionInvocation().setInput("UserName",user_name);
            getActionInvocation().setInput("PassWord",pass_word);
            // SavePass is always 0 here; no constructor parameter changes it.
            getActionInvocation().setInput("SavePass",new UnsignedIntegerFourBytes(0L));
            getActionInvocation().setInput("Code",code);
            getActionInvocation().setInput("Proxy",proxy);
        }
}
