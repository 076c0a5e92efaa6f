/*
 * Text watcher for the policy app picker's search box that redraws the whole picker after every
 * edit. The changed text itself is not passed on. Only searchInput is handed to
 * renderPolicyAppPicker, along with the full app list, the shared working selection and the picker
 * views.
 */
package com.fenranix.guardian

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

class PolicyAppSearchWatcher(
    private val searchInput: EditText,
    private val apps: List<JSONObject>,
    private val selectionTitle: TextView,
    private val workingSelection: LinkedHashSet<String>,
    private val selectionNames: TextView,
    private val clearSelection: TextView,
    private val confirmButton: TextView,
    private val listContainer: LinearLayout,
    private val activity: MainActivity,
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) = Unit

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    /**
     * Redrawing happens here rather than in afterTextChanged, which, like beforeTextChanged, does
     * nothing.
     */
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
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
