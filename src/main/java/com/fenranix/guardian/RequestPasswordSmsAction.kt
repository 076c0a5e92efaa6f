/*
 * Sends the password-reset verification SMS through the activity's shared security-SMS flow, using
 * a token-based securitySmsKey and a callback that makes the API call.
 */
package com.fenranix.guardian

import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class RequestPasswordSmsAction(
    private val activity: MainActivity,
    private val sendPassword: Ref.ObjectRef<TextView?>,
    private val token: String
) : () -> Unit {
        override fun invoke() {
            activity.requestSecuritySms(
                sendPassword.element!!,
                "\u6b63\u5728\u53d1\u9001\u4fee\u6539\u5bc6\u7801\u9a8c\u8bc1\u7801\u2026",
                activity.securitySmsKey("password", token),
                SendPasswordResetCodeCallback(token)
            )
        }
    }
