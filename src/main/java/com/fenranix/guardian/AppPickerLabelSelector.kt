/*
 * Turns an app's JSON object into the label that appLabel returns, for joinToString.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal object AppPickerLabelSelector : (JSONObject) -> CharSequence {
    override fun invoke(app: JSONObject): CharSequence = appLabel(app)
}
