/*
 * Builds a tips dialog that tints its title, content and confirm text from ThemeColors. Tapping
 * confirm runs the caller's listener and then dismisses the dialog. setVersionText fills the
 * content line with OtaUtil's new-version text through contentView.
 */
package com.galsaza.view.pagesdevconfig.devicesForceOTA.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.galsaza.AudioCast.R
import com.galsaza.view.pagesdevconfig.devicesForceOTA.model.OtaUtil
import config.ThemeColors

class UpdateTipsDialog(context: Context, val mListener: Listener) : BaseDialog(context) {

    /**
     * onConfirm has an empty default, so callers override it only when they need it.
     */
    abstract class Listener {
        open fun onConfirm() {}
    }

    override fun createView(): View {
        val view = LayoutInflater.from(context).inflate(R.layout.update_tips, null, false)
        view.findViewById<View>(R.id.update_tips_confirm).setOnClickListener {
            // The listener runs before dismiss.
            mListener.onConfirm()
            dismiss()
        }
        applyTextColors(view)
        return view
    }

    private fun applyTextColors(view: View?) {
        // A null view is left untinted.
        if (view == null) return
        (view.findViewById<View>(R.id.update_tips_title) as TextView).setTextColor(ThemeColors.colorOverlay)
        (view.findViewById<View>(R.id.update_tips_content) as TextView).setTextColor(ThemeColors.colorOverlay)
        (view.findViewById<View>(R.id.update_tips_confirm) as TextView).setTextColor(ThemeColors.colorAccent)
    }

    fun setVersionText(newVersion: String) {
        contentView.findViewById<TextView>(R.id.update_tips_content)
            .text = OtaUtil.getNewVersionTips(newVersion)
    }
}
