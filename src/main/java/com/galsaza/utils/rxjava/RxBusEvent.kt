/*
 * Carries an event type and an optional payload through RxBus.
 */
package com.galsaza.utils.rxjava

class RxBusEvent(
        val eventType: RxBusEventType,
        val eventObject: Any?) {

    override fun toString(): String {
        return "RxBusEvent{eventType=$eventType, eventObject=$eventObject}"
    }
}
