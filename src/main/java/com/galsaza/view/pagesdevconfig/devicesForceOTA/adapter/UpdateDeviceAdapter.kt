/*
 * Shows one row per device being force-updated, with its name, update progress and result. Theme
 * colours are applied once when a row's holder is created, while each bind reads the device's
 * UpdateInfo and picks what is shown from its numeric state: state 1 hides the progress views,
 * state 3 reveals the retry label and tips, and state 4 shows the check image. The status and
 * retry texts come from SkinStrings and are loaded once per adapter.
 */
package com.galsaza.view.pagesdevconfig.devicesForceOTA.adapter

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.widget.ImageView
import android.widget.ProgressBar
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zalsabex.SkinStrings
import com.galsaza.AudioCast.R
import com.galsaza.model.DeviceItem
import com.galsaza.view.pagesdevconfig.UpdateInfo
import config.ThemeColors
import java.util.Locale

// Display all devices we're going to update
// showing device update progress
@SuppressLint("DefaultLocale")
class UpdateDeviceAdapter(data: MutableList<DeviceItem>) :
    BaseQuickAdapter<DeviceItem, BaseViewHolder>(
        R.layout.force_update_item, data,
    ) {

    /**
     * Loaded lazily on first bind and reused for every row, so SkinStrings is queried once per
     * adapter.
     */
    private val updatingText: String by lazy {
        SkinStrings.getString("devicelist_Updating")
    }

    private val failText : String by lazy {
        SkinStrings.getString("content_Fail").uppercase(Locale.getDefault())
    }

    override fun convert(holder: BaseViewHolder, item: DeviceItem) {
        bindItem(holder, item)
    }

    /**
     * Colours depend only on the theme, not the item, so they are set once here instead of on
     * every bind.
     */
    override fun onItemViewHolderCreated(viewHolder: BaseViewHolder, viewType: Int) {
        super.onItemViewHolderCreated(viewHolder, viewType)
        viewHolder.setTextColor(R.id.device_name, ThemeColors.colorOverlay)
            .setTextColor(R.id.update_status, ThemeColors.colorSecondary)
            .setTextColor(R.id.tv_update_progress, ThemeColors.colorSecondary)

        viewHolder.getView<ImageView>(R.id.update_item_checked).setColorFilter(ThemeColors.colorAccent)
        viewHolder.getView<ProgressBar>(R.id.update_progressbar).setProgressTintList(
            ColorStateList.valueOf(ThemeColors.colorAccent)
        )
    }

    protected fun bindItem(holder: BaseViewHolder, item: DeviceItem) {
        // A device without UpdateInfo is skipped, so a recycled row keeps whatever it last showed.
        val updateInfo: UpdateInfo = item.updateInfo ?: return
        val progress: Int = updateInfo.progress
        val state: Int = updateInfo.state
        // Example: state 1 gives false, hiding status, bar and percentage; states 2, 3 or 4 give
        // true and show them.
        val shouldShowProgress: Boolean =
            state != 1

        // setVisible(false) leaves the check image taking space, while setGone(true) removes the
        // retry views from layout entirely.
        holder
            .setText(R.id.device_name, item.Name)
            .setText(R.id.tv_update_progress, "$progress%")
            .setText(R.id.update_retry, this.failText)
            .setText(R.id.update_status, this.updatingText)
            .setVisible(R.id.update_item_checked, state == 4)
            .setGone(R.id.update_retry, state != 3)
            .setGone(R.id.update_retry_tips, state != 3)

        holder
            .setVisible(R.id.update_status, shouldShowProgress)
            .setVisible(R.id.update_progressbar, shouldShowProgress)
            .setVisible(R.id.tv_update_progress, shouldShowProgress)
        // Example: progress 40 shows "40%" and fills the bar to 40.
        holder.getView<ProgressBar>(R.id.update_progressbar).progress = progress
    }
}
