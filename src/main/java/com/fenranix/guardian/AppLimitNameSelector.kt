/*
 * Maps a map entry to its value, for use as a joinToString transform.
 */
package com.fenranix.guardian

internal object AppLimitNameSelector : (MutableMap.MutableEntry<String, String>) -> CharSequence {
    override fun invoke(entry: MutableMap.MutableEntry<String, String>): CharSequence {
        return entry.value
    }
}
