/*
 * Given the captcha token and code, calls GuardianApi.sendPasswordResetCode with the stored
 * session token and returns its JSON response.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal class SendPasswordResetCodeCallback(
    private val token: String
) : (String, String) -> JSONObject {
        override fun invoke(captchaToken: String, captchaCode: String): JSONObject {
            return GuardianApi.sendPasswordResetCode(token, captchaToken, captchaCode)
        }
    }
