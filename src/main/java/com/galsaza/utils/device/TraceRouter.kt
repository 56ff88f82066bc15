/*
 * Builds a RouteCallbacks configuration block for one address. When applied, it registers success
 * and failure handlers that log the address under the "Device" tag, with either the result or the
 * failure code and reason.
 */
package com.galsaza.utils.device

import com.zentalia.trace.RouteCallbacks
import com.zentalia.trace.TraceRouteResult
import com.galsaza.action.log.LogHelper

object TraceRouter {

    /**
     * Callbacks that log the traceroute outcome for [ip].
     */
    fun traceRouteCallback(ip: String): RouteCallbacks.() -> Unit = {
        this.setSuccessCallback { result: TraceRouteResult ->
            LogHelper.log("Device", "traceRouteIp:ip=$ip,result=$result:success")
        }
        this.setFailureCallback { code: Int, failedReason: String? ->
            LogHelper.log("Device", "traceRouteIp:ip=$ip,code=$code,failedReason=$failedReason:failed")
        }
    }
}
