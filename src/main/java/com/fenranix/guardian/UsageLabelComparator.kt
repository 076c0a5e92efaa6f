/*
 * Wraps another comparator and breaks its ties by label, or by package name when there is no label
 * key.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal class UsageLabelComparator(
    private val comparator: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        // Ties use plain string order, so "Zoo" sorts before "apple".
        return compareValues(
            a.optString("label", a.optString("package_name")),
            b.optString("label", b.optString("package_name")),
        )
    }
}
