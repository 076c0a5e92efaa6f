/*
 * Validator that returns an error message for a 0 h 0 min pick unless zero is allowed, and returns
 * null otherwise.
 */
package com.fenranix.guardian

internal class MinutesZeroValidator(
    private val allowZero: Boolean,
) : (Int, Int) -> String? {
    override fun invoke(hour: Int, minute: Int): String? {
        return if (!allowZero && hour == 0 && minute == 0) "可用时长不能为 0 分钟" else null
    }
}
