/*
 * Builds an app event's display text: an action word, then a name.
 */
package com.fenranix.guardian

import org.json.JSONObject

internal object AppEventTextMapper : (JSONObject) -> CharSequence {
    override fun invoke(ev: JSONObject): CharSequence {
        // A blank app name falls back to the package name.
        val name = ev.optString("app_name").ifBlank { ev.optString("package_name") }
        // Any event type other than "installed" reads as removal.
        val action = if (ev.optString("event_type") == "installed") "新装" else "卸载"
        return action + name
    }
}
