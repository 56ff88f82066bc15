package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.message.UpnpResponse;

/**
 * Passes null to super, so no action invocation is attached; both callbacks do nothing.
 */
public class GetTransportSettings extends a {
   protected GetTransportSettings(){
      super(null);
   }

   @Override
   public void a(c invocation, UpnpResponse operation, String defaultMsg) {

   }

   @Override
   public void a(c invocation) {

   }
}
