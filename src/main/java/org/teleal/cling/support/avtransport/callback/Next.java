/*
 * Builds an invocation of the AVTransport Next action for one transport instance. Its success and
 * failure overrides do nothing, so callers override them to react.
 */
package org.teleal.cling.support.avtransport.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

public class Next extends ActionCallback {

    public Next(Service avTransportService) {
        // The one-argument form targets instance 0.
        this(new UnsignedIntegerFourBytes(0L), avTransportService);
    }

    public Next(UnsignedIntegerFourBytes instanceId, Service avTransportService) {
        super(new ActionInvocation(avTransportService.getAction("Next"))
        );
        // Set after super because getActionInvocation returns the invocation the superclass
        // stored.
        getActionInvocation().setInput("InstanceID", instanceId);
    }

    @Override
    public void success(ActionInvocation invocation) {
    }

    @Override
    public void failure(ActionInvocation invocation,
                                   UpnpResponse operation,
                                   String defaultMsg) {
    }

}
