/*
 * Builds an invocation of the service's SetQueueLoopMode action with one LoopMode input. The class
 * is abstract, so callers subclass it to supply success and failure.
 */
package org.teleal.cling.support.playqueue.callback;

import org.jupnp.controlpoint.ActionCallback;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.meta.Service;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

    public abstract class SetQueueLoopMode extends ActionCallback {

    public SetQueueLoopMode(Service service, UnsignedIntegerFourBytes loopMode) {
        super(new ActionInvocation(service.getAction("SetQueueLoopMode")
            ));
        // Set after super, since the invocation is read back from the superclass.
        getActionInvocation().setInput("LoopMode", loopMode);
    }

    /**
     * Wraps the int in an UnsignedIntegerFourBytes, so both constructors set the same LoopMode input.
     */
    public SetQueueLoopMode(Service service, int loopMode) {
        this(service, new UnsignedIntegerFourBytes(loopMode));
    }


}
