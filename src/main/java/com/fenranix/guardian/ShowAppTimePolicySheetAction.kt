/*
 * Zero-argument callback that asks the activity to open the app time policy sheet.
 */
package com.fenranix.guardian

internal class ShowAppTimePolicySheetAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showAppTimePolicySheet()
    }
}
