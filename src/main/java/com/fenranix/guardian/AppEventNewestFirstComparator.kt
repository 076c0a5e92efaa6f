/*
 * Sorts app event objects newest first by reverse text order of "at".
 */
package com.fenranix.guardian

import org.json.JSONObject

internal class AppEventNewestFirstComparator : Comparator<JSONObject> {
    override fun compare(
        a: JSONObject,
        b: JSONObject,
    ): Int = compareValues(b.optString("at"), a.optString("at"))
}
