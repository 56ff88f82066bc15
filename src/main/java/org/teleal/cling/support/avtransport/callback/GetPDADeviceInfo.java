package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class GetPDADeviceInfo extends ActionCallback {
   private static Logger logger = Logger.getLogger(GetPDADeviceInfo.class.getName());

   public GetPDADeviceInfo(Service service) {
      // Instance 0 is passed on when no instance ID is given.
      this(new UnsignedIntegerFourBytes(0L), service);
   }

   public GetPDADeviceInfo(UnsignedIntegerFourBytes instanceId, Service service) {
      super(new ActionInvocation(service.getAction("GetPDADeviceInfo"))
      );
      // The input can only be set after super runs, because the invocation is reached through the
      // superclass.
      getActionInvocation().setInput("InstanceID", instanceId);
   }

   @Override
   public void success(ActionInvocation invocation) {
   }
}
