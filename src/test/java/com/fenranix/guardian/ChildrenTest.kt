/*
 * Exercises child management in MainActivity: pairing by code, switching the current child,
 * refreshing the list, checking connectivity, viewing the shared screen and dropping stale status
 * replies. Pairings live in prefs as a JSON array under child_bindings, and the chosen child's
 * token under current_parent_token. MainActivity mirrors that token in parentToken and loads
 * childStatus for it. Child devices are created on the test server, talk through report, and
 * commands shows what the parent sent them.
 */
package com.fenranix.guardian

import android.view.View
import android.widget.ImageView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class ChildrenTest : Harness() {
    /**
     * Parses prefs on every call, so it sees whatever the activity wrote since the last call.
     */
    private fun bindings() = JSONArray(prefs.getString("child_bindings", "[]"))

    private fun pairThroughDialog(main: MainActivity, code: String, remark: String) {
        type(main, "配对码", code)
        type(main, "备注名（可选）", remark)
        click(main, "确认绑定")
    }

    @Test
    fun pairTwoChildrenAndSwitchBetweenThem() {
        signedIn()
        val main = startApp().get()
        val first = newChild("Pixel 8")
        click(main, "绑定新孩子")
        // The code is typed lower-case in dashed groups of three, for example ABC123 as abc-123,
        // so it must be normalised before sending.
        pairThroughDialog(main, first.getString("code").lowercase().chunked(3).joinToString("-"), "")
        // Pairing is complete once the current token is the new child's and its status has loaded.
        waitUntil { main.parentToken == first.getString("token") && main.childStatus != null }
        assertTrue("Pixel 8" in screenTexts(main))

        val second = newChild("Redmi")
        click(main, "切换孩子")
        click(main, "绑定新孩子")
        pairThroughDialog(main, second.getString("code"), "小红")
        waitUntil { main.parentToken == second.getString("token") && main.childStatus != null }
        // A blank remark keeps the device name and a given remark replaces it. New pairings are
        // appended in order.
        assertEquals(listOf("Pixel 8", "小红"), (0 until bindings().length()).map { bindings().getJSONObject(it).getString("name") })
        assertTrue("小红" in screenTexts(main))

        click(main, "切换孩子")
        click(main, "小红")
        // Choosing the child that is already current only shows a toast.
        assertEquals("当前已经是 小红", toast())
        click(main, "Pixel 8")
        waitUntil { main.childStatus != null && "Pixel 8" in screenTexts(main) }
        assertEquals(first.getString("token"), prefs.getString("current_parent_token", null))
        assertEquals(first.getString("token"), main.parentToken)
    }

    @Test
    fun startingSignedInBringsTheAccountsChildren() {
        val account = signedIn().getString("account_token")
        val first = pairedChild(account, "Pixel 8")
        pairedChild(account, "Redmi")
        // With the local pairings cleared, the start fetches them from the account. The first
        // child becomes current and its status replaces the loading text.
        prefs.edit().remove("child_bindings").remove("current_parent_token").commit()
        val main = startApp().get()
        waitUntil { main.parentToken == first && main.childStatus != null }
        assertTrue("Pixel 8" in screenTexts(main) && "正在读取孩子状态…" !in screenTexts(main))
        click(main, "切换孩子")
        assertTrue(screenTexts(main).containsAll(listOf("Pixel 8", "Redmi")))
    }

    @Test
    fun badAndUnknownPairCodesAreRefused() {
        signedIn()
        val main = startApp().get()
        click(main, "绑定新孩子")
        // Five characters fail locally with a toast, and the pairing overlay stays open.
        pairThroughDialog(main, "AB12C", "")
        assertEquals("请输入孩子端显示的 6 位字母数字配对码", toast())
        assertEquals(1, main.openOverlays().size)
        pairThroughDialog(main, "ZZ99ZZ", "")
        // A well-formed but unknown code reaches the server, is refused, and nothing is stored.
        waitForToast("绑定失败：配对码无效或已过期")
        assertEquals(0, bindings().length())
    }

    @Test
    fun refreshTakesTheServersList() {
        val account = signedIn().getString("account_token")
        val token = pairedChild(account, "旧名字")
        // Adds a local pairing the server does not know, so the refresh can be shown to drop it.
        prefs.edit().putString("child_bindings", JSONArray(prefs.getString("child_bindings", "[]"))
            .put(JSONObject().put("token", "child_gone").put("name", "已解绑")).toString()).commit()
        val main = startApp().get()
        report(token, JSONObject().put("child", JSONObject().put("name", "新名字")))
        click(main, "切换孩子")
        click(main, "刷新列表")
        waitUntil { "新名字" in bindings().toString() }
        // After the refresh the list matches the server's exactly: the unknown entry is gone and
        // the name comes from the child's latest report.
        assertEquals("""[{"token":"$token","name":"新名字"}]""", bindings().toString())
        assertTrue("新名字" in screenTexts(main))
    }

    @Test
    fun connectivityFollowsTheChildsReports() {
        val account = signedIn().getString("account_token")
        val token = pairedChild(account, "小明")
        val main = startApp().get()
        click(main, "检查连接")
        // A child that has never reported counts as offline. Any report, even an empty one, makes
        // it online.
        waitUntil { toast()?.startsWith("孩子设备离线") == true }
        assertEquals("孩子设备离线 · 最近上报 从未上报", toast())
        report(token, JSONObject())
        click(main, "检查连接")
        waitUntil { toast()?.startsWith("孩子设备在线") == true }

        // When the current token is unknown to the server, the check opens an overlay. Refreshing
        // from there falls back to the account's real child.
        prefs.edit().putString("current_parent_token", "child_gone").commit()
        click(main, "检查连接")
        waitUntil { main.openOverlays().isNotEmpty() }
        click(main, "刷新列表")
        waitForToast("已刷新孩子列表")
        assertEquals(token, main.parentToken)
    }

    @Test
    fun screenViewerAsksShowsTheFrameAndStops() {
        val account = signedIn().getString("account_token")
        val token = pairedChild(account, "小明")
        val main = startApp().get()
        click(main, "查看屏幕")
        val intent = nextStarted(main)!!
        // The viewer receives the current child's token as an extra and, on start, queues one
        // request_screen_share command.
        assertEquals(token, intent.getStringExtra(ScreenShareViewerActivity.EXTRA_PARENT_TOKEN))
        val viewer = Robolectric.buildActivity(ScreenShareViewerActivity::class.java, intent).setup().get()
        waitUntil { commands(token).length() == 1 }
        assertEquals("request_screen_share", commands(token).getJSONObject(0).getString("action"))
        // The first poll may answer before the request does; later polls, 700 ms apart, show the waiting text again.
        waitUntil { idle(700); "等待孩子同意共享屏幕" in screenTexts(viewer) }

        // Any PNG will do as a frame. The splash image is read from the source tree and encoded
        // without line breaks.
        val png = android.util.Base64.encodeToString(java.io.File("src/main/res/drawable/splash_parent.png").readBytes(), android.util.Base64.NO_WRAP)
        report(token, JSONObject().put("screen_share", JSONObject().put("active", true).put("message", "共享中").put("updated_at", "2026-12-16T20:00:00"))
            .put("frame", png))
        waitUntil { idle(700); screenTexts(viewer).any { it.startsWith("视频共享中") } }
        fun frameView(view: View): ImageView? = (view as? ImageView) ?: (view as? android.view.ViewGroup)?.let { g ->
            (0 until g.childCount).firstNotNullOfOrNull { frameView(g.getChildAt(it)) } }
        // frameView returns the first ImageView found depth-first. The frame counts as shown once
        // that view is visible.
        waitUntil { idle(700); frameView(viewer.window.decorView)?.visibility == View.VISIBLE }
        click(viewer, "停止共享")
        waitUntil { commands(token).length() == 2 }
        assertEquals("stop_screen_share", commands(token).getJSONObject(1).getString("action"))
    }

    @Test
    fun screenViewerWithoutAChildStaysQuietAfterAPause() {
        // With no child the viewer shows its hint as the second screen text. A pause, a resume and
        // ten polling rounds must leave that hint in place.
        val viewer = Robolectric.buildActivity(ScreenShareViewerActivity::class.java).setup().pause().resume()
        repeat(10) { idle(700); Thread.sleep(150) }
        assertEquals("请先绑定孩子端", screenTexts(viewer.get())[1])
        viewer.pause().stop().destroy()
    }

    @Test
    fun pairCodesAreCleanedAndStaleStatusIsDropped() {
        val account = signedIn().getString("account_token")
        val token = pairedChild(account, "小明")
        val main = startApp().get()
        // Spaces, dashes, underscores and newlines are removed and letters made upper case, so "
        // ab-12 c_d\n" becomes AB12CD.
        assertEquals("AB12CD", main.normalizePairCode(" ab-12 c_d\n"))
        waitUntil { main.childStatus != null }
        val before = main.childStatus
        val never: () -> Unit = { throw AssertionError("ran") }
        // A result for a token other than the current one is dropped. childStatus stays the same
        // object, parentToken is unchanged and the callback never runs.
        ChildStatusResultRunnable(main, 0L, "child_other", JSONObject().put("ok", true), null, never).run()
        assertTrue(main.childStatus === before)
        assertEquals(token, main.parentToken)
    }
}
