/*
 * Rebuilds the app picker from its current state: a count title, the labels of up to five selected
 * apps, the clear button's visibility, and a list of apps filtered by the search text. It shares
 * the workingSelection set and the renderApps holder with AppPickerToggleAction and
 * AppPickerSearchWatcher. Those classes change the state and then call back through renderApps, so
 * every change triggers a full redraw.
 */
package com.fenranix.guardian

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class AppPickerRenderAction(
    private val apps: List<JSONObject>,
    private val selectionTitle: TextView,
    private val workingSelection: LinkedHashSet<String>,
    private val selectionNames: TextView,
    private val clearSelection: TextView,
    private val listContainer: LinearLayout,
    private val searchInput: EditText,
    private val activity: MainActivity,
    private val renderApps: Ref.ObjectRef<() -> Unit>
) : () -> Unit {
    override fun invoke() {
        val selectedApps: List<JSONObject> = apps.filter { item ->
            workingSelection.contains(item.optString("package_name"))
        }
        selectionTitle.text = "已允许 ${workingSelection.size} 个应用"
        selectionNames.text = if (selectedApps.isEmpty()) {
            "暂未选择应用"
        } else {
            // With seven selected apps, the first five labels are joined with 、 and " 等" is
            // appended; with five or fewer, no suffix is added.
            selectedApps.take(5).joinToString("、", transform = AppPickerLabelSelector) + if (selectedApps.size > 5) " 等" else ""
        }
        clearSelection.visibility = if (workingSelection.isEmpty()) View.GONE else View.VISIBLE
        // Old rows are cleared first so each redraw replaces the list rather than appending to it.
        listContainer.removeAllViews()
        val keyword: String = searchInput.text.toString().trim()
        // A blank keyword keeps every app; otherwise the label or package name must contain it,
        // ignoring case. Selected apps sort first, and ties are ordered by lowercase label.
        val visibleApps: List<JSONObject> = apps.filter { app ->
            keyword.isBlank() ||
                appLabel(app).contains(keyword, ignoreCase = true) ||
                app.optString("package_name").contains(keyword, ignoreCase = true)
        }.sortedWith(AppLabelComparator(SelectedFirstComparator(workingSelection)))

        if (visibleApps.isEmpty()) {
            listContainer.addView(activity.text("没有找到相关应用", 14, 0xFF8E8E93.toInt(), Typeface.NORMAL).apply {
                gravity = Gravity.CENTER
                setPadding(activity.getDp(12), activity.getDp(24), activity.getDp(12), activity.getDp(24))
            })
            // Returns early so only the empty-result message is shown.
            return
        }

        for (index: Int in visibleApps.indices) {
            val app: JSONObject = visibleApps[index]
            val packageName = app.optString("package_name")
            // Each row gets its own toggle action bound to that row's package name.
            listContainer.addView(activity.policyAppSelectionRow(
                app,
                index,
                workingSelection.contains(packageName),
                "允许",
                AppPickerToggleAction(
                    workingSelection = workingSelection,
                    packageName = packageName,
                    renderApps = renderApps
                )
            ))
            // Dividers go between rows only, with none after the last.
            if (index < visibleApps.lastIndex) {
                listContainer.addView(View(activity).apply {
                    setBackgroundColor(0xFFE9EDF2.toInt())
                }, LinearLayout.LayoutParams(-1, activity.getDp(1)).apply {
                    leftMargin = activity.getDp(62)
                    rightMargin = activity.getDp(8)
                })
            }
        }
    }
}
