/*
 * Tests the guard plan page and GuardPlanScheduler. Plans are added through the page's form and
 * stored by the scheduler in the guard_plan preferences, and the tests expect one alarm in
 * AlarmManager for each enabled plan. addPlan fills the form as a user would, then clears the days
 * and resets the time so the next call starts from the default form. A plan that runs sends its
 * action as a command to the child, which the tests read back from the server. The boot broadcast
 * arms the alarms again from the stored plans.
 */
package com.fenranix.guardian

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PlanTest : Harness() {
    /**
     * Token of the paired child, set by planPage, where plan commands are read back.
     */
    private lateinit var child: String

    private fun planPage(): MainActivity {
        val account = signedIn().getString("account_token")
        child = pairedChild(account, "小明")
        val main = startApp().get()
        waitUntil { main.childStatus != null }
        click(main, "守护计划")
        return main
    }

    private fun spinners(view: View): List<Spinner> = when (view) {
        is Spinner -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { spinners(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun addPlan(main: MainActivity, days: List<Int>, hour: Int, minute: Int, action: Int, param: Int = 0) {
        // Day numbers run from 1 for Monday to 7 for Sunday, the same numbering that weekday
        // returns.
        days.forEach { click(main, "周" + GuardPlanScheduler.dayLabel(it)) }
        // The time field shows 21:00 by default; clicking it opens a TimePickerDialog.
        find(main.window.decorView, "21:00")!!.performClick()
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        picker.updateTime(hour, minute)
        // Confirms the picker as if its positive button were pressed.
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE)
        // Destructuring takes the first two spinners in view order: action, then parameter.
        val (actionSpinner, parameterSpinner) = spinners(main.window.decorView)
        actionSpinner.setSelection(action)
        // The listener is called by hand so the form reacts to the chosen action before the
        // parameter is set.
        actionSpinner.onItemSelectedListener!!.onItemSelected(actionSpinner, null, action, 0)
        parameterSpinner.setSelection(param)
        click(main, "添加")
        // The form keeps its days: clear them for the next plan.
        days.forEach { click(main, "周" + GuardPlanScheduler.dayLabel(it)) }
        // Restores the default text so the next call finds 21:00; the ?. lets the call pass if no
        // view shows that time.
        find(main.window.decorView, "%02d:%02d".format(hour, minute))?.text = "21:00"
    }

    private fun plans(): JSONArray = GuardPlanScheduler.loadPlans(context)

    private fun alarms() = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms.size

    /**
     * Calendar numbers Sunday as 1 and Monday as 2, so Sunday becomes 7 and every other day drops
     * by one, e.g. Wednesday 4 becomes 3.
     */
    private fun weekday(offset: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        .get(Calendar.DAY_OF_WEEK).let { if (it == Calendar.SUNDAY) 7 else it - 1 }

    @Test
    fun addPauseResumeAndDeletePlans() {
        val main = planPage()
        assertTrue("还没有守护计划" in screenTexts(main))
        addPlan(main, listOf(1, 2, 3, 4, 5), 7, 30, action = 0)
        // Action 2 with parameter 2 gives a temporary allowance of 60 minutes, stored as
        // params.minutes.
        addPlan(main, listOf(6, 7), 10, 0, action = 2, param = 2)
        assertEquals("已添加守护计划", toast())
        assertEquals(2, screenTexts(main).count { it.startsWith("下次：") })
        assertTrue("工作日 · 一键锁定" in screenTexts(main) && "周末 · 临时放行 60分钟" in screenTexts(main))
        assertEquals(60, plans().getJSONObject(1).getJSONObject("params").getInt("minutes"))
        // An identical plan is refused, so the count stays at two.
        addPlan(main, listOf(1, 2, 3, 4, 5), 7, 30, action = 0)
        assertEquals("计划不完整或已有相同的计划", toast())
        assertEquals(2, plans().length())
        // Each enabled plan holds one alarm.
        assertEquals(2, alarms())

        // Pausing one plan drops its alarm and leaves the other plan's alarm in place.
        click(main, "暂停")
        assertTrue("已暂停" in screenTexts(main) && "下次：已暂停" in screenTexts(main))
        assertEquals(1, alarms())
        click(main, "启用")
        assertEquals(2, alarms())
        click(main, "删除")
        assertEquals(1, plans().length())
        assertEquals(1, screenTexts(main).count { it.startsWith("下次：") })
    }

    @Test
    fun aPlanRunsAtItsMinuteThenByAlarmAndIsReArmedAtBoot() {
        // Past second 50, waits into the next minute so the plan is added and due within the same
        // minute as now.
        if (Calendar.getInstance().get(Calendar.SECOND) > 50) Thread.sleep(11_000)
        val main = planPage()
        val now = Calendar.getInstance()
        addPlan(main, listOf(weekday(0)), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), action = 0)
        // Advances the main looper's clock so that a run due this minute can fire.
        idle(30_000)
        waitUntil { commands(child).length() == 1 }
        waitUntil { "上次：已执行一键锁定" in screenTexts(main) }
        val id = plans().getJSONObject(0).getString("id")
        // Start of the current minute in ms, the scheduled time the alarms carry.
        val minute = (now.clone() as Calendar).apply { set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        fun alarm(at: Long) = Intent(GuardPlanScheduler.ACTION_TRIGGER).setClass(context, GuardPlanAlarmReceiver::class.java)
            .putExtra(GuardPlanScheduler.EXTRA_PLAN_ID, id).putExtra(GuardPlanScheduler.EXTRA_SCHEDULED_AT, at)

        // Stops the scheduler so that further runs come only from the broadcasts below.
        GuardPlanScheduler.stop()
        // An alarm for the minute that already ran sends nothing, so one command remains.
        context.sendBroadcast(alarm(minute))
        idle()
        Thread.sleep(500)
        assertEquals(1, commands(child).length())
        // An alarm for the next minute runs the plan again and sends a second command.
        context.sendBroadcast(alarm(minute + 60_000))
        waitUntil { commands(child).length() == 2 && plans().getJSONObject(0).optLong("last_executed_at") > 0 }
        waitUntil { plans().getJSONObject(0).getString("last_message") == "已执行一键锁定" }

        val stored = plans().toString()
        // Writes the plans under the key the boot handling reads.
        context.getSharedPreferences("guard_plan", Context.MODE_PRIVATE).edit().putString("plans", stored).commit()
        val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancels every scheduled alarm so that only the boot broadcast can arm one again.
        shadowOf(manager).scheduledAlarms.toList().forEach { manager.cancel(it.operation!!) }
        assertEquals(0, alarms())
        // The boot broadcast arms one alarm for the one stored plan.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertEquals(1, alarms())
    }

    @Test
    fun nextTriggerTextNamesTodayTomorrowOrTheWeekday() {
        // Builds a plan with only a start time and a single day.
        fun next(day: Int, start: String) = GuardPlanScheduler.nextTriggerText(JSONObject().put("start", start).put("days", JSONArray().put(day)))
        // The today case is only checked before 23:58, so the clock cannot pass 23:59 during the
        // check.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE) < 23 * 60 + 58) {
            assertEquals("今天 23:59", next(weekday(0), "23:59"))
        }
        // A plan for tomorrow's weekday is named 明天 rather than by its weekday.
        assertEquals("明天 00:00", next(weekday(1), "00:00"))
        // Two days ahead, the text names the weekday.
        assertEquals("周" + GuardPlanScheduler.dayLabel(weekday(2)) + " 12:00", next(weekday(2), "12:00"))
    }
}
