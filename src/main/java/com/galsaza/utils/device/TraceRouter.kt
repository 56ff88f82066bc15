package com.galsaza.utils.device

import com.zentalia.trace.a
import com.zentalia.trace.b
import com.galsaza.action.log.LogHelper

/**
 * Logs traceroute results for an ip under the "Device" tag, success or failure code with reason.
 */
object TraceRouter {

    /**
     * Callbacks that log the traceroute outcome for [ip].
     */
    fun traceRouteCallback(ip: String): a.() -> Unit = {
        this.a { result: b ->
            LogHelper.log("Device", "traceRouteIp:ip=$ip,result=$result:success")
        }
        this.a { code: Int, failedReason: String ->
            LogHelper.log("Device", "traceRouteIp:ip=$ip,code=$code,failedReason=$failedReason:failed")
        }
    }
}
