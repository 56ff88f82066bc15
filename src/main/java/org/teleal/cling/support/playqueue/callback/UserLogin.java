package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

public abstract class UserLogin extends a {

        public UserLogin(c invocation) {
            super(invocation);
        }

        /**
         * SavePass is always sent as 0, whatever the caller wants. The remaining five inputs are
         * passed through in the order given.
         */
        public UserLogin(Service service, String account_source, String user_name, String pass_word, String code, String proxy ) {
            this(new c(service.a("UserLogin")));
            a().a("AccountSource", account_source);
            a().a("UserName",user_name);
            a().a("PassWord",pass_word);
            a().a("SavePass",new w(0L));
            a().a("Code",code);
            a().a("Proxy",proxy);
        }
}
