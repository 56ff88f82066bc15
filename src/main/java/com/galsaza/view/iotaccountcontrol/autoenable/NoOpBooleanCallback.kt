/*
 * A private (Boolean) -> Unit that ignores its argument.
 */
package com.galsaza.view.iotaccountcontrol.autoenable

private object NoOpBooleanCallback : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
    }
}
