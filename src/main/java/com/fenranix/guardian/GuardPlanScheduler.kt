/*
 * Manages timed guard plans stored as a JSON array in shared preferences, and fires each plan at
 * its start minute on its chosen weekdays. Every read goes through loadPlans, which fills in
 * missing fields, refreshes child names from the parent_guardian bindings, sorts the list and
 * writes it back. Every change is saved and then all alarms are rebuilt. A trigger can come from
 * an exact alarm via handleAlarm, or from the 30-second poll that runs between start and stop.
 * Both paths stamp the same minute-aligned time, and claimTrigger keeps one minute from firing
 * twice.
 */
package com.fenranix.guardian

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GuardPlanScheduler {
    const val ACTION_TRIGGER = "com.fenranix.guardian.ACTION_GUARD_PLAN_TRIGGER"
    const val EXTRA_PLAN_ID = "plan_id"
    const val EXTRA_SCHEDULED_AT = "scheduled_at"

    private const val PREFS = "guard_plan"
    private const val KEY_PLANS = "plans"
    private const val KEY_LAST_TRIGGER_PREFIX = "last_trigger_"
    private const val CHECK_INTERVAL_MS = 30_000L
    /**
     * Runs the poll and all callback deliveries on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only between start and stop; while it is null, handleAlarm runs the plan itself through
     * executeDirect.
     */
    private var callback: ((JSONObject) -> Unit)? = null
    /**
     * Application context kept for the poll; checkAndTrigger does nothing once stop clears it.
     */
    private var appContext: Context? = null
    @Volatile private var running = false

    // Polls the plans while the scheduler is running, alongside the exact alarms.
    private val checkTask = object : Runnable {
        // The task posts itself again only while running is true, so stop ends the loop once the
        // current run is done.
        override fun run() {
            checkAndTrigger()
            if (running) handler.postDelayed(this, CHECK_INTERVAL_MS)
        }
    }

    fun start(context: Context, onTrigger: (JSONObject) -> Unit) {
        appContext = context.applicationContext
        callback = onTrigger
        running = true
        // Removes any queued poll first, so calling start twice does not run two polling loops at
        // once.
        handler.removeCallbacks(checkTask)
        // Rebuilds every alarm before polling begins, so plans saved earlier are armed again.
        scheduleAll(context)
        handler.post(checkTask)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(checkTask)
        appContext = null
        callback = null
    }

    @Synchronized
    fun loadPlans(context: Context): JSONArray {
        val app = context.applicationContext
        val pref = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val rawPlans = pref.getString(KEY_PLANS, "[]")
        val source = parsePlans(rawPlans)
        // The current parent token is taken from current_parent_token, then parent_token, then an
        // empty string. It is stamped only on plans that have no token of their own.
        val guardian = app.getSharedPreferences("parent_guardian", Context.MODE_PRIVATE)
        val currentToken = guardian.getString("current_parent_token", null)
            ?: guardian.getString("parent_token", null)
            ?: ""
        val childBindings = guardian.getString("child_bindings", "[]")
        val currentChildName = bindingName(childBindings, currentToken)
        var changed = false
        val items = buildList {
            for (index in 0 until source.length()) {
                // Each plan is a serialized copy, so the edits below never touch the parsed source
                // array.
                val plan = source.optJSONObject(index)?.mutableCopy() ?: continue
                if (plan.optString("id").isBlank()) {
                    plan.put("id", newPlanId())
                    changed = true
                }
                if (!plan.has("enabled")) {
                    plan.put("enabled", true)
                    changed = true
                }
                if (plan.optString("parent_token").isBlank() && currentToken.isNotBlank()) {
                    plan.put("parent_token", currentToken)
                    changed = true
                }
                val token = plan.optString("parent_token")
                // A name found in the bindings wins. The current child's name is used only when
                // the plan's token is the current token. An empty result leaves the stored
                // child_name as it is.
                val latestChildName = bindingName(childBindings, token).ifBlank {
                    if (token == currentToken) currentChildName else ""
                }
                if (latestChildName.isNotBlank() && latestChildName != plan.optString("child_name")) {
                    plan.put("child_name", latestChildName)
                    changed = true
                }
                if (!plan.has("params")) {
                    plan.put("params", JSONObject())
                    changed = true
                }
                add(plan)
            }
        }.sortedWith(compareBy<JSONObject> { it.optString("start") }
            .thenBy { it.optString("child_name") }
            .thenBy { it.optString("label") })
        val orderedPlans = JSONArray().apply { items.forEach { put(it) } }
        // Writes back only when a field was filled in or the sorted order differs from the stored
        // order. Loading an already tidy list leaves preferences untouched.
        if (changed || orderedPlans.toString() != source.toString()) {
            pref.edit().putString(KEY_PLANS, orderedPlans.toString()).apply()
        }
        return orderedPlans
    }

    @Synchronized
    fun addPlan(context: Context, plan: JSONObject): Boolean {
        // Defaults are filled in before validation, so a plan sent without an id or an enabled
        // flag can still pass. created_at is always replaced with the current time.
        val normalized = plan.mutableCopy().apply {
            if (optString("id").isBlank()) put("id", newPlanId())
            if (!has("enabled")) put("enabled", true)
            if (!has("params")) put("params", JSONObject())
            put("created_at", System.currentTimeMillis())
        }
        if (!validPlan(normalized)) return false
        val plans = loadPlans(context)
        for (i in 0 until plans.length()) {
            val old = plans.optJSONObject(i) ?: continue
            // Rejects a plan that matches an existing one on token, start, action, days and
            // params, even if the id differs.
            if (samePlan(old, normalized)) return false
        }
        plans.put(normalized)
        savePlans(context, plans)
        return true
    }

    @Synchronized
    fun removePlan(context: Context, planId: String): JSONArray {
        val old = loadPlans(context)
        val plans = JSONArray()
        for (i in 0 until old.length()) {
            val plan = old.optJSONObject(i) ?: continue
            if (plan.optString("id") != planId) plans.put(plan)
        }
        // The alarm is cancelled here because savePlans only reschedules the plans that remain.
        // The last-trigger key is dropped so that no stale claim is left behind.
        cancelPlan(context.applicationContext, planId)
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_LAST_TRIGGER_PREFIX + planId).apply()
        savePlans(context, plans)
        return plans
    }

    @Synchronized
    fun setPlanEnabled(context: Context, planId: String, enabled: Boolean): JSONArray {
        val plans = loadPlans(context)
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            if (plan.optString("id") == planId) {
                plan.put("enabled", enabled)
                break
            }
        }
        // Saves even when no id matched. Rescheduling makes schedulePlan cancel the alarm of a
        // plan that is now disabled.
        savePlans(context, plans)
        return plans
    }

    @Synchronized
    fun recordExecution(context: Context, planId: String, success: Boolean, message: String) {
        val plans = loadPlans(context)
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            if (plan.optString("id") == planId) {
                plan.put("last_executed_at", System.currentTimeMillis())
                plan.put("last_success", success)
                // Keeps at most 80 characters of the message.
                plan.put("last_message", message.take(80))
                break
            }
        }
        // Only status fields changed, so the alarms are not rebuilt.
        savePlans(context, plans, reschedule = false)
    }

    /**
     * Each plan's old alarm is cancelled and a new one is set, or none if the plan is disabled or
     * invalid.
     */
    fun scheduleAll(context: Context) {
        val app = context.applicationContext
        val plans = loadPlans(app)
        for (i in 0 until plans.length()) {
            plans.optJSONObject(i)?.let { schedulePlan(app, it) }
        }
    }

    /**
     * Runs when an alarm broadcast arrives. The plan is looked up fresh by id, so a plan removed
     * or disabled after its alarm was set does nothing.
     */
    fun handleAlarm(context: Context, planId: String, scheduledAt: Long) {
        val app = context.applicationContext
        val plan = findPlan(app, planId) ?: return
        if (!plan.optBoolean("enabled", true)) return
        // The claim fails when the poll already fired this minute, or when the time is not
        // positive. The plan is still rescheduled so that its next occurrence stays armed.
        if (!claimTrigger(app, planId, scheduledAt)) {
            schedulePlan(app, plan)
            return
        }
        // With a callback, a copy of the plan is posted to the main thread. Without one, the
        // command is sent directly and the result is recorded.
        callback?.let { deliver ->
            handler.post { deliver(JSONObject(plan.toString())) }
        } ?: executeDirect(app, plan)
        schedulePlan(app, plan)
    }

    fun nextTriggerText(plan: JSONObject): String {
        if (!plan.optBoolean("enabled", true)) return "已暂停"
        // Gives one label when the plan is disabled and another when start or days cannot produce
        // a time.
        val next = nextTriggerAt(plan, System.currentTimeMillis()) ?: return "时间未设置"
        val now = Calendar.getInstance()
        val target = Calendar.getInstance().apply { timeInMillis = next }
        val prefix = when {
            sameDate(now, target) -> "今天"
            // A trigger two or more days ahead is shown by its weekday label.
            daysBetween(now, target) == 1 -> "明天"
            else -> "周${dayLabel(dayOfWeek(target))}"
        }
        val time = SimpleDateFormat("HH:mm", Locale.CHINA).format(Date(next))
        return "$prefix $time"
    }

    /**
     * For screen_time_limit, a missing screen_limit leaves just the trimmed prefix. For
     * temporary_available, a minutes value of 0 or less gives the open-ended label instead of a
     * count.
     */
    fun actionLabel(action: String, params: JSONObject? = null): String = when (action) {
        "screen_time_limit" -> "时间限制 ${params?.optString("screen_limit").orEmpty()}".trim()
        "temporary_available" -> params?.optInt("minutes", 0)?.takeIf { it > 0 }?.let { "临时放行 ${it}分钟" } ?: "一直放行"
        "normal_control" -> "恢复正常"
        "app_lock" -> "一键锁定"
        else -> action
    }

    fun daySummary(days: JSONArray?): String {
        // The days are deduplicated and sorted first. For example, [5,1,2,3,4,4] becomes
        // [1,2,3,4,5] and gets the weekday label.
        val values = normalizedDays(days)
        return when {
            values.size == 7 -> "每天"
            values == listOf(1, 2, 3, 4, 5) -> "工作日"
            values == listOf(6, 7) -> "周末"
            values.isEmpty() -> "未选日期"
            else -> values.joinToString(" ") { "周${dayLabel(it)}" }
        }
    }

    private fun checkAndTrigger() {
        val app = appContext ?: return
        val now = Calendar.getInstance()
        // Builds a zero-padded "HH:mm" so it can be compared directly with each plan's start text.
        val nowStr = "%02d:%02d".format(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE))
        val dow = dayOfWeek(now)
        // The poll time is truncated to the minute so that it equals the time nextTriggerAt gives
        // the alarm. For example, a poll at 07:30:42 and an alarm for 07:30 both claim
        // 07:30:00.000, and only the first one fires.
        val scheduledAt = (now.clone() as Calendar).apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val plans = loadPlans(app)
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            if (!plan.optBoolean("enabled", true)) continue
            if (plan.optString("start") != nowStr) continue
            if (!containsDay(plan.optJSONArray("days"), dow)) continue
            val planId = plan.optString("id")
            if (claimTrigger(app, planId, scheduledAt)) {
                callback?.invoke(JSONObject(plan.toString()))
                // Moves the alarm on to the next occurrence, since this minute has been claimed.
                schedulePlan(app, plan)
            }
        }
    }

    @Synchronized
    private fun savePlans(context: Context, plans: JSONArray, reschedule: Boolean = true) {
        val app = context.applicationContext
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_PLANS, plans.toString()).apply()
        // This runs with the lock already held; scheduleAll reaches loadPlans again, which works
        // because the lock is reentrant.
        if (reschedule) scheduleAll(app)
    }

    private fun schedulePlan(context: Context, plan: JSONObject) {
        val planId = plan.optString("id")
        if (planId.isBlank()) return
        // Any existing alarm is cancelled first, so a plan never keeps an outdated trigger time.
        cancelPlan(context, planId)
        if (!plan.optBoolean("enabled", true)) return
        if (!validPlan(plan)) return
        val triggerAt = nextTriggerAt(plan, System.currentTimeMillis()) ?: return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pending = alarmPendingIntent(context, planId, triggerAt)
        try {
            // From Android 12, an app without exact-alarm permission falls back to an inexact
            // alarm that can still fire while idle. Any error from the exact call also falls back
            // to the inexact one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            } else {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
            }
        } catch (_: Throwable) {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pending)
        }
    }

    private fun cancelPlan(context: Context, planId: String) {
        if (planId.isBlank()) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, GuardPlanAlarmReceiver::class.java)
            .setAction(ACTION_TRIGGER)
        // PendingIntent matching ignores extras, so this finds the alarm that alarmPendingIntent
        // made with the same action, receiver and request code. FLAG_NO_CREATE returns null when
        // none exists.
        val pending = PendingIntent.getBroadcast(
            context, planId.hashCode(), intent,
            PendingIntent.FLAG_NO_CREATE or immutableFlag()
        ) ?: return
        alarmManager.cancel(pending)
        // Cancelling the PendingIntent as well means a later lookup with FLAG_NO_CREATE returns
        // null.
        pending.cancel()
    }

    private fun alarmPendingIntent(context: Context, planId: String, scheduledAt: Long): PendingIntent {
        val intent = Intent(context, GuardPlanAlarmReceiver::class.java)
            .setAction(ACTION_TRIGGER)
            .putExtra(EXTRA_PLAN_ID, planId)
            .putExtra(EXTRA_SCHEDULED_AT, scheduledAt)
        // The request code comes from the plan id. FLAG_UPDATE_CURRENT swaps in the new
        // scheduledAt extra on the existing intent.
        return PendingIntent.getBroadcast(
            context, planId.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or immutableFlag()
        )
    }

    private fun immutableFlag(): Int = PendingIntent.FLAG_IMMUTABLE

    // Stores the last trigger time per plan so one scheduled minute fires only once.
    @Synchronized
    private fun claimTrigger(context: Context, planId: String, scheduledAt: Long): Boolean {
        if (planId.isBlank() || scheduledAt <= 0L) return false
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = KEY_LAST_TRIGGER_PREFIX + planId
        // A stored time equal to the new one means this minute was already claimed, by the alarm
        // or by the poll.
        if (prefs.getLong(key, -1L) == scheduledAt) return false
        prefs.edit().putLong(key, scheduledAt).apply()
        return true
    }

    private fun executeDirect(context: Context, plan: JSONObject) {
        val planId = plan.optString("id")
        val token = plan.optString("parent_token")
        val action = plan.optString("action")
        // Missing data is recorded as a failed run, and no request is sent.
        if (token.isNullOrBlank() || action.isNullOrBlank()) {
            recordExecution(context, planId, false, "计划缺少孩子或动作")
            return
        }
        // Any exception from the command is caught here, and its message becomes the recorded
        // failure text.
        val body = runCatching {
            GuardianApi.command(token, action, plan.optJSONObject("params") ?: JSONObject())
        }
        val json = body.getOrNull()
        val success = json?.optBoolean("ok") ?: false
        // Three cases: success gives the action label, a reply without ok uses its error field,
        // and a thrown call uses the exception message or a default.
        val message = when {
            success -> "已执行${actionLabel(action, plan.optJSONObject("params"))}"
            json != null -> json.optString("error", "执行失败")
            else -> body.exceptionOrNull()?.message ?: "网络异常"
        }
        recordExecution(context, planId, success, message)
    }

    private fun findPlan(context: Context, planId: String): JSONObject? {
        val plans = loadPlans(context)
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            if (plan.optString("id") == planId) return plan
        }
        return null
    }

    /**
     * Returns null when start is not a valid H:M time or when days is missing. Days outside 1 to 7
     * never match.
     */
    private fun nextTriggerAt(plan: JSONObject, fromMillis: Long): Long? {
        val start = plan.optString("start")
        val parts = start.split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: return null
        if (hour !in 0..23 || minute !in 0..59) return null
        val days = plan.optJSONArray("days") ?: return null
        val base = Calendar.getInstance().apply { timeInMillis = fromMillis }
        // Offsets 0 to 7 cover eight days, so the same weekday next week is found when today's
        // time has already passed. For example, on Monday at 08:00 with start 07:30 and days [1],
        // offset 0 is in the past and offset 7 gives next Monday at 07:30.
        for (offset in 0..7) {
            val candidate = (base.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, hour)
                set(Calendar.MINUTE, minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The extra second skips the minute that is firing right now. An alarm handled at
            // 07:30:00.5 therefore schedules the next occurrence, not 07:30 again.
            if (candidate.timeInMillis > fromMillis + 1000L && containsDay(days, dayOfWeek(candidate))) {
                return candidate.timeInMillis
            }
        }
        return null
    }

    private fun validPlan(plan: JSONObject): Boolean {
        if (plan.optString("id").isBlank()) return false
        if (plan.optString("parent_token").isBlank()) return false
        val action = plan.optString("action")
        if (action !in setOf("app_lock", "normal_control", "temporary_available", "screen_time_limit")) return false
        val parts = plan.optString("start").split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: return false
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: return false
        if (hour !in 0..23 || minute !in 0..59) return false
        val days = plan.optJSONArray("days") ?: return false
        // The plan is valid once at least one day lies in 1 to 7; any other entries are ignored.
        return (0 until days.length()).any { days.optInt(it) in 1..7 }
    }

    private fun samePlan(left: JSONObject, right: JSONObject): Boolean {
        if (left.optString("parent_token") != right.optString("parent_token")) return false
        if (left.optString("start") != right.optString("start")) return false
        if (left.optString("action") != right.optString("action")) return false
        if (normalizedDays(left.optJSONArray("days")) != normalizedDays(right.optJSONArray("days"))) return false
        val leftParams = left.optJSONObject("params") ?: JSONObject()
        val rightParams = right.optJSONObject("params") ?: JSONObject()
        // Params are compared by their serialized text.
        return leftParams.toString() == rightParams.toString()
    }

    private fun normalizedDays(days: JSONArray?): List<Int> = buildList {
        for (i in 0 until (days?.length() ?: 0)) {
            // Entries that are not numbers read as 0 and are dropped. For example, [3,1,1,9]
            // becomes [1,3] after the distinct and sorted steps.
            val day = days?.optInt(i) ?: 0
            if (day in 1..7) add(day)
        }
    }.distinct().sorted()

    private fun containsDay(days: JSONArray?, value: Int): Boolean {
        for (i in 0 until (days?.length() ?: 0)) {
            // Entries that are not numbers read as 0, which never matches a day from 1 to 7.
            if (days?.optInt(i) == value) return true
        }
        return false
    }

    // Monday = 1 ... Sunday = 7.
    private fun dayOfWeek(calendar: Calendar): Int =
        if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) 7 else calendar.get(Calendar.DAY_OF_WEEK) - 1

    /**
     * Index 0 maps to an empty string, and any day outside 0 to 7 maps to "?".
     */
    fun dayLabel(day: Int): String = listOf("", "一", "二", "三", "四", "五", "六", "日").getOrElse(day) { "?" }

    private fun sameDate(left: Calendar, right: Calendar): Boolean =
        left.get(Calendar.YEAR) == right.get(Calendar.YEAR) &&
            left.get(Calendar.DAY_OF_YEAR) == right.get(Calendar.DAY_OF_YEAR)

    private fun daysBetween(left: Calendar, right: Calendar): Int {
        val a = (left.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val b = (right.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // Both dates are set to local midnight first, so the result counts calendar days. For
        // example, today at 23:00 and tomorrow at 01:00 gives 1.
        return ((b.timeInMillis - a.timeInMillis) / (24L * 60L * 60L * 1000L)).toInt()
    }

    /**
     * Text that is null or not valid JSON gives an empty array instead of an exception.
     * bindingName uses the same parser.
     */
    private fun parsePlans(raw: String?): JSONArray = runCatching { JSONArray(raw ?: "[]") }.getOrDefault(JSONArray())

    /**
     * Returns the name of the first binding whose token matches, or an empty string for a blank
     * token or no match.
     */
    private fun bindingName(rawBindings: String?, token: String): String {
        if (token.isBlank()) return ""
        val bindings = parsePlans(rawBindings)
        for (i in 0 until bindings.length()) {
            val item = bindings.optJSONObject(i) ?: continue
            if (item.optString("token") == token) return item.optString("name")
        }
        return ""
    }

    /**
     * The id is "plan_" followed by the first 16 hex digits of a random UUID with its dashes
     * removed.
     */
    private fun newPlanId(): String = "plan_" + UUID.randomUUID().toString().replace("-", "").take(16)

    /**
     * Makes a deep copy by serializing and parsing again, so nested params are not shared with the
     * original.
     */
    private fun JSONObject.mutableCopy(): JSONObject = JSONObject(toString())
}
