/*
 * Callback contract delivering a result as an integer code plus message.
 */
package com.galsaza.view.iotaccountcontrol.autoenable

interface PageCallback {
    fun onResult(code: Int, msg: String)
}
