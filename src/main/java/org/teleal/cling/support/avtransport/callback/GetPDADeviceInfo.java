package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

/**
 * Invokes GetPDADeviceInfo with an InstanceID input; the one-argument constructor defaults it to
 * 0. Left abstract, success callback empty.
 */
public abstract class GetPDADeviceInfo extends a {
   private static Logger logger = Logger.getLogger(GetPDADeviceInfo.class.getName());

   public GetPDADeviceInfo(Service service) {
      this(new w(0L), service);
   }

   public GetPDADeviceInfo(w instanceId, Service service) {
      super(new c(service.a("GetPDADeviceInfo"))
      );
      a().a("InstanceID", instanceId);
   }

   @Override
   public void a(c invocation) {
   }
}
