/*
 * Serves as the primary key under AppLabelComparator in the picker; two apps with the same
 * selection state compare as equal.
 */
package com.fenranix.guardian

import org.json.JSONObject

// Orders selected apps before unselected ones.
internal class SelectedFirstComparator(private val workingSelection: LinkedHashSet<String>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        val isSelectedB: Boolean = workingSelection.contains(b.optString("package_name"))
        // Passing b's flag first reverses false-before-true order: if only a is selected,
        // compareValues(false, true) is negative, so a comes first.
        return compareValues(isSelectedB, workingSelection.contains(a.optString("package_name")))
    }
}
