/*
 * Tests the account tab's extras: invite sharing, the redemption copy and customer service,
 * member-centre orders, update checks, permission repair, and the rules of PermissionStatusLogic.
 * Most tests sign in, open MainActivity on the account tab, and tap through overlays by their
 * labels. Results are read from the clipboard, the next started intent, toasts, the test server's
 * records, and the commands queued for a paired child.
 */
package com.fenranix.guardian

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class ExtrasTest : Harness() {
    private fun clipboard() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun accountTab(): MainActivity {
        val main = startApp().get()
        click(main, "我的")
        return main
    }

    @Test
    fun inviteCodeLinkAndShare() {
        val code = signedIn().getJSONObject("referral").getString("invite_code")
        val main = accountTab()
        click(main, "邀请好友")
        click(main, "复制邀请码")
        assertEquals(code, clipboard())
        click(main, "复制邀请链接")
        assertEquals("https://guardian.example/invite?code=$code", clipboard())
        // Sharing wraps a text intent in a chooser, and the inner intent's text carries the invite
        // code.
        click(main, "分享")
        val chooser = nextStarted(main)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val shared = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.contains(code))
    }

    @Test
    fun redemptionCopyAndCustomerService() {
        signedIn("13600000021")
        val main = accountTab()
        click(main, "活动兑换")
        click(main, "复制")
        // The copy holds the full account and the masked phone, so 13600000021 becomes
        // 136****0021.
        assertEquals("账号：13600000021\n手机号：136****0021", clipboard())
        click(main, "联系客服")
        // With no app installed for that package, the button only shows a toast and starts
        // nothing.
        assertEquals("未安装微信，请安装后联系客服", toast())
        assertNull(nextStarted(main))
        // Registering a launcher activity for the package makes the same button start it and close
        // the overlay.
        shadowOf(main.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.tencent.mm"; name = "com.tencent.mm.ui.LauncherUI" } })
        click(main, "活动兑换")
        click(main, "联系客服")
        assertEquals("com.tencent.mm", nextStarted(main)!!.component?.packageName)
        assertTrue(main.openOverlays().isEmpty())
    }

    @Test
    fun memberCentreCreatesUnpaidOrders() {
        signedIn()
        val main = accountTab()
        click(main, "会员中心")
        val vip = Robolectric.buildActivity(VipActivity::class.java, nextStarted(main)).setup().get()
        assertTrue("当前未开通会员" in screenTexts(vip))
        click(vip, "微信支付")
        waitUntil { screenTexts(vip).any { it.endsWith("未支付") } }
        click(vip, "支付宝")
        // Each payment button creates one unpaid order, in the order pressed. Nothing is paid, so
        // membership stays inactive.
        waitUntil { server("/dev/orders", get = true).getJSONArray("orders").length() == 2 }
        val orders = server("/dev/orders", get = true).getJSONArray("orders")
        assertEquals(listOf("wechat", "alipay"), (0 until 2).map { orders.getJSONObject(it).getString("channel") })
        assertTrue((0 until 2).all { orders.getJSONObject(it).getString("status") == "unpaid" })
        assertFalse(GuardianApi.profile(main.accountToken!!).getJSONObject("membership").getBoolean("active"))
    }

    @Test
    fun checkForUpdates() {
        signedIn()
        val main = accountTab()
        // Reads the private static checking flag by reflection and waits for any check started at
        // launch to finish, so the dialog seen comes from the tapped check.
        waitUntil { !(AppUpdateManager::class.java.getDeclaredField("checking").apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).get() }
        click(main, "检查更新")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("已是最新版本", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
        ShadowDialog.getLatestDialog().dismiss()
        // The update feed becomes the stub file with version_code 7, so the check now offers it
        // under the given title.
        server("/dev/update", JSONObject(java.io.File("stubs/server/update.json").readText()).put("version_code", 7).put("title", "新版 1.7"))
        click(main, "检查更新")
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("新版 1.7", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test
    fun repairBackgroundLocationUntilItTakes() {
        val account = signedIn().getString("account_token")
        val child = pairedChild(account, "小明")
        // Builds a report with location on and background location set by the flag, listed as
        // missing when it is off.
        fun permissions(background: Boolean) = JSONObject().put("permission_status", JSONObject()
            .put("items", JSONObject()
                .put("location", JSONObject().put("enabled", true).put("label", "定位"))
                .put("background_location", JSONObject().put("enabled", background).put("label", "后台定位")))
            .put("missing", org.json.JSONArray().apply { if (!background) put("background_location") }))
        report(child, permissions(false))
        val main = startApp().get()
        waitUntil { main.childStatus != null }
        click(main, "权限状态")
        // Location is already on, so repair asks the child for background location.
        click(main, "未开启 · 修复")
        waitUntil { commands(child).length() == 1 }
        assertEquals("background_location", commands(child).getJSONObject(0).getJSONObject("params").getString("permission"))
        waitForToast("已请孩子端开启后台定位")
        report(child, permissions(true))
        // Once the child reports it on, the check confirms with a toast and the row shows it
        // enabled.
        click(main, "检查修复结果")
        waitForToast("后台定位已开启")
        assertTrue("已开启" in screenTexts(main))
    }

    @Test
    fun faqAndActivationGuide() {
        val account = signedIn().getString("account_token")
        val child = pairedChild(account, "小明")
        report(child, JSONObject().put("permission_status", JSONObject().put("items", JSONObject()
            .put("autostart", JSONObject().put("enabled", false).put("label", "自启动"))).put("missing", org.json.JSONArray().put("autostart"))))
        val main = accountTab()
        waitUntil { main.childStatus != null }
        click(main, "常见问题")
        // One-tap repair from the FAQ asks for the only missing permission, autostart.
        click(main, "一键修复权限")
        waitUntil { commands(child).length() == 1 }
        assertEquals("autostart", commands(child).getJSONObject(0).getJSONObject("params").getString("permission"))
        click(main, "高级激活指引")
        // After the guide is closed, the repair label is still on screen because autostart is
        // still missing.
        click(main, "我已完成")
        assertTrue("未开启 · 修复" in screenTexts(main))
    }

    @Test
    fun faqRepairAsksForWhatIsMissingNow() {
        val account = signedIn().getString("account_token")
        val child = pairedChild(account, "小明")
        fun permissions(autostart: Boolean) = JSONObject().put("permission_status", JSONObject().put("items", JSONObject()
            .put("usage", JSONObject().put("enabled", false).put("label", "使用情况"))
            .put("autostart", JSONObject().put("enabled", autostart).put("label", "自启动")))
            .put("missing", org.json.JSONArray().apply { if (!autostart) put("autostart"); put("usage") }))
        report(child, permissions(false))
        val controller = startApp()
        val main = controller.get()
        waitUntil { main.childStatus != null }
        click(main, "权限状态")
        // Both autostart and usage are missing, and the first repair asks for autostart.
        click(main, "未开启 · 修复")
        waitUntil { commands(child).length() == 1 }
        assertEquals("autostart", commands(child).getJSONObject(0).getJSONObject("params").getString("permission"))
        main.onBackPressed()
        report(child, permissions(true))
        // Pausing and resuming reloads the status, which now lists only usage. The FAQ repair then
        // asks for usage rather than repeating autostart.
        controller.pause().resume()
        waitUntil { main.childStatus!!.getJSONObject("permission_status").getJSONArray("missing").length() == 1 }
        click(main, "我的")
        click(main, "常见问题")
        click(main, "一键修复权限")
        waitUntil { commands(child).length() == 2 }
        assertEquals("usage", commands(child).getJSONObject(1).getJSONObject("params").getString("permission"))
    }

    @Test
    fun permissionRulesAndAMissingInviteCode() {
        fun status(location: Boolean?, background: Boolean?, missing: List<String> = emptyList()) = JSONObject()
            .put("items", JSONObject().apply {
                location?.let { put("location", JSONObject().put("enabled", it)) }
                background?.let { put("background_location", JSONObject().put("enabled", it)) }
            }).put("missing", org.json.JSONArray(missing))
        // locationRepairKey asks for location while it is off, and for background_location once
        // location is on but background is not.
        assertEquals("location", PermissionStatusLogic.locationRepairKey(status(false, false)))
        assertEquals("background_location", PermissionStatusLogic.locationRepairKey(status(true, false)))
        assertEquals("background_location", PermissionStatusLogic.followUpAfterLocationGrant(status(true, false), "location"))
        // With no background item in the status, a location grant has no follow-up.
        assertNull(PermissionStatusLogic.followUpAfterLocationGrant(status(true, null), "location"))
        // An empty object, or a status with no items and an empty missing list, does not confirm.
        // A missing list that names only another permission does confirm.
        assertFalse(PermissionStatusLogic.isFeedbackConfirmed(JSONObject(), "camera"))
        assertFalse(PermissionStatusLogic.isFeedbackConfirmed(status(null, null), "background_location"))
        assertTrue(PermissionStatusLogic.isFeedbackConfirmed(status(null, null, listOf("usage")), "camera"))
        assertFalse(PermissionStatusLogic.isLocationFullyEnabled(status(true, false)))

        signedIn()
        prefs.edit().putString("referral_status", "{}").commit()
        val main = accountTab()
        waitUntil { main.accountPhoneFull.isNotBlank() }
        // Blanking the referral status again after the profile has arrived keeps the invite code
        // absent when the button is tapped. The button then shows a toast and opens no overlay.
        prefs.edit().putString("referral_status", "{}").commit()
        click(main, "邀请好友")
        assertEquals("邀请码暂未生成，请稍后再试", toast())
        assertTrue(main.openOverlays().isEmpty())
    }
}
