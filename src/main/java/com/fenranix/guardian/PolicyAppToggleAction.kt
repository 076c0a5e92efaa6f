/*
 * Tap handler for one app row in the policy picker. It flips that package's membership in the
 * shared working selection and then redraws the picker. Because workingSelection is a
 * LinkedHashSet, an app that is removed and added again moves to the end of the iteration order.
 */
package com.fenranix.guardian

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

internal class PolicyAppToggleAction(
    private val workingSelection: LinkedHashSet<String>,
    private val packageName: String,
    private val searchInput: EditText,
    private val apps: List<JSONObject>,
    private val selectionTitle: TextView,
    private val selectionNames: TextView,
    private val clearSelection: TextView,
    private val confirmButton: TextView,
    private val listContainer: LinearLayout,
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        if (workingSelection.contains(packageName)) {
            workingSelection.remove(packageName)
        } else {
            workingSelection.add(packageName)
        }
        // The redraw runs right after the set changes, so the picker is built from the updated
        // selection.
        renderPolicyAppPicker(
            searchInput,
            apps,
            selectionTitle,
            workingSelection,
            selectionNames,
            clearSelection,
            confirmButton,
            listContainer,
            activity,
        )
    }
}
