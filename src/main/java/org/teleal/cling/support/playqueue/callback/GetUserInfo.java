package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;

public abstract class GetUserInfo extends a {

        public GetUserInfo(c invocation) {
            super(invocation);
        }

        /**
         * The two-argument form sends only AccountSource. The three-argument form below also sends
         * Version, after AccountSource.
         */
        public GetUserInfo(Service service,String account_source ) {
            this(new c(service.a("GetUserInfo")));
            a().a("AccountSource", account_source);
        }

        public GetUserInfo(Service service,String account_source,String _version ) {
        this(new c(service.a("GetUserInfo")));
        a().a("AccountSource", account_source);
            a().a("Version", _version);
    }

}
