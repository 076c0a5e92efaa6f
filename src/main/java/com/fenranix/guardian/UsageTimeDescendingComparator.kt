/*
 * Orders usage entries by foreground_ms, largest first, and a missing value counts as 0.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal class UsageTimeDescendingComparator : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int = compareValues(b.optLong("foreground_ms"), a.optLong("foreground_ms"))
}
