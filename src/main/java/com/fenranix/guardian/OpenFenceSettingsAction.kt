/*
 * Callback that opens the activity's fence settings when invoked.
 */
package com.fenranix.guardian

internal class OpenFenceSettingsAction(
    private val activity: MainActivity,
) : () -> Unit {
    override fun invoke() {
        activity.openFenceSettings()
    }
}
