/*
 * Zero-argument callback that hands its stored invite code to the activity's copyInviteCode.
 */
package com.fenranix.guardian

internal class CopyInviteCodeAction(
    private val activity: MainActivity,
    private val code: String,
) : () -> Unit {
    override fun invoke() {
        activity.copyInviteCode(code)
    }
}
