/*
 * Validates and saves an app time rule edited in a subpage. When invoked with the subpage overlay,
 * it checks the name and app selection and builds an updated copy of the rule. It then closes the
 * overlay, saves the policies with this rule replaced under "app_time_rules", and later reopens
 * the policy sheet.
 */
package com.fenranix.guardian

import android.widget.EditText

import kotlin.jvm.internal.Ref

internal class AppTimeRuleSaveAction(
    private val nameInput: EditText,
    private val mainActivity: MainActivity,
    private val selectedPackages: LinkedHashSet<String>,
    private val rule: org.json.JSONObject,
    private val ruleEnabled: Ref.BooleanRef,
    private val dailyMinutes: MutableMap<Int, Int>
) : (android.widget.FrameLayout) -> Unit {
    override fun invoke(overlay: android.widget.FrameLayout) {
        val name = nameInput.text.toString().trim()
        // Names shorter than two characters after trimming are rejected with a message, and
        // nothing is saved.
        if (name.length < 2) {
            mainActivity.mark("策略名称至少填写 2 个字")
            return
        }
        if (selectedPackages.isEmpty()) {
            mainActivity.mark("至少选择一个应用")
            return
        }
        val daily = org.json.JSONObject()
        // Every weekday from 1 to 7 gets an entry, and days missing from dailyMinutes are stored
        // as -1; for example, {1=60} gives "1":60 and "2" through "7" as -1.
        for (weekday in 1..7) {
            daily.put(weekday.toString(), dailyMinutes[weekday] ?: -1)
        }
        // Copying through toString leaves the original rule object untouched and keeps its other
        // keys; the name is cut to 30 characters.
        val nextRule = org.json.JSONObject(rule.toString())
            .put("name", name.take(30))
            .put("enabled", ruleEnabled.element)
            .put("packages", org.json.JSONArray(selectedPackages.toList()))
            .put("daily_minutes", daily)
        mainActivity.dismissGuardSubpage(overlay)
        mainActivity.saveControlPolicies(
            ControlPolicyJson.replaceRule(mainActivity.controlPolicies, "app_time_rules", nextRule),
            "应用限制策略已保存"
        )
        // The sheet is reopened 180 ms later through the activity's handler rather than
        // immediately.
        mainActivity.handler.postDelayed({ mainActivity.showAppTimePolicySheet() }, 180L)
    }
}
