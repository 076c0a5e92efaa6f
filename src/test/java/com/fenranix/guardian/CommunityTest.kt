/*
 * Covers the community tab: the seeded list, search, copying resource details, the member gate and
 * publishing. communityTab signs in, waits for the profile, and opens the tab once the loading
 * text is gone. titles keeps, in screen order, only the seeded titles and the one a test
 * publishes.
 */
package com.fenranix.guardian

import android.content.ClipboardManager
import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CommunityTest : Harness() {
    private val seeded = listOf("暑假作息表模板", "英语分级绘本 120 册", "小学数学思维训练合集")

    private fun clipboard() = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    private fun communityTab(member: Boolean = false): MainActivity {
        signedIn()
        val main = startApp().get()
        waitUntil { main.accountPhoneFull.isNotBlank() }
        // Only a test may make an account a member: the billing stand-in never does.
        if (member) prefs.edit().putString("membership_status", JSONObject().put("active", true).put("expires_at", "2027-12-31").toString()).commit()
        click(main, "社区")
        waitUntil { "正在加载资源…" !in screenTexts(main) }
        return main
    }

    private fun titles(main: MainActivity) = screenTexts(main).filter { it in seeded || it == "新的资源" }

    @Test
    fun listsSearchesAndClears() {
        val main = communityTab()
        assertEquals(seeded, titles(main))
        click(main, "搜索")
        type(main, "标题、资源名或简介", "  绘本 ")
        click(main, "搜索")
        waitUntil { "正在加载资源…" !in screenTexts(main) }
        // The query is trimmed before searching, so "  绘本 " is searched and shown as 绘本.
        assertEquals("绘本", main.communitySearchQuery)
        assertTrue("搜索：绘本" in screenTexts(main))
        assertEquals(listOf("英语分级绘本 120 册"), titles(main))
        click(main, "搜索")
        type(main, "标题、资源名或简介", "没有这种资源")
        click(main, "搜索")
        waitUntil { "没有找到相关资源" in screenTexts(main) }
        click(main, "搜索")
        // Clearing the search brings back the full seeded list.
        click(main, "清除")
        waitUntil { titles(main) == seeded }
    }

    @Test
    fun copiesFromTheCardAndFromTheOpenedPost() {
        val main = communityTab()
        val card = find(main.window.decorView, "英语分级绘本 120 册")!!.parent as android.view.View
        find(card as android.view.ViewGroup, "复制")!!.performClick()
        // The copied text is the title, resource name and resource info, one per line.
        assertEquals("英语分级绘本 120 册\n分级绘本.pdf\n网盘 · 提取码 e3q9", clipboard())
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(android.content.ClipData.newPlainText("", ""))
        click(main, "暑假作息表模板")
        click(main, "复制资源信息")
        assertEquals("暑假作息表模板\n作息表.xlsx\n网盘 · 提取码 z7p1", clipboard())
    }

    @Test
    fun theGateLeadsANonMemberToTheMemberCentre() {
        val main = communityTab()
        click(main, "开通会员")
        assertEquals(VipActivity::class.java.name, nextStarted(main)!!.component?.className)
    }

    @Test
    fun aMemberPublishesAndAnEmptyTitleIsRefused() {
        val main = communityTab(member = true)
        // Leaving the tab and coming back reloads it with the membership just written to prefs.
        click(main, "我的")
        click(main, "社区")
        waitUntil { "正在加载资源…" !in screenTexts(main) }
        click(main, "发布资源")
        click(main, "发布")
        // An empty title is refused locally with a toast.
        assertEquals("请填写标题", toast())
        type(main, "标题", "新的资源")
        type(main, "资源名称", "资源.zip")
        type(main, "资源信息（链接、提取码）", "网盘 · 提取码 n1n1")
        type(main, "简介", "一份新资源")
        click(main, "发布")
        waitForToast("发布成功")
        waitUntil { titles(main).firstOrNull() == "新的资源" }
        // The server now holds the three seeded posts plus the new one, which is listed first.
        assertEquals(4, GuardianApi.communityPosts(main.accountToken!!, "").getJSONArray("posts").length())
    }
}
