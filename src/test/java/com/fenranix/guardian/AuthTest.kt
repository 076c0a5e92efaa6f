/*
 * Runs the sign-in screen end to end against the test server: password sign-in, registration with
 * and without phone verification, SMS sign-in through the picture check, and sign-out when the
 * server drops the session. Each flow starts from MainActivity, so AuthActivity gets the intent
 * the app itself sends, and then waits for the server config. Success is judged by AuthActivity
 * finishing and by what it stores in prefs: the token, name, masked phone, membership and referral
 * status.
 */
package com.fenranix.guardian

import android.app.AlertDialog
import android.widget.EditText
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AuthTest : Harness() {
    /** The app's start signed out: the sign-in screen over MainActivity, config answered. */
    private fun authScreen(): AuthActivity {
        val main = startApp().get()
        val auth = Robolectric.buildActivity(AuthActivity::class.java, nextStarted(main)).setup().get()
        settleAuthConfig()
        return auth
    }

    private fun status(auth: AuthActivity) = screenTexts(auth).last()

    @Test
    fun passwordSignIn() {
        // Seeds the account the sign-in will use.
        server("/api/parent/auth/register", JSONObject().put("username", "mother").put("password", "secret1"))
        val auth = authScreen()
        click(auth, "登录")
        type(auth, "账号", "mo")
        type(auth, "密码", "secret1")
        click(auth, "登录")
        // Two characters fail the three-character minimum locally, before any request.
        assertEquals("账号至少 3 位", status(auth))
        type(auth, "账号", "mother")
        type(auth, "密码", "wrong12")
        click(auth, "登录")
        waitUntil { status(auth) == "账号或密码不正确" }
        type(auth, "密码", "secret1")
        click(auth, "登录")
        waitUntil { auth.isFinishing }
        assertTrue(prefs.getString("account_token", "")!!.startsWith("acc_"))
        assertEquals("mother", prefs.getString("account_name", null))
        // An account signed in by name has no phone, which is stored as an empty string.
        assertEquals("", prefs.getString("account_phone", null))
        assertFalse(JSONObject(prefs.getString("membership_status", "{}")!!).optBoolean("active"))
        // Sign-in also stores the referral status, whose invite code has eight characters.
        assertEquals(8, JSONObject(prefs.getString("referral_status", "{}")!!).getString("invite_code").length)
    }

    @Test
    fun registrationFollowsThePhoneVerificationSetting() {
        // With phone verification off, the SMS button is absent and registration takes an account
        // name and the password twice.
        server("/dev/config", JSONObject().put("phone_verification_enabled", false))
        var auth = authScreen()
        assertTrue(find(auth.window.decorView, "验证码登录") == null)
        click(auth, "注册")
        type(auth, "账号", "father")
        type(auth, "密码", "secret1")
        type(auth, "再次输入密码", "secret1")
        click(auth, "注册并登录")
        waitUntil { auth.isFinishing }
        assertEquals("father", prefs.getString("account_name", null))

        // A screen built directly must wait for the config answer. The server keeps the setting
        // from above, so the SMS button stays hidden and registering the same name again is
        // refused.
        auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        waitUntil { find(auth.window.decorView, "验证码登录") == null }
        click(auth, "注册")
        type(auth, "账号", "father")
        type(auth, "密码", "secret1")
        type(auth, "再次输入密码", "secret1")
        click(auth, "注册并登录")
        waitUntil { status(auth) == "账号已存在，请直接登录" }

        // With verification on, registration takes a phone and its SMS code. The stored phone
        // keeps the first three and last four digits, so 13800000001 becomes 138****0001.
        server("/dev/config", JSONObject().put("phone_verification_enabled", true))
        auth = authScreen()
        click(auth, "注册")
        type(auth, "手机号（大陆手机号）", "13800000001")
        click(auth, "发送验证码")
        waitUntil { smsCodes("13800000001").length() == 1 }
        type(auth, "短信验证码", lastSmsCode("13800000001"))
        type(auth, "密码", "secret1")
        type(auth, "再次输入密码", "secret1")
        click(auth, "注册并登录")
        waitUntil { auth.isFinishing }
        assertEquals("138****0001", prefs.getString("account_phone", null))
    }

    @Test
    fun smsSignInWithThePictureCheck() {
        val phone = "13900000002"
        val auth = authScreen()
        type(auth, "手机号（大陆手机号）", phone)
        click(auth, "发送验证码")
        // After a send the button shows a 60-second countdown and is disabled. The test enables it
        // by hand to skip the wait.
        waitUntil { find(auth.window.decorView, "60s 后重发") != null }
        val button = find(auth.window.decorView, "60s 后重发")!!
        assertFalse(button.isEnabled)
        button.isEnabled = true
        button.performClick()
        // The second send goes through without a check, and the third opens the picture-check
        // dialog.
        waitUntil { smsCodes(phone).length() == 2 && status(auth) == "验证码已发送，请注意查收短信" }
        button.performClick()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        fun answer(text: String) {
            inputIn(dialog.window!!.decorView)!!.setText(text)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // A wrong answer shows the refusal and sends no code, so the count stays at two.
        answer("ZZZZ")
        waitUntil { status(auth) == "图片验证码不正确，请重新输入" }
        assertEquals(2, smsCodes(phone).length())
        button.performClick()
        // Pressing again must open a new dialog, so the wait requires the latest dialog to be a
        // different object from the refused one.
        waitUntil { ShadowDialog.getLatestDialog() !== dialog && ShadowDialog.getLatestDialog()?.isShowing == true }
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // lastCaptchaCode gives the answer the server issued, and the right answer sends the third
        // code.
        answer(lastCaptchaCode())
        waitUntil { smsCodes(phone).length() == 3 }
        type(auth, "短信验证码", lastSmsCode(phone))
        click(auth, "验证码登录")
        waitUntil { auth.isFinishing }
        assertEquals("139****0002", prefs.getString("account_phone", null))
    }

    @Test
    fun expiredSessionSignsOutOnce() {
        signedIn()
        val main = startApp().get()
        assertEquals(null, nextStarted(main))
        val token = prefs.getString("account_token", null)!!
        // Resetting the server voids the stored token, so both account calls fail with
        // invalid_account_token.
        server("/dev/reset")
        val first = GuardianApi.profile(token)
        val second = GuardianApi.children(token)
        assertEquals("invalid_account_token", first.getString("error"))
        assertEquals("invalid_account_token", second.getString("error"))
        // Two failures clear the token, show one toast and start AuthActivity only once, since the
        // second nextStartedActivity is null.
        idle()
        assertEquals(null, prefs.getString("account_token", null))
        assertEquals("登录已失效，请重新登录", toast())
        val started = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(AuthActivity::class.java.name, started.component?.className)
        assertEquals(null, shadowOf(context as android.app.Application).nextStartedActivity)
        idle(1300)
    }
}
