/*
 * Drives the parent app's control-policy screens under Robolectric by tapping and typing visible
 * texts. guardTab signs in, pairs a child, reports three apps for it, starts MainActivity and
 * waits for the child status. The other helpers then open a policy list, open the editor, set
 * times through the latest TimePickerDialog, set durations through the latest dialog's
 * NumberPickers, and save while waiting for a toast. Each test checks both the screen texts and
 * the child state that rules and names read, so guardTab must run first.
 */
package com.fenranix.guardian

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class PolicyTest : Harness() {
    /**
     * Set by guardTab; rules and names use it, so calling them before guardTab throws, because the
     * lateinit property is still unset.
     */
    private lateinit var child: String

    private fun guardTab(): MainActivity {
        val account = signedIn().getString("account_token")
        child = pairedChild(account, "小明")
        val apps = JSONArray()
        listOf("com.game.run" to "跑酷", "com.game.chess" to "象棋", "com.edu.math" to "数学乐园")
            .forEach { (pkg, label) -> apps.put(JSONObject().put("package_name", pkg).put("label", label)) }
        // These labels are the texts the app-limit tests tap later in the app picker.
        report(child, JSONObject().put("apps", apps))
        val main = startApp().get()
        // Later taps need the loaded status; the temporary-unlock test shows that a tap made while
        // loading sends nothing.
        waitUntil { main.childStatus != null }
        return main
    }

    private fun openList(main: MainActivity, list: String) {
        click(main, "管控策略")
        click(main, list)
    }

    /** 添加 or a rule's card: the list closes and the editor opens 120 ms later. */
    private fun openEditor(main: MainActivity, text: String) {
        click(main, text)
        // Idling 150 leaves a margin over the 120 ms delay, so the editor's views exist before the
        // next click.
        idle(150)
    }

    private fun setTime(main: MainActivity, row: String, hour: Int, minute: Int) {
        click(main, row)
        // The row tap must open a TimePickerDialog; if the latest dialog is of any other type, the
        // cast fails the test.
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
    }

    private fun setMinutes(main: MainActivity, row: String, hours: Int, minutes: Int) {
        click(main, row)
        val dialog = ShadowDialog.getLatestDialog() as Dialog
        // Walks the view tree depth first, so the pickers come back in layout order.
        fun pickers(view: View): List<NumberPicker> = (view as? NumberPicker)?.let { listOf(it) }
            ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { pickers(g.getChildAt(it)) } } ?: emptyList()
        // Destructuring takes the first two pickers as hours and minutes; a dialog with fewer than
        // two throws here.
        val (h, m) = pickers(dialog.window!!.decorView)
        h.value = hours
        m.value = minutes
        // Confirms through the dialog's own 确定 button, so the editor's checks run; the zero-minute
        // case depends on this.
        find(dialog.window!!.decorView, "确定")!!.performClick()
        idle()
    }

    private fun save(main: MainActivity, toast: String) {
        click(main, "保存")
        waitForToast(toast)
        // The extra idle lets the screen settle before the next tap or text check.
        idle(200)
    }

    /**
     * Reads one list, such as scheduled_locks, from control_policies in the child state, so
     * asserts check what was sent and not only what is shown.
     */
    private fun rules(key: String) = childState(child).getJSONObject("control_policies").getJSONArray(key)

    private fun names(key: String) = rules(key).let { r -> (0 until r.length()).map { r.getJSONObject(it).getString("name") } }

    @Test
    fun scheduledLocksAddPauseAndDelete() {
        val main = guardTab()
        openList(main, "定时锁定")
        openEditor(main, "添加")
        // The one-character name makes the save below fail the length check. Days 1 to 5 are the
        // weekdays, since 6 and 7 are 周六 and 周日, as the [6,7] check shows.
        type(main, "策略名称", "工")
        (1..5).forEach { click(main, "周" + ControlPolicyJson.dayLabel(it)) }
        // This is a plain click rather than save, because save waits for the success toast.
        click(main, "保存")
        assertEquals("策略名称至少填写 2 个字", toast())
        type(main, "策略名称", "工作日锁定")
        save(main, "策略已保存")
        openEditor(main, "添加")
        type(main, "策略名称", "周末锁定")
        click(main, "周六"); click(main, "周日")
        // Rows are found by their current texts, so 21:00 and 07:00 are the editor's default start
        // and end; this rule becomes 22:00–08:00.
        setTime(main, "21:00", 22, 0)
        setTime(main, "07:00", 8, 0)
        save(main, "策略已保存")
        assertTrue("工作日 · 21:00–07:00" in screenTexts(main) && "周末 · 22:00–08:00" in screenTexts(main))
        assertEquals(listOf("工作日锁定", "周末锁定"), names("scheduled_locks"))
        assertEquals("[6,7]", rules("scheduled_locks").getJSONObject(1).getJSONArray("days").toString())

        // The checks below expect the second rule, 周末锁定, to be the one paused and then deleted.
        click(main, "暂停")
        waitForToast("策略已暂停")
        assertTrue("已暂停" in screenTexts(main))
        assertEquals(false, rules("scheduled_locks").getJSONObject(1).getBoolean("enabled"))
        click(main, "删除")
        waitForToast("策略已删除")
        assertEquals(listOf("工作日锁定"), names("scheduled_locks"))
        // One 删除 left on screen means a single card remains.
        assertEquals(1, screenTexts(main).count { it == "删除" })
    }

    @Test
    fun screenTimeRuleOfAnHourAndAHalfEveryDay() {
        val main = guardTab()
        openList(main, "每日可用时长")
        openEditor(main, "添加")
        type(main, "策略名称", "每天一个半小时")
        (1..7).forEach { click(main, "周" + ControlPolicyJson.dayLabel(it)) }
        // The duration row reads 2小时 before any change. Zero hours and zero minutes is refused
        // with a toast and the dialog stays open, so the test dismisses it itself.
        setMinutes(main, "2小时", 0, 0)
        assertEquals("可用时长不能为 0 分钟", toast())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        ShadowDialog.getLatestDialog().dismiss()
        setMinutes(main, "2小时", 1, 30)
        save(main, "策略已保存")
        assertTrue("每天 · 1小时30分钟" in screenTexts(main))
        // One hour and 30 minutes is stored as 90 minutes and shown as 1小时30分钟.
        assertEquals(90, rules("screen_time_rules").getJSONObject(0).getInt("minutes"))
    }

    @Test
    fun appTimeRuleForTwoSearchedAppsThenEdited() {
        val main = guardTab()
        openList(main, "应用限制")
        openEditor(main, "添加")
        type(main, "策略名称", "游戏限制")
        click(main, "保存")
        assertEquals("至少选择一个应用", toast())
        click(main, "未选择")
        // Neither label contains game, so the query matches package names.
        type(main, "搜索应用名或包名", "game")
        click(main, "跑酷"); click(main, "象棋")
        // The confirm button carries the selection count, here 2.
        click(main, "确定（2）")
        assertTrue("跑酷、象棋" in screenTexts(main))
        // Sunday is day 7 and may be 0 minutes; days 1 to 6 then get 45 each.
        setMinutes(main, "周日", 0, 0)
        (1..6).forEach { setMinutes(main, "周" + ControlPolicyJson.dayLabel(it), 0, 45) }
        save(main, "应用限制策略已保存")
        val rule = rules("app_time_rules").getJSONObject(0)
        // Packages keep the order in which they were tapped.
        assertEquals("""["com.game.run","com.game.chess"]""", rule.getJSONArray("packages").toString())
        assertEquals(0, rule.getJSONObject("daily_minutes").getInt("7"))
        assertEquals(45, rule.getJSONObject("daily_minutes").getInt("1"))

        click(main, "暂停")
        waitForToast("策略已暂停")
        val pausedAt = rules("app_time_rules").getJSONObject(0).getLong("paused_at_ms")
        // Tapping the card by its name opens the same rule: after the save, the id and
        // paused_at_ms are unchanged and only one rule exists.
        openEditor(main, "游戏限制")
        type(main, "策略名称", "游戏时间")
        save(main, "应用限制策略已保存")
        val edited = rules("app_time_rules").getJSONObject(0)
        assertEquals(1, rules("app_time_rules").length())
        assertEquals(rule.getString("id"), edited.getString("id"))
        assertEquals("游戏时间", edited.getString("name"))
        assertEquals(pausedAt, edited.getLong("paused_at_ms"))
    }

    @Test
    fun pickerCancelKeepsTheOldSelectionAndConfirmTheNew() {
        val main = guardTab()
        openList(main, "应用限制")
        openEditor(main, "添加")
        click(main, "未选择")
        click(main, "数学乐园")
        click(main, "确定（1）")
        // Tapping the shown selection reopens the picker; 取消 must drop the 跑酷 just added.
        click(main, "数学乐园")
        click(main, "跑酷")
        click(main, "取消")
        assertTrue("数学乐园" in screenTexts(main))
        click(main, "数学乐园")
        click(main, "跑酷")
        click(main, "确定（2）")
        // Labels are joined with 、 in tap order.
        assertTrue("数学乐园、跑酷" in screenTexts(main))
    }

    @Test
    fun temporaryUnlockForThirtyMinutesKeepsTheChildsRules() {
        val main = guardTab()
        val rule = JSONObject().put("id", "screen_1").put("name", "每天两小时").put("days", JSONArray(listOf(1, 2, 3, 4, 5, 6, 7))).put("minutes", 120)
        // The rule is reported after the app has loaded, so selectChild is needed to load it
        // again.
        report(child, JSONObject().put("control_policies", JSONObject().put("screen_time_rules", JSONArray().put(rule))))
        // Tapped while the state is still loading (answers land only when the looper runs): nothing is sent.
        main.selectChild(child) {}
        // settle = false keeps the looper still, so the status is still loading when 30 分钟 is
        // tapped.
        click(main, "临时放行", settle = false)
        click(main, "30 分钟", settle = false)
        assertEquals("正在读取孩子状态，请稍后再试", toast())
        assertEquals(0, commands(child).length())

        waitUntil { main.childStatus != null }
        click(main, "临时放行")
        // before is the lower bound for until_ms: 30 minutes gives 1,800,000 to 1,805,000 ms past
        // it, and the 5 s covers the time until the command is built.
        val before = System.currentTimeMillis()
        click(main, "30 分钟")
        waitForToast("已临时放行 30 分钟")
        val manual = childState(child).getJSONObject("control_policies").getJSONObject("manual")
        assertEquals("allow", manual.getString("mode"))
        assertTrue(manual.getLong("until_ms") - before in 30 * 60_000L..30 * 60_000L + 5_000L)
        // The unlock goes into manual and leaves the reported screen-time rule as it was.
        assertEquals(listOf("每天两小时"), names("screen_time_rules"))
    }
}
