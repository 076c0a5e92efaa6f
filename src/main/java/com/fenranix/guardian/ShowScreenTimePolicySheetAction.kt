/*
 * Zero-argument callback that asks the activity to open the screen time policy sheet.
 */
package com.fenranix.guardian

internal class ShowScreenTimePolicySheetAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showScreenTimePolicySheet()
    }
}
