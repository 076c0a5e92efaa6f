package com.fenranix.guardian

import java.util.Locale
import org.json.JSONObject

// Falls back to a case-insensitive label order when the previous comparator ties.
internal class AppLabelComparator(private val thenBy: Comparator<JSONObject>) : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int {
        var byLabel: Int = thenBy.compare(a, b)
        // Locale.ROOT lowercasing keeps the order the same on every device locale, e.g. "apple"
        // sorts before "Banana".
        if (byLabel == 0) byLabel = compareValues(
            appLabel(a).toString().lowercase(Locale.ROOT),
            appLabel(b).toString().lowercase(Locale.ROOT)
        )
        return byLabel
    }
}
