/*
 * Single process-wide Observable, created lazily on the first getInstance call through a holder
 * class; publishEvent notifies every registered observer with the event name prefixed by "XMLY_".
 */
package com.galsaza.newXmly;

import java.util.Observable;

/**
 * 喜马拉雅事件发布/订阅机制实现类
 */
public class XmlyEventBus extends Observable {

    private XmlyEventBus() {
    }

    public static XmlyEventBus getInstance() {
        return InstanceHolder.instance;
    }

    public void publishEvent(String event) {
        // Without setChanged first, notifyObservers would skip the observers.
        this.setChanged();
        this.notifyObservers("XMLY_" + event);
    }


    private static final class InstanceHolder {
        public static final XmlyEventBus instance = new XmlyEventBus();
    }
}
