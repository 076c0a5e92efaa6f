/*
 * Checks the parent app's whitelist picker and its app-store switch by tapping and typing visible
 * texts. guardTab pairs a child, reports four apps and a restrictions string for it, starts
 * MainActivity and waits for the child status. Each test compares the screen with the child state
 * and commands that the harness records.
 */
package com.fenranix.guardian

import org.robolectric.shadows.ShadowToast
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WhitelistTest : Harness() {
    private fun guardTab(restrictions: String = "app_store"): Pair<MainActivity, String> {
        val account = signedIn().getString("account_token")
        val child = pairedChild(account, "小明")
        val apps = JSONArray()
        listOf("com.edu.math" to "数学乐园", "com.edu.words" to "单词卡", "com.tencent.qqmusic" to "音乐", "com.game.run" to "跑酷")
            .forEach { (pkg, label) -> apps.put(JSONObject().put("package_name", pkg).put("label", label)) }
        // restrictions is a comma-separated list; the default holds only app_store.
        report(child, JSONObject().put("apps", apps).put("restrictions", restrictions))
        val main = startApp().get()
        waitUntil { main.childStatus != null }
        return main to child
    }

    private fun pick(main: MainActivity, vararg labels: String) = labels.forEach { click(main, it) }

    @Test
    fun chooseAppsCancelAndClear() {
        val (main, child) = guardTab()
        click(main, "选择应用")
        assertTrue("暂未选择应用" in screenTexts(main))
        pick(main, "数学乐园", "单词卡")
        type(main, "搜索应用名或包名", "qqmusic")
        // The query matches package names, so 音乐 stays visible because of qqmusic and 跑酷 is
        // hidden.
        assertTrue(screenTexts(main).none { it == "跑酷" })
        pick(main, "音乐")
        assertTrue("已允许 3 个应用" in screenTexts(main))
        click(main, "保存")
        waitForToast("白名单已保存")
        // The whitelist is stored as comma-joined package names in the order they were tapped.
        assertEquals("com.edu.math,com.edu.words,com.tencent.qqmusic", childState(child).getString("whitelist"))
        assertTrue("数学乐园、单词卡、音乐" in screenTexts(main))

        click(main, "选择应用")
        pick(main, "跑酷")
        // Leaving with 返回 discards the 跑酷 pick without sending, so only the one save command
        // exists.
        click(main, "返回")
        assertEquals(1, commands(child).length())
        assertTrue("数学乐园、单词卡、音乐" in screenTexts(main))

        click(main, "清空")
        waitForToast("已清空白名单")
        assertEquals("", childState(child).getString("whitelist"))
        assertTrue("暂未选择应用" in screenTexts(main))
    }

    @Test
    fun searchMatchesLabelsAndPackagesSelectedFirst() {
        val (main, _) = guardTab()
        click(main, "选择应用")
        pick(main, "跑酷")
        val order = { screenTexts(main).filter { it in setOf("数学乐园", "单词卡", "音乐", "跑酷") } }
        // Selected apps come first, then the rest in the order shown; the last four matches are
        // taken because other texts may repeat these labels.
        assertEquals(listOf("跑酷", "单词卡", "数学乐园", "音乐"), order().drop(0).let { it.subList(it.size - 4, it.size) })
        // Upper-case EDU still finds the com.edu packages, so matching ignores case.
        type(main, "搜索应用名或包名", "EDU")
        assertEquals(listOf("单词卡", "数学乐园"), order().takeLast(2))
        type(main, "搜索应用名或包名", "单词")
        assertEquals(listOf("单词卡"), order().takeLast(1))
        type(main, "搜索应用名或包名", "nothing")
        assertTrue("没有找到相关应用" in screenTexts(main))
    }

    @Test
    fun appStoreSwitchKeepsOtherRestrictionsAndFlipsBackWhenRefused() {
        val (main, child) = guardTab("camera,app_store")
        val toggle = switch(main)
        assertTrue(toggle.isChecked)
        assertTrue(screenTexts(main).any { it.endsWith("另有 1 项系统限制") })
        toggle.performClick()
        waitForToast("已解除应用商店限制")
        // Turning the switch off changes only app_store, to app_store_off, and keeps camera.
        assertEquals("camera,app_store_off", childState(child).getString("restrictions"))
        switch(main).performClick()
        waitForToast("已限制应用商店")
        assertEquals("camera,app_store", childState(child).getString("restrictions"))

        // Refused: the render flips the switch back without firing its listener again.
        val shown = switch(main)
        // A parent token that the harness does not know makes the next send fail.
        prefs.edit().putString("current_parent_token", "child_gone").commit()
        val toasts = ShadowToast.shownToastCount()
        shown.performClick()
        assertTrue(!shown.isChecked)
        waitForToast("发送失败：孩子设备不存在或已解绑")
        assertTrue(shown.isChecked)
        Thread.sleep(300)
        idle()
        // Exactly one more toast: flipping the switch back must not fire its listener again.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals(2, commands(child).length())
    }
}
