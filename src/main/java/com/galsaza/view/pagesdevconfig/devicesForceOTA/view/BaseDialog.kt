package com.galsaza.view.pagesdevconfig.devicesForceOTA.view

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.view.View

/**
 * A dialog whose content the subclass builds in [createView]. The view is made on first use, so a
 * caller can fill it before [show]; the window is made on the first [show] and reused after that.
 */
abstract class BaseDialog(val context: Context) {

    private var dialog: Dialog? = null

    val contentView: View by lazy { createView() }

    abstract fun createView(): View

    fun show(activity: Activity) {
        val shown = dialog ?: Dialog(activity).also {
            it.setContentView(contentView)
            dialog = it
        }
        shown.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }
}
