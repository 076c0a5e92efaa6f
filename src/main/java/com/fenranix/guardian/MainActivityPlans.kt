package com.fenranix.guardian

import android.app.TimePickerDialog
import android.graphics.Typeface
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner
import com.fenranix.guardian.MainActivity.Palette
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

private val PLAN_ACTIONS = listOf("app_lock", "normal_control", "temporary_available", "screen_time_limit")

/** Runs a due plan for its child off the UI thread and keeps the outcome on the plan. */
internal fun MainActivity.startGuardPlans() = GuardPlanScheduler.start(this) { plan ->
    Thread {
        val action = plan.optString("action")
        val params = plan.optJSONObject("params") ?: JSONObject()
        val result = runCatching { GuardianApi.command(plan.optString("parent_token"), action, params) }
        val json = result.getOrNull()
        val success = json?.optBoolean("ok") ?: false
        val message = when {
            success -> "已执行${GuardPlanScheduler.actionLabel(action, params)}"
            json != null -> json.optString("error", "执行失败")
            else -> result.exceptionOrNull()?.message ?: "网络异常"
        }
        GuardPlanScheduler.recordExecution(this, plan.optString("id"), success, message)
        runOnUiThread { planPageRender?.takeIf { (view, _) -> view.isAttachedToWindow }?.second?.invoke() }
    }.start()
}

/** The 守护计划 page of the current child: its plans and the form that adds one. */
fun MainActivity.showGuardPlans() {
    val token = parentToken
    if (token.isBlank()) return mark("请先绑定孩子设备")
    showGuardSubpage("守护计划 · ${currentDeviceDisplayName()}", { page, _ ->
        val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val renderPlans = Ref.ObjectRef<() -> Unit>()
        renderPlans.element = GuardPlanListRenderer(listContainer, this, token, renderPlans)
        renderPlans.element!!()
        planPageRender = listContainer to renderPlans.element!!
        page.addView(listContainer)

        page.addView(text("添加计划", 16, Palette.textPrimary, Typeface.BOLD).also { topMargin(it, 18) })
        val days = linkedSetOf<Int>()
        page.addView(dayChipRow(days).also { topMargin(it, 8) })

        val selectedTime = Ref.ObjectRef<String>().apply { element = "21:00" }
        val timeValue = text(selectedTime.element, 20, Palette.primary, Typeface.BOLD)
        timeValue.setOnClickListener { pickTime(selectedTime.element, GuardPlanTimeSetter(selectedTime, timeValue)) }
        page.addView(timeValue.also { topMargin(it, 10) })

        val parameterSpinner = Spinner(this).apply { visibility = android.view.View.GONE }
        val actionSpinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@showGuardPlans, android.R.layout.simple_spinner_dropdown_item, PLAN_ACTIONS.map { GuardPlanScheduler.actionLabel(it) })
            onItemSelectedListener = GuardPlanActionListener(PLAN_ACTIONS, parameterSpinner, this@showGuardPlans)
        }
        page.addView(actionSpinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        page.addView(parameterSpinner, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        page.addView(fullWidthDialogButton("添加", Palette.primary) {
            val action = PLAN_ACTIONS.getOrElse(actionSpinner.selectedItemPosition) { "app_lock" }
            val choice = parameterSpinner.selectedItem?.toString().orEmpty()
            val params = JSONObject()
            when (action) {
                "temporary_available" -> params.put("minutes", choice.substringBefore(" 分钟").toIntOrNull() ?: 0)
                "screen_time_limit" -> params.put("screen_limit", choice)
            }
            val plan = JSONObject().put("parent_token", token).put("child_name", currentDeviceDisplayName())
                .put("start", selectedTime.element).put("days", JSONArray(days.sorted())).put("action", action)
                .put("params", params).put("label", GuardPlanScheduler.actionLabel(action, params))
            if (!GuardPlanScheduler.addPlan(this, plan)) return@fullWidthDialogButton mark("计划不完整或已有相同的计划")
            mark("已添加守护计划")
            renderPlans.element!!()
        }.also { topMargin(it, 14) })
    }, null)
}

/** Seven day chips (周一 … 周日) that toggle the days in the set. */
fun MainActivity.dayChipRow(days: MutableSet<Int>): LinearLayout {
    val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
    fun render() {
        row.removeAllViews()
        (1..7).forEach { day ->
            val on = day in days
            row.addView(text("周" + GuardPlanScheduler.dayLabel(day), 12, if (on) 0xFFFFFFFF.toInt() else Palette.textSecondary, Typeface.BOLD).apply {
                gravity = Gravity.CENTER
                background = rounded(if (on) Palette.primary else 0xFFE8EEF6.toInt(), getDp(12))
                setOnClickListener { if (!days.remove(day)) days.add(day); render() }
            }, LinearLayout.LayoutParams(0, getDp(34), 1f).apply { if (day > 1) leftMargin = getDp(4) })
        }
    }
    render()
    return row
}

/** A 24-hour time picker starting at "HH:mm"; the choice comes back as "HH:mm". */
fun MainActivity.pickTime(current: String, onPicked: (String) -> Unit) {
    val (hour, minute) = current.split(":").map { it.toIntOrNull() ?: 0 }
    TimePickerDialog(this, { _, h, m -> onPicked("%02d:%02d".format(h, m)) }, hour, minute, true).show()
}
