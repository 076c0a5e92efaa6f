/*
 * Given the captcha token and code, calls GuardianApi.sendPhoneChangeCode with the stored token
 * and target phone and returns the JSON response; it serves both bind and change requests.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal class SendPhoneChangeCodeCallback(
    private val token: String,
    private val phone: String
) : (String, String) -> JSONObject {
        override fun invoke(captchaToken: String, captchaCode: String): JSONObject {
            return GuardianApi.sendPhoneChangeCode(token, phone, captchaToken, captchaCode)
        }
    }
