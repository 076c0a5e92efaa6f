/*
 * Reads a permission status JSON whose "items" object maps permission keys to objects with an
 * "enabled" flag, and decides which location step to request next and whether a key counts as
 * confirmed.
 */
package com.fenranix.guardian

import org.json.JSONObject

object PermissionStatusLogic {
  fun isEnabled(status: JSONObject, key: String): Boolean {
    // A missing "items" object, key or flag all read as false.
    return status.optJSONObject("items")?.optJSONObject(key)?.optBoolean("enabled", false) == true
  }

  fun isLocationFullyEnabled(status: JSONObject): Boolean {
    return isEnabled(status, "location") && isEnabled(status, "background_location")
  }

  fun locationRepairKey(status: JSONObject): String {
    // Example: location on and background off gives "background_location"; location off gives
    // "location" whatever background is.
    return if (isEnabled(status, "location") && !isEnabled(status, "background_location")) {
      "background_location"
    } else {
      "location"
    }
  }

  // After "location" is confirmed, returns "background_location" as the next step
  // if the status tracks it and only foreground location is enabled.
  fun followUpAfterLocationGrant(status: JSONObject, confirmedKey: String): String? {
    if (confirmedKey != "location") return null
    val items = status.optJSONObject("items") ?: return null
    // Without this check an untracked background key would read as disabled and wrongly become the
    // follow-up.
    if (!items.has("background_location")) return null
    return if (isEnabled(status, "location") && !isEnabled(status, "background_location")) {
      "background_location"
    } else {
      null
    }
  }

  fun isFeedbackConfirmed(status: JSONObject, key: String): Boolean {
    // An empty status confirms nothing.
    if (status.length() == 0) return false
    val items = status.optJSONObject("items")
    val item = items?.optJSONObject(key)
    if (item != null) return item.optBoolean("enabled", false)
    // These two keys are confirmed only by an explicit enabled item, never by being absent from
    // "missing".
    if (key == "background_location" || key == "autostart") return false
    val missing = status.optJSONArray("missing") ?: return false
    // Other keys without an item count as confirmed when not listed; e.g. missing ["location"]
    // confirms any other key but not "location".
    return (0 until missing.length()).none { missing.optString(it) == key }
  }
}
