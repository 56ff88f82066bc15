/*
 * Screen that finds the cloud skill for the current device and, when Connect is tapped, registers
 * the device and opens the skill-link page. Building the view starts a lookup chain: an auth-code
 * request stores fresh tokens, requestCloudToken lists the app's projects with the stored access
 * token, handlePidResponse picks the project matching the device, and querySkillByProject saves a
 * skill's JSON in skillInfo and shows its name. A Connect tap repeats the auth-code step,
 * registers through DeviceRegistrar and hands skillInfo to FragIOTLinkSkill. Results reach the
 * views only through runnables posted to the shared handler.
 */
package com.galsaza.view.iotaccountcontrol.autoenable

import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.zalsabex.SkinStrings
import com.galsaza.AudioCast.R
import com.galsaza.action.iotaccountcontrol.IOTLocalPreference
import com.galsaza.action.iotaccountcontrol.IotAccountService
import com.galsaza.action.log.LogHelper
import com.galsaza.app.WAApplication
import com.galsaza.model.DeviceItem
import com.galsaza.utils.IotResponses.ApiCallbacks
import com.galsaza.utils.IotResponses.HttpResponse
import com.galsaza.view.iotaccountcontrol.AccountLoginActivity
import com.galsaza.view.iotaccountcontrol.FragIOTAccountLoginBase
import com.galsaza.view.iotaccountcontrol.IOTRegistDeviceParam
import com.galsaza.view.iotaccountcontrol.model.callback.GetPidByAppid
import com.galsaza.view.iotaccountcontrol.registration.DeviceRegistrar
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil
import com.galsaza.view.pagesmsccontent.amazon.DataInfo
import config.ThemeColors

import org.json.JSONException
import org.json.JSONObject

class FragConnectToAlexa : FragIOTAccountLoginBase() {

    private lateinit var contentView: View
    private lateinit var logoView: ImageView
    private lateinit var arrowView: ImageView
    private lateinit var alexaView: ImageView
    private lateinit var label1View: TextView
    private lateinit var label2View: TextView
    private lateinit var connectButton: Button

    private val TAG = "FragConnectToAlexa"

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the fragment; dialog and label changes are posted here so they run on that thread
     * whichever thread a network callback arrives on.
     */
    private val handler = Handler()

    /**
     * Has one %s slot, filled by showLinkMessage with the skill name; the leading newlines and
     * indentation are part of the displayed text.
     */
    private val skillMessageFormat: String =
        "\n    Enhance your smart home experience with\n    Amazon Alexa and control your device with voice.\n    \n    The skill must be enabled in the Alexa webpage to\n    connect using Alexa.\n\n    \n    We will link skill:\n\n    %s\n    "

    /**
     * Stays empty until querySkillByProject stores a result object's JSON; openSkillLinkPage later
     * parses this same string into LPIoTSkillInfo.
     */
    private var skillInfo: String = ""

    fun setSkillInfo(skillInfo: String) {
        this.skillInfo = skillInfo
    }

    /**
     * The first read must happen while the fragment is attached to an AccountLoginActivity, or the
     * cast fails; after that the device is cached for the fragment's lifetime, even if the
     * activity's currentDevice later changes.
     */
    private val deviceItemLazy: DeviceItem? by lazy {
        (activity as AccountLoginActivity).currentDevice
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is inflated and wired only on the first call; later calls return the same view
        // with its state, so the cloud lookup started from initViews does not run again.
        if (!::contentView.isInitialized) {
            contentView = inflater.inflate(R.layout.frag_iot_connect_to_alexa, null)
            initViews()
            setupListeners()
            refreshSkin()
            bindClickListeners(contentView)
        }
        return contentView
    }

    /**
     * Must run right after contentView is inflated, since every view is looked up in it; it ends
     * by starting the cloud lookup, so the lookup begins as soon as the view is first built.
     */
    fun initViews() {
        logoView = contentView.findViewById(R.id.iv_logo)
        arrowView = contentView.findViewById(R.id.iv_arrow)
        alexaView = contentView.findViewById(R.id.iv_alexa)
        label1View = contentView.findViewById(R.id.tv_label1)
        label2View = contentView.findViewById(R.id.tv_label2)
        connectButton = contentView.findViewById(R.id.btn_connect)

        setBackVisible(contentView, true)
        setButtonVisible(contentView, true)

        setTitleText(contentView, SkinStrings.get("Connect to Alexa"))
        setButtonText(contentView, SkinStrings.get("Skip"))

        val list: ColorStateList = SkinStrings.getColorStateList(
            ThemeColors.colorText,
            ThemeColors.colorSecondary
        )
        setButtonTextColor(contentView, list)
        setButtonBackground(contentView, null)

        label1View.text = SkinStrings.get("Please connect your device to Alexa")

        //获取云端注册状态
        getSkillInfoInCloud()
    }

    fun getLogTag() : String {
        return TAG
    }

    fun getHandler() : Handler {
        return handler
    }

    fun getSkillMessageFormat(): String {
        return skillMessageFormat
    }

    fun setupListeners() {
        connectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The button is disabled for each tap and comes back after 2000 ms whether or not
                // the started request has finished, which absorbs quick repeated taps.
                connectButton!!.setEnabled(false)
                getCloudToken()
                handler.postDelayed({
                    connectButton!!.setEnabled(true)
                }, 2000)
                
            }
        })
    }

    //get skill by pid
    fun querySkillByProject(projectId: String) {
        IotAccountService.getInstance().getSkillByProjectId(
            projectId,
            object : ApiCallbacks.Callback2<HttpResponse> {
                override fun onSuccess(response: HttpResponse?) {
                    // The countdown dialog from getSkillInfoInCloud is turned off as soon as any
                    // reply arrives, before the body is parsed.
                    showErrorAlert()
                    LogHelper.logger.info("IOT_SERVICE", getLogTag() + " get Skill by project Success: " + response!!.body)

                    try {
                        val jsonObj = JSONObject(response.body)
                        if (jsonObj.has("result")) {
                            val resultArray = jsonObj.getJSONArray("result")
                            if (resultArray == null) {
                                return
                            }
                            // skillInfo is overwritten for each object before the skillName check,
                            // so it ends as the first object with a skillName, or as the last
                            // object if none has one, in which case no message is shown. Example:
                            // result [{"id":1},{"skillName":"S"}] stores the second object and
                            // shows S. An empty array leaves skillInfo unchanged.
                            for (i in 0 until resultArray.length()) {
                                val resultObj = resultArray[i] as JSONObject
                                LogHelper.logger.info(
                                    "IOT_SERVICE",
                                    getLogTag() + "  resultObj: " + resultObj.toString()
                                )
                                //get skill info
                                setSkillInfo(resultObj.toString())
                                if (resultObj.has("skillName")) {
                                    val skillName = resultObj.getString("skillName")
                                    showLinkMessage(skillName)
                                    break
                                }
                            }
                        }
                    } catch (e: JSONException) {
                        LogHelper.logger.info(
                            "IOT_SERVICE",
                            getLogTag() + " get Skill by project success jsonException: " + e.toString()
                        )
                        showErrorAlert()
                    }
                }

                override fun onFailure(e: Exception) {
                    LogHelper.logger.info(
                        "IOT_SERVICE",
                        getLogTag() + " get Skill by project faile: " + e
                    )
                    showErrorAlert()
                }
            }
        )
    }

    /**
     * A null parse, a null or empty result list, or no project matching the device turns the
     * dialog off and ends the lookup; the first matching project continues it through
     * querySkillByProject.
     */
    fun handlePidResponse(responsePid: HttpResponse) {
        val appid = GsonUtil.fromJson(
            responsePid.body,
            GetPidByAppid::class.java
        )

        LogHelper.logger.info(
            "IOT_SERVICE",
            TAG + " get GetPid Success: " + responsePid.body
        )

        if (appid == null) {
            LogHelper.logger.info(
                "IOT_SERVICE",
                TAG + " get GetPid Success: appid == null"
            )
            showErrorAlert()
            return
        }

        if (appid.result == null || appid.result!!.size == 0) {
            LogHelper.logger.info(
                "IOT_SERVICE",
                TAG + " get GetPid Success: appid.result == null"
            )
            showErrorAlert()
            return
        }

        var isContain = false
        for (project in appid.result!!) {
            // On the path from getSkillInfoInCloud the device is non-null, because that method
            // returns before any request when it is null and the lazy value never changes.
            // TextUtils.equals also treats two nulls as equal, so a project with no name matches a
            // device with no project.
            if (TextUtils.equals(project.projectName, getDeviceItem()!!.devStatus.project)) {
                isContain = true
                querySkillByProject(project.projectId)
                return
            }
        }
        if (!isContain) {
            showErrorAlert()
        }
    }

    //query pid bind by appid
    fun requestCloudToken() {
        // Reads the access token AuthCodeCallback stores, so it must run after a successful
        // auth-code request. A null reply returns without turning the dialog off, leaving it to
        // its countdown.
        IotAccountService.getInstance().getPidByAppId(
            IOTLocalPreference.getAccessToken(),
            object : ApiCallbacks.Callback2<HttpResponse> {
                override fun onSuccess(responsePid: HttpResponse?) {
                    if (responsePid == null) {
                        return
                    }
                    handlePidResponse(responsePid)
                }

                override fun onFailure(e: Exception) {
                    LogHelper.logger.info(
                        "IOT_SERVICE",
                        getLogTag() + " getCloudToken faile: " + e
                    )
                    showErrorAlert()
                }
            })
    }

    fun getSkillInfoInCloud() {
        // Without a current device no request is made and no dialog is shown.
        val di = getDeviceItem() ?: return
        // 30000 is passed as the dialog's countdown timeout; each later step turns the dialog off
        // on its own result.
        showProgressDialog(30000)

        AutoEnableManager.requestAuthCode(di) { success ->
            if (success) {
                requestCloudToken()
            } else {
                // handle request auth code failure
                showErrorAlert()
            }
        }
    }

    //注册设备到云源
    fun getCloudToken() {
        // Every Connect tap fetches a fresh auth code first, so registration uses newly stored
        // tokens. Until the skill lookup has found a skill there is nothing to link, so the tap
        // does nothing.
        val di = getDeviceItem() ?: return
        if (skillInfo.isEmpty()) return
        showProgressDialog(30000)

        AutoEnableManager.requestAuthCode(di) { success ->
            if (success) {
                // Registration runs with the hosting activity as context, bShowDlg set to false,
                // and the device's current Name as oldDeviceName.
                val param = IOTRegistDeviceParam()
                param.deviceItem = getDeviceItem()
                param.bShowDlg = false
                param.cxt = activity
                param.oldDeviceName = getDeviceItem()!!.Name
                DeviceRegistrar.registerDevice (param, object :
                    DeviceRegistrar.RegisterCallback {
                    override fun onSuccess() {
                        LogHelper.logger.debug(
                            "IOT_SERVICE",
                            "onIOTRegisterDevice bind success"
                        )
                        // The dialog is turned off before the link page is opened, so it is not
                        // left over the next screen.
                        showErrorAlert()
                        openSkillLinkPage()
                    }

                    override fun onFailure() {
                        LogHelper.logger.error(
                            "IOT_SERVICE",
                            "onIOTRegisterDevice bind failed"
                        )
                        showErrorAlert()
                    }
                })
            } else {
                // handle request auth code failure
                showErrorAlert()
            }
        }
    }

    /**
     * If parsing skillInfo throws a JSONException, it is logged and the page is still shown,
     * without skill info. The safe cast means nothing is shown when the host is not an
     * AccountLoginActivity.
     */
    private fun openSkillLinkPage() {
        val fr = FragIOTLinkSkill()

        try {
            fr.setSkillInfo(
                GsonUtil.fromJson(skillInfo, LPIoTSkillInfo::class.java)
            )
        } catch (e: JSONException) {
            LogHelper.logger.error("IOT_SERVICE", "parse skill info exception:" + e.message)
        }

        val dataInfo = DataInfo()
        dataInfo.frameId = R.id.activity_content
        dataInfo.deviceItem = getDeviceItem()
        dataInfo.type = 2
        fr.dataInfo = dataInfo

        (activity as? AccountLoginActivity)?.showFragment(fr as Fragment, true)
    }

    //----------------------UI-------------------------------------------
    private fun showProgressDialog(timeout: Int) {
        handler.post {
            WAApplication.instance.showCountdownDialog(
                activity, timeout.toLong(), null
            )
        }
    }

    /**
     * Despite its name, this only turns the loading dialog off through the handler; it shows no
     * message.
     */
    private fun showErrorAlert() {
        handler.post {
            WAApplication.instance.toggleLoadingDialog(
                activity, false, null
            )
        }
    }

    /**
     * Example: skill "Home" puts "Home" on its own indented line after "We will link skill:".
     */
    private fun showLinkMessage(skill: String) {
        handler.post {
            label2View.text = String.format(getSkillMessageFormat(), skill)
        }
    }

    /**
     * contentView must already be inflated for applyTheme; each isInitialized check lets the rest
     * run before initViews has looked up the views. An image changes only when the skin provides a
     * drawable, otherwise the layout's image stays.
     */
    fun refreshSkin() {
        applyTheme(contentView)
        applySkinColors()
        if (::logoView.isInitialized) {
            val drawable: Drawable? = SkinStrings.getDrawable("icon_iot_logo")
            if (drawable != null) {
                logoView.setImageDrawable(drawable)
            }
        }

        if (::arrowView.isInitialized) {
            val drawable: Drawable? = SkinStrings.getDrawable("icon_iot_arrow")
            if (drawable != null) {
                arrowView.setImageDrawable(drawable)
            }
        }

        if (::alexaView.isInitialized) {
            val drawable: Drawable? = SkinStrings.getDrawable("icon_iot_alexa")
            if (drawable != null) {
                alexaView.setImageDrawable(drawable)
            }
        }
    }

    /**
     * The button gets the tinted background and surface text color only when it exists and tinting
     * returned a drawable; otherwise it keeps its current look.
     */
    private fun applySkinColors() {
        if (::label1View.isInitialized) {
            label1View.setTextColor(ThemeColors.colorBlack)
        }
        if (::label2View.isInitialized) {
            label2View.setTextColor(ThemeColors.colorBlack)
        }

        // tint btn
        val bg: Drawable? = SkinStrings.getDrawable("btn_background")
        val color: ColorStateList = SkinStrings.getColorStateList(
            ThemeColors.colorActive,
            ThemeColors.colorSelected
        )
        val bgDrawable = SkinStrings.tint(bg, color)

        if (::connectButton.isInitialized && bgDrawable != null) {
            connectButton.setTextColor(ThemeColors.colorSurface)
            connectButton.background = bgDrawable
        }
    }

    /**
     * After the base handling, the whole hosting activity is closed rather than returning to an
     * earlier fragment.
     */
    override fun onMoreAction() {
        super.onMoreAction()
        if (activity != null) {
            activity!!.finish()
        }
    }

    /**
     * Back behaves the same way as the more action: it closes the hosting activity.
     */
    override fun onBackAction() {
        super.onBackAction()
        if (activity != null) {
            activity!!.finish()
        }
    }
    
    fun getDeviceItem(): DeviceItem? {
        return deviceItemLazy
    }
}
