package org.teleal.cling.support.avtransport.callback;

import org.teleal.cling.controlpoint.b;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.message.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

/**
 * Invokes SeekBackward. The one-argument constructor defaults InstanceID to 0, and both callbacks
 * are empty, so the outcome is ignored.
 */
public class SeekBackward extends b {

    public SeekBackward(Service avTransportService) {
        this(new w(0L), avTransportService);
    }

    public SeekBackward(w instanceId, Service avTransportService) {
        super(new c(avTransportService.a("SeekBackward"))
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
