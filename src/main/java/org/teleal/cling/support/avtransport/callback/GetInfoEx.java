package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

/**
 * Invokes GetInfoEx with an InstanceID input; the one-argument constructor uses 0. Left abstract
 * with an empty success callback.
 */
public abstract class GetInfoEx extends a {
   private static Logger logger = Logger.getLogger(GetInfoEx.class.getName());

   public GetInfoEx(Service service) {
      this(new w(0L), service);
   }

   public GetInfoEx(w instanceId, Service service) {
      super(new c(service.a("GetInfoEx"))
      );
      a().a("InstanceID", instanceId);
   }

   @Override
   public void a(c invocation) {
   }
}
