/*
 * Callback whose success and failure handlers both do nothing. Its only constructor is protected,
 * so just this package or a subclass can create one.
 */
package org.teleal.cling.support.avtransport.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;

public class GetTransportSettings extends ActionCallback {
   protected GetTransportSettings(){
      super(null);
   }

   @Override
   public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {

   }

   @Override
   public void success(ActionInvocation invocation) {

   }
}
