/*
 * Copies the given submission text through the activity when invoked.
 */
package com.fenranix.guardian

internal class ActivityRedemptionCopyAction(
    private val activity: MainActivity,
    private val submission: String
) : () -> Unit {
    override fun invoke() = activity.copyActivityRedemptionText(submission)
}
