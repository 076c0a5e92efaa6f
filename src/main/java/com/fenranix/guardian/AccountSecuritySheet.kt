/*
 * Builds an account-security sheet in one of two modes: a required phone-binding step, or a
 * phone-change form followed by a password-reset form. The activity invokes it with an empty sheet
 * layout and its overlay, and gets the overlay and phone summary view back through the references
 * it passed in. Each confirm button validates its fields, disables the sheet, calls GuardianApi on
 * a new background thread, then returns to the UI thread to report the result. Send-code buttons
 * receive a reference to themselves, filled right after the button is built.
 */
package com.fenranix.guardian

import android.graphics.Typeface
import android.text.InputType
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class AccountSecuritySheet(
    private val securityOverlay: Ref.ObjectRef<FrameLayout?>,
    private val requirePhoneBinding: Boolean,
    private val activity: MainActivity,
    private val phoneSummaryView: Ref.ObjectRef<TextView?>,
    private val token: String
) : Function2<LinearLayout, FrameLayout, Unit> {
    override fun invoke(sheet: LinearLayout, overlay: FrameLayout) {
        // The overlay is stored before any view is built; in binding mode the activity also keeps
        // it as its phone-binding overlay.
        securityOverlay.element = overlay
        if (requirePhoneBinding) activity.phoneBindingOverlay = overlay
        // Hint text and button labels switch wording between binding and change mode; the phone
        // keyboard only shapes input, and the real checks run on submit.
        val phoneInput: EditText = activity.editText(if (requirePhoneBinding) "本人手机号" else "新手机号").apply { inputType = InputType.TYPE_CLASS_PHONE }
        activity.topMargin(phoneInput, 6)
        val phoneCode: EditText = activity.editText(if (requirePhoneBinding) "绑定验证码" else "换绑验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        activity.topMargin(phoneCode, 8)
        // The send action needs the button itself, so it is handed over through a reference filled in below.
        val sendPhone = Ref.ObjectRef<TextView?>()
        sendPhone.element = activity.fullWidthDialogButton(if (requirePhoneBinding) "发送绑定验证码" else "发送换绑验证码", 0xFF007AFF.toInt(), PhoneChangeSubmitAction(phoneInput, activity, requirePhoneBinding, sendPhone, token))
        activity.topMargin(sendPhone.element, 8)
        // Checks run in order (phone format, then, in change mode only, that the number differs
        // from the bound one, then the 6-digit code), and the first failure shows its message and
        // stops.
        val changePhone = activity.fullWidthDialogButton(if (requirePhoneBinding) "确认绑定并继续" else "确认换绑手机号", 0xFF0057D9.toInt(), {
            // A disabled sheet still passes taps to its buttons, so a request in flight ignores them here.
            if (!sheet.isEnabled) return@fullWidthDialogButton
            val phone = phoneInput.text.toString().trim()
            val code = phoneCode.text.toString().trim()
            if (!MainActivity.PHONE_REGEX.matches(phone)) { activity.mark("请输入正确的 11 位手机号"); return@fullWidthDialogButton }
            if (!requirePhoneBinding && activity.isSameBoundPhone(phone)) { activity.mark("新手机号不能与当前绑定手机号相同"); return@fullWidthDialogButton }
            if (!MainActivity.SMS_CODE_REGEX.matches(code)) { activity.mark("请输入 6 位短信验证码"); return@fullWidthDialogButton }
            sheet.isEnabled = false
            activity.mark(if (requirePhoneBinding) "正在绑定手机号…" else "正在换绑手机号…")
            // runCatching sends any exception from changePhone to the failure branch. Only that
            // branch re-enables the sheet here; on success, PhoneChangeRunnable handles the
            // response.
            Thread { runCatching { GuardianApi.changePhone(token, phone, code) }
                .onSuccess { response -> activity.runOnUiThread(PhoneChangeRunnable(response, activity, phone, overlay, requirePhoneBinding, sheet)) }.onFailure { error -> activity.runOnUiThread { sheet.isEnabled = true; activity.mark("${if (requirePhoneBinding) "绑定" else "换绑"}失败：${error.message ?: "网络异常"}") } } }.start()
        })
        activity.topMargin(changePhone, 8)
        sheet.addView(activity.text(if (requirePhoneBinding) "验证手机号" else "换绑手机号", 16, 0xFF000000.toInt(), Typeface.BOLD))
        // While accountPhone is blank a loading hint is shown instead of the number. The view is
        // handed out through phoneSummaryView.
        val phoneSummary = activity.text(if (activity.accountPhone.isBlank()) "正在读取当前绑定手机号…" else "当前绑定：${activity.accountPhone}", 13, 0xFF8E8E93.toInt(), Typeface.NORMAL).apply { activity.topMargin(this, 3) }
        phoneSummaryView.element = phoneSummary
        sheet.addView(phoneSummary)
        // Views are added in display order: title, summary, phone input, code input, send button,
        // confirm button.
        sheet.addView(phoneInput)
        sheet.addView(phoneCode)
        sheet.addView(sendPhone.element)
        sheet.addView(changePhone)
        // Only binding mode adds a logout button, and only change mode builds the password-reset
        // section below.
        if (requirePhoneBinding) activity.fullWidthDialogButton("退出当前账号", 0xFF8E8E93.toInt(), LogoutAction(activity)).also { activity.topMargin(it, 8); sheet.addView(it) }
        if (!requirePhoneBinding) {
        val resetCode = activity.editText("修改密码验证码").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        activity.topMargin(resetCode, 8)
        val resetSend = Ref.ObjectRef<TextView?>()
        // Uses the same self-reference pattern as the phone send button.
        resetSend.element = activity.fullWidthDialogButton("发送修改密码验证码", 0xFF007AFF.toInt(), RequestPasswordSmsAction(activity, resetSend, token))
        activity.topMargin(resetSend.element, 8)
        val newPassword = activity.editText("新密码（至少 6 位）").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        activity.topMargin(newPassword, 8)
        val confirmPassword = activity.editText("再次输入新密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        activity.topMargin(confirmPassword, 8)
        val resetButton = activity.fullWidthDialogButton("确认修改密码", 0xFF0057D9.toInt(), {
            if (!sheet.isEnabled) return@fullWidthDialogButton
            val code = resetCode.text.toString().trim()
            // Passwords are not trimmed, so spaces count toward the six-character minimum.
            val password = newPassword.text.toString()
            val confirmation = confirmPassword.text.toString()
            if (!MainActivity.SMS_CODE_REGEX.matches(code)) { activity.mark("请输入 6 位短信验证码"); return@fullWidthDialogButton }
            if (password.length < 6) { activity.mark("密码至少 6 位"); return@fullWidthDialogButton }
            if (password != confirmation) { activity.mark("两次输入的密码不一致"); return@fullWidthDialogButton }
            sheet.isEnabled = false; activity.mark("正在修改密码…")
            // Both password fields go to the server even though they were already checked as
            // equal.
            Thread { runCatching { GuardianApi.resetPassword(token, code, password, confirmation) }
                .onSuccess { response -> activity.runOnUiThread { if (response.optBoolean("ok")) { response.optString("account_token").ifBlank { null }?.let { activity.accountToken = it; activity.prefs.edit().putString("account_token", it).apply() }; activity.mark("密码修改成功，请使用新密码登录") } else activity.mark(activity.securityErrorText(response.optString("error"))); sheet.isEnabled = true } }
                .onFailure { activity.runOnUiThread { sheet.isEnabled = true; activity.mark("修改失败：${it.message ?: "网络异常"}") } } }.start()
        })
        activity.topMargin(resetButton, 8)
        // The reset title gets a larger top margin (18) to separate it from the phone section
        // above.
        sheet.addView(activity.text("修改登录密码", 16, 0xFF000000.toInt(), Typeface.BOLD).apply { activity.topMargin(this, 18) })
        sheet.addView(activity.text("验证码会发送到当前绑定手机号。", 13, 0xFF8E8E93.toInt(), Typeface.NORMAL).apply { activity.topMargin(this, 3) })
        sheet.addView(resetCode); sheet.addView(resetSend.element); sheet.addView(newPassword); sheet.addView(confirmPassword); sheet.addView(resetButton)        }
    }
}
