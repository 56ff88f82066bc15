/*
 * Builds an invocation of the service's GetInfoEx action with an InstanceID input. Success does
 * nothing here, and the class stays abstract, so a subclass must supply the failure handler.
 */
package org.teleal.cling.support.avtransport.callback;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public abstract class GetInfoEx extends ActionCallback {
   private static Logger logger = Logger.getLogger(GetInfoEx.class.getName());

   public GetInfoEx(Service service) {
      // Delegates with instance 0 when the caller names no instance.
      this(new UnsignedIntegerFourBytes(0L), service);
   }

   public GetInfoEx(UnsignedIntegerFourBytes instanceId, Service service) {
      super(new ActionInvocation(service.getAction("GetInfoEx"))
      );
      getActionInvocation().setInput("InstanceID", instanceId);
   }

   @Override
   public void success(ActionInvocation invocation) {
   }
}
