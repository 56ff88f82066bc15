/*
 * Stores one success handler taking a TraceRouteResult and one failure handler taking a code and
 * optional message; each setter replaces the previous handler.
 */
package com.zentalia.trace

class RouteCallbacks {
    private var successCallback: ((TraceRouteResult) -> Unit)? = null
    private var failureCallback: ((Int, String?) -> Unit)? = null

    fun setSuccessCallback(success: ((TraceRouteResult) -> Unit)) {
        successCallback = success
    }

    fun setFailureCallback(failed: ((Int, String?) -> Unit)) {
        failureCallback = failed
    }
}
