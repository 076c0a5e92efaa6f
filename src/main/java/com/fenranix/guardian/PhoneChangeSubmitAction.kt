/*
 * Validates the typed phone number and decides how to request a bind or change verification SMS.
 * An invalid number only shows a message. Otherwise a RequestPhoneSmsAction is built, and it is
 * sent at once, refused, or deferred until PhoneBindingCheckCallback reports on the bound phone.
 */
package com.fenranix.guardian

import android.widget.EditText
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class PhoneChangeSubmitAction(
    private val phoneInput: EditText,
    private val activity: MainActivity,
    private val requirePhoneBinding: Boolean,
    private val sendPhone: Ref.ObjectRef<TextView?>,
    private val token: String
) : () -> Unit {
        override fun invoke() {
            // Trimming first means spaces around the number do not fail the PHONE_REGEX match.
            val phone = phoneInput.text.toString().trim()
            if (!MainActivity.PHONE_REGEX.matches(phone)) {
                activity.mark("\u8bf7\u8f93\u5165\u6b63\u786e\u7684 11 \u4f4d\u624b\u673a\u53f7")
            } else {
                val sendRequest = RequestPhoneSmsAction(activity, sendPhone, requirePhoneBinding, phone, token)
                // Both checks apply only to changing a number, not to first binding; a blank
                // accountPhoneFull means the bound number is not known locally.
                if (!requirePhoneBinding && activity.accountPhoneFull.isBlank()) {
                    // 当前绑定手机号未知时，先向服务器确认绑定状态。
                    sendPhone.element!!.isEnabled = false
                    activity.mark("\u6b63\u5728\u786e\u8ba4\u5f53\u524d\u7ed1\u5b9a\u624b\u673a\u53f7\u2026")
                    activity.refreshAccountPhone(token, PhoneBindingCheckCallback(sendPhone, activity, phone, sendRequest))
                } else if (!requirePhoneBinding && activity.isSameBoundPhone(phone)) {
                    // 换绑时，新号码不能等于当前绑定号码。
                    activity.mark("\u65b0\u624b\u673a\u53f7\u4e0d\u80fd\u4e0e\u5f53\u524d\u7ed1\u5b9a\u624b\u673a\u53f7\u76f8\u540c")
                } else {
                    sendRequest()
                }
            }
        }
    }
