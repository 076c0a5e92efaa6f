/*
 * Builds and edits a JSON control policy that holds a manual override and three rule lists, and
 * formats day sets and minute limits as labels. Every editing call first runs its input through
 * normalize, which parses a fresh copy and fills in missing sections, so the caller's object stays
 * untouched and the result is the returned root. replaceRule and toggleRule send app-time rules
 * through withPauseTracking, which records when a rule was paused and for how long. Quick limits
 * are app rules tagged with a source marker and a package name, and only one is kept per package.
 */
package com.fenranix.guardian

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object ControlPolicyJson {
    const val KEY_SCHEDULED = "scheduled_locks"
    const val KEY_SCREEN = "screen_time_rules"
    const val KEY_APPS = "app_time_rules"
    const val SOURCE_RECORD_QUICK_LIMIT = "record_quick_limit"

    private const val MAX_PAUSE_INTERVALS = 64
    /**
     * Pause intervals that ended more than eight days before now are dropped by
     * retainedPauseIntervals.
     */
    private const val PAUSE_HISTORY_MS = 8L * 24L * 60L * 60L * 1_000L

    /**
     * Round-trips through the string form so the input is never mutated. Null or unparsable input
     * becomes an empty object, which then gets version 1, an inherit manual block and three empty
     * rule arrays.
     */
    fun normalize(source: JSONObject?): JSONObject {
        val root = runCatching { JSONObject(source?.toString() ?: "{}") }
            .getOrDefault(JSONObject())
        root.put("version", 1)
        if (root.optJSONObject("manual") == null) {
            root.put(
                "manual",
                JSONObject().put("mode", "inherit").put("until_ms", 0L)
            )
        }
        listOf(KEY_SCHEDULED, KEY_SCREEN, KEY_APPS).forEach { key ->
            if (root.optJSONArray(key) == null) root.put(key, JSONArray())
        }
        return root
    }

    /**
     * Replaces the whole manual block. An unknown mode falls back to inherit, and a negative
     * deadline is clamped to 0.
     */
    fun withManual(
        source: JSONObject?,
        mode: String,
        untilMs: Long = 0L
    ): JSONObject = normalize(source).put(
        "manual",
        JSONObject()
            .put("mode", mode.takeIf { it in setOf("inherit", "lock", "allow") } ?: "inherit")
            .put("until_ms", untilMs.coerceAtLeast(0L))
    )

    fun replaceRule(
        source: JSONObject?,
        key: String,
        rule: JSONObject,
        nowMs: Long = System.currentTimeMillis()
    ): JSONObject {
        val root = normalize(source)
        val rules = root.optJSONArray(key) ?: JSONArray()
        // A missing or blank id gets a fresh random one, so the rule is appended as a new entry.
        val id = rule.optString("id").ifBlank { newId(key) }
        // Copies the rule so that writing the id does not alter the caller's object.
        val requested = JSONObject(rule.toString()).put("id", id)
        val next = JSONArray()
        var replaced = false
        // Entries that are not objects are dropped from the rebuilt list. A rule with a matching
        // id is replaced at the same position; otherwise the new rule goes at the end.
        for (index in 0 until rules.length()) {
            val current = rules.optJSONObject(index) ?: continue
            if (current.optString("id") == id) {
                next.put(withPauseTracking(key, current, requested, nowMs))
                replaced = true
            } else {
                next.put(current)
            }
        }
        if (!replaced) next.put(withPauseTracking(key, null, requested, nowMs))
        root.put(key, next)
        return root
    }

    fun removeRule(source: JSONObject?, key: String, id: String): JSONObject {
        val root = normalize(source)
        val rules = root.optJSONArray(key) ?: JSONArray()
        val next = JSONArray()
        for (index in 0 until rules.length()) {
            val rule = rules.optJSONObject(index) ?: continue
            if (rule.optString("id") != id) next.put(rule)
        }
        root.put(key, next)
        return root
    }

    fun toggleRule(
        source: JSONObject?,
        key: String,
        id: String,
        nowMs: Long = System.currentTimeMillis()
    ): JSONObject {
        val root = normalize(source)
        val rules = root.optJSONArray(key) ?: JSONArray()
        for (index in 0 until rules.length()) {
            val rule = rules.optJSONObject(index) ?: continue
            if (rule.optString("id") == id) {
                // A missing enabled flag counts as true, so the first toggle of such a rule
                // disables it. The slot is overwritten in place inside the normalized copy.
                val requested = JSONObject(rule.toString())
                    .put("enabled", !rule.optBoolean("enabled", true))
                rules.put(index, withPauseTracking(key, rule, requested, nowMs))
                break
            }
        }
        return root
    }

    /**
     * 快捷限制固定为每天 00:00（全天禁用），拥有稳定策略 ID 与来源标记，
     * 同一应用只保留一条快捷限制规则。
     */
    fun upsertRecordQuickLimit(
        source: JSONObject?,
        packageName: String,
        appLabel: String,
        nowMs: Long = System.currentTimeMillis()
    ): JSONObject {
        val normalizedPackage = packageName.trim()
        if (normalizedPackage.isBlank()) return normalize(source)
        val root = normalize(source)
        val rules = root.optJSONArray(KEY_APPS) ?: JSONArray()
        // Reuses the id of this package's existing quick rule, so repeated calls update that rule
        // instead of adding another.
        var id = ""
        for (index in 0 until rules.length()) {
            val rule = rules.optJSONObject(index) ?: continue
            if (rule.isRecordQuickLimitRule(normalizedPackage)) {
                id = rule.optString("id")
                if (id.isNotBlank()) break
            }
        }
        if (id.isBlank()) {
            // String.hashCode is deterministic, so the same package always yields the same base
            // id. If another app rule already uses it, _1, _2 and so on are tried in turn.
            val stableBase =
                "record_block_" + normalizedPackage.hashCode().toUInt().toString(16)
            var candidate = stableBase
            var suffix = 1
            while (rules.containsId(candidate)) candidate = "${stableBase}_$suffix".also {
                suffix += 1
            }
            id = candidate
        }
        // A blank label falls back to the package name and is cut to 24 characters for the rule
        // name.
        val label = appLabel.trim().ifBlank { normalizedPackage }.take(24)
        val rule = JSONObject()
            .put("id", id)
            .put("name", "全天禁用：$label")
            .put("enabled", true)
            .put("source", SOURCE_RECORD_QUICK_LIMIT)
            .put("source_package", normalizedPackage)
            .put("packages", JSONArray().put(normalizedPackage))
            .put(
                "daily_minutes",
                JSONObject().apply {
                    (1..7).forEach { day -> put(day.toString(), 0) }
                }
            )
        val updated = replaceRule(root, KEY_APPS, rule, nowMs)
        val cleaned = updated.optJSONArray(KEY_APPS) ?: JSONArray()
        val deduped = JSONArray()
        var keptQuickRule = false
        // Keeps only the first quick rule for this package that carries the chosen id, drops the
        // other quick rules for the package, and leaves all other rules in order.
        for (index in 0 until cleaned.length()) {
            val current = cleaned.optJSONObject(index) ?: continue
            if (current.isRecordQuickLimitRule(normalizedPackage)) {
                if (!keptQuickRule && current.optString("id") == id) {
                    deduped.put(current)
                    keptQuickRule = true
                }
            } else {
                deduped.put(current)
            }
        }
        return updated.put(KEY_APPS, deduped)
    }

    /**
     * Removes every quick rule for the package, whatever its id or enabled state.
     */
    fun removeRecordQuickLimit(source: JSONObject?, packageName: String): JSONObject {
        val normalizedPackage = packageName.trim()
        val root = normalize(source)
        if (normalizedPackage.isBlank()) return root
        val rules = root.optJSONArray(KEY_APPS) ?: JSONArray()
        val next = JSONArray()
        for (index in 0 until rules.length()) {
            val rule = rules.optJSONObject(index) ?: continue
            if (!rule.isRecordQuickLimitRule(normalizedPackage)) next.put(rule)
        }
        return root.put(KEY_APPS, next)
    }

    fun hasEnabledRecordQuickLimit(source: JSONObject?, packageName: String): Boolean {
        val normalizedPackage = packageName.trim()
        if (normalizedPackage.isBlank()) return false
        val rules = normalize(source).optJSONArray(KEY_APPS) ?: JSONArray()
        // Returns true only for a quick rule of this package that is enabled (a missing flag
        // counts as enabled) and has all seven days set to 0.
        return (0 until rules.length()).any { index ->
            val rule = rules.optJSONObject(index) ?: return@any false
            rule.isRecordQuickLimitRule(normalizedPackage) &&
                rule.optBoolean("enabled", true) &&
                isEveryDayBlocked(rule)
        }
    }

    fun isEveryDayBlocked(rule: JSONObject): Boolean {
        val daily = rule.optJSONObject("daily_minutes") ?: return false
        return (1..7).all { day ->
            val key = day.toString()
            // Each day key must exist and equal exactly 0. A missing key reads as -1 and fails.
            daily.has(key) && daily.optInt(key, -1) == 0
        }
    }

    /**
     * Compares against the trimmed source_package. Callers pass a package name they have already
     * trimmed.
     */
    private fun JSONObject.isRecordQuickLimitRule(packageName: String): Boolean =
        optString("source") == SOURCE_RECORD_QUICK_LIMIT &&
            optString("source_package").trim() == packageName

    private fun JSONArray.containsId(id: String): Boolean {
        for (index in 0 until length()) {
            if (optJSONObject(index)?.optString("id") == id) return true
        }
        return false
    }

    /**
     * Only app-time rules get pause bookkeeping; other lists get a plain copy. A new rule
     * (previous is null) counts as previously enabled. For example, disabling at 1000 stores
     * paused_at_ms 1000, and re-enabling at 5000 appends the interval 1000 to 5000 and clears
     * paused_at_ms.
     */
    private fun withPauseTracking(
        key: String,
        previous: JSONObject?,
        requested: JSONObject,
        nowMs: Long
    ): JSONObject {
        if (key != KEY_APPS) return JSONObject(requested.toString())
        val result = JSONObject(requested.toString())
        val wasEnabled = previous?.optBoolean("enabled", true) ?: true
        val nowEnabled = result.optBoolean("enabled", true)
        val previousPausedAt = previous?.optLong("paused_at_ms", 0L)?.coerceAtLeast(0L) ?: 0L
        // Uses the stored rule's interval history and falls back to the request's history only
        // when the stored rule has none.
        val intervals = retainedPauseIntervals(
            previous?.optJSONArray("pause_intervals")
                ?: result.optJSONArray("pause_intervals"),
            nowMs
        )
        when {
            wasEnabled && !nowEnabled -> result.put("paused_at_ms", nowMs.coerceAtLeast(0L))
            !wasEnabled && nowEnabled -> {
                if (previousPausedAt > 0L && nowMs > previousPausedAt) {
                    intervals.put(
                        JSONObject()
                            .put("start_ms", previousPausedAt)
                            .put("end_ms", nowMs)
                    )
                }
                result.remove("paused_at_ms")
            }
            // While the rule stays disabled, the original pause time is kept. A disabled rule
            // without one is stamped with now.
            !nowEnabled && previousPausedAt > 0L -> result.put("paused_at_ms", previousPausedAt)
            !nowEnabled -> result.put("paused_at_ms", nowMs.coerceAtLeast(0L))
            else -> result.remove("paused_at_ms")
        }
        // An empty history removes the key, so stored rules never carry an empty array.
        if (intervals.length() > 0) result.put("pause_intervals", intervals)
        else result.remove("pause_intervals")
        return result
    }

    private fun retainedPauseIntervals(source: JSONArray?, nowMs: Long): JSONArray {
        val retainAfter = nowMs - PAUSE_HISTORY_MS
        val kept = mutableListOf<JSONObject>()
        for (index in 0 until (source?.length() ?: 0)) {
            val item = source?.optJSONObject(index) ?: continue
            val start = item.optLong("start_ms", 0L)
            val end = item.optLong("end_ms", 0L)
            // Keeps intervals with a positive start, an end after the start, and an end inside the
            // eight-day window. Of those, only the last 64 in stored order are returned.
            if (start > 0L && end > start && end >= retainAfter) {
                kept += JSONObject().put("start_ms", start).put("end_ms", end)
            }
        }
        return JSONArray(kept.takeLast(MAX_PAUSE_INTERVALS))
    }

    fun daySummary(days: JSONArray?): String {
        // Drops values outside 1 to 7, removes duplicates and sorts. For example, [7, 6, 6]
        // becomes [6, 7] and gets the weekend label, while [3, 1] is joined as two per-day labels.
        val values = (0 until (days?.length() ?: 0))
            .mapNotNull { days?.optInt(it)?.takeIf { day -> day in 1..7 } }
            .distinct()
            .sorted()
        return when {
            values == (1..7).toList() -> "每天"
            values == (1..5).toList() -> "工作日"
            values == listOf(6, 7) -> "周末"
            values.isEmpty() -> "未选日期"
            else -> values.joinToString("、") { "周${dayLabel(it)}" }
        }
    }

    fun minutesLabel(minutes: Int): String {
        // A negative value means no limit and 0 means blocked. For example, 90 gives 1 hour 30
        // minutes, 120 gives 2 hours, and 45 gives 45 minutes.
        if (minutes < 0) return "不限制"
        if (minutes == 0) return "00:00（不可使用）"
        val hours = minutes / 60
        val rest = minutes % 60
        return when {
            hours > 0 && rest > 0 -> "${hours}小时${rest}分钟"
            hours > 0 -> "${hours}小时"
            else -> "${minutes}分钟"
        }
    }

    /**
     * Takes the first 8 characters of the prefix plus 12 hex characters of a random UUID. For
     * example, app_time_rules gives app_time_ followed by 12 hex characters.
     */
    fun newId(prefix: String): String =
        "${prefix.take(8)}_${UUID.randomUUID().toString().replace("-", "").take(12)}"

    /**
     * Days outside 0 to 7 map to ?.
     */
    fun dayLabel(day: Int): String =
        listOf("", "一", "二", "三", "四", "五", "六", "日").getOrElse(day) { "?" }
}
