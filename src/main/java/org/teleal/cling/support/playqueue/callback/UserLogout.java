package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class UserLogout extends a {

    public UserLogout(c invocation) {
        super(invocation);
    }

    /**
     * Sends AccountSource as the only input of UserLogout.
     */
    public UserLogout(Service service,String account_source ) {
        this(new c(service.a("UserLogout")));
        a().a("AccountSource", account_source);
    }

}
