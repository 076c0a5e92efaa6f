/*
 * Callback that opens the activity's invite dialog when invoked.
 */
package com.fenranix.guardian

internal class ShowInviteDialogAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showInviteDialog()
    }
}
