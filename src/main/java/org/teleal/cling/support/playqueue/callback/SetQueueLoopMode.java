package org.teleal.cling.support.playqueue.callback;

import org.teleal.cling.controlpoint.a;
import org.teleal.cling.model.action.c;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.model.types.w;

    public abstract class SetQueueLoopMode extends a {

    public SetQueueLoopMode(Service service,w loopMode) {
        super(new c(service.a("SetQueueLoopMode")
            ));
        a().a("LoopMode", loopMode);
    }

    /**
     * Wraps the int in w, so both constructors set the same LoopMode input.
     */
    public SetQueueLoopMode(Service service, int loopMode) {
        this(service, new w(loopMode));
    }


}
