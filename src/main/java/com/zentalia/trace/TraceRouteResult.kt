/*
 * A mutable pair of code and optional message, with an empty companion object.
 */
package com.zentalia.trace

data class TraceRouteResult (
  var code: Int,
  var message: String?
){
    companion object
}
