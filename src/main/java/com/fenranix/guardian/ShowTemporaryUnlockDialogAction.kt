/*
 * Callback that shows the activity's temporary unlock dialog when invoked.
 */
package com.fenranix.guardian

internal class ShowTemporaryUnlockDialogAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.showTemporaryUnlockDialog()
    }
}
