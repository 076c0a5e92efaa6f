/*
 * Callback that triggers the activity's sendRepairPermission when invoked.
 */
package com.fenranix.guardian

internal class SendRepairPermissionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.sendRepairPermission()
    }
}
