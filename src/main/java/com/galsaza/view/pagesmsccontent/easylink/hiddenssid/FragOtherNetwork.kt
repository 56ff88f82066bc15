/*
 * Collects the name, password and security type of a network the user types in, and then hands it
 * to the host activity as an access point for the next setup step. The security type lives in an
 * activity-scoped ApViewModel that this page shares with FragSelectSecurity. This page seeds that
 * value in onCreate, opens the selection page when the security label is tapped, and reads the
 * value back when it checks or submits. The text watchers keep hexSsid and password current and
 * re-check the next button after each edit. On a tap, the next button checks that the phone is
 * still on the linked Wi-Fi, then builds the access point and moves the activity to the connecting
 * step.
 */
package com.galsaza.view.pagesmsccontent.easylink.hiddenssid

import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.ToggleButton
import androidx.fragment.app.activityViewModels
import com.zalsabex.SkinStrings
import com.galsaza.AudioCast.R
import com.galsaza.app.WAApplication
import com.galsaza.model.AccessPoint
import com.galsaza.utils.WifiLabelUtils
import com.galsaza.utils.WifiUtils
import com.galsaza.view.pagesmsccontent.FragmentSwitcher
import com.galsaza.view.pagesmsccontent.easylink.LinkDeviceAddActivity
import com.lp.ble.util.HexUtils
import com.galsaza.view.pagesmsccontent.easylink.direct_ez_android_o.FragDirectLinkBase
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.model.SsidUtils
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.ApViewModel
import com.galsaza.view.pagesmsccontent.easylink.hiddenssid.viewModel.security.SecurityMap
import config.ThemeColors

class FragOtherNetwork : FragDirectLinkBase() {
    /**
     * activityViewModels ties this instance to the host activity, so the security name chosen on
     * FragSelectSecurity shows up here through authLiveData.
     */
    private val viewModelDelegate: ApViewModel by activityViewModels()
    private lateinit var rootView: View
    private lateinit var hostActivity: LinkDeviceAddActivity

    /**
     * This stays null until setupViews finds the button, so the ?. calls before then do nothing.
     */
    var nextButton: Button? = null
        private set

    private val viewModel: ApViewModel
        get() = viewModelDelegate

    // SSID as typed by the user, kept hex-encoded
    var hexSsid: String = ""
    /**
     * This is the plain password text, written by its watcher and read by isNextEnabled and by the
     * next click.
     */
    var password: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs each time the fragment is created, so the page starts out with WEP security
        // and the password field visible.
        viewModel.authLiveData.setValue("WEP")
        hexSsid = SsidUtils.defaultSsid()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        rootView = inflater.inflate(R.layout.frag_setup_other_network, null)
        // The cast throws if the fragment is hosted by any other activity.
        hostActivity = activity as LinkDeviceAddActivity
        initPageView(rootView)
        setBackVisible(rootView, true)
        setCloseVisible(rootView, true)
        setNextVisible(rootView, false)
        setPageTitle(rootView, WifiLabelUtils.normalizeWifiLabel("Other Network"))
        // setupViews assigns nextButton, so it must run before setupClickListeners and
        // applyButtonSkin, which both use it.
        setupViews()
        setupClickListeners()
        applyButtonSkin()
        return rootView
    }

    override fun onStopCleanup() {
        super.onStopCleanup()
        FragmentSwitcher.popBackStack(activity)
    }

    override fun setupViews() {
        val et_ssid = rootView.findViewById<EditText>(R.id.et_ssid)
        val et_password = rootView.findViewById<EditText>(R.id.et_password)
        val tv_security = rootView.findViewById<TextView>(R.id.tv_security)
        nextButton = rootView.findViewById(R.id.btn_next)

        rootView.findViewById<ToggleButton>(R.id.pwd_toggle)
            .setOnCheckedChangeListener { _, isChecked: Boolean ->
                hideSoftKeyboard(et_password)
                if (isChecked) et_password.inputType =
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or InputType.TYPE_CLASS_TEXT
                else et_password.inputType =
                    InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT
                // Changing the input type can move the cursor, so this puts it back at the end of
                // the text.
                et_password.setSelection(et_password.text.length)
            }
        et_ssid.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Each edit re-encodes the whole field, not just the changed part, and then
                // re-evaluates the next button.
                hexSsid = HexUtils.toHexString(s?.toString()?.toByteArray())
                nextButton?.isEnabled = isNextEnabled()
            }
        })
        // The offered name is set once the watcher is attached, so it goes on hex-encoded as a typed
        // one does.
        et_ssid.setText(hexSsid)
        et_password.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int,
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // A null Editable is stored as an empty password.
                password = s?.toString() ?: ""
                nextButton?.isEnabled = isNextEnabled()
            }
        })


        // The name "None" hides the password row; any other value, null included, shows it.
        val security = viewModel.authLiveData.value as String?
        rootView.findViewById<View>(R.id.password_layout).visibility =
            if (security == "None") View.GONE else View.VISIBLE
        tv_security.text = security

    }

    fun applyButtonSkin() {
        val buttonBg = SkinStrings.getSelectorDrawable(
            "btn_background", ThemeColors.colorActive,
            "btn_background", ThemeColors.colorSelected
        )
        buttonBg?.let { nextButton?.background = it }
        nextButton?.setTextColor(ThemeColors.colorSurface)
        // This sets the first enabled state; after that, only the two watchers update it.
        nextButton?.isEnabled = isNextEnabled()
    }

    /**
     * The next button needs a non-empty SSID plus a password that suits the security type. "None"
     * needs no password, "WEP" needs at least one character, and "WPA" or "WPA2" need at least
     * eight. For example, WPA2 with a 7-character password gives false, while 8 characters gives
     * true. Any other name, or null, gives false.
     */
    fun isNextEnabled(): Boolean {
        val securityTypeName = viewModel.authLiveData.value as String?
        val wifiPsw = password
        val lengthOfPsw = wifiPsw.length
        val lengthOfSsid = hexSsid.length
        var isNextEnables = false
        if (lengthOfSsid > 0) {
            // && binds tighter than ||, so each security case stands alone with its own length
            // test.
            if (securityTypeName == "None"
                || securityTypeName == "WEP" && lengthOfPsw > 0
                || (listOf("WPA", "WPA2")).contains(securityTypeName as String?) && lengthOfPsw >= 8
            ) {
                isNextEnables = true
            }
        }
        return isNextEnables
    }

    override fun setupClickListeners() {

        rootView
            .findViewById<TextView>(R.id.tv_security)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The selection page writes its choice into the shared authLiveData, which
                    // this page reads again when it rebuilds its views.
                    hostActivity.replaceFragment(FragSelectSecurity(), true)
                }
            })
        nextButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val activity = activity as LinkDeviceAddActivity
                val currentSsid = WifiUtils.getCurrentSsid()
                // If the phone has left the linked network, a toast asks the user to reconnect,
                // and nothing is stored or advanced.
                if (LinkDeviceAddActivity.linkedSsid != currentSsid) {
                    var msg = SkinStrings.getString("adddevice_Please_reconnect") + " " +
                            LinkDeviceAddActivity.linkedSsid + " "
                    msg += SkinStrings.getString("adddevice_to_continue_configure_process")
                    WAApplication.instance.showToast(activity, true, msg)
                    return
                }
                val security = viewModel.authLiveData.value as String?
                val accessPoint = AccessPoint()
                accessPoint.ssid = hexSsid
                accessPoint.bssid = ""
                // The security name is turned into the auth value through SecurityMap; a name with
                // no entry gives null.
                accessPoint.auth = SecurityMap.authMap()[security]
                accessPoint.rssi = -1

                // The access point goes into the activity's static selectedProduct before the step
                // changes to connecting.
                LinkDeviceAddActivity.selectedProduct = accessPoint
                activity.ssid = password
                activity.showStep(LinkDeviceAddActivity.STEPLINK.LINK_DIRECTEZ4_CONNECTING)
            }
        })

    }
}
