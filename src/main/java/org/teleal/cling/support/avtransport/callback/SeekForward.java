package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.b;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

/**
 * Invokes SeekForward. The one-argument constructor defaults InstanceID to 0, and both callbacks
 * are empty, so the outcome is ignored.
 */
public class SeekForward extends b {

   public SeekForward(Service avTransportService) {
      this(new w(0L), avTransportService);
   }

   public SeekForward(w instanceId, Service avTransportService) {
      super(new c(avTransportService.a("SeekForward"))
      );
      a().a("InstanceID", instanceId);
   }

   @Override
   public void a(c invocation) {
   }

   @Override
   public void a(c invocation,
                                  UpnpResponse operation,
                                  String defaultMsg) {
   }

}
