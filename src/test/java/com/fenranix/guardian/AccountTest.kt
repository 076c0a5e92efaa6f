package com.fenranix.guardian

import android.app.AlertDialog
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class AccountTest : Harness() {
    private fun securitySheet(): MainActivity {
        signedIn("13600000009")
        val main = startApp().get()
        waitUntil { main.accountPhoneFull.isNotBlank() }
        click(main, "我的")
        assertTrue("绑定手机：136****0009" in screenTexts(main))
        click(main, "账号与安全")
        waitUntil { "当前绑定：136****0009" in screenTexts(main) }
        return main
    }

    @Test
    fun changeTheBoundPhone() {
        val main = securitySheet()
        type(main, "新手机号", "13600000009")
        click(main, "发送换绑验证码")
        assertEquals("新手机号不能与当前绑定手机号相同", toast())
        type(main, "新手机号", "13600000010")
        click(main, "发送换绑验证码")
        waitUntil { smsCodes("13600000010").length() == 1 && find(main.window.decorView, "60s 后重发") != null }
        type(main, "换绑验证码", "12345")
        click(main, "确认换绑手机号")
        assertEquals("请输入 6 位短信验证码", toast())
        type(main, "换绑验证码", lastSmsCode("13600000010"))
        click(main, "确认换绑手机号")
        waitForToast("手机号换绑成功")
        waitUntil { "当前绑定：136****0010" in screenTexts(main) }
        assertTrue("绑定手机：136****0010" in screenTexts(main))
        assertEquals("136****0010", prefs.getString("account_phone", null))
    }

    @Test
    fun thirdSendWithinTenMinutesGetsThePictureCheck() {
        val main = securitySheet()
        type(main, "新手机号", "13600000011")
        repeat(2) {
            MainActivity.smsCooldowns.clear()
            val button = find(main.window.decorView, "发送换绑验证码")!!
            button.performClick()
            waitUntil { smsCodes("13600000011").length() == it + 1 && !button.text.startsWith("发送") }
            button.text = "发送换绑验证码"
        }
        MainActivity.smsCooldowns.clear()
        click(main, "发送换绑验证码")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        inputIn(dialog.window!!.decorView)!!.setText(lastCaptchaCode())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { smsCodes("13600000011").length() == 3 }
    }

    @Test
    fun resetThePasswordWithTheCodeSentToTheBoundPhone() {
        val main = securitySheet()
        val oldToken = prefs.getString("account_token", null)
        click(main, "发送修改密码验证码")
        waitUntil { smsCodes("13600000009").length() == 1 }
        type(main, "修改密码验证码", lastSmsCode("13600000009"))
        type(main, "新密码（至少 6 位）", "newpass1")
        type(main, "再次输入新密码", "newpass1")
        click(main, "确认修改密码")
        waitForToast("密码修改成功，请使用新密码登录")
        val newToken = prefs.getString("account_token", null)
        assertNotEquals(oldToken, newToken)
        assertEquals(newToken, main.accountToken)
        assertTrue(GuardianApi.profile(newToken!!).optBoolean("ok"))
        assertTrue(GuardianApi.login("13600000009", "newpass1").optBoolean("ok"))
        assertEquals("invalid_credentials", GuardianApi.login("13600000009", "secret1").getString("error"))
    }

    @Test
    fun anAccountWithoutAPhoneMustBindItFirst() {
        signedIn("no_phone_parent")
        val main = startApp().get()
        waitUntil { main.phoneBindingOverlay != null }
        val sheet = main.phoneBindingOverlay!!
        main.onBackPressed()
        sheet.performClick()
        assertEquals(listOf(sheet), main.openOverlays())
        assertFalse(main.isFinishing)
        type(main, "本人手机号", "13600000012")
        click(main, "发送绑定验证码")
        waitUntil { smsCodes("13600000012").length() == 1 }
        type(main, "绑定验证码", lastSmsCode("13600000012"))
        click(main, "确认绑定并继续")
        waitForToast("手机号绑定成功")
        assertTrue(main.openOverlays().isEmpty())
        assertFalse(main.phoneBindingRequired)
        assertEquals("13600000012", server("/api/parent/account/profile", JSONObject().put("account_token", main.accountToken))
            .getJSONObject("user").getString("phone_number"))
    }

    @Test
    fun signOutFromTheBindingSheetAndFromTheTab() {
        signedIn("no_phone_parent")
        var main = startApp().get()
        waitUntil { main.phoneBindingOverlay != null }
        click(main, "退出当前账号")
        assertEquals("已退出当前账号", toast())
        assertEquals(null, prefs.getString("account_token", null))
        assertEquals(AuthActivity::class.java.name, nextStarted(main)?.component?.className)
        assertTrue(main.openOverlays().isEmpty())

        signedIn("13600000013")
        main = startApp().get()
        click(main, "我的")
        click(main, "退出登录")
        assertEquals(null, prefs.getString("account_token", null))
        assertEquals(AuthActivity::class.java.name, nextStarted(main)?.component?.className)
    }

    @Test
    fun theNextAccountSeesOnlyItsOwnChildren() {
        val first = pairedChild(signedIn("13600000013").getString("account_token"), "A的孩子")
        val controller = startApp()
        val main = controller.get()
        waitUntil { main.childStatus != null }
        click(main, "我的")
        click(main, "退出登录")
        assertEquals(null, prefs.getString("child_bindings", null))
        assertEquals("", main.parentToken)

        val own = newChild("B的孩子")
        server("/api/parent/pair", JSONObject().put("account_token", signedIn("13600000015").getString("account_token")).put("code", own.getString("code")).put("remark", ""))
        controller.pause().resume()
        waitUntil { main.parentToken == own.getString("token") && main.childStatus != null }
        assertEquals(1, org.json.JSONArray(prefs.getString("child_bindings", "[]")).length())
        click(main, "守护")
        switch(main).performClick()
        waitUntil { commands(own.getString("token")).length() == 1 }
        assertEquals(0, commands(first).length())
    }

    @Test
    fun phoneRules() {
        signedIn()
        val main = startApp().get()
        waitUntil { main.accountPhoneFull.isNotBlank() }
        assertEquals("change:13600000014", main.securitySmsKey("change", "+86 136-0000-0014"))
        assertNotEquals(main.securitySmsKey("bind", "13600000014"), main.securitySmsKey("change", "13600000014"))
        assertEquals("138****8000", main.maskedPhone("13800138000"))
        assertTrue(main.isSameBoundPhone("86 13600000009"))
        assertFalse(main.isSameBoundPhone("13600000019"))
    }
}
