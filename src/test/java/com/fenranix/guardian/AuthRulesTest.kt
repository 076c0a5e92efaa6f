/*
 * Checks that the sign-in form catches a bad phone number, SMS code or password on the device, and
 * that the API's refusals come back as error codes. errorText turns known codes into messages and
 * prefixes unknown ones unchanged.
 */
package com.fenranix.guardian

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class AuthRulesTest : Harness() {
    @Test
    fun formIsCheckedBeforeAnyRequest() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        settleAuthConfig()
        // The status message is taken as the last text on the screen, so this relies on the status
        // view staying last in the layout.
        fun status() = screenTexts(auth).last()
        // Ten digits is one short of the required 11, so both buttons must reject it.
        type(auth, "手机号（大陆手机号）", "1380000000")
        click(auth, "验证码登录")
        assertEquals("请输入正确的 11 位手机号", status())
        click(auth, "发送验证码")
        assertEquals("请输入正确的 11 位手机号", status())
        type(auth, "手机号（大陆手机号）", "13800000000")
        type(auth, "短信验证码", "12345")
        click(auth, "验证码登录")
        assertEquals("请输入 6 位短信验证码", status())
        click(auth, "登录")
        type(auth, "账号", "mother")
        type(auth, "密码", "abc12")
        click(auth, "登录")
        assertEquals("密码至少 6 位", status())
        // No code is recorded for the number, which shows the send was refused before any request
        // went out.
        assertEquals(0, smsCodes("13800000000").length())
    }

    @Test
    fun errorCodesBecomeMessages() {
        assertEquals("账号已存在，请直接登录", AuthActivity.errorText("username_exists"))
        assertEquals("图片验证码不正确，请重新输入", AuthActivity.errorText("captcha_invalid"))
        assertEquals("操作失败：boom", AuthActivity.errorText("boom"))
    }

    @Test
    fun apiReturnsRefusalsAndOmitsAbsentCaptchaFields() {
        val refused = GuardianApi.login("nobody", "secret1")
        assertFalse(refused.optBoolean("ok"))
        assertEquals("invalid_credentials", refused.getString("error"))
        val phone = "13700000003"
        assertTrue(GuardianApi.sendSmsCode(phone).optBoolean("ok"))
        // The second send passes, and explicit null captcha fields act like omitted ones. The
        // third send is challenged with a picture captcha returned as a PNG data URI.
        assertTrue(GuardianApi.sendSmsCode(phone, null, null).optBoolean("ok"))
        val challenge = GuardianApi.sendSmsCode(phone)
        assertEquals("captcha_required", challenge.getString("error"))
        assertTrue(challenge.getString("captcha_image").startsWith("data:image/png;base64,"))
        // A wrong answer with the issued token gives captcha_invalid.
        val wrong = GuardianApi.sendSmsCode(phone, challenge.getString("captcha_token"), "0000")
        assertEquals("captcha_invalid", wrong.getString("error"))
    }
}
