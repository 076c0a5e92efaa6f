/*
 * Turns a comma-separated restriction string into an ordered set and back. The app store's on/off
 * state is recorded by which of two marker entries the set holds.
 */
package com.fenranix.guardian

object AppStoreRestrictionState {
  const val KEY = "app_store"
  private const val DISABLED_KEY = "app_store_off"

  fun parse(value: String): LinkedHashSet<String> {
    return value
      .split(",")
      .map { it.trim() }
      .filter { it.isNotBlank() }
      .toCollection(LinkedHashSet())
  }

  /**
   * Any set without the disabled marker counts as enabled, including one that holds neither
   * marker.
   */
  fun isEnabled(restrictions: Collection<String>): Boolean =
    DISABLED_KEY !in restrictions

  /**
   * Both markers are removed before exactly one is added back. For example, [a, app_store_off]
   * with enabled=true becomes [a, app_store].
   */
  fun withEnabled(restrictions: Collection<String>, enabled: Boolean): LinkedHashSet<String> {
    val result = LinkedHashSet<String>()
    restrictions.forEach { restriction ->
      if (restriction.isNotBlank() && restriction != KEY && restriction != DISABLED_KEY) {
        result += restriction
      }
    }
    result += if (enabled) KEY else DISABLED_KEY
    return result
  }

  fun systemRestrictions(restrictions: Collection<String>): Set<String> =
    restrictions
      .filterTo(LinkedHashSet()) { restriction ->
        restriction.isNotBlank() && restriction != KEY && restriction != DISABLED_KEY
      }

  fun serialize(restrictions: Collection<String>): String =
    restrictions
      .filter { it.isNotBlank() }
      .distinct()
      .joinToString(",")
}
