/*
 * Process-wide event bus: any object can be sent, but observeEvents delivers only RxBusEvent
 * instances.
 */
package com.galsaza.utils.rxjava

import android.annotation.SuppressLint
import com.jakewharton.rxrelay2.PublishRelay
import com.jakewharton.rxrelay2.Relay
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable

class RxBus {

    /**
     * Serialized so send can be called from several threads; a publish relay keeps no past events,
     * so only current subscribers receive them.
     */
    private val bus: Relay<Any> = PublishRelay.create<Any>().toSerialized()

    @SuppressLint("CheckResult")
    fun send(o: Any) {
        bus.accept(o)
    }

    fun observeEvents(): Flowable<RxBusEvent> {
        return bus.toFlowable(BackpressureStrategy.BUFFER).filter { obj -> obj is RxBusEvent }.map { obj -> obj as RxBusEvent }
    }

    companion object {

        private var rxBus: RxBus? = null

        val instance: RxBus
            /**
             * Synchronized so concurrent first calls create only one instance.
             */
            @Synchronized get() {
                if (rxBus == null) {
                    rxBus = RxBus()
                }
                return rxBus as RxBus
            }
    }
}
