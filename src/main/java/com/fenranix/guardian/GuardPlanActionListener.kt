/*
 * Listens for selections on the guard-plan action spinner and sets up the parameter spinner to
 * match. Each selected position indexes actionValues. Two actions get their own option lists and
 * show the spinner, and any other action hides it.
 */
package com.fenranix.guardian

import android.content.Context
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

class GuardPlanActionListener(
    private val actionValues: List<String>,
    private val parameterSpinner: Spinner,
    private val activity: MainActivity,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        // A position past the end of actionValues falls back to app_lock, which goes to the else
        // branch and hides the parameter spinner.
        val previewAction = actionValues.getOrElse(position) { "app_lock" }
        when (previewAction) {
            "temporary_available" -> {
                // A new adapter is built on every selection, so each switch back to this action
                // starts from its first option.
                parameterSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("30 分钟", "10 分钟", "60 分钟", "一直放行"))
                parameterSpinner.visibility = View.VISIBLE
            }
            "screen_time_limit" -> {
                parameterSpinner.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("每日 1 小时", "每日 30 分钟", "每日 2 小时", "仅白名单可用"))
                parameterSpinner.visibility = View.VISIBLE
            }
            else -> parameterSpinner.visibility = View.GONE
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
