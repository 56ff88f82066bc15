/*
 * Base for joining slave to master, carrying both devices and two millisecond limits, 15000 and
 * 30000; join does nothing here.
 */
package com.zentalia.mrm

import com.galsaza.model.DeviceItem

open class GroupJoinBase(val master: DeviceItem, val slave: DeviceItem) {
    // 建立连接timeout, 但非isMultiRoomCapable则有commandTimeout
    val joinTimeout: Int = 15 * 1000
    val commandTimeout: Int = 30 * 1000

    open fun join(onComplete: (String) -> Unit, onError: (Throwable) -> Unit) {

    }
}
