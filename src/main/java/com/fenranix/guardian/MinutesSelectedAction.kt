/*
 * Turns an hour and minute pick into total minutes, so 1 h 30 min gives 90.
 */
package com.fenranix.guardian

internal class MinutesSelectedAction(
    private val onSelected: (Int) -> Unit,
) : (Int, Int) -> Unit {
    override fun invoke(hour: Int, minute: Int) {
        onSelected(hour * 60 + minute)
    }
}
