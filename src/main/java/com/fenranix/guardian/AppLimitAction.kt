/*
 * Adds the given comma-separated packages to the activity's limited set, saves that set, then
 * sends an app limit command carrying the label and the whole set.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal class AppLimitAction(
    private val packages: String,
    private val activity: MainActivity,
    private val label: String,
) : () -> Unit {
    override fun invoke() {
        val packageNames = packages.split(",")
            .map { it.trim() }
            .filter { it.isNotBlank() && !activity.isHiddenUsageApp(it, "") }
        packageNames.forEach { activity.recordLimitedPackages.add(it) }
        activity.saveRecordLimitedPackages()
        // The command lists every package limited so far, not only these.
        activity.sendCommand(
            "app_limit",
            "已发送：" + label,
            JSONObject()
                .put("app_limit", label)
                .put("blocked_packages", activity.recordLimitedPackages.joinToString(","))
        )
    }
}
