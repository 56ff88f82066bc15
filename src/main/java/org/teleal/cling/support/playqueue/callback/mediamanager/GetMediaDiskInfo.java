package org.teleal.cling.support.playqueue.callback.mediamanager;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Service;

/**
 * Invokes the MediaManager service's GetMediaDiskInfo, which reports the storage (USB, TF card)
 * attached to the speaker. The outcome is logged; callers read the outputs of the invocation.
 */
public class GetMediaDiskInfo extends ActionCallback {
    private static final Logger logger = Logger.getLogger(GetMediaDiskInfo.class.getName());

    public GetMediaDiskInfo(Service service) {
        super(new ActionInvocation(service.getAction("GetMediaDiskInfo")));
    }

    @Override
    public void success(ActionInvocation invocation) {
        logger.fine("GetMediaDiskInfo: " + invocation.getOutputMap());
    }

    @Override
    public void failure(ActionInvocation invocation, UpnpResponse operation, String defaultMsg) {
        logger.warning("GetMediaDiskInfo failed: " + defaultMsg);
    }
}
