/*
 * Covers the frame of MainActivity: the hand-off from sign-in, tab switching, the update prompt,
 * sending commands and saving control policies, and the overlay stack that the back key closes.
 * Background work is awaited with waitUntil, which runs the main looper between checks. The update
 * check counts as finished once the private static checking flag of AppUpdateManager is false,
 * read by reflection. Server answers such as the update description are set per test by posting to
 * the server's dev routes before the app starts.
 */
package com.fenranix.guardian

import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class FrameTest : Harness() {
    /**
     * Reads the static AtomicBoolean by reflection, so get(null) needs no instance; renaming that
     * field breaks every test that waits on this.
     */
    private fun updateCheckDone() = !(AppUpdateManager::class.java.getDeclaredField("checking")
        .apply { isAccessible = true }.get(null) as java.util.concurrent.atomic.AtomicBoolean).get()

    @Test
    fun signInLeadsToTheGuardTabAndTabsSwitch() {
        // Registers the account on the server first, so the sign-in below has credentials to
        // accept.
        server("/api/parent/auth/register", JSONObject().put("username", "mother").put("password", "secret1"))
        val controller = startApp()
        val main = controller.get()
        // Builds the sign-in screen from the intent that MainActivity started because no account
        // was stored.
        val auth = Robolectric.buildActivity(AuthActivity::class.java, nextStarted(main)).setup().get()
        // MainActivity is paused while sign-in is in front and resumed after it finishes, the
        // order the platform would follow.
        controller.pause()
        click(auth, "登录")
        type(auth, "账号", "mother")
        type(auth, "密码", "secret1")
        click(auth, "登录")
        waitUntil { auth.isFinishing }
        controller.resume()
        // Lets the update check end before asserting, so its answer cannot land during the tab
        // checks.
        waitUntil { updateCheckDone() }
        assertEquals(0, main.selectedTab)
        assertTrue("守护" in screenTexts(main))
        assertTrue("还没有绑定孩子设备" in screenTexts(main))
        click(main, "社区")
        assertEquals(1, main.selectedTab)
        // The community tab replaces the guard content rather than adding to it.
        assertTrue(screenTexts(main).none { it == "还没有绑定孩子设备" })
        click(main, "我的")
        assertEquals(2, main.selectedTab)
        click(main, "守护")
        assertTrue("还没有绑定孩子设备" in screenTexts(main))
    }

    @Test
    fun leavingTheSignInScreenWithoutAnAccountFinishes() {
        val controller = startApp()
        // Resuming with no stored account makes MainActivity finish.
        controller.pause().resume()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun newerUpdatePromptsOnceForcedStaysAndForeignLinksAreIgnored() {
        signedIn()
        // Only version_code is changed from the stub file's answer, so the test states which
        // version the app should see as newer.
        server("/dev/update", JSONObject(java.io.File("stubs/server/update.json").readText()).put("version_code", 2))
        var main = startApp().get()
        waitUntil { updateCheckDone() }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // A prompt that is not forced can be cancelled.
        assertTrue(shadowOf(dialog).isCancelable)
        dialog.dismiss()
        // A second start with the same version shows no new prompt.
        main = startApp().get()
        waitUntil { updateCheckDone() }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // With force_update the prompt cannot be cancelled.
        server("/dev/update", JSONObject(java.io.File("stubs/server/update.json").readText()).put("version_code", 3).put("force_update", true))
        startApp()
        waitUntil { updateCheckDone() }
        val forced = ShadowDialog.getLatestDialog()
        assertTrue(forced.isShowing)
        assertFalse(shadowOf(forced).isCancelable)
        forced.dismiss()

        // An update whose download link points to another host is not offered at all.
        server("/dev/update", JSONObject(java.io.File("stubs/server/update.json").readText()).put("version_code", 4)
            .put("download_url", "https://updates.example.evil/downloads/app.apk"))
        startApp()
        waitUntil { updateCheckDone() }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun commandsAndPolicySavesReachTheChild() {
        val account = signedIn().getString("account_token")
        val child = pairedChild(account, "小明")
        val main = startApp().get()
        waitUntil { main.childStatus != null }
        var result: Boolean? = null
        // The callback gets true or false once the server answers; on success the given text is
        // shown as a toast.
        main.sendCommand("app_lock", "已锁定孩子设备", JSONObject()) { result = it }
        waitUntil { result != null }
        assertEquals(true, result)
        assertEquals("已锁定孩子设备", toast())
        // withManual sets a manual allow mode until 1234 ms, a value that is checked later in the
        // child's stored policy.
        val policies = ControlPolicyJson.withManual(main.controlPolicies, "allow", 1234L)
        main.saveControlPolicies(policies, "策略已保存")
        waitForToast("策略已保存")
        assertEquals("allow", main.controlPolicies.getJSONObject("manual").getString("mode"))
        val sent = commands(child)
        // Commands queue on the child in the order they were sent.
        assertEquals(listOf("app_lock", "set_control_policies"), (0 until sent.length()).map { sent.getJSONObject(it).getString("action") })
        assertEquals(1234L, childState(child).getJSONObject("control_policies").getJSONObject("manual").getLong("until_ms"))

        // A child the stand-in no longer knows: the command and the save are refused.
        prefs.edit().putString("current_parent_token", "child_gone").commit()
        // Reset so that waitUntil waits for the new answer and not the earlier true.
        result = null
        main.sendCommand("app_lock", "已锁定孩子设备", JSONObject()) { result = it }
        waitUntil { result != null }
        assertEquals(false, result)
        assertEquals("发送失败：孩子设备不存在或已解绑", toast())
        main.saveControlPolicies(ControlPolicyJson.withManual(main.controlPolicies, "lock"), "策略已保存")
        waitForToast("保存失败：孩子设备不存在或已解绑")
        // A refused save leaves the earlier local policy, allow, in place.
        assertEquals("allow", main.controlPolicies.getJSONObject("manual").getString("mode"))
    }

    @Test
    fun overlaysStackAndTheBackKeyClosesTheTopOne() {
        signedIn()
        val main = startApp().get()
        // showSheet and showGuardSubpage push onto the same overlay stack, oldest first.
        val sheet = main.showSheet("第一层") { page, _ -> page.addView(main.text("内容", 14, 0, 0)) }
        val page = main.showGuardSubpage("第二层", { _, _ -> }, null)
        assertEquals(listOf(sheet, page), main.openOverlays())
        main.onBackPressed()
        assertEquals(listOf(sheet), main.openOverlays())
        // Back takes the top overlay out of the view tree as well as out of the list.
        assertNull(page.parent)
        // A click on the sheet's own root view closes it and empties the stack.
        sheet.performClick()
        assertTrue(main.openOverlays().isEmpty())
        var saved: FrameLayout? = null
        // The save callback receives the subpage's own layout.
        val editor = main.showGuardSubpage("编辑", { _, _ -> }, { saved = it })
        click(main, "保存")
        assertEquals(editor, saved)
        // A choice sheet runs the picked action and closes itself, so afterwards only the editor
        // remains.
        main.showChoiceSheet("选择", listOf(MainActivity.SheetAction("甲", "说明") { main.mark("选了甲") }))
        click(main, "甲")
        assertEquals("选了甲", toast())
        assertEquals(listOf(editor), main.openOverlays())
        // The first press closes the editor; the second, with no overlay left, finishes the
        // activity.
        main.onBackPressed()
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }
}
