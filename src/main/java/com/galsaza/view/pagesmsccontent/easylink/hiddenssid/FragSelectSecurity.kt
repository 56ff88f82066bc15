/*
 * Shows the security types held by the shared ApViewModel as a single-choice list and writes the
 * chosen name back to the view model's authLiveData, which FragOtherNetwork reads.
 * setupRecyclerView checks the row whose name matches the current value and records its index in
 * selectedPosition. The click handler then uses that index to uncheck the old row before it checks
 * the new one. setupRecyclerView must run first, because it creates the adapter that
 * setupItemClick uses.
 */
package com.galsaza.view.pagesmsccontent.easylink.hiddenssid

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.zalsabex.SkinStrings
import com.galsaza.AudioCast.R
import com.galsaza.view.pagesmsccontent.FragmentSwitcher
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model.SecurityItem
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.adapter.SecurityAdapter
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.ApViewModel

class FragSelectSecurity : FragDirectLinkBase() {
    private val viewModelDelegate: ApViewModel by activityViewModels()
    private lateinit var rootView: View
    /**
     * This is the index of the checked row; -1 means no row matched or none has been tapped yet.
     */
    private var selectedPosition: Int = -1

    private lateinit var securityAdapter: SecurityAdapter

    private val viewModel: ApViewModel
        get() = viewModelDelegate

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(R.layout.frag_hidden_ssid_select_security, null)
        initPageView(rootView)
        setBackVisible(rootView, true)
        setCloseVisible(rootView, true)
        setNextVisible(rootView, false)
        setPageTitle(rootView, SkinStrings.getString("Security"))
        setupRecyclerView()
        setupItemClick()
        return rootView
    }

    override fun onStopCleanup() {
        super.onStopCleanup()
        // When this page stops, it also takes itself off the back stack.
        FragmentSwitcher.popBackStack(activity)
    }

    fun setupRecyclerView() {
        val recycleView = rootView.findViewById<RecyclerView>(R.id.recycleView)
        val selectedApInfo = viewModel.authLiveData
        val existingSecurityTypeName = selectedApInfo.value as String?
        var existingSecurityType = existingSecurityTypeName ?: ""
        var securityList = viewModel.securityList
        // Pre-select the security type currently held by the view model
        for ((index, security) in securityList.withIndex()) {
            if (existingSecurityType == security.name) {
                selectedPosition = index
                security.isChecked = true
            }
        }
        // The adapter wraps the view model's own list, so the isChecked flags set here live on the
        // shared items.
        securityAdapter = SecurityAdapter(securityList)
        recycleView.adapter = securityAdapter
    }

    fun setupItemClick() {
        securityAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Tapping the row that is already checked changes nothing and does not rewrite
                // authLiveData.
                if (selectedPosition == position) return

                val count = securityAdapter.getItemCount()
                // This test skips the uncheck when selectedPosition is -1 or no longer falls
                // inside the adapter's item count.
                if (selectedPosition >= 0 && count > selectedPosition) {
                    val uncheckedItem = securityAdapter.getItem(selectedPosition) as SecurityItem
                    uncheckedItem.run {
                        isChecked = false
                        securityAdapter.notifyItemChanged(selectedPosition)
                    }
                }

                // For example, with row 0 checked, a tap on row 2 unchecks and refreshes row 0,
                // checks and refreshes row 2, stores 2 here, and sets authLiveData to row 2's
                // name.
                selectedPosition = position
                val currentItem = securityAdapter.getItem(position) as SecurityItem
                currentItem.run {
                    isChecked = true
                    securityAdapter.notifyItemChanged(position)
                    // LiveData.setValue must run on the main thread, which holds here because item
                    // clicks arrive there.
                    viewModel.authLiveData.setValue(name)
                }

            }
        })
    }
}
