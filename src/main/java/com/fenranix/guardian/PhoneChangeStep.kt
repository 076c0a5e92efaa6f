package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONObject

/**
 * The UI-thread step after a phone change or binding request answered; PhoneChangeRunnable runs it.
 */
object PhoneChangeStep {
    fun runStep(response: JSONObject, activity: MainActivity, phone: String, overlay: FrameLayout, requirePhoneBinding: Boolean, sheet: LinearLayout) {
                    if (response.optBoolean("ok")) {
                        // Prefers the server's masked number and falls back to masking the typed
                        // number locally.
                        activity.accountPhone = response.optJSONObject("user")?.optString("masked_phone_number", activity.maskedPhone(phone)) ?: activity.maskedPhone(phone)
                        activity.accountPhoneFull = activity.normalizePhoneDigits(phone)
                        // Clears phoneBindingOverlay only if it is still this overlay. Only
                        // binding mode closes the sheet.
                        activity.prefs.edit().putString("account_phone", activity.accountPhone).apply(); activity.phoneBindingRequired = false; if (activity.phoneBindingOverlay === overlay) activity.phoneBindingOverlay = null; activity.mark(if (requirePhoneBinding) "手机号绑定成功" else "手机号换绑成功"); activity.renderAccountActions(); if (requirePhoneBinding) activity.dismissSheet(overlay)
                    } else activity.mark(activity.securityErrorText(response.optString("error"))); sheet.isEnabled = true
    }
}
