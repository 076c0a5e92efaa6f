/*
 * Zero-argument callback that passes its stored invite message to the activity's shareInviteText.
 */
package com.fenranix.guardian

internal class ShareInviteTextAction(
    private val activity: MainActivity,
    private val message: String,
) : () -> Unit {
    override fun invoke() {
        activity.shareInviteText(message)
    }
}
