/*
 * Callback that shows the activity's app picker dialog when invoked.
 */
package com.fenranix.guardian

internal class ShowAppPickerDialogAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showAppPickerDialog()
    }
}
