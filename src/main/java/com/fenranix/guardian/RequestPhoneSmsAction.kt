/*
 * Sends a phone verification SMS through the activity's security-SMS flow; requirePhoneBinding
 * selects the bind or change progress message and key prefix.
 */
package com.fenranix.guardian

import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class RequestPhoneSmsAction(
    private val activity: MainActivity,
    private val sendPhone: Ref.ObjectRef<TextView?>,
    private val requirePhoneBinding: Boolean,
    private val phone: String,
    private val token: String
) : () -> Unit {
        override fun invoke() {
            activity.requestSecuritySms(
                sendPhone.element!!,
                if (requirePhoneBinding) "\u6b63\u5728\u53d1\u9001\u7ed1\u5b9a\u9a8c\u8bc1\u7801\u2026" else "\u6b63\u5728\u53d1\u9001\u6362\u7ed1\u9a8c\u8bc1\u7801\u2026",
                activity.securitySmsKey(if (requirePhoneBinding) "bind" else "change", phone),
                SendPhoneChangeCodeCallback(token, phone)
            )
        }
    }
