/*
 * Turns a device's auth-code reply into stored account tokens and a boolean result for the
 * caller's lambda. onSuccess reads result.content from the reply body and passes that code to
 * IotAccountService.exchangeAuthCode. The exchange reply's email, access token and refresh token
 * are then written to IOTLocalPreference before the lambda gets true. A failed auth-code request,
 * a failed exchange, or an exchange reply lacking either token gives the lambda false.
 */
package com.galsaza.view.iotaccountcontrol.autoenable

import com.galsaza.action.iotaccountcontrol.IOTLocalPreference
import com.galsaza.action.iotaccountcontrol.IotAccountService
import com.galsaza.action.log.LogHelper
import com.galsaza.utils.IotResponses.ApiCallbacks
import com.galsaza.utils.IotResponses.HttpResponse
import com.galsaza.utils.IotResponses.ResultCallback
import com.galsaza.view.iotaccountcontrol.model.callback.ExchangeTokenResult
import com.galsaza.view.iotaccountcontrol.model.callback.LPAuthCodeBean
import com.galsaza.view.iotaccountcontrol.registration.GsonUtil

class AuthCodeCallback(private val callback: (Boolean) -> Unit) : ResultCallback() {
    override fun onSuccess(o: Any?) {
        // The cast throws if the result is not an HttpResponse, so this callback must only be
        // given to requests that deliver one.
        val resultDeviceInfo = o as HttpResponse
        val resultJson = resultDeviceInfo.body

        // the response carries the auth code, so only its arrival is logged
        LogHelper.logger.debug("IOT_SERVICE", "getAuthCodeFromSpeaker resultJson received")

        val authCodeBean = GsonUtil.fromJson(resultJson, LPAuthCodeBean::class.java)

        // A missing bean, result or content leaves the code as an empty string, and the exchange
        // request is still sent with it; the exchange reply then decides the outcome.
        var content = ""
        if (authCodeBean != null) {
            content = authCodeBean.result?.content ?: ""
        }

        // send to cloud for get access token
        IotAccountService.getInstance()
            .exchangeAuthCode(
                content,
                object : ApiCallbacks.Callback2<HttpResponse> {
                    override fun onSuccess(response: HttpResponse) {
                        val tokenJson = response.body
                        // the response carries the tokens, so only its arrival is logged
                        LogHelper.logger.debug(
                            "IOT_SERVICE",
                            "authCodeExchangeToken tokenJson received"
                        )

                        val tokenResult = GsonUtil.fromJson(tokenJson, ExchangeTokenResult::class.java)

                        val resultTokenGroups = tokenResult?.result

                        // Logs only whether an access token came back: the message ends in
                        // <hidden> or null, never the token itself.
                        LogHelper.logger.info(
                            "IOT_SERVICE",
                            "access_token: " + if (resultTokenGroups?.access_token != null) "<hidden>" else null
                        )

                        // A reply without tokens leaves the stored values untouched and reports false.
                        // A missing email is stored as an empty string.
                        if (resultTokenGroups?.access_token.isNullOrEmpty() ||
                            resultTokenGroups?.refresh_token.isNullOrEmpty()
                        ) {
                            callback?.invoke(false)
                            return
                        }
                        // All three values are written before the lambda gets true, so code it
                        // starts, such as FragConnectToAlexa.requestCloudToken, reads the new
                        // access token.
                        val email = resultTokenGroups?.email ?: ""
                        IOTLocalPreference.setUsername(email)
                        val accessToken = resultTokenGroups?.access_token ?: ""
                        IOTLocalPreference.setAccessToken(accessToken)
                        val refreshToken = resultTokenGroups?.refresh_token ?: ""
                        IOTLocalPreference.setRefreshToken(refreshToken)

                        callback?.invoke(true)
                    }

                    override fun onFailure(e: Exception) {
                        LogHelper.logger.error(
                            "IOT_SERVICE",
                            "authCodeExchangeToken failure $e"
                        )

                        callback?.invoke(false)
                    }
                })
    }

    /**
     * A failed auth-code request skips the exchange entirely and reports false straight away.
     */
    override fun onFailure(e: Exception) {
        LogHelper.logger.error("IOT_SERVICE", "getAuthCodeFromSpeaker failure $e")
        callback?.invoke(false)
    }
}
