/*
 * Closes the given sheet overlay and then calls the activity's sendRepairPermission, in that
 * order.
 */
package com.fenranix.guardian

import android.widget.FrameLayout

internal class FaqSendRepairPermissionAction(
    private val mainActivity: MainActivity,
    private val overlay: FrameLayout
) : () -> Unit {
    override fun invoke() {
        mainActivity.dismissSheet(overlay)
        mainActivity.sendRepairPermission()
    }
}
