/*
 * Callback that clears the activity's whitelist selection when invoked.
 */
package com.fenranix.guardian

internal class ClearWhitelistSelectionAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.clearWhitelistSelection()
    }
}
